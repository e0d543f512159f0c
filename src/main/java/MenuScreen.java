/*
 * Plays a card game with an 84-card stock, a waste pile, piles 2 to 8 and the grid. setupPiles
 * builds the stock and buildLayout places every pile. The select handlers lift, drop or deal
 * cards, and refreshSelection sets each pile's disabled flag from the held card or the pending
 * slot. An empty grid slot is filled from the row below by marking it pending, or from the waste
 * or stock when it lies in the bottom row. Play ends when hasEnoughCards(84, 2, 7) holds, or, in
 * handleAction, when a set time limit runs out.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Piles 9 to 36 form a 4-by-7 grid where slot = 9 + row*7 + column. Pile 0 is the stock, 1 the
 * waste, and 2 to 8 are the piles isSameSuitStep is checked against.
 */
public class MenuScreen extends CardGame {
   private static final int[] LEVEL_STEPS = new int[]{2, 4, 8, 12};
   private static final int[] LEVEL_COSTS = new int[]{10, 15, 15, 20};
   /**
    * A grid slot waiting for a card from the row below, or -1 when none is pending.
    */
   private int pendingIndex;
   private boolean autoFill2;
   private boolean pendingHint;

   public MenuScreen() {
      super(10, Strings.getString(261), 262, 65547, 125, 50, 2, 7, LEVEL_STEPS, LEVEL_COSTS, 37, 0, 5, 8, -1, 0, 0, 0, 0);
   }

   public final void buildLayout(int width, int height) {
      this.autoFill2 = false;
      this.setCellCard(0, 0, 2, 5, this.autoFill2?14:13, 0, 0);
      this.markCells(0, 2, 0, 2);
      this.setCellCard(1, 0, 4, 4, 13, 0, 0);
      this.markCells(0, 4, 0, 1);

      int index;
      for(index = 0; index < 7; ++index) {
         this.setCellCard(index + 2, 1 + index, 0, 4, 13, 1, 0);
      }

      for(index = 0; index < 28; ++index) {
         // Grid pile 9 + index goes to column 1 + index % 7 and row 1 + index / 7, so index 10,
         // which is pile 19, lands at column 4, row 2.
         this.setCellCard(index + 9, 1 + index % 7, 1 + index / 7, 4, 13, 1, 0);
      }

      this.layoutPiles(new int[]{0, 0, 0, 0, 0}, width, height, true, true);
      if(GameEngine.sessionMode == 1) {
         // The clock needs its icon plus an 00:00 label. The icon is dropped when it does not fit
         // past eight row steps, and any width beyond 55 shifts originX right before the cards are
         // repositioned.
         int clockWidth = GameView.clockIcon.getWidth() + GameView.textWidth("00:00", 1);
         boolean fits = originX + rowStep * 8 + clockWidth < GameView.screenWidth;
         if(!fits) {
            clockWidth -= GameView.clockIcon.getWidth();
         }

         if(GameEngine.timeLimit > -1) {
            clockWidth = clockWidth - 55;
         } else {
            clockWidth = clockWidth - 55;
         }

         if(clockWidth > 0) {
            originX += clockWidth - 0;
            this.positionCards();
         }
      }

   }

   protected final void setupPiles() {
      this.pendingIndex = -1;
      this.setSelectedPile(19);
      IntList stock = piles[0];
      stock.clear();

      // a card holds its suit in bits 4-5 and its rank in the low bits
      int suit;
      int rank;
      // Seven passes with suit & 3 make suits 0 to 2 appear twice and suit 3 once, giving 77 cards
      // of ranks 1 to 11.
      for(suit = 0; suit < 7; ++suit) {
         for(rank = 1; rank <= 11; ++rank) {
            stock.push((suit & 3) << 4 | rank);
         }
      }

      stock.shuffle();

      // The seven rank-12 cards are pushed after the shuffle, so they sit at the end of the stock,
      // where peek and pop read; that makes 84 cards in all.
      for(suit = 0; suit < 7; ++suit) {
         stock.push((suit & 3) << 4 | 12);
      }

      endMode = 0;
   }

   protected final void onClick(int first, int second) {
      if(this.moveSelection(first, second, 1)) {
         this.resetSelectionLimits();
      }

   }

   protected final void onSelectPile() {
      if(hand.size() > 0) {
         this.dropHand();
         // After a drop, an empty waste gets one stock card unless the drop was onto heldPile.
         if(piles[1].size() == 0 && piles[0].size() > 0 && selectedPile != heldPile) {
            this.moveRun(0, 1, 1, true);
         }

         this.pendingIndex = -1;
         if(GameEngine.levelWon) {
            this.pendingHint = false;
         }
      } else if(selectedPile == 0) {
         this.autoPlace();
      } else if(selectedPile == 1) {
         this.liftHeld();
      } else if(selectedPile >= 9) {
         // With a slot pending, selecting a non-empty grid pile sends a card from it to that slot
         // instead of lifting one.
         if(this.pendingIndex < 0) {
            this.liftHeld();
         } else if(piles[selectedPile].size() > 0) {
            this.moveRun(selectedPile, this.pendingIndex, 1, true);
         }
      }

   }

   protected final void onSelectAlt() {
      if(!this.isBusy()) {
         this.onSelectPile();
      }
   }

