/*
 * Keeps a 100-entry table of medal bytes and a list of allowed bantype bytes, and saves both to
 * the private file medal2.dat and loads them back. writeFile and readFile open the file and pass
 * the stream to writeStream or readStream, which share one format: a UTF tag string, then an int
 * count and that many bantype bytes, then an int count and that many medal bytes. Medal indexes
 * are 1-based, so callers use 1 to 100. After a load, bantype 8 is appended if the file lacked it.
 */
package jp.co.daldaro.AnKShogi;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MedalData {
	
	/**
	 * This is the order for the Japanese locale; the constructor replaces it with {8, 0, 1}
	 * otherwise, and a load replaces it with the saved order.
	 */
	private byte[] bantypes = { 0, 1, 8 };
	private byte[] medals = new byte[100];
	
	public  MedalData()
	{
		Arrays.fill(this.medals, (byte)0);
		
		if(MainActivity.isJapanese() == false) {
			this.bantypes = new byte[] {8, 0, 1};
		}
	}
	
	private boolean writeStream(OutputStream stream)
	{
		AppUtils.logInfo(this.toString() + "::writeStream");
		DataOutputStream dout = new DataOutputStream(stream);

		try {
			dout.writeUTF("AnkShogiMedal0100");
			dout.writeInt(this.bantypes.length);
			for(int i = 0; i < this.bantypes.length; i++) {
				dout.writeByte(this.bantypes[i]);
			}
			dout.writeInt(this.medals.length);
			for(int i = 0; i < this.medals.length; i++) {
				dout.writeByte(this.medals[i]);
			}
			
			dout.flush();
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			return false;
		}
		return true;
	}
	
	public byte getMedal(int index)
	{
		// The index is 1-based: getMedal(1) reads medals[0] and getMedal(100) reads medals[99],
		// while 0 or 101 throw ArrayIndexOutOfBoundsException.
		return this.medals[index - 1];
	}
	
	public void clearMedals()
	{
		Arrays.fill(this.medals, (byte)0);
	}
	
	public void setMedal(int index, byte type)
	{
		this.medals[index - 1] = type;
	}
	
	/**
	 * Appends type only when it is absent, growing the array by one; a duplicate returns false and
	 * leaves bantypes unchanged.
	 */
	public boolean addBantype(byte type)
	{
		for(int i = 0; i < this.bantypes.length; i++) {
			if(this.bantypes[i] == type) {
				return false;
			}
		}
		byte[] temp = new byte[this.bantypes.length + 1];
		System.arraycopy(this.bantypes, 0,  temp, 0, this.bantypes.length);
		temp[this.bantypes.length] = type;
		this.bantypes = temp;
		AppUtils.logDebug(this.bantypes.toString());
		return true;
	}
	
	public boolean readFile(Context context)
	{
		AppUtils.logInfo(this.toString() + "::readFile");
		
		try (InputStream stream = context.openFileInput("medal2.dat")) {
			return this.readStream(stream);
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
			return false;
		}
	}

	public boolean readStream(InputStream stream)
	{
		AppUtils.logInfo(this.toString() + "::readStream");

		DataInputStream din = new DataInputStream(stream);
		try {
			// A stream that does not start with this exact tag is refused before any field
			// changes.
			if(!din.readUTF().equals("AnkShogiMedal0100")) {
				AppUtils.logError("error: ファイル形式が不正です");
				return false;
			}
			int length = din.readInt();
			this.bantypes = new byte[length];
			for(int i = 0; i < length; i++) {
				this.bantypes[i] = din.readByte();
			}
			// Counts above 100 are cut to 100 and the extra bytes stay unread; a smaller count
			// leaves the tail as it was, e.g. a file with 60 entries keeps medals[60..99] from
			// before.
			length = din.readInt();
			if(length > 100) {
				length = 100;
			}
			for(int i = 0; i < length; i++) {
				this.medals[i] = din.readByte();
			}

			// bantype 8 must always be available
			int bSiroban = 0;
			for(int i = 0; i < this.bantypes.length; i++) {
				if(this.bantypes[i] == 8) {
					bSiroban = 1;
				}
			}
			if(bSiroban == 0) {				
				this.addBantype((byte) 8);
			}

			String str;

			str = new String();
			str += "bantypeArray = { ";
			for(int i = 0; i < this.bantypes.length; i++) {
				str += String.format("%d, ", this.bantypes[i]);
			}
			AppUtils.logDebug(str + "};");

			str = new String();
			str += "medalArray = { ";
			for(int i = 0; i < this.medals.length; i++) {
				if(i % 10 == 0) {
					str += "\n";
				}
				str += String.format("0x%02X, ", this.medals[i]);
			}
			AppUtils.logDebug(str + "};");
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			return false;
		}

		return true;
	}

	public int countMedalsAtLeast(byte t) {
		int c = 0;
		for(int i = 0; i < 100; i++) {
			if(this.getMedal(i + 1) >= t) {
				c++;
			}
		}
		return c;
	}
	
	public boolean writeFile(Context context)
	{
		AppUtils.logInfo(this.toString() + "::writeFile");
		
		// MODE_PRIVATE replaces any existing file; writeStream's result is returned, and a failure
		// to open or close gives false.
		try (OutputStream stream = context.openFileOutput("medal2.dat", Context.MODE_PRIVATE)) {
			return this.writeStream(stream);
		} catch (IOException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
			return false;
		}
	}

	public byte[] getBantypes() {
		return this.bantypes;
	}

}
