/*
 * Encodes shogi pieces, squares and moves as small integers and applies the game's rules to them.
 * A position is a 95-byte array. Cells 0–80 are the board, indexed row*9 + column with column 0
 * being file 9, and cells 81–94 hold hand counts for each side and for kinds 1–7. generateMoves is
 * the core: it marks reachable squares in an 81-byte array through scanSquare. isInCheck,
 * isCheckmate and the two ...AfterMove helpers call it again on copied positions, which keeps the
 * legality checks nested to a fixed depth. The remaining methods unpack move words and turn a
 * recorded move into notation text through Android string resources.
 */
package jp.co.daldaro.AnKShogi.Shogi;

import android.content.Context;

import jp.co.daldaro.AnKShogi.Game.Kifu;
import jp.co.daldaro.AnKShogi.MainActivity;
import jp.co.daldaro.AnKShogiLite.R;

/**
 * 将棋のルールに従った情報
 */
public class ShogiRules {
	
	/**
	 * 駒の成り／不成を切り替える
	 * @param piece 駒
	 * @param promoteFlag 0なら不成, それ以外なら成り
	 * @return 切り替えた駒
	 */
	public static byte promote(byte piece, int promoteFlag) {
		
		// 成り駒かどうかをチェック
		if (getPromotedFlag(piece) != 0) {
			// 成り駒
			if (promoteFlag != 0) {
				return piece;
			}
			// A promoted kind is its base kind plus 8, so 14 becomes 6 here. Only the low nibble
			// changes, so the owner bit in bit 7 stays intact.
			piece -= 8;
		} else {
			// 成っていない駒
			if (promoteFlag == 0) {
				return piece;
			}
			// Adding 8 maps kinds 1–7 onto 9–15, so 6 becomes 14; getPromotedFlag treats 9–15 as
			// promoted.
			piece += 8;
		}
		return piece;
	}
	
	/**
	 * Kind is the low nibble (1–15) and bit 7 is the owner, so either side's piece gives the same
	 * kind.
	 */
	public static byte getPieceKind(byte piece) {
		return (byte)(piece & 0x0F);
	}

	/**
	 * Gives 0 or 1. The byte is sign-extended first, but the 0x80 mask still isolates that one
	 * bit.
	 */
	public static int getOwner(byte piece) {
		return (piece & 0x80) >> 7;
	}

	// 成り駒なら 1, それ以外は 0
	public static int getPromotedFlag(byte piece) {
		// Integer division by 9 sends kinds 1–8 to 0 and 9–15 to 1, so a king (8) counts as
		// unpromoted.
		return ShogiRules.getPieceKind(piece) / 9;
	}
	
	/**
	 * Column index 0 is file 9: pos 0 gives 9 and pos 8 gives 1.
	 */
	public static int getFile(int pos) {
		return 9 - (pos % 9);
	}
	
	/**
	 * Row index plus one, so pos 0–8 is rank 1 and pos 72–80 is rank 9.
	 */
	public static int getRank(int pos) {
		return (pos / 9) + 1;
	}
	
	/**
	 * Inverse of getOwner and getPieceKind. Side 1 sets bit 7, which makes the byte negative; side
	 * 1 with kind 3 is 0x83.
	 */
	public static byte encodePiece(int side, byte kind) {
		return (byte)(side << 7 | kind);
	}
	
	/**
	 * Same bit as getOwner, but taken from an int; in a packed move word this bit is the promotion
	 * flag.
	 */
	public static int getOwnerBit(int code) {
		return ((code & 0x80) >> 7);
	}
	
	/**
	 * Keeps the low seven bits: a piece byte without its owner, or the destination of a packed
	 * move.
	 */
	public static int getPieceCode(int code) {
		return (code & 0x7F);
	}
	
	/**
	 * Hand cells start at 81, seven per side in kind order. Example: pos 90 is 9 past 81, giving
	 * side 9/7 = 1 and kind 9%7+1 = 3. Board squares return 0, and callers use that to tell the
	 * two apart.
	 */
	public static byte getHandPiece(int pos) {
		if (pos < 81) {
			return 0;
		}
		pos -= 81;
		return ShogiRules.encodePiece(pos / 7, (byte)((pos % 7) + 1));
	}
	
	/**
	 * Inverse of getHandPiece: side 1 with kind 3 gives 81 + 7 + 2 = 90.
	 */
	public static int getHandIndex(int side, byte kind) {
		return 81 + (side * 7) + (kind - 1);
	}
	
	/**
	 * Reads the count straight from the position array, so cell must hold all 95 cells of a full
	 * position.
	 */
	public static byte getHandCount(byte [] cell, int side, byte kind) {
		return cell[getHandIndex(side, kind)];
	}

