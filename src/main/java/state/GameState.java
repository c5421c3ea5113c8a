/*
 * Names one int field of one item at byte 0, four bytes wide, so parsing with this table fills
 * values with a single entry and leaves counts and names empty.
 */
package state;

/**
 * The field table through which SaveForm reads a save record (container 0) with util.SaveParser.
 * A record begins with its int format version, which GameMenuScreen writes first; it is read as
 * values[0]. The records hold no other field that this table could name.
 */
public final class GameState {

	public static final int[] fieldSizes = { 4 };
	public static final int[] fieldOffsets = { 0 };
	public static final int[] fieldTypes = { 0 };
	public static final int[] fieldCounts = { 1 };
	public static final String[] fieldNames = { "version" };
}
