/*
 * Computes a flag bitfield for a move on a 9x9 board, where squares are 0..80 and hand positions
 * are 81..94. It finds the other squares that hold the same piece value and can also reach the
 * destination, then picks direction and relative-position bits that set this move apart from
 * theirs. moveFlags decodes the move, adds promotion bits, gathers the matching squares and asks
 * ShogiRules.generateMoves which of them reach the target. It passes the survivors to
 * stepMoveFlags or sliderMoveFlags, which turn indices into x = index % 9, y = index / 9 and test
 * candidate positions with the has* predicates. No state is kept between calls; each call builds
 * its own arrays.
 */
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
  public static int moveFlags(int move, byte[] b) {
    // The high byte carries the origin and the low byte the destination, each with its own 0x80
    // bit, which is masked off wherever a square index is needed. Example: move 0x2804 gives from
    // 0x28 (square 40) and to 4.
    int from = move >> 8;
    int to = move & 0xFF;
    // fromArry holds the matching squares and fromArry2 the subset that can reach the destination;
    // both have room for 18 entries. checkBoard is the 81-square reach map reused for every
    // candidate.
    int[] fromArry = new int[18];
    int[] fromArry2 = new int[18];
    byte[] checkBoard = new byte[81];
    int fromPos = from & 0x7F;

    byte fromVal;
    if (fromPos < 81) {
      fromVal = b[fromPos];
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
        // As bytes, -127..-121 are 0x81..0x87, so positions 88..94 give codes 1..7 with the 0x80
        // bit set, which the turn test below reads as turn 2; any other position yields 0.
        case 88 -> -127;
        case 89 -> -126;
        case 90 -> -125;
        case 91 -> -124;
        case 92 -> -123;
        case 93 -> -122;
        case 94 -> -121;
        default -> 0;
      };
    }

    boolean promote = false;
    // Promotion is considered only for moves that start on the board, and only for piece codes
    // below 8 other than 5. Without the 0x80 bit the zone is squares 0..26, with it squares
    // 54..80, and either the origin or the destination inside the zone qualifies. Example: value 3
    // moving from 30 to 22 qualifies because 22 <= 26.
    if (fromPos < 81) {
      int pc = fromVal & 0x7F;
      if (pc < 8 && pc != 5) {
        if ((fromVal & 0x80) == 0) {
          if (((to & 0x7F) <= 26) || (fromPos <= 26)) {
            promote = true;
          }
        } else {
          if (((to & 0x7F) >= 54 && (to & 0x7F) <= 80) || (fromPos >= 54)) {
            promote = true;
          }
        }
      }
    }

    int retMoveFlag = 0;
    // 256 is set when the destination carries the 0x80 bit and the origin does not; every other
    // qualifying move gets 512, so at most one of the two bits is ever set.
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
    int fromArryMax = 0;
    // Squares are scanned in ascending order, so the helpers see candidates sorted by index, which
    // hasPieceFirstToRight relies on. For a drop, fromPos is 81 or more, so the idx != fromPos
    // test never excludes anything and every board square with that value becomes a candidate.
    for (int idx = 0; idx < 81; idx++) {
      if (b[idx] == fromVal && idx != fromPos) {
        fromArry[fromArryMax] = idx;
        ++fromArryMax;
      }
    }

    boolean canMove = false;
    int num = 0;
    if (fromArryMax > 0) {
      for (int i = 0; i < fromArryMax; ++i) {
        // Fills checkBoard with the squares reachable from the candidate square; checkBoard is
        // created once and shared by all candidates; generateMoves clears it on each call.
        ShogiRules.generateMoves(
          fromArry[i], b, checkBoard, false, true, null);

        // Only candidates whose reach map marks the destination with 1 survive. num counts them,
        // and with none canMove stays false, so the result keeps only the promotion bits.
        if (checkBoard[to & 0x7F] == 1) {
          fromArry2[num] = fromArry[i];
          ++num;
          canMove = true;
        }
      }
    }

    if (canMove) {
      int turn;
      // fromVal is a byte, so a code with the 0x80 bit set is negative and still passes this mask
      // test after widening; turn 2 then selects the mirrored bit choices in the helpers.
      if ((fromVal & 0x80) != 0) {
        turn = 2;
      } else {
        turn = 1;
      }

      // A drop that some board piece of the same value could also make gets 0x80 and no direction
      // bits.
      if (fromPos >= 81) {
        retMoveFlag |= 0x80;
      } else {
        int pc = fromVal & 0x7F;

        // Piece codes 6, 7, 14 and 15 take the slider rules, all others the step rules.
        if (pc != 6 && pc != 7 && pc != 14 && pc != 15) {
          retMoveFlag |= stepMoveFlags(fromArry2, num, from, to, fromVal, turn);
        } else {
          retMoveFlag |= sliderMoveFlags(fromArry2, num, from, to, fromVal, turn);
        }
      }
    }

    // Bits used: 256 and 512 for promotion, 0x80 for a drop, and 1, 2, 4, 8, 0x10 and 0x40 from
    // the helpers; several can be set together.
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
    int[] fromArry,
    int fromArryMax,
    int from,
    int to,
    int fromVal,
    int turn
  ) {
    Square fromDif = new Square();
    Square toDif = new Square();

    int fromPos = from & 0x7F;
    fromDif.x = fromPos % 9;
    fromDif.y = fromPos / 9;
    int toPos = to & 0x7F;
    toDif.x = toPos % 9;
    toDif.y = toPos / 9;

    int retMoveFlag = 0;
    boolean to_right = false;
    boolean to_left = false;
    boolean to_forward = false;
    boolean to_back = false;

    // Directions use raw coordinates for both turns: right means the destination has a smaller x,
    // forward a smaller y, and the turn checks below swap bits 1 and 2 to mirror them. A move can
    // set one horizontal and one vertical direction, and the blocks below then OR their bits
    // together.
    if (fromDif.x > toDif.x) {
      to_right = true;
    } else if (fromDif.x < toDif.x) {
      to_left = true;
    }

    if (fromDif.y > toDif.y) {
      to_forward = true;
    } else if (fromDif.y < toDif.y) {
      to_back = true;
    }

    // For a move with a vertical part, a candidate anywhere on the same rank decides. One at
    // smaller x gives bit 1 for turn 1 and bit 2 for turn 2, one at larger x the reverse, and both
    // can be set.
    if (to_forward) {
      if (hasPieceToLeftOnRank(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 1;
        }
        if (turn == 2) {
          retMoveFlag |= 2;
        }
      }
      if (hasPieceToRightOnRank(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 2;
        }
        if (turn == 2) {
          retMoveFlag |= 1;
        }
      }

      // With no candidate on the rank, turn 1 asks whether any candidate has a larger y than the
      // destination; if so, the first off-file candidate in index order picks bit 2 (larger x) or
      // 1, otherwise bit 4. Example: from 40 (4,4) to 4 (4,0) with a candidate at 20 (2,2): 2 > 0
      // and 2 < 4, so bit 1.
      if (
        !hasPieceToLeftOnRank(fromArry, fromArryMax, fromDif)
        && !hasPieceToRightOnRank(fromArry, fromArryMax, fromDif)
      ) {
        if (turn == 1) {
          if (hasPieceAhead(fromArry, fromArryMax, fromDif, toDif, 0)) {
            if (hasPieceFirstToRight(fromArry, fromArryMax, fromDif)) {
              retMoveFlag |= 2;
            } else {
              retMoveFlag |= 1;
            }
          } else {
            retMoveFlag |= 4;
          }
        }
        // Turn 2 swaps bits 1 and 2, and with no candidate ahead it uses 0x40 in place of 4.
        if (turn == 2) {
          if (hasPieceAhead(fromArry, fromArryMax, fromDif, toDif, 0)) {
            if (hasPieceFirstToRight(fromArry, fromArryMax, fromDif)) {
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

    // Backward moves repeat the forward logic, but hasPieceAhead looks for candidates with a
    // smaller y than the destination, and the fallback bits swap: 0x40 for turn 1, 4 for turn 2.
    if (to_back) {
      if (hasPieceToLeftOnRank(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 1;
        }
        if (turn == 2) {
          retMoveFlag |= 2;
        }
      }
      if (hasPieceToRightOnRank(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 2;
        }
        if (turn == 2) {
          retMoveFlag |= 1;
        }
      }

      if (
        !hasPieceToLeftOnRank(fromArry, fromArryMax, fromDif)
        && !hasPieceToRightOnRank(fromArry, fromArryMax, fromDif)
      ) {
        if (turn == 1) {
          if (hasPieceAhead(fromArry, fromArryMax, fromDif, toDif, 1)) {
            if (hasPieceFirstToRight(fromArry, fromArryMax, fromDif)) {
              retMoveFlag |= 2;
            } else {
              retMoveFlag |= 1;
            }
          } else {
            retMoveFlag |= 0x40;
          }
        }
        if (turn == 2) {
          if (hasPieceAhead(fromArry, fromArryMax, fromDif, toDif, 1)) {
            if (hasPieceFirstToRight(fromArry, fromArryMax, fromDif)) {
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

    // This repeats the rank test, so a diagonal move with a candidate on that side just sets the
    // same bit again; only a purely sideways move with no such candidate gets 0x10.
    if (to_right) {
      if (hasPieceToLeftOnRank(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 1;
        }
        if (turn == 2) {
          retMoveFlag |= 2;
        }
      } else {
        if (!to_forward && !to_back) {
          retMoveFlag |= 0x10;
        }
      }
    }

    if (to_left) {
      if (hasPieceToRightOnRank(fromArry, fromArryMax, fromDif)) {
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
    int[] fromArry, int fromArryMax, Square from
  ) {
    Square tmp = new Square();
    // Candidates arrive in ascending index order, so the one with the smallest y is seen first and
    // those on the same file are skipped; only the first off-file candidate matters, and if all
    // share the file the answer is false.
    for (int i = 0; i < fromArryMax; ++i) {
      tmp.x = fromArry[i] % 9;
      tmp.y = fromArry[i] / 9;
      if (tmp.x < from.x) {
        return false;
      }
      if (tmp.x > from.x) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if a candidate stands exactly at (from.x + dx, from.y + dy); targets outside 0..8 return
   * false without scanning. Example: from (4,4) with dx -1, dy -2 looks for square 2*9+3 = 21.
   */
  private static boolean hasPieceAtOffset(
    int[] fromArry, int fromArryMax, Square from, int dx, int dy
  ) {
    Square sTmp = new Square();
    Square fromCalc = new Square();
    fromCalc.x = from.x + dx;
    fromCalc.y = from.y + dy;
    if (
      fromCalc.x >= 0 && fromCalc.x <= 8
      && fromCalc.y >= 0 && fromCalc.y <= 8
    ) {
      for (int i = 0; i < fromArryMax; ++i) {
        sTmp.x = fromArry[i] % 9;
        sTmp.y = fromArry[i] / 9;
        if (fromCalc.x == sTmp.x && fromCalc.y == sTmp.y) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean hasPieceAhead(
    int[] fromArry, int fromArryMax, Square from, Square to, int dir
  ) {
    Square sTmp = new Square();
    // Only rows are compared: dir 0 asks whether any candidate has a larger y than the
    // destination, any other dir whether any has a smaller y.
    for (int i = 0; i < fromArryMax; ++i) {
      sTmp.x = fromArry[i] % 9;
      sTmp.y = fromArry[i] / 9;
      if (dir == 0) {
        if (sTmp.y > to.y) {
          return true;
        }
      } else {
        if (sTmp.y < to.y) {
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
    int[] fromArry,
    int fromArryMax,
    int from,
    int to,
    int fromVal,
    int turn
  ) {
    Square fromDif = new Square();
    Square toDif = new Square();

    int fromPos = from & 0x7F;
    fromDif.x = fromPos % 9;
    fromDif.y = fromPos / 9;
    int toPos = to & 0x7F;
    toDif.x = toPos % 9;
    toDif.y = toPos / 9;

    boolean to_right = false;
    boolean to_left = false;
    boolean to_forward = false;
    boolean to_back = false;

    if (fromDif.x > toDif.x) {
      to_right = true;
    } else if (fromDif.x < toDif.x) {
      to_left = true;
    }

    if (fromDif.y > toDif.y) {
      to_forward = true;
    } else if (fromDif.y < toDif.y) {
      to_back = true;
    }

    // 0x40 survives only for a forward move by turn 2 whose piece code is not 4. Every other
    // forward path replaces it, and a move that is not forward starts from 0 before the backward
    // and sideways blocks OR in bits.
    int retMoveFlag = 0x40;
    if (to_forward) {
      if (turn == 1) {
        // Turn 1 straight ahead: a candidate directly beside the origin (x - 1 or x + 1, same
        // rank) gives 8, otherwise 4.
        if (!to_right && !to_left) {
          if (
            hasPieceAtOffset(fromArry, fromArryMax, fromDif, -1, 0)
            || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 1, 0)
          ) {
            retMoveFlag = 8;
          } else {
            retMoveFlag = 4;
          }
        } else if (fromArryMax > 1) {
          // With more than one candidate, a diagonal move gets 4 if a candidate stands at (0,-1)
          // or (0,-2), or at one of the three diagonal offsets with no candidate within two files
          // on that side of the rank. && binds tighter than ||, so the near test applies only to
          // the diagonal offsets; otherwise the result is 0.
          if (
            to_right
            && (
              hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -1)
              || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -2)
              || (
                   hasPieceAtOffset(fromArry, fromArryMax, fromDif, -1, -2)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, -2, -1)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, -2, -2)
                 )
                 && !hasPieceLeftNear(fromArry, fromArryMax, fromDif)
            )
          ) {
            retMoveFlag = 4;
          } else {
            retMoveFlag = 0;
          }
          if (
            to_left
            && (
              hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -1)
              || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -2)
              || (
                   hasPieceAtOffset(fromArry, fromArryMax, fromDif, 1, -2)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 2, -1)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 2, -2)
                 )
                 && !hasPieceRightNear(fromArry, fromArryMax, fromDif)
            )
          ) {
            retMoveFlag |= 4;
          }
        } else if (
          hasPieceLeftNear(fromArry, fromArryMax, fromDif)
          || hasPieceRightNear(fromArry, fromArryMax, fromDif)
        ) {
          // A lone diagonal candidate one or two files away on the same rank, on either side,
          // clears the forward bit; otherwise the move gets 4.
          retMoveFlag = 0;
        } else {
          retMoveFlag = 4;
        }
      } else if (turn == 2) {
        // Turn 2 forward sets bits only for piece code 4. With one candidate the test is only that
        // none is within two files on the moving side; with more, it also needs one at (0,-2) or a
        // listed diagonal offset. The conditional operator binds loosest, so its second branch is
        // the whole || expression.
        if ((fromVal & 0x7F) == 4) {
          retMoveFlag = 0;
          if (
            to_right
            && (fromArryMax <= 1
                ? !hasPieceLeftNear(fromArry, fromArryMax, fromDif)
                : hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -2)
                  || (
                       hasPieceAtOffset(fromArry, fromArryMax, fromDif, -1, -2)
                       || hasPieceAtOffset(fromArry, fromArryMax, fromDif, -2, -2)
                     )
                     && !hasPieceLeftNear(fromArry, fromArryMax, fromDif))
          ) {
            retMoveFlag = 0x40;
          }
          if (
            to_left
            && (fromArryMax <= 1
                ? !hasPieceRightNear(fromArry, fromArryMax, fromDif)
                : hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -2)
                  || (
                       hasPieceAtOffset(fromArry, fromArryMax, fromDif, 1, -2)
                       || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 2, -2)
                     )
                     && !hasPieceRightNear(fromArry, fromArryMax, fromDif))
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
        // Turn 1 backward mirrors the turn 2 forward test with positive dy and adds 0x40; pieces
        // other than code 4 get 0x40 unconditionally.
        if ((fromVal & 0x7F) == 4) {
          if (
            to_right
            && (fromArryMax <= 1
                ? !hasPieceLeftNear(fromArry, fromArryMax, fromDif)
                : hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 2)
                  || (
                       hasPieceAtOffset(fromArry, fromArryMax, fromDif, -1, 2)
                       || hasPieceAtOffset(fromArry, fromArryMax, fromDif, -2, 2)
                     )
                     && !hasPieceLeftNear(fromArry, fromArryMax, fromDif))
          ) {
            retMoveFlag |= 0x40;
          }
          if (
            to_left
            && (fromArryMax <= 1
                ? !hasPieceRightNear(fromArry, fromArryMax, fromDif)
                : hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 2)
                  || (
                       hasPieceAtOffset(fromArry, fromArryMax, fromDif, 1, 2)
                       || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 2, 2)
                     )
                     && !hasPieceRightNear(fromArry, fromArryMax, fromDif))
          ) {
            retMoveFlag |= 0x40;
          }
        } else {
          retMoveFlag |= 0x40;
        }
      } else if (turn == 2) {
        // Turn 2 backward mirrors turn 1 forward with dy flipped to +1 and +2, ORing into the 0
        // left by the forward block. A straight move gives 8 or 4; a diagonal move with a single
        // candidate gets 4 only if no candidate is within two files on either side.
        if (!to_right && !to_left) {
          if (
            hasPieceAtOffset(fromArry, fromArryMax, fromDif, -1, 0)
            || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 1, 0)
          ) {
            retMoveFlag |= 8;
          } else {
            retMoveFlag |= 4;
          }
        } else if (fromArryMax <= 1) {
          if (
            !hasPieceLeftNear(fromArry, fromArryMax, fromDif)
            && !hasPieceRightNear(fromArry, fromArryMax, fromDif)
          ) {
            retMoveFlag |= 4;
          }
        } else {
          if (
            to_right
            && (
              hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 1)
              || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 2)
              || (
                   hasPieceAtOffset(fromArry, fromArryMax, fromDif, -1, 2)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, -2, 1)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, -2, 2)
                 )
                 && !hasPieceLeftNear(fromArry, fromArryMax, fromDif)
            )
          ) {
            retMoveFlag |= 4;
          }
          if (
            to_left
            && (
              hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 1)
              || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 2)
              || (
                   hasPieceAtOffset(fromArry, fromArryMax, fromDif, 1, 2)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 2, 1)
                   || hasPieceAtOffset(fromArry, fromArryMax, fromDif, 2, 2)
                 )
                 && !hasPieceRightNear(fromArry, fromArryMax, fromDif)
            )
          ) {
            retMoveFlag |= 4;
          }
        }
      }
    }

    // Sideways parts use the near tests, so only candidates one or two files away on the rank
    // count. Turn 1 moving to smaller x sets bit 1 when such a candidate sits at smaller x, and a
    // purely sideways move also gets 0x10 if a candidate stands at y + 1. Turn 2 sets bit 2 and
    // checks y - 1 instead.
    if (to_right) {
      if (hasPieceLeftNear(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 1;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 1)
          ) {
            retMoveFlag |= 0x10;
          }
        }
        if (turn == 2) {
          retMoveFlag |= 2;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -1)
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

    // Mirror for moves toward larger x, swapping bits 1 and 2. Example: turn 1, from 40 (4,4) to
    // 41 (5,4) with a candidate at 42 (6,4): a right-hand neighbour gives bit 2, and 0x10 is added
    // only if a candidate also sits at 49 (4,5).
    if (to_left) {
      if (hasPieceRightNear(fromArry, fromArryMax, fromDif)) {
        if (turn == 1) {
          retMoveFlag |= 2;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, 1)
          ) {
            retMoveFlag |= 0x10;
          }
        }
        if (turn == 2) {
          retMoveFlag |= 1;
          if (
            !to_forward
            && !to_back
            && hasPieceAtOffset(fromArry, fromArryMax, fromDif, 0, -1)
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
   * Walks the rank from x - 1 down to 0, checking every candidate at each column, so it is true if
   * any candidate shares the rank at a smaller x, however far away; the loop has no bound of its
   * own and ends only through one of its returns.
   */
  private static boolean hasPieceToLeftOnRank(
    int[] fromArry, int fromArryMax, Square from
  ) {
    Square sTmp = new Square();
    Square fromCalc = new Square();
    fromCalc.x = from.x - 1;
    fromCalc.y = from.y;
    for (int xVal = from.x - 1; ; --xVal) {
      fromCalc.x = xVal;
      if (fromCalc.x < 0) {
        return false;
      }
      for (int j = 0; j < fromArryMax; ++j) {
        sTmp.x = fromArry[j] % 9;
        sTmp.y = fromArry[j] / 9;
        if (fromCalc.x == sTmp.x && fromCalc.y == sTmp.y) {
          return true;
        }
      }
    }
  }

  /** True if a candidate stands one or two files to the left on the same rank. */
  private static boolean hasPieceLeftNear(
    int[] fromArry, int fromArryMax, Square from
  ) {
    // Off-board offsets return false through hasPieceAtOffset, so at x = 0 or 1 only the squares
    // that exist are tested.
    return hasPieceAtOffset(fromArry, fromArryMax, from, -1, 0)
        || hasPieceAtOffset(fromArry, fromArryMax, from, -2, 0);
  }

  /**
   * Same walk toward x = 8 with no distance limit, unlike hasPieceRightNear; sliderMoveFlags uses
   * the unlimited forms and stepMoveFlags the near forms.
   */
  private static boolean hasPieceToRightOnRank(
    int[] fromArry, int fromArryMax, Square from
  ) {
    Square sTmp = new Square();
    Square fromCalc = new Square();
    fromCalc.x = from.x + 1;
    fromCalc.y = from.y;
    for (int xVal = from.x + 1; ; ++xVal) {
      fromCalc.x = xVal;
      if (fromCalc.x > 8) {
        return false;
      }
      for (int j = 0; j < fromArryMax; ++j) {
        sTmp.x = fromArry[j] % 9;
        sTmp.y = fromArry[j] / 9;
        if (fromCalc.x == sTmp.x && fromCalc.y == sTmp.y) {
          return true;
        }
      }
    }
  }

  /** See hasPieceLeftNear; same simple-neighbour pattern on the right. */
  private static boolean hasPieceRightNear(
    int[] fromArry, int fromArryMax, Square from
  ) {
    // At x = 7 only x = 8 is checked, and at x = 8 the result is always false.
    return hasPieceAtOffset(fromArry, fromArryMax, from, 1, 0)
        || hasPieceAtOffset(fromArry, fromArryMax, from, 2, 0);
  }

  /** Board coordinate: x = index % 9, y = index / 9. */
  private static class Square {
    /**
     * Helpers reuse one mutable instance across a loop, overwriting x and y for each candidate
     * instead of allocating new ones.
     */
    int x;
    int y;
  }
}
