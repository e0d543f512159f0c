/*
 * Runs a twelve-pile card game on CardGame's shared static state: the deck is built into pile 0,
 * pile 1 can be picked at any depth, piles 2-5 take same-suit steps starting from rank 1, and
 * piles 6-11 take rank steps. Input enters through onClick, onSelectPile and onSelectAlt, which
 * move cards between the shared hand and the piles, with moveCards called for each move. After a
 * change, refreshSelection enables only the piles that can accept the held cards, and adjustCursor
 * sets the depth range for the selected pile. handleAction compares a score taken from the tops of
 * piles 2-5 with GameEngine.targetScore. onStart and onFinish keep the cursor off empty piles 2-5.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SolitaireScreen extends CardGame {
	/**
	 * When set, empty piles 6-11 accept only rank 13 in refreshSelection. setupPiles clears it.
	 */
	private boolean dropPending;

	private static final int[] slotSteps = {1, 3, 7, 13};
	private static final int[] slotDelays = {5, 10, 10, 15};

	public SolitaireScreen() {
		super(5, Strings.getString(228), 229, (16 << 12) | 6, 100, 50, 2, 4, slotSteps, slotDelays,
				12, 1, 2, 7, -1, 0xDB6D, 0xe000, 2, 4);
	}

	/**
	 * The waste pile's config is set to 4096 only while the deal runs and drops back to 1
	 * afterwards, so layoutPiles must stay between these two writes.
	 */
	public final void buildLayout(int seed, int targetOffset) {
		// Sets up cell 1, cells 2-5 and cells 6-11 before layoutPiles deals. Cell 0 takes the 4096
		// setting only after the deal.
		cells[1][0] = 4096;
		setCellCard(1, 0, 0, 2, 13, 16, 0);
		for (int i = 0; i < 4; i++)
			setCellCard(2 + i, 3 + i, 0, 4, 0, 0, 0);
		for (int i = 0; i < 6; i++)
			setCellCard(6 + i, 1 + i, 1, 2, 13, 6, 0);
		int[] jokerCounts = new int[]{0, 12};
		layoutPiles(jokerCounts, seed, targetOffset, true, true);
		cells[1][0] = 1;
		cells[0][0] = 4096;
	}

	protected final void setupPiles() {
		// Starts with the cursor on pile 6, the deck built into pile 0, and lockStart and
		// lockCount both set to 6.
		dropPending = false;
		setSelectedPile(6);
		CardGame.buildDeck(CardGame.piles[0], 1);
		lockStart = 6;
		lockCount = 6;
		CardGame.endMode = 3;
	}

	// --- Pile interaction ---

	protected final void onClick(int pileIdx, int refTarget) {
		// Pile 1 moves with spread mode 2 and keeps the ref so adjustCursor can place the depth.
		// Other piles pass ref 0.
		boolean onWaste = (CardGame.selectedPile == 1);
		int spreadMode = onWaste ? 2 : 0;
		if (moveSelection(pileIdx, refTarget, spreadMode))
			adjustCursor(true, onWaste ? refTarget : 0);
	}

	/**
	 * Pile 1 allows any depth: ref -1 picks the last card, 1 the first, and any other ref the
	 * middle, so 5 cards with ref 0 give depth 2. Without a ref the depth is only clamped, which
	 * gives -1 on an empty pile. After a win, finished allows depths 0 to size - 2, and autoFill
	 * allows only the top card on other piles. Before a win, other piles go through
	 * updateSelectionLimits.
	 */
	private void adjustCursor(boolean withRef, int refTarget) {
		if (GameEngine.levelWon) {
			if (finished) {
				IntList pile = CardGame.piles[CardGame.selectedPile];
				int n = pile.size();
				CardGame.maxDepthLimit = (n > 0 ? n - 1 : 0);
				if (CardGame.maxDepthLimit > 0)
					CardGame.maxDepthLimit--;
				CardGame.minDepth = 0;
				CardGame.selectedDepth = 0;
			} else if (autoFill) {
				if (CardGame.selectedPile == 1) {
					CardGame.minDepth = 0;
					CardGame.maxDepthLimit = CardGame.piles[1].size();
					if (CardGame.maxDepthLimit > 0)
						CardGame.maxDepthLimit--;
					int n = CardGame.piles[1].size();
					if (withRef) {
						switch (refTarget) {
						case -1: CardGame.selectedDepth = (n - 1); break;
						case 1: CardGame.selectedDepth = 0; break;
						default: CardGame.selectedDepth = n / 2; break;
						}
					} else if (CardGame.selectedDepth >= n)
						CardGame.selectedDepth = n - 1;
				} else {
					int n = CardGame.piles[CardGame.selectedPile].size();
					CardGame.maxDepthLimit = (n > 0 ? n - 1 : 0);
					CardGame.minDepth = CardGame.maxDepthLimit;
					CardGame.selectedDepth = CardGame.maxDepthLimit;
				}
			}
		} else {
			if (CardGame.selectedPile == 1) {
				CardGame.minDepth = 0;
				CardGame.maxDepthLimit = CardGame.piles[1].size();
				if (CardGame.maxDepthLimit > 0)
					CardGame.maxDepthLimit--;
				int n = CardGame.piles[1].size();
				if (withRef) {
					switch (refTarget) {
					case -1: CardGame.selectedDepth = (n - 1); break;
					case 1: CardGame.selectedDepth = 0; break;
					default: CardGame.selectedDepth = n / 2; break;
					}
				} else if (CardGame.selectedDepth >= n)
					CardGame.selectedDepth = n - 1;
			} else
				updateSelectionLimits(1, withRef, 6, 6);
		}
	}

	// --- Game routine implementations ---

	protected final void onSelectPile() {
		// With cards held and an enabled target, the cards first go back to their source: a single
		// card from pile 1 returns at heldIndex, otherwise the hand's tail returns. moveCards then
		// runs from there. Dropping on the source pile calls liftCards instead. Either way, all
		// piles are enabled again.
		if (CardGame.hand.size() > 0) {
			if (!CardGame.piles[CardGame.selectedPile].disabled) {
				int count = CardGame.hand.size();
				if (CardGame.heldPile != CardGame.selectedPile) {
					if (CardGame.heldPile == 1) {
						CardGame.piles[CardGame.heldPile].insert(CardGame.heldIndex, CardGame.hand.removeAt(0));
						moveCards(CardGame.heldPile, CardGame.heldIndex, CardGame.selectedPile, 1);
					} else {
						CardGame.hand.transferTail(CardGame.piles[CardGame.heldPile], count);
						moveCards(CardGame.heldPile, -1, CardGame.selectedPile, count);
					}
				} else
					liftCards();
				for (int i = 0; i < 12; i++)
					CardGame.piles[i].disabled = false;
			}
			if (autoFill && CardGame.heldPile != CardGame.selectedPile)
				endLevel(assistMode);
		} else {
			IntList pile = CardGame.piles[CardGame.selectedPile];
			// With an empty hand, pile 1 gives up the card at the selected depth, clamped to 0
			// first. heldIndex remembers that depth so a drop can put the card back in the same
			// place.
			if (CardGame.selectedPile == 1) {
				if (pile.size() > 0) {
					if (CardGame.selectedDepth < 0)
						CardGame.selectedDepth = 0;
					CardGame.hand.push(pile.removeAt(CardGame.selectedDepth));
					CardGame.heldPile = CardGame.selectedPile;
					CardGame.heldIndex = CardGame.selectedDepth;
					if (CardGame.selectedDepth >= pile.size())
						CardGame.selectedDepth = GameView.max(0, pile.size() - 1);
					refreshSelection();
					updateDrag();
				}
			} else if (finished && CardGame.selectedPile >= 6) {
				moveAndPop(CardGame.selectedPile, CardGame.selectedPile, CardGame.selectedDepth);
				endLevel(assistMode);
			} else
				liftHeld();
		}
	}

	/**
	 * Sends the held cards to the first enabled pile other than the source, checking 2-5 and then
	 * 6-11; i from 4 to 9 maps to pile i + 2. Falls back to onSelectPile when the hand is empty or
	 * no pile qualifies.
	 */
	protected final void onSelectAlt() {
		if (CardGame.hand.size() > 0) {
			for (int i = 0; i < 12; i++) {
				int idx;
				if (i < 4)
					idx = 2 + i;
				else if (i < 10)
					idx = 4 + (i - 4) + 2;
				else
					continue;
				if (CardGame.piles[idx].disabled || idx == CardGame.heldPile)
					continue;
				int count = CardGame.hand.size();
				if (CardGame.heldPile == 1) {
					CardGame.piles[CardGame.heldPile].insert(CardGame.heldIndex, CardGame.hand.removeAt(0));
					moveCards(CardGame.heldPile, CardGame.heldIndex, idx, 1);
				} else {
					CardGame.hand.transferTail(CardGame.piles[CardGame.heldPile], count);
					moveCards(CardGame.heldPile, -1, idx, count);
				}
				for (int j = 0; j < 12; j++)
					CardGame.piles[j].disabled = false;
				refreshSelection();
				return;
			}
		}
		onSelectPile();
	}

	protected final void onEmptyPile(int trigger) {
		boolean autoComplete = false;
		boolean flag = false;
		// Trigger 51 tries pile 1 and then 6-11 with tryPlaceCard, stopping at the first success.
		// Pile 1 passes the selected depth only when it is the selected pile.
		if (trigger == 51) {
			for (int ti = 1; ti <= 11; ti = (ti == 1) ? 6 : ti + 1) {
				int tabDepth = (ti == 1 && CardGame.selectedPile == 1) ? CardGame.selectedDepth : -1;
				if (tryPlaceCard(ti, tabDepth, 2, 4, true)) {
					autoComplete = true;
					if (autoComplete)
						break;
				}
			}
		} else if (flag) {
			int totalCards = 0;
			for (int si = 0; si < 4; si++) {
				IntList sp = CardGame.piles[2 + si];
				int spTop = sp.peek();
				for (int ci = 0; ci < 3; ci++)
					outer:
						for (int pi = 0; pi < 7; pi++) {
							IntList p = (pi < 6) ? CardGame.piles[6 + pi] : CardGame.piles[1];
							if (p.size() <= 0)
								continue;
							for (int k = 0; k < p.size(); k++) {
								int card = p.getAt(k);
								if ((sp.size() == 0 && (card & 0xf) == 1) || CardGame.isSameSuitStep(card, spTop)) {
									int bt = p.size() - 1;
									for (int t = k; t < bt; t++)
										p.swapAt(t, t + 1);
									p.setSize(p.size() - 1);
									sp.push(card);
									spTop = card;
									int lim = p.getLimit();
									if (lim > 0 && lim == p.size())
										p.setLimit(lim - 1);
									break outer;
								}
							}
						}
				totalCards += sp.size();
			}
			CardGame.updateDrag();
			updateDrag();
		}
		// Keeps the depth inside the selected pile, one lower after a placement: 3 cards after a
		// success give newDepth 2, so a depth of 2 becomes 1.
		int newDepth = CardGame.piles[CardGame.selectedPile].size() - (autoComplete ? 1 : 0);
		if (CardGame.selectedDepth >= newDepth)
			CardGame.selectedDepth = GameView.max(0, newDepth - 1);
		if (flag)
			refreshSelection();
	}

	protected final void onFlag(int targetIdx, boolean autoQueue) {
		if (targetIdx >= 2 && targetIdx < 6)
			revealCards(targetIdx, true, true, autoQueue);
	}

	/**
	 * With an empty hand, every nonempty pile is enabled. While holding cards, the source is
	 * always valid. Piles 6-11 take any card when empty, or only rank 13 when dropPending is set,
	 * and otherwise need isRankStep from their top. Piles 2-5 take rank 1 when empty, or else a
	 * single card that is a same-suit step. Piles 0 and 1 stay disabled unless they are the
	 * source.
	 */
	protected final void refreshSelection() {
		adjustCursor(false, 0);
		for (int i = 0; i < 12; i++) {
			boolean valid = false;
			IntList pile = CardGame.piles[i];
			if (CardGame.hand.size() == 0)
				valid = pile.size() > 0;
			else {
				int card = CardGame.hand.getAt(0);
				// The low 4 bits hold the rank, which is compared with 1 and 13 below.
				int cardRank = card & 0xf;
				if (CardGame.heldPile == i)
					valid = true;
				else if (i >= 6) {
					if (pile.size() == 0)
						valid = !dropPending || cardRank == 13;
					else
						valid = CardGame.isRankStep(pile.peek(), card);
				} else if (i >= 2)
					valid = (pile.size() == 0 && cardRank == 1)
					|| (CardGame.hand.size() == 1 && CardGame.isSameSuitStep(card, pile.peek()));
			}
			CardGame.piles[i].disabled = !valid;
		}
		// autoFill reopens all of piles 6-11 regardless of the rules above.
		if (autoFill) {
			for (int i = 6; i < 12; i++)
				CardGame.piles[i].disabled = false;
		}
	}

	private void moveCards(int fromPile, int heldIdx, int toPile, int count) {
		// heldIdx -1 means count cards from the end of the pile; any other value is the single
		// pile-1 card at that index. Both cases are bracketed by pushNeutral and pushedNewEntries.
		CardGame.pushNeutral();
		if (heldIdx != -1)
			CardGame.pushMark(fromPile, toPile, heldIdx, true);
		else
			CardGame.pushStep(fromPile, toPile, count, true);
		CardGame.pushedNewEntries();
	}

	protected final int checkEnd(boolean dropPendingOverride) {
		// Dealing repeats only when the override is true. The result is 5 if hasEnoughCards holds,
		// otherwise 0.
		while (canFinish() && dropPendingOverride)
			settleAll();
		if (hasEnoughCards(52, 2, 4))
			return 5;
		return 0;
	}

	protected final boolean canFinish() {
		return tryTransferRange(6, 6, 2, 4);
	}

	public boolean handleAction(int fromPile) {
		// Pile 11 wins on hasEnoughCards, or on time running out when timeLimit is above -1.
		if (fromPile == 11)
			return hasEnoughCards(52, 2, 4) || (GameEngine.timeLimit > -1 && CardGame.elapsedTime > GameEngine.timeLimit);
		// Takes the ranks on top of piles 2-5, using -1 for an empty pile, sorts them, and counts
		// each adjacent pair that is one apart, adding one if any such pair exists. For example,
		// 3, 4, 5, 9 gives 2 + 1 = 3. The result must equal targetScore exactly.
		int[] vals = new int[4];
		spare = 0;
		for (int i = 2; i < 6; i++) {
			if (CardGame.piles[i].size() == 0)
				vals[i - 2] = -1;
			else
				vals[i - 2] = CardGame.piles[i].peek() & 0xf;
		}
		// Sort ascending
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				if (vals[j] > vals[j + 1]) {
					int tmp = vals[j];
					vals[j] = vals[j + 1];
					vals[j + 1] = tmp;
				}
			}
		}
		for (int i = 0; i < 3; i++) {
			if (vals[i] == vals[i + 1] - 1)
				spare++;
		}
		if (spare > 0)
			spare++;
		return spare == GameEngine.targetScore;
	}

	public void saveState(DataOutputStream out) {
	}

	public void loadState(DataInputStream in) {
	}

	// --- Turn hooks ---

	protected void onStart() {
		// If the cursor rests on an empty pile from 2-5, it is moved off with ref -1 and the turn
		// ends. onFinish does the same with ref 1.
		if (CardGame.selectedPile >= 2 && CardGame.selectedPile < 6) {
			if (CardGame.piles[CardGame.selectedPile].size() == 0) {
				onClick(0, -1);
				CardGame.updateDrag();
			}
		}
		refreshSelection();
	}

	protected void onFinish() {
		if (finished) {
			boolean broke = false;
			for (int i = 0; i < 12; i++) {
				// While finished, only piles 6-11 holding more than one card stay enabled, and
				// setSelectedPile gets the first of them.
				if (!(i >= 6 && i < 12) || CardGame.piles[i].size() <= 1)
					CardGame.piles[i].disabled = true;
				if (!CardGame.piles[i].disabled && !broke) {
					setSelectedPile(i);
					broke = true;
				}
			}
		} else if (CardGame.selectedPile >= 2 && CardGame.selectedPile < 6) {
			if (CardGame.piles[CardGame.selectedPile].size() == 0) {
				onClick(0, 1);
				CardGame.updateDrag();
			}
		}
		// Recomputes the depth limits for the pile chosen above, or for the pile selected after
		// the move off an empty pile.
		adjustCursor(false, 0);
	}

	protected void onFrame(boolean flag) {
	}
}
