package jp.co.daldaro.AnKShogi.Shogi;

//
//  MoveAnalyzer.java
//
//  Computes the flag bitfield that tells a move apart from the moves of
//  identical pieces that can reach the same square.
//

public class MoveAnalyzer {
  // -------------------------------------------------------------------------
  // moveFlags: dispatch to the piece-specific helper.
  // -------------------------------------------------------------------------

  /** move = (from&lt;&lt;8 | to). Returns the bitfield. */
  public static int moveFlags(int move, byte[] board) {
    // The from byte carries a flag in bit 7, so the square or hand slot is the low seven bits; the
    // arithmetic shift keeps any bits above bit 15 of move as well.
    int from = move >> 8;
    int to = move & 0xFF;
    // sameSquares and candidates hold at most 18 squares; more than 18 other board squares with the
    // same code as the moving piece would overflow them.
    int[] sameSquares = new int[18];
    int[] candidates = new int[18];
    byte[] checkBoard = new byte[81];
    int fromPos = from & 0x7F;

    byte fromVal;
    // Indexes 0..80 are board squares; anything from 81 on is a hand slot, so the piece code is
    // looked up rather than read from board.
    if (fromPos < 81) {
      fromVal = board[fromPos];
    } else {
      // Hand positions 81..94 map to piece codes.
      fromVal = switch (fromPos) {
        case 81 -> 1;
        case 82 -> 2;
        case 83 -> 3;
        case 84 -> 4;
        case 85 -> 5;
        case 86 -> 6;
        case 87 -> 7;
        // Codes from 88 on are the first seven codes with bit 7 set, so bit 7 of the piece code
        // marks the second side throughout.
        case 88 -> -127;
        case 89 -> -126;
        case 90 -> -125;
        case 91 -> -124;
        case 92 -> -123;
        case 93 -> -122;
        case 94 -> -121;
        // An unknown hand slot gives 0, which is then matched against the empty squares of board in
        // the collection loop below.
        default -> 0;
      };
    }

    boolean promote = false;
    if (fromPos < 81) {
      int pc = fromVal & 0x7F;
      // Only board moves with a piece code below 8, other than 5, can get a promotion flag; drops
      // never do.
      if (pc < 8 && pc != 5) {
        if ((fromVal & 0x80) == 0) {
          // For the first side, a move that starts or ends on index 0..26 (the top three ranks) is
          // a promotion candidate.
          if (((to & 0x7F) <= 26) || (fromPos <= 26)) {
            promote = true;
          }
        } else {
          // For the second side the zone is index 54..80, the bottom three ranks.
          if (((to & 0x7F) >= 54 && (to & 0x7F) <= 80) || (fromPos >= 54)) {
            promote = true;
          }
        }
      }
    }

    int retMoveFlag = 0;
    // 256 when from has bit 7 clear and to has bit 7 set, 512 for every other candidate, including
    // a move that starts with bit 7 set; those two bits are later kept by OR, never replaced.
    if (promote) {
      if (
        ((from & 0x80) == 0)
        && ((to & 0x80) != 0)
      ) {
        retMoveFlag = 256;
      } else {
        retMoveFlag = 512;
      }
    }

    // Collect the other board squares holding the same piece.
    int sameCount = 0;
    for (int idx = 0; idx < 81; idx++) {
      // Compares the full byte, so pieces of the other side or of another code never count; for a
      // drop fromPos is at least 81, so no board square is skipped.
      if (board[idx] == fromVal && idx != fromPos) {
        sameSquares[sameCount] = idx;
        ++sameCount;
      }
    }

    boolean canMove = false;
    int candidateCount = 0;
    if (sameCount > 0) {
      for (int i = 0; i < sameCount; ++i) {
        // Fills checkBoard with the squares reachable from the candidate square; checkBoard is
        // created once and shared by all candidates; generateMoves clears it on each call.
        ShogiRules.generateMoves(
          sameSquares[i], board, checkBoard, false, true, null);

        // Only pieces that can also reach the target square are kept, in ascending index order,
        // which hasPieceFirstToRight depends on.
        if (checkBoard[to & 0x7F] == 1) {
          candidates[candidateCount] = sameSquares[i];
          ++candidateCount;
          canMove = true;
        }
      }
    }

    // With no other piece able to reach the square, only the promotion bits can be set.
    if (canMove) {
      int turn;
      // turn is 1 for the first side and 2 for the second, from bit 7 of the piece code.
      if ((fromVal & 0x80) != 0) {
        turn = 2;
      } else {
        turn = 1;
      }

      // A drop that some board piece of the same kind could also make gets only 0x80, and no
      // direction bits.
      if (fromPos >= 81) {
        retMoveFlag |= 0x80;
      } else {
        int pc = fromVal & 0x7F;

        // Piece codes 6, 7, 14 and 15 take the slider rules, all others the step rules.
        if (pc != 6 && pc != 7 && pc != 14 && pc != 15) {
          // The step rules are chosen by piece code, not by the size of the move.
          retMoveFlag |= stepMoveFlags(candidates, candidateCount, from, to, fromVal, turn);
        } else {
          retMoveFlag |= sliderMoveFlags(candidates, candidateCount, from, to, fromVal, turn);
        }
      }
    }

    return retMoveFlag;
  }

