// Stand-in for the Amazon Publisher Services (APS) SDK class com.amazon.device.ads.AdRegistration.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
	private static final AdRegistration instance = new AdRegistration();

	public static AdRegistration getInstance(String appKey, Context context) {
		return instance;
	}

	/**
	 * These four setters do nothing here, unlike APS, which applies them.
	 */
	public static void setMRAIDSupportedVersions(String[] versions) {
	}

	public static void setMRAIDPolicy(MRAIDPolicy policy) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}
}
