/*
 * Configures a CardGame layout: pile 0 is the stock, pile 1 the waste with window size 1, piles 2
 * to 5 and 7 to 10 are two groups of four, pile 6 stands apart, and piles from 11 on are parked
 * off screen. resolveRound queues moves between stock and waste, and while pendingTurn holds it
 * can return the whole waste to an empty stock. onFrame raises stepCount on user moves and lowers
 * it on other frames, and pendingTurn and pile 0's mode follow it; stepCount is also the only
 * saved value. The other overrides feed these pile indices into CardGame's selection, drop, finish
 * and end-check helpers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Stage extends CardGame
{
   private static final int[] FRAME_INDICES = { 1, 3, 7, 13 };
   private static final int[] FRAME_DELAYS = { 10, 15, 15, 30 };
   /**
    * Fixed at 1 by setupPiles; resolveRound caps each stock step at this count.
    */
   private int    phase2;
   /**
    * While true, resolveRound may send the waste back to an empty stock; it also selects mode 14
    * over 13 for pile 0.
    */
   private boolean pendingTurn;
   private int stepCount;

   public Stage()
   {
      super(12, Strings.getString(275), 195, 65549, 150, 50, 2, 4, FRAME_INDICES, FRAME_DELAYS, 14, 0, 2, 7, -1, 9362, 52428, 2, 4);
   }

   public final void buildLayout(int faceUp, int halt)
   {
      pendingTurn = true;
      // pendingTurn was just set, so pile 0 always starts with 14 here; onFrame later
      // switches it between 13 and 14.
      setCellCard(0, 0, 0, 5, (pendingTurn ? 14 : 13), 0, 0);
      setCellCard(1, 1, 0, 4, 13, 0, 0);
      int i;
      for(i = 0; i < 4; ++i)
         setCellCard(2 + i, 3 + i, 0, 4, 13, (i == 0 ? 1 : 0), 0);
      for(i = 0; i < 4; ++i)
         setCellCard(7 + i, 3 + i, 1, 2, 13, 1, 0);
      setCellCard(6, 0, 1, 2, 15, 13, 12);
      for(i = 11; i < CardGame.piles.length; ++i)
         CardGame.piles[i].setLayout(-100, -100, 4, 15, 0, 0, 0);
      CardGame.piles[1].setWindowSize(1);
      layoutPiles(new int[] { -1, 12 }, faceUp, halt, true, true);
   }

   protected final void setupPiles()
   {
      phase2 = 1;
      setSelectedPile(7);
      CardGame.buildDeck(CardGame.piles[0], 1);
      lockStart = 6;
      lockCount = 8;
      CardGame.endMode = 3;
      stepCount = 0;
      // Starts at 1, so the first user turn already reaches 2: pendingTurn clears and the
      // stepCount <= 1 test in handleAction fails.
      if(GameEngine.sessionMode == 1 && GameEngine.levelType == 29)
         ++stepCount;
   }

   protected void onLayoutChanged()
   {
      // emptyRank is the low four bits of pile 2's first card, and piles 2 to 5 get one less: a
      // card 0x25 gives emptyRank 5 and 4 for setMode.
      CardGame.emptyRank = CardGame.piles[2].getAt(0) & 0xF;
      for(int i = 0; i < 4; ++i)
         CardGame.piles[2 + i].setMode(4, (CardGame.emptyRank - 1), 0);
   }

   protected final void resolveRound()
   {
      boolean ok = true;
      IntList stock = CardGame.piles[0];
      IntList waste = CardGame.piles[1];
      int size1 = stock.size();
      int size2 = waste.size();
      if(size1 > 0)
      {
         CardGame.pushColorCode(150, 75);
         CardGame.pushSteps(0, 1, GameView.min(phase2, size1));
      }
      else if(pendingTurn && size2 > 0)
      {
         CardGame.pushColorCode(150, 25);
         CardGame.pushRepeatWith(1, 0, size2, true);
         CardGame.pushedNewEntries();
         CardGame.pushNeutral();
         CardGame.moves.push(-1610612736);
      }
      else
         ok = false;
      // Nothing is anchored or flagged when the stock is empty and either pendingTurn is false or
      // the waste is empty too; the recycle branch calls pushedNewEntries twice in total.
      if(ok)
         waste.anchorWindow();
      if(ok)
         CardGame.pushedNewEntries();
   }

   protected final void onClick(int idx, int total)
   {
      if(moveSelection(idx, total, 1))
         updateSelectionLimits(2, true, 7, 7);
   }

   protected final void onSelectPile()
   {
      onLayoutChanged();
      if(CardGame.hand.size() > 0)
      {
         dropHand();
         if(autoFill && CardGame.heldPile != CardGame.selectedPile)
            endLevel(assistMode);
      }
      else if(CardGame.selectedPile == 0)
         resolveRound();
      else if(CardGame.selectedPile >= 1)
         if(finished)
         {
            IntList pile = CardGame.piles[CardGame.selectedPile];
            // The limit drops by one only when the limit minus one, floored at 0, is at least
            // selectedDepth: limit 3 with depth 2 becomes 2.
            int size2 = pile.getLimit();
            if(size2 > 0)
               --size2;
            if(size2 >= CardGame.selectedDepth)
               pile.setLimit(pile.getLimit() - 1);
            moveAndPop(CardGame.selectedPile, CardGame.selectedPile, CardGame.selectedDepth);
            endLevel(assistMode);
         }
         else
            liftHeld();
   }

   protected void onFrame(boolean isUserMove)
   {
      // Only the user move that brings stepCount to exactly 2 clears pendingTurn and sets mode 13;
      // any other frame lowers the count, sets pendingTurn with mode 14 again and calls
      // updateDrag.
      if(isUserMove)
      {
         ++stepCount;
         if(stepCount == 2)
         {
            pendingTurn = false;
            CardGame.piles[0].setMode(5, 13, 0);
         }
      }
      else
      {
         --stepCount;
         pendingTurn = true;
         CardGame.piles[0].setMode(5, 14, 0);
         CardGame.updateDrag();
      }
   }

   protected final void onSelectAlt()
   {
      if(tryDropAnywhere())
         return;
      onSelectPile();
   }

   protected final void onEmptyPile(int cmd)
   {
      // Only command 51 acts: pile 1 is tried first, then piles 6 to 10, stopping at the first
      // placement.
      if(cmd == 51)
      {
         if(tryPlaceCard(1, -1, 2, 4, true))
            return;
         for(int fnd = 6; fnd < 11; ++fnd)
            if(tryPlaceCard(fnd, -1, 2, 4, true))
               return;
      }
   }

   protected final void refreshSelection()
   {
      if(autoFill)
      {
         updateSelectionLimits(0, false, 6, 7);
         computeDropAllowances(0, 2, true, 6, 7, 2, 4);
         CardGame.piles[0].disabled = true;
         if(CardGame.hand.size() > 0)
            CardGame.piles[6].disabled = true;
      }
      else
      {
         updateSelectionLimits(2, false, 7, 7);
         computeDropAllowances(2, 2, true, 7, 7, 2, 4);
      }
   }

   protected final void onFlag(int idx, boolean jiggle)
   {
      if(idx >= 2 && idx < 6)
         revealCards(idx, true, true, jiggle);
   }

   protected final boolean tryFinish(boolean hintFlag)
   {
      // Pile 6's card at index limit, its face-up top card, goes to the first empty pile among 7 to 10.
      if(CardGame.piles[6].size() > 0)
      {
         for(int col = 0; col < 4; ++col)
            if(CardGame.piles[7 + col].size() == 0)
            {
               moveAndPop(6, 7 + col, CardGame.piles[6].getLimit());
               return true;
            }
      }
      if(CardGame.piles[1].size() == 0 && CardGame.piles[0].size() > 0)
      {
         resolveRound();
         return true;
      }
      return false;
   }

   protected final int checkEnd(boolean all)
   {
      // canFinish runs before all is checked, so one attempt is made even when all is
      // false.
      while(canFinish() && all)
         settleAll();
      return hasEnoughCards(52, 2, 4) ? 5 : 0;
   }

   protected final boolean canFinish()
   {
      CardGame.wrapAround = true;
      // || short-circuits, so pile 1 is tried only when pile 7 fails.
      return tryTransferRange(7, 7, 2, 4) || tryTransferRange(1, 1, 2, 4);
   }

   protected boolean tryDropAnywhere()
   {
      // Only the first enabled pile from 2 to 10 other than the held pile is used: the hand goes
      // back onto the held pile, moveRun carries it over, and every pile below pileTotal is
      // enabled again.
      if(CardGame.hand.size() > 0)
         for(int fnd = 2; fnd < 11; ++fnd)
            if(!CardGame.piles[fnd].disabled && fnd != CardGame.heldPile)
            {
               int size = CardGame.hand.size();
               CardGame.hand.transferTail(CardGame.piles[CardGame.heldPile], size);
               moveRun(CardGame.heldPile, fnd, size, false);
               for(int j = 0; j < pileTotal; ++j)
                  CardGame.piles[j].disabled = false;
               if(autoFill)
                  endLevel(2);
               return true;
            }
      return false;
   }

   public boolean handleAction(int limit)
   {
      // As a side effect spare becomes the card total of piles 2 to 5; a limit of 15 ignores
      // stepCount.
      spare = 0;
      for(int fnd = 2; fnd < 6; ++fnd)
         spare += CardGame.piles[fnd].size();
      return limit == 15 ? hasEnoughCards(52, 2, 4) : hasEnoughCards(52, 2, 4) && stepCount <= 1;
   }

   public void saveState(DataOutputStream dos) throws IOException
   {
      dos.writeInt(stepCount);
   }

   public void loadState(DataInputStream dis) throws IOException
   {
      stepCount = dis.readInt();
   }

   protected void updateSelectionLimits(int idx, boolean withSound, int fromIndex, int btnFlag)
   {
      // After a win, finished allows depths 0 to size minus 2, floored at 0, so size 5 gives 0 to
      // 3; autoFill pins all three values to size minus 1, so size 5 gives 4; with neither set,
      // nothing changes and the parent is not called.
      if(GameEngine.levelWon)
      {
         if(finished)
         {
            int floor = CardGame.piles[CardGame.selectedPile].size();
            if(floor > 0)
               --floor;
            if(floor > 0)
               --floor;
            CardGame.minDepth = 0;
            CardGame.selectedDepth = 0;
            CardGame.maxDepthLimit = floor;
         }
         else if(autoFill)
         {
            int floor = CardGame.piles[CardGame.selectedPile].size();
            if(floor > 0)
               --floor;
            CardGame.minDepth = floor;
            CardGame.maxDepthLimit = floor;
            CardGame.selectedDepth = floor;
         }
      }
      else
         super.updateSelectionLimits(idx, withSound, fromIndex, btnFlag);
   }

   protected void onStart()
   {
      for(int fnd = 0; fnd < 14; ++fnd)
         CardGame.piles[fnd].disabled = false;
      refreshSelection();
   }

   protected void onFinish()
   {
      if(finished)
      {
         // Piles 0 to 5, and any of 6 to 13 holding at most one card, are disabled; pile 6 is
         // selected if it still has more than one card.
         for(int fnd = 0; fnd < 14; ++fnd)
            if(fnd < 6 || fnd >= 14 || CardGame.piles[fnd].size() <= 1)
               CardGame.piles[fnd].disabled = true;
         if(CardGame.piles[6].size() > 1)
            setSelectedPile(6);
      }
      else
      {
         CardGame.piles[0].disabled = true;
         if(CardGame.selectedPile == 0)
         {
            onClick(1, 0);
            CardGame.updateDrag();
         }
      }
      updateSelectionLimits(2, true, 7, 7);
   }
}
