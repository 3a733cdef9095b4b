/*
 * Holds one count for each of 300 medals in a byte array and saves or loads it in the app's
 * private file medal300.dat. Medal ids run from 1 to 300 and map to array index id - 1. The file
 * holds a UTF version tag, an int length and then one byte per medal. writeFile always writes all
 * 300, and readStream accepts only the same tag.
 */
package jp.co.daldaro.AnKShogi;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MedalStore {
	// 300個分のメダル 獲得枚数
	private byte[] medals = new byte[300];

	public MedalStore() {
		Arrays.fill(medals, (byte)0);
	}

	/////////////////////////////////////////////////////////////////
	//
	// メダルゲット情報をコピー
	//
	/////////////////////////////////////////////////////////////////
	public void setMedal(int id, byte v) {
		// Ids outside 1 to 300 throw ArrayIndexOutOfBoundsException.
		medals[id - 1] = v;
	}

	/////////////////////////////////////////////////////////////////
	//
	// 指定枚数以上を獲得したメダルの数を取得
	//
	/////////////////////////////////////////////////////////////////
	public int countAtLeast(byte atLeast) {
	    int ret = 0;
	    for (int i = 0; i < 300; ) {
	      // Pre-incrementing i passes ids 1 to 300 to getMedal. The comparison is on signed bytes,
	      // so with atLeast 1 a medal counts when its count is 1 to 127.
	      if (getMedal(++i) >= atLeast) {
	        ++ret;
	      }
	    }
	    return ret;
	}

	public byte getMedal(int id) {
		return medals[id - 1];
	}

	/////////////////////////////////////////////////////////////////
	//
	// 獲得枚数全消し
	//
	/////////////////////////////////////////////////////////////////
	public void clearMedals() {
		Arrays.fill(medals, (byte)0);
	}

	/////////////////////////////////////////////////////////////////
	//
	// ファイル読み書き
	//
	/////////////////////////////////////////////////////////////////
	// Stream読み込み
	public boolean readStream(InputStream is) {
		AppUtils.logInfo(toString() + "::readStream");

		DataInputStream diStream = new DataInputStream(is);

		try {
	        // フォーマットバージョンをチェック
	        if (diStream.readUTF().equals("AnkShogiM3000100")) {
	          // 300個を超える分は読み込まない
	          int readlen = diStream.readInt();
	          // A longer stored length is cut to 300 and the extra bytes are left unread. A
	          // shorter one leaves the later entries with their previous values.
	          if (readlen > medals.length) {
	            readlen = medals.length;
	          }
	          for (int i = 0; i < readlen; ++i) {
	        	  medals[i] = diStream.readByte();
	          }
	        } else {
	          AppUtils.logError("error: ファイル形式が不正です");
	          // A wrong tag returns false before any medal is changed.
	          return false;
	        }

	        String src = new String() + "medalArray = { ";
	        for (int i = 0; i < medals.length; i++) {
	          // The debug dump puts ten values on each line.
	          if (i % 10 == 0) {
	            src += "\n";
	          }
	          src += String.format("0x%02X, ", medals[i]);
	        }
	        src += "};";

	        AppUtils.logDebug(src);
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			return false;
		}

		return true;
	}

	// Activityからファイル読み込み
	public boolean readFile(Context c) {
		AppUtils.logInfo(toString() + "::readFile");
		// A missing file raises FileNotFoundException, which is an IOException, so readFile
		// returns false and the medals stay as they were.
		try (InputStream is = c.openFileInput("medal300.dat")) {
			return readStream(is);
		} catch (IOException e) {
			AppUtils.logError(e.toString());
	        e.printStackTrace();
			return false;
		}
	}

	// Stream書き込み
	private boolean writeStream(OutputStream os) {
		AppUtils.logInfo(toString() + "::writeStream");

		DataOutputStream doStream = new DataOutputStream(os);
		try {
			// Write the Version
			doStream.writeUTF("AnkShogiM3000100");
			doStream.writeInt(medals.length);

			// メダル配列を1バイトずつ書き込む
			for (int i = 0; i < medals.length; i++) {
				doStream.writeByte(medals[i]);
			}

			doStream.flush();
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			return false;
		}

		return true;
	}

	// Activityからファイル書き込み
	public boolean writeFile(Context c) {
		AppUtils.logInfo(toString() + "::writeFile");
		try (FileOutputStream fos = c.openFileOutput("medal300.dat", Context.MODE_PRIVATE)) {
			return writeStream(fos);
		} catch (IOException e) {
			AppUtils.logError(e.toString());
	        e.printStackTrace();
			return false;
		}
	}

}
