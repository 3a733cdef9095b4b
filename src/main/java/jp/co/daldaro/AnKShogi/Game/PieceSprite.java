/*
 * Represents one drawn shogi piece: a draw object inside the owning GameView's boardDraw plus the
 * piece code, square, position, alpha, angle and scale it shows. Animation methods only record a
 * start value, target, duration and start time. update, called repeatedly, interpolates each
 * active tween with GLTools.interpolate, ends it once its duration has elapsed, advances the
 * two-stage promotion flip and then pushes every value to boardDraw. The static methods convert
 * between square indices, screen points and 66 by 72 hit rectangles.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.GLTools;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;

public class PieceSprite {
	public int spriteId;
	public float alpha;
	public float posX, posY;
	public float angle, scaleX, scaleY;
	public ShogiRules.Piece piece;
	public ShogiRules.Square square;
	/**
	 * Weak, so the sprite does not keep the view alive; getView returns null if it was never set
	 * or has been collected, and applyToView, removeSprite and setZOrder then do nothing.
	 */
	private WeakReference<GameView> viewRef;
	
	/**
	 * Each tween is idle while its duration is 0; an animate call sets it and update clears it
	 * once elapsed time reaches it.
	 */
	PointF fromPos;
	PointF toPos;
	int moveEasing;
	long moveDuration, moveStart;
	float alphaFrom, alphaTo;
	long alphaDuration, alphaStart;
	float scaleXFrom, scaleXTo;
	int scaleXEasing;
	long scaleXDuration, scaleXStart;
	float scaleYFrom, scaleYTo;
	int scaleYEasing;
	long scaleYDuration, scaleYStart;
	/**
	 * Promotion flip state: 0 idle, 1 shrinking to a sliver, 2 growing back after the piece code
	 * has been swapped to pendingPromotion's state.
	 */
	int stage;
	int pendingPromotion;
	
	// 駒画像のテクスチャ上の位置(先手, 後手)
	private static final int[][][]	TEXTURE_POSITIONS = {{
			{ 641, 0 },	// 歩 
			{ 641, 73 },	// 香
			{ 641, 146 },	// 桂
			{ 641, 219 },	// 銀
			{ 641, 292 },	// 金
			{ 641, 365 },	// 角
			{ 641, 438 },	// 飛
			{ 641, 511 },	// 王
			{ 775, 0 },		// と
			{ 775, 73 },	// 成香
			{ 775, 146 },	// 成桂
			{ 775, 219 },	// 成銀
			{ 775, 292 },	// --
			{ 775, 365 },	// 馬
			{ 775, 438 },	// 竜
			{ 775, 511 }	// 反転時の王
	},{
			{ 708, 0 },		// 歩 
			{ 708, 73 },	// 香
			{ 708, 146 },	// 桂
			{ 708, 219 },	// 銀
			{ 708, 292 },	// 金
			{ 708, 365 },	// 角
			{ 708, 438 },	// 飛
			{ 708, 511 },	// 王
			{ 842, 0 },		// と
			{ 842, 73 },	// 成香
			{ 842, 146 },	// 成桂
			{ 842, 219 },	// 成銀
			{ 842, 292 },	// --
			{ 842, 365 },	// 馬
			{ 842, 438 },	// 竜
			{ 842, 511 }	// 反転時の王
	} };
	
	/**
	 * コンストラクタ
	 * @param pieceCode 駒コード
	 * @param aView 対応するビュー
	 */
	public PieceSprite(byte pieceCode, GameView aView){
		spriteId = 0;
		alpha = 1;
		posX = posY = 0;
		angle = 0;
		scaleX = scaleY = 1;
		piece = new ShogiRules.Piece();
		square = new ShogiRules.Square();
		viewRef = null;
		
		fromPos = new PointF();
		toPos = new PointF();
		moveEasing = 0;
		moveDuration = 0;
		moveStart = 0;
		alphaFrom = 1;
		alphaTo = 1;
		alphaDuration = 0;
		alphaStart = 0;
		scaleXFrom = 1;
		scaleXTo = 1;
		scaleXEasing = 0;
		scaleXDuration = 0;
		scaleXStart = 0;
		scaleYFrom = 1;
		scaleYTo = 1;
		scaleYEasing = 0;
		scaleYDuration = 0;
		scaleYStart = 0;
		stage = 0;
		pendingPromotion = 0;
		
		// initView must run first because it allocates spriteId; setPieceOn then stores the view
		// and selects the texture.
		initView(aView);
		setPieceOn(pieceCode, aView);
	}
	
	private void initView(GameView aView){
		// Allocates the draw object with the 66 by 72 geometry, texture origin 0,0 until a piece
		// is set.
		spriteId = aView.boardDraw.newObject(1);
		aView.boardDraw.setImageParam(spriteId, 33.0f, 36.0f, 66.0f, 72.0f, 0, 0, 66, 72);
	}

	private void setPiece(byte pieceCode){
		// null keeps the view already stored.
		setPieceOn(pieceCode, null);
	}

	private void setView(GameView aView){
		viewRef = new WeakReference<GameView>(aView);
	}
	
	private GameView getView(){
		if(viewRef != null){
			return viewRef.get();
		}
		else{
			return null;
		}
	}

	private void applyToView(){
		GameView aView = getView();
		if(aView != null){
			aView.boardDraw.setImageColor(spriteId, 1, 1, 1, alpha);
			aView.boardDraw.setTranslation(spriteId, posX, posY);
			aView.boardDraw.setAngle(spriteId, angle);
			aView.boardDraw.setScale(spriteId, scaleX, scaleY);
		}
	}

	// クラスから画像を外す
	public void removeSprite(){
		GameView aView = getView();
		if(aView != null){
			aView.boardDraw.removeObject(spriteId);
		}
		spriteId = 0;
	}

	/**
	 * スプライトに駒をセットする
	 * @param pieceCode 駒コード
	 * @param aView 対応するビュー
	 */
	public void setPieceOn(byte pieceCode, GameView aView){
		piece.setValue(pieceCode);
		if(aView != null){
			setView(aView);
		}
		// A view must have been given at least once, since gView is used without a null check.
		GameView gView = getView();
		gView.boardDraw.setImageTexture(spriteId, gView.textures.handle, 0);

		int col = piece.getOwner();
		byte row = piece.getKind();
		// A flipped board swaps the owner column and uses entry 16 for the king; for example owner
		// 0 kind 8 reads TEXTURE_POSITIONS[1][15].
		if(gView.flipped){
			col ^= 1;
			if(row == 8){
				row = 16;
			}
		}

		gView.boardDraw.setImageParam(spriteId,
				33.0f, 36.0f, 66.0f, 72.0f, 
				TEXTURE_POSITIONS[col][row-1][0], TEXTURE_POSITIONS[col][row-1][1], 66, 72);
	}

	// 以降、アニメーション開始メソッド
	// (アニメーション開始、引数の数値にイージングすることをセットする)
	
	/**
	 * 動作対象を移動させる
	 * @param x 移動先(x)
	 * @param y 移動先(y)
	 * @param duration 移動にかかるミリ秒時常
	 * @param easing イージングの種類
	 */
	public void animateMove(float x, float y, long duration, int easing){
		// Starts from the current position, so a move begun mid-tween continues from where the
		// piece is; a duration of 0 leaves the piece where it is.
		fromPos.x = this.posX;
		fromPos.y = this.posY;
		toPos.x = x;
		toPos.y = y;
		moveEasing = easing;
		moveDuration = duration;
		moveStart = System.currentTimeMillis();
	}
	
	/**
	 * 動作対象の透明度を変える
	 * @param a 透明度
	 * @param duration 移動にかかるミリ秒時常
	 */
	public void animateAlpha(float a, long duration){
		alphaFrom = this.alpha;
		alphaTo = a;
		alphaDuration = duration;
		alphaStart = System.currentTimeMillis();
	}

	// x方向に
	public void animateScaleX(float sx, long duration, int easing){
		scaleXFrom = this.scaleX;
		scaleXTo = sx;
		scaleXEasing = easing;
		scaleXDuration = duration;
		scaleXStart = System.currentTimeMillis();
	}

	/**
	 * 動作対象をマスに移動させる
	 * @param pos 移動先のマス(index)
	 */
	public void moveToSquare(int pos){
		square.setIndex(pos);
		PointF to = indexToPoint(pos, getView().flipped);
		// 300 ms with easing 2, the same as moveToPoint.
		animateMove(to.x, to.y, 300, 2);
	}
	
	/**
	 * 動作対象を成らせる、または成りを戻す
	 * @param promoted 成りフラグ (0:不成、1:成り)
	 * @param animate アニメーションする=true
	 */
	public void setPromotion(int promoted, boolean animate){
		// Animated: shrink the width to 0.1 over 100 ms, and update swaps the code and restores
		// the width through stage.
		if(animate){
			animateScaleX(0.1f,100,1);
			pendingPromotion = promoted;
			stage = 1;				
		}
		else{
			// The copy keeps piece unchanged until setPiece stores the new code and re-selects the
			// texture; applyToView then redraws at once.
			ShogiRules.Piece changed = new ShogiRules.Piece(piece.getValue());
			// setPromoted is given the promotion flag and the code it produces replaces this
			// sprite's piece.
			changed.setPromoted(promoted);
			setPiece(changed.getValue());
			applyToView();
		}
	}
	
	/**
	 * 動作対象をページ座標位置に移動させる
	 */
	public void moveToPoint(PointF p){
		// Index -1 marks the sprite as off any square.
		square.setIndex(-1);
		animateMove(p.x, p.y, 300, 2);
	}
	
	/**
	 * 動作対象を半透明にさせる
	 * @param selected 半透明=true
	 */
	public void animateSelect(boolean selected){
		animateAlpha(selected ? 0.5f : 1.0f, 100);
	}
	
	/**
	 * 動作対象をページ座標位置にスナップさせる
	 * @param p ページ座標
	 */
	public void snapToPoint(PointF p){
		// Snapping leaves any running move tween active, so the next update would take over the
		// position.
		square.setIndex(-1);
		posX = p.x;
		posY = p.y;
		applyToView();
	}
	
	/**
	 * 動作対象をマスにスナップさせる
	 * @param pos マス(index)
	 */
	public void snapToSquare(int pos){
		square.setIndex(pos);
		PointF to = indexToPoint(pos, getView().flipped);
		posX = to.x;
		posY = to.y;
		applyToView();
	}
	
	/**
	 * 動作対象をマスにスナップさせる
	 * @param pos マス(ShogiRules.Square)
	 */
	public void snapToSquare(ShogiRules.Square pos){
		snapToSquare(pos.getIndex());
	}
	
	/**
	 * テクスチャを指定した Z 順にする
	 * @param z Z順
	 */
	public void setZOrder(int z){
		GameView aView = getView();
		if(aView != null){
			aView.boardDraw.setZOrder(spriteId, z);
		}
	}
	
	public boolean isMoving(){
		return moveDuration > 0;
	}
	
	public boolean isPromoting(){
		return stage > 0;
	}
	
	public boolean isScalingX(){
		return scaleXDuration > 0;
	}
	
	/**
	 * アニメーション実行部分
	 */
	public void update(){
		// Each tween snaps to its exact target once elapsed time reaches its duration, ending with
		// duration 0.
		if(moveDuration > 0){
			long t = System.currentTimeMillis() - moveStart;
			posX = GLTools.interpolate(fromPos.x, toPos.x, moveDuration, t, moveEasing);
			posY = GLTools.interpolate(fromPos.y, toPos.y, moveDuration, t, moveEasing);
			if(t >= moveDuration){
				moveDuration = 0;
				posX = toPos.x;
				posY = toPos.y;
			}
		}
		if(alphaDuration > 0){
			long t = System.currentTimeMillis() - alphaStart;
			// Alpha always uses easing 0.
			alpha = GLTools.interpolate(alphaFrom, alphaTo, alphaDuration, t, 0);
			if(t >= alphaDuration){
				alphaDuration = 0;
				alpha = alphaTo;
			}
		}
		if(scaleXDuration > 0){
			long t = System.currentTimeMillis() - scaleXStart;
			scaleX = GLTools.interpolate(scaleXFrom, scaleXTo, scaleXDuration, t, scaleXEasing);
			if(t >= scaleXDuration){
				scaleXDuration = 0;
				scaleX = scaleXTo;
			}
		}
		if(scaleYDuration > 0){
			long t = System.currentTimeMillis() - scaleYStart;
			scaleY = GLTools.interpolate(scaleYFrom, scaleYTo, scaleYDuration, t, scaleYEasing);
			if(t >= scaleYDuration){
				scaleYDuration = 0;
				scaleY = scaleYTo;
			}
		}
		// Runs after the scale block, so the frame in which the shrink ends also swaps the piece
		// and starts the 100 ms regrowth.
		if(stage > 0){
			switch(stage){
			case 1:
				if(!isScalingX()){
					setPromotion(pendingPromotion, false);
					animateScaleX(1,100,2);
					++stage;
				}
				break;
			case 2:
				if(!isScalingX()){
					stage = 0;
				}
				break;
			}
		}
		// Pushed on every call, even with no tween active.
		applyToView();
	}
	
	/**静的メソッド**/
	/**
	 * インデックス座標をポイント座標に変換
	 * @param index インデックス座標
	 * @param flipped 後手番画面 = true
	 */
	public static PointF indexToPoint(int index, boolean flipped){
		return squareToPoint(new ShogiRules.Square(index), flipped);
	}
	
	/**
	 * マス(Square)をポイント座標に変換 
	 * @param s マス
	 * @param flipped 後手番画面 = true
	 */
	public static PointF squareToPoint(ShogiRules.Square s, boolean flipped){
		// Negative indices mean no square, so callers get null.
		if(s.getIndex() < 0){
			return null;
		}
		if(s.getOwnerFlag() == 0){
			// 盤上の駒
			int c = s.getFile();
			int r = s.getRank();
			if(flipped){
				// Flipping mirrors file and rank about 5, so file 1 draws where file 9 would.
				c = 10 - c;
				r = 10 - r;
			}
			PointF p = new PointF();
			// Centers of 66 by 72 cells from a board origin of 23,112; file 9 rank 1 unflipped
			// gives 56,148 and file 1 gives x 584.
			p.x = (9-c)*66.0f + 23.0f + 33.0f;
			p.y = (r-1)*72.0f + 112.0f + 36.0f;
			return p;
		}
		else{
			// 持ち駒
			ShogiRules.Piece pc = new ShogiRules.Piece(s.getPiece());
			PointF p = new PointF();
			int col = pc.getOwner();
			// Hand positions use the unpromoted kind, so promoted codes share their base piece's
			// slot.
			byte row = pc.getUnpromotedKind();
			if(flipped){
				col ^= 1;
			}
			p.x = GameView.handPoints[col][row-1][0] + 33.0f;
			p.y = GameView.handPoints[col][row-1][1] + 36.0f;
			return p;
		}
	}
	
	/**
	 * ポイント座標をマス(Square)に変換 
	 * @param p ポイント座標
	 * @param flipped 後手番画面 = true
	 */
	public static ShogiRules.Square pointToSquare(PointF p, boolean flipped){
		ShogiRules.Square square = new ShogiRules.Square();
		//盤上クリック
		for(int i = 0; i < 81; ++i){
			square.setIndex(i);
			if(squareToRect(square, flipped).contains(p.x, p.y)){
				return square;
			}
		}
		//持ち駒クリック
		for(int i = 0; i < 2; ++i){
			for(int j = 0; j < 7; ++j){
				square.setHandSlot(i, (byte)(j+1));
				if(squareToRect(square, flipped).contains(p.x, p.y)){
					return square;
				}
			}
		}
		//なし
		square.setIndex(-1);
		return square;
	}
	
	/**
	 * マス(Square)の領域をRectFで取得
	 * @param s ShogiRules.Squareクラス
	 * @param flipped 後手番画面 = true
	 * @return RectF
	 */
	public static RectF squareToRect(ShogiRules.Square s, boolean flipped){
		PointF drawPoint = squareToPoint(s, flipped);
		if(drawPoint == null){
			return null;
		}
		RectF rect = new RectF();
		// For file 9 rank 1 unflipped this gives 23,112 to 89,184.
		rect.left = drawPoint.x - 33.0f;
		rect.top = drawPoint.y - 36.0f;
		rect.right = rect.left + 66.0f;
		rect.bottom = rect.top + 72.0f;
		return rect;
	}
	
}
