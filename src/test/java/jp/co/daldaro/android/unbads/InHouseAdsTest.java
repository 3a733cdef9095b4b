/*
 * Robolectric tests of the in-house ad popups. Each test first resets the UnbAds singleton and
 * reruns APPDATA.onCreate. It then supplies settings as a written master.json or through a local
 * AdSettingsServer. Next it drives MainActivity, GameActivity or a bare Activity until one of the
 * three popup activities starts. Results are checked through views, started intents, the delegate
 * callbacks collected in calls, and Log messages. The helpers open popups with window focus, read
 * the labels of visible slots, and poll the main looper until background loading ends.
 */
package jp.co.daldaro.android.unbads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdSettingsServer;
import jp.co.daldaro.AnKShogi.APPDATA;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.TitleView;
import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogi.Game.GlHost;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** In-house ads: more apps, the popups after a game, the settings download. */
@RunWith(RobolectricTestRunner.class)
public class InHouseAdsTest {
    /** Setting 1 is Multi by typesel, 2 Single (Ads once it is installed), 3 Ads, 4 an unknown type; no skips. */
    static final String SETTINGS = "{'version':2,'skip':0,'settings':[{},{'unb':100,'type':2,'typesel':{'multi':100}},"
            + "{'unb':100,'ads':1,'type':2},{'ads':100},{'unb':100,'ads':1,'type':9}],'multi':[{'icon':'http://ads.example/go.png','scheme':'c.go',"
            + "'store':'market://go','name':'Go','new':'TODAY'},{'name':'Old','new':'2000-01-01'}],"
            + "'single':[{'icon':'http://ads.example/go.png','scheme':'c.go','store':'market://go'}]}";

    /**
     * Saved so reset can put the process-wide handler back after each test.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Saved because one test points http.proxyPort at its local server; reset restores it.
     */
    final String proxyPort = System.getProperty("http.proxyPort");
    final APPDATA app = (APPDATA) RuntimeEnvironment.getApplication();
    /**
     * Every delegate callback is appended in order, so tests compare the whole sequence at once.
     */
    final List<Object> calls = new ArrayList<>();
    final UnbAds.DelegateCallback delegate = new UnbAds.DelegateCallback() {
        public void onDelegateType(Activity activity, UnbAds.DelegateType type) { calls.add(type); }
        public void onDelegateWhich(Activity activity, UnbAds.DelegateWhich which) { calls.add(which); }
    };
    HttpServer server;

    /** The singleton outlives the app between tests: start each test as the app starts. */
    @Before
    public void startAds() throws Exception {
        // Clearing the static field makes getInstance build a fresh instance; onCreate then starts
        // loading, and await waits until it is no longer in progress.
        UnbAds.unbAds = null;
        app.onCreate();
        await(() -> !UnbAds.getInstance().isInProgress());
    }

