import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Rules over piles 0..8: pile 0 is the stock, autoPlay ignores a selection in pile 1, and piles
 * 2..8 are the seven playing piles locked at the deal.
 */
public class GameRulesB extends CardGame {
    // Parameters of layout types
    private static final int[] slotSizes = {3, 5, 9, 13};

    private static final int[] slotLimits = {10, 15, 15, 30};

    /**
     * Reset to 0 at every deal and passed to fillSlots by resetDeck.
     */
    private int cursor;



    public GameRulesB() {
        super(
            6, Texts.get(234), 235, 65543, 800, 400,
            2, 4, slotSizes, slotLimits,
            9, 0, 2,
            7, -1, 56173, 0xE000, 0, 0
        );
    }



    /** Game implementation: the layout creation. */
    public final void buildLayout(int x0, int y0) {
        addPile(0, 0, 0, 5, 13, 0, 0);
        addPile(1, 6, 0, 4, 13, 0, 0);
        for (int i = 0; i < 7; ++i) {
            // Piles 2..8 for i = 0..6; only piles 2..5 (i <= 3) get 3 as the last argument, and
            // the rest get 0.
            addPile(i + 2, i, 1, 2, 13, 7, (i <= 3 ? 3 : 0));
        }

        finishLayout(new int[] {-1, 12}, x0, y0, true, true);
    }

    /** Game implementation: the shuffling and the dealing. */
    protected final void initDeal() {
        cursor = 0;
        resetPile(2);
        fillPile(piles[0], 1);

        // Piles 2..8, matching the layout loop.
        this.lockStart = 2;
        this.lockCount = 7;
        CardGame.endMode = 3;
    }



    /** Deals from the stock while it is not empty. */
    protected final void autoMove() {
        // An empty stock deals nothing.
        if (piles[0].size() > 0) {
            dealFromStock(true, 0, 2, 7);
        }
    }

    /** Game implementation: a move at a tap. */
    protected final void onTap(int x, int y) {
        if (tapCard(x, y, 1)) {
            // y != 0 becomes the prompt flag; sweep taps at (0, 1) to get it set.
            moveSlot(0, (y != 0), 2, 7);
        }
    }



    /** Game implementation: drops held cards, deals or moves the selected ones. */
    protected final void autoPlay() {
        if (waste.size() > 0) {
            dropHeld();
            if (this.inDrag && heldPile != selectedPile) {
                advance(this.phase);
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
                moveCards(selectedPile, selectedPile, selectedDepth);
                advance(this.phase);
            } else {
                cancelMove();
            }
        }
    }

    /** Game implementation: finishes the game if possible, otherwise plays the selection. */
    protected final void tryFoundation() {
        if (tryFinish()) {
            return;
        }
        autoPlay();
    }



    /** Game implementation: a move at a key press (no keys are handled). */
    protected final void onKey(int key) {}



    /** Reveals the top card of a pile in the range 2..8. */
    protected final void revealSlot(int driveCol, boolean isOpen) {
        if (driveCol < 2 || driveCol >= 9) {
            return;
        }
        revealPileAt(driveCol, isOpen, 1);
    }

    /** The deck reset. */
    protected final void resetDeck() {
        moveSlot(0, false, 2, 7);
        fillSlots(3, cursor, false, 2, 7, 0, 0);
        // During a drag the playing piles are enabled and the stock is disabled.
        if (this.inDrag) {
            for (int i = 2; i < 9; ++i) {
                piles[i].disabled = false;
            }
            piles[0].disabled = true;
        }
    }



    protected boolean canDealOnce(boolean isAdditionalStock) {
        return canDeal();
    }

    /** Is it possible to continue the dealing? */
    protected final boolean canDeal() {
        return canFillPiles(2, 7,1);
    }

    /** Complete the dealing. */
    protected final int dealAll(boolean mightCompleteDealing) {
        while (canDeal()) {
            if (!mightCompleteDealing) {
                break;
            }
            dealOne();
        }
        // Same test as checkWin: 5 when it holds, else 0.
        if (collectCards(52,1,1)) {
            return 5;
        } else {
            return 0;
        }
    }

    /** Is the game won? */
    public boolean checkWin(int bitVal) {
        return collectCards(52,1,1);
    }




    /** There is nothing to keep. */
    public void save(DataOutputStream outputStream) {
    }

    /** There is nothing to restore. */
    public void load(DataInputStream inputStream) {
    }



    /** Recomputes the depth limits of the selected pile in debug mode, otherwise defers to the parent. */
    protected void moveSlot(int slot, boolean promptOnMove, int firstCol, int upCol) {
        // In debug mode the parent is skipped, and with neither finished nor inDrag set nothing
        // changes.
        if (GameEngine.debugMode) {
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
            } else if (this.inDrag) {
                int size = piles[selectedPile].size();
                if (size > 0) {
                    --size;
                }
                minDepth = size;
                maxDepthLimit = size;
                selectedDepth = size;
            }
        } else {
            super.moveSlot(slot, promptOnMove, firstCol, upCol);
        }
    }

    protected void clearFlags() {
        // Only the reset runs, so piles are re-enabled only when inDrag is set.
        resetDeck();
    }

    protected void sweep() {

        // Piles 0, 1 and any with one card or none are disabled, and the first pile still enabled
        // is reset.
        if (this.finished) {
            boolean isAssigned = false;
            for (int i = 0; i < 9; i++) {
                if (i < 2 || i >= 9 || piles[i].size() <= 1) {
                    piles[i].disabled = true;
                }
                if (!piles[i].disabled && !isAssigned) {
                    resetPile(i);
                    isAssigned = true;
                }
            }
        } else {
            // The stock is disabled; if it was selected, a tap at (0, 1) runs before the piles are
            // refreshed.
            piles[0].disabled = true;
            if (selectedPile == 0) {
                onTap(0, 1);
                refreshPiles();
            }
        }

        moveSlot(0, false, 2, 7);
    }

    protected void onToggle(boolean isOnPause) {
        return;
    }
}
