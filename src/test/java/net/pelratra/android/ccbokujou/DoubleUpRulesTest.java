/*
 * Checks the three double-up rules by calling CardBattleView's private compareSide, compareCurrent
 * and checkRange through reflection on a bare view. The fields each rule reads are written first.
 * A card's low bits give its rank (0 is the ace and 0xC the king, as the assertion messages show),
 * and its high bits tell suits apart. Each rule returns 1 for a win, -1 for a loss and 0 for a
 * redeal.
 */
package net.pelratra.android.ccbokujou;

import app.game.CardBattleView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The win (1), loss (-1) and redeal (0) rules of the three double-up games, on the screen's own code. */
@RunWith(RobolectricTestRunner.class)
public class DoubleUpRulesTest {

    /**
     * One view serves every check, and each helper overwrites every field its rule reads, so no
     * earlier check can change a later one.
     */
    private final CardBattleView view = new CardBattleView();

    @Test
    public void standardHigherCardWinsAceHighTieRedeals() throws Exception {
        assertEquals(1, standard(0x00004, 0x1000C));
        assertEquals(-1, standard(0x0000C, 0x10004));
        // Rank 0 beats rank 0xC here even though it is the lowest number.
        assertEquals("the ace is highest", 1, standard(0x0000C, 0x10000));
        assertEquals(-1, standard(0x00000, 0x1000C));
        assertEquals("same rank, other suit", 0, standard(0x00007, 0x20007));
    }

    @Test
    public void highLowEqualRankLosesBothWays() throws Exception {
        assertEquals(1, highLow(0, 0x00004, 0x10009));
        assertEquals(-1, highLow(0, 0x00009, 0x10004));
        assertEquals(1, highLow(1, 0x00009, 0x10004));
        assertEquals("the ace is highest", -1, highLow(1, 0x0000C, 0x10000));
        // Equal ranks lose whichever way was guessed, whereas the standard game redeals on a tie.
        assertEquals(-1, highLow(0, 0x00005, 0x10005));
        assertEquals(-1, highLow(1, 0x00005, 0x10005));
    }

    @Test
    public void bigSmallSevenAlwaysLosesAceIsSmall() throws Exception {
        // For big, rank 7 (an eight) and up wins. Rank 6, a seven, loses both ways, and for small
        // the ace counts as low.
        assertEquals(1, bigSmall(0, 0x00007));
        assertEquals(1, bigSmall(0, 0x0000C));
        assertEquals(-1, bigSmall(0, 0x00000));
        assertEquals(1, bigSmall(1, 0x00000));
        assertEquals(1, bigSmall(1, 0x00005));
        assertEquals(-1, bigSmall(0, 0x00006));
        assertEquals(-1, bigSmall(1, 0x00006));
    }

    /**
     * compareSide reads the third column of fieldCards: row 0 holds the dealer's card and row 1
     * the player's.
     */
    private int standard(int dealer, int player) throws Exception {
        int[][] grid = (int[][]) get("fieldCards");
        grid[0][2] = dealer;
        grid[1][2] = player;
        return call("compareSide");
    }

    /**
     * lower 1 is a guess of low; the slot is fixed at 1 so that compareCurrent reads exactly the
     * two cards written.
     */
    private int highLow(int lower, int previous, int next) throws Exception {
        set("guess", lower);
        set("currentSlot", 1);
        ((int[]) get("backupSlots"))[1] = previous;
        ((int[]) get("slots"))[1] = next;
        return call("compareCurrent");
    }

    private int bigSmall(int small, int card) throws Exception {
        set("guess", small);
        set("currentSlot", 2);
        ((int[]) get("slots"))[2] = card;
        return call("checkRange");
    }

    private Object get(String name) throws Exception {
        Field f = CardBattleView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    private void set(String name, int value) throws Exception {
        Field f = CardBattleView.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(view, value);
    }

    private int call(String name) throws Exception {
        Method m = CardBattleView.class.getDeclaredMethod(name);
        m.setAccessible(true);
        // The unboxing cast needs the method to return an int; a void method would yield null and
        // throw.
        return (Integer) m.invoke(view);
    }
}
