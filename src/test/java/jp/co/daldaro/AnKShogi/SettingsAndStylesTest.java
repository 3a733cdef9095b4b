/*
 * Tests the settings screen and the board style dialog. Flipping switches and spinners in
 * SettingActivity must store each preference with its type. The game must pick up the guide
 * setting when settings return, and the style dialog pages only unlocked styles, gaining one after
 * a win. The class also holds helpers the other tests share: startGame() runs frames until move
 * input begins, menu() opens a game menu item, tap() and tapSquare() send touches, awaitStarted()
 * polls for a started screen, and findAll() searches a view tree by type. The game works on a GL
 * thread through GlHost, so most checks first run an empty task there to let queued work finish.
 */
package jp.co.daldaro.AnKShogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.daldaro.AnKShogi.DrawObject.GLDraw;
import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogi.Game.GameView;
import jp.co.daldaro.AnKShogi.Game.GlHost;
import jp.co.daldaro.AnKShogi.Game.MoveInputWork;
import jp.co.daldaro.AnKShogi.Game.PieceSprite;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, the game taking its values up, and the board styles (English device). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndStylesTest {
    /**
     * Captured per test instance and restored after each test, so a changed handler cannot reach
     * later tests.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void titleSettingsButtonStoresEachKeyWithItsType() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A key the settings screen does not show is written first, so the test can prove that
        // pausing the screen keeps it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("reviewTaikyokuCount", 7).commit();
        tap(main.findViewById(1001), 320, 716);
        IntentForResult opened = awaitStarted(main);

        ActivityController<SettingActivity> settings = settings(opened, "Show move guides", "Vibrate on move");
        // styles 8, 0, 1 unlocked; speeds from 500 ms
        findAll(settings.get(), Spinner.class).get(0).setSelection(1);
        findAll(settings.get(), Spinner.class).get(1).setSelection(0);
        // Pausing writes the preferences. List equality compares boxed types, so 500L must be
        // stored as a Long and 7 as an Integer.
        settings.pause();
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(main).getAll();
        assertEquals("each with its type; keys not shown are kept", List.of(false, true, 0, 500L, 7),
                List.of(stored.get("dispGuideMark"), stored.get("sasiteVibrate"), stored.get("banType"),
                        stored.get("playSpeed"), stored.get("reviewTaikyokuCount")));
        MainActivity.DisplaySettings read = new MainActivity.DisplaySettings();
        // The loader must read the same values back into a DisplaySettings.
        MainActivity.loadDisplaySettings(main, read);
        assertTrue(!read.dispGuideMark && read.sasiteVibrate && read.banType == 0 && read.playSpeed == 500L);
    }

    @Test
    public void guideMarksFollowTheSettingTakenUpOnReturn() throws Exception {
        GameActivity game = startGame();
        GameView view = GlHost.gameView(game);
        Map<Integer, Boolean> hidden = new HashMap<>();
        // boardDraw is swapped on the GL thread for a GLDraw that records each setHide call, so
        // visibility can be read per sprite id.
        GlHost.run(view, () -> view.boardDraw = new GLDraw(40) {
            @Override
            public void setHide(int id, boolean hide) {
                hidden.put(id, hide);
            }
        });
        tapSquare(view, 56);
        assertEquals("7七 pawn picked, its move shown", false, hidden.get(view.moveMarkIds.get(0)));

        // Item 111 opens settings for result. Guides are turned off and RESULT_OK is fed back;
        // once the GL thread is drained, the mark already shown must be hidden.
        menu(game, 111);
        IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        settings(opened, "Show move guides").pause();
        shadowOf(game).receiveResult(opened.intent, Activity.RESULT_OK, null);
        GlHost.run(view, () -> {});
        assertEquals(true, hidden.get(view.moveMarkIds.get(0)));

        tapSquare(view, 56); // drops the piece
        // Picking again must keep the mark hidden, so the new setting also holds for later picks.
        tapSquare(view, 56);
        assertEquals("picked with guides off", true, hidden.get(view.moveMarkIds.get(0)));
    }

    @Test
    public void styleDialogPagesUnlockedStylesAndAWinAddsOne() throws Exception {
        GameActivity game = startGame();
        GameView view = GlHost.gameView(game);
        // Item 110 opens the style dialog. Three unlocked styles give 1/3, left is disabled on the
        // first page, and right moves to 2/3.
        menu(game, 110);
        Dialog styles = ShadowDialog.getLatestDialog();
        TextView page = (TextView) styles.findViewById(R.id.textView_num);
        assertEquals("1/3", page.getText().toString());
        assertFalse(styles.findViewById(R.id.button_left).isEnabled());
        styles.findViewById(R.id.button_right).performClick();
        assertEquals("2/3", page.getText().toString());
        styles.findViewById(R.id.button_done).performClick();
        GlHost.run(view, () -> {});
        assertEquals("styles 8, 0, 1: the second", 0, view.getBanType());
        menu(game, 110);
        styles = ShadowDialog.getLatestDialog();
        assertEquals("opens on the style in use", "2/3",
                ((TextView) styles.findViewById(R.id.textView_num)).getText().toString());
        // Paging forward and then closing must leave the style as it was.
        styles.findViewById(R.id.button_right).performClick();
        styles.findViewById(R.id.button_close).performClick();
        assertEquals("Close keeps it", 0, view.getBanType());

        // The end of game is shown with these arguments. Confirming it and idling the looper must
        // show an unlock dialog whose image is bgselect_03, after which the dialog counts four
        // styles.
        view.showEnd(4, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog unlocked = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) unlocked.findViewById(R.id.imageView_ban);
        assertEquals(R.drawable.bgselect_03, shadowOf(image.getDrawable()).getCreatedFromResId());
        unlocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        menu(game, 110);
        page = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_num);
        assertEquals("style 2 added", "2/4", page.getText().toString());
    }

    static GameActivity startGame() {
        // The game starts with startType 0. Frames run in batches of 100, up to 60 times, until
        // work becomes MoveInputWork, and the assert fails if it never does.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("startType", 0)).setup().get();
        GameView view = GlHost.gameView(game);
        GlHost.surface(view, view, 640, 960);
        for (int i = 0; i < 60 && !(view.work instanceof MoveInputWork); i++) {
            GlHost.frames(view, view, 100);
        }
        assertTrue(view.work instanceof MoveInputWork);
        return game;
    }

    /** Menu, then an item. Robolectric prepares a managed dialog only when it makes it (Android: on each show). */
    static void menu(GameActivity game, int id) {
        // Removing dialog 4 forces Robolectric to build it again, so the menu is prepared on every
        // call. View 1 opens the menu, the item is clicked, and the looper is idled for posted
        // work.
        game.removeDialog(4);
        game.findViewById(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapSquare(GameView view, int index) {
        // Converts a board square to view pixels by probing screenToBoard at (0,0) and (1,1) for
        // offset and scale. For example, if zero.x is 10 and one.x is 10.5, a board x of 60 maps
        // to (60 - 10) / 0.5 = 100 pixels.
        PointF board = PieceSprite.indexToPoint(index, view.flipped);
        PointF zero = view.screenToBoard(new PointF(0, 0));
        PointF one = view.screenToBoard(new PointF(1, 1));
        tap(view, (board.x - zero.x) / (one.x - zero.x), (board.y - zero.y) / (one.y - zero.y));
        GlHost.run(view, () -> {});
    }

    static void tap(View view, float x, float y) {
        // DOWN then UP at the same point through AppStartTest.touch.
        AppStartTest.touch(view, MotionEvent.ACTION_DOWN, x, y);
        AppStartTest.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The title starts screens on its GL thread. */
    static IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, idling the main looper each pass, and returns the
        // first screen started for result.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) return next;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    /** Opens SettingActivity as started and flips the switches with these labels. */
    static ActivityController<SettingActivity> settings(IntentForResult opened, String... labels) {
        // The started intent must target SettingActivity, and the screen is built from that same
        // intent.
        assertEquals(SettingActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup();
        for (Switch s : findAll(settings.get(), Switch.class)) {
            // A switch is clicked only when its text matches a label, which toggles it from
            // whatever value was loaded.
            if (List.of(labels).contains(s.getText().toString())) s.performClick();
        }
        return settings;
    }

    static <T> List<T> findAll(Object root, Class<T> type) {
        // An Activity is searched from its decor view, and any other root must be a View. The root
        // is included when it matches, then children are searched depth first, so results come in
        // layout order.
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
