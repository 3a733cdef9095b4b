/*
 * Exercises LevelSelectActivity, started either by NewGameActivity or by a hand-built intent with
 * type and level extras. On OK the chosen cell goes back as the level extra, and Back leaves no
 * result. The Lv300 board (type 1) pages with tabs, and stored medals show on cells and can be
 * reset from the menu. open() gives the board a GL surface through GlHost before any tap. tap()
 * then drains the GL thread so the touch is handled before assertions run. Private fields of
 * LevelSelectView and LevelCellRenderer are read by reflection.
 */
package jp.co.daldaro.AnKShogi.LevelSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.MedalData;
import jp.co.daldaro.AnKShogi.NewGameActivity;
import jp.co.daldaro.AnKShogi.Game.GlHost;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The level chooser: selecting a cell, OK and Back, tabs of the Lv300 board, medals and their reset. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectTest {

    @Test
    public void newGameLevelChoiceReturnsTheTappedLevel() {
        MainActivity.GameSettings settings = new MainActivity.GameSettings();
        // The saved computer level is what the new game screen shows as Lv12 and what the chooser
        // opens on.
        settings.comLevel = 12;
        MainActivity.saveGameSettings(RuntimeEnvironment.getApplication(), settings);
        NewGameActivity newGame = Robolectric.buildActivity(NewGameActivity.class).setup().get();
        // Clicking the Lv12 button must start the chooser with type 0.
        Button level = (Button) click(newGame, "Lv12");
        Intent open = shadowOf(newGame).getNextStartedActivity();
        assertEquals(0, open.getIntExtra("type", -1));

        LevelSelectActivity select = open(open);
        assertEquals(12, select.board.getLevel());
        tap(select.board, 535, 214); // level 20: row 3, column 4 of five
        click(select, "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(20, result.getIntExtra("level", 0));
        // The result is delivered to the new game screen by hand, and its level button must then
        // show the returned value.
        shadowOf(newGame).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals("Lv20", level.getText().toString());
    }

    @Test
    public void backReturnsNoLevel() {
        LevelSelectActivity select = open(chooser(0, 12));
        // A cell is selected before Back, so the test shows that a selection alone produces no
        // result.
        tap(select.board, 535, 214);
        select.findViewById(1).performClick(); // the header's Back button
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertNull(shadowOf(select).getResultIntent());
    }

    @Test
    public void storedMedalShowsOnItsCellAndMedalResetClearsTheFile() throws Exception {
        MedalData medals = new MedalData();
        // Only levels 3 and 60 get medals. With the board opened on level 3, the selected cell's
        // mark must be 2.
        medals.setMedal(3, (byte) 2);
        medals.setMedal(60, (byte) 1); // on the second page of 50
        medals.writeFile(RuntimeEnvironment.getApplication());
        LevelSelectActivity select = open(chooser(0, 3));
        assertEquals(2, markOfSelectedCell(select));
        Field icons = LevelSelectView.class.getDeclaredField("iconIds");
        icons.setAccessible(true);
        // With only the first page shown, iconIds must hold a single entry.
        assertEquals(1, ((ArrayList<?>) icons.get(select.board)).size());

        // Medal reset first asks for confirmation, and the positive button performs it. The toast
        // is checked only after the GL queue has been drained.
        shadowOf(select).clickMenuItem(R.id.menuitem_medal_reset);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset all medals?", ((TextView) ask.findViewById(R.id.textView_text)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GlHost.run(select.board, () -> {}); // the reset runs on the GL thread
        assertEquals("All medals have been reset.", ShadowToast.getTextOfLatestToast());
        // The file is read back into a fresh MedalData. No level may keep a medal of 1 or more,
        // and the selected cell's mark must drop to 0.
        MedalData stored = new MedalData();
        stored.readFile(RuntimeEnvironment.getApplication());
        assertEquals(0, stored.countMedalsAtLeast((byte) 1));
        assertEquals(0, markOfSelectedCell(select));
    }

    @Test
    public void lv300SecondTabReturnsALevelAbove100() {
        // Type 1 opens the Lv300 chooser on level 30. The tab for the current page is disabled, so
        // tab1 starts disabled, and tab2 becomes disabled once clicked as the board moves to page
        // 1.
        LevelSelectActivity select = open(chooser(1, 30));
        View tab1 = select.findViewById(100), tab2 = select.findViewById(101);
        assertFalse(tab1.isEnabled());
        tab2.performClick();
        assertFalse(tab2.isEnabled());
        assertEquals(1, select.board.currentPage);
        tap(select.board, 286, 46); // fifth cell of the page's first row
        click(select, "OK");
        // Page 1 begins after level 100, so its fifth cell returns 105.
        assertEquals(105, shadowOf(select).getResultIntent().getIntExtra("level", 0));
    }

    /**
     * Builds the intent the chooser reads: type selects the board (0 or 1), and level selects the
     * cell at start.
     */
    static Intent chooser(int type, int level) {
        return new Intent(RuntimeEnvironment.getApplication(), LevelSelectActivity.class)
                .putExtra("type", type).putExtra("level", level);
    }

    /** Opens the chooser on a surface the size of its board (scale 1: view and board points agree). */
    static LevelSelectActivity open(Intent intent) {
        LevelSelectActivity select = Robolectric.buildActivity(LevelSelectActivity.class, intent).setup().get();
        GlHost.surface(select.board, select.board, 628, 674);
        return select;
    }

    static void tap(LevelSelectView board, float x, float y) {
        // DOWN and UP are sent at the same point, one right after the other. The empty task run
        // through GlHost afterwards lets queued GL work finish before the caller asserts.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // The final 0 is the event's meta state.
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        GlHost.run(board, () -> {});
    }

    static View click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window by visible text and clicks the first match. With no match,
        // get(0) throws IndexOutOfBoundsException and the test fails.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return found.get(0);
    }

    /** The medal mark the board's cell renderer shows (it is drawn only). */
    static int markOfSelectedCell(LevelSelectActivity select) throws Exception {
        // Both fields are private, so reflection first reads the renderer object from the board
        // and then its byte markType.
        Field renderer = LevelSelectView.class.getDeclaredField("cellRenderer");
        renderer.setAccessible(true);
        Field mark = LevelCellRenderer.class.getDeclaredField("markType");
        mark.setAccessible(true);
        return mark.getByte(renderer.get(select.board));
    }
}
