// Stand-in for the Google Mobile Ads SDK (AdMob) class com.google.android.gms.ads.MobileAds.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	/**
	 * No-op, unlike SDK.
	 */
	public static void initialize(Context context, String applicationCode) {
	}
}
