package jp.co.daldaro.AnKShogi.DrawObject;

/*
	@class DrawItemBase
	@brief 描画データ保持用基本クラス
*/
public abstract class DrawItemBase {
}
