/*
 * Hosts a shogi board on a GL surface and acts as its own renderer. init builds the board,
 * coordinate-strip, piece and hand-counter sprites, and each frame draws them under a user
 * pan/zoom matrix stacked on a fit-to-screen base matrix. Touch events are copied into TouchTask
 * objects and queued onto the GL thread. There they drive panning and zoom, or are passed as taps
 * to the current task held in work. Game flow runs through setWork and dispatchTurn, which pick
 * the next task from the stop state and from whether a human or the computer is to move; nextKifu
 * and undoMove replay the kifu record while keeping tesu, teban, sprites and hand counts in step.
 * The rest saves, loads and mails records, builds summary and info text, and keeps medals and
 * display settings.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.daldaro.AnKShogi.APPDATA;
import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.HelpActivity;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.MedalData;
import jp.co.daldaro.AnKShogi.MedalStore;
import jp.co.daldaro.AnKShogi.SettingActivity;
import jp.co.daldaro.AnKShogi.TextureManager;
import jp.co.daldaro.AnKShogi.DrawObject.GLDraw;
import jp.co.daldaro.AnKShogi.DrawObject.PaintDrawItem;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogi.Shogi.Think;
import jp.co.daldaro.AnKShogi.touch.BoardObservable;
import jp.co.daldaro.AnKShogi.touch.BoardObserver;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * Rendering happens on the GL thread through the Renderer callbacks. Dialogs and toasts are shown
 * on the UI thread, either directly from menu and dialog code or through handler. Touches and most
 * game-state changes made from dialogs are sent back with queueEvent, so they run on the same
 * thread as onDrawFrame.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer{
	/**
	 * Surface size in pixels, set by onSurfaceChanged. clampTransform and setScale read it, so
	 * both see zero before the first surface change.
	 */
	int viewWidth;
	int viewHeight;
	
	/**
	 * Fits the 640x872 virtual board into the surface with one uniform scale and a centring
	 * offset. It is rebuilt on every surface change.
	 */
	private Matrix baseMatrix = new Matrix();
	/**
	 * User pan and zoom, applied on top of baseMatrix. Its translation is in screen pixels, and
	 * clampTransform eases its scale back into the 1x to 2x range.
	 */
	private Matrix viewMatrix = new Matrix();
	/**
	 * Copy of viewMatrix taken at touch down. Each pan move starts again from this copy with the
	 * total finger offset, so moves do not add up event by event.
	 */
	private Matrix savedMatrix = new Matrix();
	private PaintDrawItem textDraw;

	/**
	 * Holds one of TOUCH_NONE, TOUCH_PAN or TOUCH_PINCH. Every ACTION_UP resets it to TOUCH_NONE.
	 */
	private int touchMode = 0;	
	// Remember some things for zooming
	private PointF start = new PointF();
	/**
	 * Previous pan point. The difference to the next point becomes the fling momentum in panAccel.
	 */
	private PointF last = new PointF();
	/**
	 * Pan momentum per call in screen pixels, x then y. clampTransform adds it to the scroll and
	 * decays it only while no touch is active.
	 */
	float[] panAccel = {0f, 0f};
	/**
	 * Finger spacing at the previous pinch step. Each step scales by the ratio of the new spacing
	 * to this one.
	 */
	private float pinchDistance;
	private boolean tapCancelled = false;

	/* GL描画オブジェクト */
	public GLDraw boardDraw = null;
	/**
	 * Drawn after the view transforms are popped, so pan and zoom do not move it.
	 */
	public GLDraw overlayDraw = null;

	/* 盤画像を格納したテクスチャへの参照 */
	public TextureManager textures = null;

	/* 駒スプライトへの参照リスト */
	public ArrayList<PieceSprite> pieces = new ArrayList<PieceSprite>();
	/**
	 * Draw-object ids of the move highlights made by setMoveMark. clearMoveMarks removes them.
	 */
	public ArrayList<Integer> moveMarkIds = new ArrayList<Integer>();
	/**
	 * Draw-object ids of the two last-move marks, one on the source square and one on the
	 * destination, made by drawLastMove.
	 */
	public ArrayList<Integer> arrowIds = new ArrayList<Integer>();

	/* 持ち駒カウンタ表示 */
	public MoveCounterView[][] handCounters = new MoveCounterView[2][7];

	/* 盤の画面描画ハンドラ番号 */
	private int[] edgeStripIds = new int[2];

	/* 手番スプライトへの参照 */
	public FadeSprite[] sides = {new FadeSprite(), new FadeSprite()};
	/**
	 * Registered with spriteManager in init and repositioned for the new surface size in
	 * onSurfaceChanged.
	 */
	public PulseSprite handDraw = new PulseSprite();

	/* 処理中のタスク */
	public TouchGestureHandler work = null;
	
	/* 各スプライト */
	public BoardObservable spriteManager = new BoardObservable();

	/* ゲーム情報 */
	public int[] levels = {0, 0};
	/**
	 * tesu is also the index of the move nextKifu applies next. undoMove reverses kifu.moves[tesu
	 * - 1].
	 */
	public int tesu = 0;			// 現在の「手数」位置を保持(0始まり)
	/**
	 * Toggled with ^1 on every step. It starts at 1 when komaochi is nonzero and at 0 otherwise.
	 * It also indexes levels, so levels[teban] == 0 means a human is to move.
	 */
	public int teban = 0;			// 現在の手番を保持
	public int komaochi = 0;		// 駒落ちハンディ
	public int gameMode = 0;		// ゲームモード種別
	public int secondaryMode = 0;	// セカンダリモード種別

	/**
	 * Index into the ComType_4dan string array when info text is built for secondary-mode games.
	 */
	public int thinkType = 0;		// 思考アルゴリズム種別
	/**
	 * Pieces in hand for each side, indexed by kind - 1 for the seven kinds 1..7. fillBoard copies
	 * these bytes into board cells 81..94, and handCounters shows them on screen.
	 */
	private byte[][] handCounts = new byte[2][7];
	
	/**
	 * Selects the second row of the coordinate-strip tables and is passed to
	 * PieceSprite.indexToPoint for square positions. init sets it when side 0 is the computer and
	 * side 1 is human.
	 */
	public boolean flipped = false;

	public Kifu kifu = new Kifu();	// 棋譜情報
	/**
	 * When true, it rules out medal grades 3 to 5 in calcMedal.
	 */
	public boolean useTakeBack = false;		// 待った使用有無
	public boolean useHint = false;		// ヒント使用有無
	public int stopReason = 0;		// 対局終了理由
	public int winner = 0;			// 勝者色データ
	public String fileName = new String();	// 対局タイトル
	public String memo = new String();	// 対局メモ
	
	private boolean arrowsShown = false;	// 矢印描画許可フラグ
	/**
	 * Set by updateSides and cleared by hideSides. refreshSides redraws the turn marks only while
	 * it is set.
	 */
	private boolean pendingSides = false;
	/**
	 * Nonzero after a medal unlocks a board type. In that case showAddBanDialog shows that board
	 * instead of trying the review prompt.
	 */
	private byte pendingBanType = 0;	// 追加される盤種情報管理
	
	public boolean autoPlaying = false;			// 自動再生中フラグ
	public boolean stopRequested = false;		// 再生中断要求フラグ
	public Think thinker = new Think();				// 思考ルーチン
	public Handler handler = new Handler();	// スレッド間通信ハンドラ

	private boolean started = false;			// Rendering Loop 処理開始有無管理フラグ
	private boolean surfaceReady = false;		// surfaceCreated処理完了有無管理フラグ

	/**
	 * The running zoom animation, or null. startZoom ignores new requests while one runs, and the
	 * animation sets this back to null when it finishes.
	 */
	private ScaleAnimation2 scaleAnimation = null;

	/* 座標変換表テーブル */
	public static final float[][][] handPoints = {
		{ { 8f, 792f}, { 84f, 792f}, {160f, 792f}, {236f, 792f},
		{312f, 792f}, {388f, 792f}, {464f, 792f} },
		{ {566f, 8f }, {490f, 8f }, {414f, 8f }, {338f, 8f },
		{262f, 8f }, {186f, 8f }, {110f, 8f } }
	};

	/* テクスチャ上からの描画矩形情報サイズ */
	private static final int[][][] textureRects = {
		{ { 0, 873 }, { 932, 0 } },
		{ { 0, 898 }, { 909, 0 } }
	};
	
	/* 盤絵のサイズテーブル */
	private static final int[][] boardSizes = {
		{ 640,  24 },
		{  22, 696 }
	};
	
	/* 描画位置のオフセットテーブル */
	private static final float[][][] boardOffsets = {
		{ { 0,  88 }, { 618,  88 } },
		{ { 0, 760 }, {   0,  88 } }
	};
	
	/* 最終手マークのテクスチャ上の位置 */
	private static final int[] markTexOrigin = { 641, 584 };
	/* 最終手マークのサイズ */
	private static final int[] markSize = { 66, 72 };

	/* 盤種ごとのテクスチャ */
	private static final int[] mainTextures = new int[] {
		R.drawable.maingame_01,		//0
		R.drawable.maingame_02,		//1
		R.drawable.maingame_03,		//2
		R.drawable.maingame_04,		//3
		R.drawable.maingame_05,		//4
		R.drawable.maingame_06,		//5
		R.drawable.maingame_07,		//6
		R.drawable.maingame_08,		//7
		R.drawable.maingame_01_e	//8
	};

	/**
	 * Chooses the move-list body of sendKifuMail: TEXT uses toMailString and CSA uses toCsaString.
	 */
	public static enum KIFUMAIL {
		TEXT,
		CSA
	};
	/**
	 * MAIL produces plain text through buildInfoPlain. INFO produces an HTML page through
	 * buildInfoHtml.
	 */
	public static enum INFOSTRINGTYPE {
		INFO,
		MAIL
	};

	/**
	 * Only stores the context. init must run before drawing or touch handling, because boardDraw,
	 * overlayDraw, textures and the renderer are all set up there.
	 */
	public GameView(Context context) {
		super(context);
	}

	/**
	 * Recreates both texture slots whenever the GL context is created. Slot 0 gets the board image
	 * for the saved board type.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		AppUtils.logInfo(toString() + "::onSurfaceCreated");
		textures.createTexture(0, getMainTexId());
		textures.createTexture(1, 0);

		// Only the first creation calls tryStart; later recreations just rebuild the textures.
		if(!surfaceReady){
			surfaceReady = true;
			tryStart();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		AppUtils.logInfo(toString() + "::onSurfaceChanged");
		viewWidth = w;
		viewHeight = h;

		// Scale factors that fit the 640x872 virtual board. The smaller one is used so the whole
		// board stays visible.
		float scaleX = (float)w / 640f;
		float scaleY = (float)h / 872f;
		AppUtils.logDebug("width = " + w + " height = " + h);
		AppUtils.logDebug("VIRTUAL_WIDTH = 640 VIRTUAL_HEIGHT = 872");
		AppUtils.logDebug("scaleX = " + scaleX + " scaleY = " + scaleY);

		baseMatrix.reset();
		// Example: a 1080x1920 surface gives scaleX 1.6875 and scaleY about 2.2018. The else
		// branch uses 1.6875, and the board, 1471.5 pixels tall, is centred with 224.25 pixels
		// above and below.
		if(scaleY < scaleX){
			baseMatrix.postScale(scaleY, scaleY);
			baseMatrix.postTranslate(((float)w - 640f * scaleY)/ 2, 0f);
		}else{
			// scaleY is overwritten so that both branches pass the chosen uniform scale to the
			// sprite moveTo calls below.
			scaleY = scaleX;
			baseMatrix.postScale(scaleX, scaleX);
			baseMatrix.postTranslate(0f, ((float)h - 872f * scaleX)/ 2);
		}
		
		// OpenGL用の設定
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Pixel-based orthographic projection with y growing downward (top 0, bottom h). This
		// matches Android screen coordinates and the android.graphics.Matrix values used here.
		gl.glOrthof(0, w, h, 0, 0.5f, -0.5f);

		for(int i=0;i<2;i++){
			sides[i].moveTo(w, h, scaleY);
		}
		handDraw.moveTo(w, h, scaleY);
	}
	@Override
	public void onDrawFrame(GL10 gl) {
		// Frames are skipped until onSurfaceCreated has run.
		if(!surfaceReady){
			return;
		}

		// Advances the zoom animation, which rewrites viewMatrix as a scale around its pivot.
		if(scaleAnimation != null){
			scaleAnimation.onNotified();
		}
		// 処理中タスクの更新
		if(work != null){
			work.updateWork();
		}
		
		// Sprite等の処理通知
		spriteManager.notifyObservers();

		// Between gestures, clamping and momentum run every frame. During a gesture,
		// clampTransform runs only after each touch event.
		if(touchMode == TOUCH_NONE){
			clampTransform();
		}

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor(0f, 0f, 0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
        // Three nested levels: user pan/zoom outermost, then the base fit, then the board level.
        gl.glPushMatrix(); /* 表示位置・ズームの反映 */
		float[] viewValues = new float[9];
		viewMatrix.getValues(viewValues);
		// Matrix values are applied as translate-then-scale, which reproduces a matrix built only
		// from scales and translations.
		gl.glTranslatef(viewValues[Matrix.MTRANS_X], viewValues[Matrix.MTRANS_Y], 0.0f);
		gl.glScalef(viewValues[Matrix.MSCALE_X], viewValues[Matrix.MSCALE_Y], 1.0f);

        gl.glPushMatrix(); /* 全体を仮想サイズに合わせる */
		float[] baseValues = new float[9];
		baseMatrix.getValues(baseValues);
		gl.glTranslatef(baseValues[Matrix.MTRANS_X], baseValues[Matrix.MTRANS_Y], 0.0f);
		gl.glScalef(baseValues[Matrix.MSCALE_X], baseValues[Matrix.MSCALE_Y], 1.0f);

		/* ハンドラの座標更新実行 */
        gl.glPushMatrix(); /* 盤と駒スプライト */

		// Pieces and hand counters update before render, so their draw objects hold this frame's
		// positions.
		for(int k=0;k<pieces.size();k++) {
			pieces.get(k).update();
		}
		
		for(int k=0;k<2;k++) {
			for(int l=0;l<7;l++) {
				handCounters[k][l].update();
			}
		}
		/* 盤と駒を描画 */
		boardDraw.render();
        
        gl.glPopMatrix();
        gl.glPopMatrix();
        // Popping all three levels returns the modelview to identity. The overlay drawn next
        // therefore gets the base scale but not the base centring offset or the user pan and zoom.
        gl.glPopMatrix();
        
        /* 全体を仮想サイズに合わせる */
		gl.glScalef(baseValues[Matrix.MSCALE_X], baseValues[Matrix.MSCALE_Y], 1.0f);
        
		/* 前景を描画 */
		overlayDraw.render();
	}
	/**
	 * Play begins only once both started and surfaceReady are true, so whichever of init or
	 * onSurfaceCreated finishes second starts it. An empty record starts a new game with task 4. A
	 * loaded record goes through start, which clears the task and dispatches the turn for the
	 * current position.
	 */
	private void tryStart(){
		if(started && surfaceReady){
			if(kifu.moves.size() == 0){ /* ゲーム開始 */
				setWork(4);
			}else{
				start();
			}
		}
	}
	/**
	 * Medal grade from 0 to 5. A mode-0 human-against-human game, or the secondary mode-1 variant,
	 * earns 0. Higher grades require the human to play side 1, no handicap type 5, and no use of
	 * take-back (useTakeBack) or hint (useHint). The lowest grade, 1, is given when the game does not
	 * meet the conditions for 2 to 5.
	 */
	private byte calcMedal(){
		AppUtils.logInfo(toString() + "::checkMedal");
		Kifu.GameHeader info = new Kifu.GameHeader();
		fillKifuInfo(info);

		byte nHoshi = 0;
		// Rules are tested top to bottom, and the first match sets the grade. Example: humanSide
		// 1, handicap 5, no take-back and no hint gives 5, even though the grade-4 rule would also
		// match.
		if((info.gameMode == 0 && info.gameType != 0) ||
				(info.gameMode == 1 && info.secondaryMode == 1)){
			nHoshi = 0;
		}else if(info.humanSide == 1 &&
				info.handicapType == 5 &&
				info.useTakeBack == false &&
				info.useHint == false){
			nHoshi = 5;
		}else if(info.humanSide == 1 &&
				info.useTakeBack == false && info.useHint == false){
			nHoshi = 4;
		}else if(info.humanSide == 0 &&
				info.handicapType == 0 &&
				info.useTakeBack == false && info.useHint == false){
			nHoshi = 3;
		}else if(info.handicapType == 0 &&
				info.useHint == false){
			// Grade 2 ignores the side and the take-back flag. Example: a side-0 game with no
			// handicap and no hint, but with take-back used, fails the grade-3 rule and lands
			// here.
			nHoshi = 2;
		}else{
			nHoshi = 1;
		}
		
		return nHoshi;
	}
	/**
	 * Counts levels 1 to 100 whose stored medal is 3 or higher, then offers each board type whose
	 * threshold that count reaches. It returns the last type for which addBantype returned true,
	 * or 0 if there was none. Example: a total of 16 reaches thresholds 1, 5 and 15, so types 2, 6
	 * and 3 are offered; if only 3 is accepted, 3 is returned.
	 */
	private byte unlockBanTypes(MedalData medal){
		// Parallel arrays: reaching kSteps[i] medals of grade 3 or more offers board type
		// kTypes[i].
		final int kSteps[] = { 1, 5, 15, 30, 50, 100 };
		final byte kTypes[] = { 2, 6, 3, 7, 4, 5 };

		int nTotal = 0;
		for(int i=1;i<=100;i++){
			int nCrown = medal.getMedal(i);
			if(nCrown >= 3){
				nTotal++;
			}
		}
		byte bPlus = 0;
		for(int i=0;i<kSteps.length;i++){
			int nStep = kSteps[i];
			if(nTotal >= nStep){
				if(medal.addBantype(kTypes[i])){
					bPlus = kTypes[i];
				}
			}
		}
		return bPlus;
	}
	/**
	 * Euclidean distance between two screen points, used for pinch spacing.
	 */
	private float distance(PointF a, PointF b){
		return (float)Math.sqrt(
				(a.x - b.x)*(a.x - b.x) +
				(a.y - b.y)*(a.y - b.y)
				);
	}

	/**
	 * Eases the zoom back into the 1x to 2x range and keeps the scroll inside the zoomed board,
	 * then applies pan momentum while no touch is active. Each call pulls an out-of-range scale
	 * 70% of the way back. Example: 2.5 becomes 2.15, then 2.045.
	 */
	private void clampTransform(){
		float[] matValues = new float[9];
		viewMatrix.getValues(matValues);

		// Scroll is the negated translation, so a positive scroll means the content has moved left
		// or up.
		float scrollX = -matValues[Matrix.MTRANS_X];
		float scrollY = -matValues[Matrix.MTRANS_Y];
		
		final float kMaxScale = 2f;
		final float kMinScale = 1f;
		
		final float kBounden = 0.7f;
		if(matValues[Matrix.MSCALE_X] > kMaxScale ||
				matValues[Matrix.MSCALE_Y] > kMaxScale){
			matValues[Matrix.MSCALE_X] -= (matValues[Matrix.MSCALE_X] - kMaxScale) * kBounden;
			matValues[Matrix.MSCALE_Y] -= (matValues[Matrix.MSCALE_Y] - kMaxScale) * kBounden;
		}
		if(matValues[Matrix.MSCALE_X] < kMinScale ||
				matValues[Matrix.MSCALE_Y] < kMinScale){
			matValues[Matrix.MSCALE_X] += (kMinScale - matValues[Matrix.MSCALE_X]) * kBounden;
			matValues[Matrix.MSCALE_Y] += (kMinScale - matValues[Matrix.MSCALE_Y]) * kBounden;
		}
		
		if(scrollX < 0){
			panAccel[0] = 0f;
			scrollX = 0;
		}
		if(scrollY < 0){
			panAccel[1] = 0;
			scrollY = 0;
		}
		// The right-hand limit is width * scale - width. Example: at 2x on a 640-pixel-wide view,
		// scrollX can reach 640; at 1x it is pinned to 0.
		if(viewWidth + scrollX > viewWidth * matValues[Matrix.MSCALE_X]){
			scrollX = viewWidth * matValues[Matrix.MSCALE_X] - viewWidth;
			panAccel[0] = 0;
		}
		if(viewHeight + scrollY > viewHeight * matValues[Matrix.MSCALE_Y]){
			scrollY = viewHeight * matValues[Matrix.MSCALE_Y] - viewHeight;
			panAccel[1] = 0f;
		}
		// Momentum is added after the bounds checks. A position it pushes past an edge is
		// corrected on the next call, which also zeroes momentum on that axis.
		if(touchMode == TOUCH_NONE){
			scrollX += panAccel[0];
			scrollY += panAccel[1];
			
			// Momentum loses 10% per call and drops to zero below one pixel. Example: 10 pixels
			// becomes 9, then 8.1, and falls under 1 after 22 calls.
			final float kAccel = 0.9f;
			panAccel[0] *= kAccel;
			panAccel[1] *= kAccel;
			if(Math.abs(panAccel[0]) < 1){
				panAccel[0] = 0f;
			}
			if(Math.abs(panAccel[1]) < 1){
				panAccel[1] = 0f;
			}
		}
		matValues[Matrix.MTRANS_X] = -scrollX;
		matValues[Matrix.MTRANS_Y] = -scrollY;
		viewMatrix.setValues(matValues);
	}
	/**
	 * Casts the view's context, so the view must be created with a GameActivity; any other context
	 * throws ClassCastException.
	 */
	public GameActivity getGameActivity(){
		return (GameActivity)getContext();
	}
	/**
	 * Zoom of the user transform only; baseMatrix is not included.
	 */
	public float getScale(){
		float[] mapData = new float[9];
		viewMatrix.getValues(mapData);
		return mapData[Matrix.MSCALE_X];
	}
	/**
	 * Loads the stored display settings on every call, so a change saved elsewhere shows up
	 * without any cached copy. The setting getters below work the same way.
	 */
	public int getBanType(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.banType;
	}
	/**
	 * Valid board types are 0 to 8, the indexes of mainTextures.
	 */
	private int getMainTexId(){
		return mainTextures[getBanType()];
	}
	/**
	 * Number of plies one take-back removes. Between two humans it is 1. Against the computer it
	 * is 2, so the human's own move and the computer's reply are both undone.
	 */
	private int getMattaCount(){
		if(levels[0] == 0 && levels[1] == 0){
			return 1;
		}else{
			return 2;
		}
	}
	
	public boolean isAutoZoomEnabled(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.autoZoom;
	}
	public boolean isYomiageEnabled(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.soundYomiage;
	}
	public boolean isPinchZoomEnabled(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.twoFingerTapZoom;
	}
	/**
	 * Plays the activity's preloaded sound once, at full volume and normal rate, and only when
	 * sound effects are enabled.
	 */
	public void playSe(int resId){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		if(settings.soundSE == true){
			context.soundPool.play(context.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}
	/**
	 * Vibrates for 500 ms, only when the setting is on and the activity has a vibrator.
	 */
	public void vibrate(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		if(settings.sasiteVibrate){
			if(context.vibrator != null){
				context.vibrator.vibrate(500);
			}
		}
	}
	/**
	 * Clearing pendingSides also keeps refreshSides from bringing the marks back until updateSides
	 * runs again.
	 */
	public void hideSides(){
		pendingSides = false;
		sides[0].fadeOut();
		sides[1].fadeOut();
	}
	public void refreshSides(){
		if(pendingSides){
			updateSides();
		}
	}
	/**
	 * Grades the finished game and stores the grade only if it beats the stored medal for that
	 * level. Mode 1 stores into MedalStore and never unlocks a board type. Other modes use
	 * MedalData and rerun unlockBanTypes. When the stored medal is not beaten, pendingBanType
	 * keeps its earlier value. The computed grade is returned in every case.
	 */
	private byte addMedal(int level){
		AppUtils.logInfo(toString() + "::checkAddMedal");
		byte grade = calcMedal();
		
		if(gameMode == 1){
			MedalStore medal = new MedalStore();
			medal.readFile(getContext());
			if(grade > medal.getMedal(level)){
				medal.setMedal(level, grade);
				pendingBanType = 0;
				medal.writeFile(getContext());
			}
		}else{
			MedalData medal = new MedalData();
			medal.readFile(getContext());
			if(grade > medal.getMedal(level)){
				medal.setMedal(level, grade);
				pendingBanType = unlockBanTypes(medal);
				medal.writeFile(getContext());
			}
		}

		AppUtils.logDebug("Medal = " + grade);
		return grade;
	}
	
	/**
	 * Static, so records can be written without a view, for example by editKifuFile. Kifu.writeTo
	 * does the encoding.
	 */
	public static boolean writeKifuStream(OutputStream io, Kifu.GameHeader info, Kifu kifu){
		AppUtils.logInfo("GameView::writeKifuStream");
		return kifu.writeTo(io, info);
	}
	public boolean writeKifu(OutputStream io){
		return writeKifuTo(io, kifu);
	}
	/**
	 * The header always describes this view's current game, even when tempKifu is a different
	 * record.
	 */
	public boolean writeKifuTo(OutputStream io, Kifu tempKifu){
		AppUtils.logInfo(toString() + "::writeKifuStream");
		Kifu.GameHeader info = new Kifu.GameHeader();
		fillKifuInfo(info);

		return writeKifuStream(io, info, tempKifu);
	}
	/**
	 * Sets the view's title and memo before opening the file, so they stay changed even when the
	 * open fails. The file goes to app-private storage and replaces any file with the same name.
	 */
	public boolean writeKifuFile(String filename, String subject, String memo){
		AppUtils.logInfo(toString() + "::writeKifuFile");
		fileName = new String(subject);
		this.memo = new String(memo);
		try {
			OutputStream io = getContext().openFileOutput(filename, Context.MODE_PRIVATE);
			return writeKifu(io);
		} catch (FileNotFoundException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Uses the fixed name autosave2.dat, which hasAutosave, readAutosave and deleteAutosave also
	 * use.
	 */
	public boolean writeAutosave(){
		AppUtils.logInfo(toString() + "::writeAutosave");
		try {
			OutputStream io = getContext().openFileOutput("autosave2.dat", Context.MODE_PRIVATE);
			return writeKifu(io);
		} catch (FileNotFoundException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Logs every app file name, then scans the whole list for autosave2.dat. It returns true if
	 * any entry matches.
	 */
	public static boolean hasAutosave(Context context){
		boolean exists = false;
		String[] names = context.fileList();
		for(int i=0;i<names.length;i++){
			AppUtils.logDebug(names[i]);
		}
		for(int i=0;i<names.length;i++){
			if("autosave2.dat".equals(names[i])){
				exists = true;
			}
		}
		return exists;
	}
	public boolean hasSavedAutosave(){
		return hasAutosave(getContext());
	}
	public static boolean readKifuStream(InputStream io, Kifu.GameHeader info, Kifu kifu){
		AppUtils.logInfo("GameView::readKifuStream");
		return kifu.readStream(io, info);
	}
	/**
	 * Changes only title and memo. The record is read into a temporary header and Kifu, updated,
	 * and written back under the same name. Returns false when parsing fails or when opening or
	 * closing a stream throws.
	 */
	public static boolean editKifuFile(Context context, String filename, String subject, String memo){
		AppUtils.logInfo("GameView::editKifuFile");
		Kifu.GameHeader info = new Kifu.GameHeader();
		Kifu tempKifu = new Kifu();
		try {
			boolean result = false;
			InputStream io = context.openFileInput(filename);
			result = readKifuStream(io, info, tempKifu);
			io.close();
			// Nothing is written when the read fails, so a file that cannot be parsed keeps its
			// contents.
			if(result){
				info.title = subject;
				info.memo = memo;
				OutputStream oo = context.openFileOutput(filename, Context.MODE_PRIVATE);
				result = writeKifuStream(oo, info, tempKifu);
			}
			return result;
		} catch (FileNotFoundException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Parses the file into the given header and record, and returns false when the file cannot be
	 * opened.
	 */
	public static boolean readKifuFile(Context context, String filename, Kifu.GameHeader info, Kifu tempKifu){
		AppUtils.logInfo("GameView::readKifuFile");
		try {
			InputStream io = context.openFileInput(filename);
			return tempKifu.readStream(io, info);
		} catch (FileNotFoundException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
		}
		return false;

	}
	/**
	 * Reads into this view's own kifu. Sprites, tesu and teban are not updated here; init rebuilds
	 * them and seeks afterwards.
	 */
	public boolean readKifu(InputStream io, Kifu.GameHeader info){
		return readKifuStream(io, info, kifu);
	}
	public boolean readKifuByName(String filename, Kifu.GameHeader info){
		AppUtils.logInfo(toString() + "::readKifuFile");
		return readKifuFile(getContext(), filename, info, kifu);
	}
	public boolean readAutosave(Kifu.GameHeader info){
		AppUtils.logInfo(toString() + "::readAutosave");
		try {
			InputStream io = getContext().openFileInput("autosave2.dat");
			return readKifu(io, info);
		} catch (FileNotFoundException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Derives the player fields from levels. Both zero means humans on both sides (gameType 1).
	 * Otherwise gameType is 0, the human is the side whose level is 0, and comLevel comes from the
	 * other side. Example: levels {0, 3} gives humanSide 0 and comLevel 3; {4, 0} gives humanSide
	 * 1 and comLevel 4.
	 */
	public void fillKifuInfo(Kifu.GameHeader info){
		if(levels[0] == 0 && levels[1] == 0){
			info.gameType = 1;
			info.humanSide = 0;
			info.comLevel = 0;
		}else{
			info.gameType = 0;
			if(levels[1] == 0){
				info.humanSide = 1;
				info.comLevel = levels[0];
			}else{
				info.humanSide = 0;
				info.comLevel = levels[1];
			}
		}
		info.handicapType = komaochi;
		info.moveCount = kifu.moves.size();
		info.tesu = tesu;
		info.useTakeBack = useTakeBack;
		info.useHint = useHint;
		info.stopReason = stopReason;
		info.winner = winner;
		info.title = fileName;
		info.memo = memo;
		info.gameMode = gameMode;
		info.secondaryMode = secondaryMode;
		info.thinkType = thinkType;
	}
	/**
	 * Returns false when no autosave existed or it could not be removed.
	 */
	public boolean deleteAutosave(){
		AppUtils.logInfo(toString() + "::deleteAutosave");
		return getContext().deleteFile("autosave2.dat");
	}
	/**
	 * Picks the handicap or the even-game set of side names, so the same teban index gets a
	 * different label when komaochi > 0. teban must be a valid index into that array.
	 */
	public static String getTebanName(Context context, int teban, int komaochi){
		String[] sides = context.getResources().getStringArray(
				(komaochi > 0) ?
						R.array.teban_komaochi :
						R.array.teban_hirate
						);
		return sides[teban];
	}
	/**
	 * The ampersand is replaced first so the entities added for < and > are not escaped again.
	 * Angle brackets become single-angle quotation entities, which show as similar-looking
	 * characters and not as markup.
	 */
	private static String escapeHtml(String src){
		String dest = new String(src);
		dest = dest.replaceAll("&", "&amp;");
		dest = dest.replaceAll("<", "&lsaquo;");
		dest = dest.replaceAll(">", "&rsaquo;");
		return dest;
	}
	/**
	 * Builds three lines: game type with level and side; handicap with current and total moves;
	 * then the game state. A fourth line with the save time is added when savedAt is positive. The
	 * separator is a space for Japanese and a comma with a space otherwise.
	 */
	public static String buildSummaryString(Context c, Kifu.GameHeader info){
		String name = new String();
		String sep;
		if(MainActivity.isJapanese()){
			sep = " ";
		}else{
			sep = ", ";
		}
		
		// Mode 1 is labelled by secondaryMode: 0 gives the Lv300 name, and any other value gives
		// the Expert name plus its think type.
		if(info.gameMode == 1){
			if(info.secondaryMode == 0){
				name += c.getString(R.string.NewGame_Lv300);
			}else{
				name += c.getString(R.string.NewGame_Expert);
				String[] thinkTypes = c.getResources().getStringArray(R.array.ComType_4dan);
				name += sep + thinkTypes[info.thinkType];
			}
			name += sep + c.getString(R.string.NewGame_Level) + info.comLevel;
			name += sep + getTebanName(c, info.humanSide, info.handicapType);
		}else if(info.gameType == 1){
			name += c.getString(R.string.NewGame_vsHuman);
		}else{
			name += c.getString(R.string.NewGame_vsComputer);
			name += sep + c.getString(R.string.NewGame_Level) + info.comLevel;
			name += sep + getTebanName(c, info.humanSide, info.handicapType);
		}
		name += "\n";
		
		String[] komaochi = c.getResources().getStringArray(R.array.Komaochi);
		name += komaochi[info.handicapType];
		name += sep;
		// The current move is shown one-based, so tesu 0 displays as 1.
		name += c.getString(R.string.Info_Tesu_Now, info.tesu + 1);
		name += c.getString(R.string.Info_Tesu_All, info.moveCount);
		name += "\n";
		
		// stopReason: 0 means in play, 1 means stopped, and any other value means finished. For a
		// finished game, winner holds the winning side, and 2 marks a draw.
		if(info.stopReason == 0){
			name += c.getString(R.string.Info_State_Play);
		}else if(info.stopReason == 1){
			name += c.getString(R.string.Info_State_Stop);
		}else{
			// A draw (winner 2) is checked first. Next, a mode-0 game with nonzero gameType names
			// the winning side. Every other game is reported as a win or loss from the human's
			// side.
			if(info.winner == 2){
				name += c.getString(R.string.Info_State_Drawn);
			}else if(info.gameMode == 0 && info.gameType != 0){
				String side = getTebanName(c, info.winner, info.handicapType);
				name += c.getString(R.string.Info_State_OtherWin, side);
			}else if(info.humanSide == info.winner){
				name += c.getString(R.string.Info_State_Win);
			}else{
				name += c.getString(R.string.Info_State_Lose);
			}
		}
		// savedAt is read as milliseconds since the epoch. A value of zero or less leaves out the
		// time line.
		if(info.savedAt > 0){
			name += "\n";
			name += new Date(info.savedAt).toLocaleString();
		}
		return name;
	}
	/**
	 * Builds labelled rows, with labels in a fixed gold colour, and wraps them in a full HTML page
	 * with a 300-pixel viewport and a background image from the app assets. Title and memo go
	 * through escapeHtml; the other values come from resources and numbers and are inserted
	 * unchanged.
	 */
	public static String buildInfoHtml(Context c, Kifu.GameHeader info){
		String name = new String();
		String color = "#F2DD91";
		
		name += "<font color=\"" + color + "\">";
		name += c.getString(R.string.Info_FileName) + ": ";
		name += "</font>";
		// A null title leaves the value empty but keeps its label. The memo has no null check
		// below, so it must not be null.
		if(info.title != null){
			name += "<span class=\"savename\" >" + escapeHtml(info.title) + "</span>";
		}
		name += "<br>";

		name += "<font color=\"" + color + "\">";
		name += c.getString(R.string.NewGame_Type) + ": ";
		name += "</font>";
		if(info.gameMode == 1){
			if(info.secondaryMode == 0){
				name += c.getString(R.string.NewGame_Lv300);
			}else{
				name += c.getString(R.string.NewGame_Expert);

				name += "<br>";
				name += "<font color=\"" + color + "\">";
				name += c.getString(R.string.NewGame_ThinkType) + ": ";
				name += "</font>";
				String[] thinkTypes = c.getResources().getStringArray(R.array.ComType_4dan);
				name += thinkTypes[info.thinkType];
			}
			name += "<br>";
			
			name += "<font color=\"" + color + "\">";
			name += c.getString(R.string.NewGame_ThinkingLevel) + ": ";
			name += "</font>";
			int level = info.comLevel;
			name += c.getString(R.string.NewGame_Level) + level;
			name += "<br>";

			String teban = getTebanName(c, info.humanSide, info.handicapType);
			name += "<font color=\"" + color + "\">";
			name += c.getString(R.string.NewGame_Teban) + ": ";
			name += "</font>";
			name += teban;
		}else if(info.gameType == 1){
			name += c.getString(R.string.NewGame_vsHuman);
		}else{
			name += c.getString(R.string.NewGame_vsComputer);
			name += "<br>";
			
			name += "<font color=\"" + color + "\">";
			name += c.getString(R.string.NewGame_ThinkingLevel) + ": ";
			name += "</font>";
			int level = info.comLevel;
			name += c.getString(R.string.NewGame_Level) + level;
			name += "<br>";

			String teban = getTebanName(c, info.humanSide, info.handicapType);
			name += "<font color=\"" + color + "\">";
			name += c.getString(R.string.NewGame_Teban) + ": ";
			name += "</font>";
			name += teban;
		}
		name += "<br>";
		
		String[] komaochi = c.getResources().getStringArray(R.array.Komaochi);
		name += "<font color=\"" + color + "\">";
		name += c.getString(R.string.Info_Komaochi) + ": ";
		name += "</font>";
		name += komaochi[info.handicapType];
		name += "<br>";

		name += "<font color=\"" + color + "\">";
		name += c.getString(R.string.Info_Tesu) + ": ";
		name += "</font>";
		String currentTesu = c.getString(R.string.Info_Tesu_Now, info.tesu + 1);
		name += currentTesu + " ";
		String tesu = c.getString(R.string.Info_Tesu_All, info.moveCount);
		name += tesu;
		name += "<br>";
		
		name += "<font color=\"" + color + "\">";
		name += c.getString(R.string.Info_State) + ": ";
		name += "</font>";

		if(info.stopReason == 0){
			name += c.getString(R.string.Info_State_Play);
		}else if(info.stopReason == 1){
			name += c.getString(R.string.Info_State_Stop);
		}else{
			if(info.winner == 2){
				name += c.getString(R.string.Info_State_Drawn);
			}else if(info.gameMode == 0 && info.gameType != 0){
				String side = getTebanName(c, info.winner, info.handicapType);
				name += c.getString(R.string.Info_State_OtherWin, side);
			}else if(info.humanSide == info.winner){
				name += c.getString(R.string.Info_State_Win);
			}else{
				name += c.getString(R.string.Info_State_Lose);
			}
		}
		name += "<br>";
		// Take-back and hint rows appear only while the game is in play or stopped, not once it
		// has finished.
		if(info.stopReason == 0 ||
				info.stopReason == 1){
			name += "<font color=\"" + color + "\">";
			name += c.getString(R.string.Info_Matta) + ": ";
			name += "</font>";
			if(info.useTakeBack == true){
				name += c.getString(R.string.Info_Use);
			}else{
				name += c.getString(R.string.Info_Not_Use);
			}
			name += "<br>";

			name += "<font color=\"" + color + "\">";
			name += c.getString(R.string.Info_Hint) + ": ";
			name += "</font>";
			if(info.useHint == true){
				name += c.getString(R.string.Info_Use);
			}else{
				name += c.getString(R.string.Info_Not_Use);
			}
			name += "<br>";
		}

		name += "<font color=\"" + color + "\">";
		name += c.getString(R.string.Info_Memo) + ": ";
		name += "</font>";
		if(info.memo.length() > 0){
			name += "<br>";
			name += escapeHtml(info.memo);
		}
		// The built rows replace the single %s in this page template.
		final String kFormat =
		"<html>" +
		"<head>" +
		"<style TYPE=\"text/css\"><!--" +
		"html,body {" +
		"\tpadding:0px;" +
		"\tmargin:0px;" +
		"\t-webkit-text-size-adjust:none;" +
		"}" +
		"body {" +
		"\tpadding:4px;" +
		"\tfont-size:14pt;" +
		"\tline-height:1.3;" +
		"\tcolor:#FFFFFF;" +
		"\tbackground:#1A1A1A url(file:///android_asset/dialoque_info_bg.png) repeat fixed;" +
		"}" +
		".savename {" +
		"\tword-break:break-all;" +
		"}" +
		"--></style>" +
		"<meta name=\"viewport\" content=\"width=300,initial-scale=1\">" +
		"</head>" +
		"<body>" +
		"%s" +	/* 情報 */
		"</body>" +
		"</html>";
		return String.format(kFormat, name);
	}
	/**
	 * Carries the same header fields as buildInfoHtml but as plain lines without escaping. It
	 * shows only the total move count and leaves out the state, take-back and hint rows. It adds
	 * the update time when savedAt is positive, and sendKifuMail uses it for mail bodies.
	 */
	public static String buildInfoPlain(Context c, Kifu.GameHeader info){
		String name = new String();
		String eol = "\n";
		
		name += c.getString(R.string.Info_FileName) + ": ";
		name += info.title + eol;

		name += c.getString(R.string.NewGame_Type) + ": ";
		if(info.gameMode == 1){
			if(info.secondaryMode == 0){
				name += c.getString(R.string.NewGame_Lv300);
			}else{
				name += c.getString(R.string.NewGame_Expert);

				name += eol;
				name += c.getString(R.string.NewGame_ThinkType) + ": ";
				String[] thinkTypes = c.getResources().getStringArray(R.array.ComType_4dan);
				name += thinkTypes[info.thinkType];
			}
			name += eol;
			
			name += c.getString(R.string.NewGame_ThinkingLevel) + ": ";
			int level = info.comLevel;
			name += c.getString(R.string.NewGame_Level) + level;
			name += eol;

			String teban = getTebanName(c, info.humanSide, info.handicapType);
			name += c.getString(R.string.NewGame_Teban) + ": ";
			name += teban;
			name += eol;
		}else if(info.gameType == 1){
			name += c.getString(R.string.NewGame_vsHuman) + eol;
		}else{
			name += c.getString(R.string.NewGame_vsComputer) + eol;

			name += c.getString(R.string.NewGame_ThinkingLevel) + ": ";
			int level = info.comLevel;
			name += c.getString(R.string.NewGame_Level) + level;
			name += eol;

			String teban = getTebanName(c, info.humanSide, info.handicapType);
			name += c.getString(R.string.NewGame_Teban) + ": ";
			name += teban;
			name += eol;
		}
		
		String[] komaochi = c.getResources().getStringArray(R.array.Komaochi);
		name += c.getString(R.string.Info_Komaochi) + ": ";
		name += komaochi[info.handicapType];
		name += eol;

		name += c.getString(R.string.Info_Tesu) + ": ";
		String tesu = c.getString(R.string.Info_Tesu_Single, info.moveCount);
		name += tesu;
		name += eol;

		Date updateTime;
		if(info.savedAt > 0){
			updateTime = new Date(info.savedAt);
			name += c.getString(R.string.Info_UpdateTime) + ": ";
			name += updateTime.toLocaleString();
			name += eol;
		}

		name += c.getString(R.string.Info_Memo) + ": ";
		if(info.memo.length() > 0){
			name += eol;
			name += info.memo;
		}
		return name;
	}
	public static String buildInfoString(Context c, INFOSTRINGTYPE type, Kifu.GameHeader info){
		if(type == INFOSTRINGTYPE.MAIL){
			return buildInfoPlain(c, info);
		}else{
			return buildInfoHtml(c, info);
		}
	}
	public String getInfoString(INFOSTRINGTYPE type){
		Kifu.GameHeader info = new Kifu.GameHeader();
		fillKifuInfo(info);
		return buildInfoString(getContext(), type, info);
	}
	/**
	 * The body is the plain info block, a blank line, then the record between two dashed marker
	 * lines, as text or CSA. The message/rfc822 type limits the chooser to mail-capable apps, and
	 * the record title becomes the subject. Always returns true.
	 */
	public static boolean sendKifuMail(Activity activity, KIFUMAIL type, Kifu.GameHeader info, Kifu kifu){
		String body = new String();
		body += buildInfoString(activity, INFOSTRINGTYPE.MAIL, info);
		body += "\n\n";
		body += "'------------------------------\n";
		if(type == KIFUMAIL.TEXT){
			body += kifu.toMailString(activity, info);
		}else{
			body += kifu.toCsaString(activity, info);
		}
		body += "'------------------------------\n";
		
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, info.title);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// 送り先アプリ選択
		activity.startActivity(Intent.createChooser(intent, null));
		return true;
	}
	/**
	 * Sets up drawing, touch forwarding and game state, builds sprites for the starting position,
	 * then seeks to the saved move. Type 2 opens the named file, and type 1 resumes the autosave
	 * if there is one. Any other type, or a load that fails, starts a new game from the stored
	 * settings and increments the game counter used by the review prompt.
	 */
	public void init(int type, String openFileName){
		AppUtils.logInfo(toString() + "::init");
		boardDraw = new GLDraw(10);
		overlayDraw = new GLDraw(1);
		textures = new TextureManager(this, 2);

		// Asks GLSurfaceView to check for GL errors after each GL call.
		setDebugFlags(DEBUG_CHECK_GL_ERROR);

		// setRenderer starts the GL thread, which can call onSurfaceCreated before init ends. The
		// started flag keeps tryStart waiting until the sprites exist.
		this.setRenderer(this);
		this.setClickable(true);
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				// The event is copied into a TouchTask at once, because the framework may reuse
				// the MotionEvent after onTouch returns. The copy then runs on the GL thread.
				queueEvent(new TouchTask(motionevent));
				return true;
			}
		});

		boolean loaded = false;
		Kifu.GameHeader info = new Kifu.GameHeader();
		// After a successful load, the opened file name is stored in the game settings.
		if(type == 2 && openFileName != null){
			loaded = readKifuByName(openFileName, info);
			if(loaded){
				MainActivity.GameSettings settings = new MainActivity.GameSettings();
				MainActivity.loadGameSettings(getContext(), settings);
				settings.fileName = openFileName;
				AppUtils.logDebug(settings.toString());
				MainActivity.saveGameSettings(getContext(), settings);
				Toast.makeText(getContext(), R.string.Alert_OpenFile, Toast.LENGTH_SHORT).show();
			}
		}else if(type == 1 && hasSavedAutosave()){
			loaded = readAutosave(info);
			if(loaded){
				Toast.makeText(getContext(), R.string.Alert_OpenAutosave, Toast.LENGTH_SHORT).show();
			}
		}
		
		int startTesu;
		if(loaded){
			// Loading always rebuilds the starting position at tesu 0. The saved move index
			// (tesu) is then replayed through seekTesu after the sprites exist.
			gameMode = info.gameMode;
			secondaryMode = info.secondaryMode;
			thinkType = info.thinkType;
			// levels is rebuilt from the header. Indexes 0 and 1 are the two sides; 0 means a
			// human and a positive value is the computer's level.
			if(info.gameMode == 0 &&
					info.gameType == 1){
				levels[0] = 0;
				levels[1] = 0;
			}else if(info.humanSide == 0){
				levels[0] = 0;
				levels[1] = info.comLevel;
			}else{
				levels[0] = info.comLevel;
				levels[1] = 0;
			}
			komaochi = info.handicapType;
			kifu.handicap = komaochi;
			tesu = 0;
			if(komaochi == 0){
				teban = 0;
			}else{
				teban = 1;
			}
			useTakeBack = info.useTakeBack;
			useHint= info.useHint;
			stopReason = info.stopReason;
			winner = info.winner;
			fileName = info.title;
			memo = info.memo;
			startTesu = info.tesu;
		}else{
			incrementTaikyokuCount();
			
			MainActivity.GameSettings settings = new MainActivity.GameSettings();
			MainActivity.loadGameSettings(getContext(), settings);
			AppUtils.logDebug(settings.toString());

			// Starts at 300, so in mode 1 with secondaryMode 0 a stored Lv300 level above 300 is
			// capped at 300. The expert branch below caps its level at 5.
			int level = 300;

			gameMode = settings.gameMode;
			secondaryMode = settings.vsTypeServer;
			thinkType = settings.comType4dan;
			
			if(gameMode == 0){
				level = settings.comLevel;
			}else{
				if(secondaryMode == 0){
					if(settings.comLevelLv300 <= 300){
						level = settings.comLevelLv300;
					}
				}else{
					level = settings.comLevel4dan;
					if(level > 5){
						level = 5;
					}
				}
			}
			// Zero or negative levels become 1. This keeps levels[side] > 0 as the reliable marker
			// of a computer side.
			if (level <= 0) {
				level = 1;
			}
			// In mode 0, vsType 1 means two humans. Otherwise teban 0 puts the human on side 0 and
			// the computer's level on side 1, and teban 1 does the reverse.
			if(gameMode == 0 &&
					settings.vsType == 1){
				levels[0] = 0;
				levels[1] = 0;
			}else if(settings.teban == 0){
				levels[0] = 0;
				levels[1] = level;
			}else{
				levels[0] = level;
				levels[1] = 0;
			}

			komaochi = settings.komaochi;
			kifu.handicap = komaochi;
			tesu = 0;
			if(komaochi == 0){
				teban = 0;
			}else{
				teban = 1;
			}
			startTesu = 0;
		}
		if(levels[0] > 0 && levels[1] == 0){
			flipped = true;
		}
		AppUtils.logDebug("mLevel[0] = " + levels[0] + " mLevel[1] = " + levels[1] + " mTesu = " + tesu + " mTeban = " + teban + " mKomaochi = " + komaochi);
		
		// The full board picture fills the whole 640x872 virtual area from texture slot 0 at
		// z-order 0.
		int boardId = boardDraw.newObject(1);
		boardDraw.setZOrder(boardId, 0);
		boardDraw.setImageParam(boardId,
				0f, 0f, 640f, 872f,
				0, 0, 640, 872);
		boardDraw.setImageTexture(boardId, textures.handle, 0);
		
		// Two coordinate strips: strip 0 is horizontal (640x24) and strip 1 is vertical (22x696).
		// Their texture source and position come from the table row chosen by flipped. Example:
		// when not flipped, strip 1 is read from texture point (932, 0) and placed at (618, 88).
		for(int side=0;side<2;side++){
			int flipIndex = (flipped) ? 1 : 0;
			edgeStripIds[side] = boardDraw.newObject(1);
			boardDraw.setZOrder(edgeStripIds[side], 0);
			boardDraw.setImageParam(edgeStripIds[side],
					0f, 0f, boardSizes[side][0], boardSizes[side][1],
					textureRects[flipIndex][side][0], textureRects[flipIndex][side][1], boardSizes[side][0], boardSizes[side][1]);
			boardDraw.setImageTexture(edgeStripIds[side], textures.handle, 0);

			boardDraw.setTranslation(edgeStripIds[side],
					boardOffsets[flipIndex][side][0],
					boardOffsets[flipIndex][side][1]);
		}
		// Applies the coordinate-strip setting as soon as the strips exist.
		updateColRowVisible();
		
		for(int i=0;i<2;i++){
			sides[i].setup(this, i);
			spriteManager.addObserver(sides[i]);
		}
		handDraw.init(this);
		spriteManager.addObserver(handDraw);
		textDraw = new PaintDrawItem();
		Paint p = new Paint();
		// アンチエイリアス
		p.setAntiAlias(true);
		// 大きさ
		p.setTextSize(24);
		// 色
		p.setColor(Color.WHITE);
		textDraw.paint = p;
		textDraw.width = 256;
		textDraw.height = 256;

		// One counter for each side and each kind 1..7, built from that side's piece value.
		for(int side=0;side<2;side++){
			for(int i=0;i < 7;i++){
				ShogiRules.Piece piece = new ShogiRules.Piece(side, (byte)(i + 1));
				handCounters[side][i] = new MoveCounterView(piece.getValue(), this);
			}
		}
		
		// 95 bytes: 81 squares, then 7 hand counts for side 0 in cells 81..87 and 7 for side 1 in
		// cells 88..94. This is the same layout fillBoard produces.
		byte[] initBoard = new byte[95];
		ShogiRules.setupBoard(initBoard, komaochi);
		for(int square=0;square<81;square++){
			if(initBoard[square] == 0) continue;
			
			PieceSprite sprite = new PieceSprite(initBoard[square], this);
			sprite.snapToSquare(square);
			sprite.setZOrder(5);
			pieces.add(sprite);
		}
		// Hand counts come from the same setup array, so the counters match the starting position.
		for(int side=0;side<2;side++){
			for(int i=0;i<7;i++){
				byte kind = (byte)(1 + i);
				setHandCount(side, kind, ShogiRules.getHandCount(initBoard, side, kind));
			}
		}
		// Replays saved moves up to startTesu, updating sprites and hand counts. For a new game
		// this is 0, and seekTesu does nothing.
		seekTesu(startTesu);
		started = true;
		tryStart();
	}
	/**
	 * Chooses the next task. Auto-play goes to task 7, a stopped or finished game to task 5, and a
	 * mate ends the game. Otherwise task 2 waits for human input, or task 1 lets the computer
	 * move. The board array is rebuilt from the sprites, so they must already show the position at
	 * tesu.
	 */
	private void dispatchTurn(){
		AppUtils.logInfo(toString() + "::branch");
		/* 投了や勝負が決定している場合 */
		if(autoPlaying == true){
			setWork(7);
			return;
		}
		if(stopReason != 0){
			setWork(5);
			return;
		}
		
		// Debug dump: the 9x9 board in hex, both hand rows, then up to the last four kifu moves,
		// newest first.
		byte[] board = new byte[95];
		fillBoard(board);
		for(int r=0;r<9;r++){
			String line = new String();
			for(int f=0;f<9;f++){
				line += String.format("%02X, ", board[r * 9 + f]);
			}
			AppUtils.logDebug(line);
		}
		for(int r=0;r<2;r++){
			String line = new String();
			for(int f=0;f<7;f++){
				line += String.format("%d, ", board[r * 7 + 81 + f]);
			}
			AppUtils.logDebug(line);
		}
		for(int i=0;i<4;i++){
			int recordNumber = kifu.moves.size() - 1 - i;
			if(recordNumber < 0) break;
			AppUtils.logDebug(kifu.moves.get(recordNumber).toString());
		}
		
		// When the side to move is mated, the other side wins with stop type 4. The dialog is
		// posted to the UI thread, while setStop runs here and calls refresh, which then finds
		// stopReason set and moves to task 5.
		if(ShogiRules.isCheckmate(teban, board)){
			handler.post(new Runnable(){
				public void run(){
					showEnd(4, teban ^ 1);
				}
			});
			setStop(4, teban ^ 1);
			return;
		}
		// The check alert is shown only when a human is the side to move.
		if(isOteEnabled()){
			if(levels[teban] == 0 &&
					ShogiRules.isInCheck(teban, board)){
				handler.post(new Runnable(){
					public void run(){
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
						AppUtils.setDialogMessage(alert, getGameActivity(), R.string.Alert_Ote);
						alert.setPositiveButton(R.string.Close, null);
						alert.show();
					}
				});
			}
		}
		
		AppUtils.logDebug("teban = " + teban + " tesu = " + tesu + " level = " + levels[teban]);
		/* 「次の相手の一手」状態に入る */
		if(levels[teban] == 0){ /* 人間の手番 */
			vibrate(); /* 自分の手番となる場合、端末を振動 */
			setWork(2);
		}else{ /* コンピュータの場合 */
			setWork(1);
		}
	}
	public void start(){
		AppUtils.logInfo(toString() + "::start");
		refresh();
	}
	/**
	 * Once this is saved, maybeShowReviewDialog never prompts again.
	 */
	public void markReviewed(){
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(getContext(), settings);
		settings.isReview = true;
		MainActivity.saveDisplaySettings(getContext(), settings);
		AppUtils.logInfo("isReview = " + settings.isReview);
	}
	/**
	 * Counts new games. maybeShowReviewDialog resets it to zero whenever it shows the prompt.
	 */
	public void incrementTaikyokuCount(){
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(getContext(), settings);
		settings.reviewTaikyokuCount ++;
		MainActivity.saveDisplaySettings(getContext(), settings);
		AppUtils.logInfo("reviewTaikyokuCount = " + settings.reviewTaikyokuCount);
	}
	/**
	 * Shows the rating prompt at most twice, and never after the user accepted. The first prompt
	 * needs at least 10 medals of grade 2 or higher across both medal stores. The second needs 30
	 * new games since the first. Returns true only when the prompt is shown, and the updated
	 * counters are saved before the dialog appears.
	 */
	public boolean maybeShowReviewDialog(){
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		int medalCount = 0;
		MainActivity.loadDisplaySettings(getContext(), settings);
		AppUtils.logInfo(
				"isReview = " + settings.isReview +
				", reviewShowCount = " + settings.reviewShowCount +
				", reviewTaikyokuCount = " + settings.reviewTaikyokuCount
				);
		if(settings.isReview ||
				settings.reviewShowCount >= 2){
			return false;
		}

		MedalData medalData = new MedalData();
		medalData.readFile(getContext());
		medalCount += medalData.countMedalsAtLeast((byte)2);
		
		MedalStore medalStore = new MedalStore();
		medalStore.readFile(getContext());
		medalCount += medalStore.countAtLeast((byte)2);

		boolean shouldReview = false;
		if(settings.reviewShowCount == 0){
			if(medalCount >= 10){
				shouldReview = true;
			}
		}else{
			if(settings.reviewTaikyokuCount >= 30){
				shouldReview = true;
			}
		}
		
		if(!shouldReview){
			return false;
		}
		
		settings.reviewTaikyokuCount = 0;
		settings.reviewShowCount ++;
		MainActivity.saveDisplaySettings(getContext(), settings);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		AppUtils.setDialogMessage(alertDialogBuilder, getGameActivity(), R.string.Alert_review);
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				AppUtils.logInfo(toString() + "::onClick");
				if(which == DialogInterface.BUTTON_POSITIVE){
					// The accept handler runs on the GL thread. It records the review, then opens
					// the market details URI for this app's package.
					queueEvent(new Runnable(){
						public void run(){
							markReviewed();
							Intent intent = new Intent(
									Intent.ACTION_VIEW, 
									Uri.parse("market://details?id=" + getContext().getPackageName())
								);
							getContext().startActivity(intent);
						}
					});
				}
			}
		};
		alertDialogBuilder.setPositiveButton(R.string.Alert_review_yes, buttonClickListener);
		alertDialogBuilder.setNegativeButton(R.string.Alert_review_no, buttonClickListener);
		alertDialogBuilder.show();

		return true;
	}
	/**
	 * Runs after the end dialog closes. If a board type was unlocked, its image is shown, and
	 * closing or cancelling that dialog calls showAd. Otherwise the review prompt is tried, and
	 * showAd is called only when no prompt appears.
	 */
	public void showAddBanDialog(){
		if(pendingBanType > 0){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
	        LayoutInflater inflater = getGameActivity().getLayoutInflater();
	        View layout = inflater.inflate(R.layout.addbantype, null);
	        ImageView image = (ImageView)layout.findViewById(R.id.imageView_ban);
	        image.setImageResource(BanSelectDialog.banDrawables[pendingBanType]);
	        //OK処理
	        alertDialog.setView(layout);
	        alertDialog.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                        AppUtils.logInfo(toString() + "::onClick");
	                        APPDATA.getApp(getGameActivity()).showAd(2, getGameActivity());
	                }
	        });
	        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    AppUtils.logInfo(toString() + "::onCancel");
                    APPDATA.getApp(getGameActivity()).showAd(2, getGameActivity());
                }
            });
	        alertDialog.show();        
		}else{
			if(!maybeShowReviewDialog()){
				APPDATA.getApp(getGameActivity()).showAd(2, getGameActivity());
			}
		}
	}
	/**
	 * Saves the new board type and reloads slot 0 only when the choice changes. The reload is
	 * queued so it runs on the GL thread that owns the texture.
	 */
	public void setBanType(int select){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		if(select != settings.banType){
			settings.banType = select;
			MainActivity.saveDisplaySettings(context, settings);
			queueEvent(new Runnable(){
				@Override
				public void run() {
					textures.loadTexture(0, getMainTexId());
				}
			});
		}
	}
	/**
	 * Zooms around the centre of the view.
	 */
	public void setScale(float scale){
		startZoom(scale, viewWidth / 2, viewHeight / 2);
	}
	/**
	 * Ignored while an earlier zoom is still running. Each zoom lasts 200 ms.
	 */
	public void startZoom(float scale, float x, float y){
		if(scaleAnimation != null) return;
		scaleAnimation = new ScaleAnimation2();
		scaleAnimation.start(scale, 200, x, y);
	}
	/**
	 * kind runs from 1 to 7 and is stored at index kind - 1.
	 */
	public int getHandCount(int side, int kind){
		return handCounts[side][kind - 1];
	}
	public void addHandCount(int sideId, byte kind, int count){
		setHandCount(sideId, kind, getHandCount(sideId, kind) + count);
	}
	/**
	 * Keeps the stored count and the on-screen counter in step. Counts are stored as bytes.
	 */
	public void setHandCount(int side, byte kind, int value){
		handCounts[side][kind - 1] = (byte)value;
		handCounters[side][kind - 1].setCount(value);
	}
	/**
	 * Type 3 is shown as resignation; any other type is shown as mate. A medal is awarded only
	 * when the human beats the computer, graded at the computer's level. Closing or cancelling the
	 * dialog goes on to showAddBanDialog.
	 */
	public void showEnd(int type, final int winside){
		AppUtils.logInfo(toString() + "::showEnd");
		Kifu.GameHeader info = new Kifu.GameHeader();
		fillKifuInfo(info);

		String heading = new String();
		String message = new String();
		byte grade = 0;
		
		if(type == 3){
			heading += getContext().getString(R.string.Alert_Toryo2);
		}else{
			heading += getContext().getString(R.string.Alert_Tsumi2);
		}
		if(gameMode == 0 &&
				info.gameType == 1){
			String sideName = getTebanName(getContext(), winside, komaochi);
			message += getContext().getString(R.string.Alert_Tsumi_OtherWin2, sideName);
		}else if(info.humanSide != winside){
			message += getContext().getString(R.string.Alert_Tsumi_Lose2);
		}else{
			grade = addMedal(info.comLevel);
			message += getContext().getString(R.string.Alert_Tsumi_Win2);
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		View layout = getGameActivity().getLayoutInflater().inflate(R.layout.enddialog, null);
		ImageView view = (ImageView)layout.findViewById(R.id.imageView_medal);
		
		final int medalImages[] = {
				R.drawable.dialogue_icon_medal_1,
				R.drawable.dialogue_icon_medal_2,
				R.drawable.dialogue_icon_medal_3,
				R.drawable.dialogue_icon_medal_4
		};
		// Grades 2 to 5 map to medal images 0 to 3. Example: grade 4 selects medalImages[2].
		// Grades 0 and 1 give a negative index, which the check below never uses.
		int index = grade - 2;
		if(grade >= 2){
			view.setImageResource(medalImages[index]);
		}else{
			view.setVisibility(View.GONE);
		}

		TextView textView = (TextView)layout.findViewById(R.id.textView_head);
		textView.setText(heading);
		textView.setTextColor(Color.rgb(
				0xff, 0xe5, 0x7f
				));
		textView = (TextView)layout.findViewById(R.id.textView_msg);
		textView.setText(message);
		textView.setTextColor(Color.WHITE);
		alertDialogBuilder.setView(layout);
		alertDialogBuilder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.logInfo(toString() + "::onClick");
				showAddBanDialog();
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppUtils.logInfo(toString() + "::onCancel");
				showAddBanDialog();
			}
		});
		alertDialogBuilder.show();
	}
	/**
	 * Ends the current task first, so dispatchTurn starts with no task attached.
	 */
	public void refresh(){
		setWork(0);
		dispatchTurn();
	}
	/* 指定の手数へ移動する */
	public boolean seekTesu(int to){
		// Example: from tesu 5, seekTesu(2) undoes three moves, stopping early if a step fails.
		// Returns false only when tesu already equals the target.
		int dir = to - tesu; // Toに移動する
		if(dir < 0){
			dir = -dir;
			for(int i=0;i<dir;i++){
				if (!undoMove())
					break;
			}
		}else if(dir > 0){
			for(int i=0;i<dir;i++){
				if (!nextKifu())
					break;
			}
		}else{
			return false;
		}
		return true;
	}
	/**
	 * Steps forward until nextKifu reports the end of the record. Always returns true.
	 */
	public boolean moveToLast(){
		while(nextKifu()){
		}
		return true;
	}
	public boolean moveToFirst(){
		while(undoMove()){
		}
		return true;
	}
	/**
	 * At least as many moves must have been played as one take-back removes: 2 against the
	 * computer and 1 between humans.
	 */
	public boolean canTakeBack(){
		int plies = getMattaCount();
		return tesu >= plies;
	}
	public boolean takeBackMoves(){
		int plies = getMattaCount();
		if(!canTakeBack()) return false;
		
		/* もし入力中なら打ち消さなければならない */
		if(work != null && 
				work.getState() == 2){
			((MoveInputWork)work).cancelPending();
		}

		// Returns true after these undo calls; canTakeBack has already ensured enough moves exist.
		for(int i=0;i<plies;i++){
			undoMove();
		}
		return true;
	}
	/**
	 * Reverses kifu move tesu - 1 on the sprites and hand counts, then steps tesu and teban back;
	 * moverSide is the side that made that move. A board move slides the piece back, demotes it if
	 * it promoted, and puts any captured piece back on the destination while removing it from the
	 * mover's hand. A drop removes the piece and returns its base kind to hand. Returns false at
	 * tesu 0 or when no sprite is on the destination.
	 */
	public boolean undoMove(){
		AppUtils.logInfo(toString() + "::prevKifu");
		if (tesu <= 0) return false;
		int recordNumber = tesu - 1;
		
		int moverSide = ShogiRules.getSideToMove(recordNumber, komaochi);

		Kifu.Move move = kifu.moves.get(recordNumber);
		ShogiRules.Move decoded = new ShogiRules.Move(move.moveWord);
		ShogiRules.Square from = new ShogiRules.Square(decoded.getFromSquare());
		ShogiRules.Square to = new ShogiRules.Square(decoded.getToSquare());
		boolean promoted = decoded.getPromoteFlag() != 0;

		// An owner flag of 0 on the source square marks a move on the board. Any other value marks
		// a drop from hand.
		if(from.getOwnerFlag() == 0){
			PieceSprite sprite = findSprite(to);
			if(sprite == null){
				AppUtils.logError("error:移動元の駒がありません");
				return false;
			}
			sprite.moveToSquare(from.getIndex());
			if(promoted){
				sprite.setPromotion(0, false);
			}
			if(move.capturedCode != 0){
				PieceSprite captured = new PieceSprite(move.capturedCode, this);
				captured.snapToSquare(to);
				captured.setZOrder(5);
				pieces.add(captured);
				
				ShogiRules.Piece piece = new ShogiRules.Piece(move.capturedCode);
				addHandCount(moverSide, piece.getUnpromotedKind(), -1);
			}
		}else{
			PieceSprite sprite = findSprite(to);
			if(sprite == null){
				AppUtils.logError("error:移動元の駒がありません");
				return false;
			}
			addHandCount(moverSide, sprite.piece.getUnpromotedKind(), 1);
			removePiece(sprite);
		}
		tesu--;
		teban ^= 1;
		return true;
	}
	
	/**
	 * Applies kifu move tesu to the sprites. Any piece on the destination is captured into the
	 * mover's hand as its base kind. Then the piece slides from its source, promoting if the move
	 * is flagged, or a new sprite is dropped and the mover's hand count goes down. Returns false
	 * once the end of the record is reached.
	 */
	public boolean nextKifu(){
		int recordNumber = tesu;
		if (recordNumber >= kifu.moves.size()) return false;

		int moverSide = ShogiRules.getSideToMove(tesu, komaochi);

		Kifu.Move move = kifu.moves.get(recordNumber);
		ShogiRules.Move decoded = new ShogiRules.Move(move.moveWord);
		ShogiRules.Square from = new ShogiRules.Square(decoded.getFromSquare());
		ShogiRules.Square to = new ShogiRules.Square(decoded.getToSquare());
		boolean promoted = decoded.getPromoteFlag() != 0;

		PieceSprite sprite = findSprite(to);
		if(sprite != null){
			addHandCount(moverSide, sprite.piece.getUnpromotedKind(), 1);
			removePiece(sprite);
		}

		if(from.getOwnerFlag() == 0){
			sprite = findSprite(from);
			sprite.moveToSquare(to.getIndex());
			if(promoted){
				sprite.setPromotion(1, false);
			}
		}else{
			sprite = new PieceSprite(move.fromCode, this);
			sprite.snapToSquare(to);
			sprite.setZOrder(5);
			pieces.add(sprite);

			ShogiRules.Piece piece = new ShogiRules.Piece(move.fromCode);
			addHandCount(moverSide, piece.getUnpromotedKind(), -1);
		}
		tesu++;
		teban ^= 1;
		return true;
	}
	/**
	 * Advances tesu and teban without touching kifu or sprites, then dispatches the turn again.
	 */
	public void skipTurn(){
		AppUtils.logInfo(toString() + "::nextTeban");
		tesu++;
		teban ^= 1;
		
		refresh();
	}
	/**
	 * Rebuilds the 95-byte position from the sprites and hand counts, so the array must hold at
	 * least 95 bytes. When two sprites share a square, the clash is logged and the later sprite's
	 * value stays.
	 */
	public void fillBoard(byte[] board){
		Arrays.fill(board, (byte)0);
		for(int i=0,num=pieces.size();i<num;i++){
			PieceSprite sprite = pieces.get(i);
			if(sprite == null) continue;
			ShogiRules.Square square = sprite.square;
			ShogiRules.Piece piece = sprite.piece;
			if(board[square.getIndex()] != 0){
				AppUtils.logError(String.format("\u91cd\u8907\uff01:(%d,%d) %02X  %02X",
						square.getFile(), square.getRank(), board[square.getIndex()], piece.getValue()));
			}
			board[square.getIndex()] = piece.getValue();
		}
		System.arraycopy(handCounts[0], 0, board, 81, 7);
		System.arraycopy(handCounts[1], 0, board, 88, 7);
	}
	/**
	 * Replaces earlier marks with a half-transparent white 64x70 box on every square whose cache
	 * value is positive. Visibility then follows the guide-mark setting.
	 */
	public void setMoveMark(byte[] cache){
		clearMoveMarks();
		for(int square=0;square<81;square++){
			if(cache[square] <= 0) continue;
			
			int markId = boardDraw.newObject(2);
			boardDraw.setZOrder(markId, 2);
			boardDraw.setRectParam(markId, 32f, 35f, 64f, 70f);

			PointF point = PieceSprite.indexToPoint(square, flipped);
			boardDraw.setTranslation(markId, point.x, point.y);
			boardDraw.setRectColor(markId, 1f, 1f, 1f, 0.5f);
			moveMarkIds.add(new Integer(markId));
		}
		updateMoveMarks();
	}
	public boolean isGuideMarkShown(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.dispGuideMark;
	}
	public boolean isLastMarkShown(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.dispLastMark;
	}
	public boolean isOteEnabled(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.dispOteAlert;
	}
	public boolean isTebanMarkShown(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.dispTebanMark;
	}
	public boolean isColRowShown(){
		GameActivity context = getGameActivity();
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(context, settings);
		return settings.dispColRow;
	}
	/**
	 * Shows only the mark of the side to move, or hides both when the turn mark setting is off.
	 * pendingSides lets refreshSides repeat this later.
	 */
	public void updateSides(){
		pendingSides = true;
		if(!isTebanMarkShown()){
			sides[0].fadeOut();
			sides[1].fadeOut();
		}else{
			sides[teban].fadeIn();
			sides[teban ^ 1].fadeOut();
		}
	}
	public void updateMoveMarks(){
		boolean hide = !isGuideMarkShown();
		for(int i=0,num=moveMarkIds.size();i<num;i++){
			int markId = moveMarkIds.get(i);
			boardDraw.setHide(markId, hide);
		}
	}
	/**
	 * Last-move marks show only when both the setting and arrowsShown allow it.
	 */
	public void updateArrows(){
		boolean hide = !isLastMarkShown();
		if(!hide) hide = !arrowsShown;
		for(int i=0,num=arrowIds.size();i<num;i++){
			int markId = arrowIds.get(i);
			boardDraw.setHide(markId, hide);
		}
	}
	public void updateColRowVisible(){
		boolean hide = !isColRowShown();
		for(int i=0;i<2;i++){
			boardDraw.setHide(edgeStripIds[i], hide);
		}
	}
	/**
	 * Yes commits the pending move promoted (1), No commits it unpromoted (0), and cancelling
	 * aborts it. Each handler first checks that the current task is still the input task (state
	 * 2), so a dialog left over after the task changed does nothing.
	 */
	public void askPromotion(final byte ban){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		AppUtils.setDialogMessage(alertDialogBuilder, getGameActivity(), R.string.Alert_Nari);
		DialogInterface.OnClickListener buttonClickListener;
		buttonClickListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				AppUtils.logInfo(toString() + "::onClick");
				boolean promote = true;
				if(work.getState() != 2) return;
				
				MoveInputWork inputWork = (MoveInputWork)work;
				switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					promote = true;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					promote = false;
					break;
				default:
					inputWork.abort();
					return;
				}
				inputWork.commitMove((promote) ? 1 : 0);
			}
		};
		alertDialogBuilder.setPositiveButton(R.string.Yes, buttonClickListener);
		alertDialogBuilder.setNegativeButton(R.string.No, buttonClickListener);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(work.getState() != 2) return;
				MoveInputWork inputWork = (MoveInputWork)work;
				inputWork.abort();
			}
		});
		
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}
	/**
	 * Walks backward so that removing by index does not skip entries.
	 */
	public void clearArrows(){
		for(int i=arrowIds.size() - 1;i >= 0;i--){
			Integer mark = arrowIds.get(i);
			boardDraw.removeObject(mark.intValue());
			arrowIds.remove(i);
		}
	}
	/**
	 * Uses the same backward removal as clearArrows, for the move highlights.
	 */
	public void clearMoveMarks(){
		for(int i=moveMarkIds.size() - 1;i >= 0;i--){
			Integer mark = moveMarkIds.get(i);
			boardDraw.removeObject(mark.intValue());
			moveMarkIds.remove(i);
		}
	}
	public void setArrowsShown(boolean show){
		arrowsShown = show;
		updateArrows();
	}
	/**
	 * Old marks are removed first. Then the same mark image from the board texture is placed on
	 * the source and destination squares of move tesu - 1. Nothing is drawn at tesu 0.
	 */
	public void drawLastMove(){
		clearArrows();
		if(tesu < 1) return;
		Kifu.Move move = kifu.moves.get(tesu - 1);
		ShogiRules.Move decoded = new ShogiRules.Move(move.moveWord);
		ShogiRules.Square from = new ShogiRules.Square(decoded.getFromSquare());
		ShogiRules.Square to = new ShogiRules.Square(decoded.getToSquare());
		
		PointF point = PieceSprite.indexToPoint(from.getIndex(), flipped);

		int markId = boardDraw.newObject(1);
		boardDraw.setZOrder(markId, 3);
		boardDraw.setImageParam(markId,
				markSize[0] / 2, markSize[1] / 2,
				markSize[0], markSize[1],
				markTexOrigin[0], markTexOrigin[1],
				markSize[0], markSize[1]);
		boardDraw.setImageTexture(markId, textures.handle, 0);
		boardDraw.setTranslation(markId, point.x, point.y);
		arrowIds.add(new Integer(markId));
		
		point = PieceSprite.indexToPoint(to.getIndex(), flipped);
		markId = boardDraw.newObject(1);
		boardDraw.setZOrder(markId, 3);
		boardDraw.setImageParam(markId,
				markSize[0] / 2, markSize[1] / 2,
				markSize[0], markSize[1],
				markTexOrigin[0], markTexOrigin[1],
				markSize[0], markSize[1]);
		boardDraw.setImageTexture(markId, textures.handle, 0);
		boardDraw.setTranslation(markId, point.x, point.y);
		arrowIds.add(new Integer(markId));
		
		updateArrows();
	}

	/**
	 * Midpoint of two touch points, also written to the debug log.
	 */
	private void calcMidPoint(PointF out, PointF pt0, PointF pt1){
		float x = pt0.x + pt1.x;
		float y = pt0.y + pt1.y;
		x /= 2;
		y /= 2;
		out.set(x, y);
		AppUtils.logDebug("culcMidPoint pt0=(" + pt0.x + "," + pt0.y + ") pt1=(" + pt1.x + "," + pt1.y + ") pt=(" + x + "," + y + ")");
	}
	
	/**
	 * Undoes baseMatrix followed by viewMatrix, using translation and scale only, to map a touch
	 * in pixels onto the 640x872 virtual board. Example: base scale 1.6875 with offset (0, 224.25)
	 * and no user zoom maps touch (540, 960) to (320, 436), the board's centre.
	 */
	public PointF screenToBoard(PointF point){
		PointF pt = new PointF(point.x, point.y);
		
		Matrix wipMatrix = new Matrix();

		wipMatrix.postConcat(baseMatrix);
		wipMatrix.postConcat(viewMatrix);
		
		float[] mapData = new float[9];
		wipMatrix.getValues(mapData);
		float x = mapData[Matrix.MTRANS_X];
		float y = mapData[Matrix.MTRANS_Y];
		
		float s = mapData[Matrix.MSCALE_X];
		float t = mapData[Matrix.MSCALE_Y];

		pt.x -= x; pt.y -= y;
		pt.x /= s; pt.y /= t;

		return pt;
	}
	/**
	 * Handles menu ids. 1 and 110 open activity dialogs, 2 confirms a hint, 3 stops the game, and
	 * 4 confirms resignation. 6 sets the stop state back to 0. 7 and 8 call openEditor with 0 and
	 * 1. 9 and 10 mail the record as text or CSA, 111 opens settings, 112 opens help, and 113
	 * confirms quitting.
	 */
	public void showMenu(int id){
		AppUtils.logInfo(toString() + "::dismissMenu");
		DialogInterface.OnClickListener buttonClickListener;
		AlertDialog.Builder alertDialogBuilder;
		switch(id){
		case 1:
			getGameActivity().showDialog(3);
			break;
		case 2:
			alertDialogBuilder = new AlertDialog.Builder(getContext());
			AppUtils.setDialogMessage(alertDialogBuilder, getGameActivity(), R.string.Alert_Hint);
			buttonClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					AppUtils.logInfo(toString() + "::onClick");
					// Runs on the GL thread. Pending input is cancelled, useHint is set (which
					// lowers the possible medal grade), and task 6 takes over.
					queueEvent(new Runnable(){
						public void run(){
							if(work.getState() == 2){
								((MoveInputWork)work).cancelPending();
							}
							useHint = true;
							AppUtils.logDebug("isHint = YES");
							setWork(6);
						}
					});
				}
			};
			alertDialogBuilder.setPositiveButton(R.string.Yes, buttonClickListener);
			alertDialogBuilder.setNegativeButton(R.string.No, null);
			alertDialogBuilder.show();
			break;
		case 3:
		{
			queueEvent(new Runnable(){
				public void run(){
					if(work.getState() == 2){
						((MoveInputWork)work).cancelPending();
					}
					// Stop type 1 with winner 2 marks a stopped game that has no winner.
					setStop(1, 2);
				}
			});
			Toast.makeText(getContext(), R.string.Alert_Chudan, Toast.LENGTH_SHORT).show();
		}
		break;
		case 4:
			alertDialogBuilder = new AlertDialog.Builder(getContext());
			AppUtils.setDialogMessage(alertDialogBuilder, getGameActivity(), R.string.Alert_Toryo);
			buttonClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					AppUtils.logInfo(toString() + "::onClick");
					if(which == DialogInterface.BUTTON_POSITIVE){
						// The end dialog is shown on the UI thread at once. The record cut and the
						// stop state are applied on the GL thread. The side not to move is the
						// winner.
						showEnd(3, teban ^ 1);
						queueEvent(new Runnable(){
							public void run(){
								if(work.getState() == 2){
									((MoveInputWork)work).cancelPending();
								}
								kifu.truncate(tesu);
								setStop(3, teban ^ 1);
							}
						});
					}
				}
			};
			alertDialogBuilder.setPositiveButton(R.string.Yes, buttonClickListener);
			alertDialogBuilder.setNegativeButton(R.string.No, buttonClickListener);
			alertDialogBuilder.show();
			break;
		case 6:
			queueEvent(new Runnable(){
				public void run(){
					// Stop type 0 with winner 2 puts the game back in play, so refresh dispatches
					// the turn normally.
					setStop(0, 2);
				}
			});
			getGameActivity().setEndMode(false);
			Toast.makeText(getContext(), R.string.Alert_Saikai, Toast.LENGTH_SHORT).show();
			break;
		case 7:
			getGameActivity().openEditor(0);
			break;
		case 8:
			getGameActivity().openEditor(1);
			break;
		case 9:
		{
			Kifu.GameHeader info = new Kifu.GameHeader();
			fillKifuInfo(info);
			sendKifuMail(getGameActivity(), KIFUMAIL.TEXT, info, kifu);
		}
		break;
		case 10:
		{
			Kifu.GameHeader info = new Kifu.GameHeader();
			fillKifuInfo(info);
			sendKifuMail(getGameActivity(), KIFUMAIL.CSA, info, kifu);
		}
		break;
		case 110:
			getGameActivity().showDialog(4);
			break;
		case 111:
		{
			GameActivity context = getGameActivity();
			final Intent intent = new Intent(context, SettingActivity.class);
			context.startActivityForResult(intent, 7);
		}
		break;
		case 112:
		{
			GameActivity context = getGameActivity();
			final Intent intent = new Intent(context, HelpActivity.class);
			context.startActivity(intent);
		}
		break;
		case 113:
			alertDialogBuilder = new AlertDialog.Builder(getGameActivity());
			AppUtils.setDialogMessage(alertDialogBuilder, getGameActivity(), R.string.Alert_Title);
			buttonClickListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					AppUtils.logInfo(toString() + "::onClick");
					if(which == DialogInterface.BUTTON_POSITIVE){
						// Deleting the autosave means the next init with type 1 finds nothing to
						// resume and starts a new game.
						getGameActivity().saveOnExit = false;
						deleteAutosave();
						getGameActivity().finish();
					}
				}
			};
			alertDialogBuilder.setPositiveButton(R.string.Yes, buttonClickListener);
			alertDialogBuilder.setNegativeButton(R.string.No, null);
			alertDialogBuilder.show();
			break;
		default:
			break;
		}
	}
	/**
	 * Linear scan that returns the first sprite whose square index matches, or null.
	 */
	public PieceSprite findSprite(ShogiRules.Square square){
		PieceSprite sprite;
		for(int i=0,num=pieces.size();i<num;i++){
			sprite = pieces.get(i);
			if(sprite != null && sprite.square.getIndex() == square.getIndex()){
				return sprite;
			}
		}
		return null;
	}
	/**
	 * Calls removeSprite before dropping the sprite from pieces, after which fillBoard and
	 * findSprite no longer see it.
	 */
	public void removePiece(PieceSprite sprite){
		sprite.removeSprite();
		pieces.remove(sprite);
	}
	/**
	 * refresh calls dispatchTurn again, which sends any nonzero stop type to task 5 and type 0
	 * back to normal play.
	 */
	public void setStop(int type, int side){
		AppUtils.logInfo(toString() + "::setStop");
		stopReason = type;
		winner = side;
		refresh();
	}
	/**
	 * The old task receives endWork before it is dropped, and the new task receives startWork
	 * right after it is attached. Type 0, or any unlisted type, leaves no task.
	 */
	public void setWork(int type){
		AppUtils.logInfo(toString() + "::setWork");
		
		// 古いtypeのタスクを削除
		if(work != null){
			work.endWork();
			work = null;
		}
		// Each task gets this view through setView before startWork runs.
		switch(type){
		case 1:
			work = new ComputerMoveWork();
			((ComputerMoveWork)work).setView(this);
			break;
		case 2:
			work = new MoveInputWork();
			((MoveInputWork)work).setView(this);
			break;
		case 3:
			work = new MoveAnimationWork();
			((MoveAnimationWork)work).setView(this);
			break;
		case 4:
			work = new SoundPlaybackWork();
			((SoundPlaybackWork)work).setView(this);
			break;
		case 5:
			work = new ReplayWork();
			((ReplayWork)work).setView(this);
			break;
		case 6:
			work = new HintWork();
			((HintWork)work).setView(this);
			break;
		case 7:
			work = new WaitTimeoutWork();
			((WaitTimeoutWork)work).setView(this);
			break;
		default:
			break;
		}
		if(work != null){
			work.startWork();
		}
	}
	/**
	 * Frees both draw lists and the textures. The draw fields become null, so onDrawFrame must not
	 * run after this.
	 */
	public void release(){
		AppUtils.logInfo(toString() + "::dealloc");
		
		overlayDraw.release();
		overlayDraw = null;
		
		boardDraw.release();
		boardDraw = null;

		textures.release();
		
	}

	/* タッチ操作の状態 */
	private static final int	TOUCH_NONE	= 0x0;
	private static final int	TOUCH_PAN	= 0x1;
	private static final int	TOUCH_PINCH	= 0x2;
	/* タッチ処理をGLスレッドで実行するためのタスククラス */
	private class TouchTask implements Runnable {
		public int action = 0;
		public PointF point = null;
		public ArrayList<PointF> points = new ArrayList<PointF>();
		/**
		 * Copies the action, the primary pointer position and every pointer position; only these
		 * copies reach the GL thread.
		 */
		public TouchTask(MotionEvent motionevent){
			this.action = motionevent.getAction();
			this.point = new PointF(motionevent.getX(), motionevent.getY());
			for(int i=0,num=motionevent.getPointerCount();i<num;i++){
				this.points.add(new PointF(motionevent.getX(i), motionevent.getY(i)));
			}
		}
		
		public void run(){
			PointF position;
			// Touch state machine. A move farther than 20 pixels from the down point on either
			// axis turns the touch into a pan (TOUCH_PAN). An up event with no pan counts as a tap
			// and is forwarded to the current task in board coordinates.
			switch(action & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
				/* 画面上ではタッチされた位置 */
				start.set(point.x, point.y);
				// Later pan moves are measured against this copy and against start.
				savedMatrix.set(viewMatrix);
				break;
			// Lifting one finger of a two-finger touch toggles the zoom: at or below 1.5x it zooms
			// to 2x around the midpoint of the fingers, and above that it returns to 1x. tapCancelled
			// makes sure the final ACTION_UP of this gesture is not taken as a tap.
			case MotionEvent.ACTION_POINTER_UP:
				if(points.size() >= 2 &&
						isPinchZoomEnabled()){
					PointF center = new PointF();
					calcMidPoint(center, points.get(0), points.get(1));
					
					float[] matValues = new float[9];
					viewMatrix.getValues(matValues);
					
					float scale;
					if(matValues[Matrix.MSCALE_X] > 1.5){
						scale = 1.0f;
					}else{
						scale = 2.0f;
					}
					startZoom(scale, center.x, center.y);
					
					tapCancelled = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(touchMode == TOUCH_NONE){
					// The 20-pixel threshold is in screen space, so the tap tolerance is the same
					// at every zoom level.
					final int panThres = 20;
					float dx = point.x - start.x;
					float dy = point.y - start.y;
					if(			dx < -panThres || dx > panThres ||
								dy < -panThres || dy > panThres ){
						touchMode = TOUCH_PAN;
					}
				}
				if(touchMode == TOUCH_PAN){
					float dx = point.x - start.x;
					float dy = point.y - start.y;
					// Starting from the down-time matrix plus the total offset stops rounding from
					// adding up across move events.
					viewMatrix.set(savedMatrix);
					viewMatrix.postTranslate(dx, dy);
					// Momentum points against the finger's motion because clampTransform adds it
					// to the scroll, which is the negated translation. Example: a finger moving 15
					// pixels right gives panAccel[0] = -15, which lowers scrollX and keeps the
					// content sliding right.
					panAccel[0] = last.x - point.x;
					panAccel[1] = last.y - point.y;
					last.set(point.x, point.y);
				}
				// Each pinch step scales by the spacing ratio around the finger midpoint and adds
				// the midpoint's drift. A step that would leave the 1x to 2x range is discarded.
				// savedMatrix then moves forward so the next step is relative to this one.
				if(touchMode == TOUCH_PINCH){
					if(points.size() >= 2){
						float newDist = distance(points.get(0), points.get(1));
						float scale = newDist / pinchDistance;
						pinchDistance = newDist;

						PointF mid = new PointF();
						calcMidPoint(mid, points.get(0), points.get(1));
						float dx = mid.x - start.x;
						float dy = mid.y - start.y;
						start.set(mid);
						
						Matrix resultant = new Matrix(savedMatrix);
						resultant.postScale(scale, scale, start.x, start.y);
						resultant.postTranslate(dx, dy);
						
						float[] matValues = new float[9];
						resultant.getValues(matValues);
						
						if(matValues[Matrix.MSCALE_X] <= 2f && matValues[Matrix.MSCALE_Y] <= 2f &&
								matValues[Matrix.MSCALE_X] >= 1f && matValues[Matrix.MSCALE_Y] >= 1f){
							viewMatrix.set(resultant);
						}
						
						savedMatrix.set(viewMatrix);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// A tap is reported only when no pan started and no two-finger zoom toggled during
				// this gesture. The task receives both the board point and the raw screen point.
				if(touchMode == TOUCH_NONE && !tapCancelled){
					AppUtils.logDebug("Tap!");
					position = screenToBoard(point);
					AppUtils.logDebug("display x =" + point.x + " y =" + point.y);
					AppUtils.logDebug("draw x =" + position.x + " y =" + position.y);
					
					if(work != null){
						work.handleTap(position, point);
					}
				}
				touchMode = TOUCH_NONE;
				tapCancelled = false;
				break;
			}
			// Clamping after every touch event keeps the pan inside the board while a finger is
			// down.
			clampTransform();
		}
	}
	/**
	 * Linear zoom from the current scale to a target over a set duration, advanced once per frame
	 * by onDrawFrame.
	 */
	public class ScaleAnimation2  extends BoardObserver {
		public float targetScale = 1f; /* 到達目標のズーム率 */
		public float startScale = 1f; /* 開始時のズーム率 */
		public float pivotX;
		public float pivotY;
		public long duration; /* 到達までの時間(ms) */
		private long startTime; /* ズーム開始時間(ms) */

		public void start(float scale, long time, float x, float y){
			targetScale = scale;
			duration = time;

			pivotX = x;
			pivotY = y;

			// Progress is measured by wall-clock time, so the zoom takes the same time at any
			// frame rate.
			startTime = System.currentTimeMillis();

			float[] viewValues = new float[9];
			viewMatrix.getValues(viewValues);
			startScale = viewValues[Matrix.MSCALE_X];
		}
		@Override
		public void onNotified(){
			// Example: zooming from 1x to 2x over 200 ms, a frame at 50 ms sets 1.25x. On the
			// final step the scale snaps to the target and scaleAnimation is cleared, so startZoom
			// accepts a new request.
			long dTime = System.currentTimeMillis() - startTime;
			float progress = (float)dTime / duration;
			float scale = startScale + (targetScale - startScale) * progress;
			if(dTime >= duration){
				scale = targetScale;
				scaleAnimation = null;
			}
			// setScale replaces the whole matrix, so the pan translation is dropped and the view
			// becomes a pure scale around the pivot. clampTransform then pulls the scroll back
			// into range.
			viewMatrix.setScale(scale, scale, pivotX, pivotY);
		}
	}
}
