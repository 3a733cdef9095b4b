/*
 * Base activity for in-app subscription billing, with empty hook methods for subclasses to
 * override. startBilling restores the license key, creates and initializes the BillingHelper and
 * queries inventory. bindListener starts service setup, subscribe launches the purchase flow, and
 * onActivityResult hands results to the helper first. These calls all dereference billingHelper,
 * so startBilling must run before them. savePurchase records an expiry one month after the
 * purchase time in the default shared preferences.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.util.Date;

import jp.co.daldaro.AnKShogi.billing.BillingHelper;
import jp.co.daldaro.AnKShogi.billing.BillingSetupListener;
import jp.co.daldaro.AnKShogi.billing.Purchase;
import jp.co.daldaro.AnKShogi.billing.PurchaseFinishedListener;
import jp.co.daldaro.AnKShogiLite.R;

public class InAppBillingActivity extends Activity {
	// 有料契約情報一覧
	static final ProductInfo[] subscriptions = {
		new ProductInfo("svr_shogi_1month", "subs"),
	};
	
	// セットアップに成功
	protected boolean setupDone = false;
	
	protected void onSubscribed() {}
	
	static public void setUpBilling() {
	}
	
	static void tearDownBilling() {
	}
    
    /// 決済ヘルパーオブジェクト
    BillingHelper billingHelper;
  
    // 難読化されたライセンスキー
    static String encodedKey = 
    	"MLKDIxI9Cw8jrM7OcfoMAAAEBQOBgw4PMLKDCwiAgwAB2v3pEH4d"+
    	"EgLb8M25LfWKsuiPeCYmjbTcm1rMfhbGzeE+ZApZ+m7ocg0PFvRm"+
    	"LW7xSMrmS9BNSkLFbnH1BiNxPf5uk9FP21tR8zvMklSc9QM6ch+P"+
    	"DH2meZ1lE8uaLPghPiNpp/JbvaHhgCw7y1INBAl4tkJNQ5muduOd"+
    	"R9mMwZn7rFsdgML5IOoHlVwGMXq0pgqZ1boZIdpfGFJTzAjVWhgb"+
    	"N1ROf49btNlqnIakL47V8ywPJqtwmZmAPhAwdLjpBUoK0xXgUd1C"+
    	"fZBKCiMIypfpgv4DJ1EPDklBsK42bEf1DR6qYDSu8YTALCxACTF3"+
    	"yb2P/F/JmCJfxnpIntor560BAgEB";
    
    /**
     * 決済モジュールをセットアップする処理を実行する
     */
    protected final void startBilling() {
    	// ライセンスキーの復号処理
		byte[] bLicenseKey = Base64.decode(encodedKey, 0);
		// Running XOR: each byte is combined with the previous byte after that byte has already
		// been changed, so order matters. For bytes 1,2,3 the result is 1, 1^2=3, 3^3=0. Index 0
		// is left as is.
		for(int lp=1; lp < bLicenseKey.length; lp++){
			bLicenseKey[lp] = (byte)( bLicenseKey[lp] ^ bLicenseKey[lp-1]);
		}
		// NO_WRAP keeps the re-encoded key on one line with no newlines.
		String dencodedKey = Base64.encodeToString(bLicenseKey, Base64.NO_WRAP);
    	
        billingHelper = new BillingHelper(this, dencodedKey);
        billingHelper.initialize();
		billingHelper.queryInventory(new InventoryListener(this));

    }

    /**
     * 有料契約の状態保存
     * 
     * @param purchase 購入情報
     */
    final boolean savePurchase(Purchase purchase) {

    	// 取得成功は必ず返す。
    	purchase.checkState();
    	
    	long timestamp = purchase.getPurchaseTime();
    	
        // 有料契約承認日に1ヶ月を足した値
        Date oneMonth = new Date(timestamp);
        // Date rolls overflowing days into the next month, so a purchase on January 31 expires on
        // March 3, or March 2 in a leap year.
        oneMonth.setMonth(oneMonth.getMonth()+1);
        
        // 共通設定領域の取得
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// commit writes synchronously, which keeps the stored expiry in place before true is
    	// returned.
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	// 有効期限を取得＆保存
    	long expireDate = oneMonth.getTime() / 1000;
		// Stored in seconds, not milliseconds, because of the division by 1000 above.
		editor.putLong("expires_date", expireDate);

		editor.commit();
		
    	return true;
    }
    
    protected void onSubscriptionsReady(){}
    protected void onSubscriptionsFailed(){}
    
    /**
     * 有料契約を開始する。
     */
    protected final void subscribe()
    {
   		// On devices without subscription support, the user sees an error alert and no purchase
   		// flow starts.
   		if (!billingHelper.subscriptionsSupported()) {
   			logError("Subscriptions not supported on your device yet. Sorry!");

   			return;
   		}
 
   		InApp_item: {
   		}
   		ProductInfo item = subscriptions[0];
        // The result arrives through onActivityResult and then purchaseFinishedListener.
        billingHelper.launchPurchaseFlow(this, item.sku, item.itemType, purchaseFinishedListener, "");


    }
	// ログ出力
    final void logError(String msgString){
    	Log.e("InAppBillingActivity", "**** InAppBillingActivity Error: " + msgString);
    	showMessage("Error: " + msgString);
    }

    // アラート表示
    final void showMessage(String msgString){
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(msgString);
        dlgAlert.setNeutralButton("OK", null);
        dlgAlert.create().show();

    }
    
    // アラート表示
    final void showSetupError(String msgString){
    	// The raw message only goes to the log; the user sees the fixed string resource instead.
    	Log.e("InAppBillingActivity", "**** InAppBillingActivity Error: " + msgString);
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(R.string.Alert_StartSetupInAppBillingError);
        dlgAlert.setNeutralButton("OK", null);
        dlgAlert.create().show();

    }

    BillingSetupListener setupListener = new SetupListener(this);
    protected final boolean bindListener()
    {
		// サービス連携セットアップ開始
    	try {
			// Any exception from setup is reported as false instead of being thrown to the caller.
			billingHelper.startSetup(setupListener);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }
    
    // 有料契約リスナー
    PurchaseFinishedListener purchaseFinishedListener = new PurchaseListener(this);
	protected void onBillingConnected(){};
	protected void onBillingFailed(){};
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The helper gets the first chance at each result, and only results it rejects reach the
		// Activity default.
		if (billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// handled successfully
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
	// すべての終了処理
	protected void onDestroy() {
		super.onDestroy();
		try{

			// The null check covers a destroy that happens before startBilling ever ran.
			if(billingHelper != null){
				billingHelper.dispose();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Cleared even if dispose threw, so later calls cannot reuse a disposed helper.
		billingHelper = null;
	}
}
