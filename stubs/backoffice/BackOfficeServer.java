package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the back-office server that R.string.host names, which can't be had here. It
 * serves what lies in a data folder:
 * - accounts.json: {"login": {"pass": "SHA-1 of the password", "idApp": 1}, ...}, for the login
 *   POST to /api/authentification ({"login", "pass"}), answered with {"idApp"} or an error;
 * - uploads/<idApp>/json/*: the catalogue files (items_fr.json, infos.json), and
 *   uploads/images/**: the images, both listed in the manifest GET /uploads/<idApp>/manifest.json,
 *   made from the folder (file name, size, modification time in seconds);
 * - uploads/<idApp>/notavailable.json: the answer to the POST to /api/items/availability
 *   ({"idApp"}), {} when absent;
 * - update/*.apk: the application's packages, linked from the update page GET /update and
 *   downloaded from /update/<name>;
 * - orders/<idApp>.json: the online orders, served by Orders.
 * Run: java -cp <classes and org.json> backoffice.BackOfficeServer [data folder] [port].
 */
public class BackOfficeServer {
    public static final int PORT = 8080;
    public static final String DATA = "stubs/backoffice/data";

    private final File data;
    private final HttpServer server;

    public BackOfficeServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/authentification", this::login);
        server.createContext("/api/items/availability", this::itemsAvailability);
        server.createContext("/uploads/", this::uploads);
        server.createContext("/update", this::update);
        Orders.register(server, data);
        server.createContext("/", exchange -> send(exchange, 404, error("not_found")));
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : DATA);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new BackOfficeServer(data, port).start();
        System.out.println("Back-office stand-in on http://127.0.0.1:" + port + " serving " + data.getAbsolutePath());
    }

    public BackOfficeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            JSONObject account = new JSONObject(new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), StandardCharsets.UTF_8))
                    .optJSONObject(request.getString("login"));
            if (account == null || !account.getString("pass").equalsIgnoreCase(request.getString("pass"))) {
                send(exchange, 200, error("password"));
            } else {
                send(exchange, 200, new JSONObject().put("idApp", account.getInt("idApp")).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 200, error("request"));
        }
    }

    private void itemsAvailability(HttpExchange exchange) throws IOException {
        try {
            int idApp = new JSONObject(read(exchange.getRequestBody())).getInt("idApp");
            File file = new File(data, "uploads/" + idApp + "/notavailable.json");
            send(exchange, 200, file.isFile() ? Files.readAllBytes(file.toPath()) : "{}".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 200, error("request"));
        }
    }

    private void uploads(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File uploads = new File(data, "uploads");
        File file = new File(uploads, path.substring("/uploads/".length()));
        if (!file.getCanonicalPath().startsWith(uploads.getCanonicalPath() + File.separator)) {
            send(exchange, 404, error("not_found"));
        } else if (file.getName().equals("manifest.json") && file.getParentFile().getParentFile().equals(uploads)) {
            try {
                JSONObject manifest = new JSONObject();
                manifest.put("json", listFiles(new File(file.getParentFile(), "json")));
                manifest.put("images", listFolder(new File(uploads, "images")));
                send(exchange, 200, manifest.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 500, error("manifest"));
            }
        } else if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, error("not_found"));
        }
    }

    /**
     * The update page lists the packages of the folder update as links; a link gives the package.
     */
    private void update(HttpExchange exchange) throws IOException {
        File folder = new File(data, "update");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/update") || path.equals("/update/")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Mise à jour</h1><ul>");
            File[] packages = folder.listFiles((dir, name) -> name.endsWith(".apk"));
            if (packages != null) {
                Arrays.sort(packages);
                for (File file : packages) {
                    page.append("<li><a href=\"/update/").append(file.getName()).append("\">").append(file.getName()).append("</a></li>");
                }
            }
            page.append("</ul></body></html>");
            send(exchange, 200, page.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        File file = new File(folder, path.substring("/update/".length()));
        if (file.isFile() && file.getParentFile().equals(folder) && file.getName().endsWith(".apk")) {
            send(exchange, 200, Files.readAllBytes(file.toPath()), "application/vnd.android.package-archive");
        } else {
            send(exchange, 404, error("not_found"));
        }
    }

    /**
     * A folder of sub-folders becomes an object of them; a folder of files, an array of
     * [name, size, time] entries, as the app's manifest reader takes them.
     */
    private static Object listFolder(File folder) throws JSONException {
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null || children.length == 0) {
            return listFiles(folder);
        }
        JSONObject object = new JSONObject();
        for (File child : children) {
            object.put(child.getName(), listFolder(child));
        }
        return object;
    }

    private static JSONArray listFiles(File folder) {
        JSONArray files = new JSONArray();
        File[] children = folder.listFiles(File::isFile);
        if (children != null) {
            Arrays.sort(children);
            for (File file : children) {
                files.put(new JSONArray().put(file.getName()).put(file.length()).put(file.lastModified() / 1000));
            }
        }
        return files;
    }

    static byte[] error(String error) {
        return ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        send(exchange, code, body, "application/json");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
