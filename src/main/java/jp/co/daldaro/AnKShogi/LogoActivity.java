package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * Splash screen: the logo fades in over 1 s, stays 1 s, fades out over 1 s, then hands over to
 * MainActivity. About 3 s in all.
 */
public class LogoActivity extends Activity {
    private ImageView mainLogo;
    private final Handler apiLogoHandler = new Handler();

    private Runnable apiLogoFadeOutRunnable = new Runnable() {
        public void run() {
            LogoActivity.this.fadeOut();
        }
    };

    /**
     * The hold before fade-out is timed from the end of the fade-in, not its start.
     */
    void fadeIn() {
        AlphaAnimation alphaanimation = new AlphaAnimation(0.0F, 1.0F);
        alphaanimation.setDuration(1000L);
        alphaanimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                apiLogoHandler.postDelayed(apiLogoFadeOutRunnable, 1000L);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        mainLogo.startAnimation(alphaanimation);
    }

    void fadeOut() {
        AlphaAnimation alphaanimation = new AlphaAnimation(1.0F, 0.0F);
        alphaanimation.setDuration(1000L);
        alphaanimation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // 4 is View.INVISIBLE. It keeps the logo from reappearing at full alpha once the
                // animation ends.
                mainLogo.setVisibility(4);
                openMainActivity();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        mainLogo.startAnimation(alphaanimation);
    }

    void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the splash out of the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRequestedOrientation(1);
        getWindow().addFlags(1024);
        // 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, or Android
        // throws.
        requestWindowFeature(1);
        setContentView(R.layout.logo_main);
        mainLogo = (ImageView) findViewById(R.id.main_logo);
        fadeIn();
    }

    protected void onDestroy() {
        // A splash left during the hold does not fade out and open the main screen later.
        apiLogoHandler.removeCallbacks(apiLogoFadeOutRunnable);
        super.onDestroy();
    }
}
