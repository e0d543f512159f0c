import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pile layout: 0 stock, 1 to 28 the seven-row pyramid, 29 to 31 waste piles, 32 discard.
 */
public class PegBoard extends CardGame {
	private static final int[] columnOffsets = { 1, 3, 5, 7 };
	private static final int[] columnSpans = { 20, 25, 25, 50 };

	private boolean[] playable = new boolean[33];
	private int[] rowStarts;
	private int[] scratch = new int[10];
	private boolean pendingHint;

	public PegBoard() {
		super(2, Archive.getText(152), 153, -1, 100, 50, 2, 1,
				columnOffsets, columnSpans, 33, 0, 2, 7, 1, 6553, 6553, 32, 1);
	}

	// Lays out the pyramid, the three waste piles, the discard pile and the stock.
	public final void onSelect(int originX, int originY) {
		layoutPiles(new int[] { 6, 6 }, originX, originY, false, false);
		rowStarts = new int[8];
		int rowY = rowOffsets[0];
		int index = 1;
		rowStarts[0] = index;
		for (int row = 0; row < 7; row++) {
			// Each row is indented half a column per missing card so cards sit between the two
			// below.
			int x = leftMargin + (6 - row) * columnSpacing / 2;
			for (int col = 0; col <= row; col++) {
				piles[index].configure(x, rowY, 4, -1, 0, 1, 0);
				if (row == 6) {
					setGridCell(index, col, 0);
				}
				x += columnSpacing;
				index++;
			}
			rowY += fanStep;
			rowStarts[row + 1] = index;
		}
		// Pushes the lower row down if the pyramid bottom plus 17 pixels would overlap it.
		int minY = rowY + 23 - 6;
		if (minY >= rowOffsets[1]) {
			rowOffsets[1] += minY - rowOffsets[1];
		}
		int x = leftMargin + 2 * columnSpacing;
		int y2 = rowOffsets[1];
		for (int k = 0; k < 3; k++) {
			piles[k + 29].configure(x, y2, 4, 13, 0, 0, 0);
			setGridCell(k + 29, k + 2, 1);
			x += columnSpacing;
		}
		piles[32].configure(leftMargin + 6 * columnSpacing, y2, 5, 13, 0, 0, 0);
		piles[0].configure(leftMargin, y2, 5, 14, 0, 0, 0);
		setGridCell(0, 0, 1);
	}

	// Marks the waste piles playable, places the cursor and fills the stock.
	protected final void onNewGame() {
		for (int idx = 0; idx < playable.length; idx++) {
			playable[idx] = (idx >= 29 && idx < 32);
		}
		setCursorPile(30);
		refreshState(true);
		fillDeck(piles[0], 1);
	}

	// Deals up to three cards from the stock onto the waste piles, or returns the waste to an empty stock.
	protected final void onFire() {
		IntStack stock = piles[0];
		boolean move = false;
		if (stock.size() == 0) {
			int[] counts = new int[3];
			for (int j = 0; j < 3; j++) {
				counts[j] = piles[j + 29].size();
			}
			do {
				int left = 0;
				for (int j = 0; j < 3; j++) {
					// Walks the waste piles from 31 to 29, one card from each per pass, so cards
					// return to the stock interleaved.
					int idx = 2 - j;
					if (counts[idx] > 0) {
						counts[idx]--;
						left++;
						if (!move) {
							move = true;
							recordStart(100, 16);
						}
						recordRepeatedSteps(idx + 29, 0, 1, false);
					}
				}
				if (left <= 0) {
					break;
				}
			} while (true);
		} else {
			move = true;
			recordStart(100, 50);
			for (int k = 0; k < MathUtil.min(3, stock.size()); k++) {
				recordRepeatedMoves(0, k + 29, 1);
			}
		}
		if (move) {
			redo();
		}
	}

	// Moves the cursor; in the early phases a cursor inside the pyramid stays where it was.
	protected final void onCardMoved(int pile, int index) {
		int saved = cursorPile;
		if (moveCursor(pile, index, 1)) {
			if (phase < 2 && cursorPile >= 1 && cursorPile < 29) {
				cursorPile = saved;
			}
			resetCursorLimits();
		}
	}

