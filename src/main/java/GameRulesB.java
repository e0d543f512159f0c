import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Rules over piles 0..8: pile 0 is the stock, onSelectPile ignores a selection in pile 1, and piles
 * 2..8 are the seven playing piles locked at the deal.
 */
public class GameRulesB extends CardGame {
    // Parameters of layout types
    private static final int[] slotSizes = {3, 5, 9, 13};

    private static final int[] slotLimits = {10, 15, 15, 30};

    /**
     * Reset to 0 at every deal and passed to computeDropAllowances by refreshSelection.
     */
    private int cursor;



    public GameRulesB() {
        super(
            6, Strings.getString(234), 235, 65543, 800, 400,
            2, 4, slotSizes, slotLimits,
            9, 0, 2,
            7, -1, 56173, 0xE000, 0, 0
        );
    }



    /** Game implementation: the layout creation. */
    public final void buildLayout(int x0, int y0) {
        setCellCard(0, 0, 0, 5, 13, 0, 0);
        setCellCard(1, 6, 0, 4, 13, 0, 0);
        for (int i = 0; i < 7; ++i) {
            // Piles 2..8 for i = 0..6; only piles 2..5 (i <= 3) get 3 as the last argument, and
            // the rest get 0.
            setCellCard(i + 2, i, 1, 2, 13, 7, (i <= 3 ? 3 : 0));
        }

        layoutPiles(new int[] {-1, 12}, x0, y0, true, true);
    }

    /** Game implementation: the shuffling and the dealing. */
    protected final void setupPiles() {
        cursor = 0;
        setSelectedPile(2);
        buildDeck(piles[0], 1);

        // Piles 2..8, matching the layout loop.
        this.lockStart = 2;
        this.lockCount = 7;
        CardGame.endMode = 3;
    }



    /** Deals from the stock while it is not empty. */
    protected final void autoMove() {
        // An empty stock deals nothing.
        if (piles[0].size() > 0) {
            collectPile(0, true, 2, 7);
        }
    }

    /** Game implementation: a move at a tap. */
    protected final void onClick(int x, int y) {
        if (moveSelection(x, y, 1)) {
            // y != 0 becomes the prompt flag; onFinish taps at (0, 1) to get it set.
            updateSelectionLimits(0, (y != 0), 2, 7);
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
            if (this.finished) {
                IntList pile = piles[selectedPile];
                // lim is the limit minus one, floored at 0, and the limit drops only when
                // selectedDepth is within it. Limit 3 with depth 2 becomes 2; with depth 3 it
                // stays 3.
                int lim = pile.getLimit();
                if (lim > 0) {
                    --lim;
                }
                if (lim >= selectedDepth) {
                    pile.setLimit(pile.getLimit() - 1);
                }
                moveAndPop(selectedPile, selectedPile, selectedDepth);
                endLevel(this.assistMode);
            } else {
                liftHeld();
            }
        }
    }

    /** Game implementation: finishes the game if possible, otherwise plays the selection. */
    protected final void onSelectAlt() {
        if (isBusy()) {
            return;
        }
        onSelectPile();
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
        updateSelectionLimits(0, false, 2, 7);
        computeDropAllowances(3, cursor, false, 2, 7, 0, 0);
        // During a drag the playing piles are enabled and the stock is disabled.
        if (this.autoFill) {
            for (int i = 2; i < 9; ++i) {
                piles[i].disabled = false;
            }
            piles[0].disabled = true;
        }
    }



    protected boolean tryFinish(boolean isAdditionalStock) {
        return canFinish();
    }

    /** Is it possible to continue the dealing? */
    protected final boolean canFinish() {
        return completeSequence(2, 7,1);
    }

    /** Complete the dealing. */
    protected final int checkEnd(boolean mightCompleteDealing) {
        while (canFinish()) {
            if (!mightCompleteDealing) {
                break;
            }
            settleAll();
        }
        // Same test as handleAction: 5 when it holds, else 0.
        if (hasEnoughCards(52,1,1)) {
            return 5;
        } else {
            return 0;
        }
    }

    /** Is the game won? */
    public boolean handleAction(int bitVal) {
        return hasEnoughCards(52,1,1);
    }




    /** There is nothing to keep. */
    public void saveState(DataOutputStream outputStream) {
    }

    /** There is nothing to restore. */
    public void loadState(DataInputStream inputStream) {
    }



    /** Recomputes the depth limits of the selected pile with a hint on, otherwise defers to the parent. */
    protected void updateSelectionLimits(int slot, boolean promptOnMove, int firstCol, int upCol) {
        // With a hint on the parent is skipped, and with neither finished nor autoFill set nothing
        // changes.
        if (GameEngine.levelWon) {
            if (this.finished) {
                // Up to two cards come off the count, floored at 0, and selectedDepth is clamped
                // into 0..that: size 6 allows 0..4.
                int size = piles[selectedPile].size();
                if (size > 0) {
                    --size;
                }
                if (size > 0) {
                    --size;
                }
                minDepth = 0;
                maxDepthLimit = size;
                if (selectedDepth < minDepth) {
                    selectedDepth = minDepth;
                } else if (selectedDepth > size) {
                    selectedDepth = size;
                }
            } else if (this.autoFill) {
                int size = piles[selectedPile].size();
                if (size > 0) {
                    --size;
                }
                minDepth = size;
                maxDepthLimit = size;
                selectedDepth = size;
            }
        } else {
            super.updateSelectionLimits(slot, promptOnMove, firstCol, upCol);
        }
    }

    protected void onStart() {
        // Only the reset runs, so piles are re-enabled only when autoFill is set.
        refreshSelection();
    }

    protected void onFinish() {

        // Piles 0, 1 and any with one card or none are disabled, and the first pile still enabled
        // is reset.
        if (this.finished) {
            boolean isAssigned = false;
            for (int i = 0; i < 9; i++) {
                if (i < 2 || i >= 9 || piles[i].size() <= 1) {
                    piles[i].disabled = true;
                }
                if (!piles[i].disabled && !isAssigned) {
                    setSelectedPile(i);
                    isAssigned = true;
                }
            }
        } else {
            // The stock is disabled; if it was selected, a tap at (0, 1) runs before the piles are
            // refreshed.
            piles[0].disabled = true;
            if (selectedPile == 0) {
                onClick(0, 1);
                updateDrag();
            }
        }

        updateSelectionLimits(0, false, 2, 7);
    }

    protected void onFrame(boolean isOnPause) {
        return;
    }
}
