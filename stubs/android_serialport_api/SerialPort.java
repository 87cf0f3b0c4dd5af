// Stand-in for android_serialport_api.SerialPort (the android-serialport-api JNI wrapper), which
// has no published artifact and whose native part cannot load on a JVM: only the members this
// project calls. It opens the device file in plain Java, so the baud rate is checked but not
// applied to the line, and the flags are ignored.
package android_serialport_api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialPort {

    /**
     * The speeds termios accepts.
     */
    private static final int[] BAUDRATES = {0, 50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600,
            19200, 38400, 57600, 115200, 230400, 460800, 500000, 576000, 921600, 1000000, 1152000, 1500000, 2000000,
            2500000, 3000000, 3500000, 4000000};

    private final FileOutputStream fileOutputStream;

    /**
     * @throws FileNotFoundException when the device does not exist
     * @throws SecurityException     when it cannot be both read and written
     * @throws IOException           when the baud rate is not a termios speed or opening fails
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.exists()) {
            throw new FileNotFoundException(device.getAbsolutePath());
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device.getAbsolutePath());
        }
        if (Arrays.binarySearch(BAUDRATES, baudrate) < 0) {
            throw new IOException("Invalid baudrate " + baudrate);
        }
        fileOutputStream = new FileOutputStream(device);
    }

    public OutputStream getOutputStream() {
        return fileOutputStream;
    }

    public void close() {
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
