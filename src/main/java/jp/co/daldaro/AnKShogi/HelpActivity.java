/*
 * A portrait, full-screen help screen that shows local HTML pages in a WebView and adds a row of
 * image buttons built in code. The asset folder is jp or en, depending on MainActivity.isJapanese.
 * Each button's view id doubles as its action code, so onClick switches on the id. Buttons are
 * separated by weighted spacers to spread them out. HelpWebViewClient calls updateNavButtons after
 * every page load and hands mailto and tel links to other apps. A banner is shown through
 * AdManager in onCreate, released in onPause and loaded again in onResume.
 */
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

public class HelpActivity extends Activity implements View.OnClickListener {
    /**
     * Null until onCreate builds it, so onClick and updateNavButtons return early while it is
     * absent.
     */
    private WebView webView;
    /**
     * Every button added through addNavButton lands here, and updateNavButtons scans this list
     * rather than the layouts.
     */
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
     * null, and normalBitmap.getWidth() then throws.
     */
    private ImageButton createNavButton(int id) {
        ImageButton button = new ImageButton(this);
        button.setOnClickListener(this);
        button.setId(id);
        StateListDrawable stateDrawable = new StateListDrawable();
        Bitmap disabledBitmap;
        Bitmap pressedBitmap;
        Bitmap normalBitmap;
        if (id == 1) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_back_c);
        } else if (id == 2) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_next_c);
        } else if (id == 3) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_start_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_start_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_start_c);
        } else if (id == 4) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_sousa_c);
        } else if (id == 5) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_rule_c);
        } else if (id == 6) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_site_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_site_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_help_site_c);
        } else if (id == 7) {
            normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_a);
            pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_b);
            disabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_c);
        } else {
            disabledBitmap = null;
            pressedBitmap = null;
            normalBitmap = null;
        }
        // A StateListDrawable uses the first state set that matches, so pressed is checked before
        // enabled, and the empty set catches the rest, which is the disabled state.
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(pressedBitmap));
        stateDrawable.addState(new int[]{android.R.attr.state_enabled}, new BitmapDrawable(normalBitmap));
        stateDrawable.addState(new int[0], new BitmapDrawable(disabledBitmap));
        button.setBackgroundDrawable(stateDrawable);
        // The button is sized to the raw bitmap so the artwork is not stretched.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(normalBitmap.getWidth(), normalBitmap.getHeight());
        // Weight 0 keeps the button at its bitmap size while the spacers take up the extra room.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 0.0F;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The margins scale with display density: a scaledDensity of 3.0 gives 6 pixels on each
        // side.
        layoutParams.leftMargin = (int) (2.0F * displayMetrics.scaledDensity);
        layoutParams.rightMargin = (int) (2.0F * displayMetrics.scaledDensity);
        button.setLayoutParams(layoutParams);
        return button;
    }

    private void addNavButton(ViewGroup viewGroup, int id) {
        ImageButton button = createNavButton(id);
        navButtons.add(button);
        viewGroup.addView(button);
    }

    private View createSpacer() {
        View spacer = new View(this);
        // Weight 1 with the buttons at weight 0 gives the spacers all free room, spreading the
        // buttons evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0F;
        spacer.setLayoutParams(layoutParams);
        return spacer;
    }

    private void populateButtonLayouts() {
        // Must run after setContentView, since both bars are found by id in the inflated layout.
        LinearLayout pageBar = (LinearLayout) findViewById(R.id.linearLayout1);
        // The page bar alternates five spacers with buttons 3 to 6, so the four buttons sit evenly
        // spaced with equal gaps at the ends.
        pageBar.addView(createSpacer());
        addNavButton(pageBar, 3);
        pageBar.addView(createSpacer());
        addNavButton(pageBar, 4);
        pageBar.addView(createSpacer());
        addNavButton(pageBar, 5);
        pageBar.addView(createSpacer());
        addNavButton(pageBar, 6);
        pageBar.addView(createSpacer());
        LinearLayout header = (LinearLayout) findViewById(R.id.linearLayout_header);
        // In the header, a single trailing spacer pushes the close button to the leading edge.
        addNavButton(header, 7);
        header.addView(createSpacer());
    }

    private String getHelpBaseUrl() {
        if (MainActivity.isJapanese()) {
            return "file:///android_asset/jp/";
        } else {
            return "file:///android_asset/en/";
        }
    }

    /**
     * Only buttons with ids 1 and 2 in navButtons are touched, and their enabled flag switches
     * them between the normal and disabled artwork.
     */
    public void updateNavButtons() {
        if (webView == null) {
            return;
        }
        for (int i = 0; i < navButtons.size(); i++) {
            ImageButton button = navButtons.get(i);
            if (button.getId() == 1) {
                if (webView.canGoBack()) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            } else if (button.getId() == 2) {
                if (webView.canGoForward()) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        }

    }

    /**
     * Page buttons load a fixed file from the language folder; back and forward use the WebView
     * history, so updateNavButtons reflects the change after the load finishes.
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
                // The external site opens in whatever app handles ACTION_VIEW for the URI, with
                // the lang query value following the device language.
                Uri uri;
                if (MainActivity.isJapanese()) {
                    uri = Uri.parse("https://apps.example/sp/app/listF/?from=shogiminna&lang=ja");
                } else {
                    uri = Uri.parse("https://apps.example/sp/app/listF/?from=shogiminna&lang=en");
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            case 7:
                // Closing only finishes this activity, returning to whichever screen started it.
                finish();
                break;
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(R.string.Menu_Help);
        setContentView(R.layout.help);
        populateButtonLayouts();
        FrameLayout webFrame = (FrameLayout) findViewById(R.id.frameLayout1);
        webView = new WebView(this);
        // The client is set before the first loadUrl, so even the first page triggers
        // onPageFinished and updateNavButtons.
        webView.setWebViewClient(new HelpWebViewClient());
        webFrame.addView(webView);
        webView.loadUrl(getHelpBaseUrl() + "00.html");
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayout_admob);
        // The banner container's height is fixed from AdManager before the ad is initialized and
        // shown in it.
        adLayout.getLayoutParams().height = AdManager.getBannerHeightPx(this);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        adManager.showBanner(this, adLayout);
    }

    protected void onDestroy() {
        AppUtils.logInfo(getLocalClassName() + "::onDestroy");
        super.onDestroy();
    }

    protected void onPause() {
        AppUtils.logInfo(getLocalClassName() + "::onPause");
        // releaseBanner in onPause pairs with loadBanner in onResume.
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

    /**
     * An inner class, so it can call updateNavButtons and startActivity on the enclosing activity.
     */
    private class HelpWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            AppUtils.logInfo(toString() + "::onPageFinished");
            super.onPageFinished(view, url);
            updateNavButtons();
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The test is a substring match anywhere in the URL, and mailto is checked first, so
            // such a URL goes to ACTION_SENDTO.
            if (url.contains("mailto")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { // no app takes the link
                    AppUtils.logError(e.toString());
                }
                // Returning true stops the WebView from loading the URL itself, even if starting
                // the activity failed.
                return true;
            }
            // Any other URL containing tel anywhere is handed to ACTION_VIEW.
            if (url.contains("tel")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) { // no app takes the link
                    AppUtils.logError(e.toString());
                }
                return true;
            } else {
                // Everything else falls back to the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

    }

}
