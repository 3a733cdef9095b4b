// Stand-in for Inventory of Google's TrivialDrive sample (com.example.android.trivialdrivesample.util).
// It owns nothing, unless a test has called setOwnedForTest before the query.
package com.example.android.trivialdrivesample.util;

public class b_2 {
	private static String testSku;
	private static long testTime;

	private final String ownedSku = testSku;
	private final long ownedTime = testTime;

	b_2() {
	}

	/** Test hook only: inventories made after this call own sku bought at purchaseTimeMs; null sku owns nothing. */
	public static void setOwnedForTest(String sku, long purchaseTimeMs) {
		testSku = sku;
		testTime = purchaseTimeMs;
	}

	/** The purchase of sku, or null. */
	public c_2 b(String sku) {
		// A null sku throws here; TrivialDrive returns null.
		return sku.equals(ownedSku) ? new c_2(sku, ownedTime) : null;
	}
}
