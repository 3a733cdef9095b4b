/*
 * Keeps a game record as a list of Move records and converts it to and from a binary stream, CSA
 * text and a plain move listing. createMove builds each record from a move word and the board as
 * it stood before the move, and setMove appends it after dropping any moves at or past the given
 * count. writeTo writes a version tag, the GameHeader fields and exactly header.moveCount ten-byte
 * move records. readStream clears the list, parses the header through readHeader and reads that
 * many records back, so both sides must keep one field order. The tag read back decides which
 * trailing header fields exist.
 */
package jp.co.daldaro.AnKShogi.Game;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.daldaro.AnKShogi.AppUtils;
import jp.co.daldaro.AnKShogi.Shogi.MoveAnalyzer;
import jp.co.daldaro.AnKShogi.Shogi.ShogiRules;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * 対局記録
 * バイナリ形式で記録
 *
 */
public class Kifu {
	
	/**
	 * Parallel arrays, newest first, so FILE_VER_INT[0] (110) and FILE_VER_INT[1] (101) are the
	 * thresholds readHeader tests.
	 */
	private static final String[]	FILE_VER = {"AnkShogi0110", "AnkShogi0101", "AnkShogi0100"};
	private static final int[] 		FILE_VER_INT = {110, 101, 100};
	
	/**
	 * Stored before the moves in declaration order; savedAt exists from version 101 and the last
	 * three fields from 110.
	 */
	public static class GameHeader{
		public int gameType;		//ゲームタイプ
		public int humanSide;
		public int comLevel;		//COM思考レベル
		public int handicapType;	//ハンデの種類
		public int moveCount;		//指し手総数
		public int tesu;		//現在の手数(0始まり)
		public boolean useTakeBack;	//待った使用有無
		public boolean useHint;		//ヒント使用有無
		public int stopReason;		//対局終了理由
		public int winner;			//勝者色データ

		public String title;		//タイトル
		public String memo;			//備考
		public long	savedAt;		//保存日時(1970年1月1日深夜からのミリ秒、UTC)
		public int gameMode;		//ゲームモード種別
		public int secondaryMode;	//セカンダリモード種別
		public int thinkType;		//思考アルゴリズム種別
		
		public GameHeader() {// ヘッダをクリア
			savedAt = 0;
			gameMode = 0;
			secondaryMode = 0;
			thinkType = 0;
		}
	}
	
	public static class Move{
		public int moveWord;
		public byte fromCode;		//移動する駒
		public byte capturedCode;		//移動先にあった駒
		public int plusFlags;		//拡張情報
		
		public Move(){
			moveWord = 0;
			fromCode = 0;
			capturedCode = 0;
			plusFlags = 0;
		}
		
		@Override
		public String toString(){
			return String.format(
					"[" + super.toString()
					+ ", sasite=0x%X, code=0x%X, moti=0x%X, plus=0x%X]"
					, moveWord, fromCode, capturedCode, plusFlags );
		}
	}
	
	public int handicap;
	public ArrayList<Move> moves;
	
	public Kifu(){
		handicap = 0;
		moves = new ArrayList<Move>();
	}
	
	/**
	 * ファイルバージョンを識別
	 * @param tag
	 * @return バージョン番号、不明な形式は-1
	 */
	private int parseVersion(String tag){
		AppUtils.logInfo(toString() + "::getFileVer");
		AppUtils.logDebug(tag);
		int fileVer = -1;
		// Exact match only: "AnkShogi0101" yields 101, and any other tag leaves -1.
		for(int i = 0; i < FILE_VER.length; ++i){
			if(tag.equals(FILE_VER[i])){
				fileVer = FILE_VER_INT[i];
				AppUtils.logDebug("Kif file ver = " + FILE_VER_INT[i]);
				break;
			}
		}
		return fileVer;
	}
	
