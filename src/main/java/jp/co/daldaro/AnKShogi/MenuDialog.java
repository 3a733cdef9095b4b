/*
 * A full-screen dialog without a title that fills its layout's linearLayout1 with a heading and
 * buttons for one of two modes, then records which button was tapped. buildMenu clears the layout
 * and resets the selection before adding views; a tap stores the button's view id and dismisses,
 * and the caller reads getSelectedId afterwards. The ids are the ones TitleView.dismissMenu maps
 * to actions: mode 0 gives 1 and 2, mode 1 gives 3, 4 and 6, and every mode ends with Close as 5.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.daldaro.AnKShogiLite.R;

public class MenuDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Stays -1 if the dialog closes without any button being tapped.
	 */
	private int selectedId = -1;

	public MenuDialog(Context context)
	{
		super(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menudialog);
	}

	private Button createButton(int id, int textId)
	{
		Button button = new Button(this.getContext());
		button.setText(textId);
		button.setId(id);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		button.setOnClickListener(this);

		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp.gravity = Gravity.CENTER;
		button.setLayoutParams(lllp);

		return button;
	}

	private TextView createTitle(int textId, Activity activity)
	{
		TextView tv = new TextView(this.getContext());
		tv.setText(textId);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setGravity(Gravity.CENTER);

		DisplayMetrics met = new DisplayMetrics();
		Display d = activity.getWindowManager().getDefaultDisplay();
		d.getMetrics(met);

		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp.gravity = Gravity.CENTER;
		// Margins are 6 scaled pixels: with a scaledDensity of 2.0, each side is 12 pixels.
		lllp.leftMargin = (int)(6.0f * met.scaledDensity);
		lllp.topMargin = (int)(6.0f * met.scaledDensity);
		lllp.rightMargin = (int)(6.0f * met.scaledDensity);
		lllp.bottomMargin = (int)(6.0f * met.scaledDensity);
		tv.setLayoutParams(lllp);

		return tv;
	}

	public int getSelectedId()
	{
		return this.selectedId;
	}

	public void buildMenu(int mode, Activity activity)
	{
		this.selectedId = -1;

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		linearLayout.removeAllViews();

		Button button;

		// A mode other than 0 or 1 adds no title and only the Close button.
		switch(mode)
		{
		case 0:
		{
			linearLayout.addView(createTitle(R.string.Title_Offline, activity));

			button = createButton(1, R.string.Menu_NewGame);
			linearLayout.addView(button);

			button = createButton(2, R.string.Menu_LoadGame);
			linearLayout.addView(button);

			break;
		}
		case 1:
		{
			linearLayout.addView(createTitle(R.string.Title_Online, activity));

			button = createButton(3, R.string.Menu_NewGame);
			linearLayout.addView(button);

			button = createButton(4, R.string.Menu_LoadGame);
			linearLayout.addView(button);

			button = createButton(6, R.string.Menu_Market);
			linearLayout.addView(button);

			break;
		}
		}

		button = createButton(5, R.string.Close);
		linearLayout.addView(button);
	}

	@Override
	public void onClick(View v)
	{
		// The id set in createButton is what the caller gets back.
		this.selectedId = v.getId();
		this.dismiss();
	}
}
