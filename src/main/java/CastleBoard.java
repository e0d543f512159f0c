/*
 * Runs a thirteen-pile solitaire board on top of CardGame2. Pile 0 is the deck, piles 1 to 4 sit
 * in grid column 2, and piles 5 to 12 flank them in pairs at columns 0–1 and 3–4. setupDeck fills
 * the deck, layout places every pile, and the input hooks action, doubleTap, inputTick and control
 * move cards between piles. After each cursor move or selection change, tickCountdown recomputes
 * the card-index range allowed on the current pile. Score and completion come from the combined
 * size of piles 1 to 4 reaching 52.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CastleBoard extends CardGame2 {
   /**
    * Passed to the base constructor together with bonuses, which has the same four entries.
    */
   private static final int[] thresholds = {2, 4, 8, 13};
   private static final int[] bonuses = {10, 15, 15, 20};

   protected CastleBoard() {
      super(11, DataStore.getString(65576), 65548, 125, 50, 4, thresholds, bonuses, 13, 4, 5);
   }

   /**
    * Each pass places two side piles and one middle pile: for i = 3, column is 1 and row is 2, so
    * pile 11 goes to (1,2), pile 12 to (4,2) and pile 4 to (2,3).
    */
   public final void layout(int x, int y) {
      for(int i = 0; i < 4; i++) {
         int column = i % 2;
         // i & 2 gives row 0 for i = 0 and 1 and row 2 for i = 2 and 3, so two side-pile pairs
         // share each of those rows.
         int row = i & 2;
         this.layoutPile(5 + (i << 1), column, row, 2, 13, 6, 0);
         this.addSlot(column, row, 2, 1);
         this.layoutPile(5 + (i << 1) + 1, column + 3, row, 2, 13, 6, 0);
         this.addSlot(column + 3, row, 2, 1);
         this.layoutPile(i + 1, 2, i, 4, 13, 1, 0);
      }

      this.finishLayout(new int[]{2, 2, 2, 2}, x, y, false, true);
   }

   /**
    * Selects pile 1, fills pile 0 through fillDeck, then pushes four extra cards on top of it.
    */
   protected final void setupDeck() {
      this.selectPile(1);
      Pile deck;
      this.fillDeck(deck = this.piles[0], 1);

      int i;
      for(i = 0; i < 4; ++i) {
         // Values are (i << 4) + 1, giving 1, 17, 33 and 49; they are pushed after fillDeck, so
         // they land above whatever fillDeck placed.
         int card = (i << 4) + 1;
         deck.indexOf(card);
         deck.push(card);
      }

      // Only the side piles 5 to 12 are flagged; the deck and middle piles keep their hash.
      for(i = 5; i < 13; ++i) {
         this.piles[i].invalidateHash = true;
      }

      this.muxMode = 5;
      this.columnCount = 8;
      this.invalidateFocusCache = 3;
   }

   /**
    * With cards held, the drop comes first, and focus returns to returnTarget only when
    * stallCounter is set and the drop landed on a different pile. With nothing held, only side
    * piles 5 to 12 respond; the deck and piles 1 to 4 ignore the action.
    */
   protected final void action() {
      if (activePile.size > 0) {
         this.dropHeld();
         if (this.stallCounter && this.sourcePileIdx != this.pileIdx) {
            this.focus(this.returnTarget);
         }
      } else if (this.pileIdx >= 5) {
         if (this.canFinish) {
            this.pickUp(this.pileIdx, this.pileIdx, this.cardIdx);
            this.focus(this.returnTarget);
         } else {
            this.activate();
         }

      }
   }

   protected final void doubleTap() {
      // Falls back to the ordinary action when autoMoveToPile reports that no move was made.
      if (!this.autoMoveToPile()) {
         this.action();
      }

   }

   protected final void inputTick(int dx, int dy) {
      // The index range is recomputed only when moveCursor reports that the cursor moved.
      if (this.moveCursor(dx, dy, 0)) {
         this.tickCountdown();
      }

   }

   protected final void control(int command) {
      // Command 51 moves at most once per call: the scan runs from pile 5 upward and stops at the
      // first side pile for which tryMoveToFoundation succeeds.
      if (command == 51) {
         for(int pile = 5; pile < 13; ++pile) {
            if (this.tryMoveToFoundation(pile, -1, 1, 4, true)) {
               return;
            }
         }
      }

   }

   /**
    * Sets minCardIdx, maxCardIdx and cardIdx for the current pile. Under Game.pendingRetry with
    * canFinish, the range is 0 to size minus 2, floored at 0, and cardIdx resets to 0: size 5
    * gives 0..3, and size 1 or 0 gives 0..0. With pendingRetry set but neither flag, nothing
    * changes.
    */
   private void tickCountdown() {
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
            this.cardIdx = 0;
            this.maxCardIdx = top;
            return;
         }

         // Under stallCounter, all three values pin to the top index, which is size minus 1, or 0
         // for an empty pile.
         if (this.stallCounter) {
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
         int top;
         if ((top = this.piles[this.pileIdx].size) > 0) {
            --top;
         }

         // Min and max are both top here, so the two clamps below always leave cardIdx equal to
         // top.
         this.minCardIdx = top;
         this.maxCardIdx = top;
         if (this.cardIdx < this.minCardIdx) {
            this.cardIdx = this.minCardIdx;
            return;
         }

         if (this.cardIdx > top) {
            this.cardIdx = top;
         }
      }

   }

   protected final void stillAnimating(int pile, boolean flag) {
      // Only the middle piles 1 to 4 are queued for redraw; any other pile number is ignored.
      if (pile >= 1 && pile < 5) {
         this.addToRedrawQueue(pile, true, true, flag);
      }
   }

   protected final void onGridCursorMoved() {
      this.tickCountdown();
      // setPileState gets 0 as its first argument under stallCounter and 1 otherwise, with the
      // same pile ranges; under stallCounter the middle piles are also hidden from rendering.
      if (this.stallCounter) {
         this.setPileState(0, 2, 5, 8, 1, 4);

         for(int i = 1; i < 5; ++i) {
            this.piles[i].suppressRender = true;
         }
      } else {
         this.setPileState(1, 2, 5, 8, 1, 4);
      }

   }

   protected final boolean handleRowCollision() {
      return this.takeTurn(5, 8, 1, 4);
   }

   protected final int advanceFrame(boolean repeat) {
      // With repeat false, handleRowCollision runs once and nothing is discarded; with repeat
      // true, discardTop follows each successful turn until takeTurn fails. Returns 5 once
      // isComplete(52, 1, 4) holds, otherwise 0.
      while(this.handleRowCollision() && repeat) {
         this.discardTop();
      }

      return this.isComplete(52, 1, 4) ? 5 : 0;
   }

   /**
    * The value argument is ignored. score becomes the card count across piles 1 to 4, so four
    * piles of 13 give 52, the same total passed to isComplete.
    */
   public final boolean checkWin(int value) {
      this.score = 0;

      for(int i = 1; i < 5; ++i) {
         this.score += this.piles[i].size;
      }

      return this.isComplete(52, 1, 4);
   }

   public final void save(DataOutputStream stream) {
   }

   public final void load(DataInputStream stream) {
   }

   /**
    * Clears suppressRender on all 13 piles before the range is recomputed, undoing the hiding done
    * by onGridCursorMoved and prepareSelection.
    */
   protected final void resetHighlights() {
      for(int i = 0; i < 13; ++i) {
         this.piles[i].suppressRender = false;
      }

      this.tickCountdown();
   }

   /**
    * Under canFinish, hides the deck, piles 1 to 4 and each side pile holding at most one card,
    * then sets pileIdx directly to the first pile left visible; flags set earlier stay set.
    * Otherwise it hides the middle piles, and if the cursor is on one of them it calls selectPile
    * for each non-empty side pile in turn, so the highest-numbered one ends up selected.
    */
   protected final void prepareSelection() {
      if (this.canFinish) {
         int found = 0;

         for(int i = 0; i < 13; ++i) {
            if (i < 5 || i >= 13 || this.piles[i].size <= 1) {
               this.piles[i].suppressRender = true;
            }

            if (!this.piles[i].suppressRender && found == 0) {
               this.pileIdx = i;
               found = 1;
            }
         }
      } else {
         for(int i = 1; i < 5; ++i) {
            this.piles[i].suppressRender = true;
            if (this.pileIdx == i) {
               for(int pile = 5; pile < 13; ++pile) {
                  if (this.piles[pile].size > 0) {
                     this.selectPile(pile);
                  }
               }
            }
         }
      }

      this.tickCountdown();
   }

   protected final void updateOption(boolean enabled) {
   }
}