	/**
	 * 指し手と盤面から指し手データを作成
	 * @param moveWord 指し手
	 * @param board 盤面
	 * @return 指し手データ
	 */
	public static Move createMove(int moveWord, byte[] board){
		Move move = new Move();
		ShogiRules.Move shogiMove = new ShogiRules.Move(moveWord);
		ShogiRules.Square from = new ShogiRules.Square(shogiMove.getFromSquare());
		move.moveWord = moveWord;
		// Owner flag 0 is a board square, so the code comes from the board; otherwise it is a hand
		// slot whose piece is encoded in the square itself.
		if(from.getOwnerFlag() == 0){
			// 盤上の駒
			move.fromCode = board[from.getIndex()];
			// A promoting move stores the code ShogiRules.promote returns, so toCsaString later
			// names the promoted piece.
			if(shogiMove.getPromoteFlag() != 0){
				move.fromCode = ShogiRules.promote(move.fromCode, 1);
			}
		}
		else{
			// 持ち駒
			move.fromCode = from.getPiece();
		}
		// capturedCode is read before the move is applied, so the board passed in must be the position
		// before this move.
		move.capturedCode = board[shogiMove.getToSquare()];
		move.plusFlags = MoveAnalyzer.moveFlags(moveWord, board);
		return move;
	}
	
	public void clear(){
		moves.clear();
	}

	/**
	 * 指し手データをcompactにする
	 * @param last 指定局面より後ろの手を削除
	 */
	public void truncate(int last){
		// Removes from the end down to index last: five moves with last 3 drop indices 4 and 3,
		// leaving three; a last at or past the size removes nothing.
		int i = moves.size() - 1;
		while(i >= last){
			moves.remove(i);
			--i;
		}
	}
	
	/**
	 * 指し手データをセット(既存の続きからを記録とみなす)
	 * @param moveCount 初手からの手数
	 * @param move 差し手データ
	 * @return
	 */
	public boolean setMove(int moveCount, Move move){
		AppUtils.logInfo(toString() + "::setKifu");
		// A lower count means play resumed from an earlier position, so later moves are dropped
		// and this one lands at index moveCount; a higher count still appends at the end.
		if(moveCount < moves.size()){
			truncate(moveCount);
		}
		AppUtils.logDebug("size = " + moves.size() + "+1, " + move.toString());
		return moves.add(move);
	}
	
	/**
	 * ヘッダ部分を読み込み
	 * @param in
	 * @return true=完了
	 */
	public boolean readHeader(DataInputStream in, GameHeader header){
		AppUtils.logInfo(toString() + "::readHeadStream2");
		try{
			String tag = in.readUTF();
			int fileVer = parseVersion(tag);
			// An unknown tag also clears the move list.
			if(fileVer < 0){
				AppUtils.logError("error: ファイル形式が不正です");
				clear();
				return false;
			}
			header.gameType = in.readInt();
			header.humanSide = in.readInt();
			header.comLevel = in.readInt();
			header.handicapType = in.readInt();
			header.moveCount = in.readInt();
			header.tesu = in.readInt();
			header.useTakeBack = in.readBoolean();
			header.useHint = in.readBoolean();
			header.stopReason = in.readInt();
			header.winner = in.readInt();

			header.title = in.readUTF();
			header.memo = in.readUTF();
			// Version 101 and up carry savedAt; a version 100 file gets 0.
			if(fileVer >= FILE_VER_INT[1]){
				header.savedAt = in.readLong();
			}
			else{
				header.savedAt = 0;
			}
			// gameMode, secondaryMode and thinkType follow savedAt only in version 110 files; reading
			// them from older files would consume move data.
			if(fileVer >= FILE_VER_INT[0]){
				header.gameMode = in.readInt();	// 110から
				header.secondaryMode = in.readInt();		// 110から
				header.thinkType = in.readInt();	// 110から
			}
			else{
				header.gameMode = 0;	// 110未満は0
				header.secondaryMode = 0;		// 110未満は0
				header.thinkType = 0;	// 110未満は0
			}
			return true;				
		}
		catch(IOException ex){
			// End of stream also lands here, and header may already hold the fields read before
			// the failure.
			AppUtils.logError(ex.toString());
		}
		return false;
	}
	
