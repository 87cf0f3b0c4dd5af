package printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network ticket printer (a device): it listens on 127.0.0.1, port 9100 as raw TCP
 * printers do, and appends every byte it receives (ESC/POS commands and text) to a file, so that
 * a run can read the tickets. Run: java -cp target/classes printer.PrinterServer [file] [port].
 */
public class PrinterServer {
    public static final int PORT = 9100;

    private final File output;
    private final ServerSocket server;

    public PrinterServer(File output, int port) throws IOException {
        this.output = output;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        File output = new File(args.length > 0 ? args[0] : "target/printer.txt");
        new PrinterServer(output, args.length > 1 ? Integer.parseInt(args[1]) : PORT).start();
        System.out.println("Printer stand-in on 127.0.0.1, writing to " + output.getAbsolutePath());
    }

    public PrinterServer start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    receive(socket.getInputStream());
                } catch (IOException e) {
                    // closed by stop(), or a client gone mid-ticket
                }
            }
        }, "printer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private synchronized void receive(InputStream in) throws IOException {
        try (OutputStream out = new FileOutputStream(output, true)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