    @After
    public void reset() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        System.setProperty("http.proxyPort", proxyPort);
        // Stops at once, with no grace period for open exchanges.
        if (server != null) server.stop(0);
        UnbAds.unbAds = null;
    }

    @Test
    public void moreAppsListsBundledAppsAndCloseGivesTitleBack() throws Exception {
        Files.writeString(Paths.get(AdCacheLoader.masterPath("master.json")), ""); // unreadable: the bundle serves
        // Run again because the @Before pass had already loaded before the empty master.json
        // existed.
        startAds();
        ActivityController<MainActivity> controller = buildActivity(MainActivity.class).setup();
        TitleView title = (TitleView) controller.get().findViewById(1001);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap on the title view.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 590, 900, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 590, 900, 0));
        Intent[] started = new Intent[1];
        // The start may come from posted work, so the next started intent is polled until it
        // appears.
        await(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        // The title is paused while the popup is up; its input stays disabled until the resume
        // below.
        controller.pause();
        UnbAdsMultiActivity popup = open(UnbAdsMultiActivity.class, started[0]);
        // Sorted because only which apps are listed is checked, not their slot order.
        assertEquals(List.of("Kifu Viewer", "Reversi", "Shogi School", "Tsume Shogi"), labels(popup).stream().sorted().toList());

        ArrayList<View> showAll = new ArrayList<>();
        popup.getWindow().getDecorView().findViewsWithText(showAll, "Show all", View.FIND_VIEWS_WITH_TEXT);
        showAll.get(0).performClick();
        assertEquals(app.getString(R.string.unb_app_url), shadowOf(popup).getNextStartedActivity().getDataString());

        assertFalse(title.inputEnabled);
        // This popup offers only Close, with no Next button.
        assertEquals(View.GONE, popup.findViewById(IdIds.btnNext).getVisibility());
        popup.findViewById(IdIds.btnClose).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(logged("閉じる (-1)"));
        controller.resume();
        assertTrue(title.inputEnabled);
    }

    @Test
    public void multiPopupLaunchesInstalledAppElseStorePageBackCloses() throws Exception {
        // The installed package gets a launcher activity, so its slot shows the overlay and a
        // click opens the app instead of the store.
        install("com.example.shogi.kifu");
        Activity host = buildActivity(Activity.class).setup().get();
        UnbAds.getInstance().showAd(-1, delegate, host);
        UnbAdsMultiActivity popup = open(UnbAdsMultiActivity.class, shadowOf(host).getNextStartedActivity());
        UnbAdsMultiActivity.SlotGrid.Slot kifu = slot(popup, "Kifu Viewer");
        assertEquals(View.VISIBLE, kifu.overlay.getVisibility());
        kifu.button.performClick();
        assertEquals("com.example.shogi.kifu.Main", shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        slot(popup, "Reversi").button.performClick();
        // An app that is not installed opens its store page instead.
        assertEquals("https://store.example/apps/details?id=com.example.reversi",
                shadowOf(popup).getNextStartedActivity().getDataString());

        // A Back key-up closes the popup like Close does, reporting Multi when shown and Close
        // when closed.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(UnbAds.DelegateType.Multi, UnbAds.DelegateWhich.Close), calls);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void afterGameSinglePopupOpensStorePageThenNext() throws Exception {
        settings(SETTINGS);
        GameActivity game = buildActivity(GameActivity.class, new Intent().putExtra("startType", 0)).setup().get();
        // Ending the game and confirming the end dialog lets the posted popup start once the main
        // looper idles.
        GlHost.gameView(game).showEnd(3, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(UnbAdsSingleActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<UnbAdsSingleActivity> controller = buildActivity(UnbAdsSingleActivity.class, started)
                .setup().windowFocusChanged(true);
        UnbAdsSingleActivity popup = controller.get();
        // The single popup hides Close, so leaving goes through the ad button or Next.
        assertEquals(View.GONE, popup.findViewById(IdIds.btnClose).getVisibility());
        popup.findViewById(IdIds.btn01).performClick();
        // The store link is the single entry's store value from SETTINGS.
        assertEquals("market://go", shadowOf(popup).getNextStartedActivity().getDataString());
        // Losing and regaining focus stands for returning from the store; the popup then logs Next
        // for setting 2 and finishes.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertTrue(logged("次へ (2)"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void backFromGameSkipsAsSetBeforeAndAfterAds() throws Exception {
        settings(SETTINGS.replace("'skip':0", "'skip':1"));
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        // With skip 1, consecutive returns from the game alternate: a skipped Next, then setting
        // 3's interstitial, then a skipped Next again.
        for (String expected : new String[] {"次へ (3)", "インタースティシャル広告 (3)", "次へ (3)"}) {
            ShadowLog.clear();
            Intent game = new Intent(main, GameActivity.class);
            main.startActivityForResult(game, 2);
            // The game intent is popped first, so the assertNull below checks that the return
            // started nothing else.
            shadowOf(main).getNextStartedActivity();
            // A cancelled result for request code 2 stands for going back from the game.
            shadowOf(main).receiveResult(game, Activity.RESULT_CANCELED, null);
            assertTrue(expected, logged(expected));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void typeselOverridesTypeAndInstalledFallsBackToAds() throws Exception {
        settings(SETTINGS);
        Activity host = buildActivity(Activity.class).setup().get();
        UnbAds ads = UnbAds.getInstance();
        // Setting 1 has type 2, but typesel multi 100 makes it Multi.
        ads.showAd(1, delegate, host);
        install("c.go");
        // Setting 2 is Single, but c.go, the only single entry's scheme, is now installed, so it
        // falls back to Ads.
        ads.showAd(2, delegate, host);
        ads.showAd(4, delegate, host);
        // Setting 4 has the unknown type 9 and gives Ads; setting 7 is past the five entries (0 to
        // 4), so it only reports Next.
        ads.showAd(7, delegate, host);
        assertEquals(List.of(UnbAds.DelegateType.Multi, UnbAds.DelegateType.Ads, UnbAds.DelegateType.Ads,
                UnbAds.DelegateWhich.Next), calls);
    }

    @Test
    public void newerServerSettingsServeOnceIconsArriveLoadedDaily() throws Exception {
        Path dir = Files.createTempDirectory("ads");
        Files.createDirectories(dir.resolve("unb-ads/json"));
        Files.writeString(dir.resolve("unb-ads/json/unbads_en.json"), json(SETTINGS));
        // Port 0 takes a free port; the property makes the app send its HTTP requests to this
        // server.
        server = AdSettingsServer.start(dir, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        UnbAds ads = UnbAds.getInstance();
        app.onCreate();
        // Settings were already loaded today during @Before, so this onCreate starts no download.
        assertFalse("loaded today already", ads.isInProgress());

        for (int version = 1; version <= 2; version++) {
            // Moving lastModified back by one day plus one millisecond makes the next onCreate
            // count as a new day and download again.
            ads.lastModified -= 86400001L;
            app.onCreate();
            await(() -> !ads.isInProgress());
            ads.prepareAssets();
            // On day one the served icon is missing, and the loaded version stays 1. After the
            // icon is copied, day two loads version 2.
            assertEquals("go.png comes on the second day", version, ads.json.optInt("version"));
            if (version == 1) Files.copy(Paths.get("src/main/assets/unb-ads/icon/kifu.png"), dir.resolve("go.png"));
        }
        Activity host = buildActivity(Activity.class).setup().get();
        app.showAd(-1, host);
        UnbAdsMultiActivity popup = open(UnbAdsMultiActivity.class, shadowOf(host).getNextStartedActivity());
        // "Go" is dated today and shows its new badge; "Old" is dated in 2000 and does not.
        assertEquals(View.VISIBLE, slot(popup, "Go").badge.getVisibility());
        assertEquals(View.INVISIBLE, slot(popup, "Old").badge.getVisibility());
    }

    @Test
    public void olderPopupShowsHeaderAndNext() {
        // Set before building, because UnbAdsActivity is started here without any intent extras.
        UnbAds.getInstance().pendingDelegate = delegate;
        UnbAdsActivity popup = buildActivity(UnbAdsActivity.class).setup().get();
        View head = popup.findViewById(IdIds.headView);
        assertTrue(((View) head.getParent()).getBackground() != null);
        assertEquals(View.GONE, popup.findViewById(IdIds.btnClose).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(IdIds.btnNext).getVisibility());
    }

    static String json(String s) {
        // Turns single quotes into JSON double quotes and puts today's date, in yyyy-MM-dd form,
        // where TODAY stands.
        return s.replace('\'', '"').replace("TODAY", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /** Left as a finished download leaves it: the next showAd takes it up. */
    static void settings(String s) throws Exception {
        // Written to the cache path, not the master path, so it is picked up as downloaded
        // settings.
        Files.writeString(Paths.get(AdCacheLoader.cachePath("master.json")), json(s));
    }

    void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Adding the activity and its MAIN/LAUNCHER filter lets a launcher query for pkg resolve
        // to pkg.Main.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Focus is granted after setup, as the popup tests need before clicking.
        return buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    static List<String> labels(UnbAdsMultiActivity popup) {
        List<String> labels = new ArrayList<>();
        for (UnbAdsMultiActivity.SlotGrid.Slot slot : popup.slots.slots) {
            // Hidden slots are left out, so labels lists only the apps the popup actually shows.
            if (slot.root.getVisibility() == View.VISIBLE) labels.add(slot.label.getText().toString());
        }
        return labels;
    }

    static UnbAdsMultiActivity.SlotGrid.Slot slot(UnbAdsMultiActivity popup, String label) {
        return popup.slots.slots[labels(popup).indexOf(label)];
    }

    static boolean logged(String text) {
        // Matched by the end of the message, ignoring tag and any prefix.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith(text));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper and sleeps 10 ms per round, failing after 500 rounds (about five
        // seconds) if done never becomes true.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
