/*
 * Builds the game screen and relays between the UI thread and the GameView's GL thread. Anything
 * that touches game state is wrapped in a Runnable and handed to view.queueEvent: button actions,
 * the display refresh, saving and stopping. The GL side reports back through setMode/setInputMode,
 * which post to runOnUiThread before changing the buttons. inputMode, canUndo and controlsEnabled
 * together decide in updateControls which buttons are enabled. Opening a record ends this activity
 * with result 3 and the file name. Saving first stores the file name in GameSettings so later
 * saves update it.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.FileEditActivity;
import jp.co.daldaro.AnKShogi.FileOpenActivity;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * The game screen: the GameView above a row of buttons. Button ids 1..8 are menu, file, take
 * back, replay first/back/forward/last and the record list; dialogs 0..3 are menus, 4 the board
 * style and 5 the record list. The works call setMode/setInputMode from the GL thread.
 */
public class GameActivity extends Activity implements View.OnClickListener {
	/**
	 * Created in onCreate and released in onDestroy. soundId is the click sound loaded into it.
	 */
	public SoundPool soundPool = null;
	public int soundId = 0;
	public Vibrator vibrator = null;
	/**
	 * onPause writes the autosave only while this is true.
	 */
	public boolean saveOnExit = true;

	private GameView view = null;
	/**
	 * buttons[i] has view id i + 1, the id that onClick and queueAction switch on.
	 */
	private Button[] buttons = new Button[8];
	private int inputMode = 0;		// 0 busy, 1 human to move, 2 replay
	private boolean canUndo = false;
	private boolean controlsEnabled = true;
	private boolean endMode = false;	// the menu offers resume (dialog 1) instead of play (dialog 0)

