/*
 * Forwards interstitial events to the boot form reached through its BootAdLoader: a load shows the
 * ad, while a close and a load failure both set adReady, the same outcome for either.
 */
package app.game;

import com.google.android.gms.ads.AdListener;

/**
 * Tells the boot screen how its interstitial went: loaded shows it; closed or failed lets boot go on.
 */
final class AdLoadListener
extends AdListener {
    private final BootAdLoader loader;

    AdLoadListener(BootAdLoader bootAdLoader) {
        this.loader = bootAdLoader;
    }

    @Override
    public final void onAdLoaded() {
        this.loader.form.showAd();
    }

    @Override
    public final void onAdClosed() {
        this.loader.form.adReady = true;
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        this.loader.form.adReady = true;
    }
}