  // -------------------------------------------------------------------------
  // sliderMoveFlags
  // -------------------------------------------------------------------------

  /**
   * Move flags for the long-range pieces, decided by the direction of the
   * move and where the other candidate pieces stand.
   */
  private static int sliderMoveFlags(
    int[] candidates,
    int candidateCount,
    int from,
    int to,
    int fromVal,
    int turn
  ) {
    Square fromSq = new Square();
    Square toSq = new Square();

    int fromPos = from & 0x7F;
    // Square index 40 gives x = 4, y = 4; index 10 gives x = 1, y = 1.
    fromSq.x = fromPos % 9;
    fromSq.y = fromPos / 9;
    int toPos = to & 0x7F;
    toSq.x = toPos % 9;
    toSq.y = toPos / 9;

    int retMoveFlag = 0;
    boolean to_right = false;
    boolean to_left = false;
    boolean to_forward = false;
    boolean to_back = false;

    // A smaller target x sets to_right, so "right" here means toward lower x, not toward higher
    // indexes; smaller y is "forward".
    if (fromSq.x > toSq.x) {
      to_right = true;
    } else if (fromSq.x < toSq.x) {
      to_left = true;
    }

    if (fromSq.y > toSq.y) {
      to_forward = true;
    } else if (fromSq.y < toSq.y) {
      to_back = true;
    }

    // Bits 1 and 2 swap between turns, so the same board side gets the opposite bit for the second
    // side.
    if (to_forward) {
      if (hasPieceToLeftOnRank(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 1;
        }
        if (turn == 2) {
          retMoveFlag |= 2;
        }
      }
      if (hasPieceToRightOnRank(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 2;
        }
        if (turn == 2) {
          retMoveFlag |= 1;
        }
      }

      // These helpers are evaluated again here instead of being stored, so each call rescans the
      // rank.
      if (
        !hasPieceToLeftOnRank(candidates, candidateCount, fromSq)
        && !hasPieceToRightOnRank(candidates, candidateCount, fromSq)
      ) {
        if (turn == 1) {
          // A candidate below the target rank (larger y) makes the move ambiguous from that side;
          // otherwise 4 is set for the first side and 0x40 for the second.
          if (hasPieceAhead(candidates, candidateCount, fromSq, toSq, 0)) {
            if (hasPieceFirstToRight(candidates, candidateCount, fromSq)) {
              retMoveFlag |= 2;
            } else {
              retMoveFlag |= 1;
            }
          } else {
            retMoveFlag |= 4;
          }
        }
        if (turn == 2) {
          if (hasPieceAhead(candidates, candidateCount, fromSq, toSq, 0)) {
            if (hasPieceFirstToRight(candidates, candidateCount, fromSq)) {
              retMoveFlag |= 1;
            } else {
              retMoveFlag |= 2;
            }
          } else {
            retMoveFlag |= 0x40;
          }
        }
      }
    }

    // The backward branch mirrors the forward one with the rank test reversed (dir 1) and bits 4
    // and 0x40 exchanged.
    if (to_back) {
      if (hasPieceToLeftOnRank(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 1;
        }
        if (turn == 2) {
          retMoveFlag |= 2;
        }
      }
      if (hasPieceToRightOnRank(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 2;
        }
        if (turn == 2) {
          retMoveFlag |= 1;
        }
      }

      if (
        !hasPieceToLeftOnRank(candidates, candidateCount, fromSq)
        && !hasPieceToRightOnRank(candidates, candidateCount, fromSq)
      ) {
        if (turn == 1) {
          if (hasPieceAhead(candidates, candidateCount, fromSq, toSq, 1)) {
            if (hasPieceFirstToRight(candidates, candidateCount, fromSq)) {
              retMoveFlag |= 2;
            } else {
              retMoveFlag |= 1;
            }
          } else {
            retMoveFlag |= 0x40;
          }
        }
        if (turn == 2) {
          if (hasPieceAhead(candidates, candidateCount, fromSq, toSq, 1)) {
            if (hasPieceFirstToRight(candidates, candidateCount, fromSq)) {
              retMoveFlag |= 1;
            } else {
              retMoveFlag |= 2;
            }
          } else {
            retMoveFlag |= 4;
          }
        }
      }
    }

    if (to_right) {
      if (hasPieceToLeftOnRank(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 1;
        }
        if (turn == 2) {
          retMoveFlag |= 2;
        }
      } else {
        // A purely sideways move with no candidate on the side it came from is marked with 0x10.
        if (!to_forward && !to_back) {
          retMoveFlag |= 0x10;
        }
      }
    }

    if (to_left) {
      if (hasPieceToRightOnRank(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 2;
        }
        if (turn == 2) {
          retMoveFlag |= 1;
        }
      } else {
        if (!to_forward && !to_back) {
          retMoveFlag |= 0x10;
        }
      }
    }

    return retMoveFlag;
  }