	// Acts on the cursor pile: deals from the stock, or pairs, drops or picks up cards.
	protected final void onUndoRequested() {
		if (dragPile.size() > 0) {
			if (cursorPile == 0 || !tryMove(cursorPile)) {
				dropHeldCards();
			}
		} else if (cursorPile == 0) {
			onFire();
		} else if (!tryMove(cursorPile)) {
			pickUpCards();
		}
	}

	// With a card held, tries every pile for a pair before falling back to the default action.
	protected final void onRestart() {
		if (dragPile.size() > 0) {
			for (int i = 0; i < 33; i++) {
				int pile;
				if (i < 28) {
					// Tries pyramid piles from 28 back to 1, then waste piles 29 to 31; the stock
					// and discard are skipped.
					pile = 27 - i + 1;
				} else if (i < 31) {
					pile = i - 28 + 29;
				} else {
					continue;
				}
				if (!piles[pile].changed && pile != dragFrom
						&& tryMove(pile)) {
					return;
				}
			}
		}
		onUndoRequested();
	}

	// Keeps the cursor on a remaining pyramid card; on the discard pile, shows the bonus for cleared rows.
	protected final void onPileChanged(int pile, boolean flag) {
		if (pile != 32 && !pendingHint) {
			if (cursorPile < 1 || cursorPile >= 29) {
				return;
			}
			int before = 0;
			do {
				before = cursorPile;
				int row = 0;
				// Finds the row containing the cursor using rowStarts, where rowStarts[7] is 29.
				while (cursorPile >= rowStarts[row + 1]) {
					row++;
				}
				int col = cursorPile - rowStarts[row];
				// If the cursor card is gone, move to one of the two cards above; otherwise prefer
				// a card still below. Repeats until the cursor stops changing.
				if (piles[cursorPile].size() == 0) {
					row--;
					if (!rememberOrigin(row, col)
							&& !rememberOrigin(row, col - 1)) {
						cursorPile = 30;
						return;
					}
				} else if (++row < 7 && !rememberOrigin(row, col)) {
					rememberOrigin(row, col + 1);
				}
			} while (before != cursorPile);
			return;
		}
		// Reached for the discard pile or a pending hint: the bonus is based on the number of
		// fully cleared rows.
		int best = claimBonus(startNewDeal(), 0);
		if (best >= 0) {
			int threshold = pileThresholds[best];
			showMessage(Archive.format(promptTexts[2], new String[] {
					Integer.toString(threshold) }), pileScores[best]);
		}
		pendingHint = false;
	}

	// Marks the piles that cannot be paired with the held card.
	protected final void repaintBoard() {
		resetCursorLimits();
		refreshState(dragPile.size() == 0);
		int heldValue = 0;
		if (dragPile.size() > 0) {
			heldValue = dragPile.peek() & 0xf;
		}
		for (int i = 0; i < 33; i++) {
			IntStack pile = piles[i];
			int pileValue = 0;
			if (pile.size() > 0) {
				pileValue = pile.peek() & 0xf;
			}
			if (dragPile.size() == 0) {
				pile.changed = false;
			}
			if (dragPile.size() > 0) {
				// A pile is flagged when it is not playable or its top rank plus the held rank is
				// not 13.
				pile.changed = (!playable[i] || pileValue + heldValue != 13);
			}
		}
		piles[cursorPile].changed = false;
	}

