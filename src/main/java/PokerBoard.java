/*
 * Runs a 5x5 grid game in which cards from the deck in pile 0 are placed on grid piles 1-25, laid
 * out row by row so the cell at row r, column c is pile 1 + c + r*5. Each placement on an empty
 * cell scores every full row and column as a poker hand: scoreHand returns a category from 0 to 9,
 * handScores turns it into points, and the difference from the current score is added. recordLine
 * marks each line in revealed so its hand is reported once. checkEnd ends the game when all 25
 * cells are filled.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PokerBoard extends CardGame {
	private static final int[] handScores = new int[] { 0, 5, 15, 25, 30, 50, 60, 80, 150, 150 };
	private int[] bestSlots = new int[4];
	private boolean hasMoved;
	private int bestScore, secondScore;

	public PokerBoard() {
		super(3, Strings.getString(215), 216, 65540, 200, 0, 0, 10, null, new int[] { 0 }, 26, 0, 5, 6, -1, 0, 0, 0 ,0);
		undoEnabled = false;
                showScore = true;
	}
	
	public final void buildLayout(int mX, int mY) {
		for(int i = 0; i < 25; i++) setCellCard(i + 1, (i % 5) + 1, i / 5, 4, 13, 0, 0);
		setCellCard(0, 0, 2, 4, 13, 0, 0);
		if(GameEngine.sessionMode == 1 && (GameEngine.levelType == 9 || GameEngine.levelType == 25)) layoutPiles(new int[] { 0, 0, 0, 0, 0 }, mX - 0, mY, true, true);
		else layoutPiles(new int[] { 0, 0, 0, 0, 0 }, mX, mY, true, true);
		// Widens originX when the room left of the grid is narrower than the width of the text
		// "0000" plus 3, then repositions the cards.
		int off = 2 + 1 + GameView.textWidth("0000", 0) - originX - rowStep;
                if(off > 0) { originX += off; positionCards(); }
		setCell(-1, 0, 2);
	}
	
	protected final void setupPiles() {
		maxDepthLimit = 0;
		hasMoved = false;
		heldPile = 0;		
		setSelectedPile(13);
		buildDeck(piles[0], 1);
		piles[0].setSize(25);
		piles[0].setLimit(24);
		endMode = 0;
	}
	
	private int[] scoreLines() {
		// Scores every full row and column; returns the total and the number of filled slots
		int[] cr = new int[5];
		int[] cc = new int[5];
		final int hlen = 5;
		int total = 0;
		bestScore = -1;
		secondScore = -1;
		for(int l = 0; l < 5; l++) {
			boolean rowFull = true, colFull = true;
			for(int i = 0; i < hlen; i++) {
				if(rowFull) {
					rowFull = piles[1 + i + l * 5].size() > 0;
					cr[i] = piles[1 + i + l * 5].peek();
				}
				if(colFull) {
					colFull = piles[1 + l + i * 5].size() > 0;
					cc[i] = piles[1 + l + i * 5].peek();
				}
			}
			if(rowFull) {
				int sc = scoreHand(cr);
				total += handScores[sc];
				recordLine(l, true, sc);
			}
			if(colFull) {
				int sc = scoreHand(cc);
				total += handScores[sc];
				recordLine(l, false, sc);
			}
		}
		int spots = 0;
		for(int i = 0; i < 25; i++) if(piles[i + 1].size() > 0) spots++;
		return new int[] { total, spots };
	}
	
	private void recordLine(int l, boolean isRow, int sc) {
		final int i = l * 2 + ((isRow) ? 0 : 1);
		if(revealed[i] == false) {
			revealed[i] = true;
			if(sc > bestScore) {
				final int start = 1 + (isRow ? (l * 5) : l);
				final int mlen = 5;
				final int end = 1 + (isRow ? (l * 5 + mlen - 1) : (l + 5 * (mlen - 1)));
				bestSlots[0] = piles[start].anchorX;
                bestSlots[1] = piles[start].anchorY;
                // The rectangle spans from the first to the last cell of the line, extended by 55
                // and 60 past the last cell's anchor.
                bestSlots[2] = piles[end].anchorX - bestSlots[0] + 55;
                bestSlots[3] = piles[end].anchorY - bestSlots[1] + 60;
			}
			// Because scoreLines resets both scores to -1 while revealed stays set, only lines
			// completed by the latest placement reach these fields.
			if(bestScore == -1) bestScore = sc;
			else if(sc > bestScore) {
				secondScore = bestScore;
				bestScore = sc;
			}
			else secondScore = sc;
		}
	}
	
	private int scoreHand(int[] h) {
		// Scores a 5 card hand
		final int[] nc = new int[15];
		final int[] sc = new int[4];
		final int[] oc = new int[6];
		int suits = 0, straight = 0;
		for(int i = 0; i < h.length; i++) { // enum cards
			final int num = h[i] & 0xF;
			final int suit = (h[i] & 0x30) >> 4;
			nc[num]++;
			// An ace also counts at index 14 so ranks 10 to 14 can form a run; the count loop
			// below stops at 13, so the ace is counted only once there.
			if(num == 1) nc[14]++;
			sc[suit]++;
		}
		for(int i = 0; i < 14; i++) oc[nc[i]]++; // count how many numbers occur once, twice, ...
		for(int i = 0; i < sc.length; i++) { if(sc[i] > 0) suits++; }
		for(int s = 1; s <= 10; s++) { //iterate start
			boolean run = true;
			for(int i = 0; i <= 4; i++) { //iterate current card
				run &= nc[s + i] == 1; //no duplicate numbers
			}
			if(run) {
				straight = s;
				break;
			}
		}
		final boolean flush = suits == 1;
		// Example: ranks 10, 11, 12, 13 and an ace in one suit give straight 10 and category 9,
		// worth handScores[9] = 150.
		if(flush && straight == 10) return 9;
		else if(flush & straight > 0) return 8;
		else if(oc[4] == 1) return 7;
		else if(oc[3] == 1 && oc[2] == 1) return 5;
		else if(flush) return 3;
		else if(straight > 0) return 6;
		else if(oc[3] == 1) return 4;
		else if(oc[2] == 2) return 2;
		else if(oc[2] == 1) return 1;
		else return 0;
	}
	
	protected void onEmptyPile(int keyCode) {
                // Key 0 moves the first card of the deck to its end
                if(SudokuScreen.lockedMode && keyCode == 48) {
			final IntList p = piles[0];
			if(p.size() > 0) {
				p.push(p.removeAt(0));
			        p.setLimit(p.size() - 1);
			        updateDrag();
			}
		}
	}
	
	protected final void onClick(int mX, int mY) {
            if(moveSelection(mX, mY, 0)) refreshSelection();
        }
	
	protected final void onSelectPile() {	
		if(piles[selectedPile].size() == 0) { //if empty is selected
			final int rs = hand.size();
			// Selecting the empty cell the hand came from picks the cards back up instead of
			// placing them.
			if(heldPile == selectedPile && rs != 0) liftCards();
			else {
				boolean wasRed = false;
				if(hasMoved) {
					if(rs > 0) {
						// A held card goes back to its pile first, so the trial placement below
						// takes the top of heldPile; with nothing held, the source is the deck.
						hand.transferTail(piles[heldPile], 1);
						wasRed = true;
					}
					else heldPile = 0;
				}
				// The card is placed only to measure the score, then put back before moveRun is
				// called with the same source and target.
				piles[heldPile].transferTail(piles[selectedPile], 1);
				// gain is the new total of all full lines minus the current score: a score of 30
				// plus a newly completed pair gives 35 - 30 = 5.
				int gain = scoreLines()[0] - score();
				piles[selectedPile].transferTail(piles[heldPile], 1);
				clearHeld();
				moveRun(heldPile, selectedPile, 1, wasRed);
				if(gain != 0) addScore(gain);
				if(heldPile == 0 && piles[0].size() > 1) pushLink(0, 1);
				pushedNewEntries();
				if(bestScore > 0) {
					showPrompt(hintTexts[bestScore], handScores[bestScore]);
				}
				if(secondScore > 0) {
					showPrompt(hintTexts[secondScore], handScores[secondScore]);
				}
			}
		}
		else { //non empty selected
			if(hasMoved && hand.size() == 0) {
				piles[selectedPile].transferTail(hand, 1);
				heldPile = selectedPile;
			}
		}
	}
	
	protected final void refreshSelection() {
	}
	
	protected final int checkEnd(boolean mustPass) {
		final int[] s = scoreLines();
		
		if(s[1] == 25) //grid is full
		{
			// A full grid returns 5 at 200 points or more and 11 below that; any empty cell
			// returns 0.
			if (s[0] >= 200 ) return 5; 
			return 11;
		}
        return 0;
	}
	
	public boolean handleAction(int level)
	{
		// Repeats the row and column scan of scoreLines without touching revealed or the best
		// scores; level 9 succeeds on the first full line of category 7, and level 25 on category
		// 9.
		final int[] cr = new int[5];
		final int[] cc = new int[5];
		final int hlen = 5;
		int total = 0;
		for(int l = 0; l < 5; l++) {
			boolean rowFull = true, colFull = true;
			for(int i = 0; i < hlen; i++) {
				if(rowFull) {
					rowFull = piles[1 + i + l * 5].size() > 0;
					cr[i] = piles[1 + i + l * 5].peek();
				}
				if(colFull) {
					colFull = piles[1 + l + i * 5].size() > 0;
					cc[i] = piles[1 + l + i * 5].peek();
				}
			}
			if(rowFull) {
				int sc = scoreHand(cr);
				if (sc == 7 && level == 9) return true;
				if (sc == 9 && level == 25) return true;
			}
			if(colFull) {
				int sc = scoreHand(cc);
				if (sc == 7 && level == 9) return true;
				if (sc == 9 && level == 25) return true;
			}
		}
		return false;
	}

	public void saveState(DataOutputStream out) {
	}
	
	public void loadState(DataInputStream in) {
	}

	protected void onFrame(boolean arg0) {
	}

	protected void onFinish() {
	}

	protected void onStart() {
	}
	
}
