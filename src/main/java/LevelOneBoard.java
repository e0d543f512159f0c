/*
 * Runs one solitaire layout on CardGame2's pile array. Pile 0 is dealt into pile 1, which shows
 * one card. Piles 2–5 take their mode from the base rank read from pile 2, and piles 6–10 sit
 * below, with piles from 11 on kept off-screen. Input handlers move cards through base-class
 * helpers, and refreshView, adjustScroll and onStateChanged recompute locks and the cursor range
 * after changes. bonusCount, stepped by onTurnEnd, decides through pending whether an empty stock
 * may be refilled from the waste, and it is the one extra value saved and loaded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelOneBoard extends CardGame2 {
    private static final int[] stepLimits = { 1, 3, 7, 13 };
    private static final int[] scoreBonuses = { 10, 15, 15, 30 };
    /**
     * Number of cards dealt from pile 0 to pile 1 per deal; onBoardChanged sets it to 1.
     */
    private int phase2;
    /**
     * While true, an empty pile 0 can be refilled from pile 1; onTurnEnd clears it once bonusCount
     * reaches 2.
     */
    private boolean pending;
    private int bonusCount;

    public LevelOneBoard() {
        super(12, DataStore.lookup(65582), 65549, 150, 50, 4, stepLimits,
                scoreBonuses, 14, 2, 7);
    }

    public final void onPileChanged(int startX, int startY) {
        this.pending = true;
        // Pile 0 sits at grid column 0, row 0, pile 1 beside it, piles 2–5 at columns 3–6 of row 0
        // and piles 7–10 below them.
        placeCardInGrid(0, 0, 0, 5, this.pending ? 14 : 13, 0, 0);
        placeCardInGrid(1, 1, 0, 4, 13, 0, 0);
        for (int idx = 0; idx < 4; ++idx) {
            placeCardInGrid(idx + 2, idx + 3, 0, 4, 13, idx == 0 ? 1 : 0, 0);
        }

        for (int idx = 0; idx < 4; ++idx) {
            placeCardInGrid(idx + 7, idx + 3, 1, 2, 13, 1, 0);
        }

        placeCardInGrid(6, 0, 1, 2, 15, 13, 12);

        // Piles from 11 on are parked off-screen at -100, -100.
        for (int idx = 11; idx < this.piles.length; ++idx) {
            this.piles[idx].configure(-100, -100, 4, 15, 0, 0);
        }

        // Only the newest waste card fans out.
        this.piles[1].windowSize = 1;
        layoutPiles(new int[] { -1, 12 }, startX, startY, true, true);
    }

    protected final void onBoardChanged() {
        this.phase2 = 1;
        setCursorPile(7);
        buildDeck(this.piles[0], 1);
        this.lockFrom = 6;
        this.lockCount = 8;
        this.hintState = 3;
        this.bonusCount = 0;
        // This level starts one step into the bonus count, so a single successful onTurnEnd
        // reaches 2.
        if (GameState.gameMode == 1 && GameState.levelNumber == 29) {
            ++this.bonusCount;
        }
    }

    protected final void resetBaseRank() {
        // The low four bits of pile 2's bottom card give the base rank; piles 2–5 all switch to
        // mode 4 with a target one below it.
        this.baseRank = this.piles[2].values[0] & 0xF;
        for (int idx = 0; idx < 4; ++idx) {
            this.piles[idx + 2].setMode(4, this.baseRank - 1, 0);
        }

    }

    protected final void onUndoKey() {
        boolean changed = true;
        CardColumn pile0 = this.piles[0];
        CardColumn pile1 = this.piles[1];
        int size0 = pile0.size;
        int size1 = pile1.size;
        // With cards left in pile 0, deals up to phase2 of them to pile 1. With pile 0 empty and
        // refilling allowed, the whole of pile 1 goes back to pile 0. Otherwise nothing happens.
        if (size0 > 0) {
            recordCursorMove(150, 75);
            recordSimpleMove(0, 1, Gfx.min(this.phase2, size0));
        } else if (this.pending && size1 > 0) {
            recordCursorMove(150, 25);
            recordRepeatMove(1, 0, size1, false);
            redo();
            recordDefaultCursor();
            this.eventLog.push(-1610612736);
        } else {
            changed = false;
        }

        if (changed) {
            // Collapses the earlier waste cards so only the newly dealt ones fan.
            pile1.commitScroll();
            redo();
        }
    }

    protected final void onMoveKey(int dx, int dy) {
        if (moveCursor(dx, dy, 1)) {
            adjustScroll(2, true, 7, 7);
        }

    }

    protected final void onTap() {
        // The base rank is refreshed before any move is judged.
        resetBaseRank();
        if (this.dragPile.size > 0) {
            tryDropSelection();
            if (this.frozen && sourcePile != this.cursorPile) {
                finishGame(this.endState);
            }
        } else if (this.cursorPile == 0) {
            onUndoKey();
        } else if (this.cursorPile >= 1) {
            if (this.canFinish) {
                CardColumn pile = this.piles[this.cursorPile];
                int lowerBound = pile.lowerBound;
                // If the tapped index is at or below lowerBound - 1 (0 when lowerBound is already
                // 0), the pile's bound drops by one before the move; setLowerBound stops it at 0.
                if (lowerBound > 0) {
                    --lowerBound;
                }
                if (lowerBound >= this.cursorIndex) {
                    pile.setLowerBound(pile.lowerBound - 1);
                }
                moveAndCheckEmpty(this.cursorPile, this.cursorPile,
                        this.cursorIndex);
                finishGame(this.endState);
            } else {
                pickUpSelection();
            }
        }

    }

    /**
     * true counts a step, and the second step stops refilling and sets pile 0 to target 13. false
     * steps back, allows refilling again with target 14 and undoes the last move.
     */
    protected final void onTurnEnd(boolean flag) {
        if (flag) {
            ++this.bonusCount;
            if (this.bonusCount == 2) {
                this.pending = false;
                this.piles[0].setMode(5, 13, 0);
            }
        } else {
            --this.bonusCount;
            this.pending = true;
            this.piles[0].setMode(5, 14, 0);
            undo();
        }

    }

    protected final void onDoubleTap() {
        if (!autoMoveToPile()) {
            onTap();
        }

    }

    protected final void onNumberKey(int key) {
        if (key == 51) {
            // Tries pile 1 first, then piles 6 to 10, stopping at the first one for which
            // tryMoveCard succeeds.
            if (!tryMoveCard(1, -1, 2, 4, true)) {
                for (int pile = 6; pile < 11; ++pile) {
                    if (tryMoveCard(pile, -1, 2, 4, true)) {
                        return;
                    }
                }
            }

        }

    }

    protected final void refreshView() {
        // When frozen, pile 0 is always locked, and pile 6 too while cards are held.
        if (this.frozen) {
            adjustScroll(0, false, 6, 7);
            updatePileStates(0, 2, 6, 7, 2, 4);
            this.piles[0].locked = true;
            if (this.dragPile.size > 0) {
                this.piles[6].locked = true;
            }
        } else {
            adjustScroll(2, false, 7, 7);
            updatePileStates(2, 2, 7, 7, 2, 4);
        }

    }

    protected final void onCardMoved(int pile, boolean flag) {
        if (pile >= 2 && pile < 6) {
            announceCard(pile, true, true, flag);
        }

    }

    protected final boolean canAutoPlay(boolean flag) {
        // Fills the first empty pile among 7–10 from pile 6, starting at pile 6's lowerBound;
        // failing that, deals when pile 1 is empty and pile 0 is not. Returns true only if one of
        // these happened.
        if (this.piles[6].size > 0) {
            for (int idx = 0; idx < 4; ++idx) {
                if (this.piles[idx + 7].size == 0) {
                    moveAndCheckEmpty(6, idx + 7,
                            this.piles[6].lowerBound);
                    return true;
                }
            }
        }

        if (this.piles[1].size == 0 && this.piles[0].size > 0) {
            onUndoKey();
            return true;
        } else {
            return false;
        }
    }

    protected final int runTurn(boolean flag) {
        // isGameWon runs once even when flag is false, because it is evaluated before flag. With
        // flag true, each successful group move is followed by settleBoard until none succeeds.
        while (isGameWon() && flag) {
            settleBoard();
        }

        if (hasEnoughCards(52, 2, 4)) {
            return 5;
        } else {
            return 0;
        }
    }

    protected final boolean isGameWon() {
        // Ace–king wrapping is switched on before trying, and the pile-1 group is tried only when
        // the pile-7 group fails.
        this.wrapAceKing = true;
        if (!tryMoveGroup(7, 7, 2, 4)
                && !tryMoveGroup(1, 1, 2, 4)) {
            return false;
        } else {
            return true;
        }
    }

    protected final boolean autoMoveToPile() {
        if (this.dragPile.size > 0) {
            for (int idx = 2; idx < 11; ++idx) {
                if (!this.piles[idx].locked
                        && idx != sourcePile) {
                    // The held cards go back to their source pile first, so moveRun then moves
                    // them from there to the chosen pile.
                    int len = this.dragPile.size;
                    this.dragPile.transferTop(
                            this.piles[sourcePile], len);
                    moveRun(sourcePile, idx, len, false);

                    // Every lock set by refreshView is cleared after the move.
                    for (int idx1 = 0; idx1 < this.pileCount; ++idx1) {
                        this.piles[idx1].locked = false;
                    }

                    if (this.frozen) {
                        finishGame(2);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isPileAllowed(int query) {
        // lastEventTime is reused here to hold the total size of piles 2–5.
        this.lastEventTime = 0;

        for (int idx = 2; idx < 6; ++idx) {
            this.lastEventTime += this.piles[idx].size;
        }

        if (query == 15) {
            return hasEnoughCards(52, 2, 4);
        } else {
            // Queries other than 15 also require a bonusCount of at most 1.
            return hasEnoughCards(52, 2, 4)
                    && this.bonusCount <= 1;
        }
    }

    /**
     * Writes only bonusCount, so loadState3 must read the same single int.
     */
    public final void saveState3(DataOutputStream os) throws IOException {
        os.writeInt(this.bonusCount);
    }

    public final void loadState3(DataInputStream is) throws IOException {
        this.bonusCount = is.readInt();
    }

    protected final void adjustScroll(int pile, boolean flag, int lo, int hi) {
        if (GameState.rangeSelect) {
            // In range-select mode, canFinish lets the cursor span index 0 to size - 2 (0–3 on
            // five cards, 0 on one or none), while frozen pins it to the top card's index.
            if (this.canFinish) {
                int pos = this.piles[this.cursorPile].size;
                pos = pos > 0 ? pos - 1 : pos;
                pos = pos > 0 ? pos - 1 : pos;
                this.minCursor = 0;
                this.cursorIndex = 0;
                this.maxCursor = pos;
            } else if (this.frozen) {
                int pos0 = this.piles[this.cursorPile].size;
                pos0 = pos0 > 0 ? pos0 - 1 : pos0;
                this.minCursor = pos0;
                this.maxCursor = pos0;
                this.cursorIndex = pos0;
            }
        } else {
            super.adjustScroll(pile, flag, lo, hi);
        }
    }

    protected final void onGameReset() {
        // Unlocks piles 0–13 before refreshView locks the ones it needs.
        for (int idx = 0; idx < 14; ++idx) {
            this.piles[idx].locked = false;
        }

        refreshView();
    }

    protected final void onStateChanged() {
        if (this.canFinish) {
            // Under canFinish, piles 0–5 and any pile holding at most one card are locked, and the
            // cursor moves to pile 6 when that pile holds more than one card.
            for (int idx = 0; idx < 14; ++idx) {
                if (idx < 6 || idx >= 14
                        || this.piles[idx].size <= 1) {
                    this.piles[idx].locked = true;
                }
            }

            if (this.piles[6].size > 1) {
                setCursorPile(6);
            }
        } else {
            // Otherwise only pile 0 is locked, and a cursor left on it is stepped one pile to the
            // right.
            this.piles[0].locked = true;
            if (this.cursorPile == 0) {
                onMoveKey(1, 0);
                updateCursor();
            }
        }

        adjustScroll(2, true, 7, 7);
    }
}
