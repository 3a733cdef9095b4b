/*
 * Application object that holds app-wide state for the activities: an auth result code, a
 * subscription flag read from default shared preferences, and the activity that last asked for an
 * ad. It sets up UnbAds in onCreate and receives its delegate callbacks. After an interstitial ad
 * it uses the stored activity to refresh that screen. Activities reach it through
 * getApp(activity).
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import jp.co.daldaro.AnKShogi.Game.GameActivity;
import jp.co.daldaro.AnKShogiLite.R;
import jp.co.daldaro.android.unbads.UnbAds;

public class APPDATA extends MultiDexApplication implements UnbAds.DelegateCallback
{
    /**
     * Auth code: 0 means unset or reset, 1 means success and 2 means failure, as written by
     * resetAuthResult and setAuthResult.
     */
    private int m_authResult;
    /**
     * Written only by showAd; onDelegateType reads it to decide which screen to refresh.
     */
    private Activity m_currentActivity;
    /** Whether the stored subscription expiry was still in the future at the last update(). */
    private boolean m_subscribed = false;

    private Handler mHandler = new Handler();

    public APPDATA()
    {
        m_authResult = 0;
        m_currentActivity = null;
    }

    /**
     * The cast throws ClassCastException unless the activity's application object is an APPDATA.
     */
    public static APPDATA getApp(Activity activity)
    {
        return (APPDATA)activity.getApplication();
    }

    public void resetAuthResult()
    {
        m_authResult = 0;
        AppUtils.logDebug("m_authResult = " + m_authResult);
    }

    public void showAd(int kind, Activity activity)
    {
        // Stored before the ad is shown, because the Ads callback refreshes based on this field
        // and not on its own activity argument.
        m_currentActivity = activity;
        UnbAds.getInstance().showAd(kind, this, activity);
    }

    @Override // DelegateCallback
    public void onDelegateType(Activity activity, UnbAds.DelegateType type)
    {
        switch (type)
        {

            case All:
                // All: opens the app URL from resources with an ACTION_VIEW intent, started from
                // the callback's activity.
                String url = getString(R.string.unb_app_url);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                break;
            case Ads:
                AppUtils.logInfo("インタースティシャル広告 (" + UnbAds.getInstance().lastSettingId + ")");
                // Refreshes whichever of the three known screens asked for the ad; any other
                // activity type is left alone.
                if (m_currentActivity instanceof MainActivity)
                {
                    ((MainActivity)m_currentActivity).refreshGameView();
                }
                else if (m_currentActivity instanceof NewGameActivity)
                {
                    ((NewGameActivity)m_currentActivity).refreshDialog();
                }
                else if (m_currentActivity instanceof GameActivity)
                {
                    ((GameActivity)m_currentActivity).refreshGameView();
                }
                break;
            default:
                break;
        }
    }

    @Override // DelegateCallback
    public void onDelegateWhich(Activity activity, UnbAds.DelegateWhich which)
    {
        switch (which)
        {
            // Next and Close are only logged, each tagged with the last setting id.
            case Next:
                AppUtils.logInfo("次へ (" + UnbAds.getInstance().lastSettingId + ")");
                break;
            case Close:
                AppUtils.logInfo("閉じる (" + UnbAds.getInstance().lastSettingId + ")");
                break;
            default:
                break;
        }
    }

    public void setAuthResult(boolean result)
    {
        // true maps to 1 and false to 2, which leaves 0 free to mean "no result".
        m_authResult = (result ? 1 : 2);
        AppUtils.logDebug("m_authResult = " + m_authResult);
    }

    public int getAuthResult()
    {
        return m_authResult;
    }

    /** Re-reads the subscription expiry (seconds) that BillingActivity.saveExpiry stores. */
    public void update()
    {
        // A missing key reads as 0, which is never in the future, so no stored expiry means not
        // subscribed.
        long expires = PreferenceManager.getDefaultSharedPreferences(this).getLong("expires_date", 0L);
        // Milliseconds are divided by 1000 so both sides are in seconds. The check is strict: an
        // expiry of 500 at a current time of 400 gives true, and an expiry equal to now counts as
        // lapsed.
        m_subscribed = (expires > System.currentTimeMillis() / 1000L);
        AppUtils.logDebug("expires_date = " + expires + " subscribed = " + m_subscribed);
    }

    /**
     * getOnlineMode and getEdition both return 1 only while subscribed, as of the last update()
     * call; the flag does not change until update() runs again.
     */
    public int getOnlineMode()
    {
        return (m_subscribed ? 1 : 0);
    }

    public int getEdition()
    {
        return (m_subscribed ? 1 : 0);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AppUtils.logDebug("APPDATA onCreate()");
        // Application.onCreate runs before any activity is created, so this setup happens before
        // any showAd call.
        UnbAds.setContext(getApplicationContext());
        UnbAds.getInstance().loadSettings(getString(R.string.unb_ads_url));
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        AppUtils.logDebug("APPDATA onTerminate()");
    }
}
