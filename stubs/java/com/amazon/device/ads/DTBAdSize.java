// Stand-in for the Amazon Publisher Services (APS) SDK class com.amazon.device.ads.DTBAdSize.
package com.amazon.device.ads;

public class DTBAdSize {
	public DTBAdSize(int width, int height, String slotUUID) {
	}
}
