/*
 * Runs a FreeCell-style patience board. Pile 0 receives the dealt deck, piles 1–4 are foundations
 * built up by suit from the ace, piles 5–12 are eight columns, and piles from 13 up are free
 * cells. There are four free cells unless levelType 24 with sessionMode 1 drops one. Cards are
 * ints with the suit in bits 4–5 and the rank in the low four bits. updateSelection decides how
 * deep a lift may reach, refreshSelection marks which piles may take the held hand, countAvailable
 * caps a lift's size, and checkEnd with canFinish moves cards to the foundations and tests for a
 * full 52-card finish.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MapScreen extends CardGame {

    private static final int thresh[] = { 1, 3, 7, 13 };
    private static final int cost[] = { 10, 15, 15, 30 };
    /**
     * When true, countAvailable returns 13 whatever the empty piles are.
     */
    private boolean allCleared;
    /**
     * Number of free cells, 3 or 4, so the free cell piles run from 13 to 12 + slotCount;
     * buildLayout sets it before countAvailable, canFinish and refreshSelection read it.
     */
    private int slotCount;

    public MapScreen() {
        super(1, Strings.getString(201), 202, 65538, 75, 25, 2, 4, thresh, cost,
              17, 1, 2, 8, -1, 0, 0, 1, 4);
    }

    /**
     * Each setCellCard call takes a pile, then its column and row. Free cells take the first
     * top-row cells, foundations take columns 4–7 of that row, and the eight columns fill the
     * second row.
     */
    public final void buildLayout(int w, int h) {
        slotCount = 4;
        if (GameEngine.levelType == 24 && GameEngine.sessionMode == 1) {
            slotCount--;
        }
        for (int idx = 0; idx < slotCount; idx++) {
            setCellCard(idx + 13, idx, 0, 4, 13, 0, 0);
        }

        for (int idx = 0; idx < 4; idx++) {
            setCellCard(idx + 1, idx + 4, 0, 4, 0, 0, 0);
        }

        for (int idx = 0; idx < 8; idx++) {
            setCellCard(idx + 5, idx, 1, 2, 13, idx <= 3 ? 7 : 6, 0);
        }

        layoutPiles(new int[] { -1, 12 }, w, h, true, true);
    }

    protected final void setupPiles() {
        // The selection starts on column pile 9, and lockStart with lockCount covers piles 5
        // through 12.
        allCleared = false;
        heldPile = -1;
        setSelectedPile(9);
        buildDeck(piles[0], 1);
        lockStart = 5;
        lockCount = 8;
        endMode = 3;
    }

    protected final void onClick(int x, int y) {
        // The depths are only recomputed when moveSelection reports that the selection moved.
        if (moveSelection(x, y, 1)) {
            updateSelection();
        }
    }

    /**
     * With cards in hand, the hand is dropped; under autoFill the level then ends with assistMode
     * when heldPile differs from selectedPile. With an empty hand on a finished board, moveAndPop
     * runs on the selected column at selectedDepth and the level ends. Otherwise the selection is
     * lifted.
     */
    protected final void onSelectPile() {
        if (hand.size() > 0) {
            dropHand();
            if (!autoFill || heldPile == selectedPile) {
                return;
            }
            endLevel(assistMode);
            return;
        }

        if (finished && selectedPile >= 5) {
            moveAndPop(selectedPile, selectedPile, selectedDepth);
            endLevel(assistMode);
            return;
        }
        liftHeld();
    }

    protected final void onSelectAlt() {
        if (isBusy()) {
            return;
        }
        onSelectPile();
    }

    protected final void onEmptyPile(int action) {
        switch (action) {
        case 51: // '3'
            // Action 51 tries the columns in order from 5 and stops at the first that accepts the
            // placement; any other action does nothing.
            for (int slot = 5; slot < 13; slot++) {
                if (tryPlaceCard(slot, -1, 1, 4, true)) {
                    return;
                }
            }

            return;
        }
    }

    /**
     * Depths are card indices counted from the pile bottom, so size minus one is the top card; an
     * empty pile clamps to 0.
     */
    private void updateSelection() {
        if (GameEngine.levelWon) {
            if (finished) {
                int idx = piles[selectedPile].size();
                if (idx > 0) {
                    idx--;
                }
                // With a hint on a finished pile selects from the second card below the top, clamped
                // at 0.
                if (idx > 0) {
                    idx--;
                }
                maxDepthLimit = idx;
                selectedDepth = 0;
                minDepth = 0;
            } else if (autoFill) {
                // Under autoFill with a won level, all three depths are pinned to the top card, so
                // only one card can be taken.
                int idx = piles[selectedPile].size();
                if (idx > 0) {
                    idx--;
                }
                minDepth = idx;
                maxDepthLimit = idx;
                selectedDepth = idx;
            }
        } else {
            // In play the lift starts at the top card. From an empty hand on a column, it deepens
            // while each card below alternates with the one above it and the run stays shorter
            // than countAvailable. Example: five cards, top index 4, available 2: run length 1
            // lets depth drop to 3, then length 2 stops it.
            selectedDepth = piles[selectedPile].size();
            if (selectedDepth > 0) {
                selectedDepth--;
            }
            maxDepthLimit = selectedDepth;
            if (hand.size() == 0 && selectedPile >= 5) {
                IntList pile = piles[selectedPile];
                int available = countAvailable();
                int idx = pile.size() - selectedDepth;
                for (; selectedDepth > 0 && idx < available
                       && isAlternatingStack(pile.getAt(selectedDepth - 1),
                                   pile.getAt(selectedDepth)); idx++) {
                    selectedDepth--;
                }
            }
            // minDepth keeps the deepest reachable card; a negative vertical drag picks the top
            // card alone and a positive one the whole run.
            minDepth = selectedDepth;
            if (dragDeltaY < 0) {
                selectedDepth = piles[selectedPile].size();
                if (selectedDepth > 0) {
                    selectedDepth--;
                }
            } else if (dragDeltaY > 0) {
                selectedDepth = minDepth;
            }
        }
    }

    protected final void onFlag(int slot, boolean togglePile) {
        // Only foundation piles 1–4 respond.
        if (slot < 1 || slot >= 5) {
            return;
        }
        revealCards(slot, true, true, togglePile);
    }

    protected final void refreshSelection() {
        updateSelection();
        // With an empty hand only empty piles are disabled, so any pile holding cards can be
        // picked from.
        if (hand.size() == 0) {
            for (int pile = 0; pile < piles.length; pile++) {
                piles[pile].disabled = piles[pile].size() == 0;
            }

            return;
        }
        int incoming = hand.peek();
        // The target comes from the hand's top card; for example 0x21 gives suit 2 and rank 1, an
        // ace.
        int targetSuit = (incoming & 0x30) >> 4;
        int targetRank = incoming & 0xf;
        // A free cell takes only a single card, and only when it is empty.
        for (int pile = 13; pile < 13 + slotCount; pile++) {
            piles[pile].disabled = hand.size() != 1
                                   || piles[pile].size() != 0;
        }

        // A hand of several cards keeps the first value, disabled, and an ace onto an empty
        // foundation keeps it enabled. Otherwise the foundation needs a top card of the same suit
        // one rank lower, e.g. a held 5 onto a 4.
        for (int pile = 1; pile < 5; pile++) {
            int top = piles[pile].peek();
            piles[pile].disabled = hand.size() != 1
                                   || targetRank != 1
                                      || piles[pile].size() != 0;
            if (hand.size() != 1) {
                continue;
            }
            if (targetRank == 1 && piles[pile].size() == 0) {
                continue;
            }
            // otherwise only the top card of the pile decides
            piles[pile].disabled = piles[pile].size() <= 0
                                   || targetSuit != (
                                          (top & 0x30) >> 4)
                                   || targetRank != (top & 0xf) + 1;
        }

        // A column is enabled when it is the selected pile, when it is empty, or when its top card
        // and the hand's bottom card form an alternating stack; autoFill enables every column.
        for (int pile = 5; pile < 13; pile++) {
            piles[pile].disabled = pile != selectedPile
                                   && piles[pile].size() != 0
                                   && (piles[pile].size() <= 0
                                       || !isAlternatingStack(piles[pile].peek(),
                                                    hand.getAt(0)));
            if (autoFill) {
                piles[pile].disabled = false;
            }
        }

    }

    /**
     * Returns how many cards may move as one run: (1 + empty free cells) times two to the power of
     * one less than the empty columns. Example: two empty cells and three empty columns give 3 × 4
     * = 12; with no empty column the shift is zero, giving 1 + cells.
     */
    private int countAvailable() {
        if (allCleared) {
            return 13;
        }
        int emptySlots = 0;
        int emptyColumns = 0;
        for (int idx = 0; idx < slotCount; idx++) {
            if (piles[idx + 13].size() == 0) {
                emptySlots++;
            }
        }

        for (int idx = 0; idx < 8; idx++) {
            if (piles[idx + 5].size() == 0) {
                emptyColumns++;
            }
        }

        if (emptyColumns > 0) {
            emptyColumns--;
        }
        return (1 + emptySlots) * (1 << emptyColumns);
    }

    protected final int checkEnd(boolean animate) {
        // canFinish is evaluated before animate, so one transfer attempt happens even when animate
        // is false. With animate it repeats, calling settleAll after each success, until nothing
        // moves. Returns 5 once hasEnoughCards(52, 1, 4) succeeds, else 0.
        while (canFinish() && animate) {
            settleAll();
        }

        if (hasEnoughCards(52, 1, 4)) {
            return 5;
        }
        return 0;
    }

    protected final boolean canFinish() {
        // Columns are tried before free cells; each range gives its first pile and a count of 8 or
        // slotCount, with foundations 1 to 4 as targets.
        if (tryTransferRange(5, 8, 1, 4)) {
            return true;
        }
        return tryTransferRange(13, slotCount, 1, 4) ? true : false;
    }

    public boolean handleAction(int idx) {
        // Sums the foundation pile sizes and compares the total with GameEngine.targetScore; idx
        // is not read.
        spare = 0;
        for (int pile = 1; pile < 5; pile++) {
            spare += piles[pile].size();
        }

        // The count is also kept in spare.
        return spare >= GameEngine.targetScore;
    }

    public void saveState(DataOutputStream out) {
    }

    public void loadState(DataInputStream in) {
    }

    protected void onStart() {
        refreshSelection();
        // When the selected pile is empty, the selection is nudged off it: along y for foundations
        // and free cells 13–16, along x for the rest. updateDrag runs after the nudge.
        if (piles[selectedPile].size() == 0) {
            if (selectedPile >= 1 && selectedPile < 5
                || selectedPile >= 13 && selectedPile < 17) {
                onClick(0, 1);
            } else {
                onClick(1, 0);
            }
            updateDrag();
        }
    }

    protected void onFinish() {
        // On a finished board every pile but columns with two or more cards is disabled, and the
        // first pile still enabled becomes the selection; the loop assumes 17 piles.
        if (finished) {
            boolean picked = false;
            for (int pile = 0; pile < 17; pile++) {
                if (pile < 5 || pile >= 13 || piles[pile].size() <= 1) {
                    piles[pile].disabled = true;
                }
                if (!piles[pile].disabled && !picked) {
                    selectedPile = pile;
                    picked = true;
                }
            }

        }
        updateSelection();
    }

    protected void onFrame(boolean visible) {
    }
}
