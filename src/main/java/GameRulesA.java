import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Rules over 13 piles: pile 0 is the stock, piles 1..4 are counted by handleAction, and piles 5..12
 * are the playing piles covered by lockStart and lockCount.
 */
public class GameRulesA extends CardGame {
    /** Slot sizes of the layout types. */
    private static final int[] slotSizes = {2, 4, 8, 13};
    /** Slot limits of the layout types. */
    private static final int[] slotLimits = {10, 15, 15, 20};



    protected GameRulesA() {
        super(
            11, Strings.getString(269), 270, 65548, 125, 50,
            2, 4, slotSizes, slotLimits,
            13, 1, 4,
            5, -1, 0, 0, 1, 4
        );
    }



    /** Game implementation: the layout creation. */
    public final void buildLayout(int x0, int y0) {
        int slotIndex;
        // For i = 0..3, slotIndex takes 5, 7, 9, 11 and slotIndex + 1 takes 6, 8, 10, 12, so each
        // of piles 5..12 is added exactly once; i % 2 yields 0, 1, 0, 1 and i & 2 yields 0, 0, 2,
        // 2.
        for (int i = 0; i < 4; ++i) {
            slotIndex = 5 + i * 2;
            setCellCard(slotIndex, i % 2, i & 2, 2, 13, 6, 0);
            markCells(i % 2, i & 2, 2, 1);
            setCellCard(slotIndex + 1, 3 + i % 2, i & 2, 2, 13, 6, 0);
            markCells(3 + i % 2, i & 2, 2, 1);
            // Piles 1..4 all get 2 where the paired piles get i % 2 or 3 + i % 2, so they never
            // share that value with them.
            setCellCard(i + 1, 2, i, 4, 13, 1, 0);
        }

        layoutPiles(new int[] {2, 2, 2, 2}, x0, y0, false, true);
    }

    /** Game implementation: the shuffling and the dealing. */
    protected final void setupPiles() {
        setSelectedPile(1);
        IntList stockPile = piles[0];
        buildDeck(stockPile, 1);
        // Move the card (suit << 4) + 1 of every suit to the end of the stock
        for (int i = 0; i < 4; i++) {
            // For i = 0..3 the values are 1, 17, 33, 49; removing first keeps one copy of each
            // when it is pushed again.
            stockPile.removeValue((i << 4) + 1);
            stockPile.push((i << 4) + 1);
        }

        // Piles 5..12, the same range the layout loop creates in pairs.
        this.lockStart = 5;
        this.lockCount = 8;
        CardGame.endMode = 3;
    }



