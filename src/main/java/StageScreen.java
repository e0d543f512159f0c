/*
 * Runs a card game on CardGame's shared piles, with pile 0 as the stock and piles 2 to 5 as four
 * tableau columns. Selecting the stock deals onto each column. Once the stock is empty, the same
 * action gathers every column back, redeals one card to each and marks the game cleared. tryFinish
 * looks for a column whose top four cards share a rank, moves them with moveRun and counts a
 * streak of consecutive ranks in spare. handleAction reports conditions built from that streak and
 * from pile 1, and saveState and loadState persist only the cleared flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StageScreen extends CardGame {
    private static final int[] ROW_SPANS = { 4, 12, 28 };
    private static final int[] COL_SPANS = { 20, 20, 20 };
    private int stage;
    private boolean cleared;
    /**
     * Tableau pile last examined by tryFinish; it is -1 after a column with fewer than four cards.
     */
    private int currentRow;
    /**
     * Rank of the last removed set, used to extend the streak kept in spare.
     */
    private int lastValue;

    public StageScreen() {
        super(13, Strings.getString(282), 195, 65550, 50, 30, 2, 4, ROW_SPANS, COL_SPANS, 9, 0, 2, 7, -1, 9362, 52428, 0,
                0);
        this.currentRow = -1;
    }

    @Override
    public final void buildLayout(final int x, final int y) {
        this.setCellCard(0, 0, 0, 5, 14, 0, 0);
        this.setCellCard(1, 6, 0, 4, 13, 0, 0);
        for (int i = 0; i < 4; ++i) {
            this.setCellCard(2 + i, 1 + i, 0, 2, 13, 1, 0);
        }
        // remaining piles are moved off screen
        for (int j = 6; j < CardGame.piles.length; ++j) {
            CardGame.piles[j].setLayout(-100, -100, 4, 15, 0, 0, 0);
        }
        this.layoutPiles(new int[] { -1, 12 }, x, y, true, true);
    }

    @Override
    protected final void setupPiles() {
        // With stage at 1, each selection of the stock deals one card per column.
        this.stage = 1;
        this.setSelectedPile(2);
        buildDeck(CardGame.piles[0], 1);
        this.lockStart = 2;
        this.lockCount = 4;
        this.lastValue = 0;
        this.spare = 0;
        this.cleared = false;
        CardGame.endMode = 3;
    }

    protected final void checkMatches() {
        final boolean refresh = true;
        final int count = CardGame.piles[0].size();
        if (count > 0) {
            CardGame.pushColorCode(150, 75);
            for (int i = 0; i < 4; ++i) {
                // Each column gets stage cards, or fewer when the stock runs short.
                CardGame.pushSteps(0, 2 + i, GameView.min(this.stage, count));
            }
        }
        else {
            // gather all tableau cards back into the stock, then deal one to each
            for (int j = 0; j < 4; ++j) {
                // Columns are emptied from pile 5 down to pile 2, one card per step, so the stock
                // is rebuilt in that order.
                final int pile = 5 - j;
                for (int size = CardGame.piles[pile].size(), k = 0; k < size; ++k) {
                    CardGame.pushSteps(pile, 0, 1);
                }
            }
            for (int l = 0; l < 4; ++l) {
                CardGame.pushSteps(0, 2 + l, 1);
            }
            // After this redeal, the second condition in handleAction can no longer hold.
            this.cleared = true;
        }
        if (refresh) {
            CardGame.pushedNewEntries();
        }
    }

    @Override
    protected final void onClick(final int x, final int y) {
        if (this.moveSelection(x, y, 1)) {
            this.updateSelectionLimits(4, true, 2, 7);
        }
    }

    @Override
    protected final void onSelectPile() {
        if (CardGame.hand.size() > 0) {
            this.dropHand();
            // With autofill on, dropping cards onto a different pile ends the level.
            if (this.autoFill && CardGame.heldPile != CardGame.selectedPile) {
                this.endLevel(this.assistMode);
            }
        }
        else if (!CardGame.piles[CardGame.selectedPile].disabled) {
            // Selecting the stock deals, while selecting a column either finishes the level or
            // lifts cards.
            if (CardGame.selectedPile == 0) {
                this.checkMatches();
            }
            else if (CardGame.selectedPile >= 2) {
                if (this.finished) {
                    this.moveAndPop(CardGame.selectedPile, CardGame.selectedPile, CardGame.selectedDepth);
                    this.endLevel(this.assistMode);
                }
                else {
                    this.liftHeld();
                }
            }
        }
    }

    @Override
    protected final void onSelectAlt() {
        // Ignored while the game is busy.
        if (this.isBusy()) {
            return;
        }
        this.onSelectPile();
    }

    @Override
    protected final void onEmptyPile(final int value) {
    }

    @Override
    protected final void refreshSelection() {
        this.updateSelectionLimits(4, false, 2, 7);
        this.computeDropAllowances(4, 1, true, 2, 7, 4, 4);
        if (this.autoFill) {
            // Autofill locks the stock and unlocks piles 2 to 8.
            CardGame.piles[0].disabled = true;
            for (int i = 2; i < 9; ++i) {
                CardGame.piles[i].disabled = false;
            }
        }
    }

    @Override
    protected void computeDropAllowances(final int rule, final int spacing, final boolean restrictToEmpty, final int start, final int end, final int minCount, final int maxCount) {
        for (int i = 0; i < this.pileTotal; ++i) {
            boolean enabled = false;
            final IntList list = CardGame.piles[i];
            if (CardGame.hand.size() == 0) {
                // With an empty hand, a pile is selectable if it has cards or its selection equals
                // 14.
                enabled = (list.size() > 0 || list.selection == 14);
            }
            else {
                final int card = CardGame.hand.getAt(0);
                if (CardGame.heldPile == i) {
                    // The pile the hand came from stays enabled so the cards can be put back;
                    // piles from start up to, but not including, it are checked against the rule
                    // using the hand's first card.
                    enabled = true;
                }
                else if (i >= start && i < CardGame.heldPile) {
                    enabled = this.checkRule(rule, list.peek(), card);
                }
            }
            CardGame.piles[i].disabled = !enabled;
        }
    }

    @Override
    protected final void onFlag(final int mode, final boolean flag) {
        if (mode == 1) {
            this.revealCards(mode, false, false, flag);
        }
    }

    @Override
    protected void onFrame(final boolean flag) {
    }

    @Override
    protected final boolean tryFinish(final boolean flag) {
        for (int i = 0; i < 4; ++i) {
            this.currentRow = 2 + i;
            final IntList list = CardGame.piles[this.currentRow];
            final int size = list.size();
            // A column with fewer than four cards cannot hold a set.
            if (size < 4) {
                this.currentRow = -1;
            }
            else {
                // Rank is the low four bits of a card value, and the top card and the three below
                // it must all match.
                final int rank = list.getAt(size - 1) & 0xF;
                int matches = 1;
                for (int j = 1; j < 4; ++j) {
                    if (rank == (list.getAt(size - j - 1) & 0xF)) {
                        ++matches;
                    }
                }
                if (matches == 4) {
                    this.moveRun(this.currentRow, 1, 4, true);
                    // consecutive ranks (wrapping from 13 to 1) extend the streak
                    if (rank == this.lastValue + 1 || (rank == 1 && this.lastValue == 13)) {
                        ++this.spare;
                    }
                    else {
                        // Any break restarts the streak at 1, so ranks 5, 6, 7 give 3 while 5, 6,
                        // 9 give 1.
                        this.spare = 1;
                    }
                    // Only the first matching column is handled per call.
                    this.lastValue = rank;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected final int checkEnd(final boolean flag) {
        // Ends with 5 once hasEnoughCards(52, 1, 1) holds, otherwise 0.
        return this.hasEnoughCards(52, 1, 1) ? 5 : 0;
    }

    @Override
    protected final boolean canFinish() {
        return false;
    }

    public boolean handleAction(final int id) {
        if (id == 30) {
            // Id 30 asks whether exactly three consecutive-rank sets have been removed; any other
            // id checks for at least four cards in pile 1 before any redeal.
            return this.spare == 3;
        }
        return CardGame.piles[1].size() >= 4 && !this.cleared;
    }

    public void saveState(final DataOutputStream dataOutputStream) throws IOException {
        // Only the cleared flag is stored, and loadState must read it back in the same position.
        dataOutputStream.writeBoolean(this.cleared);
    }

    public void loadState(final DataInputStream dataInputStream) throws IOException {
        this.cleared = dataInputStream.readBoolean();
    }

    @Override
    protected void updateSelectionLimits(final int rule, final boolean forward, final int start, final int end) {
        if (GameEngine.levelWon) {
            if (this.finished) {
                // After a win, depth may range from 0 to two below the pile size: a pile of 5
                // gives 0 to 3.
                int last = CardGame.piles[CardGame.selectedPile].size();
                if (last > 0) {
                    --last;
                }
                if (last > 0) {
                    --last;
                }
                CardGame.minDepth = 0;
                CardGame.maxDepthLimit = last;
                if (CardGame.selectedDepth < CardGame.minDepth) {
                    CardGame.selectedDepth = CardGame.minDepth;
                }
                else if (CardGame.selectedDepth > last) {
                    CardGame.selectedDepth = last;
                }
            }
            else if (this.autoFill) {
                // With autofill, depth is pinned to the top card.
                int last = CardGame.piles[CardGame.selectedPile].size();
                if (last > 0) {
                    --last;
                }
                CardGame.minDepth = last;
                CardGame.maxDepthLimit = last;
                CardGame.selectedDepth = last;
            }
        }
        else {
            super.updateSelectionLimits(rule, forward, start, end);
        }
    }

    @Override
    protected void onStart() {
        // Re-enables all nine piles before refreshSelection applies the rules again.
        for (int i = 0; i < 9; ++i) {
            CardGame.piles[i].disabled = false;
        }
        this.refreshSelection();
    }

    @Override
    protected void onFinish() {
        if (this.finished) {
            boolean found = false;
            for (int i = 0; i < 9; ++i) {
                // Piles 0 and 1, and any pile with at most one card, are disabled; the first pile
                // left enabled becomes the selection.
                if (i < 2 || i >= 9 || CardGame.piles[i].size() <= 1) {
                    CardGame.piles[i].disabled = true;
                }
                if (!CardGame.piles[i].disabled && !found) {
                    this.setSelectedPile(i);
                    found = true;
                }
            }
        }
        else {
            // Otherwise the stock is locked, and if it was selected, the selection is moved off
            // it.
            CardGame.piles[0].disabled = true;
            if (CardGame.selectedPile == 0) {
                this.onClick(1, 0);
                CardGame.updateDrag();
            }
        }
        this.updateSelectionLimits(4, false, 2, 7);
    }
}
