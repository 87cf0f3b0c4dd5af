package com.fenrelia.digicaisse;

import android_serialport_api.SerialPort;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Customer display (2 lines of 20 characters) on a serial port, driven with the ESC/POS display
 * commands. Without a display every call does nothing.
 */
public class VFD {

    private static final int WIDTH = 20;
    private static final int BAUDRATE = 9600;

    private static final byte[] INIT = {0x1B, 0x40, 0x1B, 0x74, 0x10}; // ESC @, ESC t 16 (Windows-1252)
    private static final byte[] CLEAR = {0x0C}; // also brings the cursor home
    private static final byte[] SECOND_LINE = {0x1F, 0x24, 0x01, 0x02}; // US $ column 1, line 2

    private SerialPort serialPort;
    private OutputStream outputStream;

    /**
     * Opens the port (a name under /dev such as "ttymxc3") if it is not open yet.
     */
    public void register(String port) {
        if (serialPort == null)
            reopen(port);
    }

    public void unregister() {
        close();
    }

    public void reopen(String port) {
        close();

        try {
            File device = port.startsWith("/") ? new File(port) : new File("/dev", port);
            serialPort = new SerialPort(device, BAUDRATE, 0);
            outputStream = serialPort.getOutputStream();
            write(INIT);
        } catch (UnsatisfiedLinkError | Exception e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
            serialPort = null;
            outputStream = null;
        }
    }

    /**
     * Shows message from the top left corner; the second line takes what does not fit on the
     * first.
     */
    public void clearAndDisplay(String message) {
        write(CLEAR);
        write(text(message, 2 * WIDTH));
    }

    /**
     * left at the start of the first line, right at the end of the second.
     */
    public void alignLeftRight(String left, String right) {
        String line2 = text(right, WIDTH);
        StringBuilder padded = new StringBuilder();
        for (int i = line2.length(); i < WIDTH; i++) {
            padded.append(' ');
        }
        write(CLEAR);
        write(text(left, WIDTH));
        write(SECOND_LINE);
        write(padded.append(line2).toString());
    }

    private static String text(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private void write(String s) {
        try {
            write(s.getBytes("Windows-1252"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void write(byte[] bytes) {
        if (outputStream != null)
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    private void close() {
        if (outputStream != null)
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (serialPort != null)
            serialPort.close();
        serialPort = null;
        outputStream = null;
    }
}