	// Recompute which pegs are exposed and return the nearest active slot.
	private int refreshState(boolean reset) {
		if (reset) {
			int index = 1;
			for (int row = 0; row < 7; row++) {
				int nextRow = row + 1;
				for (int col = 0; col <= row; col++) {
					// A pyramid card is playable when it has a card and either sits in the bottom
					// row or both cards covering it, at index+row+1 and index+row+2, are gone.
					playable[index] = (piles[index].size() > 0)
							&& (row == 6 || piles[nextRow + index].size() == 0 && piles[1 + nextRow + index]
									.size() == 0);
					if (hintLocked) {
						playable[index] = true;
					}
					index++;
				}
			}
		}
		int found = 0;
		for (int col = 0; col < 7; col++) {
			if (getGridCell(col, 0) == cursorPile) {
				found = col;
			}
			setGridCell(-1, col, 0);
		}
		int placed = 0;
		for (int col = 0; col < 7; col++) {
			for (int row = 6; row >= col; row--) {
				int index = rowStarts[row] + col;
				if (playable[index]) {
					// Each grid column takes the lowest playable card of its diagonal; the column
					// is shifted by half the row gap.
					setGridCell(index, col + (6 - row) / 2, 0);
					placed++;
					break;
				}
			}
		}
		int result = cursorPile;
		if (cursorPile >= 1 && cursorPile < 29) {
			int best = -1;
			int bestDist = Integer.MAX_VALUE;
			int probe = found;
			// Searches all 7 columns from the old cursor column for the nearest filled cell; if
			// none is filled the cursor goes to waste pile 30.
			for (int step = 0; step < 7; step++) {
				int cell = getGridCell(probe, 0);
				if (cell != -1) {
					int dist = MathUtil.abs(found - probe);
					if (dist < bestDist) {
						bestDist = dist;
						best = cell;
					}
				}
				probe = (probe + 1) % 7;
			}
			result = best < 0 ? 30 : best;
		}
		return result;
	}

	// Try to remove one peg by combining it with the current waste card or King.
	private boolean tryMove(int pile) {
		int heldTop = 0;
		int top = piles[pile].peek();
		if (dragPile.size() > 0) {
			heldTop = dragPile.peek();
		}
		int topRank = top & 0xf;
		int heldRank = heldTop & 0xf;
		// A King (rank 13) is removed alone when no card is held; otherwise ranks must sum to 13
		// and come from different piles.
		boolean fromEmpty = topRank == 13 && heldTop == 0;
		if (!fromEmpty && (topRank + heldRank != 13 || pile == dragFrom)) {
			return false;
		}
		beginMove();
		// The card is lifted briefly so refreshState sees the board after removal and picks the
		// next cursor, then it is put back before recording the move.
		piles[pile].transferTo(dragPile, 1);
		int next = refreshState(true);
		dragPile.transferTo(piles[pile], 1);
		if (!fromEmpty) {
			dragPile.transferTo(piles[dragFrom], 1);
			recordCardMove(dragFrom, 32, 1, true);
		}
		recordCardMove(pile, 32, 1, false);
		cursorPile = next;
		redo();
		return true;
	}

	// Deals automatically once all three waste piles are empty and the stock still has cards.
	protected final boolean checkAutoFinish(boolean flag) {
		int total = 0;
		for (int i = 0; i < 3; i++) {
			total += piles[29 + i].size();
		}
		if (total == 0 && piles[0].size() > 0) {
			onFire();
			return true;
		}
		return false;
	}

	// Returns 5 once all 52 cards are on the discard pile.
	protected final int countPlayable(boolean flag) {
		if (piles[32].size() == 52) {
			return 5;
		}
		return 0;
	}

	public void readState(DataInputStream stream) throws IOException {
		super.readState(stream);
		refreshState(true);
	}

	public void writeExtra(DataOutputStream stream) {
	}

	public void readExtra(DataInputStream stream) {
	}

	protected void onGameReset() {
		piles[0].changed = false;
		piles[29].changed = false;
		piles[30].changed = false;
		piles[31].changed = false;
	}

	protected void onOptionChanged(boolean flag) {
	}

	private boolean rememberOrigin(int row, int col) {
		if (row >= 0 && col >= 0 && col <= row) {
			int index = col + rowStarts[row];
			if (piles[index].size() > 0) {
				cursorPile = index;
				return true;
			}
		}
		return false;
	}

	// Counts the pyramid rows that have been cleared completely.
	private int startNewDeal() {
		int count = 0;
		int index = 1;
		for (int row = 0; row < 7; row++) {
			boolean full = true;
			for (int col = 0; col <= row; col++) {
				full &= piles[index++].size() == 0;
			}
			if (full) {
				count++;
			}
		}
		return count;
	}
}
