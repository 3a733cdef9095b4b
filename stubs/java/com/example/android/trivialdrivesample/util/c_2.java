// Stand-in for Purchase of Google's TrivialDrive sample (com.example.android.trivialdrivesample.util).
package com.example.android.trivialdrivesample.util;

public class c_2 {
	private final String sku;
	private final long purchaseTime;

	c_2(String sku, long purchaseTime) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
	}

	/** Item type. */
	public String a() {
		// Always "subs"; TrivialDrive returns the stored type.
		return "subs";
	}

	/** Purchase time (ms). */
	public long c() {
		return purchaseTime;
	}

	/** SKU. */
	public String d() {
		return sku;
	}
}
