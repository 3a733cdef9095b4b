/*
 * Two players on one device, driven by taps through the view's own screen-to-board mapping,
 * covering turns, take-back, interrupt, stepping through the record, auto-play and restart. After
 * each move a board snapshot is added, so boards.get(n) is the position after n moves, and
 * assertPosition compares the live board against it. start clears that list, so a test may start a
 * second game on the same instance. HintTest uses an instance of this class as its fixture.
 */
package jp.co.daldaro.AnKShogi.Game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Two players on one device: moves by touch, take-back, interrupt, replay and restart. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerReplayTest {
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    GameActivity activity;
    GameView view;
    /**
     * The entry at index n is the board after n moves; start resets the list to the starting
     * position only.
     */
    final List<byte[]> boards = new ArrayList<>();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** A new game from the saved settings (as NewGameActivity leaves them), up to the first turn. */
    void start(int vsType, int gameMode) {
        MainActivity.GameSettings settings = new MainActivity.GameSettings();
        settings.vsType = vsType;
        settings.gameMode = gameMode;
        MainActivity.saveGameSettings(RuntimeEnvironment.getApplication(), settings);
        // Built from an intent with startType 0 after the settings are saved, so the game takes
        // its opponent type and game mode from them.
        activity = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("startType", 0)).setup().get();
        view = GlHost.gameView(activity);
        // The surface is 960 high, not the board's 872, which is why tap converts points through
        // screenToBoard.
        GlHost.surface(view, view, 640, 960);
        await(() -> view.work instanceof MoveInputWork);
        boards.clear();
        boards.add(board());
    }

    /** Pumps frames until the condition holds on the GL thread. */
    void await(BooleanSupplier condition) {
        // Each round draws one frame, since frames runs its body at least once even for 0 ms, then
        // reads the condition on the GL thread. There are at most 600 rounds.
        boolean[] met = {false};
        for (int i = 0; i < 600 && !met[0]; i++) {
            GlHost.frames(view, view, 0);
            GlHost.run(view, () -> met[0] = condition.getAsBoolean());
        }
        assertTrue("timed out", met[0]);
    }

    byte[] board() {
        byte[] board = new byte[95];
        GlHost.run(view, () -> view.fillBoard(board));
        return board;
    }

    /** A tap on a square, placed through the view's own screen-to-board mapping. */
    void tap(int square) {
        PointF b = PieceSprite.indexToPoint(square, view.flipped);
        // screenToBoard of pixels (0,0) and (1,1) gives the board offset and the board units per
        // pixel, and the line below inverts them. With a 1:1 mapping, o is (0,0) and u is (1,1),
        // so x equals b.x.
        PointF o = view.screenToBoard(new PointF(0, 0)), u = view.screenToBoard(new PointF(1, 1));
        float x = (b.x - o.x) / (u.x - o.x), y = (b.y - o.y) / (u.y - o.y);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        GlHost.frames(view, view, 50);
    }

    /** A move by touch; waits until the user is to move again (after any reply) and keeps the board. */
    void move(int from, int to) {
        int tesu = view.tesu;
        tap(from);
        tap(to);
        if (tesu == 2 && to == 16) yes();           // the promotion prompt of 2二角成
        // Waits for input to come back after tesu has risen, which against the computer includes
        // its reply.
        await(() -> view.tesu > tesu && view.work instanceof MoveInputWork);
        boards.add(board());
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    void click(int id) {
        // Fails at once on a disabled button instead of clicking one that would ignore the click.
        assertTrue("button " + id, enabled(id));
        activity.findViewById(id).performClick();
        GlHost.frames(view, view, 50);
    }

    /** The game menu (button 1), then the item with the given id. */
    void menu(int item) {
        click(1);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        GlHost.frames(view, view, 50);
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertPosition(int tesu) {
        // Needs a snapshot for this tesu, so the game must have been played forward to it by move.
        assertEquals(tesu, view.tesu);
        assertArrayEquals(boards.get(tesu), board());
    }

    float alpha(int side) {
        // The alpha of a side's turn indicator, read by reflection.
        return ReflectionHelpers.getField(view.sides[side], "alpha");
    }

    @Test
    public void twoPlayersMoveInTurnByTouchAndTheWinnerIsNamed() {
        start(1, 0);
        // The pawn tapped belongs to the side not to move, so selecting it and tapping a square
        // changes nothing.
        tap(24);                                    // Gote's pawn while Sente is to move: nothing
        tap(33);
        assertEquals(0, view.tesu);
        move(56, 47);                               // Sente 7六歩
        assertEquals(1, view.teban);
        // The turn indicator fades over several frames, so its final values are awaited rather
        // than read once.
        await(() -> alpha(1) == 1f && alpha(0) == 0f);
        tap(24);                                    // 3三 pawn to 3五: refused
        tap(42);
        assertPosition(1);
        assertTrue(view.work instanceof MoveInputWork);
        move(24, 33);                               // Gote 3四歩
        await(() -> alpha(0) == 1f && alpha(1) == 0f);

        menu(4);                                    // Sente resigns: Gote is named the winner
        yes();
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals("Gote (White) wins.", ((TextView) end.findViewById(R.id.textView_msg)).getText().toString());
        // A two-player game shows no medal on its end dialog.
        assertEquals(View.GONE, end.findViewById(R.id.imageView_medal).getVisibility());
    }

    @Test
    public void takeBackRemovesOnePlyAgainstAHumanAndTwoAgainstTheComputer() {
        start(1, 0);
        assertFalse(enabled(3));
        move(56, 47);
        move(24, 33);
        // Against a human, take-back removes one ply.
        click(3);
        await(() -> view.work instanceof MoveInputWork && view.tesu == 1);
        assertPosition(1);
        move(6, 14);                                // another move in its place cuts the record
        assertEquals(2, view.kifu.moves.size());
        // Using take-back is recorded on the view.
        assertTrue(view.useTakeBack);

        start(0, 0);                                // against the computer, the user plays Sente
        move(56, 47);
        assertEquals(2, view.tesu);
        // Against the computer, take-back removes both the computer's reply and the user's move,
        // back to tesu 0, where the button is disabled again.
        click(3);
        await(() -> view.work instanceof MoveInputWork && view.tesu == 0);
        assertPosition(0);
        assertFalse(enabled(3));
    }

    /** 7六歩 3四歩 2二角成 (capture, promotion) 同銀 5五角打 (drop), then the menu's Interrupt. */
    void playAndInterrupt() {
        start(1, 0);
        int[] moves = {56, 47, 24, 33, 64, 16, 6, 16, 86, 40};
        for (int i = 0; i < moves.length; i += 2) move(moves[i], moves[i + 1]);
        assertEquals(14, boards.get(3)[16] & 0x0F); // a horse
        // Item 3 interrupts the game and puts it into replay at the last move.
        menu(3);
        await(() -> view.work instanceof ReplayWork);
    }

    @Test
    public void interruptedGameStepsThroughTheRecordAndRestartsFromTheShownMove() {
        playAndInterrupt();
        // Buttons 5 and 6 step back and forward by one move: from 5, back twice and forward once
        // gives 4. Button 4 jumps to the start and button 7 to the end.
        click(5);
        click(5);
        click(6);
        assertPosition(4);
        click(4);
        assertPosition(0);
        for (int tesu = 1; tesu <= 5; tesu++) {
            click(6);
            assertPosition(tesu);
        }
        for (int tesu = 4; tesu >= 0; tesu--) {
            click(5);
            assertPosition(tesu);
        }
        click(7);
        assertPosition(5);

        click(8);                                   // record list: jump to after move 2
        Dialog list = ShadowDialog.getLatestDialog();
        ((ListView) list.findViewById(R.id.listView_kifu)).setItemChecked(2, true);
        list.findViewById(R.id.button_move).performClick();
        await(() -> view.work instanceof ReplayWork && view.tesu == 2);
        assertPosition(2);

        menu(6);                                    // Restart here; a new move cuts the rest
        await(() -> view.work instanceof MoveInputWork);
        move(61, 52);
        // The new third move cuts the record after move 2, so three moves remain.
        assertEquals(3, view.kifu.moves.size());
    }

    @Test
    public void aTapInReplayPlaysTheRecordToTheEndAndAnotherTapStopsIt() {
        MainActivity.DisplaySettings display = new MainActivity.DisplaySettings();
        // Saved before the game screen is built, so replay uses this speed.
        display.playSpeed = 50;
        MainActivity.saveDisplaySettings(RuntimeEnvironment.getApplication(), display);
        playAndInterrupt();
        click(4);
        // A tap in replay starts auto-play from the start. Forward is disabled while it runs.
        tap(40);
        await(() -> view.tesu >= 1);
        assertTrue(activity.isAutoPlay());
        assertFalse(enabled(6));
        tap(40);
        await(() -> view.work instanceof ReplayWork);
        assertFalse(activity.isAutoPlay());
        int stoppedAt = view.tesu;
        // Once auto-play stops, 300 ms of frames do not advance the position.
        GlHost.frames(view, view, 300);
        assertEquals(stoppedAt, view.tesu);
        assertTrue(stoppedAt < 5 && enabled(6));

        // A third tap plays on to the last move, where auto-play stops by itself.
        tap(40);
        await(() -> view.tesu == 5 && view.work instanceof ReplayWork);
        assertFalse(activity.isAutoPlay());
        assertPosition(5);
    }
}
