/*
 * A seven-column card game on the CardGame2 base: pile 0 receives the built deck, piles 1 to 4
 * form one group and piles 5 to 11 form seven columns. Taps and keys move cards through the
 * inherited drag pile. refreshView, onStateChanged and adjustScroll keep lock flags and cursor
 * bounds in step with the autoComplete and frozen modes. runTurn reports 5 once hasEnoughCards(52,
 * 1, 4) holds, and isPileAllowed reuses lastEventTime as a scratch counter.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class MatchGame extends CardGame2
{
    /**
     * Both arrays go unchanged to the CardGame2 constructor and pair up index by index, four
     * entries each.
     */
    private static final int[] stepSizes = { 1, 3, 7, 13 };
    private static final int[] stepLimits = { 10, 15, 15, 20 };

    public MatchGame()
    {
        super(7, Platform.getText(65548), 65544, 125, 50, 4, stepSizes, stepLimits, 12, 2, 7);
    }

    public final void onPileChanged(int boardW, int boardH)
    {
        for (int i = 0; i < 4; i++)
            placeCardInGrid(1 + i, 3 + i, 0, 4, 0, 0, 0);
        // The seven columns are piles 5 to 11. The sixth argument is 1 for the first column and 5
        // + i for the rest (e.g. 7 for i = 2), and the last is the column number.
        for (int i = 0; i < 7; i++)
            placeCardInGrid(5 + i, i, 1, 2, 13,
                (i == 0 ? 1 : 5 + i), i);
        layoutPiles(new int[] { -1, 18 }, boardW, boardH, true, true);
    }

    protected final void onBoardChanged()
    {
        setCursorPile(5);
        // The cursor starts on pile 5, the first column, and the deck is built into pile 0.
        buildDeck(piles[0], 1);
        hintState = 3;
    }

    protected final void onTap()
    {
        if (dragPile.size > 0)
        {
            // A held selection is dropped first. In frozen mode the game ends at once if the
            // cursor is then on a pile other than the one the cards came from.
            tryDropSelection();
            if (frozen && sourcePile != cursorPile)
                finishGame(endState);
        }
        else if (cursorPile >= 1)
        {
            // In autoComplete mode, a tap on a column lowers that column's bound by one, moves
            // cards from the cursor index back onto the same pile, then ends the game with
            // endState.
            if (autoComplete && cursorPile >= 5)
            {
                CardColumn col = piles[cursorPile];
                col.setLowerBound(col.lowerBound - 1);
                moveAndCheckEmpty(cursorPile, cursorPile, cursorIndex);
                finishGame(endState);
            }
            else
            {
                pickUpSelection();
            }
        }
    }

    protected final void onDoubleTap()
    {
        // A double tap first tries an automatic move, and acts as a single tap only when none was
        // made.
        if (autoMoveToPile())
            return;
        onTap();
    }

    protected final void onNumberKey(int fuzzyKey)
    {
        // Only key code 51 acts. It scans the seven columns left to right and stops at the first
        // one tryMoveCard succeeds on, using the same 1, 4 pair that marks piles 1 to 4 elsewhere.
        if (fuzzyKey == 51)
        {
            for (int col = 5; col < 12; col++)
            {
                if (tryMoveCard(col, -1, 1, 4, true))
                    break;
            }
        }
    }

    protected final void onMoveKey(int dx, int dy)
    {
        if (moveCursor(dx, dy, 1))
            adjustScroll(0, dy != 0, 5, 7);
    }

    protected final void onCardMoved(int pileIndex, boolean record)
    {
        // Only moves into piles 1 to 4 are announced.
        if (pileIndex >= 1 && pileIndex < 5)
            announceCard(pileIndex, true, true, record);
    }

    protected final void refreshView()
    {
        adjustScroll(0, false, 5, 7);
        updatePileStates(2, 0, 5, 7, 1, 4);
        if (frozen)
        {
            // Frozen mode unlocks all seven columns after updatePileStates has set the lock flags.
            for (int i = 5; i < 12; i++)
                piles[i].locked = false;
        }
    }

    protected final boolean isGameWon()
    {
        return tryMoveGroup(5, 7, 1, 4);
    }

    protected final int runTurn(boolean playSound)
    {
        // isGameWon is evaluated before playSound, so one tryMoveGroup attempt happens even when
        // playSound is false. With it true, settleBoard runs after each successful group move
        // until none succeeds.
        while (isGameWon() && playSound)
            settleBoard();
        // 5 signals the finished state; 0 means play goes on.
        if (hasEnoughCards(52, 1, 4))
            return 5;
        return 0;
    }

    public final boolean isPileAllowed(int pileType)
    {
        if (pileType == 13)
        {
            // For type 13, lastEventTime counts piles 1 to 4 whose top card's low four bits are 7
            // or more. E.g. tops of 7, 9, 3 and 12 give 3, which must equal GameState.timerMode
            // exactly.
            lastEventTime = 0;
            for (int i = 1; i < 5; i++)
            {
                if ((piles[i].peekValue() & 0xF) >= 7)
                    lastEventTime++;
            }
            return lastEventTime == GameState.timerMode;
        }
        // Other types leave the total card count of piles 1 to 4 in lastEventTime and defer to
        // hasEnoughCards.
        lastEventTime = 0;
        for (int i = 1; i < 5; i++)
            lastEventTime += piles[i].size;
        return hasEnoughCards(52, 1, 4);
    }

    /**
     * No state beyond the base class is written or read.
     */
    public final void saveExtra(DataOutputStream dos)
    {
    }

    public final void loadExtra(DataInputStream dis)
    {
    }

    protected final void adjustScroll(int val, boolean down, int firstPile, int pileCount)
    {
        // While a retry is pending, the cursor range is set here instead of by the base class. If
        // neither mode is on, nothing changes.
        if (GameState.pendingRetry)
        {
            if (autoComplete)
            {
                minCursor = 0;
                cursorIndex = 0;
                // autoComplete lets the cursor range from index 0 up to one below the column's
                // lower bound.
                maxCursor = piles[cursorPile].lowerBound - 1;
                return;
            }
            if (frozen)
            {
                // Frozen pins min, max and index to the last card, or to 0 for an empty pile. E.g.
                // size 5 gives 4 for all three.
                int mx = piles[cursorPile].size;
                if (mx > 0)
                    mx--;
                minCursor = mx;
                maxCursor = mx;
                cursorIndex = mx;
                return;
            }
        }
        else
        {
            super.adjustScroll(val, down, firstPile, pileCount);
        }
    }

    protected final void onGameReset()
    {
        refreshView();
        // If the cursor pile is empty after the refresh, the cursor steps down from piles 1 to 4
        // or right from any other pile, and updateCursor applies the new position.
        if (piles[cursorPile].size == 0)
        {
            if (cursorPile >= 1 && cursorPile < 5)
                onMoveKey(0, 1);
            else
                onMoveKey(1, 0);
            updateCursor();
        }
    }

    protected final void onStateChanged()
    {
        if (autoComplete)
        {
            for (int i = 0; i < 12; i++)
            {
                // Since i stays below 12, this locks piles 0 to 4 every time, and a column only
                // when its lower bound is 0.
                if (i < 5 || i >= 12 || piles[i].lowerBound == 0)
                    piles[i].locked = true;
            }
        }
        // The cursor range is then recomputed for the new state.
        adjustScroll(0, false, 5, 7);
    }

    protected final void onTurnEnd(boolean advancing)
    {
    }
}
