/*
 * Runs the computer's turn as a small state machine that updateWork advances once startWork has
 * set running. On the first tick it either passes a move already in the record to view.setWork(3),
 * or starts view.thinker on a 95-byte snapshot of the board and moves to state 1. Later ticks poll
 * the thinker until it stops. A real move is written into view.kifu at view.tesu before
 * setWork(3). A result of 0 ends the game, and -1 shows an alert and stops play. Dialogs are
 * posted to view.handler, and every path reaches the view through the weak reference.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.AlertDialog;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.APPDATA;
import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Move;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * コンピュータが手番で行う作業。
 */
public class ComputerMoveWork extends TouchGestureHandler {
    /** 作業実行中か **/
    private boolean running = false;

    /** 親となるビュー **/
    private WeakReference<GameView> viewRef = null;

    // 状態
    private int state = 0;

    /**
     * 親となるビューを取得
     * @return 親となるビュー、解放済みの場合はnull
     */
    private GameView getView() {
        // 親となるビュー(GLSurfaceView)を取得
        return viewRef != null ? viewRef.get() : null;
    }
    /** 作業状態を取得
     * @return 1
     */
    @Override
    public int getState() {
        return 1;
    }

    /**
     * 思考ルーチンを開始
     */
    private void startThinking() {
        GameView view = getView();
        // 思考ルーチンを開始する
        byte board[] = new byte[95];
        // A new array is made on each call, so each search starts from the position as it stands
        // when thinking begins.
        view.fillBoard(board);
        int coefLevel = view.levels[view.teban];
        // In gameMode 0 the stored level becomes level*2-1, so level 3 becomes 5 and level 1 stays
        // 1. Other modes pass the level unchanged.
        if (view.gameMode == 0) {
            coefLevel *= 2;
            --coefLevel;
        }
        // After this call, state 1 makes updateWork poll thinker.isRunning on every tick.
        view.thinker.startThinkAuto(board, view.teban, coefLevel, view.tesu, view.gameMode, view.secondaryMode, view.thinkType);
        // 思考中応答待ち
        state = 1;
    }

    /**
     * 作業を終了
     */
    @Override
    public void endWork() {
        // 詳細ログを出力
        AppUtils.logInfo(toString() + "::endWork");

        // 終了処理を行う
        running = false;
        // Hides and clears the move arrows that updateWork turned on, and fades handDraw out to
        // undo startWork's fadeIn.
        GameView view = getView();
        view.setArrowsShown(false);
        view.clearArrows();
        view.handDraw.fadeOut();
        view.hideSides();
    }

    /**
     * 親となるビューを設定
     * @param view 親となるビュー
     */
    public void setView(GameView view) {
        // 親となるビューを参照
        this.viewRef = new WeakReference<GameView>(view);
    }

    /**
     * 作業を更新
     */
    @Override
    public void updateWork() {
        // Ticks before startWork or after endWork do nothing.
        if (!running) return;

        // ゲーム動作状態
        GameView view = getView();
        switch (state) {
        case 0: {
            // If tesu is below the record length, a move already exists at this index, so it goes
            // to work 3 instead of being computed.
            AppUtils.logDebug("tesu = " + view.tesu + " kifutesu = " + view.kifu.moves.size());
            // 棋譜上の次の手がある場合はそれを指す
            if (view.tesu < view.kifu.moves.size()) {
                view.setWork(3);
                return;
            }
            view.drawLastMove();
            view.setArrowsShown(true);

            // The AI always runs in gameMode 0. In other modes it runs only when the edition is 1.
            // Otherwise the upgrade dialog is posted and the work parks in state 200, which no
            // case handles, so later ticks idle.
            if (view.gameMode == 0 || ((APPDATA) view.getGameActivity().getApplication()).getEdition() == 1) {
                // AIを実行する
                startThinking();
            } else {
                // Dialog work is posted to view.handler so it runs on that handler's thread. The
                // Runnable reads the weak reference again instead of capturing the local view.
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GameView view = getView();
                        view.getGameActivity().showUpgradeDialog();
                    }
                });
                state = 200;
            }
            break;
        }
        case 1: {
            // While the thinker is still running the tick just breaks, and the next tick checks
            // again.
            if (!view.thinker.isRunning()) {
                // 思考結果を取得
                int moveWord = view.thinker.getResult();
                AppUtils.logDebug(String.format("sasite=0x%X", moveWord));
                // A result of -1 falls through to the alert and setStop(1, 2). A result of 0 goes
                // to the end display. Any other value is decoded as a Move.
                if (moveWord != -1) {
                    if (moveWord != 0) {
                        AppUtils.logDebug(new Move(moveWord).describe());
                        // 棋譜を上書きする場合は待ったとして記録
                        if (view.tesu < view.kifu.moves.size()) {
                            view.useTakeBack = true;
                            AppUtils.logDebug("isMatta = YES");
                        }
                        // AI側の着手を棋譜に記録
                        byte board[] = new byte[95];
                        view.fillBoard(board);
                        // The move is built against a board snapshot taken before it is played,
                        // then stored at index tesu, replacing any entry there.
                        Kifu.Move move = Kifu.createMove(moveWord, board);
                        view.kifu.setMove(view.tesu, move);
                        // 駒送りを開始
                        view.setWork(3);
                    } else {
                        // Moving to state 2, which no case handles, stops any further polling
                        // while the end display is pending.
                        state ++;
                        // 終局表示を実行
                        view.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GameView view = getView();
                                view.showEnd(3, view.teban ^ 1);
                            }
                        });
                        // teban ^ 1 flips the lowest bit of the side to move. The same value goes
                        // to both showEnd and setStop.
                        view.setStop(3, view.teban ^ 1);
                    }
                    return;
                }
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GameView view = getView();
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        AppUtils.setDialogMessage(builder, view.getGameActivity(), R.string.Alert_Think_Chudan);
                        builder.setPositiveButton(R.string.Close, null);
                        builder.show();
                    }
                });
                view.setStop(1, 2);
                // Leaving state 1 makes sure this alert is posted only once.
                state ++;
                break;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * 作業を開始
     */
    @Override
    public void startWork() {
        // 詳細ログを出力
        AppUtils.logInfo(toString() + "::startWork");

        // Input mode 0 is set, the side display is refreshed and handDraw fades in before running
        // is set, so the first updateWork tick finds the view prepared.
        GameView view = getView();
        GameActivity activity = view.getGameActivity();
        if (activity != null) {
            activity.setInputMode(0);
        }
        view.updateSides();
        view.handDraw.fadeIn();
        running = true;
    }

    /**
     * 思考を開始、できない場合は中断を表示
     */
    public void requestMove() {
        // Unlike state 0 of updateWork, this checks only the edition, not gameMode, and it neither
        // replays recorded moves nor shows arrows. Its else path shows the same alert and
        // setStop(1, 2) as a search that returned -1.
        GameView view = getView();
        if (((APPDATA) view.getGameActivity().getApplication()).getEdition() == 1) {
            // AIを実行する
            startThinking();
        } else {
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    GameView view = getView();
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    AppUtils.setDialogMessage(builder, view.getGameActivity(),R.string.Alert_Think_Chudan);
                    builder.setPositiveButton(R.string.Close, null);
                    builder.show();
                }
            });
            view.setStop(1, 2);
        }
    }
}
