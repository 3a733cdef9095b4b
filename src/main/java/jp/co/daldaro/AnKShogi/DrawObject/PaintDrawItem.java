/*
 * Plain holder of an Android Paint plus the target slot, draw order and pixel size of one drawn
 * item.
 */
package jp.co.daldaro.AnKShogi.DrawObject;

import android.graphics.Paint;

public class PaintDrawItem extends DrawItemBase {
	public Paint paint;		//描画スタイル保持
	public int slot;		//描画先スロット
	public int order;		//描画順
	public int width, height;	//描画サイズ
}
