/*
 * Holds one friend entry's name, points and rank, which FriendStore parses and serializes.
 */
package app.friend.store;

import ralrarex.android.util.Flags;
import ralrarex.android.util.SafeString;

public final class FriendEntry {
    public SafeString name;
    public Flags points;
    public Flags rank;
    public FriendEntry() {
        this.points = new Flags();
        this.rank = new Flags();
    }
}
