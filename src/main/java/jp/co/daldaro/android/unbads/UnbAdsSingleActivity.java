/*
 * Shows one promoted app as a square image button centred on screen, picked from the "single"
 * array of a shared JSON config. onCreate inflates the layout, binds slot 0 to btn01, hides it and
 * reads the config. The first gain of window focus runs loadAds, which builds, shuffles and trims
 * the list to one entry, preferring apps not installed. It then calls layoutHeader, which sizes
 * the square and has showAd load the cached icon, show the button and fade it in. A tap opens the
 * installed app or its store page, and when focus returns after a launch the tapped view goes to
 * onNext.
 */
package jp.co.daldaro.android.unbads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * Relies on members supplied by AdPopupActivity, such as isPortrait, isReady, getScreenSize,
 * createFadeAnimation, getLaunchIntent and onNext.
 */
public class UnbAdsSingleActivity extends AdPopupActivity {
    /**
     * slotArray has length 1, and count records how many slots received an ad in loadAds, which is
     * 0 or 1.
     */
    class SlotList {
        class AdSlot {
            class Margins {
                int left, top, width, height;
            }

            /**
             * Needs one entry per view returned by getViews, since saveMargins pairs the two
             * arrays by index; both have length 1 here.
             */
            Margins[] margins = new Margins[1];
            ImageButton button;
            AdInfo item;
            ImageButton image;

            AdSlot() {
                for (int i = 0; i < margins.length; ++i) {
                    margins[i] = new Margins();
                }
            }

            /**
             * button and image are the same view, so the bitmap set in showAd and the layout
             * params set on button reach one widget. v must be an ImageButton whose parent is a
             * RelativeLayout, or the casts here and in saveMargins throw ClassCastException.
             */
            void bind(View v) {
                button = (ImageButton)v;
                image = (ImageButton)v;

                saveMargins();
            }

            View[] getViews() {
                return (new View[]{
                        image
                });
            }

            /**
             * Records the margins and size the view had from its layout before showAd replaces its
             * layout params.
             */
            void saveMargins() {
                View[] views = getViews();
                for (int i = 0; i < views.length; ++i) {
                    View v = views[i];
                    Margins m = margins[i];
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    m.left = params.leftMargin;
                    m.top = params.topMargin;
                    m.width = params.width;
                    m.height = params.height;
                }
            }
        }

        int count;
        AdSlot[] slotArray = new AdSlot[1];

        SlotList() {
            for (int i = 0; i < slotArray.length; ++i) {
                slotArray[i] = new AdSlot();
            }
            count = 0;
        }
    }

    /* config */
    JSONObject config;

    /**
     * Set in onClick only after startActivity is called; when the window regains focus it is
     * passed to onNext.
     */
    View lastView;

    /* Layout */
    SlotList slots = new SlotList();

    /**
     * Square edge for portrait, e.g. 1080x1920 at density 3: ratio 1.78, edge = 1080 - 48 =
     * 1032 (under the 2100 cap), not shrunk as the ratio is above 1.5, so x = 24 and y = 444.
     */
    @Override
    void layoutHeader() {
        super.layoutHeader();

        Point size = getScreenSize();

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final float density = dm.density;
        // ratio is height over width, so 1080x1920 gives 1.78, and anything below 1.5 counts as
        // wider than standard.
        final float ratio = (float)size.y / (float)size.x;
        final float tall = 1.0f;
        log("size=(%s,%s) density=%s", size.x, size.y, density);

        final float kStandardRatio = 1.5f;
        // kMinMargin and kMaxSize are in dp and get multiplied by density, so at density 3 the 16
        // dp total margin becomes 48 px and the 700 dp cap becomes 2100 px.
        final float kMinMargin = 16;
        final float kMaxSize = 700;

        float squareEdge, x, y;

        if (isPortrait) {
            squareEdge = ((float)size.x - kMinMargin * density) / tall;
            if (squareEdge > kMaxSize * density) {
                squareEdge = kMaxSize * density;
            }

            // shrink on screens wider than the standard aspect ratio
            if (ratio < kStandardRatio) {
                // Example: 1080x1440 at density 2 gives ratio 1.33 and edge 1048, scaled by
                // 1.33/1.5 to about 932, so x = 74 and y = 254.
                squareEdge *= ratio / kStandardRatio;
            }

            x = ((float)size.x - squareEdge) / 2.f;
            y = ((float)size.y - squareEdge) / 2.f;

            log("center=(%s,%s,%s,%s)", x, y, squareEdge, squareEdge);
            showAd(0, new RectF(x, y, squareEdge, squareEdge));

        } else {
            // Landscape uses only 70% of the height so the square leaves room above and below.
            squareEdge = ((float)size.y - kMinMargin * density) / tall * 0.7f;
            if (squareEdge > kMaxSize * density) {
                squareEdge = kMaxSize * density;
            }

            x = ((float)size.x - squareEdge) / 2.f;
            y = ((float)size.y - squareEdge) / 2.f;
            // Example: 1920x1080 at density 3 gives edge (1080 - 48) * 0.7 = 722.4, x = 598.8 and
            // y = 178.8. The 1.1 factor then raises y to 196.7, moving the square below centre.
            float inBetween = 1.1f;
            y *= inBetween;

            log("center=(%s,%s,%s,%s)", x, y, squareEdge, squareEdge);
            showAd(0, new RectF(x, y, squareEdge, squareEdge));
        }
    }

