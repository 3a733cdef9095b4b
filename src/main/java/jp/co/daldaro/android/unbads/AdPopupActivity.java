/*
 * Shows a popup ad screen and reports the user's choice to a delegate callback. The delegate is
 * taken from UnbAds in the constructor, before onCreate; with none, the activity finishes at once.
 * onCreate loads settings from the last successfully loaded URL and falls back to prepareAssets
 * when that gives no config. It also sets fullscreen from the orientation, which
 * onConfigurationChanged keeps in step along with the header layout. Close, Next and the Back key
 * report Close or Next to the delegate and finish; ShowAll reports All and leaves the screen open.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AdPopupActivity extends Activity
{
	//--------------------------------------------------------------------------------
	// 広告情報
	//--------------------------------------------------------------------------------
	class AdInfo
	{
		int         index;
		JSONObject  config;
		boolean     installed;
		
		/**
		 * Pairs an ad's position with its JSON config and whether its package is installed.
		 */
		AdInfo(int index, JSONObject config, boolean installed)
		{
			this.index   = index;
			this.config  = config;
			this.installed = installed;
		}
	}

	boolean isReady = false;
	/**
	 * Set once by the constructor; when it is null, onCreate finishes the activity.
	 */
	UnbAds.DelegateCallback delegate  = null;
	/**
	 * Last orientation acted on; onConfigurationChanged compares against it to react only to real
	 * flips.
	 */
	boolean             isPortrait;
	/**
	 * Random 0 or 1, chosen in onCreate.
	 */
	int                 layoutVariant;

    /**
     * Logging is disabled: both helpers have empty bodies.
     */
    static void log(String format, Object ... args)
    {
    }

    static void logException(Exception e)
    {
    }

	//--------------------------------------------------------------------------------
	// デリゲートを取得する
	//--------------------------------------------------------------------------------
	public AdPopupActivity()
	{
		// Runs at construction, before onCreate, so the delegate is claimed as soon as the system
		// creates this activity.
		this.delegate = UnbAds.getInstance().takeDelegate();
	}

	//--------------------------------------------------------------------------------
	// パッケージ情報
	//--------------------------------------------------------------------------------
	Intent getLaunchIntent(String url)
    {
		PackageManager pm = getPackageManager();

		// The argument is used as a package name. Returns null when the package has no launch
		// intent or nothing resolves it; otherwise it returns an explicit MAIN/LAUNCHER intent for
		// the first resolved activity, started in a new task.
		Intent launchIntent = pm.getLaunchIntentForPackage(url);
        if (launchIntent == null)
        {
        	log("[ERROR] url=%s", url);
        	return(null);
        }
        List<ResolveInfo> resolver = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolver.size() == 0)
        {
        	log("[ERROR] url=%s", url);
        	return(null);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(resolver.get(0).activityInfo.packageName, resolver.get(0).activityInfo.name);

    	return(intent);
    }

	//--------------------------------------------------------------------------------
	// ドローアブルから Drawable を取得
	//--------------------------------------------------------------------------------
	Drawable loadDrawable(int id)
	{
		Drawable drawable;
		int currentApiVersion = Build.VERSION.SDK_INT;
		// API 21 and later take a theme argument; null applies no theme.
		if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP)
		     drawable = getResources().getDrawable(id, null);
		else drawable = getResources().getDrawable(id);	// 廃止メソッド
		return(drawable);
	}

	//--------------------------------------------------------------------------------
	// フェードアニメーション
	//--------------------------------------------------------------------------------
	AlphaAnimation createFadeAnimation(float duration, float startValue, float endValue, Animation.AnimationListener listener)
	{
		AlphaAnimation a = new AlphaAnimation(startValue, endValue);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		// Duration is given in seconds, e.g. 0.3 becomes 300 ms; fillAfter keeps the final alpha
		// after the animation ends.
		a.setDuration((long)(duration * 1000.0f));
		a.setFillAfter(true);
		a.setAnimationListener(listener);
		return(a);
	}

	//--------------------------------------------------------------------------------
	// 縮小アニメーション
	//--------------------------------------------------------------------------------
	ScaleAnimation createScaleAnimation(float duration, float startValue, float endValue, float px, float py, Animation.AnimationListener listener)
	{
		// The same factor scales both axes around the pivot px, py, given in pixels; e.g. 1.0 to
		// 0.0 shrinks the view into that point.
		ScaleAnimation a = new ScaleAnimation(startValue, endValue, startValue, endValue, px, py);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration((long)(duration * 1000.0f));
		a.setFillAfter(true);
		a.setAnimationListener(listener);
		return(a);
	}

	//--------------------------------------------------------------------------------
	// ボタンの表示切り替え
	//--------------------------------------------------------------------------------
	void updateButtons()
	{
       	// Exactly one of Close and Next is visible, chosen by isMoreApps.
       	findViewById(IdIds.btnClose).setVisibility(UnbAds.getInstance().isMoreApps ? View.VISIBLE : View.GONE);
		findViewById(IdIds.btnNext).setVisibility(UnbAds.getInstance().isMoreApps ? View.GONE : View.VISIBLE);
   	}

	//--------------------------------------------------------------------------------
	// 背景イメージ
	//--------------------------------------------------------------------------------
	void setBackgroundImage(View view, int id)
	{
		int currentApiVersion = Build.VERSION.SDK_INT;
		Drawable d = loadDrawable(id);
		if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN)
			 view.setBackground(d);		// メソッドバージョン>=16   View.setBackground(Drawable)
		else view.setBackgroundDrawable(d);	// Deprecated in 16.   View.setBackgroundDrawable(Drawable)
	}

	//--------------------------------------------------------------------------------
	// ステータスバーの高さ
	//--------------------------------------------------------------------------------
	int getStatusBarHeight()
	{
	    int height = 0;

		// Reads the platform's status_bar_height dimension; 0 when the resource is not found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			height = getResources().getDimensionPixelSize(resourceId);
		}

		return(height);
	}

	//--------------------------------------------------------------------------------
	// スクリーンサイズ
	//--------------------------------------------------------------------------------
	Point getScreenSize()
	{
		Point size = new Point();

		Display disp = getWindowManager().getDefaultDisplay();
		// API 13 and later use getSize; older devices fall back to the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			disp.getSize(size);
		}
		else
		{
			size.x = disp.getWidth();
			size.y = disp.getHeight();
		}

		// フルスクリーンでない場合、高さからステータスバーの高さを引く
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
		{
			size.y -= getStatusBarHeight();
		}

		return(size);
	}

	//--------------------------------------------------------------------------------
	// 表示中のボタン(Close/Next)に応じてデリゲートに通知する
	//--------------------------------------------------------------------------------
	void dispatchDelegateAction()
	{
		if (delegate != null)
		{
			// Reports whichever of Close or Next is showing; with neither visible, nothing is
			// sent.
			if (findViewById(IdIds.btnClose).getVisibility() == View.VISIBLE)
        	{
				delegate.onDelegateWhich(AdPopupActivity.this, UnbAds.DelegateWhich.Close);
        	}
        	else if (findViewById(IdIds.btnNext).getVisibility() == View.VISIBLE)
        	{
				delegate.onDelegateWhich(AdPopupActivity.this, UnbAds.DelegateWhich.Next);
        	}
		}
	}

	//--------------------------------------------------------------------------------
	// バックキーの処理
	//--------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    boolean result = false;
	    switch (event.getKeyCode())
	    {
	    // Back is consumed on both press and release, so the default back handling never runs; the
	    // delegate is notified and the activity finished only on release, once per press.
	    case KeyEvent.KEYCODE_BACK: {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
            	dispatchDelegateAction();
                finish();
            }
            result = true;	// handled
        } break;

	    default:
	    	{
	    		result = super.dispatchKeyEvent(event);
	    	}
	    	break;
	    }
		return(result);
	}

	//--------------------------------------------------------------------------------
	// ヘッダをレイアウトする
	//--------------------------------------------------------------------------------
	void layoutHeader()
	{
		log("");
		float ofsX = 0;
		float ofsY = 0;
		float sizH = 0;
		float sizW = 0;
		int backgroundId = 0;

		Point point = getScreenSize();
		int width  = point.x;
		int height = point.y;
		int minSide = Math.min(width, height);

		// Scale factor against a 320-unit short side. Example: 720x1280 portrait with a 50 px
		// status bar gives 720x1230 and mulH 2.25, so the header is 675x129 with margins of 22 and
		// 27.
		float mulH =  minSide / 320.0f;

		// The first child of the activity's content frame receives the background image.
		ViewGroup vg = (ViewGroup)findViewById(android.R.id.content);
		View view = vg.getChildAt(0);
		// This branch takes img_unbads_bg_port. Its condition uses the isPortrait value as set in
		// onCreate and onConfigurationChanged.
		if (isPortrait)
		{
			backgroundId = DrawableIds.img_unbads_bg_port;
			ofsX =  20 * 0.5f * mulH;
			ofsY =  24 * 0.5f * mulH;
			sizW = 600 * 0.5f * mulH;
			sizH = 115 * 0.5f * mulH;
		}
		else
		{
			backgroundId = DrawableIds.img_unbads_bg_land;
			ofsX = 200 * 0.5f * mulH;
			ofsY =  10 * 0.5f * mulH;
			sizW = 560 * 0.5f * mulH;
			sizH = 107 * 0.5f * mulH;
		}
		// The RectF only holds values: left and top become margins, and right and bottom become
		// width and height, not corner coordinates.
		RectF rcl = new RectF(ofsX, ofsY, sizW, sizH);

 		// 背景画像をセットする
		setBackgroundImage(view, backgroundId);


		// Init layout params, width/height
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(rcl.right ), (int)(rcl.bottom));

		// 位置 (マージン) を設定
		params.setMargins((int)(rcl.left), (int)(rcl.top), 0, 0);

		params.addRule(RelativeLayout.CENTER_HORIZONTAL);	// センタリング

		findViewById(IdIds.headView).setLayoutParams(params);
	}

	//--------------------------------------------------------------------------------
	// ポップアップ Cancel ボタン
	//--------------------------------------------------------------------------------
	public void onClose(View v)
	{
		delegate.onDelegateWhich(AdPopupActivity.this, UnbAds.DelegateWhich.Close);
		finish();
	}

	//--------------------------------------------------------------------------------
	// 画面の向きが変わった時に呼ばれる
	//--------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	    if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT // 縦横以外は無視
	     && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	return;
	    }

		// Only a change of orientation triggers a relayout; fullscreen is dropped only in portrait
		// while UnbAds is enabled, the same rule onCreate applies.
		boolean portrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		if (portrait != isPortrait)
		{
			isPortrait = portrait;
			if (isPortrait && UnbAds.getInstance().enabled)
		          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		// フルスクリーンモードを解除
		     else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		// フルスクリーンモードにする
			this.layoutHeader();	// 位置調整
		}
   	}

	//--------------------------------------------------------------------------------
	// イニシャライズ
	//--------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Called before any content is set, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (delegate == null)
        {
        	log("[WARNING] pendingDelegate=%s", delegate);
        	finish();
        	return;
        }

        UnbAds.setContext(getApplicationContext());

		//--------------------------------------------------------------------------------
		// 設定ファイル(JSON)の読み込み
		//--------------------------------------------------------------------------------
		String lastLoadedUrl = AdCacheLoader.getLastLoadedUrl();	// 最後に成功した URL
		// The URL can be null when no download has succeeded yet.
		UnbAds.getInstance().loadSettings(lastLoadedUrl);

		//--------------------------------------------------------------------------------
		// default設定ファイルからの読み込み(after loadSettings)
		//--------------------------------------------------------------------------------
		if (UnbAds.getInstance().json == null)
		{
        	log("[WARNING] m_json=%s", UnbAds.getInstance().json);
			UnbAds.getInstance().prepareAssets();
		}

		//--------------------------------------------------------------------------------
		// 初回の呼び出しに備えて、onConfigurationChanged の変数の調整をしておく
		//--------------------------------------------------------------------------------
		isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		// Same rule as onConfigurationChanged, applied once for the starting orientation.
		if (isPortrait && UnbAds.getInstance().enabled)
		     getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // フルスクリーンモードを解除
		else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);   // フルスクリーンモードにする

		//--------------------------------------------------------------------------------
		// 背景レイアウト変更
		//--------------------------------------------------------------------------------
		layoutVariant = new Random().nextInt(2);
	}

	//--------------------------------------------------------------------------------
	// ポップアップ Next ボタン
	//--------------------------------------------------------------------------------
	public void onNext(View v)
	{
		delegate.onDelegateWhich(AdPopupActivity.this, UnbAds.DelegateWhich.Next);
        finish();
	}


	//--------------------------------------------------------------------------------
	// ポップアップ ShowAll ボタン
	//--------------------------------------------------------------------------------
	public void onShowAll(View v)
	{
		// アプリ終了はさせない
		delegate.onDelegateType(AdPopupActivity.this, UnbAds.DelegateType.All);
	}

	@Override
	public void startActivity(Intent intent)
	{
		try
		{
	    	// Failures to start, such as no activity found for the intent, are caught here and do
	    	// not reach the caller; logException discards them.
	    	super.startActivity(intent);
		}
		catch (Exception e)
		{
			logException(e);
		}
	}
}
