/*
 * Keeps the ad configuration JSON and its icon files on local storage and refreshes them.
 * prepareAssets picks the active config in order: a freshly downloaded copy in the cache
 * directory, which it moves with its icons into the master directory; then the saved master; then
 * the copy bundled in the package assets, which also replaces a master whose version is lower.
 * advanceLoading drives a small state machine held in loadState. It checks a downloaded config's
 * version against the master, then fetches missing "multi" and "single" icons one at a time with
 * IconDownloadTask, and each finished task calls back into it. On success onLoadFinished renames
 * the downloaded config to the cached master.json, which the next prepareAssets promotes. The
 * static path and file helpers all depend on app_context being set first.
 */
package jp.co.daldaro.android.unbads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdCacheLoader
{
	static UnbAds unbAds;
	static Context app_context;	// アプリケーションコンテキスト (getApplicationContext())
	/**
	 * Language directory name that findBundledFile tries when the unlocalized bundled file is
	 * absent; null or empty skips that fallback.
	 */
	static String language;

	// フィールド;
	JSONObject  json;
	/**
	 * Config being applied during a load; set in state 1 of advanceLoading and dropped by
	 * onLoadFinished.
	 */
	JSONObject  downloadedJson;
	boolean     isCheckUpdated;
	/**
	 * File name of the config, looked up under the bundled json directory and as the downloaded
	 * file in the cache directory.
	 */
	String      jsonName;
	long        lastModified;
	/**
	 * Value of the config's "skip" key, set by readConfig; 0 when the key is absent.
	 */
	int         skipCount;

	/**
	 * Delegate passed from the start*Activity methods to whoever calls takeDelegate next.
	 */
	UnbAds.DelegateCallback  pendingDelegate;

	//--------------------------------------------------------------------------------
	// ロード状態
	//--------------------------------------------------------------------------------
	class LoadState
	{
		/**
		 * 0 idle, 1 downloaded config to check, 2 fetching multi icons, 3 fetching single icons;
		 * advanceLoading moves between them.
		 */
		int state;
		/**
		 * Index of the next array entry to examine in the current state; totalCount is that
		 * array's length.
		 */
		int nextIndex;
		int totalCount;
		
		LoadState()
		{
			state      = 0;
			nextIndex  = 0;
			totalCount = 0;
		}
	};
	LoadState loadState = new LoadState();


	//--------------------------------------------------------------------------------
	// インストールされているかのチェック
	//--------------------------------------------------------------------------------
	static boolean isPackageInstalled(String pkg)
	{
		boolean installed = false;
		PackageManager pm = app_context.getPackageManager();
		try
		{
			// Throws NameNotFoundException when the package is absent, which leaves installed
			// false.
			pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{		
		}
		return(installed);
	}

    // ログ出力 (無効)
    static void log(String format, Object ... args)
    {
    }

    // 例外出力 (無効)
    static void logException(Exception e)
    {
    }

	//--------------------------------------------------------------------------------
	// 利用可否レポート
	//--------------------------------------------------------------------------------
	static void reportAvailability(boolean available)
	{
	}

	//--------------------------------------------------------------------------------
	// ファイル書き込み
	//--------------------------------------------------------------------------------
	static boolean writeFile(String filename, byte[] data)
	{
		boolean result = false;

		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(filename);
			fos.write(data);
			result = true;
		}
		catch (Exception e)
		{
			logException(e);
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (Exception e)
			{
				logException(e);
			}
		}
		return(result);
	}

	//--------------------------------------------------------------------------------
	// ファイル読み込み
	//--------------------------------------------------------------------------------
	static byte[] readFile(String filename)
	{
		byte[] buffer = null;
		InputStream is = null;
		try
		{
			// Paths containing "/assets/" are read through the app's AssetManager using the part
			// after the first occurrence, e.g. "<code path>/assets/unb-ads/json/a.json" opens
			// "unb-ads/json/a.json"; other paths are opened as plain files.
			int pos = filename.indexOf("/assets/");
			if (pos >= 0)
			{
				String name = filename.substring(pos + "/assets/".length());
		    	is = app_context.getAssets().open(name);	// assets用のファイル操作
			}
			else
			{
				is = new FileInputStream(filename);
			}

			buffer = new byte[is.available()];
			is.read(buffer);

		}
		catch (Exception e)
		{
			logException(e);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
				logException(e);
			}
		}

        // Null when the file could not be opened.
        return(buffer);
	}

	//--------------------------------------------------------------------------------
	// JSONファイル読み込み
	//--------------------------------------------------------------------------------
	static JSONObject readJson(String filename)
	{
		JSONObject jo = null;
		// Returns null for a missing file or one that does not parse as a JSON object.
		if (fileExists(filename))
		{
			try
			{
				jo = new JSONObject(new String(readFile(filename)));
			}
			catch (Exception e)
			{
				logException(e);
			}
		}
		return(jo);
	}

	//--------------------------------------------------------------------------------
	// ファイル存在チェック
	//--------------------------------------------------------------------------------
	static boolean fileExists(String filename)
	{
		boolean result = false;
     
		// Same "/assets/" split as readFile; for assets, existence is tested by opening the stream
		// and closing it again.
		int pos = filename.indexOf("/assets/");
		if (pos < 0)
		{
			File file = new File(filename);
			result = file.exists();
		}
		else
		{
			InputStream is = null;
			String name = filename.substring(pos + "/assets/".length());
		    try
		    {
		        is = app_context.getAssets().open(name);	// assets用のファイル操作
		        if (is != null)
		        {
		       		result = true;
		        }
			}
			catch (Exception e)
			{
			}
			finally
			{
				try
				{
					if (is != null)
						is.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	    return(result);
	}

	//--------------------------------------------------------------------------------
	// パスから言語ディレクトリ名を取得 ("android" の場合は null)
	//--------------------------------------------------------------------------------
	static String languageFromPath(String name)
	{
		File file = new File(name);
		// Example: ".../json/ja/a.json" gives "ja", while ".../android/a.json" gives null.
		String  dirName  = file.getParentFile().getName();
		if (dirName.equals("android"))
		{
			dirName = null;
		}
		log("lang='%s'", dirName);
		return(dirName);
	}

	//--------------------------------------------------------------------------------
	// パス->ファイル名
	//--------------------------------------------------------------------------------
	static String lastPathSegment(String name)
	{
		File file = new File(name);
		return(file.getName());
	}

	//--------------------------------------------------------------------------------
	// ダウンロードされた URL のキャッシュパス
	//--------------------------------------------------------------------------------
	static String cachePath(String path)
	{
		// Example: cachePath("master.json") is <filesDir>/unb-ads/cache/master.json; parent
		// directories are created as a side effect, so callers can write to the result directly.
		String dir = app_context.getFilesDir().getPath() + "/unb-ads/cache/";
		String file = dir + path;
		new File(file).getParentFile().mkdirs();
		return(file);
	}

	//--------------------------------------------------------------------------------
	// マスター JSON のキャッシュパス
	//--------------------------------------------------------------------------------
	static String masterPath(String path)
	{
		// Same as cachePath but under unb-ads/master, the directory holding the active config and
		// its icons.
		String dir = app_context.getFilesDir().getPath() + "/unb-ads/master/";
		String file = dir + path;
		new File(file).getParentFile().mkdirs();
		return(file);
	}

	//--------------------------------------------------------------------------------
	// Datestamp 解析
	//--------------------------------------------------------------------------------
	static Date parseDate(String dateString, String pattern)
	{
           // Locale.US keeps month and day names parsed in English whatever the device locale; an
           // unparsable string yields the epoch, Date(0).
           DateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
           Date date = null;
           try
           {
           	date = sdf.parse(dateString);
        }
        catch (Exception e)
        {
        	logException(e);
        }
		if (date == null)
		{
        	log("[WARNING] date=%s", date);
			date = new Date(0L);
		}
		return(date);
	}

	//--------------------------------------------------------------------------------
	// キャッシュファイルを移動する
	//--------------------------------------------------------------------------------
	static void renameFile(String src, String dst)
	{
		if (fileExists(src))
		{
			// The destination is removed first so the rename replaces any existing file; a missing
			// source leaves dst untouched.
			deleteFile(dst);
			(new File(src)).renameTo(new File(dst));
		}
	}

	//--------------------------------------------------------------------------------
	// ファイルを消す
	//--------------------------------------------------------------------------------
	static void deleteFile(String filename)
	{
		if (fileExists(filename))
		{
			(new File(filename)).delete();
		}
	}

	//--------------------------------------------------------------------------------
	// ファイルを複写する
	//--------------------------------------------------------------------------------
	static void replaceFile(String src, String dst)
	{
		// src is null when findBundledFile found no bundled copy.
		if (src != null && fileExists(src))
		{
			// Copies the bytes rather than renaming, because the source may be a packaged asset,
			// which readFile can read but which cannot be moved.
			deleteFile(dst);
			writeFile(dst, readFile(src));
		}
	}

	//--------------------------------------------------------------------------------
	// json から要素を獲得する
	//--------------------------------------------------------------------------------
	static Object optValue(JSONObject jsonObj, String name)
	{
		// Returns null when the key is absent.
		return(jsonObj.opt(name));
	}

	//--------------------------------------------------------------------------------
	// バンドルを返す
	//--------------------------------------------------------------------------------
	static String findBundledFile(String filename)
	{
		// パッケージから
		String result = null;
		// First tries the unlocalized asset, e.g. unb-ads/json/a.json, then, with language "ja",
		// unb-ads/json/ja/a.json; returns null when neither exists.
		String filePath = app_context.getPackageCodePath() + "/assets/unb-ads/" + filename;
		if (fileExists(filePath))
		{
			result = filePath;
		}
		else
		{
			// パッケージから（各国語版)
			if (language != null && language.length() > 0)
			{
				File file = new File(filePath);
				String dirName  = file.getParent();
				String baseName = lastPathSegment(filePath);
				filePath = String.format("%s/%s/%s", dirName, language, baseName);
				if (fileExists(filePath))
				{
					result = filePath;
				}
			}
		}
		return(result);
	}

	//--------------------------------------------------------------------------------
	// アセットを準備する
	//  キャッシュ、マスター、バンドルの順に設定を読み込む
	//--------------------------------------------------------------------------------
	boolean prepareAssets()
	{
		String masterFile = masterPath("master.json");
		String cachedMasterFile = cachePath("master.json");
		if (fileExists(cachedMasterFile))
		{
			log("filename=%s", cachedMasterFile);
			json = readJson(cachedMasterFile);

			// Icons are matched by the last path segment of each entry's "icon" URL: a downloaded
			// cache/<name> is moved to master/<name> before master.json itself, so the promoted
			// config finds its icons in place.
			JSONArray jsonArray = getArray(json, "multi");
			for (int i = 0; i < jsonArray.length(); i++)
	        {
				JSONObject jsonObj = jsonArray.optJSONObject(i);
				String baseName = lastPathSegment(jsonObj.optString("icon"));
				renameFile(cachePath(baseName), masterPath(baseName));
			}

			jsonArray = getArray(json, "single");
			for (int i = 0; i < jsonArray.length(); i++)
	        {
				JSONObject jsonObj = jsonArray.optJSONObject(i);
				String baseName = lastPathSegment(jsonObj.optString("icon"));
				renameFile(cachePath(baseName), masterPath(baseName));
			}

			// Moving the cached config out means the next call takes the master branch unless a
			// new download has arrived.
			renameFile(cachedMasterFile, masterFile);
			readConfig();
		}

		// Reached only when no cached config existed or it failed to parse.
		if (json == null && fileExists(masterFile))
		{
			log("filename=%s", masterFile);
			json = readJson(masterFile);

			String bundlePath = findBundledFile("json/" + jsonName);
			reportAvailability(bundlePath != null); 

			if (bundlePath != null)
			{
				JSONObject bundledJson = readJson(bundlePath);
				// An unreadable master leaves json null, and the bundled step below replaces it.
				if (bundledJson != null && json != null)
				{
					int resVer = bundledJson.optInt("version");
					int masterVer = json.optInt("version");
					log("resVer=%d masterVer=%d", resVer, masterVer);
					// Example: bundled version 3 against master version 2 discards the master, so
					// the bundled branch below reinstalls; equal versions keep the master. A
					// missing "version" key counts as 0.
					if (resVer > masterVer)
					{
						json = null;
					}
				}
			}
			readConfig();
		}

		if (json == null)
		{
			// Bundled step: installs the packaged config and whichever packaged icons exist into
			// the master directory, overwriting older copies.
			String bundledFile = findBundledFile("json/" + jsonName);
			reportAvailability(bundledFile != null); 

			if (bundledFile != null)
			{
				log("filename=%s", bundledFile);
				json = readJson(bundledFile);

				JSONArray jsonArray = getArray(json, "multi");
				for (int i = 0; i < jsonArray.length(); i++)
		        {
					JSONObject jsonObj = jsonArray.optJSONObject(i);
					String baseName = lastPathSegment(jsonObj.optString("icon"));

					String bundledIcon = findBundledFile("icon/" + baseName);
					reportAvailability(bundledIcon != null); 

					replaceFile(bundledIcon, masterPath(baseName));
				}

				jsonArray = getArray(json, "single");
				for (int i = 0; i < jsonArray.length(); i++)
		        {
					JSONObject jsonObj = jsonArray.optJSONObject(i);
					String baseName = lastPathSegment(jsonObj.optString("icon"));

					String bundledIcon = findBundledFile("icon/" + baseName);
					reportAvailability(bundledIcon != null); 

					replaceFile(bundledIcon, masterPath(baseName));
				}

				replaceFile(bundledFile, masterFile);
				readConfig();
			}
		}

		// False only when no source produced a readable config.
		return(json != null);
	}

	//--------------------------------------------------------------------------------
	// 設定を読み込む
	//--------------------------------------------------------------------------------
	void readConfig()
	{
		if (json == null)	// 設定がない場合は何もしない
			return;
		log("version=%d", json.optInt("version"));
		skipCount  = json.optInt("skip");
	}

	//--------------------------------------------------------------------------------
	// インストールされたか判定する
	//--------------------------------------------------------------------------------
	boolean allMultiInstalled()
	{
		// Each "scheme" value is checked as a package name; returns false at the first one not
		// installed and true for an empty array.
		JSONArray jsonArray = getArray(json, "multi");
		for (int i = 0; i < jsonArray.length(); i++)
	    {
			JSONObject jsonObj = jsonArray.optJSONObject(i);
			String scheme = jsonObj.optString("scheme") ;
			if (!isPackageInstalled(scheme))
			{
				return(false);
			}
	    }
		return(true);
	}

	//--------------------------------------------------------------------------------
	// シングルはインストール済み？
	//--------------------------------------------------------------------------------
	boolean allSingleInstalled()
	{
		// Same check over the "single" array.
		JSONArray jsonArray = getArray(json, "single");
		for (int i = 0; i < jsonArray.length(); i++)
	    {
			JSONObject jsonObj = jsonArray.optJSONObject(i);
			String scheme = jsonObj.optString("scheme") ;
			if (!isPackageInstalled(scheme))
			{
				return(false);
			}
	    }
		return(true);
	}

	//--------------------------------------------------------------------------------
	// マルチ画面を開く
	//--------------------------------------------------------------------------------
	Activity startMultiActivity(UnbAds.DelegateCallback delegate, Activity activity)
	{
		// Stored before the launch so the started activity can claim it through takeDelegate; this
		// method always returns null.
		pendingDelegate = delegate;
		activity.startActivity(new Intent(app_context, UnbAdsMultiActivity.class));
		return(null);
	}

	//--------------------------------------------------------------------------------
	// シングル画面を開く
	//--------------------------------------------------------------------------------
	Activity startSingleActivity(UnbAds.DelegateCallback delegate, Activity activity)
	{
		pendingDelegate = delegate;
		activity.startActivity(new Intent(app_context, UnbAdsSingleActivity.class));
		return(null);
	}

	//--------------------------------------------------------------------------------
	// デリゲートを取り出す (保持していた参照はクリアする)
	//--------------------------------------------------------------------------------
	UnbAds.DelegateCallback takeDelegate()
	{
		// Clearing the field gives a delegate to one caller only; a second call returns null.
		UnbAds.DelegateCallback delegate = pendingDelegate;
		pendingDelegate = null;
		return(delegate);
	}

	static String getLastLoadedUrl()
    {
    	// Stored in the default shared preferences under "UnbAdsLastLoadedUrl"; null until
    	// saveLastLoadedUrl has stored one.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app_context);
        String lastLoadedUrl = settings.getString("UnbAdsLastLoadedUrl", null);
		
        return(lastLoadedUrl);
    }

    static void saveLastLoadedUrl(String url)
    {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app_context).edit();
		ed.putString("UnbAdsLastLoadedUrl", url);
		// commit writes synchronously, so the value is saved when this returns.
		ed.commit();
    }

	//--------------------------------------------------------------------------------
	// JSONから配列要素を獲得する
	//--------------------------------------------------------------------------------
	static JSONArray getArray(JSONObject jsonObj, String name)
	{
		// Casts the raw value; returns null when the key is absent.
		return((JSONArray) optValue(jsonObj, name));
	}
 
	//--------------------------------------------------------------------------------
	// ダウンロードタスク
	//--------------------------------------------------------------------------------
	class IconDownloadTask extends AsyncTask<String, Integer, Long>
	{
		long contentLength;	// 受信予定の合計バイト数

		@Override
		protected void onPreExecute()
		{
			// Reset for each task; each task in this file is run with a single URL, so after
			// downloadUrl this holds that response's Content-Length.
			contentLength = 0;
		}

		long downloadUrl(URL url)
		{
			long bytesRead = 0;

			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)url.openConnection();
				log("getResponseCode=%d", connection.getResponseCode());
				// Only HTTP 200 is saved; any other status returns 0 bytes, which onPostExecute
				// treats as failure.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// ヘッダ確認
					int dataLength = connection.getContentLength();
					log("getContentLength=%d", dataLength);
					contentLength += dataLength;

					BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
					// The file is named by the URL's last path segment, e.g. .../img/app1.png
					// becomes cache/app1.png, the name prepareAssets later moves into the master
					// directory.
					String cachePath = AdCacheLoader.cachePath(AdCacheLoader.lastPathSegment(url.getPath()));
					log("filename=%s", cachePath);
					File file = new File(cachePath);
					OutputStream outputStream = new FileOutputStream(file, false);
					bytesRead = copyStream(inputStream, outputStream);
				}
			}
			catch (Exception e)
			{
				bytesRead = 0;
				logException(e);
			}
			finally
			{
				connection.disconnect();
			}
			return(bytesRead);
		}

		int copyStream(InputStream in, OutputStream out)
		{
			// Copies in 8 KB chunks and returns the bytes written; cancellation stops after the
			// current chunk, so a cancelled copy returns a partial count.
			int totalCount = 0;
			byte[] buffer = new byte[8192];
			try
			{
				while (true)
				{ 
     				int readCount = in.read(buffer);
					if (readCount == -1)
						break;
					out.write(buffer, 0, readCount);
					totalCount += readCount;
                    if (isCancelled())
                    	break;
				}
			}
			catch (Exception e)
			{
				logException(e);
	        }
			finally
			{
				try
				{
					// Both streams are closed here, so downloadUrl does not close them itself.
					in.close();
					out.close();
				}
				catch (Exception e)
				{
					logException(e);
				}
			}
			return(totalCount);
		}

		@Override
		protected Long doInBackground(String... params)
		{
			// Sums the bytes of every URL; a failed URL adds 0 and the loop goes on to the next.
			long downloadSize = 0;
			long bytesRead = 0;
			for (int i = 0 ; i < params.length ; i++)
			{
				try
				{
					log("url=%s", params[i]);
					bytesRead = downloadUrl(new URL(params[i]));
				}
				catch (Exception e)
				{
					logException(e);
					bytesRead = 0;
				}
				downloadSize += bytesRead;
				// Progress is published before the next URL starts, e.g. three URLs publish 0, 33
				// and 66.
				publishProgress((int)(((float)i/(float)params.length) * 100));
                
                if (isCancelled())
                {
                	break;
                }
			}
			return(downloadSize);
		}

		@Override
		protected	 void onProgressUpdate(Integer... progress)
		{
			log("progress[0]=%d", progress[0]);
		}

		@Override
		protected void onPostExecute(Long result)
		{
			log("Downloaded %d bytes", result);
			// Success needs a nonzero count equal to the announced length; e.g. a 4096-byte body
			// with Content-Length 4096 continues loading, while any shortfall ends it.
			advanceLoading(result > 0 && result == contentLength);
		}

        @Override
        protected void onCancelled(Long result)
        {
            log("Downloaded %d bytes", result);
			// Cancellation always ends the load as incomplete.
			advanceLoading(false);
        }
	}

	//--------------------------------------------------------------------------------
	// ダウンロード完了時に呼ばれる
	//--------------------------------------------------------------------------------
	void advanceLoading(boolean isCompleted)
	{
		// A failed step ends the whole load; icons already saved stay where they were written.
		if (!isCompleted)
		{
			onLoadFinished(isCompleted);
			return;
		}
		// Cases fall through: state 1 prepares the multi list and continues into 2, which
		// continues into 3 once its icons are done. Each call starts at most one download and
		// returns; that download's onPostExecute calls back here to resume at loadState.nextIndex.
		switch (loadState.state)
		{
		case 1:
			{
				// ダウンロードした設定を読み込む
				downloadedJson = readJson(cachePath(jsonName));
				if (downloadedJson == null)
				{
					log("[ERROR] json=%d", downloadedJson);
					onLoadFinished(false);
					return;
				}

				JSONObject masterJson = readJson(masterPath("master.json"));
				if (masterJson != null)
				{
					int dnldVer = downloadedJson.optInt("version");
					int masterVer = masterJson.optInt("version");
					log("dnldVer=%d masterVer=%d", dnldVer, masterVer);
					// The download must be strictly newer: e.g. downloaded 5 against master 5
					// stops without promoting it. With no readable master, any version proceeds.
					if (dnldVer <= masterVer)
					{
						onLoadFinished(false);
						return;
					}
				}

		    	log("json=%s", downloadedJson.toString());

				// MULTI
				loadState.state = 2;
				loadState.totalCount = getArray(downloadedJson, "multi").length();
				loadState.nextIndex = 0;
				// fall through
			}
		case 2:	// MULTI
			{
				while (loadState.nextIndex < loadState.totalCount)
				{
					JSONObject jsonObj = getArray(downloadedJson, "multi").optJSONObject(loadState.nextIndex);
					String urlString = jsonObj.optString("icon");
					// Advanced before the download starts, so the resumed call moves to the next
					// entry instead of repeating this one.
					loadState.nextIndex++;

					// Icons already in the master directory, matched by file name, are not
					// downloaded again.
					if (fileExists(masterPath(lastPathSegment(urlString))))
					{
						// 既にファイルがあった場合はスキップ
				    	log("skip=%s", urlString);
					}
					else
					{
						new IconDownloadTask().execute(urlString);
						return;
					}
				}
				// Switching to SINGLE before falling through makes a later resume continue in the
				// right array.
				loadState.state = 3;
				loadState.totalCount = getArray(downloadedJson, "single").length();
				loadState.nextIndex = 0;
			}
		case 3:	// SINGLE
			{
				while (loadState.nextIndex < loadState.totalCount)
				{
					JSONObject jsonObj = getArray(downloadedJson, "single").optJSONObject(loadState.nextIndex);
					String urlString = jsonObj.optString("icon");
					loadState.nextIndex++;

					if (fileExists(masterPath(lastPathSegment(urlString))))
					{
						// 既にファイルがあった場合はスキップ
				    	log("skip=%s", urlString);
					}
					else
					{
						new IconDownloadTask().execute(urlString);
						return;
					}
				}
				// All icons are handled, so the state is reset to idle before reporting success.
				loadState.state = 0;
				loadState.nextIndex = 0;
				loadState.totalCount = 0;
				onLoadFinished(true);
			}
		}
	}

	//--------------------------------------------------------------------------------
	// ロード中か
	//--------------------------------------------------------------------------------
	boolean isInProgress()
	{
		// True from state 1 until onLoadFinished or the final reset in advanceLoading.
		return(loadState.state != 0);
	}

	//--------------------------------------------------------------------------------
	// ロード終了時に呼ばれる
	//--------------------------------------------------------------------------------
	void onLoadFinished(boolean isCompleted)
	{
		log("isCompleted=%s", isCompleted);

		downloadedJson = null;
		// Reset here as well, so an aborted load leaves isInProgress false.
		loadState.state = 0;

		if (isCompleted)
		{
			// Only a completed load renames the downloaded config to cache/master.json, where
			// prepareAssets picks it up on its next call.
			renameFile(cachePath(jsonName), cachePath("master.json"));	// json のファイル名
		}
	}
}
