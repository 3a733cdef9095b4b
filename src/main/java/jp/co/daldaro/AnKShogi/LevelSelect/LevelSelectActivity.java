/*
 * Shows the level selection screen and returns the chosen level to its caller. onCreate reads the
 * starting level (30 when absent) and a type from the intent. Type 1 loads the lv300 layout with
 * two page tabs, and any other type loads the standard layout with its buy button hidden. The
 * header gets a back button, the tabs when present and an OK button, and the footer gets a medal
 * reset button, all separated by weighted spacers. The LevelSelectView is built last; the activity
 * keeps the tab state in step with its page, forwards pause and resume to it and releases it on
 * destroy.
 */
package jp.co.daldaro.AnKShogi.LevelSelect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.HelpActivity;
import jp.co.daldaro.AnKShogi.SettingActivity;
import jp.co.daldaro.AnKShogiLite.R;

//--------------------------------
// レベル選択画面
//--------------------------------
public class LevelSelectActivity extends Activity implements View.OnClickListener {
	// ヘッダー・フッターのボタンID
	private static final int TAB_BUTTON_BACK    = 1;
	/**
	 * These ids serve as view ids, which updateTabs looks up again, and as keys that pick images
	 * and click actions, so they must stay distinct.
	 */
	private static final int BUTTON_MEDAL_RESET = 2;
	private static final int TAB_BUTTON_LEVEL1  = 100;
	private static final int TAB_BUTTON_LEVEL2  = 101;

	private int type = 0; // 0:NewGame 600, 1:LV300
	/**
	 * Index of the shown page, 0 or 1; the matching tab button is kept disabled.
	 */
	private int selectedTab = 0;
	public LevelSelectView board = null; // ボード

