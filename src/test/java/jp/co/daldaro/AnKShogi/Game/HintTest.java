/*
 * Checks the game menu's Hint by using a TwoPlayerReplayTest instance as its fixture: that class's
 * start, menu, tap, move and await helpers drive the game screen, and its view is inspected. The
 * hint arrow is found as a MoveArrow among the sprite manager's observers. Its move is checked for
 * legality with ShogiRules against the current board. A tap removes the arrow, and play then goes
 * on.
 */
package jp.co.daldaro.AnKShogi.Game;

import static org.junit.Assert.*;

import android.widget.TextView;

import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game menu's Hint: the engine's move for the user's side, shown as an arrow. */
@RunWith(RobolectricTestRunner.class)
public class HintTest {
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Held only for its helpers and state. JUnit runs no hooks for it, so this class restores the
     * uncaught-exception handler itself.
     */
    final TwoPlayerReplayTest game = new TwoPlayerReplayTest();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Returns the first MoveArrow among the observers, or null when no arrow is shown.
     */
    MoveArrow arrow() {
        for (Object observer : game.view.spriteManager.observers) {
            if (observer instanceof MoveArrow) return (MoveArrow) observer;
        }
        return null;
    }

    /** Hint from the menu, confirmed; the indicator pulses from the start. */
    void askHint() {
        // The hint needs a confirmation. Until yes is pressed the work must not yet be HintWork.
        game.menu(2);
        assertFalse(game.view.work instanceof HintWork);
        TwoPlayerReplayTest.yes();
        // Read on the GL thread so the value is the one the renderer sees.
        GlHost.run(game.view, () -> assertEquals(1f, game.view.handDraw.toAlpha, 0f));
        assertTrue(game.view.work instanceof HintWork && game.view.useHint);
    }

    @Test
    public void hintShowsAnArrowForALegalMoveOfTheUserAndATapRemovesIt() {
        game.start(0, 0);
        askHint();
        game.await(() -> arrow() != null && arrow().ready);
        // Once the arrow is ready, the hint indicator stops pulsing.
        assertEquals(0f, game.view.handDraw.toAlpha, 0f);
        assertFalse(game.enabled(3));
        // The arrow keeps its move as a private int, read by reflection and unpacked into from and
        // to squares.
        ShogiRules.Move hint = new ShogiRules.Move((int) ReflectionHelpers.getField(arrow(), "moveWord"));
        byte[] board = game.board();
        assertEquals(0, ShogiRules.getOwner(board[hint.getFromSquare()]));
        byte[] targets = new byte[95];
        // generateMoves marks each legal destination of the piece on the from-square with a value
        // above zero.
        ShogiRules.generateMoves(hint.getFromSquare(), board, targets, true, true, new ShogiRules.MoveCounter());
        assertTrue("legal", targets[hint.getToSquare()] > 0);
        assertTrue(game.view.getInfoString(GameView.INFOSTRINGTYPE.INFO).contains("Hint: </font>Used"));

        // A tap anywhere on the board ends the hint. Input resumes and the arrow is gone.
        game.tap(40);
        game.await(() -> game.view.work instanceof MoveInputWork);
        assertNull(arrow());
        // After the user's move the computer answers, so tesu reaches 2.
        game.move(56, 47);
        assertEquals(2, game.view.tesu);
    }

    @Test
    public void serverGameWithoutTheSubscriptionOffersTheUpgradeInsteadOfAHint() {
        game.start(0, 1);
        askHint();
        String upgrade = game.activity.getString(R.string.Alert_Upgrade);
        game.await(() -> upgrade.equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.textView_text)).getText().toString()));
        TwoPlayerReplayTest.yes();                  // closing it stops the game
        // With the upgrade offered and closed, the game stops into replay and no arrow is ever
        // drawn.
        game.await(() -> game.view.work instanceof ReplayWork);
        assertNull(arrow());
    }
}
