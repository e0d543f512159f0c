/*
 * Runs a pairing solitaire on 28 piles laid out as a seven-row triangle (piles 1 to 28), with a
 * stock at pile 0, three reserve piles at 29 to 31 and a discard pile at 32. A card leaves play
 * with the held card when their low four bits sum to 13, or alone when its value is 13 and nothing
 * is held. tryFlip queues these moves, and autoPlay deals from the stock or gathers the reserves
 * back into it. The marked array records which piles are open to play, and updateHints rebuilds it
 * together with the layer-0 navigation cells that onFlag and tryFlip use to pick the next
 * selection. The game ends when the discard holds all 52 cards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HexBoard extends CardGame {
    private static final int[] rowCounts = {1, 3, 5, 7};
    private static final int[] rowGaps = {20, 25, 25, 50};

    /**
     * One flag per pile. It is true for piles 29 to 31 from setupPiles on, and true for a triangle
     * pile when the pile holds cards and either sits in the bottom row or both piles beneath it
     * are empty.
     */
    private boolean[] marked = new boolean[33];
    private int[] rowStart;
    private int[] slotBuf = new int[10];
    /**
     * Set once reserves are gathered back into the stock while the triangle still holds cards;
     * from then on the score test in handleAction cannot pass.
     */
    private boolean hintShown;
    private boolean pendingMove;

    public HexBoard() {
        super(2, Strings.getString(208), 209, 65539, 100, 50, 2, 1,
                rowCounts, rowGaps, 33, 0, 2, 7, 1, 6553, 6553, 32, 1);
    }

    public final void buildLayout(int screenX, int screenY) {
        layoutPiles(new int[]{6, 6}, screenX, screenY, false, false);
        // rowStart[r] is the first pile of row r; rowStart[7] = 29 bounds the row scan in
        // onFlag.
        rowStart = new int[8];

        int rowY = rowOffsets[0];
        int pile = 1;
        rowStart[0] = pile;
        for (int row = 0; row < 7; row++) {
            // Each row is centred over the seven-wide bottom row: row 0 starts at originX + 3 *
            // rowStep and row 6 starts at originX.
            int x = originX + (6 - row) * rowStep / 2;
            for (int col = 0; col <= row; col++) {
                piles[pile].setLayout(x, rowY, 4, -1, 0, 1, 0);
                // Only bottom-row piles get a layer-0 cell here, at an index equal to their
                // column; updateHints rewrites these cells later.
                if (row == 6) {
                    setCell(pile, col, 0);
                }
                x += rowStep;
                pile++;
            }
            rowY += pileGap;
            rowStart[row + 1] = pile;
        }

        // rowY now lies one pileGap below the last triangle row, and the side row is pushed down
        // so that its y is at least rowY + 54.
        if (rowY + 60 - 6 >= rowOffsets[1]) {
            rowOffsets[1] += rowY + 60 - 6 - rowOffsets[1];
        }

        // Reserves sit in columns 2 to 4 of the side row, the discard in column 6 and the stock in
        // column 0; the reserves take layer-1 cells 2 to 4 and the stock takes cell 0.
        int sideX = originX + 2 * rowStep;
        int sideY = rowOffsets[1];
        for (int k = 0; k < 3; k++) {
            piles[k + 29].setLayout(sideX, sideY, 4, 13, 0, 0, 0);
            setCell(k + 29, k + 2, 1);
            sideX += rowStep;
        }
        piles[32].setLayout(originX + 6 * rowStep, sideY, 5, 13, 0, 0, 0);
        piles[0].setLayout(originX, sideY, 5, 14, 0, 0, 0);
        setCell(0, 0, 1);
    }

    protected final void setupPiles() {
        // Only the reserves start open; updateHints recomputes the flags for the triangle piles.
        for (int i = 0; i < marked.length; i++) {
            marked[i] = i >= 29 && i < 32;
        }
        setSelectedPile(30);
        updateHints(true);
        buildDeck(piles[0], 1);
        endMode = 2;
        pendingMove = false;
        hintShown = false;
    }

    protected final void autoPlay() {
        IntList top = piles[0];
        boolean moved = false;
        // With an empty stock every reserve card goes back. Each pass of the do loop takes one
        // card from 31, then 30, then 29, skipping any reserve already counted empty, until a pass
        // places none. Example: reserves holding 2, 0 and 1 cards queue moves from 31, then 29,
        // then 29 again.
        if (top.size() == 0) {
            int[] reserves = new int[3];
            for (int r = 0; r < 3; r++) {
                reserves[r] = piles[r + 29].size();
            }
            int placed;
            do {
                placed = 0;
                for (int r = 0; r < 3; r++) {
                    int idx = 2 - r;
                    if (reserves[idx] > 0) {
                        reserves[idx]--;
                        placed++;
                        if (!moved) {
                            moved = true;
                            // The colour code is queued only once, before the first move.
                            pushColorCode(150, 25);
                        }
                        pushRepeatWith(idx + 29, 0, 1, false);
                    }
                }
            } while (placed > 0);
            // Set on the first redeal while the triangle still has cards; in mode 16, timeLimit -3
            // lets handleAction end the game.
            if (moved && !hintShown) {
                for (int p = 1; p < 29; p++) {
                    if (piles[p].size() > 0) {
                        hintShown = true;
                        if (GameEngine.levelType == 16) {
                            GameEngine.timeLimit = -3;
                        }
                        break;
                    }
                }
            }
        } else {
            // Otherwise up to three stock cards are dealt, one each to piles 29, 30 and 31 in that
            // order; with 2 cards left in the stock, only 29 and 30 get one.
            moved = true;
            pushColorCode(150, 75);
            for (int j = 0; j < GameView.min(3, top.size()); j++) {
                pushSteps(0, j + 29, 1);
            }
        }
        if (moved) {
            pushedNewEntries();
        }
    }

    protected final void onClick(int slot, int pos) {
        int saved = selectedPile;
        if (moveSelection(slot, pos, 1)) {
            // While state is below 2 the selection may not rest on a triangle pile, so a move onto
            // one is undone.
            if (state < 2 && selectedPile >= 1 && selectedPile < 29) {
                selectedPile = saved;
            }
            resetSelectionLimits();
        }
    }

    protected final void onSelectPile() {
        if (hand.size() > 0) {
            // The stock is selected or the held card forms no pair: the card goes back to
            // heldPile, and refreshSelection runs between the two transfers.
            if (selectedPile == 0 || !tryFlip(selectedPile)) {
                hand.transferTail(piles[heldPile], 1);
                refreshSelection();
                updateDrag();
                piles[heldPile].transferTail(hand, 1);
                liftCards();
            }
        } else if (selectedPile == 0) {
            // Selecting the stock with an empty hand either deals or gathers the reserves.
            autoPlay();
        } else if (!tryFlip(selectedPile)) {
            if (autoFill) {
                moveRun(selectedPile, 29, 1, true);
                endLevel(assistMode);
                // The next onFlag call then shows the cleared-row message instead of moving
                // the selection.
                pendingMove = true;
            } else {
                liftHeld();
            }
        }
    }

    protected final void onSelectAlt() {
        if (hand.size() > 0) {
            // With a card held, every other enabled pile is tried in turn, the triangle from pile
            // 28 back to 1 and then reserves 29 to 31, and the first pile that pairs ends the
            // call; if none pairs, onSelectPile handles the press.
            for (int i = 0; i < 33; i++) {
                int pile;
                if (i < 28) {
                    pile = 27 - i + 1;
                } else if (i >= 31) {
                    continue;
                } else {
                    pile = i - 28 + 29;
                }
                if (!piles[pile].disabled && pile != heldPile && tryFlip(pile)) {
                    return;
                }
            }
        }
        onSelectPile();
    }

    protected final void onFlag(int slot, boolean show) {
        // Slot 32 or a pending move shows the bonus message for the number of fully emptied rows
        // instead of navigating.
        if (slot == 32 || pendingMove) {
            int j = claimBonus(countEmpty(), 0);
            if (j >= 0) {
                int threshold = groupThresholds[j];
                showPrompt(Strings.formatString(messageTexts[2],
                        new String[]{Integer.toString(threshold)}), groupCounts[j]);
            }
            pendingMove = false;
            return;
        }
        if (selectedPile < 1 || selectedPile >= 29) {
            return;
        }
        // The selection moves until it settles. From a non-empty pile it steps to the lower-left
        // pile, or else the lower-right one. From an empty pile it steps to the upper-right pile,
        // or else the upper-left one. With no pile above, it moves to reserve 30. Example: pile 2
        // holds cards, pile 4 is empty and pile 5 is not, so the selection moves to 5 and
        // continues down from there.
        int steps = 0;
        int prev;
        do {
            prev = selectedPile;
            int row;
            for (row = 0; selectedPile >= rowStart[row + 1]; row++) {
                // Find row containing selectedPile
            }
            int col = selectedPile - rowStart[row];
            if (piles[selectedPile].size() == 0) {
                row--;
                if (!tryMove(row, col) && !tryMove(row, col - 1)) {
                    selectedPile = 30;
                    return;
                }
            } else if (++row < 7 && !tryMove(row, col)) {
                tryMove(row, col + 1);
            }
        } while (prev != selectedPile);
    }

    private boolean tryMove(int row, int col) {
        // The move succeeds, and selects the pile, only when (row, col) lies inside the triangle
        // and its pile holds cards; row -1 or a col outside 0..row fails.
        if (row < 0 || col < 0 || col > row) {
            return false;
        }
        int idx = col + rowStart[row];
        if (piles[idx].size() > 0) {
            selectedPile = idx;
            return true;
        }
        return false;
    }

    /**
     * Counts the triangle rows in which every pile is empty; a cleared triangle gives 7.
     */
    private int countEmpty() {
        int count = 0;
        int pile = 1;
        for (int row = 0; row < 7; row++) {
            boolean empty = true;
            for (int col = 0; col <= row; col++) {
                empty &= piles[pile++].size() == 0;
            }
            if (empty) {
                count++;
            }
        }
        return count;
    }

    protected final void refreshSelection() {
        // With nothing held, every pile is enabled. With a card held, only open piles whose top
        // value plus the held value make 13 stay enabled, and an empty pile counts as 0. The
        // selected pile is always left enabled.
        resetSelectionLimits();
        // The open flags are recomputed only when nothing is held.
        updateHints(hand.size() == 0);

        int held = 0;
        if (hand.size() > 0) {
            held = hand.peek() & 0xF;
        }

        for (int p = 0; p < 33; p++) {
            IntList pile = piles[p];
            int rank = 0;
            if (pile.size() > 0) {
                rank = pile.peek() & 0xF;
            }
            if (hand.size() == 0) {
                pile.disabled = false;
            }
            if (hand.size() > 0) {
                pile.disabled = !marked[p] || rank + held != 13;
            }
        }
        piles[selectedPile].disabled = false;
    }

    private int updateHints(boolean all) {
        // Recomputes marked only when all is set, then refills the layer-0 cells and returns the
        // pile the selection should move to.
        if (all) {
            int flat = 1;
            for (int row = 0; row < 7; row++) {
                int next = row + 1;
                for (int col = 0; col <= row; col++) {
                    // The piles beneath flat are flat + next and flat + next + 1, so pile 2 in row
                    // 1 covers piles 4 and 5. The row == 6 test comes first, so the bottom row
                    // never reads past pile 28.
                    marked[flat] = piles[flat].size() > 0
                            && (row == 6
                                    || piles[next + flat].size() == 0 && piles[1 + next + flat].size() == 0);
                    // While finished is set, every triangle flag is true.
                    if (finished) {
                        marked[flat] = true;
                    }
                    flat++;
                }
            }
        }

        // selRow is the cell index that held the selection before the cells are cleared, or 0 when
        // none did.
        int selRow = 0;
        for (int row = 0; row < 7; row++) {
            if (getCell(row, 0) == selectedPile) {
                selRow = row;
            }
            setCell(-1, row, 0);
        }

        int markedCount = 0;
        // For each column, the lowest open pile is stored in cell col + (6 - row) / 2; for
        // example, column 2 whose lowest open pile is in row 4 goes to cell 3.
        for (int col = 0; col < 7; col++) {
            for (int row = 6; row >= col; row--) {
                int p = rowStart[row] + col;
                if (marked[p]) {
                    setCell(p, col + (6 - row) / 2, 0);
                    markedCount++;
                    break;
                }
            }
        }

        int result = selectedPile;
        // From a triangle selection, the cells are scanned starting at selRow and wrapping, and
        // the closest by plain difference from selRow is taken. The first found wins a tie, and 30
        // is returned when every cell is -1. Outside the triangle the selection comes back
        // unchanged.
        if (selectedPile >= 1 && selectedPile < 29) {
            int best = -1;
            int bestDist = Integer.MAX_VALUE;
            int r = selRow;
            for (int k = 0; k < 7; k++) {
                int p = getCell(r, 0);
                if (p != -1) {
                    int d = GameView.abs(selRow - r);
                    if (d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                }
                r = (r + 1) % 7;
            }
            result = best < 0 ? 30 : best;
        }
        return result;
    }

    private boolean tryFlip(int pile) {
        int top = 0;
        int cardValue = piles[pile].peek();
        if (hand.size() > 0) {
            top = hand.peek();
        }
        int rank = cardValue & 0xF;
        int heldRank = top & 0xF;
        boolean isKing = rank == 13 && top == 0;
        // The pairing fails on the held card's own pile.
        if (!isKing && (rank + heldRank != 13 || pile == heldPile)) {
            return false;
        }

        // The card sits in the hand only while updateHints runs, so the next selection is computed
        // as if the card were already gone; it is put back before the queued steps move it.
        pushNeutral();
        piles[pile].transferTail(hand, 1);
        int g = updateHints(true);
        hand.transferTail(piles[pile], 1);

        // A pair also returns the held card to heldPile and queues that card to the discard before
        // the other card.
        if (!isKing) {
            hand.transferTail(piles[heldPile], 1);
            pushStep(heldPile, 32, 1, true);
        }
        pushStep(pile, 32, 1, false);
        selectedPile = g;
        pushedNewEntries();
        return true;
    }

    protected final boolean tryFinish(boolean autoFlag) {
        // Deals from the stock when all three reserves are empty and the stock still has cards.
        int total = 0;
        for (int i = 0; i < 3; i++) {
            total += piles[29 + i].size();
        }
        if (total == 0 && piles[0].size() > 0) {
            autoPlay();
            return true;
        }
        return false;
    }

    protected final int checkEnd(boolean flag) {
        // Gives 5 once all 52 cards are on the discard, 0 otherwise.
        return piles[32].size() == 52 ? 5 : 0;
    }

    @Override
    public void loadBase(DataInputStream stream) throws IOException {
        super.loadBase(stream);
        // The open flags and navigation cells are rebuilt from the loaded piles.
        updateHints(true);
    }

    @Override
    public boolean handleAction(int kind) {
        // Kind 2 ends the game on a win, or once elapsedTime passes a non-negative timeLimit.
        if (kind == 2) {
            return piles[32].size() == 52
                    || (GameEngine.timeLimit > -1 && elapsedTime > GameEngine.timeLimit);
        }
        // spare counts the empty triangle piles.
        spare = 0;
        for (int p = 1; p < 29; p++) {
            if (piles[p].size() == 0) {
                spare++;
            }
        }
        // Once autoPlay has set timeLimit to -3 in level type 16 and no message or pending entry
        // remains, the limit becomes 1, the target becomes 28 (every triangle pile) and the call
        // reports true.
        if (GameEngine.levelType == 16 && GameEngine.timeLimit == -3 && !GameView.hasMessages()
                && !GameView.hasPending()) {
            GameEngine.timeLimit = 1;
            GameEngine.targetScore = 28;
            return true;
        }
        return spare >= GameEngine.targetScore && !hintShown && state > 1;
    }

    public void saveState(DataOutputStream stream) {
    }

    public void loadState(DataInputStream stream) {
    }

    protected void onFinish() {
        piles[0].disabled = true;
        piles[29].disabled = true;
        piles[30].disabled = true;
        piles[31].disabled = true;
        // The stock and reserves are disabled in this phase, so a selection resting on one is
        // moved off through onClick.
        if (selectedPile == 0 || selectedPile >= 29 && selectedPile <= 31) {
            onClick(0, -1);
            updateDrag();
        }
    }

    protected void onStart() {
        piles[0].disabled = false;
        piles[29].disabled = false;
        piles[30].disabled = false;
        piles[31].disabled = false;
    }

    protected void onFrame(boolean flag) {
    }
}
