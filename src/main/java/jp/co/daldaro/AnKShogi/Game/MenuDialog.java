/*
 * Shows a full-screen, untitled dialog holding a vertical column of buttons chosen by a mode
 * number and reports which one was tapped. buildMenu refills the linearLayout1 container, giving
 * each button a view id that doubles as its command number; onClick records that id and dismisses,
 * and the caller reads getSelectedId afterwards.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.daldaro.AnKShogiLite.R;

public class MenuDialog extends Dialog implements View.OnClickListener {
	/**
	 * Stays -1 when the dialog closes without a button tap; buildMenu resets it so each showing
	 * starts fresh.
	 */
	private int	selectedId = -1;
	
	/**
	 * id is the command number later returned by getSelectedId.
	 */
	private Button createButton(int id, int resId){
		Button b = new Button(getContext());
		b.setText(resId);
		b.setId(id);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		b.setOnClickListener(this);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = android.view.Gravity.CENTER;
		b.setLayoutParams(lp);
		
		return b;
	}
	
	public MenuDialog(Context context) {
		super(context);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menudialog);
	}
	
	public int getSelectedId(){
		return selectedId;
	}
	
	public void buildMenu(int gameMode){
		selectedId = -1;
		LinearLayout list = (LinearLayout) findViewById(R.id.linearLayout1);
		list.removeAllViews();
		// Ids keep one meaning across modes, for example 1 and 100; an unknown mode shows only the
		// 100 Close button.
		switch(gameMode){
		case 0:
			list.addView(createButton(1, R.string.Menu_Mail));
			list.addView(createButton(2, R.string.Menu_Hint));
			list.addView(createButton(3, R.string.Menu_Interrupt));
			list.addView(createButton(4, R.string.Menu_Resign));
			list.addView(createButton(110, R.string.Menu_ChangeStyle));
			list.addView(createButton(111, R.string.Menu_Setting));
			list.addView(createButton(112, R.string.Menu_Help));
			list.addView(createButton(113, R.string.Menu_Title));
			list.addView(createButton(100, R.string.Close));
			break;
		case 1:
			list.addView(createButton(1, R.string.Menu_Mail));
			list.addView(createButton(6, R.string.Menu_Restart));
			list.addView(createButton(110, R.string.Menu_ChangeStyle));
			list.addView(createButton(111, R.string.Menu_Setting));
			list.addView(createButton(112, R.string.Menu_Help));
			list.addView(createButton(113, R.string.Menu_Title));
			list.addView(createButton(100, R.string.Close));
			break;
		case 2:
			list.addView(createButton(7, R.string.Menu_FileOpen));
			list.addView(createButton(8, R.string.Menu_FileSave));
			list.addView(createButton(100, R.string.Close));
			break;
		case 3:
			list.addView(createButton(9, R.string.Menu_Mail_Text));
			list.addView(createButton(10, R.string.Menu_Mail_CSA));
			list.addView(createButton(100, R.string.Close));
			break;
		default:
			list.addView(createButton(100, R.string.Close));
			break;
		}
	}
	
	@Override
	public void onClick(View v){
		// Stored before dismiss so the value is ready when the dismissal is handled.
		selectedId = v.getId();
		dismiss();
	}
}
