/*
 * Drives InstallBonusHelper under Robolectric through its callback: helper() arms a fresh helper
 * by launching the flow, whose callback stores the result and bonus data in fields, and answer
 * then feeds handleResult a reply and returns the code the callback got. These fields are shared
 * across calls, so result is reset before each reply is sent.
 */
package app.session.bonus;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** How the club app's answer becomes a bonus result (the request itself is launched by the game). */
@RunWith(RobolectricTestRunner.class)
public class InstallBonusHelperTest {

    BonusResult result;
    BonusData data;

    InstallBonusHelper helper() {
        InstallBonusHelper helper = new InstallBonusHelper();
        // without an installed club app the launch reports -2 and arms the helper for request 11000
        helper.launchBonusFlow(activity(), game.util.Crypto.encode(new byte[0]), (r, d) -> {
            result = r;
            data = d;
        });
        assertEquals(-2, result.getCode());
        return helper;
    }

    static Activity activity() {
        return org.robolectric.Robolectric.buildActivity(Activity.class).get();
    }

    int answer(int resultCode, Intent reply) {
        InstallBonusHelper helper = helper();
        result = null;
        helper.handleResult(11000, resultCode, reply);
        // Every reply here is a failure, so the callback must carry no bonus data.
        assertNull(data);
        return result.getCode();
    }

    @Test
    public void failedAnswersGiveTheirCodesAndNoBonus() {
        // A cancel gives -3, an OK reply passes on its Response value, an OK reply with neither
        // extra gives -5, unusable bonus data or a missing intent gives -1, and an unknown result
        // code gives -4.
        assertEquals(-3, answer(Activity.RESULT_CANCELED, new Intent()));
        assertEquals(6, answer(Activity.RESULT_OK, new Intent().putExtra("net.pelratra.android.Response", 6)));
        assertEquals(-5, answer(Activity.RESULT_OK, new Intent()));
        assertEquals(-1, answer(Activity.RESULT_OK, new Intent().putExtra("net.pelratra.android.InstallBonusData", "AA")));
        assertEquals(-4, answer(5, new Intent()));
        assertEquals(-1, answer(Activity.RESULT_OK, null));
    }

    @Test
    public void otherRequestCodesAreNotHandled() {
        InstallBonusHelper helper = helper();
        // Reset after the launch so that any callback from the ignored reply would show up.
        result = null;
        assertFalse(helper.handleResult(10001, Activity.RESULT_OK, new Intent()));
        assertNull(result);
    }
}