    /** Game implementation: drops held cards or moves the selected ones. */
    protected final void onSelectPile() {
        // Held cards are dropped before any selection is looked at.
        if (hand.size() > 0) {
            dropHand();
            // Advance only after a drag that ended on a pile other than the one the cards came
            // from.
            if (this.autoFill && heldPile != selectedPile) {
                endLevel(this.assistMode);
            }
        } else if (selectedPile >= 5) {
            if (this.finished) {
                moveAndPop(selectedPile, selectedPile,selectedDepth);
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



    /** Game implementation: a move at a tap. */
    protected final void onClick(int x, int y) {
        if (moveSelection(x, y, 0)) {
            refreshLimits();
        }
    }



    /** Game implementation: a move at a key press; key 51 moves the first movable card of piles 5..12. */
    protected final void onEmptyPile(int key) {
        switch (key) {
            case 51:
                for (int i = 5; i < 13; ++i) {
                    // The first success stops the scan, and the break below leaves the switch;
                    // other keys do nothing.
                    if (tryPlaceCard(i, -1, 1, 4, true)) {
                        break;
                    }
                }
                break;
        }
    }



    /** Recomputes {@link #minDepth}, {@link #selectedDepth} and {@link #maxDepthLimit} for the selected pile. */
    protected final void refreshLimits() {
        // In debug mode with neither finished nor autoFill set, the limits are left as they are.
        if (GameEngine.levelWon) {
            if (this.finished) {
                // Up to two cards come off the count, floored at 0: size 5 allows depths 0..3, and
                // size 1 allows only 0.
                int size = piles[selectedPile].size();
                if (size > 0) {
                    --size;
                }
                if (size > 0) {
                    --size;
                }
                minDepth = 0;
                selectedDepth = 0;
                maxDepthLimit = size;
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
            // Outside debug mode the minimum and maximum are both the top index, so the clamp
            // always lands selectedDepth on it: size 4 gives 3, and an empty pile gives 0.
            int size = piles[selectedPile].size();
            if (size > 0) {
                --size;
            }
            minDepth = size;
            maxDepthLimit = size;
            if (selectedDepth < minDepth) {
                selectedDepth = minDepth;
            } else if (selectedDepth > size) {
                selectedDepth = size;
            }
        }
    }

    /** Reveals the top card of a pile in the range 1..4. */
    protected final void onFlag(int driveCol, boolean revealCards) {
        // Only piles 1..4 are revealed; any other index is ignored.
        if (driveCol < 1 || driveCol >= 5) {
            return;
        }
        revealCards(driveCol, true,true, revealCards);
    }

    /** The deck reset. */
    protected final void refreshSelection() {
        refreshLimits();
        // During a drag, piles 1..4 are disabled after the slots are filled.
        if (this.autoFill) {
            computeDropAllowances(0, 2, true, 5, 8,1,4);
            for (int i = 1; i < 5; i++) {
                piles[i].disabled = true;
            }
        } else {
            computeDropAllowances(1, 2, true, 5, 8,1,4);
        }
    }



    /** Is it possible to continue the dealing? */
    protected final boolean canFinish() {
        return tryTransferRange(5, 8,1,4);
    }

    /** Complete the dealing. */
    protected final int checkEnd(boolean mightCompleteDealing) {
        // With mightCompleteDealing false nothing is dealt, but the win check still decides the
        // result: 5 when it holds, else 0.
        while (canFinish()) {
            if (!mightCompleteDealing) {
                break;
            }
            settleAll();
        }
        if (hasEnoughCards(52, 1,4)) {
            return 5;
        } else {
            return 0;
        }
    }

    /** Counts the cards of piles 1..4 into {@link #spare} and checks for a win. */
    public boolean handleAction(int bitVal) {
        // Recounted from zero on each call, so spare never carries over an earlier total.
        spare = 0;
        for (int i = 1; i < 5; i++) {
            spare += piles[i].size();
        }
        return hasEnoughCards(52,1,4);
    }



    /** There is nothing to keep. */
    public void saveState(DataOutputStream outputStream) {
    }

    /** There is nothing to restore. */
    public void loadState(DataInputStream inputStream) {
    }


    /** Enables all piles and recomputes the limits. */
    protected void onStart() {
        for (int i = 0; i < 13; ++i) {
            piles[i].disabled = false;
        }

        refreshLimits();
    }

    protected void onFrame(boolean isOnPause) {
        return;
    }

    /** Disables the piles that cannot be played and recomputes the limits. */
    protected void onFinish() {
        if (finished) {
            // Piles 0..4 and any playing pile with one card or none are disabled, and piles
            // already disabled stay so. The first pile left enabled becomes the selection; if
            // there is none, selectedPile keeps its value.
            boolean isAssigned = false;
            for (int i = 0; i < 13; i++) {
                if (i < 5 || i >= 13 || piles[i].size() <= 1) {
                    piles[i].disabled = true;
                }
                if (!piles[i].disabled && !isAssigned) {
                    selectedPile = i;
                    isAssigned = true;
                }
            }
        } else {
            // Piles 1..4 are disabled; if one of them was selected, every non-empty pile of 5..12
            // is reset once.
            for (int i = 1; i < 5; i++) {
                piles[i].disabled = true;
                if (selectedPile == i) {
                    for (int j = 5; j < 13; j++) {
                        if (piles[j].size() > 0) {
                            setSelectedPile(j);
                        }
                    }
                }
            }
        }

        // The limits follow the new selection and the newly enabled piles.
        refreshLimits();
    }
}
