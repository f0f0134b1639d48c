/*
 * Stand-in for the app's own backend servers, which the code calls at fixed hosts:
 * venus.service.example (account API), www.service.example:33320 (device check),
 * 3003.service.example (purchase check), api.example (actions and config), media.example and
 * media.download.example (resource packs), files.example (images). The app reaches it through the
 * JVM's http.proxyHost/http.proxyPort, so requests arrive with an absolute URI and their Host.
 * Users live in memory for the life of the server; passwords are kept as the md5 the app sends.
 * Packs are zip files built on request from the folders under stubs/packs (or -Dlocalserver.packs).
 * The purchase check answers unpaid; only a test's own call to setPaid makes a user paid.
 * Start: java -cp target/classes localserver.LocalServer [port]   (default 8089, loopback only)
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalServer {

    private static final String API = "/api/index.php";
    private static final int CODES_PER_HOUR = 5;

    private final Map<String, JSONObject> usersByPhone = new HashMap<String, JSONObject>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, List<Long>> codeTimes = new HashMap<String, List<Long>>();
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private final Map<String, JSONObject> shares = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private static final Set<String> paid = new HashSet<String>();
    private final Random random = new Random();
    private final File packs;
    private HttpServer server;
    private int nextId = 10000;

    public LocalServer(File packs) {
        this.packs = packs;
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = new LocalServer(new File(System.getProperty("localserver.packs", "stubs/packs")));
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("local server on 127.0.0.1:" + port
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }

    /** Starts on the loopback port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Starts on a free port and points the JVM's http proxy at it, as the app's runs need. */
    public static LocalServer startAsProxy() throws IOException {
        LocalServer s = new LocalServer(new File(System.getProperty("localserver.packs", "stubs/packs")));
        int port = s.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: marks a user as having bought the goods. */
    public static void setPaid(String userId, String goodsId, boolean isPaid) {
        if (isPaid) {
            paid.add(userId + "/" + goodsId);
        } else {
            paid.remove(userId + "/" + goodsId);
        }
    }

    /** The last code sent to a phone, as a person would read it from the SMS. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = uri.getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (host.equals("venus.service.example") && !uploads.containsKey(path)) {
                    account(ex, method, path, body);
                } else if (host.equals("www.service.example")) {
                    checkClient(ex, path);
                } else if (host.equals("3003.service.example")) {
                    Matcher m = Pattern.compile("/retrieve/([^/]+)/([^/]+)").matcher(path);
                    if (!m.matches()) {
                        send(ex, 404, "text/plain", new byte[0]);
                    } else {
                        json(ex, new JSONObject().put("trade_state",
                                paid.contains(m.group(1) + "/" + m.group(2)) ? "0" : "1"));
                    }
                } else if (host.equals("api.example") && path.equals("/actions")) {
                    JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    String id = String.valueOf(nextId++);
                    shares.put(id, req);
                    json(ex, new JSONObject().put("id", id));
                } else if (host.equals("api.example") && path.startsWith("/config/")) {
                    pack(ex, "update");
                } else if (path.endsWith(".zip")) {
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    pack(ex, name.substring(0, name.length() - 4));
                } else if (uploads.containsKey(path)) {
                    send(ex, 200, "image/jpeg", uploads.get(path));
                } else if (path.matches(".*\\.(png|jpg)$")) {
                    // Any other png or jpg path gets a generated single-colour PNG, even for a jpg
                    // name, rather than a stored picture.
                    send(ex, 200, "image/png", png(path));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void account(HttpExchange ex, String method, String path, byte[] body) throws IOException, JSONException {
        Matcher m;
        if (path.equals(API + "/common/user.json")) {
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String phone = req.optString("mobile_number");
            JSONObject user = usersByPhone.get(phone);
            if (method.equals("POST") && req.has("password")) {
                if (user != null) {
                    json(ex, fail("1"));
                    return;
                }
                user = new JSONObject().put("user_id", String.valueOf(nextId++)).put("user_name", req.optString("user_name"))
                        .put("mobile_number", phone).put("email", "").put("avatar", "").put("password", req.optString("password"));
                usersByPhone.put(phone, user);
            } else if (user == null) {
                json(ex, fail("1"));
                return;
            } else if (req.has("val_code")) {
                if (!req.optString("val_code").equals(codes.get(phone))) {
                    json(ex, fail("2"));
                    return;
                }
                codes.remove(phone);
                user.put("password", req.optString("new_pwd"));
            } else if (req.has("old_pwd")) {
                if (!req.optString("old_pwd").equals(user.optString("password"))) {
                    json(ex, fail("0"));
                    return;
                }
                user.put("password", req.optString("new_pwd"));
            } else {
                user.put("user_name", req.optString("user_name", user.optString("user_name")));
                user.put("avatar", req.optString("avatar", user.optString("avatar")));
            }
            json(ex, success(user));
        } else if ((m = Pattern.compile(API + "/common/user/check/([0-9a-f]+)/mobile_number/(\\w+)\\.json").matcher(path)).matches()) {
            JSONObject user = usersByPhone.get(m.group(2));
            if (user == null) {
                json(ex, fail("1"));
            } else if (!user.optString("password").equals(m.group(1))) {
                json(ex, fail("0"));
            } else {
                json(ex, success(user));
            }
        } else if ((m = Pattern.compile(API + "/common/user/user_id/(\\w+)\\.json").matcher(path)).matches()) {
            for (JSONObject user : usersByPhone.values()) {
                if (user.optString("user_id").equals(m.group(1))) {
                    json(ex, success(user));
                    return;
                }
            }
            json(ex, fail("1"));
        } else if ((m = Pattern.compile(API + "/validation/mobile/mobile_number/(\\w+)(/type/(\\w+))?\\.json").matcher(path)).matches()) {
            String phone = m.group(1);
            boolean signUp = m.group(3) == null;
            boolean registered = usersByPhone.containsKey(phone);
            JSONObject res = new JSONObject();
            if (signUp && registered) {
                res.put("code", 1);
            } else if (!signUp && !registered) {
                res.put("code", 0);
            } else if (tooMany(phone)) {
                res.put("code", 2);
            } else {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                // The code is only printed to standard output, not sent as an SMS; tests read it
                // through lastCode.
                System.out.println("SMS to " + phone + ": validation code " + code);
                res.put("code", signUp ? 0 : 1).put("validation_code", code).put("mobile_number", phone);
            }
            json(ex, res);
        } else if (method.equals("POST")) {
            byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null) {
                json(ex, new JSONObject());
                return;
            }
            String key = "/upload/" + (nextId++) + ".jpg";
            // Uploaded files live only in this map, so their links stop working once the server
            // stops.
            uploads.put(key, file);
            json(ex, new JSONObject().put("path", "http://venus.service.example" + key));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The content of a multipart body's file part (the part with a filename), or null when there is none. */
    private static byte[] filePart(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("\r\n--" + m.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end >= 0 && part.substring(0, end).contains("filename=")) {
                return part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** A user's first device is trusted; a later, different one has to confirm by SMS. */
    private void checkClient(HttpExchange ex, String path) throws IOException, JSONException {
        Matcher m = Pattern.compile("/check_client_id/([^/]+)/(.+)").matcher(path);
        if (!m.matches()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Set<String> known = devices.get(m.group(1));
        boolean skip = known == null || known.contains(m.group(2));
        if (known == null) {
            known = new HashSet<String>();
            devices.put(m.group(1), known);
            known.add(m.group(2));
        }
        json(ex, new JSONObject().put("skip_sms", String.valueOf(skip)));
    }

    private boolean tooMany(String phone) {
        long now = System.currentTimeMillis();
        List<Long> times = codeTimes.get(phone);
        if (times == null) {
            times = new ArrayList<Long>();
            codeTimes.put(phone, times);
        }
        for (int i = times.size() - 1; i >= 0; i--) {
            if (now - times.get(i) > 3600 * 1000L) {
                times.remove(i);
            }
        }
        if (times.size() >= CODES_PER_HOUR) {
            return true;
        }
        times.add(now);
        return false;
    }

    private static JSONObject success(JSONObject user) throws JSONException {
        JSONObject u = new JSONObject(user.toString());
        u.remove("password");
        return new JSONObject().put("message", "success").put("user", u);
    }

    private static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("message", "failed").put("code", code);
    }

    private void pack(HttpExchange ex, String name) throws IOException {
        File dir = new File(packs, name);
        if (!dir.isDirectory()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        addToZip(zip, dir, "");
        zip.close();
        byte[] data = out.toByteArray();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            byte[] part = new byte[Math.max(0, to - from + 1)];
            System.arraycopy(data, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, "application/zip", part);
        } else {
            send(ex, 200, "application/zip", data);
        }
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                ZipEntry entry = new ZipEntry(prefix + f.getName() + "/");
                entry.setTime(f.lastModified());
                zip.putNextEntry(entry);
                zip.closeEntry();
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + f.getName());
                entry.setTime(f.lastModified());
                zip.putNextEntry(entry);
                FileInputStream in = new FileInputStream(f);
                zip.write(readAll(in));
                in.close();
                zip.closeEntry();
            }
        }
    }

    /** A plain 64x64 image whose colour comes from its path, so different images look different. */
    static byte[] png(String path) throws IOException {
        int rgb = path.hashCode() & 0xffffff;
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int4(data.length));
        out.write(t);
        out.write(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static void json(HttpExchange ex, JSONObject obj) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", obj.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