	/**
	 * Creates, configures, and returns an ImageButton view for a tab in the LevelSelect screen.
	 * @param id The view id for the button to create.
	 * @return ImageButton view
	 */
	private ImageButton createTabButton(int id) {
		ImageButton theTabButton = new ImageButton(this);
		/* タブボタンクリック時の処理 */
		theTabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LevelSelectActivity pa = LevelSelectActivity.this;
				// A tab click sets selectedTab before updateTabs reads it, then switches the board
				// to the page with the same index.
				switch ( view.getId() ) {
				case TAB_BUTTON_BACK:
					pa.finish();
					break;
				case TAB_BUTTON_LEVEL1:
					pa.selectedTab = 0;
					pa.updateTabs();
					pa.board.setPage( pa.selectedTab );
					break;
				case TAB_BUTTON_LEVEL2:
					pa.selectedTab = 1;
					pa.updateTabs();
					pa.board.setPage( pa.selectedTab );
					break;
				}
			}
		});
		/* タブボタンを設定 */
		theTabButton.setId( id ); // ボタンのIDを設定
		/* タブボタンに画像を設定 */
		StateListDrawable states = new StateListDrawable();
		Bitmap bit1 = null, bit2 = null, bit3 = null;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (id) {
		case TAB_BUTTON_BACK:
			bit1 = BitmapFactory.decodeResource( getResources(), R.drawable.bar_btn_back_s_a );
			bit2 = BitmapFactory.decodeResource( getResources(), R.drawable.bar_btn_back_s_b );
			bit3 = BitmapFactory.decodeResource( getResources(), R.drawable.bar_btn_back_s_c );
			break;
		case TAB_BUTTON_LEVEL1:
			bit1 = BitmapFactory.decodeResource( getResources(), R.drawable.tab_btn_level_1_a );
			bit2 = BitmapFactory.decodeResource( getResources(), R.drawable.tab_btn_level_1_b );
			bit3 = BitmapFactory.decodeResource( getResources(), R.drawable.tab_btn_level_1_d );
			break;
		case TAB_BUTTON_LEVEL2:
			bit1 = BitmapFactory.decodeResource( getResources(), R.drawable.tab_btn_level_2_a );
			bit2 = BitmapFactory.decodeResource( getResources(), R.drawable.tab_btn_level_2_b );
			bit3 = BitmapFactory.decodeResource( getResources(), R.drawable.tab_btn_level_2_d );
			break;
		}
		// StateListDrawable uses the first entry that matches, so the order counts: pressed shows
		// the second image, enabled the first, and the empty state set catches the rest. Because
		// updateTabs disables the current tab, the third image marks the selected tab.
		states.addState( new int[] { android.R.attr.state_pressed }, new BitmapDrawable( bit2 ) );
		states.addState( new int[] { android.R.attr.state_enabled }, new BitmapDrawable( bit1 ) );
		states.addState( new int[] {}, new BitmapDrawable( bit3 ) );
		theTabButton.setBackgroundDrawable( states );
		/* タブボタンレイアウトを設定 */
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( bit1.getWidth(), bit1.getHeight() );
		params.gravity       = Gravity.CENTER;
		params.weight        = 0.0F;
		params.leftMargin    = (int)( 2.0f * metrics.scaledDensity );
		params.rightMargin   = (int)( 2.0f * metrics.scaledDensity );
		theTabButton.setLayoutParams( params );

		return theTabButton;
	}

	/* 完了ボタンを追加 */
	private void addOkButton( ViewGroup parent ) {
		// Clicks on the OK button go to this activity's onClick, which returns the board's level.
		Button theButton = new Button(this);
		theButton.setText( R.string.OK_2 );
		theButton.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 20 );
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		params.gravity     = Gravity.CENTER;
		params.weight      = 0.0F;
		params.rightMargin = (int)( 10.0f * metrics.scaledDensity );
		theButton.setLayoutParams( params );
		theButton.setOnClickListener( this );
		parent.addView( theButton );
	}

	/* ヘッダー項目を追加 */
	private void addHeaderItem( ViewGroup owner, int id ) {
		switch ( id ) {
		case BUTTON_MEDAL_RESET:
			// メダルリセットボタン
			Button theButton = new Button(this);
			theButton.setText( R.string.Menu_MedalReset );
			// The listener compares the clicked view's id, so the setId call below is what lets a
			// click open the reset dialog.
			theButton.setOnClickListener( new View.OnClickListener() {
				public void onClick(View view) {
					switch ( view.getId() ) {
					case BUTTON_MEDAL_RESET:
						showMedalResetDialog();
						break;
					}
				}
			});
			theButton.setId( id ); // ボタンのIDを設定
			owner.addView( theButton );
			return;
		// The back and tab ids are built by createTabButton.
		default:
			// 戻るボタン・タブボタン
			owner.addView( createTabButton(id) );
		}
	}

	/* メダルリセットダイアログを表示 */
	private void showMedalResetDialog() {
		AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
		AppUtils.setDialogMessage( theBuilder, this, R.string.Alert_MedalReset );
		// One listener serves both buttons, and only the positive one acts, so No just closes the
		// dialog.
		DialogInterface.OnClickListener theOnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.logInfo( toString() + "::onClick" );
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// メダルリセットボタン処理をする
					GLSurfaceView theGLSurfaceView = LevelSelectActivity.this.board;
					if ( theGLSurfaceView != null ) {
						// queueEvent runs resetMedals on the GLSurfaceView's render thread instead
						// of the UI thread.
						theGLSurfaceView.queueEvent( new Runnable() { // Event生成
							@Override
							public void run() { board.resetMedals(); }
						});
						// The toast is shown as soon as the reset is queued, before it has run.
						// When the board is null nothing is reset and no toast appears.
						Toast.makeText( LevelSelectActivity.this, R.string.Alert_MedalReset_done, Toast.LENGTH_SHORT ).show();
					}
					break;
				}
			}
		};
		theBuilder.setPositiveButton( R.string.Yes, theOnClickListener );
		theBuilder.setNegativeButton( R.string.No, theOnClickListener );
		theBuilder.show();
	}

	/* スペースを作って返す */
	private View createSpacer() {
		View theSpacer = new View(this);
		// Weight 1, against weight 0 for the buttons, lets spacers share the leftover width
		// equally, which spreads the tabs and pushes the last button to the end.
		theSpacer.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F ) );
		return theSpacer;
	}

	/* レイアウトのセットアップ */
	private void setupLayouts() {
		// ヘッダー部分をセットアップする
		LinearLayout theLayout;
		theLayout = (LinearLayout)findViewById( R.id.linearLayout_header );
		addHeaderItem( theLayout, TAB_BUTTON_BACK );
		// Tab buttons exist only for type 1, which is why updateTabs returns early for other
		// types.
		if (type==1) {
			theLayout.addView( createSpacer() );
			addHeaderItem( theLayout, TAB_BUTTON_LEVEL1 );
			theLayout.addView( createSpacer() );
			addHeaderItem( theLayout, TAB_BUTTON_LEVEL2 );
		}
		theLayout.addView( createSpacer() );
		addOkButton( theLayout );

		// フッター部分をセットアップする
		theLayout = (LinearLayout)findViewById( R.id.linearLayout_footer );
		theLayout.addView( createSpacer() );
		addHeaderItem( theLayout, BUTTON_MEDAL_RESET );
	}

	/* タブ状態を更新する */
	public void updateTabs() {
		if ( type != 1 ) return;
		LinearLayout  headerLayout = (LinearLayout)findViewById( R.id.linearLayout_header );
		View theButton;
		// タブボタン1
		theButton = headerLayout.findViewById( TAB_BUTTON_LEVEL1 );
		// The current tab is disabled, so it shows its selected image and cannot be clicked again,
		// while the other tab stays enabled.
		if (selectedTab!=0) theButton.setEnabled( true );
		else                theButton.setEnabled( false );

		// タブボタン2
		theButton = headerLayout.findViewById( TAB_BUTTON_LEVEL2 );
		if (selectedTab!=1) theButton.setEnabled( true );
		else                theButton.setEnabled( false );
	}

	//===============================
	// イベント系メソッド
	//===============================
	@Override
	public void onClick(View view) {
		AppUtils.logInfo( getLocalClassName() + "::onClick" );
		// board is null after onDestroy, and then no result is set.
		if ( this.board == null ) return;

		Intent theData = new Intent();
		// The caller gets the level under the "level" key with RESULT_OK. Leaving through the back
		// button finishes without setResult, which Android reports as RESULT_CANCELED.
		theData.putExtra( "level", this.board.getLevel() );
		this.setResult( Activity.RESULT_OK, theData );
		this.finish();
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged( newConfig );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.logInfo( getLocalClassName() + "::onCreate" );
		super.onCreate(savedInstanceState);

		// AudioManagerの初期設定
		setVolumeControlStream( AudioManager.STREAM_MUSIC ); //音量調整はメディア
		// 画面縦向き固定
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); // 画面縦向き固定
		// 全画面表示にする
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

		// 画面レイアウトを設定する
		Intent theIntent = getIntent();
		int level = theIntent.getIntExtra( "level", 30 );
		AppUtils.logDebug( "level = " + level );
		// type keeps the field's 0 when the extra is absent.
		type = theIntent.getIntExtra( "type", type );
		AppUtils.logDebug( "type = " + type );
		// setContentView must run before setupLayouts and the findViewById calls, which look up
		// the header, footer and frame in the chosen layout.
		if (type == 1) {
			// lv300レベル選択の場合
			setContentView( R.layout.levelselect_lv300 );
		}
		else {
			// NewGame600
			setContentView( R.layout.levelselect );
			Button buyButton = (Button)findViewById( R.id.button_buy );
			buyButton.setVisibility( View.GONE ); // 購入ボタンを隠す
		}
		setTitle( R.string.NewGame_ThinkingLevel );
		setupLayouts();

		// レベル選択ビューを生成
		FrameLayout containerView = (FrameLayout)findViewById( R.id.frameLayout1 );
		this.board = new LevelSelectView(this);
		this.board.init( level, type );
		containerView.addView( this.board );

		// タブ状態を更新する
		this.selectedTab = this.board.getPageOf( level );
		// The starting tab is the page that holds the starting level, so if getPageOf returns 1,
		// the second tab starts disabled.
		this.updateTabs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.menu_levelselect, menu );
		return true;
	}

	@Override
	protected void onDestroy() {
		AppUtils.logInfo( getLocalClassName() + "::onDestroy" );
		// The board is released and the field cleared, so later onClick, onPause and onResume
		// calls see null and skip it.
		this.board.release();
		this.board = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch ( item.getItemId() ) {
		// Settings and help open their own activities, and medal reset shows the same confirmation
		// as the footer button.
		case R.id.menuitem_setting: // 設定画面
			intent = new Intent( this, SettingActivity.class );
			startActivity( intent );
			return true;
		case R.id.menuitem_medal_reset: // メダルリセット
			showMedalResetDialog();
			return true;
		case R.id.menuitem_help: // ヘルプ画面
			intent = new Intent( this, HelpActivity.class );
			startActivity( intent );
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause() {
		AppUtils.logInfo( getLocalClassName() + "::onPause" );
		super.onPause();
		// LevelSelectView is a GLSurfaceView, which needs the activity's pause and resume passed
		// on to pause and restart its rendering.
		if ( this.board != null ) this.board.onPause();
	}

	@Override
	protected void onRestart() {
		AppUtils.logInfo( getLocalClassName() + "::onRestart" );
		super.onRestart();
	}

	@Override
	protected void onResume() {
		AppUtils.logInfo( getLocalClassName() + "::onResume" );
		super.onResume();
		if ( this.board != null ) this.board.onResume();
	}

	@Override
	protected void onStart() {
		AppUtils.logInfo( getLocalClassName() + "::onStart" );
		super.onStart();
	}

	@Override
	protected void onStop() {
		AppUtils.logInfo( getLocalClassName() + "::onStop" );
		super.onStop();
	}
}
