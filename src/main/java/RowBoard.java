import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Piles 1 to 4 are the targets of card placements; 5 to 11 are seven columns.
 */
public class RowBoard extends CardGame {
    private static final int[] rowCounts = {1, 3, 7, 13};
    private static final int[] rowGaps = {10, 15, 15, 20};

    public RowBoard() {
        super(7, Strings.getString(241), 242, 65544, 125, 50, 2, 4,
                rowCounts, rowGaps, 12, 1, 2, 7, 1, 6553, 3276, 1, 4);
    }

    @Override
    public final void layout(int screenX, int screenY) {
        for (int i = 0; i < 4; i++) {
            initSlot(i + 1, 3 + i, 0, 4, 0, 0, 0);
        }
        for (int i = 0; i < 7; i++) {
            initSlot(i + 5, i, 1, 2, 13, i == 0 ? 1 : i + 5, i);
        }
        setupBoard(new int[]{-1, 18}, screenX, screenY, true, true);
    }

    @Override
    protected final void initState() {
        setBoundary(5);
        selectPile(piles[0], 1);
        endMode = 3;
    }

    @Override
    protected final void onRelease() {
        if (handPile.size() > 0) {
            resolve();
            if (inDrag && heldPile != selectedPile) {
                startPhase(phase);
            }
            return;
        }
        if (selectedPile >= 1) {
            // In autoFill mode, selecting a column lowers its limit by one before the chosen depth
            // is applied.
            if (autoFill && selectedPile >= 5) {
                IntList pile = piles[selectedPile];
                pile.setLimit(pile.getLimit() - 1);
                applyDepth(selectedPile, selectedPile, selectedDepth);
                startPhase(phase);
            } else {
                fallback();
            }
        }
    }

    @Override
    protected final void onIdle() {
        if (isBusy()) {
            return;
        }
        onRelease();
    }

    @Override
    protected final void onKey(int key) {
        // Tries each column in order and stops at the first card placed, so at most one card moves
        // per key press.
        if (key == 51) {
            for (int col = 5; col < 12; col++) {
                if (placeCard(col, -1, 1, 4, true)) {
                    return;
                }
            }
        }
    }

    protected final void onPress(int slot, int pos) {
        if (tryPlace(slot, pos, 1)) {
            moveRow(0, pos != 0, 5, 7);
        }
    }

    @Override
    protected final void selectSlot(int slot, boolean show) {
        if (slot >= 1 && slot < 5) {
            revealSlot(slot, true, true, show);
        }
    }

    @Override
    protected final void refreshCells() {
        moveRow(0, false, 5, 7);
        applyRange(2, 0, true, 5, 7, 1, 4);
        if (inDrag) {
            for (int col = 5; col < 12; col++) {
                piles[col].disabled = false;
            }
        }
    }

    @Override
    protected final boolean hasMoves() {
        return canMoveRange(5, 7, 1, 4);
    }

    @Override
    protected final int getResult(boolean flag) {
        // With flag set, every remaining move is played before scoring.
        while (hasMoves() && flag) {
            step();
        }
        return containsRank(52, 1, 4) ? 5 : 0;
    }

    @Override
    public boolean isOver(int kind) {
        // Kind 13 counts piles 1 to 4 whose top rank is 7 or more; the count must equal
        // targetScore exactly.
        if (kind == 13) {
            spare = 0;
            for (int p = 1; p < 5; p++) {
                if ((piles[p].peek() & 0xF) >= 7) {
                    spare++;
                }
            }
            return spare == GameEngine.targetScore;
        }
        // For other kinds, spare is the total number of cards on piles 1 to 4.
        spare = 0;
        for (int p = 1; p < 5; p++) {
            spare += piles[p].size();
        }
        return containsRank(52, 1, 4);
    }

    @Override
    public void save(DataOutputStream stream) {
    }

    @Override
    public void loadNone(DataInputStream stream) {
    }

    @Override
    protected void moveRow(int slot, boolean flag, int from, int to) {
        // Compact mode sets the depth bounds here instead of in the base class.
        if (GameEngine.compact) {
            if (autoFill) {
                // autoFill allows depths 0 to limit - 1.
                minDepth = 0;
                selectedDepth = 0;
                maxDepthLimit = piles[selectedPile].getLimit() - 1;
            } else if (inDrag) {
                // Dragging pins all three bounds to the top card: size - 1, or 0 for an empty
                // pile.
                int depth = piles[selectedPile].size();
                if (depth > 0) {
                    depth--;
                }
                minDepth = depth;
                maxDepthLimit = depth;
                selectedDepth = depth;
            }
        } else {
            super.moveRow(slot, flag, from, to);
        }
    }

    @Override
    protected void onEnd() {
        refreshCells();
        // The selection is left on an empty pile and is moved off: onPress(0, 1) from piles 1 to
        // 4, onPress(1, 0) from anywhere else.
        if (piles[selectedPile].size() == 0) {
            if (selectedPile >= 1 && selectedPile < 5) {
                onPress(0, 1);
            } else {
                onPress(1, 0);
            }
            finishMove();
        }
    }

    @Override
    protected void onBegin() {
        if (autoFill) {
            for (int i = 0; i < 12; i++) {
                // Disables piles 0 to 4 and any column whose limit is 0.
                if (i < 5 || i >= 12 || piles[i].getLimit() == 0) {
                    piles[i].disabled = true;
                }
            }
        }
        moveRow(0, false, 5, 7);
    }

    @Override
    protected void onEnter(boolean flag) {
    }
}
