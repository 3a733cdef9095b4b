/*
 * Replay controls over a recorded game. Each navigation method moves the GameView's position
 * through seekTesu, moveToFirst, moveToLast or takeBackMoves and then refreshes. A tap, accepted
 * only between startWork and endWork, toggles the activity's auto play on the view's handler.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;

import java.lang.ref.WeakReference;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;

public class ReplayWork extends TouchGestureHandler {

	//GameViewへの参照
	private WeakReference<GameView> viewRef = null;
	private GameView getView() {
		if(viewRef != null){
			return viewRef.get();
		}
		return null;
	}

	private boolean active = false;

	public ReplayWork() {

	}

	public void setView(GameView view){
		viewRef = new WeakReference<GameView>(view);
	}

	public boolean gotoMove(int tesu) {

		GameView aView = getView();

		// move to
		aView.seekTesu(tesu);
		aView.refresh();

		return true;
	}

	public boolean requestUndo(){

		GameView aView = getView();

		if(aView.takeBackMoves() == false){
			return false;
		}

		aView.refresh();

		return true;
	}

	public void stepForward() {

		GameView aView = getView();

		// Moves one step from the current tesu. Any bound check is left to seekTesu.
		aView.seekTesu(aView.tesu+1);

		aView.refresh();

	}

	public void stepBack() {

		GameView aView = getView();

		aView.seekTesu(aView.tesu-1);

		aView.refresh();

	}

	public void jumpFirst() {

		GameView aView = getView();

		aView.moveToFirst();

		aView.refresh();

	}

	public void jumpLast() {

		GameView aView = getView();

		aView.moveToLast();

		aView.refresh();

	}

	public void showWork(){

		GameView aView = getView();

		// Hands control to view work 7.
		aView.setWork(7);

	}

	public int getState() {
		return 5;
	}

	//TouchGestureHandler class override
	public void endWork() {

		AppUtils.logInfo(this.toString() + "::endWork");

		GameView aView = getView();

		active = false;

		aView.setArrowsShown(false);
		aView.clearArrows();

	}

	public void updateWork() {

		if(!active)
			return;

	}

	public void startWork() {

		AppUtils.logInfo(this.toString() + "::startWork");

		GameView aView = getView();
		GameActivity aActivity = aView.getGameActivity();
		if(aActivity != null){
			// Mode 2 is set only when the activity is reachable.
			aActivity.setMode(2);
		}

		aView.drawLastMove();
		aView.setArrowsShown(true);

		active = true;

	}

	//GestureHandler実装
	public void handleTap(PointF touchPoint, PointF zoomPoint) {

		AppUtils.logInfo(this.toString() + "::handleSingleTapAtLocation");

		if(!active)
			return;

		GameView aView = getView();

		// The activity is looked up when the runnable runs, not when the tap arrives.
		aView.handler.post(new Runnable(){
			public void run() {
				GameActivity aActivity = getView().getGameActivity();
				if(aActivity != null){
					aActivity.setAutoPlay(!aActivity.isAutoPlay());
				}
			}
		});

	}

}
