package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * Help screen: a WebView showing bundled HTML pages by locale, a row of image buttons switching
 * pages, a header back button, and an ad banner.
 */
public class HelpActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    private ArrayList<ImageButton> navButtons;
    private AdManager adManager;

    public HelpActivity() {
        webView = null;
        navButtons = new ArrayList<ImageButton>();
        adManager = new AdManager();
    }

    /**
     * The id picks the artwork and is the action code read in onClick and updateNavButtons: 1
     * back, 2 forward, 3-5 help pages, 6 external site, 7 close. Any other id leaves the bitmaps
     * null, and bitmap2.getWidth() then throws.
     */
    private ImageButton createNavButton(int i) {
        ImageButton imagebutton = new ImageButton(this);
        imagebutton.setOnClickListener(this);
        imagebutton.setId(i);
        StateListDrawable statelistdrawable = new StateListDrawable();
        Bitmap bitmap;
        Bitmap bitmap1;
        Bitmap bitmap2;
        if (i == 1) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back_c);
        } else if (i == 2) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next_c);
        } else if (i == 3) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_start_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_start_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_start_c);
        } else if (i == 4) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa_c);
        } else if (i == 5) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_c);
        } else if (i == 6) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_site_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_site_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_site_c);
        } else if (i == 7) {
            bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_a);
            bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_b);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_c);
        } else {
            bitmap = null;
            bitmap1 = null;
            bitmap2 = null;
        }
        // StateListDrawable uses the first state that matches, so pressed (_b) must come before
        // the next entry (_a), with _c as the catch-all empty state set. Reordering would hide the
        // pressed image.
        statelistdrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bitmap1));
        statelistdrawable.addState(new int[]{android.R.attr.state_enabled}, new BitmapDrawable(bitmap2));
        statelistdrawable.addState(new int[0], new BitmapDrawable(bitmap));
        imagebutton.setBackgroundDrawable(statelistdrawable);
        // The button is sized to the raw bitmap so the artwork is not stretched.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(bitmap2.getWidth(), bitmap2.getHeight());
        layoutparams.gravity = Gravity.CENTER;
        layoutparams.weight = 0.0F;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A 2-unit margin on each side, scaled by the font-scaled density (for example 3.0 gives 6
        // px).
        layoutparams.leftMargin = (int) (2.0F * displaymetrics.scaledDensity);
        layoutparams.rightMargin = (int) (2.0F * displaymetrics.scaledDensity);
        imagebutton.setLayoutParams(layoutparams);
        return imagebutton;
    }

    private void addNavButton(ViewGroup viewGroup, int i) {
        ImageButton imagebutton = createNavButton(i);
        navButtons.add(imagebutton);
        viewGroup.addView(imagebutton);
    }

    private View createSpacer() {
        View view = new View(this);
        // Weight 1 with the buttons at weight 0 gives the spacers all free room, spreading the
        // buttons evenly.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutparams.weight = 1.0F;
        view.setLayoutParams(layoutparams);
        return view;
    }

    /**
     * Only ids 3-7 are created here. With no buttons 1 or 2 in navButtons, updateNavButtons finds
     * nothing to switch.
     */
    private void populateButtonLayouts() {
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearLayout1);
        linearlayout.addView(createSpacer());
        addNavButton(linearlayout, 3);
        linearlayout.addView(createSpacer());
        addNavButton(linearlayout, 4);
        linearlayout.addView(createSpacer());
        addNavButton(linearlayout, 5);
        linearlayout.addView(createSpacer());
        addNavButton(linearlayout, 6);
        linearlayout.addView(createSpacer());
        LinearLayout linearlayout1 = (LinearLayout) findViewById(R.id.linearLayout_header);
        addNavButton(linearlayout1, 7);
        linearlayout1.addView(createSpacer());
    }

    /**
     * Help pages are bundled assets under jp/ or en/. Each has the same file names (00.html to
     * 02.html).
     */
    private String getHelpBaseUrl() {
        if (MainActivity.isJapanese()) {
            return "file:///android_asset/jp/";
        } else {
            return "file:///android_asset/en/";
        }
    }

    /**
     * Called after every page load, so back and forward only enable when the WebView history
     * allows.
     */
    public void updateNavButtons() {
        if (webView == null) {
            return;
        }
        for (int i = 0; i < navButtons.size(); i++) {
            ImageButton imagebutton = (ImageButton) navButtons.get(i);
            if (imagebutton.getId() == 1) {
                if (webView.canGoBack()) {
                    imagebutton.setEnabled(true);
                } else {
                    imagebutton.setEnabled(false);
                }
            } else if (imagebutton.getId() == 2) {
                if (webView.canGoForward()) {
                    imagebutton.setEnabled(true);
                } else {
                    imagebutton.setEnabled(false);
                }
            }
        }

    }

    /**
     * Clicks arriving before onCreate has built the WebView are ignored.
     */
    public void onClick(View view) {
        AppUtils.logInfo(getLocalClassName() + "::onClick");
        if (webView == null) {
            return;
        }
        switch (view.getId()) {
            case 1:
                webView.goBack();
                break;

            case 2:
                webView.goForward();
                break;

            case 3:
                webView.loadUrl(getHelpBaseUrl() + "00.html");
                break;

            case 4:
                webView.loadUrl(getHelpBaseUrl() + "01.html");
                break;

            case 5:
                webView.loadUrl(getHelpBaseUrl() + "02.html");
                break;

            case 6:
                Uri uri;
                if (MainActivity.isJapanese()) {
                    uri = Uri.parse("https://apps.example/sp/app/listF/?from=shogiminna&lang=ja");
                } else {
                    uri = Uri.parse("https://apps.example/sp/app/listF/?from=shogiminna&lang=en");
                }
                // Opened in an external app by ACTION_VIEW, not in the help WebView.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            case 7:
                finish();
                break;
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    protected void onCreate(Bundle bundle) {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(R.string.Menu_Help);
        setContentView(R.layout.help);
        // Must follow setContentView, as it looks up views from the inflated layout.
        populateButtonLayouts();
        FrameLayout framelayout = (FrameLayout) findViewById(R.id.frameLayout1);
        webView = new WebView(this);
        webView.setWebViewClient(new HelpWebViewClient());
        framelayout.addView(webView);
        webView.loadUrl(getHelpBaseUrl() + "00.html");
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearLayout_admob);
        // The banner container's height is fixed before the ad loads, so the layout does not shift
        // when the banner shows.
        linearlayout.getLayoutParams().height = AdManager.getBannerHeightPx(this);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adManager.showBanner(this, linearlayout);
    }

    protected void onDestroy() {
        AppUtils.logInfo(getLocalClassName() + "::onDestroy");
        super.onDestroy();
    }

    /**
     * The banner is released on pause and reloaded on resume, so it only runs while the screen is
     * visible.
     */
    protected void onPause() {
        AppUtils.logInfo(getLocalClassName() + "::onPause");
        adManager.releaseBanner();
        super.onPause();
    }

    protected void onRestart() {
        AppUtils.logInfo(getLocalClassName() + "::onRestart");
        super.onRestart();
    }

    protected void onResume() {
        AppUtils.logInfo(getLocalClassName() + "::onResume");
        super.onResume();
        adManager.loadBanner();
    }

    protected void onStart() {
        AppUtils.logInfo(getLocalClassName() + "::onStart");
        super.onStart();
    }

    protected void onStop() {
        AppUtils.logInfo(getLocalClassName() + "::onStop");
        super.onStop();
    }

    private class HelpWebViewClient extends WebViewClient {
        public void onPageFinished(WebView webview, String s) {
            AppUtils.logInfo(toString() + "::onPageFinished");
            super.onPageFinished(webview, s);
            updateNavButtons();
        }

        /**
         * The checks are substring matches anywhere in the URL, so any link whose text has
         * "mailto" or "tel" leaves the WebView. Returning true stops the WebView loading the link
         * itself.
         */
        public boolean shouldOverrideUrlLoading(WebView webview, String s) {
            if (s.contains("mailto")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(s));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { // no app takes the link
                    AppUtils.logError(e.toString());
                }
                return true;
            }
            if (s.contains("tel")) {
                Intent intent1 = new Intent();
                intent1.setAction(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse(s));
                try {
                    startActivity(intent1);
                } catch (ActivityNotFoundException e) { // no app takes the link
                    AppUtils.logError(e.toString());
                }
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webview, s);
            }
        }

    }

}
