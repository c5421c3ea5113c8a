/*
 * Keeps the friend feature's texts and limits together with entry and record lists, and converts
 * those lists to and from a Packet. load builds a fresh Packet from bytes. It then parses blob 0
 * into entries (a count, then name, points and rank for each) and blob 1 into records (a count,
 * then name, level, coins, score and note). serialize writes the same layouts back into blobs 0
 * and 1 and returns packet.toBytes(), so the field order in both methods must stay identical.
 * Subclasses hold their single instance in the static instance field.
 */
package app.friend.store;

import save.TextUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.util.DataIO;
import ralrarex.android.util.Flags;
import ralrarex.android.util.Packet;
import ralrarex.android.util.SafeString;

public abstract class FriendStore {
    /**
     * These shared arrays are passed as the starting contents of every Packet this class creates.
     */
    public static final Packet[] emptyEntries = new Packet[0];
    public static final int[] zeroInts = {0, 0, 0, 0, 0, 0};
    public static final long[] emptyLongs = new long[0];
    public static final String[] emptyStrings = {""};
    public static final byte[][] emptyByteArrays = new byte[2][0];
    public int category = 5;
    public String title;
    public String titleLabel;
    public String requestMessage;
    public String inviteMessage;
    public int maxFriends;
    public int maxRequests;
    public int maxMessages;
    public Vector friends;
    public Vector requests;
    public Vector records;
    public boolean friendsChanged = false;
    public boolean recordsChanged = false;
    public Flags cursor;
    /**
     * Filled from blob 0 by load and written back by serialize.
     */
    private Vector entries;
    private long lastSaved = -1;
    public Packet packet;
    /**
     * Shared by all subclasses, so only one store exists at a time.
     */
    protected static FriendStore instance = null;
    public static void onInit() {}
    protected FriendStore() {
        // Default texts. A subclass constructor may replace them.
        this.title = TextUtil.localize("\u30d5\u30ec\u30f3\u30c9\u7533\u8acb \u304a\u4f4f\u307e\u3044\u5922\u7269\u8a9e");
        this.titleLabel = TextUtil.localize("\u30d5\u30ec\u30f3\u30c9\u7533\u8acb \u304a\u4f4f\u307e\u3044\u5922\u7269\u8a9e");
        this.requestMessage = TextUtil.localize("\u304a\u4f4f\u307e\u3044\u5922\u7269\u8a9efor Android\u3067\n\u30d5\u30ec\u30f3\u30c9\u7533\u8acb\u3057\u305f\u3088!\n\u627f\u8a8d\u3057\u3066\u306d\u3002");
        this.inviteMessage = new StringBuilder(String.valueOf(TextUtil.localize("\u304a\u4f4f\u307e\u3044\u5922\u7269\u8a9efor Android\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u3066\n\u30d5\u30ec\u30f3\u30c9\u3067\nID\uff1a\u300c<0>\u300d\n\u3092\u63a2\u3057\u3066\u306d\u3002\n\nDL\u306f\u3053\u3063\u3061\u3060\u3088\n"))).append("http://game.example/friend/?gm=37&dl=store").toString();
        this.maxFriends = 40;
        this.maxRequests = 20;
        this.maxMessages = 7;
        this.friends = new Vector();
        this.requests = new Vector();
        this.records = new Vector();
        this.cursor = new Flags(-1);
        this.entries = new Vector();
        this.packet = new Packet(emptyEntries, zeroInts, emptyLongs, emptyStrings, emptyByteArrays);
    }
    public static byte[] createEmptyBuffer()
        throws IOException
    {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
        } catch (Throwable e) {
            if (baos != null) {
                baos.close();
            }
            throw e;
        }
		// Nothing is written, so this always returns a zero-length array.
		byte[] b = baos.toByteArray();
        baos.close();
        return b;
    }
    public final void load(byte[] data) {
        try {
            // A new Packet on each load, so the packet from an earlier load is not reused.
            packet = new Packet(emptyEntries, zeroInts, emptyLongs, emptyStrings, emptyByteArrays);
            packet.load(data);
            // Entries and records are replaced only when blob 0 has data. Otherwise both lists
            // keep their earlier contents.
            if (packet.blobs[0] != null && packet.blobs[0].length != 0) {
                ByteArrayInputStream bais = null;
                entries.clear();
                bais = new ByteArrayInputStream(packet.blobs[0]);
                if (bais.available() > 0) {
                    // A count of 2 reads two name, points and rank groups. A stream shorter than
                    // the count makes DataIO fail, and the error is rethrown below.
                    int count = DataIO.readInt(bais);
                    for (int i = 0; i < count; i++) {
                        FriendEntry entry = new FriendEntry();
                        entry.name = SafeString.of(DataIO.readString(bais));
                        entry.points = new Flags(DataIO.readInt(bais));
                        entry.rank = new Flags(DataIO.readInt(bais));
                        entries.addElement(entry);
                    }
                }
                bais.close();
                records.clear();
                bais = new ByteArrayInputStream(packet.blobs[1]);
				FriendRecord rec = null;
                // An empty blob 1 leaves records cleared and empty.
                if (bais.available() > 0) {
                    int count = DataIO.readInt(bais);
                    for (int i = 0; i < count; i++) {
                        rec = new FriendRecord();
                        rec.name = new SafeString(DataIO.readString(bais));
                        rec.level = new Flags(DataIO.readInt(bais));
                        rec.coins = new Flags(DataIO.readInt(bais));
                        rec.score = new Flags(DataIO.readInt(bais));
                        rec.note = new SafeString(DataIO.readString(bais));
                        records.addElement(rec);
                    }
                }
                bais.close();
            }
            // Runs after every load that does not throw, whether or not blob 0 had data.
            packet.flags[2] = new Flags(packet.flags[4]);
        } catch (Throwable e) {
            // The call never returns. Writing it after throw lets the compiler accept that the
            // method ends here, and checked errors pass out unchecked.
            throw FriendStore.<RuntimeException>rethrow(e);
        }
    }
    public final byte[] serialize()
        throws IOException
    {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // The count is written first, matching what load reads first.
            DataIO.writeInt(baos, entries.size());
			FriendEntry entry = null;
            for (int i = 0; i < entries.size(); i++) {
                entry = (FriendEntry)entries.elementAt(i);
                DataIO.writeString(baos, SafeString.unwrap(entry.name));
                DataIO.writeInt(baos, entry.points.value());
                DataIO.writeInt(baos, entry.rank.value());
            }
            packet.blobs[0] = baos.toByteArray();
            baos.close();
            baos = new ByteArrayOutputStream();
            DataIO.writeInt(baos, records.size());
			FriendRecord rec = null;
            for (int i = 0; i < records.size(); i++) {
                rec = (FriendRecord)records.elementAt(i);
                DataIO.writeString(baos, SafeString.unwrap(rec.name));
                DataIO.writeInt(baos, rec.level.value());
                DataIO.writeInt(baos, rec.coins.value());
                DataIO.writeInt(baos, rec.score.value());
                DataIO.writeString(baos, SafeString.unwrap(rec.note));
            }
			
            // Records are written in the same field order that load reads them: name, level,
            // coins, score, note.
            packet.blobs[1] = baos.toByteArray();
            baos.close();
        } catch (Throwable e) {
            if (baos != null) {
                baos.close();
            }
            throw e;
        }
        baos.close();
        return packet.toBytes();
    }
    /**
     * Clears both change markers and leaves the lists untouched.
     */
    public final void resetFlags() {
        friendsChanged = false;
        recordsChanged = false;
    }

    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
