/*
 * Runs a three-peak layout: tableau piles 1–28 in four overlapping rows, stock pile 0 and waste
 * pile 29. A tableau card may go to the waste when its low-four-bit value is one above or below
 * the waste top, with 1 and 13 adjacent. redoStep uses rowLayout and pairTable to fill columnPiles
 * with the playable pile in each column, and onMoveKey moves the cursor along columnPiles or onto
 * the stock. auxCounter marks the waste size at the last deal, so isPileAllowed can count plays
 * since then.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Level14Game extends CardGame2 {

    private static final int[] levelIndices = {
        1, 2, 3};
    private static final int[] levelMoves = {
        20, 25, 25};
    /**
     * One entry per rowLayout column: the uncovered, non-empty pile in that column, or -1. Only
     * redoStep sets entries, so callers clear or prune them first.
     */
    private int[] columnPiles = new int[10];
    private int[] pileCounts;
    /**
     * Index into columnPiles for the cursor, or -1 while the cursor is on the stock; savedFocus
     * keeps the column to return to.
     */
    private int focusIndex;
    private int savedFocus;
    // For each pile (index minus one), the two covering piles (index minus one); -2 when uncovered.
    private static final int[][] pairTable = {
        {3, 4},
        {5, 6},
        {7, 8},
        {9, 10},
        {10, 11},
        {12, 13},
        {13, 14},
        {15, 16},
        {16, 17},
        {18, 19},
        {19, 20},
        {20, 21},
        {21, 22},
        {22, 23},
        {23, 24},
        {24, 25},
        {25, 26},
        {26, 27},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2},
        {-2, -2}
    };
    private static final int[][] rowLayout = {
        {-1, 1, -1, -1, 2, -1, -1, 3, -1, -1},
        {-1, 4, 5, -1, 6, 7, -1, 8, 9, -1},
        {-1, 10, 11, 12, 13, 14, 15, 16, 17, 18},
        {19, 20, 21, 22, 23, 24, 25, 26, 27, 28}
    };

    public Level14Game() {
        super(14, TextUtil.getString(131078), 65551, 120, 50, 1, levelIndices, levelMoves, 30, 2, 7);
    }

    @Override
    public final void onPileChanged(int pileId, int row) {
        layoutPiles(new int[]{3, -1}, pileId, row, false, false);
        pileCounts = new int[4];
        int spriteIndex = 1;
        int py = columnX[0];
        // spacing is three quarters of rowHeight. In row r each peak has r+1 piles shifted right
        // by (2-r)*spacing/2, and peaks are 3*spacing apart. With spacing 20, the tips sit at
        // leftMargin+20, +80 and +140, and row 2 of the first peak at +0, +20 and +40.
        int spacing = rowHeight * 3 / 4;
        pileCounts[0] = 1;
        for (int r = 0; r < 3; r++) {
            for (int t = 0; t < 3; t++) {
                int px = leftMargin + (2 - r) * spacing / 2 + t * spacing * 3;
                for (int n = 0; n <= r; n++) {
                    piles[spriteIndex].configure(px, py, 4, -1, 1, 1);
                    px += spacing;
                    spriteIndex++;
                }
            }
            py += overlap / 2;
        }
        // The bottom ten start half a spacing left of leftMargin, so each row-2 pile sits between
        // two of them: with spacing 20, at -10, 10, 30 and so on.
        int px = leftMargin - spacing / 2;
        for (int n = 0; n < 10; n++) {
            piles[spriteIndex].configure(px, py, 4, -1, 1, 0);
            spriteIndex++;
            px += spacing;
        }
        py += overlap / 2;
        // If the tableau would reach the stock row (py+24), columnX[1] is pushed down to exactly
        // py+24, and stock and waste are then placed there.
        if (py + 30 - 6 >= columnX[1]) {
            columnX[1] += py + 30 - 6 - columnX[1];
        }
        px = leftMargin + (spacing << 1);
        py = columnX[1];
        piles[29].configure(px, py, 4, 13, 0, 0);
        piles[0].configure(leftMargin, py, 5, 13, 0, 0);
    }

    @Override
    protected final void onBoardChanged() {
        for (int pileId = 0; pileId < 10; pileId++) {
            // At a new deal only the bottom row is uncovered: column c holds pile 19+c.
            columnPiles[pileId] = pileId + 1 + 18;
        }
        focusIndex = -1;
        savedFocus = 0;
        setCursorPile(0);
        buildDeck(piles[0], 1);
        hintState = 2;
        auxCounter = 0;
    }

    @Override
    protected final void onUndoKey() {
        // Deals one card from stock to waste when any remain, recording the move and applying it
        // with redo.
        boolean move = false;
        Pile pile = piles[0];
        if (pile.size > 0) {
            move = true;
            recordCursorMove(150, 75);
            recordSimpleMove(0, 29, 1);
        }
        if (move) {
            redo();
        }
        // Set even when the stock was empty. If the waste holds 10 after a deal, auxCounter is 11;
        // three plays make the waste 13, and isPileAllowed then computes 13-11=2.
        auxCounter = piles[29].size + 1;
    }

    @Override
    protected final void onMoveKey(final int dx, final int dy) {
        if (phase < 2) {
            return;
        } else if (phase > 3) {
            return;
        }

        // Rebuilds playable piles without recording markers, then drops columns whose pile has
        // since emptied.
        redoStep(false);
        int filled = 0;
        for (int pileId = 0; pileId < 10; pileId++) {
            if (columnPiles[pileId] > -1
                    && piles[columnPiles[pileId]].size == 0) {
                columnPiles[pileId] = -1;
            }
            if (columnPiles[pileId] > -1) {
                filled++;
            }
        }
        // With the tableau cleared no column is left to step to.
        if (filled == 0) {
            return;
        }

        // Left and right move only while on the tableau, stepping over -1 columns and wrapping
        // between 0 and 9.
        if (dx > 0) {
            if (focusIndex > -1) {
                do {
                    focusIndex++;
                    if (focusIndex >= 10) {
                        focusIndex = 0;
                    }
                } while (columnPiles[focusIndex] == -1);
                cursorPile = columnPiles[focusIndex];
            }
        } else if (dx < 0) {
            if (focusIndex > -1) {
                do {
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = 9;
                    }
                } while (columnPiles[focusIndex] == -1);
                cursorPile = columnPiles[focusIndex];
            }
        }
        // Up or down toggles between stock and tableau. Leaving for the stock is refused while it
        // is locked. Returning restores savedFocus and advances to a column with a playable pile
        // if that one is -1.
        if (dy != 0) {
            if (focusIndex < 0) {
                focusIndex = savedFocus;
            } else {
                if (piles[0].locked) {
                    return;
                }
                savedFocus = focusIndex;
                focusIndex = -1;
            }
            if (focusIndex < 0) {
                cursorPile = 0;
                return;
            }
            int pileId = columnPiles[focusIndex];
            while (pileId < 0) {
                focusIndex++;
                if (focusIndex >= 10) {
                    focusIndex = 0;
                }
                pileId = columnPiles[focusIndex];
            }
            cursorPile = pileId;
        }
    }

    @Override
    protected final void onTap() {
        // Tapping the stock deals instead.
        if (cursorPile == 0) {
            onUndoKey();
            return;
        }
        int topVal = piles[29].peekValue() & 15;
        int cursorVal = piles[cursorPile].peekValue() & 15;
        // A waste top of 5 accepts 4 or 6, and 13 accepts 12 or 1. When frozen, any card is taken.
        boolean matches = topVal + 1 == cursorVal
                || topVal - 1 == cursorVal
                || topVal == 1 && cursorVal == 13
                || topVal == 13 && cursorVal == 1;
        if (!matches && !frozen) {
            return;
        }
        recordDefaultCursor();
        // The card is moved for real onto the waste so that redoStep(true) sees the board as it
        // will be and records markers for newly uncovered piles. The card is then moved back, and
        // redo applies all recorded moves together.
        recordMove(cursorPile, 29, 1, false);
        piles[cursorPile].transferTop(piles[29], 1);
        redoStep(true);
        piles[29].transferTop(piles[cursorPile], 1);
        redo();
        // Afterwards the cursor steps to the next playable column.
        onMoveKey(1, 0);
        // When frozen, the game is finished and auxCounter is reset to the new waste size plus
        // one.
        if (frozen) {
            finishGame(endState);
            auxCounter = piles[29].size + 1;
        }
    }

    @Override
    protected final void onDoubleTap() {
        onTap();
    }

    @Override
    protected final void onNumberKey(int keyChar) {
        // Key code 51 is the character '3'; it plays the cursor pile only when that is a tableau
        // pile (1–28).
        if (keyChar == 51) {
            boolean notPile = cursorPile < 1 || cursorPile >= 29;
            if (!notPile) {
                onTap();
            }
        }
    }

    @Override
    protected final void onCardMoved(int pileId, boolean turnComplete) {
        int completedRows = 0;
        // When the waste changes, rows of rowLayout whose piles are all empty are counted;
        // clearing the three tips counts 1. findRevealSlot picks a message, which is formatted
        // with that slot's threshold.
        if (pileId == 29) {
            for (int r = 0; r < 4; r++) {
                boolean rowComplete = true;
                for (int c = 0; c < 10; c++) {
                    int pid = rowLayout[r][c];
                    if (pid > -1) {
                        rowComplete &= piles[pid].size == 0;
                    }
                }
                if (rowComplete) {
                    completedRows++;
                }
            }
            int slot = findRevealSlot(completedRows, 0);
            if (slot >= 0) {
                int threshold = slotThresholds[slot];
                String msg = TextUtil.format(texts[2],
                        new String[]{Integer.toString(threshold)});
                showMessage(msg, slotCaps[slot]);
            }
        }
    }

    @Override
    protected final void refreshView() {
        // columnPiles is cleared first because redoStep only ever writes entries.
        for (int c = 0; c < 10; c++) {
            columnPiles[c] = -1;
        }
        redoStep(false);
        if (cursorPile > 0 && !arePairPilesEmpty(cursorPile - 1)) {
            onMoveKey(1, 0);
        }
    }

    /**
     * Adding one turns stored entries into pile ids and -2 into -1; a negative first entry means
     * nothing covers the pile, so it counts as free. Index 0 (pile 1) checks piles 4 and 5.
     */
    private static boolean arePairPilesEmpty(int pairIndex) {
        int pair1 = pairTable[pairIndex][0] + 1;
        int pair2 = pairTable[pairIndex][1] + 1;
        boolean empty;
        if (pair1 > -1) {
            Pile pile = piles[pair1];
            empty = pile.size == 0 && piles[pair2].size == 0;
        } else {
            empty = true;
        }
        return empty;
    }

    @Override
    protected final boolean canAutoPlay(boolean windowMaximized) {
        boolean autoWin;
        // When the waste is empty and the stock is not, the first card is dealt automatically.
        if (piles[29].size == 0 && piles[0].size > 0) {
            onUndoKey();
            autoWin = true;
        } else {
            autoWin = false;
        }
        return autoWin;
    }

    /**
     * Walks rowLayout top to bottom, and any pile whose two covering piles are empty and which
     * still holds cards becomes its column's entry. Later rows replace earlier ones in the same
     * column. With storeUnlock, such piles with a positive lowerBound also get a marker.
     */
    private void redoStep(boolean storeUnlock) {
        int pairIndex = 0;
        int col = 0;
        int row = 0;
        int pileId = 0;
        while (row < 4) {
            col = 0;
            while (col < 10) {
                pileId = rowLayout[row][col];
                if (pileId > -1) {
                    if (arePairPilesEmpty(pileId - 1)) {
                        if (piles[pileId].size > 0) {
                            columnPiles[col] = pileId;
                            if (piles[pileId].lowerBound > 0
                                    && storeUnlock) {
                                recordMarker(pileId);
                            }
                        }
                    }
                }
                col++;
            }
            row++;
        }
    }

    @Override
    protected final int runTurn(boolean turnComplete) {
        int result;
        // While Gfx.hasUnits() reports true, the result is always 0. Otherwise it is 5 only when
        // every tableau pile 1–28 is empty and the waste holds cards.
        boolean gameOver = Gfx.hasUnits();
        if (gameOver) {
            result = 0;
        } else {
            if (piles[29].size > 0) {
                int count = 0;
                for (int i = 1; i < 29; i++) {
                    if (piles[i].size > 0) {
                        count++;
                    }
                }
                if (count == 0) {
                    result = 5;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
        }
        return result;
    }

    @Override
    public final boolean isPileAllowed(int pileId) {
        boolean allowed = false;
        int i;
        // For id 6 the answer is true once a set timer (timerLimit above -1) is exceeded.
        // Otherwise it uses the same empty-tableau test as runTurn.
        if (pileId == 6) {
            if (GameState.timerLimit > -1
                    && elapsedTime > GameState.timerLimit) {
                return true;
            }
            boolean typeA = piles[29].size > 0;
            if (typeA && !Gfx.hasUnits()) {
                i = 1;
                do {
                    if (i >= 29) {
                        allowed = true;
                        break;
                    }
                    if (piles[i].size > 0) {
                        allowed = false;
                        break;
                    }
                    i++;
                } while (true);
            } else {
                allowed = false;
            }
        } else {
            // Other ids compare plays since the last deal (see onUndoKey) with
            // GameState.timerMode.
            lastEventTime = piles[29].size - auxCounter;
            if (lastEventTime >= GameState.timerMode) {
                return true;
            }
        }
        return allowed;
    }

    @Override
    public final void saveState(DataOutputStream dataOutputStream) throws IOException {
        // Only focusIndex is saved, so loadState reads back that one int.
        dataOutputStream.writeInt(focusIndex);
    }

    @Override
    public final void loadState(DataInputStream dataInputStream) throws IOException {
        focusIndex = dataInputStream.readInt();
    }

    @Override
    protected final void onStateChanged() {
        // The stock is locked here, so a cursor resting on it is moved to the tableau and redrawn;
        // onGameReset unlocks it.
        piles[0].locked = true;
        if (cursorPile == 0) {
            onMoveKey(0, 1);
            updateCursor();
        }
    }

    @Override
    protected final void onTurnEnd(boolean undoing) {
    }

    @Override
    protected final void onGameReset() {
        piles[0].locked = false;
    }
}
