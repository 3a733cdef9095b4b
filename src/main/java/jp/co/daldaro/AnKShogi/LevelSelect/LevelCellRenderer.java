/*
 * Positions and redraws the sprites of one level cell on the level select board: a panel, up to
 * three digit sprites and an optional mark. It reads layout values and the sprite drawer from a
 * LevelSelectView held through a weak reference, so the renderer does not keep the view alive.
 * updateDisplay does the work; redraw and setLevel call it with or without forcing. It places
 * sprites with getCellCenter, which getCellBounds and findCellAt also use for hit testing. The
 * panel sprite is created once in the constructor and later only moved or hidden, while digit and
 * mark sprites are deleted and recreated on every update that goes through.
 */
package jp.co.daldaro.AnKShogi.LevelSelect;

import android.graphics.PointF;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

public class LevelCellRenderer {
	//-------------------------------
	// メンバ変数
	//-------------------------------
	private WeakReference<LevelSelectView> boardRef = null;       // 描画対象
	private int panelSprite = 0;                       // パネル画像の描画オブジェクトID
	/**
	 * Index i holds the sprite for the digit of weight 10^i. An id of 0 means no sprite exists,
	 * which the > 0 checks before hiding or removing rely on; markSprite follows the same rule.
	 */
	private int[] digitSprites = {0, 0, 0};	           // 数字部分の描画オブジェクトID
	private int markSprite = 0;	                   // マーク画像の描画オブジェクトID
	private int selectedLevel = 0;                     // 選択されたレベル
	private byte markType = 0;                         // マークの種類 (0: なし)

	//-------------------------------
	// private
	//-------------------------------
	/* ボードを設定する */
	private void setBoard( LevelSelectView aBoard ) {
		this.boardRef = new WeakReference<LevelSelectView>(aBoard);
	}
	/* ボードを取得する */
	private LevelSelectView getBoard() {
		// Returns null if the view has been garbage collected or no board was set.
		if (boardRef != null) return boardRef.get();
		return null;
	}

	//-------------------------------
	// public
	//-------------------------------
	/* コンストラクタ */
	public LevelCellRenderer( LevelSelectView aBoard ) {
		super();
		setBoard( aBoard );
		// 描画対象Idの生成
		int objectId;
		// The panel sprite takes the panelWidth x panelHeight region at boardOriginX/Y of the
		// shared texture and is anchored at its own center, so setTranslation can later place it
		// by cell center. Z order 2 keeps it below the digit and mark sprites, which use 3.
		objectId = aBoard.spriteDraw.newObject( 1 );
		this.panelSprite = objectId;
		aBoard.spriteDraw.setImageTexture(objectId, aBoard.textureManager.handle, 0);
		aBoard.spriteDraw.setZOrder( objectId, 2 );
		aBoard.spriteDraw.setImageParam(
				objectId, aBoard.panelWidth/2.0f, aBoard.panelHeight/2.0f,
				aBoard.panelWidth, aBoard.panelHeight,
				aBoard.boardOriginX, aBoard.boardOriginY, (int)aBoard.panelWidth, (int)aBoard.panelHeight
				);
	}

	/* ターゲットで示された場所にあるレベルを返す */
	public int findCellAt( PointF target, int page ) {
		LevelSelectView board = getBoard();
		// Only the levels of the given page are tested: with itemsPerPage 30 and page 1 these are
		// 31 to 60. The first cell whose bounds contain the point wins, and -1 means no cell was
		// hit.
		for ( int i = 0; i < board.itemsPerPage; ++i ) {
			int level = (page * board.itemsPerPage) + i + 1;
			RectF cellRect = getCellBounds( level, page );
			if ( cellRect.contains( target.x, target.y ) )
				return level;
		}
		return -1;
	}

