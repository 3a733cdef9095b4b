/*
 * Gathers small shared helpers: little-endian reads and writes on Data streams, tagged logging, a
 * base class for threaded tasks, a blocking HTTP fetch and a custom dialog message view. The
 * little-endian helpers move one byte at a time in low-to-high order, the reverse of
 * DataInputStream's own big-endian methods. AdManager and MedalStore report through the log
 * methods, which prefix the current thread id.
 */
package jp.co.daldaro.AnKShogi;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.co.daldaro.AnKShogiLite.R;

public class AppUtils {
	//////////////////////////////////////////////////////////////////////////////////////
	//
	// DataInputStream を読込
	//
	//////////////////////////////////////////////////////////////////////////////////////
	// 1バイト読み込み short変換
	static short readByteShort(DataInputStream di) throws Exception {
		try {
			// Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes 255 and
			// can be OR-ed into wider values with no sign bits.
			return (short) (di.readByte() & 0xff);
		} catch (Exception ee) {
			throw ee;
		}
	}

	public static short readShortLE(DataInputStream di) throws Exception {
		short work = 0;
		try {
			// 下位から入っているとみなして読み込む
			work = readByteShort(di);					// 下位
			// Low byte first: bytes 0x34 then 0x12 give 0x1234. The compound assignment narrows
			// back to short, so a high byte of 0x80 or more gives a negative value; 0xFF, 0xFF
			// gives -1.
			work |= (readByteShort(di) << 8);			// 上位
			return work;
		} catch (Exception e) {
			throw e;
		}
	}

	public static int readIntLE(DataInputStream di) throws Exception {
	    int work;

	    try {
	      // 下位から入っているとみなして読み込む
	      work = di.readByte() & 0xff;				// 下位1
	      // Each shifted byte is masked because readByte returns a sign-extended value, and a byte
	      // such as 0x80 would otherwise set every higher bit. Bytes 0x78, 0x56, 0x34, 0x12 give
	      // 0x12345678.
	      work |= ((di.readByte() << 8)  & 0xff00);	// 下位2
	      work |= ((di.readByte() << 16) & 0xff0000);	// 上位1
	      work |= ((di.readByte() << 24) & 0xff000000);	// 上位2

	      return work;
	    } catch (Exception e) {
	      throw e;
	    }
	  }

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// DataOuputStream を書込
	//
	//////////////////////////////////////////////////////////////////////////////////////
	public static void writeShortLE(DataOutputStream o, short value) throws Exception {
		short work = 0;
		try {
			// 下位から出力
			work = (short) (value & 0xff);		// 下位
			o.writeByte(work);

			// Masking before the shift keeps only the high byte of the sign-extended value.
			// writeByte keeps only the low 8 bits, so 0x1234 is written as 0x34, then 0x12.
			work = (short) ((value & 0xff00) >> 8);	// 上位
			o.writeByte(work);

		} catch (Exception e) {
			throw e;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// ログユーティリティ
	//
	//////////////////////////////////////////////////////////////////////////////////////
	static final String DEBUG_KEY = "AnKShogi";
	/**
	 * Every line uses the same tag, prefixed with the calling thread's id in brackets, so
	 * interleaved output from worker threads can be told apart.
	 */
	public static void logDebug(String s) 	{ Log.d(DEBUG_KEY, "[" + Thread.currentThread().getId() + "] " + s); }
	public static void logError(String s) 	{ Log.e(DEBUG_KEY, "[" + Thread.currentThread().getId() + "] " + s); }
	public static void logInfo(String s) 	{ Log.i(DEBUG_KEY, "[" + Thread.currentThread().getId() + "] " + s); }

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// スレッドタスクリソース
	//
	//////////////////////////////////////////////////////////////////////////////////////
	public static abstract class ThreadTask implements Runnable {
		public ArrayList<String> 	items = null;
		public int 					count = 0;				// タスクカウンター
		public byte					state = 0;				// タスク実行状態
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// HTTPリクエスト処理
	//
	//////////////////////////////////////////////////////////////////////////////////////
	public static byte[] httpFetch(String urlString, byte[] data) throws Exception {
		AppUtils.logDebug("url = " + urlString);
		// Both limits are in milliseconds, so a stalled connect or read fails after 60 seconds
		// with an IOException.
		final int READ_TIMEOUT = 60000;
		final int CONNECT_TIMEOUT = 60000;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection http = null;
		ByteArrayOutputStream baos = null;

		try {
			URL url = new URL(urlString);
			http = (HttpURLConnection) url.openConnection();

			http.setReadTimeout(READ_TIMEOUT);
			http.setConnectTimeout(CONNECT_TIMEOUT);

			// A null body means GET. Any non-null array, even an empty one, is sent as a POST
			// body.
			if (data == null) {
				http.setRequestMethod("GET");
				http.connect();
			} else {
				http.setRequestMethod("POST");

				// 設定系はオープン前しかできないらしい setRequestPropertyなど
				http.setRequestProperty("Content-type", "application/octet-stream");
				http.setDoInput(true);
				http.setDoOutput(true);
				http.setUseCaches(false);

					http.connect();
				bos = new BufferedOutputStream(http.getOutputStream());

				bos.write(data);
				bos.flush();
			}

				// For an error status such as 404, getInputStream throws an IOException, which is
				// logged and rethrown below.
				bis = new BufferedInputStream(http.getInputStream());

			baos = new ByteArrayOutputStream();
			int bytesRead;
			byte work[] = new byte[128];

			// Reads the whole body into memory in 128-byte chunks until the end of the stream,
			// blocking the calling thread throughout.
			while ((bytesRead = bis.read(work)) != -1) {
				// 読込
				baos.write(work, 0, bytesRead);
			}

			return baos.toByteArray();
		} catch (MalformedURLException e) {
			e.printStackTrace();
	        logError(e.toString());
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
	        logError(e.toString());
			throw e;
		} finally {
			// Close failures are swallowed so they never hide the result or an exception already
			// thrown, and the connection is disconnected last.
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {}
			}
			if (http != null) {
				http.disconnect();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	// ダイアログ
	//
	//////////////////////////////////////////////////////////////////////////////////////
	public static void setDialogMessage(AlertDialog.Builder builder, Activity a, int messageID) {
		String message = a.getApplicationContext().getString(messageID);
		setDialogMessage(builder, a, message);
	}

	public static void setDialogMessage(AlertDialog.Builder builder, Activity a, String message) {
		LayoutInflater inflater = a.getLayoutInflater();
		// タイトル文字をカスタマイズ
		View messageLayout = inflater.inflate(R.layout.alertdialogtext, null);
		TextView messageText = (TextView) messageLayout.findViewById(R.id.textView_text);
		messageText.setText(message);
		messageText.setTextColor(0xFFFFFFFF);
		builder.setView(messageLayout);
	}



}
