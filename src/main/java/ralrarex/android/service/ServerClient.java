/*
 * Keeps one shared client for an HTTP game service. Its persistent state is the user ID, server
 * name, boot count, flags, usage counters and queued requests. start restores that state from
 * bytes, and saveState writes it back in the same layout; subclasses add fields through the
 * read/write hooks and do storage in save and load. start must run first. ensureReady then syncs
 * the clock through time.php, which marks the client connected, and flushes counters and the
 * request queue. Every URL passes through buildRequestUrl.
 */
package ralrarex.android.service;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.io.HttpClient;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.util.ByteCipher;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Base64Encoder;
import ralrarex.android.util.Flags;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.SafeString;
import ralrarex.android.util.TimeUtil;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public abstract class ServerClient {
    /**
     * A named tally whose toString is the wire form sent to the server: name "boot" with count 3
     * gives "boot+3", and a count of -2 gives "boot-2" from the number's own sign.
     */
    protected static final class CounterEntry { 
        public CounterEntry() {}
        public CounterEntry(String name, long count) {
            this.name = name;
            this.count = count;
        }

        public String name;
        public long count = 0;

        @Override
        public final String toString() {
            return name + (this.count >= 0L ? "+" : "") + this.count;
        }
    }

    /**
     * A request queued for later delivery. maxAgeDays and maxAttempts of -1 mean no limit, and
     * attempts rises by one each time sendPendingRequests tries it.
     */
    protected static final class PendingRequest {
        public SafeString url;
        public byte[] body;
        public long   timestamp = 0;
        public int    attempts = 0;
        public int    maxAgeDays = -1;
        public int    maxAttempts = -1;
    }

    /**
     * Returned by getInstance. This class never assigns it, so it stays null until a subclass
     * does.
     */
    protected static ServerClient instance;
    /**
     * Only raised by setLevel, never lowered.
     */
    public    int  level = 0;
    public boolean enabled = true;
    protected boolean started;
    protected boolean ready;
    protected boolean connected;
    protected boolean initialized;
    /**
     * Created by start and replaced by loadState. sendCounters swaps in a fresh Vector while it
     * sends the old one.
     */
    protected Vector counters;
    protected Vector userCounters;
    /**
     * Stays empty until loadState reads a stored ID; an empty ID makes hasUserId false and leaves
     * userid out of built URLs.
     */
    protected SafeString userId = new SafeString("");
    protected SafeString serverName = new SafeString("");
    protected SafeString baseUrl;
    protected int clientVersion;
    /**
     * Zero means the server gave no version, and getVersion then falls back to clientVersion.
     */
    protected int overrideVersion;
    protected int bootCount;
    protected long firstSeenTime;
    /**
     * start sets -1 before stored state is read; a stored 0 selects the development server.
     */
    protected int sendMode;
    protected int startState;
    protected int lastStatus = -1;
    /**
     * The low 16 bits travel with saveState/loadState, and the high 16 bits with
     * saveFlags/restore.
     */
    protected Flags flags = new Flags();
    protected Vector pendingRequests;

    protected ServerClient() {
        this.pendingRequests = new Vector();
    }

    public abstract void save() throws IOException;
    public abstract void load() throws IOException;

    public static ServerClient getInstance() {
        return ServerClient.instance;
    }

    /**
     * Returns "" for a null or empty value, so an absent parameter vanishes from the URL.
     * Otherwise it strips backspace characters, URL-encodes the value as UTF-8 and prefixes the
     * name, made to start with "&" and end with "=". For example ("pw", "a b") gives "&pw=a+b".
     */
    private static String encodeParam(final String name, String value) {
        String result = "";
        if (value != null && value.length() != 0) {
            value = StringUtil.replace(value, "\b", "");
            try {
                result = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Fallback that uses the platform default encoding when UTF-8 is rejected.
                result = URLEncoder.encode(value);
            }
            String prefix = name;
            if (!prefix.startsWith("&")) {
                prefix = "&" + prefix;
            }
            if (!prefix.endsWith("=")) {
                prefix = prefix + "=";
            }
            result = prefix + result;
        }
        return result;
    }
    
    /**
     * type 0 selects counters and any other value selects userCounters. The list is searched by
     * name, and a missing name is appended at 0 before the increment, so the first call for a name
     * leaves it at 1. Failures of save are ignored.
     */
    private synchronized void incrementCounter(final int type, final String name, final boolean save) {
        Vector v = null;
        CounterEntry counter = null;
        if (type == 0) {
            v = this.counters;
        } else {
            v = this.userCounters;
        }
        for (int i = 0; i < v.size() && counter == null; ++i) {
            final CounterEntry e = (CounterEntry) v.elementAt(i);
            if (name.equals(e.name)) {
                counter = e;
            }
        }
        if (counter == null) {
            counter = new CounterEntry(name, 0L);
            v.addElement(counter);
        }
        ++counter.count;
        if (save) {
            try {
                this.save();
            } catch (Exception ex) {}
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them: a skipped leading byte, two
     * strings, the mode byte, boot count, first-seen time, flags, two counter lists, the pending
     * queue and then subclass fields. Null or empty data keeps the defaults set by start.
     */
    private void loadState(final byte[] data) throws IOException {
        if (data != null && data.length != 0) {
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(data);
                DataIO.readByte(in);
                this.userId = new SafeString(DataIO.readString(in));
                this.serverName = new SafeString(DataIO.readString(in));
                this.sendMode = DataIO.readByte(in);
                this.bootCount = DataIO.readInt(in);
                this.firstSeenTime = DataIO.readLong(in);
                this.flags = new Flags(DataIO.readInt(in));
                this.counters = new Vector();
                // Each counter list's length is a single byte, matching the byte cast in
                // saveState, so the list size must fit in a byte.
                for (int count = DataIO.readByte(in), i = 0; i < count; ++i) {
                    this.counters.addElement(new CounterEntry(DataIO.readString(in), DataIO.readLong(in)));
                }
                this.userCounters = new Vector();
                for (int count = DataIO.readByte(in), i = 0; i < count; ++i) {
                    this.userCounters.addElement(new CounterEntry(DataIO.readString(in), DataIO.readLong(in)));
                }
                this.pendingRequests = new Vector();
                for (int count = DataIO.readInt(in), i = 0; i < count; ++i) {
                    final PendingRequest r = new PendingRequest();
                    r.url = SafeString.of(DataIO.readString(in));
                    // A body is read only when the stored boolean is true; otherwise body stays
                    // null.
                    if (DataIO.readBoolean(in)) {
                        r.body = DataIO.readBytes(in);
                    }
                    r.timestamp = DataIO.readLong(in);
                    r.attempts = DataIO.readByte(in);
                    r.maxAgeDays = DataIO.readByte(in);
                    r.maxAttempts = DataIO.readByte(in);
                    this.pendingRequests.addElement(r);
                }
                this.readExtraFields(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Sends the shop code to gift.php as the pw parameter, syncing the clock first if the client
     * is not yet connected. It then flushes counters and queued requests. The reply text is split
     * on newlines into entries, and an empty reply gives an empty array.
     */
    public static String[] fetchGiftList(String shopCode) throws UnsupportedEncodingException {
        final String url = "gift.php" + ServerClient.encodeParam("pw", shopCode);
        final ServerClient client = getInstance();
        if (url != null && !client.connected) {
            client.syncClock();
        }
        byte[][] buf = null;
        if (url != null) {
            buf = HttpClient.request(client.buildRequestUrl(url, null), null, true, false);
        }
        client.sendCounters(url, null, false);
        byte[] data = null;
        // Only the first element of the response array is used as the reply body.
        if (buf != null && buf.length != 0) {
            data = buf[0];
        }
        String reply = new String(data, "UTF-8");
        if (reply.length() == 0) {
            return new String[0];
        }
        else {
            return StringUtil.split(reply, "\n", true, true);
        }
    }

    /**
     * Always returns false here; subclasses may override it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return false;
    }
    
    private String toRequestUrl(String url) {
        return buildRequestUrl(url, null);
    }

    /**
     * Sends queued requests in order, only while connected. Each request is removed before it is
     * tried, and the user ID is appended if its URL has none. On the first failure the request
     * goes to the end of the queue, unless it is too old or has used its attempts. Sending then
     * stops, so later entries wait for the next call.
     */
    private void sendPendingRequests() {
        if (!this.connected) {
            return;
        }
        while (this.pendingRequests.size() > 0) {
            PendingRequest r = (PendingRequest)this.pendingRequests.firstElement();
            this.pendingRequests.removeElementAt(0);
            try {
                ++r.attempts;
                String url = SafeString.unwrap(r.url);
                final int i = url.indexOf("&userid=");
                if (i == -1) {
                    url = url + "&userid=" + SafeString.unwrap(this.userId);
                }
                HttpClient.request(url, r.body, true);
            } catch (Throwable ex) {
                boolean drop = false;
                if (HttpClient.getStatus() == 2) {
                    // a server error does not count as an attempt; the request is kept
                    --r.attempts;
                }
                // Age in whole days, at 86400000 ms per day. A request queued 36 hours ago gives
                // 1, so a maxAgeDays of 1 drops it.
                final long age = (ClockTime.getTime() - r.timestamp) / 86400000L;
                if (r.maxAgeDays != -1 && age >= r.maxAgeDays) {
                    drop = true;
                }
                // With maxAttempts 3, the third failed try brings attempts to 3 and drops the
                // request, unless status 2 undid that try's count.
                if (r.maxAttempts != -1 && r.attempts >= r.maxAttempts) {
                    drop = true;
                }
                if (!drop) {
                    this.pendingRequests.addElement(r);
                }
                break;
            }
        }
    }

    /**
     * Turns a script name, with an optional query, into a full URL. An absolute http URL is cut to
     * its last path segment. The query after "?", or else after the first "&", is kept, and pid,
     * ver and userid are added only when missing. For example, "gift.php&pw=x" with an empty user
     * ID and version 115 becomes "gift.php?pw=x&pid=37&ver=115" before the path prefix is added.
     */
    public final String buildRequestUrl(String url, byte[] body) {
        final StringBuilder paramBuf = new StringBuilder();
        if (url.startsWith("http://")) {
            final int slash = url.lastIndexOf('/');
            if (slash != -1) {
                url = url.substring(slash + 1);
            }
        }
        String query = "";
        int index = url.indexOf("?");
        if (index == -1) {
            index = url.indexOf("&");
        }
        if (index != -1) {
            query = url.substring(index+1);
            url = url.substring(0, index);
            if (query.length() > 0) {
                query = "&" + query;
            }
        }
        paramBuf.append(query);
        if (!query.contains("&pid=")) {
            paramBuf.append(encodeParam("pid=", String.valueOf(37)));
        }
        if (!query.contains("&ver=")) {
            paramBuf.append(encodeParam("ver=", String.valueOf(this.clientVersion)));
        }
        if (!query.contains("&userid=")) {
            paramBuf.append(encodeParam("userid=", SafeString.unwrap(this.userId)));
        }
        String params = paramBuf.toString();
        // Collapses doubled ampersands, as when the caller's own query already began with "&".
        params = StringUtil.replace(params, "&&", "&");
        if (params.length() > 0) {
            url = url + "?" + params.substring(1);
        }
        // baseUrl is set only in start's non-quit path, so this method needs start to have
        // finished that way.
        url = this.baseUrl.toString() + "android" + "/gm37" + "/cgi/" + url;
        while (true) {
            // Every occurrence of the marker is replaced, and 12 is the marker's length.
            final int i = url.indexOf("NULLGWDOCOMO");
            if (i == -1) {
                break;
            }
            url = url.substring(0, i) + "android_id" + url.substring(i + 12);
        }
        // the query string is sent encoded in "_1" together with its digest in "_2"
        index = url.indexOf('?');
        String suffix = "";
        if (index != -1) {
            String sub = url.substring(index + 1);
            url = url.substring(0, index);
            // The bytes come from the platform default charset and are passed to ByteCipher.apply
            // before encoding, so any change apply makes to the array is what gets sent. The
            // digest in _2 covers the Base64 text, not the raw query.
            final byte[] b = sub.getBytes();
            ByteCipher.apply(b, new byte[] { 0, 0, 0 }); // key placeholder
            sub = Base64Encoder.encode(b);
            suffix += "&_1=" + URLEncoder.encode(sub);
            suffix = suffix + "&_2=" + ByteUtil.digest(sub.getBytes());
        }
        // When a body goes with the request, its digest is sent in _3.
        if (body != null) {
            suffix = suffix + "&_3=" + ByteUtil.digest(body);
        }
        // hl is always appended, ja for a Japanese locale and en otherwise.
        suffix = suffix + "&hl=" + (LocaleUtil.isJapanese() ? "ja" : "en");
        if (suffix.length() > 0) {
            url = url + "?" + suffix.substring(1);
        }
        return url;
    }

    protected void readExtraFields(final InputStream in) throws IOException {
    }

    protected void writeExtraFields(final OutputStream out) throws IOException {
    }

    /**
     * Increments a general counter and saves the state at once.
     */
    public final void count(final String name) {
        this.incrementCounter(0, name, true);
    }

    /**
     * Runs once, and later calls return at once. It resets readiness, sets defaults and fresh
     * counter lists, calls onStart, then loads stored state, so stored values override the
     * defaults. A stored sendMode of 0 switches the target to devServer.
     */
    public final void start(final String devServer, String server, final byte[] data) throws IOException {
        if (this.started) {
            return;
        }
        boolean quit = false;
        this.resetReady();
        this.clientVersion = 115;
        this.sendMode = -1;
        this.startState = 0;
        this.initialized = true;
        this.counters = new Vector();
        this.userCounters = new Vector();
        this.onStart();
        this.loadState(data);
        if(sendMode == 0){
            server = devServer;
        }

        if(sendMode != 0){
            // no prompt unless the user ID belongs to the development server
        }else if(sendMode != 0){
            boolean finish = false;
            while(finish == false){
                AlertDialog dialog = new AlertDialog(4, "ﾒｯｾｰｼﾞ");
                dialog.setMessage("本番サーバーのユーザーIDです。\n本番サーバーへ接続しますか？");

                int result = dialog.show();
                switch(result){
                case 4:
                    dialog = new AlertDialog(3, "ﾒｯｾｰｼﾞ");
                    dialog.setMessage("本番サーバーへ接続します。");
                    if(dialog.show() == 4){
                        finish = true;
                    }
                    break;
                case 8:
                    dialog = new AlertDialog(3, "ﾒｯｾｰｼﾞ");
                    dialog.setMessage("開発サーバーへ接続します。");
                    if(dialog.show() == 4){
                        sendMode = 0;
                        server = devServer;
                        finish = true;
                    }
                    break;
                case 2:
                    quit = true;
                    finish = true;
                    break;
                }
            }
        }else{
            // Reached when the stored sendMode is 0; the development-server notice is shown before
            // connecting.
            AlertDialog dialog = new AlertDialog(0, "ﾒｯｾｰｼﾞ");
            dialog.setMessage("開発サーバーのユーザーIDです。\n開発サーバーへ接続します。");
            dialog.show();
        }

        // On quit, the app callback is reset and the application quits, but started is still set
        // below.
        if(quit){
            IApplication application = IApplication.getInstance();
            application.getCallback().reset();
            application.quit();
        }else{
            this.baseUrl = new SafeString("http://" + server);
            if (!this.baseUrl.getValue().endsWith("/")) {
                this.baseUrl = new SafeString(this.baseUrl + "/");
            }
            // A boot count of 0 marks the first run and is checked before the increment. The cap
            // at Integer.MAX_VALUE keeps the count from wrapping negative.
            if (this.bootCount == 0) {
                this.count("first_boot");
            }
            this.count("boot");
            if (this.bootCount < Integer.MAX_VALUE) {
                ++this.bootCount;
            }
            this.save();
        }        
        this.started = true;
    }

    /**
     * Sends nothing unless connected, but always tries the pending queue afterwards, which also
     * returns at once when not connected. Counters are joined by commas in their toString form,
     * such as "boot+3,first_boot+1". General ones go to counter.php with the package name, and
     * user ones go to user_counter.php. Any exception is swallowed and ends counter sending for
     * this call.
     */
    protected void sendCounters(final String url, final byte[] body, final boolean now) {
        try {
            if (this.connected) {
                if (this.counters.size() != 0) {
                    // taken under the lock that incrementCounter holds, so a count made meanwhile is not lost
                    final Vector sentCounters;
                    synchronized (this) {
                        sentCounters = this.counters;
                        this.counters = new Vector();
                    }
                    String value = "";
                    for (int i = 0; i < sentCounters.size(); ++i) {
                        if (value.length() > 0) {
                            value += ",";
                        }
                        value += sentCounters.elementAt(i);
                    }
                    String request = "counter.php" + ServerClient.encodeParam("values", value);
                    request = request + ServerClient.encodeParam("pkg", IApplication.getInstance().getPackageName());
                    try {
                        final byte[] reply = HttpClient.request(toRequestUrl(request), null, true);
                        // the server's app version (getVersion): nothing else in the client gives one,
                        // so counter.php answers it as bare digits
                        if (reply.length > 0 && Character.isDigit(reply[0])) {
                            this.overrideVersion = Integer.parseInt(new String(reply).trim());
                        }
                        this.save();
                    } catch (Exception ex) {
                        this.counters = sentCounters;
                        throw ex;
                    }
                }
                // Not reached when sending general counters failed, because the rethrown exception
                // leaves the outer try first.
                if (this.userCounters.size() != 0) {
                    final Vector sentUserCounters;
                    synchronized (this) {
                        sentUserCounters = this.userCounters;
                        this.userCounters = new Vector();
                    }
                    String value = "";
                    for (int i = 0; i < sentUserCounters.size(); ++i) {
                        if (value.length() > 0) {
                            value += ",";
                        }
                        value += sentUserCounters.elementAt(i);
                    }
                    final String request = "user_counter.php" + ServerClient.encodeParam("values", value);
                    try {
                        HttpClient.request(toRequestUrl(request), null, true);
                        this.save();
                    } catch (Exception ex) {
                        this.userCounters = sentUserCounters;
                        throw ex;
                    }
                }
            }
        } catch (Exception ex) {}
        try {
            this.sendPendingRequests();
        } catch (Exception ex) {}
    }

    /**
     * Raises level to 2 when enabled and to 1 otherwise, but never lowers it: after level 2,
     * setLevel(false) leaves it at 2.
     */
    public final void setLevel(final boolean enabled) {
        final int l = enabled ? 2 : 1;
        if (this.level < l) {
            this.level = l;
        }
    }

    /**
     * Merges settings written by saveFlags. The current low 16 flag bits are kept, the stored
     * value is ORed in, and then subclass settings are read. Because loadState replaces flags
     * wholesale, this must run after start for its bits to survive.
     */
    public final void restore(final byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(data);
            this.flags = new Flags(this.flags.value() & 0xFFFF | DataIO.readInt(in));
            this.readSettings(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * True when any bit of the argument is set, e.g. hasFlag(0x3) is true when only 0x1 is set.
     */
    public final boolean hasFlag(final int flag) {
        return (this.flags.value() & flag) != 0x0;
    }

    /**
     * Acts only while firstSeenTime is 0 and TimeUtil.now() is positive. It stores that time,
     * bumps a "cheat" entry in both counter lists and saves. Because firstSeenTime is persisted,
     * later calls and later starts skip the body.
     */
    public void checkCheat() {
        if (this.firstSeenTime == 0L && TimeUtil.now() > 0L) {
            this.firstSeenTime = TimeUtil.now();
            this.incrementCounter(0, "cheat", false);
            this.incrementCounter(1, "cheat", false);
            try {
                this.save();
            } catch (Exception ex) {}
        }
    }

    /**
     * Throws if start has not run. Otherwise, on the first call or after resetReady, it syncs the
     * clock, flushes counters and the queue, and runs onReady. A failed clock sync is not fatal;
     * the client then stays unconnected and the flush sends nothing. ready is set only after
     * onReady returns, so if onReady throws, the next call repeats all the steps.
     */
    public final void ensureReady() throws Exception {
        if (!this.started) {
            throw new Exception("RalrarexServiceが初期化されていません");
        }
        if (this.ready) {
            return;
        }
        this.syncClock();
        this.sendCounters(null, null, false);
        this.onReady();
        this.ready = true;
    }

    public final void addFlag(final int flag) {
        this.flags = new Flags(this.flags.value() | flag);
    }

    protected void readSettings(final InputStream in) throws IOException {
    }

    protected void writeSettings(final OutputStream out) throws IOException {
    }

    /**
     * Writes the layout loadState reads, keeping only the low 16 flag bits, since saveFlags
     * carries the rest. Before start it returns an empty array, which loadState treats as no
     * stored state.
     */
    public final byte[] saveState() throws IOException {
        if (!this.started) {
            return new byte[0];
        }
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            out.write(0);
            DataIO.writeString(out, this.userId.toString());
            DataIO.writeString(out, this.serverName.toString());
            out.write((byte)this.sendMode);
            DataIO.writeInt(out, this.bootCount);
            DataIO.writeLong(out, this.firstSeenTime);
            DataIO.writeInt(out, this.flags.value() & 0xFFFF);
            out.write((byte)this.counters.size());
            for (int i = 0; i < this.counters.size(); ++i) {
                final CounterEntry e = (CounterEntry)this.counters.elementAt(i);
                DataIO.writeString(out, e.name);
                DataIO.writeLong(out, e.count);
            }
            out.write((byte)this.userCounters.size());
            for (int i = 0; i < this.userCounters.size(); ++i) {
                final CounterEntry e = (CounterEntry)this.userCounters.elementAt(i);
                DataIO.writeString(out, e.name);
                DataIO.writeLong(out, e.count);
            }
            // The queue length is an int, unlike the byte-sized counter list lengths above.
            DataIO.writeInt(out, this.pendingRequests.size());
            for (int i = 0; i < this.pendingRequests.size(); ++i) {
                final PendingRequest r = (PendingRequest)this.pendingRequests.elementAt(i);
                DataIO.writeString(out, SafeString.unwrap(r.url));
                DataIO.writeBoolean(out, r.body != null);
                if (r.body != null) {
                    DataIO.writeBytes(out, r.body, true);
                }
                DataIO.writeLong(out, r.timestamp);
                out.write((byte)r.attempts);
                out.write((byte)r.maxAgeDays);
                out.write((byte)r.maxAttempts);
            }
            this.writeExtraFields(out);
            return out.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Stores only the high 16 flag bits plus subclass settings, for restore to merge back. Unlike
     * saveState, it does not check started.
     */
    public final byte[] saveFlags() throws IOException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            DataIO.writeInt(out, this.flags.value() & 0xFFFF0000);
            this.writeSettings(out);
            return out.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    protected void onStart() {
    }

    protected void onReady() throws InterruptedException {
    }

    public void resetReady() {
        this.ready = false;
    }

    /**
     * Fetches time.php and sets ClockTime from the reply parsed as a long. Success marks the
     * client connected, which gates counter sending and the request queue. Any failure returns
     * false, and nothing in this class ever clears connected.
     */
    public final boolean syncClock() {
        boolean success = true;
        try {
            final byte[] data = HttpClient.request(this.buildRequestUrl("time.php", null), null, true);
            final long remoteTime = Long.parseLong(new String(data));
            ClockTime.setTime(remoteTime);
            this.connected = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    public final String getUserId() {
        return SafeString.unwrap(this.userId);
    }

    public final boolean hasUserId() {
        return SafeString.unwrap(this.userId).length() > 0;
    }

    public final String getServerName() {
        return SafeString.unwrap(this.serverName);
    }

    /**
     * A nonzero version from counter.php wins; otherwise, after start, it returns 115.
     */
    public final int getVersion() {
        if (this.overrideVersion == 0) {
            return this.clientVersion;
        }
        return this.overrideVersion;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * firstSeenTime becomes positive through checkCheat or from stored state.
     */
    public final boolean hasFirstSeen() {
        return this.firstSeenTime > 0L;
    }
}
