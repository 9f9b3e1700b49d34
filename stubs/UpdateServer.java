// A stand-in for the update server, for runs on this machine; not part of the app.
// java stubs/UpdateServer.java <port> <version> <file> [note...]
// serves /app/update.json (latest, notes, page, files.android with url, md5 and size of the file) and the file at /app/<name>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        Path file = Path.of(args[2]);
        byte[] data = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        StringBuilder notes = new StringBuilder();
        for (int i = 3; i < args.length; i++) notes.append(i > 3 ? "," : "").append(quote(args[i]));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/", ex -> {
            String page = "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/";
            String path = ex.getRequestURI().getPath();
            if (path.equals("/app/update.json")) {
                String json = "{\"latest\":" + quote(version) + ",\"notes\":[" + notes + "],\"page\":" + quote(page)
                    + ",\"files\":{\"android\":{\"url\":" + quote(page + name) + ",\"md5\":" + quote(md5)
                    + ",\"size\":" + data.length + "}}}";
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/" + name)) {
                send(ex, 200, "application/octet-stream", data);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + "/app/update.json");
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
