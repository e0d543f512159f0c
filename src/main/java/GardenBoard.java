/*
 * Runs a nine-pile board on CardGame2, with a shuffled 52-card stock in pile 0, pile 1 beside it,
 * and seven columns, piles 2 to 8, on the row below. Selecting the stock deals to the columns;
 * other input picks up, drops, or auto-places the held stack. onGridCursorMoved, prepareSelection
 * and the setupScrollbar override decide which piles are hidden from rendering and which card
 * indices the cursor may reach, deferring to the base scrollbar logic when Game.pendingRetry is
 * off. Score is the size of pile 1, and completion is tested with isComplete(52, 1, 1).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GardenBoard extends CardGame2 {
   private static final int[] thresholds = {3, 5, 9, 13, 16, 18, 22, 26};
   private static final int[] bonuses = {10, 15, 15, 30, 10, 15, 15, 30};

   public GardenBoard() {
      super(4, DataStore.getString(218), 65541, 125, 50, 2, thresholds, bonuses, 9, 2, 7);
   }

   public final void layout(int x, int y) {
      this.layoutPile(0, 0, 0, 5, 13, 0, 0);
      this.layoutPile(1, 6, 0, 4, 13, 0, 0);

      for(int i = 0; i < 7; ++i) {
         // Column i sits at grid column i on row 1 and receives i + 1 and i as its last two
         // arguments; for example, pile 5 gets 4 and 3.
         this.layoutPile(i + 2, i, 1, 2, 13, i + 1, i);
      }

      this.finishLayout(new int[]{-1, 12}, x, y, true, true);
   }

   protected final void setupDeck() {
      this.selectPile(2);
      Pile deck;
      (deck = this.piles[0]).clear();

      // Builds 52 cards, four per rank, alternating between rank and rank + 16: rank 5 yields 5,
      // 21, 5, 21, so every value appears twice.
      for(int rank = 1; rank <= 13; ++rank) {
         for(int i = 0; i < 4; ++i) {
            deck.push((i % 2 << 4) + rank);
         }
      }

      // Shuffles only after all 52 pushes; the clear above empties pile 0 first, so repeated setup
      // does not stack decks.
      deck.shuffle();
      this.invalidateFocusCache = 3;
   }

   protected final void drawFromStock() {
      // Does nothing on an empty stock; otherwise deals from pile 0 to the seven columns starting
      // at pile 2.
      if (this.piles[0].size > 0) {
         this.dealToColumns(false, 0, 2, 7);
      }

   }

   protected final void inputTick(int dx, int dy) {
      // The scrollbar range is recomputed only when the cursor actually moved.
      if (this.moveCursor(dx, dy, 1)) {
         this.setupScrollbar(3, true, 2, 7);
      }

   }

   protected final void action() {
      if (activePile.size > 0) {
         this.dropHeld();
         if (this.stallCounter && this.sourcePileIdx != this.pileIdx) {
            this.focus(this.returnTarget);
         }
      } else {
         // With nothing held, selecting the stock draws, and selecting a column picks up when
         // canPick holds or activates otherwise; pile 1 ignores the action.
         if (this.pileIdx == 0) {
            this.drawFromStock();
            return;
         }

         if (this.pileIdx >= 2) {
            if (this.canPick) {
               Pile pile = this.piles[this.pileIdx];
               // One hidden card is released before the pick-up, and focus then returns to
               // returnTarget.
               pile.setHiddenCount(pile.hiddenCount - 1);
               this.pickUp(this.pileIdx, this.pileIdx, this.cardIdx);
               this.focus(this.returnTarget);
               return;
            }

            this.activate();
         }
      }
   }

   protected final void doubleTap() {
      // With cards held, scans piles from 1 upward, skipping hidden piles and the source, in three
      // passes of falling preference: a matching top card, then any non-empty pile, then any
      // visible pile. Pile 0 is never chosen, so a target of 0 means no candidate, and the method
      // falls through to action.
      if (activePile.size > 0) {
         int target = 0;

         // prefer a non-empty pile whose top card shares the held card's suit bits
         for(int i = 1; i < this.pileCount; ++i) {
            if (!this.piles[i].suppressRender && i != this.sourcePileIdx && this.piles[i].size > 0 && (this.piles[i].peekValue() & 0x30) == (activePile.peekValue() & 0x30)) {
               target = i;
               break;
            }
         }

         if (target == 0) {
            for(int i = 1; i < this.pileCount; ++i) {
               if (!this.piles[i].suppressRender && i != this.sourcePileIdx && this.piles[i].size > 0) {
                  target = i;
                  break;
               }
            }
         }

         if (target == 0) {
            for(int i = 1; i < this.pileCount; ++i) {
               if (!this.piles[i].suppressRender && i != this.sourcePileIdx) {
                  target = i;
                  break;
               }
            }
         }

         if (target > 0) {
            // count is read before transferTop, so animateMove carries the whole held stack from
            // the source pile to the target.
            int count = activePile.size;
            activePile.transferTop(this.piles[this.sourcePileIdx], count);
            this.animateMove(this.sourcePileIdx, target, count, false);

            // Every pile becomes renderable again once the move is made.
            for(int i = 0; i < this.pileCount; ++i) {
               this.piles[i].suppressRender = false;
            }

            if (this.stallCounter) {
               this.focus(this.returnTarget);
            }

            return;
         }
      }

      this.action();
   }

   protected final void control(int command) {
   }

   protected final void stillAnimating(int pile, boolean flag) {
      // Only columns 2 to 8 are redrawn; the stock and pile 1 are ignored.
      if (pile >= 2 && pile < 9) {
         this.redrawColumn(pile, 1);
      }
   }

   protected final void onGridCursorMoved() {
      this.setupScrollbar(3, false, 2, 7);
      this.setPileState(1, 2, 2, 7, 0, 0);
      if (this.stallCounter) {
         for(int i = 2; i < 9; ++i) {
            this.piles[i].suppressRender = false;
         }

         this.piles[0].suppressRender = true;
      }

      // Pile 1 stays hidden unless the held stack has at least 13 cards.
      this.piles[1].suppressRender = activePile.size < 13;
   }

   protected final boolean setGameResult(boolean flag) {
      // The flag is ignored; the result is whatever handleRowCollision, and so canAutoPlay,
      // reports.
      return this.handleRowCollision();
   }

   protected final boolean handleRowCollision() {
      return this.canAutoPlay(2, 7, 1);
   }

   protected final int advanceFrame(boolean repeat) {
      // With repeat true, discardTop follows each successful auto-play until none remains. Returns
      // 5 when isComplete(52, 1, 1) holds, else 0.
      while(this.handleRowCollision() && repeat) {
         this.discardTop();
      }

      return this.isComplete(52, 1, 1) ? 5 : 0;
   }

   public final boolean checkWin(int value) {
      // Ignores value; score is the card count of pile 1.
      this.score = this.piles[1].size;
      return this.isComplete(52, 1, 1);
   }

   public final void save(DataOutputStream stream) {
   }

   public final void load(DataInputStream stream) {
   }

   /**
    * Replaces the base behaviour only while Game.pendingRetry holds. With canPick, the range
    * covers the hidden cards, 0 to hiddenCount minus 1, so a count of 3 gives 0..2, and cardIdx
    * restarts at 0. With stallCounter, all three values pin to the top index. If neither flag is
    * set, the indices stay as they were.
    */
   protected final void setupScrollbar(int start, boolean vertical, int first, int count) {
      if (Game.pendingRetry) {
         if (this.canPick) {
            int last = this.piles[this.pileIdx].hiddenCount - 1;
            this.minCardIdx = 0;
            this.cardIdx = 0;
            this.maxCardIdx = last;
            return;
         }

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
         super.setupScrollbar(start, vertical, first, count);
      }

   }

   protected final void resetHighlights() {
      // Reuses onGridCursorMoved, which recomputes the range and pile visibility together.
      this.onGridCursorMoved();
   }

   protected final void prepareSelection() {
      // Under canPick, only columns still holding hidden cards stay visible. Otherwise the stock
      // and pile 1 are hidden, and a cursor resting on either is moved down one row and the board
      // is repainted before the range is recomputed.
      if (this.canPick) {
         for(int i = 0; i < 9; ++i) {
            if (i < 2 || i >= 9 || this.piles[i].hiddenCount == 0) {
               this.piles[i].suppressRender = true;
            }
         }
      } else {
         this.piles[0].suppressRender = true;
         this.piles[1].suppressRender = true;
         if (this.pileIdx == 0 || this.pileIdx == 1) {
            this.inputTick(0, 1);
            this.paintComponent();
         }
      }

      this.setupScrollbar(3, false, 2, 7);
   }

   protected final void updateOption(boolean enabled) {
   }
}
