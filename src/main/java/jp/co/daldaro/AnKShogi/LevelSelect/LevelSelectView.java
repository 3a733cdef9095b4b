/*
 * Shows a zoomable grid of levels drawn with OpenGL, marks each level that has a medal with an
 * icon, and lets the user pick a level. Touch events are copied into TouchTask objects and queued
 * onto the renderer thread, where they pan, pinch, tap or two-finger-tap the shared viewMatrix.
 * onDrawFrame advances any scale animation and eases the matrix back into bounds. It then draws
 * the sprites through viewMatrix and then baseMatrix, which fits the 628x674 virtual board into
 * the surface. The mode passed to init picks online or offline medal storage, layout sizes and
 * textures, so init must run before the surface is created.
 */
package jp.co.daldaro.AnKShogi.LevelSelect;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.DrawObject.GLDraw;
import jp.co.daldaro.AnKShogi.GLTools;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.MedalData;
import jp.co.daldaro.AnKShogi.MedalStore;
import jp.co.daldaro.AnKShogi.TextureInfo;
import jp.co.daldaro.AnKShogi.TextureManager;
import jp.co.daldaro.AnKShogi.touch.BoardObserver;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * The view acts as its own renderer, so surface callbacks, drawing and queued touch tasks all run
 * on the GL thread and share the fields below.
 */
