// Stand-in for the Amazon Publisher Services (APS) SDK enum com.amazon.device.ads.MRAIDPolicy.
package com.amazon.device.ads;

public enum MRAIDPolicy {
	CUSTOM
}
