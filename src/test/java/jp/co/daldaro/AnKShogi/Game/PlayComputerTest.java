/*
 * Plays against the computer under Robolectric by tapping squares on the game view: the title's
 * new-game flow, the computer's replies, refusing an illegal tap, an optional promotion, mate by a
 * drop with its medal, resignation and the check alert. start builds the game screen, puts its
 * view into the shared field and waits for input. tap, board, await and position all act through
 * GlHost on that view's GL thread. Legality of each computer reply is checked with ShogiRules
 * against the board before it, rather than against fixed moves, because the engine's choice is not
 * pinned down.
 */
package jp.co.daldaro.AnKShogi.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.daldaro.AnKShogi.LevelSelect.LevelSelectActivity;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.MedalData;
import jp.co.daldaro.AnKShogi.NewGameActivity;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A game against the computer: taps on the board, the computer's answers, promotion, mate, resign. */
@RunWith(RobolectricTestRunner.class)
public class PlayComputerTest {
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Set by start; every helper below acts on this view.
     */
    GameView view;

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void fromTitleUserPlaysComputerAnswersUntilResign() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dialog 0 of the title holds the button labelled "New game".
        main.showDialog(0);
        click(ShadowDialog.getLatestDialog(), "New game");
        Intent newGame = shadowOf(main).getNextStartedActivity();
        assertEquals(NewGameActivity.class.getName(), newGame.getComponent().getClassName());
        NewGameActivity settings = Robolectric.buildActivity(NewGameActivity.class, newGame).setup().get();
        // Clicks the button whose text is the level label followed by 1.
        click(settings.getWindow().getDecorView(), settings.getString(R.string.NewGame_Level) + 1);
        Intent levels = shadowOf(settings).getNextStartedActivity();
        assertEquals(LevelSelectActivity.class.getName(), levels.getComponent().getClassName());
        // The level screen is answered with level 3 without being built; the game's computer level
        // is checked against it below.
        shadowOf(settings).receiveResult(levels, Activity.RESULT_OK, new Intent().putExtra("level", 3));
        click(settings.getWindow().getDecorView(), settings.getString(R.string.OK_2));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(newGame, Activity.RESULT_OK, null);
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        // Medal 2 for levels 1 to 10 is written before the game starts. It is what later brings up
        // the review prompt after the game ends.
        MedalData medals = new MedalData();
        for (int level = 1; level <= 10; level++) {
            medals.setMedal(level, (byte) 2);
        }
        medals.writeFile(main);
        // Reading moves aloud is turned on. The media info provider records each clip's data
        // source and gives it zero length, so the clips can be counted.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("soundYomiage", true).commit();
        List<DataSource> clips = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(clip -> {
            clips.add(clip);
            return new ShadowMediaPlayer.MediaInfo(0, 0);
        });
        GameActivity activity = start(game);
        assertEquals("the welcome clip", 1, clips.size());
        assertEquals("the computer plays level 3", 3, view.levels[1]);
        int[][] moves = {{56, 47}, {61, 52}, {52, 43}};
        for (int[] m : moves) {
            byte[] before = board();
            tap(m[0]);
            tap(m[1]);
            // An even tesu with input back means both the user's move and the computer's reply are
            // in the record.
            await(() -> view.tesu % 2 == 0 && view.work instanceof MoveInputWork);
            // A move word packs the from-square above bit 8 and the to-square below: 56 << 8 | 47
            // is 14383.
            assertEquals(m[0] << 8 | m[1], view.kifu.moves.get(view.tesu - 2).moveWord);
            // The user's move is applied to the copy, so the reply is checked against the position
            // it was played from.
            before[m[1]] = before[m[0]];
            before[m[0]] = 0;
            int answer = view.kifu.moves.get(view.tesu - 1).moveWord;
            // Masking with 0x7f drops bit 0x80, which a promoting move carries, as the promotion
            // test checks.
            int from = answer >> 8, to = answer & 0x7f;
            assertEquals("the computer moves its own piece", 1, ShogiRules.getOwner(before[from]));
            byte[] dests = new byte[95];
            ShogiRules.generateMoves(from, before, dests, true, true, new ShogiRules.MoveCounter());
            assertTrue("a legal destination", dests[to] > 0);
        }
        // The welcome clip plus at least one clip per move gives more than six.
        assertTrue("each move read aloud", clips.size() > 6);

