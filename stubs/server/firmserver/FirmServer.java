/*
 * Stand-in for the firm's servers the app talks to: the 1C SOAP services (any path ending in /ws/<Service>),
 * the photo store (chunked upload through /ws/LKWsdl, files at /files/<name>, thumbnails at
 * /photo/small.php) and the SMS gateway (POST .../sms/send). It listens on 127.0.0.1 at a free port; the
 * app is pointed at it through the system property rszone.server. Its data comes from stubs/server-data.json,
 * its files from stubs/server-files/ beside it; requests change both, in memory.
 */
package firmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Serves one local HTTP endpoint, and start() must run before any request, since it loads the data
 * and the files map, binds a free loopback port and builds the Dispatcher from the resulting base
 * URL. handle() routes requests by path. SOAP POSTs are answered by the Dispatcher while holding
 * the lock on the shared data, and any exception becomes a SOAP fault with status 500. SMS posts
 * need at least ten digits and non-empty text, and are given the id 100000 plus the new count.
 * Stored files are served by name, and thumbnails are rescaled so the longer side equals the trumb
 * value (75 by default) and are returned as PNG. Any other request gets a 404.
 */
public class FirmServer {
    private static HttpServer http;
    private static Data data;
    private static Dispatcher dispatcher;
    private static String base;
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Loads the data file (and the files in server-files/ beside it), starts listening; returns the base URL. */
    public static synchronized String start(Path dataFile) throws IOException {
        stop();
        data = Data.load(dataFile);
        files.clear();
        Path dir = dataFile.toAbsolutePath().resolveSibling("server-files");
        if (Files.isDirectory(dir))
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path p : ds) files.put(p.getFileName().toString(), Files.readAllBytes(p));
            }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", FirmServer::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        dispatcher = new Dispatcher(data, base, files);
        return base;
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** The server's data as the requests so far have left it. */
    public static Data data() {
        return data;
    }

    public static String base() {
        return base;
    }

    /** A stored file's bytes (shipped or uploaded), or null. */
    public static byte[] file(String name) {
        return files.get(name);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (path.matches(".*/ws/[^/]+") && method.equals("POST")) {
                String answer;
                int code = 200;
                try {
                    synchronized (data) {
                        answer = dispatcher.answer(Soap.read(body));
                    }
                } catch (Exception e) {
                    answer = Soap.fault(e instanceof IllegalArgumentException ? e.getMessage() : "Ошибка разбора SOAP сообщения: " + e);
                    code = 500;
                }
                send(ex, code, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/sms/send") && method.equals("POST")) {
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                String phone = form.getOrDefault("phone", ""), text = form.getOrDefault("text", "");
                if (phone.replaceAll("\\D", "").length() < 10 || text.isEmpty()) {
                    send(ex, 400, "text/plain; charset=utf-8", "Неверный номер или пустой текст".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String id;
                synchronized (data) {
                    id = String.valueOf(100000 + data.sms.size() + 1);
                    Data.add(data.sms, "Phone", phone, "Text", text);
                }
                send(ex, 200, "text/plain; charset=utf-8", id.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                byte[] f = files.get(path.substring("/files/".length()));
                if (f == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, type(path), f);
            } else if (path.endsWith("/photo/small.php")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                byte[] f = files.get(Dispatcher.fileName(q.getOrDefault("file", "")));
                BufferedImage img = f == null ? null : ImageIO.read(new ByteArrayInputStream(f));
                if (img == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                int px = Integer.parseInt(q.getOrDefault("trumb", "75"));
                double k = (double) px / Math.max(img.getWidth(), img.getHeight());
                int w = Math.max(1, (int) Math.round(img.getWidth() * k)), h = Math.max(1, (int) Math.round(img.getHeight() * k));
                BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "png", out);
                send(ex, 200, "image/png", out.toByteArray());
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static Map<String, String> query(String q) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (q != null)
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
