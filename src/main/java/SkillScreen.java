/*
 * Runs a card game on 17 piles. Pile 0 receives the built deck; piles 1-4 accept an ace when empty
 * and then the next rank of the same suit; piles 5-12 are eight columns built with
 * canStackAlternate; piles from 13 take one card each when empty. There are three of these
 * single-card piles when GameSettings.deckCount is 24 and variant is 1, and four otherwise. Input
 * hooks inherited from CardGame2 move the cursor and cards, refreshView recomputes which piles are
 * locked for the current drag, and refreshAfterMove sets the cursor range within a column. Card
 * values hold the suit in bits 4-5 and the rank in bits 0-3.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SkillScreen extends CardGame2 {
   private static final int[] stepCounts = new int[]{1, 3, 7, 13};
   private static final int[] scoreValues = new int[]{10, 15, 15, 30};
   /**
    * Number of single-card piles in use from index 13, set by onPileChanged.
    */
   private int activeCount;

   public SkillScreen() {
      super(1, DataStore.loadString(198), 65538, 75, 25, 4, stepCounts, scoreValues, 17, 2, 8);
   }

   public final void onPileChanged(int x, int y) {
      this.activeCount = 4;
      if (GameSettings.deckCount == 24 && GameSettings.variant == 1) {
         --this.activeCount;
      }

      for(int i = 0; i < this.activeCount; ++i) {
         this.placeCardInGrid(i + 13, i, 0, 4, 13, 0, 0);
      }

      for(int i = 0; i < 4; ++i) {
         this.placeCardInGrid(i + 1, i + 4, 0, 4, 0, 0, 0);
      }

      for(int i = 0; i < 8; ++i) {
         this.placeCardInGrid(i + 5, i, 1, 2, 13, i <= 3 ? 7 : 6, 0);
      }

      this.layoutPiles(new int[]{-1, 12}, x, y, true, true);
   }

   protected final void onBoardChanged() {
      this.sourcePile = -1;
      this.setCursorPile(9);
      this.buildDeck(piles[0], 1);
      // lockFrom and lockCount together span piles 5 to 12, the eight columns.
      this.lockFrom = 5;
      this.lockCount = 8;
      this.hintState = 3;
   }

   protected final void onMoveKey(int dx, int dy) {
      if (this.moveCursor(dx, dy, 1)) {
         this.refreshAfterMove();
      }

   }

   /**
    * With cards in hand it tries to drop them, and calls finishGame if frozen and the cursor is
    * away from the source pile. Otherwise, when canFinish holds on a column, it moves the cursor
    * card and calls finishGame; in any other case it picks up the selection.
    */
   protected final void onTap() {
      if (this.dragPile.size > 0) {
         this.tryDropSelection();
         if (this.frozen && this.sourcePile != this.cursorPile) {
            this.finishGame(this.endState);
         }
      } else if (this.canFinish && this.cursorPile >= 5) {
         this.moveAndCheckEmpty(this.cursorPile, this.cursorPile, this.cursorIndex);
         this.finishGame(this.endState);
      } else {
         this.pickUpSelection();
      }

   }

   protected final void onDoubleTap() {
      if (!this.autoMoveToPile()) {
         this.onTap();
      }

   }

   /**
    * Key '3' tries the columns in order and stops at the first whose tryMoveCard call succeeds.
    */
   protected final void onNumberKey(int key) {
      if (key == '3') {
         for(int pile = 5; pile < 13; ++pile) {
            if (this.tryMoveCard(pile, -1, 1, 4, true)) {
               return;
            }
         }
      }

   }

   /**
    * In normal mode the cursor starts on the top card and walks down while each card stacks on the
    * one above, up to a run length limited by empty piles; minCursor marks the deepest card
    * reached. In reverse mode the range runs from 0 to two below the top when canFinish holds, or
    * is pinned to the top card when frozen.
    */
   private void refreshAfterMove() {
      if (GameSettings.reverseMode) {
         if (this.canFinish) {
            int last;
            if ((last = this.piles[this.cursorPile].size) > 0) {
               --last;
            }

            if (last > 0) {
               --last;
            }

            this.maxCursor = last;
            this.cursorIndex = 0;
            this.minCursor = 0;
         } else if (this.frozen) {
            int last;
            if ((last = this.piles[this.cursorPile].size) > 0) {
               --last;
            }

            this.minCursor = last;
            this.cursorIndex = this.minCursor;
            this.maxCursor = this.cursorIndex;
         }
      } else {
         this.cursorIndex = this.piles[this.cursorPile].size;
         if (this.cursorIndex > 0) {
            --this.cursorIndex;
         }

         this.maxCursor = this.cursorIndex;
         if (this.dragPile.size == 0 && this.cursorPile >= 5) {
            CardColumn column = this.piles[this.cursorPile];
            int freeCells = 0;
            int freeColumns = 0;

            for(int i = 0; i < this.activeCount; ++i) {
               if (this.piles[i + 13].size == 0) {
                  ++freeCells;
               }
            }

            for(int i = 0; i < 8; ++i) {
               if (this.piles[i + 5].size == 0) {
                  ++freeColumns;
               }
            }

            if (freeColumns > 0) {
               --freeColumns;
            }

            // longest run that can be moved with the free cells and empty columns available
            int maxRun = (freeCells + 1) * (1 << freeColumns);

            for(int run = column.size - this.cursorIndex; this.cursorIndex > 0 && run < maxRun && canStackAlternate(column.values[this.cursorIndex - 1], column.values[this.cursorIndex]); ++run) {
               --this.cursorIndex;
            }
         }

         this.minCursor = this.cursorIndex;
         // A pending upward move lands on the top card, and a downward one on the start of the
         // run.
         if (this.pendingDy < 0) {
            if ((this.cursorIndex = this.piles[this.cursorPile].size) > 0) {
               --this.cursorIndex;
            }
         } else if (this.pendingDy > 0) {
            this.cursorIndex = this.minCursor;
         }
      }

   }

   protected final void onCardMoved(int pile, boolean animate) {
      if (pile >= 1 && pile < 5) {
         this.announceCard(pile, true, true, animate);
      }

   }

   protected final void refreshView() {
      this.refreshAfterMove();
      if (this.dragPile.size == 0) {
         for(int i = 0; i < this.piles.length; ++i) {
            this.piles[i].locked = this.piles[i].size == 0;
         }
      } else {
         int top = this.dragPile.peekValue();
         // E.g. value 0x23 gives suit 2 and rank 3.
         int suit = (top & 48) >> 4;
         int rank = top & 15;

         for(int i = 13; i < 13 + this.activeCount; ++i) {
            this.piles[i].locked = this.dragPile.size != 1 || this.piles[i].size != 0;
         }

         for(int i = 1; i < 5; ++i) {
            int value = this.piles[i].peekValue();
            int pileSuit = (value & 48) >> 4;
            // A pile from 1 to 4 opens only for a single card that is an ace on an empty pile, or
            // that is one rank above a non-empty top of the same suit; e.g. 0x12 onto 0x11 is
            // allowed.
            this.piles[i].locked = this.dragPile.size != 1 || (rank != 1 || this.piles[i].size != 0) && (this.piles[i].size <= 0 || suit != pileSuit || rank != (value & 15) + 1);
         }

         for(int i = 5; i < 13; ++i) {
            // A column opens when it is the cursor pile, is empty, or its top card accepts the
            // dragged run's first card; when frozen, every column opens.
            this.piles[i].locked = i != this.cursorPile && this.piles[i].size != 0 && (this.piles[i].size <= 0 || !canStackAlternate(this.piles[i].peekValue(), this.dragPile.values[0]));
            if (this.frozen) {
               this.piles[i].locked = false;
            }
         }

      }
   }

   /**
    * Repeats automatic moves while they succeed if autoPlay is set, then returns 5 if
    * hasEnoughCards(52, 1, 4) holds, else 0.
    */
   protected final int runTurn(boolean autoPlay) {
      while(this.isGameWon() && autoPlay) {
         this.settleBoard();
      }

      if (this.hasEnoughCards(52, 1, 4)) {
         return 5;
      } else {
         return 0;
      }
   }

   /**
    * Tries group moves from the columns first and then from the single-card piles, returning true
    * if either call does; runTurn's loop ends once neither does.
    */
   protected final boolean isGameWon() {
      if (this.tryMoveGroup(5, 8, 1, 4)) {
         return true;
      } else {
         return this.tryMoveGroup(13, this.activeCount, 1, 4);
      }
   }

   /**
    * Ignores index: sums the sizes of piles 1-4 into unlockedTotal and returns true once that
    * reaches GameSettings.goal.
    */
   public final boolean isPileAllowed(int index) {
      this.unlockedTotal = 0;

      for(int i = 1; i < 5; ++i) {
         this.unlockedTotal += this.piles[i].size;
      }

      if (this.unlockedTotal >= GameSettings.goal) {
         return true;
      } else {
         return false;
      }
   }

   public final void save(DataOutputStream stream) {
   }

   public final void load(DataInputStream stream) {
   }

   /**
    * If the cursor pile is empty, the cursor moves down from piles 1-4 and 13-16 and right from
    * any other pile, then it is updated.
    */
   protected final void onGameReset() {
      this.refreshView();
      if (this.piles[this.cursorPile].size == 0) {
         if (this.cursorPile >= 1 && this.cursorPile < 5 || this.cursorPile >= 13 && this.cursorPile < 17) {
            this.onMoveKey(0, 1);
         } else {
            this.onMoveKey(1, 0);
         }

         this.updateCursor();
      }

   }

   /**
    * With canFinish set, locks every pile except columns holding at least two cards, and puts the
    * cursor on the first pile left unlocked; locks are only added here, never cleared.
    */
   protected final void onStateChanged() {
      if (this.canFinish) {
         int found = 0;

         for(int i = 0; i < 17; ++i) {
            if (i < 5 || i >= 13 || this.piles[i].size <= 1) {
               this.piles[i].locked = true;
            }

            if (!this.piles[i].locked && found == 0) {
               this.cursorPile = i;
               found = 1;
            }
         }
      }

      this.refreshAfterMove();
   }

   protected final void onTurnEnd(boolean finished) {
   }
}
