/*
 * Implements a pair-removal solitaire: a card picked up from one of the table piles 1 to 16 can be
 * matched with another pile whose top card has the same rank, and both top cards then go to pile
 * 17. buildLayout places the piles on screen, setupPiles puts the deck on pile 0, and onClick
 * moves the cursor over the cellLayout grid. onSelectPile and onSelectAlt do the matching.
 * refreshSelection enables or disables piles according to whether a card is held. lastRank and
 * spare together score runs of consecutive ranks across matches, and lastRank is the only field
 * that saveState and loadState keep.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CellSolitaire extends CardGame {
   private static final int[] pointValues  = { 1, 5, 10, 20, 25 };

   private static final int[] pointLimits = { 10, 10, 15, 25, 30 };

   /**
    * onClick reads this table as [row][column] and wraps both indexes modulo 5, so stepping past
    * an edge comes back in from the opposite side.
    */
   private static final int[][] cellLayout = {
      // A 5 x 5 grid of cursor positions.  Each cell maps to a pile number;
      // piles spanning several cells appear more than once.
      {  1,  2,  3,  4,  7 },
      {  5, 16, 16,  6,  7 },
      {  8, 16, 16,  9, 10 },
      { 11, 12, 13, 14, 10 },
      { 15, 15, 15, 15, 15 },
   };

   /**
    * Column and row of the cursor in cellLayout; onClick keeps both in 0 to 4.
    */
   private int cursorX;

   private int cursorY;

   /**
    * Rank of the last matched pair, compared with the next match to extend or restart the run in
    * spare; starting at 0 means a first match of aces gives spare 1 by either branch.
    */
   private int lastRank;

   public CellSolitaire() {
      super(15, Strings.getString(295), 296,
            65552,
            200, 100, 2, 1, pointValues, pointLimits, 18, 0, 2, 7, -1, 6553, 6553, 0, 0);
   }

   public final void buildLayout(int width, int height) {
      layoutPiles(new int[] { 9, 5 }, width, height, false, false);

      // k walks the piles in order, 1 to 4 on the top row through 15 on the bottom, then 16 in the
      // centre.
      int k = 1;
      originX = (GameView.screenWidth - 317) / 2;
      int px = originX;
      int py = rowOffsets[0];
      for (int i = 0; i < 4; i++) {
         piles[k].setLayout(px, py, 4, -1, 0, 3, 2);
         px += 55;
         k++;
      }

      py += 60;
      px = originX;
      for (int i = 0; i < 2; i++) {
         piles[k].setLayout(px, py, 4, -1, 0, 3, 2);
         px += 165;
         k++;
      }
      // After two steps of 165, px is originX + 330, so backing off 68 puts pile 7 here, and pile
      // 10 below it, at originX + 262.
      px -= 68;
      piles[k].setLayout(px, py, 0, -1, 0, 3, 2);
      k++;

      py += 60;
      px = originX;
      for (int i = 0; i < 2; i++) {
         piles[k].setLayout(px, py, 4, -1, 0, 3, 2);
         px += 165;
         k++;
      }
      px -= 68;
      piles[k].setLayout(px, py, 2, -1, 0, 3, 2);
      k++;

      py += 60;
      px = originX;
      for (int i = 0; i < 4; i++) {
         piles[k].setLayout(px, py, 4, -1, 0, 3, 2);
         px += 55;
         k++;
      }

      py += 72;
      px = originX;
      piles[k].setLayout(px, py, 1, -1, 0, 7, 6);
      k++;

      // Centre pile, in the middle of the grid.
      piles[k].setLayout(originX + 55 + 27, rowOffsets[0] + 60 + 30, 4, -1, 0, 3, 2);

      // Piles 0 and 17 share one spot at originX + 275 on the row of pile 15.
      px = originX + 250 + 25;
      piles[0].setLayout(px, py, 4, 13, 0, 0, 0);
      piles[17].setLayout(px, py, 4, 15, 0, 0, 0);
   }

   protected final void setupPiles() {
      setSelectedPile(1);
      CardGame.buildDeck(piles[0], 1);
      // Cell (0,0) maps to pile 1, keeping the cursor in step with the selected pile.
      cursorX = 0;
      cursorY = 0;
      updateSelectionLimits(0, true, 1, 16);
      CardGame.endMode = 1;
      spare = 0;
   }

   protected final void dealOrCollect() {
   }

   protected final void onClick(int dx, int dy) {
      // Only states 2 and 3 accept cursor movement.
      if (state <= 1 || state > 3) {
         return;
      }

      // Scans the current row rightward from the cursor, wrapping, then the following rows, and
      // takes the first enabled, non-empty pile; from (0,0) on pile 1 it tries pile 2 next.
      if (dx > 0) {
         // toward right.
         for (int i = cursorY; i < cursorY + 5; i++) {
            int y = i % 5;
            for (int x = cursorX; x < cursorX + 5; x++) {
               int kx = x % 5;
               int k = cellLayout[y][kx];
               // Piles covering several cells, such as 16, would otherwise be found again next to
               // the cursor, so the selected pile is skipped.
               if (!piles[k].disabled && k != selectedPile && piles[k].size() > 0) {
                  selectedPile = k;
                  cursorX = kx;
                  cursorY = y;
                  updateSelectionLimits(0, true, 1, 16);
                  return;
               }
            }
         }
      }
      else if (dx < 0) {
         // toward left.
         for (int i = cursorY; i < cursorY + 5; i++) {
            int y = i % 5;
            // The bound is inclusive, so six columns are tried and the last is the cursor's own;
            // (x + 5) % 5 wraps x = -1 to column 4.
            for (int x = cursorX; x >= cursorX - 5; x--) {
               int kx = (x + 5) % 5;
               int k = cellLayout[y][kx];
               if (!piles[k].disabled && k != selectedPile && piles[k].size() > 0) {
                  selectedPile = k;
                  cursorX = kx;
                  cursorY = y;
                  updateSelectionLimits(0, true, 1, 16);
                  return;
               }
            }
         }
      }

      // Check for up/down motion.
      if (dy > 0) {
         // Vertical moves scan column by column, each column downward from the cursor row with
         // wrap-around.
         for (int x = cursorX; x < cursorX + 5; x++) {
            int kx = x % 5;
            for (int i = cursorY; i < cursorY + 5; i++) {
               int y = i % 5;
               int k = cellLayout[y][kx];
               if (!piles[k].disabled && k != selectedPile && piles[k].size() > 0) {
                  selectedPile = k;
                  cursorX = kx;
                  cursorY = y;
                  updateSelectionLimits(0, true, 1, 16);
                  return;
               }
            }
         }
      }
      else if (dy < 0) {
         for (int x = cursorX; x < cursorX + 5; x++) {
            int kx = x % 5;
            for (int i = cursorY; i > cursorY - 5; i--) {
               // With i as low as cursorY - 4, adding 5 keeps the index from going negative, so
               // row -1 becomes row 4.
               int y = (i + 5) % 5;
               int k = cellLayout[y][kx];
               if (!piles[k].disabled && k != selectedPile && piles[k].size() > 0) {
                  selectedPile = k;
                  cursorX = kx;
                  cursorY = y;
                  updateSelectionLimits(0, true, 1, 16);
                  return;
               }
            }
         }
      }
   }

   protected final void onSelectPile() {
      if (hand.size() > 0) {
         // Choosing the source pile again releases the held card.

         if (selectedPile == heldPile) {
            liftCards();
         }
         else {
            // The low four bits of a card value hold its rank.
            int rank = hand.peek() & 0x0F;

            // Only allow the move onto a card of the same rank.

            if (sameSuit(rank, piles[selectedPile].peek() & 0x0F)) {
               // transfer the card.
               hand.transferTail(piles[heldPile], 1);
               pushNeutral();
               pushStep(heldPile, 17, 1, false);
               pushStep(selectedPile, 17, 1, true);

               // If cards are left underneath on either pile, turn the
               // next one over.

               if (piles[heldPile].size() - 1 > 0) {
                  pushLink(heldPile, 1);
               }

               if (piles[selectedPile].size() - 1 > 0) {
                  pushLink(selectedPile, 1);
               }

               pushedNewEntries();

               // Check for score increments.

               if (GameEngine.levelType != 7) {
                  // A match one rank above the last continues the run, and a king followed by an
                  // ace also counts: last 4 then 5 raises spare from 2 to 3, while last 4 then 9
                  // resets it to 1.
                  if ((lastRank + 1 == rank) || ((lastRank == 13) && (rank == 1))) {
                     spare++;
                  }
                  else {
                     spare = 1;
                  }

                  lastRank = rank;
               }
            }

            // Advance once the game is finished.

            if (finished) {
               endLevel(assistMode);
            }
         }
      }
      else {
         liftHeld();
      }
   }

   protected final void onSelectAlt() {
      if (hand.size() > 0) {
         int rank = hand.peek() & 0x0F;

         // The first pile in order 1 to 16 that is enabled, is not the source and has a top card
         // of the held rank receives the match.
         for (int k = 1; k < 17; k++) {
            // Don't move the card to its original location.

            if (!piles[k].disabled && k != heldPile) {
               if (sameSuit(rank, piles[k].peek() & 0x0F)) {
                  // transfer the card.
                  hand.transferTail(piles[heldPile], 1);
                  pushNeutral();
                  pushStep(heldPile, 17, 1, false);
                  pushStep(k, 17, 1, true);

                  // If cards are left underneath on either pile, turn the
                  // next one over.

                  if (piles[heldPile].size() - 1 > 0) {
                     pushLink(heldPile, 1);
                  }

                  if (piles[k].size() - 1 > 0) {
                     pushLink(k, 1);
                  }

                  CardGame.pushedNewEntries();

                  // Check for score increments.

                  if (GameEngine.levelType != 7) {
                     if ((lastRank + 1 == rank) || ((lastRank == 13) && (rank == 1))) {
                        spare++;
                     }
                     else {
                        spare = 1;
                     }

                     lastRank = rank;
                  }

                  if (finished) {
                     endLevel(assistMode);
                  }
                  return;
               }
            }
         }
      }
   }

   protected final void onFlag(int k, boolean isKey) {
      if (k == 17) {
         // Each match sends one card from each of two piles to pile 17, so half its size is the
         // number of pairs removed.
         int ndx = claimBonus(piles[17].size() / 2, 0);
         if (ndx >= 0) {
            showPrompt(CardGame.warningTexts[ndx], groupCounts[ndx]);
         }
      }
   }

   private final boolean sameSuit(int a, int b) {
      // Return true if both values are equal.

      return (a == b);
   }

   protected final void refreshSelection() {
      // Clear any existing highlighted/disabled piles.

      resetSelectionLimits();

      if (hand.size() > 0) {
         // Get the rank of the card we're holding.

         int rank = hand.peek() & 0x0F;

         // Pile 17 is also checked, so while holding a card it stays enabled only when its top
         // rank matches.
         for (int i = 1; i < 18; i++) {
            int ftop = piles[i].peek() & 0x0F;
            int s = piles[i].size();

            // Piles other than the selected one are disabled if they are
            // empty or their top card has a different rank.

            if (i != CardGame.selectedPile) {
               if (s == 0) {
                  // Empty pile.
                  CardGame.piles[i].disabled = true;
               }
               else {
                  // The OR keeps a pile disabled if it was already disabled before this check.
                  CardGame.piles[i].disabled |= !sameSuit(rank, ftop);
               }
            }
         }
      }
      else {
         // Disable piles 2, 3, 12 and 13 while they hold no more cards than
         // either of their neighbours.

         for (int i = 0; i < 18; i++) {
            piles[i].disabled = false;

            if ((i == 2) || (i == 3) || (i == 12) || (i == 13)) {
               if (!finished) {
                  // Pile 2 with one card between piles 1 and 3 holding two each is disabled; once
                  // finished these four piles stay enabled.
                  piles[i].disabled = (piles[i].size() <= piles[i - 1].size()
                        && piles[i].size() <= piles[i + 1].size());
               }
            }
         }

         // If waiting for a move, keep moving the cursor right until it
         // rests on an enabled, non-empty pile.

         if (state == 2) {
            int n = 0;
            // If no pile qualifies, onClick leaves selectedPile unchanged, so the count of 17 ends
            // a loop that would otherwise never stop.
            while (piles[selectedPile].disabled || piles[selectedPile].size() == 0) {
               onClick(+1, 0);
               n++;
               if (n == 17) {
                  System.out.println("piles empty");
                  break;
               }
            }
         }
      }
   }

   protected final boolean tryFinish(boolean isAuto) {
      return canFinish();
   }

   protected final int checkEnd(boolean isAuto) {
      // Score only if the game is won.
      if (piles[17].size() == 52) {
         return 5;
      }
      else {
         return 0;
      }
   }

   public boolean handleAction(int mode) {
      // Sets spare to 2, or to 4 when the top card of pile 17 has the same rank as the card three
      // below it; with six cards, indexes 5 and 2 are compared.
      if (mode == 7 && piles[17].size() > 0) {
         spare = 2;

         if (piles[17].size() < 4) {
            return false;
         }

         if ((piles[17].peek() & 0x0F) == (piles[17].getAt(piles[17].size() - 4) & 0x0F)) {
            spare = 4;
         }
      }

      // In other modes spare is the current run length from the matching code.
      return (spare >= GameEngine.targetScore);
   }

   /**
    * Exactly one int is written here, and loadState must read the same single int.
    */
   public void saveState(DataOutputStream out) throws IOException {
      // Store the lastRank variable.
      out.writeInt(lastRank);
   }

   public void loadState(DataInputStream in) throws IOException {
      // Restore the lastRank variable.
      lastRank = in.readInt();
   }

   protected void onFinish() {
      refreshSelection();
   }

   protected void onStart() {
      refreshSelection();
      // The selection may land on a pile refreshSelection just disabled, so the cursor is moved
      // right to the next usable pile.
      if (piles[selectedPile].disabled) {
         onClick(+1, 0);
      }
   }

   protected void onFrame(boolean viewing) {
      // Nothing interesting to do here.
   }
}
