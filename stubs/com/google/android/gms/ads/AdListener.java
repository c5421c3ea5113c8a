// Stand-in for com.google.android.gms.ads.AdListener (the ads library is not served here):
// the callbacks a listener may override; all do nothing here.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
