/*
 * Robolectric tests that drive LogoActivity and MainActivity through the main looper and check
 * which activity each starts. An empty autosave2.dat in the app's files dir is enough to make
 * MainActivity start GameActivity with startType 1. The crash-log test shows that starting
 * MainActivity can change the default uncaught-exception handler. restoreHandler therefore puts
 * the saved one back after every test. touch, awaitDialog and collectButtons send taps to
 * TitleView and read a dialog's buttons.
 */
package jp.co.daldaro.AnKShogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: splash, title screen, autosave resume, the offline menu and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Captured when JUnit creates the test instance, which happens before any activity in that
     * test is built.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void splashHandsOverToTitleScreenAndFinishes() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertNull(shadowOf(logo).getNextStartedActivity());
        // Advances the main looper by four seconds so the splash's delayed hand-over runs. Before
        // that, nothing has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(1001) instanceof TitleView);
        View banner = main.findViewById(R.id.linearLayout_admob);
        assertEquals(AdManager.getBannerHeightPx(main), banner.getLayoutParams().height);
        // Without an autosave file, MainActivity stays on the title screen.
        assertNull("no autosave, no game", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void autosaveResumesTheGame() throws Exception {
        // An empty file is enough: only its existence is checked for the resume.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "autosave2.dat").createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("startType", 0));
    }

    @Test
    public void offlineButtonOpensMenuWithNewGameLoadGameClose() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TitleView title = (TitleView) main.findViewById(1001);
        // A down/up pair at one point makes a tap. This point must lie on the offline button of
        // the title view.
        touch(title, MotionEvent.ACTION_DOWN, 300, 560);
        touch(title, MotionEvent.ACTION_UP, 300, 560);
        Dialog dialog = awaitDialog();
        assertTrue(dialog instanceof MenuDialog);
        List<String> labels = new ArrayList<>();
        collectButtons(dialog.findViewById(R.id.linearLayout1), labels);
        assertEquals(List.of("New game", "Load game", "Close"), labels);
    }

    @Test
    public void uncaughtExceptionOnBackgroundThreadAppendsCrashLog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File log = new File(Environment.getExternalStorageDirectory(), main.getPackageName() + "/bug.txt");
        // Two crashes show that the log is appended to rather than overwritten.
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // join waits until the handler has finished with the crash before the log is read.
            thread.join();
        }
        String text = Files.readString(log.toPath());
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of occurrences. Two occurrences give three pieces.
        assertEquals("both crashes kept", 2, text.split("java.lang.IllegalStateException: boom", -1).length - 1);
        assertTrue(text.contains("##### Stack Trace"));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime and metaState is 0, so each event stands alone.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    /** The title handles touches on its GL thread, which then posts to the main looper. */
    static Dialog awaitDialog() throws InterruptedException {
        // Up to 200 rounds of about 10 ms each, roughly two seconds. Each round idles the main
        // looper so Runnables posted from the GL thread get to run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The isShowing check skips a dialog that exists but has already been dismissed.
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Walks the views depth-first, so labels come out in layout order.
     */
    static void collectButtons(View view, List<String> labels) {
        if (view instanceof Button) {
            labels.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
