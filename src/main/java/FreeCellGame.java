/*
 * Runs a pairing game on the CardGame base: the player lifts the top card of one pile and drops it
 * on another pile whose top card has the same value in its low four bits, and both cards go to
 * pile 17. layoutCards places the piles. startGame and moveCursor keep a cursor on a five-by-five
 * grid of pile indices. refreshPlayable marks piles blocked so that cursor moves and clicks skip
 * them. moveSelectedCard and autoMove make the match and update progress and lastMoveSuit, which
 * isGameOver compares against GameScreen.timeLimitB.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FreeCellGame extends CardGame {
    /**
     * Passed unchanged to the CardGame constructor; this class never reads these arrays itself.
     */
    private static final int[] CELL_OFFSETS_X = {1, 5, 10, 20, 25};
    private static final int[] CELL_OFFSETS_Y = {10, 10, 15, 25, 30};
    // Pile index at each cursor position (row, column)
    private static final int[][] CELL_GRID = new int[][] {{1, 2, 3, 4, 7}, {5, 16, 16, 6, 7}, {8, 16, 16, 9, 10}, {11, 12, 13, 14, 10}, {15, 15, 15, 15, 15}};
    /**
     * Cursor column in CELL_GRID, kept in 0..4 by the modulo arithmetic in moveCursor.
     */
    private int cursorCol;
    /**
     * Cursor row in CELL_GRID, kept in 0..4 the same way.
     */
    private int cursorRow;
    /**
     * Masked value of the last matched card, used to detect ascending runs; it is the only field
     * written by saveState.
     */
    private int lastMoveSuit;

    public FreeCellGame() {
        super(15, GameUtil.getText(293), 65552, 200, 100, 1, CELL_OFFSETS_X, CELL_OFFSETS_Y, 18, 2, 7);
    }

    /**
     * Places the piles row by row, 60 pixels apart. Piles 1–4 sit 38 apart, then piles 5 and 6
     * with pile 7, then piles 8 and 9 with pile 10, then piles 11–14, and pile 15 lower down. Pile
     * 16 sits in the middle, and piles 0 and 17 share one spot.
     */
    public final void layoutCards(int i, int i2) {
        int i3;
        int i4;
        int i5;
        int i6;
        setupLayout(new int[]{9, 5}, i, i2, false, false);
        int i7 = 1;
        // startX centres a block 219 pixels wide on the board.
        startX = (Board.width - 219) / 2;
        i = startX;
        i2 = rowY[0];
        for (i3 = 0; i3 < 4; i3++) {
            piles[i7].layout(i, i2, 4, -1, 3, 2);
            i += 38;
            i7++;
        }
        i2 += 60;
        i3 = startX;
        for (i4 = 0; i4 < 2; i4++) {
            piles[i7].layout(i3, i2, 4, -1, 3, 2);
            i3 += 114;
            i7++;
        }
        // Steps back from startX+228, so pile 7 lands at startX+181, to the right of pile 6,
        // matching its right-hand cell in CELL_GRID.
        i3 -= 47;
        piles[7].layout(i3, i2, 0, -1, 3, 2);
        i7++;
        i2 += 60;
        i4 = startX;
        for (i5 = 0; i5 < 2; i5++) {
            piles[i7].layout(i4, i2, 4, -1, 3, 2);
            i4 += 114;
            i7++;
        }
        i4 -= 47;
        piles[10].layout(i4, i2, 2, -1, 3, 2);
        i7++;
        i2 += 60;
        i5 = startX;
        for (i6 = 0; i6 < 4; i6++) {
            piles[i7].layout(i5, i2, 4, -1, 3, 2);
            i5 += 38;
            i7++;
        }
        i2 += 72;
        i6 = startX;
        piles[15].layout(i6, i2, 1, -1, 7, 6);
        // Pile 16 sits 57 right of startX and 90 below the first row, halfway between the second
        // and third rows, matching its four central cells in CELL_GRID.
        piles[16].layout(startX + 38 + 19, rowY[0] + 60 + 30, 4, -1, 3, 2);
        i6 = startX + 190;
        // Piles 0 and 17 share one position; pile 17 receives every matched pair.
        piles[0].layout(i6, i2, 4, 13, 0, 0);
        piles[17].layout(i6, i2, 4, 15, 0, 0);
    }

    protected final void startGame() {
        boolean z = true;
        // Pile 1 is CELL_GRID[0][0], so the selected pile agrees with the zeroed column and row
        // below.
        selectPile(1);
        focusPile(piles[0], 1);
        this.cursorCol = 0;
        this.cursorRow = 0;
        highlight(0, z, 1, 16);
        this.mode = 1;
        this.progress = 0;
    }

    /**
     * Left empty, so a call here changes nothing.
     */
    protected final void dealReserve() {
    }

    /**
     * Acts only while phase is 2 or 3. Horizontal input scans rows from the current one, and
     * within each row scans columns forward (or backward when i is negative) with wraparound. It
     * stops at the first cell whose pile is unblocked, non-empty and not the current pile. A
     * successful horizontal move returns before vertical input is looked at. Vertical input scans
     * columns, then rows, the same way. If nothing qualifies, the cursor stays put.
     */
    protected final void moveCursor(int i, int i2) {
        if (this.phase > 1 && this.phase <= 3) {
            boolean z;
            int i3;
            int i4;
            int i5;
            int i6;
            int i7;
            if (i > 0) {
                for (i3 = this.cursorRow; i3 < this.cursorRow + 5; i3++) {
                    i5 = i3 % 5;
                    for (i6 = this.cursorCol; i6 < this.cursorCol + 5; i6++) {
                        i7 = i6 % 5;
                        i4 = CELL_GRID[i5][i7];
                        // The test compares against the current pile rather than the current cell,
                        // so repeated indices such as 16 or 15 are passed over in one step.
                        if (!(piles[i4].blocked || i4 == this.cursorPile)) {
                            if (piles[i4].size > 0) {
                                this.cursorPile = i4;
                                this.cursorCol = i7;
                                this.cursorRow = i5;
                                z = true;
                                highlight(0, z, 1, 16);
                                return;
                            }
                        }
                    }
                }
            } else if (i < 0) {
                for (i3 = this.cursorRow; i3 < this.cursorRow + 5; i3++) {
                    i5 = i3 % 5;
                    for (i6 = this.cursorCol; i6 >= this.cursorCol - 5; i6--) {
                        // Adding 5 before the modulo keeps the column non-negative; for example,
                        // column 0 stepping left gives (−1+5)%5 = 4.
                        i7 = (i6 + 5) % 5;
                        i4 = CELL_GRID[i5][i7];
                        if (!(piles[i4].blocked || i4 == this.cursorPile)) {
                            if (piles[i4].size > 0) {
                                this.cursorPile = i4;
                                this.cursorCol = i7;
                                this.cursorRow = i5;
                                z = true;
                                highlight(0, z, 1, 16);
                                return;
                            }
                        }
                    }
                }
            }
            if (i2 > 0) {
                // i2 is reused as the column counter once its sign has been read.
                for (i2 = this.cursorCol; i2 < this.cursorCol + 5; i2++) {
                    i3 = i2 % 5;
                    for (i5 = this.cursorRow; i5 < this.cursorRow + 5; i5++) {
                        i4 = i5 % 5;
                        i6 = CELL_GRID[i4][i3];
                        if (!(piles[i6].blocked || i6 == this.cursorPile)) {
                            if (piles[i6].size > 0) {
                                this.cursorPile = i6;
                                this.cursorCol = i3;
                                this.cursorRow = i4;
                                z = true;
                                highlight(0, z, 1, 16);
                                return;
                            }
                        }
                    }
                }
            } else if (i2 < 0) {
                for (i = this.cursorCol; i < this.cursorCol + 5; i++) {
                    i2 = i % 5;
                    for (i3 = this.cursorRow; i3 > this.cursorRow - 5; i3--) {
                        // The +5 keeps the row non-negative; for example, row 0 moving up becomes
                        // row 4.
                        i5 = (i3 + 5) % 5;
                        i4 = CELL_GRID[i5][i2];
                        if (!(piles[i4].blocked || i4 == this.cursorPile)) {
                            if (piles[i4].size > 0) {
                                this.cursorPile = i4;
                                this.cursorCol = i2;
                                this.cursorRow = i5;
                                z = true;
                                highlight(0, z, 1, 16);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With a card held and the cursor on a different pile whose masked top card matches, it saves
     * undo and sends one card from the source pile and one from the cursor pile to pile 17.
     * Dropping on the source cancels the pick. With nothing held, the selection is cleared. A
     * non-matching target moves nothing.
     */
    protected final void moveSelectedCard() {
        int i = 15;
        if (this.heldPile.size > 0) {
            if (this.cursorPile == this.sourcePile) {
                cancelPick();
                return;
            }
            // Masking with 15 keeps the low four bits, the only part compared; two cards whose low
            // bits are both 7 match whatever their higher bits.
            int topCard = this.heldPile.topCard() & i;
            if (sameSuit(topCard, piles[this.cursorPile].topCard() & i)) {
                this.heldPile.takeFrom(piles[this.sourcePile], 1);
                saveUndo();
                transfer(this.sourcePile, 17, 1, false);
                transfer(this.cursorPile, 17, 1, true);
                // revealPile runs only on piles that still hold more than one card after the
                // transfer.
                if (piles[this.sourcePile].size - 1 > 0) {
                    revealPile(this.sourcePile);
                }
                if (piles[this.cursorPile].size - 1 > 0) {
                    revealPile(this.cursorPile);
                }
                endMove();
                // Run tracking is skipped when selectedStageIndex is 7; isGameOver derives
                // progress from pile 17 when called with 7.
                if (GameScreen.selectedStageIndex != 7) {
                    // Count consecutive ascending pairs, wrapping from 13 to 1
                    if (this.lastMoveSuit + 1 == topCard || (this.lastMoveSuit == 13 && topCard == 1)) {
                        // For example, 5 after 4 raises progress, and 1 after 13 also counts; any
                        // other value restarts the run at 1.
                        this.progress++;
                    } else {
                        this.progress = 1;
                    }
                    this.lastMoveSuit = topCard;
                }
            }
            if (this.finishReady) {
                playSound(winSound);
            }
        } else {
            clearSelection();
        }
    }

    /**
     * Makes the same match as moveSelectedCard, but the target is the lowest-numbered pile from 1
     * to 16 that is unblocked, is not the source and has a matching top card. Only the first such
     * pile is played. Nothing happens if none matches or nothing is held.
     */
    protected final void autoMove() {
        int i = 15;
        if (this.heldPile.size > 0) {
            int topCard = this.heldPile.topCard() & i;
            int i2 = 0;
            for (i = 1; i < 17; i++) {
                // Empty piles are not tested here; the check relies on refreshPlayable having
                // blocked them while a card is held.
                if (!(piles[i].blocked || i == this.sourcePile || !sameSuit(topCard, piles[i].topCard() & 15))) {
                    this.heldPile.takeFrom(piles[this.sourcePile], 1);
                    saveUndo();
                    transfer(this.sourcePile, 17, 1, false);
                    transfer(i, 17, 1, true);
                    if (piles[this.sourcePile].size - 1 > 0) {
                        revealPile(this.sourcePile);
                    }
                    if (piles[i].size - 1 > 0) {
                        revealPile(i);
                    }
                    endMove();
                    if (GameScreen.selectedStageIndex != 7) {
                        if (this.lastMoveSuit + 1 == topCard || (this.lastMoveSuit == 13 && topCard == 1)) {
                            this.progress++;
                        } else {
                            this.progress = 1;
                        }
                        this.lastMoveSuit = topCard;
                    }
                    if (this.finishReady) {
                        playSound(winSound);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Acts only for pile 17. Half its size is the number of matched pairs, which indexFor maps to
     * a hint slot; a negative slot shows nothing.
     */
    protected final void updateHint(int targetPile, boolean z) {
        int i;
        if (targetPile == 17) {
            i = piles[17].size / 2;
            targetPile = indexFor(i, 0);
            if (targetPile >= 0) {
                showHint(hintPiles[targetPile], hintTexts[targetPile]);
            }
        }
    }

    /**
     * Plain equality on the masked values passed in.
     */
    private static boolean sameSuit(int i, int i2) {
        return i == i2;
    }

    /**
     * While a card is held, every pile except the cursor pile is blocked if it is empty or its top
     * card does not match; the |= keeps blocks already set. With nothing held, all blocks are
     * cleared, then piles 2, 3, 12 and 13 are blocked until finishReady whenever they are no
     * larger than both neighbours.
     */
    protected final void refreshPlayable() {
        int i;
        refreshBoard();
        if (this.heldPile.size > 0) {
            i = this.heldPile.topCard() & 15;
            // Starting at 1 leaves pile 0 untouched; pile 17 is included.
            for (int i4 = 1; i4 < 18; i4++) {
                int topCard = piles[i4].topCard() & 15;
                int i5 = piles[i4].size;
                if (i4 != this.cursorPile) {
                    if (i5 == 0) {
                        piles[i4].blocked = true;
                    } else {
                        piles[i4].blocked |= !sameSuit(i, topCard);
                    }
                }
            }
            return;
        }
        for (int i7 = 0; i7 < 18; i7++) {
            piles[i7].blocked = false;
            if ((i7 == 2 || i7 == 3 || i7 == 12 || i7 == 13) && !this.finishReady) {
                // For example, pile 2 holding 3 cards between piles of 4 and 5 is blocked; with 6
                // cards it is free.
                piles[i7].blocked = piles[i7].size <= piles[i7 - 1].size ? piles[i7].size <= piles[i7 + 1].size : false;
            }
        }
        if (this.phase == 2) {
            // Move the cursor off blocked or empty piles
            int i8 = 0;
            // Each failed moveCursor leaves the cursor where it is, so the loop is bounded by 17
            // tries and then prints a message.
            do {
                if (!piles[this.cursorPile].blocked && piles[this.cursorPile].size != 0) {
                    return;
                }
                moveCursor(1, 0);
            } while (++i8 != 17);
            System.out.println("piles empty");
        }
    }

    protected final boolean isAutoMoveAvailable(boolean z) {
        // The flag argument is ignored; the answer comes from CardGame.hasAutoMove.
        return hasAutoMove();
    }

    protected final int getScore(boolean z) {
        // All 52 cards on pile 17, that is 26 pairs, scores 5; anything less scores 0.
        if (piles[17].size == 52) {
            return 5;
        }
        return 0;
    }

    /**
     * When called with 7, progress comes from pile 17. It becomes 2 once the pile holds cards and
     * 4 when the newest pair's value equals the previous pair's, read at cards[size-4]. With one
     * to three cards it returns false at once. Otherwise the game ends when progress reaches
     * GameScreen.timeLimitB.
     */
    public final boolean isGameOver(int i) {
        if (i == 7) {
            if (piles[17].size > 0) {
                this.progress = 2;
                if (piles[17].size >= 4) {
                    if ((piles[17].topCard() & 15) == (piles[17].cards[piles[17].size - 4] & 15)) {
                        this.progress = 4;
                    }
                } else {
                    return false;
                }
            }
        }
        if (this.progress >= GameScreen.timeLimitB) {
            return true;
        }
        return false;
    }

    public final void saveState(DataOutputStream dataOutputStream) throws IOException {
        // Must stay in the same order as loadState; the cursor and progress are not written.
        dataOutputStream.writeInt(this.lastMoveSuit);
    }

    public final void loadState(DataInputStream dataInputStream) throws IOException {
        this.lastMoveSuit = dataInputStream.readInt();
    }

    /**
     * Handles only input 0. It takes the first unblocked pile whose bounds contain the point; a
     * blocked pile under the point is skipped and the search goes on. A click on another pile
     * selects it and refreshes. A click on the current pile calls moveSelectedCard, whichever part
     * of it was hit.
     */
    public final void onMouseClick(int i, int i2, int i3) {
        if (i == 0) {
            i = 4;
            int[] iArr = new int[i];
            for (i = 0; i < this.pileCount; i++) {
                // iArr is read as x, y, width and height in the hit test below.
                piles[i].getBounds(iArr, false);
                if (i2 >= iArr[0] && i2 <= iArr[0] + iArr[2] && i3 >= iArr[1] && i3 <= iArr[1] + iArr[3]) {
                    if (!piles[i].blocked) {
                        if (this.cursorPile != i) {
                            selectPile(i);
                            refreshPlayable();
                            refreshView();
                            return;
                        }
                        // Top-card position from the pile type's offsets; type 0 keeps the pile's
                        // own y.
                        int offsetX = iArr[0] + (Board.offsetX[piles[i].type] * piles[i].cardOffset(piles[i].topCard()));
                        int offsetY = iArr[1] + (Board.offsetY[piles[i].type] * piles[i].cardOffset(piles[i].topCard()));
                        if (piles[i].type == 0) {
                            offsetY = iArr[1];
                        }
                        if (piles[i].type == 4 || piles[i].type == 5 || (i2 >= offsetX && i2 <= offsetX + 38 && i3 >= offsetY && i3 <= offsetY + 60)) {
                            moveSelectedCard();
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
        refreshPlayable();
    }

    protected final void onRedo() {
        refreshPlayable();
        // After redo the cursor pile may be blocked, so one rightward scan moves the cursor off
        // it.
        if (piles[this.cursorPile].blocked) {
            moveCursor(1, 0);
        }
    }

    protected final void onSelectionChanged(boolean z) {
    }
}