public class LevelSelectView extends GLSurfaceView
			implements GLSurfaceView.Renderer {
	/**
	 * The surface size in pixels, set in onSurfaceChanged and used by clampMatrix and setScale.
	 */
	int viewWidth, viewHeight;
	/**
	 * These defaults are the mode 1 layout; init overwrites them for every other mode.
	 */
	public float cellWidth = 58, cellHeight = 56;
	public float pieceOffsetX = 25.0f;
	public float pieceOffsetY = 18.0f;
	public float cellWidthOffline = 58, cellHeightOffline = 56;
	public float panelWidth = 82, panelHeight = 78;
	public int boardOriginX = 629, boardOriginY = 68;
	public float marginLeft = 8, marginTop = 6;
	public float itemSpacing = 51;
	/**
	 * Page arithmetic depends on this value, so changing it moves levels between pages.
	 */
	public int itemsPerPage = 100;
	public int columnCount = 10;

	/**
	 * A value of 1 selects online medal storage and two icon textures; any other value selects the
	 * offline ones.
	 */
	public int mode = 0;
	public int currentPage = 0;

	/**
	 * Maps virtual board units to surface pixels, keeping the aspect ratio and centring the board.
	 */
	private Matrix baseMatrix = new Matrix();
	/**
	 * Holds the user's zoom and pan in screen pixels, applied outside baseMatrix; its scale is
	 * kept near 1 to 2.
	 */
	private Matrix viewMatrix = new Matrix();

	public static final int[][] DIGIT_POSITIONS = new int[][] {
		{ 629, 0 },
		{ 646, 0 },
		{ 663, 0 },
		{ 680, 0 },
		{ 697, 0 },
		{ 714, 0 },
		{ 731, 0 },
		{ 748, 0 },
		{ 765, 0 },
		{ 782, 0 }};
	/**
	 * These are the source offsets of the medal icons in texture 0, indexed by medal value minus
	 * one, and each icon is 44x44.
	 */
	public static final int[][] LEVEL_ICON_POSITIONS = new int[][] {
		{ 629, 23 },
		{ 674, 23 },
		{ 719, 23 },
		{ 764, 23 },
		{ 809, 23 }};
	public static final int[] ONLINE_ICON_IDS = new int[] {
		R.drawable.config_main_online_1,
		R.drawable.config_main_online_2 };

	private float pinchDistance;
	private Matrix savedMatrix = new Matrix();
	/**
	 * A value of 0 means the gesture is still a tap candidate, and 1 means it moved past the 20 px
	 * threshold and now pans.
	 */
	private int touchState = 0;
	private PointF downPoint = new PointF();
	private PointF lastPoint = new PointF();
	/**
	 * This stores the last per-move drag delta, which clampMatrix later replays as fling momentum
	 * after the finger lifts.
	 */
	float[] panOffset = new float[] { 0, 0 };
	/**
	 * Set when a two-finger tap zooms, so the ACTION_UP that follows is not also treated as a
	 * single tap.
	 */
	private boolean suppressTap = false;
	/**
	 * Copies the event's action and coordinates on the UI thread, so run() on the GL thread never
	 * reads the MotionEvent itself.
	 */
	private class TouchTask implements Runnable {
		public int action = 0;
		public PointF point = null;
		public ArrayList<PointF> pointers = new ArrayList<PointF>();
		public TouchTask(MotionEvent event) {
			action = event.getAction();
			point = new PointF(event.getX(), event.getY());
			int numPointers = event.getPointerCount();
	        for (int i = 0; i < numPointers; i++)
	        	pointers.add(new PointF(event.getX(i), event.getY(i)));
		}
        public void run() {
			// Masking strips the pointer index bits, so ACTION_POINTER_UP matches whichever finger
			// lifts.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downPoint.set(point.x, point.y);
				// The snapshot lets each move rebuild the pan from the down point instead of
				// adding up small steps.
				savedMatrix.set(viewMatrix);
				break;
			case MotionEvent.ACTION_MOVE:
		        if (touchState == 0) {
			        float dx = point.x - downPoint.x;
			        float dy = point.y - downPoint.y;
			        // Each axis has a 20 px threshold, so a move of dx=15, dy=-25 starts panning
			        // but dx=15, dy=10 does not.
			        if ((dx < (-20.0f)) || (dx > 20.0f) || (dy < (-20.0f)) || (dy > 20.0f))
			        	touchState = 1;
				}
		        if (touchState == 1) {
					viewMatrix.set(savedMatrix);
			        float dx = point.x - downPoint.x;
			        float dy = point.y - downPoint.y;
					viewMatrix.postTranslate(dx, dy);
		        	// The offset is the opposite of the finger's motion because clampMatrix adds
		        	// it to left, which is the negated translation.
		        	panOffset[0] = lastPoint.x - point.x;
		        	panOffset[1] = lastPoint.y - point.y;
					lastPoint.set(point.x, point.y);
		        } else if (touchState == 2) {
					if (pointers.size() >= 2) {
						float distance = distance(pointers.get(0), pointers.get(1));
						// The scale is the ratio of the current finger span to the previous one,
						// so 300 px after 200 px gives 1.5.
						float scale = distance / pinchDistance;
						pinchDistance = distance;
						PointF mid = new PointF();
						calcMidPoint(mid, pointers.get(0), pointers.get(1));
						float amountX = mid.x - downPoint.x;
						float amountY = mid.y - downPoint.y;
						downPoint.set(mid);
						Matrix matrix = new Matrix(savedMatrix);
						matrix.postScale(scale, scale, downPoint.x, downPoint.y);
						matrix.postTranslate(amountX, amountY);
						float[] values = new float[9];
						matrix.getValues(values);
						// The candidate matrix is accepted only while both scales stay within 1 to
						// 2; otherwise viewMatrix keeps its old value.
						if (values[Matrix.MSCALE_X] <= 2 && values[Matrix.MSCALE_Y] <= 2
								&& values[Matrix.MSCALE_X] >= 1 && values[Matrix.MSCALE_Y] >= 1)
							viewMatrix.set(matrix);
						savedMatrix.set(viewMatrix);
					}
		        }
				break;
			case MotionEvent.ACTION_UP:
				// Only a gesture that never crossed the threshold and did not just trigger a
				// two-finger zoom counts as a tap.
				if ((touchState == 0) && !suppressTap) {
					AppUtils.logDebug("Tap!");
					PointF drawLoc = toBoardCoordinates(point);
					AppUtils.logDebug("display x =" + point.x + " y =" + point.y);
					AppUtils.logDebug("draw x =" + drawLoc.x + " y =" + drawLoc.y);
					handleTap(drawLoc, point);
				}
				touchState = 0;
				suppressTap = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// A second finger lifting acts as a zoom toggle around the two fingers' midpoint:
				// at scale 1.0 it zooms to 2, and above 1.5 it zooms back to 1.
				if (pointers.size() >= 2) {
					if (canPinch()) {
						PointF mid = new PointF();
						calcMidPoint(mid, pointers.get(0), pointers.get(1));
						float[] values = new float[9];
						viewMatrix.getValues(values);
						float zoom = 2;
					    if (values[Matrix.MSCALE_X] > 1.5)
					        zoom = 1;
						animateScale(zoom, mid.x, mid.y);
						suppressTap = true;
					}
				}
				break;
			}
			// Clamping after every event keeps a drag or pinch from leaving the board bounds for
			// even one frame.
			clampMatrix();
		}
	}
	/**
	 * Animates the view matrix linearly from its scale at start() to targetScale over durationMs.
	 */
	public class ScaleAnimation2 extends BoardObserver {
		/**
		 * onDrawFrame calls onNotified once per frame while this object is activeAnimation.
		 */
		public float targetScale = 1.0f;
		public float initialScale = 1.0f;
		public long durationMs;
		public float targetX, targetY;
		private long startTime;
		public void start(float inScale, long inDurationMs, float inTargetX, float inTargetY) {
			targetScale = inScale;
			durationMs = inDurationMs;
			targetX = inTargetX;
			targetY = inTargetY;
			startTime = System.currentTimeMillis();
	        float[] values = new float[9];
	        viewMatrix.getValues(values);
	        initialScale = values[Matrix.MSCALE_X];
		}
		@Override
		public void onNotified() {
			long time = System.currentTimeMillis();
			long timeElapsed = time - startTime;
			// The scale is interpolated linearly: from 1 to 2 over 200 ms, at 50 ms elapsed it is
			// 1 + 1 * 0.25 = 1.25.
			float scale = initialScale + ((targetScale - initialScale) * (((float) timeElapsed) / ((float) durationMs)));
			if (timeElapsed >= durationMs) {
				scale = targetScale;
			    // Clearing the reference ends the animation and lets animateScale accept a new
			    // request.
			    activeAnimation = null;
    		}
		    // setScale replaces the whole matrix and drops the current translation, keeping only
		    // the pivot point fixed; clampMatrix then bounds the result.
		    viewMatrix.setScale(scale, scale, targetX, targetY);
		}
	};
	/**
	 * Only one animation runs at a time, and animateScale ignores requests while this is set.
	 */
	private ScaleAnimation2 activeAnimation = null;

	public GLDraw spriteDraw = null;
	public TextureManager textureManager = null;

	private int backgroundSpriteId;
	/**
	 * These are the sprite ids of the medal icons on the current page, removed before each
	 * rebuild.
	 */
	private ArrayList<Integer> iconIds = new ArrayList<Integer>();
	private LevelCellRenderer cellRenderer = null;
	private MedalData offlineData = new MedalData();
	private MedalStore onlineData = new MedalStore();
	/**
	 * This is the selected level, which is 1-based.
	 */
	private int level = 0;

	public LevelSelectView(Context context) {
		super(context);
	}

	/**
	 * Because this calls setRenderer, it must run exactly once and before the view is attached,
	 * since GLSurfaceView rejects a second renderer.
	 */
	public void init(int startLevel, int startMode) {
		AppUtils.logInfo(this.toString() + "::init");

		level = startLevel;
		mode = startMode;

		// Other modes use wider cells with 50 levels per page instead of 100.
		if (mode != 1) {
			cellWidth = 110; cellHeight = 56;
			pieceOffsetX = 40.0f;
			pieceOffsetY = 18.0f;
			cellWidthOffline = 110; cellHeightOffline = 56;
			panelWidth = 110; panelHeight = 56;
			boardOriginX = 629; boardOriginY = 68;
			marginLeft = 8; marginTop = 6;
			itemsPerPage = 50;
			columnCount = 5;
		}

		if (mode == 1)
			onlineData.readFile(this.getContext());
		else
			offlineData.readFile(this.getContext());

        spriteDraw = new GLDraw(4);

        // The three texture slots are filled in onSurfaceCreated: 0 and 1 hold icon sheets, and 2
        // holds the backdrop.
        textureManager = new TextureManager(this, 3);
		this.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
        this.setRenderer(this);
        this.setClickable(true);

	    // Touches are handed to the GL thread so they never change the matrices while a frame is
	    // being drawn.
	    this.setOnTouchListener(new OnTouchListener() {
	    	public boolean onTouch(View view, MotionEvent event) {
	    		LevelSelectView.this.queueEvent(LevelSelectView.this.new TouchTask(event));
	    		return true;	// GLのスレッドできるので早めに抜ける
	    	}
	    });

	    int id = spriteDraw.newObject(1);
	    spriteDraw.setZOrder(id, 0);
	    // The background sprite covers the full 628x674 virtual board.
	    spriteDraw.setImageParam(id, 0, 0, 628, 674, 0, 0, 628, 674);
	    backgroundSpriteId = id;

	    cellRenderer = new LevelCellRenderer(this);

	    // The cell renderer must exist before setPage so that its redraw runs, and the page is set
	    // before selection so the selected cell belongs to it.
	    setPage(getPageOf(startLevel));
		selectLevel(startLevel);
	}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	AppUtils.logInfo(this.toString() + "::onSurfaceCreated");

		// Textures are created here because a GL context exists only now, and they are recreated
		// whenever the surface is recreated.
		if (mode == 1) {
	    	textureManager.createTexture(0, ONLINE_ICON_IDS[0]);
	    	textureManager.createTexture(1, ONLINE_ICON_IDS[1]);
		} else {
	    	textureManager.createTexture(0, R.drawable.config_main_offline);
		}
    	textureManager.createTexture(2, R.drawable.config_bg2);
	}
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	AppUtils.logInfo(this.toString() + "::onSurfaceChanged");

    	viewWidth = width;
    	viewHeight = height;

    	final float VIRTUAL_WIDTH = 628;
    	final float VIRTUAL_HEIGHT = 674;

        float scaleX = width / VIRTUAL_WIDTH;
        float scaleY = height / VIRTUAL_HEIGHT;
        AppUtils.logDebug("width = " + width + " height = " + height);
        AppUtils.logDebug("VIRTUAL_WIDTH = 628 VIRTUAL_HEIGHT = 674");
        AppUtils.logDebug("scaleX = " + scaleX + " scaleY = " + scaleY);

        baseMatrix.reset();
        // The smaller scale wins and the other axis is centred. For 1280x720, scaleY = 1.068 beats
        // 2.038, and left = (1280 - 670.9) / 2 ≈ 304.6.
        if (scaleY < scaleX) {
		    float left = (width - VIRTUAL_WIDTH * scaleY) / 2;
	    	baseMatrix.postScale(scaleY, scaleY);
	    	baseMatrix.postTranslate(left, 0);
        } else {
		    float top = (height - VIRTUAL_HEIGHT * scaleX) / 2;
	    	baseMatrix.postScale(scaleX, scaleX);
	    	baseMatrix.postTranslate(0, top);
        }

        gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Swapping top and bottom makes y grow downward, matching Android touch coordinates.
		gl.glOrthof(0, width, height, 0, 0.5f, -0.5f);
    }

	public void onDrawFrame(GL10 gl) {
		if (activeAnimation != null)
			activeAnimation.onNotified();
		// While no finger is down, each frame applies fling momentum and eases an out-of-range
		// scale back toward the 1 to 2 range.
		if (touchState == 0)
			clampMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		TextureInfo textureInfo = textureManager.get(2);
		// The backdrop is drawn before any transform, so zooming and panning never move it.
		GLTools.drawQuad(gl, 0, 0, viewWidth * 2, viewHeight * 2, textureInfo, 0, 0, textureInfo.width, textureInfo.height, 1.0f, 1.0f, 1.0f, 1.0f);

        gl.glPushMatrix();
        {
            Matrix matrix = new Matrix();	// ToDo: 使いまわしたい
            matrix.postConcat(viewMatrix);

            float[] values = new float[9];
            matrix.getValues(values);
		    float translateX = values[Matrix.MTRANS_X];
		    float translateY = values[Matrix.MTRANS_Y];
		    float scaleX = values[Matrix.MSCALE_X];
		    float scaleY = values[Matrix.MSCALE_Y];

            // Only translation and scale are copied from viewMatrix, so any rotation or skew in it
            // is ignored.
            gl.glTranslatef(translateX, translateY, 0.0f);
            gl.glScalef(scaleX, scaleY, 1.0f);

            gl.glPushMatrix();
    		{
	            Matrix matrix2 = new Matrix();	// ToDo: 使いまわしたい
	            matrix2.postConcat(baseMatrix);

	            float[] values2 = new float[9];
	            matrix2.getValues(values2);
			    float translateX2 = values2[Matrix.MTRANS_X];
			    float translateY2 = values2[Matrix.MTRANS_Y];
			    float scaleX2 = values2[Matrix.MSCALE_X];
			    float scaleY2 = values2[Matrix.MSCALE_Y];

	    		// baseMatrix is applied inside viewMatrix, so sprite coordinates are in virtual
	    		// board units.
	    		gl.glTranslatef(translateX2, translateY2, 0);
	    		gl.glScalef(scaleX2, scaleY2, 1);

	    		gl.glPushMatrix();
				{
					spriteDraw.render();
				}
				gl.glPopMatrix();
    		}
    		gl.glPopMatrix();
        }
        gl.glPopMatrix();
	}

	/**
	 * Levels are 1-based. With 50 per page, level 51 gives page 1 and index 0, and
	 * toLevelNumber(1, 0) returns 51.
	 */
	public int getIndexInPage(int level) {
		return (level - 1) % itemsPerPage;
	}
	public int toLevelNumber(int page, int indexInPage) {
		return (page * itemsPerPage) + indexInPage + 1;
	}
	public int getPageOf(int level) {
		return ((level - 1) / itemsPerPage);
	}
	public void release() {
		AppUtils.logInfo(this.toString() + "::dealloc");
		spriteDraw.release();
		spriteDraw = null;

		textureManager.release();
	}
	/**
	 * This runs only when the autoZoom setting is on and the scale is above 1.5. A null location
	 * zooms around the view centre through setScale.
	 */
	public boolean zoomOut(PointF location) {
		if (!isZoomEnabled())
			return false;

		boolean zoomed = false;
		if (getScale() > 1.5) {
			if (location == null)
				setScale(1);
			else
				animateScale(1, location.x, location.y);
			zoomed = true;
		}
		return zoomed;
	}

	public boolean isZoomEnabled() {
		// The settings are reloaded on every call, so a changed setting takes effect on the next
		// tap.
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(getContext(), settings);
		return settings.autoZoom;
	}

	/**
	 * This zooms in to 2 only when autoZoom is on and the scale is at most 1.5, mirroring zoomOut.
	 */
	public boolean zoomIn(PointF location) {
		if (!isZoomEnabled())
			return false;

		boolean zoomed = false;
		if (getScale() <= 1.5) {
			if (location == null)
				setScale(2);
			else
				animateScale(2, location.x, location.y);
			zoomed = true;
		}
		return zoomed;
	}
	public boolean canPinch() {
		MainActivity.DisplaySettings settings = new MainActivity.DisplaySettings();
		MainActivity.loadDisplaySettings(getContext(), settings);
		return settings.twoFingerTapZoom;
	}
	public int getLevel() { return level; }

	private void calcMidPoint(PointF mid, PointF from, PointF to) {
		float midX = from.x + to.x;
		float midY = from.y + to.y;
		float pointX = midX / 2;
		float pointY = midY / 2;
		mid.set(pointX, pointY);
		AppUtils.logDebug("culcMidPoint pt0=(" + from.x + "," + from.y + ") pt1=("
	        + to.x + "," + to.y + ") pt=(" + pointX + "," + pointY + ")");
	}
	private float distance(PointF p, PointF q) {
		float dx = p.x - q.x;
		float dy = p.y - q.y;
		return (float) Math.sqrt(dx*dx + dy*dy);
	}
	/**
	 * Only the X scale is read; the zoom paths keep X and Y equal.
	 */
	public float getScale() {
	    float[] values = new float[9];
	    viewMatrix.getValues(values);
	    return values[Matrix.MSCALE_X];
	}
	public void setScale(float scale) {
		animateScale(scale, viewWidth/2, viewHeight/2);
	}
	private void selectLevel(int level) {
		// A non-positive level leaves the current selection unchanged.
		if (level > 0) {
			this.level = level;
			if (mode == 1)
				cellRenderer.setLevel(level, onlineData.getMedal(level));
			else
				cellRenderer.setLevel(level, offlineData.getMedal(level));
		}
	}
	private void selectAt(PointF location) {
		int level = cellRenderer.findCellAt(location, currentPage);
		selectLevel(level);
	}
	private void clampMatrix() {
        float[] values = new float[9];
        viewMatrix.getValues(values);
        // left and top are how far the content is scrolled, which is the negated translation.
        float left = -values[Matrix.MTRANS_X];
        float top = -values[Matrix.MTRANS_Y];

        if (values[Matrix.MSCALE_X] > 2 || values[Matrix.MSCALE_Y] > 2) {
        	// Scale outside 1 to 2 eases back by 70% of the excess per call, so 2.5 becomes 2.15.
        	values[Matrix.MSCALE_X] -= (values[Matrix.MSCALE_X] - 2) * 0.7f;
        	values[Matrix.MSCALE_Y] -= (values[Matrix.MSCALE_Y] - 2) * 0.7f;
        }
        if (values[Matrix.MSCALE_X] < 1 || values[Matrix.MSCALE_Y] < 1) {
        	values[Matrix.MSCALE_X] += (1 - values[Matrix.MSCALE_X]) * 0.7f;
        	values[Matrix.MSCALE_Y] += (1 - values[Matrix.MSCALE_Y]) * 0.7f;
        }

        if (left < 0) {
        	left = 0;
        	panOffset[0] = 0;
        }
        if (top < 0) {
        	top = 0;
        	panOffset[1] = 0;
        }
        // The scroll is bounded to 0 through viewWidth * scale - viewWidth. At width 1000 and
        // scale 2, left stays within 0 to 1000, and hitting an edge stops momentum on that axis.
        if (viewWidth + left > (viewWidth * values[Matrix.MSCALE_X])) {
        	left = (viewWidth * values[Matrix.MSCALE_X]) - viewWidth;
        	panOffset[0] = 0;
        }
        if (viewHeight + top > (viewHeight * values[Matrix.MSCALE_Y])) {
        	top = (viewHeight * values[Matrix.MSCALE_Y]) - viewHeight;
        	panOffset[1] = 0;
        }

        // Momentum is added after the bounds checks and decays by 0.9 each call (10, then 9, then
        // 8.1), stopping below 1 px. It can overshoot an edge by one step, which the next call
        // pulls back.
        if (touchState == 0) {
        	left += panOffset[0];
        	top += panOffset[1];
        	panOffset[0] *= 0.9f;
        	panOffset[1] *= 0.9f;

        	if (Math.abs(panOffset[0]) < 1)
        		panOffset[0] = 0;
        	if (Math.abs(panOffset[1]) < 1)
        		panOffset[1] = 0;
        }
        
        values[Matrix.MTRANS_X] = -left;
        values[Matrix.MTRANS_Y] = -top;
        viewMatrix.setValues(values);
	}
	private void refreshIcons() {
		// Removing from the end keeps the remaining list indices valid.
		for (int i = iconIds.size() - 1; i >= 0; i--) {
			int id = iconIds.get(i);
			spriteDraw.removeObject(id);
			iconIds.remove(i);
		}

		// Every slot of the current page is visited. Only medals 1 to 5 get an icon, and the medal
		// value picks its row in LEVEL_ICON_POSITIONS.
		for (int i = 0; i < itemsPerPage; i++) {
			int level = toLevelNumber(currentPage, i);
			int medal;
			if (mode == 1)
				medal = onlineData.getMedal(level);
			else
				medal = offlineData.getMedal(level);
			if ((medal > 0) && (medal < 6)) {
				PointF location = cellRenderer.getCellCenter(level, currentPage);
				int id = spriteDraw.newObject(1);
				spriteDraw.setZOrder(id, 1);
				spriteDraw.setImageParam(id, 22, 22, 44, 44,
						LEVEL_ICON_POSITIONS[medal - 1][0], LEVEL_ICON_POSITIONS[medal - 1][1], 44, 44);
				spriteDraw.setImageTexture(id, textureManager.handle, 0);
				if (mode == 1)
					spriteDraw.setTranslation(id, location.x, location.y);
				else
					spriteDraw.setTranslation(id, location.x - panelWidth/2 + 47 + 22, location.y - panelHeight/2 + 6 + 22);
				iconIds.add(id);
			}
		}
	}
	/**
	 * Requests that arrive while an animation runs are dropped, and each animation lasts 200 ms.
	 */
	public void animateScale(float scale, float x, float y) {
    	AppUtils.logInfo(this.toString() + "::setScale");
	    if (activeAnimation != null)
	        return;

	    activeAnimation = new ScaleAnimation2();
	    activeAnimation.start(scale, 200, x, y);
	}
	public void setPage(int inPage) {
		// The page must be stored first because refreshIcons reads currentPage.
		currentPage = inPage;
		refreshIcons();
		spriteDraw.setImageTexture(backgroundSpriteId, textureManager.handle, currentPage);
		if (cellRenderer != null)
			cellRenderer.redraw();
	}
	/**
	 * This inverts the base-then-view transform using only translation and scale. With base scale
	 * 1.068 and offset 304.6 and an identity view, screen x 400 maps to (400 - 304.6) / 1.068 ≈
	 * 89.3.
	 */
	public PointF toBoardCoordinates(PointF location) {
		PointF point = new PointF(location.x, location.y);
	    Matrix matrix = new Matrix();
	    matrix.postConcat(baseMatrix);
	    matrix.postConcat(viewMatrix);

	    float[] values = new float[9];
	    matrix.getValues(values);
	    point.x -= values[Matrix.MTRANS_X];
	    point.y -= values[Matrix.MTRANS_Y];
	    point.x /= values[Matrix.MSCALE_X];
	    point.y /= values[Matrix.MSCALE_Y];
	    return point;
	}
	public void handleTap(PointF drawLoc, PointF viewLoc) {
    	AppUtils.logInfo(this.toString() + "::handleSingleTapAtLocation");
	    // When autoZoom is on and the view is zoomed out, a tap only zooms in; otherwise it
	    // selects a cell and then zooms out.
	    if (zoomIn(viewLoc))
	    	return;
	    selectAt(drawLoc);
	    zoomOut(viewLoc);
	}
	public void resetMedals() {
		// Medals are cleared and written to storage before the icons are removed, so the display
		// matches the stored data.
		if (mode == 1) {
			onlineData.clearMedals();
			onlineData.writeFile(this.getContext());
		} else {
			offlineData.clearMedals();
			offlineData.writeFile(this.getContext());
		}
		for (int i = iconIds.size() - 1; i >= 0; i--) {
			int id = iconIds.get(i);
			spriteDraw.removeObject(id);
			iconIds.remove(i);
		}
		// Only the selected cell is redrawn, with its medal value read after clearing.
		if (cellRenderer != null)
			if (mode == 1)
				cellRenderer.updateDisplay(level, onlineData.getMedal(level), true);
			else
				cellRenderer.updateDisplay(level, offlineData.getMedal(level), true);
	}
}