   protected void onEmptyPile(int action) {
      if(action == 51) {
         if(selectedPile == 1 || selectedPile >= 9 && selectedPile < 16) {
            this.tryPlaceCard(selectedPile, -1, 2, 7, false);
         }

      }
   }

   protected final void autoPlace() {
      // Does nothing while a grid slot is pending.
      if(this.pendingIndex < 0) {
         if(piles[0].size() > 0) {
            this.moveRun(0, 1, 1, true);
         } else if(this.autoFill2) {
            IntList waste = piles[1];
            if(waste.size() > 0) {
               pushColorCode(150, 25);
               pushSteps(1, 0, waste.size());
               pushedNewEntries();
            }
         }
      }

   }

   protected final void onFlag(int pile, boolean flag) {
      if(pile >= 2 && pile < 9) {
         this.revealCards(pile, true, false, flag);
      }

   }

   protected final void refreshSelection() {
      this.resetSelectionLimits();
      if(hand.size() > 0) {
         int heldCard = hand.getAt(0);
         boolean fromWaste = heldPile == 1;
         // For a card held from pile 26, heldRow is 2, so only non-empty row 1 piles whose top
         // passes isRankStep are enabled. The waste gives heldRow -1, so its cards may go only to
         // row 3.
         int heldRow = (heldPile - 9) / 7;

         for(int pile = 0; pile < piles.length; ++pile) {
            boolean enabled = false;
            IntList list = piles[pile];
            // peek gives Integer.MIN_VALUE for an empty pile, and that value reaches
            // isSameSuitStep for empty piles 2 to 8.
            int top = list.peek();
            int row = (pile - 9) / 7;
            if(heldPile == pile) {
               enabled = true;
            } else if(pile >= 9) {
               if(heldRow == row + 1 || fromWaste && row == 3) {
                  enabled = list.size() > 0 && isRankStep(heldCard, top) || GameEngine.levelWon && this.pendingHint;
               }
            } else if(pile >= 2) {
               // Piles 2 to 8 accept only cards from the waste or the top row, and only when
               // isSameSuitStep allows it.
               enabled = !fromWaste && heldRow != 0 || !isSameSuitStep(top, heldCard)?false:true;
            }

            piles[pile].disabled = !enabled;
         }
      } else {
         if(!this.isBusy()) {
            this.fillEmptySlot();
         }

         for(int pile = 0; pile < piles.length; ++pile) {
            // While a slot is pending, only piles in the row below it stay enabled: pending slot
            // 12 leaves piles 16 to 22.
            piles[pile].disabled = this.pendingIndex >= 0 && (pile - 9) / 7 != (this.pendingIndex - 9) / 7 + 1;
         }
      }

   }

   // finds the first empty tableau slot and either marks it for filling from the row below or deals into it
   private void fillEmptySlot() {
      int found = 0;
      int slot = 0;

      int row;
      for(row = 0; row < 4; ++row) {
         for(int column = 0; column < 7; ++column) {
            slot = row * 7 + column + 9;
            if(piles[slot].size() == 0) {
               found = 1;
               break;
            }
         }

         if(found != 0) {
            break;
         }
      }

      this.pendingIndex = -1;
      if(found != 0) {
         // Above the bottom row, the slot waits for a card from the next row and the selection
         // moves to that row's column 3. If that row is empty too, nothing is marked.
         if(row != 3) {
            for(int column = 0; column < 7; ++column) {
               if(piles[(row + 1) * 7 + column + 9].size() > 0) {
                  this.pendingIndex = slot;
                  this.setSelectedPile((row + 1) * 7 + 9 + 3);
                  break;
               }
            }
         } else if(piles[1].size() > 0) {
            // A bottom-row gap is dealt from the waste first, then from the stock.
            this.moveRun(1, slot, 1, true);
         } else if(piles[0].size() > 0) {
            this.moveRun(0, slot, 1, true);
         }

      }
   }

   protected boolean tryFinish(boolean flag) {
      if(piles[1].size() == 0 && piles[0].size() > 0) {
         this.autoPlace();
         return true;
      } else {
         return false;
      }
   }

   protected final int checkEnd(boolean replay) {
      // commandIndex is restored to this value after a failed end check, before settling once
      // more.
      int savedIndex = commandIndex;

      while(this.canFinish() && replay) {
         this.settleAll();
      }

      if(this.hasEnoughCards(84, 2, 7)) {
         return 5;
      } else {
         commandIndex = savedIndex;
         this.settleAll();
         return 0;
      }
   }

   public boolean handleAction(int mode) {
      if(mode == 5) {
         spare = 0;

         for(int pile = 2; pile < 9; ++pile) {
            spare += piles[pile].size();
         }

         // spare counts the cards on piles 2 to 8 beyond seven: 20 such cards give 13, which is
         // compared with GameEngine.targetScore.
         spare -= 7;
         return spare >= GameEngine.targetScore;
      } else {
         return this.hasEnoughCards(84, 2, 7) || GameEngine.timeLimit > -1 && elapsedTime > GameEngine.timeLimit;
      }
   }

   public void saveState(DataOutputStream stream) {
   }

   public void loadState(DataInputStream stream) {
   }

   protected void onFrame(boolean flag) {
   }

   protected void onFinish() {
   }

   protected void onStart() {
   }
}
