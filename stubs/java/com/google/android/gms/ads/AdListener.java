// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {}
	public void onAdClosed() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdLeftApplication() {}
	public void onAdLoaded() {}
	public void onAdOpened() {}
}
