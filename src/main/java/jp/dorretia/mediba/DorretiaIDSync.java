package jp.dorretia.mediba;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DorretiaIDSync {
	/**
	 * Sync DSP UDID with a publishUrl, if the DSP UDID is not requested before.
	 * Then, save the DSP UDID into the config file.
	 * 
	 * Send this DSP UDID to an registUrl to perform UDID synchronization.
	 */
	Parameters parameters = null;

	public DorretiaIDSync(Parameters parameters) {
		this.parameters = parameters;
	}

	private UidSyncThread syncThread = null;

	/**
	 * Each call starts a new thread; an earlier one is not stopped, so repeated calls can run
	 * syncs at the same time.
	 */
	public void syncDspUid() {
		this.syncThread = new UidSyncThread(this);
		this.syncThread.start();
	}

	/**
	 * Fields default to "" so that unset values yield empty strings.
	 */
	public static class Parameters {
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
		 * @param appKey
		 *            アプリキー
		 * @param userAgent
		 *            ユーザーエージェント
		 */
		public Parameters(Context ctx, String appKey, String userAgent) {
			this.context = ctx;

			this.appKey = appKey;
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

	static final class UidSyncThread extends Thread {
		private boolean finished = false;

		private ConfigFile configFile = null;
		private LinkedHashMap<String, String> configValues = null;

		private DorretiaIDSync sync;

		private int timeoutMillis = 1000;

		private String dspUidValue = "";

		UidSyncThread(DorretiaIDSync sync) {
			super();
			this.sync = sync;
		}

		private int fetchDspUid() {
			// Returns the HTTP status, or -1 if the request threw.
			int statusCode = -1;

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// Only the connect timeout is set; reading the response has no limit set here.
			HttpConnectionParams.setConnectionTimeout(httpParams,
					this.timeoutMillis);
			httpParams.setParameter("http.useragent", sync.parameters.userAgent);

			HttpGet httpGet = new HttpGet(sync.parameters.publishUrl);

			try {
				HttpResponse response = httpClient.execute(httpGet);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					String responseStr = EntityUtils.toString(response
							.getEntity());
					// An empty body is ignored, so dspUidValue stays empty and nothing is saved.
					if (responseStr != null && !responseStr.equals("")) {
						dspUidValue = responseStr;
						saveDspUid(responseStr);
					}
				}
			} catch (ClientProtocolException e) {
				statusCode = -1;
			} catch (IOException e) {
				statusCode = -1;
			} catch (Exception e) {
				statusCode = -1;
			}

			return statusCode;
		}

		private void saveDspUid(String dspUid) {
			// Writes only once run() has created configFile; before that the value is not persisted.
			if (configFile != null) {
				configValues = configFile.getValues();
				configValues.put("dspuid", dspUid);
				configFile.save(configValues);
			}
		}

		private int reportSspUid() {
			int retCode = -1;

			String registUrl = sync.parameters.registUrl;

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					this.timeoutMillis);
			httpParams.setParameter("http.useragent", sync.parameters.userAgent);

			// replace takes both strings literally, so a '$' or '\' in an id stays as it is.
			registUrl = registUrl
					.replace("${SSP_USER_ID}", sync.parameters.sspUid);
			registUrl = registUrl
					.replace("${DSP_USER_ID}", dspUidValue);
			HttpGet httpGet = new HttpGet(registUrl);

			try {
				HttpResponse response = httpClient.execute(httpGet);
				retCode = response.getStatusLine().getStatusCode();
			} catch (ClientProtocolException e) {
				// http protocol error
			} catch (IOException e) {
				// connection error
			} catch (Exception e) {
				// all the other cause
			}

			return retCode;
		}

		/**
		 * Order matters: setup before load, and load before the saved dspuid is read.
		 */
		@Override
		public final void run() {
			if (configFile == null)
				configFile = new ConfigFile(sync.parameters.context);
			configFile.setup(sync.parameters.appKey, sync.parameters.deviceModel);
			configFile.load();

			configValues = configFile.getValues();
			// load dsp uid from config file. If do not exist, then use "". 
			dspUidValue = configValues
					.containsKey("dspuid") ? configValues
					.get("dspuid") : "";

			// A caller-supplied id replaces the saved one and is written to the config file, but no
			// report is sent in this branch.
			if (sync.parameters.dspUid != null
					&& !sync.parameters.dspUid.equals("")) {
				if (!sync.parameters.dspUid.equals(dspUidValue)) {
					// if the provided dsp uid is different from loaded dsp uid from
					// config file, then use provided dsp uid.
					dspUidValue = sync.parameters.dspUid;
					saveDspUid(sync.parameters.dspUid);
				}
			} else { 
				// if the provided dsp uid is null/empty
				if (dspUidValue == null || dspUidValue.equals("")) {
					// if do not have dsp uid now
					// get dsp uid from server
					int statusCode = fetchDspUid(); 
					if (statusCode == 200)
						reportSspUid();
				} else {
					// already have a dsp uid
					// report them
					reportSspUid();
				}
			}
		}
	}
}
