// Stand-in for the servers the app talks to and that cannot be had here: the Instagram API and post
// embed pages (with their media files), the app's config server and the licence server. A small HTTP
// server on loopback whose state is held in memory, loaded from data.json beside this file; every
// answer is computed from that state. Used by the tests (in-process, free port) and the start command.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one in-memory InstagramApi on a loopback HTTP server. handle() parses each exchange into
 * a Request, and route() sends config, licence, media and embed paths to local builders and
 * everything else to the API under a lock on it. Any RuntimeException becomes a JSON 500. start()
 * must run before pointAppAtServer(), whose URLs come from the base URL that start() sets.
 */
public final class StandInServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final InstagramApi api;
    private final Map<String, byte[]> mediaCache = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;

    /** Loads the data set: the class path's /standin/data.json, else stubs/server/standin/data.json. */
    public StandInServer() {
        api = new InstagramApi(loadData(), System.currentTimeMillis() / 1000);
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one) and returns the base URL, ending in "/". */
    public synchronized String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        api.setBaseUrl(baseUrl);
        return baseUrl;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Points the app's server settings (system properties) at this server. */
    public void pointAppAtServer() {
        System.setProperty("instalib.baseUrl", baseUrl);
        System.setProperty("instalib.licenseUrl", baseUrl + "license/");
        System.setProperty("saver.configUrl", baseUrl + "config");
    }

    // ---- requests

    /** One answer: status, content type, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What the handlers read of a request. */
    static final class Request {
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final String cookie;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(body);
                }
            }
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        /** The value of one cookie in the Cookie header, or null. */
        String cookie(String name) {
            if (cookie == null) return null;
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = route(request);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("status", "fail");
            error.addProperty("message", String.valueOf(e));
            reply = Reply.json(500, error);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        // An empty body is sent with length -1, which HttpExchange takes to mean no body.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request request) {
        String path = request.path;
        if (path.equals("/config")) {
            return config();
        }
        if (path.startsWith("/license")) {
            return licence();
        }
        if (path.startsWith("/media/")) {
            return media(path.substring("/media/".length()), request.param("w"));
        }
        if (path.startsWith("/instagram.com/") && path.endsWith("/embed/captioned/")) {
            // /instagram.com/p/SHORTCODE/embed/captioned/ (also tv/ and reel/ links)
            String[] parts = path.split("/");
            return embed(parts.length > 3 ? parts[3] : "");
        }
        synchronized (api) {
            return api.answer(request);
        }
    }

    // ---- config server: what BaseActivity.checkConfig reads

    private Reply config() {
        JsonObject config;
        synchronized (api) {
            config = api.data.getAsJsonObject("config").deepCopy();
        }
        config.addProperty("link", api.mediaUrl(config.get("link").getAsString()));
        return Reply.json(200, config);
    }

    // ---- licence server: always refuses

    private Reply licence() {
        JsonObject refusal = new JsonObject();
        refusal.addProperty("valid", false);
        refusal.addProperty("message", "licence refused");
        return Reply.json(403, refusal);
    }

    // ---- media files named by the data: small generated files

    private Reply media(String name, String width) {
        if (!api.mediaNames.contains(name)) {
            return Reply.html(404, "<html><body>not found</body></html>");
        }
        int size = 640;
        // Widths of 2 to 4 digits are honoured up to 1080 and any other value falls back to 640:
        // w=5 or w=12345 gives 640, and w=2000 gives 1080. Unlike real media, the bytes are
        // generated: a square one-colour JPEG or, for .mp4, only an ftyp box and an mdat box
        // holding the name, which players cannot show as video.
        if (width != null && width.matches("\\d{2,4}")) size = Math.min(Integer.parseInt(width), 1080);
        String key = name + "@" + size;
        byte[] bytes;
        synchronized (mediaCache) {
            // Each name and width pair is generated once and kept for the life of the server.
            bytes = mediaCache.computeIfAbsent(key, k -> makeFile(name, k.substring(k.indexOf('@') + 1)));
        }
        String type = name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, type, bytes);
    }

    /** A one-colour JPEG (colour from the name) of the given width, or a minimal MP4 / other file. */
    private static byte[] makeFile(String name, String width) {
        if (name.endsWith(".jpg")) {
            int size = Integer.parseInt(width);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
            g.fillRect(0, 0, size, size);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        if (name.endsWith(".mp4")) {
            // ISO media file header ("ftyp" box) followed by an "mdat" box holding the name
            out.writeBytes(new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            int boxSize = 8 + label.length;
            out.writeBytes(new byte[] {(byte) (boxSize >>> 24), (byte) (boxSize >>> 16), (byte) (boxSize >>> 8),
                    (byte) boxSize, 'm', 'd', 'a', 't'});
        }
        out.writeBytes(label);
        return out.toByteArray();
    }

    // ---- the post embed page read by the app's three embed parsers

    private Reply embed(String shortcode) {
        JsonObject media;
        String username;
        String caption;
        synchronized (api) {
            JsonObject post = api.postByShortcode(shortcode);
            // guests get no embed of an unknown post or of a private account's post
            if (post == null || api.user(post.get("owner").getAsLong()).get("is_private").getAsBoolean()) {
                return Reply.html(404, "<!DOCTYPE html><html><body><p>Sorry, this page isn't available.</p>"
                        + "</body></html>");
            }
            media = api.shortcodeMedia(post);
            username = api.user(post.get("owner").getAsLong()).get("username").getAsString();
            caption = post.has("caption") ? post.get("caption").getAsString() : "";
        }
        String postUrl = baseUrl + "instagram.com/p/" + shortcode + "/";
        String profileUrl = baseUrl + "instagram.com/" + username + "/";
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Instagram post by ")
                .append(escape(username)).append("</title></head><body>\n")
                .append("<div class=\"Embed\" data-media-type=\"").append(media.get("__typename").getAsString())
                .append("\">\n")
                .append("<div class=\"Header\"><a class=\"HeaderLink\" href=\"").append(profileUrl)
                .append("\"><span class=\"UsernameText\">").append(escape(username)).append("</span></a></div>\n")
                .append("<a class=\"EmbeddedMedia\" href=\"").append(postUrl).append("\">")
                .append("<img class=\"EmbeddedMediaImage\" alt=\"Instagram post shared by @").append(escape(username))
                .append("\" src=\"").append(escape(media.get("display_url").getAsString())).append("\"></a>\n")
                .append("<div class=\"Caption\"><a class=\"CaptionUsername\" href=\"").append(profileUrl)
                .append("\" data-log-event=\"captionProfileClick\" target=\"_blank\">").append(escape(username))
                .append("</a>");
        if (!caption.isEmpty()) {
            html.append("<br/>").append(captionHtml(caption));
        }
        // The closing script carries the same shortcode_media JSON the API returns. "</" is
        // escaped so that a caption containing it cannot end the script tag early.
        html.append("<div class=\"CaptionComments\"><a href=\"").append(postUrl).append("\">")
                .append(media.getAsJsonObject("edge_media_to_comment").get("count").getAsInt())
                .append(" comments</a></div></div>\n")
                .append("<div class=\"Footer\"><a class=\"ViewFull\" href=\"").append(postUrl)
                .append("media?id=").append(media.get("id").getAsString()).append("&amp;size=l\">View on Instagram</a>")
                .append("</div>\n</div>\n")
                .append("<script>window.__additionalDataLoaded('extra',")
                .append(GSON.toJson(wrap("shortcode_media", media)).replace("</", "<\\/"))
                .append(");</script>\n</body></html>\n");
        return Reply.html(200, html.toString());
    }

    /** Caption text as embed markup: escaped, hashtags as links, line breaks as br. */
    private String captionHtml(String caption) {
        StringBuilder out = new StringBuilder();
        for (String word : escape(caption).split("(?<=\\s)|(?=\\s)")) {
            if (word.startsWith("#") && word.length() > 1) {
                out.append("<a href=\"").append(baseUrl).append("instagram.com/explore/tags/").append(word.substring(1))
                        .append("/\" target=\"_blank\">").append(word).append("</a>");
            } else {
                out.append(word.equals("\n") ? "<br/>" : word);
            }
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    // ---- data file

    private static JsonObject loadData() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json")) {
            if (in != null) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            Path file = Paths.get("stubs", "server", "standin", "data.json");
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: data.json not found", e);
        }
    }
}
