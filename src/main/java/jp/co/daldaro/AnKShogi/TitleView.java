/*
 * Draws the title screen with OpenGL in a 640x960 virtual space scaled to fit the surface, and
 * turns touches into menu actions. init sets up the renderer, a 14-slot texture manager and one
 * MenuButton per ButtonSpec of the layout chosen by locale; onSurfaceCreated then loads the
 * matching textures. The view matrix built in onSurfaceChanged is used both to draw and to map
 * button bounds for hit tests. Touches are copied and queued to the GL thread, where a press
 * highlights a button and a release runs selectButton, which turns input off until dismissMenu
 * turns it back on.
 */
package jp.co.daldaro.AnKShogi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.daldaro.AnKShogi.DrawObject.GLDraw;
import jp.co.daldaro.AnKShogiLite.R;

public class TitleView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private class TextureRes {
		public int id;
		public int resId;

		TextureRes(int aid, int aresId) {
			this.id = aid;
			this.resId = aresId;
		}
	}

	/**
	 * Layout entry: button id (-1 for the untouchable background and frame), virtual position, and
	 * up to two texture slots with source rectangles, where slot -1 means no image; hasSecondState
	 * decides whether the button can be touched.
	 */
	private class ButtonSpec {
		public int id;
		public Point position = new Point();
		public int[] textureIds = new int[2];
		public Rect[] sourceRects = new Rect[2];
		public boolean hasSecondState = false;

		ButtonSpec(int aid, int x, int y, int hasState, int tex1, Rect r1, int tex2, Rect r2, boolean has2)
		{
			this.id = aid;
			this.position.set(x, y);
			this.textureIds[0] = tex1;
			this.textureIds[1] = tex2;
			this.sourceRects[0] = r1;
			this.sourceRects[1] = r2;
			this.hasSecondState = has2;
		}
	}

	/**
	 * Runtime button: bounds in virtual coordinates, plus the draw object ids of its normal and
	 * highlighted images (0 where none was made).
	 */
	private class MenuButton {
		public int id = 0;
		public RectF bounds = new RectF();
		public boolean visible = false;
		public boolean enabled = false;
		public int[] textures = new int[2];

		/**
		 * Moves the rectangle while keeping its width and height; in setupButton the size is still
		 * 0 here and is set afterwards.
		 */
		public void setPosition(int x, int y)
		{
			float w = this.bounds.right - this.bounds.left;
			float h = this.bounds.bottom - this.bounds.top;
			this.bounds.left = x; this.bounds.top = y;
			this.bounds.right = this.bounds.left + w;
			this.bounds.bottom = this.bounds.top + h;
		}
	}

	private Matrix viewMatrix = new Matrix();
	public GLDraw draw = null;
	public TextureManager textures = null;
	
	private TextureRes[] titleTextures = {
		new TextureRes( 0, R.drawable.title_bg),
		new TextureRes( 1, R.drawable.title_btnbg),
		new TextureRes( 2, R.drawable.title_btn_offlinegame_a),
		new TextureRes( 3, R.drawable.title_btn_offlinegame_b),
		new TextureRes( 4, R.drawable.title_btn_servergame_a),
		new TextureRes( 5, R.drawable.title_btn_servergame_b),
		new TextureRes( 6, R.drawable.title_btn_config_a),
		new TextureRes( 7, R.drawable.title_btn_config_b),
		new TextureRes( 8, R.drawable.title_btn_help_a),
		new TextureRes( 9, R.drawable.title_btn_help_b),
		new TextureRes(10, R.drawable.img_title_btn_moreapps_1),
		new TextureRes(11, R.drawable.img_title_btn_moreapps_2)
	};

	private TextureRes[] titleTexturesExtended = {
		new TextureRes( 0, R.drawable.title_bg),
		new TextureRes( 1, R.drawable.title_btnbg),
		new TextureRes( 2, R.drawable.title_btn_offlinegame_a),
		new TextureRes( 3, R.drawable.title_btn_offlinegame_b),
		new TextureRes( 4, R.drawable.title_btn_servergame_a),
		new TextureRes( 5, R.drawable.title_btn_servergame_b),
		new TextureRes( 6, R.drawable.title_btn_config_a),
		new TextureRes( 7, R.drawable.title_btn_config_b),
		new TextureRes( 8, R.drawable.title_btn_help_a),
		new TextureRes( 9, R.drawable.title_btn_help_b),
		new TextureRes(10, R.drawable.img_title_btn_moreapps_1),
		new TextureRes(11, R.drawable.img_title_btn_moreapps_2),
		new TextureRes(12, R.drawable.img_title_morebtn_shogischool1_1),
		new TextureRes(13, R.drawable.img_title_morebtn_shogischool1_2)
	};
	
	private ArrayList<MenuButton> buttons = new ArrayList<TitleView.MenuButton>();
	/**
	 * setupButton creates draw objects in this order and hitTest searches from the end, so later
	 * entries win where bounds overlap.
	 */
	private ButtonSpec[] menuLayout = {
		new ButtonSpec(-1, 0, 0, 0, 0, new Rect( 0, 0, 640, 960), -1, null, false),
		new ButtonSpec(-1, 134, 450+56, 1, 1, new Rect( 0,   0, 372, 342), -1, null, false),
		new ButtonSpec( 0, 150, 466+56, 2, 2, new Rect( 0,   0, 340,  76),  3, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 1, 150, 544+56, 2, 4, new Rect( 0,   0, 340,  76),  5, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 2, 150, 622+56, 2, 6, new Rect( 0,   0, 340,  76),  7, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 3, 150, 700+56, 2, 8, new Rect( 0,   0, 340,  76),  9, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 5, 544, 876, 2, 10, new Rect( 0,   0,  96,  84), 11, new Rect( 0,   0,  96, 84), true)
	};
	
	private ButtonSpec[] menuLayoutExtended = {
		new ButtonSpec(-1, 0, 0, 0, 0, new Rect( 0, 0, 640, 960), -1, null, false),
		new ButtonSpec(-1, 134, 506-56, 1, 1, new Rect( 0,   0, 372, 342), -1, null, false),
		new ButtonSpec( 0, 150, 522-56, 2, 2, new Rect( 0,   0, 340,  76),  3, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 1, 150, 600-56, 2, 4, new Rect( 0,   0, 340,  76),  5, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 2, 150, 678-56, 2, 6, new Rect( 0,   0, 340,  76),  7, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 3, 150, 756-56, 2, 8, new Rect( 0,   0, 340,  76),  9, new Rect( 0,   0, 340, 76), true),
		new ButtonSpec( 4, 186, 800, 2, 12, new Rect( 0,   0, 268,  84), 13, new Rect( 0,   0, 268, 84), true),
		new ButtonSpec( 5, 544, 876, 2, 10, new Rect( 0,   0,  96,  84), 11, new Rect( 0,   0,  96, 84), true)
	};

	private int selectedId = -1;

	/**
	 * Created along with the view, so posted work runs on that thread's looper rather than on the
	 * GL thread that calls selectButton.
	 */
	private Handler handler = new Handler();

	/**
	 * selectButton clears this for each handled id; within this class only dismissMenu sets it
	 * back, so touches are ignored until then.
	 */
	public boolean inputEnabled = true;

	private class TouchEvent implements Runnable {
		public int action = 0;
		public PointF location = null;
		public ArrayList<PointF> pointers = new ArrayList<PointF>();

		/**
		 * Copies the action and coordinates on the UI thread, so the queued run on the GL thread
		 * works on its own values.
		 */
		public TouchEvent(MotionEvent event)
		{
			this.action = event.getAction();
			this.location = new PointF(event.getX(), event.getY());
			int num = event.getPointerCount();
			for(int i = 0; i < num; i++) {
				this.pointers.add(new PointF(event.getX(i), event.getY(i)));
			}
		}

		public void run()
		{
			if(TitleView.this.inputEnabled == false) {
				return;
			}

			// Down and move highlight the button under the finger; up activates the button under
			// the release point and then clears all highlights, so lifting off a button does
			// nothing.
			switch(this.action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			{
				int id = TitleView.this.hitTest(this.location.x, this.location.y);
				TitleView.this.selectButton(id);
				TitleView.this.setSelect(-1);
				break;
			}
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			{
				int id = TitleView.this.hitTest(this.location.x, this.location.y);
				TitleView.this.setSelect(id);
				break;
			}
			}
		}
	}

	public TitleView(Context context)
	{
		super(context);
	}

	private int hitTest(float x, float y)
	{
		// Bounds are in virtual coordinates, so each is mapped through viewMatrix into surface
		// pixels before the check; only visible and enabled buttons count, which excludes the two
		// id -1 entries.
		for(int i = this.buttons.size() - 1; i >= 0; i--) {
			MenuButton b = this.buttons.get(i);
			if((b.visible == true) && (b.enabled == true)) {
				RectF temp = new RectF(b.bounds);
				this.viewMatrix.mapRect(temp);
				if(temp.contains(x, y)) {
					return b.id;
				}
			}
		}
		return -1;
	}

	// Shows the given texture slot of the button and hides the other one
	private void setButtonVisible(int id, int slot)
	{
		for(int i = 0; i < this.buttons.size(); i++) {
			MenuButton b = this.buttons.get(i);
			if(b.id == id) {
				for(int j = 0; j < 2; j++) {
					// A draw object id of 0 marks an empty slot and is skipped; the chosen slot is
					// shown and the other is hidden, e.g. slot 1 shows the highlighted image.
					if(b.textures[j] > 0) {
						this.draw.setHide(b.textures[j], !(j == slot));
					}
				}
				break;
			}
		}
	}
	
	private void selectButton(int id) {
		AppUtils.logInfo(this.toString() + "::selectButton");
		if(id < 0) {
			return;
		}
		// Input stays off for every handled id; an unknown id turns it back on in the default
		// case.
		this.inputEnabled = false;
		
		switch(id) {
		case 5:
			APPDATA appData = APPDATA.getApp(this.getMainActivity());
			appData.showAd(-1, this.getMainActivity());
			break;
		case 4:
			String uri;
			if (MainActivity.isJapanese()) {
				uri = "market://details?id=jp.co.daldaro.shogischool1";
			} else {
				uri = "market://details?id=jp.co.daldaro.android.KanaShogi2";
			}

			Intent intent =
					new Intent(Intent.ACTION_VIEW,
							Uri.parse(uri));
			this.getMainActivity().startActivity(intent);
			break;
		case 3:
			this.getMainActivity().openHelp();
			break;
		case 2:
			this.getMainActivity().openSettings();
			break;
		case 1:
			// In online mode 1, this shows dialog 1; otherwise the first call starts the server
			// game and later calls only refresh the activity.
			handler.post(new Runnable()
			{
				public void run()
				{
					APPDATA appData1 = (APPDATA) (TitleView.this.getMainActivity().getApplication());
					if (appData1.getOnlineMode() == 1) {
						TitleView.this.getMainActivity().showDialog(1);
					} else {
						if (!TitleView.this.getMainActivity().started) {
							TitleView.this.getMainActivity().startServerGame();
						} else {
							TitleView.this.getMainActivity().refresh();
						}
					}
            	}
			});
			break;
		case 0:
			handler.post(new Runnable() {
				public void run()
				{
					TitleView.this.getMainActivity().showDialog(0);
				}
			});
			break;
		default:
			this.inputEnabled = true;
			break;
		}
	}

	private void setSelect(int id) {
		this.selectedId = id;
		// Every button is reset, so at most one shows its highlighted image, and id -1 highlights
		// none.
		for(int i = 0; i < this.buttons.size(); i++) {
			MenuButton b = this.buttons.get(i);
			if(b.id == this.selectedId && b.visible && b.enabled) {
				this.setButtonVisible(b.id, 1);
			} else {
				this.setButtonVisible(b.id, 0);
			}
		}
	}

	public void init()
	{
		AppUtils.logInfo(this.toString() + "::init");

		this.draw = new GLDraw(3);
		// The 14 slots cover the extended list's slots 0 to 13; the shorter list leaves 12 and 13
		// empty.
		this.textures = new TextureManager(this, 14);
		this.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		this.setRenderer(this);
		this.setClickable(true);
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e)
			{
				// Runs the TouchEvent on the GL thread, so hit tests and highlight changes happen
				// on the thread that draws.
				TitleView.this.queueEvent(TitleView.this.new TouchEvent(e));
				return true;
			}
		});

		ButtonSpec[] menuLayout;

		if(MainActivity.isJapanese()) {
			menuLayout = this.menuLayoutExtended;
		} else {
			menuLayout = this.menuLayout;
		}
		for(int i = 0; i < menuLayout.length; i++) {
			ButtonSpec b = menuLayout[i];
			MenuButton mb = new MenuButton();
			this.setupButton(mb, b);
			this.buttons.add(mb);
		}
		// Starts buttons 0 to 5 with the normal image shown and the highlighted image hidden.
		for(int i = 0; i < 6; i++) {
			this.setButtonVisible(i, 0);
		}
	}

	public void dismissMenu(int menuId)
	{
		AppUtils.logInfo(this.toString() + "::dismissMenu");

		this.inputEnabled = true;

		// The ids match MenuDialog's buttons: 1 and 2 pass 0 to startNewGame or startFileOpen, 3
		// and 4 pass 1, 6 opens this package's market page, and 5 (Close) only re-enables input.
		switch(menuId)
		{
		case 1:
			this.getMainActivity().startNewGame(0);
			break;
		case 2:
			this.getMainActivity().startFileOpen(0);
			break;
		case 3:
			this.getMainActivity().startNewGame(1);
			break;
		case 4:
			this.getMainActivity().startFileOpen(1);
			break;
		case 6:
			Intent intent =
					new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + this.getMainActivity().getPackageName()));
			this.getMainActivity().startActivity(intent);
			break;
		}
	}

	public boolean setupButton(MenuButton button, ButtonSpec spec)
	{
		button.id = spec.id;
		button.setPosition(spec.position.x, spec.position.y);
		// Only entries with a second state are visible and enabled, and so can be touched.
		button.enabled = button.visible = spec.hasSecondState;

		for(int i = 0; i < 2; i++) {
			int texId = spec.textureIds[i];
			Log.d("ks", "texID="+texId);
			// A slot of -1 makes no draw object, leaving textures[i] at 0.
			if(texId >= 0) {
				int d = this.draw.newObject(1);
				this.draw.setZOrder(d, 0);
				this.draw.setImageParam(d,
						-spec.position.x, -spec.position.y,
						spec.sourceRects[i].width(), spec.sourceRects[i].height(),
						spec.sourceRects[i].left, spec.sourceRects[i].top,
						spec.sourceRects[i].width(), spec.sourceRects[i].height());
				this.draw.setImageTexture(d, this.textures.handle, texId);
				button.textures[i] = d;
			}
		}
		// The size comes from the first source rect, e.g. button 0 of the non-extended layout at
		// (150, 522) with 340x76 gets bounds 150..490 by 522..598.
		button.bounds.right = button.bounds.left + spec.sourceRects[0].width();
		button.bounds.bottom = button.bounds.top + spec.sourceRects[0].height();

		return true;
	}

	public MainActivity getMainActivity() {
		// Needs the view to have been built with a MainActivity context; any other context throws
		// ClassCastException here.
		return (MainActivity) this.getContext();
	}

	public void onDrawFrame(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		gl.glPushMatrix();
		{
			// viewMatrix holds only a scale and a translation, so these four values are enough to
			// rebuild it on the GL modelview stack.
			Matrix masterTrans = new Matrix();
			masterTrans.postConcat(this.viewMatrix);

			float[] temp = new float[9];
			masterTrans.getValues(temp);
			float transX = temp[Matrix.MTRANS_X];
			float transY = temp[Matrix.MTRANS_Y];
			float scaleX = temp[Matrix.MSCALE_X];
			float scaleY = temp[Matrix.MSCALE_Y];

			gl.glTranslatef(transX, transY, 0.0f);
			gl.glScalef(scaleX, scaleY, 1.0f);

			gl.glPushMatrix();
			{
				this.draw.render();
			}
			gl.glPopMatrix();
		}
		gl.glPopMatrix();
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		AppUtils.logInfo(this.toString() + "::onSurfaceChanged");

		final int VIRTUAL_WIDTH = 640;
		final int VIRTUAL_HEIGHT = 960;
		float scaleX = (float) w / (float) VIRTUAL_WIDTH;
		float scaleY = (float) h / (float) VIRTUAL_HEIGHT;

		AppUtils.logDebug("width = " + w + " height = " + h);
		AppUtils.logDebug("VIRTUAL_WIDTH = " + VIRTUAL_WIDTH + " VIRTUAL_HEIGHT = " + VIRTUAL_HEIGHT);
		AppUtils.logDebug("scaleX = " + scaleX + " scaleY = " + scaleY);

		this.viewMatrix.reset();
		// Uses the smaller scale so the whole 640x960 area fits, and centres the other axis: for
		// 1080x1920, scaleX is 1.6875 and scaleY is 2.0, so the scale is 1.6875 with a vertical
		// offset of (1920 - 1620) / 2 = 150.
		if(scaleY < scaleX) {
			this.viewMatrix.postScale(scaleY, scaleY);
			this.viewMatrix.postTranslate(((float)w - (scaleY * (float)VIRTUAL_WIDTH)) / 2.0f, 0.0f);
		} else {
			this.viewMatrix.postScale(scaleX, scaleX);
			this.viewMatrix.postTranslate(0.0f, ((float)h - (scaleX * (float)VIRTUAL_HEIGHT)) / 2.0f);
		}
		gl.glViewport(0,0,w,h);

		gl.glMatrixMode(GL10.GL_PROJECTION); 
		gl.glLoadIdentity();
		// Top and bottom are swapped so that y grows downward, matching touch coordinates and the
		// virtual layout.
		gl.glOrthof(0, w, h, 0, 0.5f, -0.5f);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		AppUtils.logInfo(this.toString() + "::onSurfaceCreated");

		TextureRes[] titleTextures;

		// Uses the same locale test as init, so the loaded slots match the buttons of the chosen
		// layout, such as slots 12 and 13 for button 4.
		if(MainActivity.isJapanese()) {
			titleTextures = this.titleTexturesExtended;
		} else {
			titleTextures = this.titleTextures;
		}
		for(int i = 0; i < titleTextures.length; i++) {
			// Runs once the GL context exists; each list entry's id is also its slot index.
			this.textures.createTexture(titleTextures[i].id, titleTextures[i].resId);
		}
	}
	
}
