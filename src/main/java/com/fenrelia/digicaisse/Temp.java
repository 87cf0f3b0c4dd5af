/*
 * Builds, once per instance, a fixed command list that initialises the printer, selects a code
 * page, prints a test sentence, feeds paper and cuts. It then writes that list to a serial device
 * chosen by the number passed to test, at 9600 baud. The port is closed after writing, and any
 * error is printed and swallowed.
 */
package com.fenrelia.digicaisse;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Temp {
    /**
     * Filled by p() while the object is constructed, so each test call resends the same list.
     */
    private List<Integer> escCommands = p();


    public void test(int token) {

        // Token 3 returns without opening a port. Any other value becomes the device suffix, so 1
        // opens "/dev/ttymxc1".
        if (token == 3) {
            return;
        }

        int port = token;

        try {
            SerialPort port2 = new SerialPort(new File("/dev/ttymxc" + port), 9600, 0);
            try {
                OutputStream os = port2.getOutputStream();

                for (Integer n : escCommands) {
                    // OutputStream.write(int) sends only the low 8 bits, so negative values from
                    // signed text bytes go out as their original byte.
                    os.write(n);
                }
            } finally {
                // Runs even when a write throws, so the device is released before the outer catch
                // prints the error.
                port2.close();
            }

        } catch (UnsatisfiedLinkError | Exception e) {
            // Catching UnsatisfiedLinkError as well means a missing native serial library is only
            // logged, not fatal.
            e.printStackTrace();
        }
    }

    public List<Integer> p() {
        List<Integer> forESCPrinter = new ArrayList<>();

        // INIT
        forESCPrinter.add(Integer.valueOf(27));
        forESCPrinter.add(Integer.valueOf(64));

        // SET_CODEPAGE_TABLE
        forESCPrinter.add(Integer.valueOf(27));
        forESCPrinter.add(Integer.valueOf(116));
        forESCPrinter.add(Integer.valueOf(16));

        try {
            byte[] query2 = "Ceci est un test d'impression.".getBytes("Windows-1252");
            for (byte n: query2) {
                forESCPrinter.add(Integer.valueOf(n));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        forESCPrinter.add(Integer.valueOf(13));

        try {
            byte[] query2 = "\n\n\n\n".getBytes("Windows-1252");
            for (byte n: query2) {
                forESCPrinter.add(Integer.valueOf(n));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // PAPER_CUT
        forESCPrinter.add(Integer.valueOf(29));
        forESCPrinter.add(Integer.valueOf(86));
        forESCPrinter.add(Integer.valueOf(0));

        return forESCPrinter;
    }
}
