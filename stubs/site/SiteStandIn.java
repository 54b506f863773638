/*
 * Stands in for the WordPress site with the mobile-app plugin (zalverel-mobile-app-plugin),
 * for tests and the start example. It is a small real HTTP server: it answers the plugin's
 * endpoints and the site's public pages from stubs/site/site-data.json, filters, searches and
 * pages the posts itself, and keeps posted comments and push registrations in memory.
 * Only the JDK and Gson are used, so it runs both inside Robolectric tests and on its own.
 */
package site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Plays the WordPress site from the JSON data file and memory alone, with no database or PHP.
 * route sends each request to the plugin endpoints, the comment form, the uploads folder or the
 * public pages. Posted comments and push registrations last only until reset() or the server
 * stops, and post lists are always paged five at a time.
 */
public class SiteStandIn {
    static final String PLUGIN = "/wp-content/plugins/zalverel-mobile-app-plugin";
    static final String DATA_FILE = "stubs/site/site-data.json";
    static final String UPLOADS = "/wp-content/uploads/";
    static final int PAGE_SIZE = 5; // fixed, like the plugin; the config cannot change it
    static final int MAX_IMAGE_SIDE = 2000;
    static final String JSON = "application/json; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    static final String TEXT = "text/plain; charset=utf-8";
    static final Pattern IMAGE_FILE = Pattern.compile("(.+)-(\\d{1,6})x(\\d{1,6})\\.png");
    static final Pattern CATEGORY_PATH = Pattern.compile("/category/([^/]+)");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static {
        // PNGs are drawn with java.awt; no display is needed or wanted.
        System.setProperty("java.awt.headless", "true");
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final JsonObject config; // guarded by itself: tests change it while requests run
    private final JsonObject pristineConfig;
    private final List<JsonObject> posts = new ArrayList<>(); // newest first
    private final Set<String> imageNames = new HashSet<>();
    private final Map<Integer, List<Map<String, String>>> postedComments = new HashMap<>(); // guarded by itself
    private final List<Map<String, String>> registrations = new ArrayList<>(); // guarded by itself

    private SiteStandIn(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        this.config = data.getAsJsonObject("config");
        this.pristineConfig = config.deepCopy();
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject post = e.getAsJsonObject();
            posts.add(post);
            for (JsonElement img : post.getAsJsonArray("images")) {
                imageNames.add(str(img.getAsJsonObject(), "name"));
            }
        }
        // The dates have a fixed format, so text order is time order.
        posts.sort(Comparator.comparing((JsonObject p) -> str(p, "date")).reversed());
        // Daemon threads so a test JVM can exit even if stop() is forgotten.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stand-in");
            t.setDaemon(true);
            return t;
        });
    }

    public static SiteStandIn start(int port) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, JsonObject.class);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SiteStandIn site = new SiteStandIn(server, data);
        server.createContext("/", site::handle);
        server.setExecutor(site.executor);
        server.start();
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRootUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setConfig(String key, Object value) {
        synchronized (config) {
            config.add(key, GSON.toJsonTree(value));
        }
    }

    /** Back to the data file: its config, and no posted comments or registrations. */
    public void reset() {
        synchronized (config) {
            for (String key : pristineConfig.keySet()) config.add(key, pristineConfig.get(key).deepCopy());
        }
        synchronized (postedComments) {
            postedComments.clear();
        }
        synchronized (registrations) {
            registrations.clear();
        }
    }

    public List<Map<String, String>> getRegistrations() {
        synchronized (registrations) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> r : registrations) copy.add(new LinkedHashMap<>(r));
            return copy;
        }
    }

    public List<Map<String, String>> getComments(int postId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("post_id").getAsInt() != postId) continue;
            Map<String, String> m = new LinkedHashMap<>();
            for (String k : new String[] {"author", "email", "date", "content"}) m.put(k, str(c, k));
            list.add(m);
        }
        list.sort(Comparator.comparing(m -> m.get("date")));
        synchronized (postedComments) {
            for (Map<String, String> m : postedComments.getOrDefault(postId, List.of())) {
                list.add(new LinkedHashMap<>(m));
            }
        }
        return list;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SiteStandIn site = start(port);
        System.out.println("Site stand-in on " + site.getRootUrl());
        // HttpServer's dispatcher thread is not a daemon, so the JVM keeps running.
    }

    // ---- request handling ----

    /** One answer: status, content type and body. */
    private record Reply(int code, String type, byte[] body) {
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (IOException | RuntimeException e) {
            r = text(500, "Server error: " + e);
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(r.code(), head || r.body().length == 0 ? -1 : r.body().length);
            if (!head && r.body().length > 0) {
                ex.getResponseBody().write(r.body());
            }
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && type != null
                && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String root = host == null || host.isEmpty() ? getRootUrl() : "http://" + host;
        String path = ex.getRequestURI().getPath();

        if (path.startsWith(PLUGIN + "/")) return plugin(path.substring(PLUGIN.length()), p, root);
        if (path.equals("/wp-comments-post.php")) return postComment(p, root);
        if (path.startsWith(UPLOADS)) return upload(path.substring(UPLOADS.length()));
        return publicPage(path, p, root);
    }

    private Reply plugin(String sub, Map<String, String> p, String root) {
        switch (sub) {
            case "/config.php":
                synchronized (config) {
                    return new Reply(200, JSON, utf8(GSON.toJson(config)));
                }
            case "/get_categories.php":
                return json(200, categoriesJson(root));
            case "/posts.php":
                return postsReply(p, root);
            case "/post/post.php":
                return postPage(toInt(p.get("post_id")), root);
            case "/get_page.php":
                return pagePage(toInt(p.containsKey("page_ID") ? p.get("page_ID") : p.get("page_id")), root);
            case "/comments.php": {
                JsonArray list = new JsonArray();
                for (Map<String, String> c : getComments(toInt(p.get("post_id")))) {
                    list.add(obj("author", c.get("author"), "date", c.get("date"), "content", c.get("content")));
                }
                return json(200, obj("comments", list));
            }
            case "/version.php":
                return json(200, obj("version", data.get("version")));
            case "/comments/disqus.php": {
                JsonObject post = postById(toInt(p.get("post_id")));
                if (post == null) return notFound();
                String shortname = p.getOrDefault("shortname", "");
                return html(200, htmlDoc("Comments: " + str(post, "title"),
                        "<p>Disqus thread <b>" + esc(shortname) + "</b> for post " + str(post, "id")
                                + ": " + esc(str(post, "title")) + "</p><div id=\"disqus_thread\"></div>"));
            }
            case "/push/register.php":
                if (p.getOrDefault("token", "").isEmpty()) return json(400, obj("error", "token missing"));
                synchronized (registrations) {
                    registrations.add(new LinkedHashMap<>(p));
                }
                return json(200, obj("status", "ok"));
            default:
                return notFound();
        }
    }

    // ---- posts.php ----

    private Reply postsReply(Map<String, String> p, String root) {
        if (p.containsKey("username")) {
            JsonObject s = data.getAsJsonObject("subscriber");
            if (!str(s, "username").equals(p.get("username"))
                    || !str(s, "password").equals(p.getOrDefault("password", ""))) {
                return json(403, obj("error", "not a subscriber"));
            }
        }
        int offset = Math.max(0, toInt(p.get("offset")));
        if (!p.getOrDefault("post_id", "").isEmpty()) {
            JsonObject post = postById(toInt(p.get("post_id")));
            return json(200, postList(post == null ? List.of() : List.of(post), root));
        }
        if (!p.getOrDefault("permalink", "").isEmpty()) return permalink(p.get("permalink"), offset, root);

        String slug = p.getOrDefault("category", "");
        int catId = toInt(p.get("category_id"));
        String search = p.getOrDefault("search", "").trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : posts) {
            if (!slug.isEmpty() && !slug.equals("allposts") && !inCategory(post, categoryBySlug(slug))) continue;
            if (catId != 0 && !inCategory(post, categoryById(catId))) continue;
            if (!search.isEmpty() && !matches(post, search)) continue;
            found.add(post);
        }
        return json(200, postList(page(found, offset), root));
    }

    /** Finds what a site URL points at, the way the plugin resolves links tapped in the app. */
    private Reply permalink(String link, int offset, String root) {
        String key = normalize(link);
        for (JsonObject post : posts) {
            if (normalize(postUrl(post, root)).equals(key)) return json(200, postList(List.of(post), root));
        }
        int q = key.indexOf('?');
        String path = q < 0 ? key : key.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) parseQuery(key.substring(q + 1), query);

        JsonObject category = null;
        if (path.isEmpty() && query.containsKey("page_id")) {
            JsonObject page = pageById(toInt(query.get("page_id")));
            if (page != null) {
                JsonArray list = new JsonArray();
                list.add(obj("id", page.get("id"), "type", "page", "url", pageLink(page, root),
                        "title", str(page, "title"), "content", absolutize(str(page, "content"), root)));
                return json(200, obj("posts", list));
            }
        } else if (path.isEmpty() && query.containsKey("p")) {
            JsonObject post = postById(toInt(query.get("p")));
            if (post != null) return json(200, postList(List.of(post), root));
        } else if (path.isEmpty() && query.containsKey("cat")) {
            category = categoryById(toInt(query.get("cat")));
        } else {
            Matcher m = CATEGORY_PATH.matcher(path);
            if (m.matches()) category = categoryBySlug(m.group(1));
        }
        // like the plugin, no "posts" at all when nothing has that address
        if (category == null) return json(404, obj("error", "no such permalink"));

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : posts) {
            if (inCategory(post, category)) found.add(post);
        }
        JsonObject out = postList(page(found, offset), root);
        out.add("request_parameters", obj("term_name", str(category, "name")));
        return json(200, out);
    }

    private JsonObject postList(List<JsonObject> list, String root) {
        JsonArray arr = new JsonArray();
        for (JsonObject post : list) arr.add(postJson(post, root));
        return obj("posts", arr);
    }

    private JsonObject postJson(JsonObject post, String root) {
        JsonArray cats = new JsonArray();
        for (JsonElement c : post.getAsJsonArray("categories")) {
            JsonObject cat = categoryById(c.getAsInt());
            if (cat != null) cats.add(categoryJson(cat));
        }
        JsonArray images = new JsonArray();
        for (JsonElement e : post.getAsJsonArray("images")) {
            JsonObject img = e.getAsJsonObject();
            String name = str(img, "name");
            int w = img.get("width").getAsInt();
            int h = img.get("height").getAsInt();
            images.add(obj("full", imageSize(root, name, w, h), "large", imageSize(root, name, w, h),
                    "medium_large", imageSize(root, name, 768, Math.round(h * 768f / w)),
                    "medium", imageSize(root, name, 300, Math.round(h * 300f / w)),
                    "thumbnail", imageSize(root, name, 150, 150), "big_thumb", imageSize(root, name, w, h)));
        }
        return obj("id", post.get("id"), "type", "post", "url", postUrl(post, root), "title", str(post, "title"),
                "content", absolutize(str(post, "content"), root), "excerpt", absolutize(str(post, "excerpt"), root),
                "date", str(post, "date"), "comments_count", getComments(post.get("id").getAsInt()).size(),
                "custom1", str(post, "custom1"), "categories", cats, "images", images);
    }

    private static JsonArray imageSize(String root, String name, int w, int h) {
        JsonArray a = new JsonArray();
        a.add(root + UPLOADS + name + "-" + w + "x" + h + ".png");
        a.add(w);
        a.add(h);
        return a;
    }

    private static List<JsonObject> page(List<JsonObject> list, int offset) {
        int from = Math.min(offset, list.size());
        return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    private static boolean matches(JsonObject post, String lowerSearch) {
        for (String field : new String[] {"title", "excerpt", "content"}) {
            if (str(post, field).toLowerCase().contains(lowerSearch)) return true;
        }
        return false;
    }

    /** Category 0 ("All") holds every post; an unknown category (null) holds none. */
    private static boolean inCategory(JsonObject post, JsonObject category) {
        if (category == null) return false;
        int id = category.get("id").getAsInt();
        if (id == 0) return true;
        for (JsonElement c : post.getAsJsonArray("categories")) {
            if (c.getAsInt() == id) return true;
        }
        return false;
    }

    // ---- get_categories.php ----

    private JsonObject categoriesJson(String root) {
        JsonArray cats = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("categories")) cats.add(categoryJson(c.getAsJsonObject()));
        JsonArray pages = new JsonArray();
        for (JsonObject page : childPages(0)) pages.add(pageTree(page, root));
        JsonArray urls = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("urls")) {
            JsonObject u = e.getAsJsonObject();
            urls.add(obj("title", str(u, "title"), "url", absolute(str(u, "url"), root)));
        }
        return obj("categories", cats, "pages", pages, "urls", urls);
    }

    private JsonObject pageTree(JsonObject page, String root) {
        JsonArray children = new JsonArray();
        for (JsonObject child : childPages(page.get("id").getAsInt())) children.add(pageTree(child, root));
        return obj("id", page.get("id"), "title", str(page, "title"), "link", pageLink(page, root),
                "children", children);
    }

    private static JsonObject categoryJson(JsonObject cat) {
        return obj("id", cat.get("id"), "name", str(cat, "name"), "slug", str(cat, "slug"));
    }

    // ---- comments ----

    private Reply postComment(Map<String, String> p, String root) {
        JsonObject post = postById(toInt(p.get("comment_post_ID")));
        if (post == null) return notFound();
        String author = p.getOrDefault("author", "").trim();
        String email = p.getOrDefault("email", "").trim();
        String comment = p.getOrDefault("comment", "").trim();
        if (author.isEmpty() || email.isEmpty() || comment.isEmpty()) {
            return html(400, htmlDoc("Comment Submission Failure",
                    "<p><strong>Error</strong>: please fill the required fields (name, email, comment).</p>"));
        }
        Map<String, String> c = new LinkedHashMap<>();
        c.put("author", author);
        c.put("email", email);
        c.put("date", ZonedDateTime.now(ZoneOffset.UTC).format(DATE));
        c.put("content", comment);
        synchronized (postedComments) {
            postedComments.computeIfAbsent(post.get("id").getAsInt(), k -> new ArrayList<>()).add(c);
        }
        // A successful comment gets a 200 thank-you page here, whereas WordPress core's
        // wp-comments-post.php answers with a redirect back to the post. The comment is held only
        // in memory and shows at once through getComments, after the data file's own comments for
        // that post.
        return html(200, htmlDoc("Comment posted", "<p>Thank you, your comment on <a href=\""
                + postUrl(post, root) + "\">" + esc(str(post, "title")) + "</a> was posted.</p>"));
    }

    // ---- uploads ----

    private Reply upload(String file) throws IOException {
        for (JsonElement e : data.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            // A file named in the data answers with the few bytes made by fileBytes, not with
            // stored content as a real uploads folder would.
            if (str(f, "name").equals(file)) return new Reply(200, str(f, "type"), fileBytes(str(f, "type"), file));
        }
        Matcher m = IMAGE_FILE.matcher(file);
        if (!m.matches() || !imageNames.contains(m.group(1))) return notFound();
        // Any width and height for a known image name is drawn on demand, and each side is clamped
        // to 1..2000: photo-5000x0.png gives a 2000 by 1 image. A real uploads folder holds only
        // the sizes it saved.
        int w = Math.max(1, Math.min(MAX_IMAGE_SIDE, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(MAX_IMAGE_SIDE, Integer.parseInt(m.group(3))));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Spread the name's hash over the colour so different images look different.
        g.setColor(new Color((m.group(1).hashCode() * 0x9E3779B1) >>> 8));
        // Every size of one name gets the same single colour and no picture.
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** A tiny body that still looks like the right kind of file (an empty zip, a PDF header). */
    private static byte[] fileBytes(String type, String name) {
        if (type.equals("application/zip")) return Arrays.copyOf(new byte[] {'P', 'K', 5, 6}, 22);
        if (type.equals("application/pdf")) return utf8("%PDF-1.4\n% Stand-in file " + name + "\n%%EOF\n");
        return utf8("Stand-in file " + name + "\n");
    }

    // ---- public pages for web views ----

    private Reply publicPage(String path, Map<String, String> p, String root) {
        if (path.equals("/")) {
            if (p.containsKey("p")) return postPage(toInt(p.get("p")), root);
            if (p.containsKey("page_id")) return pagePage(toInt(p.get("page_id")), root);
            if (p.containsKey("cat")) return categoryPage(categoryById(toInt(p.get("cat"))), root);
            StringBuilder b = new StringBuilder("<ul>");
            for (JsonObject post : posts) b.append(postLink(post, root));
            return html(200, htmlDoc("Stand-in Site", b.append("</ul>").toString()));
        }
        String key = normalize(path);
        Matcher m = CATEGORY_PATH.matcher(key);
        if (m.matches()) return categoryPage(categoryBySlug(m.group(1)), root);
        for (JsonObject post : posts) {
            if (normalize(postUrl(post, root)).equals(key)) return postPage(post.get("id").getAsInt(), root);
        }
        return notFound();
    }

    private Reply categoryPage(JsonObject category, String root) {
        if (category == null) return notFound();
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonObject post : posts) {
            if (inCategory(post, category)) b.append(postLink(post, root));
        }
        return html(200, htmlDoc(str(category, "name"), b.append("</ul>").toString()));
    }

    private String postLink(JsonObject post, String root) {
        return "<li><a href=\"" + postUrl(post, root) + "\">" + esc(str(post, "title")) + "</a></li>";
    }

    private Reply postPage(int id, String root) {
        JsonObject post = postById(id);
        if (post == null) return notFound();
        return html(200, htmlDoc(str(post, "title"), absolutize(str(post, "content"), root)));
    }

    private Reply pagePage(int id, String root) {
        JsonObject page = pageById(id);
        if (page == null) return notFound();
        StringBuilder b = new StringBuilder(absolutize(str(page, "content"), root));
        List<JsonObject> children = childPages(page.get("id").getAsInt());
        if (!children.isEmpty()) {
            b.append("<ul>");
            for (JsonObject c : children) {
                b.append("<li><a href=\"").append(pageLink(c, root)).append("\">")
                        .append(esc(str(c, "title"))).append("</a></li>");
            }
            b.append("</ul>");
        }
        return html(200, htmlDoc(str(page, "title"), b.toString()));
    }

    private static String htmlDoc(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    // ---- lookups and URLs ----

    private JsonObject postById(int id) {
        return byId("posts", id);
    }

    private JsonObject pageById(int id) {
        return byId("pages", id);
    }

    /** Pages whose parent is the given id; 0 gives the top-level pages (no parent). */
    private List<JsonObject> childPages(int parent) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("pages")) {
            JsonObject page = e.getAsJsonObject();
            int p = page.has("parent") ? page.get("parent").getAsInt() : 0;
            if (p == parent) list.add(page);
        }
        return list;
    }

    private JsonObject categoryById(int id) {
        return byId("categories", id);
    }

    private JsonObject byId(String list, int id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject categoryBySlug(String slug) {
        for (JsonElement e : data.getAsJsonArray("categories")) {
            if (str(e.getAsJsonObject(), "slug").equals(slug)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String postUrl(JsonObject post, String root) {
        String date = str(post, "date");
        return root + "/" + date.substring(0, 4) + "/" + date.substring(5, 7) + "/" + str(post, "slug") + "/";
    }

    private static String pageLink(JsonObject page, String root) {
        return root + "/?page_id=" + page.get("id").getAsInt();
    }

    private static String absolute(String url, String root) {
        return url.startsWith("/") && !url.startsWith("//") ? root + url : url;
    }

    /** Makes the site-relative links and image sources in data HTML absolute. */
    private static String absolutize(String html, String root) {
        return html.replaceAll("(src|href)=\"/(?!/)", "$1=\"" + Matcher.quoteReplacement(root) + "/");
    }

    /**
     * Reduces a URL to path and query, dropping scheme, host (so "www." too), fragment and
     * trailing slashes, so links from anywhere on the site compare equal.
     */
    static String normalize(String url) {
        String s = url.trim();
        if (!s.startsWith("/") && !s.startsWith("?")) {
            int scheme = s.indexOf("://");
            if (scheme >= 0) s = s.substring(scheme + 3);
            int slash = s.indexOf('/');
            int question = s.indexOf('?');
            int cut = slash < 0 ? question : question < 0 ? slash : Math.min(slash, question);
            s = cut < 0 ? "" : s.substring(cut);
        }
        int hash = s.indexOf('#');
        if (hash >= 0) s = s.substring(0, hash);
        int q = s.indexOf('?');
        String path = q < 0 ? s : s.substring(0, q);
        String query = q < 0 ? "" : s.substring(q + 1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return query.isEmpty() ? path : path + "?" + query;
    }

    // ---- small helpers ----

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Lenient number parsing: anything absent or not a number counts as 0. */
    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Builds a JSON object from key, value pairs (values: JsonElement, text, number or boolean). */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private Reply json(int code, JsonObject o) {
        return new Reply(code, JSON, utf8(GSON.toJson(o)));
    }

    private static Reply html(int code, String doc) {
        return new Reply(code, HTML, utf8(doc));
    }

    private static Reply text(int code, String msg) {
        return new Reply(code, TEXT, utf8(msg + "\n"));
    }

    private static Reply notFound() {
        return text(404, "Not found");
    }
}
