package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the stats server that WebserviceRemote.URL_SMS_SYNC_STATS and URL_SMS_SYNC_NEW_STATS
 * name (http://api.cashdesk.example/api/export and /api/export_new), which can't be had here. It
 * listens on 127.0.0.1, port 80 (the tests' hosts file leads that host here), takes the POST of the
 * finished orders on either path and appends each body, one a line, to a file; it answers {}, no
 * error.
 * Run: java -cp target/classes stats.StatsServer [file] [port].
 */
public class StatsServer {
    public static final int PORT = 80;

    private final File output;
    private final HttpServer server;

    public StatsServer(File output, int port) throws IOException {
        this.output = output;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/export", this::upload);
        server.createContext("/api/export_new", this::upload);
    }

    public static void main(String[] args) throws IOException {
        File output = new File(args.length > 0 ? args[0] : "target/stats.txt");
        new StatsServer(output, args.length > 1 ? Integer.parseInt(args[1]) : PORT).start();
        System.out.println("Stats stand-in on 127.0.0.1, writing to " + output.getAbsolutePath());
    }

    public StatsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void upload(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(output, true)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.write('\n');
        }
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