    // rc holds left/top margins and width (right) / height (bottom)
    void showAd(int i, RectF rc) {
        // Needs slot.item filled by loadAds first. The icon path is the last path segment of the
        // entry's "icon" value, resolved through AdCacheLoader.masterPath.
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null
        // then clears the image.
        final SlotList.AdSlot slot = slots.slotArray[i];
        final String file = AdCacheLoader.masterPath(AdCacheLoader.lastPathSegment(slot.item.config.optString("icon")));
        Bitmap img = BitmapFactory.decodeFile(file);
        slot.image.setImageBitmap(img);
        // onClick reads this tag back as an int position into the "single" array.
        slot.image.setTag(slot.item.index);

        // The int casts drop fractions, so the landscape example becomes a 722 px square at
        // margins (598, 196).
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rc.right, (int) rc.bottom);
        params.setMargins((int) rc.left, (int) rc.top, 0, 0);
        slot.button.setLayoutParams(params);
        slot.button.setVisibility(View.VISIBLE);
    }

    void fadeIn(int i) {
        SlotList.AdSlot slot = slots.slotArray[i];
        Animation a = createFadeAnimation(0.5f, 0.f, 1.f, null);
        // Delays the fade by 333 ms.
        a.setStartOffset(333);

        slot.button.setAnimation(a);
    }

    void fadeInVisible() {
        // Only slot 0 is checked, matching the single-entry slotArray; its button stays GONE from
        // onCreate unless showAd made it visible.
        for (int i = 0; i < 1; ++i) {
            if (slots.slotArray[i].button.getVisibility() == View.VISIBLE) {
                fadeIn(i);
            }
        }
    }

    void loadAds() {
        Vector<AdInfo> vector = new Vector<>();

        // Each entry of the config's "single" array becomes one AdInfo, with installed status
        // checked against its "scheme" value.
        JSONArray ary = AdCacheLoader.getArray(config, "single");
        for (int i = 0; i < ary.length(); ++i) {
            JSONObject json = ary.optJSONObject(i);
            boolean isInstalled = AdCacheLoader.isPackageInstalled(json.optString("scheme"));
            vector.add(new AdInfo(i, json, isInstalled));
        }

        // Shuffling first makes the entry that survives the trimming below a random pick.
        Collections.shuffle(vector);

        // if we have more than one ads then
        // remove installed ads from the list (keep at least one).
        if (vector.size() > 1) {
            // The size check in the loop condition stops removal once one ad is left, so installed
            // ads are dropped only while others remain. Example: [A installed, B, C installed]
            // ends as [B], and [A installed, C installed] drops A and keeps C.
            for (Iterator<AdInfo> it = vector.iterator(); it.hasNext() && vector.size() > 1;) {
                AdInfo ad = it.next();
                if (ad.installed) {
                    it.remove();
                }
            }

            // only one element except a installed ad.
            final int left = 1;
            // Then cuts to the first element, e.g. [B, D] with neither installed keeps B. This
            // keeps count within slotArray's length of 1.
            while (vector.size() > left) {
                vector.remove(vector.size() - 1);
            }
        }

        // ads loaded.
        // layout slots
        slots.count = vector.size();
        for (int i = 0; i < slots.count; ++i) {
            slots.slotArray[i].item = vector.get(i);
        }

        // Called only now, because the override's showAd reads the slot.item assigned just above.
        layoutHeader();
    }

    public void onClick(View v) {
        // The tag set in showAd; the bounds check re-reads the array, so a position outside it
        // yields no intent.
        int position = (int) v.getTag();

        Intent intent = null;
        JSONArray ary = AdCacheLoader.getArray(config, "single");
        if (position >= 0 && position < ary.length()) {
            JSONObject json = ary.optJSONObject(position);
            String url = json.optString("scheme");
            // Installed apps are opened through getLaunchIntent with the scheme; otherwise the
            // "store" URL is opened with ACTION_VIEW.
            if (!AdCacheLoader.isPackageInstalled(url)) {
                url = json.optString("store");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                intent = getLaunchIntent(url);
            }

            log("url=%s intent=%s", url, intent);
        }

        // With no intent nothing starts, and lastView keeps its earlier value.
        if (intent != null) {
            startActivity(intent);
            lastView = v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the parent's onCreate already began finishing the activity, the binding and layout
        // below are skipped.
        if (isFinishing()) {
            log("[WARNING] isFinishing");
            return;
        }

        setContentView(R.layout.unbads_activity_single);
        updateButtons();
        // Binding must come before the loop below, which hides the slot buttons through
        // slot.button.
        slots.slotArray[0].bind(findViewById(IdIds.btn01));

        for (int i = 0; i < slots.slotArray.length; ++i) {
            slots.slotArray[i].button.setVisibility(View.GONE);
        }

        config = UnbAds.getInstance().json;
        // Calls the parent's layoutHeader directly rather than the override, since no ad is loaded
        // yet and the override's showAd reads slot.item.
        super.layoutHeader();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        log("hasFocus=%s", hasFocus);
        if (hasFocus) {
            // isReady makes loading, layout and fade-in run on the first focus gain only, so
            // coming back from a launched app does not reshuffle the ad.
            if (!isReady) {
                isReady = true;
                loadAds();
                fadeInVisible();
            }

            // When focus returns after onClick started an activity, the tapped view is passed to
            // onNext.
            if (lastView != null) {
                onNext(lastView);
            }
        }
    }
}
