package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.util.Date;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * Base activity for subscription billing through IabHelper. Subclasses supply behaviour by
 * overriding the hook methods.
 */
public class BillingActivity extends Activity {
	IabHelper billingHelper;
	// xorDecode で復号するライセンスキー(通常はBase64化して使うが難読化する為にXOR変換)
	static String licenseKey = "MLKDIxI9Cw8jrM7OcfoPFRJEOICNzr7MEVIPWazEebBS6o2dEN7vUiTd8B13XuZMggyAkYBuzeLoi3hDtoeCpkX+FFuO+n4cvb4TQeOqAJ4dNYuhD7JIAzIHinR9MlXtNt1em0ZO93lY7jtWifWf8SM8ka+NUO0ijA4kE6bmBDjrOpTuh/NkiuEkuIg5h6CSHHz8izPOO8jookRrF5tJiTb2jOonoTT1JOyFzEwDQPx0uunU9nrIDcknFTIViHhMSlieP3WBy88alMzutIloR64V0vrINppvdUvXKxWwcFgwPEzH8wIfYc2RiAWYLhIHpqeagj8VW5KAJdpIoC44fCg0GK4eCOTs7BVLJZpAQSU9uz3G/W/QoAAjrfeAcevk667XPyXU";

	/** Whether any of the subscriptions is owned. */
	protected boolean hasSubscription = false;
	/**
	 * Only one SKU. The resId argument is not stored.
	 */
	static final SubscriptionItem [] SKUS = new SubscriptionItem [] {
		new SubscriptionItem("svr_shogi_1month", 0, "subs")
	};

	static class SubscriptionItem {
		String sku;		// SKUコード
		String itemType;	// タイプ
		boolean owned;		// =true 購読済み

		SubscriptionItem(String sku,  int resId,  String itemType) {
			this.sku = sku;
			this.itemType = itemType;
		}
	};

	///////////////////////////////////////////////////////////////////////////
	//
	// リスナー
	//
	///////////////////////////////////////////////////////////////////////////
	/** Listener that's called when we finish querying the items we own. */
	IabHelper.e inventoryListener = new IabHelper.e() {
		// On success, every SKU's owned flag and hasSubscription are recomputed from scratch.
		public void a(com.example.android.trivialdrivesample.util.a_2 result, com.example.android.trivialdrivesample.util.b_2 inventory) {
			if (result.c()) {
				logAndAlert("Failed to query inventory: " + result);
				onBillingFailed();
				return;
			}

			// Do we have the subscriptions?
			hasSubscription = false;

			for (int i = 0; i < SKUS.length; i++) {
				SubscriptionItem item = SKUS[i];

				com.example.android.trivialdrivesample.util.c_2 purchase = inventory.b(item.sku);
				// recordPurchase also saves an expiry. With several owned SKUs, the last one
				// checked sets the stored date.
				item.owned = purchase != null && recordPurchase(purchase);
				if (item.owned) {
					hasSubscription = true;
				}
			}
			// Order: flags updated, change hook, busy cleared, then the inventory is handed on.
			onSubscriptionChanged();
			setBusy(false);

			onInventoryReady(inventory);
		}
	};

	/** Callback for when a purchase is finished */
	IabHelper.c_2 purchaseListener = new IabHelper.c_2() {
		public void a(com.example.android.trivialdrivesample.util.a_2 result, com.example.android.trivialdrivesample.util.c_2 purchase) {
			if (result.c()) {
				// -1005 の場合はエラー表示しない
				if (result.b() != -1005) {
					logAndAlert("Error purchasing: " + result);
				}
			}
			else if (recordPurchase(purchase)) {
				// Oh yes, they bought the subscription!
				for (int i = 0; i < SKUS.length; i++) {
					SubscriptionItem item = SKUS[i];
					if (purchase.d().equals(item.sku)) {
						item.owned = true;
						hasSubscription = true;
						onSubscriptionChanged();
						setBusy(false);
						onPurchaseComplete();
						return;
					}
				}
				// 該当するSKUが無い場合は何もしない
				return;
			}
			else {
				logAndAlert("Error purchasing. Authenticity verification failed.");
			}

			// Reached only on the failure paths, so the busy state is cleared.
			setBusy(false);
		}
	};

