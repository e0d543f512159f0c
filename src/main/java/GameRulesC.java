import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Rules over piles 0..8 dealt from a deck of two suit values: pile 0 is the stock, pile 1 is
 * counted into spare, and piles 2..8 are the playing piles.
 */
public class GameRulesC extends CardGame {
    // Parameters of layout types
    private static final int[] slotSizes = {3, 5, 9, 13, 16, 18, 22, 26};

    /**
     * Indexed like slotSizes; entries 4..7 repeat the limits of entries 0..3.
     */
    private static final int[] slotLimits = {10, 15, 15, 30, 10, 15, 15, 30};



    public GameRulesC() {
        super(
            4, Strings.getString(221), 222, 65541, 125, 50,
            2, 2, slotSizes, slotLimits,
            9, 0, 2,
            7, -1, 0x4924, 6553, 0, 0
        );
    }



    /** Game implementation: the layout creation. */
    public final void buildLayout(int x0, int y0) {
        setCellCard(0, 0, 0, 5, 13, 0, 0);
        setCellCard(1, 6, 0, 4, 13, 0, 0);
        for (int i = 0; i < 7; ++i) {
            // Pile i + 2 gets i + 1 and i as the last two arguments: pile 2 gets 1 and 0, and pile
            // 8 gets 7 and 6.
            setCellCard(i + 2, i, 1, 2, 13, (i + 1), i);
        }

        layoutPiles(new int[] {-1, 12}, x0, y0, true, true);
    }

    /** Game implementation: the shuffling and the dealing. */
    protected final void setupPiles() {
        IntList pile;
        setSelectedPile(2);
        int restriction = 2;
        pile = piles[0];
        pile.clear();
        for (int i = 1; i <= 13; i++) {
            for (int j = 0; j < 4; j++) {
                // Each value is (suit << 4) + rank with j % 2 as the suit, so only suits 0 and 1
                // occur, each twice per rank. Rank 5 pushes 5, 21, 5, 21, for 52 cards in all, the
                // count hasEnoughCards checks.
                pile.push(((j % restriction) << 4) + i);
            }
        }
        pile.shuffle();

        CardGame.endMode = 3;
    }



    /** Deals from the stock while it is not empty. */
    protected final void autoMove() {
        if (piles[0].size() > 0) {
            // An empty stock deals nothing.
            collectPile(0, false, 2, 7);
        }
    }

    /** Game implementation: a move at a tap. */
    protected final void onClick(int x, int y) {
        if (moveSelection(x, y, 1)) {
            updateSelectionLimits(3, true, 2, 7);
        }
    }



    /** Game implementation: drops held cards, deals or moves the selected ones. */
    protected final void onSelectPile() {
        if (hand.size() > 0) {
            dropHand();
            if (this.autoFill && heldPile != selectedPile) {
                endLevel(this.assistMode);
            }
        } else if (selectedPile == 0) {
            autoMove();
        } else if (selectedPile >= 2) {
            if (this.needsReset) {
                IntList pile = piles[selectedPile];
                // Unlike GameRulesB, the limit always drops by one before the move.
                pile.setLimit(pile.getLimit() - 1);
                moveAndPop(selectedPile, selectedPile, selectedDepth);
                endLevel(this.assistMode);
            } else {
                liftHeld();
            }
        }
    }

    /** Game implementation: held cards go to a pile with the same suit bits, else to a non-empty pile, else to any enabled pile. */
    protected final void onSelectAlt() {
        // 0 means no target: every pass starts at 1, so the stock is never a target, nor is the
        // held pile or a disabled one.
        int targetCol = 0;
        if (hand.size() > 0) {
            for (int i = 1; i < pileTotal; ++i) {
                if (!piles[i].disabled && i != heldPile) {
                    if (piles[i].size() > 0) {
                        // Bits 4..5 hold the suit set by (suit << 4) in setupPiles, so the first
                        // pass looks for a pile whose top card has the suit of the top held card.
                        if ((piles[i].peek() & 0x30) == (hand.peek() & 0x30)) {
                            targetCol = i;
                            break;
                        }
                    }
                }
            }
            // Second pass: any non-empty pile. The third pass below takes any enabled pile, even
            // an empty one.
            if (targetCol == 0) {
                for (int i = 1; i < pileTotal; ++i) {
                    if (!piles[i].disabled && i != heldPile) {
                        if (piles[i].size() > 0) {
                            targetCol = i;
                            break;
                        }
                    }
                }
            }
            if (targetCol == 0) {
                for (int i = 1; i < pileTotal; ++i) {
                    if (!piles[i].disabled && i != heldPile) {
                        targetCol = i;
                        break;
                    }
                }
            }

            if (targetCol > 0) {
                int cardCount = hand.size();
                // The held cards go back to their source pile first so that moveRun can move
                // the same count from there to the target.
                hand.transferTail(piles[heldPile], cardCount);
                moveRun(heldPile, targetCol, cardCount, false);
                // Every pile, the stock included, is enabled again after the move.
                for (int i = 0; i < pileTotal; ++i) {
                    piles[i].disabled = false;
                }
                if (this.autoFill) {
                    endLevel(this.assistMode);
                }
            } else {
                // With no enabled pile besides the held one, fall back to onSelectPile.
                onSelectPile();
            }
        } else {
            onSelectPile();
        }
    }

