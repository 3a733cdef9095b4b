/*
 * Animates the move at view.tesu in view.kifu. startWork decodes the move and sends the moving
 * piece's sprite toward its target square. updateWork then steps through states that wait for that
 * motion, carry any captured piece to the mover's hand, and run the promotion animation. Every
 * path ends in finishOrNext, which skips the turn when a stop was requested during auto play and
 * otherwise calls view.setWork(4). Moving sprites sit at z-order 6 and drop to 5 when they land.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Move;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Piece;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Square;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;

/**
 * 棋譜の1手を駒の移動アニメーションで表示する作業。
 */
public class MoveAnimationWork extends TouchGestureHandler {
    /** 作業実行中か **/
    private boolean running = false;

    /** 親となるビュー **/
    private WeakReference<GameView> viewRef = null;

    /**
     * 動かす駒のスプライト
     */
    private PieceSprite fromSquareSprite = null;
    /**
     * 取られる駒のスプライト
     */
    private PieceSprite toSquareSprite = null;

    /**
     * 指し手から得た値、正なら移動後に駒を動かす
     */
    private int promote = 0;

    /** 状態 **/
    private int state = 0;

    /**
     * 親となるビューを取得
     * @return 親となるビュー、解放済みの場合はnull
     */
    private GameView getView() {
        // 親となるビュー(GLSurfaceView)を取得
        return viewRef != null ? viewRef.get() : null;
    }

    /**
     * 作業状態を取得
     * @return 3
     */
    @Override
    public int getState() {
        // 3 is also the number that the computer-turn and wait works pass to view.setWork when a
        // recorded move exists at tesu.
        return 3;
    }

    /**
     * 再生中に中断が要求されていればスキップし、そうでなければ待ち作業に移る
     */
    private void finishOrNext() {
        GameView view = getView();
        // stopRequested only matters during auto play. handleTap in this work sets it.
        if (view.autoPlaying && view.stopRequested)
            view.skipTurn();
        else {
            view.setWork(4);
        }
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

        if (!running) return;
        // 再生中なら中断を要求
        GameView view = getView();
        if (view.autoPlaying) {
            // The tap only requests the stop. The current animation still finishes, and
            // finishOrNext acts on the request.
            view.stopRequested = true;
        }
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
        // 動作中のみ有効
        if (!running) return;
        GameView view = getView();
        switch (state) {
        // The piece sound plays in this state only for a plain move. A capture plays it when the
        // captured piece reaches the hand and a promotion plays it when the promotion ends, so a
        // capture with promotion plays it twice.
        case 1:
            // 駒の移動終了を確認
            if (fromSquareSprite.isMoving())
                break;
            // 駒音を鳴らす
            if (promote == 0 && toSquareSprite == null)
                view.playSe(view.teban);
            // The landed piece drops from layer 6 to 5, so a captured piece raised to 6 next is
            // drawn above it.
            view.boardDraw.setZOrder(fromSquareSprite.spriteId, 5);
            if (toSquareSprite == null) {
                if (promote > 0) {
                    fromSquareSprite.setPromotion(1, true);
                    state = 3;
                    break;
                }
                // 完了処理
                finishOrNext();
                break;
            }
            // 取った駒を持駒の位置へ移動
            byte preKind = toSquareSprite.piece.getUnpromotedKind();
            // The captured piece goes to the hand slot of the side to move, under its unpromoted
            // kind, so a promoted piece arrives as its base kind.
            PointF pt = PieceSprite.squareToPoint(new Square(view.teban, preKind), view.flipped);
            view.boardDraw.setZOrder(toSquareSprite.spriteId, 6);
            toSquareSprite.moveToPoint(pt);
            state = 2;
            break;
        case 2:
            // 持駒への移動終了を確認
            if (toSquareSprite.isMoving())
                break;
            // 駒音を鳴らす
            view.playSe(view.teban);
            // 駒を持駒に加える
            view.removePiece(toSquareSprite);
            // The sprite leaves the board first, and then the hand count for its unpromoted kind
            // rises by one.
            byte kind = toSquareSprite.piece.getUnpromotedKind();
            view.addHandCount(view.teban, kind, 1);
            if (promote > 0) {
                fromSquareSprite.setPromotion(1, true);
                state = 3;
                break;
            }
            // 完了処理
            finishOrNext();
            break;
        case 3:
            // Waits for the setPromotion animation, started in state 1 or 2, to end.
            if (fromSquareSprite.isPromoting())
                break;
            // 駒音を鳴らす
            view.playSe(view.teban);
            // 完了処理
            finishOrNext();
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
        // 現在の手を取得
        Kifu.Move move = null;
        // A tesu past the end of the record throws here. The trace is printed and move stays null.
        try {
            move = view.kifu.moves.get(view.tesu);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (move == null) {
            AppUtils.logError("error: 棋譜がありません: tesu=" + view.tesu + ", size=" + view.kifu.moves.size());
            // No case handles state 99, so with running true updateWork just idles and no next
            // work is chosen.
            state = 99;
            running = true;
            return;
        }
        Move thisMove = new Move(move.moveWord);
        Square from = new Square(thisMove.getFromSquare());
        Square to = new Square(thisMove.getToSquare());
        // An owner flag of 0 on the from square means a piece on the board. Otherwise the from
        // square carries a hand piece to drop.
        if (from.getOwnerFlag() == 0) {
            // 盤上の駒を移動する
            fromSquareSprite = view.findSprite(from);
            // toSquareSprite is null when the target square is empty, which sends state 1 down the
            // no-capture path.
            toSquareSprite = view.findSprite(to);
            promote = thisMove.getPromoteFlag();
            view.boardDraw.setZOrder(fromSquareSprite.spriteId, 6);
        } else {
            // 持駒を打つ
            Piece piece = new Piece(from.getPiece());
            int owner = piece.getOwner();
            byte preKind = piece.getUnpromotedKind();
            // A dropped piece has no sprite yet, so one is created at its hand slot and added to
            // view.pieces, and the hand count falls by one before the piece moves.
            fromSquareSprite = new PieceSprite(piece.getValue(), view);
            PointF pt = PieceSprite.squareToPoint(new Square(owner, preKind), view.flipped);
            fromSquareSprite.snapToPoint(pt);
            view.boardDraw.setZOrder(fromSquareSprite.spriteId, 6);
            view.pieces.add(fromSquareSprite);
            view.addHandCount(owner, preKind, -1);
        }
        // Both paths end by sending the sprite to the target square's index.
        fromSquareSprite.moveToSquare(to.getIndex());
        state = 1;
        running = true;
    }
}