	@Override
	protected void onCreate(Bundle savedInstanceState){
		AppUtils.logInfo(getLocalClassName() + "::onCreate");
		super.onCreate(savedInstanceState);
		// The volume keys then control the music stream, which is the stream the SoundPool plays
		// on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView, which comes at
		// the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// maxStreams 1 means only one click plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(this, R.raw.se_click, 1);
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(this);
		String[] labels = getResources().getStringArray(R.array.Game_Buttons);
		// Game_Buttons must have at least eight labels, one per button.
		for(int i=0;i<buttons.length;i++){
			buttons[i] = new Button(this);
			buttons[i].setId(i + 1);
			buttons[i].setText(labels[i]);
			buttons[i].setMinWidth(0);
			buttons[i].setMinimumWidth(0);
			buttons[i].setOnClickListener(this);
			// Width 0 with weight 1 splits the row equally among the eight buttons.
			row.addView(buttons[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		// Runs while inputMode is still 0, so every button starts disabled until the game reports
		// a mode.
		updateControls();

		view = new GameView(this);
		// startType falls back to 0 and fileName to null when the intent lacks them.
		view.init(getIntent().getIntExtra("startType", 0), getIntent().getStringExtra("fileName"));
		// Height 0 with weight 1 gives the board all space left above the button row.
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		layout.addView(row);
		setContentView(layout);
	}
	@Override
	protected void onResume(){
		AppUtils.logInfo(getLocalClassName() + "::onResume");
		super.onResume();
		view.onResume();
	}
	@Override
	protected void onPause(){
		AppUtils.logInfo(getLocalClassName() + "::onPause");
		super.onPause();
		view.onPause();
		if(saveOnExit){
			view.writeAutosave();
		}
	}
	@Override
	protected void onDestroy(){
		AppUtils.logInfo(getLocalClassName() + "::onDestroy");
		view.release();
		soundPool.release();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data){
		AppUtils.logInfo(getLocalClassName() + "::onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Request 3 comes from openEditor(0). A chosen record ends this game with result 3 and the
		// file name for the caller to open.
		case 3:
			if(resultCode == RESULT_OK){
				Intent intent = new Intent();
				intent.putExtra("fileName", data.getStringExtra("fileName"));
				setResult(3, intent);
				finish();
			}
			break;
		// Request 7 is handled whatever the result. The display options are reapplied on the GL
		// thread, where the view's state lives.
		case 7:
			view.queueEvent(new Runnable(){
				public void run(){
					view.updateColRowVisible();
					view.updateMoveMarks();
					view.updateArrows();
					view.refreshSides();
				}
			});
			break;
		case 8:
			// Request 8 comes from openEditor(1).
			if(resultCode == RESULT_OK){
				final String fileName = data.getStringExtra("fileName");
				// Later saves of this game update the same file.
				MainActivity.GameSettings settings = new MainActivity.GameSettings();
				MainActivity.loadGameSettings(this, settings);
				settings.fileName = fileName;
				MainActivity.saveGameSettings(this, settings);
				// data is final so that the Runnable can read name and memo later on the GL
				// thread.
				view.queueEvent(new Runnable(){
					public void run(){
						view.writeKifuFile(fileName, data.getStringExtra("name"), data.getStringExtra("memo"));
					}
				});
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id){
		AppUtils.logInfo(getLocalClassName() + "::onCreateDialog");
		Dialog dialog = null;
		switch(id){
		// Ids 0 to 3 share MenuDialog. onPrepareDialog builds the menu for the id before each
		// showing, and on dismiss the selected id goes to view.showMenu.
		case 0:
		case 1:
		case 2:
		case 3:
			dialog = new MenuDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog){
					view.showMenu(((MenuDialog)dialog).getSelectedId());
				}
			});
			break;
		case 4:
			dialog = new BanSelectDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog){
					int result = ((BanSelectDialog)dialog).getResult();
					// A negative result leaves the board style unchanged.
					if(result >= 0){
						view.setBanType(result);
					}
				}
			});
			break;
		case 5:
			dialog = new KifuDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog){
					int position = ((KifuDialog)dialog).getSelectedPosition();
					if(position >= 0){
						// The chosen position becomes action 8, so the jump to that move runs on
						// the GL thread.
						queueAction(8, position);
					}
				}
			});
			break;
		default:
			break;
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		// Runs before every showing, so dialogs created once still reflect the current style,
		// record and move.
		switch(id){
		case 4:
			((BanSelectDialog)dialog).loadStyle(view.getBanType());
			break;
		case 5:
			((KifuDialog)dialog).showKifu(this, view.kifu, view.tesu);
			break;
		default:
			((MenuDialog)dialog).buildMenu(id);
			break;
		}
	}
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case 1:
			// The menu button shows dialog 1 once the game has ended (endMode), and dialog 0
			// otherwise.
			showDialog(endMode ? 1 : 0);
			break;
		case 2:
			showDialog(2);
			break;
		case 8:
			showDialog(5);
			break;
		default:
			// Buttons 3 to 7 are game actions. The tesu argument 0 is ignored for them.
			queueAction(v.getId(), 0);
			break;
		}
	}
	/**
	 * Runs a button's action on the GL thread against the work current at that time: take back
	 * (3), replay moves (4..7) or going to move tesu (8).
	 */
	private void queueAction(final int id, final int tesu){
		view.queueEvent(new Runnable(){
			public void run(){
				// view.work is read when the Runnable runs, not when it was queued. The action
				// therefore applies to the work current at that time, and any other kind of work
				// ignores it.
				TouchGestureHandler work = view.work;
				if(work instanceof ReplayWork){
					ReplayWork replay = (ReplayWork)work;
					switch(id){
					case 3: replay.requestUndo(); break;
					case 4: replay.jumpFirst(); break;
					case 5: replay.stepBack(); break;
					case 6: replay.stepForward(); break;
					case 7: replay.jumpLast(); break;
					case 8: replay.gotoMove(tesu); break;
					}
				}else if(work instanceof MoveInputWork){
					// During move input, only take back and jumping to a move are handled.
					if(id == 3) ((MoveInputWork)work).requestUndo();
					if(id == 8) ((MoveInputWork)work).gotoMove(tesu);
				}
			}
		});
	}
	private void updateControls(){
		// Everything is off while controls are disabled or inputMode is 0. Otherwise indices 3 to
		// 6 (the replay buttons) also need inputMode 2. For example, inputMode 1 enables indices
		// 0, 1 and 7 only, plus index 2 when canUndo is true.
		boolean on = controlsEnabled && inputMode != 0;
		for(int i=0;i<buttons.length;i++){
			buttons[i].setEnabled(on && (i < 3 || i > 6 || inputMode == 2));
		}
		// Overrides the loop's value for index 2: take back also needs canUndo.
		buttons[2].setEnabled(on && canUndo);
	}
	/**
	 * Mode 0 keeps endMode as it was, 2 sets it, and any other value clears it. The mode then also
	 * becomes inputMode, so 2 enables the replay buttons.
	 */
	public void setMode(int mode){
		if(mode != 0){
			setEndMode(mode == 2);
		}
		setInputMode(mode);
	}
	public void setInputMode(final int mode){
		// canTakeBack is read on the calling thread. Only the result crosses to the UI thread,
		// which alone touches the buttons.
		final boolean undo = view.canTakeBack();
		runOnUiThread(new Runnable(){
			public void run(){
				inputMode = mode;
				canUndo = undo;
				updateControls();
			}
		});
	}
	/**
	 * Unlike setInputMode, this changes the buttons directly instead of posting to the UI thread.
	 */
	public void setControlsEnabled(boolean enabled){
		controlsEnabled = enabled;
		updateControls();
	}
	public void setEndMode(boolean end){
		endMode = end;
	}
	public void setAutoPlay(final boolean on){
		view.queueEvent(new Runnable(){
			public void run(){
				// Turning auto play off switches to work 5. Turning it on only redisplays a
				// current ReplayWork.
				if(!on){
					view.setWork(5);
				}else if(view.work instanceof ReplayWork){
					((ReplayWork)view.work).showWork();
				}
			}
		});
	}
	/** GameView.autoPlaying is set while the record plays itself (WaitTimeoutWork). */
	public boolean isAutoPlay(){
		return view.autoPlaying;
	}
	/**
	 * Without the subscription the server game cannot go on: the game is stopped as when the
	 * computer cannot think.
	 */
	public void showUpgradeDialog(){
		// The stop is queued from the dismiss listener, so it happens however the dialog is
		// closed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AppUtils.setDialogMessage(builder, this, R.string.Alert_Upgrade);
		builder.setPositiveButton(R.string.Close, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog){
				view.queueEvent(new Runnable(){
					public void run(){
						view.setStop(1, 2);
					}
				});
			}
		});
		builder.show();
	}
	/** 0 opens a saved record in place of this game; 1 saves this game (update if it has a file). */
	public void openEditor(int type){
		if(type == 0){
			Intent intent = new Intent(this, FileOpenActivity.class);
			// The record list then shows only records of this game's mode.
			intent.putExtra("mode", view.gameMode);
			startActivityForResult(intent, 3);
			return;
		}
		MainActivity.GameSettings settings = new MainActivity.GameSettings();
		MainActivity.loadGameSettings(this, settings);
		// An empty stored fileName means this game has no file yet. Type 0 then creates a new
		// record, and type 1 updates the one named.
		String fileName = (settings.fileName.length() > 0) ? settings.fileName : null;
		Intent intent = new Intent(this, FileEditActivity.class);
		intent.putExtra("type", (fileName != null) ? 1 : 0);
		intent.putExtra("name", view.fileName);
		intent.putExtra("memo", view.memo);
		intent.putExtra("fileName", fileName);
		startActivityForResult(intent, 8);
	}
	/** Called back by APPDATA after an ad has closed. */
	public void refreshGameView(){
		updateControls();
	}
}
