/*
 * A pyramid pairing game on CardGame2. Piles 1 to 28 form seven pyramid rows, pile 0 is the deck,
 * piles 29 to 31 are three waste piles and pile 32 collects removed cards. A card is removed with
 * a partner whose low four bits sum with its own to 13, or alone when its own value is 13, and
 * tryMoveTo records these removals into pile 32. The playable array, rebuilt by computeTarget,
 * marks uncovered cards and fills the grid row the cursor moves through, while refreshView locks
 * every pile a held card cannot pair with. onUndoKey deals up to three cards to the waste piles or
 * gathers them back, and runTurn reports 5 once pile 32 holds 52 cards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PegGame extends CardGame2
{
    private static final int[] stepSizes = { 1, 3, 5, 7 };
    private static final int[] stepLimits = { 20, 25, 25, 50 };
    /**
     * Indexed by pile number. Waste piles 29 to 31 are set true at each deal and computeTarget
     * only rewrites piles 1 to 28, so piles 0 and 32 stay false.
     */
    private boolean[] playable;
    /**
     * rowStart[r] is the first pile of pyramid row r, with one extra entry past the end: 1, 2, 4,
     * 7, 11, 16, 22, 29.
     */
    private int[] rowStart;
    /**
     * Set at most once per deal, when the waste is recycled while any pyramid card remains. It
     * blocks the final check in isPileAllowed.
     */
    private boolean penalized;
    /**
     * Set when a frozen-mode tap ends the game, so the next onCardMoved shows the result message.
     */
    private boolean waiting;

    public PegGame()
    {
        super(2, Platform.getText(205), 65539, 100, 50, 1, stepSizes, stepLimits, 33, 2, 7);
        playable = new boolean[33];
    }

    public final void onPileChanged(int boardW, int boardH)
    {
        layoutPiles(new int[] { 6, 6 }, boardW, boardH, false, false);
        rowStart = new int[8];
        // Rows start at columnX[0] and move down by overlap each row. Each row is indented half a
        // step per missing card, so row 0 starts 3 steps (6 halves) from leftMargin.
        int y = columnX[0];
        int idx = 1;
        rowStart[0] = idx;
        // Piles 1..28 form a pyramid of seven rows
        for (int row = 0; row < 7; row++)
        {
            rowStart[row + 1] = rowStart[row] + row + 1;
            int x = leftMargin + (6 - row) * rowHeight / 2;
            for (int col = 0; col <= row; col++)
            {
                piles[idx].configure(x, y, 4, -1, 1, 0);
                // Only the bottom row enters grid row 0 here; computeTarget later rewrites that
                // grid row from the playable flags.
                if (row == 6)
                    setGridCell(idx, col, 0);
                x += rowHeight;
                idx++;
            }
            y += overlap;
        }
        // If the pyramid bottom plus 24 reaches columnX[1], the lower line is pushed down to
        // exactly y + 24.
        if (y + 30 - 6 >= columnX[1])
        {
            columnX[1] += y + 30 - 6 - columnX[1];
        }
        // On the lower line, the waste piles sit 2 to 4 steps from leftMargin, pile 32 at step 6
        // and the deck at leftMargin. Grid row 1 holds the waste piles in columns 2 to 4 and the
        // deck in column 0.
        int bx = leftMargin + 2 * rowHeight;
        int by = columnX[1];
        for (int i = 0; i < 3; i++)
        {
            piles[29 + i].configure(bx, by, 4, 13, 0, 0);
            setGridCell(29 + i, 2 + i, 1);
            bx += rowHeight;
        }
        piles[32].configure(leftMargin + 6 * rowHeight, by, 5, 13, 0, 0);
        piles[0].configure(leftMargin, by, 5, 14, 0, 0);
        setGridCell(0, 0, 1);
    }

    protected final void onBoardChanged()
    {
        // Only the waste piles start playable; computeTarget(true) then marks the uncovered
        // pyramid cards.
        for (int i = 0; i < playable.length; i++)
            playable[i] = i >= 29 && i < 32;
        setCursorPile(30);
        computeTarget(true);
        buildDeck(piles[0], 1);
        hintState = 2;
        waiting = penalized = false;
    }

    protected final void onUndoKey()
    {
        CardColumn deck = piles[0];
        boolean moved = false;
        // With the deck empty, each pass takes one card from each non-empty waste pile, going 31,
        // 30, 29, until all are empty. E.g. sizes 2, 1, 0 for piles 29 to 31 record moves from 30,
        // 29, then 29.
        if (deck.size == 0)
        {
            // Deck exhausted: return the waste piles to the deck
            int[] sizes = new int[3];
            for (int i = 0; i < 3; i++)
                sizes[i] = piles[29 + i].size;
            int n;
            do {
                n = 0;
                for (int i = 0; i < 3; i++)
                {
                    int rev = 2 - i;
                    if (sizes[rev] > 0)
                    {
                        sizes[rev]--;
                        n++;
                        // The cursor move is recorded once, ahead of the first card move, and only
                        // if any waste card exists.
                        if (!moved)
                        {
                            moved = true;
                            recordCursorMove(150, 25);
                        }
                        recordRepeatMove(29 + rev, 0, 1, false);
                    }
                }
            } while (n > 0);
            // Recycling while any pyramid pile still holds a card sets penalized. On level 16 it
            // also sets timerLimit to -3, which isPileAllowed watches for.
            if (moved && !penalized)
            {
                for (int i = 1; i < 29; i++)
                {
                    CardColumn pile = piles[i];
                    if (pile.size > 0)
                    {
                        penalized = true;
                        if (GameState.levelIndex == 16)
                            GameState.timerLimit = -3;
                        break;
                    }
                }
            }
        }
        else
        {
            // Otherwise the moves are recorded one card at a time onto piles 29, 30 and 31 in that
            // order, with the loop bound being min(3, deck size). redo then runs once after the
            // moves are recorded.
            recordCursorMove(150, 75);
            for (int i = 0; i < Gfx.min(3, deck.size); i++)
                recordSimpleMove(0, 29 + i, 1);
            moved = true;
        }
        if (moved)
            redo();
    }

    protected final void onMoveKey(int dx, int dy)
    {
        int saved = cursorPile;
        if (moveCursor(dx, dy, 1))
        {
            // While phase is below 2, the cursor may not land on a pyramid pile and goes back to
            // where it was.
            if (phase < 2 && cursorPile >= 1 && cursorPile < 29)
                cursorPile = saved;
            resetScroll();
        }
    }

    protected final void onTap()
    {
        if (dragPile.size > 0)
        {
            // A held card dropped on the deck, or on a pile it cannot pair with, is not placed. A
            // transfer each way between the drag pile and the source pile surrounds refreshView,
            // then dropDragPile runs.
            if (cursorPile == 0 || !tryMoveTo(cursorPile))
            {
                dragPile.transferTop(piles[sourcePile], 1);
                refreshView();
                piles[sourcePile].transferTop(dragPile, 1);
                dropDragPile();
                return;
            }
        }
        else if (cursorPile == 0)
        {
            // Tapping the deck deals or recycles through onUndoKey.
            onUndoKey();
            return;
        }
        else if (!tryMoveTo(cursorPile))
        {
            // When the tapped card cannot be removed, frozen mode moves the run to pile 29, ends
            // the game and sets waiting for the result message.
            if (frozen)
            {
                moveRun(cursorPile, 29, 1, true);
                finishGame(endState);
                waiting = true;
            }
            else
            {
                pickUpSelection();
            }
        }
    }

    protected final void onDoubleTap()
    {
        if (dragPile.size > 0)
        {
            // Try the pyramid from the bottom up, then the waste piles
            for (int i = 0; i < 33; i++)
            {
                // i from 0 to 27 maps to piles 28 down to 1, i from 28 to 30 maps to waste piles
                // 29 to 31, and i of 31 and 32 are skipped.
                int pile = i < 28 ? 27 - i + 1
                                  : (i >= 31 ? -1 : (i - 28 + 29));
                if (pile < 0)
                    continue;
                if (!piles[pile].locked
                    && pile != sourcePile
                    && tryMoveTo(pile))
                    return;
            }
        }
        // A normal tap follows when nothing is held or no pairing target took the card.
        onTap();
    }

    protected final void onCardMoved(int pileIndex, boolean record)
    {
        // After a move into pile 32, or after a frozen-mode end, fully cleared pyramid rows are
        // counted. findRevealSlot then picks the slot whose threshold is shown in the message.
        if (pileIndex == 32 || waiting)
        {
            // cardSlot walks piles 1 to 28 in row order alongside the row and column loops.
            int emptyRows = 0, cardSlot = 1;
            for (int row = 0; row < 7; row++)
            {
                boolean allEmpty = true;
                for (int col = 0; col <= row; col++)
                {
                    CardColumn pile = piles[cardSlot++];
                    allEmpty &= pile.size == 0;
                }
                if (allEmpty)
                    emptyRows++;
            }
            // A negative slot means no message is shown.
            int slot = findRevealSlot(emptyRows, 0);
            if (slot >= 0)
            {
                String label = Integer.toString(slotThresholds[slot]);
                showMessage(Platform.format(texts[2], new String[] { label }), slotCaps[slot]);
            }
            waiting = false;
        }
        else if (cursorPile >= 1 && cursorPile < 29)
        {
            // Otherwise, a cursor on a pyramid pile keeps moving until it stops changing. From an
            // empty pile it goes to a covered card above (same column first, then one left), or to
            // waste pile 30 if neither has cards. From a card it goes to a covering card below,
            // e.g. from pile 1 to pile 2, then to pile 4 when they hold cards.
            int lastPos;
            do {
                lastPos = cursorPile;
                int row = 0;
                // The row is the first whose next start exceeds cursorPile. E.g. pile 8 gives row
                // 3, column 1.
                for (; cursorPile >= rowStart[row + 1]; row++)
                    ;
                int col = cursorPile - rowStart[row];
                if (piles[cursorPile].size == 0)
                {
                    row--;
                    if (!tryCell(row, col) && !tryCell(row, col - 1))
                    {
                        cursorPile = 30;
                        break;
                    }
                }
                else if (row + 1 < 7 && !tryCell(row + 1, col))
                    tryCell(row + 1, col + 1);
            } while (lastPos != cursorPile);
        }
    }

    private boolean tryCell(int row, int col)
    {
        // Rejects the row -1 and column -1 produced by stepping up from row 0 or left from column
        // 0, and a column past the end of the row.
        if (row < 0 || col < 0 || col > row)
            return false;
        // A cell with cards becomes the cursor pile; an empty one leaves the cursor alone.
        int idx = col + rowStart[row];
        if (piles[idx].size > 0)
        {
            cursorPile = idx;
            return true;
        }
        return false;
    }

    protected final void refreshView()
    {
        resetScroll();
        // Playable flags are recomputed only when nothing is held.
        computeTarget(dragPile.size == 0);
        // With a card held, a pile stays unlocked only if it is playable and its top value plus
        // the held value is 13. An empty pile counts as 0, so only a held 13 leaves it unlocked.
        int cardAtTop = 0;
        if (dragPile.size > 0)
            cardAtTop = dragPile.peekValue() & 0xF;
        for (int i = 0; i < 33; i++)
        {
            CardColumn pile = piles[i];
            int v = pile.size > 0 ? pile.peekValue() & 0xF : 0;
            if (dragPile.size == 0)
                pile.locked = false;
            if (dragPile.size > 0)
                pile.locked = !playable[i] || v + cardAtTop != 13;
        }
        // The cursor pile is unlocked last, whatever the checks above gave.
        piles[cursorPile].locked = false;
    }

    private int computeTarget(boolean update)
    {
        if (update)
        {
            // A pyramid card is playable once both cards covering it are gone
            int i = 1;
            for (int row = 0; row < 7; row++)
            {
                // Piles i + row + 1 and i + row + 2 are the two cards in the next row covering
                // pile i. E.g. pile 2 in row 1 is covered by piles 4 and 5.
                int base = row + 1;
                for (int col = 0; col <= row; col++)
                {
                    playable[i] = piles[i].size > 0
                                  && (row == 6
                                      || (piles[base + i].size == 0
                                          && piles[base + 1 + i].size == 0));
                    // With canFinish set, every pyramid pile counts as playable, empty or not.
                    if (canFinish)
                        playable[i] = true;
                    i++;
                }
            }
        }
        // curCol records which grid column held the cursor before every column of grid row 0 is
        // set to -1.
        int curCol = 0;
        for (int col = 0; col < 7; col++)
        {
            if (getTopCell(col) == cursorPile)
                curCol = col;
            setGridCell(-1, col, 0);
        }
        // For each column c, the lowest playable pile among rowStart[r] + c, with r going from 6
        // up to c, is placed at grid column c + (6 - r) / 2. E.g. column 0 with only pile 1
        // playable puts pile 1 at column 3.
        for (int col = 0; col < 7; col++)
        {
            for (int row = 6; row >= col; row--)
            {
                int idx = rowStart[row] + col;
                if (playable[idx])
                {
                    setGridCell(idx, col + (6 - row) / 2, 0);
                    break;
                }
            }
        }
        // On a pyramid pile, the result is the grid cell nearest curCol. Seven columns are scanned
        // from curCol with wrap-around, distance is the plain difference, ties go to the first
        // found, and the result is 30 when the grid row is empty. Any other cursor pile is
        // returned unchanged.
        int result = cursorPile;
        if (cursorPile >= 1 && cursorPile < 29)
        {
            int best = -1, bestDist = Integer.MAX_VALUE;
            int col = curCol;
            for (int step = 0; step < 7; step++)
            {
                int top = getTopCell(col);
                if (top != -1)
                {
                    int dist = Gfx.abs(curCol - col);
                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        best = top;
                    }
                }
                col = (col + 1) % 7;
            }
            result = best >= 0 ? best : 30;
        }
        return result;
    }

    private boolean tryMoveTo(int targetIdx)
    {
        int dest = piles[targetIdx].peekValue();
        int drag = dragPile.size > 0 ? dragPile.peekValue() : 0;
        // A target whose own value is 13 is taken alone when nothing is held. Otherwise target and
        // held card must sum to 13 (e.g. 6 and 7), and the target must differ from the source.
        boolean emptyDest = (dest & 0xF) == 13 && drag == 0;
        if (!(emptyDest || (dest & 0xF) + (drag & 0xF) == 13 && targetIdx != sourcePile))
            return false;
        recordDefaultCursor();
        // A transfer each way between the target and the drag pile surrounds computeTarget(true),
        // whose result becomes the next cursor pile.
        piles[targetIdx].transferTop(dragPile, 1);
        int next = computeTarget(true);
        dragPile.transferTop(piles[targetIdx], 1);
        // In a pair, the source card's move to pile 32 is recorded before the target's, and redo
        // runs after both are recorded.
        if (!emptyDest)
        {
            dragPile.transferTop(piles[sourcePile], 1);
            recordMove(sourcePile, 32, 1, true);
        }
        recordMove(targetIdx, 32, 1, false);
        cursorPile = next;
        redo();
        return true;
    }

    protected final boolean canAutoPlay(boolean allowSolve)
    {
        // With all three waste piles empty and cards left in the deck, it deals through onUndoKey
        // and reports true.
        int total = 0;
        for (int i = 0; i < 3; i++)
            total += piles[29 + i].size;
        if (total == 0 && piles[0].size > 0)
        {
            onUndoKey();
            return true;
        }
        return false;
    }

    protected final int runTurn(boolean record)
    {
        if (piles[32].size == 52)
            return 5;
        return 0;
    }

    public final void loadState(DataInputStream dis) throws IOException
    {
        super.loadState(dis);
        // playable is not read from the stream, so it is rebuilt from the loaded piles.
        computeTarget(true);
    }

    public final boolean isPileAllowed(int pileType)
    {
        // Type 2 holds once pile 32 has all 52 cards, or when a non-negative timerLimit has been
        // passed by elapsedTime.
        if (pileType == 2)
            return piles[32].size == 52
                   || (GameState.timerLimit > -1 && elapsedTime > GameState.timerLimit);
        // For other types, lastEventTime counts empty pyramid piles.
        lastEventTime = 0;
        for (int i = 1; i < 29; i++)
        {
            if (piles[i].size == 0)
                lastEventTime++;
        }
        // On level 16 after a recycle has set timerLimit to -3, the first call made while nothing
        // animates or scrolls sets timerLimit 1 and timerMode 28 and returns true. The branch then
        // stays off until timerLimit is -3 again.
        if (GameState.levelIndex == 16 && GameState.timerLimit == -3 && !Gfx.isAnimating()
            && !Gfx.isScrolling())
        {
            GameState.timerLimit = 1;
            GameState.timerMode = 28;
            return true;
        }
        // Otherwise it needs at least timerMode empty pyramid piles, no recycle penalty and phase
        // above 1.
        return lastEventTime >= GameState.timerMode && !penalized && phase > 1;
    }

    public final void saveExtra(DataOutputStream dos)
    {
    }

    public final void loadExtra(DataInputStream dis)
    {
    }

    protected final void onStateChanged()
    {
        // The deck and waste piles are locked; a cursor on one of them is moved up and applied
        // with updateCursor.
        piles[0].locked = piles[29].locked = piles[30].locked = piles[31].locked = true;
        if (cursorPile == 0 || cursorPile >= 29 && cursorPile <= 31)
        {
            onMoveKey(0, -1);
            updateCursor();
        }
    }

    protected final void onGameReset()
    {
        // Unlocks the piles that onStateChanged locks.
        piles[0].locked = piles[29].locked = piles[30].locked
            = piles[31].locked = false;
    }

    protected final void onTurnEnd(boolean advancing)
    {
    }
}