  /** True if the first candidate on another file lies at a larger x. */
  private static boolean hasPieceFirstToRight(
    int[] candidates, int candidateCount, Square from
  ) {
    Square other = new Square();
    for (int i = 0; i < candidateCount; ++i) {
      other.x = candidates[i] % 9;
      other.y = candidates[i] / 9;
      if (other.x < from.x) {
        return false;
      }
      if (other.x > from.x) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the square at from plus (dx, dy); an offset off the 9x9 board is never a match.
   */
  private static boolean hasPieceAtOffset(
    int[] candidates, int candidateCount, Square from, int dx, int dy
  ) {
    Square other = new Square();
    Square probe = new Square();
    probe.x = from.x + dx;
    probe.y = from.y + dy;
    if (
      probe.x >= 0 && probe.x <= 8
      && probe.y >= 0 && probe.y <= 8
    ) {
      for (int i = 0; i < candidateCount; ++i) {
        other.x = candidates[i] % 9;
        other.y = candidates[i] / 9;
        if (probe.x == other.x && probe.y == other.y) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * dir 0 looks for a candidate with a larger y than the target, any other value for one with a
   * smaller y; x is ignored.
   */
  private static boolean hasPieceAhead(
    int[] candidates, int candidateCount, Square from, Square to, int dir
  ) {
    Square other = new Square();
    for (int i = 0; i < candidateCount; ++i) {
      other.x = candidates[i] % 9;
      other.y = candidates[i] / 9;
      if (dir == 0) {
        if (other.y > to.y) {
          return true;
        }
      } else {
        if (other.y < to.y) {
          return true;
        }
      }
    }
    return false;
  }

  // -------------------------------------------------------------------------
  // stepMoveFlags: all pieces that are not sliders.
  // -------------------------------------------------------------------------

  private static int stepMoveFlags(
    int[] candidates,
    int candidateCount,
    int from,
    int to,
    int fromVal,
    int turn
  ) {
    Square fromSq = new Square();
    Square toSq = new Square();

    int fromPos = from & 0x7F;
    fromSq.x = fromPos % 9;
    fromSq.y = fromPos / 9;
    int toPos = to & 0x7F;
    toSq.x = toPos % 9;
    toSq.y = toPos / 9;

    boolean to_right = false;
    boolean to_left = false;
    boolean to_forward = false;
    boolean to_back = false;

    if (fromSq.x > toSq.x) {
      to_right = true;
    } else if (fromSq.x < toSq.x) {
      to_left = true;
    }

    if (fromSq.y > toSq.y) {
      to_forward = true;
    } else if (fromSq.y < toSq.y) {
      to_back = true;
    }

    // This starting value stands only when the move is forward but turn is neither 1 nor 2; every
    // other path replaces it.
    int retMoveFlag = 0x40;
    if (to_forward) {
      if (turn == 1) {
        if (!to_right && !to_left) {
          if (
            hasPieceAtOffset(candidates, candidateCount, fromSq, -1, 0)
            || hasPieceAtOffset(candidates, candidateCount, fromSq, 1, 0)
          ) {
            retMoveFlag = 8;
          } else {
            retMoveFlag = 4;
          }
        } else if (candidateCount > 1) {
          if (
            to_right
            && (
              hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -1)
              || hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -2)
              || (
                   hasPieceAtOffset(candidates, candidateCount, fromSq, -1, -2)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, -2, -1)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, -2, -2)
                 )
                 && !hasPieceLeftNear(candidates, candidateCount, fromSq)
            )
          ) {
            retMoveFlag = 4;
          } else {
            // Assigning here drops the 4 set by to_right before to_left is tested; both can never
            // be true together, so at most one of the two ever applies.
            retMoveFlag = 0;
          }
          if (
            to_left
            && (
              hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -1)
              || hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -2)
              || (
                   hasPieceAtOffset(candidates, candidateCount, fromSq, 1, -2)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, 2, -1)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, 2, -2)
                 )
                 && !hasPieceRightNear(candidates, candidateCount, fromSq)
            )
          ) {
            retMoveFlag |= 4;
          }
        } else if (
          hasPieceLeftNear(candidates, candidateCount, fromSq)
          || hasPieceRightNear(candidates, candidateCount, fromSq)
        ) {
          retMoveFlag = 0;
        } else {
          retMoveFlag = 4;
        }
      } else if (turn == 2) {
        // For turn 2 only piece code 4 takes these forward rules; any other code leaves 0 here.
        if ((fromVal & 0x7F) == 4) {
          retMoveFlag = 0;
          if (
            to_right
            && (candidateCount <= 1
                ? !hasPieceLeftNear(candidates, candidateCount, fromSq)
                : hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -2)
                  || (
                       hasPieceAtOffset(candidates, candidateCount, fromSq, -1, -2)
                       || hasPieceAtOffset(candidates, candidateCount, fromSq, -2, -2)
                     )
                     && !hasPieceLeftNear(candidates, candidateCount, fromSq))
          ) {
            retMoveFlag = 0x40;
          }
          if (
            to_left
            && (candidateCount <= 1
                ? !hasPieceRightNear(candidates, candidateCount, fromSq)
                : hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -2)
                  || (
                       hasPieceAtOffset(candidates, candidateCount, fromSq, 1, -2)
                       || hasPieceAtOffset(candidates, candidateCount, fromSq, 2, -2)
                     )
                     && !hasPieceRightNear(candidates, candidateCount, fromSq))
          ) {
            retMoveFlag |= 0x40;
          }
        }
      } else {
        retMoveFlag = 0;
      }
    } else {
      retMoveFlag = 0;
    }

    if (to_back) {
      if (turn == 1) {
        // For turn 1 going back, code 4 takes the offset rules and every other code gets 0x40
        // directly.
        if ((fromVal & 0x7F) == 4) {
          if (
            to_right
            && (candidateCount <= 1
                ? !hasPieceLeftNear(candidates, candidateCount, fromSq)
                : hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 2)
                  || (
                       hasPieceAtOffset(candidates, candidateCount, fromSq, -1, 2)
                       || hasPieceAtOffset(candidates, candidateCount, fromSq, -2, 2)
                     )
                     && !hasPieceLeftNear(candidates, candidateCount, fromSq))
          ) {
            retMoveFlag |= 0x40;
          }
          if (
            to_left
            && (candidateCount <= 1
                ? !hasPieceRightNear(candidates, candidateCount, fromSq)
                : hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 2)
                  || (
                       hasPieceAtOffset(candidates, candidateCount, fromSq, 1, 2)
                       || hasPieceAtOffset(candidates, candidateCount, fromSq, 2, 2)
                     )
                     && !hasPieceRightNear(candidates, candidateCount, fromSq))
          ) {
            retMoveFlag |= 0x40;
          }
        } else {
          retMoveFlag |= 0x40;
        }
      } else if (turn == 2) {
        if (!to_right && !to_left) {
          if (
            hasPieceAtOffset(candidates, candidateCount, fromSq, -1, 0)
            || hasPieceAtOffset(candidates, candidateCount, fromSq, 1, 0)
          ) {
            retMoveFlag |= 8;
          } else {
            retMoveFlag |= 4;
          }
        } else if (candidateCount <= 1) {
          if (
            !hasPieceLeftNear(candidates, candidateCount, fromSq)
            && !hasPieceRightNear(candidates, candidateCount, fromSq)
          ) {
            retMoveFlag |= 4;
          }
        } else {
          if (
            to_right
            && (
              hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 1)
              || hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 2)
              || (
                   hasPieceAtOffset(candidates, candidateCount, fromSq, -1, 2)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, -2, 1)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, -2, 2)
                 )
                 && !hasPieceLeftNear(candidates, candidateCount, fromSq)
            )
          ) {
            retMoveFlag |= 4;
          }
          if (
            to_left
            && (
              hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 1)
              || hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 2)
              || (
                   hasPieceAtOffset(candidates, candidateCount, fromSq, 1, 2)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, 2, 1)
                   || hasPieceAtOffset(candidates, candidateCount, fromSq, 2, 2)
                 )
                 && !hasPieceRightNear(candidates, candidateCount, fromSq)
            )
          ) {
            retMoveFlag |= 4;
          }
        }
      }
    }

    // The sideways bits are added after the forward and backward bits, so one move can carry
    // several.
    if (to_right) {
      if (hasPieceLeftNear(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 1;
          // A purely sideways move also gets 0x10 when a candidate sits directly behind it, one
          // rank down for turn 1 and one rank up for turn 2.
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 1)
          ) {
            retMoveFlag |= 0x10;
          }
        }
        if (turn == 2) {
          retMoveFlag |= 2;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -1)
          ) {
            retMoveFlag |= 0x10;
          }
        }
      } else {
        if (!to_forward && !to_back) {
          retMoveFlag |= 0x10;
        }
      }
    }

    if (to_left) {
      if (hasPieceRightNear(candidates, candidateCount, fromSq)) {
        if (turn == 1) {
          retMoveFlag |= 2;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(candidates, candidateCount, fromSq, 0, 1)
          ) {
            retMoveFlag |= 0x10;
          }
        }
        if (turn == 2) {
          retMoveFlag |= 1;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(candidates, candidateCount, fromSq, 0, -1)
          ) {
            retMoveFlag |= 0x10;
          }
        }
      } else {
        if (!to_forward && !to_back) {
          retMoveFlag |= 0x10;
        }
      }
    }

    return retMoveFlag;
  }

  /**
   * Scans toward x = 0 along the rank and returns true at the first candidate, at any distance;
   * the scan always ends because x drops below 0.
   */
  private static boolean hasPieceToLeftOnRank(
    int[] candidates, int candidateCount, Square from
  ) {
    Square other = new Square();
    Square probe = new Square();
    probe.x = from.x - 1;
    probe.y = from.y;
    for (int xVal = from.x - 1; ; --xVal) {
      probe.x = xVal;
      if (probe.x < 0) {
        return false;
      }
      for (int j = 0; j < candidateCount; ++j) {
        other.x = candidates[j] % 9;
        other.y = candidates[j] / 9;
        if (probe.x == other.x && probe.y == other.y) {
          return true;
        }
      }
    }
  }

  /** True if a candidate stands one or two files to the left on the same rank. */
  private static boolean hasPieceLeftNear(
    int[] candidates, int candidateCount, Square from
  ) {
    // Unlike hasPieceToLeftOnRank, only one or two files away count.
    return hasPieceAtOffset(candidates, candidateCount, from, -1, 0)
        || hasPieceAtOffset(candidates, candidateCount, from, -2, 0);
  }

  private static boolean hasPieceToRightOnRank(
    int[] candidates, int candidateCount, Square from
  ) {
    Square other = new Square();
    Square probe = new Square();
    probe.x = from.x + 1;
    probe.y = from.y;
    // Ends once x passes 8, so a piece on the last file returns false at once.
    for (int xVal = from.x + 1; ; ++xVal) {
      probe.x = xVal;
      if (probe.x > 8) {
        return false;
      }
      for (int j = 0; j < candidateCount; ++j) {
        other.x = candidates[j] % 9;
        other.y = candidates[j] / 9;
        if (probe.x == other.x && probe.y == other.y) {
          return true;
        }
      }
    }
  }

  /** See hasPieceLeftNear; same simple-neighbour pattern on the right. */
  private static boolean hasPieceRightNear(
    int[] candidates, int candidateCount, Square from
  ) {
    return hasPieceAtOffset(candidates, candidateCount, from, 1, 0)
        || hasPieceAtOffset(candidates, candidateCount, from, 2, 0);
  }

  /** Board coordinate: x = index % 9, y = index / 9. */
  private static class Square {
    int x;
    int y;
  }
}
