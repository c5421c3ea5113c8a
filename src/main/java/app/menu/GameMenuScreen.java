/*
 * A lazily built singleton whose constructor stores itself first, sets default records and builds
 * the screens. The system record (container entry 0) holds a version int, length-prefixed arrays
 * and then the player resources as all remaining bytes; the play record holds a version, values,
 * longValues and a byte table. loadLocal must run before loadResources, which rereads the resource
 * bytes kept between them. The drawing helpers work in a 240 x 240 area centred at (120, 120). The
 * debug menu's selectors wrap or clamp indices into the fixed id and frame tables.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.game.BootForm;
import app.game.CardBattleView;
import app.game.GameActions;
import app.game.GameLoop;
import app.game.TitleForm;
import app.state.PlayerResources;
import game.Sound;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.ResourceReader;
import ralrarex.android.scene.Scene;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.GameConfig;

/**
 * The game's central object (singleton): the save records (entries 0 and 1 of the save
 * container), the sprite sheets, the screens, the soft-key label table, the drawing and sound
 * helpers. It is built before the Activity's onCreate, so the constructor touches no Context.
 */
public final class GameMenuScreen {

    /** The settings and all-time record (save container entry 0). */
    public static final class SaveData {
        /**
         * Indices used here: 3 and 4 are sound levels (0 mutes), 6 marks a game to resume, 8 and
         * 11 hold high scores.
         */
        public int[] settings = new int[40];
        public int[] flags = new int[32];
        public int[] slots = new int[32];
        /**
         * Entries 16 to 19 start at -1 in a fresh record.
         */
        public int[] counts = new int[32];
        /**
         * times[3] starts at -1 in a fresh record.
         */
        public long[] times = new long[8];
        public long[] longValues = new long[8];
        /**
         * texts[11] is the error log, kept to its last 1024 characters.
         */
        public String[] texts = new String[16];
        public String[] scoreNotes = new String[3];
        /**
         * Both entries are null until set; writeByteTable stores a null entry as length -1.
         */
        public byte[][] accountIds = new byte[2][];
    }

    /** The current (suspendable) game record (save container entry 1). */
    public static final class PlayData {
        /**
         * values[10] is the phase restoreState resumes at.
         */
        public int[] values = new int[40];
        /**
         * longValues[0] is the coin count updateScore compares with the best-coins record.
         */
        public long[] longValues = new long[4];
        /**
         * Lengths of a fresh record only; load takes whatever lengths are stored.
         */
        public byte[][] bytes = new byte[][] { new byte[52], new byte[20] };
    }

    /** The in-game message (showMessage): shown at the top of the game area for a while. */
    public static final class Popup {
        public boolean visible;
        public String title;
        public String text;
        /**
         * Counts endFrame calls; show sets it to 60, so a message lasts 60 steps.
         */
        public int timer;

        public void show(String title, String text) {
            this.title = title;
            this.text = text;
            timer = 60;
            visible = true;
        }

        public void hide() {
            visible = false;
        }
    }

    // Entries of the save container (resource container 0): the system record and the play record.
    private static final int SYSTEM_ENTRY = 0;
    /**
     * Read by load; prepareData writes the play record through ResourceReader.store, which takes
     * no entry number.
     */
    private static final int PLAY_ENTRY = 1;
    // Bumped when the layout of the save files changes.
    private static final int FILE_VERSION = 1;

    /**
     * Assigned by the constructor itself, not by getInstance.
     */
    private static GameMenuScreen instance;

