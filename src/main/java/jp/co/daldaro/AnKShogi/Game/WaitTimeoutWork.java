/*
 * Paces auto play of the record. startWork turns auto play on, disables the activity's controls
 * and reads the delay from the display settings. On the first start it plays the next move at once
 * through handleWaitTimeout. On later starts during auto play it shows the last move and waits
 * until updateWork sees the delay pass. A tap, a pending stop request or running out of recorded
 * moves ends auto play through resetAndNext, and endWork re-enables the controls once auto play is
 * off.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;

/**
 * 棋譜の自動再生で、次の手まで待つ作業。
 */
public class WaitTimeoutWork extends TouchGestureHandler {
    /** 作業実行中か **/
    private boolean running = false;

    /** 親となるビュー **/
    private WeakReference<GameView> viewRef = null;

    /** 待ち開始時刻 **/
    private long startTime = 0;
    /** 待ち時間 **/
    private long timeout = 0;

    /**
     * 親となるビューを取得
     * @return 親となるビュー、解放済みの場合はnull
     */
    private GameView getView() {
        // 親となるビュー(GLSurfaceView)を取得
        return viewRef != null ? viewRef.get() : null;
    }

    /** 作業状態を取得
     * @return 7
     */
    @Override
    public int getState() {
        return 7;
    }

    /**
     * 待ち時間経過時の処理
     */
    private void handleWaitTimeout() {
        // 詳細ログを出力
        AppUtils.logInfo(toString() + "::handleWaitTimeout");

        // 棋譜上の手が残っているか?
        GameView view = getView();
        // A tesu at or past the record length, such as tesu 10 with 10 moves, means no recorded
        // move is left.
        if (view.tesu >= view.kifu.moves.size()) {
            // 棋譜上の手が残っていない場合は再生を終了
            resetAndNext();
            return;
        }
        // 次の手を再生
        running = false;
        // running is cleared before switching to work 3, so no further tick of this work acts.
        view.setWork(3);
    }

    /**
     * 次の作業に移る
     */
    private void nextWork() {
        // 詳細ログを出力
        AppUtils.logInfo(toString() + "::nextWork");

        // 作業を仕事に移す
        GameView view = getView();
        running = false; view.refresh();
    }

    /**
     * 再生状態を解除し、次の作業に移る
     */
    private void resetAndNext() {
        GameView view = getView();
        // Clearing autoPlaying here means a later endWork on this work posts the re-enabling of
        // the controls.
        view.autoPlaying = false; view.stopRequested = false; nextWork();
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
        view.setArrowsShown(false);
        view.clearArrows();
        // Controls stay disabled between moves while auto play continues, and come back only once
        // it has ended.
        if (!view.autoPlaying) view.handler.post(new Runnable() {
            @Override
            public void run() {
                GameActivity activity= getView().getGameActivity();
                if (activity != null) {
                    activity.setControlsEnabled(true);
                }
            }
        });
    }

    /**
     * 作業実行中のタップを処理
     * @param down タッチ位置座標
     * @param drag タッチ位置座標
     */
    @Override
    public void handleTap(PointF down, PointF drag) {
        // 詳細ログを出力
        AppUtils.logInfo(toString() + "::handleSingleTapAtLocation");

        // Any tap while waiting stops auto play.
        if (!running) return;
        // 再生を中断
        resetAndNext();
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
        if (!running) return;

        // 時間が経過したか?
        if (System.currentTimeMillis() - startTime >= timeout) {
            // With playSpeed 500 and a wait started at t, the first tick at or after t+500 plays
            // the next move or ends auto play.
            handleWaitTimeout();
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

        // 中断が要求されている場合は再生を終了
        if (view.stopRequested) {
            // A stop requested during the previous move's animation ends auto play here, before
            // any wait.
            resetAndNext();
            return;
        }

        GameActivity activity = view.getGameActivity();
        if (activity != null) {
            activity.setInputMode(0);
        }

        // The controls are disabled through view.handler, so the change runs on that handler's
        // thread.
        view.handler.post(new Runnable() {
            @Override
            public void run() {
                GameActivity activity= getView().getGameActivity();
                if (activity != null) {
                    activity.setControlsEnabled(false);
                }
            }
        });

        // ディスプレイ設定
        final MainActivity.DisplaySettings displaySettings = new MainActivity.DisplaySettings();
        MainActivity.loadDisplaySettings(view.getContext(), displaySettings);
        // playSpeed is compared with currentTimeMillis differences, so it acts as a delay in
        // milliseconds.
        timeout = displaySettings.playSpeed;

        // 再生中か?
        if (!view.autoPlaying) {
            // 再生を開始
            view.autoPlaying = true;
            view.stopRequested = false;
            // The first move of auto play is not delayed.
            handleWaitTimeout();
        } else {
            // 棋譜上の手が残っていない場合は再生を終了
            if (view.tesu >= view.kifu.moves.size()) {
                resetAndNext();
                return;
            }
            // Between moves, the last move and its arrows stay shown during the wait.
            view.drawLastMove();
            view.setArrowsShown(true);
            // 待ちを開始
            this.startTime = System.currentTimeMillis();
        }
        running = true;
    }
}
