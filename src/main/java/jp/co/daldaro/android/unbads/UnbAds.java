/*
 * Decides on each showAd call whether to open a multi-app list, a single-app screen, plain ads or
 * nothing, by drawing random percentages against the inherited settings JSON, then reports the
 * outcome to the caller's callback. One shared instance comes from getInstance, and setContext
 * stores the context in the inherited static field. loadSettings starts a download of the
 * settings, reloading the same URL at most once a day and deleting the cached master file when the
 * URL changes. After any shown result, the settings' "skip" value makes that many following showAd
 * calls choose nothing.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class UnbAds extends AdCacheLoader {
    public enum DelegateType {
        None(0),
        Multi(1),
        Single(2),
        Ads(3),
        All(4),
        Max(5);

        int id;

        DelegateType(int id) {
            this.id = id;
        }

        /**
         * Returns None for an unknown id, so a bad "type" in the settings shows no app list and
         * showAd falls back to plain ads where the setting allows them.
         */
        public static DelegateType fromInt(int i) {
            for (DelegateType type : DelegateType.values()) {
                if (type.toInt() == i) {
                    return type;
                }
            }
            return None;
        }

        public int toInt() {
            return id;
        }
    }

    public enum DelegateWhich {
        None(0),
        Close(1),
        Next(2),
        Max(3);

        int id;

        DelegateWhich(int id) {
            this.id = id;
        }

        public static DelegateWhich fromInt(int i) {
            for (DelegateWhich which : DelegateWhich.values()) {
                if (which.toInt() == i) {
                    return which;
                }
            }
            // Unlike DelegateType.fromInt, an unknown id yields null here, so a caller must handle
            // a null result.
            return null;
        }

        public int toInt() {
            return id;
        }
    }

    public interface DelegateCallback {
        void onDelegateType(Activity activity, DelegateType delegateType);

        void onDelegateWhich(Activity activity, DelegateWhich delegateWhich);
    }

    public boolean enabled = true;
    public int lastSettingId;
    /** True for "more apps" (Close button), false for a popup picked by the settings (Next). */
    public boolean isMoreApps;

    public static void setContext(Context context) {
        AdCacheLoader.app_context = context;
    }

    /** The name of the method that called the logging method calling this. */
    static String getCallerName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    public static UnbAds getInstance() {
        if (unbAds == null) {
            unbAds = new UnbAds();
            log("_unbAds=%s", unbAds);
        }
        return unbAds;
    }

    public void showAd(int settingId, DelegateCallback delegate, Activity activity) {
        log("settingID=%d", settingId);
        DelegateType typeResult = DelegateType.None;
        if (prepareAssets()) {
            // The id must index the "settings" array; negative ids take the more-apps branch
            // below, and ids past the end only log an error and leave the result None.
            if (settingId >= 0 && settingId < json.optJSONArray("settings").length()) {
                // While the counter is positive each call only decrements it and shows nothing, so
                // after a result with skip=2 the next two calls report Next.
                if (skipCount > 0) {
                    log("skipCount=%d", skipCount);
                    skipCount--;
                } else {
                    JSONObject setting = json.optJSONArray("settings").optJSONObject(settingId);
                    int unb = setting.optInt("unb");
                    int ads = setting.optInt("ads");
                    // rand runs 0 to 99 and unb and ads act as percentages: with unb=30 and
                    // ads=50, rand 0–29 takes the app-list branch, 30–79 plain ads and 80–99
                    // nothing.
                    int rand = new Random().nextInt(100);
                    if (rand < unb) {
                        typeResult = DelegateType.fromInt(setting.optInt("type"));
                        // typesel overrides "type": with multi=40 and single=30, typeRand 0–39
                        // gives Multi, 40–69 Single, and 70–99 keeps the "type" value.
                        JSONObject typesel = setting.optJSONObject("typesel");
                        if (typesel != null) {
                            int multi = typesel.optInt("multi");
                            int single = typesel.optInt("single");
                            int typeRand = new Random().nextInt(100);
                            if (typeRand < multi) {
                                typeResult = DelegateType.Multi;
                            } else if (typeRand < multi + single) {
                                typeResult = DelegateType.Single;
                            }
                        }
                        // A list whose apps the install check reports as all installed is dropped
                        // to None, and other types pass through unchanged.
                        switch (typeResult) {
                            case Multi:
                                if (allMultiInstalled()) {
                                    log("isMultiCompleted");
                                    typeResult = DelegateType.None;
                                }
                                break;
                            case Single:
                                if (allSingleInstalled()) {
                                    log("isSingleCompleted");
                                    typeResult = DelegateType.None;
                                }
                                break;
                        }
                        // The fallback to plain ads applies only when the setting gives ads a
                        // nonzero share; otherwise the result stays None.
                        if (typeResult == DelegateType.None && ads > 0) {
                            typeResult = DelegateType.Ads;
                        }
                    } else if (rand < unb + ads) {
                        typeResult = DelegateType.Ads;
                    }
                    if (typeResult != DelegateType.None) {
                        // The skip count restarts after any shown result, plain ads included, but
                        // not after None.
                        skipCount = json.optInt("skip");
                    }
                    isMoreApps = false;
                    log("type=%s num=%d unb=%d ads=%d", typeResult, rand, unb, ads);
                }
            } else if (settingId < 0) {
                // A negative id always opens the multi list as "more apps", with no random draw
                // and no change to the skip count.
                typeResult = DelegateType.Multi;
                isMoreApps = true;
                log("type=%s isMoreApp=%s", typeResult, true);
            } else {
                log("[ERROR] settingID=%d json.settings.count=%d", settingId, json.optJSONArray("settings").length());
            }
        } else {
            log("[ERROR] prepare");
        }
        // Recorded even when the call errored or was skipped.
        lastSettingId = settingId;
        Activity startedActivity = null;
        // Only Multi and Single start an activity; for Ads and None the callback receives a null
        // activity.
        switch (typeResult) {
            case Multi:
                startedActivity = startMultiActivity(delegate, activity);
                break;
            case Single:
                startedActivity = startSingleActivity(delegate, activity);
                break;
        }
        // None is reported as Next, and every other type goes to onDelegateType.
        switch (typeResult) {
            case None:
                delegate.onDelegateWhich(startedActivity, DelegateWhich.Next);
                break;
            default:
                delegate.onDelegateType(startedActivity, typeResult);
                break;
        }
    }

    public void loadSettings(String url) {
        // A load still running makes later calls return at once, whatever their URL.
        if (isInProgress()) {
            return;
        }
        // A new URL clears the cached master.json and is remembered, then always downloads; the
        // same URL downloads again only once 86400 seconds have passed since lastModified.
        if (!url.equals(getLastLoadedUrl())) {
            log("loadLastLoadedUrl=%s", getLastLoadedUrl());
            deleteFile(masterPath("master.json"));
            saveLastLoadedUrl(url);
        } else if (System.currentTimeMillis() / 1000.0 < lastModified / 1000.0 + 86400.0) {
            // Same URL was loaded less than a day ago
            log("m_lastLoadedTime=%s", new Date(lastModified));
            return;
        }
        // Stamped before the download starts, so the one-day wait counts from this attempt even if
        // the download later fails.
        lastModified = System.currentTimeMillis();
        jsonName = lastPathSegment(url);
        language = languageFromPath(url);
        prepareAssets();
        loadState.state = 1;
        new IconDownloadTask().execute(url);
    }
}
