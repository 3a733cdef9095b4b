// Stand-in for the in-app billing helper of Google's TrivialDrive sample
// (com.example.android.trivialdrivesample.util.IabHelper, names shortened as the app calls them).
// Setup succeeds; the inventory owns nothing (unless a test calls b_2.setOwnedForTest);
// a purchase is always cancelled by the user. Every answer comes later on the main looper.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/** Setup finished listener. */
	public interface d {
		void a(a_2 result);
	}

	/** Inventory query finished listener. */
	public interface e {
		void a(a_2 result, b_2 inventory);
	}

	/** Purchase finished listener. */
	public interface c_2 {
		void a(a_2 result, com.example.android.trivialdrivesample.util.c_2 purchase);
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Debug logging on/off. */
	public void a(boolean enable) {
	}

	/** Starts setup. */
	public void a(final d listener) {
		post(new Runnable() {
			public void run() {
				listener.a(new a_2(0, "Setup successful."));
			}
		});
	}

	/** Whether subscriptions are supported. */
	public boolean c() {
		return true;
	}

	/** Queries the inventory. */
	public void a(final e listener) {
		final b_2 inventory = new b_2();
		post(new Runnable() {
			public void run() {
				listener.a(new a_2(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** Purchase flow: the user always cancels. */
	public void a(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
			final c_2 listener, String extraData) throws IabAsyncInProgressException {
		// Never throws here, unlike TrivialDrive's helper, which throws while another operation
		// runs.
		post(new Runnable() {
			public void run() {
				listener.a(new a_2(IABHELPER_USER_CANCELLED, "User canceled."), null);
			}
		});
	}

	/** Handles an activity result: none is ours. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Dispose: no more answers are delivered. */
	public void a() {
		// Later calls still work; TrivialDrive throws IllegalStateException once disposed.
		disposed = true;
	}

	private void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed)
					r.run();
			}
		});
	}
}
