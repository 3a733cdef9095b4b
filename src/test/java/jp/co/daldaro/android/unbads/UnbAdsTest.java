package jp.co.daldaro.android.unbads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.daldaro.AnKShogiLite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-house "more apps" popup as the app starts it: bundled settings, Multi screen, Close. */
@RunWith(RobolectricTestRunner.class)
public class UnbAdsTest {
    final List<Object> calls = new ArrayList<>();

    final UnbAds.DelegateCallback delegate = new UnbAds.DelegateCallback() {
        public void onDelegateType(Activity activity, UnbAds.DelegateType type) {
            calls.add(type);
        }

        public void onDelegateWhich(Activity activity, UnbAds.DelegateWhich which) {
            calls.add(which);
        }
    };

    @Test
    public void moreAppsOpensMultiPopupFromBundledSettingsAndCloseReachesDelegate() {
        Application app = RuntimeEnvironment.getApplication();
        UnbAds.setContext(app);
        UnbAds ads = UnbAds.getInstance();
        ads.loadSettings(app.getString(R.string.unb_ads_url));
        assertNotNull("bundled settings serve while no server answers", ads.json);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ads.showAd(-1, delegate, host);
        assertEquals(List.of(UnbAds.DelegateType.Multi), calls);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(UnbAdsMultiActivity.class.getName(), started.getComponent().getClassName());
        UnbAdsMultiActivity popup = Robolectric.buildActivity(UnbAdsMultiActivity.class, started).setup().get();
        View close = popup.findViewById(IdIds.btnClose);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.GONE, popup.findViewById(IdIds.btnNext).getVisibility());

        close.performClick();
        assertEquals(UnbAds.DelegateWhich.Close, calls.get(1));
        assertEquals(true, popup.isFinishing());
    }
}
