/*
 * Portrait full-screen form for a record's name and memo. It is opened with "type", "name", "memo"
 * and "fileName" extras and returns the same keys with a RESULT_OK result. The type picks the
 * title: 0 for a new save, 1 for an update, 2 for an edit. A header built in code holds a back
 * image button, a spacer with weight 1 and a save button. Back finishes without setting a result,
 * so the caller gets RESULT_CANCELED. Saving checks the name, generates a file name when none was
 * passed in, and finishes.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.Random;

import jp.co.daldaro.AnKShogiLite.R;

public class FileEditActivity extends Activity implements View.OnKeyListener, View.OnClickListener
{
    /**
     * Values 0, 1 and 2 select the title; any other value leaves the default title.
     */
    private int   type;
    /**
     * Null means a new file; saveAndFinish then generates a name and stores it here before
     * returning it.
     */
    private String fileName;

    public FileEditActivity()
    {
        super();
        type = 0;
        fileName = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.logInfo(getLocalClassName() + "::onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fileedit);

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // The default is the field's current value, 0, so a missing extra behaves as a new save.
        type = intent.getIntExtra("type", type);
        String name = intent.getStringExtra("name");
        String memo = intent.getStringExtra("memo");
        // May be null, which saveAndFinish treats as a new file.
        fileName = intent.getStringExtra("fileName");
        AppUtils.logDebug("type = " + type + ", fileName = " + fileName);

       switch (type) {
            case 0:
                setTitle(R.string.FileOpen_Save_New);
                break;
            case 1:
                setTitle(R.string.FileOpen_Save_Update);
                break;
            case 2:
                setTitle(R.string.FileOpen_Edit);
                break;
        }

        EditText edit = (EditText)findViewById(R.id.editText_name);
        edit.setOnKeyListener(this);
        // A null extra leaves the field as the layout defines it.
        if (name != null)
        {
            edit.setText(name);
        }

        edit = (EditText)findViewById(R.id.editText_memo);
        edit.setOnKeyListener(this);
        if (memo != null)
        {
            edit.setText(memo);
        }

        // Must run after setContentView, because it looks up linearLayout_header in the inflated
        // layout.
        setupHeader();
    }

    @Override
    protected void onDestroy()
    {
        AppUtils.logInfo(getLocalClassName() + "::onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        AppUtils.logInfo(getLocalClassName() + "::onStart");
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        AppUtils.logInfo(getLocalClassName() + "::onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        AppUtils.logInfo(getLocalClassName() + "::onResume");

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        AppUtils.logInfo(getLocalClassName() + "::onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        AppUtils.logInfo(getLocalClassName() + "::onStop");
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings and help open their screens and consume the event; any other item goes to the
        // superclass.
        switch(item.getItemId())
        {
            case R.id.menuitem_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;

            case R.id.menuitem_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        // Logs the key code in hex. Returning false lets the EditText still handle the key, so
        // typing is unaffected.
        AppUtils.logInfo(String.format("keyCode=0x%X, KeyEvent=%s", keyCode, keyEvent.toString()));

        return false;
    }

    private void setupHeader()
    {
        LinearLayout header = (LinearLayout)findViewById(R.id.linearLayout_header);

        // Order sets the layout: back button on the left, a spacer with weight 1 taking the spare
        // width, then the save button at the right edge.
        addHeaderButton(header, 1);
        View spacer = createSpacer();
        header.addView(spacer);
        addHeaderButton(header, 2);
    }

    private ImageButton createBackButton(final int id)
    {
        // Images for the pressed, enabled and fallback states. They are loaded only for id 1, the
        // only id that setupHeader sends here through addHeaderButton.
        Bitmap bitmap_a = null;
        Bitmap bitmap_b = null;
        Bitmap bitmap_c = null;
        ImageButton back;

        back = new ImageButton(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the id set below, so only view id 1 closes the screen. No setResult is
                // called on this path.
                switch (v.getId()) {
                    case 1:
                        finish();
                        break;
                }
            }
        });
        back.setId(id);

        StateListDrawable  back_state = new StateListDrawable();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        switch (id)
        {
            case 1:
                bitmap_a = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_a);
                bitmap_b = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_b);
                bitmap_c = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_back_s_c);
                break;
        }
        // StateListDrawable uses the first entry that matches, so pressed must come before
        // enabled. The empty state set last matches anything else, such as a disabled button.
        back_state.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bitmap_b));
        back_state.addState(new int[]{android.R.attr.state_enabled}, new BitmapDrawable(bitmap_a));
        back_state.addState(new int[]{                                                         }, new BitmapDrawable(bitmap_c));
        back.setBackgroundDrawable(back_state);

        // The button takes the decoded bitmap's pixel size, so the image is shown at its decoded
        // size.
        LinearLayout.LayoutParams backLayoutParams = new LinearLayout.LayoutParams(bitmap_a.getWidth(), bitmap_a.getHeight());
        backLayoutParams.gravity = Gravity.CENTER;
        backLayoutParams.weight = 0;
        // Two scaled-density units on each side, truncated by the cast: a scaledDensity of 2.625
        // gives 5.25, so the margin is 5 px.
        backLayoutParams.leftMargin  = (int)(2.0f * displayMetrics.scaledDensity);
        backLayoutParams.rightMargin = (int)(2.0f * displayMetrics.scaledDensity);
        back.setLayoutParams(backLayoutParams);

        return back;
    }

    private void addHeaderButton(ViewGroup header, final int id)
    {
        if (id == 2)
        {
            Button button = new Button(this);
            button.setText(R.string.FileEdit_Save);
            // Sized in dip rather than sp, so the user's font scale does not enlarge the label.
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same id check as the back button: only id 2 saves.
                    switch (v.getId()) {
                        case 2:
                            saveAndFinish();
                            break;
                    }
                }
            });
            button.setId(id);
            header.addView(button);
        }
        else
        {
            ImageButton button = createBackButton(id);
            header.addView(button);
        }
    }

    private void saveAndFinish()
    {
        EditText edit = (EditText)findViewById(R.id.editText_name);
        String name = edit.getText().toString();
        // Trimming makes a name of only spaces count as empty, and the trimmed form is the one
        // returned.
        name = name.trim();
        AppUtils.logDebug("name = " + name);
        // An empty name shows an alert and returns without finishing, so the user stays on the
        // form.
        if (name.length() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AppUtils.setDialogMessage(builder, this, R.string.FileEdit_Alert_Name);
            builder.setPositiveButton(R.string.Close, null);
            builder.show();
            return;
        }

        String memo;
        edit = (EditText)findViewById(R.id.editText_memo);
        // The memo is returned untrimmed and may be empty.
        memo = edit.getText().toString();
        AppUtils.logDebug("memo = " + memo);

        // A file name passed in is returned unchanged, so updates and edits keep the same name.
        if (fileName == null)
        {
            // New file: name it from the current time plus a random suffix
            Date now = new Date();
            Random rnd = new Random();
			// rand is in 0..9999, which lowers the chance of a clash between two saves in the same
			// millisecond.
			int rand = rnd.nextInt(10000);
			// Sixteen uppercase hex digits of epoch milliseconds, a dash, the decimal random
			// number, then ".kif"; a time of 396 ms and rand 42 give "000000000000018C-42.kif".
			fileName = String.format("%016X-%d.kif", now.getTime(), rand);
            AppUtils.logDebug("fileName = " + fileName);
        }

        Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("memo", memo);
        intent.putExtra("fileName", fileName);

        // setResult comes before finish so the caller receives RESULT_OK together with these
        // extras.
        setResult(RESULT_OK, intent);

        finish();
    }

    private View createSpacer()
    {
        View spacer = new View(this);
        LinearLayout.LayoutParams spacerLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the spacer take whatever width the two buttons leave, which pushes the
        // save button to the right.
        spacerLayoutParams.weight = 1.0f;
        spacer.setLayoutParams(spacerLayoutParams);
        return spacer;
    }

    @Override
    public void onClick(View view) {
        int id;
        AppUtils.logInfo(getLocalClassName() + "::onClick");

        id = view.getId();
        AppUtils.logDebug("id = " + id);

        // Only R.id.button_done starts a save; clicks on any other id are ignored.
        switch (id) {
            case R.id.button_done:
                saveAndFinish();
                break;
            default:
                break;
        }
    }
}
