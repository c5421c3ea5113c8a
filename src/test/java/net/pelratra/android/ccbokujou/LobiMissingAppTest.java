/*
 * Checks that, under a Japanese locale with no club app installed, key 1 on the bet screen opens
 * the guide page in a view intent.
 */
package net.pelratra.android.ccbokujou;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class LobiMissingAppTest {

    @Test
    public void withoutTheClubAppTheCoinRankingOpensTheGuide() throws Exception {
        GameHarness game = new GameHarness();
        try {
            // Unlike LobiRankingTest, nothing calls InGame.installClub first, so no club package
            // is present when the key is pressed.
            InGame.toBetScreen(game);
            game.key(KeyEvent.KEYCODE_1);
            Intent guide = InGame.nextIntent(game);
            assertEquals(Intent.ACTION_VIEW, guide.getAction());
            assertEquals("http://guide.example/android/club/guide.html", guide.getDataString());
        } finally {
            game.close();
        }
    }
}
