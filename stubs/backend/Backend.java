// Stand-in for the app's backend (api/ApiService at Constants.RELEASE_IP), which stores accounts and
// locks and commands locks through gateways and can't be had here. A small JDK HTTP server on
// 127.0.0.1 that accepts every path of ApiService, reads its form, query and multipart fields,
// decrypts `data` the way the app encrypts it (utils/DesCbcUtil with the login key or the user's
// key), prints each request, and answers as the presenters parse: the hex DES-CBC of
// {errno, errmsg, statusCode, data} with statusCode 200 and the success errno, where data is what
// the replies file (or a test) gives for that path, else "". A request with no `data` (the update
// check) or a path whose ApiService method does not return String (loginByMobile) gets that JSON
// unencrypted, as their presenters read it. "raw:<path>" in the replies file
// sends its text as the whole body instead (e.g. the token-expired answer).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltevel.coslock.api.ApiService;
import com.soltevel.coslock.base.rxjava.exception.StatusCode;
import com.soltevel.coslock.constants.Constants;
import com.soltevel.coslock.utils.ByteTool;
import com.soltevel.coslock.utils.DesCbcUtil;
import com.soltevel.coslock.utils.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.http.GET;
import retrofit2.http.POST;

public class Backend {

    /** One request as the backend understood it. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields;
        /** The decrypted `data` field, or null when there was none or no key opened it. */
        public final String data;

        Request(String path, Map<String, String> fields, String data) {
            this.path = path;
            this.fields = fields;
            this.data = data;
        }

        @Override
        public String toString() {
            return path + " " + fields + (data != null ? " data=" + data : "");
        }
    }

    private final HttpServer server;
    private final File repliesFile;
    private final Map<String, String> replies = new HashMap<>();
    private final Map<String, Boolean> encrypted = new HashMap<>();
    private final Set<String> keys = new LinkedHashSet<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public Backend(int port, File repliesFile) throws IOException {
        this.repliesFile = repliesFile;
        for (Method m : ApiService.class.getMethods()) {
            String path = m.isAnnotationPresent(POST.class) ? m.getAnnotation(POST.class).value()
                    : m.isAnnotationPresent(GET.class) ? m.getAnnotation(GET.class).value() : null;
            if (path != null) {
                Object type = ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[0];
                encrypted.put(path.replaceFirst("\\?.*", ""), type == String.class);
            }
        }
        keys.add(Constants.LOGIN_DECODE_KEY);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Gives `data` (JSON) for a path, as the replies file does. */
    public void reply(String path, String dataJson) {
        replies.put(path, dataJson);
    }

    /** Sends text as the whole body for a path, as "raw:path" in the replies file does. */
    public void rawReply(String path, String body) {
        replies.put("raw:" + path, body);
    }

    /** Forgets the replies and requests given so far. */
    public void clear() {
        replies.clear();
        requests.clear();
    }

    public List<Request> requests() {
        return requests;
    }

    /** The last request to a path, or null. */
    public Request last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath().replaceFirst("^/", "");
        Map<String, String> fields = new LinkedHashMap<>();
        parseForm(uri.getRawQuery(), fields);
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
        }
        if (!encrypted.containsKey(path)) {
            System.out.println("[backend] unknown path " + path + " " + fields);
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "");
            return;
        }
        String uid = fields.get("uid");
        if (uid != null) keys.add(Util.INSTANCE.encodeMd5("____" + uid));
        String key = null;
        String data = null;
        if (fields.containsKey("data")) {
            for (String k : keys) {
                data = open(k, fields.get("data"));
                if (data != null) {
                    key = k;
                    break;
                }
            }
        }
        if (key == null) key = uid != null ? Util.INSTANCE.encodeMd5("____" + uid) : Constants.LOGIN_DECODE_KEY;
        Request request = new Request(path, fields, data);
        requests.add(request);
        System.out.println("[backend] " + request);

        Map<String, String> file = readRepliesFile();
        String raw = replies.containsKey("raw:" + path) ? replies.get("raw:" + path) : file.get("raw:" + path);
        if (raw != null) {
            send(ex, HttpURLConnection.HTTP_OK, raw);
            return;
        }
        String reply = replies.containsKey(path) ? replies.get(path) : file.get(path);
        JsonObject bean = new JsonObject();
        bean.addProperty("errno", StatusCode.API_SUCCESS);
        bean.addProperty("errmsg", "");
        bean.addProperty("statusCode", 200);
        bean.add("data", reply != null ? JsonParser.parseString(reply) : JsonParser.parseString("\"\""));
        rememberUid(bean.get("data"));
        String json = bean.toString();
        send(ex, HttpURLConnection.HTTP_OK, encrypted.get(path) && fields.containsKey("data") ? DesCbcUtil.INSTANCE.encode(key, json) : json);
    }

    /** A login reply names the user: later requests of that user come with their key. */
    private void rememberUid(JsonElement data) {
        if (data.isJsonObject() && data.getAsJsonObject().has("uid")) {
            keys.add(Util.INSTANCE.encodeMd5("____" + data.getAsJsonObject().get("uid").getAsString()));
        }
    }

    private static String open(String key, String hex) {
        try {
            String text = DesCbcUtil.INSTANCE.decode(key, ByteTool.INSTANCE.hexStringToBytes(hex));
            return JsonParser.parseString(text).isJsonObject() ? text : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, String> readRepliesFile() {
        Map<String, String> map = new HashMap<>();
        if (repliesFile == null || !repliesFile.isFile()) return map;
        try {
            JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(repliesFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                map.put(e.getKey(), e.getKey().startsWith("raw:") ? e.getValue().getAsString() : e.getValue().toString());
            }
        } catch (Exception e) {
            System.out.println("[backend] can't read " + repliesFile + ": " + e);
        }
        return map;
    }

    private static void parseForm(String text, Map<String, String> fields) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4).replaceFirst("\r\n$", "");
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            fields.put(name, head.contains("filename=")
                    ? "<file of " + value.length() + " bytes>"
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Backend [port] [replies file]: the port of Constants.RELEASE_IP, stubs/backend/replies.json. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(Constants.Companion.getRELEASE_IP()).getPort();
        File replies = new File(args.length > 1 ? args[1] : "stubs/backend/replies.json");
        new Backend(port, replies).start();
        System.out.println("[backend] listening on 127.0.0.1:" + port + ", replies from " + replies.getAbsolutePath());
    }
}
