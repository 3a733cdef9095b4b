/*
 * An overlay sprite that loops through 12 frames of a 72-pixel image strip while its alpha fades
 * in or out. init creates the overlay object at 100,100 with frame 0 and alpha 0, and starts the
 * frame clock. onNotified is called as a BoardObserver; it advances the fade and then, while alpha
 * is above 0, picks the frame from the time since init. moveTo places the sprite relative to a
 * given point, and fadeIn or fadeOut set the fade target.
 */
package jp.co.daldaro.AnKShogi.Game;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.GLTools;
import jp.co.daldaro.AnKShogi.touch.BoardObserver;

/**
 * 12コマのループアニメーションを行い、フェードイン・アウトするスプライト。
 */
public class PulseSprite extends BoardObserver {
    /**
     * 親ビュー
     */
    private WeakReference<GameView> viewRef = null;

    /**
     * 表示中であるか?
     */
    boolean visible = false;

    // ↓スプライト設定
    /**
     * 画像スプライトID
     */
    public int spriteId = 0;

    // ↓アニメーション設定・開始時刻
    /**
     * コマ送りの開始時刻
     */
    private long lastFrameTime = 0L;
    /**
     * 描画時の透明度(FROM)
     */
    float fromAlpha = 1.0f;
    /**
     * 描画時の透明度(TO)
     */
    float toAlpha = 1.0f;
    /**
     * アニメーション時間、0で停止
     */
    long duration = 0L;
    /**
     * アニメーション開始時刻
     */
    long startTime = 0L;

    // ↓スプライト描画時の状態
    /**
     * 描画時の透明度（アニメーション補間済み）
     */
    private float alpha = 0.0f;

    /** @return フレームのU座標 */
    private int frameOffset(int index) {
        // Frames are 72 pixels wide and start 73 pixels apart along U, so frame 5 starts at u 365.
        return 73*index;
    }

    /**
     * 透明度のアニメーションを開始
     * @param toAlpha 最終的な透明度
     * @param duration アニメーション時間
     */
    private void startFade(float toAlpha, long duration) {
        // A fade starts from the current alpha, so reversing it halfway causes no jump.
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
        // スプライトを平行移動 (intを座標値に変換するときは/scale) （スプライト=72pixel四方）
        view.overlayDraw.setTranslation(spriteId, x/scale-72, y/scale-72);
    }

    /**
     * スプライトを初期化
     * @param view 親となるビュー
     */
    public void init(GameView view) {
        // 親となるビュー(GLSurfaceView)を参照
        setView(view);

        // オーバーレイ（レイヤ=0）
        spriteId = view.overlayDraw.newObject(1);
        view.overlayDraw.setZOrder(spriteId, 0);
        view.overlayDraw.setImageParam(spriteId, 0,0,72,72, frameOffset(0), 923,72,72);
        view.overlayDraw.setImageTexture(spriteId, view.textures.handle, 0);
        // The sprite stays at 100,100 until the first moveTo.
        view.overlayDraw.setTranslation(spriteId, 100, 100);
        // 透明度を設定
        view.overlayDraw.setImageColor(spriteId, 1,1,1,alpha);
        // The frame clock starts at init. Because alpha is 0 until fadeIn, frames only start to
        // show after it.
        this.lastFrameTime = System.currentTimeMillis();
        this.visible = true;
    }

    /**
     * 描画コールバック。透明度とコマ送りのアニメーションを進める。
     */
    @Override
    public void onNotified() {
        // Before init, or after the view has been released, nothing happens.
        if (!this.visible)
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
            // When elapsed reaches duration, alpha takes the target exactly and duration 0 ends
            // the fade.
            if (elapsed >= this.duration) {
                this.duration = 0L;
                this.alpha = this.toAlpha;
            }
        }
        view.overlayDraw.setImageColor(spriteId,1,1,1,alpha);

        // 表示中ならコマ送り
        if (this.alpha > 0.0f && this.lastFrameTime > 0L) {
            // 100ms毎にフレームを進める（12フレームでループ）
            final long elapsed = currentTime - this.lastFrameTime;
            // Elapsed time modulo 1200 ms, divided by 100 ms, gives the frame. For example, 1750
            // ms gives 550 and frame 5.
            final long loop = elapsed % (12*100L);
            int frame = (int) (loop / 100L);
            if (frame >= 12) {
                frame = 0;
                this.lastFrameTime = currentTime;
            }
            // The frame is only updated while alpha is above 0. At 0 the image keeps its last
            // frame.
            view.overlayDraw.setImageParam(spriteId,0,0,72,72, frameOffset(frame), 923,72,72);
        }
    }

    /**
     * 親となるビューを設定
     * @param view 親となるビュー
     */
    public void setView(GameView view) {
        this.viewRef = new WeakReference<GameView>(view);
    }

    /**
     * スプライトをフェードアウトする
     */
    public void fadeOut() {
        // フェードアウト
        startFade(0.0f, 200);
    }

    /**
     * スプライトをフェードインする
     */
    public void fadeIn() {
        // フェードイン
        startFade(1.0f, 200);
    }
}
