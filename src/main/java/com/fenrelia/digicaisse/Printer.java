/*
 * Sends a print job's bytes to a printer on a background thread, using raw TCP on port 9100, a
 * serial device, or a USB printer-class bulk endpoint. init must run before any USB job, because
 * it sets the USB manager. print queues each ActionPrint on one single-thread executor, so jobs
 * run one at a time in the order they were submitted. Both paths send ticket.forESCPrinter, or
 * ticket2.bytes when ticket is null. Connect, lookup and transfer failures are reported by posting
 * MrepEvents.ActionFailed on the Bus rather than by throwing.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import android_serialport_api.SerialPort;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Printer {

    public static Bitmap logoBitmap;
    /**
     * Set only by init. printUsbTicket dereferences it, so init must have run before the first USB
     * job reaches the executor.
     */
    private static UsbManager usbManager;
    private static final int VENDOR_ID = 0;
    private static final int PRODUCT_ID = 1;
    /**
     * All jobs share this one worker thread, so a job that blocks while connecting or writing
     * delays every job queued after it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void init(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns at once, before anything is sent. usbPrinter chooses the USB path over the stream
     * path. The only outcome this class reports is an ActionFailed event; no success event is
     * posted.
     */
    public static void print(final ActionPrint printAction) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (printAction.usbPrinter)
                    printUsbTicket(printAction);
                else printESCTicket(printAction);

            }
        });
    }

    /**
     * printerIP is either a host name for a raw TCP connection or, when serialPrinter is set, a
     * device file path opened at PrinterHelper.BAR_PRINTER_BAUDRATE. OutputStream.write(int) keeps
     * only the low 8 bits of each value, so 0x1B and 0x11B both send the byte 0x1B.
     */
    private static void printESCTicket(ActionPrint printAction) {
        Socket socket = null;
        SerialPort serial = null;
        OutputStream out = null;

        try {
            if (!printAction.serialPrinter) {
                socket = new Socket(printAction.printerIP, 9100);
                out = new BufferedOutputStream(socket.getOutputStream());
            } else {
                Popup.toast("Serial printer with port:" + printAction.printerIP + " with Baudrate:" + PrinterHelper.BAR_PRINTER_BAUDRATE);
                serial = new SerialPort(new File(printAction.printerIP), PrinterHelper.BAR_PRINTER_BAUDRATE, 0);
                out = new BufferedOutputStream(serial.getOutputStream());
            }
            // ticket takes priority, and ticket2 is read only when ticket is null.
            if (printAction.ticket != null) {
                for (int b : printAction.ticket.forESCPrinter)
                    out.write(b);
            } else {
                for (int b : printAction.ticket2.bytes)
                    out.write(b);
            }

        } catch (IOException e) {
            // Reached when connecting, opening the port or writing fails. The finally block still
            // releases whatever was opened.
            Bus.post(new MrepEvents.ActionFailed(printAction));
            e.printStackTrace();
        } finally {
            // Closing the BufferedOutputStream flushes it, so buffered bytes reach the socket or
            // port only at this point. An IOException here is only logged and does not post
            // ActionFailed.
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // The socket is closed after its stream, so the flush above has already been
                // attempted.
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serial != null)
                serial.close();
        }
    }

    /**
     * A printerIP starting with "guid:" selects the first attached device whose
     * "guid:vendor/product" string matches, e.g. vendor 1208 and product 514 give "guid:1208/514".
     * Any other value has every "main:" removed, and the rest is used as a key into getDeviceList,
     * which is keyed by device name.
     */
    private static void printUsbTicket(ActionPrint printAction) {
        UsbDevice device = null;

        if (printAction.printerIP.startsWith("guid:")) {
            Iterator it = usbManager.getDeviceList().values().iterator();
            while (it.hasNext()) {
                UsbDevice d = (UsbDevice) it.next();
                String guid = "guid:" + d.getVendorId() + "/" + d.getProductId();
                if (guid.equals(printAction.printerIP)) {
                    device = d;
                    break;
                }
            }
        } else {
            String ip = printAction.printerIP.replace("main:", "");
            device = usbManager.getDeviceList().get(ip);
        }

        // No matching device is attached, so the job fails without opening anything.
        if (device == null) {
            Bus.post(new MrepEvents.ActionFailed(printAction));
            return;
        }
        // Permission is not requested here. The job fails until the user has granted it for this
        // device.
        if (!usbManager.hasPermission(device)) {
            Popup.toast("Vous n'avez pas autorisé cette imprimante. Veuillez vous rendre dans les paramètres.");
            Bus.post(new MrepEvents.ActionFailed(printAction));
            return;
        }
        // Interfaces of any other class are skipped. If none is printer-class, the loop ends and
        // the failure is posted after it.
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            int interfaceClass = usbInterface.getInterfaceClass();

            int endpointCnt = usbInterface.getEndpointCount();

            // Only the first printer-class interface is tried. If it has no bulk OUT endpoint, the
            // method returns with nothing sent and posts ActionFailed.
            if (interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                UsbDeviceConnection conn = null;
                for (int j = 0; j < endpointCnt; j++) {
                    try {
                        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);

                        int direction = usbEndpoint.getDirection();
                        int type = usbEndpoint.getType();

                        // Only a bulk OUT endpoint can carry the print data, and the first one
                        // found is used.
                        if (direction == UsbConstants.USB_DIR_OUT && type == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                            // openDevice returns null when the device cannot be opened. The
                            // claimInterface call then throws, and the catch below posts the
                            // failure.
                            conn = usbManager.openDevice(device);

                            // Passing true forces the claim, detaching any kernel driver bound to
                            // the interface.
                            if (conn.claimInterface(usbInterface, true)) {

                                byte[] bytes;

                                if (printAction.ticket != null) {
                                    List<Integer> ints = printAction.ticket.forESCPrinter;
                                    bytes = new byte[ints.size()];
                                    // byteValue keeps the low 8 bits, so 255 becomes -1, which
                                    // goes out on the wire as 0xFF.
                                    for (int k = 0; k < bytes.length; k++)
                                        bytes[k] = ints.get(k).byteValue();
                                } else {
                                    List<Integer> ints = printAction.ticket2.bytes;
                                    bytes = new byte[ints.size()];
                                    for (int k = 0; k < bytes.length; k++)
                                        bytes[k] = ints.get(k).byteValue();
                                }

                                // Waits at most 10 s, so a stalled printer fails this job and does
                                // not hold every later job on the shared thread.
                                if (conn.bulkTransfer(usbEndpoint, bytes, bytes.length, 10000) < 0)
                                    Bus.post(new MrepEvents.ActionFailed(printAction));
                                // The interface is released and the connection closed whether or
                                // not the transfer succeeded.
                                conn.releaseInterface(usbInterface);
                                conn.close();
                            } else {
                                conn.close();
                                Bus.post(new MrepEvents.ActionFailed(printAction));
                            }
                            // Returns after the first usable endpoint, whatever the outcome, so
                            // later endpoints and interfaces are never tried.
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception from opening, claiming or transferring closes a connection
                        // that was already opened, then fails the job.
                        if (conn != null)
                            conn.close();
                        Bus.post(new MrepEvents.ActionFailed(printAction));
                        return;
                    }
                }
                // The printer interface has no bulk OUT endpoint.
                Bus.post(new MrepEvents.ActionFailed(printAction));
                return;
            }
        }
        // No interface on the device is printer-class.
        Bus.post(new MrepEvents.ActionFailed(printAction));
    }
}
