// Stand-in for the nend AdMob mediation adapter class com.google.ads.mediation.nend.NendExtrasBundleBuilder.
package com.google.ads.mediation.nend;

import android.os.Bundle;

public class NendExtrasBundleBuilder {
	private NendAdapter.InterstitialType interstitialType;

	public NendExtrasBundleBuilder setInterstitialType(NendAdapter.InterstitialType type) {
		interstitialType = type;
		return this;
	}

	public Bundle build() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_interstitial_type", interstitialType);
		return bundle;
	}
}
