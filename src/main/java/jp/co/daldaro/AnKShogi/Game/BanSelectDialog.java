/*
 * Full-screen dialog that lets the user page through the board styles MedalData reports as
 * available, then pick one. loadStyle must run before the dialog is shown or any arrow is pressed,
 * because banIds stays null until then and every selection step reads its length. Left and right
 * move the selection and refresh the preview, counter and arrow enabled state. Done stores the
 * chosen style id in result and Close stores -1, so callers read getResult once the dialog is
 * dismissed.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.MedalData;
import jp.co.daldaro.AnKShogiLite.R;

public class BanSelectDialog extends Dialog implements View.OnClickListener{

	/**
	 * Indexed by a style id taken from banIds, not by position in the paging list.
	 */
	final static public int[] banDrawables={
		R.drawable.bgselect_01,	//書斎(和)
		R.drawable.bgselect_02,	//おうち(和)
		R.drawable.bgselect_03,	//居間(和)
		R.drawable.bgselect_04,	//牧場(和)
		R.drawable.bgselect_05,	//書斎(洋)
		R.drawable.bgselect_06,	//おうち(洋)
		R.drawable.bgselect_07,	//居間(洋)
		R.drawable.bgselect_08,		//牧場(洋)
		R.drawable.bgselect_01_e	//ガラスo盤
	};
	/**
	 * Position within banIds, not a style id.
	 */
	private int index=0;
	/**
	 * -1 means closed without choosing.
	 */
	private int result=-1;
	private byte[] banIds=null;
	public BanSelectDialog(Context context) {
		super(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setTitle(R.string.Menu_ChangeStyle);

		setContentView(R.layout.banselect);
		//リスナーを登録する
		Button button = (Button)findViewById(R.id.button_left);
		button.setOnClickListener(this);
		button = (Button)findViewById(R.id.button_right);
		button.setOnClickListener(this);
		button = (Button)findViewById(R.id.button_done);
		button.setOnClickListener(this);
		button = (Button)findViewById(R.id.button_close);
		button.setOnClickListener(this);
	}

	/**
	 * Clamps out-of-range requests; with 3 styles a request for 3 becomes 2 and -1 becomes 0, so
	 * the arrows can never step past either end.
	 */
	private void setSelect(int index_){
		AppUtils.logInfo(this.toString()+"::setSelect");
		index=index_;
		if(index<0){
			index=0;
		}
		if(index>=banIds.length){
			index=banIds.length-1;
		}
		AppUtils.logInfo("select = "+index);
		ImageView banView=(ImageView)findViewById(R.id.imageView_ban);
		banView.setImageResource(banDrawables[banIds[index]]);
		TextView textView=(TextView)findViewById(R.id.textView_num);
		textView.setText(String.format("%d/%d", (index+1),banIds.length));
		textView.setTextColor(Color.WHITE);
		updateState();
	}
	/**
	 * Disables the arrow that would move past the first or last style.
	 */
	private void updateState(){
		Button button =(Button)findViewById(R.id.button_left);
		if(index<=0){
			button.setEnabled(false);
		}else{
			button.setEnabled(true);
		}
		button =(Button)findViewById(R.id.button_right);
		if(index>=banIds.length-1){
			button.setEnabled(false);
		}else{
			button.setEnabled(true);
		}
	}
	public int getResult(){
		return result;
	}
	public void loadStyle(int id){
		//MedalDataファイルを読んで、可能なスタイルを取得してセットする
		MedalData data=new MedalData();
		data.readFile(this.getContext());
		banIds=data.getBantypes();
		int k=0;
		// If id is absent, k stays 0 and the first style is shown; if id appears more than once,
		// the last match wins.
		for (int j = 0; j < banIds.length; j++) {
			if (banIds[j] == id) {
				k = j;
			}
		}
		setSelect(k);
	}
	@Override
	public void onClick(View v) {
		AppUtils.logInfo(this.toString()+"::onClick");
		switch(v.getId()){
		case R.id.button_left:
			setSelect(index-1);
			break;
		case R.id.button_right:
			setSelect(index+1);
			break;
		case R.id.button_done:
			//選択を反映して、閉じる
			result=banIds[index];
			dismiss();
			break;
		case R.id.button_close:
			result=-1;
			dismiss();
			break;
		}
	}		
	
}
