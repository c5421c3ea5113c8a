// Stand-in for com.google.android.gms.ads.AdRequest (the ads library is not served here):
// only the members the game calls.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public Builder() {
		}

		public final AdRequest build() {
			return new AdRequest();
		}
	}
}
