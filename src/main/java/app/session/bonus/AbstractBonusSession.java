/*
 * Keeps the persisted install-bonus state and runs the request to an external activity that grants
 * a bonus. That state is a format byte, the newest timestamp, the last bonus id and a list of
 * id/timestamp entries. initialize must run first: it binds the shared app, callback and menu
 * statics and creates empty state. load then replaces that state from a saved record, and
 * saveState writes it back into the record's first byte slot. startBonusFlow serializes the state
 * with the tiers and tag into an encoded request and hands it to InstallBonusHelper. It then polls
 * until lastResult is set, and applies any pending bonus through applyBonus and commitBonus.
 */
package app.session.bonus;

import android.content.Intent;

import save.SaveManager;
import app.billing.InstallForm;
import game.util.ByteHolder;
import game.util.Counter;
import game.util.Crypto;
import game.util.LongHolder;
import ralrarex.android.screen.GameCallback;
import ralrarex.android.service.AppLauncher;
import ralrarex.android.service.ServerClient;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.DataRecord;
import ralrarex.android.util.SafeString;
import app.menu.GameMenuScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class AbstractBonusSession {
	/**
	 * Shared singleton; a subclass's getInstance creates and stores it, and current returns it
	 * uncast.
	 */
	protected static AbstractBonusSession instance;
	protected static IApplication app;
	protected static GameCallback platform;
	protected static GameMenuScreen resources;
	public static final DataRecord[] emptyRecords = new DataRecord[0];
	public static final int[] defaultIndex = new int[] { 0 };
	public static final long[] emptyLongs = new long[0];
	public static final String[] emptyStrings = new String[0];
	public static final byte[][] emptyByteArrays = new byte[1][0];
	protected static int version = 0;
	public static String clientTag = "\uff8e\uff9e\uff70\uff85\uff7d";
	protected static Counter bonusCap = new Counter(100);
	protected ByteHolder formatVersion;
	protected LongHolder lastTimestamp;
	private InstallBonusHelper helper;
	BonusResult lastResult;
	BonusData pendingData;
	/**
	 * Starts at -1 from initialize; commitBonus moves -1 to 0 on the first merged bonus.
	 */
	private Counter lastBonusId;
	private Vector<BonusEntry> entries;
	protected DataRecord store;

	protected AbstractBonusSession() {
		this.store = new DataRecord(emptyRecords, defaultIndex, emptyLongs, emptyStrings, emptyByteArrays);
	}

	/**
	 * Replaces the list, reading a signed short count and then that many int id and long timestamp
	 * pairs, matching writeEntries; a negative count yields an empty list.
	 */
	private void readEntries(InputStream stream) {
		this.entries = new Vector();
		short count = DataIO.readShort(stream);
		for (int i = 0; i < count; i++) {
			BonusEntry entry = new BonusEntry();
			entry.entryId = new Counter(DataIO.readInt(stream));
			entry.entryTimestamp = new LongHolder(DataIO.readLong(stream));
			this.entries.add(entry);
		}
	}

	private void writeEntries(OutputStream stream) throws IOException {
		// The size is written as a short, so only its low 16 bits are stored.
		DataIO.writeShort(stream, (short) this.entries.size());
		for (int i = 0; i < this.entries.size(); i++) {
			BonusEntry entry = this.entries.elementAt(i);
			DataIO.writeInt(stream, entry.entryId.getValue());
			DataIO.writeLong(stream, entry.entryTimestamp.getValue());
		}
	}

	// Blocks until the bonus activity has reported a result through the callback.
	private void waitForResult() throws IOException {
		// Loops with no timeout until lastResult is non-null; a result whose isSuccess is false
		// becomes an IOException carrying its code and message.
		while (this.lastResult == null) {
			try {
				Thread.sleep(10L);
				Thread.yield();
			} catch (Exception e) {
			}
		}
		if (!this.lastResult.isSuccess()) {
			throw new IOException(this.lastResult.getCode() + "," + this.lastResult.getMessage());
		}
	}

	public static AbstractBonusSession current() {
		return instance;
	}

	public static void prepare() {
	}

	public static byte[] captureState() throws IOException {
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			SaveManager manager = SaveManager.getInstance();
			if (!manager.hasFlag(2097152)) {
				manager.addFlag(2097152);
			}
			return stream.toByteArray();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Creates the helper once and reuses it, so its stored request code and callback carry over
	 * between flows; lastResult is cleared only on that first creation.
	 */
	private InstallBonusHelper getHelper() {
		if (this.helper != null) {
			return this.helper;
		}
		this.lastResult = null;
		this.helper = new InstallBonusHelper();
		this.helper.disableLogging();
		return this.helper;
	}

	/**
	 * Rebuilds store from the saved bytes. If the first byte slot is null or empty, the fields
	 * keep what initialize set. Otherwise they are read in the order saveState writes them: byte,
	 * long, int, then entries. Any failure, checked ones included, is rethrown unchanged through
	 * sneakyThrow.
	 */
	public final void load(byte[] saveData) {
		try {
			this.store = new DataRecord(emptyRecords, defaultIndex, emptyLongs, emptyStrings, emptyByteArrays);
			this.store.load(saveData);
			if ((this.store.byteValues[0] == null) || (this.store.byteValues[0].length == 0)) {
				return;
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(this.store.byteValues[0]);
			if (stream.available() > 0) {
				this.formatVersion = new ByteHolder(DataIO.readByte(stream));
				this.lastTimestamp = new LongHolder(DataIO.readLong(stream));
				this.lastBonusId = new Counter(DataIO.readInt(stream));
				readEntries(stream);
			}
			stream.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns whether the helper recognised the request code; an exception while handling is
	 * swallowed and reported as false.
	 */
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		try {
			result = getHelper().handleResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
		return result;
	}

	public boolean applyBonus(BonusData data) {
		// Example: with a cap of 100, an amount of 150 is clamped to 100 before committing, while
		// 80 passes unchanged.
		if (data.getAmount() > bonusCap.getValue()) {
			data.clampAmount(bonusCap.getValue());
		}
		commitBonus(data);
		return true;
	}

	/**
	 * Pairs of ints written into the bonus request through writeIntTable; BonusSession overrides
	 * the second pair.
	 */
	protected int[][] getTiers() {
		return new int[][] { { 0, 100 }, { 100, 300 } };
	}

	public void commitBonus(BonusData data) {
		// BonusData does not override equals, so this is an identity check; startBonusFlow passes
		// pendingData itself, so that path always matches.
		if ((this.pendingData != null) && (data != null) && (data.equals(this.pendingData))) {
			// lastTimestamp only moves forward: a pending 500 over a stored 400 gives 500, while
			// 300 leaves 400.
			if (this.pendingData.getTimestamp() > this.lastTimestamp.getValue()) {
				this.lastTimestamp.setValue(this.pendingData.getTimestamp());
			}
			if (this.lastBonusId.getValue() == -1) {
				this.lastBonusId.setValue(0);
			}
			// Linear search by entry id. A match has its timestamp overwritten even when older,
			// otherwise a new entry is appended, so no duplicate id is added.
			int entryId = this.pendingData.getEntryId();
			BonusEntry foundEntry = null;
			for (int i = 0; i < this.entries.size(); i++) {
				BonusEntry entry = this.entries.elementAt(i);
				if (entry.entryId.getValue() == entryId) {
					foundEntry = entry;
					break;
				}
			}
			if (foundEntry == null) {
				BonusEntry newEntry = new BonusEntry(this.pendingData.getEntryId(),
						this.pendingData.getTimestamp());
				this.entries.add(newEntry);
			} else {
				foundEntry.entryTimestamp.setValue(this.pendingData.getTimestamp());
			}
			// Clearing pendingData makes a repeated commit of the same data leave the state
			// unchanged.
			this.pendingData = null;
		}
		// Runs on every call, including when nothing was merged.
		ServerClient.getInstance().setLevel(true);
	}

	/**
	 * Must run before load, saveState, commitBonus or startBonusFlow, since they use the statics
	 * and holders it creates.
	 */
	public void initialize() {
		app = IApplication.getInstance();
		platform = app.getCallback();
		resources = GameMenuScreen.getInstance();
		this.formatVersion = new ByteHolder((byte) 1);
		this.lastTimestamp = new LongHolder();
		this.lastResult = null;
		this.pendingData = null;
		this.lastBonusId = new Counter(-1);
		this.entries = new Vector();
	}

	public final boolean startBonusFlow() throws IOException, InterruptedException {
		boolean result = true;
		ServerClient client = ServerClient.getInstance();
		InstallBonusHelper helper = getHelper();
		try {
			// The client stays disabled for the whole flow; finally saves it and re-enables it
			// even when the flow throws.
			client.enabled = false;
			// When AppLauncher.isClubRunning is true, an InstallForm is shown and the platform
			// paused for a second before it is marked online and refreshed.
			if (AppLauncher.isClubRunning()) {
				platform.showForm(new InstallForm(2));
				platform.setPaused(true);
				Thread.sleep(1000L);
				InstallForm.online = true;
				platform.refresh();
			}
			// Cleared so waitForResult only sees a result from this launch.
			this.lastResult = null;
			this.pendingData = null;
			SaveManager manager = SaveManager.getInstance();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Request layout, in order: int 37, package name, tier table, client tag, format byte,
			// last timestamp, version, a byte that is 0 when the save has a user id and 1
			// otherwise, last bonus id, cap, then the entry list. The whole buffer is then passed
			// through Crypto.encode.
			DataIO.writeInt(stream, 37);
			DataIO.writeString(stream, app.getPackageName());
			DataIO.writeIntTable(stream, getTiers());
			DataIO.writeString(stream, clientTag);
			stream.write(this.formatVersion.getValue());
			DataIO.writeLong(stream, this.lastTimestamp.getValue());
			DataIO.writeInt(stream, version);
			stream.write(manager.hasUserId() ? 0 : 1);
			DataIO.writeInt(stream, this.lastBonusId.getValue());
			DataIO.writeInt(stream, bonusCap.getValue());
			writeEntries(stream);
			SafeString data = Crypto.encode(stream.toByteArray());
			helper.launchBonusFlow(IApplication.getInstance(), data, new SessionCallback(this));
			try {
				waitForResult();
			} catch (IOException e) {
				// Code -2 comes from the helper when no activity matches, and shows
				// InstallForm(1); the failure is swallowed only when pendingData was set, so that
				// bonus is still applied.
				if ((this.lastResult != null) && (this.lastResult.getCode() == -2)) {
					platform.showForm(new InstallForm(1));
				}
				if (this.pendingData == null) {
					throw e;
				}
			}
			applyBonus(this.pendingData);
		} finally {
			client.save();
			client.enabled = true;
		}
		return result;
	}

	/**
	 * Sets save flag 1 once, writes the layout load reads into the record's first byte slot, and
	 * returns the whole record's bytes.
	 */
	public final byte[] saveState() throws IOException {
		SaveManager manager = SaveManager.getInstance();
		if (!manager.hasFlag(1)) {
			manager.addFlag(1);
		}
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			stream.write(this.formatVersion.getValue());
			DataIO.writeLong(stream, this.lastTimestamp.getValue());
			DataIO.writeInt(stream, this.lastBonusId.getValue());
			writeEntries(stream);
			this.store.byteValues[0] = stream.toByteArray();
			stream.close();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return this.store.toBytes();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the checked type is erased and
		// the original Throwable propagates.
		throw (T) thrown;
	}

	/**
	 * Mutable id/timestamp pair; the no-argument form is filled in by readEntries.
	 */
	final class BonusEntry {
		private Counter entryId;
		private LongHolder entryTimestamp;

		private BonusEntry() {
			this(0, 0L);
		}

		private BonusEntry(int id, long timestamp) {
			this.entryId = new Counter(id);
			this.entryTimestamp = new LongHolder(timestamp);
		}
	}
}
