/*
 * Drives the app under Robolectric through saving a game record, listing, renaming and loading it
 * from the title, reopening a stopped game from the game's file menu, and resuming and deleting
 * the autosave. The static helpers form a chain that RecordMailTest also uses. title builds the
 * title screen, and newGame answers its new-game screen with OK. next builds whichever screen was
 * started last and keeps its controller, and start brings up the GL surface through GlHost and
 * waits for a turn. play then taps moves. The shared static controller always holds the screen
 * most recently built by next, so a test that tears a game screen down through it must call next
 * for that screen last.
 */
package jp.co.daldaro.AnKShogi.Game;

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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.daldaro.AnKShogi.FileEditActivity;
import jp.co.daldaro.AnKShogi.FileOpenActivity;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Game records: save, load from the title or a game, edit from the list, autosave and resume. */
@RunWith(RobolectricTestRunner.class)
public class GameRecordTest {
    /**
     * Captured when the test instance is built and put back after each test, so a default handler
     * set during one test does not carry into later tests in the same JVM.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void savedGameIsRenamedAndLoadedFromTheTitleList() {
        MainActivity main = title();
        // Two moves, given as two pairs of squares, so the game stands at tesu 2, as the loaded
        // copy is checked for below.
        GameView v = play(newGame(main, 0), 56, 47, 24, 33);
        save(v, "First game", "a memo");

        // The title tap is answered off the main thread. The loop below pumps frames for at most
        // 300 rounds until a MenuDialog is the latest dialog; if none appears, the click that
        // follows works on the wrong dialog and the test fails there.
        touch(main.findViewById(1001), 300, 560);
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof jp.co.daldaro.AnKShogi.MenuDialog); i++) {
            GlHost.frames(v, v, 10);  // the title answers from its GL thread
        }
        click(ShadowDialog.getLatestDialog(), 2);  // the offline menu's Load game
        FileOpenActivity open = next(main, FileOpenActivity.class);
        ListView list = GlHost.find(open.getWindow().getDecorView(), ListView.class);
        // Only the record saved above is in the list.
        assertEquals(1, list.getCount());
        // Each list entry is several lines joined by newlines: the name, the opponent and the
        // handicap. startsWith leaves any further lines unchecked.
        assertTrue(list.getItemAtPosition(0).toString().startsWith("First game\nvs. Human\nEven game"));

        // A long click opens the editor for that entry rather than loading it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        FileEditActivity edit = next(open, FileEditActivity.class);
        assertEquals("a memo", text(edit, R.id.editText_memo).getText().toString());
        // A name of blanks only counts as empty: the editor shows an alert and does not finish.
        text(edit, R.id.editText_name).setText("  ");
        edit.findViewById(R.id.button_done).performClick();  // an empty name is refused
        TextView alert = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_text);
        assertEquals("Please enter a name.", alert.getText().toString());
        assertFalse(edit.isFinishing());
        text(edit, R.id.editText_name).setText("Renamed");
        // reply presses done with the new name and hands the editor's result to the list screen,
        // which then shows the entry under its new name.
        reply(open, edit);
        assertTrue(list.getItemAtPosition(0).toString().startsWith("Renamed\n"));

        // A plain item click picks the record. Its result goes back to the title, which answers by
        // starting a new game screen.
        shadowOf(list).performItemClick(0);
        reply(main, open);
        GameView w = start(next(main, GameActivity.class));
        assertEquals("The record has been loaded.", ShadowToast.getTextOfLatestToast());
        // Loaded from the title list, the game continues as live input at tesu 2. A game opened
        // from the game's own file menu, as in the next test, comes up in replay instead.
        assertTrue(w.work instanceof MoveInputWork);
        assertEquals(2, w.tesu);
        assertEquals(moves(v), moves(w));
        assertEquals("Renamed", w.fileName);
        assertEquals("a memo", w.memo);
    }

    @Test
    public void stoppedGameOpenedFromTheGameFileMenuReplaysAndSavesAsUpdate() {
        MainActivity main = title();
        GameView v = play(newGame(main, 0), 56, 47);
        menu(v, 1, 3);  // Stop game
        save(v, "Stopped", "");

        menu(v, 2, 7);  // Open
        FileOpenActivity open = next(v.getGameActivity(), FileOpenActivity.class);
        shadowOf(GlHost.find(open.getWindow().getDecorView(), ListView.class)).performItemClick(0);
        reply(v.getGameActivity(), open);
        // The game screen finishes with result code 3. The title receives it and starts a fresh
        // game screen with the chosen record.
        assertEquals(3, shadowOf(v.getGameActivity()).getResultCode());
        reply(main, v.getGameActivity());
        GameView w = start(next(main, GameActivity.class));
        // A stopped game reopens in replay at the position after its one move.
        assertTrue(w.work instanceof ReplayWork);
        assertEquals(1, w.tesu);
        assertEquals(moves(v), moves(w));

        // Saving a record that came from a file asks the editor for an update: the intent carries
        // type 1 and the record's current name.
        menu(w, 2, 8);  // Save again: an update of the same file
        Intent update = shadowOf(w.getGameActivity()).getNextStartedActivity();
        assertEquals(1, update.getIntExtra("type", -1));
        assertEquals("Stopped", update.getStringExtra("name"));
    }

    @Test
    public void leftGameResumesFromAutosaveAndTitleMenuDeletesIt() {
        GameView v = play(newGame(title(), 0), 56, 47, 24, 33, 70, 69);
        // Destroying the game screen in the middle of play leaves autosave2.dat in the app's files
        // directory.
        controller.pause().stop().destroy();
        File autosave = new File(v.getContext().getFilesDir(), "autosave2.dat");
        assertTrue(autosave.exists());

        MainActivity main = title();
        // A new title screen starts the game screen by itself with startType 1. peek leaves the
        // intent in place for next to consume.
        assertEquals(1, shadowOf(main).peekNextStartedActivity().getIntExtra("startType", 0));
        GameView w = start(next(main, GameActivity.class));
        assertEquals("The last game has been resumed.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, w.tesu);
        assertEquals(moves(v), moves(w));

        // Going back to the title after confirming finishes the game screen. Destroying it then
        // removes the autosave, so the next title would not resume.
        menu(w, 1, 113);  // Title, then Yes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.getGameActivity().isFinishing());
        controller.pause().stop().destroy();
        assertFalse(autosave.exists());
    }

    static MainActivity title() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The title's new game (NewGameActivity answers OK) for two players, no engine. */
    static GameActivity newGame(MainActivity main, int komaochi) {
        MainActivity.GameSettings settings = new MainActivity.GameSettings();
        settings.vsType = 1;
        settings.komaochi = komaochi;
        MainActivity.saveGameSettings(main, settings);
        main.startNewGame(0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        return next(main, GameActivity.class);
    }

    /** The game screen's surface comes up; waits for the turn to play or replay. */
    static GameView start(GameActivity game) {
        GameView v = GlHost.gameView(game);
        GlHost.surface(v, v, 640, 872);
        await(v, 0);
        return v;
    }

    /**
     * Pumps 16 ms of frames per round for at most 500 rounds, until the move count reaches tesu
     * and the work takes input or replays. It returns quietly on timeout, so callers assert the
     * state themselves.
     */
    static void await(GameView v, int tesu) {
        for (int i = 0; i < 500 && !(v.tesu >= tesu && (v.work instanceof MoveInputWork || v.work instanceof ReplayWork)); i++) GlHost.frames(v, v, 16);
    }

    /** Taps moves (pairs of squares) on the board; a 640 x 872 surface maps 1:1 to the board. */
    static GameView play(GameActivity game, int... squares) {
        GameView v = start(game);
        for (int i = 0; i < squares.length; i++) {
            // indexToPoint takes flipped, so the point follows the board's current orientation.
            PointF p = PieceSprite.indexToPoint(squares[i], v.flipped);
            touch(v, p.x, p.y);
            GlHost.frames(v, v, 20);
            if (i % 2 == 1) {
                await(v, i / 2 + 1);
                assertEquals(i / 2 + 1, v.tesu);
            }
        }
        return v;
    }

    /**
     * DOWN and UP at the same point, each with a fresh uptime, make a single tap.
     */
    static void touch(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    /** A button of the game screen's row, then an item of the menu it opens. */
    static void menu(GameView v, int button, int item) {
        v.getGameActivity().findViewById(button).performClick();
        click(ShadowDialog.getLatestDialog(), item);
        // The empty task returns only after the GL thread has handled the events that the menu
        // click queued ahead of it.
        GlHost.run(v, () -> {});
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as a dialog or a started
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** File menu, Save, then the editor's OK with this name and memo. */
    static void save(GameView v, String name, String memo) {
        menu(v, 2, 8);
        FileEditActivity edit = next(v.getGameActivity(), FileEditActivity.class);
        text(edit, R.id.editText_name).setText(name);
        text(edit, R.id.editText_memo).setText(memo);
        reply(v.getGameActivity(), edit);
        GlHost.run(v, () -> {});
    }

    /**
     * Overwritten by every call to next. Tests call pause, stop and destroy on it to tear down the
     * last screen built.
     */
    static ActivityController<?> controller;

    /** The screen that from has just started, created and shown (its controller kept). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is shown before the test touches it.
        controller = Robolectric.buildActivity(type, intent).setup();
        return type.cast(controller.get());
    }

    /** A started screen has finished: its result goes back to the screen that started it. */
    static void reply(Activity from, Activity to) {
        // The editor finishes only through its done button. Any other screen must already be
        // finishing, which the assert checks.
        if (to instanceof FileEditActivity) to.findViewById(R.id.button_done).performClick();
        assertTrue(to.isFinishing());
        // The result is delivered against the same intent that started the screen, as the starting
        // screen expects.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    static String moves(GameView v) {
        // Joins the move words in order, each followed by a space: words 100 and 200 give "100 200
        // ". Two games compare equal only when they hold the same moves in the same order.
        return v.kifu.moves.stream().map(m -> m.moveWord + " ").reduce("", String::concat);
    }
}
