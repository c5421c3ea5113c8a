// Stand-in for com.google.android.gms.ads.InterstitialAd (the ads library is not served here):
// only the members the game calls; it loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public final void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public final void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	// No ad is served: the listener hears at once that none was found.
	public final void loadAd(AdRequest request) {
		if (this.listener != null) {
			// Called synchronously before loadAd returns, unlike the library, which reports load
			// results later.
			this.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	public final boolean isLoaded() {
		return false;
	}

	public final void show() {
	}
}