    /** Game implementation: a move at a key press (no keys are handled). */
    protected final void onEmptyPile(int key) {}



    /** Reveals the top card of a pile in the range 2..8. */
    protected final void onFlag(int driveCol, boolean isOpen) {
        if (driveCol < 2 || driveCol >= 9) {
            return;
        }
        showRunMessage(driveCol, isOpen, 1);
    }

    /** The deck reset. */
    protected final void refreshSelection() {
        updateSelectionLimits(3, false, 2, 7);
        computeDropAllowances(1, 2, false, 2, 7, 0, 0);
        if (this.autoFill) {
            for (int i = 2; i < 9; ++i) {
                piles[i].disabled = false;
            }
            piles[0].disabled = true;
        }
        // Pile 1 stays disabled until 13 or more cards are held: 12 keeps it off, and 13 enables
        // it.
        piles[1].disabled = (hand.size() < 13);
    }



    protected boolean tryFinish(boolean isAdditionalStock) {
        return canFinish();
    }

    /** Is it possible to continue the dealing? */
    protected boolean canFinish() {
        return completeSequence(2, 7, 1);
    }

    /** Complete the dealing. */
    protected final int checkEnd(boolean mightCompleteDealing) {
        while (canFinish()) {
            if (!mightCompleteDealing) {
                break;
            }
            settleAll();
        }
        if (hasEnoughCards(52,1,1)) {
            return 5;
        } else {
            return 0;
        }
    }

    /** Stores the size of pile 1 in {@link #spare} and checks for a win. */
    @Override
    public boolean handleAction(int bitVal) {
        // Only pile 1 is counted into spare, unlike the four piles of GameRulesA.
        spare = piles[1].size();
        return hasEnoughCards(52,1,1);
    }



    /** There is nothing to keep. */
    @Override
    public void saveState(DataOutputStream outputStream) {
    }

    /** There is nothing to restore. */
    @Override
    public void loadState(DataInputStream inputStream) {
    }



    /** Recomputes the depth limits of the selected pile with a hint on, otherwise defers to the parent. */
    protected void updateSelectionLimits(int slot, boolean promptOnMove, int firstCol, int upCol) {
        if (GameEngine.levelWon) {
            if (this.needsReset) {
                // With a hint on and needsReset set, depths range over 0..limit-1: limit 4 allows
                // 0..3.
                int limit = piles[selectedPile].getLimit() - 1;
                minDepth = 0;
                selectedDepth = 0;
                maxDepthLimit = limit;
            } else if (this.autoFill) {
                int size = piles[selectedPile].size();
                if (size > 0) {
                    --size;
                }
                minDepth = size;
                selectedDepth = size;
                maxDepthLimit = size;
            }
        } else {
            super.updateSelectionLimits(slot, promptOnMove, firstCol, upCol);
        }
    }

    protected void onStart() {
        refreshSelection();
    }

    protected void onFinish() {

        if (needsReset) {
            for (int i = 0; i < 9; i++) {
                // Piles 0, 1 and any whose limit is 0 are disabled, and piles already disabled
                // stay so.
                if (i < 2 || i >= 9 || piles[i].getLimit() == 0) {
                    piles[i].disabled = true;
                }
            }
        } else {
            // The stock and pile 1 are disabled; if either was selected, a tap at (0, 1) runs
            // before the piles are refreshed.
            piles[0].disabled = true;
            piles[1].disabled = true;
            if (selectedPile == 0 || selectedPile == 1) {
                onClick(0, 1);
                updateDrag();
            }
        }

        updateSelectionLimits(3, false, 2, 7);
    }

    protected void onFrame(boolean isOnPause) {
        return;
    }
}
