/*
 * GameServerStub: a local stand-in for the game's servers, for the launcher and the tests (not
 * part of the app). It answers on 127.0.0.1 what ServerClient, SaveForm and RankForm request:
 * time.php, counter.php, user_counter.php, gift.php (under /android/gm37/cgi/, query encoded in
 * _1 as ServerClient.buildRequestUrl does), save.php and the ranking scripts (plain query).
 * Start it with GameServerStub.start(0) and point the app at it with the system property
 * ccbokujou.server = "127.0.0.1:<port>". JDK only.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class GameServerStub {
    /** The app version the server expects; counter.php answers it (system property server.version). */
    public static volatile int version = Integer.getInteger("server.version", 115);
    /** Milliseconds each answer waits, as a slow network would (system property server.delay). */
    public static volatile long delay = Long.getLong("server.delay", 0);
    /** Offset added to the clock time.php answers. */
    public static volatile long timeOffset = 0;
    /** counter.php and user_counter.php totals by name. */
    public static final Map<String, Long> counters = Collections.synchronizedMap(new TreeMap<String, Long>());
    public static final Map<String, Long> userCounters = Collections.synchronizedMap(new TreeMap<String, Long>());
    /** Every request, as "script?plain query". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Shop codes for gift.php and the product codes each gives (once). */
    public static final Map<String, String[]> gifts = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    /** save.php files: uploads as "<file>_<date>.bin" and "<file>.bin", downloads by name. */
    public static final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    /** Ranking scores per kind: name -> best score. */
    public static final Map<String, Map<String, Long>> scores = Collections.synchronizedMap(new TreeMap<String, Map<String, Long>>());

    private static HttpServer server;

    private GameServerStub() {
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns its port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServerStub::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("GameServerStub on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> raw = parse(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = raw;
            if (path.contains("/cgi/")) {
                q = decodeProtected(raw, body);
            }
            requests.add(script + "?" + q);
            Thread.sleep(delay);
            reply = answer(script, q, body);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            code = 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** The plain query of a ServerClient request: _1 is Base64 of the query (XOR key 0), _2 its MD5. */
    private static Map<String, String> decodeProtected(Map<String, String> raw, byte[] body) {
        String enc = raw.get("_1");
        if (enc == null) {
            return raw;
        }
        if (!md5(enc.getBytes(StandardCharsets.US_ASCII)).equals(raw.get("_2"))) {
            throw new IllegalArgumentException("bad _2");
        }
        if (body.length > 0 && !md5(body).equals(raw.get("_3"))) {
            throw new IllegalArgumentException("bad _3");
        }
        Map<String, String> q = parse(new String(Base64.getDecoder().decode(enc), StandardCharsets.UTF_8));
        q.put("hl", raw.get("hl"));
        return q;
    }

    private static byte[] answer(String script, Map<String, String> q, byte[] body) {
        switch (script) {
        case "time.php":
            return text(String.valueOf(System.currentTimeMillis() + timeOffset));
        case "counter.php":
            add(counters, q.get("values"));
            return text(String.valueOf(version));
        case "user_counter.php":
            add(userCounters, q.get("values"));
            return text("OK");
        case "gift.php": {
            String[] codes = gifts.remove(q.get("pw"));
            if (codes == null) {
                return text("NG\n210\n" + ("ja".equals(q.get("hl")) ? "このコードは使えません" : "This code cannot be used."));
            }
            return text(String.join("\n", codes));
        }
        case "save.php":
            return save(q, body);
        case "regist.php":
            return text("OK");
        case "regist_score.php": {
            Map<String, Long> board = board(q.get("kind"));
            String name = q.getOrDefault("name", "");
            long score = Long.parseLong(q.getOrDefault("score", "0"));
            board.merge(name, score, Math::max);
            return text("OK");
        }
        case "get_score.php":
            return myRank(q);
        case "ranking.php":
            return rankingPage(q);
        default:
            return text("NG\n-404\nunknown script " + script);
        }
    }

    private static byte[] save(Map<String, String> q, byte[] body) {
        String load = q.get("load");
        String delete = q.get("delete");
        if (q.containsKey("file")) {
            String name = q.get("file");
            String key = name + "_" + q.getOrDefault("date", "") + ".bin";
            int index = Integer.parseInt(q.getOrDefault("index", "0"));
            byte[] old = index == 0 ? new byte[0] : files.getOrDefault(key, new byte[0]);
            byte[] joined = new byte[old.length + body.length];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(body, 0, joined, old.length, body.length);
            files.put(key, joined);
            files.put(name + ".bin", joined);
            return text("OK");
        }
        if (delete != null) {
            files.remove(delete);
            return text("OK");
        }
        if (load != null) {
            byte[] data = files.get(load);
            if (data == null) {
                return text("NG\n-200\nno data " + load);
            }
            if (q.containsKey("size")) {
                return text(String.valueOf(data.length));
            }
            int pos = Integer.parseInt(q.getOrDefault("pos", "0"));
            int len = Integer.parseInt(q.getOrDefault("len", String.valueOf(data.length)));
            pos = Math.max(0, Math.min(pos, data.length));
            len = Math.max(0, Math.min(len, data.length - pos));
            byte[] part = new byte[len];
            System.arraycopy(data, pos, part, 0, len);
            return part;
        }
        return text("NG\n-100\nno operation");
    }

    private static Map<String, Long> board(String kind) {
        return scores.computeIfAbsent(kind == null ? "0" : kind, k -> Collections.synchronizedMap(new TreeMap<String, Long>()));
    }

    /** "rank|total" for the given score, then the best score of the board. */
    private static byte[] myRank(Map<String, String> q) {
        Map<String, Long> board = board(q.get("kind"));
        long score = Long.parseLong(q.getOrDefault("score", "0"));
        long best = 0;
        int higher = 0;
        synchronized (board) {
            for (long s : board.values()) {
                best = Math.max(best, s);
                if (s > score) {
                    higher++;
                }
            }
        }
        int total = Math.max(board.size(), higher + 1);
        return text((higher + 1) + "|" + total + "\n" + Math.max(best, score));
    }

    /** "count,page" then rows "rank|score|Base64(name)" of the page (10 rows a page). */
    private static byte[] rankingPage(Map<String, String> q) {
        Map<String, Long> board = board(q.get("kind"));
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        List<Map.Entry<String, Long>> rows;
        synchronized (board) {
            rows = new ArrayList<Map.Entry<String, Long>>(board.entrySet());
        }
        rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder();
        for (int i = page * 10; i < Math.min(rows.size(), page * 10 + 10); i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(i + 1).append('|').append(rows.get(i).getValue()).append('|')
                    .append(Base64.getEncoder().encodeToString(rows.get(i).getKey().getBytes(StandardCharsets.UTF_8)));
        }
        return text(rows.size() + "," + page + "\n" + sb);
    }

    /** Adds "name+n,name-n,..." to the totals. */
    private static void add(Map<String, Long> totals, String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        for (String v : values.split(",")) {
            int i = Math.max(v.lastIndexOf('+'), v.lastIndexOf('-'));
            if (i > 0) {
                totals.merge(v.substring(0, i), Long.parseLong(v.substring(i).replace("+", "")), Long::sum);
            }
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (query == null) {
            return q;
        }
        for (String p : query.split("&")) {
            if (p.isEmpty()) {
                continue;
            }
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i);
            String v = i < 0 ? "" : p.substring(i + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
