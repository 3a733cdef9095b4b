package jp.dorretia.mediba;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields default to "" so that unset values yield empty strings.
 */
public class DorretiaIDSync$Parameters {
	Context context = null;

	String appKey = "";
	String userAgent = "";

	String publishUrl = "";
	String registUrl = "";

	/**
	 * Empty means none was given, and the thread then uses the saved or fetched value.
	 */
	String dspUid = "";
	String sspUid = "";
	
	String deviceModel = "";

	/**
	 * 
	 * @param ctx
	 *            アプリケーションコンテキスト（もしくはActivity）
	 * @param sdkubuid
	 *            アプリキー
	 * @param userAgent
	 *            ユーザーエージェント
	 */
	public DorretiaIDSync$Parameters(Context ctx, String sdkubuid, String userAgent) {
		this.context = ctx;

		this.appKey = sdkubuid;
		this.userAgent = userAgent;

		// Takes the text between the last semicolon and "Build", e.g. "Linux; U; Android 4.0;
		// SC-02C Build/IML74K" gives "SC-02C".
		Pattern pattern = Pattern.compile(".*;(.*?)Build");
		Matcher matcher = pattern.matcher(userAgent);
		if (matcher.find()) {
			this.deviceModel = matcher.group(1).trim();
		}
	}

	public void setDspUid(String dspUid) {
		this.dspUid = dspUid;
	}

	public void setPublishUrl(String publishUrl) {
		this.publishUrl = publishUrl;
	}

	public void setRegistUrl(String registUrl) {
		this.registUrl = registUrl;
	}

	public void setSspUid(String sspUid) {
		this.sspUid = sspUid;
	}
}
