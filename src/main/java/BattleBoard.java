/*
 * Runs a card game on thirteen piles: setupPiles builds the deck in pile 0 and selects pile 6, and
 * onSelectPile routes each selection to a drop of the hand, to tryAttack when pile 0 is chosen, or
 * to a pickup. tryAttack queues batches of up to turnCount cards from pile 0 to pile 1, and once
 * pile 0 is empty calls pushRepeatWith from pile 1 to pile 0 for all of pile 1's cards.
 * handleAction fills the shared field spare, which onEmptyPile and refreshSelection read in
 * session mode 1, level 8.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The board uses pile 0, pile 1, piles 2-5 and piles 6-12. buildLayout creates them in that index
 * order.
 */
public class BattleBoard extends CardGame {
	private static final int[] spawnCounts = { 1, 3, 7, 13 };
	private static final int[] spawnDelays = { 10, 15, 15, 30 };
	private int turnCount, pendingAttacks;
	private boolean hasAttackBonus;
	
	public BattleBoard() {
		super(0, Strings.getString(194), 195, 65537, 200, 100, 2, 4, spawnCounts, spawnDelays, 13, 0, 2, 7, -1, 9362, 52428, 2, 4);
	}
	
	public final void buildLayout(int mX, int mY) {
		hasAttackBonus = true;
		// hasAttackBonus is set on the line above, so the ternary always passes 14 here.
		setCellCard(0,0,0,5,(hasAttackBonus ? 14 : 13),0,0);
		setCellCard(1,1,0,1,13,0,0);
		for(int i = 0; i < 4; i++) setCellCard(i + 2, 3 + i, 0, 4, 0, 0, 0);
		for(int i = 0; i < 7; i++) setCellCard(i + 6, i, 1, 2, 13, i + 1, i);
		piles[1].setWindowSize(3);
		layoutPiles(new int[] { -1, 12 }, mX, mY, true, true);
	}
	
	protected final void setupPiles() {
		pendingAttacks = 0;
        turnCount = 3;
		setSelectedPile(6);
		buildDeck(piles[0], 1);
		endMode = 3;
	}
	
	protected final void tryAttack() {
		boolean attacked = true;
		final IntList mc = piles[0];
		final IntList ec = piles[1];
		final int mcs = mc.size();
		final int ecs = ec.size();
		// The batch is capped by what pile 0 holds: with turnCount 3 and two cards left, min gives
		// 2.
		if(mcs > 0) { pushColorCode(150, 75);
                        pushSteps(0, 1, GameView.min(turnCount, mcs)); }
		else if(hasAttackBonus && ecs > 0) { pushColorCode(150, 25); pushRepeatWith(1, 0, ecs, true); }
		else attacked = false;
		if(attacked) { ec.anchorWindow(); pushedNewEntries(); }
	}
	
	protected final void onClick(int mX, int mY) {
		if(moveSelection(mX, mY, 1)) updateSelectionLimits(2, true, 6, 7);
	}

	protected final void onSelectPile() {
		if(hand.size() > 0) {
			dropHand();
			// With autoFill on, dropping onto any pile other than the one the hand came from ends
			// the level.
			if(autoFill && heldPile != selectedPile) endLevel(assistMode);
		}
		else if(selectedPile == 0) tryAttack();
		else if(selectedPile >= 1) {
			if(needsReset && selectedPile >= 6) {
				final IntList c = piles[selectedPile];
				c.setLimit(c.getLimit() - 1);
				moveAndPop(selectedPile, selectedPile, selectedDepth);
				if(needsReset)
					endLevel(assistMode);
			}
			else liftHeld();
		}
	}
	
	protected final void onSelectAlt() {
		if(isBusy()) return;
		onSelectPile();
	}
	
	protected final void onEmptyPile(int keyCode) {
		if(keyCode == 51)
		{
			// In mode 1, level 8, auto-moves stay off until handleAction has counted 4 in spare.
			if( !(GameEngine.sessionMode == 1 && GameEngine.levelType == 8 && spare < 4))
			{
				if(tryPlaceCard(1, -1, 2, 4, true)) return;
				// Pile 1 is tried first, then piles 6 to 12 in order, and the first pile that
				// accepts ends the search.
				for(int i = 6; i < 13; i++) if(tryPlaceCard(i, -1, 2, 4, true)) return;
			}
		}
	}
	
