// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.AdSize.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int height;

	/**
	 * Width ignored, unlike SDK.
	 */
	public AdSize(int width, int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
