/*
 * Decodes a bonus returned by the external activity: the string goes through Crypto.decode and is
 * read as int serial, int amount, long timestamp, int type and int entry id, in that order. Only
 * the amount can change afterwards, and clampAmount only lowers it: a limit of 100 turns 150 into
 * 100 and leaves 80 as it is.
 */
package app.session.bonus;

import game.util.Counter;
import game.util.Crypto;
import game.util.LongHolder;
import ralrarex.android.util.DataIO;

import java.io.ByteArrayInputStream;

public final class BonusData {
	private Counter serial;
	private Counter amount;
	private LongHolder timestamp;
	private Counter bonusType;
	private Counter entryId;

	public BonusData(String encoded) throws Exception {
		byte[] data = Crypto.decode(encoded);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		this.serial = new Counter(DataIO.readInt(stream));
		this.amount = new Counter(DataIO.readInt(stream));
		this.timestamp = new LongHolder(DataIO.readLong(stream));
		this.bonusType = new Counter(DataIO.readInt(stream));
		this.entryId = new Counter(DataIO.readInt(stream));
		stream.close();
	}

	public final int getAmount() {
		return this.amount.getValue();
	}

	protected final void clampAmount(int limit) {
		if (this.amount.getValue() > limit) {
			this.amount.setValue(limit);
		}
	}

	public final long getTimestamp() {
		return this.timestamp.getValue();
	}

	public final int getEntryId() {
		return this.entryId.getValue();
	}
}
