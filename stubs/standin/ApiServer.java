// Stand-in for the app's own backend server, which this project does not have: a small HTTP
// server on the JDK's com.sun.net.httpserver that keeps its state in memory and serves the paths
// the app calls (the envelope {"code":1,"result":...}, "error" text on failure). Signatures are
// not checked. Tests start it in-process on the port of the manifest's api_url; main starts it
// alone.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ApiServer {
    public static final int PORT = 18080;

    /** Settings: how long a token lives, and how far the server's clock runs ahead. */
    public static volatile long tokenLifetimeMs = 24L * 3600 * 1000;
    public static volatile long clockOffsetMs = 0;

    private static ApiServer sRunning;

    private final HttpServer mHttp;
    private final Map<String, Route> mRoutes = new HashMap<String, Route>();

    final Map<Long, Member> mMembers = new LinkedHashMap<Long, Member>();
    final Map<String, Member> mByUuid = new HashMap<String, Member>();
    final Map<String, Token> mTokens = new HashMap<String, Token>();
    private int mNextUserNumber = 1;

    /** Starts the server on PORT once per process and returns it. */
    public static synchronized ApiServer ensureStarted() throws IOException {
        if (sRunning == null) {
            sRunning = new ApiServer(PORT);
        }
        return sRunning;
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server listening on port " + (args.length > 0 ? args[0] : PORT));
    }

    public ApiServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.createContext("/", this::serve);
        registerRoutes();
        mHttp.start();
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    String baseUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    // ---------------------------------------------------------------- state

    static class Token {
        final String value;
        final Member member;
        final long expires;
        /** the person signed in on another device since: the token answers 100 */
        boolean kicked;

        Token(String value, Member member, long expires) {
            this.value = value;
            this.member = member;
            this.expires = expires;
        }
    }

    /** The person of one device or account; user_name decodes to person_id (see encode). */
    static class Member {
        final long personId;
        final String userName;
        final String uuid;
        String name = "";
        String sig = "";
        String logo = "";
        String avatarFull = "";
        int gender;
        long birthday;
        int regStep = 1;
        String pushToken;
        double lat, lng;
        boolean located;
        final String voipPassword = UUID.randomUUID().toString().substring(0, 8);
        final List<Alarm> alarms = new ArrayList<Alarm>();
        final Set<Long> friends = new HashSet<Long>();
        final Set<Long> blocked = new HashSet<Long>();
        /** the alarm types this person made: id -> title */
        final Map<Long, String> alarmTypes = new LinkedHashMap<Long, String>();
        /** the photo gallery (logos): image ids, newest first */
        final List<String> logos = new ArrayList<String>();
        /** notification row id -> when it first showed (s); the rows the person has listed */
        final Map<String, Long> noticeTimes = new HashMap<String, Long>();
        final Set<String> seenNotices = new HashSet<String>();
        final List<String> feedback = new ArrayList<String>();
        final Set<Integer> boundSites = new HashSet<Integer>();

        Member(int number, String uuid) {
            this.userName = String.valueOf(number);
            this.personId = encode(number);
            this.uuid = uuid;
        }
    }

    /** Person ids carry bit 30 and their bits shuffled, so that the VoIP user name decodes to them. */
    static final int[] MAP_BIT = {5, 2, 4, 1, 29, 3, 28, 0, 13, 7, 11, 6, 8, 12, 9, 10, 15, 14, 23, 16, 21,
            25, 24, 18, 20, 17, 27, 22, 26, 19, 30};

    static int encode(int number) {
        int id = number | 0x40000000;
        int r = 0;
        for (int x = 0; x < 31; x++) {
            r |= ((id >> x) & 1) << MAP_BIT[x];
        }
        return r;
    }

    /** A new device (by uuid) or a test's other person; each gets a new person id. */
    public synchronized Member createMember(String uuid) {
        Member m = new Member(mNextUserNumber++, uuid);
        mMembers.put(m.personId, m);
        if (uuid != null) {
            mByUuid.put(uuid, m);
        }
        return m;
    }

    public synchronized String issueToken(Member m) {
        Token t = new Token(UUID.randomUUID().toString().replace("-", ""), m, System.currentTimeMillis() + tokenLifetimeMs);
        mTokens.put(t.value, t);
        return t.value;
    }

    public synchronized Member member(long personId) {
        return mMembers.get(personId);
    }

    // ---------------------------------------------------------------- routing

    interface Route {
        Object handle(Request r) throws ApiError;
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its parameters (query and body), uploaded files and the signed-in member. */
    class Request {
        final String path;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Request(String path) {
            this.path = path;
        }

        String get(String key, String def) {
            String v = params.get(key);
            return v != null ? v : def;
        }

        long getLong(String key) throws ApiError {
            try {
                return Long.parseLong(params.get(key));
            } catch (RuntimeException e) {
                throw new ApiError(-1, "缺少参数 " + key);
            }
        }

        /** The member whose token signed the request: 1004 for an unknown token, 100115 for an expired one. */
        Member me() throws ApiError {
            synchronized (ApiServer.this) {
                Token t = mTokens.get(params.get("auth_token"));
                if (t == null) {
                    throw new ApiError(1004, "invalid access token");
                }
                if (t.kicked) {
                    throw new ApiError(100, "你的账号已在另一台设备登录");
                }
                if (t.expires < System.currentTimeMillis()) {
                    throw new ApiError(100115, "access token expired");
                }
                return t.member;
            }
        }
    }

    void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Request r = new Request(uri);
        parseForm(query, r.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        Route route = mRoutes.containsKey(uri) ? mRoutes.get(uri) : mRoutes.get(uri.substring(0, uri.lastIndexOf('/') + 1));
        JSONObject reply = new JSONObject();
        if (route == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            Object result = route.handle(r);
            if (result instanceof byte[]) {
                send(exchange, (byte[]) result);
                return;
            }
            reply.put("code", 1);
            reply.put("result", result);
        } catch (ApiError e) {
            reply.put("code", e.code);
            reply.put("error", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.put("code", -1);
            reply.put("error", String.valueOf(e));
        }
        reply.put("messageNo", Settings.messageNo(this, r));
        send(exchange, JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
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

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Text parts become parameters, parts with a filename become files. */
    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int contentEnd = next - 2;
                byte[] content = new byte[Math.max(0, contentEnd - headerEnd - 4)];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                String name = headerValue(headers, "name");
                if (name != null) {
                    if (headerValue(headers, "filename") != null) {
                        r.files.put(name, content);
                    } else {
                        r.params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String marker = " " + key + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = headers.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int start = i + marker.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- paths

    private void registerRoutes() {
        route("/auth/anonymous.json", r -> {
            String uuid = r.get("uuid", null);
            if (uuid == null) {
                throw new ApiError(-1, "缺少设备标识");
            }
            Member m;
            synchronized (this) {
                m = mByUuid.get(uuid);
                if (m == null) {
                    m = createMember(uuid);
                }
                // the same identity on another device: the earlier sign-ins end
                for (Token t : mTokens.values()) {
                    t.kicked |= t.member == m;
                }
            }
            JSONObject result = new JSONObject();
            result.put("person_id", m.personId);
            result.put("auth_token", issueToken(m));
            return result;
        });
        route("/auth/refresh_token.json", r -> {
            Token old;
            synchronized (this) {
                old = mTokens.remove(r.params.get("auth_token"));
            }
            if (old == null) {
                throw new ApiError(1004, "invalid access token");
            }
            JSONObject result = new JSONObject();
            result.put("auth_token", issueToken(old.member));
            return result;
        });
        route("/general/time.json", r -> now());
        route("/app/active.json", r -> {
            Member me = r.me();
            synchronized (this) {
                if (r.params.containsKey("push_token")) {
                    me.pushToken = r.params.get("push_token");
                }
                if (r.params.containsKey("lat")) {
                    me.lat = Double.parseDouble(r.params.get("lat"));
                    me.lng = Double.parseDouble(r.params.get("lng"));
                    me.located = true;
                }
            }
            return null;
        });
        route("/app/version.json", r -> {
            JSONObject result = new JSONObject();
            result.put("version", appVersion);
            result.put("url", "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/app/download");
            return result;
        });
        People.register(this);
        Alarms.register(this);
        Media.register(this);
        Profile.register(this);
        Voip.register(this);
        Messages.register(this);
        Attachments.register(this);
        Calls.register(this);
        Settings.register(this);
        Share.register(this);
    }

    /** Newest app version that /app/version.json offers. */
    public static volatile String appVersion = "1.0.0";

    private long mNextAlarmId = 1;
    /** friend requests by id: {from, to} */
    final Map<Long, long[]> mFriendRequests = new LinkedHashMap<Long, long[]>();
    long mNextRequestId = 1;

    synchronized Alarm addAlarm(Member m, long second, String title) {
        Alarm a = new Alarm(mNextAlarmId++, second, title);
        m.alarms.add(a);
        return a;
    }

    /** uploaded images by id, and the full picture uploaded for an avatar's image id */
    final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
    final Map<String, String> mFullImages = new HashMap<String, String>();
    /** reports of /feedback/report.json: {from, person_id, type, content} */
    final List<JSONObject> mReports = new ArrayList<JSONObject>();

    /** Stores an uploaded image and returns its id. */
    public synchronized String storeImage(byte[] data) {
        String id = String.valueOf(mImages.size() + 1);
        mImages.put(id, data);
        return id;
    }

    /** The URL of an uploaded image, served by this server, or fallback when there is none. */
    synchronized String imageUrl(String imageId, String fallback) {
        return imageId == null || !mImages.containsKey(imageId) ? fallback
                : "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/image/file.jpg?id=" + imageId;
    }

    /** The reports made about a person. */
    public synchronized List<JSONObject> reportsAbout(long personId) {
        List<JSONObject> about = new ArrayList<JSONObject>();
        for (JSONObject report : mReports) {
            if (report.getLongValue("person_id") == personId) {
                about.add(report);
            }
        }
        return about;
    }

    /** The push token (the push service's client id) that a person's app reported. */
    public synchronized String pushToken(long personId) {
        return mMembers.get(personId).pushToken;
    }

    /** How many callers wait in the call room of m's alarm. */
    synchronized int waitingCallers(Member m, Alarm alarm) {
        return alarm == null ? 0 : Calls.waiting(alarm.id, alarm.nextRing(now()) / 1000);
    }

}
