/*
 * Launches the app's entry screen, then keeps building whatever activity the current one started
 * until a screen starts nothing more. follow does the chain and returns that last activity. print
 * then writes its visible view tree, indented by depth, to standard output. idName supplies
 * resource names for ids that belong to the app or the framework.
 */
package jp.co.daldaro.AnKShogi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the manifest's launcher activity
 * with Robolectric as the host, lets the splash play out and follows every started screen, then
 * prints the resumed screen with its views and any dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's MAIN/LAUNCHER filter and names the activity
        // class explicitly, which follow needs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = follow(intent);
        System.out.println("Resumed screen: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView(), "  ");
        // This is the most recent dialog Robolectric saw, whichever screen opened it, so isShowing
        // keeps out one that was already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /** Starts the intent's activity, runs its main looper for the splash's time, and goes on to the next started one. */
    static Activity follow(Intent intent) {
        Activity current = null;
        while (intent != null) {
            Class<? extends Activity> type;
            try {
                // The intent must carry an explicit component, because its class name is loaded
                // directly from the test classpath.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // setup() drives the new activity through create, start, resume and visible before
            // anything is checked.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // The previous screen is checked only after the next one is built, so a finish() it
            // called while handing over shows up here.
            if (current != null && current.isFinishing()) {
                System.out.println("Finished: " + current.getClass().getName());
            }
            current = controller.get();
            System.out.println("Started: " + type.getName());
            // This advances the paused main looper's clock, so delayed runnables due within four
            // seconds, such as a splash timer, run now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // This pops the oldest intent the activity started; null ends the loop, and only one
            // started intent per screen is followed.
            intent = shadowOf(current).getNextStartedActivity();
        }
        return current;
    }

    static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " id=" + idName(view);
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    static String idName(View view) {
        int id = view.getId();
        // Only ids whose top byte is 0x7f (the app's package) or 0x01 (the framework) have entry
        // names; for example 0x7f0a0012 >>> 24 is 0x7f and prints its name, while 1001 >>> 24 is 0
        // and prints "1001".
        return (id >>> 24) == 0x7f || (id >>> 24) == 0x01
                ? view.getResources().getResourceEntryName(id) : String.valueOf(id);
    }
}
