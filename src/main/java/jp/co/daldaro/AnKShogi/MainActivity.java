/*
 * Runs the title screen. It loads and saves display and game settings in the default
 * SharedPreferences, installs a crash handler that appends stack traces to a log file on external
 * storage, and builds the TitleView and banner ad. It also routes between the new-game, file-open,
 * game, settings, help and store screens by request code in onActivityResult. Server play goes
 * through billing: once onSetupComplete sets started, refresh queries the inventory, and the
 * inventory callbacks feed a synthetic result with request code 1001 back into onActivityResult.
 * The static pendingRequestCode names the awaited request (1001 inventory, 1002 store), and only a
 * matching result while started counts as an authorization outcome.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogi.Game.GameView;
import jp.co.daldaro.AnKShogiLite.R;

public class MainActivity extends BillingActivity {
    /** デバッグ用ログファイル */
    static private File logFile;
    /** 広告表示・非表示、広告動画視聴 */
    private AdManager adManager = new AdManager();
    /**
     * Set true in onResume and cleared in onPause or by the delayed runnable, so the banner loads
     * only if the activity is still resumed 500 ms later, and at most once per resume.
     */
    private boolean resumed = false;
    /** 課金状態の確認中に表示 */
    private AlertDialog checkingDialog = null;
    /** チェック完了したか */
    public boolean started = false;
    /**
     * Set up in onCreate through initInterstitial and asked to show an ad by refreshGameView.
     */
    private AdManager.InterstitialAdManager interstitialAdManager = new AdManager.InterstitialAdManager();
    /**
     * Created during construction on the activity's thread and used only to post the delayed
     * banner load in onResume.
     */
    private Handler handler = new Handler();
    /**
     * 表示設定
     * */
    public static class DisplaySettings {
        /**
         * These initial values are the defaults, because loadDisplaySettings passes each current
         * field as the fallback for a missing key.
         */
        public boolean autoZoom = false;
        public boolean dispColRow = true;
        public boolean dispGuideMark = true;
        public boolean dispLastMark = true;
        public boolean dispTebanMark = true;
        public boolean dispOteAlert = true;
        public boolean soundYomiage = false;
        public boolean soundSE = true;
        public boolean sasiteVibrate = false;
        /**
         * Starts at 0 and is switched to 8 by the constructor when the default locale's language
         * is not Japanese.
         */
        public int banType = 0;
        public long playSpeed = 1000L;
        public boolean twoFingerTapZoom = true;
        public boolean isReview = false;
        public int reviewShowCount = 0;
        public int reviewTaikyokuCount = 0;

        /**
         * The locale is checked once, at construction time, so an instance keeps the banType
         * chosen for the language active then.
         */
        public DisplaySettings() {
            if(!isJapanese()) {
                banType = 8;
            }
        }
    };

    /**
     * ゲーム設定
     * @note SharedPreferences に保存するもの
     */
    public static class GameSettings {
        public int vsType = 0;
        public int comLevel = 1;
        public int teban = 0;
        public int komaochi = 0;
        /**
         * An empty string rather than null, so a missing "fileName" key also loads as empty.
         */
        public String fileName = new String();
        public int gameMode = 0;
        public int vsTypeServer = 0;
        public int comLevelLv300 = 30;
        public int comLevel4dan = 0;
        public int comType4dan = 0;
        @Override
        public String toString() {
            // Produces one line of every field, suitable for debug logging.
            return "vsType=" + vsType + " comLevel=" + comLevel + " teban=" + teban + " komaochi=" + komaochi + " fileName=" + fileName 
                    + " gameMode=" + gameMode
                    + " vsTypeServer=" + vsTypeServer
                    + " comLevelLv300=" + comLevelLv300
                    + " comLevel4dan=" + comLevel4dan
                    + " comType4dan=" + comType4dan;
        }
    }
    /**
     * 表示設定の読み込み
     */
    public static void loadDisplaySettings(Context c, DisplaySettings settings) {
        // Each key falls back to the value already in settings, so a freshly constructed instance
        // yields its defaults for any key never saved.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        settings.autoZoom = pref.getBoolean("autoZoom", settings.autoZoom);
        settings.dispColRow = pref.getBoolean("dispColRow", settings.dispColRow);
        settings.dispGuideMark = pref.getBoolean("dispGuideMark", settings.dispGuideMark);
        settings.dispLastMark = pref.getBoolean("dispLastMark", settings.dispLastMark);
        settings.dispTebanMark = pref.getBoolean("dispTebanMark", settings.dispTebanMark);
        settings.dispOteAlert = pref.getBoolean("dispOteAlert", settings.dispOteAlert);
        settings.soundYomiage = pref.getBoolean("soundYomiage", settings.soundYomiage);
        settings.soundSE = pref.getBoolean("soundSE", settings.soundSE);
        settings.sasiteVibrate = pref.getBoolean("sasiteVibrate", settings.sasiteVibrate);
        settings.banType = pref.getInt("banType", settings.banType);
        settings.playSpeed = pref.getLong("playSpeed", settings.playSpeed);
        settings.twoFingerTapZoom = pref.getBoolean("twoFingerTapZoom", settings.twoFingerTapZoom);
        settings.isReview = pref.getBoolean("isReview", settings.isReview);
        settings.reviewShowCount = pref.getInt("reviewShowCount", settings.reviewShowCount);
        settings.reviewTaikyokuCount = pref.getInt("reviewTaikyokuCount", settings.reviewTaikyokuCount);
    }
    /**
     * ゲーム設定の読み込み
     */
    public static void loadGameSettings(Context c, GameSettings settings) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        settings.vsType = pref.getInt("vsType", settings.vsType);
        settings.comLevel = pref.getInt("comLevel", settings.comLevel);
        // Clamps only the upper end: a stored 72 becomes 50, while any value below 50, including
        // negatives, is kept as is.
        if(settings.comLevel >= 50) {
            settings.comLevel = 50;
        }
        settings.teban = pref.getInt("teban", settings.teban);
        settings.komaochi = pref.getInt("komaochi", settings.komaochi);
        settings.fileName = pref.getString("fileName", settings.fileName);
        settings.gameMode = pref.getInt("gameMode", settings.gameMode);
        settings.vsTypeServer = pref.getInt("vsTypeServer", settings.vsTypeServer);
        settings.comLevelLv300 = pref.getInt("comLevelLv300", settings.comLevelLv300);
        settings.comLevel4dan = pref.getInt("comLevel4dan", settings.comLevel4dan);
        settings.comType4dan = pref.getInt("comType4dan", settings.comType4dan);
    }

    /**
     * 表示設定の保存
     * @note 起動時にデフォルトの設定を保存するため呼び出す 
     */
    public static void saveDisplaySettings(Context c, DisplaySettings settings) {
        // Writes every display field, including the review counters, so a partial instance
        // overwrites all stored values.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("autoZoom", settings.autoZoom);
        editor.putBoolean("dispColRow", settings.dispColRow);
        editor.putBoolean("dispGuideMark", settings.dispGuideMark);
        editor.putBoolean("dispLastMark", settings.dispLastMark);
        editor.putBoolean("dispTebanMark", settings.dispTebanMark);
        editor.putBoolean("dispOteAlert", settings.dispOteAlert);
        editor.putBoolean("soundYomiage", settings.soundYomiage);
        editor.putBoolean("soundSE", settings.soundSE);
        editor.putBoolean("sasiteVibrate", settings.sasiteVibrate);
        editor.putInt("banType", settings.banType);
        editor.putLong("playSpeed", settings.playSpeed);
        editor.putBoolean("twoFingerTapZoom", settings.twoFingerTapZoom);
        editor.putBoolean("isReview", settings.isReview);
        editor.putInt("reviewShowCount", settings.reviewShowCount);
        editor.putInt("reviewTaikyokuCount", settings.reviewTaikyokuCount);
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }
    /**
     * ゲーム設定の保存
     */
    public static void saveGameSettings(Context c, GameSettings settings) {
        // Counterpart of loadGameSettings using the same keys; comLevel is stored unclamped and
        // only clamped on load.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("vsType", settings.vsType);
        editor.putInt("comLevel", settings.comLevel);
        editor.putInt("teban", settings.teban);
        editor.putInt("komaochi", settings.komaochi);
        editor.putString("fileName", settings.fileName);
        editor.putInt("gameMode", settings.gameMode);
        editor.putInt("vsTypeServer", settings.vsTypeServer);
        editor.putInt("comLevelLv300", settings.comLevelLv300);
        editor.putInt("comLevel4dan", settings.comLevel4dan);
        editor.putInt("comType4dan", settings.comType4dan);
        editor.commit();
    }
    
    /**
     * ロケールチェック
     * @param lang 言語を指定（"en"など）
     */
    public static boolean isLanguage(String lang) {
        // Compares the language of the JVM default locale case-insensitively, so "JA" and "ja"
        // both match a Japanese locale.
        Locale l = Locale.getDefault();
        AppUtils.logDebug("lang = " + l.getLanguage());
        return (l.getLanguage().equalsIgnoreCase(lang));       
    }
    private void initInterstitial() {
        interstitialAdManager.setupInterstitial(this);
    }
    /**
     * 言語チェック
     */
    public static boolean isJapanese() {
        return isLanguage("ja");
    }
    @Override
    protected void onSetupComplete() {
        // Marks billing as ready, which lets onActivityResult treat a matching pending request as
        // an authorization result, then starts the inventory check.
        started = true;
        refresh();
    }
    @Override
    protected void onSetupFailed() {
        // Leaving started false makes later results with codes 1001 or 1002 fall into the ordinary
        // routing switch.
        started = false;
    }
    public void refresh() {
        // Updates the application data before querying the inventory through showCheckingDialog.
        APPDATA data = (APPDATA)getApplication();
        data.update();
        showCheckingDialog();
    }
    public void startNewGame(int mode) {
        Intent intent = new Intent(this, NewGameActivity.class);
        intent.putExtra("mode", mode);
        // Request code 1 is handled in onActivityResult, which opens the game screen only on
        // RESULT_OK.
        startActivityForResult(intent, 1);
    }
    public void startFileOpen(int mode) {
        Intent intent = new Intent(this, FileOpenActivity.class);
        intent.putExtra("mode", mode);
        // Request code 3 is handled in onActivityResult, which reopens the game with the chosen
        // file on RESULT_OK.
        startActivityForResult(intent, 3);
    }
    public void startServerGame() {
        // Opens no screen directly; the flow continues only if billing setup reaches
        // onSetupComplete.
        initBilling();
    }
    public void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        // Request code 10 has no case of its own and goes to the superclass handler.
        startActivityForResult(intent, 10);
    }
    public void refreshGameView() {
        // When no interstitial is shown, title input is re-enabled at once; when one is shown,
        // input is left unchanged.
        boolean adShown = interstitialAdManager.showInterstitial();
        if(adShown) {
            // 広告表示中の場合
           
        } else {
            // 1001 here is the view id given to the TitleView in onCreate, not the request code of
            // the same value.
            TitleView titleView = (TitleView)findViewById(1001);
            if(titleView != null) {
                titleView.inputEnabled = true;
            }
        }
    }
    public void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        // Request code 7 has no case of its own and goes to the superclass handler.
        startActivityForResult(intent, 7);
    }
    @Override
    protected void onInventoryReady(com.example.android.trivialdrivesample.util.b_2 inventory) {
        // The checking dialog cannot be cancelled by the user, so this callback is what removes
        // it.
        if(checkingDialog != null) {
            checkingDialog.dismiss();
            checkingDialog = null;
        }
        // With a subscription, a RESULT_OK is injected under 1001, which matches the pending code
        // set in showCheckingDialog. Without one, openStore replaces the pending code with 1002,
        // so the authorization result comes from the Store screen.
        if(hasSubscription) {
            onInventoryChecked(inventory);
            onActivityResult(1001, Activity.RESULT_OK, null);
        } else {
            openStore();
        }
    }
    @Override
    protected void onBillingFailed() {
        if(checkingDialog != null) {
            checkingDialog.dismiss();
            checkingDialog = null;
        }
        // The outcome follows hasSubscription, so a billing failure still authorizes a user
        // already known to subscribe.
        onActivityResult(1001, (hasSubscription) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }
    /**
     * Static, so the awaited request survives across activity instances; 0 means none is awaited.
     */
    static int pendingRequestCode = 0;
    void showCheckingDialog() {
        // Set before queryInventory so that an immediate callback or the failure branch below is
        // recognized as the awaited result.
        pendingRequestCode = 1001;
        boolean ret = queryInventory();
        // When the query cannot start, a cancelled result is delivered at once and no dialog
        // appears.
        if(ret == false) {
            onActivityResult(1001, Activity.RESULT_CANCELED, null);
        } else {
            // The null check keeps repeated refreshes from stacking dialogs.
            if (checkingDialog == null) {
                // 「確認しています…」
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.Alert_Checking);
                builder.setCancelable(false);
                checkingDialog = builder.create();
                checkingDialog.show();
            }
        }
    }
    void openStore() {
        // The store's own result then arrives under 1002 and is treated as the authorization
        // outcome.
        pendingRequestCode = 1002;
        Intent intent = new Intent(this, Store.class);
        startActivityForResult(intent, pendingRequestCode);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logInfo(this.getLocalClassName() + "::onActivityResult");
        // Every result re-enables title input, whichever branch handles it.
        TitleView v = (TitleView)findViewById(1001);
        if(v != null) {
            v.inputEnabled = true;
        }
        // Resetting the pending code to 0 makes a second result with the same code go to the
        // routing switch instead.
        if(started && (requestCode == pendingRequestCode)) {
            pendingRequestCode = 0;
            AppUtils.logDebug("onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
            if(requestCode == 1001
                    || requestCode == 1002) {
                APPDATA appdata = (APPDATA)getApplication();
                // RESULT_OK maps to true and anything else to false; showDialog(1) runs only when
                // getAuthResult reports 1.
                appdata.setAuthResult((resultCode == Activity.RESULT_OK) ? true : false);
                if(appdata.getAuthResult() == 1) {
                    showDialog(1);
                }
            }
        } else {
            // Results not consumed as authorization are routed by the code of the screen that
            // finished.
            switch(requestCode) {
                case 1:
                    if(resultCode == Activity.RESULT_OK) {
                        AppUtils.logDebug("SHOW_NEWGAME, RESULT_OK");
                        // The game starts without a startType extra after the new-game screen
                        // accepts; its own end comes back as request code 2.
                        startActivityForResult(new Intent(this, GameActivity.class), 2);
                    }
                    break;
                case 2:
                    switch(resultCode) {
                        // Expects a non-null data Intent carrying a fileName extra; the file is
                        // reopened with startType 2.
                        case 3:
                            AppUtils.logDebug("SHOW_GAME, RESULT_FILEOPEN");
                            String fileName = data.getStringExtra("fileName");
                            AppUtils.logDebug("fileName = " + fileName);
                            Intent intent = new Intent(this, GameActivity.class);
                            intent.putExtra("startType", 2);
                            intent.putExtra("fileName", fileName);
                            startActivityForResult(intent, 2);
                            break;
                        case 2:
                            AppUtils.logDebug("SHOW_GAME, RESULT_NEWGAME");
                            // Restarts the game screen under request code 2, so consecutive games
                            // keep returning here.
                            startActivityForResult(new Intent(this, GameActivity.class), 2);
                            break;
                        // Any other game result, such as back or cancel, shows ad setting 3 and does
                        // not start a new activity.
                        default:
                            APPDATA appdata = APPDATA.getApp(this);
                            appdata.showAd(3, this);
                            break;
                    }
                    break;
                case 3:
                    // Same file-open path as game result 3, reached from the file chooser instead
                    // of from a running game.
                    if(resultCode == Activity.RESULT_OK) {
                        AppUtils.logDebug("SHOW_FILEOPEN, RESULT_OK");
                        String fileName = data.getStringExtra("fileName");
                        AppUtils.logDebug("fileName = " + fileName);
                        Intent intent = new Intent(this, GameActivity.class);
                        intent.putExtra("startType", 2);
                        intent.putExtra("fileName", fileName);
                        startActivityForResult(intent, 2);
                    }
                    break;
                default:
                    // Covers help (10), settings (7) and unmatched billing codes.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {    
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate (Bundle savedInstanceState) {
        AppUtils.logInfo(this.getLocalClassName() + "::onCreate");
        // The log goes under the external storage root in a folder named after the package, in
        // bug.txt.
        String logPath = Environment.getExternalStorageDirectory().getPath()
        + File.separator + getPackageName() + File.separator + "bug.txt";
        logFile = new File(logPath);
        AppUtils.logDebug(logPath);
        
        // Replaces the default handler for all threads, so any uncaught exception is logged and
        // ends the whole process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            /**
             * ログファイル保存(ここから)
             */
            private void writeCrashLog(Throwable ex) throws FileNotFoundException {
                StackTraceElement[] stackTrace = ex.getStackTrace();
                // Creates the missing parent folders first, since FileOutputStream does not create
                // directories.
                File dir = logFile.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Append mode keeps earlier crashes in the same file.
                PrintWriter printWriter = new PrintWriter(new FileOutputStream(logFile,true));
                // パッケージ情報取得
                String versionStr = new String();
                final String appName = getPackageName();
                try {
                    // If the package lookup fails, the header line simply has an empty version.
                    PackageInfo appInfo = getPackageManager().getPackageInfo(appName,PackageManager.GET_META_DATA);
                    versionStr = versionStr + appInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    AppUtils.logError("package can not be found");
                }
                printWriter.println("##### " + new Date().toString() + " (" + versionStr + "(200414_1)) #################");
                printWriter.println(ex.toString());
                printWriter.println("##### Stack Trace #################");
                //StackTrace 書き込み
                for (StackTraceElement stack : stackTrace) {
                    printWriter.println(stack.toString());
                }
                printWriter.println("###################################");
                printWriter.close();
            }
            /**
             * ログファイル保存(ここまで)
             */
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Logging through AppUtils first keeps a record even when writing the file fails.
                AppUtils.logError(ex.toString());
                StackTraceElement[] stackTrace = ex.getStackTrace();
                AppUtils.logError("##### Stack Trace #################");
                for (int i = 0; i < stackTrace.length; i++) {
                    AppUtils.logError(stackTrace[i].toString());
                }
                AppUtils.logError("###################################");
                try {
                    writeCrashLog(ex);
                } catch (FileNotFoundException e) {
                    AppUtils.logError(e.toString());
                    e.printStackTrace();
                }
                // Killing the process stops execution from continuing after the crash.
                Process.killProcess(Process.myPid());
            }
        });

        // Called only to initialize analytics; the returned instance is not kept.
        FirebaseAnalytics.getInstance(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppUtils.logDebug("dencity = " + metrics.density);
        AppUtils.logDebug("densityDpi = " + metrics.densityDpi);
        AppUtils.logDebug("scaledDensity = " + metrics.scaledDensity);
        AppUtils.logDebug("widthPixels = " + metrics.widthPixels);
        AppUtils.logDebug("heightPixels = " + metrics.heightPixels);
        AppUtils.logDebug("xdpi = " + metrics.xdpi);
        AppUtils.logDebug("ydpi = " + metrics.ydpi);
        
        if(MainActivity.isJapanese()) {
            AppUtils.logDebug("Japanese");
        }
        // Loading before saving keeps values the user already stored instead of overwriting them
        // with defaults.
        DisplaySettings ds = new DisplaySettings();
        loadDisplaySettings(this, ds);
        saveDisplaySettings(this, ds);
        super.onCreate(savedInstanceState);

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.main);

        FrameLayout framelayout = (FrameLayout)findViewById(R.id.frameLayout1);

        TitleView titleView = new TitleView(this);
        titleView.init();
        // Every findViewById(1001) lookup in this class depends on this id.
        titleView.setId(1001);
        framelayout.addView(titleView);


        LinearLayout adLayout = (LinearLayout)findViewById(R.id.linearLayout_admob);
        // The banner height is fixed before showBanner fills the layout.
        adLayout.getLayoutParams().height = AdManager.getBannerHeightPx(this);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        // The banner is released in onPause and reloaded after a delay in onResume.
        adManager.showBanner(this, adLayout);
        
        initInterstitial();
        
        // An autosave resumes the game at once with startType 1, under request code 2, so leaving
        // it routes through the game case.
        if(GameView.hasAutosave(this)) {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("startType", 1);
            startActivityForResult(intent, 2);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        AppUtils.logInfo(this.getLocalClassName() + "::onCreateDialog");
        Dialog dialog = null;
        switch(id) {
            case 0:
            // Ids 0 and 1 share one MenuDialog; its contents are built for the specific id in
            // onPrepareDialog.
            case 1:
                dialog = new MenuDialog(this);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppUtils.logInfo(this.toString() + "::onDismiss");
                        AppUtils.logDebug(dialog.toString());
                        // The id chosen in the menu is handed to the TitleView when the dialog
                        // closes.
                        MenuDialog menuDialog = (MenuDialog)dialog;
                        int id = menuDialog.getSelectedId();
                        AppUtils.logDebug("id = " + id);
                        TitleView v = (TitleView)findViewById(1001);
                        if(v != null) {
                            v.dismissMenu(id);
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Any other id returns null, so no dialog is shown.
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
      return true;
    }
    @Override
    protected void onDestroy() {
        AppUtils.logInfo(this.getLocalClassName() + "::onDestroy");
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch(item.getItemId()) {
            case R.id.menuitem_setting:
                openSettings();
                ret = true;
                break;
            case R.id.menuitem_help:
                openHelp();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    @Override
    protected void onPause() {
        AppUtils.logInfo(this.getLocalClassName() + "::onPause");
        APPDATA appdata = (APPDATA)getApplication();
        // Application data is updated each time the screen is left.
        appdata.update();
        resumed = false;
        // Released here to match the delayed load in onResume.
        adManager.releaseBanner();
        super.onPause();
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AppUtils.logInfo(this.getLocalClassName() + "::onPrepareDialog");
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // buildMenu runs every time the dialog is shown, so menu contents reflect the current
            // state rather than the state at creation.
            case 0:     ((MenuDialog)dialog).buildMenu(0, this);
                        break;
            case 1:     ((MenuDialog)dialog).buildMenu(1, this);
                        break;
            default:
                break;
        }
    }
    @Override
    protected void onRestart() {
        AppUtils.logInfo(this.getLocalClassName() + "::onRestart");
        super.onRestart();
    }
    @Override
    protected void onResume() {
        AppUtils.logInfo(this.getLocalClassName() + "::onResume");
        super.onResume();
        // Re-enables title input that may have been disabled while another screen or an ad was
        // opening.
        TitleView v = (TitleView)findViewById(1001);
        if(v != null) {
            v.inputEnabled = true;
        }
        resumed = true;
        // The 500 ms delay defers the banner load; a pause before then cancels it through the
        // resumed flag.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(resumed) {
                    resumed = false;
                    adManager.loadBanner();
                }
            }
        }, 500L);
    }
    @Override
    protected void onStart() {
        AppUtils.logInfo(this.getLocalClassName() + "::onStart");
        super.onStart();
    }
    @Override
    protected void onStop() {
        AppUtils.logInfo(this.getLocalClassName() + "::onStop");
        super.onStop();
    }
    
}
