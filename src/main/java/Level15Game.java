/*
 * Runs a pairing layout: a held card goes onto a pile whose top card has the same low-four-bit
 * value, and both cards move to pile 17. onPileChanged places piles 1–16 on a 5×5 block that
 * cellGrid mirrors. onMoveKey walks that grid to choose the cursor pile, and refreshView locks
 * piles that cannot be used. onTap and onDoubleTap record the two moves and apply them with redo,
 * then update a run counter in lastEventTime, which isPileAllowed reads. runTurn reports 5 once
 * pile 17 holds all 52 cards, and only lastMoveRank is saved.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Level15Game extends CardGame2 {

    private static final int[] bonusValues = {1, 5, 10, 20, 25};
    private static final int[] bonusThresholds = {10, 10, 15, 25, 30};
    // Pile index for each (row, column) cell, used for cursor navigation.
    private static final int[][] cellGrid = {
        {1, 2, 3, 4, 7},
        {5, 16, 16, 6, 7},
        {8, 16, 16, 9, 10},
        {11, 12, 13, 14, 10},
        {15, 15, 15, 15, 15}
    };
    /**
     * Grid column and row of the cell that last supplied cursorPile. A pile covering several cells
     * (7, 10, 15, 16) is reached through whichever of its cells the scan hit first.
     */
    private int cursorCol2;
    private int cursorRow2;
    /**
     * Low-four-bit value of the last card paired. A following pair one higher, or 1 after 13,
     * extends the run held in lastEventTime.
     */
    private int lastMoveRank;

    public Level15Game() {
        super(15, TextUtil.getString(131084), 65552, 200, 100, 1, bonusValues, bonusThresholds, 18, 2, 7);
    }

    @Override
    public final void onPileChanged(int pileId, int row) {
        // The base layout runs first; the code below then overrides the positions of piles 0–17
        // with a fixed block that is centred horizontally.
        layoutPiles(new int[]{9, 5}, pileId, row, false, false);
        int spriteIndex = 1;
        // The block is 156 pixels wide because the last column sits at leftMargin+129 and piles
        // are 27 wide: 129+27=156. On a 240-pixel screen, leftMargin becomes (240-156)/2=42.
        int px = (Gfx.screenWidth - 156) / 2;
        leftMargin = px;
        int py = columnX[0];
        for (int n = 0; n < 4; n++) {
            piles[spriteIndex].configure(px, py, 4, -1, 3, 2);
            px += 27;
            spriteIndex++;
        }
        // Second row: piles 5 and 6 go 81 pixels apart, under columns 0 and 3. Pile 7 goes at
        // leftMargin+129, since px -= 33 takes px from 162 to 129.
        py += 30;
        px = leftMargin;
        for (int n = 0; n < 2; n++) {
            piles[spriteIndex].configure(px, py, 4, -1, 3, 2);
            px += 81;
            spriteIndex++;
        }
        px -= 33;
        piles[7].configure(px, py, 0, -1, 3, 2);
        // spriteIndex is advanced past 7 by hand because pile 7 was configured by its fixed index,
        // so the next row begins at pile 8.
        spriteIndex++;
        py += 30;
        px = leftMargin;
        for (int n = 0; n < 2; n++) {
            piles[spriteIndex].configure(px, py, 4, -1, 3, 2);
            px += 81;
            spriteIndex++;
        }
        px -= 33;
        piles[10].configure(px, py, 2, -1, 3, 2);
        // Same step past pile 10, so the fourth row starts at pile 11.
        spriteIndex++;
        py += 30;
        px = leftMargin;
        for (int n = 0; n < 4; n++) {
            piles[spriteIndex].configure(px, py, 4, -1, 3, 2);
            px += 27;
            spriteIndex++;
        }
        // The fifth row holds pile 15 alone, 32 pixels lower rather than 30.
        py += 32;
        px = leftMargin;
        piles[15].configure(px, py, 1, -1, 7, 6);
        // Pile 16 sits over the centre 2×2 cells of cellGrid, 40 pixels right of leftMargin and 45
        // below the first row.
        piles[16].configure(leftMargin + 27 + 13, columnX[0] + 30 + 15, 4, -1, 3, 2);
        px = leftMargin + 135;
        // Piles 0 and 17 share one position at the right end of the fifth row.
        piles[0].configure(px, py, 4, 13, 0, 0);
        piles[17].configure(px, py, 4, 15, 0, 0);
    }

    @Override
    protected final void onBoardChanged() {
        // The cursor starts on pile 1, which is cellGrid[0][0], so the grid position is reset to
        // (0,0) to agree with it.
        setCursorPile(1);
        buildDeck(piles[0], 1);
        cursorCol2 = 0;
        cursorRow2 = 0;
        adjustScroll(0, true, 1, 16);
        // lastEventTime restarts at 0, so the run count begins fresh for the new deal.
        hintState = 1;
        lastEventTime = 0;
    }

    @Override
    protected final void onUndoKey() {
    }

    @Override
    protected final void onMoveKey(int dx, int dy) {
        int i;
        int j;
        int loop;
        int loop2;
        if (phase < 2) {
            return;
        }
        if (phase > 3) {
            return;
        }
        // Moving right scans rows from the current one downward, and in each row the columns from
        // the current one rightward, both wrapping mod 5. The first cell whose pile is unlocked,
        // non-empty and not cursorPile wins. The cursorPile test also skips the other cells of a
        // multi-cell pile. If nothing qualifies, the cursor stays put.
        if (dx > 0) {
            loop = cursorRow2;
            do {
                if (loop >= cursorRow2 + 5) {
                    break;
                }
                int i1 = loop % 5;
                loop2 = cursorCol2;
                do {
                    if (loop2 >= cursorCol2 + 5) {
                        break;
                    }
                    int index = loop2 % 5;
                    int pileId = cellGrid[i1][index];
                    if (!piles[pileId].locked && pileId != cursorPile && piles[pileId].size > 0) {
                        cursorPile = pileId;
                        cursorCol2 = index;
                        cursorRow2 = i1;
                        adjustScroll(0, true, 1, 16);
                        return;
                    }
                    loop2++;
                } while (true);
                loop++;
            } while (true);
        } else if (dx < 0) {
            loop = cursorRow2;
            do {
                if (loop >= cursorRow2 + 5) {
                    break;
                }
                int i1 = loop % 5;
                loop2 = cursorCol2;
                do {
                    if (loop2 < cursorCol2 - 5) {
                        break;
                    }
                    int index = (loop2 + 5) % 5;
                    int pileId = cellGrid[i1][index];
                    if (!piles[pileId].locked && pileId != cursorPile && piles[pileId].size > 0) {
                        cursorPile = pileId;
                        cursorCol2 = index;
                        cursorRow2 = i1;
                        adjustScroll(0, true, 1, 16);
                        return;
                    }
                    loop2--;
                } while (true);
                loop++;
            } while (true);
        }
        // Vertical moves scan the current column first, trying rows below (or above) with
        // wraparound, then move on to the next column to the right.
        if (dy > 0) {
            loop = cursorCol2;
            do {
                if (loop >= cursorCol2 + 5) {
                    break;
                }
                int index = loop % 5;
                loop2 = cursorRow2;
                do {
                    if (loop2 >= cursorRow2 + 5) {
                        break;
                    }
                    i = loop2 % 5;
                    j = cellGrid[i][index];
                    if (!piles[j].locked && j != cursorPile && piles[j].size > 0) {
                        cursorPile = j;
                        cursorCol2 = index;
                        cursorRow2 = i;
                        adjustScroll(0, true, 1, 16);
                        return;
                    }
                    loop2++;
                } while (true);
                loop++;
            } while (true);
        } else if (dy < 0) {
            loop = cursorCol2;
            do {
                if (loop >= cursorCol2 + 5) {
                    break;
                }
                int index = loop % 5;
                loop2 = cursorRow2;
                do {
                    if (loop2 <= cursorRow2 - 5) {
                        break;
                    }
                    // loop2 stays above cursorRow2-5, so loop2+5 is at least 1 and the modulus
                    // never sees a negative value.
                    int i1 = (loop2 + 5) % 5;
                    int pileId = cellGrid[i1][index];
                    if (!piles[pileId].locked && pileId != cursorPile && piles[pileId].size > 0) {
                        cursorPile = pileId;
                        cursorCol2 = index;
                        cursorRow2 = i1;
                        adjustScroll(0, true, 1, 16);
                        return;
                    }
                    loop2--;
                } while (true);
                loop++;
            } while (true);
        }
    }

    @Override
    protected final void onTap() {
        // With nothing held, a tap picks up the selection; tapping the pile the card came from
        // puts it back.
        Pile held = dragPile;
        if (held.size <= 0) {
            pickUpSelection();
            return;
        }
        if (cursorPile == sourcePile) {
            dropDragPile();
            return;
        }
        // Only the low four bits of each value are compared, and sameSuit is a plain equality
        // test.
        int cardVal = dragPile.peekValue() & 15;
        int topVal = piles[cursorPile].peekValue() & 15;
        if (sameSuit(cardVal, topVal)) {
            // The held card goes back to its source first, so both recorded moves (source to 17,
            // target to 17) start from the real board; redo then applies them.
            dragPile.transferTop(piles[sourcePile], 1);
            recordDefaultCursor();
            recordMove(sourcePile, 17, 1, false);
            recordMove(cursorPile, 17, 1, true);
            Pile from = piles[sourcePile];
            int n = from.size - 1;
            // A marker is recorded only when the pile held at least two cards, so something
            // remains under the card that leaves.
            if (n > 0) {
                recordMarker(sourcePile);
            }
            n = piles[cursorPile].size - 1;
            if (n > 0) {
                recordMarker(cursorPile);
            }
            redo();
            // Run tracking is skipped when GameState.levelIndex is 7. Example: lastMoveRank 4 then
            // cardVal 5 raises lastEventTime by one; 13 then 1 also raises it; 4 then 9 resets it
            // to 1.
            if (GameState.levelIndex != 7) {
                if (lastMoveRank + 1 != cardVal) {
                    if (lastMoveRank == 13 && cardVal == 1) {
                        ++lastEventTime;
                    } else {
                        lastEventTime = 1;
                    }
                } else {
                    ++lastEventTime;
                }
                lastMoveRank = cardVal;
            }
        }
        // This is checked after every tap that reaches it, including one whose values did not
        // match.
        if (canFinish) {
            finishGame(endState);
        }
    }

    @Override
    protected final void onDoubleTap() {
        // Finds the first pile from 1 to 16 that is unlocked, is not the source and has a top
        // value equal to the held card's. It then pairs them exactly as onTap does, making at most
        // one pair.
        Pile held = dragPile;
        if (held.size > 0) {
            int cardVal = dragPile.peekValue() & 15;
            int pileId = 1;
            while (pileId < 17) {
                if (!piles[pileId].locked && pileId != sourcePile && sameSuit(cardVal, piles[pileId].peekValue() & 15)) {
                    dragPile.transferTop(piles[sourcePile], 1);
                    recordDefaultCursor();
                    recordMove(sourcePile, 17, 1, false);
                    recordMove(pileId, 17, 1, true);
                    Pile from = piles[sourcePile];
                    int n = from.size - 1;
                    if (n > 0) {
                        recordMarker(sourcePile);
                    }
                    n = piles[pileId].size - 1;
                    if (n > 0) {
                        recordMarker(pileId);
                    }
                    redo();
                    if (GameState.levelIndex != 7) {
                        if (lastMoveRank + 1 != cardVal) {
                            if (lastMoveRank == 13 && cardVal == 1) {
                                ++lastEventTime;
                            } else {
                                lastEventTime = 1;
                            }
                        } else {
                            ++lastEventTime;
                        }
                        lastMoveRank = cardVal;
                    }
                    if (canFinish) {
                        finishGame(endState);
                    }
                    break;
                }
                ++pileId;
            }
        }
    }

    @Override
    protected final void onCardMoved(int pileId, boolean remaining) {
        // Only changes to pile 17 matter. Cards arrive there two at a time, so size/2 counts pairs
        // made: 20 cards give 10, which findRevealSlot checks for a hint to show.
        if (pileId == 17) {
            Pile foundation = piles[17];
            int n = foundation.size / 2;
            int slot = findRevealSlot(n, 0);
            if (slot >= 0) {
                String string = hintTexts[slot];
                int animStyle = slotCaps[slot];
                showMessage(string, animStyle);
            }
        }
    }

    private static boolean sameSuit(int suitA, int suitB) {
        return suitA == suitB;
    }

    @Override
    protected final void refreshView() {
        int i;
        int j;
        int pid;
        resetScroll();
        // While a card is held, every pile 1–17 other than the cursor's is locked if it is empty
        // or its top value differs. Because |= keeps existing locks, this pass only adds them.
        if (dragPile.size > 0) {
            j = 0;
            i = dragPile.peekValue() & 15;
            pid = 1;
            while (pid < 18) {
                int cardVal = piles[pid].peekValue() & 15;
                int n = piles[pid].size;
                if (pid != cursorPile) {
                    if (n == 0) {
                        piles[pid].locked = true;
                    } else {
                        piles[pid].locked |= !sameSuit(i, cardVal);
                    }
                }
                pid++;
            }
        } else {
            pid = 0;
            while (pid < 18) {
                piles[pid].locked = false;
                // With nothing held, piles 2, 3, 12 and 13 are locked, unless canFinish, when each
                // is no larger than both neighbours. Sizes 3, 2, 2 for piles 1, 2, 3 lock pile 2.
                if ((pid == 2 || pid == 3 || pid == 12 || pid == 13) && !canFinish) {
                    if (piles[pid].size <= piles[pid - 1].size
                            && piles[pid].size <= piles[pid + 1].size) {
                        piles[pid].locked = true;
                    } else {
                        piles[pid].locked = false;
                    }
                }
                ++pid;
            }
            // In phase 2 the cursor is stepped right until it rests on an unlocked, non-empty
            // pile, giving up after 17 steps.
            if (phase == 2) {
                i = 0;
                pid = 0;
                do {
                    if (!piles[cursorPile].locked && piles[cursorPile].size != 0) {
                        return;
                    }
                    onMoveKey(1, 0);
                    i = pid;
                    pid = i + 1;
                } while (pid != 17);
                System.out.println("piles empty");
            }
        }
    }

    @Override
    protected final boolean canAutoPlay(boolean windowMaximized) {
        return isGameWon();
    }

    @Override
    protected final void onStateChanged() {
        refreshView();
    }

    @Override
    protected final void onTurnEnd(boolean undoing) {
    }

    @Override
    protected final void onGameReset() {
        refreshView();
        // After a reset the cursor may sit on a pile refreshView just locked, so it is moved right
        // once.
        if (piles[cursorPile].locked) {
            onMoveKey(1, 0);
        }
    }

    @Override
    protected final int runTurn(boolean turnComplete) {
        int result;
        // Completion depends only on pile 17 holding 52 cards; every other state gives 0.
        if (piles[17].size == 52) {
            result = 5;
        } else {
            result = 0;
        }
        return result;
    }

    @Override
    public final boolean isPileAllowed(int pileId) {
        // For id 7 this overwrites lastEventTime with 2 once pile 17 has cards. With fewer than 4
        // cards it refuses outright. It raises the value to 4 when the top card's value equals the
        // card four from the top, the first card of the pair before; top values 6,6,6,6 give 4.
        if (pileId == 7) {
            int card;
            Pile foundation = piles[17];
            if (foundation.size > 0) {
                lastEventTime = 2;
                if (piles[17].size < 4) {
                    return false;
                }
                card = piles[17].peekValue();
                Pile pile = piles[17];
                if ((card & 15) == (pile.values[piles[17].size - 4] & 15)) {
                    lastEventTime = 4;
                }
            }
        }
        boolean accepted;
        // For every id, the answer is whether lastEventTime has reached GameState.timerMode; other
        // ids read the run count left by the last pairing.
        if (lastEventTime >= GameState.timerMode) {
            accepted = true;
        } else {
            accepted = false;
        }
        return accepted;
    }

    @Override
    public final void saveState(DataOutputStream dataOutputStream) throws IOException {
        // Only lastMoveRank is written, so loadState must read the same single int.
        dataOutputStream.writeInt(lastMoveRank);
    }

    @Override
    public final void loadState(DataInputStream dataInputStream) throws IOException {
        lastMoveRank = dataInputStream.readInt();
    }
}
