/*
 * Turns taps into a two-step move entry. In step 0, a tap on a piece of the side to move calls
 * ShogiRules.generateMoves to fill moveMarks and shows the marks; the piece can be on the board or
 * in hand. In step 1, a tap on a marked square sets pendingSquare. The move is then either
 * committed or sent to a promotion question posted to the view's handler. commitMove writes the
 * move into the kifu at tesu and switches the view to work 3. With auto zoom on, a tap made while
 * not zoomed only zooms in, and a later tap zooms back out. startWork must run first, because
 * handleTap ignores taps while active is false.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;

public class MoveInputWork extends TouchGestureHandler {

	//GameViewへの参照
	private WeakReference<GameView> viewRef = null;
	/**
	 * Returns null until setView is called. Every method here uses the result without a check, so
	 * setView must come first.
	 */
	private GameView getView() {
		if(viewRef != null){
			return viewRef.get();
		}
		return null;
	}

	//ワーク継続中フラグ
	private boolean active = false;

	//手入力盤面
	private int moveStep = 0;
	/**
	 * Same size as the buffers filled by fillBoard. generateMoves fills it for the selected
	 * square, and step 1 accepts only board squares whose entry is above zero.
	 */
	private byte[] moveMarks = new byte[95];
	private PieceSprite selection = null;
	/**
	 * Index of the selected piece, a board square or a hand square. clearSelection and commitMove
	 * read it after the selection ends, and nothing here resets it.
	 */
	private int fromSquare = 0;
	/**
	 * Kept in a field because, when promotion must be asked, the move is committed later through
	 * commitMove rather than inside handleTap.
	 */
	private int pendingSquare = 0;

	public MoveInputWork() {

	}

	public void setView(GameView view){
		viewRef = new WeakReference<GameView>(view);
	}

	/**
	 * Shows the arrows again and then drops the selection, zooming out without animation.
	 */
	public void abort(){

		GameView aView = getView();

		aView.setArrowsShown(true);

		cancelPending();
	}

	/**
	 * Always ends at moveStep 0, whatever step was reached. resetZoom(null) takes the setScale
	 * branch, so the zoom-out is immediate.
	 */
	public void clearSelection(boolean resetZoomFirst){

		GameView aView = getView();

		if (resetZoomFirst) {
			resetZoom(null);
		}

		if (selection != null) {
			selection.animateSelect(false);
		}
		ShogiRules.Square origin = new ShogiRules.Square(fromSquare);
		// A positive owner flag means fromSquare is a hand square. That piece is highlighted
		// through handCounters, not through selection, so it must be cleared there too.
		if (origin.getOwnerFlag() > 0) {
			ShogiRules.Piece piece = new ShogiRules.Piece(origin.getPiece());
			int owner = piece.getOwner();
			byte unpromoted = piece.getUnpromotedKind();
			// handCounters is indexed by the unpromoted kind minus one, so kind 1 maps to slot 0.
			aView.handCounters[owner][unpromoted - 1].setSelected(false);
		}

		aView.clearMoveMarks();

		moveStep = 0;

	}

	public void cancelPending(){
		clearSelection(true);
	}

	/**
	 * Selection is cleared first so no highlight or marks survive the jump. The step is then
	 * parked at 99 until the next clearSelection.
	 */
	public boolean gotoMove(int tesu) {

		GameView aView = getView();

		cancelPending();

		// 99 matches neither branch in handleTap, so taps do nothing until clearSelection sets
		// moveStep back to 0.
		moveStep = 99;

		// move to
		aView.seekTesu(tesu);

		aView.refresh();

		return true;
	}

	/**
	 * The selection is cleared even when takeBackMoves fails. In that case the refresh is skipped
	 * and false is returned.
	 */
	public boolean requestUndo(){

		GameView aView = getView();

		cancelPending();

		if(aView.takeBackMoves() == false){
			return false;
		}

		aView.refresh();

		return true;
	}

	/**
	 * Returns true only when it changed the zoom, and the tap handler then treats the tap as a
	 * zoom alone. 1.5 separates the two scales set here. At scale 1.0 it zooms to 2.0 and returns
	 * true; at 2.0 it returns false.
	 */
	public boolean zoomIn(PointF center){

		GameView aView = getView();

		// Zoom is gated on isAutoZoomEnabled. When it returns false, taps go straight to selection
		// without zooming.
		if(!aView.isAutoZoomEnabled()){
			return false;
		}

		if(aView.getScale() > 1.5){
			return false;
		}

		if (center==null) {
			aView.setScale(2.0f);
		}
		else {
			aView.startZoom(2.0f, center.x, center.y);
		}

		return true;
	}

	/**
	 * Mirror of zoomIn: acts only above 1.5. At scale 2.0 it returns to 1.0, animated around
	 * center when one is given.
	 */
	public boolean resetZoom(PointF center){

		GameView aView = getView();

		if(!aView.isAutoZoomEnabled()){
			return false;
		}

		if(aView.getScale() <= 1.5){
			return false;
		}

		if (center==null) {
			aView.setScale(1.0f);
		}
		else {
			aView.startZoom(1.0f, center.x, center.y);
		}

		return true;
	}

	//タッチジェスチャー状態
	public int getState() {
		return 2;
	}

	//TouchGestureHandler class override
	public void endWork() {

		// Hides the arrows and sides so that nothing from move entry stays on screen once another
		// work takes over.
		AppUtils.logInfo(this.toString() + "::endWork");

		GameView aView = getView();

		// Taps are ignored from here until startWork sets active again.
		active = false;

		aView.setArrowsShown(false);
		aView.clearArrows();
		aView.hideSides();

	}

	public void updateWork() {

		if(!active)
			return;

	}

	/**
	 * Activity mode 1 is set only when the activity is still reachable. The view is redrawn before
	 * active is set, so a tap can't arrive on a stale board.
	 */
	public void startWork() {

		AppUtils.logInfo(this.toString() + "::startWork");

		GameView aView = getView();
		GameActivity aActivity = aView.getGameActivity();
		if(aActivity != null){
			aActivity.setMode(1);
		}

		aView.updateSides();
		aView.drawLastMove();
		aView.setArrowsShown(true);

		active = true;

	}

	/**
	 * promote is 1 to promote and 0 otherwise. cancelPending resets moveStep but leaves fromSquare
	 * and pendingSquare, which the Move is built from.
	 */
	public void commitMove(int promote) {

		GameView aView = getView();

		cancelPending();

		ShogiRules.Move theMove = new ShogiRules.Move(fromSquare,pendingSquare,promote);

		// tesu below the move count means an earlier position is shown, so setMove replaces a
		// recorded move and useTakeBack is marked.
		if(aView.tesu < aView.kifu.moves.size()){
			aView.useTakeBack = true;
			AppUtils.logDebug("isMatta = YES");
		}

		// append move
		byte[] theBoard = new byte[95];
		// The board is read before the new move is stored and passed to createMove together with
		// the move code.
		aView.fillBoard(theBoard);
		Kifu.Move genMove = Kifu.createMove(theMove.getCode(), theBoard);
		aView.kifu.setMove(aView.tesu, genMove);

		GameActivity aActivity = aView.getGameActivity();
		if(aActivity != null){
			aActivity.setMode(0);
		}

		aView.setWork(3);

	}

	//GestureHandler実装
	public void handleTap(PointF touchPoint, PointF zoomPoint) {

		// Step 0 picks a piece and step 1 picks its destination. Taps at any other step fall
		// through both branches.
		AppUtils.logInfo(this.toString() + "::handleSingleTapAtLocation");

		if(!active)
			return;

		GameView aView = getView();

		// A negative index means the tap hit neither a board square nor a hand slot.
		ShogiRules.Square touched = PieceSprite.pointToSquare(touchPoint, aView.flipped);

		if (moveStep == 0) {

			// 駒が選択されていない

			if (zoomIn(zoomPoint)==false) {
				// Runs only when this tap did not zoom, so with auto zoom the first tap never
				// selects.
				if (touched.getIndex() >= 0) {
					int ownerFlag = touched.getOwnerFlag();
					if (ownerFlag == 0) { // 盤上の駒を選択

						// touched.index のマスからの移動先を選択する
						byte[] board = new byte[95];
						aView.fillBoard(board);
						// An empty square or a piece of the other side selects nothing and ends in
						// the zoom-out below.
						if(board[touched.getIndex()] != 0 &&
							ShogiRules.getOwner(board[touched.getIndex()])==aView.teban){

							ShogiRules.MoveCounter counter = new ShogiRules.MoveCounter();
							ShogiRules.generateMoves(touched.getIndex(), board, moveMarks, true, true, counter);
							AppUtils.logDebug("movecount = " + counter.count);

							// Dumps the first 81 entries of moveMarks as a 9 by 9 grid of hex
							// values, for debug output only.
							for (int row = 0; row < 9; row++) {
								String line = new String();
								for (int col = 0; col < 9; col++) {
									line = line + String.format("%02X, ", moveMarks[row*9 + col]);
								}
								AppUtils.logDebug(line);
							}

							// A piece with no legal destination, or with no sprite found for it,
							// is not selected.
							if (counter.count > 0) {
								selection = aView.findSprite(touched);
								if (selection != null) {
									selection.animateSelect(true);
									fromSquare = touched.getIndex();
									aView.setMoveMark(moveMarks);
									aView.setArrowsShown(false);
									moveStep++;
									return;
								}
							}

						}

					}
					else if (ownerFlag > 0) { // 駒台の駒を選択

						//指し手生成してゼロ枚のコマを選択しようとした場合はwork無視
						ShogiRules.Piece touchedPiece = new ShogiRules.Piece(touched.getPiece());
						int owner = touchedPiece.getOwner();
						byte unpromoted = touchedPiece.getUnpromotedKind();
						int pieces = aView.getHandCount(owner,unpromoted);
						if(owner==aView.teban && pieces>0){

							byte[] board = new byte[95];
							aView.fillBoard(board);

							ShogiRules.MoveCounter counter = new ShogiRules.MoveCounter();
							ShogiRules.generateMoves(touched.getIndex(),board,moveMarks,true,true,counter);
							AppUtils.logDebug("movecount = " + counter.count);

							for (int row = 0; row < 9; row++) {
								String line = new String();
								for (int col = 0; col < 9; col++) {
									line = line + String.format("%02X, ", moveMarks[row*9 + col]);
								}
								AppUtils.logDebug(line);
							}

							if (counter.count > 0) {
								fromSquare = touched.getIndex();
								aView.setMoveMark(moveMarks);
								// A hand piece has no sprite. Its counter is highlighted instead,
								// and selection is left unchanged.
								aView.handCounters[owner][unpromoted - 1].setSelected(true);
								aView.setArrowsShown(false);
								moveStep++;
								return;
							}

						}

					}
				}

				// Reached when the tap selected nothing: zooms out around the tap point.
				resetZoom(zoomPoint);
			}

		} else if (moveStep == 1) {

			// 駒は選択済み、着地点を指定する

			if (zoomIn(zoomPoint)==false) {
				// A tap off the board, in a hand area, or on an unmarked square cancels.
				// clearSelection(false) keeps the current zoom.
				if(touched.getIndex() < 0 || touched.getOwnerFlag() != 0 ||
					moveMarks[touched.getIndex()] <= 0){

					aView.setArrowsShown(true);

					clearSelection(false);
					return;
				}

				pendingSquare = touched.getIndex();

				byte[] board = new byte[95];
				aView.fillBoard(board);
				// Result -1 asks the player. 0 commits without promotion. Any other value commits
				// with promotion.
				int restriction = ShogiRules.getPromotionType(fromSquare, pendingSquare, board);

				if (restriction == -1) {
					// The question is posted to the view's handler with the moving piece's code in
					// state. moveStep becomes 2, so later taps match neither branch until
					// clearSelection resets it.
					final AppUtils.ThreadTask task =
						new AppUtils.ThreadTask() {
							public void run() {
								GameView aView = getView();
								aView.askPromotion(state);
							}
						};
					task.state = board[fromSquare];
					aView.handler.post(task);
					resetZoom(zoomPoint);
					moveStep++;
					return;
				}

				boolean promote = false;

				if(restriction != 0){
					promote = true;
				}

				resetZoom(zoomPoint);
				commitMove(promote?1:0);

			}

		}

	}

}
