// Stand-in for the Amazon Publisher Services (APS) SDK class com.amazon.device.ads.DTBAdRequest.
// No bid is ever made: loadAd reports onFailure later on the main looper, unless stopped first.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
	private boolean stopped;

	public void setSizes(DTBAdSize... sizes) {
	}

	public void setAutoRefresh(int seconds) {
	}

	public void loadAd(final DTBAdCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!stopped)
					callback.onFailure(new AdError("No ad"));
			}
		});
	}

	public void stop() {
		stopped = true;
	}
}
