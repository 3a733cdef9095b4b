/*
 * Shows one 72-pixel overlay sprite at one of two slots and fades its alpha in or out. setup picks
 * the image and place from the position index, which is swapped when the view is flipped, and from
 * whether komaochi is positive. onNotified is called as a BoardObserver; it advances any fade and
 * writes the alpha into overlayDraw. fadeIn and fadeOut only set the target and timing, so nothing
 * on screen changes until the next onNotified.
 */
package jp.co.daldaro.AnKShogi.Game;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.GLTools;
import jp.co.daldaro.AnKShogi.touch.BoardObserver;

/**
 * 手番側に応じた位置に表示し、フェードイン・アウトするスプライト。
 */
public class FadeSprite extends BoardObserver {
    /**
     * 表示座標
     */
    private static final float positions[][]= {
            {568, 800},
            {0, 0},
        };
    /**
     * 画像のUV座標（駒落ち有無, 位置）
     */
    private static final int frameUvs[][][] = {
            {{950, 697}, {950, 770}},
            {{950, 843}, {950, 923}},
        };

    /**
     * 親ビュー
     */
    private WeakReference<GameView> viewRef = null;

    /**
     * 表示中であるか?
     */
    private boolean visible = false;

    // ↓スプライト設定
    /**
     * 画像スプライトID
     */
    private int spriteId = 0;

    // ↓アニメーション設定・開始時刻
    /**
     * 描画時の透明度(FROM)
     */
    private float fromAlpha = 1.0f;
    /**
     * 描画時の透明度(TO)
     */
    private float toAlpha = 1.0f;
    /**
     * アニメーション時間、0で停止
     */
    private long duration = 0L;
    /**
     * アニメーション開始時刻
     */
    private long startTime = 0L;

    // ↓スプライト描画時の状態
    /**
     * 描画時の透明度（アニメーション補間済み）
     */
    private float alpha = 0.0f;

    /**
     * 位置（0または1、反転表示時は入れ替わる）
     */
    int position = 0;

    /**
     * 透明度のアニメーションを開始
     * @param toAlpha 最終的な透明度
     * @param duration アニメーション時間
     */
    private void startFade(float toAlpha, long duration) {
        // Starting from the current alpha, not from the old fromAlpha, lets a fade that reverses
        // halfway continue from where the sprite is, with no jump.
        this.fromAlpha = this.alpha;
        this.toAlpha = toAlpha;
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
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
     * スプライトを指定座標に移動する
     * @param x 新しい座標（X）
     * @param y 新しい座標（Y）
     * @param scale 逆数がスプライト座標に換算するスケール
     */
    public void moveTo(int x, int y, float scale) {
        // 親となるビュー(GLSurfaceView)を取得
        GameView view = getView(); if (view == null)
            return;
        // Only slot 0 follows the given point; slot 1 stays at 0,0. The point is divided by scale
        // and shifted up and left by the 72-pixel sprite size, so x=200, y=300, scale=0.5 gives
        // 328, 528.
        final float positions[][]= {
                {x/scale-72, y/scale-72},
                {0, 0},
            };
        int index = position;
        // A flipped view swaps the slots, so position 1 then uses slot 0 and follows the point.
        if (view.flipped)
            index ^= 1;
        // スプライトを平行移動 (intを座標値に変換するときは/scale) （スプライト=72pixel四方）
        view.overlayDraw.setTranslation(spriteId, positions[index][0], positions[index][1]);
    }

    /**
     * 親となるビューを設定
     * @param view 親となるビュー
     */
    public void init(GameView view) {
        // 親となるビュー(GLSurfaceView)を参照
        this.viewRef = new WeakReference<GameView>(view);
    }

    /**
     * スプライトを設定
     * @param view 親となるビュー
     * @param position 位置
     */
    public void setup(GameView view, int position) {
        init(view);

        this.position = position;
        int index = position;
        if (view.flipped)
            index ^= 1;
        // オーバーレイ（レイヤ=0）
        int handicap = view.komaochi>0? 1: 0;
        // Each call creates a new overlay object and keeps only the newest id in spriteId.
        spriteId = view.overlayDraw.newObject(1);
        view.overlayDraw.setZOrder(spriteId, 0);
        // The frameUvs row is 1 when komaochi is above 0 and 0 otherwise. The column is the slot
        // index after the flip swap.
        view.overlayDraw.setImageParam(spriteId, 0,0,72,72, frameUvs[handicap][index][0], frameUvs[handicap][index][1],72,72);
        view.overlayDraw.setImageTexture(spriteId, view.textures.handle, 0);
        view.overlayDraw.setTranslation(spriteId, positions[index][0], positions[index][1]);
        // 透明度を設定
        view.overlayDraw.setImageColor(spriteId, 1,1,1,alpha);
        // alpha starts at 0, so after setup the sprite is placed but transparent until fadeIn.
        // visible only gates onNotified.
        this.visible = true;
    }

    /**
     * 描画コールバック。透明度のアニメーションを進める。
     */
    @Override
    public void onNotified() {
        // Before setup, or once the view has been released, the callback does nothing.
        if (!visible)
            return;
        // 親となるビュー(GLSurfaceView)を取得
        GameView view = getView();
        if (view == null)
            return;

        final long currentTime = System.currentTimeMillis();

        // アニメーションが実行中か?
        if (this.duration > 0) {
            final long elapsed = (currentTime - this.startTime);
            this.alpha = GLTools.interpolate(
                    this.fromAlpha, this.toAlpha,
                    this.duration, elapsed, 0);
            // Once elapsed reaches duration, alpha snaps to the target and duration 0 stops
            // further interpolation. A 200 ms fade begun at t finishes on the first call at or
            // after t+200.
            if (elapsed >= this.duration) {
                this.duration = 0L;
                this.alpha = this.toAlpha;
            }
        }
        // The alpha is written on every call, even when no fade is active.
        view.overlayDraw.setImageColor(spriteId,1,1,1,alpha);
    }

    /**
     * スプライトをフェードアウトする
     */
    public void fadeOut() {
        // Both fades last 200 ms and start from whatever alpha the sprite has now.
        startFade(0.0f, 200);
    }

    /**
     * スプライトをフェードインする
     */
    public void fadeIn() {
        startFade(1.0f, 200);
    }
}
