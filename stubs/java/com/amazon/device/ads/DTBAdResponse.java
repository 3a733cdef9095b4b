// Stand-in for the Amazon Publisher Services (APS) SDK class com.amazon.device.ads.DTBAdResponse.
// Never handed out: no bid ever succeeds.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdResponse {
	public Bundle getRenderingBundle() {
		return new Bundle();
	}
}
