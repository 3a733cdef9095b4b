/*
 * Builds the new-game form in code and saves the choices as GameSettings. addSpinner appends
 * labelled spinners to one vertical layout, between a level button that opens LevelSelectActivity
 * and an OK button. The stored GameSettings are loaded first and preselect every control.
 * refreshDialog derives the teban labels and which controls are enabled from the vs-type and
 * handicap selections. It runs again after those selections change and after the level chooser
 * returns. Offline and server games keep separate vs-type and level fields, so each mode remembers
 * its own choices.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.daldaro.AnKShogi.LevelSelect.LevelSelectActivity;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * New game settings for the mode given in the "mode" extra (0 offline, 1 server game). OK saves
 * them as GameSettings, with fileName cleared, and returns RESULT_OK.
 */
public class NewGameActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Loaded in onCreate. It holds the level picked in LevelSelectActivity until OK saves
     * everything.
     */
    private MainActivity.GameSettings settings = new MainActivity.GameSettings();
    /**
     * Received through the "mode" extra. It picks between the offline and server fields of
     * GameSettings.
     */
    private int mode = 0;
    private Spinner vsType;
    private Spinner teban;
    private Spinner komaochi;
    /**
     * level4dan and comType4dan are created only when mode is 1.
     */
    private Spinner level4dan;
    private Spinner comType4dan;
    private Button levelButton;
    /**
     * The layout that addLabel and addSpinner append to, in call order.
     */
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");
        super.onCreate(savedInstanceState);
        setTitle(R.string.Menu_NewGame);
        mode = getIntent().getIntExtra("mode", mode);
        MainActivity.loadGameSettings(this, settings);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (mode == 0) {
            // The same spinner lists different items per mode and is preset from vsType or
            // vsTypeServer accordingly.
            vsType = addSpinner(R.string.NewGame_Type, new String[] {
                    getString(R.string.NewGame_vsComputer), getString(R.string.NewGame_vsHuman) }, settings.vsType);
        } else {
            vsType = addSpinner(R.string.NewGame_Type, new String[] {
                    getString(R.string.NewGame_Lv300), getString(R.string.NewGame_Expert) }, settings.vsTypeServer);
        }
        komaochi = addSpinner(R.string.Info_Komaochi, getResources().getStringArray(R.array.Komaochi), settings.komaochi);
        // Starts with the even-game side labels. refreshDialog swaps them when a handicap is
        // selected.
        teban = addSpinner(R.string.NewGame_Teban, getResources().getStringArray(R.array.teban_hirate), settings.teban);

        addLabel(R.string.NewGame_ThinkingLevel);
        levelButton = new Button(this);
        levelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled until the level comes back, so the chooser opens once.
                levelButton.setEnabled(false);
                Intent intent = new Intent(NewGameActivity.this, LevelSelectActivity.class);
                intent.putExtra("type", mode);
                // Mode 0 passes comLevel, and any other mode passes comLevelLv300.
                intent.putExtra("level", (mode == 0) ? settings.comLevel : settings.comLevelLv300);
                startActivityForResult(intent, 1);
            }
        });
        root.addView(levelButton);

        if (mode == 1) {
            String[] levels = { "1", "2", "3", "4", "5" };
            // The level is stored as 1 to 5 and shown at positions 0 to 4. The clamp maps, for
            // example, a stored 0 to position 0 and a stored 7 to position 4.
            level4dan = addSpinner(R.string.NewGame_Level, levels, Math.min(Math.max(settings.comLevel4dan - 1, 0), 4));
            comType4dan = addSpinner(R.string.NewGame_ThinkType, getResources().getStringArray(R.array.ComType_4dan), settings.comType4dan);
        }

        Button ok = new Button(this);
        ok.setText(R.string.OK_2);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startGame();
            }
        });
        root.addView(ok);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // Called only after every control exists, because it reads and enables them all and sets
        // the level button's text.
        refreshDialog();
    }

    private void addLabel(int labelId) {
        TextView label = new TextView(this);
        label.setText(labelId);
        root.addView(label);
    }

    private Spinner addSpinner(int labelId, String[] items, int selected) {
        addLabel(labelId);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // An out-of-range stored index falls back to the first item. For example, 5 with three
        // items selects 0.
        spinner.setSelection((selected >= 0 && selected < items.length) ? selected : 0);
        spinner.setOnItemSelectedListener(this);
        root.addView(spinner);
        return spinner;
    }

    /**
     * Shows the current choices and re-enables the controls that apply to them (also after an ad,
     * from APPDATA).
     */
    public void refreshDialog() {
        // Server games are always against the computer. Offline games are only when position 0 is
        // chosen. Expert means the server's position 1.
        boolean computer = (mode == 1) || (vsType.getSelectedItemPosition() == 0);
        boolean expert = (mode == 1) && (vsType.getSelectedItemPosition() == 1);
        // Handicap games name the sides differently.
        int sides = (komaochi.getSelectedItemPosition() > 0) ? R.array.teban_komaochi : R.array.teban_hirate;
        // The side index is saved before setAdapter and restored after it, so switching handicap
        // keeps the chosen side.
        int side = teban.getSelectedItemPosition();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(sides));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        teban.setAdapter(adapter);
        teban.setSelection(side);
        // Side choice is disabled in a human-versus-human game.
        teban.setEnabled(computer);
        levelButton.setText(getString(R.string.NewGame_Level) + ((mode == 0) ? settings.comLevel : settings.comLevelLv300));
        // For example, mode 1 with vsType 1 gives computer and expert both true. The level button
        // is then disabled, and the 4-dan spinners are enabled in its place.
        levelButton.setEnabled(computer && !expert);
        if (mode == 1) {
            level4dan.setEnabled(expert);
            comType4dan.setEnabled(expert);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // refreshDialog replaces teban's adapter, so reacting to teban here would rerun
        // refreshDialog for its own change.
        if (parent != teban) {
            refreshDialog();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled or empty result keeps the old level. refreshDialog below still re-enables the
        // level button that the click disabled.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Falls back to level 1 when the extra is missing.
            int level = data.getIntExtra("level", 1);
            if (mode == 0) {
                settings.comLevel = level;
            } else {
                settings.comLevelLv300 = level;
            }
        }
        refreshDialog();
    }

    private void startGame() {
        settings.gameMode = mode;
        if (mode == 0) {
            settings.vsType = vsType.getSelectedItemPosition();
        } else {
            settings.vsTypeServer = vsType.getSelectedItemPosition();
            // Spinner position 0 to 4 is saved as level 1 to 5.
            settings.comLevel4dan = level4dan.getSelectedItemPosition() + 1;
            settings.comType4dan = comType4dan.getSelectedItemPosition();
        }
        settings.komaochi = komaochi.getSelectedItemPosition();
        settings.teban = teban.getSelectedItemPosition();
        // An empty fileName marks the game as unsaved, so GameActivity.openEditor creates a new
        // record rather than updating the previous game's file.
        settings.fileName = new String();
        AppUtils.logDebug(settings.toString());
        // Saved before RESULT_OK, so the caller reads the new settings.
        MainActivity.saveGameSettings(this, settings);
        setResult(RESULT_OK);
        finish();
    }
}
