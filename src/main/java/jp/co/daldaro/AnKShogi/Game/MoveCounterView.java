/*
 * Shows a hand piece with a two-digit count beside it. The constructor places the piece sprite at
 * the hand square for its owner and unpromoted kind, and adds two digit sprites at that square's
 * bottom-right corner. It then calls setCount(0), which hides everything until a real count is
 * set. setCount picks each digit's image from digitUvs and decides which sprites are hidden.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.RectF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Piece;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules.Square;

/**
 * 駒と枚数（2桁の数字）を表示するインジケータ。
 */
public class MoveCounterView {
    /** 数字スプライト（0-9）のUV座標配列 **/
    public static final int digitUvs[][] = {
            {0, 996}, {20, 996}, {40, 996}, {60, 996}, {80, 996},
            {100, 996}, {120, 996}, {140, 996}, {160, 996}, {180, 996},
        };

    /** 親となるゲームビュー **/
    private WeakReference<GameView> viewRef = null;

    /** 表示する駒 **/
    private Piece piece = new Piece();

    /**
     * 表示する数 - 1以下で数字スプライトを隠す
     */
    private int count = 0;

    /**
     * 駒スプライト
     */
    private PieceSprite indicator = null;

    /**
     * 1桁目（１）、２桁目（１０）のスプライト（右側が１桁目）
     */
    private int digitSprites[] = new int[2];

    /**
     * @param pieceValue 表示する駒
     * @param view 親と関連付け
     */
    public MoveCounterView(byte pieceValue, GameView view) {
        setView(view);
        piece.setValue(pieceValue);
        int owner = piece.getOwner();
        byte preKind = piece.getUnpromotedKind();
        Square square = new Square(owner, preKind);

        // 駒スプライトを生成
        indicator = new PieceSprite(piece.getValue(), view);
        indicator.snapToSquare(square); indicator.setZOrder(4);

        // 1桁目・10桁目スプライトを設定（レイヤ=4）
        final float digitW = 20;
        final float digitH = 24;
        RectF rect = PieceSprite.squareToRect(square, view.flipped);
        // i = 0 is the ones digit at rect.right - 20 and i = 1 is the tens digit at rect.right -
        // 40, both 24 pixels above rect.bottom. For example, right 300 and bottom 200 give x 280
        // and 260 at y 176.
        for (int i = 0; i < 2; i++) {
            digitSprites[i] = view.boardDraw.newObject(1);
            view.boardDraw.setZOrder(digitSprites[i], 4);
            view.boardDraw.setImageTexture(digitSprites[i], view.textures.handle, 0);
            view.boardDraw.setTranslation(digitSprites[i], rect.right - digitW*(i+1), rect.bottom - digitH);
        }
        // count is still 0 here, so this hides both digits and the piece.
        setCount(count);
    }

    /**
     * 親となるビューを取得
     * @return 親となるビュー、解放済みの場合はnull
     */
    private GameView getView() {
        // 親となるビュー(GLSurfaceView)を取得
        return viewRef != null ? viewRef.get() : null;
    }

    /**
     * 駒スプライトを更新する
     */
    public void update() {
        if (indicator != null)
            indicator.update();
    }

    /**
     * 数を表示 - 1以下で数字を、0で駒も隠す
     * @param count 表示する数
     */
    public void setCount(int count) {
        // 数字スプライトを更新
        GameView view = getView();
        this.count = count;
        // A count of 12 gives low 2 and high 1. A count of 7 gives high 0, which hides the tens
        // digit below. The % 10 keeps high inside digitUvs, so 123 is drawn as 23.
        int low = count % 10;
        int high = (count / 10) % 10;
        view.boardDraw.setImageParam(digitSprites[1], 0,0,20,24, digitUvs[high][0],digitUvs[high][1],20,24);
        view.boardDraw.setImageParam(digitSprites[0], 0,0,20,24, digitUvs[low][0],digitUvs[low][1],20,24);
        // 1以下の場合は数字を両方とも隠し、10の位が 0 の場合は10の位だけ隠す
        if (this.count <= 1) {
            // A count of 1 shows the piece with no number.
            view.boardDraw.setHide(digitSprites[1], true);
            view.boardDraw.setHide(digitSprites[0], true);
        } else {
            if (high <= 0)
                view.boardDraw.setHide(digitSprites[1], true);
            else
                view.boardDraw.setHide(digitSprites[1], false);
            view.boardDraw.setHide(digitSprites[0], false);
        }
        // Only a count of 0 or below hides the piece itself.
        if (this.count <= 0)
            // 0の場合、駒を隠す
            view.boardDraw.setHide(indicator.spriteId, true);
        else
            view.boardDraw.setHide(indicator.spriteId, false);
    }

    /**
     * 親となるビューを設定
     * @param view 親となるビュー
     */
    public void setView(GameView view) {
        this.viewRef = new WeakReference<GameView>(view);
    }

    /**
     * 駒スプライトに選択状態を渡す
     * @param selected 駒スプライトに渡す値
     */
    public void setSelected(boolean selected) {
        // indicator is created in the constructor, so this works right after construction.
        indicator.animateSelect(selected);
    }
}
