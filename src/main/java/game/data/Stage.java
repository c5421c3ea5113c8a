/*
 * Parses one tab-split row by position: only the first field is required, and missing later fields
 * fall back to defaults. The picture is not read at construction; image stays null until load is
 * called with the archive that holds it.
 */
package game.data;

import java.util.Date;

import game.util.Counter;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.util.ArchiveReader;

/**
 * One partner game of the recommended-games catalogue (a row of stage.txt: package, title, mode,
 * tickets a day, hidden flag, image name).
 */
public final class Stage {

    /** The game's picture, loaded from the archive when shown. */
    public Bitmap2 image;
    /** 0 when the game is installed, 1 when not. */
    public byte installState = 1;
    /** 0 free, otherwise paid. */
    public int mode;
    /** Tickets a day for having the game installed. */
    public Counter dailyTickets;
    /** When its tickets were last claimed. */
    public Date lastClaim = new Date(0L);
    private String packageId;
    private String title;
    private boolean hidden;
    private String imageName;

    Stage(String[] row) {
        packageId = row[0];
        title = row.length > 1 ? row[1] : "";
        // Fields 2 and 3 are trimmed and parsed as ints, so a non-numeric value throws
        // NumberFormatException. The row {"pkg","Title"} gives mode 0, one ticket a day, not
        // hidden, and image "pkg.png".
        mode = row.length > 2 ? Integer.parseInt(row[2].trim()) : 0;
        dailyTickets = new Counter(row.length > 3 ? Integer.parseInt(row[3].trim()) : 1);
        // Only a trimmed "1" hides the game; any other value leaves it shown.
        hidden = row.length > 4 && "1".equals(row[4].trim());
        imageName = row.length > 5 ? row[5] : packageId + ".png";
    }

    public String getTitle() {
        return title;
    }

    public String getPackageId() {
        return packageId;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Offered unless hidden or missing its package. */
    public boolean isAvailable() {
        return !hidden && packageId.length() > 0;
    }

    public void load(ArchiveReader archive) {
        image = Bitmap2.create(archive.read(imageName));
    }
}
