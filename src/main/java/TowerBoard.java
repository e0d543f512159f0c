/*
 * Runs a nine-pile board: pile 0 is filled through fillDeck, pile 1 sits beside it, and piles 2 to
 * 8 form seven columns, the first four laid out with a final argument of 3. Stock draws deal to
 * the columns, a pick-up under canFinish may release one hidden card, and doubleTap tries
 * autoMoveToPile before the plain action. The setupScrollbar override and prepareSelection limit
 * which piles render and which card indices are reachable while Game.pendingRetry holds, deferring
 * to the base class otherwise. Completion is tested with isComplete(52, 1, 1).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TowerBoard extends CardGame2 {
   private static final int[] thresholds = {3, 5, 9, 13};
   private static final int[] bonuses = {10, 15, 15, 30};

   public TowerBoard() {
      super(6, DataStore.getString(65541), 65543, 800, 400, 4, thresholds, bonuses, 9, 2, 7);
   }

   public final void layout(int x, int y) {
      this.layoutPile(0, 0, 0, 5, 13, 0, 0);
      this.layoutPile(1, 6, 0, 4, 13, 0, 0);

      for(int i = 0; i < 7; ++i) {
         // Columns 0 to 3, which are piles 2 to 5, pass 3 as the last layout argument, and columns
         // 4 to 6 pass 0.
         this.layoutPile(i + 2, i, 1, 2, 13, 7, i <= 3 ? 3 : 0);
      }

      this.finishLayout(new int[]{-1, 12}, x, y, true, true);
   }

   /**
    * Selects pile 2, fills pile 0 through fillDeck, and records muxMode 2 with seven columns.
    */
   protected final void setupDeck() {
      this.selectPile(2);
      this.fillDeck(this.piles[0], 1);
      this.muxMode = 2;
      this.columnCount = 7;
      this.invalidateFocusCache = 3;
   }

   protected final void drawFromStock() {
      // An empty stock does nothing; otherwise it deals with the flag set to true, where
      // GardenBoard passes false.
      if (this.piles[0].size > 0) {
         this.dealToColumns(true, 0, 2, 7);
      }

   }

   protected final void inputTick(int dx, int dy) {
      // Passes dy != 0, meaning a vertical move, as the scrollbar's vertical flag.
      if (this.moveCursor(dx, dy, 1)) {
         this.setupScrollbar(0, dy != 0, 2, 7);
      }

   }

   protected final void action() {
      if (activePile.size > 0) {
         this.dropHeld();
         if (this.stallCounter && this.sourcePileIdx != this.pileIdx) {
            this.focus(this.returnTarget);
         }
      } else {
         if (this.pileIdx == 0) {
            this.drawFromStock();
            return;
         }

         if (this.pileIdx >= 2) {
            if (this.canFinish) {
               Pile pile;
               int hidden;
               // hidden is hiddenCount minus 1, floored at 0. A hidden card is released only when
               // the cursor is at or above that index: with 3 hidden cards, cardIdx 1 lowers the
               // count to 2, while cardIdx 4 leaves it at 3.
               if ((hidden = (pile = this.piles[this.pileIdx]).hiddenCount) > 0) {
                  --hidden;
               }

               if (pile.hiddenCount > 0 && hidden >= this.cardIdx) {
                  pile.setHiddenCount(pile.hiddenCount - 1);
               }

               this.pickUp(this.pileIdx, this.pileIdx, this.cardIdx);
               this.focus(this.returnTarget);
               return;
            }

            this.activate();
         }
      }
   }

   protected final void doubleTap() {
      // Falls back to action when autoMoveToPile makes no move.
      if (!this.autoMoveToPile()) {
         this.action();
      }

   }

   protected final void control(int command) {
   }

   protected final void stillAnimating(int pile, boolean flag) {
      // Only columns 2 to 8 are redrawn; other pile numbers are ignored.
      if (pile >= 2 && pile < 9) {
         this.redrawColumn(pile, 1);
      }
   }

   protected final void onGridCursorMoved() {
      this.setupScrollbar(0, false, 2, 7);
      // setPileState receives 3 and 0 as its first two arguments; under stallCounter only the
      // stock is hidden, and the columns are shown again.
      this.setPileState(3, 0, 2, 7, 0, 0);
      if (this.stallCounter) {
         for(int i = 2; i < 9; ++i) {
            this.piles[i].suppressRender = false;
         }

         this.piles[0].suppressRender = true;
      }

   }

   protected final boolean setGameResult(boolean flag) {
      // Ignores the flag and reports whether canAutoPlay finds a move.
      return this.handleRowCollision();
   }

   protected final boolean handleRowCollision() {
      return this.canAutoPlay(2, 7, 1);
   }

   protected final int advanceFrame(boolean repeat) {
      // With repeat true, discardTop follows each successful auto-play; returns 5 once all 52
      // cards satisfy isComplete, otherwise 0.
      while(this.handleRowCollision() && repeat) {
         this.discardTop();
      }

      return this.isComplete(52, 1, 1) ? 5 : 0;
   }

   public final boolean checkWin(int value) {
      // Ignores value and only tests completion.
      return this.isComplete(52, 1, 1);
   }

   public final void save(DataOutputStream stream) {
   }

   public final void load(DataInputStream stream) {
   }

   /**
    * While Game.pendingRetry holds with canFinish, the range is 0 to size minus 2, floored at 0,
    * and cardIdx is clamped into it rather than reset: size 6 with cardIdx 7 gives 4. With
    * stallCounter instead, all three values pin to the top index. Without pendingRetry, the base
    * method runs.
    */
   protected final void setupScrollbar(int start, boolean vertical, int first, int count) {
      if (Game.pendingRetry) {
         if (this.canFinish) {
            int top;
            if ((top = this.piles[this.pileIdx].size) > 0) {
               --top;
            }

            if (top > 0) {
               --top;
            }

            this.minCardIdx = 0;
            this.maxCardIdx = top;
            if (this.cardIdx < this.minCardIdx) {
               this.cardIdx = this.minCardIdx;
               return;
            }

            if (this.cardIdx > top) {
               this.cardIdx = top;
               return;
            }
         } else if (this.stallCounter) {
            int top;
            if ((top = this.piles[this.pileIdx].size) > 0) {
               --top;
            }

            this.minCardIdx = top;
            this.maxCardIdx = top;
            this.cardIdx = top;
            return;
         }
      } else {
         super.setupScrollbar(start, vertical, first, count);
      }

   }

   protected final void resetHighlights() {
      // Reuses onGridCursorMoved so that range and visibility are recomputed together.
      this.onGridCursorMoved();
   }

   protected final void prepareSelection() {
      // Under canFinish, hides the stock, pile 1 and columns holding at most one card, and selects
      // the first column left visible. Otherwise only the stock is hidden, and a cursor on it is
      // moved down a row and the board is repainted.
      if (this.canFinish) {
         int found = 0;

         for(int i = 0; i < 9; ++i) {
            if (i < 2 || i >= 9 || this.piles[i].size <= 1) {
               this.piles[i].suppressRender = true;
            }

            if (!this.piles[i].suppressRender && found == 0) {
               this.selectPile(i);
               found = 1;
            }
         }
      } else {
         this.piles[0].suppressRender = true;
         if (this.pileIdx == 0) {
            this.inputTick(0, 1);
            this.paintComponent();
         }
      }

      this.setupScrollbar(0, false, 2, 7);
   }

   protected final void updateOption(boolean enabled) {
   }
}
