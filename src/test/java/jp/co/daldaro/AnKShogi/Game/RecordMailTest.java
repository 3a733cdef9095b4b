/*
 * Checks the text that the game menu's Mail sends, in CSA and plain text, first for a played
 * handicap game and then for a record built by hand with a capture, a promotion and a recapture.
 * The default locale selects the text form: symbolic by default, and Japanese with the 同 notation
 * under Locale.JAPAN. Both the handler and the locale are put back after each test.
 */
package jp.co.daldaro.AnKShogi.Game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mailing a game record as text or CSA. */
@RunWith(RobolectricTestRunner.class)
public class RecordMailTest {
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Saved because a test switches the default locale to Japanese.
     */
    final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        Locale.setDefault(locale);
    }

    @Test
    public void handicapGameIsMailedAsCsaAndText() {
        // Handicap 3, with the second player moving first, so the expected CSA starts with "-" as
        // the side to move.
        GameView v = GameRecordTest.play(GameRecordTest.newGame(GameRecordTest.title(), 3), 24, 33, 56, 47);
        String line = "'------------------------------\n";
        assertEquals(line + "N+Player 1\nN-Player 2\nPI82HI\n-\n-3334FU\n+7776FU\n" + line, mail(v, 10));
        assertEquals(line + "△歩３三-３四 ▲歩７七-７六\n" + line, mail(v, 9));
    }

    /** Game menu, Mail, then Text (9) or CSA (10): the record part of the chooser's text. */
    static String mail(GameView v, int type) {
        GameRecordTest.menu(v, 1, 1);
        GameRecordTest.click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), type);
        Intent send = shadowOf(v.getGameActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.indexOf("'---"));
    }

    /** Move 1 ▲3三歩成 takes a pawn, move 2 △同角 takes it back. */
    @Test
    public void recaptureOnMoveTwoInCsaJapaneseAndSymbolicText() {
        Context c = RuntimeEnvironment.getApplication();
        byte[] b = new byte[95];
        ShogiRules.setupBoard(b, 0);
        b[60] = 0;  // the pawn of 3七 stands on 3四
        b[33] = 1;
        Kifu kifu = new Kifu();
        kifu.moves.add(Kifu.createMove(ShogiRules.packMove(33, 24, 1), b));
        b[33] = 0;  // after move 1: と on 3三, a pawn in hand
        b[24] = 9;
        b[81] = 1;
        kifu.moves.add(Kifu.createMove(ShogiRules.packMove(16, 24, 0), b));
        Kifu.GameHeader info = new Kifu.GameHeader();
        // With the human on side 1 and computer level 5, the CSA names come out as "COM Lv5" for +
        // and "You" for -.
        info.humanSide = 1;
        info.comLevel = 5;

        assertEquals("N+COM Lv5\nN-You\nPI\n+\n+3433TO\n-2233KA\n", kifu.toCsaString(c, info));
        assertEquals("▲歩３四x３三+ △角２二x３三\n", kifu.toMailString(c, info));
        Locale.setDefault(Locale.JAPAN);
        // The same record read in Japanese shows the recapture as 同角.
        assertEquals("▲３三歩成 △同角\n", kifu.toMailString(c, info));
    }
}
