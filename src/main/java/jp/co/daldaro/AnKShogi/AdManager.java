/*
 * Places an AdMob banner in a caller's layout and keeps one AdMob interstitial loaded and ready to
 * show. The banner is filled from an Amazon APS bid or, if the bid fails, from a plain AdMob
 * request. showBanner must run before loadBanner, because loadBanner returns at once while the
 * banner view is null. The bannerRequest field marks a running APS request: loadBanner starts one
 * only when it is null, and releaseBanner stops it and clears it so a later loadBanner can start
 * again. APS registration happens once per process, behind a static flag.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.google.ads.mediation.nend.NendAdapter;
import com.google.ads.mediation.nend.NendExtrasBundleBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
	/**
	 * Static, so every AdManager shares it. It is set before the registration calls, so a second
	 * showBanner never repeats them.
	 */
	private static boolean sdkInit = false;			// =true アドSDKを初期化済

	/**
	 * Non-null while an APS request started by loadBanner has not been released; this is what
	 * blocks a second request at the same time.
	 */
	private DTBAdRequest bannerRequest = null;		// アドリクエスト
	private AdView bannerView = null;				// アド描画用view

	/****************************************************************************************
	 * アド描画に必要な高さを取得
	 */
	public static int getBannerHeightPx(Activity a) {
		DisplayMetrics metrics = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts the banner's height in dp, plus a 4 dp margin, to pixels. With AdSize.BANNER's
		// 50 dp and density 2.0 that is 2.0 × 54 = 108. With density 2.625 it is 141.75, which the
		// int cast cuts to 141.
		return (int) (metrics.density * (AdSize.BANNER.getHeight() + 4));
	}

	/****************************************************************************************
	 * エラーコードを名称にして返す
	 */
	public static String errorCodeName(int errorCode) {
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			return "ERROR_CODE_INTERNAL_ERROR";
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			return "ERROR_CODE_INVALID_REQUEST";
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			return "ERROR_CODE_NETWORK_ERROR";
		case AdRequest.ERROR_CODE_NO_FILL:
			return "ERROR_CODE_NO_FILL";
		}
		// Codes not matched above fall through to an empty name, so the log line shows empty
		// parentheses.
		return "";
	}

	/****************************************************************************************
	 * SDKを初期化
	 */
	private static void initSdk(Context c) {
		if (!sdkInit) {
			sdkInit = true;

			// SDK を有効化する.引数としてAmazon A9Appkey を渡す.
			AdRegistration.getInstance("YOUR_APS_APP_KEY", c);
			// 使用可能な MRAID バージョンを宣言する。
			AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
			// MRAID ポリシーを宣言する。
			AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

			// DebugLogを使う場合(true:出力する、false:出力しない)
			AdRegistration.enableLogging(false);
			// モック (テスト アド) を使用する場合(true:モック、false:モックではない)
			AdRegistration.enableTesting(false);
		}
	}

	/****************************************************************************************
	 * バナー広告をロード
	 */
	public void loadBanner() {
		// Viewが未生成の場合処理をしない
		if (bannerView == null)
			return;

		// すでにリクエストがある場合
		if (bannerRequest != null)
			return;		// 処理をしない

		// DTBAdRequest 生成。
		bannerRequest = new DTBAdRequest();
		// サイズ、アドスロット ID を指定する。
		bannerRequest.setSizes(new DTBAdSize(320, 50, "YOUR_APS_SLOT_ID"));
		// 自動更新の時間更新を指定
		bannerRequest.setAutoRefresh(45);

		// 広告リクエスト
		bannerRequest.loadAd(new DTBAdCallback() {
			// On a failed bid the banner is still filled, through an ordinary AdMob request with
			// no APS extras. The callback reads bannerView when it fires, not when the request
			// started.
			@Override
			public void onFailure(AdError adError) {
				// 読み込みに失敗した時
				AppUtils.logError("onFailure: " + adError.getMessage());

				// サービスからの広告ビットマップを取得する際のコールオプション。
				AdRequest adRequestGoogle = new AdRequest.Builder().build();
				bannerView.loadAd(adRequestGoogle);
			}

			@Override
			public void onSuccess(DTBAdResponse dtbAdResponse) {
				// 成功時に広告サイズレンダリングパラメーターを持つための Bundle オブジェクト。
				// サービスからの広告ビットマップを取得する際のコールオプション。
				AppUtils.logInfo("onSuccess: " + dtbAdResponse.toString());
				// The rendering bundle carries the winning bid. Passing it to
				// APSAdMobCustomBannerEvent as custom event extras lets AdMob mediation render the
				// APS ad inside the same banner view.
				Bundle bundle = dtbAdResponse.getRenderingBundle();
				// アドオプションをロードして広告ビットマップを取得する
				AdRequest adRequest = new AdRequest.Builder()
						.addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, bundle)
						.build();
				bannerView.loadAd(adRequest);
			}
		});
	}

	/****************************************************************************************
	 * アド広告を表示
	 */
	public void showBanner(Context c, LinearLayout layout) {

		// SDKの初期化
		initSdk(c.getApplicationContext());

		// AdMobアカウント
		bannerView = new AdView(c);
		bannerView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");	// AnKShogi Version Banner広告ユニットID
		bannerView.setAdSize(AdSize.BANNER);								// バナーサイズを指定
		// The listener only logs each event, with a readable error name, and defers to the base
		// class, so it changes no ad behaviour.
		bannerView.setAdListener(new AdListener() {
				public void onAdClicked() {
					AppUtils.logInfo(toString() + "::onAdClicked");
					super.onAdClicked();
				}

				public void onAdClosed() {
					AppUtils.logInfo(toString() + "::onAdClosed");
					super.onAdClosed();
				}

				public void onAdFailedToLoad(int errorCode) {
					AppUtils.logInfo(toString() + "::onAdFailedToLoad (" + errorCodeName(errorCode) + ")");
					super.onAdFailedToLoad(errorCode);
				}

				public void onAdLeftApplication() {
					AppUtils.logInfo(toString() + "::onAdLeftApplication");
					super.onAdLeftApplication();
				}

				public void onAdLoaded() {
					AppUtils.logInfo(toString() + "::onAdLoaded");
					super.onAdLoaded();
				}

				public void onAdOpened() {
					AppUtils.logInfo(toString() + "::onAdOpened");
					super.onAdOpened();
				}
			});
		// Each call creates and adds a new AdView, and the field then points at the newest one;
		// loadBanner always loads into that newest view.
		layout.addView(bannerView);
	}




	/****************************************************************************************
	 * バナー広告を削除
	 */
	public void releaseBanner() {
		// すでにリクエストがある場合
		if (bannerRequest != null) {
			// Stopping ends the APS request, and nulling the field lets loadBanner run again. The
			// AdView itself stays in its layout.
			bannerRequest.stop();
			bannerRequest = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// インタースティシャル広告
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	public static class InterstitialAdManager {
		/**
		 * Null until setupInterstitial runs, so showInterstitial must not be called before it.
		 */
		private InterstitialAd interstitialAd = null;

		/**
		 * 広告をロードする
		 */
		private void loadInterstitial() {
			// 動画インタースティシャルを指定して広告リクエストを生成
			Bundle bundle = new NendExtrasBundleBuilder()
					.setInterstitialType(NendAdapter.InterstitialType.TYPE_VIDEO)
					.build();
			// The extras are keyed to NendAdapter, so only that mediation adapter receives the
			// video-interstitial setting.
			AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(NendAdapter.class, bundle).build();
			// 広告のリクエスト
			interstitialAd.loadAd(adRequest);
		}

		/****************************************************************************************
		 * インタースティシャル広告を設定する
		 */
		public void setupInterstitial(Context c) {
			interstitialAd = new InterstitialAd(c);
			interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");	// インタースティシャル広告ユニットID
			// リスナーの設定
			interstitialAd.setAdListener(new AdListener() {
					public void onAdClosed() {
						// インタースティシャル広告を閉じる際にコール
						AppUtils.logInfo(toString() + "::onAdClosed");
						// Reloading right after the ad closes, without calling super, keeps a
						// fresh ad ready so the next showInterstitial can succeed.
						loadInterstitial();
					}

					public void onAdFailedToLoad(int errorCode) {
						// 広告読み込み失敗時にコール
						AppUtils.logInfo(toString() + "::onAdFailedToLoad (" + errorCodeName(errorCode) + ")");
						super.onAdFailedToLoad(errorCode);
					}

					public void onAdLeftApplication() {
						// ユーザーがアプリを離れる際にコール
						AppUtils.logInfo(toString() + "::onAdLeftApplication");
						super.onAdLeftApplication();
					}

					public void onAdLoaded() {
						// 広告の読み込みが完了した際にコール
						AppUtils.logInfo(toString() + "::onAdLoaded");
						super.onAdLoaded();
					}

					public void onAdOpened() {
						// インタースティシャル広告が開かれる際にコール
						AppUtils.logInfo(toString() + "::onAdOpened");
						super.onAdOpened();
					}
				});
			// The first load starts here. An ad is ready only after the asynchronous onAdLoaded
			// fires.
			loadInterstitial();
		}

		/**
		 * インタースティシャル広告を表示する
		 * @return true：広告表示(読み込み済)	false:広告非表示(読み込み未)
		 */
		public boolean showInterstitial() {
			// Returns false at once when no ad has finished loading, and the caller continues
			// without an ad.
			if (interstitialAd.isLoaded()) {
				AppUtils.logInfo(toString() + "::showInterstitial: Loaded");
				interstitialAd.show();
				return true;
			}
			return false;
		}

	}
}