	protected void startPurchase(int idx) {

		// Sanity
		if (! billingHelper.c()) {
			logAndAlert("Subscriptions not supported on your device yet. Sorry!");
			return;
		}

		// idx must be a valid index into SKUS; only 0 exists now.
		SubscriptionItem item = SKUS[idx];

		setBusy(true);

		try {
			// If another helper operation is in progress, the exception is ignored and no purchase
			// starts.
			billingHelper.a(this, item.sku,
					item.itemType, null, 10001, purchaseListener, "");
		} catch (IabHelper.IabAsyncInProgressException e) {
			// ignore exception
		}
	}

	/** Inventory hook for subclasses; not called from this class. */
	protected void onInventoryChecked(com.example.android.trivialdrivesample.util.b_2 inventory) {
	}

	String xorDecode(String base64input) {
		byte [] payload = Base64.decode(base64input, Base64.DEFAULT);
		// Each byte is XORed with the already-decoded previous byte, so output byte i is the XOR
		// of input bytes 0..i. For example, 0x01, 0x03, 0x05 becomes 0x01, 0x02, 0x07. Inputs of
		// zero or one byte come back unchanged.
		for (int i = 1; i < payload.length; i++) {
			payload[i] ^= payload[i-1];
		}
		// NO_WRAP keeps the result on a single line.
		return Base64.encodeToString(payload, Base64.NO_WRAP);
	}

	void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/** Called for the subscription changed. */
	public void onSubscriptionChanged() {
	}

	/** Called when subscription is purchased. */
	protected void onPurchaseComplete() {
	}

	long addOneMonth(long base) {
		// Date.setMonth rolls over: December moves into January of the next year, and January 31
		// becomes early March. The default time zone is used.
		Date expires = new Date( base );
		expires.setMonth( expires.getMonth() + 1 );
		return expires.getTime();
	}

	boolean recordPurchase(com.example.android.trivialdrivesample.util.c_2 purchase) {
		purchase.a();

		// 購入日時の1か月後を有効期限(秒)として保存
		long expiryTime = purchase.c();
		expiryTime = addOneMonth( expiryTime );
		saveExpiry( expiryTime / 1000 );

		// Always returns true.
		return true;
	}

	/** Called when we failed to read user's inventory. */
	protected void onBillingFailed() {
		throw new NullPointerException();
	}

	/** Called when we have started the setup check. */
	protected void prepareBilling() {
	}

	/** Called when we have received the setup check results. */
	protected void onSetupComplete() {
	}

	/** Called when we have received the setup check results. */
	protected void onSetupFailed() {
	}

	/** Start containers validity check. */
	protected boolean queryInventory() {
		// Any exception while starting the query returns false, and the listener is not called.
		try {
			billingHelper.a(inventoryListener);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/** Disable UI, show it as busy. */
	void setBusy(boolean is) {
	}

	void saveExpiry(long expiryTime) {
		// Stored in seconds under "expires_date". commit() writes synchronously.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("expires_date", expiryTime );
		editor.commit();
	}

	/** Called when inventory has been collected. */
	protected void onInventoryReady(com.example.android.trivialdrivesample.util.b_2 inventory) {
		throw new NullPointerException();
	}

	/** Try to start the subscription checking. */
	protected void initBilling() {
		prepareBilling();
		String decodedKey = xorDecode( licenseKey );
		// Create the helper, passing it our context and the public key to verify signatures with
		billingHelper = new IabHelper(this, decodedKey);
		// Disable debug logging.
		billingHelper.a(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		billingHelper.a(new IabHelper.d() {
			// When result.d() is false, an alert is shown and then onSetupFailed runs.
			// onSetupComplete runs only on the other path.
			public void a(com.example.android.trivialdrivesample.util.a_2 result) {
				if (!result.d()) {
					// Oh noes, there was a problem.
					showSetupError("Problem setting up in-app billing: " + result);
					onSetupFailed();
					return;
				}
				// Hooray, IAB is fully set up!
				onSetupComplete();
			}
		});
	}

	void showSetupError(String message) {
		Log.e ("InAppBillingActivity", "**** InAppBillingActivity Error: " + message);
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(R.string.Alert_StartSetupInAppBillingError);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling (none before initBilling)
		if (billingHelper == null || !billingHelper.a(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void logAndAlert(String message) {
		Log.e("InAppBillingActivity", "**** InAppBillingActivity Error: " + message);
		showAlert("Error: " + message);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (billingHelper != null)
				billingHelper.a();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared after disposal, so any later onActivityResult falls through to super.
		billingHelper = null;
	}

}
