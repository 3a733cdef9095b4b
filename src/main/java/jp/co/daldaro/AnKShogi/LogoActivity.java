/*
 * A splash screen that fades a logo in over one second, holds it for another second through a
 * Handler post, and fades it out over a further second. When the fade-out ends, it starts
 * MainActivity and finishes itself. The Handler and the Runnable are fields, so onDestroy can
 * cancel a pending fade-out.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.co.daldaro.AnKShogiLite.R;

public class LogoActivity extends Activity {
    private ImageView mainLogo;
    /**
     * Created during construction on the main thread, so its posts run on that thread's looper,
     * where view animations must start.
     */
    private final Handler apiLogoHandler = new Handler();

    private Runnable apiLogoFadeOutRunnable = new Runnable() {
        public void run() {
            LogoActivity.this.fadeOut();
        }
    };

    void fadeIn() {
        AlphaAnimation fade = new AlphaAnimation(0.0F, 1.0F);
        fade.setDuration(1000L);
        fade.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The hold starts only once the fade-in ends, making the whole splash about three
                // seconds.
                apiLogoHandler.postDelayed(apiLogoFadeOutRunnable, 1000L);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        mainLogo.startAnimation(fade);
    }

    void fadeOut() {
        AlphaAnimation fade = new AlphaAnimation(1.0F, 0.0F);
        fade.setDuration(1000L);
        fade.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE keeps the logo from reappearing at full alpha once the animation
                // ends.
                mainLogo.setVisibility(View.INVISIBLE);
                openMainActivity();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        mainLogo.startAnimation(fade);
    }

    void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the splash out of the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FEATURE_NO_TITLE must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logo_main);
        mainLogo = (ImageView) findViewById(R.id.main_logo);
        // Runs after mainLogo is assigned, since the animation starts on that view.
        fadeIn();
    }

    protected void onDestroy() {
        // A splash left during the hold does not fade out and open the main screen later.
        apiLogoHandler.removeCallbacks(apiLogoFadeOutRunnable);
        super.onDestroy();
    }
}