	/* 指定セルの描画用中心位置を返す */
	public PointF getCellCenter( int level, int page ) {
		LevelSelectView board = getBoard();
		// レベルが現在のページにない場合
		if ( board.getPageOf( level ) != page ) return null;
		// 描画位置を計算
		int indexInPage = board.getIndexInPage( level );
		// The grid is row-major: with columnCount 5, index 7 gives column 2, row 1.
		// cellWidthOffline and cellHeightOffline are the step between cells, and half of cellWidth
		// or cellHeight moves the point to the cell's middle.
		int x = indexInPage % board.columnCount;
		int y = indexInPage / board.columnCount;
		PointF center = new PointF();
		center.x = board.pieceOffsetX + (board.cellWidthOffline * x) + (board.cellWidth / 2.0f);
		center.y = board.pieceOffsetY + (board.cellHeightOffline * y) + (board.cellHeight / 2.0f);
		return center;
	}

	/* 再描画 */
	public void redraw() {
		// Forcing redraws with the stored values even though level and mark are unchanged.
		updateDisplay( selectedLevel, markType, true );
	}

	/* セルの値を設定 (値を変更して再描画する) */
	public void setLevel( int newLevel, byte newMarkType ) {
		// Does nothing when the level and mark are both unchanged.
		updateDisplay( newLevel, newMarkType, false );
	}

