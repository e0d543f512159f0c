/*
 * A card game in which cards from seven tableau piles (2 to 8) or from draw pile 0 go onto pile 1
 * when their rank, the low four bits of the card, is one above or below the top card there. deal
 * creates the piles and deals, and setupLevel prepares the layout and starting cursor state.
 * tryMove, autoPlay and onKeyAction perform moves, and isWinning counts cards added to pile 1
 * since startDepth. Cursor and lock state live in fields inherited from CardGame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SolitaireGame extends CardGame {

    private static final int[] pileSizes = {5, 10, 15, 20, 30};

    private static final int[] pileLimits = {10, 15, 15, 20, 30};

    public SolitaireGame() {
        super(8, Engine.text(245), 65545, 700, 200, 1, pileSizes, pileLimits, 9, 2, 7);
    }

    @Override // CardGame
    public final void save(DataOutputStream stream) {
    }

    @Override // CardGame
    public final void load(DataInputStream stream) {
    }

    @Override // CardGame
    public final void deal(int letter, int subject) {
        // Pile 0 and pile 1 come first, then one pile per tableau slot 2 to 8; dealCards runs only
        // after all nine exist.
        addPile(0, 0, 0, 5, 13, 0, 0);
        addPile(1, 1, 0, 4, 0, 1, 0);
        for (int i = 0; i < 7; i++) {
            addPile(i + 2, i, 1, 2, 13, 5, 0);
        }
        int[] dependents = {-1, 6};
        dealCards(dependents, letter, subject, true, true);
    }

    @Override // CardGame
    protected final void setupLevel() {
        setLayout(5);
        pushPile(piles[0], 1);
        this.firstSlot = 2;
        this.slotCount = 7;
        this.pendingAction = 3;
        this.startDepth = 1;
    }

    @Override // CardGame
    protected final void onFocus(boolean b) {
    }

    @Override // CardGame
    protected final void onPress(int x, int y) {
        if (selectAt(x, y, 1)) {
            updateCursor();
        }
    }

    /**
     * If the stock pile still holds cards they are collected and nothing else happens. On pile 0
     * the top draw card goes to pile 1. On a tableau pile the top card moves if its rank is
     * adjacent to pile 1's top, with no wrap-around (top rank 5 accepts only 4 or 6), or
     * unconditionally while carrying.
     */
    @Override // CardGame
    protected final void tryMove() {
        boolean valid;
        if (stockPile.count > 0) {
            collect();
            return;
        }
        if (this.cursorPile == 0) {
            autoPlay();
        } else if (this.cursorPile >= 2) {
            if (piles[this.cursorPile].count != 0) {
                int rank = piles[this.cursorPile].topCard() & 15;
                int targetRank = piles[1].topCard() & 15;
                valid = rank == targetRank - 1 || rank == targetRank + 1;
            } else {
                valid = false;
            }
            if (valid || this.carrying) {
                moveCards(this.cursorPile, 1, 1, true);
                // After a carried move the baseline moves past the new top, so isWinning counts
                // from here, and the next automatic step is played.
                if (this.carrying) {
                    this.startDepth = piles[1].count + 1;
                    playMove(this.autoStep);
                    return;
                }
                return;
            }
            // In drag mode the card at cursorIndex, not only the top one, is tested, and the move
            // starts from that index.
            if (this.dragMode && canStack(this.cursorPile, this.cursorIndex)) {
                moveCardsFrom(this.cursorPile, 1, this.cursorIndex);
                this.startDepth = piles[1].count + 1;
                playMove(this.autoStep);
            }
        }
    }

    @Override // CardGame
    protected final void onKeyAction(int key) {
        // Only key code 51 acts, and only on a tableau pile.
        if (key == 51 && this.cursorPile >= 2) {
            tryMove();
        }
    }

    @Override // CardGame
    protected final void autoPlay() {
        if (piles[0].count > 0) {
            // startDepth is set before the move, so the card just turned is not counted by
            // isWinning.
            this.startDepth = piles[1].count + 1;
            moveCards(0, 1, 1, true);
        }
    }

    @Override // CardGame
    protected final void showHint(int state, boolean clear) {
        // Hints appear only for state 1 when hintLevel exceeds 1. The number of cards gone from
        // piles 2 to 8 (35 minus those left) selects a hint entry, and nothing is shown when
        // findIndex returns a negative index.
        if (state == 1 && this.hintLevel > 1) {
            int totalVisible = 0;
            for (int i = 2; i < 9; i++) {
                totalVisible += piles[i].count;
            }
            int hiddenCount = 35 - totalVisible;
            int pairIndex = findIndex(hiddenCount, 0);
            if (pairIndex >= 0) {
                int count = hintValues[pairIndex];
                setMessage(Engine.format(this.hintFormats[1], new String[]{Integer.toString(count)}), this.hintTexts[pairIndex]);
            }
        }
    }

    @Override // CardGame
    protected final void refreshBoard() {
        updateCursor();
    }

    @Override // CardGame
    protected final int findMove(boolean useHints) {
        // Returns 0 whenever any tableau pile still holds cards; when all seven are empty, the
        // whole draw pile is moved to pile 1 and 5 is returned.
        for (int i = 0; i < 7; i++) {
            if (piles[i + 2].count > 0) {
                if ((GameScreen.stageRetries & 2) == 0) {
                    return 0;
                }
                if ((GameScreen.stageRetries & 1) == 0) {
                    for (int p = this.firstSlot; p < this.firstSlot + this.slotCount; p++) {
                        int count = piles[p].count;
                        if (count > 1) {
                            for (int c = 0; c < count; c++) {
                                if (canStack(p, c)) {
                                    return 0;
                                }
                            }
                        }
                    }
                }
                return 0;
            }
        }
        if (piles[0].count > 0) {
            moveCards(0, 1, piles[0].count, true);
        }
        return 5;
    }

    /**
     * Same adjacency rule as tryMove, but for any card index in the source pile; an empty source
     * is rejected before its cards are read.
     */
    private static boolean canStack(int source, int card) {
        if (piles[source].count == 0) {
            return false;
        }
        int rank = piles[source].cards[card] & 15;
        int targetRank = piles[1].topCard() & 15;
        return rank == targetRank - 1 || rank == targetRank + 1;
    }

    @Override // CardGame
    public final boolean isWinning(int moves) {
        // movedCards counts cards placed on pile 1 since startDepth, and the game is won once it
        // reaches GameScreen.timeLimitB.
        this.movedCards = piles[1].count - this.startDepth;
        return this.movedCards >= GameScreen.timeLimitB;
    }

    @Override // CardGame
    protected final void updateCursor() {
        int end;
        // Normally the cursor points at the top card of the current pile, or at index 0 when the
        // pile is empty. When the stage was skipped, drag mode aims at the card below the top (a
        // pile of 5 gives 3, a pile of 1 gives 0) and carrying aims at the top card.
        if (GameScreen.stageSkipped) {
            if (this.dragMode) {
                int dragEnd = piles[this.cursorPile].count;
                if (dragEnd > 0) {
                    dragEnd--;
                }
                if (dragEnd > 0) {
                    dragEnd--;
                }
                this.cursorCard = 0;
                this.cursorIndex = dragEnd;
                this.cursorSlot = dragEnd;
            }
            if (this.carrying) {
                int carryEnd = piles[this.cursorPile].count;
                if (carryEnd > 0) {
                    carryEnd--;
                }
                this.cursorCard = carryEnd;
                this.cursorSlot = carryEnd;
                this.cursorIndex = carryEnd;
                return;
            }
            return;
        }
        int count = piles[this.cursorPile].count;
        if (count > 0) {
            end = count - 1;
        } else {
            end = 0;
        }
        this.cursorCard = end;
        this.cursorIndex = end;
        this.cursorSlot = end;
    }

    @Override // CardGame
    protected final void afterMove(int source, boolean discarded, int loc, int max) {
        updateCursor();
    }

    @Override // CardGame
    protected final void clearFlags() {
        // Unlocks all nine piles that selectNextPile may have locked.
        for (int i = 0; i < 9; i++) {
            piles[i].locked = false;
        }
        updateCursor();
    }

    @Override // CardGame
    protected final void selectNextPile() {
        // Piles 0 and 1 are always locked here. In drag mode piles with more than one card are
        // also locked, otherwise empty piles are. The cursor moves to the first unlocked pile and
        // stays put if none is left.
        if (this.dragMode) {
            boolean set = false;
            for (int p = 0; p < 9; p++) {
                if (p < 2 || p >= 9 || piles[p].count > 1) {
                    piles[p].locked = true;
                }
                if (!piles[p].locked && !set) {
                    this.cursorPile = p;
                    set = true;
                }
            }
        } else {
            boolean set = false;
            for (int p = 0; p < 9; p++) {
                if (p < 2 || p >= 9 || piles[p].count < 1) {
                    piles[p].locked = true;
                }
                if (!piles[p].locked && !set) {
                    this.cursorPile = p;
                    set = true;
                }
            }
        }
        updateCursor();
    }
}
