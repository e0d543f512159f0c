/*
 * Runs a layout of seven column piles (5 to 11) with four foundation piles (1 to 4) and a stock at
 * pile 0. Selection depth is bounded in updateSelectionLimits, which uses the hint settings after
 * GameEngine.levelWon and the base rules otherwise. refreshSelection sets which piles accept a
 * drop. The game counts as complete when hasEnoughCards finds 52 cards on piles 1 to 4, and
 * checkEnd keeps settling while canFinish reports a move.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RowBoard extends CardGame {
    private static final int[] rowCounts = {1, 3, 7, 13};
    private static final int[] rowGaps = {10, 15, 15, 20};

    public RowBoard() {
        super(7, Strings.getString(241), 242, 65544, 125, 50, 2, 4,
                rowCounts, rowGaps, 12, 1, 2, 7, 1, 6553, 3276, 1, 4);
    }

    @Override
    public final void buildLayout(int screenX, int screenY) {
        // Foundations take layer-0 cells 3 to 6; the seven columns take layer-1 cells 0 to 6.
        for (int i = 0; i < 4; i++) {
            setCellCard(i + 1, 3 + i, 0, 4, 0, 0, 0);
        }
        for (int i = 0; i < 7; i++) {
            setCellCard(i + 5, i, 1, 2, 13, i == 0 ? 1 : i + 5, i);
        }
        layoutPiles(new int[]{-1, 18}, screenX, screenY, true, true);
    }

    @Override
    protected final void setupPiles() {
        setSelectedPile(5);
        buildDeck(piles[0], 1);
        endMode = 3;
    }

    @Override
    protected final void onSelectPile() {
        // Holding cards, a press always drops them; under autoFill, a drop onto a pile other than
        // the source also ends the level.
        if (hand.size() > 0) {
            dropHand();
            if (autoFill && heldPile != selectedPile) {
                endLevel(assistMode);
            }
            return;
        }
        if (selectedPile >= 1) {
            // With needsReset, selecting a column lowers its limit by one before the chosen depth
            // is applied.
            if (needsReset && selectedPile >= 5) {
                IntList pile = piles[selectedPile];
                pile.setLimit(pile.getLimit() - 1);
                moveAndPop(selectedPile, selectedPile, selectedDepth);
                endLevel(assistMode);
            } else {
                liftHeld();
            }
        }
    }

    @Override
    protected final void onSelectAlt() {
        if (isBusy()) {
            return;
        }
        onSelectPile();
    }

    @Override
    protected final void onEmptyPile(int key) {
        // Key 51 places a card on the first of columns 5 to 11 that accepts it.
        if (key == 51) {
            for (int col = 5; col < 12; col++) {
                if (tryPlaceCard(col, -1, 1, 4, true)) {
                    return;
                }
            }
        }
    }

    protected final void onClick(int slot, int pos) {
        if (moveSelection(slot, pos, 1)) {
            updateSelectionLimits(0, pos != 0, 5, 7);
        }
    }

    @Override
    protected final void onFlag(int slot, boolean show) {
        // Only foundation slots 1 to 4 reveal cards.
        if (slot >= 1 && slot < 5) {
            revealCards(slot, true, true, show);
        }
    }

    @Override
    protected final void refreshSelection() {
        updateSelectionLimits(0, false, 5, 7);
        computeDropAllowances(2, 0, true, 5, 7, 1, 4);
        // Under autoFill every column stays enabled, whatever drop allowances were just computed.
        if (autoFill) {
            for (int col = 5; col < 12; col++) {
                piles[col].disabled = false;
            }
        }
    }

    @Override
    protected final boolean canFinish() {
        return tryTransferRange(5, 7, 1, 4);
    }

    @Override
    protected final int checkEnd(boolean flag) {
        // With flag false nothing is settled and only the completion test runs.
        while (canFinish() && flag) {
            settleAll();
        }
        return hasEnoughCards(52, 1, 4) ? 5 : 0;
    }

    @Override
    public boolean handleAction(int kind) {
        // Kind 13 counts the foundations whose top value is 7 or more and succeeds only when that
        // count equals targetScore exactly. Every other kind stores the total foundation card
        // count in spare.
        if (kind == 13) {
            spare = 0;
            for (int p = 1; p < 5; p++) {
                if ((piles[p].peek() & 0xF) >= 7) {
                    spare++;
                }
            }
            return spare == GameEngine.targetScore;
        }
        spare = 0;
        for (int p = 1; p < 5; p++) {
            spare += piles[p].size();
        }
        return hasEnoughCards(52, 1, 4);
    }

    @Override
    public void saveState(DataOutputStream stream) {
    }

    @Override
    public void loadState(DataInputStream stream) {
    }

    @Override
    protected void updateSelectionLimits(int slot, boolean flag, int from, int to) {
        // A hint in use sets the depth bounds here instead of in the base class.
        if (GameEngine.levelWon) {
            if (needsReset) {
                // needsReset allows depths 0 to limit - 1.
                minDepth = 0;
                selectedDepth = 0;
                maxDepthLimit = piles[selectedPile].getLimit() - 1;
            } else if (autoFill) {
                // autoFill pins the depth to the top card: a column of 4 cards gives depth 3, an
                // empty column gives 0.
                int depth = piles[selectedPile].size();
                if (depth > 0) {
                    depth--;
                }
                minDepth = depth;
                maxDepthLimit = depth;
                selectedDepth = depth;
            }
        } else {
            super.updateSelectionLimits(slot, flag, from, to);
        }
    }

    @Override
    protected void onStart() {
        refreshSelection();
        // The selection is left on an empty pile and is moved off: onClick(0, 1) from piles 1 to
        // 4, onClick(1, 0) from anywhere else.
        if (piles[selectedPile].size() == 0) {
            if (selectedPile >= 1 && selectedPile < 5) {
                onClick(0, 1);
            } else {
                onClick(1, 0);
            }
            updateDrag();
        }
    }

    @Override
    protected void onFinish() {
        // Under needsReset the stock, the foundations and any column whose limit is 0 are
        // disabled.
        if (needsReset) {
            for (int i = 0; i < 12; i++) {
                if (i < 5 || i >= 12 || piles[i].getLimit() == 0) {
                    piles[i].disabled = true;
                }
            }
        }
        updateSelectionLimits(0, false, 5, 7);
    }

    @Override
    protected void onFrame(boolean flag) {
    }
}
