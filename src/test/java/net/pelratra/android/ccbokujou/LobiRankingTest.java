/*
 * Checks the ranking path under a Japanese locale. With the club app installed and a best coin
 * value placed in the save, key 2 on the bet screen must start the LOBI_RANKING action on the club
 * app's LobiMain. The intent carries an encoded extra, which the test decodes with Crypto.decode
 * and reads back with DataInputStream. The reads therefore fix the exact order and width of every
 * field.
 */
package net.pelratra.android.ccbokujou;

import android.content.Intent;
import android.view.KeyEvent;

import app.menu.GameMenuScreen;
import game.util.Crypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class LobiRankingTest {

    @Test
    public void theRankRankingButtonStartsLobiRankingWithTheScores() throws Exception {
        GameHarness game = new GameHarness();
        try {
            InGame.installClub(game.activity);
            InGame.toBetScreen(game);
            GameMenuScreen gms = GameMenuScreen.getInstance();
            // Set after reaching the bet screen, just before the key press, so the payload's
            // best-coins field must carry exactly 1234.
            gms.saveData.longValues[0] = 1234;
            game.key(KeyEvent.KEYCODE_2);
            Intent ranking = InGame.nextIntent(game);
            assertEquals("net.pelratra.android.LOBI_RANKING", ranking.getAction());
            assertEquals("net.pelratra.android.kairoclub.LobiMain", ranking.getComponent().getClassName());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    Crypto.decode(ranking.getStringExtra("net.pelratra.android.LobiData"))));
            // Each readInt consumes 4 bytes and each readLong 8, so a single wrong width shifts
            // every field after it.
            assertEquals(37, in.readInt());
            assertEquals("the rank table", 1L, in.readLong());
            assertEquals(2, in.readInt());
            assertEquals(2, in.readInt());
            assertEquals(0L, in.readLong());
            assertEquals("the best coins", 1234L, in.readLong());
            assertEquals(2, in.readInt());
            assertEquals(1L, in.readLong());
            assertEquals(gms.playerResources.getEnergy(), in.readLong());
            // Starting the ranking also writes the save, which shows here as settings[6] becoming
            // 1.
            assertEquals("the launch saves the game", 1, gms.saveData.settings[6]);
        } finally {
            game.close();
        }
    }
}
