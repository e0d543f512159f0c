/*
 * A solitaire variant on CardGame with a stock in pile 0, a play pile in pile 1 and seven tableau
 * piles in piles 2 to 8. A card moves from a tableau pile onto pile 1 when its rank is one above
 * or below pile 1's top card, and the stock deals one card onto pile 1 at a time. onSelectPile
 * sends each move to the right branch, and resetSelectionLimits and onFinish keep the selectable
 * piles and depths in step with the level state. handleAction scores the cards played since the
 * last deal against GameEngine.targetScore. checkEnd reports the level over once the tableau is
 * empty.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CardGame2 extends CardGame {

   /**
    * Five-entry tables, paired by index, passed to the base constructor.
    */
   private static final int[] THRESHOLD_VALUES = new int[]{5, 10, 15, 20, 30};
   private static final int[] BONUS_VALUES = new int[]{10, 15, 15, 20, 30};

   public final void buildLayout(int number, int difficulty) {
      setCellCard(0, 0, (byte)0, 5, 13, 0, 0);
      setCellCard(1, 1, (byte)0, 4, 0, 1, 0);

      int i;
      for(i = 0; i < 7; ++i) {
         // Piles 2 to 8 are the seven tableau piles that the rest of the class scans, with the
         // second argument stepping 0 to 6 alongside them.
         setCellCard(i + 2, i, (byte)1, 2, 13, 5, 0);
      }

      i = 6;
      int[] bottom = new int[]{-1, i};
      layoutPiles(bottom, number, difficulty, true, true);
   }

   protected final void setupPiles() {
      // Pile 0 receives the deck. lockStart and lockCount mark piles 2 to 8 as the range that
      // checkEnd scans.
      setSelectedPile(5);
      buildDeck(piles[0], 1);
      lockStart = 2;
      lockCount = 7;
      endMode = 3;
      spareCount = 1;
   }

   protected final void onClick(int tapped, int pos) {
      // Depth limits are recomputed only when moveSelection reports that the selection moved.
      if (moveSelection(tapped, pos, (byte)1)) {
         resetSelectionLimits();
      }

   }

   protected final void onSelectPile() {
      // A held hand is always dropped first. Otherwise pile 0 deals, any tableau pile tries a
      // play, and selecting pile 1 does nothing.
      if (hand.size() > 0) {
         dropHand();
      } else {
         if (selectedPile == 0) {
            dealNext();
         } else if (selectedPile >= 2) {
            // Normally only the top card may be played. autoFill moves it regardless of rank, then
            // resets spareCount and ends the level.
            if (isStackable(selectedPile) || autoFill) {
               moveRun(selectedPile, 1, 1, true);
               if (autoFill) {
                  spareCount = piles[1].size() + 1;
                  endLevel(assistMode);
               }
            } else if (finished && isStackableCard(selectedPile, selectedDepth)) {
               moveAndPop(selectedPile, 1, selectedDepth);
               spareCount = piles[1].size() + 1;
               endLevel(assistMode);
            }
         }

      }
   }

   protected final void onEmptyPile(int keycode) {
      // Key code 51 acts as a select only while a tableau pile is selected.
      if (keycode == 51 && selectedPile >= 2) {
         onSelectPile();
      }

   }

   /**
    * spareCount becomes pile 1's size after the deal, so handleAction counts cards played onto pile
    * 1 since then. With 5 cards, a deal and 3 plays, spare is 3.
    */
   protected final void dealNext() {
      if (piles[0].size() > 0) {
         spareCount = piles[1].size() + 1;
         moveRun(0, 1, 1, true);
      }

   }

   protected final void onFlag(int phase, boolean isTime) {
      // Applies only in phase 1 and once state is past 1. The 35 is the seven tableau piles of
      // five cards each.
      if (phase == 1 && state > 1) {
         int numDown = 0;

         // Cards left on the seven tableau piles. With 20 left, claimBonus gets 15.
         for(int i = 2; i < 9; ++i) {
            numDown += piles[i].size();
         }

         int g = claimBonus(35 - numDown, 0);
         // A negative index means no threshold was reached, so no prompt is shown.
         if (g >= 0) {
            final int number = groupThresholds[g];
            showPrompt(Strings.formatString(messageTexts[1], new String[]{Integer.toString(number)}), groupCounts[g]);
         }
      }

   }

   protected final void refreshSelection() {
      resetSelectionLimits();
   }

   // A card fits when its rank is one above or below the top card of pile 1
   private boolean isStackable(int p) {
      if (piles[p].size() == 0) {
         return false;
      } else {
         int card = piles[p].peek() & 15;
         int ref = piles[1].peek() & 15;
         return card == ref - 1 || card == ref + 1;
      }
   }

   /**
    * Same rule as isStackable, but for the card at depth d. The low four bits hold the rank, and
    * there is no wrap-around: if pile 1 shows rank 5, only 4 or 6 fit.
    */
   private boolean isStackableCard(int p, int d) {
      if (piles[p].size() == 0) {
         return false;
      } else {
         int card = piles[p].getAt(d) & 15;
         int ref = piles[1].peek() & 15;
         return card == ref - 1 || card == ref + 1;
      }
   }

   protected final int checkEnd(boolean doAction) {
      // Every path taken once a tableau pile holds a card returns 0, so the game continues while
      // any of piles 2 to 8 is non-empty.
      for(int longPileSize = 0; longPileSize < 7; ++longPileSize) {
         if (piles[2 + longPileSize].size() > 0) {
            if ((GameEngine.lastAction & 2) == 0) {
               return 0;
            }

            if ((GameEngine.lastAction & 1) == 0) {
               for(int pile = lockStart; pile < lockStart + lockCount; ++pile) {
                  int size = piles[pile].size();
                  if (size > 1) {
                     for(int d = 0; d < size; ++d) {
                        if (isStackableCard(pile, d)) {
                           return 0;
                        }
                     }
                  }
               }
            }

            return 0;
         }
      }

      // With the tableau cleared, the rest of the stock is moved onto pile 1 before returning 5.
      if (piles[0].size() > 0) {
         moveRun(0, 1, piles[0].size(), true);
      }

      return 5;
   }

   public boolean handleAction(int multiplier) {
      // Stores the count in spare and succeeds once it reaches GameEngine.targetScore.
      spare = piles[1].size() - spareCount;
      return spare >= GameEngine.targetScore;
   }

   /**
    * No state is written or read by this variant.
    */
   public void saveState(DataOutputStream d) {
   }

   public void loadState(DataInputStream d) {
   }

   protected void resetSelectionLimits() {
      int groupStart;
      // In normal play, depth is pinned to the top card, at index size−1 (0 for an empty pile).
      // After a win with finished set, depth spans 0 to size−2: for 5 cards that is 0 to 3,
      // starting at 3. autoFill, checked second, overrides this with the top card. After a win
      // with neither flag set, the limits are left unchanged.
      if (GameEngine.levelWon) {
         if (finished) {
            groupStart = piles[selectedPile].size();
            if (groupStart > 0) {
               --groupStart;
            }

            if (groupStart > 0) {
               --groupStart;
            }

            minDepth = 0;
            maxDepthLimit = groupStart;
            selectedDepth = groupStart;
         }

         if (autoFill) {
            groupStart = piles[selectedPile].size();
            if (groupStart > 0) {
               --groupStart;
            }

            minDepth = groupStart;
            maxDepthLimit = groupStart;
            selectedDepth = groupStart;
         }
      } else {
         groupStart = piles[selectedPile].size();
         if (groupStart > 0) {
            --groupStart;
         }

         minDepth = groupStart;
         maxDepthLimit = groupStart;
         selectedDepth = groupStart;
      }

   }

   protected void updateSelectionLimits(int code, boolean state, int first, int second) {
      resetSelectionLimits();
   }

   protected void onStart() {
      // Re-enables all nine piles, which onFinish may have disabled.
      for(int i = 0; i < 9; ++i) {
         piles[i].disabled = false;
      }

      refreshSelection();
   }

   protected void onFinish() {
      boolean found;
      int i;
      // Piles 0 and 1 are always disabled. In finished mode, tableau piles need at least two
      // cards, matching the below-top selection. Otherwise they need one. The first enabled pile
      // becomes selected, and if none is enabled, selectedPile is left as it was.
      if (finished) {
         found = false;

         for(i = 0; i < 9; ++i) {
            if (i < 2 || i >= 9 || piles[i].size() <= 1) {
               piles[i].disabled = true;
            }

            if (!piles[i].disabled && !found) {
               found = true;
               selectedPile = i;
            }
         }
      } else {
         found = false;

         for(i = 0; i < 9; ++i) {
            if (i < 2 || i >= 9 || piles[i].size() < 1) {
               piles[i].disabled = true;
            }

            if (!piles[i].disabled && !found) {
               found = true;
               selectedPile = i;
            }
         }
      }

      // Runs after the selection changes, so the limits match the new pile.
      resetSelectionLimits();
   }

   protected void onFrame(boolean b) {
   }

   public CardGame2() {
      super(8, Strings.getString(247), 248, 65545, 700, 200, 1, 1, THRESHOLD_VALUES, BONUS_VALUES, 9, 0, 2, 7, -1, 9362, 58982, 1, 1);
   }

}
