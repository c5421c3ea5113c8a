/*
 * Fills FriendStore's texts and limits, in Japanese when LocaleUtil reports a Japanese locale and
 * in English otherwise. It is kept as a singleton in FriendStore's shared instance field. If some
 * other subclass has already filled that field, the cast in getInstance throws ClassCastException.
 */
package app.friend;

import save.TextUtil;
import app.friend.store.FriendStore;
import ralrarex.android.util.LocaleUtil;

public final class FriendRequestMessages extends FriendStore {
 
    protected FriendRequestMessages() {
        this.category = 5;
        if (LocaleUtil.isJapanese()) {
            // Title and title label get the same localized text.
            this.title = (this.titleLabel = TextUtil.localize("フレンド申請 お住まい夢物語"));
            this.requestMessage = TextUtil.localize("お住まい夢物語for Androidで\nフレンド申請したよ!\n承認してね。");
            // The "<0>" placeholder stays in the message. The trailing string is appended after
            // localization, so it is never translated.
            this.inviteMessage = TextUtil.localize("お住まい夢物語for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n") + "http://game.example/friend/?gm=37&dl=store";
        } else {
            this.title = (this.titleLabel = TextUtil.localize("Friend Request (Dream House Days)"));
            this.requestMessage = TextUtil.localize("I'd like to be friends in Dream House Days for Android. Please approve my request!");
            this.inviteMessage = TextUtil.localize("Try Dream House Days for Android and search for the ID \"<0>\" to find me.<br><br>You can download the app here:<br>") + "http://game.example/friend/?gm=37&dl=store";
        }
        this.maxFriends = 40;
        this.maxRequests = 20;
        this.maxMessages = 7;
    }
    public static FriendRequestMessages getInstance() {
        if (FriendStore.instance == null)
            FriendStore.instance = new FriendRequestMessages();
        return (FriendRequestMessages)FriendStore.instance;
    }
}
