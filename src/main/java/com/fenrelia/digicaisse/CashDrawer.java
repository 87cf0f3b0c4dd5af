/*
 * Opens a cash drawer by writing to a serial port whenever an Open event arrives on Bus. register
 * connects the port and subscribes; unregister unsubscribes and then closes. serialPort and
 * outputStream are the shared state that open, reopen and onEvent work on.
 */
package com.fenrelia.digicaisse;

import android_serialport_api.SerialPort;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CashDrawer {

    private SerialPort serialPort;
    private OutputStream outputStream;

    private void open() {
        if (serialPort == null)
            reopen();
    }

    private void reopen() {
        if (outputStream != null)
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        if (serialPort != null)
            serialPort.close();

        try {
            serialPort = new SerialPort(new File("/dev/ttymxc1"), 110, 0);
            outputStream = serialPort.getOutputStream();
        } catch (UnsatisfiedLinkError | Exception e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
    }

    private void close() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }

    public void register() {
        open();
        Bus.register(this);
    }

    public void unregister() {
        Bus.unregister(this);
        close();
    }

    /**
     * A failed write reopens the port but is not retried, and a missing stream only triggers
     * reopen. In both cases the write happens on the next Open event.
     */
    public void onEvent(Open event) {
        if (outputStream != null)
            try {
                outputStream.write("0".getBytes());
                outputStream.flush();
            } catch (IOException e) {
                reopen();
                e.printStackTrace();
            }
        else {
            reopen();
        }
    }

    public static class Open {

    }
}
