// Stand-in for the nend AdMob mediation adapter class com.google.ads.mediation.nend.NendAdapter.
package com.google.ads.mediation.nend;

public class NendAdapter {
	public enum InterstitialType {
		TYPE_VIDEO
	}
}
