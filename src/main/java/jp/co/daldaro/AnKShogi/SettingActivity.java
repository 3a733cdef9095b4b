/*
 * Builds switches and two spinners from the stored DisplaySettings and writes the edited values
 * back in onPause. The switch order must match in three places: the values array, the
 * Setting_Switches labels and the assignments in onPause. Each spinner is backed by a list
 * (banTypes, speeds) whose index equals the spinner position. A stored value missing from its list
 * is appended, so it stays selectable and indexOf finds it.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * Display settings: the DisplaySettings switches, the board style (unlocked ones only) and the
 * replay speed. Saved on leaving; the caller always gets RESULT_OK.
 */
public class SettingActivity extends Activity {
    /**
     * Preset replay speeds in milliseconds, shown as seconds.
     */
    private static final long[] SPEEDS = { 500L, 1000L, 2000L, 3000L, 5000L };
    /**
     * Index i matches values[i], labels[i] and the i-th assignment in onPause.
     */
    private Switch[] switches = new Switch[10];
    private Spinner banSpinner;
    private Spinner speedSpinner;
    /**
     * banTypes.get(position) and speeds.get(position) turn a spinner position back into the stored
     * value.
     */
    private ArrayList<Integer> banTypes = new ArrayList<Integer>();
    private ArrayList<Long> speeds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");
        super.onCreate(savedInstanceState);
        setTitle(R.string.Menu_Setting);
        MainActivity.DisplaySettings s = new MainActivity.DisplaySettings();
        MainActivity.loadDisplaySettings(this, s);
        boolean[] values = { s.autoZoom, s.dispColRow, s.dispGuideMark, s.dispLastMark, s.dispTebanMark,
                s.dispOteAlert, s.soundYomiage, s.soundSE, s.sasiteVibrate, s.twoFingerTapZoom };
        String[] labels = getResources().getStringArray(R.array.Setting_Switches);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < switches.length; i++) {
            switches[i] = new Switch(this);
            switches[i].setText(labels[i]);
            switches[i].setChecked(values[i]);
            root.addView(switches[i]);
        }

        // Only the board styles unlocked by medals (MedalData) are offered, as in BanSelectDialog.
        MedalData medal = new MedalData();
        medal.readFile(this);
        // The unlocked styles come as bytes and are widened to int.
        for (byte b : medal.getBantypes()) {
            banTypes.add((int)b);
        }
        // Keeps the current style listed even if it is not unlocked, so indexOf below never
        // returns -1.
        if (!banTypes.contains(s.banType)) {
            banTypes.add(s.banType);
        }
        ArrayList<String> banNames = new ArrayList<String>();
        for (int b : banTypes) {
            // Styles are shown one-based: style 0 appears as "1".
            banNames.add(String.valueOf(b + 1));
        }
        banSpinner = addSpinner(root, R.string.Menu_ChangeStyle, banNames, banTypes.indexOf(s.banType));

        ArrayList<String> speedNames = new ArrayList<String>();
        for (long ms : SPEEDS) {
            speeds.add(ms);
        }
        // For example, a stored 1500 ms becomes a sixth choice, listed after the five presets.
        if (!speeds.contains(s.playSpeed)) {
            speeds.add(s.playSpeed);
        }
        for (long ms : speeds) {
            // For example, 500 ms becomes 0.5 and is formatted by Setting_Seconds.
            speedNames.add(getString(R.string.Setting_Seconds, ms / 1000.0f));
        }
        speedSpinner = addSpinner(root, R.string.Setting_PlaySpeed, speedNames, speeds.indexOf(s.playSpeed));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // Set in onCreate, so leaving by Back also returns RESULT_OK.
        setResult(RESULT_OK);
    }

    private Spinner addSpinner(LinearLayout root, int labelId, ArrayList<String> items, int selected) {
        TextView label = new TextView(this);
        label.setText(labelId);
        root.addView(label);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        root.addView(spinner);
        return spinner;
    }

    @Override
    protected void onPause() {
        AppUtils.logInfo(getLocalClassName() + "::onPause");
        // Loaded again so that the keys not shown here (isReview, review counts) stay as stored.
        MainActivity.DisplaySettings s = new MainActivity.DisplaySettings();
        MainActivity.loadDisplaySettings(this, s);
        s.autoZoom = switches[0].isChecked();
        s.dispColRow = switches[1].isChecked();
        s.dispGuideMark = switches[2].isChecked();
        s.dispLastMark = switches[3].isChecked();
        s.dispTebanMark = switches[4].isChecked();
        s.dispOteAlert = switches[5].isChecked();
        s.soundYomiage = switches[6].isChecked();
        s.soundSE = switches[7].isChecked();
        s.sasiteVibrate = switches[8].isChecked();
        s.twoFingerTapZoom = switches[9].isChecked();
        // Both lists are the ones built in onCreate, so the selected position always has an entry.
        s.banType = banTypes.get(banSpinner.getSelectedItemPosition());
        s.playSpeed = speeds.get(speedSpinner.getSelectedItemPosition());
        MainActivity.saveDisplaySettings(this, s);
        super.onPause();
    }
}
