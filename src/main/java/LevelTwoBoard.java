/*
 * Runs an 84-card layout on CardGame2. Pile 0 is the stock, pile 1 the waste, piles 2–8 a top row
 * and piles 9–36 a grid of 7 columns by 4 rows. While cards are held, refreshView decides which
 * piles accept them. Otherwise it auto-fills the first empty grid slot, either directly from waste
 * or stock in the last row, or by setting focusIndex so that the next tap pulls a card up from the
 * row below. onTap, onUndoKey and onNumberKey move cards through base-class helpers and honour
 * focusIndex; no extra state is saved.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LevelTwoBoard extends CardGame2 {
    private static final int[] spacings = { 2, 4, 8, 12 };
    private static final int[] bonuses = { 10, 15, 15, 20 };
    /**
     * -1 when unset; otherwise the empty grid slot that the next tap on a grid pile fills, with
     * only the row below it left unlocked.
     */
    private int focusIndex;

    public LevelTwoBoard() {
        super(10, DataStore.lookup(65568), 65547, 125, 50, 7,
                spacings, bonuses, 37, 5, 8);
    }

    public final void onPileChanged(int startX, int startY) {
        // Stock at column 0, row 2, and waste at column 0, row 4. Piles 2–8 run across row 0, and
        // the grid fills columns 1–7 of rows 1–4, where idx % 7 gives the column and idx / 7 the
        // row.
        placeCardInGrid(0, 0, 2, 5, 13, 0, 0);
        markGridSpan(0, 2, 0, 2);
        placeCardInGrid(1, 0, 4, 4, 13, 0, 0);
        markGridSpan(0, 4, 0, 1);

        for (int idx = 0; idx < 7; ++idx) {
            placeCardInGrid(idx + 2, idx + 1, 0, 4, 13, 1, 0);
        }

        for (int idx = 0; idx < 28; ++idx) {
            placeCardInGrid(idx + 9, 1 + idx % 7, 1 + idx / 7, 4, 13, 1, 0);
        }

        layoutPiles(new int[] { 0, 0, 0, 0, 0 }, startX, startY, true, true);
    }

    protected final void onBoardChanged() {
        this.focusIndex = -1;
        setCursorPile(19);
        CardColumn pile;
        (pile = this.piles[0]).clear();

        for (int idx1 = 0; idx1 < 7; ++idx1) {
            // Each card is (group & 3) << 4 plus a rank from 1 to 11, so the seven groups repeat
            // four high-bit patterns. Example: group 5, rank 3 gives 16 + 3 = 19.
            for (int rank = 1; rank <= 11; ++rank) {
                pile.push(((idx1 & 3) << 4) + rank);
            }
        }

        pile.shuffle();

        // The seven rank-12 cards are pushed after the shuffle, so they are the last entries of
        // pile 0.
        for (int idx1 = 0; idx1 < 7; ++idx1) {
            pile.push(((idx1 & 3) << 4) + 12);
        }

        this.hintState = 0;
    }

    protected final void onMoveKey(int dx, int dy) {
        if (moveCursor(dx, dy, 1)) {
            resetScroll();
        }

    }

    protected final void onTap() {
        if (this.dragPile.size > 0) {
            tryDropSelection();
            // After a drop onto another pile, an emptied waste gets one card from the stock.
            if (this.piles[1].size == 0
                    && this.piles[0].size > 0 && this.cursorPile != sourcePile) {
                moveRun(0, 1, 1, true);
            }

            this.focusIndex = -1;
        } else if (this.cursorPile == 0) {
            onUndoKey();
        } else if (this.cursorPile == 1) {
            pickUpSelection();
        } else if (this.cursorPile >= 9) {
            if (this.focusIndex < 0) {
                pickUpSelection();
            } else if (this.piles[this.cursorPile].size > 0) {
                moveRun(this.cursorPile, this.focusIndex, 1,
                        true);
            }

        }
    }

    protected final void onDoubleTap() {
        if (!autoMoveToPile()) {
            onTap();
        }

    }

    protected final void onNumberKey(int key) {
        if (key == 51) {
            // Only the waste and the first grid row (piles 9–15) take part.
            if (this.cursorPile == 1 || this.cursorPile >= 9
                    && this.cursorPile < 16) {
                tryMoveCard(this.cursorPile, -1, 2, 7, false);
            }

        }
    }

    protected final void onUndoKey() {
        // No stock deal happens while a grid slot is waiting to be filled.
        if (this.focusIndex < 0 && this.piles[0].size > 0) {
            moveRun(0, 1, 1, true);
        }

    }

    protected final void onCardMoved(int pile, boolean flag) {
        if (pile >= 2 && pile < 9) {
            announceCard(pile, true, false, flag);
        }

    }

    protected final void refreshView() {
        resetScroll();
        if (this.dragPile.size > 0) {
            CardColumn dragged = this.dragPile;
            int topValue = dragged.values[0];
            int fromPileOne = sourcePile == 1 ? 1 : 0;
            // Integer division truncates toward zero, so the waste (pile 1) gives -1 here and the
            // grid rows give 0–3.
            int sourceRow = (sourcePile - 9) / 7;

            for (int idx = 0; idx < this.piles.length; ++idx) {
                int open = 0;
                CardColumn pile;
                int pileValue = (pile = this.piles[idx])
                        .peekValue();
                int row = (idx - 9) / 7;
                int result;
                if (sourcePile == idx) {
                    result = 1;
                    open = result;
                } else if (idx >= 9) {
                    // A grid pile accepts the held card only when it lies one row above the
                    // source, or is in the last row with the card taken from the waste, and its
                    // top card continues the rank sequence.
                    if (sourceRow == row + 1 || fromPileOne != 0 && row == 3) {
                        open = pile.size > 0
                                && isRankSequence(topValue, pileValue) ? 1 : 0;
                    }
                } else if (idx >= 2) {
                    // Piles 2–8 accept only when canStackSameSuit holds and the card came from the
                    // waste or from grid row 0.
                    result = fromPileOne == 0 && sourceRow != 0
                            || !canStackSameSuit(pileValue, topValue) ? 0 : 1;
                    open = result;
                }

                // Piles 0 and 1 stay locked unless one of them is the source.
                this.piles[idx].locked = open == 0;
            }
        } else {
            if (!isBusy()) {
                LevelTwoBoard board = this;
                boolean found = false;
                int slot = 0;
                int r = 0;

                // find the first empty slot, row by row
                label43: for (; r < 4; ++r) {
                    for (int c = 0; c < 7; ++c) {
                        slot = r * 7 + c + 9;
                        if (this.piles[slot].size == 0) {
                            found = true;
                            break label43;
                        }
                    }
                }

                board.focusIndex = -1;
                // An empty last-row slot is filled from the waste, or from the stock if the waste
                // is empty. A slot higher up gets focus only if the row below holds a card, and
                // the cursor then jumps to that row's column 3, pile (r + 1) * 7 + 12. Example:
                // empty slot 11 with pile 16 filled gives focusIndex 11 and cursor 19.
                if (found) {
                    if (r == 3) {
                        if (this.piles[1].size > 0) {
                            moveCards(1, slot, 1, true);
                        } else if (this.piles[0].size > 0) {
                            moveCards(0, slot, 1, true);
                        }
                    } else {
                        for (int c = 0; c < 7; ++c) {
                            if (this.piles[(r + 1) * 7 + c + 9].size > 0) {
                                board.focusIndex = slot;
                                board.setCursorPile((r + 1)
                                        * 7 + 9 + 3);
                                break;
                            }
                        }
                    }
                }
            }

            // With focus set, every pile outside the row just below it is locked; with no focus,
            // nothing is locked.
            for (int idx = 0; idx < this.piles.length; ++idx) {
                this.piles[idx].locked = this.focusIndex >= 0
                        && (idx - 9) / 7 != (this.focusIndex - 9)
                                / 7 + 1;
            }
        }

    }

    protected final boolean canAutoPlay(boolean flag) {
        if (this.piles[1].size == 0 && this.piles[0].size > 0) {
            onUndoKey();
            return true;
        } else {
            return false;
        }
    }

    protected final int runTurn(boolean flag) {
        int savedIndex = this.moveIndex;

        // Each successful isGameWon move is settled while flag is true; isGameWon still runs once
        // when flag is false.
        while (isGameWon() && flag) {
            settleBoard();
        }

        if (hasEnoughCards(84, 2, 7)) {
            return 5;
        } else {
            // restore the position saved before the automatic moves
            this.moveIndex = savedIndex;
            settleBoard();
            return 0;
        }
    }

    public final boolean isPileAllowed(int query) {
        if (query == 5) {
            this.lastEventTime = 0;

            for (int idx = 2; idx < 9; ++idx) {
                this.lastEventTime += this.piles[idx].size;
            }

            // lastEventTime is reused to hold the total of piles 2–8 less 7, which is compared
            // with targetCount.
            this.lastEventTime -= 7;
            return this.lastEventTime >= GameState.targetCount;
        } else {
            // Other queries end the game on a win, or once elapsedTime passes the time limit; a
            // limit of -1 or below turns that check off.
            return hasEnoughCards(84, 2, 7)
                    || GameState.timeLimit > -1
                            && this.elapsedTime > GameState.timeLimit;
        }
    }

    protected final void onTurnEnd(boolean needUndo) {
    }

    /**
     * Nothing extra is written, matching loadState3, which reads nothing.
     */
    public final void saveState3(DataOutputStream os) {
    }

    protected final void onStateChanged() {
    }

    protected final void onGameReset() {
    }

    public final void loadState3(DataInputStream is) {
    }
}
