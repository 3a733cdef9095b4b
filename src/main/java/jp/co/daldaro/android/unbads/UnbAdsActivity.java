/*
 * Shows a full-screen layout with a header view and close, next and show-all buttons, and reports
 * the user's choice to a delegate taken from the UnbAds singleton. The constructor takes
 * UnbAds.pendingDelegate and clears it, so that field must be set before each launch; onCreate
 * finishes at once when no delegate was taken. onCreate loads settings, sets the full-screen flag
 * from orientation and UnbAds.enabled, inflates the layout, then runs updateButtons and
 * updateLayout. The back key, close and next report to the delegate and finish, while show-all
 * reports without finishing. Orientation flips re-apply the flag and the layout.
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
import android.util.Log;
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

import jp.co.daldaro.AnKShogiLite.R;

/**
 * 広告表示のアクティビティ
 */
public class UnbAdsActivity extends Activity {
	/** 縦向きかどうか */
	boolean portrait;

	/** ランダムのインデックス */
	int randomIndex;

	/** 広告への通知 */
	UnbAds.DelegateCallback delegate;

	/**
	 * (内部処理)コンストラクタ
	 */
	public UnbAdsActivity() {
		// Clearing the shared field right after reading it means each pending delegate goes to
		// only one activity instance.
		UnbAds state = UnbAds.getInstance();
		this.delegate = state.pendingDelegate;
		state.pendingDelegate = null;
	}