        activity.findViewById(1).performClick();
        click(ShadowDialog.getLatestDialog(), activity.getString(R.string.Menu_Resign));
        answer(DialogInterface.BUTTON_POSITIVE);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Alert_Toryo2), text(end, R.id.textView_head));
        assertEquals(activity.getString(R.string.Alert_Tsumi_Lose2), text(end, R.id.textView_msg));
        await(() -> view.work instanceof ReplayWork);
        // Resignation ends the game with stopReason 3 and the computer as winner.
        assertEquals(3, view.stopReason);
        assertEquals("the computer wins", 1, view.winner);
        // Closing the end dialog brings up the review prompt. Answering no is counted in the
        // display settings as one showing.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10 medals: the review prompt", activity.getString(R.string.Alert_review),
                text(ShadowDialog.getLatestDialog(), R.id.textView_text));
        answer(DialogInterface.BUTTON_NEGATIVE);
        MainActivity.DisplaySettings shown = new MainActivity.DisplaySettings();
        MainActivity.loadDisplaySettings(activity, shown);
        assertEquals(1, shown.reviewShowCount);
    }

    @Test
    public void tapOnNoLegalDestinationDropsTheSelection() {
        start(newGame());
        byte[] before = board();
        tap(56);
        assertEquals("7七歩 has one destination", 1, view.moveMarkIds.size());
        // 38 is not a destination of the selected pawn, so the marks clear and the selection is
        // dropped.
        tap(38);
        assertTrue(view.moveMarkIds.isEmpty());
        // With nothing selected, a tap on the pawn's real destination does nothing. The 300 ms of
        // frames give a wrongly made move time to show, but the board and record stay unchanged.
        tap(47);
        GlHost.frames(view, view, 300);
        assertArrayEquals(before, board());
        assertEquals(0, view.kifu.moves.size());
    }

    @Test
    public void optionalPromotionAsksAndYesPromotes() {
        start(newGame());
        tap(56);
        tap(47);
        await(() -> view.tesu == 2 && view.work instanceof MoveInputWork);
        // The second user move lands where promotion is optional, so a prompt appears before the
        // move is made.
        tap(64);
        tap(24);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(view.getContext().getString(R.string.Alert_Nari), text(prompt, R.id.textView_text));
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> view.tesu == 4 && view.work instanceof MoveInputWork);
        Kifu.Move promoted = view.kifu.moves.get(2);
        // The promoting move carries bit 0x80 between the from-square and the to-square.
        assertEquals(64 << 8 | 0x80 | 24, promoted.moveWord);
        assertEquals("馬", 0x0E, promoted.fromCode);
        assertEquals("the computer took the 馬", 0x0E, view.kifu.moves.get(3).capturedCode);
        // getHandCount takes a side and a piece kind: side 0 is the user and side 1 the computer.
        assertEquals("a pawn in the user's hand", 1, view.getHandCount(0, 1));
        assertEquals("a bishop in the computer's hand", 1, view.getHandCount(1, 6));
    }

    @Test
    public void droppedGoldMatesTheComputerAndEarnsTheMedal() {
        start(newGame());
        // One gold in the user's hand and three pieces on the board, given as square and piece
        // pairs; everything else is removed.
        position(1, 4, 0x88, 22, 1, 76, 8);
        // Selects at 85 and then taps 13, the drop that ends the game.
        tap(85);
        tap(13);
        await(() -> view.work instanceof ReplayWork);
        // Mate ends the game with stopReason 4 and the user as winner, and the medal for level 1
        // is written to file at once.
        assertEquals(4, view.stopReason);
        assertEquals(0, view.winner);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(view.getContext().getString(R.string.Alert_Tsumi2), text(end, R.id.textView_head));
        assertEquals(view.getContext().getString(R.string.Alert_Tsumi_Win2), text(end, R.id.textView_msg));
        MedalData medals = new MedalData();
        medals.readFile(view.getContext());
        assertEquals("level 1, moving first, no take-back or hint", 3, medals.getMedal(1));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the end dialog a second dialog with the unlocked board image follows, and it is
        // closed too.
        assertNotNull("a board unlocked", ShadowDialog.getLatestDialog().findViewById(R.id.imageView_ban));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void checkAlertOnlyWhenTheSettingIsOn() {
        start(newGame());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // With the alert setting off, setting up a position in check shows no dialog.
        prefs.edit().putBoolean("dispOteAlert", false).commit();
        position(0, 0, 0x88, 4, 0x87, 76, 8);
        assertNull(ShadowDialog.getLatestDialog());
        prefs.edit().putBoolean("dispOteAlert", true).commit();
        // refresh runs again with the setting now on, and the check alert appears while input
        // continues.
        GlHost.run(view, view::refresh);
        assertEquals(view.getContext().getString(R.string.Alert_Ote), text(ShadowDialog.getLatestDialog(), R.id.textView_text));
        assertTrue(view.work instanceof MoveInputWork);
    }

    /** Sets up a position (square, piece pairs; golds in the user's hand), the user to move. */
    void position(int golds, int... squaresAndPieces) {
        // Runs as one GL task, so no frame is drawn from a half-built position.
        GlHost.run(view, () -> {
            // Iterates over a copy, so removePiece may change view.pieces during the loop.
            for (PieceSprite sprite : new ArrayList<>(view.pieces)) {
                view.removePiece(sprite);
            }
            for (int i = 0; i < squaresAndPieces.length; i += 2) {
                PieceSprite sprite = new PieceSprite((byte) squaresAndPieces[i + 1], view);
                // Each sprite is placed on its square and put in front with z order 5 before the
                // hand is set and the view is refreshed.
                sprite.snapToSquare(squaresAndPieces[i]);
                sprite.setZOrder(5);
                view.pieces.add(sprite);
            }
            // Piece kind 5 in the user's hand, counted by golds, as the method's comment says.
            view.setHandCount(0, (byte) 5, golds);
            view.refresh();
        });
    }

    static Intent newGame() {
        // An intent with no extras: the game comes up from whatever settings are saved.
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
    }

    GameActivity start(Intent intent) {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        view = GlHost.gameView(activity);
        GlHost.surface(view, view, 640, 872);
        await(() -> view.work instanceof MoveInputWork);
        return activity;
    }

    /** The virtual board is 640 x 872, the surface too, so a square's centre is its screen point. */
    void tap(int square) {
        PointF p = PieceSprite.indexToPoint(square, view.flipped);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // 50 ms of frames let the touch be handled on the GL thread.
        GlHost.frames(view, view, 50);
    }

    byte[] board() {
        // The board has 95 entries, the same size ShogiRules.generateMoves is given.
        byte[] board = new byte[95];
        GlHost.run(view, () -> view.fillBoard(board));
        return board;
    }

    void await(BooleanSupplier done) {
        // At most 200 rounds of 50 ms of frames. The condition is read from the test thread, and
        // the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            GlHost.frames(view, view, 50);
        }
        // Works queue their next turn as GL events of their own: let those finish too.
        GlHost.run(view, () -> { });
        assertTrue(done.getAsBoolean());
    }

    /** Answers the latest AlertDialog; its click is handed on through the main looper. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, String label) {
        // The whole dialog is searched by label, then the main looper is idled so the click's
        // effects run.
        click(dialog.getWindow().getDecorView(), label);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks every button in the tree whose text equals the label, not only the first.
     */
    static void click(View root, String label) {
        if (root instanceof Button && label.equals(((Button) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }
}
