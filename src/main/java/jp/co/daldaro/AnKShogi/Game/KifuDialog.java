/*
 * Full-screen dialog that lists the moves of a Kifu with an extra "start" row at the top, so list
 * row n shows move n. showKifu builds the list, highlights one row, checks it and scrolls to it.
 * Tapping a row only redraws the list so the radio icons follow the checked row. Move stores the
 * checked row in selectedPosition and dismisses; Close dismisses without changing it. Callers read
 * getSelectedPosition after dismissal, where -1 means closed or nothing checked. Row 0 stands for
 * the start position and row n for the nth entry of kifu.moves.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogiLite.R;

public class KifuDialog extends Dialog {

	/**
	 * Reset to -1 by every showKifu call.
	 */
	private int selectedPosition = -1;
	private static class KifuListAdapter extends ArrayAdapter<Kifu.Move> {
		private LayoutInflater inflater;
		public int handicap = 0;
		/**
		 * -1 means no row is highlighted.
		 */
		public int highlightIndex = -1;
		public KifuListAdapter(Context context, List<Kifu.Move> objects) {
			super(context, 0, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Views are recycled, so every branch sets text, visibility and icons again instead of
		 * relying on what the view already shows.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view =	convertView;
			Kifu.Move item;
			Kifu.Move prevItem = null;
			if (null == view) {
				view = inflater.inflate(R.layout.kifulistcell, null);
			}
			// The start row hides the side-to-move icon and the move text and shows only the start
			// label.
			if (position == 0) {
				TextView textView = (TextView)view.findViewById(R.id.textView_tesu);
				textView.setText(R.string.KifuDialog_ListStart);
				textView.setTextColor(Color.WHITE);
				
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView_teban);
				imageView.setVisibility(View.INVISIBLE);
				
				textView = (TextView)view.findViewById(R.id.textView_kifu);
				textView.setText("");
				textView.setTextColor(Color.WHITE);
				textView.setVisibility(View.INVISIBLE);
			} else {
				item = getItem(position);
				// The first real move gets a null previous move; the placeholder at row 0 is never
				// passed as one.
				if (position > 1) {
					prevItem = getItem(position - 1);
				}
				
				TextView textView = (TextView)view.findViewById(R.id.textView_tesu);
				textView.setText(String.valueOf(position) + ":");
				textView.setTextColor(Color.WHITE);
				
				// Rows choose between even and handicap games; columns choose the side to move.
				final int stoneDrawable[][] = {
					{R.drawable.menu_data_icon_1_a, R.drawable.menu_data_icon_1_b},
					{R.drawable.menu_data_icon_2_a, R.drawable.menu_data_icon_2_b}
				};
				
				// position - 1 is the number of moves already played before this one.
				int turn = ShogiRules.getSideToMove(position - 1, this.handicap);
				int handicapIndex = this.handicap;
				
				// Any positive handicap picks the handicap icon row.
				if (handicapIndex > 0) {
					handicapIndex = 1;
				} else {
					handicapIndex = 0;
				}
				
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView_teban);
				imageView.setImageResource(stoneDrawable[handicapIndex][turn]);
				imageView.setVisibility(View.VISIBLE);
				
				textView = (TextView)view.findViewById(R.id.textView_kifu);
				textView.setTextColor(Color.WHITE);
				textView.setText(ShogiRules.getKifuString(this.getContext(), item, prevItem));
				textView.setVisibility(View.VISIBLE);
			}
			
			// The radio icon is taken from the ListView's checked position on each bind, so it
			// stays correct after recycling.
			ListView listView = (ListView)parent;
			int checkId;
			if (listView.getCheckedItemPosition() == position) {
				checkId = R.drawable.menu_data_radio_b;
			} else {
				checkId = R.drawable.menu_data_radio_a;
			}
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView_switch);
			imageView.setImageResource(checkId);
			
			LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.LinearLayout_root);
			if (this.highlightIndex == position) {
				// Half-transparent blue marks the row passed as highlightIndex.
				rootLayout.setBackgroundColor(Color.argb(128, 0, 0, 255));
			} else {
				rootLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return view;
		}
	}
	
	public KifuDialog(Context context) {
		super(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(R.string.KifuDialog_title);
		setContentView(R.layout.kifudialog);
		
		ListView listView = (ListView)this.findViewById(R.id.listView_kifu);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				ListView listView = (ListView)parent;
				BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
				// Forces a rebind so the old row's radio turns off and the newly checked one turns
				// on.
				adapter.notifyDataSetChanged();
			}			
		});
		
		Button button = (Button)this.findViewById(R.id.button_move);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView listView = (ListView)findViewById(R.id.listView_kifu);
				// Uses the same row numbering as the list, including the start row at 0; ListView
				// returns -1 when no row is checked.
				int position = listView.getCheckedItemPosition();
				AppUtils.logDebug("position = " + position);
				selectedPosition = position;
				dismiss();
			}		
		});
		
		button = (Button)this.findViewById(R.id.button_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}		
		});
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public void showKifu(Context context, Kifu kifu, int highlightIndex) {
		// Clears any result left from an earlier showing.
		selectedPosition = -1;
		
		List<Kifu.Move> moves = new ArrayList<Kifu.Move>();
		/* index 0 は空白行として設定 */
		moves.add(new Kifu.Move());
		moves.addAll(kifu.moves);
		
		KifuListAdapter adapter = new KifuListAdapter(context, moves);
		adapter.handicap = kifu.handicap;
		adapter.highlightIndex = highlightIndex;
		
		ListView listView = (ListView)this.findViewById(R.id.listView_kifu);
		listView.setAdapter(adapter);
		// highlightIndex uses the same row numbering, so the highlighted row also starts checked
		// and would be the one returned if Move is pressed unchanged.
		if (highlightIndex >= 0) {
			listView.setItemChecked(highlightIndex, true);
			listView.setSelection(highlightIndex);
		}
	}
}
