/*
 * Draws an arrow sprite from a move's origin square to its destination on a GameView board, then
 * makes it blink. show computes the arrow's midpoint, length and angle, creates an image object in
 * the view's GLDraw and starts the timer. Each onNotified call advances the alpha fade and a
 * cycle: hold for 1200 ms, fade to 0 over 400 ms, fade back to 1, then hold again. hide removes
 * the object. The view is held weakly, so once it is gone notifications and hide do nothing.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.DrawObject.GLDraw;
import jp.co.daldaro.AnKShogi.GLTools;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.touch.BoardObserver;

public class MoveArrow extends BoardObserver{
	//矢印がフェードアウト(表示されなくなるまでに必要な時間)
	private static final long FADEOUT = 400;
	
	//現在の表示位置既定のテクスチャ上の座標
	static private final int[][] texCoords = {
		{910, 697}, {910, 770}
	};
	private WeakReference<GameView> viewRef = null;
	boolean ready = false;
	public int arrowId = 0;
	float fromAlpha = 1.0f;
	float toAlpha = 1.0f;
	long duration = 0L;
	long startTime = 0L;
	private float currentAlpha = 1.0f;
	/**
	 * 0 holds the arrow visible, 1 waits for the fade-out to finish, and 2 waits for the fade-in
	 * to finish.
	 */
	private int phase = 0;
	private long phaseTime = 0L;
	private int moveWord;	
	
	/**
	 * Starts from the current alpha, so a new fade continues from wherever the last one stopped.
	 */
	private void startFade(float to, long duration_){
		fromAlpha = currentAlpha;
		toAlpha = to;
		duration = duration_;
		startTime = System.currentTimeMillis();
	}
	
	private GameView getView() {
		if (viewRef != null) {
			return viewRef.get();
		} else {
			return null;
		}
	}
	
	private boolean isAnimating() {
		// onNotified sets duration back to 0 when a fade ends, so this only reports a fade still
		// in progress.
		return duration > 0;
	}
	
	public void show(int move,GameView view){
		//座標を設定...
		attach(view);
		moveWord=move;
		ShogiRules.Move mov = new ShogiRules.Move(move);
		ShogiRules.Square from = new ShogiRules.Square(mov.getFromSquare());
		ShogiRules.Square to = new ShogiRules.Square(mov.getToSquare());
		// The flag picks a row of texCoords, so it must be 0 or 1.
		int promote = mov.getPromoteFlag();
		//始点・終点・角度の設定

		PointF fromPt = PieceSprite.indexToPoint(from.getIndex(),view.flipped);
		PointF toPt = PieceSprite.indexToPoint(to.getIndex(),view.flipped);
		PointF midPt = new PointF();
		//計算
		if(fromPt.x>toPt.x)
			midPt.x = (float)Math.floor(toPt.x + (fromPt.x - toPt.x) / 2.0);
		else
			midPt.x = (float)Math.floor(fromPt.x + (toPt.x - fromPt.x) / 2.0);
		// Each midpoint coordinate is floored to a whole pixel.
		if(fromPt.y>toPt.y)
			midPt.y = (float)Math.floor(toPt.y + (fromPt.y - toPt.y) / 2.0);
		else
			midPt.y = (float)Math.floor(fromPt.y + (toPt.y - fromPt.y) / 2.0);
		// Divided by the 72-pixel sprite height to get the vertical scale; a distance of 144
		// pixels gives a scale of 2.0.
		float length = (float)Math.sqrt(Math.pow(toPt.x - fromPt.x, 2) + Math.pow(toPt.y - fromPt.y, 2)) / 72.0f;
		float dx = toPt.x - fromPt.x;
		float dy = toPt.y - fromPt.y;
		// atan2(1, 0) is pi/2. Adding it to the move direction aligns the sprite's vertical axis
		// with the move; a move straight to the right (moveAngle 0) gives 90 degrees.
		float initAngle = (float)Math.atan2(1.0f, 0.0f);
		float moveAngle = (float)Math.atan2(dy, dx);
		float angle = initAngle + moveAngle;
		AppUtils.logDebug(String.format("", initAngle, moveAngle, angle));
		GLDraw boardDraw = view.boardDraw;
		arrowId = boardDraw.newObject(1);
		boardDraw.setZOrder(arrowId,7);
		// Samples a 36x72 texture region at the promote-selected texCoords.
		boardDraw.setImageParam(arrowId,18,36,36,72,texCoords[promote][0],texCoords[promote][1], 36, 72);
		boardDraw.setImageTexture(arrowId, view.textures.handle, 0);

		//座標設定
		boardDraw.setTranslation(arrowId,midPt.x,midPt.y);
		//サイズ変更
		boardDraw.setScale(arrowId, 1.0f, length);
		//角度変更
		boardDraw.setAngle(arrowId,GLTools.toDegrees(angle));
		boardDraw.setImageColor(arrowId,1.0f,1.0f,1.0f,currentAlpha);
		phaseTime = System.currentTimeMillis();
		ready = true;
	}
	
	public void attach(GameView view) {
		viewRef = new WeakReference<GameView>(view);
	}
	
	@Override public void onNotified() {
		if (!ready) return;
		GameView view = getView();
		if (view == null) {
			return;
		}
		// Once elapsed reaches duration, alpha is pinned to the target and duration drops to 0,
		// which ends the fade.
		if(duration>0){
			long elapsed = System.currentTimeMillis() - startTime;
			currentAlpha = GLTools.interpolate(fromAlpha, toAlpha, duration,elapsed, 0);
			if(elapsed>=duration){
				duration = 0L;
				currentAlpha = toAlpha;
			}
		}
			view.boardDraw.setImageColor(arrowId, 1.0f,1.0f,1.0f, currentAlpha);
		switch (phase) {
		case 0:
			// Holds for 1200 ms from phaseTime, which show or phase 2 set, before the fade-out
			// starts.
			if (System.currentTimeMillis() - phaseTime < 1200) return;
				startFade(0.0f,FADEOUT);
			phase++;
			break;
		case 1:
			if(isAnimating()){return;
			}
			startFade(1.0f,FADEOUT);
			phase++;
			break;
		case 2:
			if(isAnimating()){return;
			}
			// Restarts the hold timer so the cycle repeats indefinitely.
			phaseTime=System.currentTimeMillis();
			phase=0;
			break;
		}
	}
	
	public void hide(){
		GameView view = getView();
		if (view == null) {
			return;
		}
		view.boardDraw.removeObject(arrowId);
	}
}