	/**
	 * 盤上のマスならそのまま、駒台のマスなら駒の種類 - 1 を返す
	 * @param pos マス
	 * @return インデックス
	 */
	public static int getSquareOrKindIndex(int pos) {
		// Example: pos 88 decodes to side 1, kind 1, so this returns 0. Board squares come back
		// unchanged.
		byte handPiece = getHandPiece(pos);
		if (handPiece == 0) {
			return pos;
		}
		return getPieceKind(handPiece) - 1;
	}

	/**
	 * 盤上のマスなら 0、駒台のマスなら持ち主 + 1 を返す
	 * @param pos マス
	 * @return フラグ
	 */
	public static int getOwnerFlag(int pos) {
		byte handPiece = getHandPiece(pos);
		if (handPiece == 0) {
			return 0;
		}
		// Example: pos 88 belongs to side 1, giving 2. A flag of 1 means a hand cell of side 0.
		return getOwner(handPiece) + 1;
	}

	/**
	 * Move words keep the source in bits 8 and up, so hand cells 81–94 fit there as well as board
	 * squares.
	 */
	public static int getFromSquare(int code) {
		return code >> 8;
	}

	/**
	 * Bit 7 of the move word, the same position as the owner bit of a piece.
	 */
	public static int getPromoteFlag(int code) {
		return getOwnerBit(code);
	}

	public static int getToSquare(int code) {
		return getPieceCode(code);
	}

	/**
	 * Example: from 60 to 51 with promotion gives 15360 | 51 | 128 = 15539, and the getters
	 * recover 60, 51 and 1. promoteFlag must be 0 or 1 and tsq below 128, or the fields overlap.
	 */
	public static int packMove(int fsq, int tsq, int promoteFlag) {
		return fsq << 8 | tsq | promoteFlag << 7;
	}

	/**
	 * 手番を調べる
	 * @param ply 手数
	 * @param handicap 駒落ちの種類 (0 より大きければ後手から指す)
	 * @return 手番 (0:先手, 1:後手)
	 */
	public static int getSideToMove(int ply, int handicap) {
		// Even plies belong to side 0 unless handicap is positive, in which case side 1 moves
		// first: ply 0 with handicap 2 gives 1.
		int side = ply % 2;
		return handicap > 0 ? side ^ 1 : side;
	}

	/**
	 * 成れるかどうかを調べる
	 * @param from 移動元のマス
	 * @param to 移動先のマス
	 * @param board 盤面
	 * @return 1:必ず成る, -1:成りを選べる, 0:成れない
	 */
	public static int getPromotionType(int from, int to, byte [] board) {
		// For a board square this is the square itself, so board[fromIndex] is the moving piece.
		int fromIndex = getSquareOrKindIndex(from);
		if (getOwnerFlag(from) != 0) {
			// 駒台から打つ手は成れない
			return 0;
		}
		byte piece = board[fromIndex];
		int side = getOwner(piece);
		if (getPromotedFlag(piece) != 0) {
			// 既に成っている
			return 0;
		}
		// Ranks become zero-based and are mirrored for side 1, so 0 is always the mover's farthest
		// row and rows 0–2 form its promotion zone. Example: a side-1 piece landing on index 58 is
		// on row 6, which mirrors to 2.
		int toRank = getRank(to) - 1;
		int fromRank = getRank(fromIndex) - 1;
		if (side != 0) {
			toRank = 8 - toRank;
			fromRank = 8 - fromRank;
		}
		byte kind = getPieceKind(piece);
		// Pawns and lances on the last row, and knights on the last two rows, could never move
		// again, so promotion is forced there.
		if (kind != 1 && kind != 2) {
			if (kind == 3 && toRank < 2) {
				// 行き所のない桂馬
				return 1;
			}
		} else if (toRank < 1) {
			// 行き所のない歩・香車
			return 1;
		}
		// Gold, king and any kind outside 1, 2, 3, 4, 6 and 7 never promote. The rest may choose
		// only when the source or destination lies in the zone. Example: a silver moving from
		// mirrored rank 4 to rank 2 returns -1.
		if (kind != 1 && kind != 2 && kind != 3 && kind != 4 && kind != 6 && kind != 7 || toRank >= 3 && fromRank >= 3) {
			return 0;
		}
		return -1;
	}

