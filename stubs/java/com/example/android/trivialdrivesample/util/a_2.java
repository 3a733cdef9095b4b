// Stand-in for IabResult of Google's TrivialDrive sample (com.example.android.trivialdrivesample.util).
package com.example.android.trivialdrivesample.util;

public class a_2 {
	private final int response;
	private final String message;

	a_2(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/** Response code. */
	public int b() {
		return response;
	}

	/** Failure. */
	public boolean c() {
		return !d();
	}

	/** Success. */
	public boolean d() {
		return response == 0;
	}

	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