	/**
	 * ヘッダ部分を読み込み
	 * @param stream
	 * @return true=完了
	 */
	public boolean readHeaderFrom(InputStream stream, GameHeader header){
		AppUtils.logInfo(toString() + "::readHeadStream");
		// Reads only the header, leaving the stream at the first move record.
		DataInputStream in = new DataInputStream(stream);
		return readHeader(in, header);
	}
	
	/**
	 * 棋譜をストリームに保存
	 * @param stream
	 */
	public boolean writeTo(OutputStream stream, GameHeader header){
		AppUtils.logInfo(toString() + "::writeStream");
		DataOutputStream out = new DataOutputStream(stream);
		// The count comes from the list and overwrites the caller's header.
		header.moveCount = moves.size();
		try{
			// Always the newest format, whatever version was read.
			out.writeUTF("AnkShogi0110");
			out.writeInt(header.gameType);
			out.writeInt(header.humanSide);
			out.writeInt(header.comLevel);
			out.writeInt(header.handicapType);
			out.writeInt(header.moveCount);
			out.writeInt(header.tesu);
			out.writeBoolean(header.useTakeBack);
			out.writeBoolean(header.useHint);
			out.writeInt(header.stopReason);
			out.writeInt(header.winner);
			// writeUTF rejects null, so empty strings replace missing text, also in the caller's
			// header.
			if(header.title == null){
				header.title = new String();
			}
			if(header.memo == null){
				header.memo = new String();
			}
			out.writeUTF(header.title);
			out.writeUTF(header.memo);
			// The current clock is saved, not header.savedAt, which stays unchanged.
			out.writeLong(System.currentTimeMillis());	// 現在日時
			out.writeInt(header.gameMode);				// 110から
			out.writeInt(header.secondaryMode);					// 110から
			out.writeInt(header.thinkType);					// 110から
			
			int moveCount = header.moveCount;
			// Each move record is 10 bytes: int moveWord, byte fromCode, byte capturedCode, int
			// plusFlags. readStream reads the same layout.
			for(int i = 0; i < moveCount; ++ i){
				Move move = moves.get(i);
				out.writeInt(move.moveWord);
				out.writeByte(move.fromCode);
				out.writeByte(move.capturedCode);
				out.writeInt(move.plusFlags);
			}
			
			out.flush();
			return true;
		}
		catch(IOException ex){
			AppUtils.logError(ex.toString());
		}
		return false;
	}

