package app.friend.store;

import ralrarex.android.util.Flags;
import ralrarex.android.util.SafeString;

public final class FriendRecord {
    public SafeString name = null;
    public SafeString note = SafeString.of("");
    public Flags level;
    public Flags coins;
    public Flags score;
    /**
     * The defaults are level 1, coins 0 and score 0. name stays null until loaded.
     */
    public FriendRecord() {
        this.level = new Flags(1);
        this.coins = new Flags(0);
        this.score = new Flags(0);
    }
}
