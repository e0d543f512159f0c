import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClockSolitaire extends CardGame {
   private static final int[] pointValues = { 1, 2, 3 };

   private static final int[] pointLimits = { 20, 25, 25 };

   /**
    * One slot per column of cellGroups, each holding the playable pile in that column or -1.
    */
   private int[] slotCards = new int[10];

   private int[] pileSlots;

   private int slotCursor;

   private int lastPick = -1;

   private int savedCursor;

   /**
    * For example, pile 1 uses entry {3, 4}, meaning piles 4 and 5 cover it, which matches the row
    * below it in cellGroups.
    */
   private static final int[][] pairTable = {
      // For each pile (indexed by pile number minus one), the two piles
      // (minus one) that cover it.  -2 marks a pile that nothing covers.
      {  3,  4 }, {  5,  6 }, {  7,  8 }, {  9, 10 },
      { 10, 11 }, { 12, 13 }, { 13, 14 }, { 15, 16 },
      { 16, 17 }, { 18, 19 }, { 19, 20 }, { 20, 21 },
      { 21, 22 }, { 22, 23 }, { 23, 24 }, { 24, 25 },
      { 25, 26 }, { 26, 27 },
      { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 },
      { -2, -2 }, { -2, -2 }, { -2, -2 }, { -2, -2 },
      { -2, -2 }, { -2, -2 }, { -2, -2 },
   };

   private static final int[][] cellGroups = {
      // The piles of each row by column.  A -1 indicates a blank spot.
      {  -1,  1,  -1, -1,  2,  -1, -1,  3, -1, -1 },
      {  -1,  4,   5, -1,  6,   7, -1,  8,  9, -1 },
      {  -1, 10,  11, 12, 13,  14, 15, 16, 17, 18 },
      {  19, 20,  21, 22, 23,  24, 25, 26, 27, 28 },
   };

   public ClockSolitaire() {
      super(14, Strings.getString(289), 209,
            65551,
            120, 50, 2, 1, pointValues, pointLimits, 30, 0, 2, 7, 1, 6553, 6553, 0, 0);
   }

   public final void buildLayout(int width, int height) {
      layoutPiles(new int[] { 3, -1 }, width, height, false, false);

      pileSlots = new int[4];

      int x = 1;
      int y = rowOffsets[0];
      int deltaX = CardGame.rowStep * 3 / 4;

      pileSlots[0] = x;

      // Place the three pyramids, one row at a time.

      for (int i = 0; i < 3; i++) {
         // Piles are numbered row by row across all three pyramids (1 to 3, 4 to 9, 10 to 18, then
         // 19 to 28 in the bottom row), which must match cellGroups and pairTable.
         for (int j = 0; j < 3; j++) {
            // Each row is indented half a step per pile it lacks; row 0 starts deltaX in and row 2
            // starts at originX, and each pyramid is 3 * deltaX from the previous one.
            int px = originX + (((2 - i) * deltaX) / 2) + (j * 3 * deltaX);
            for (int q = 0; q <= i; q++) {
               piles[x].setLayout(px, y, 4, -1, 0, 1, 1);
               px += deltaX;
               x++;
            }
         }

         y += (CardGame.pileGap / 2);
      }

      // Place the bottom row of ten piles.

      int px = (originX - (deltaX / 2));
      for (int i = 0; i < 10; i++) {
         piles[x].setLayout(px, y, 4, -1, 0, 1, 0);
         x++;
         px += deltaX;
      }

      // Make sure there is room below for the waste pile.

      y += (CardGame.pileGap / 2);

      // Moves the waste row down so it begins at least 54 below the tableau; y = 200 with
      // rowOffsets[1] = 230 gives 254.
      if (y + 60 - 6 >= rowOffsets[1]) {
         rowOffsets[1] += (y + 60 - 6 - rowOffsets[1]);
      }

      px = originX + (2 * deltaX);
      y = rowOffsets[1];

      piles[29].setLayout(px, y, 4, 13, 0, 0, 0);

      // Place the stock pile.

      piles[0].setLayout(originX, y, 5, 13, 0, 0, 0);
   }

   protected final void setupPiles() {
      for (int i = 0; i < 10; i++) {
         // The slots start on piles 19 to 28, the bottom row, which nothing covers.
         slotCards[i] = i + 1 + 18;
      }

      slotCursor = -1;
      savedCursor = 0;

      setSelectedPile(0);

      buildDeck(piles[0], 1);

      endMode = 2;
      spareCount = 0;
   }

   protected final void dealOrCollect() {
      IntList cards = piles[0];

      boolean moved = false;

      // Deal one card from the stock onto the waste pile.

      if (cards.size() > 0) {
         moved = true;
         pushColorCode(150, 75);
         pushSteps(0, 29, 1);
      }

      if (moved) {
         pushedNewEntries();
      }

      // Remember the waste pile size as the base for the run count.

      spareCount = piles[29].size() + 1;
   }

   protected final void onClick(int dx, int dy) {
      if (state <= 1 || state > 3) {
         return;
      }

      // Rebuilds the slots without turning cards over.
      markPlayable(false);

      // Forget slots whose pile is now empty.

      int filled = 0;
      for (int i = 0; i < 10; i++) {
         if (slotCards[i] > -1) {
            if (piles[slotCards[i]].size() == 0) {
               slotCards[i] = -1;
            }
            else {
               filled++;
            }
         }
      }

      // With the peaks cleared no slot is left to move to.
      if (filled == 0) {
         return;
      }

      // Move toward the right or the left of the slot array.

      if (dx > 0) {
         if (slotCursor > -1) {
            // Move toward the right from the current location.
            do {
               // The search stops only on a slot that holds a pile.
               slotCursor++;
               if (slotCursor >= 10) {
                  slotCursor = 0;
               }
            } while (slotCards[slotCursor] == -1);

            // found a valid slot.
            selectedPile = slotCards[slotCursor];
         }
      }
      else if (dx < 0) {
         if (slotCursor > -1) {
            // Move toward the left from the current location.
            do {
               slotCursor--;
               if (slotCursor < 0) {
                  slotCursor = 9;
               }
            } while (slotCards[slotCursor] == -1);

            // found a valid slot.
            selectedPile = slotCards[slotCursor];
         }
      }

      if (dy != 0) {
         if (slotCursor < 0) {
            // Move back onto the slot array at the saved position.
            slotCursor = savedCursor;
         }
         else {
            // Move onto the stock pile unless it is disabled.
            if (piles[0].disabled) {
               return;
            }

            // Remembers the slot so that moving off the stock returns to it.
            savedCursor = slotCursor;
            slotCursor = -1;
         }

         if (slotCursor < 0) {
            selectedPile = 0;
         }
         else {
            // Skip forward over empty slots.

            int k = slotCards[slotCursor];
            while (k < 0) {
               slotCursor++;
               if (slotCursor >= 10) {
                  slotCursor = 0;
               }

               k = slotCards[slotCursor];
            }

            selectedPile = slotCards[slotCursor];
         }
      }
   }

   protected final void onSelectPile() {
      if (selectedPile == 0) {
         dealOrCollect();
      }
      else {
         // Check for a move based on the ranks on the top of the two piles.

         if (adjacentRank(piles[29].peek() & 0x0F, piles[selectedPile].peek() & 0x0F) || autoFill) {
            pushNeutral();

            pushStep(selectedPile, 29, 1, false);
            piles[selectedPile].transferTail(piles[29], 1);
            markPlayable(true);

            piles[29].transferTail(piles[selectedPile], 1);

            pushedNewEntries();
            onClick(+1, 0);

            if (autoFill) {
               endLevel(assistMode);

               spareCount = piles[29].size() + 1;
            }
         }
         // Recorded even when the move is refused.
         lastPick = selectedPile;
      }
   }

   private final boolean adjacentRank(int a, int b) {
      // Return true if the two cards have rank A one higher or one lower
      // than rank B.

      return ((a + 1) == b || (a - 1) == b || (a == 1 && b == 13) || (a == 13 && b == 1));
   }

   protected final void onSelectAlt() {
      onSelectPile();
   }

   protected final void onEmptyPile(int kc) {
      if ((kc == '3') && (selectedPile >= 1 && selectedPile < 29)) {
         onSelectPile();
      }
   }

   /**
    * Counts rows of cellGroups whose piles are all empty, from 0 to 4.
    */
   private int countClosedGroups() {
      int count = 0;
      boolean empty = true;

      for (int i = 0; i < 4; i++) {
         empty = true;
         for (int j = 0; j < 10; j++) {
            int k = cellGroups[i][j];
            if (k > -1) {
               empty &= (piles[k].size() == 0);
            }
         }

         if (empty) {
            count++;
         }
      }

      return count;
   }

   protected final void onFlag(int k, boolean isKey) {
      if (k == 29) {
         int count = countClosedGroups();
         int ndx = claimBonus(count, 0);
         if (ndx >= 0) {
            int threshold = groupThresholds[ndx];
            String err = Strings.formatString(messageTexts[2], new String[] { Integer.toString(threshold) });
            showPrompt(err, groupCounts[ndx]);
         }
      }
   }

   protected final void refreshSelection() {
      // Clear the slot array.

      for (int i = 0; i < 10; i++) {
         slotCards[i] = -1;
      }

      markPlayable(false);

      if (selectedPile > 0 && !pairFree(selectedPile - 1)) {
         onClick(+1, 0);
      }
   }

   private boolean pairFree(int group) {
      // Return true if both piles covering the given entry are empty.  An
      // entry that nothing covers is always free.

      int left = pairTable[group][0] + 1;
      int right = pairTable[group][1] + 1;

      if (left > -1) {
         return (piles[left].size() == 0 && piles[right].size() == 0);
      }

      return true;
   }

   protected final boolean tryFinish(boolean isAuto) {
      // Deals a card when the waste pile is empty and the stock still has cards.
      if (piles[29].size() == 0 && piles[0].size() > 0) {
         dealOrCollect();
         return true;
      }
      return false;
   }

   private void markPlayable(boolean remove) {
      // Record every uncovered, non-empty pile in the slot of its column.

      int k = 0;
      for (int i = 0; i < 4; i++) {
         for (int j = 0; j < 10; j++) {
            k = cellGroups[i][j];

            // The table is indexed by pile number minus one, hence k - 1. Rows run top to bottom,
            // so a pile in a lower row overwrites one above it in the same column.
            if (k > -1 && pairFree(k - 1) && piles[k].size() > 0) {
               slotCards[j] = k;
               if (piles[k].getLimit() > 0 && remove) {
                  pushLink(k, 1);
               }
            }
         }
      }
   }

   protected final int checkEnd(boolean isAuto) {
      // Score only if the game is won.
      if (!GameView.hasPending()) {
         int count = 0;
         // A win needs a non-empty waste, all 28 tableau piles empty and nothing pending in the
         // view.
         if (piles[29].size() > 0) {
            for (int i = 1; i < 29; i++) {
               if (piles[i].size() > 0) {
                  count++;
               }
            }

            if (count == 0) {
               return 5;
            }
         }
      }
      return 0;
   }

   public boolean handleAction(int mode) {
      if (mode == 6) {
         // A time limit of -1 means there is none.
         if (GameEngine.timeLimit > -1 && CardGame.elapsedTime > GameEngine.timeLimit) {
            return true;
         }

         if (piles[29].size() > 0 && !GameView.hasPending()) {
            for (int i = 1; i < 29; i++) {
               if (piles[i].size() > 0) {
                  return false;
               }
            }

            return true;
         }
         return false;
      }
      else {
         spare = piles[29].size() - spareCount;
         return (spare >= GameEngine.targetScore);
      }
   }

   public void saveState(DataOutputStream out) throws IOException {
      // Store the slotCursor variable.
      out.writeInt(slotCursor);
   }

   public void loadState(DataInputStream in) throws IOException {
      // Restore the slotCursor variable.
      slotCursor = in.readInt();
   }

   protected void onFinish() {
      // Disable the dealing pile.
      piles[0].disabled = true;
      // The stock is disabled here, so the cursor is moved off it vertically.
      if (selectedPile == 0) {
         onClick(+0, +1);
         updateDrag();
      }
   }

   protected void onStart() {
      // Re-enable the dealing pile.
      piles[0].disabled = false;
   }

   protected void onFrame(boolean viewing) {
      // Nothing interesting to do here.
   }
}
