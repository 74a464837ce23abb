// Stands in for the app's API server: the WordPress REST API and the two PHP endpoints behind
// https://first-host.example/ and https://main-host.example/ (port 443), and for the connectivity
// check http://clients3.google.com/generate_204 (port 80). Answers are computed from the data file
// (system property stubserver.data, default stubs/server/data.json) and the request.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class StubServer {
    public static volatile boolean online = true;
    private static final String BASE = "https://main-host.example/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile JsonObject data;
    private static final Map<Integer, Integer> counted = new ConcurrentHashMap<>();
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /** Starts both servers once per JVM; the class (of whichever class loader) that called start() or reset() last answers. */
    public static synchronized void start() {
        if (data == null) reset();
        register();
        if (System.getProperty("stubserver.up") != null) return;
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            writeHosts(lo.getHostAddress());
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
            ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
            for (HttpServer s : new HttpServer[] {https, http}) {
                s.setExecutor(pool);
                s.createContext("/", ex -> ((HttpHandler) System.getProperties().get("stubserver.handler")).handle(ex));
            }
            Thread t = new Thread(() -> { https.start(); http.start(); }); // a daemon starter makes daemon dispatchers
            t.setDaemon(true);
            t.start();
            t.join();
            System.setProperty("stubserver.up", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static synchronized void reset() {
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile()), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        counted.clear();
        log.clear();
        online = true;
        register();
    }

    private static void register() { System.getProperties().put("stubserver.handler", (HttpHandler) StubServer::handle); }

    public static synchronized void setMaintenance(boolean on) { data().addProperty("maintenance", on); }

    public static synchronized void setLive(int index, boolean live) {
        data().getAsJsonArray("live").get(index).getAsJsonObject().addProperty("live", live);
    }

    /** Views reported (GET of the post's link) since the last reset. */
    public static int views(int postId) { return counted.getOrDefault(postId, 0); }

    /** Decoded path?query of each request on port 443, in order, since the last reset. */
    public static List<String> requests() { synchronized (log) { return new ArrayList<>(log); } }

    public static void main(String[] args) throws InterruptedException { start(); Thread.currentThread().join(); }

    private static JsonObject data() { if (data == null) reset(); return data; }

    private static File dataFile() { return new File(System.getProperty("stubserver.data", "stubs/server/data.json")); }

    private static void writeHosts(String lo) throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) return;
        String host = "localhost";
        for (String f : new String[] {"/etc/hostname", "/proc/sys/kernel/hostname"})
            if (new File(f).isFile()) host = new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8).trim();
        StringBuilder sb = new StringBuilder();
        for (String name : new String[] {"first-host.example", "main-host.example", "clients3.google.com", "localhost", host})
            sb.append(lo).append(' ').append(name).append('\n');
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Makes (once) a key pair for the two host names and trusts its certificate in the run's trust store. */
    private static SSLContext ssl() throws Exception {
        File trust = new File(System.getProperty("javax.net.ssl.trustStore",
                new File(System.getProperty("java.io.tmpdir"), "stubserver-trust.p12").getPath())).getAbsoluteFile();
        String pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        File dir = trust.getParentFile(), key = new File(dir, "stubserver-key.p12"), pem = new File(dir, "stubserver-cert.pem");
        if (!trust.exists() || !key.exists()) {
            dir.mkdirs();
            trust.delete();
            key.delete();
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=main-host.example", "-ext", "SAN=dns:first-host.example,dns:main-host.example",
                    "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw);
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", key.getPath(), "-storetype", "PKCS12",
                    "-storepass", pw, "-file", pem.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", pw);
            SSLContext fresh = SSLContext.getInstance("TLS"); // a default context made earlier lacks the new store
            fresh.init(null, null, null);
            SSLContext.setDefault(fresh);
            HttpsURLConnection.setDefaultSSLSocketFactory(fresh.getSocketFactory());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) { ks.load(in, pw.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.add(0, System.getProperty("java.home") + "/bin/keytool");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + cmd);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            String path = u.getPath().length() > 1 && u.getPath().endsWith("/") ? u.getPath().substring(0, u.getPath().length() - 1) : u.getPath();
            // Answers 404 while online is false, where the public generate_204 endpoint answers
            // 204.
            if (!(ex instanceof HttpsExchange)) { // port 80: the walled-garden check
                ex.sendResponseHeaders(online && path.equals("/generate_204") ? 204 : 404, -1);
                return;
            }
            log.add(u.getQuery() == null ? u.getPath() : u.getPath() + "?" + u.getQuery());
            Map<String, String> q = query(u.getRawQuery());
            JsonObject d = data();
            if (path.equals("/podcastturkey/check_maintenance.php")) {
                JsonObject o = new JsonObject();
                o.add("isInMaintenanceMode", d.get("maintenance"));
                json(ex, 200, o);
            } else if (path.equals("/app-service/live.php")) json(ex, 200, d.get("live"));
            else if (path.equals("/wp-json/wp/v2/categories")) categories(ex, q, d);
            else if (path.equals("/wp-json/wp/v2/posts")) posts(ex, q, d);
            else if (path.startsWith("/files/")) file(ex, path.substring(7));
            else view(ex, path, d);
        } catch (NumberFormatException e) {
            // Any NumberFormatException gives 400 rest_invalid_param, including one from a
            // data-file field such as a non-numeric category parent. WordPress uses that code for
            // request parameters it cannot read.
            error(ex, 400, "rest_invalid_param");
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void categories(HttpExchange ex, Map<String, String> q, JsonObject d) throws IOException {
        Set<Integer> exclude = ids(q.get("exclude"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject(), o = new JsonObject();
            int id = c.get("id").getAsInt();
            if (exclude.contains(id)) continue;
            int count = 0;
            for (JsonElement p : d.getAsJsonArray("posts")) if (cats(p.getAsJsonObject()).contains(id)) count++;
            String slug = str(c, "slug", "kategori-" + id);
            o.addProperty("id", id);
            o.addProperty("count", count);
            o.addProperty("description", str(c, "description", ""));
            o.addProperty("link", str(c, "link", BASE + "category/" + slug + "/"));
            o.addProperty("name", str(c, "name", slug));
            o.addProperty("slug", slug);
            o.addProperty("taxonomy", "category");
            o.addProperty("parent", c.has("parent") ? c.get("parent").getAsInt() : 0);
            o.addProperty("img", str(c, "img", BASE + "files/cover.png"));
            o.add("meta", c.has("meta") ? c.get("meta") : GSON.fromJson("{\"_pagetitle\":[],\"_pageno\":[]}", JsonObject.class));
            out.add(o);
        }
        // Categories come sorted by ascending id whatever orderby or order the request sends;
        // WordPress sorts categories by name, ascending, unless asked otherwise.
        out.sort(Comparator.comparingInt(o -> o.get("id").getAsInt()));
        page(ex, q, out, true);
    }

    private static void posts(HttpExchange ex, Map<String, String> q, JsonObject d) throws IOException {
        Set<Integer> wanted = ids(q.get("categories"));
        String format = q.get("filter[post_format]"), search = lower(q.get("search"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("posts")) {
            JsonObject p = post(e.getAsJsonObject());
            if (!wanted.isEmpty() && Collections.disjoint(wanted, cats(p))) continue;
            if (format != null && !format.equals(p.get("video").getAsBoolean() ? "post-format-video" : "post-format-audio")) continue;
            // Only the title and excerpt are searched, lowercased with Turkish rules and with ı
            // folded to i. WordPress search also looks in the post content.
            if (!search.isEmpty() && !lower(str(p, "title", "")).contains(search) && !lower(str(p, "excerpt", "")).contains(search)) continue;
            out.add(p);
        }
        String by = q.containsKey("orderby") ? q.get("orderby") : "date";
        // meta_value_num sorts by the post's views whatever meta_key the request gives. WordPress
        // sorts by the value of the meta key named in the request.
        String key = by.equals("meta_value_num") ? "views" : by.equals("menu_order") || by.equals("id") ? by : null;
        Comparator<JsonObject> c = key != null ? Comparator.comparingInt(o -> o.get(key).getAsInt())
                : Comparator.comparing(o -> str(o, by.equals("title") ? "title" : "date", ""));
        if (!"asc".equals(q.get("order"))) c = c.reversed();
        out.sort(c.thenComparingInt(o -> o.get("id").getAsInt()));
        page(ex, q, out, false);
    }

    /** A post as served: the data's fields plus the derived ones; views = initial + reported. */
    private static JsonObject post(JsonObject p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) o.add(e.getKey(), e.getValue());
        int id = p.get("id").getAsInt();
        String slug = str(p, "slug", "ep-" + id);
        o.addProperty("slug", slug);
        o.addProperty("link", str(p, "link", BASE + slug + "/"));
        o.addProperty("status", str(p, "status", "publish"));
        o.addProperty("modified", str(p, "modified", str(p, "date", "")));
        JsonObject guid = new JsonObject();
        guid.addProperty("rendered", BASE + "?p=" + id);
        o.add("guid", guid);
        o.addProperty("post_image", str(p, "post_image", BASE + "files/cover.png"));
        o.addProperty("video", p.has("video") && p.get("video").getAsBoolean());
        o.addProperty("menu_order", p.has("menu_order") ? p.get("menu_order").getAsInt() : 0);
        o.addProperty("views", (p.has("views") ? p.get("views").getAsInt() : 0) + views(id));
        return o;
    }

    private static void page(HttpExchange ex, Map<String, String> q, List<JsonObject> all, boolean emptyPastEnd) throws IOException {
        int per = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page").trim()) : 10;
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page").trim()) : 1;
        int pages = (all.size() + per - 1) / Math.max(per, 1);
        if (per < 1 || per > 100 || page < 1) { error(ex, 400, "rest_invalid_param"); return; }
        if (!emptyPastEnd && page > Math.max(pages, 1)) { error(ex, 400, "rest_post_invalid_page_number"); return; }
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) arr.add(all.get(i));
        ex.getResponseHeaders().set("X-WP-Total", String.valueOf(all.size()));
        ex.getResponseHeaders().set("X-WP-TotalPages", String.valueOf(pages));
        json(ex, 200, arr);
    }

    /** A GET of a post's link counts one view, as the post page's view counter does. */
    private static void view(HttpExchange ex, String path, JsonObject d) throws IOException {
        for (JsonElement e : d.getAsJsonArray("posts")) {
            JsonObject p = post(e.getAsJsonObject());
            String link = URI.create(p.get("link").getAsString()).getPath().replaceAll("(.)/$", "$1");
            if (link.equals(path)) {
                int id = p.get("id").getAsInt();
                counted.merge(id, 1, Integer::sum);
                send(ex, 200, "text/plain; charset=UTF-8", p.get("title").getAsString() + " (" + views(id) + " reported views)\n");
                return;
            }
        }
        send(ex, 404, "text/plain", "Not found\n");
    }

    /** files/<name>, or else the placeholder file of the same extension. */
    private static void file(HttpExchange ex, String name) throws IOException {
        File dir = new File(dataFile().getAbsoluteFile().getParentFile(), "files"), f = new File(dir, name);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            f = null;
            File[] list = dir.listFiles();
            if (list != null) for (File g : list) if (g.getName().endsWith("." + ext)) f = g;
        }
        if (f == null) { send(ex, 404, "text/plain", "Not found\n"); return; }
        String type = ext.equals("png") ? "image/png" : ext.equals("mp3") ? "audio/mpeg" : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> s = new HashSet<>();
        if (list != null) for (String x : list.split(",")) if (!x.trim().isEmpty()) s.add(Integer.parseInt(x.trim()));
        return s;
    }

    private static Set<Integer> cats(JsonObject post) {
        Set<Integer> s = new HashSet<>();
        if (post.has("categories")) for (JsonElement e : post.getAsJsonArray("categories")) s.add(e.getAsInt());
        return s;
    }

    private static String str(JsonObject o, String k, String dflt) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : dflt;
    }

    private static String lower(String s) { return s == null ? "" : s.trim().toLowerCase(new Locale("tr")).replace('ı', 'i'); }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        JsonObject o = new JsonObject(), st = new JsonObject();
        st.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("message", code);
        o.add("data", st);
        json(ex, status, o);
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}
