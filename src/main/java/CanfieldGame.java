/*
 * Runs a game in which a tableau card goes to pile 29 when its value is one above or below pile
 * 29's top card, with 1 and 13 counting as adjacent, and pile 0 deals the next card onto pile 29.
 * Piles 1–28 form a pyramid laid out by layoutCards. A card is playable only once both cards
 * listed for it in PILE_LINKS are gone. updateVisibleCards records one playable pile per column in
 * visibleCards, which moveCursor walks, and isGameOver counts the cards added to pile 29 since
 * baseCount.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CanfieldGame extends CardGame {
    private static final int[] ROW_SIZES = new int[] {1, 2, 3};
    private static final int[] COLUMN_SIZES = new int[] {20, 25, 25};
    /**
     * Playable pile for each of ten columns, or -1; filled by updateVisibleCards and walked by
     * moveCursor.
     */
    private int[] visibleCards = new int[10];
    private int[] pileHeights;
    /**
     * Slot in visibleCards under the cursor, or -1 when the cursor is on pile 0; this is the only
     * field saved.
     */
    private int focusIndex;
    /**
     * Slot to return to when the cursor leaves pile 0.
     */
    private int lastFocusIndex;
    // Indices of the two cards covering each tableau card; -2 means uncovered
    private static final int[][] PILE_LINKS = new int[][] {{3, 4}, {5, 6}, {7, 8}, {9, 10}, {10, 11}, {12, 13}, {13, 14}, {15, 16}, {16, 17}, {18, 19}, {19, 20}, {20, 21}, {21, 22}, {22, 23}, {23, 24}, {24, 25}, {25, 26}, {26, 27}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}, {-2, -2}};
    /**
     * Pile number at each row and column; -1 marks a gap. Row 0 holds piles 1–3, row 1 piles 4–9,
     * row 2 piles 10–18 and row 3 piles 19–28, and each column is a visibleCards slot.
     */
    private static final int[][] TABLEAU_GRID = new int[][] {{-1, 1, -1, -1, 2, -1, -1, 3, -1, -1}, {-1, 4, 5, -1, 6, 7, -1, 8, 9, -1}, {-1, 10, 11, 12, 13, 14, 15, 16, 17, 18}, {19, 20, 21, 22, 23, 24, 25, 26, 27, 28}};

    public CanfieldGame() {
        super(14, GameUtil.getText(287), 65551, 120, 50, 1, ROW_SIZES, COLUMN_SIZES, 30, 2, 7);
    }

    /**
     * Row r of the peaks has three groups of r+1 piles, spaced three quarters of a card width
     * apart and indented by half a step per missing card. Rows are half a card height apart. A
     * full row of ten follows, and piles 29 and 0 go on rowY[1] below.
     */
    public final void layoutCards(int i, int i2) {
        int i3;
        setupLayout(new int[]{3, -1}, i, i2, false, false);
        this.pileHeights = new int[4];
        int i4 = 1;
        i2 = rowY[0];
        i3 = (this.cardWidth * 3) / 4;
        this.pileHeights[0] = 1;
        for (i = 0; i < 3; i++) {
            for (int i5 = 0; i5 < 3; i5++) {
                int x = (startX + (((2 - i) * i3) / 2)) + ((i5 * i3) * 3);
                int i6 = 0;
                while (i6 <= i) {
                    piles[i4].layout(x, i2, 4, -1, 1, 1);
                    x += i3;
                    i6++;
                    i4++;
                }
            }
            i2 += this.cardHeight / 2;
        }
        i = startX - (i3 / 2);
        for (int i7 = 0; i7 < 10; i7++) {
            piles[i4].layout(i, i2, 4, -1, 1, 0);
            i4++;
            i += i3;
        }
        i2 += this.cardHeight / 2;
        i = i2 + 60;
        if (i - 6 >= rowY[1]) {
            // The net effect sets rowY[1] to i2+54 whenever the tableau bottom plus 54 reaches it,
            // so the stock row never overlaps the tableau.
            rowY[1] = rowY[1] + ((i2 + 60) - 6) - rowY[1];
        }
        i = startX + (i3 * 2);
        i2 = rowY[1];
        piles[29].layout(i, i2, 4, 13, 0, 0);
        piles[0].layout(startX, i2, 5, 13, 0, 0);
    }

    protected final void startGame() {
        for (int i = 0; i < 10; i++) {
            // Slots start as piles 19–28, the uncovered bottom row; for example, slot 0 holds 19.
            this.visibleCards[i] = (i + 1) + 18;
        }
        // With focus -1 and lastFocusIndex 0, the first vertical move goes to slot 0.
        this.focusIndex = -1;
        this.lastFocusIndex = 0;
        selectPile(20);
        focusPile(piles[0], 1);
        this.mode = 2;
        this.baseCount = 0;
    }

    /**
     * Deals one card from pile 0 to pile 29 with score and endMove only when pile 0 has cards.
     * baseCount is always reset afterwards; for example, 10 cards on pile 29 make it 11.
     */
    protected final void dealReserve() {
        Object obj = null;
        if (piles[0].size > 0) {
            obj = 1;
            addScore(150, 75);
            moveRun(0, 29, 1);
        }
        if (obj != null) {
            endMove();
        }
        this.baseCount = piles[29].size + 1;
    }

    /**
     * Acts only in phases 2–3. It refreshes visibleCards, drops slots whose pile emptied, and
     * moves focusIndex through the remaining slots with wraparound, but only while the focus is on
     * the tableau. Nonzero vertical input toggles between the tableau and pile 0; leaving for pile
     * 0 is refused while pile 0 is blocked.
     */
    protected final void moveCursor(int i, int i2) {
        if (this.phase > 1 && this.phase <= 3) {
            int i3;
            updateVisibleCards(false);
            int filled = 0;
            for (i3 = 0; i3 < 10; i3++) {
                if (this.visibleCards[i3] > -1 && piles[this.visibleCards[i3]].size == 0) {
                    this.visibleCards[i3] = -1;
                }
                if (this.visibleCards[i3] > -1) {
                    filled++;
                }
            }
            if (filled == 0) {
                this.focusIndex = -1;
                this.cursorPile = 0;
                return;
            }
            if (i > 0) {
                if (this.focusIndex > -1) {
                    do {
                        this.focusIndex++;
                        if (this.focusIndex >= 10) {
                            // Wraps from 9 to 0, so focus on slot 9 moves to the first filled slot
                            // from 0.
                            this.focusIndex = 0;
                        }
                    } while (this.visibleCards[this.focusIndex] == -1);
                    this.cursorPile = this.visibleCards[this.focusIndex];
                }
            } else if (i < 0 && this.focusIndex > -1) {
                do {
                    this.focusIndex--;
                    if (this.focusIndex < 0) {
                        this.focusIndex = 9;
                    }
                } while (this.visibleCards[this.focusIndex] == -1);
                this.cursorPile = this.visibleCards[this.focusIndex];
            }
            if (i2 == 0) {
                return;
            }
            // Toggle between the tableau and the stock pile
            if (this.focusIndex < 0) {
                this.focusIndex = this.lastFocusIndex;
            } else if (!piles[0].blocked) {
                this.lastFocusIndex = this.focusIndex;
                this.focusIndex = -1;
            } else {
                return;
            }
            if (this.focusIndex < 0) {
                this.cursorPile = 0;
                return;
            }
            i3 = this.visibleCards[this.focusIndex];
            // The remembered slot may have emptied meanwhile, so the loop moves forward to a
            // filled one.
            while (i3 < 0) {
                i = this.focusIndex + 1;
                this.focusIndex = i;
                if (i >= 10) {
                    this.focusIndex = 0;
                }
                i3 = this.visibleCards[this.focusIndex];
            }
            this.cursorPile = this.visibleCards[this.focusIndex];
        }
    }

    /**
     * On pile 0 this deals from the stock. Otherwise it plays the cursor pile's top card to pile
     * 29 if the values are adjacent or anyMoveAllowed is set. For example, with 13 on pile 29,
     * both 1 and 12 are accepted.
     */
    protected final void moveSelectedCard() {
        if (this.cursorPile == 0) {
            dealReserve();
            return;
        }
        int topCard = piles[29].topCard() & 15;
        int i2 = piles[this.cursorPile].topCard() & 15;
        // Ranks one apart, with King and Ace adjacent
        Object obj = (((topCard + 1 == i2 || topCard - 1 == i2) || (topCard == 1 && i2 == 13)) || (topCard == 13 && i2 == 1)) ? 1 : null;
        if (obj != null || this.anyMoveAllowed) {
            saveUndo();
            transfer(this.cursorPile, 29, 1, false);
            piles[this.cursorPile].takeFrom(piles[29], 1);
            // Reveals face-down cards on piles that have just become playable, before the cursor
            // advances.
            updateVisibleCards(true);
            piles[29].takeFrom(piles[this.cursorPile], 1);
            endMove();
            moveCursor(1, 0);
            // With anyMoveAllowed the win sound plays and baseCount resets as in dealReserve.
            if (this.anyMoveAllowed) {
                playSound(winSound);
                this.baseCount = piles[29].size + 1;
            }
        }
    }

    protected final void autoMove() {
        moveSelectedCard();
    }

    protected final void onKeyAction(int i) {
        // Only tableau piles 1–28 respond to this key.
        if (i == 51 && this.cursorPile >= 1 && this.cursorPile < 29) {
            moveSelectedCard();
        }
    }

    /**
     * Acts only for pile 29. The number of fully cleared rows picks a hint slot through indexFor,
     * and messages[2] is formatted with that slot's hintCounts entry; for example, clearing only
     * the bottom row gives 1.
     */
    protected final void updateHint(int i, boolean z) {
        if (i == 29) {
            // Count tableau rows that have been cleared completely
            int i2 = 0;
            for (int i3 = 0; i3 < 4; i3++) {
                i = 1;
                for (int i4 = 0; i4 < 10; i4++) {
                    int i5 = TABLEAU_GRID[i3][i4];
                    if (i5 > -1) {
                        if (piles[i5].size != 0) {
                            i = 0;
                        }
                    }
                }
                if (i != 0) {
                    i2++;
                }
            }
            i = indexFor(i2, 0);
            if (i >= 0) {
                showHint(GameUtil.format(this.messages[2], new String[]{Integer.toString(this.hintCounts[i])}), this.hintTexts[i]);
            }
        }
    }

    protected final void refreshPlayable() {
        // Clearing first stops slots from keeping piles that are no longer playable, since
        // updateVisibleCards only ever writes slots.
        for (int i = 0; i < 10; i++) {
            this.visibleCards[i] = -1;
        }
        updateVisibleCards(false);
        if (this.cursorPile > 0 && !isPileFree(this.cursorPile - 1)) {
            moveCursor(1, 0);
        }
    }

    /**
     * Takes a zero-based PILE_LINKS index and adds 1 to get pile numbers. For example, index 0
     * (pile 1) is free only once piles 4 and 5 are empty. Entries of -2 become -1, which frees the
     * card at once.
     */
    private static boolean isPileFree(int i) {
        int i2 = PILE_LINKS[i][0] + 1;
        int i3 = PILE_LINKS[i][1] + 1;
        boolean z = true;
        if (!(i2 <= -1 || (piles[i2].size == 0 && piles[i3].size == 0))) {
            z = false;
        }
        return z;
    }

    /**
     * Deals a card itself when pile 29 is empty and pile 0 has cards, so this check changes game
     * state.
     */
    protected final boolean isAutoMoveAvailable(boolean z) {
        if (piles[29].size != 0 || piles[0].size <= 0) {
            return false;
        }
        dealReserve();
        return true;
    }

    /**
     * Rows are scanned top to bottom, so a lower playable pile overwrites a higher one in the same
     * column. With z true, face-down playable piles are revealed.
     */
    private void updateVisibleCards(boolean z) {
        for (int i4 = 0; i4 < 4; i4++) {
            for (int i2 = 0; i2 < 10; i2++) {
                int i5 = TABLEAU_GRID[i4][i2];
                if (i5 > -1 && isPileFree(i5 - 1) && piles[i5].size > 0) {
                    this.visibleCards[i2] = i5;
                    if (piles[i5].faceDown > 0 && z) {
                        revealPile(i5);
                    }
                }
            }
        }
    }

    protected final int getScore(boolean z) {
        // Scores 5 only when the board is unlocked, pile 29 has cards and piles 1–28 are all
        // empty.
        if (!Board.isLocked() && piles[29].size > 0) {
            int i = 0;
            for (int i2 = 1; i2 < 29; i2++) {
                if (piles[i2].size > 0) {
                    i++;
                }
            }
            if (i == 0) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * When called with 6, it returns true if timeLimitA is non-negative and moves exceed it, or if
     * piles 1–28 are empty while pile 29 holds cards on an unlocked board. Otherwise progress is
     * pile 29's size minus baseCount, checked against timeLimitB; for example, 15 cards with
     * baseCount 11 give 4.
     */
    public final boolean isGameOver(int i) {
        if (i == 6) {
            if (GameScreen.timeLimitA <= -1 || this.moves <= GameScreen.timeLimitA) {
                if (piles[29].size > 0 && !Board.isLocked()) {
                    for (i = 1; i < 29; i++) {
                        if (piles[i].size > 0) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            return true;
        }
        this.progress = piles[29].size - this.baseCount;
        if (this.progress >= GameScreen.timeLimitB) {
            return true;
        }
        return false;
    }

    public final void saveState(DataOutputStream dataOutputStream) throws IOException {
        // Must stay in the same order as loadState.
        dataOutputStream.writeInt(this.focusIndex);
    }

    public final void loadState(DataInputStream dataInputStream) throws IOException {
        this.focusIndex = dataInputStream.readInt();
    }

    /**
     * Only pile 0 and piles listed in visibleCards respond. The first unblocked one under the
     * point is selected, or played if it is already selected.
     */
    public final void onMouseClick(int i, int i2, int i3) {
        if (i == 0) {
            int[] iArr = new int[4];
            for (int i4 = 0; i4 < this.pileCount; i4++) {
                Object obj = null;
                for (i = 0; i < 10; i++) {
                    if (i4 == this.visibleCards[i]) {
                        obj = 1;
                        break;
                    }
                }
                if (i4 == 0 || obj != null) {
                    piles[i4].getBounds(iArr, false);
                    if (i2 >= iArr[0] && i2 <= iArr[0] + iArr[2] && i3 >= iArr[1] && i3 <= iArr[1] + iArr[3] && !piles[i4].blocked) {
                        if (this.cursorPile != i4) {
                            selectPile(i4);
                            refreshPlayable();
                            refreshView();
                            return;
                        }
                        moveSelectedCard();
                        return;
                    }
                }
            }
        }
    }

    protected final void onUndo() {
        // Blocks pile 0 after undo; if the cursor sat there, a vertical move returns it to the
        // tableau.
        piles[0].blocked = true;
        if (this.cursorPile == 0) {
            moveCursor(0, 1);
            refreshView();
        }
    }

    protected final void onRedo() {
        // Redo unblocks pile 0 so the cursor can reach the stock again.
        piles[0].blocked = false;
    }

    protected final void onSelectionChanged(boolean z) {
    }
}
