/*
 * Runs when BootForm posts it to the application handler, attaching an AdLoadListener to the
 * form's interstitial and then requesting an ad for it.
 */
package app.game;

import com.google.android.gms.ads.AdRequest;

final class BootAdLoader
implements Runnable {
    final BootForm form;

    BootAdLoader(BootForm bootForm) {
        this.form = bootForm;
    }

    @Override
    public final void run() {
        this.form.interstitial.setAdListener(new AdLoadListener(this));
        AdRequest adRequest = new AdRequest.Builder().build();
        this.form.interstitial.loadAd(adRequest);
    }
}