	/* セルの表示を更新 */
	public void updateDisplay( int newLevel, byte newMarkType, boolean forceDraw ) {
		// 変化がない場合
		if ( (newLevel == selectedLevel) && (newMarkType == markType) && !forceDraw )
			return;
		// The values are stored before the visibility check, so a hidden cell keeps its level and
		// a later redraw can show it once its page is current.
		this.selectedLevel = newLevel;
		this.markType = newMarkType;
		// center is null for a level that is not on the current page, but it is only used after
		// the check below has returned for that case.
		LevelSelectView board = getBoard();
		// セルの中心位置の計算
		PointF center = getCellCenter( newLevel, board.currentPage );
		// レベルが無効、または現在のページにない場合
		if ( (selectedLevel <= 0) || (board.getPageOf( selectedLevel ) != board.currentPage) ) {
			// スクリーンから隠す
			board.spriteDraw.setHide( panelSprite, true );
			// Sprites are only hidden here, not removed; they stay allocated until the next
			// visible update replaces them.
			for ( int i = 0; i < 3; ++i ) {
				if ( this.digitSprites[i] > 0 ) {
					board.spriteDraw.setHide( this.digitSprites[i], true );
				}
			}
			if ( this.markSprite > 0 ) {
				board.spriteDraw.setHide( this.markSprite, true );
			}
			return;
		}
		// 通常の場合
		// パネル画像の位置を変更する
		board.spriteDraw.setTranslation( panelSprite, center.x, center.y );
		board.spriteDraw.setHide( panelSprite, false );
		// 数字とマークを作り直し
		for ( int i = 0; i < 3; ++i ) {
			// Old digit and mark sprites are removed before new ones are made, so a cell holds at
			// most three digit sprites and one mark sprite at a time.
			if ( digitSprites[i] > 0 ) {
				board.spriteDraw.removeObject( digitSprites[i] );
				digitSprites[i] = 0;
			}
		}
		if ( markSprite > 0 ) {
			board.spriteDraw.removeObject( markSprite );
			markSprite = 0;
		}

		// 数値に応じて描画方法を変える
		int numbers[] = { newLevel % 10, (newLevel / 10) % 10, ((newLevel / 10) / 10) % 10, (((newLevel / 10) / 10) / 10) % 10 };
		// numbers holds ones, tens, hundreds and thousands, so 123 gives {3, 2, 1, 0}. In mode 1
		// the 16 px digits are centered: three digits start 24 px left of center, two start 16 px
		// left and one 8 px left, which the else branches below reset positionX to. In the other
		// mode they always start at the panel's left edge plus marginLeft.
		float positionX, positionY;
		if ( board.mode == 1 ) { // LV300: 左寄せ
			positionX = center.x - 24.0f;
		}
		else { // 600
			positionX = center.x - (board.panelWidth / 2) + board.marginLeft;
		}
		positionY = center.y - (board.panelHeight / 2) + board.marginTop; 
		if ( numbers[2] > 0 ) { // 3桁目
			int digit = numbers[2];
			int objectId = board.spriteDraw.newObject( 1 );
			digitSprites[2] = objectId;
			board.spriteDraw.setImageTexture( objectId, board.textureManager.handle, 0 );
			board.spriteDraw.setZOrder( objectId, 3 );
			board.spriteDraw.setImageParam(
					objectId, 0.0f, 0.0f, 16.0f, 22.0f,
					LevelSelectView.DIGIT_POSITIONS[digit][0], LevelSelectView.DIGIT_POSITIONS[digit][1],
					16, 22
					);
			board.spriteDraw.setTranslation( objectId, positionX, positionY );
			positionX += 16.0f;
		}
		else if ( board.mode == 1 ) { // LV300 - 3桁目がない場合の位置
			positionX = center.x - 16.0f;
		}
		// The tens digit is also drawn when it is 0 but the hundreds digit is not, so 105 shows
		// three digits.
		if ( (numbers[1] > 0) || (numbers[2] > 0) ) { // 2桁目
			int digit = numbers[1];
			int objectId = board.spriteDraw.newObject( 1 );
			digitSprites[1] = objectId;
			board.spriteDraw.setImageTexture( objectId, board.textureManager.handle, 0 );
			board.spriteDraw.setZOrder( objectId, 3 );
			board.spriteDraw.setImageParam(
					objectId, 0.0f, 0.0f, 16.0f, 22.0f,
					LevelSelectView.DIGIT_POSITIONS[digit][0], LevelSelectView.DIGIT_POSITIONS[digit][1],
					16, 22
					);
			board.spriteDraw.setTranslation( objectId, positionX, positionY );
			positionX += 16.0f;
		}
		else if ( board.mode == 1 ) { // LV300 - 1桁だけの場合の位置
			positionX = center.x - 8.0f;
		}
		// The ones digit is always drawn, including 0.
		int digit = numbers[0]; // 1桁目
		int objectId = board.spriteDraw.newObject( 1 );
		digitSprites[0] = objectId;
		board.spriteDraw.setImageTexture( objectId, board.textureManager.handle, 0 );
		board.spriteDraw.setZOrder( objectId, 3 );
		board.spriteDraw.setImageParam(
				objectId, 0.0f, 0.0f, 16.0f, 22.0f,
				LevelSelectView.DIGIT_POSITIONS[digit][0], LevelSelectView.DIGIT_POSITIONS[digit][1],
				16, 22
				);
		board.spriteDraw.setTranslation( objectId, positionX, positionY );

		// マークを作成 (markType が 0 より大きい場合)
		if ( newMarkType > 0 ) {
			// markType 1 uses row 0 of LEVEL_ICON_POSITIONS. The 44 x 44 mark is anchored at its
			// center (22, 22), so in the non-mode-1 placement adding 22 puts its top-left corner
			// 47 px right of and 6 px below the panel's top-left corner.
			int markId =
					board.spriteDraw.newObject( 1 );
			board.spriteDraw.setImageTexture( markId, board.textureManager.handle, 0 );
			board.spriteDraw.setZOrder( markId, 3 );
			board.spriteDraw.setImageParam(
					markId, 22.0f, 22.0f, 44.0f, 44.0f,
					LevelSelectView.LEVEL_ICON_POSITIONS[newMarkType-1][0], LevelSelectView.LEVEL_ICON_POSITIONS[newMarkType-1][1],
					44, 44
					);
			if ( board.mode == 1 ) { // LV300
				board.spriteDraw.setTranslation( markId, center.x, center.y - (board.panelHeight / 2) + board.marginTop );
			}
			else {
				board.spriteDraw.setTranslation(
						markId,
						center.x - (board.panelWidth / 2) + 47.0f + 22.0f,
						center.y - (board.panelHeight / 2) + 6.0f + 22.0f
						);
			}
			markSprite = markId;
		}
	}

	/* セルの範囲を指定して返す */
	public RectF getCellBounds( int level, int page ) {
		// Returns null when the level is not on the given page; otherwise a cellWidth x cellHeight
		// rectangle centered on the cell.
		PointF center = getCellCenter( level, page );
		if ( center == null ) return null;
		RectF rect = new RectF();
		LevelSelectView board = getBoard();
		rect.left   = center.x - (board.cellWidth / 2.0f);
		rect.top    = center.y - (board.cellHeight / 2.0f);
		rect.right  = rect.left + board.cellWidth;
		rect.bottom = rect.top  + board.cellHeight;
		return rect;
	}
}