    /** Soft-key labels by command number (0 blank, 2 quit, 3 back, 8 menu, 11 portal, 15 restore). */
    public static String[] softKeyLabels = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    /**
     * All zero; initSaveData copies it into a fresh record's flags.
     */
    public static final int[] initialFlags = new int[32];
    public static final int[] resetParts = { 0, 1 };
    public static final int[] activeParts = { 1 };
    /**
     * Embedded sprite data. [1][5] is the overlay sheet: no picture of its own, two parts (see
     * ui.Sprite.load for the layout).
     */
    public static final byte[][][] spriteData = {
        {},
        { null, null, null, null, null, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, -1, -1, -1, -1 } },
    };
    /**
     * advanceSparkle keeps frameIntervalIndex within this table, 0 to 9.
     */
    public static final int[] sparkleFrames = { 1, 2, 3, 4, 5, 6, 10, 15, 20, 30 };
    /**
     * Replaced by loadTables when the text holds hint rows; every row then has at least two
     * entries.
     */
    public static String[][] hintLines = { { "", "" } };
    public static int colorText = Canvas2.rgb(255, 255, 255);
    public static int colorEdge = Canvas2.rgb(48, 48, 48);
    public static int colorCursor = Canvas2.rgb(255, 224, 0);
    public static int colorAccent = Canvas2.rgb(255, 96, 0);
    public static int buttonTextColor = Canvas2.rgb(255, 255, 255);
    public static int hintTextColor = Canvas2.rgb(255, 255, 255);
    public static int colorPaleYellow = Canvas2.rgb(255, 255, 160);
    public static TextStyle textStyle = TextStyle.of("");
    /** Sound effect ids (the SE test lineup). */
    public static final int[] seIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    /** Music ids (the BGM test list). */
    private static final int[] bgmIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
    // Number text colours by style index.
    private static final int[][] numberColors = {
        { 255, 255, 255 }, { 255, 255, 0 }, { 255, 255, 255 }, { 255, 255, 255 }, { 255, 224, 0 },
        { 255, 255, 255 }, { 255, 255, 0 },
    };

    /**
     * Never null after construction, since the constructor calls initSaveData; loadLocal replaces
     * it only on full success.
     */
    public SaveData saveData;
    /**
     * Null until prepareLoad, startNew or load runs; prepareData and updateScore skip their work
     * while it is null.
     */
    public PlayData loadedData;
    /**
     * Replaced by loadLocal and refilled by loadResources.
     */
    public PlayerResources playerResources;
    /** The stored player resources, read again by loadResources once the server clock is known. */
    private byte[] resourceData;

    public Screen initialScreen;
    public Screen startForm;
    public CardBattleView cardBattleView;
    /**
     * The same object as cardBattleView after construction.
     */
    public GameActions actions;
    /** The two shop screens while they are open (the banner leaves out its shop entry then). */
    public Screen firstItem;
    public Screen secondItem;

    public Sprite spriteSheet;
    public Sprite uiSheet;
    public Sprite cards;
    public Sprite titleImages;
    public Sprite overlaySheet;
    public Canvas2 canvas;
    public Bitmap2 workImage;
    public Bitmap2 screenImage;
    public Canvas2 screenCanvas;
    public byte[] deckTable;
    /** Loose pictures of the card game ([12] the card shadow); empty entries draw nothing. */
    public Bitmap2[] images = new Bitmap2[16];
    public final Popup popup = new Popup();

    public String[] howToPages = { "" };
    /**
     * Read from the Android Build class, which needs no Context.
     */
    public String deviceName = android.os.Build.MODEL;
    /**
     * The phase the game screen starts at, 1 to 6 when set by restoreState or startNew.
     */
    public int startMode;
    public int gameMode;
    public int screenState;
    public int hintIndex;
    /**
     * -1 until playMusic first runs; then the last id requested.
     */
    public int musicId = -1;
    public Object suspendData;

    public int frameIntervalIndex;
    /**
     * Starts "OFF" whatever Sound.showFps holds; toggleFps keeps the two in step afterwards.
     */
    public String fpsText = "OFF";
    public String placementAreaText = "OFF";
    private int bgmIndex;
    private int seIndex;
    /**
     * Indexed by kind 0 to 2; another kind throws ArrayIndexOutOfBoundsException.
     */
    private final long[] serverScores = new long[3];

    /**
     * Not synchronized: two threads calling it first could each build an instance.
     */
    public static GameMenuScreen getInstance() {
        if (instance == null) {
            // The result is dropped because the constructor assigns instance itself.
            new GameMenuScreen();
        }
        return instance;
    }

    private GameMenuScreen() {
        // Stored first: PlayerResources and the screens call getInstance() while being built.
        instance = this;
        // Runs first so saveData holds defaults before any object built below exists.
        initSaveData();
        playerResources = new PlayerResources();
        // An off-screen image the size of the 240 x 240 area the drawing helpers assume.
        screenImage = Bitmap2.create(240, 240);
        screenCanvas = screenImage.getCanvas();
        initialScreen = new BootForm();
        startForm = new TitleForm();
        cardBattleView = new CardBattleView();
        actions = cardBattleView;
    }

    // ---------------------------------------------------------------- save records

    /** Fresh settings record with the defaults. */
    public void initSaveData() {
        SaveData data = new SaveData();
        // Copies initialFlags.length entries; both arrays hold 32.
        System.arraycopy(initialFlags, 0, data.flags, 0, initialFlags.length);
        // Both sound levels default to 3, which setup turns into a volume of 153.
        data.settings[3] = 3;
        data.settings[4] = 3;
        data.times[3] = -1L;
        for (int i = 16; i < 20; i++) {
            data.counts[i] = -1;
        }
        // Texts start empty rather than null, so appendLog gets a string to add to.
        for (int i = 0; i < data.texts.length; i++) {
            data.texts[i] = "";
        }
        for (int i = 0; i < data.scoreNotes.length; i++) {
            data.scoreNotes[i] = "";
        }
        saveData = data;
    }

    /**
     * Reads the settings record and the player resources (save container entry 0), and the label and
     * text tables that Main handed to LocaleUtil. False when there is no save yet.
     */
    public boolean loadLocal() {
        // Runs before the file is read, so labels, hints and pages are filled even when there is
        // no save or it fails to parse.
        loadTables();
        try {
            byte[] data = ResourceReader.load(0, SYSTEM_ENTRY);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A different version counts as no save; saveData and playerResources keep their
            // values.
            if (in.readInt() != FILE_VERSION) {
                return false;
            }
            SaveData record = new SaveData();
            // Each array takes its stored length, replacing the default sizes.
            record.settings = readInts(in);
            record.flags = readInts(in);
            record.slots = readInts(in);
            record.counts = readInts(in);
            record.times = readLongs(in);
            record.longValues = readLongs(in);
            record.texts = readStrings(in);
            record.scoreNotes = readStrings(in);
            record.accountIds = readByteTable(in);
            // Everything after the byte table is the player resources; on a byte-array stream
            // available() gives exactly the bytes left.
            resourceData = new byte[in.available()];
            in.readFully(resourceData);
            PlayerResources resources = new PlayerResources();
            // Parsed into fresh objects; saveData and playerResources are swapped in only after
            // every read succeeded.
            resources.load(new ByteArrayInputStream(resourceData));
            saveData = record;
            playerResources = resources;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the stored player resources again once the clock is set: load moves every time ahead of
     * the clock back a day, and before the clock is known (-1) every stored time is ahead of it.
     */
    public void loadResources() {
        // One-shot: resourceData is cleared, so a second call does nothing, and nothing happens
        // when loadLocal never reached the resources.
        if (resourceData != null) {
            playerResources.load(new ByteArrayInputStream(resourceData));
            resourceData = null;
        }
    }

    /** Writes the settings record and the player resources. */
    public void writeSaveSlot() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The order of these writes must match the reads in loadLocal exactly.
        out.writeInt(FILE_VERSION);
        writeInts(out, saveData.settings);
        writeInts(out, saveData.flags);
        writeInts(out, saveData.slots);
        writeInts(out, saveData.counts);
        writeLongs(out, saveData.times);
        writeLongs(out, saveData.longValues);
        writeStrings(out, saveData.texts);
        writeStrings(out, saveData.scoreNotes);
        writeByteTable(out, saveData.accountIds);
        // Written last because loadLocal reads the resources as all remaining bytes.
        playerResources.save(out);
        out.flush();
        // Opened for writing and closed in finally even when write throws.
        ResourceReader reader = ResourceReader.open(0);
        try {
            reader.write(SYSTEM_ENTRY, bytes.toByteArray());
        } finally {
            ResourceReader.close();
        }
    }

    /** Writes every record: the play record (when a game exists) and the system file. */
    public void save() throws IOException {
        // The play record goes first so the settings[6] it sets is in the system record written
        // right after.
        prepareData();
        writeSaveSlot();
    }

    /** Writes the play record, when a game exists; settings[6] then marks a game to resume. */
    public void prepareData() {
        if (loadedData == null) {
            return;
        }
        // Set before the write is tried, so the resume mark is saved even when the play record
        // fails and is only logged.
        saveData.settings[6] = 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(FILE_VERSION);
            writeInts(out, loadedData.values);
            writeLongs(out, loadedData.longValues);
            writeByteTable(out, loadedData.bytes);
            out.flush();
            ResourceReader.store(bytes.toByteArray());
        } catch (IOException e) {
            // A failure goes into the log instead of being thrown, and save still writes the
            // system record.
            saveData.texts[11] = appendLog(saveData.texts[11], e.toString());
        }
    }

    /** An empty play record for load to fill. */
    public void prepareLoad() {
        // A fresh record with the default sizes.
        loadedData = new PlayData();
    }

    /** Reads the suspended game into loadedData. */
    public void load() throws IOException {
        byte[] data = ResourceReader.load(0, PLAY_ENTRY);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A different version throws and leaves loadedData as it was.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("save version");
        }
        PlayData record = new PlayData();
        record.values = readInts(in);
        record.longValues = readLongs(in);
        record.bytes = readByteTable(in);
        // Assigned only after every read succeeded.
        loadedData = record;
    }

    /** The game screen resumes at the phase saved with the game (values[10]). */
    public void restoreState() {
        // Any value outside 1 to 6 falls back to 1; the 0 of a fresh record gives 1.
        startMode = loadedData.values[10];
        if (startMode < 1 || startMode > 6) {
            startMode = 1;
        }
    }

    /** A new game: a fresh play record, and the game screen starts at phase 1. */
    public void startNew(String name) {
        // Drops any previous play record.
        loadedData = new PlayData();
        startMode = 1;
    }

    /** Drops the suspended game. */
    public void clearSuspended() {
        suspendData = null;
        // Clears only the resume mark and writes the system record; the play record itself is not
        // removed.
        saveData.settings[6] = 0;
        try {
            writeSaveSlot();
        } catch (IOException e) {
            saveData.texts[11] = appendLog(saveData.texts[11], e.toString());
        }
    }

    /** Keeps a message for the support data (texts[11], sent by SaveForm as err=). */
    public void logError(String message) {
        saveData.texts[11] = appendLog(saveData.texts[11], message);
        try {
            // A failed write is ignored; the message stays in memory for the next successful
            // write.
            writeSaveSlot();
        } catch (IOException e) {
        }
    }

    private static String appendLog(String log, String line) {
        // A null log counts as empty and every line ends with a newline. A 1000-character log plus
        // a 40-character line gives 1041 characters, so the first 17 are dropped to keep the last
        // 1024.
        String text = (log == null ? "" : log) + line + "\n";
        return text.length() > 1024 ? text.substring(text.length() - 1024) : text;
    }

    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    private static void writeLongs(DataOutputStream out, long[] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeLong(a[i]);
        }
    }

    private static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            // A null is written as "", so it reads back as "" rather than null.
            out.writeUTF(a[i] == null ? "" : a[i]);
        }
    }

    private static void writeByteTable(DataOutputStream out, byte[][] a) throws IOException {
        out.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            // Length -1 marks a null entry, which readByteTable leaves null.
            out.writeInt(a[i] == null ? -1 : a[i].length);
            if (a[i] != null) {
                out.write(a[i]);
            }
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        // The stored count sets the length; a negative count throws NegativeArraySizeException.
        int[] a = new int[in.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    private static long[] readLongs(DataInputStream in) throws IOException {
        long[] a = new long[in.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readLong();
        }
        return a;
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] a = new String[in.readInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readUTF();
        }
        return a;
    }

    private static byte[][] readByteTable(DataInputStream in) throws IOException {
        byte[][] a = new byte[in.readInt()][];
        for (int i = 0; i < a.length; i++) {
            int length = in.readInt();
            // A negative length leaves the entry null.
            if (length >= 0) {
                a[i] = new byte[length];
                // Truncated data makes readFully throw EOFException.
                in.readFully(a[i]);
            }
        }
        return a;
    }

    /** Soft-key labels from softkey.txt, hint lines and how-to pages from text.txt. */
    private void loadTables() {
        for (int i = 0; i < softKeyLabels.length; i++) {
            String key = String.valueOf(i);
            String label = LocaleUtil.getSoftKey(key);
            // A lookup that answers the key itself counts as missing: with no entry for "2", label
            // 2 becomes blank.
            softKeyLabels[i] = key.equals(label) ? "" : label;
        }
        String[][] hints = readTextRows("hint");
        // The defaults stay when the text has no hint rows.
        if (hints.length > 0) {
            hintLines = hints;
        }
        String[][] pages = readTextRows("howto");
        if (pages.length > 0) {
            howToPages = new String[pages.length];
            for (int i = 0; i < pages.length; i++) {
                // The split rows only give the count; each page is the whole unsplit string.
                howToPages[i] = LocaleUtil.getString("howto" + i);
            }
        }
    }

    // Rows prefix0, prefix1, ... of text.txt, each split into its lines.
    private static String[][] readTextRows(String prefix) {
        int count = 0;
        // Counts consecutive keys prefix0, prefix1, ... and stops at the first lookup that answers
        // the key itself; with hint0 and hint1 present and hint2 missing the count is 2, and a gap
        // ends it early.
        while (!(prefix + count).equals(LocaleUtil.getString(prefix + count))) {
            count++;
        }
        String[][] rows = new String[count][];
        for (int i = 0; i < count; i++) {
            String[] lines = StringUtil.split(LocaleUtil.getString(prefix + i), "\n");
            // Rows are padded to two entries: a single line "a" becomes {"a", ""}.
            rows[i] = lines.length >= 2 ? lines : new String[] { lines.length > 0 ? lines[0] : "", "" };
        }
        return rows;
    }

    // ---------------------------------------------------------------- records

    /** 0 best chain, 1 best chain without items, 2 best coins. */
    public long getHighScore(int kind) {
        switch (kind) {
        case 0:
            return saveData.settings[8];
        case 1:
            return saveData.settings[11];
        default:
            return saveData.longValues[0];
        }
    }

    public void setHighScore(int kind, long score) {
        switch (kind) {
        case 0:
            // Capped before the cast so a large score does not wrap: 3,000,000,000 is stored as
            // 2147483647.
            saveData.settings[8] = (int) Math.min(score, Integer.MAX_VALUE);
            break;
        case 1:
            saveData.settings[11] = (int) Math.min(score, Integer.MAX_VALUE);
            break;
        default:
            // Any kind other than 0 and 1 writes the best-coins record.
            saveData.longValues[0] = score;
            break;
        }
    }

    /** The score the ranking server last reported for a table. */
    public void setServerScore(int kind, long score) {
        serverScores[kind] = score;
    }

    /** Brings the best-coins record up to the coins of the current game. */
    public void updateScore(int kind) {
        // Only kind 2 does anything, and only ever raises the record.
        if (kind == 2 && loadedData != null && loadedData.longValues[0] > saveData.longValues[0]) {
            saveData.longValues[0] = loadedData.longValues[0];
        }
    }

    // ---------------------------------------------------------------- statics

    /** True when the screen is the top of the stack. */
    public static boolean isTop(Screen screen) {
        return GameLoop.getInstance().getCurrent() == screen;
    }

    /** Comma grouping: 1234567 gives "1,234,567". */
    public static String formatNumber(long value) {
        // A comma goes before each digit whose count of remaining digits is a multiple of three:
        // in "1234567" (7 digits) commas fall before index 1 (6 left) and index 4 (3 left).
        String digits = String.valueOf(Math.abs(value));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                text.append(',');
            }
            text.append(digits.charAt(i));
        }
        // The sign is added after grouping: -1234 gives "-1,234".
        return value < 0 ? "-" + text : text.toString();
    }

    public static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static long minLong(long a, long b) {
        return a < b ? a : b;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static String networkErrorMessage() {
        return HttpClient.getErrorMessage();
    }

    /** Downloads one data item (id, kind) from the game server. */
    public static byte[] requestBytes(String id, String kind) throws IOException {
        // id and kind are appended to GameConfig.saveUrl as given.
        return HttpClient.request(GameConfig.saveUrl + "&id=" + id + "&kind=" + kind, null, false);
    }

    public static void playSound(int id) {
        SoundPlayer.getInstance().playSe(id);
    }

    /**
     * Vertical scroll bar at the right edge of a list: track height totalHeight, thumb sized by
     * visibleRows of pageCount rows, placed at topRow; shade (0..255) fades the thumb.
     */
    public static void drawScrollBar(Canvas2 g, int totalHeight, int pageCount, int visibleRows, int topRow, int shade) {
        // Nothing is drawn when all rows fit or pageCount is 0 or less, which also keeps the
        // division below from dividing by zero.
        if (pageCount <= visibleRows || pageCount <= 0) {
            return;
        }
        // A 4 px track at x 226, near the right edge of the 240 area, centred vertically.
        int x = 226;
        int y = (240 - totalHeight) / 2;
        g.setColorRgb(64, 64, 64);
        g.fillRect(x, y, 4, totalHeight);
        // At least 8 px: a 200 px track with 5 of 20 rows visible gives a 50 px thumb.
        int thumb = max(8, totalHeight * visibleRows / pageCount);
        // topRow is clamped to 0 to pageCount - visibleRows, so the thumb stays on the track; with
        // a 200 px track (y 20), a 50 px thumb and topRow 15 of 15, the thumb top is 20 + 150 =
        // 170.
        int top = y + (totalHeight - thumb) * clamp(topRow, 0, pageCount - visibleRows) / (pageCount - visibleRows);
        int c = clamp(shade, 0, 255);
        g.setColorRgb(c, c, c);
        g.fillRect(x, top, 4, thumb);
    }

    // ---------------------------------------------------------------- input

    /** True when the soft key whose label is command n's label was pressed this frame. */
    public boolean isCommand(int n) {
        // Out-of-range numbers and blank labels never match.
        if (n < 0 || n >= softKeyLabels.length || softKeyLabels[n].length() == 0) {
            return false;
        }
        Dialogs dialogs = Dialogs.getInstance();
        // Matches by label text, not key position: the command fires from whichever of the two
        // soft keys currently shows its label, each key mask paired with soft key 0 or 1.
        return (dialogs.isPressed(0x200000) && softKeyLabels[n].equals(dialogs.getSoftKey(0)))
                || (dialogs.isPressed(0x400000) && softKeyLabels[n].equals(dialogs.getSoftKey(1)));
    }

    public boolean isCommandOrKey(int n, int keyMask) {
        // True for the command or for any key in the mask.
        return isCommand(n) || Dialogs.getInstance().isPressed(keyMask);
    }

    // ---------------------------------------------------------------- sound

    public void playMusic(int id) {
        musicId = id;
        SoundPlayer.getInstance().playBgm(id);
    }

    // ---------------------------------------------------------------- drawing

    /** A window w x h centred on the 240 x 240 area: a 16 px title band over the body. */
    public void drawWindow(Canvas2 g, int w, int h, String title) {
        // Centred on 120: a width of 200 gives left 20.
        int left = 120 - w / 2;
        int top = 120 - h / 2;
        g.setColorRgb(24, 40, 96);
        g.fillRect(left, top, w, 16);
        g.setColorRgb(16, 24, 56);
        g.fillRect(left, top + 16, w, h - 16);
        g.setColorRgb(255, 255, 255);
        g.drawRect(left, top, w, h);
        if (title != null) {
            g.setColor(colorText);
            // The title is centred in the 16 px band at top + 8.
            g.drawStringOutlined(title, 120, top + 8, colorEdge, Canvas2.HCENTER | Canvas2.VCENTER);
        }
    }

    /** The inner frame of a window, from (l, t) to (r, b). */
    public void drawFrame(Canvas2 g, int l, int t, int r, int b) {
        g.setColorRgb(0, 0, 0);
        // Coordinates are inclusive, so l to r fills r - l + 1 pixels.
        g.fillRect(l, t, r - l + 1, b - t + 1);
        g.setColorRgb(128, 160, 255);
        g.drawRect(l, t, r - l, b - t);
    }

    private static void setNumberColor(Canvas2 g, int style) {
        // A style outside the table falls back to style 0.
        int[] rgb = numberColors[style >= 0 && style < numberColors.length ? style : 0];
        g.setColorRgb(rgb[0], rgb[1], rgb[2]);
    }

    public void drawNumber(Canvas2 g, int style, long value, int x, int y, int anchor) {
        setNumberColor(g, style);
        g.drawStringOutlined(String.valueOf(value), x, y, colorEdge, anchor);
    }

    public void drawNumber(Canvas2 g, int style, long value, int x, int y) {
        // Anchor 0 is passed unchanged.
        drawNumber(g, style, value, x, y, 0);
    }

    /** prefix, the number with comma grouping, suffix. */
    public void drawValue(Canvas2 g, int style, String prefix, long value, String suffix, int x, int y, int anchor) {
        setNumberColor(g, style);
        g.drawStringOutlined(prefix + formatNumber(value) + suffix, x, y, colorEdge, anchor);
    }

    /** As drawValue, with extra letter spacing; returns the width drawn. */
    public int drawNumberText(Canvas2 g, int style, String prefix, long value, String suffix, int x, int y, int spacing, int anchor) {
        String text = prefix + formatNumber(value) + suffix;
        // Font width plus spacing for each gap between characters: "1,234" with spacing 2 adds 4 x
        // 2 = 8.
        int width = g.getFont().stringWidth(text) + spacing * (text.length() - 1);
        int left = x;
        // The horizontal anchor is resolved here into a left edge, and each character is then
        // drawn with only the vertical anchor bits.
        if ((anchor & Canvas2.HCENTER) != 0) {
            left = x - width / 2;
        } else if ((anchor & Canvas2.RIGHT) != 0) {
            left = x - width;
        }
        setNumberColor(g, style);
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            g.drawStringOutlined(ch, left, y, colorEdge, anchor & (Canvas2.VCENTER | Canvas2.TOP | Canvas2.BOTTOM));
            // Advances by each character's own width plus the spacing, matching the width computed
            // above.
            left += g.getFont().stringWidth(ch) + spacing;
        }
        return width;
    }

    public int numberWidth(long value) {
        return Font.getDefault().stringWidth(formatNumber(value));
    }

    /**
     * A choice button with its text centred at (cx, top); returns {x, y, w, h} of the button.
     * selected/highlight colour it; tick blinks the selected one.
     */
    public int[] drawChoice(Canvas2 g, String text, int cx, int top, int anchor, boolean selected, int pad, boolean highlight,
            Screen owner, int tick) {
        // Text width plus pad on both sides; the height is 16 plus pad.
        int w = Font.getDefault().stringWidth(text) + pad * 2;
        int h = 16 + pad;
        int x = cx - w / 2;
        // The returned box is exactly the one filled below.
        int[] rect = { x, top, w, h };
        // The cursor colour blinks in 10-tick halves (ticks 0 to 9 lit, 10 to 19 not) and only
        // while the owner is the top screen; otherwise highlight picks the accent colour, else the
        // default fill.
        if (selected && isTop(owner) && tick / 10 % 2 == 0) {
            g.setColor(colorCursor);
        } else if (highlight) {
            g.setColor(colorAccent);
        } else {
            g.setColorRgb(56, 192, 184);
        }
        g.fillRect(x, top, w, h);
        g.setColor(colorText);
        g.drawStringOutlined(text, cx, top + h / 2, colorEdge, Canvas2.HCENTER | Canvas2.VCENTER);
        return rect;
    }

    /** Shows the in-game message (drawn by drawOverlay, counted down by endFrame). */
    public void showMessage(String title, String text) {
        popup.show(title, text);
    }

    /** The in-game message at the top of the game area; y is the area's top in g's coordinates. */
    public void drawOverlay(Canvas2 g, int y) {
        if (!popup.visible) {
            return;
        }
        g.setColorRgb(0, 0, 0);
        g.setBlend(1, 160, 95);
        g.fillRect(0, y + 4, 240, 36);
        g.resetBlend();
        g.setColor(colorCursor);
        g.drawStringOutlined(popup.title, 120, y + 13, colorEdge, Canvas2.HCENTER | Canvas2.VCENTER);
        g.setColor(colorText);
        g.drawStringOutlined(popup.text, 120, y + 31, colorEdge, Canvas2.HCENTER | Canvas2.VCENTER);
    }

    /** Once per card-game step: ends the step's key presses, counts the message down and steps the sheet's animations. */
    public void endFrame() {
        Dialogs.getInstance().endStep();
        // Decremented before the test, so a message from show lasts 60 steps.
        if (popup.visible && --popup.timer <= 0) {
            popup.hide();
        }
        if (spriteSheet != null) {
            // Steps every animation of spriteSheet once; the other sheets are not stepped here.
            for (int i = 0; i < spriteSheet.anims.length; i++) {
                spriteSheet.anims[i].tick();
            }
        }
    }

    // ---------------------------------------------------------------- title

    /** Next hint of the title's hint panel. */
    public void initTitle() {
        // Wraps around: with one hint row it stays 0.
        hintIndex = (hintIndex + 1) % hintLines.length;
    }

    /** Sound levels and the display mode from the settings record. */
    public void setup() {
        SoundPlayer player = SoundPlayer.getInstance();
        // Levels scale by 51: level 5 gives 255, level 3 gives 153; level 0 also mutes.
        player.setVolume(0, saveData.settings[3] * 51);
        player.setMute(0, saveData.settings[3] == 0);
        player.setVolume(1, saveData.settings[4] * 51);
        player.setMute(1, saveData.settings[4] == 0);
        player.applyVolume();
    }

    // ---------------------------------------------------------------- debug menu

    public void advanceSparkle(int step) {
        // Clamped, not wrapped: stepping past either end stays at 0 or 9.
        frameIntervalIndex = clamp(frameIntervalIndex + step, 0, sparkleFrames.length - 1);
    }

    /** Turns the FPS display on or off. */
    public void toggleFps() {
        Sound.showFps = !Sound.showFps;
        // The text follows the flag after it is flipped.
        fpsText = Sound.showFps ? "ON" : "OFF";
    }

    /** Turns the touch-area display on or off. */
    public void toggleAreas() {
        Scene.showAreas = !Scene.showAreas;
        placementAreaText = Scene.showAreas ? "ON" : "OFF";
    }

    public String currentBgmName() {
        return "BGM " + bgmIds[bgmIndex];
    }

    public void selectPreviousBgm() {
        // Adding the length before subtracting keeps the index non-negative: 0 steps back to 7.
        bgmIndex = (bgmIndex + bgmIds.length - 1) % bgmIds.length;
    }

    public void selectNextBgm() {
        bgmIndex = (bgmIndex + 1) % bgmIds.length;
    }

    public void playCurrentBgm() {
        playMusic(bgmIds[bgmIndex]);
    }

    public String currentSeName() {
        return "SE " + seIds[seIndex];
    }

    public void selectPreviousSe() {
        // Same wrap as the music selector: 0 steps back to 15.
        seIndex = (seIndex + seIds.length - 1) % seIds.length;
    }

    public void selectNextSe() {
        seIndex = (seIndex + 1) % seIds.length;
    }

    public void playCurrentSe() {
        playSound(seIds[seIndex]);
    }
}
