/*
 * Runs a card game on the CardGame base with a stock (pile 0), four foundations (piles 1-4) and
 * four waste piles (5-8). Each foundation's top card sets the one rank it accepts next, computed
 * by rankOfSlot. setupPiles builds the deck and moves four fixed cards to the top of the stock.
 * refreshSelection enables only the piles a held card may go to, and onEmptyPile sends a stock or
 * waste top card straight to the first foundation that needs its rank.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class PyramidGame extends CardGame {

    private static final int STACKS = 4;
    private static final int[] STACK_SIZES = {2, 4, 8, 13};
    private static final int[] STACK_LIMITS = {10, 15, 15, 20};

    public PyramidGame() {
        super(9, Strings.getString(253), 254, 65546, 200, 50, 2, STACKS, STACK_SIZES, STACK_LIMITS,
                9, 0, 2, 5, -1, 56173, 57344, 1, STACKS);
    }

    // ---- Layout ----
    //
    // Pile 0: stock, piles 1-4: foundations, piles 5-8: waste piles

    @Override public final void buildLayout(int canvasWidth, int canvasHeight) {
        int rows = 4;
        int cols = 13;
        setCellCard(0, 0, 1, rows, cols, 0, 0);
        for (int i = 0; i < rows; i++)
            setCellCard(i + 1, 1 + i, 0, rows, cols, 1, 0);
        for (int i = 0; i < rows; i++)
            setCellCard(i + rows + 1, 1 + i, 1, 2, cols, 0, 0);
        layoutPiles(new int[]{0, 12}, canvasWidth + 5, canvasHeight, true, true);
    }

    @Override protected final void setupPiles() {
        setSelectedPile(0);
        IntList stock = piles[0];
        CardGame.buildDeck(stock, 1);
        for (int i = 0; i < 4; i++) {
            // bring the four starting cards to the top of the stock
            int card = (i << 4) + (4 - i);
            stock.removeValue(card);
            stock.push(card);
        }
        // lockStart 5 with lockCount 4 covers piles 5 through 8.
        lockStart = 5; lockCount = 4;
        endMode = 3;
    }

    // ---- Auto-play ----

    @Override protected final void onSelectPile() {
        // With a card in hand, a selection drops it, and under autoFill a drop onto a pile other
        // than the one it came from also calls endLevel. With an empty hand, cards can be lifted
        // only from piles 5-8 or from an enabled stock.
        if (hand.size() > 0) {
            dropHand();
            if (autoFill && CardGame.heldPile != CardGame.selectedPile)
                endLevel(assistMode);
        } else if (CardGame.selectedPile >= 5 || (CardGame.selectedPile == 0 && !piles[CardGame.selectedPile].disabled)) {
            // Once finished, selecting a waste pile calls moveAndPop with that pile as both source
            // and target at selectedDepth, then calls endLevel.
            if (finished && CardGame.selectedPile >= 5) {
                moveAndPop(CardGame.selectedPile, CardGame.selectedPile, CardGame.selectedDepth);
                endLevel(assistMode);
            } else {
                liftHeld();
            }
        }
    }

    // ---- State updates ----

    @Override protected final void onSelectAlt() {
        // Does nothing while isBusy reports true; otherwise acts exactly like a pile selection.
        if (isBusy()) return;
        onSelectPile();
    }

    @Override protected void onEmptyPile(int gameKey) {
        // Only key 51 acts, and only from the stock or piles 5-8. The top card goes to the first
        // of piles 1-4, in order, whose rankOfSlot equals its rank. For example, a rank-3 top card
        // with foundations needing 5, 3, 7 and 3 goes to pile 2.
        if (gameKey == 51) {
            if (CardGame.selectedPile != 0 && CardGame.selectedPile < 5) return;
            IntList p = piles[CardGame.selectedPile];
            if (p.size() > 0) {
                int val = p.peek();
                for (int i = 0; i < 4; i++) {
                    if (rankOfSlot(i) == (val & 0x0F)) {
                        moveRun(CardGame.selectedPile, 1 + i, 1, true);
                        return;
                    }
                }
            }
        }
    }

    @Override protected final void onClick(int pointerX, int pointerY) {
        // With an empty hand, piles 1-4 are disabled during the pointer hit test so a tap cannot
        // take a card from them. They are enabled again afterwards only if the hand is still
        // empty.
        if (hand.size() == 0)
            for (int i = 0; i < 4; i++) piles[1 + i].disabled = true;
        if (moveSelection(pointerX, pointerY, 1)) resetSelectionLimits();
        if (hand.size() == 0) for (int i = 0; i < 4; i++) piles[1 + i].disabled = false;
    }

    @Override protected final void onFlag(int minDep, boolean isDrop) {
        // Only depths 1-4, the foundation piles, are revealed; any other value is ignored.
        if (minDep < 1 || minDep >= 5) return;
        revealCards(minDep, false, false, isDrop);
    }

    @Override protected final void refreshSelection() {
        resetSelectionLimits();
        for (int i = 0; i < piles.length; i++) {
            boolean enabled = false;
            IntList p = piles[i];
            // Empty hand: any non-empty pile can be chosen. Holding a card: its own pile stays
            // enabled, piles 5-8 take it when empty or when it came from the stock, and piles 1-4
            // take it only if its rank is the one rankOfSlot asks for.
            if (hand.size() == 0) {
                enabled = p.size() > 0;
            } else {
                int heldRank = hand.getAt(0) & 0x0F;
                if (CardGame.heldPile == i) enabled = true;
                else if (i >= 5 && i < 9) {
                    if (p.size() == 0) enabled = true;
                    else if (CardGame.heldPile == 0) enabled = true;
                } else if (i >= 1 && i < 5) {
                    enabled = heldRank == rankOfSlot(i - 1);
                }
            }
            piles[i].disabled = !enabled;
            // autoFill overrides the rules above on every pass: piles 5-8 stay enabled and the
            // stock is disabled.
            if (autoFill) {
                if (i >= 5) piles[i].disabled = false;
                piles[0].disabled = true;
            }
        }
    }

    @Override protected final boolean tryFinish(boolean allowSwap) { return false; }

    @Override protected final void paintExtras(Graphics g) {
        // Each foundation shows the rank it needs next.
        for (int i = 0; i < 4; i++)
            GameView.drawCounter(g, piles[1 + i], rankOfSlot(i));
    }

    /**
     * Pile 1+slot builds up by slot+1 ranks at a time, wrapping after 13: next = (top rank + slot)
     * % 13 + 1. For example, slot 0 with top rank 4 needs 5, and slot 2 with top rank 12 needs (12
     * + 2) % 13 + 1 = 2.
     */
    private int rankOfSlot(int slot) {
        return ((piles[1 + slot].peek() & 0x0F) + slot) % 13 + 1;
    }

    @Override protected final int checkEnd(boolean discard) {
        while (canFinish() && discard) settleAll();
        if (hasEnoughCards(52, 1, 4)) return 5;
        return 0;
    }

    @Override public boolean handleAction(int base) {
        // spare counts every card on piles 1-4. For base 4, four is subtracted before comparing
        // with GameEngine.targetScore, so foundations holding 30 cards give 26.
        spare = 0;
        for (int i = 1; i < 5; i++) spare += piles[i].size();
        if (base == 4) {
            spare -= 4;
            return spare >= GameEngine.targetScore;
        }
        return hasEnoughCards(52, 1, 4);
    }

    @Override public void saveState(DataOutputStream dos) {}
    @Override public void loadState(DataInputStream dis) {}

    protected void resetSelectionLimits() {
        // Sets which depths of the selected pile may be picked. In play only the top card can be
        // picked: a pile of 6 gives min, selected and max depth 5. Won and finished: depths 0 to
        // size-2 with 0 selected, so a pile of 6 allows 0-4. Won under autoFill: the top card
        // only. Won but neither finished nor autoFill: the limits are left as they were.
        if (GameEngine.levelWon) {
            if (finished) {
                int depth = CardGame.piles[CardGame.selectedPile].size();
                if (depth > 0) depth--;
                if (depth > 0) depth--;
                CardGame.minDepth = 0;
                CardGame.selectedDepth = 0;
                CardGame.maxDepthLimit = depth;
            } else if (autoFill) {
                int depth = CardGame.piles[CardGame.selectedPile].size();
                if (depth > 0) depth--;
                CardGame.minDepth = depth;
                CardGame.maxDepthLimit = depth;
                CardGame.selectedDepth = depth;
            }
        } else {
            int depth = CardGame.piles[CardGame.selectedPile].size();
            if (depth > 0) depth--;
            CardGame.minDepth = depth;
            CardGame.selectedDepth = depth;
            CardGame.maxDepthLimit = depth;
        }
    }

    @Override protected void onStart() {
        refreshSelection();
        // If the selected pile is empty at start, a click at (1, 0) moves the selection before the
        // drag state is updated.
        if (piles[CardGame.selectedPile].size() == 0) {
            onClick(1, 0);
            CardGame.updateDrag();
        }
    }

    @Override protected void onFinish() {
        // When finished, waste piles holding at most one card are disabled, and the selection goes
        // to the first of piles 5-8 still enabled. When not finished, a selection resting on the
        // stock is moved off it by a click at (1, 0). The stock is disabled in both branches.
        if (finished) {
            boolean found = false;
            for (int i = 5; i < 9; i++) {
                if (piles[i].size() <= 1) piles[i].disabled = true;
                if (!piles[i].disabled && !found) {
                    setSelectedPile(i);
                    found = true;
                }
            }
            piles[0].disabled = true;
        } else {
            piles[0].disabled = true;
            if (CardGame.selectedPile == 0) {
                onClick(1, 0);
                CardGame.updateDrag();
            }
        }
        resetSelectionLimits();
    }

    @Override protected void onFrame(boolean isNewLevel) {}
}