	/**
	 * 棋譜用の駒の文字列を作る
	 * @param context コンテキスト
	 * @param piece 駒
	 * @param promoteFlag 成りフラグ
	 * @param modifiers 付加する文字列のビットフラグ
	 * @return 駒の文字列
	 */
	public static String getPieceString(Context context, byte piece, int promoteFlag, int modifiers) {
		// Both arrays come from app resources. komaStrings is indexed by kind - 1 and plusStrings
		// by modifier bit.
		String[] komaStrings = context.getResources().getStringArray(R.array.KifuString_Koma);
		String[] plusStrings = context.getResources().getStringArray(R.array.KifuString_Plus);
		int[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
		Piece p = new Piece(piece);
		int kind = p.getKind();
		// A promoting move is named by the unpromoted kind, even when piece already carries a
		// promoted kind.
		if (promoteFlag != 0) {
			kind = p.getUnpromotedKind();
		}
		kind--;
		String result = komaStrings[kind];
		// Each set bit among the low ten bits of modifiers appends its suffix, in bit order. For
		// example, modifiers 5 appends plusStrings[0] and then plusStrings[2].
		for (int i = 0; i < 10; i++) {
			if ((bits[i] & modifiers) != 0) {
				result = result + plusStrings[i];
			}
		}
		return result;
	}

	/**
	 * 棋譜用の行き先の文字列を作る
	 * @param context コンテキスト
	 * @param move 指し手
	 * @param prevMove 直前の指し手
	 * @return 行き先の文字列 (直前と同じマスなら「同」)
	 */
	public static String getToSquareString(Context context, int move, int prevMove) {
		// getKifuString passes 0 as prevMove when there is no previous move, and 0 decodes to
		// destination 0.
		Move m1 = new Move(move);
		Move m2 = new Move(prevMove);
		// getToSquare masks off the from square and the promotion bit, leaving only the
		// destination index.
		Square to1 = new Square(m1.getToSquare());
		Square to2 = new Square(m2.getToSquare());
		// When the destinations match, the single "same square" word replaces the coordinates.
		if (to1.getIndex() == to2.getIndex()) {
			return context.getString(R.string.KifuString_Even);
		}
		String[] colStrings = context.getResources().getStringArray(R.array.CoordString_Col);
		String[] rowStrings = context.getResources().getStringArray(R.array.CoordString_Row);
		// Both coordinate arrays are indexed from 0, so file 7 rank 6 reads colStrings[6] and
		// rowStrings[5].
		return colStrings[to1.getFile() - 1] + rowStrings[to1.getRank() - 1];
	}

	// 記号形式の棋譜文字列を作る
	private static String getAlphaKifuString(Context context, Kifu.Move entry) {
		String[] komaStrings = context.getResources().getStringArray(R.array.KifuString_Koma);
		String[] colStrings = context.getResources().getStringArray(R.array.CoordString_Col);
		String[] rowStrings = context.getResources().getStringArray(R.array.CoordString_Row);
		// moveWord gives the squares and the promotion bit. fromCode supplies the piece, and
		// capturedCode decides the capture mark.
		Move move = new Move(entry.moveWord);
		Square from = new Square(move.getFromSquare());
		Square to = new Square(move.getToSquare());
		Piece p = new Piece(entry.fromCode);
		int kind = p.getKind();
		if (move.getPromoteFlag() != 0) {
			kind = p.getUnpromotedKind();
		}
		kind--;
		String s1 = komaStrings[kind];
		String s2;
		String mark;
		// Source indexes of 81 and above are hand cells, so a drop prints no source coordinates.
		if (from.getIndex() >= 81) {
			// 駒台から打つ
			s2 = s1;
			mark = "*";
		} else {
			int file = from.getFile();
			int rank = from.getRank();
			s2 = s1 + colStrings[file - 1] + rowStrings[rank - 1];
			if (entry.capturedCode != 0) {
				mark = "x";
			} else {
				mark = "-";
			}
		}
		// The result reads piece, source, mark, destination and an optional plus, or piece, '*'
		// and destination for a drop.
		String s3 = s2 + mark;
		int file = to.getFile();
		int rank = to.getRank();
		String s4 = s3 + colStrings[file - 1] + rowStrings[rank - 1];
		return move.getPromoteFlag() != 0 ? s4 + "+" : s4;
	}

	/**
	 * 棋譜の文字列を作る
	 * @param context コンテキスト
	 * @param entry 指し手
	 * @param prevEntry 直前の指し手 (なければ null)
	 * @return 棋譜の文字列
	 */
	public static String getKifuString(Context context, Kifu.Move entry, Kifu.Move prevEntry) {
		// Japanese notation puts the destination before the piece name; other locales use the
		// symbolic form built by getAlphaKifuString.
		if (MainActivity.isJapanese()) {
			return (prevEntry != null ? getToSquareString(context, entry.moveWord, prevEntry.moveWord) : getToSquareString(context, entry.moveWord, 0))
					+ getPieceString(context, entry.fromCode, new Move(entry.moveWord).getPromoteFlag(), entry.plusFlags);
		}
		return getAlphaKifuString(context, entry);
	}

	/**
	 * 初期配置を設定する
	 * @param board 盤面
	 * @param handicap 駒落ちの種類
	 */
	public static void setupBoard(byte [] board, int handicap) {
		// Copies a fixed 95-cell layout over both the board squares and the hand counts, so
		// nothing from an earlier position remains.
		System.arraycopy(new byte[]{-126, -125, -124, -123, -120, -123, -124, -125, -126, 0, -121, 0, 0, 0, 0, 0, -122,
				0, -127, -127, -127, -127, -127, -127, -127, -127, -127, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0, 0, 7, 0, 2, 3, 4, 5, 8, 5,
				4, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, board, 0, 95);
		// Handicap values 1 to 5 empty one or two of cells 8, 16 and 10, all in the first two
		// rows; any other value keeps the full layout. A positive handicap also makes
		// getSideToMove give side 1 the first move.
		if (handicap == 1) {
			board[8] = 0;
		} else if (handicap == 2) {
			board[16] = 0;
		} else if (handicap == 3) {
			board[10] = 0;
		} else if (handicap == 4) {
			board[8] = 0;
			board[10] = 0;
		} else if (handicap == 5) {
			board[10] = 0;
			board[16] = 0;
		}
	}
	
	public static boolean isInCheck(int side, byte [] board) {
		// Scratch output for generateMoves; only its check result matters here.
		byte [] moveCell = new byte [81];

		for (int pos = 0; pos < 81; pos ++) {
			// Every piece of the other side is scanned, and the first one whose moves reach a
			// code-8 piece ends the search.
			if (board[pos] != 0 && getOwner(board[pos]) == (side ^ 1)) {
				// Passing legalOnly=false here matters, because filtering would call
				// isCheckedAfterMove, which calls isInCheck again and could recurse without end.
				final boolean givesCheck = generateMoves(pos, board, moveCell, false, false, null);
				if (givesCheck) {
					// 王手だった
					return true;
				}
			}
		}
		
		// 王手ではなかった
		return false;
	}

	public static boolean isCheckmate(int side, byte [] board) {
		// One scratch array and one counter are reused. Each completed generateMoves call
		// overwrites moveCount.count, so a value from an earlier piece never carries into the next
		// test.
		byte [] moveCell = new byte [81];
		ShogiRules.MoveCounter moveCount = new ShogiRules.MoveCounter();

		// Drops are tried before board moves, and any single legal move ends the search with
		// false. The result is true whenever side has no legal move at all, because this method
		// does not itself test whether side is in check.
		for (byte kind = 1; kind <= 7; kind ++) {
			int count = getHandCount(board, side, kind);
			if (count <= 0) {
				continue;
			}
			int from = getHandIndex(side, kind);
			// noPawnDropMate=false is passed here, so the mate test does not itself apply the rule
			// against pawn-drop mate, which avoids nested mate searches.
			generateMoves(from, board, moveCell, true, false, moveCount);
			if (moveCount.count > 0) {
				// 詰みじゃなかった
				return false;
			}
		}
		
		// Empty squares are skipped; generateMoves returns early on them without updating
		// moveCount.
		for (int from = 0; from < 81; from ++) {
			if (board[from] == 0 || getOwner(board[from]) != side) {
				continue;
			}
			
			generateMoves(from, board, moveCell, true, false, moveCount);
			if (moveCount.count > 0) {
				return false;
			}
		}
		return true;
	}
	 
	/**
	 * 手を生成
	 * @param legalOnly 自玉に王手がかかる手を除くなら true
	 * @param noPawnDropMate 歩を打つ手で相手玉が詰む手を除くなら true
	 * @return 相手玉に当たる手があれば true
	 */
	public static boolean generateMoves(int from, byte [] board, byte [] moves, boolean legalOnly, boolean noPawnDropMate, MoveCounter moveCount) {
		// Gathers the move count and the check flag across all scanSquare calls for this one
		// source.
		final ScanInfo info = new ScanInfo();
		
		// 出力配列をクリア
		for (int pos = 0; pos < 81; pos ++) {
			moves[pos] = 0;
		}
		if (from < 81) {
			// 盤面の駒から指し手を生成

			if (board[from] == 0) {
				return false; // 移動元に駒がない
			}
			// 指し手を生成するコマの持ち主を調べる
			int side = getOwner(board[from]);
			// cur_file is the column index (0 is file 9) and cur_rank is the row index, matching
			// the square index rank*9 + file.
			int cur_file = from % 9;
			int cur_rank = from / 9;
			
			// 行き先を算出するためのベクトル
			int dx, dy;
			
			// 先後で移動ベクトルが変わる(0:先手,1:後手)
			if (side == 0) {
				// Side 0 advances toward row 0, so forward is cur_rank - dy for either side.
				dy = 1;
			} else {
				dy = -1;
			}

			switch (getPieceKind(board[from])) {
				case 1: // 歩は 1通り
					scanSquare(from, cur_file, cur_rank-1*dy, side, board, moves, legalOnly, info);
					break;
					
				case 2: // 香車は前方へ進めるだけ
					// The lance steps forward until scanSquare reports the edge, an own piece or a
					// capture.
					for (int rank = cur_rank -1*dy; rank >= 0 && rank < 9; rank -= 1*dy) {
						if (!scanSquare(from, cur_file, rank, side, board, moves, legalOnly, info)) {
							break;
						}
					}
					break;
					
				case 3: { // 桂馬は 2通り
					// Example: a side-0 knight at index 72 (column 0, row 8) targets row 6. It
					// reaches index 55, while column -1 is rejected as off-board.
					int rank = cur_rank - 2*dy;
					scanSquare(from, cur_file+1, rank, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, rank, side, board, moves, legalOnly, info);
					break;
				}

				case 4: // 銀は 5通り
					scanSquare(from, cur_file  , cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank+1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank+1*dy, side, board, moves, legalOnly, info);
					break;

				case 5: // 金と成り駒は同じなので一気に処理
				case 9:
				case 10:
				case 11:
				case 12:
					 //  ６通り
					scanSquare(from, cur_file  , cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					
					scanSquare(from, cur_file-1, cur_rank, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank, side, board, moves, legalOnly, info);
					
					scanSquare(from, cur_file, cur_rank+1*dy, side, board, moves, legalOnly, info);
					break;

				case 6: { // 角行
					// Each flag stops its diagonal at the first blocker while the other diagonal
					// keeps going. yd is the distance from cur_rank and grows by one per column.
					boolean upLeft = true;
					boolean downLeft = true;
					int yd = 1;
					for (dx = cur_file-1; dx >= 0; dx --) {
						if (upLeft) {
							upLeft = scanSquare(from, dx, cur_rank-yd, side, board, moves, legalOnly, info);
						}
						if (downLeft) {
							downLeft = scanSquare(from, dx, cur_rank+yd, side, board, moves, legalOnly, info);
						}
						yd++;
					}
					boolean upRight = true;
					boolean downRight = true;
					yd = 1;
					for (dx = cur_file+1; dx < 9; dx ++) {
						if (upRight) {
							upRight = scanSquare(from, dx, cur_rank-yd, side, board, moves, legalOnly, info);
						}
						if (downRight) {
							downRight = scanSquare(from, dx, cur_rank+yd, side, board, moves, legalOnly, info);
						}
						yd++;
					}
					break;
				}
					
				case 7: // 飛車は先後の区別なし
					// Each ray stops at the first square where scanSquare returns false.
					for (dx = cur_file-1; dx >= 0; dx --)
						if (!scanSquare(from, dx, cur_rank, side, board, moves, legalOnly, info)) break;
					for (dx = cur_file+1; dx < 9; dx ++)  
						if (!scanSquare(from, dx, cur_rank, side, board, moves, legalOnly, info)) break;
					// dy is reused here as a loop variable. The direction it held is no longer
					// needed, since rook rays do not depend on side.
					for (dy = cur_rank-1; dy >= 0; dy --)
						if (!scanSquare(from, cur_file, dy, side, board, moves, legalOnly, info)) break;
					for (dy = cur_rank+1; dy < 9; dy ++)
						if (!scanSquare(from, cur_file, dy, side, board, moves, legalOnly, info)) break;
					
					break;
					
				case 8: // 玉は 8通り
					scanSquare(from, cur_file  , cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank,      side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank,      side, board, moves, legalOnly, info);
					scanSquare(from, cur_file  , cur_rank+1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank+1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank+1*dy, side, board, moves, legalOnly, info);
					break;
					 
				// Horse: bishop rays as in case 6, plus one orthogonal step, which the rays never
				// cover.
				case 14: { // 馬
					boolean upLeft = true;
					boolean downLeft = true;
					int yd = 1;
					for (dx = cur_file-1; dx >= 0; dx --) {
						if (upLeft) {
							upLeft = scanSquare(from, dx, cur_rank-yd, side, board, moves, legalOnly, info);
						}
						if (downLeft) {
							downLeft = scanSquare(from, dx, cur_rank+yd, side, board, moves, legalOnly, info);
						}
						yd++;
					}
					boolean upRight = true;
					boolean downRight = true;
					yd = 1;
					for (dx = cur_file+1; dx < 9; dx ++) {
						if (upRight) {
							upRight = scanSquare(from, dx, cur_rank-yd, side, board, moves, legalOnly, info);
						}
						if (downRight) {
							downRight = scanSquare(from, dx, cur_rank+yd, side, board, moves, legalOnly, info);
						}
						yd++;
					}
					// 縦横に 1マス
					scanSquare(from, cur_file  , cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank     , side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank     , side, board, moves, legalOnly, info);
					scanSquare(from, cur_file  , cur_rank+1*dy, side, board, moves, legalOnly, info);
					break;
				}

				// Dragon: rook rays, plus one diagonal step in each direction.
				case 15: { // 竜
					for (int x = cur_file-1; x >= 0; x --)
						if (!scanSquare(from, x, cur_rank, side, board, moves, legalOnly, info)) break;
					for (int x = cur_file+1; x < 9; x ++)
						if (!scanSquare(from, x, cur_rank, side, board, moves, legalOnly, info)) break;
					for (int y = cur_rank-1; y >= 0; y --)
						if (!scanSquare(from, cur_file, y, side, board, moves, legalOnly, info)) break;
					for (int y = cur_rank+1; y < 9; y ++)
						if (!scanSquare(from, cur_file, y, side, board, moves, legalOnly, info)) break;
					// 斜めに 1マス
					scanSquare(from, cur_file-1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank-1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file-1, cur_rank+1*dy, side, board, moves, legalOnly, info);
					scanSquare(from, cur_file+1, cur_rank+1*dy, side, board, moves, legalOnly, info);
					break;
				}

				// Any kind not listed above produces no moves and no check.
				default:
					break;
			}
		} else {
			// 駒台の駒から打つ手を生成
			final byte handPiece = getHandPiece(from);
			final int side = getOwner(handPiece);
			final byte kindHand = getPieceKind(handPiece);
			if (kindHand == 1) {
				// The first inner loop rejects a whole file that holds an unpromoted pawn of the
				// same side; kind 1 matches only unpromoted pawns.
				for (int file = 0; file < 9; ++file) {
					boolean cont = true;
					for (int rank = 0; rank < 9; ++rank) {
						int to = rank * 9 + file;
						if (board[to] != 0 && getPieceKind(board[to]) == 1 &&
							side == getOwner(board[to])) {
							// 二歩
							cont = false;
							break;
						}
					}
					if (!cont) {
						// 二歩なのでcontinueで外側のループへ
						continue;
					}
					// Side 0 cannot drop on row 0 and side 1 cannot drop on row 8, the rows from
					// which a pawn could not move.
					for (int rank = 0; rank < 9; ++rank) {
						if (side == 0) {
							// 先手
							if (rank <= 0) {
								// 一段目
								continue;
							}
						} else {
							// 後手
							if (rank >= 8) {
								// 九段目
								continue;
							}
						}
						int to = rank * 9 + file;
						if (board[to] != 0) {
							// 盤上に駒があるので駒台からは打てない
							continue;
						}
						if (isCheckedAfterMove(side, from, to, board)) {
								continue;// 自玉に王手がかかるのでこれは生成しない
						}
						if (noPawnDropMate) {
							// With noPawnDropMate set, a pawn drop that leaves the opponent with no legal
							// move is excluded.
							if(isMatedAfterMove(side ^ 1, from, to, board)) {
								continue;// この指し手で相手玉が詰んでしまうので生成しない 
							}
							moves[to] = 1;
						} else {
							// 指し手として有効。
							moves[to] = 1;
						}
						// Counted once per recorded drop; the total ends up in moveCount.
						++info.moveCount;
					}
				}
			} else {
				for (int rank = 0; rank < 9; ++rank) {
					// Lances skip the last row and knights the last two, mirrored for side 1.
					// Other kinds may drop on any empty square.
					if (kindHand == 2 && (side == 0 ? rank <= 0 : rank >= 8)) {
						// 香車は一段目に打てない
						continue;
					} else if (kindHand == 3 && (side == 0 ? rank <= 1 : rank >= 7)) {
						// 桂馬は二段目までに打てない
						continue;
					}
					for (int file = 0; file < 9; ++file) {
						int to = rank * 9 + file;
						if (board[to] != 0) {
							// 盤上に駒があるので駒台からは打てない
							continue;
						}
						if (isCheckedAfterMove(side, from, to, board)) {
								continue;// 自玉に王手がかかるのでこれは生成しない
						}
						moves[to] = 1;
						++info.moveCount;
					}
				}
			}
		}
		// moveCount is optional; isInCheck passes null and uses only the return value.
		if (moveCount != null) {
			moveCount.count = info.moveCount;
		}
		// True when some scanned target held a code-8 piece not owned by the mover; drops never
		// set it.
		return info.givesCheck;

	}

	/**
	 * Returns whether a sliding ray may continue. An empty target gives true. An own piece gives
	 * false with no move recorded. An enemy piece has its capture recorded and then gives false.
	 */
	private static boolean scanSquare(int from, int x, int y, int side, byte [] cell, byte [] moves, boolean legalOnly, ScanInfo info) {
		boolean cont = true;
		// x is the column index and y the row index; both are checked before to = x + y*9 is
		// formed.
		if (x < 0 || x >= 9 || y < 0 || y >= 9) {
			// 盤外の場合
			cont = false;	// ループは抜ける
		} else {
			// 盤面内の場合
			int to = x + (y * 9);
			if (cell[to] != 0) {
				// マスに既に駒があった
				if (getOwner(cell[to]) == side) {
					cont = false;  // 自分はスキップ
				} else {
					// 行き先に移動させる
					if (legalOnly) {
						if(!isCheckedAfterMove(side, from, to, cell)) {
							// 自玉に王手がかからないので生成
							moves[to] = 1;
							++info.moveCount; // 合法指し手を数える。
						}
					} else {
						// 指し手として有効
						moves[to] = 1;
						++info.moveCount;
					}
					// The check flag depends only on the target, so it is set even when legalOnly
					// filtered out the capture.
					if (getPieceCode(cell[to]) == 8) {  
						// 相手玉に当たったので王手
						info.givesCheck = true;
					}
					cont = false;   // 駒に当たったのでもう進めない
				}
			} else {               // 次のマスは空いていたので
				// Empty squares are recorded the same way, with the self-check test applied only
				// under legalOnly.
				if (legalOnly) {
					if (!isCheckedAfterMove(side, from, to, cell)) {
						// 自玉に王手がかからないので生成
						moves[to] = 1;
						++info.moveCount; // 合法指し手を数える。
					}
				} else {
					// 指し手として有効
					moves[to] = 1;
					++info.moveCount;
				}
			}
		}
		return cont;
	}

	/**
	 * Simulates the move on a copy, so the caller's position is untouched. The moved piece keeps
	 * its kind and a captured piece simply disappears; neither can change whether side's own king
	 * is attacked.
	 */
	private static boolean isCheckedAfterMove(int side, int from, int to, byte [] cell) {
		byte [] nextCell = new byte [95];
		System.arraycopy(cell, 0, nextCell, 0, 95);

		// getPieceCode keeps the low seven bits, which leaves any board index 0–80 unchanged.
		final int toSquare = getPieceCode(to);
		if (from < 81) {
			// 盤上の駒の移動
			nextCell[toSquare] = nextCell[from];
			nextCell[from] = 0;     // 移動元に空きができる
		} else {
			// 駒台からの移動
			nextCell[toSquare] = getHandPiece(from);
			// The dropped piece takes its owner and kind from the hand cell, and one piece is
			// taken from that cell's count.
			--nextCell[from];
		}
		
		return isInCheck(side, nextCell);
	}

	/**
	 * Same simulation as isCheckedAfterMove, but side here is the mover's opponent, and the result
	 * comes from a full isCheckmate search.
	 */
	private static boolean isMatedAfterMove(int side, int from, int to, byte [] cell) {
		byte [] nextCell = new byte [95];
		System.arraycopy(cell, 0, nextCell, 0, 95);

		final int toSquare = getPieceCode(to);
		if (from < 81) {
			// 盤上の駒の移動
			nextCell[toSquare] = nextCell[from];
			nextCell[from] = 0;     // 移動元に空きができる
		} else {
			// 駒台からの移動
			nextCell[toSquare] = getHandPiece(from);
			--nextCell[from];
		}
		
		return isCheckmate(side, nextCell);
	}
	/**
	 * Output slot for generateMoves; holds the number of destinations recorded by the last
	 * completed call.
	 */
	public static class MoveCounter {
		public int count;
	}
	
	/**
	 * Per-call accumulator shared by the scanSquare calls within one generateMoves run.
	 */
	private static class ScanInfo {
		boolean givesCheck;
		int moveCount;
		
		ScanInfo(){
			givesCheck = false;
			moveCount = 0;
		}
	}

	/** 将棋の指し手 */
	public static class Move {
		/**
		 * Packed form produced by packMove; 0 decodes to source 0, destination 0 and no promotion.
		 */
		private int code = 0;
		
		/**
		 * 盤面から指し手を作る
		 * @param fsq 移動元のマス
		 * @param tsq 移動先のマス
		 * @param promoteFlag 成りフラグ
		 */
		public Move(int fsq, int tsq, int promoteFlag) {
			setMove(fsq, tsq, promoteFlag);
		}
		/**
		 * 数値から指し手を作る
		 * @param m 指し手の数値
		 */
		public Move(int m) {
			setCode(m);
		}

		/**
		 * 成りフラグを調べる
		 * @return 成りフラグ (0:不成、1:成り)
		 */
		public int getPromoteFlag() {
			return ShogiRules.getPromoteFlag(code);
		}

		/**
		 * 指し手のエンコードされた数値を返す
		 * @return 指し手の数値
		 */
		public int getCode() {
			return code;
		}

		/**
		 * 移動元を調べる
		 * @return 移動元のマス
		 */
		public int getFromSquare()
		{
			return ShogiRules.getFromSquare(code);
		}

		/**
		 * 行き先を調べる
		 * @return 行き先のマス
		 */
		public int getToSquare()
		{
			return ShogiRules.getToSquare(code);
		}

		/**
		 * 指し手のエンコードされた数値を設定する
		 * @param c 設定する数値
		 */
		public void setCode(int c) {
			code = c;
		}

		/**
		 * 盤面から指し手を設定する
		 * @param fsq 移動元のマス
		 * @param tsq 移動先のマス
		 * @param promoteFlag 成りフラグ
		 */
		public void setMove(int fsq, int tsq, int promoteFlag) {
			code = ShogiRules.packMove(fsq, tsq, promoteFlag);
		}

		// デバッグ用ルーチン
		public String describe() {
			// Prints the source and destination through Square.toText, and the promotion flag as 0
			// or 1.
			Square from = new Square(getFromSquare());
			Square to = new Square(getToSquare());
			String w;
			final int promoteFlag = getPromoteFlag();
			if (promoteFlag == 0) {
				w = "0";
			} else {
				w = "1";
			}
			return from.toText() + " - " + to.toText() + ", " + w;
		}
	}

	public static class Square {
		/**
		 * Starts at -1, which getHandPiece treats as a board index. getFile and getRank give board
		 * coordinates only for 0–80.
		 */
		int index = -1;
		public Square() {
		}
		public Square(int pos) {
			setIndex(pos);
		}
		public Square(int side, byte kind) {
			setHandSlot(side, kind);
		}
		/**
		 * 駒台の駒からマスを作る
		 * @param side 持ち主
		 * @param kind 駒の種類
		 */
		public void setHandSlot(int side, byte kind)
		{
			index = ShogiRules.getHandIndex(side, kind);
		}
		public void setIndex(int pos) {
			index = pos;
		}

		/**
		 * マスの筋を調べる
		 * @return 筋 (1 ～ 9)
		 */
		public int getFile() {
			return ShogiRules.getFile(index);
		}
		/**
		 * マスの段を調べる
		 * @return 段 (1 ～ 9)
		 */
		public int getRank() {
			return ShogiRules.getRank(index);
		}
		/**
		 * 駒台のマスなら、その駒を取得する
		 * 盤上のマスなら 0 を返す
		 * @return 駒
		 */
		public byte getPiece() {
			return ShogiRules.getHandPiece(index);
		}

		/**
		 * マスのインデックスを調べる
		 * @return インデックス
		 */
		public int getIndex() {
			return index;
		}
		/**
		 * デバッグ用文字列を作る
		 * @return マスの情報文字列
		 */
		public String toText() {
			// Board squares print as (file,rank). Hand cells print the encoded hand piece in hex,
			// such as 0x83 for side 1 kind 3.
			return (getOwnerFlag() == 0 ? String.format("(%d,%d)",getFile(),getRank()) : String.format("0x%X", getPiece()));
		}

		public int getOwnerFlag() {
			return ShogiRules.getOwnerFlag(index);
		}
	}

	/** 将棋の駒 */
	public static class Piece {

		/**
		 * Encoded piece byte: kind in the low nibble, owner in bit 7.
		 */
		byte value;
		
		public Piece() {
			value = 0;
		}
		public Piece(byte v) {
			setValue(v);
		}

		public Piece(int side, byte kind) {
			setFromParts(side, kind);
		}
		/**
		 * コマを返す
		 * @return コマの数値
		 */
		public byte getValue() {
			return value;
		}
		/**
		 * コマを設定
		 * @param value 設定する数値
		 */
		public void setValue(byte value) {
			this.value = value;
		}
		/**
		 * 成り／不成を設定する
		 * @param promoteFlag 0なら不成, それ以外なら成り
		 */
		public void setPromoted(int promoteFlag) {
			// The owner bit is preserved because promote only adds or subtracts 8.
			this.value = ShogiRules.promote(value, promoteFlag);
		}
		public void setFromParts(int side, byte kind) {
			value = ShogiRules.encodePiece(side, kind);
		}

		/**
		 * 成っている駒は成る前に戻す
		 * @return 成る以前の駒の種類 ex)竜→飛車
		 * 未成ならそのまま返す
		 */
		public byte getUnpromotedKind() {
			// The owner is dropped first, so the result is a bare kind: 15 gives 7, and 6 stays 6.
			return ShogiRules.promote(ShogiRules.getPieceKind(value), 0);
		}
		/**
		 * 駒の種類を取得
		 * @return 駒の種類 (1～15)
		 */
		public byte getKind() {
			return ShogiRules.getPieceKind(value);
		}
		/**
		 * 駒の持ち主を取得
		 * @return 先手なら0, 後手なら1
		 */
		public int getOwner() {
			return ShogiRules.getOwner(value);
		}
	}
}
