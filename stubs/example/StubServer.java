/*
 * Stand-in for the app's two web servers, which can't be had here: apps.example (checkupdate.php,
 * rateapp.php) and content.example (the wallpaper pages under /wallpapers/ and their images).
 * The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort), its URLs
 * unchanged. By hand: java stubs/example/StubServer.java PORT IMAGE_FOLDER LATEST_VERSION
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer implements HttpHandler {
    public volatile String latest;
    /** app/install id to its rating; install id to its update checks; image path to its downloads */
    public final Map<String, String> ratings = new ConcurrentHashMap<>();
    public final Map<String, Integer> checks = new ConcurrentHashMap<>();
    public final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final Path images;
    private final HttpServer server;

    public StubServer(int port, File images, String latest) throws IOException {
        this.images = images.toPath().toAbsolutePath().normalize();
        this.latest = latest;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Map<String, String> q = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/wallpapers/";
        if (path.equals("/checkupdate.php")) {
            checks.merge(q.get("sid"), 1, Integer::sum);
            send(ex, 200, "text/plain", latest);
        } else if (path.equals("/rateapp.php")) {
            String key = q.get("app") + "/" + q.get("sid");
            if (q.containsKey("rating")) {
                ratings.put(key, q.get("rating"));
            }
            send(ex, 200, "text/plain", ratings.getOrDefault(key, ""));
        } else if (path.equals("/wallpapers/holidaywallpapers.php")) {
            send(ex, 200, "text/html", list(base, q.get("sort")));
        } else if (path.equals("/wallpapers/view")) {
            String img = base + q.get("img");
            StringBuilder page = new StringBuilder("<html><body><img src=\"" + img
                    + "\" width=\"100%\" onclick=\"AndroidApp.showWallpaperMenu('" + img + "')\"><p>");
            for (String call : new String[] {"saveWallpaper", "setWallpaper", "shareWallpaper"}) {
                page.append("<a href=\"javascript:AndroidApp.").append(call).append("('").append(img)
                        .append("')\">").append(call).append("</a> ");
            }
            send(ex, 200, "text/html", page + "</p></body></html>");
        } else {
            String name = path.replaceFirst("^/wallpapers/", "");
            Path file = images.resolve(name).normalize();
            if (!path.startsWith("/wallpapers/") || !name.endsWith(".jpg") || !file.startsWith(images)
                    || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            downloads.merge(name, 1, Integer::sum);
            send(ex, 200, "image/jpeg", Files.readAllBytes(file));
        }
    }

    /** sort 1: newest first; 2: most downloaded first; 3: grouped by subfolder, the category */
    private String list(String base, String sort) throws IOException {
        List<String> names;
        try (Stream<Path> files = Files.walk(images)) {
            names = files.filter(f -> f.toString().endsWith(".jpg"))
                    .map(f -> images.relativize(f).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
        if ("1".equals(sort)) {
            names.sort(Comparator.comparingLong((String n) -> images.resolve(n).toFile().lastModified()).reversed());
        } else if ("2".equals(sort)) {
            names.sort(Comparator.comparingInt((String n) -> downloads.getOrDefault(n, 0)).reversed());
        }
        StringBuilder page = new StringBuilder("<html><body>");
        String category = null;
        for (String n : names) {
            String folder = n.contains("/") ? n.substring(0, n.lastIndexOf('/')) : "";
            if ("3".equals(sort) && !folder.equals(category)) {
                category = folder;
                page.append("<h2>").append(folder).append("</h2>");
            }
            page.append("<a href=\"").append(base).append("view?img=").append(n).append("\"><img src=\"")
                    .append(base).append(n).append("\" width=\"100\"></a>");
        }
        return page + "</body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
