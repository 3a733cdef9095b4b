/*
 * Reads the current move aloud as a chain of raw audio clips. startWork builds the list: side to
 * move, square (or the "same" clip when the move lands where the previous one did), piece kind,
 * and one clip per attribute flag. For an empty kifu it uses only a welcome clip. Each clip's
 * onCompletion starts the next one. When the list runs out, reading is disabled, playback fails or
 * the user taps, playNext queues exactly one of start or skipTurn on the GL thread. The active
 * flag makes that hand-off happen once.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.graphics.PointF;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.touch.TouchGestureHandler;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogiLite.R;

public class SoundPlaybackWork extends TouchGestureHandler 
	implements MediaPlayer.OnCompletionListener {

	//GameViewへの参照
	private WeakReference<GameView> viewRef = null;
	private GameView getView() {
		if(viewRef != null){
			return viewRef.get();
		}
		return null;
	}

	//ワーク継続中フラグ
	private boolean active = false;
	/**
	 * Set by a tap so that a completion callback that arrives late does not start another clip.
	 */
	private boolean skipped = false;

	//再生対象クリップリスト
	private ArrayList<Integer> clips = new ArrayList<Integer>();

	//再生中メディアプレイヤ
	private MediaPlayer player = null;

	//再生クリップ数
	private int clipIndex = 0;

	/**
	 * The tap handler acts only at 0 and then increments it, so only the first tap skips.
	 * updateWork advances only at 99.
	 */
	private int stage = 0;

	/**
	 * True when the kifu was empty, which makes playNext call start instead of skipTurn.
	 */
	private boolean welcome = false;

	public SoundPlaybackWork() {

	}

	public void setView(GameView view){
		viewRef = new WeakReference<GameView>(view);
	}

	//タッチジェスチャー状態
	public int getState() {
		return 4;
	}

	//TouchGestureHandler class override
	public void endWork() {

		// Stops and releases any playing clip so audio ends with the work.
		AppUtils.logInfo(this.toString() + "::endWork");

		active = false;

		if (player!=null) {
			try {
				player.stop();
				player.release();
			} catch (IllegalStateException e) {
				AppUtils.logError(e.toString());
				e.printStackTrace();
			}
			player = null;
		}

	}

	public void updateWork() {

		if(!active)
			return;

		if(stage == 99){
			playNext();
		}

	}

	public void startWork() {

		AppUtils.logInfo(this.toString() + "::startWork");

		GameView aView = getView();
		GameActivity aActivity = aView.getGameActivity();
		if(aActivity != null){
			aActivity.setMode(0);
		}

		if(aView.kifu.moves.size()==0){
			clips.add(R.raw.f_wellcome);
			welcome = true;
		}
		else{

			// The clip list describes the move at index tesu.
			Kifu.Move curMove = aView.kifu.moves.get(aView.tesu);

			// The row is 1 when komaochi is above zero and 0 otherwise. The column is teban.
			final int[][] turns = {
					{R.raw.f_black, R.raw.f_white},
					{R.raw.f_sitate, R.raw.f_uwate}
			};

			// 81 entries, indexed by the destination square index, nine per line in index order.
			final int[] places = {
					R.raw.f_ia,R.raw.f_ha,R.raw.f_ga,R.raw.f_fa,R.raw.f_ea,R.raw.f_da,R.raw.f_ca,R.raw.f_ba,R.raw.f_aa,
					R.raw.f_ib,R.raw.f_hb,R.raw.f_gb,R.raw.f_fb,R.raw.f_eb,R.raw.f_db,R.raw.f_cb,R.raw.f_bb,R.raw.f_ab,
					R.raw.f_ic,R.raw.f_hc,R.raw.f_gc,R.raw.f_fc,R.raw.f_ec,R.raw.f_dc,R.raw.f_cc,R.raw.f_bc,R.raw.f_ac,
					R.raw.f_id,R.raw.f_hd,R.raw.f_gd,R.raw.f_fd,R.raw.f_ed,R.raw.f_dd,R.raw.f_cd,R.raw.f_bd,R.raw.f_ad,
					R.raw.f_ie,R.raw.f_he,R.raw.f_ge,R.raw.f_fe,R.raw.f_ee,R.raw.f_de,R.raw.f_ce,R.raw.f_be,R.raw.f_ae,
					R.raw.f_if,R.raw.f_hf,R.raw.f_gf,R.raw.f_ff,R.raw.f_ef,R.raw.f_df,R.raw.f_cf,R.raw.f_bf,R.raw.f_af,
					R.raw.f_ig,R.raw.f_hg,R.raw.f_gg,R.raw.f_fg,R.raw.f_eg,R.raw.f_dg,R.raw.f_cg,R.raw.f_bg,R.raw.f_ag,
					R.raw.f_ih,R.raw.f_hh,R.raw.f_gh,R.raw.f_fh,R.raw.f_eh,R.raw.f_dh,R.raw.f_ch,R.raw.f_bh,R.raw.f_ah,
					R.raw.f_ii,R.raw.f_hi,R.raw.f_gi,R.raw.f_fi,R.raw.f_ei,R.raw.f_di,R.raw.f_ci,R.raw.f_bi,R.raw.f_ai,
			};

			// Indexed by piece kind minus one, so kind 1 reads entry 0. An entry of 0 has no clip
			// and is skipped below.
			final int[] kinds = {
					R.raw.f_pawn,R.raw.f_lance,R.raw.f_knight,R.raw.f_silver,R.raw.f_gold,R.raw.f_bishop,R.raw.f_rook,R.raw.f_king,
					R.raw.f_pro_pawn,R.raw.f_pro_lance,R.raw.f_pro_knight,R.raw.f_pro_silver,0,R.raw.f_horse,R.raw.f_dragon,
			};

			final int[] attrs = {
					R.raw.f_right,R.raw.f_left,R.raw.f_up,R.raw.f_straight,
					R.raw.f_approach,0,
					R.raw.f_retreat,R.raw.f_drop,R.raw.f_promote,R.raw.f_non_promote
			};

			// Each flag is one bit, from 1 up to 512. attrs[i] is played when plusFlags has
			// flags[i] set. For example, plusFlags 257 (1 plus 256) adds attrs[0] and then
			// attrs[8].
			final int[] flags = {
				1,2,4,8,
				16,32,
				64,128,256,512
			};

			final ShogiRules.Move thisMove = new ShogiRules.Move(curMove.moveWord);

			int komaochi = 0;
			if(aView.komaochi > 0) komaochi = 1;
			clips.add(turns[komaochi][aView.teban]);

			ShogiRules.Square destination = new ShogiRules.Square(thisMove.getToSquare());
			ShogiRules.Move prevMove = null;
			// The previous move exists only from the second move on, and only its destination is
			// compared.
			if(aView.tesu > 0)
			{
				Kifu.Move prevKifuMove = aView.kifu.moves.get(aView.tesu-1);
				if(prevKifuMove != null)
				{
					prevMove = new ShogiRules.Move(prevKifuMove.moveWord);
				}
			}

			if(prevMove != null && prevMove.getToSquare() == destination.getIndex())
			{
				clips.add(R.raw.f_same);
			}
			else
			{
				clips.add(places[destination.getIndex()]);
			}

			// The piece is taken from the move's fromCode, not from the board.
			ShogiRules.Piece destinationPiece = new ShogiRules.Piece(curMove.fromCode);
			byte movePieceType = destinationPiece.getKind();
			// When getPromoteFlag is non-zero, the piece is announced by its unpromoted kind.
			if(thisMove.getPromoteFlag()!=0){
				movePieceType = destinationPiece.getUnpromotedKind();
			}

			int kindResId = kinds[movePieceType-1];
			if(kindResId != 0)
			{
				clips.add(kindResId);
			}

			for(int i=0; i<10; i++)
			{
				if((curMove.plusFlags & flags[i]) != 0 )
				{
					int attrResId = attrs[i];
					if(attrResId != 0)
					{
						clips.add(attrResId);
					}
				}
			}

		}

		active = true;
		skipped = false;

		// If reading is disabled, or the first clip can't start, the work moves on at once through
		// playNext.
		if(aView.isYomiageEnabled() && playNextClip()){
			//再生予約完了
		}
		else{
			active = true;

			playNext();
		}

	}

	/**
	 * Returns false when the list was dropped by a tap, is used up, or MediaPlayer throws
	 * IllegalStateException. clipIndex advances before playback, so a clip that fails is not
	 * retried. The previous player is released before a new one is created.
	 */
	public boolean playNextClip(){

		if(clips == null)
			return false;

		if(clipIndex >= clips.size()){
			//再生対象なし、もしくは再生終了
			return false;
		}

		int clip = clips.get(clipIndex);
		clipIndex++;

		if(player != null){
			try {
				player.stop();
				player.release();
			} catch (IllegalStateException e) {
				AppUtils.logError(e.toString());
				e.printStackTrace();
			}
			player = null;
		}

		final GameView aView = getView();
		try {
			player = MediaPlayer.create(aView.getContext(), clip);
			player.setOnCompletionListener(this);
			player.start();
			return true;
		} catch (IllegalStateException e) {
			AppUtils.logError(e.toString());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * One-shot: clearing active here makes later taps, updateWork calls and completions return
	 * early. The chosen call is queued to run on the GL thread.
	 */
	private void playNext(){
		AppUtils.logInfo(this.toString() + "::nextWork");

		final GLSurfaceView aView = getView();

		if(!active)
			return;

		active = false;

		if (welcome) {
			aView.queueEvent(new Runnable(){
				public void run() {
					getView().start();
				}
			});
		}
		else {
			aView.queueEvent(new Runnable(){
				public void run() {
					getView().skipTurn();
				}
			});
		}
	}

	//GestureHandler実装
	public void handleTap(PointF touchPoint, PointF zoomPoint) {

		AppUtils.logInfo(this.toString() + "::handleSingleTapAtLocation");

		if(!active)
			return;

		GameView aView = getView();

		// Stops the current clip and drops the list so that no further clip can start. Auto play
		// is asked to stop, and the work moves on.
		if(stage == 0){
			//タップで再生を中断し、次の手番へ進む
			skipped = true;

			if(player != null){
				try {
					player.stop();
					player.release();
				} catch (IllegalStateException e) {
					AppUtils.logError(e.toString());
					e.printStackTrace();
				}
				player = null;
			}
			clips = null;

			if(aView.autoPlaying){
				aView.stopRequested = true;
			}
			playNext();
			stage++;
		}

	}
	/**
	 * Releases the player that finished and, unless a tap skipped playback, starts the next clip
	 * or finishes through playNext.
	 */
	public void onCompletion(MediaPlayer mp) {

		AppUtils.logInfo(this.toString() + "::onCompletion");

		// Clean up after the media player
		mp.release();

		if(!active)
			return;

		if(skipped)
			return;
		
		if(playNextClip()){
		}
		else{
			playNext();
		}

	}

}
