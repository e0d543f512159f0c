/*
 * Plays a solitaire variant on twelve piles: a deck built in pile 0, a buffer in pile 1 whose
 * cards are lifted one at a time at the cursor, foundations in piles 2 to 5 and columns in piles 6
 * to 11. The overrides here are called from CardGame2. Taps pick cards up into dragPile or drop
 * them, and refreshView clears the locked flag of each pile that may take the current drag.
 * moveSlot records each move and then calls redo. updateCursorRange keeps cursorIndex inside the
 * current pile for each phase, and isPileAllowed compares foundation tops against
 * GameState.targetSequence.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SlotBoard extends CardGame2
{

  private static final int[] limits= {1, 3, 7, 13};
  private static final int[] bonuses= {5, 10, 10, 15};

  public SlotBoard()
  {
    super(5, DataStore.getText(225), 0x10006, 100, 50, 4, limits, bonuses, 12, 2, 7);
  }

  /**
   * Places pile 1, foundations 2..5 and columns 6..11 before layoutPiles; grid[1][0] holds 0x1000
   * only during layout, then is set back to 1 while grid[0][0] takes 0x1000.
   */
  public final void onPileChanged(final int maxWidth, final int unused)
  {
    grid[1][0]= 0x00001000;
    placeCardInGrid(1, 0, 0, 2, 13, 16, 0);
    for (int i= 0; i < 4; ++i)
      placeCardInGrid(i + 2, i + 3, 0, 4, 0, 0, 0);
    for (int i= 0; i < 6; ++i)
      placeCardInGrid(i + 6, i + 1, 1, 2, 13, 6, 0);
    layoutPiles(new int[] { 0, 12 }, maxWidth, unused, true, true);
    grid[1][0]= 1;
    grid[0][0]= 0x00001000;
  }

  protected final void onBoardChanged()
  {
    // Play starts with the cursor on the first column and the deck built into pile 0.
    setCursorPile(6);
    buildDeck(piles[0], 1);
    lockFrom= 6;
    lockCount= 6;
    hintState= 3;
  }

  protected final void onMoveKey(final int dX, final int dY)
  {
    // In the buffer the vertical key also picks which end the cursor resets to after a move;
    // elsewhere the reset direction is 0.
    final boolean isBuffer= cursorPile == 1;
    if (moveCursor(dX, dY, isBuffer ? 2 : 0))
      updateCursorRange(true, isBuffer ? dY : 0);
  }

  /**
   * Update the cursor range of the current pile, or scroll the view.
   * 
   * @param reset
   *            Whether to reposition the cursor.
   * @param dir
   *            Reset direction (if applicable).
   */
  private void updateCursorRange(final boolean reset, final int dir)
  {
    // In free-cursor mode the finishing phase spans all but the top card from index 0 (a 5-card
    // pile gives max 3). The frozen phase pins other piles' cursors to the top card and lets the
    // buffer span every card. Any other phase leaves the range as it is.
    if (GameState.freeCursor)
    {
      if (canFinish)
      {
        int cursorPos= piles[cursorPile].size;
        if (cursorPos > 0)
          cursorPos--;
        if (cursorPos > 0)
          cursorPos--;
        maxCursor= cursorPos;
        minCursor= 0;
        cursorIndex= 0;
        return;
      }
      else if (frozen)
      {
        if (cursorPile != 1)
        {
          int cursorPos= piles[cursorPile].size;
          if (cursorPos > 0)
            cursorPos--;
          maxCursor= minCursor= cursorPos;
          cursorIndex= cursorPos;
          return;
        }
        minCursor= 0;
        int cursorPos= piles[1].size;
        if (cursorPos > 0)
          cursorPos--;
        maxCursor= cursorPos;
      }
      else
        return;
    }
    else if (cursorPile != 1)
    {
      // Without free cursor, piles other than the buffer leave their cursor to adjustScroll.
      adjustScroll(1, reset, 6, 6);
      return;
    }
    else
    {
      minCursor= 0;
      int cursorPos= piles[1].size;
      if (cursorPos > 0)
        cursorPos--;
      maxCursor= cursorPos;
    }

    // A reset puts the cursor on the last card for dir -1, the first for 1 and the middle
    // otherwise (5 cards give 2). Without a reset it is clamped to the last card, which is -1 on
    // an empty pile; onTap raises that to 0 before use.
    final int size= piles[cursorPile].size;
    if (reset)
    {
      switch (dir)
      {
      case -1:
        cursorIndex= size - 1;
        break;
      case 1:
        cursorIndex= 0;
        break;
      default:
        cursorIndex= (size / 2);
      }
    }
    else if (cursorIndex >= size)
      cursorIndex= size - 1;
  }

  protected final void onTap()
  {
    // drop or Pick up cards

    if (dragPile.size > 0) // drop
    {
      // Drops only onto a pile refreshView left unlocked. A buffer card goes back into its old
      // slot and is recorded as a drag from that index; other cards go back onto their source and
      // are recorded as a count, and redo in moveSlot then replays the move.
      if (!piles[cursorPile].locked)
      {
        final int pileSize= dragPile.size;
        if (sourcePile != cursorPile) // drag-n-drop
        {
          if (sourcePile == 1) // buffer
          {
            piles[sourcePile].setItem(sourceIndex, dragPile.popAt(0));
            moveSlot(sourcePile, sourceIndex, cursorPile, 1);
          }
          else
          {
            dragPile.transferTop(piles[sourcePile], pileSize);
            moveSlot(sourcePile, -1, cursorPile, pileSize);
          }
        }
        else
          putBackSelection();
        // Every pile is unlocked again once the drop is handled.
        for (int i= 0; i < 12; ++i)
          piles[i].locked= false;
      }
      // In the frozen phase, ending a drag on another pile ends the game, whether or not that pile
      // took the cards.
      if (frozen && sourcePile != cursorPile)
        finishGame(endState);
    }
    else
    // Pick up
    {
      final CardColumn pile= piles[cursorPile];
      // A buffer tap lifts only the card under the cursor, remembering its slot so a drop can
      // return it, and keeps the cursor inside the shrunk buffer.
      if (cursorPile == 1)
      {
        if (pile.size > 0)
        {
          if (cursorIndex < 0)
            cursorIndex= 0;
          dragPile.push(pile.popAt(cursorIndex));
          sourcePile= cursorPile;
          sourceIndex= cursorIndex;
          if (cursorIndex >= pile.size)
            cursorIndex= Gfx.max(0, pile.size - 1);
          refreshView();
        }
      }
      else
      {
        // In the finishing phase a column tap moves its cards out and ends the game.
        if (canFinish && cursorPile >= 6)
        {
          moveAndCheckEmpty(cursorPile, cursorPile, cursorIndex);
          finishGame(endState);
        }
        else
          pickUpSelection();
      }
    }
  }

  protected final void onDoubleTap()
  {
    if (dragPile.size > 0) // Drop on the first free slot
    {
      // Targets are tried in order, foundations 2..5 and then columns 6..11, while loop values 10
      // and 11 map to no pile. The first unlocked pile other than the source takes the drag, moved
      // as in onTap; if none does, the double tap acts as a single tap.
      for (int i= 0; i < 12; ++i)
      {
        final int target;
        if (i < 4)
          target= i + 2;
        else if (i < 10)
          target= i - 4 + 6;
        else
          continue;
        if (!piles[target].locked && target != sourcePile)
        {
          final int pileSize= dragPile.size;
          if (sourcePile == 1) // buffer
          {
            piles[sourcePile].setItem(sourceIndex, dragPile.popAt(0));
            moveSlot(sourcePile, sourceIndex, target, 1);
          }
          else
          {
            dragPile.transferTop(piles[sourcePile], pileSize);
            moveSlot(sourcePile, -1, target, pileSize);
          }
          for (int j= 0; j < 12; ++j)
            piles[j].locked= false;
          refreshView();
          return;
        }
      }
    }

    onTap(); // Otherwise act as a single tap
  }

  protected final void onNumberKey(final int n)
  {
    int done= 0;
    // Key '3' tries columns 6..11 and then the buffer, where loop value 12 stands for pile 1 using
    // the cursor slot only when the cursor is there; it stops after the first successful move.
    if (n == '3') // Move to foundations
    {
      for (int i= 6; i <= 12; ++i)
        if (tryMoveCard(i == 12 ? 1 : i, i == 12 && cursorPile == 1 ? cursorIndex : -1, 2, 4, true))
        {
          done= 1;
          break;
        }
    }
    // done is 1 after a move, so the cursor is clamped as if the current pile lost one card.
    final int cursorPos= piles[cursorPile].size - done;
    if (cursorIndex >= cursorPos)
      cursorIndex= Gfx.max(0, cursorPos - 1);
  }

  protected final void onCardMoved(final int card, final boolean intermediate)
  {
    // Only values 2..5, the foundation piles, are announced.
    if (card >= 2 && card < 6)
      announceCard(card, true, true, intermediate);
  }

  protected final void refreshView()
  {
    updateCursorRange(false, 0);
    // The local flag means the pile may be used. With nothing dragged that is any non-empty pile.
    // While dragging it is the source, a non-empty column whose top passes isRankSequence with the
    // dragged card, or a foundation that is empty for an ace (rank 1) or takes one card of the
    // same suit. piles[i].locked stores the opposite.
    for (int i= 0; i < 12; ++i)
    {
      boolean locked= false;
      final CardColumn pile= piles[i];
      if (dragPile.size == 0) // Nothing selected
      {
        locked= pile.size > 0;
      }
      else
      {
        int y= 0;
        final int card= dragPile.values[y];
        final int val= card & 0xf;
        if (sourcePile == i) // Current source
        {
          locked= true;
        }
        else if (i >= 6) // Columns
        {
          if (pile.size == 0)
            locked= true;
          else
            locked= isRankSequence(pile.peekValue(), card);
        }
        else if (i >= 2) // Foundations
        {
          locked= (pile.size == 0 && val == 1) || (dragPile.size == 1 && canStackSameSuit(card, pile.peekValue()));
        }
      }
      piles[i].locked= !locked;
    }
    // In the frozen phase every column is left unlocked.
    if (frozen)
      for (int i= 6; i < 12; ++i)
        piles[i].locked= false;
  }

  private static void moveSlot(final int src, final int index, final int dst, final int count)
  {
    // An index of -1 records a move of count cards; any other index records a drag of the card at
    // that index.
    recordDefaultCursor();
    if (index != -1)
      recordDrag(src, dst, index, true);
    else
      recordMove(src, dst, count, true);
    redo();
  }

  // Final checks
  protected final int runTurn(final boolean checkWin)
  {
    // While checkWin is set, settleBoard runs for as long as isGameWon returns true; the result is
    // 5 when hasEnoughCards(52, 2, 4) holds and 0 otherwise.
    while (isGameWon() && checkWin) //settle last cards
      settleBoard();
    return hasEnoughCards(52, 2, 4) ? 5 : 0;
  }

  protected final boolean isGameWon()
  {
    return tryMoveGroup(6, 6, 2, 4);
  }

  public final boolean isPileAllowed(final int pile)
  {
    // Pile 11 is allowed when hasEnoughCards(52, 2, 4) holds or a set time limit has run out.
    if (pile == 11)
      return hasEnoughCards(52, 2, 4) || (GameState.timeLimit > -1 && elapsedTime > GameState.timeLimit);

    // Empty foundations count as rank -1, the four ranks are bubble-sorted, and each adjacent pair
    // differing by one adds to sequenceCount. Tops 5, 3, empty and 4 sort to -1, 3, 4, 5 and give
    // 2 + 1 = 3.
    final int[] ranks= new int[4];
    sequenceCount= 0; // consecutive top ranks, plus one if there are any
    for (int i= 2; i < 6; ++i)
    {
      if (piles[i].size == 0)
        ranks[i - 2]= -1;
      else
        ranks[i - 2]= piles[i].peekValue() & 0xf;
    }
    // Sort ranks ascending
    for (int i= 0; i < 4; ++i)
      for (int j= 0; j < 3; ++j)
        if (ranks[j] > ranks[j + 1])
        {
          final int x= ranks[j];
          ranks[j]= ranks[j + 1];
          ranks[j + 1]= x;
        }
    //Check for sequences
    for (int i= 0; i < 3; ++i)
      if (ranks[i] == ranks[i + 1] - 1)
        ++sequenceCount;
    if (sequenceCount > 0)
      ++sequenceCount;

    // Check result against option value
    if (sequenceCount == GameState.targetSequence)
      return true;

    return false;
  }

  public final void saveState2(final DataOutputStream out)
  {
  }

  public final void loadState2(final DataInputStream in)
  {
  }

  protected final void onGameReset()
  {
    // After a reset, a cursor left on an empty foundation is moved up off it.
    if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].size == 0)
    {
      onMoveKey(0, -1);
      updateCursor();
    }
    refreshView();
  }

  protected final void onStateChanged()
  {
    // In the finishing phase piles 0..5 and columns with at most one card are locked, and the
    // cursor goes to the first pile still unlocked.
    if (canFinish)
    {
      boolean locked= false;
      for (int i= 0; i < 12; ++i)
      {
        if (i < 6 || i >= 12 || piles[i].size <= 1)
          piles[i].locked= true;
        if (!piles[i].locked && !locked)
        {
          setCursorPile(i);
          locked= true;
        }
      }
    }
    else if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].size == 0)
    {
      onMoveKey(0, 1);
      updateCursor();
    }
    updateCursorRange(false, 0);
  }

  protected final void onTurnEnd(final boolean newTurn)
  {
  }

}
