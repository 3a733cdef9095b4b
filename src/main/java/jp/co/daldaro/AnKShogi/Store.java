/*
 * Enables Buy only after BillingActivity reports setup through onSetupComplete, and a tap then
 * starts purchase 0. The result is preset to RESULT_CANCELED, so leaving any other way reports no
 * purchase. onPurchaseComplete replaces it with RESULT_OK and closes the screen.
 */
package jp.co.daldaro.AnKShogi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * Subscription screen that MainActivity opens (request 1002) when no subscription is owned:
 * RESULT_OK once bought, RESULT_CANCELED on Back.
 */
public class Store extends BillingActivity {
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");
        super.onCreate(savedInstanceState);
        setTitle(R.string.Title_Online);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(R.string.Store_Message);
        root.addView(message);
        buyButton = new Button(this);
        buyButton.setText(R.string.Buy);
        // Enabled once billing is set up (onSetupComplete).
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPurchase(0);
            }
        });
        root.addView(buyButton);
        setContentView(root);
        setResult(RESULT_CANCELED);
        // buyButton must exist before initBilling, because onSetupComplete enables it.
        initBilling();
    }

    @Override
    protected void onSetupComplete() {
        buyButton.setEnabled(true);
    }

    @Override
    protected void onPurchaseComplete() {
        setResult(RESULT_OK);
        finish();
    }
}
