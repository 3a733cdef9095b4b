/*
 * Tests the server game path end to end. The title's server button checks the subscription,
 * opening the Store screen when unpaid or the online menu when paid. A paid game sends a binary
 * request to a local HTTP server built by ThinkServer and plays the move it answers. Before each
 * test that server starts on a free port and the JVM's http.proxyHost and http.proxyPort point at
 * it, so the app's HTTP calls reach it; each request body is recorded in requests and each reply
 * byte is copied into reply. A test may swap the answer handler to send a bad reply. restore()
 * stops the server and puts back the proxy properties, the setOwnedForTest value and the uncaught
 * exception handler.
 */
package jp.co.daldaro.AnKShogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.b_2;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogi.Game.GameView;
import jp.co.daldaro.AnKShogi.Game.GlHost;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogiLite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import think.example.ThinkServer;

/** The server game: the subscription check, and the computer's moves from the think server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerGameTest {
    /**
     * The JVM properties that route plain HTTP through a proxy: index 0 is the host and index 1
     * the port.
     */
    static final String[] PROXY = {"http.proxyHost", "http.proxyPort"};
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Values from before the test, null when unset, so restore() can either clear or reset each
     * one.
     */
    final String[] proxy = {System.getProperty(PROXY[0]), System.getProperty(PROXY[1])};
    /**
     * A thread-safe list, because the server's handler thread adds to it while the test thread
     * reads it.
     */
    final List<byte[]> requests = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream reply = new ByteArrayOutputStream();
    /**
     * Not final: a test may replace it before the game starts. The recording handler looks it up
     * on every exchange, so the new handler takes effect at once.
     */
    HttpHandler answer = new ThinkServer();
    HttpServer server;

    @Before
    public void startThinkServer() throws IOException {
        // Port 0 asks for any free port. The handler reads the whole body first, then gives the
        // exchange a fresh input stream over the same bytes so answer can read it again. It also
        // wraps the response stream so every byte written is copied into reply.
        server = ThinkServer.start(0, exchange -> { // records what passes
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(body);
            exchange.setStreams(new ByteArrayInputStream(body), new FilterOutputStream(exchange.getResponseBody()) {
                @Override
                public void write(int b) throws IOException {
                    reply.write(b);
                    super.write(b);
                }
            });
            answer.handle(exchange);
        });
        // The proxy port is read from the started server, since the port was chosen at bind time.
        System.setProperty(PROXY[0], "127.0.0.1");
        System.setProperty(PROXY[1], String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void restore() {
        server.stop(0);
        // setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        for (int i = 0; i < 2; i++) {
            if (proxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], proxy[i]);
        }
        // Undoes the setOwnedForTest call made in the paid test so it cannot carry into the next
        // test.
        b_2.setOwnedForTest(null, 0);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void unpaidCheckOpensTheStoreAndBackLeavesNoOnlineMenu() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pass presses the button anew. The count of closed checking dialogs must equal the
        // pass number, so the second press runs a fresh check.
        for (int press = 1; press <= 2; press++) { // the second press checks again
            Intent store = pressServerButton(main);
            assertEquals(Store.class.getName(), store.getComponent().getClassName());
            assertEquals(press, checkingDialogsClosed());
            // The store is backed out of and its result code fed to the title. Afterwards the auth
            // result must be 2, no online menu may show, and the title must accept input.
            Store screen = Robolectric.buildActivity(Store.class, store).setup().get();
            screen.onBackPressed();
            shadowOf(main).receiveResult(store, shadowOf(screen).getResultCode(), null);
            assertEquals(2, APPDATA.getApp(main).getAuthResult());
            assertFalse(ShadowDialog.getLatestDialog() instanceof MenuDialog);
            assertTrue(((TitleView) main.findViewById(1001)).inputEnabled);
        }
    }

    @Test
    public void paidServerGameTakesTheComputersMoveFromTheThinkServer() throws Exception {
        saveSettings(0); // Lv300, the computer moves first
        b_2.setOwnedForTest("svr_shogi_1month", System.currentTimeMillis());
        ActivityController<MainActivity> title = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = title.get();
        // A null return means the online menu opened rather than another screen. Exactly one
        // checking dialog has closed, and the auth result is 1.
        assertNull(pressServerButton(main));
        assertEquals(1, checkingDialogsClosed());
        assertEquals(1, APPDATA.getApp(main).getAuthResult());
        // expires_date is in seconds, so the current milliseconds are divided by 1000. The allowed
        // window of 27 to 31 days is 2,332,800 to 2,678,400 seconds.
        long expires = prefs().getLong("expires_date", 0) - System.currentTimeMillis() / 1000;
        assertTrue("a month ahead", expires > 27 * 86400 && expires <= 31 * 86400);

        ShadowDialog.getLatestDialog().findViewById(3).performClick(); // the online menu's New game
        // Idling runs the click's posted work, so the new game screen has been started, and it
        // must carry mode 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent newGame = shadowOf(main).getNextStartedActivity();
        assertEquals(1, newGame.getIntExtra("mode", 0));
        title.pause(); // the title is left for the new game screen
        NewGameActivity options = Robolectric.buildActivity(NewGameActivity.class, newGame).setup().get();
        // The button shows the saved Lv300 level 150. The chooser it starts is answered by hand
        // with 105, so the request must carry 105, not 150.
        click(options, "Lv150");
        Intent levels = shadowOf(options).getNextStartedActivity();
        assertEquals(1, levels.getIntExtra("type", 0)); // the Lv300 chooser
        shadowOf(options).receiveResult(levels, Activity.RESULT_OK, new Intent().putExtra("level", 105));
        click(options, "OK");
        // The options' result goes back to the title, which then starts the game activity that
        // play() runs.
        shadowOf(main).receiveResult(newGame, shadowOf(options).getResultCode(), null);
        GameView game = play(shadowOf(main).getNextStartedActivity());

        // play() stops as soon as the first move is recorded, so exactly one request has been
        // sent.
        assertEquals(1, requests.size());
        ByteBuffer r = request(0);
        // The request begins with an 8-byte ASCII tag. It is followed by little-endian shorts at 8
        // and 10, the side byte at 107, the level short at 108 and the count short at 110. For
        // example, the level reads 105, as chosen above.
        assertEquals("SHIP0100 1 112 side 0 level 105 count 0", new String(requests.get(0), 0, 8, "US-ASCII") + " "
                + r.getShort(8) + " " + r.getShort(10) + " side " + r.get(107) + " level " + r.getShort(108)
                + " count " + r.getShort(110));
        // The reply carries the move as a little-endian int at offset 12, and the game's first
        // kifu entry must hold that exact word.
        int move = ByteBuffer.wrap(reply.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
        assertEquals(move, game.kifu.moves.get(0).moveWord);
        byte[] board = new byte[95], moves = new byte[81];
        ShogiRules.setupBoard(board, 0);
        // The bits above the low byte are passed to generateMoves as its first argument. The low
        // seven bits index the result array, which must hold 1 there on side 0's starting board.
        ShogiRules.generateMoves(move >> 8, board, moves, true, true, null);
        assertEquals("a legal move of side 0", 1, moves[move & 0x7F]);
        // Frames run in batches of 100, up to 50 times, until tesu leaves 0, meaning the recorded
        // move has been played.
        for (int i = 0; i < 50 && game.tesu == 0; i++) GlHost.frames(game, game, 100);
        assertEquals("played", 1, game.tesu);
    }

    @Test
    public void expertGameSendsItsThinkTypeAndLevel() throws Exception {
        // Expert settings produce a different request: tag SHUT0100, single-byte type and level at
        // 108 and 109, and no count short.
        saveSettings(1);
        subscription(86400);
        play(newGame());
        ByteBuffer r = request(0);
        assertEquals("SHUT0100 1 110 side 0 type 1 level 3", new String(requests.get(0), 0, 8, "US-ASCII") + " "
                + r.getShort(8) + " " + r.getShort(10) + " side " + r.get(107) + " type " + r.get(108)
                + " level " + r.get(109));
        // The body is exactly 110 bytes, ending where the Lv300 request's count short starts.
        assertEquals(110, r.limit());
    }

    @Test
    public void malformedReplyOrNoServerStopsTheGame() throws Exception {
        saveSettings(0);
        subscription(86400);
        // The replacement answer sends only a four-byte tag, too short to hold the move int at
        // offset 12.
        answer = exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {'S', 'H', 'I', 'P'});
            exchange.close();
        };
        // Run 0 gets the short reply. After server.stop the proxy port has no listener, so run 1
        // covers a failed connection. Both runs must leave no move, stopReason 1 and the same
        // alert.
        for (int run = 0; run < 2; run++) {
            GameView game = play(newGame());
            assertEquals(0, game.kifu.moves.size());
            assertEquals(1, game.stopReason);
            assertEquals("The computer cannot think now, so the game has been stopped.", alertText());
            server.stop(0); // the second game finds no server
            // Clears recorded alerts so the second run cannot pass on the first run's dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void expiredSubscriptionAsksForTheUpgrade() throws Exception {
        saveSettings(0);
        // The subscription expired a minute ago, so the game must show this alert without sending
        // any request.
        subscription(-60);
        GameView game = play(newGame());
        assertEquals(0, game.kifu.moves.size());
        assertEquals("The server game needs the subscription.", alertText());
        assertTrue(requests.isEmpty());
    }

    /** Presses the title's server game button; returns the screen it opens, or null for the online menu. */
    static Intent pressServerButton(MainActivity main) throws InterruptedException {
        TitleView title = (TitleView) main.findViewById(1001);
        // Touches the title view (id 1001) with DOWN then UP at one point.
        AppStartTest.touch(title, MotionEvent.ACTION_DOWN, 300, 630);
        AppStartTest.touch(title, MotionEvent.ACTION_UP, 300, 630);
        // Polls up to 300 times, 10 ms apart (about 3 seconds), idling the main looper each pass
        // because the outcome arrives asynchronously. A started activity is checked before the
        // menu in the same pass.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog menu = ShadowDialog.getLatestDialog();
            if (shadowOf(main).peekNextStartedActivity() != null) return shadowOf(main).getNextStartedActivity();
            if (menu instanceof MenuDialog && menu.isShowing()) return null;
        }
        throw new AssertionError("the button did nothing");
    }

    /** How many "Checking..." dialogs were shown and closed again. */
    static int checkingDialogsClosed() {
        // Counts only AlertDialogs with this exact message that are no longer showing, so a check
        // still in progress is not counted.
        int closed = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !dialog.isShowing() && "Checking your subscription…".equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                closed++;
            }
        }
        return closed;
    }

    /** The computer plays side 0; Lv300 at 150, or expert level 3 with think type 1. */
    static void saveSettings(int vsTypeServer) {
        // Both computer modes are saved at once. vsTypeServer picks between them, teban 1 makes
        // the request's side byte 0, and each mode's level fields are filled.
        MainActivity.GameSettings settings = new MainActivity.GameSettings();
        settings.vsTypeServer = vsTypeServer;
        settings.teban = 1;
        settings.comLevelLv300 = 150;
        settings.comLevel4dan = 3;
        settings.comType4dan = 1;
        MainActivity.saveGameSettings(RuntimeEnvironment.getApplication(), settings);
    }

    /** The stored subscription expires this many seconds from now, read as the title does on leaving. */
    static void subscription(long seconds) {
        // Stores an absolute expiry in epoch seconds, so negative seconds give a past date.
        // commit() writes before update() runs.
        prefs().edit().putLong("expires_date", System.currentTimeMillis() / 1000 + seconds).commit();
        ((APPDATA) RuntimeEnvironment.getApplication()).update();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The server game's options confirmed as they are; returns the game screen MainActivity then opens. */
    static Intent newGame() {
        // The screen gets the same mode 1 extra the title sends for the server game.
        NewGameActivity options = Robolectric.buildActivity(NewGameActivity.class,
                new Intent().putExtra("mode", 1)).setup().get();
        click(options, "OK");
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // Returns a plain GameActivity intent rather than one captured from the title.
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Plays the game screen until the computer has moved or an alert shows. */
    static GameView play(Intent intent) {
        // The view gets a 640 x 960 surface, then frames run in batches of 100, up to 100 times,
        // until a move is recorded or an alert is showing. The view is returned either way, so
        // callers check the outcome themselves.
        GameView view = GlHost.gameView(Robolectric.buildActivity(GameActivity.class, intent).setup().get());
        GlHost.surface(view, view, 640, 960);
        for (int i = 0; i < 100 && view.kifu.moves.isEmpty(); i++) {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) break;
            GlHost.frames(view, view, 100);
        }
        return view;
    }

    ByteBuffer request(int i) {
        // Wraps the recorded body for little-endian reads. The getShort and get calls use absolute
        // offsets, so the position never moves.
        return ByteBuffer.wrap(requests.get(i)).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the message from the alert's textView_text view. If no alert was shown, the null
        // alert makes this throw.
        return ((TextView) alert.findViewById(R.id.textView_text)).getText().toString();
    }
}