	protected final void refreshSelection() {
		updateSelectionLimits(2, false, 6, 7);
		if(autoFill) { computeDropAllowances(0, 2, true, 6, 7, 2, 4); piles[0].disabled = true; }
		else computeDropAllowances(2, pendingAttacks, true, 6, 7, 2, 4);
		
		if(hand.size() > 0 && GameEngine.sessionMode == 1 && GameEngine.levelType == 8) {
			final int ckd = hand.getAt(0) & 0xF;
			for(int i = 2; i < 6; i++)
				if(((piles[i].peek() & 0xF) == 1) && ckd > 1 && spare < 4) piles[i].disabled = true;
		}
	}
	
	protected final void onFlag(int slot, boolean mayDock) {
		if(slot >= 2 && slot < 6) revealCards(slot, true, true, mayDock);
	}
	
	protected final boolean tryFinish(boolean mustPass) {
		if(piles[1].size() == 0 && piles[0].size() > 0) {
			tryAttack();
			return true;
		}
		else return false;
	}	
	
	protected final int checkEnd(boolean m) {
		while(canFinish() && m) settleAll();
		return hasEnoughCards(52, 2, 4) ? 5 : 0;
	}
	
	protected final boolean canFinish() {
		// The || stops at the first range that succeeds, so pile 1 is tried only when piles 6-12
		// fail.
		return tryTransferRange(6, 7, 2, 4) || tryTransferRange(1, 1, 2, 4);
	}
	
	/**
	 * This writes spare, which onEmptyPile and refreshSelection read.
	 */
	public boolean handleAction(int level){
		if (level == 0)
		{
			spare = 0;
			for (int i = 2; i < 6; i++) {
				spare += piles[i].size();
			}
			// Level 0 counts all cards in piles 2-5: sizes 1, 2, 0 and 3 give spare 6, which
			// passes.
			return spare >= 6;
		}
		else if (level == 8) {
			spare = 0;
			for (int i = 0, ti = 0; i < 4; i++) {
				if ((piles[2 + i].peek() & 0xf) == 1) {
					spare++;
				}
			}
			// Level 8 counts piles 2-5 whose top card has low four bits equal to 1, and succeeds
			// only when all four do; other levels return false.
			return spare  == 4;
		}
		else return false;
	}
	
	public void saveState(DataOutputStream out) {
	}

	public void loadState(DataInputStream in) {
	}
	
	/**
	 * With a hint on the depth range is set here instead of by the base class.
	 */
	protected void updateSelectionLimits(int k, boolean cAct, int aSt, int aCount) {
		if(GameEngine.levelWon) {
			if(needsReset) {
				// A won level in needsReset mode opens the full depth range from 0 to limit-1 of
				// the selected pile.
				final int limit = piles[selectedPile].getLimit() - 1;
				minDepth = selectedDepth = 0;
				maxDepthLimit = limit;
			}
                        else if (autoFill)
                        {
                                int index = piles[selectedPile].size();
                                // The depth is pinned to the top card: a pile of 4 gives index 3,
                                // and an empty pile stays at 0.
                                if(index > 0) index--;
                                maxDepthLimit = index;
                                selectedDepth = minDepth = index;
                        }
		}
		else super.updateSelectionLimits(k, cAct, aSt, aCount);
	}
	
	protected void onStart() {
        refreshSelection();
    }
	
	protected void onFinish() {
		if(needsReset) {
			for(int i = 0; i < 13; i++) {
				// In needsReset mode, piles below 6 and piles with a zero limit cannot be targets.
				if(i < 6 || i >= 13 || piles[i].getLimit() == 0) piles[i].disabled = true;
			}
		}
        else {
        	piles[0].disabled = true;
        	if(selectedPile >= 2 && selectedPile < 6 && piles[selectedPile].size() == 0) { onClick(0, 1); updateDrag(); }
		}
    	updateSelectionLimits(2, false, 6, 7);
    }

    protected void onFrame(boolean fromLeft) {
    }
	
}
