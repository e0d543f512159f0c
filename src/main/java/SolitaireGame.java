/*
 * Implements one solitaire layout on CardGame's model of twelve piles. Pile 1 is picked card by
 * card at cursorIndex. Piles 2–5 take a rank-1 card when empty, or a single card that matches
 * their top. Piles 6–11 take any card when empty and otherwise what canStack allows. refreshBoard
 * marks every pile that cannot receive the held cards as disabled. tryMove or autoMove then
 * completes the move through doMove, after returning the held cards to their source. isWinning
 * scores how many top ranks on piles 2–5 form consecutive pairs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SolitaireGame extends CardGame
{
    private static final int[] pileSizes =
        {
            1, 3, 7, 13
        };
    private static final int[] pileLimits =
        {
            5, 10, 10, 15
        };

    public SolitaireGame()
    {
        super(5, GameUtil.getString(226), 65542, 100, 50, 4, SolitaireGame.pileSizes, SolitaireGame.pileLimits, 12, 2, 7);
    }

    /**
     * Pile 1's first parameter is 4096 only while the runs are placed and dealCards runs with the
     * pair {0, 12}; it then drops to 1, and pile 0's is set to 4096. Runs go on pile 1, on piles
     * 2–5 and on piles 6–11.
     */
    public final void deal(final int x, final int y)
    {
        pileParams[1][0] = 4096;
        this.placeRun(1, 0, 0, 2, 13, 16, 0);
        for (int i = 0; i < 4; ++i)
        {
            this.placeRun(i + 2, i + 3, 0, 4, 0, 0, 0);
        }
        for (int j = 0; j < 6; ++j)
        {
            this.placeRun(j + 6, j + 1, 1, 2, 13, 6, 0);
        }
        this.dealCards(new int[]{0, 12}, x, y, true, true);
        pileParams[1][0] = 1;
        pileParams[0][0] = 4096;
    }

    /**
     * Starts the cursor on pile 6 and moves one card out of pile 0 through moveCards, then sets
     * both limits to 6 and moveCount to 3.
     */
    protected final void setupLevel()
    {
        this.setCursorPile(6);
        moveCards(piles[0], 1);
        sourceLimit = 6;
        targetLimit = 6;
        moveCount = 3;
    }

    /**
     * On pile 1 the press passes 2 to handlePointerPress and reuses y as the jump direction: -1
     * jumps to the last card, 1 to the first and anything else to the middle.
     */
    protected final void onPress(final int x, final int y)
    {
        final boolean onStock = cursorPile == 1;
        if (this.handlePointerPress(x, y, onStock ? 2 : 0))
        {
            this.moveCursor(true, onStock ? y : 0);
        }
    }

    /**
     * Sets scrollIndex, subCursor and cursorIndex for the pile under the cursor. Outside
     * stageSkipped, piles other than 1 go through moveStack instead.
     */
    private void moveCursor(final boolean jump, final int direction)
    {
        if (GameScreen.stageSkipped)
        {
            if (keyNav)
            {
                int last;
                // scrollIndex is two below the count, floored at 0: 5 cards give 3, and 1 card
                // gives 0.
                if ((last = piles[cursorPile].count) > 0)
                {
                    --last;
                }
                if (last > 0)
                {
                    --last;
                }
                scrollIndex = last;
                subCursor = 0;
                cursorIndex = 0;
            }
            else if (spread)
            {
                // In spread mode every pile except 1 points all three indices at its last card.
                if (cursorPile != 1)
                {
                    int last;
                    if ((last = piles[cursorPile].count) > 0)
                    {
                        --last;
                    }
                    subCursor = last;
                    scrollIndex = last;
                    cursorIndex = last;
                    return;
                }
                subCursor = 0;
                int last;
                if ((last = piles[1].count) > 0)
                {
                    --last;
                }
                scrollIndex = last;
                final Pile pile = piles[1];
                final int size = pile.count;
                // With 7 cards, -1 gives 6, 1 gives 0 and anything else gives 7/2 = 3. Without a
                // jump, cursorIndex is only pulled back to size-1, which is -1 for an empty pile.
                if (jump)
                {
                    switch (direction)
                    {
                        case -1:
                        {
                            cursorIndex = size - 1;
                            return;
                        }
                        case 1:
                        {
                            cursorIndex = 0;
                            return;
                        }
                        default:
                        {
                            cursorIndex = size / 2;
                            return;
                        }
                    }
                }
                else if (cursorIndex >= size)
                {
                    cursorIndex = size - 1;
                }
            }
        }
        else if (cursorPile == 1)
        {
            subCursor = 0;
            int last;
            if ((last = piles[1].count) > 0)
            {
                --last;
            }
            scrollIndex = last;
            final Pile pile = piles[1];
            final int size = pile.count;
            // Same pile-1 placement as the stageSkipped spread branch.
            if (jump)
            {
                switch (direction)
                {
                    case -1:
                    {
                        cursorIndex = size - 1;
                        return;
                    }
                    case 1:
                    {
                        cursorIndex = 0;
                        return;
                    }
                    default:
                    {
                        cursorIndex = size / 2;
                        return;
                    }
                }
            }
            else if (cursorIndex >= size)
            {
                cursorIndex = size - 1;
            }
        }
        else
        {
            this.moveStack(1, jump, 6, 6);
        }
    }

    /**
     * When cards are held and the pile under the cursor is enabled, they move there, or are
     * dropped when it is their own pile, and all twelve piles are re-enabled. With nothing held,
     * pile 1 lifts the card at cursorIndex, piles 6 and up auto-place in keyNav, and other piles
     * clear the selection.
     */
    protected final void tryMove()
    {
        if (holdPile.count > 0)
        {
            if (!piles[cursorPile].disabled)
            {
                final int count = holdPile.count;
                // Held cards go back to their source first. A pile-1 card is reinserted at
                // heldIndex and moved by index; other cards are moved back and then moved by
                // count.
                if (heldFrom != cursorPile)
                {
                    if (heldFrom == 1)
                    {
                        piles[heldFrom].insertAt(heldIndex, holdPile.cardAt(0));
                        doMove(heldFrom, heldIndex, cursorPile, 1);
                    }
                    else
                    {
                        holdPile.moveTo(piles[heldFrom], count);
                        doMove(heldFrom, -1, cursorPile, count);
                    }
                }
                else
                {
                    clearHold();
                }
                for (int i = 0; i < 12; ++i)
                {
                    piles[i].disabled = false;
                }
            }
            if (spread && heldFrom != cursorPile)
            {
                saveState(actionCode);
            }
            return;
        }
        final Pile pile = piles[cursorPile];
        if (cursorPile == 1)
        {
            if (pile.count > 0)
            {
                // A negative cursorIndex becomes 0 before the pick.
                if (cursorIndex < 0)
                {
                    cursorIndex = 0;
                }
                holdPile.pushCard(pile.cardAt(cursorIndex));
                heldFrom = cursorPile;
                heldIndex = cursorIndex;
                if (cursorIndex >= pile.count)
                {
                    cursorIndex = Board.clamp(0, pile.count - 1);
                }
                refreshBoard();
            }
        }
        else
        {
            if (keyNav && cursorPile >= 6)
            {
                autoPlace(cursorPile, cursorPile, cursorIndex);
                saveState(actionCode);
                return;
            }
            clearSelection();
        }
    }

    /**
     * Tries piles 2–5, then 6–11, and sends the held cards to the first enabled pile that is not
     * their source. With nothing held, or no such pile, it falls back to tryMove.
     */
    protected final void autoMove()
    {
        if (holdPile.count > 0)
        {
            for (int i = 0; i < 12; ++i)
            {
                int target;
                if (i < 4)
                {
                    target = i + 2;
                }
                else
                {
                    if (i >= 10)
                    {
                        continue;
                    }
                    // i from 4 to 9 maps to piles 6 to 11; 10 and 11 have been skipped.
                    target = i - 4 + 6;
                }
                if (!piles[target].disabled && target != heldFrom)
                {
                    final int count = holdPile.count;
                    if (heldFrom == 1)
                    {
                        piles[heldFrom].insertAt(heldIndex, holdPile.cardAt(0));
                        doMove(heldFrom, heldIndex, target, 1);
                    }
                    else
                    {
                        holdPile.moveTo(piles[heldFrom], count);
                        doMove(heldFrom, -1, target, count);
                    }
                    for (int j = 0; j < 12; ++j)
                    {
                        piles[j].disabled = false;
                    }
                    refreshBoard();
                    return;
                }
            }
        }
        tryMove();
    }

    /**
     * For key 51, if any of piles 6–11 passes canMoveFrom, the cursor limit on the current pile
     * drops to count-1. A cursorIndex at or past the limit is pulled back through Board.clamp.
     */
    protected final void onKeyAction(final int key)
    {
        int skip = 0;
        if (key == 51)
        {
            for (int i = 6; i <= 11; ++i)
            {
                if (canMoveFrom(i, i == 1 ? cursorIndex : -1, 2, 4, true))
                {
                    skip = 1;
                    break;
                }
            }
        }
        final int limit = piles[cursorPile].count - skip;
        if (cursorIndex >= limit)
        {
            cursorIndex = Board.clamp(0, limit - 1);
        }
    }

    protected final void showHint(final int sourceStack, final boolean checkSpread)
    {
        // Only piles 2–5 are marked.
        if (sourceStack >= 2 && sourceStack < 6)
        {
            this.markStack(sourceStack, true, true, checkSpread);
        }
    }

    protected final void refreshBoard()
    {
        moveCursor(false, 0);
        // A pile is disabled when it cannot take part in the current move
        for (int i = 0; i < 12; ++i)
        {
            boolean accepts = false;
            final Pile pile = piles[i];
            // With nothing held, any non-empty pile can be picked.
            if (holdPile.count == 0)
            {
                accepts = (pile.count > 0);
            }
            else
            {
                final Pile held = holdPile;
                final int card;
                // The low four bits of a card are its rank.
                final int rank = (card = held.cards[0]) & 0xF;
                // The source pile stays enabled so the cards can be dropped back. Piles 0 and 1
                // never accept cards held from another pile.
                if (heldFrom == i)
                {
                    accepts = true;
                }
                else if (i >= 6)
                {
                    accepts = (pile.count == 0 || canStack(pile.topCard(), card));
                }
                else if (i >= 2)
                {
                    // Piles 2–5 take a rank-1 card when empty; otherwise they take only a single
                    // held card that matches() their top.
                    accepts = ((pile.count == 0 && rank == 1) || (holdPile.count == 1 && matches(card, pile.topCard())));
                }
            }
            piles[i].disabled = !accepts;
        }
        // In spread mode piles 6–11 stay enabled whatever is held.
        if (spread)
        {
            for (int j = 6; j < 12; ++j)
            {
                piles[j].disabled = false;
            }
        }
    }

    /**
     * Wraps one engine move between endMove and finishMove. index -1 moves the top count cards;
     * any other index moves by position.
     */
    private static void doMove(final int from, final int index, final int to, final int count)
    {
        endMove();
        if (index != -1)
        {
            CardGame.moveCardsTo(from, to, index, true);
        }
        else
        {
            CardGame.moveCardsFrom(from, to, count, true);
        }
        finishMove();
    }

    /**
     * With dealAll, deals rounds until canDeal fails. It returns 5 when hasRun(52, 2, 4) holds and
     * 0 otherwise.
     */
    protected final int findMove(final boolean dealAll)
    {
        while (canDeal() && dealAll)
        {
            dealRound();
        }
        if (hasRun(52, 2, 4))
        {
            return 5;
        }
        return 0;
    }

    protected final boolean canDeal()
    {
        return checkRun(6, 6, 2, 4);
    }

    /**
     * Mode 11 is met by hasRun, or by movesMade exceeding timeLimitA when that limit is above -1.
     * Otherwise winCount counts adjacent pairs of sorted top ranks that differ by one, plus one if
     * any pair exists, and must equal timeLimitB. For example, tops 3, 9, 4, 5 sort to 3, 4, 5, 9,
     * give two pairs and a winCount of 3.
     */
    public final boolean isWinning(final int mode)
    {
        if (mode == 11)
        {
            return hasRun(52, 2, 4) || (GameScreen.timeLimitA > -1 && movesMade > GameScreen.timeLimitA);
        }
        final int[] ranks = new int[4];
        winCount = 0;
        for (int i = 2; i < 6; ++i)
        {
            final Pile pile = piles[i];
            // An empty pile counts as -1, so it sorts first.
            if (pile.count == 0)
            {
                ranks[i - 2] = -1;
            }
            else
            {
                ranks[i - 2] = (piles[i].topCard() & 0xF);
            }
        }
        // Sort the top ranks ascending
        for (int j = 0; j < 4; ++j)
        {
            for (int k = 0; k < 3; ++k)
            {
                if (ranks[k] > ranks[k + 1])
                {
                    final int swap = ranks[k];
                    ranks[k] = ranks[k + 1];
                    ranks[k + 1] = swap;
                }
            }
        }
        // Pairs need not touch: 1, 2, 7, 8 also gives two pairs and a winCount of 3.
        for (int l = 0; l < 3; ++l)
        {
            if (ranks[l] == ranks[l + 1] - 1)
            {
                ++winCount;
            }
        }
        if (winCount > 0)
        {
            ++winCount;
        }
        return winCount == GameScreen.timeLimitB;
    }

    public final void writeState(final DataOutputStream dataOutputStream)
    {
    }

    public final void readState(final DataInputStream dataInputStream)
    {
    }

    /**
     * When the cursor sits on an empty pile among 2–5, a press at (0, -1) is simulated and input
     * cleared before the flags are rebuilt.
     */
    protected final void clearFlags()
    {
        if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].count == 0)
        {
            onPress(0, -1);
            clearInput();
        }
        refreshBoard();
    }

    /**
     * In keyNav, disables piles 0–5 and every pile with at most one card, then puts the cursor on
     * the first pile left enabled; piles already disabled stay disabled. Otherwise an empty pile
     * among 2–5 gets a simulated press at (0, 1).
     */
    protected final void selectNextPile()
    {
        if (keyNav)
        {
            boolean selected = false;
            for (int i = 0; i < 12; ++i)
            {
                if (i < 6 || i >= 12 || piles[i].count <= 1)
                {
                    piles[i].disabled = true;
                }
                if (!piles[i].disabled && !selected)
                {
                    setCursorPile(i);
                    selected = true;
                }
            }
        }
        else if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].count == 0)
        {
            onPress(0, 1);
            clearInput();
        }
        moveCursor(false, 0);
    }

    protected final void onFocusChanged(final boolean focused)
    {
    }
}
