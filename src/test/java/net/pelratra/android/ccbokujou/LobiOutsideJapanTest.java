/*
 * Checks that under a US English locale the launcher reports it is not in Japan, and that
 * launchLobi then starts no activity.
 */
package net.pelratra.android.ccbokujou;

import android.app.Application;

import app.galdavia.JapanLobiLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LobiOutsideJapanTest {

    @Test
    public void outsideJapanNothingIsLaunched() {
        JapanLobiLauncher lobi = JapanLobiLauncher.getInstance();
        assertFalse(lobi.isJapan());
        // Both a zero and a non-zero argument pair are tried. The application shadow's queue of
        // started activities must still be empty after both.
        lobi.launchLobi(0, 0);
        lobi.launchLobi(1, 1);
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
