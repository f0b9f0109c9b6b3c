/*
 * Stand-in for the publisher's feed servers, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the sample data in stubs/data. "HOST" in the JSON files becomes this
 * server's base URL, so the app config points every template back here. Responses carry an ETag
 * and a matching If-None-Match gets 304, as JsonFetcher expects.
 *
 *   /config/...            data/appconfig.json
 *   /feeds/.../NAME.json   data/NAME.json (the feed config and the supplemental feeds)
 *   /feed/ID.json          data/feed/ID.json
 *   /item?...&url=U        the entry whose id or url is U, from any feed, as {"entries": [entry]}
 *   /assets/...            a zip of data/templates under one top-level folder
 *   /i/NAME.EXT, /j/NAME.W;H;...EXT
 *                          data/images/NAME.EXT (AIMS-resized names are mapped back)
 *   /media/...             data/media/... (streams and caption files)
 *   /old/...               data/old/... (the older version's playlist index, MRSS and ads)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedServer {

    private static final Pattern AIMS_NAME = Pattern.compile("^([^.;]+)\\..*(\\.[a-z]+)$");

    private final File data;
    private final HttpServer server;
    /** Each request as "METHOD path [If-None-Match] -> status". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public FeedServer(File data) throws IOException {
        this.data = data;
        // Port 0 takes a free port, so the base URL and each HOST substitution change from run to
        // run; with no executor set, the JDK server answers requests one at a time on its
        // dispatcher thread.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The sample data of this checkout. */
    public static File sampleData() {
        String dir = System.getProperty("project.dir", ".");
        return new File(dir, "stubs/data");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The app-config URL template for the app's setting. */
    public String appConfigTemplate() {
        return baseUrl() + "/config/%s-%s/%s/%s";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The request method is only logged; the response does not depend on it.
        String path = exchange.getRequestURI().getPath();
        String etagAsked = exchange.getRequestHeaders().getFirst("If-None-Match");
        int status;
        byte[] body = null;
        try {
            // A read failure, including a feed that fails to parse during an /item lookup, ends in
            // 404 rather than a server error.
            body = content(path, exchange.getRequestURI().getRawQuery());
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            status = 404;
            exchange.sendResponseHeaders(status, -1);
        } else {
            String etag = "\"" + md5(body) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Content-Type", type(path));
            // The tag is compared as one exact string, so an If-None-Match that lists several
            // tags, marks one weak or is * gets 200 where HTTP would answer 304.
            if (etag.equals(etagAsked)) {
                status = 304;
                exchange.sendResponseHeaders(status, -1);
            } else {
                status = 200;
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
        log.add(exchange.getRequestMethod() + " " + path + (etagAsked == null ? "" : " " + etagAsked) + " -> " + status);
        exchange.close();
    }

    private byte[] content(String path, String query) throws IOException {
        if (path.startsWith("/config/")) {
            return json("appconfig.json");
        } else if (path.startsWith("/feeds/")) {
            return json(new File(path).getName());
        } else if (path.startsWith("/feed/")) {
            return json("feed/" + new File(path).getName());
        } else if (path.equals("/item")) {
            return item(param(query, "url"));
        } else if (path.startsWith("/assets/")) {
            return zip(new File(data, "templates"));
        } else if (path.startsWith("/i/") || path.startsWith("/j/")) {
            return image(new File(path).getName());
        } else if (path.startsWith("/media/") || path.startsWith("/old/")) {
            File file = new File(data, path.substring(1));
            return file.isFile() ? withHost(Files.readAllBytes(file.toPath())) : null;
        }
        return null;
    }

    private byte[] json(String name) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? withHost(Files.readAllBytes(file.toPath())) : null;
    }

    private byte[] withHost(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        return text.contains("HOST") ? text.replace("HOST", baseUrl().substring("http://".length()))
                .getBytes(StandardCharsets.UTF_8) : bytes;
    }

    /** The entry with this id or url, searched through every feed and its media lists. */
    private byte[] item(String url) throws IOException {
        try {
            return itemJson(url);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private byte[] itemJson(String url) throws IOException, org.json.JSONException {
        File[] feeds = new File(data, "feed").listFiles();
        if (url == null || feeds == null) {
            return null;
        }
        for (File feed : feeds) {
            JSONObject found = find(new JSONObject(new String(json("feed/" + feed.getName()), StandardCharsets.UTF_8))
                    .getJSONArray("entries"), url);
            if (found != null) {
                return new JSONObject().put("entries", new JSONArray().put(found)).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray entries, String url) throws org.json.JSONException {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (url.equals(entry.optString("id")) || url.equals(entry.optString("url"))) {
                return entry;
            }
            JSONArray media = entry.optJSONArray("mediaList");
            JSONObject inner = media == null ? null : find(media, url);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private byte[] image(String name) throws IOException {
        Matcher m = AIMS_NAME.matcher(name);
        // A resized name maps back: abc.400;225.jpg gives abc and .jpg, so abc.jpg is read, while
        // abc.jpg itself does not match and is used as it is.
        File file = new File(data, "images/" + (m.matches() ? m.group(1) + m.group(2) : name));
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = folder.listFiles();
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File file : files) {
                    zip.putNextEntry(new ZipEntry("bundle/" + file.getName()));
                    zip.write(withHost(Files.readAllBytes(file.toPath())));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String type(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".zip") || path.startsWith("/assets/")) return "application/zip";
        if (path.endsWith(".xml")) return "text/xml";
        if (path.endsWith(".srt")) return "text/plain";
        return "application/json";
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
