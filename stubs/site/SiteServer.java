// Stand-in for the hosts the app reaches (config host, both music sites, track host): one small
// HTTP server on port 80 and HTTPS server on port 443 of this machine. The hosts file beside it
// points the app's host names here; trust.p12 holds its certificate. Pages are built from the data
// files in data/ with the markup the app reads; an unknown page gives 404, as a real site does.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    static final int PAGE = 10;
    static final File DATA = new File("stubs/site/data");

    /** Serves both ports until the build that started it ends; when they are already served it does nothing. */
    public static void main(String[] args) throws Exception {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
            http.createContext("/", SiteServer::handle);
            http.start();
        } catch (BindException alreadyRunning) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/site/trust.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            // The Conscrypt client under Robolectric resets a TLS 1.3 handshake with this server.
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
            }
        });
        https.createContext("/", SiteServer::handle);
        https.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST"))
            params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        File file = new File(DATA, host + path);
        String page = null;
        if (file.isFile()) {
            send(ex, 200, Files.readAllBytes(file.toPath()));
            return;
        } else if (path.endsWith(".mp3") && isTrack(path)) {
            // Every track named in either data file gets the same bytes of track.mp3, unlike a
            // real track host, which sends each track's own audio.
            send(ex, 200, Files.readAllBytes(new File(DATA, "track.mp3").toPath()));
            return;
        } else if (host.equals("muzmo.ru")) {
            page = muzmoPage(path.substring(1), params);
        } else if (host.equals("zk-fm.top")) {
            page = zkPage(path, params);
        }
        if (page == null)
            send(ex, 404, "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, page.getBytes(StandardCharsets.UTF_8));
    }

    /** A list (for example top?sort=0) or a search, ten rows from the start offset. */
    static String muzmoPage(String path, Map<String, String> params) throws IOException {
        List<String[]> rows = new ArrayList<>();
        boolean search = path.equals("search");
        String list = path + "?" + params.entrySet().stream().filter(e -> !e.getKey().equals("start"))
                .map(e -> e.getKey() + "=" + e.getValue()).reduce((a, b) -> a + "&" + b).orElse("");
        for (String[] row : rows("muzmo.ru.txt"))
            if (search ? row[3].toLowerCase().contains(params.getOrDefault("q", "").toLowerCase()) : row[0].equals(list))
                rows.add(row);
        if (rows.isEmpty() && !search)
            return null;
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        StringBuilder html = new StringBuilder("<html><body><table>");
        for (String[] row : rows.subList(Math.min(start, rows.size()), Math.min(start + PAGE, rows.size())))
            html.append("<tr><td class=\"play\" id=\"").append(row[1]).append("\" data-file=\"").append(row[2])
                    .append("\" data-title=\"").append(row[3]).append("\"></td><td class=\"song-time\"><span><span>")
                    .append(row[4]).append("</span></span><br><span><span>").append(row[5]).append("</span></span></td></tr>");
        return html.append("</table></body></html>").toString();
    }

    /** A category page (/all-mp3/page/2/) or, posted with do=search, the search results. */
    static String zkPage(String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[2].equals("page"))
            return null;
        boolean search = "search".equals(params.get("do"));
        int page = search ? 1 : Integer.parseInt(parts[3]);
        List<String[]> rows = new ArrayList<>();
        for (String[] row : rows("zk-fm.top.txt"))
            if (search ? row[2].toLowerCase().contains(params.getOrDefault("story", "").toLowerCase()) : row[0].equals(parts[1]))
                rows.add(row);
        int start = (page - 1) * PAGE;
        if (!search && start >= rows.size())
            return null;
        StringBuilder html = new StringBuilder("<html><body>");
        for (String[] row : rows.subList(Math.min(start, rows.size()), Math.min(start + PAGE, rows.size())))
            html.append("<div class=\"play-item\" data-file=\"").append(row[1]).append("\" data-title=\"").append(row[2])
                    .append("\"><div><img src=\"").append(row[3]).append("\"></div><span class=\"nowrap\">")
                    .append(row[4]).append("</span></div>");
        return html.append("</body></html>").toString();
    }

    static boolean isTrack(String path) throws IOException {
        for (String name : new String[] {"muzmo.ru.txt", "zk-fm.top.txt"})
            for (String[] row : rows(name))
                for (String field : row)
                    if (field.endsWith(path))
                        return true;
        return false;
    }

    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, name).toPath()))
            if (!line.startsWith("#") && !line.isEmpty())
                rows.add(line.split("\\|"));
        return rows;
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty())
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return params;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '<' ? "text/html; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
