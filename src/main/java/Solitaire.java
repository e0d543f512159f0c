/*
 * Solitaire variant on CardGame2: pile 0 is a stock, pile 1 collects removed groups and piles 2-5
 * are the play piles. Tapping the stock records one deal onto each of piles 2-5 and replays it
 * with redo; once the stock is empty the same key gathers piles 5 to 2 back into it, deals one
 * more round and sets finished. canAutoPlay removes four cards with equal low nibbles from the top
 * of a play pile into pile 1 and counts how many such removals in a row rose by one value.
 * refreshView, onStateChanged and adjustScroll work out which piles are locked and where the
 * cursor may go.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Solitaire extends CardGame2 {

    private static final int[] TILE_X = {4, 12, 28};
    private static final int[] TILE_Y = {20, 20, 20};

    private int stage;
    private boolean finished;
    /**
     * Play pile index being checked by canAutoPlay, or -1.
     */
    private int currentIndex = -1;
    /**
     * Low nibble of the last removed group, used to tell whether the next group continues the run.
     */
    private int lastValue;

    public Solitaire() {
        super(13, DataStore.lookupName(65589), 65550, 50, 30, 4, TILE_X, TILE_Y, 9, 2, 7);
    }

    protected final void onCardMoved(int pile, boolean from) {
        // Only moves involving pile 1 are announced.
        if (pile == 1) {
            announceCard(pile, false, false, from);
        }
    }

    public final void onPileChanged(int cursor, int cmd) {
        // Places piles 0 to 5; piles 2-5 share the same parameters except their index and a second
        // argument that runs from 1 to 4.
        placeCardInGrid(0, 0, 0, 5, 14, 0, 0);
        placeCardInGrid(1, 6, 0, 4, 13, 0, 0);
        for (int i = 0; i < 4; i++) {
            placeCardInGrid(i + 2, i + 1, 0, 2, 13, 1, 0);
        }
        // Move the remaining piles off screen
        for (int i = 6; i < piles.length; i++) {
            piles[i].configure(-100, -100, 4, 15, 0, 0);
        }

        int[] layout = {-1, 12};
        layoutPiles(layout, cursor, cmd, true, true);
    }

    protected final void onNumberKey(int key) {
    }

    protected final void onBoardChanged() {
        // Deals the deck into pile 0, locks piles 2 to 5 as a group, and resets the run counter
        // and its last value.
        stage = 1;
        setCursorPile(2);
        buildDeck(piles[0], 1);
        lockFrom = 2;
        lockCount = 4;
        lastValue = 0;
        lastEventTime = 0;
        finished = false;
        hintState = 3;
    }

    protected final void onMoveKey(int dx, int dy) {
        if (moveCursor(dx, dy, 1)) {
            adjustScroll(4, true, 2, 7);
        }
    }

    protected final void onUndoKey() {
        int count = piles[0].size;
        // A non-empty stock records one move from pile 0 onto each of piles 2-5; redo then plays
        // back everything recorded.
        if (count > 0) {
            // Deal from pile 0 onto each of piles 2-5
            recordCursorMove(150, 75);
            int points = 0;
            for (int i = 0; i < 4; i++) {
                int bonus = Gfx.pick(stage, count);
                recordSimpleMove(0, i + 2, bonus);
            }
        } else {
            // Gather piles 5..2 back into pile 0
            for (int i = 0; i < 4; i++) {
                // Piles are gathered from 5 down to 2; each pile's size is read before its loop
                // because every move shrinks it.
                int srcPile = 5 - i;
                int pileSize = piles[srcPile].size;
                for (int j = 0; j < pileSize; j++) {
                    recordSimpleMove(srcPile, 0, 1);
                }
            }
            // Deal one card from pile 0 onto each of piles 2-5 again
            for (int i = 0; i < 4; i++) {
                recordSimpleMove(0, i + 2, 1);
            }
            // After this, isPileAllowed returns false for every pile except 30.
            finished = true;
        }
        redo();
    }

    public final boolean isPileAllowed(int pile) {
        // Pile 30 is allowed only when exactly three removals in a row have had consecutive
        // values.
        if (pile == 30) {
            return lastEventTime == 3;
        }
        return piles[1].size >= 4 && !finished;
    }

    protected final void onTap() {
        // A held selection is dropped; in frozen state, dropping it on a different pile ends the
        // game.
        if (dragPile.size > 0) {
            tryDropSelection();
            if (frozen && sourcePile != cursorPile) {
                finishGame(endState);
            }
        } else if (!piles[cursorPile].locked) {
            // Tapping the stock deals; tapping pile 1 does nothing.
            if (cursorPile == 0) {
                onUndoKey();
            } else if (cursorPile >= 2) {
                if (canFinish) {
                    moveAndCheckEmpty(cursorPile, cursorPile, cursorIndex);
                    finishGame(endState);
                } else {
                    pickUpSelection();
                }
            }
        }
    }

    protected final void onDoubleTap() {
        if (autoMoveToPile()) {
            return;
        }
        // A double tap falls back to a single tap when no automatic move is made.
        onTap();
    }

    protected final void refreshView() {
        this.adjustScroll(4, false, 2, 7);

        for (int i = 0; i < this.pileCount; ++i) {
            boolean open = false;
            CardColumn pile = piles[i];
            if (dragPile.size == 0) {
                // With nothing held, a pile is open if it has cards or its animTarget is 14.
                open = pile.size > 0 || pile.animTarget == 14;
            } else {
                int dragValue = dragPile.values[0];
                if (sourcePile == i) {
                    open = true;
                } else if (i >= 2 && i < sourcePile) {
                    open = isLegalMove(4, pile.peekValue(), dragValue);
                }
            }

            piles[i].locked = !open;
        }

        if (frozen) {
            // In frozen state the stock is locked and piles 2 to 8 are unlocked, whatever the
            // checks above decided.
            piles[0].locked = true;

            for (int j = 2; j < 9; ++j) {
                piles[j].locked = false;
            }
        }

    }

    protected final void onStateChanged() {
        if (canFinish) {
            boolean cursorSet = false;

            for (int i = 0; i < 9; ++i) {
                // Piles 0 and 1 and any pile with one card or none are locked, and the cursor
                // moves to the first pile still open.
                if (i < 2 || i >= 9 || piles[i].size <= 1) {
                    piles[i].locked = true;
                }

                if (!piles[i].locked && !cursorSet) {
                    setCursorPile(i);
                    cursorSet = true;
                }
            }
        } else {
            piles[0].locked = true;
            // When the stock is locked with the cursor on it, the cursor is moved one step right.
            if (cursorPile == 0) {
                onMoveKey(1, 0);
                updateCursor();
            }
        }

        adjustScroll(4, false, 2, 7);
    }

    protected final void onTurnEnd(boolean cursorMoved) {
    }

    protected final void onGameReset() {
        // Clears every lock so refreshView can work them out again.
        for (int i = 0; i < 9; i++) {
            piles[i].locked = false;
        }
        refreshView();
    }

    /**
     * Removes four cards of equal rank from the top of one of piles 2-5.
     */
    protected final boolean canAutoPlay(boolean flag) {
        for (int i = 0; i < 4; i++) {
            currentIndex = i + 2;
            CardColumn pile = piles[currentIndex];
            int count = pile.size;
            if (count < 4) {
                currentIndex = -1;
                continue;
            }
            // Only the low four bits of each card value are compared.
            int topValue = pile.values[count - 1] & 0xF;

            int matchCount = 1;
            for (int m = 1; m < 4; m++) {
                if (topValue == (pile.values[count - m - 1] & 0xF)) {
                    matchCount++;
                }
            }
            if (matchCount == 4) {
                moveRun(currentIndex, 1, 4, true);
                // The run grows when the value is one above the last, with 13 wrapping to 1; e.g.
                // removing 5, 6 and 7 gives a count of 3.
                if (topValue == lastValue + 1 || (topValue == 1 && lastValue == 13)) {
                    lastEventTime++;
                } else {
                    lastEventTime = 1;
                }
                lastValue = topValue;
                return true;
            }
        }
        return false;
    }

    protected final boolean isGameWon() {
        // Never reports a win here; runTurn returns 5 once hasEnoughCards(52, 1, 1) holds.
        return false;
    }

    protected final int runTurn(boolean flag) {
        if (hasEnoughCards(52, 1, 1)) {
            return 5;
        }
        return 0;
    }

    public final void saveState5(DataOutputStream out) throws IOException {
        // Only finished is saved; loadState5 must read it back in the same order.
        out.writeBoolean(finished);
    }

    public final void loadState5(DataInputStream in) throws IOException {
        finished = in.readBoolean();
    }

    protected final void adjustScroll(int step, boolean moved, int first, int last) {
        // With a retry pending, canFinish lets the cursor cover 0 to size minus 2 (a pile of 5
        // gives 0 to 3, and a pile of 1 or 0 gives 0), while frozen pins it to the top index, size
        // minus 1.
        if (GameState.pendingRetry) {
            if (canFinish) {
                int top = piles[cursorPile].size;
                if (top > 0) {
                    --top;
                }

                if (top > 0) {
                    --top;
                }

                minCursor = 0;
                maxCursor = top;

                if (cursorIndex < minCursor) {
                    cursorIndex = minCursor;
                } else if (cursorIndex > top) {
                    cursorIndex = top;
                }
            } else if (frozen) {
                int top = piles[cursorPile].size;
                if (top > 0) {
                    --top;
                }

                minCursor = top;
                maxCursor = top;
                cursorIndex = top;
            }
        } else {
            super.adjustScroll(step, moved, first, last);
        }
    }
}
