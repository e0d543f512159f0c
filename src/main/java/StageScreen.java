import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Four tableau piles (2 to 5) are dealt from pile 0. Four equal ranks on top of a pile are moved
 * off, and runs of consecutive ranks build a streak.
 */
public class StageScreen extends CardGame {
    private static final int[] ROW_SPANS = { 4, 12, 28 };
    private static final int[] COL_SPANS = { 20, 20, 20 };
    private int stage;
    private boolean cleared;
    private int currentRow;
    private int lastValue;

    public StageScreen() {
        super(13, Strings.getText(282), 195, 65550, 50, 30, 2, 4, ROW_SPANS, COL_SPANS, 9, 0, 2, 7, -1, 9362, 52428, 0,
                0);
        this.currentRow = -1;
    }

    @Override
    public final void setupBoard(final int x, final int y) {
        this.layoutPile(0, 0, 0, 5, 14, 0, 0);
        this.layoutPile(1, 6, 0, 4, 13, 0, 0);
        for (int i = 0; i < 4; ++i) {
            this.layoutPile(2 + i, 1 + i, 0, 2, 13, 1, 0);
        }
        // remaining piles are moved off screen
        for (int j = 6; j < CardGame.piles.length; ++j) {
            CardGame.piles[j].setLayout(-100, -100, 4, 15, 0, 0, 0);
        }
        this.placeCards(new int[] { -1, 12 }, x, y, true, true);
    }

    @Override
    protected final void resetState() {
        // Stage 1 deals one card to each pile per deal.
        this.stage = 1;
        this.selectPile(2);
        pushCard(CardGame.piles[0], 1);
        this.tableauStart = 2;
        this.tableauCount = 4;
        this.lastValue = 0;
        this.streak = 0;
        this.cleared = false;
        CardGame.endMode = 3;
    }

    @Override
    protected final void checkMatches() {
        final boolean refresh = true;
        final int count = CardGame.piles[0].size();
        if (count > 0) {
            CardGame.setDealDelay(150, 75);
            for (int i = 0; i < 4; ++i) {
                // Each pile gets min(stage, count) cards, where count is read once before dealing.
                CardGame.moveCards(0, 2 + i, GameView.min(this.stage, count));
            }
        }
        else {
            // gather all tableau cards back into the stock, then deal one to each
            for (int j = 0; j < 4; ++j) {
                final int pile = 5 - j;
                for (int size = CardGame.piles[pile].size(), k = 0; k < size; ++k) {
                    CardGame.moveCards(pile, 0, 1);
                }
            }
            for (int l = 0; l < 4; ++l) {
                CardGame.moveCards(0, 2 + l, 1);
            }
            this.cleared = true;
        }
        if (refresh) {
            CardGame.updatePiles();
        }
    }

    @Override
    protected final void onTouch(final int x, final int y) {
        if (this.tryPlace(x, y, 1)) {
            this.selectRange(4, true, 2, 7);
        }
    }

    @Override
    protected final void processTurn() {
        if (CardGame.stock.size() > 0) {
            this.processStockTurn();
            if (this.dropping && CardGame.heldPile != CardGame.selectedPile) {
                this.completeMove(this.pendingMove);
            }
        }
        else if (!CardGame.piles[CardGame.selectedPile].disabled) {
            if (CardGame.selectedPile == 0) {
                this.checkMatches();
            }
            else if (CardGame.selectedPile >= 2) {
                if (this.picking) {
                    this.beginMove(CardGame.selectedPile, CardGame.selectedPile, CardGame.selectedDepth);
                    this.completeMove(this.pendingMove);
                }
                else {
                    this.processPileTurn();
                }
            }
        }
    }

    @Override
    protected final void updateTurn() {
        if (this.isBusy()) {
            return;
        }
        this.processTurn();
    }

    @Override
    protected final void onIdle(final int value) {
    }

    @Override
    protected final void resetRows() {
        this.selectRange(4, false, 2, 7);
        this.markRows(4, 1, 2, 7, 4, 4);
        if (this.dropping) {
            CardGame.piles[0].disabled = true;
            for (int i = 2; i < 9; ++i) {
                CardGame.piles[i].disabled = false;
            }
        }
    }

