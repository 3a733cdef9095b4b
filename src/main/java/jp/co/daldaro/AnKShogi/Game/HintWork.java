/*
 * Runs a hint search for the player and shows the suggested move as an arrow. startWork fades
 * handDraw in and sets running. updateWork then starts view.thinker at hintLevel and moves to
 * state 1, polls it, and on a move registers hintArrow with spriteManager before entering state
 * 100. In state 100 a tap, or closing the no-hint dialog, calls nextWork, which clears running and
 * refreshes the view. endWork unregisters and hides the arrow and fades handDraw out.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.APPDATA;
import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Move;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * プレイヤーのヒント要求実行中に行う作業。
 */
public class HintWork extends TouchGestureHandler {
    /** 作業実行中か **/
    private boolean running = false;

    /** 親となるビュー **/
    private WeakReference<GameView> viewRef = null;

    /** 操作状態 **/
    private int state = 0;

    /** ヒントの思考レベル **/
    private int hintLevel = 100;

    /**
     * ヒントの指し手表示
     */
    private MoveArrow hintArrow = new MoveArrow();

    /**
     * 親となるビューを取得
     * @return 親となるビュー、解放済みの場合はnull
     */
    private GameView getView() {
        // 親となるビュー(GLSurfaceView)を取得
        return viewRef != null ? viewRef.get() : null;
    }

    /**
     * 次の作業に移る
     */
    private void nextWork() {
        // 詳細ログを出力
        AppUtils.logInfo(toString() + "::nextWork");

        // 作業を仕事に移す
        GameView view = getView();
        // Clearing running first turns later ticks and taps into no-ops, and then view.refresh is
        // called.
        running = false; view.refresh();
    }

    /**
     * ヒント要求処理
     */
    private void requestHint() {
        GameView view = getView();
        // 思考ルーチンを開始する
        byte board[] = new byte[95];
        view.fillBoard(board);
        // The search always uses hintLevel and passes 0 for all three mode arguments. The computer
        // turn instead passes the game's own level and modes.
        view.thinker.startThinkAuto(board, view.teban, hintLevel, view.tesu, 0, 0, 0);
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
        GameView view = getView();
        // The arrow is unregistered before it is hidden, so spriteManager stops notifying it. The
        // field is then set to null.
        view.spriteManager.removeObserver(hintArrow);
        hintArrow.hide();
        hintArrow = null;
        view.handDraw.fadeOut();
    }

    /**
     * 作業実行中のタップを処理
     */
    @Override
    public void handleTap(PointF down, PointF curr) {
        // Taps before the hint is shown, including while the thinker runs, are ignored.
        if (!running) return;
        // ヒント表示中ならタップで終了
        if (state == 100)
            nextWork();
    }

    /**
     * 親となるビューを設定
     * @param view 親となるビュー
     */
    public void setView(GameView view) {
        // 親となるビューを参照
        this.viewRef = new WeakReference<GameView>(view);
    }

    /** 作業状態を取得
     * @return 6
     */
    @Override
    public int getState() {
        return 6;
    }

    /**
     * 作業を更新
     */
    @Override
    public void updateWork() {
        if (!running) return;

        // ゲーム動作状態
        GameView view = getView();
        switch (state) {
        case 0: {
            AppUtils.logDebug("tesu = " + view.tesu + " kifutesu = " + view.kifu.moves.size());
            // Same gate as the computer turn: gameMode 0 or edition 1 runs the search. Otherwise
            // the upgrade dialog is posted and state 200, which no case handles, leaves the work
            // idle.
            if (view.gameMode == 0
                    || ((APPDATA) view.getGameActivity().getApplication()).getEdition() == 1) {
                // ヒント要求を実行する
                requestHint();
            } else {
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
        case 1:
            if (!view.thinker.isRunning()) {
                // 思考結果を取得
                int moveWord = view.thinker.getResult();
                AppUtils.logDebug(String.format("sasite=0x%X", moveWord));
                // handDraw fades out as soon as the thinker stops, whatever the result.
                view.handDraw.fadeOut();
                // A result of -1 leads to the interrupted-search alert below. A result of 0 means
                // no hint and shows a dialog. Any other value is drawn as an arrow.
                if (moveWord != -1) {
                    if (moveWord != 0) {
                        AppUtils.logDebug(new Move(moveWord).describe());
                        // ヒントを表示
                        hintArrow.show(moveWord, view);
                        // Registering with spriteManager keeps the arrow receiving updates until
                        // endWork removes it.
                        view.spriteManager.addObserver(hintArrow);
                    } else {
                        view.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only getContext is needed here, so the GameView is held as its
                                // GLSurfaceView supertype.
                                GLSurfaceView view = getView();
                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                builder.setMessage(R.string.Alert_Hint_None);
                                builder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog ends the work, just as a tap in state
                                        // 100 does.
                                        nextWork();
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                    // 終端状態に設定
                    state = 100;
                    // State 100 is set for both the arrow and the no-hint case, so a tap can also
                    // end the work while the dialog is still open.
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
                // Here running is cleared directly, so the work stops without view.refresh being
                // called.
                view.setStop(1, 2);
                running = false;
                return;
            }
            break;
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

        GameView view = getView();
        GameActivity activity = view.getGameActivity();
        if (activity != null) {
            activity.setInputMode(0);
        }
        // handDraw fades in while the hint is computed and fades out in state 1 once the thinker
        // stops.
        view.handDraw.fadeIn();
        running = true;
    }

    /**
     * ヒント要求を開始、できない場合は次の作業に移る
     */
    public void startHint() {
        GameView view = getView();
        // This checks only the edition. Any edition other than 1 ends the work at once through
        // nextWork, with no dialog.
        if (((APPDATA) view.getGameActivity().getApplication()).getEdition() == 1) {
            // ヒント要求を実行する
            requestHint();
        } else {
            nextWork();
        }
    }
}
