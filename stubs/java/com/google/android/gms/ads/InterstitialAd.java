// Plain stand-in for Google Mobile Ads' interstitial: a request never fills, so nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * Fixed false; the real interstitial reports true once an ad has arrived.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