    @Override
    protected void markRows(final int rule, final int spacing, final int start, final int end, final int minCount, final int maxCount) {
        for (int i = 0; i < this.pileCount; ++i) {
            boolean enabled = false;
            final IntList list = CardGame.piles[i];
            // With nothing held, a pile is active if it has cards or selection 14. While holding,
            // the held pile is active, plus piles from start up to the held one whose top card
            // matches the rule.
            if (CardGame.stock.size() == 0) {
                enabled = (list.size() > 0 || list.selection == 14);
            }
            else {
                final int card = CardGame.stock.get(0);
                if (CardGame.heldPile == i) {
                    enabled = true;
                }
                else if (i >= start && i < CardGame.heldPile) {
                    enabled = this.matchesRule(rule, list.top(), card);
                }
            }
            CardGame.piles[i].disabled = !enabled;
        }
    }

    @Override
    protected final void onFrame(final int mode, final boolean flag) {
        if (mode == 1) {
            this.refreshSelection(mode, false, false, flag);
        }
    }

    @Override
    protected void onFrame2(final boolean flag) {
    }

    @Override
    protected final boolean findFour(final boolean flag) {
        for (int i = 0; i < 4; ++i) {
            this.currentRow = 2 + i;
            final IntList list = CardGame.piles[this.currentRow];
            final int size = list.size();
            if (size < 4) {
                this.currentRow = -1;
            }
            else {
                // The low four bits of a card are its rank.
                final int rank = list.get(size - 1) & 0xF;
                int matches = 1;
                for (int j = 1; j < 4; ++j) {
                    if (rank == (list.get(size - j - 1) & 0xF)) {
                        ++matches;
                    }
                }
                if (matches == 4) {
                    this.tryMove(this.currentRow, 1, 4, true);
                    // consecutive ranks (wrapping from 13 to 1) extend the streak
                    if (rank == this.lastValue + 1 || (rank == 1 && this.lastValue == 13)) {
                        ++this.streak;
                    }
                    else {
                        this.streak = 1;
                    }
                    this.lastValue = rank;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected final int checkWin(final boolean flag) {
        return this.hasCardCount(52, 1, 1) ? 5 : 0;
    }

    @Override
    protected final boolean allowsUndo() {
        return false;
    }

    /**
     * Id 30 asks for a streak of exactly 3. Other ids need at least four cards in pile 1 and no
     * redeal yet.
     */
    public boolean canClear(final int id) {
        if (id == 30) {
            return this.streak == 3;
        }
        return CardGame.piles[1].size() >= 4 && !this.cleared;
    }

    /**
     * Only `cleared` is stored. loadState must read the same single boolean.
     */
    public void saveState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(this.cleared);
    }

    public void loadState(final DataInputStream dataInputStream) throws IOException {
        this.cleared = dataInputStream.readBoolean();
    }

    @Override
    protected void selectRange(final int rule, final boolean forward, final int start, final int end) {
        if (GameEngine.useCustomLayout) {
            if (this.picking) {
                // When picking, depths run from 0 to two below the size, but never below 0. For
                // example, 5 cards allow depths 0 to 3.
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
            else if (this.dropping) {
                // When dropping, only the top position can be chosen.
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
            super.selectRange(rule, forward, start, end);
        }
    }

    @Override
    protected void resetState2() {
        for (int i = 0; i < 9; ++i) {
            CardGame.piles[i].disabled = false;
        }
        this.resetRows();
    }

    @Override
    protected void finishTurn() {
        if (this.picking) {
            boolean found = false;
            for (int i = 0; i < 9; ++i) {
                // Piles 0 and 1, and piles with at most one card, cannot be picked. The first pile
                // still enabled gets the selection.
                if (i < 2 || i >= 9 || CardGame.piles[i].size() <= 1) {
                    CardGame.piles[i].disabled = true;
                }
                if (!CardGame.piles[i].disabled && !found) {
                    this.selectPile(i);
                    found = true;
                }
            }
        }
        else {
            CardGame.piles[0].disabled = true;
            if (CardGame.selectedPile == 0) {
                // With pile 0 selected, a touch is simulated at (1, 0) and the turn ends.
                this.onTouch(1, 0);
                CardGame.endTurn();
            }
        }
        this.selectRange(4, false, 2, 7);
    }
}
