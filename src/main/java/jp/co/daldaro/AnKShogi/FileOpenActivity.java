/*
 * Lists saved game records and either hands the chosen file name back to the caller or sends the
 * record to FileEditActivity for renaming. loadList rebuilds three parallel collections together:
 * fileNames, headers and the adapter rows. A list position therefore indexes all three. loadList
 * runs at creation and again after an edit has been written. A record is listed only if its name
 * ends in .kif, GameView.readKifuFile returns true for it, and its game mode matches the mode
 * extra, unless that extra is negative.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jp.co.daldaro.AnKShogi.Game.GameView;
import jp.co.daldaro.AnKShogi.Game.Kifu;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * Lists the saved records (*.kif in the files folder), newest first; with a "mode" extra only
 * those of that game mode. A tap returns RESULT_OK with "fileName"; a long press edits the name
 * and memo.
 */
public class FileOpenActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Kept parallel to the adapter's rows, so index i of fileNames, headers and the adapter all
     * describe the same record.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();
    private ArrayList<Kifu.GameHeader> headers = new ArrayList<Kifu.GameHeader>();
    private ArrayAdapter<String> adapter;
    /**
     * Stays -1 when the intent has no mode extra, which means no filtering. Any value of 0 or more
     * keeps only records whose gameMode equals it.
     */
    private int mode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");
        super.onCreate(savedInstanceState);
        setTitle(R.string.Menu_FileOpen);
        mode = getIntent().getIntExtra("mode", mode);
        FrameLayout root = new FrameLayout(this);
        ListView listView = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.FileOpen_Empty);
        root.addView(listView);
        root.addView(empty);
        listView.setEmptyView(empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        setContentView(root);
        loadList();
    }

    private void loadList() {
        fileNames.clear();
        headers.clear();
        adapter.clear();
        // The app's private files can include non-record files such as autosave2.dat, which the
        // .kif test below skips.
        String[] names = fileList();
        // Names start with the save time in hex, so the reverse order puts the newest first.
        Arrays.sort(names, Collections.reverseOrder());
        for (String name : names) {
            Kifu.GameHeader info = new Kifu.GameHeader();
            // readKifuFile fills info, and the Kifu passed to it is thrown away. A file that fails
            // to read, or has another mode, is left out of all three lists.
            if (name.endsWith(".kif") && GameView.readKifuFile(this, name, info, new Kifu())
                    && (mode < 0 || info.gameMode == mode)) {
                fileNames.add(name);
                headers.add(info);
                // The row shows the title on its first line and the summary on the second.
                adapter.add(info.title + "\n" + GameView.buildSummaryString(this, info));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("fileName", fileNames.get(position));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Kifu.GameHeader info = headers.get(position);
        Intent intent = new Intent(this, FileEditActivity.class);
        // Type 2 opens the editor on an existing record. GameActivity.openEditor uses 0 and 1 when
        // saving a game.
        intent.putExtra("type", 2);
        intent.putExtra("name", info.title);
        intent.putExtra("memo", info.memo);
        intent.putExtra("fileName", fileNames.get(position));
        startActivityForResult(intent, 1);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edited name and memo are written to the file named in the result, and the list is
        // then reread so the row shows them. A canceled edit changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            GameView.editKifuFile(this, data.getStringExtra("fileName"), data.getStringExtra("name"), data.getStringExtra("memo"));
            loadList();
        }
    }
}
