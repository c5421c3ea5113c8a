/*
 * Walks the bet screen through a real game run: CardTable taps fixed points of the bet panel and
 * reads its dialog state, while PlayerResources and GameMenuScreen are inspected or set directly
 * to create the coins, counts and daily state each step needs. The steps depend on one another in
 * order: a failed rank-up, a paid one, the daily lock that follows, and then the challenge, which
 * is offered at most once per day.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.SubForm;
import app.game.TitleForm;
import app.menu.GameMenuScreen;
import app.state.PlayerResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bet screen's rank-up box and the once-a-day special challenge. */
@RunWith(RobolectricTestRunner.class)
public class BetScreenTest {

    @Test
    public void rankUpThenCountdownAndTheChallengeOnceADay() throws Exception {
        GameHarness game = new GameHarness();
        try {
            CardTable table = new CardTable(game);
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            game.pause(1500);
            table.toBetScreen();
            GameMenuScreen state = GameMenuScreen.getInstance();
            PlayerResources resources = state.playerResources;
            // getEnergy tracks the rank here, 1 in a new game.
            assertEquals(1, resources.getEnergy());

            // The bet panel (168 x 126) is centred in the game area; its rank-up box is 127 to 170 down it.
            int panel = (Dialogs.getDisplayHeight() - 126) / 2;
            // 100 coins buy rank 2; with the first game's 50 the shortage message shows.
            table.tap(120, panel + 148);
            // The wait descriptions name the dialog codes used throughout: 1 shortage message, 9
            // bet screen, 26 rank-up popup.
            game.waitFor("the shortage message", () -> CardTable.dialog() == 1);
            assertEquals(1, resources.getEnergy());
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the bet screen", () -> CardTable.dialog() == 9);

            // Setting the first long of the loaded data gives 500 coins, as the 400 left after the
            // 100-coin purchase confirms.
            state.loadedData.longValues[0] = 500;
            // Ticket count and max bet are read before the rank-up so that its gains can be
            // measured.
            int tickets = resources.getStamina();
            int maxBet = resources.getRecoveryRate();
            // As before, 148 falls inside the box's 127 to 170 span; with a display height of 300
            // the panel starts at 87 and the tap lands at 235.
            table.tap(120, panel + 148);
            game.waitFor("the rank-up popup", () -> CardTable.dialog() == 26);
            assertEquals(2, resources.getEnergy());
            assertEquals(400, CardTable.coins());
            // A rank-up gives 10 tickets and raises the max bet.
            assertEquals(tickets + 10, resources.getStamina());
            assertTrue(resources.getRecoveryRate() > maxBet);
            // The key is sent on every poll until the bet screen returns, so no fixed number of
            // presses is assumed.
            game.waitFor("the popup to close", () -> {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
                return CardTable.dialog() == 9;
            });
            assertEquals("the bet screen's soft keys are back", GameMenuScreen.softKeyLabels[13],
                    Dialogs.getInstance().getSoftKey(0));
            // The box now counts down: no second rank-up within 24 hours.
            assertFalse(resources.isDailyReady());
            // A tap during the lock must leave rank and coins unchanged; the pause gives the
            // screen time to act if it were going to.
            table.tap(120, panel + 148);
            game.pause(500);
            assertEquals(2, resources.getEnergy());
            assertEquals(400, CardTable.coins());

            // After a play, the challenge is offered now and then; each visit rolls it anew.
            resources.bonusCount = 1;
            // Up to 60 fresh bet screens give the offer repeated chances to appear.
            SubForm offer = betScreenWithChallenge(game, 60);
            assertTrue("the challenge is offered", offer != null);
            // A tap 32 above the panel's top takes the challenge.
            table.tap(120, panel - 32);
            game.waitFor("the challenge taken", () -> GameHarness.top() != offer);
            // Taking the challenge stores the energy score both in the second loaded value and in
            // the offer's lastResult.
            assertEquals(resources.getEnergyScore(), state.loadedData.values[1]);
            assertEquals(resources.getEnergyScore(), offer.lastResult);
            // Once the challenge has been taken that day, 20 more screens must offer none.
            assertEquals("not again the same day", null, betScreenWithChallenge(game, 20));
        } finally {
            game.close();
        }
    }

    /** Opens bet screens over the game until one offers the challenge (left open), or null after n. */
    private static SubForm betScreenWithChallenge(GameHarness game, int n) {
        for (int i = 0; i < n; i++) {
            SubForm bet = SubForm.createBetScreen();
            // Each bet screen opens over whatever is on top and is closed again below when it
            // offers nothing, so screens do not pile up.
            GameHarness.top().open(bet);
            game.waitFor("a bet screen", () -> GameHarness.top() == bet);
            // Gives the new screen time to settle before bonusReady is read.
            game.pause(100);
            if (bet.bonusReady) {
                return bet;
            }
            bet.close();
            game.waitFor("the bet screen to close", () -> GameHarness.top() != bet);
        }
        return null;
    }
}