	// 棋譜をCSA形式に整形して返す
	public String toCsaString(Context context, GameHeader header){
		String resultStr = new String();
		String[] signs = { "+", "-" };
		String[] iniHandStr = { "11KY", "22KA", "82HI", "82HI11KY", "82HI22KA" };
		String[] pieceNameArray = {"FU", "KY", "KE", "GI", "KI", "KA", "HI", "OU", "TO", "NY", "NK", "NG", "  ", "UM", "RY"};
		// 対局者名
		if(header.gameMode==0 && header.gameType!=0){
			String name = context.getString(R.string.CSA_Name_Player, 1);	// 先手
			resultStr += "N+" + name + "\n";
			name = context.getString(R.string.CSA_Name_Player, 2);	// 後手
			resultStr += "N-" + name + "\n";
		}
		else{
			for(int i = 0; i < 2; ++i){
				resultStr += "N"+signs[i];
				if(i==header.humanSide){
					resultStr += context.getString(R.string.CSA_Name_You);	// 自分
				}
				else{
					resultStr += context.getString(R.string.CSA_Name_Com, header.comLevel);	// COMモード
				}
				resultStr += "\n";
			}
		}
		// 開始局面の宣言
		resultStr += "PI";
		// Values outside 0 to 5 fall to default and add no removed pieces.
		switch(header.handicapType){
		default:
		case 0: // 平手
			break;
		case 5: // 二枚落ち
			resultStr += iniHandStr[4];
			break;
		case 1: // 香落ち
			resultStr += iniHandStr[0];
			break;
		case 2: // 角落ち
			resultStr += iniHandStr[1];
			break;
		case 4: // 飛香落ち
			resultStr += iniHandStr[3];
			break;
		case 3: // 飛落ち
			resultStr += iniHandStr[2];
			break;
		}
		resultStr += "\n";
		// Any handicap gives the second side the first move; nextSide uses the same test so the
		// move signs agree.
		resultStr += header.handicapType>0?"-\n":"+\n";

		int nextSide = header.handicapType > 0 ? 1 : 0;
		for(int i = 0; i < moves.size(); ++ i){
			Move move = moves.get(i);
			ShogiRules.Move shogiMove = new ShogiRules.Move(move.moveWord);
			ShogiRules.Square from = new ShogiRules.Square(shogiMove.getFromSquare());
			ShogiRules.Square to = new ShogiRules.Square(shogiMove.getToSquare());
			ShogiRules.Piece piece = new ShogiRules.Piece(move.fromCode);

			resultStr+=signs[nextSide];	// 手番
			// A first-side kind 1 piece from file 7 rank 7 to file 7 rank 6 gives +7776FU; drops
			// print 00 as the source.
			if(from.getOwnerFlag()>0){	// 持ち駒の時は00を表示
				resultStr+="00";
			}
			else{	// それ以外はfromを表示
				resultStr+=""+from.getFile()+from.getRank();
			}
			resultStr+=""+to.getFile()+to.getRank();					// toを表示
			resultStr += pieceNameArray[piece.getKind() - 1];	// 駒の種類
			resultStr += "\n";
			nextSide ^= 1;
		}

		return resultStr;
	}
	
	// 差し手のみの棋譜を日本語で返す
	public String toMailString(Context context, GameHeader header) {
		String resultStr = new String();
		Move lastMove;
		Move beforeMove;

		int nextSide = header.handicapType > 0 ? 1 : 0;
		String[] turnText = context.getResources().getStringArray(R.array.teban_mail);
		for(int i = 0; i < moves.size(); ++ i){
			// Two moves per line: odd indices follow a space and later even ones start a new line,
			// so three moves give "a b", a newline, then "c".
			if(i % 2 != 0){
				resultStr += " ";
			}
			else{
				if(i!=0){
					resultStr += "\n";
				}
			}
			lastMove = moves.get(i);
			beforeMove = null;
			// beforeMove stays null for the first move; from the second on it is the previous move.
			if(i>0){
				beforeMove = moves.get(i-1);
			}
			// turnText is indexed by side, so teban_mail needs at least two entries.
			resultStr += turnText[nextSide]; 
			resultStr += ShogiRules.getKifuString(context, lastMove, beforeMove);
			nextSide ^= 1;
		}

		resultStr += "\n";
		return resultStr;
	}

	/**
	 * ストリームから読み込み
	 * @param stream
	 * @return true=完了
	 */
	public boolean readStream(InputStream stream, GameHeader header){
		AppUtils.logInfo(toString() + "::readStream");
		DataInputStream in = new DataInputStream(stream);
		
		// After an IOException midway the list keeps the records read so far.
		clear();
		try{
			if(!readHeader(in, header)){
				return false;
			}
			int moveCount = header.moveCount;
			for(int i = 0; i < moveCount; ++ i){
				Move move = new Move();
				move.moveWord = in.readInt();
				move.fromCode = in.readByte();
				move.capturedCode = in.readByte();
				move.plusFlags = in.readInt();

				if(!moves.add(move)){
					AppUtils.logError("error: リストへの追加に失敗しました");
					clear();
					return false;
				}
			}
			
			return true;
		}
		catch(IOException ex){
			AppUtils.logError(ex.toString());
		}
		return false;
	}
}
