/*
 * Drives the help screen under Robolectric. It checks how help is reached from the title, from the
 * title's options menu and from the game menu, and which asset page it loads for the device
 * locale. It also checks how its WebView client routes mailto, tel and file links, and how leaving
 * help returns input to the title. The default uncaught exception handler and the default Locale
 * are captured when the test instance is made and put back in restore(), so a test that changes
 * either cannot leak into the next. Tap, wait and search helpers come from SettingsAndStylesTest
 * and AppStartTest.
 */
package jp.co.daldaro.AnKShogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import java.util.Locale;

import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The help screen: pages by locale, its bar and links, and the way back. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {
    /**
     * JUnit makes a new instance for each test method, so this holds the handler as it was just
     * before that test ran.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    final Locale defaultLocale = Locale.getDefault();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void titleHelpButtonOpensEnglishPagesAndBackReturnsToTitle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the title view at this point must start a screen for result. The returned intent
        // is then replayed into a real HelpActivity so the page it loads can be checked.
        SettingsAndStylesTest.tap(main.findViewById(1001), 320, 794);
        IntentForResult opened = SettingsAndStylesTest.awaitStarted(main);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, opened.intent).setup().get();
        // Under the default English locale the first page is en/00.html, and clicking view 4 moves
        // on to the next numbered page, 01.html.
        assertEquals("file:///android_asset/en/00.html", url(help));
        help.findViewById(4).performClick();
        assertEquals("file:///android_asset/en/01.html", url(help));
        // The ad strip must hold exactly one AdView. Its height must equal what AdManager computes
        // for this activity.
        assertEquals(1, SettingsAndStylesTest.findAll(help.findViewById(R.id.linearLayout_admob), AdView.class).size());
        assertEquals(AdManager.getBannerHeightPx(help), help.findViewById(R.id.linearLayout_admob).getLayoutParams().height);

        // Robolectric does not route results by itself, so the cancelled result is fed to the
        // title by hand. A later tap elsewhere must then open MenuDialog, which shows the title
        // takes input again.
        help.onBackPressed();
        assertTrue(help.isFinishing());
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        SettingsAndStylesTest.tap(main.findViewById(1001), 300, 560);
        assertTrue("the title takes input", AppStartTest.awaitDialog() instanceof MenuDialog);
    }

    @Test
    public void japanesePagesLinksAndTheOtherEntries() throws Exception {
        // The locale is set before the activity is built so it picks the jp asset folder. It is
        // reset further down before MainActivity is built, and restore() resets it again even if
        // an assertion fails.
        Locale.setDefault(Locale.JAPAN);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/jp/00.html", url(help));
        // View 6 starts an ACTION_VIEW intent whose URI carries a lang query parameter, which must
        // be ja under Locale.JAPAN.
        help.findViewById(6).performClick();
        Intent site = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " ja", site.getAction() + " " + site.getData().getQueryParameter("lang"));
        WebView web = SettingsAndStylesTest.findAll(help, WebView.class).get(0);
        // The client decides per scheme. mailto becomes ACTION_SENDTO with the same URI and tel
        // becomes ACTION_VIEW, and both return true. A file URL returns false and starts nothing,
        // so the WebView loads it itself.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0312345678"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        assertFalse("stays in the WebView", client.shouldOverrideUrlLoading(web, "file:///android_asset/jp/01.html"));
        assertNull(shadowOf(help).getNextStartedActivity());
        // View 7 finishes help directly.
        help.findViewById(7).performClick();
        assertTrue(help.isFinishing());
        Locale.setDefault(defaultLocale);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The other two entries, the title's options menu item and game menu item 112, are checked
        // only by the class name of the component they start.
        shadowOf(main).clickMenuItem(R.id.menuitem_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        GameActivity game = SettingsAndStylesTest.startGame();
        SettingsAndStylesTest.menu(game, 112);
        assertEquals(HelpActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Takes the first WebView found depth first in the window and returns its shadow's last loaded
     * URL, so the result reflects only the latest loadUrl call.
     */
    static String url(HelpActivity help) {
        return shadowOf(SettingsAndStylesTest.findAll(help, WebView.class).get(0)).getLastLoadedUrl();
    }
}