	@SuppressWarnings("deprecation")
	private Drawable loadDrawable(int resId) {
		// From API 21 the theme-aware overload is used with a null theme; older versions fall back
		// to the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getResources().getDrawable(resId, null);
		} else {
			return getResources().getDrawable(resId);
		}
	}

	/**
	 * (内部処理)アニメーションを生成する
	 */
	static AlphaAnimation createAlphaAnimation(float duration, float from, float to) {
		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		// The duration is given in seconds and converted to milliseconds, so 0.5 becomes 500 ms;
		// fill-after keeps the end alpha once the animation stops.
		anim.setDuration((long) (duration * 1000.0f));
		anim.setFillAfter(true);
		anim.setAnimationListener(null);
		return anim;
	}

	/**
	 * (内部処理)アニメーションを生成する
	 */
	static ScaleAnimation createScaleAnimation(float fromX, float toX, float pivotX, float pivotY,
			Animation.AnimationListener listener) {
		// The same from/to pair is passed for both axes, so scaling is uniform, always over a
		// fixed 200 ms.
		ScaleAnimation anim = new ScaleAnimation(fromX, toX, fromX, toX,
				pivotX, pivotY);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(200L);
		anim.setFillAfter(true);
		anim.setAnimationListener(listener);
		return anim;
	}

	/**
	 * (内部処理)背景を設定する
	 */
	@SuppressWarnings("deprecation")
	private void setBackgroundRes(View view, int backgroundRes) {
		// setBackground exists from API 16; earlier versions use the older setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(loadDrawable(backgroundRes));
		} else {
			view.setBackgroundDrawable(loadDrawable(backgroundRes));
		}
	}

	/**
	 * (内部処理)ログを表示する
	 */
	@SuppressWarnings({ "unused" })
	static void log(final String format, final Object... args) {
		// Each message is prefixed with the calling method's name as reported by
		// UnbAds.getCallerName.
		Log.d("UnbAdsActivity",
				(UnbAds.getCallerName() + "() " + String.format(format, args)));
	}

	/**
	 * (内部処理)遷移先アプリ起動のためのIntentを生成する
	 */
	final Intent createLaunchIntent(final String url) {
		// The url is used as a package name; null is returned when the package has no launch
		// intent or no activity matches it, otherwise an explicit launcher intent for the first
		// match is built in a new task. The do-while(false) lets each break fall through to the
		// null return.
		PackageManager pm = this.getPackageManager();
		do {
			Intent intent = pm.getLaunchIntentForPackage(url);
			if (intent == null) {
				log("[ERROR] url=%s", url);
				break;
			}
			List<ResolveInfo> list = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() == 0) {
				log("[ERROR] url=%s", url);
				break;
			}
			for (int i = 0; i < list.size(); i++) {
				log("%d: className=%s", i, list.get(i).activityInfo.name);
			}

			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName(list.get(0).activityInfo.packageName,
					list.get(0).activityInfo.name);
			return intent;
		} while (false);
		return null;
	}

	/**
	 * (内部処理)レイアウトを更新する
	 */
	void updateLayout() {
		log("");
		Point size = getScreenSize();
		// Sizes scale by the shorter screen side over 320; on 720x1280 p is 2.25, so the portrait
		// rect is 22.5, 27, 675, 129.375.
		float p = Math.min(size.x, size.y) / 320.0f;
		ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
		// The first child of the content frame is the inflated layout's root, so this only works
		// after setContentView.
		View view = contentView.getChildAt(0);
		RectF r;
		if (portrait) {
			setBackgroundRes(view, DrawableIds.img_unbads_bg_port);
			r = new RectF(20.0f * p * 0.5f, 24.0f * p * 0.5f, 600.0f * p * 0.5f,
					115.0f * p * 0.5f);
		} else {
			setBackgroundRes(view, DrawableIds.img_unbads_bg_land);
			r = new RectF(200.0f * p * 0.5f, 10.0f * p * 0.5f, 560.0f * p * 0.5f,
					107.0f * p * 0.5f);
		}
		// The rect's right and bottom become width and height, not edges: with p 2.25 the header
		// is 675 by 129 px, with margins 22 and 27.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) r.right, (int) r.bottom);
		lp.setMargins((int) r.left, (int) r.top, 0, 0);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		findViewById(IdIds.headView).setLayoutParams(lp);
	}

	/**
	 * (内部処理)ボタンの状態を更新する
	 */
	final void updateButtons() {
		// Exactly one of the close and next buttons is visible, chosen by isMoreApps.
		findViewById(IdIds.btnClose).setVisibility(
				!UnbAds.getInstance().isMoreApps ? View.GONE
						: View.VISIBLE);
		findViewById(IdIds.btnNext).setVisibility(
				!UnbAds.getInstance().isMoreApps ? View.VISIBLE
						: View.GONE);
	}

	/**
	 * (内部処理)画面サイズを取得する
	 */
	final Point getScreenSize() {
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13; older versions read width and height separately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		{
			int flags = getWindow().getAttributes().flags;
			// フルスクリーンでなければステータスバーの高さを差し引く
			boolean notFullScreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
			if (notFullScreen) {
				int statusBarHeight = 0;
				// The status bar height comes from the system dimen; if that resource is missing,
				// nothing is subtracted.
				int id = getResources().getIdentifier("status_bar_height",
						"dimen", "android");
				if (id > 0) {
					statusBarHeight = getResources().getDimensionPixelSize(id);
				}
				size.y -= statusBarHeight;
			}
		}
		return size;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Back is consumed on both down and up so the system never handles it, but only the up
		// event acts.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			switch (event.getAction()) {
			case KeyEvent.ACTION_UP:
				// The delegate hears Close or Next according to whichever button is visible,
				// matching what a tap would send; the activity finishes even with no delegate.
				if (this.delegate != null) {
					int visibility = findViewById(IdIds.btnClose)
							.getVisibility();
					if (visibility == View.VISIBLE) {
						this.delegate.onDelegateWhich(this, UnbAds.DelegateWhich.Close);
					} else {
						visibility = findViewById(IdIds.btnNext).getVisibility();
						if (visibility == View.VISIBLE) {
							this.delegate.onDelegateWhich(this, UnbAds.DelegateWhich.Next);
						}
					}
				}
				finish();
				break;
			}
			result = true;
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	/**
	 * 閉じるボタン
	 *
	 * @param view {@link View}
	 */
	public void onClose(View view) {
		// The delegate is non-null here, since onCreate finishes before inflating the buttons when
		// it is null.
		this.delegate.onDelegateWhich(this, UnbAds.DelegateWhich.Close);
		this.finish();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean isPortrait = false;
		// Square is ignored, and an undefined orientation matches no case, so neither changes
		// state.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
		case Configuration.ORIENTATION_LANDSCAPE:
			isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
			// Relayout happens only when the orientation actually flips. Landscape always hides
			// the status bar, while portrait follows UnbAds.enabled.
			if (isPortrait != this.portrait) {
				this.portrait = isPortrait;
				if (this.portrait) {
					if (UnbAds.getInstance().enabled) {
						getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				} else {
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				updateLayout();
			}
			break;
		case Configuration.ORIENTATION_SQUARE:
			// nop
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Without a delegate no layout is inflated and the activity closes at once.
		if (this.delegate == null) {
			log("[WARNING] pendingDelegate=%s", this.delegate);
			finish();
		} else {
			// The context is set before the settings are loaded, because loading reads it.
			UnbAds.setContext(getApplicationContext());
			// The context is set before the settings are loaded, because loading reads it.
			UnbAds.getInstance().loadSettings(UnbAds.getLastLoadedUrl());
			// If loading left no JSON, prepareAssets is called as the fallback.
			if (UnbAds.getInstance().json == null) {
				log("[WARNING] m_json=%s", UnbAds.getInstance()
						.json);
				UnbAds.getInstance().prepareAssets();
			}
			// The initial flag follows the same rule as onConfigurationChanged, so the first
			// layout and later flips agree.
			this.portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if (this.portrait) {
				if (UnbAds.getInstance().enabled) {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			} else {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Picks 0 or 1 once per activity instance.
			this.randomIndex = new Random().nextInt(2);
			// Both update methods look up views in this layout, so it must be inflated first.
			setContentView(R.layout.unbads_activity);
			updateButtons();
			updateLayout();
		}
	}

	/**
	 * ネクストボタン
	 *
	 * @param view {@link View}
	 */
	public void onNext(View view) {
		this.delegate.onDelegateWhich(this, UnbAds.DelegateWhich.Next);
		finish();
	}

	/**
	 * 広告一覧を表示ボタン
	 *
	 * @param view {@link View}
	 */
	public void onShowAll(View view) {
		// Unlike close and next, this leaves the activity open.
		this.delegate.onDelegateType(this, UnbAds.DelegateType.All);
	}

	/**
	 * <br>####　起動時の例外を無視する。
	 *
	 * @see Activity#startActivity(Intent)
	 */
	@Override
	public void startActivity(final Intent intent) {
		// Any exception from launching, such as a missing target activity, is printed instead of
		// crashing this screen.
		try {
			super.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
