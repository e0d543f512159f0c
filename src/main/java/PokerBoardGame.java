/*
 * Runs a five-by-five grid game: cards come from pile 0 and are placed one at a time into the
 * empty grid piles 1 to 25, and every full row and column is ranked as a poker hand. onTap places
 * the card as a trial, calls scoreGrid for the new total, takes the card back, and records the
 * move with the score change so that redo applies it. scoreGrid ranks full lines with loadStrings,
 * and recordLine keeps the two best newly recorded lines in bestRank and secondRank. runTurn ends
 * the game once all 25 grid piles hold a card.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PokerBoardGame extends CardGame2
{
	public PokerBoardGame()
	{
		super(3, DataStore.readString(212), 0x10004, 0xC8, 0x00, 0x0A, null, new int[] { 0 }, 26, 5, 6);
		enabled = false;
		selected = true;
	}

	public final void onPileChanged(int sponsorHeight, int clubHeight)
	{
		// Grid pile i+1 goes to column i%5+1 and row i/5, so pile 1 is top-left and pile 25
		// bottom-right; column 0 stays free for the deck pile, placed at row 2.
		for (int i=0; i<25; i++)
			placeCardInGrid(i+1, i%5+1, i/5, 4, 13, 0, 0);

		placeCardInGrid(0, 0, 2, 4, 13, 0, 0);

		if ((GameSettings.variant == 1) && ((GameSettings.mode == 9) || (GameSettings.mode == 25)))
			layoutPiles(new int[] { 0, 0, 0, 0, 0 }, sponsorHeight, clubHeight, true, true);
		else
			layoutPiles(new int[] { 0, 0, 0, 0, 0 }, sponsorHeight, clubHeight, true, true);

		setGridCell(-1, 0, 2);
	}

	protected final void onBoardChanged()
	{
		maxCursor=sourcePile=0;

		// Pile 13 is the centre cell: i=12 gives column 3, row 2.
		setCursorPile(13);
		buildDeck(piles[0], 1);
		// Only 25 cards are kept in the deck, one for each grid cell.
		piles[0].size = 25;
		piles[0].setLowerBound(24);
		hintState = 0;
	}

	private int[] scoreGrid()
	{
		int[] rankList1=new int[5];
		int[] rankList2=new int[5];

		int sum=0;

		// Both are reset on every pass, so they describe only the lines recorded during this call.
		bestRank = secondRank = -1;

		for (int i=0; i<5; i++)
		{
			boolean ok1=true;
			boolean ok2=true;

			for (int j=0; j < 5; j++)
			{
                // Row i reads piles i*5+1 to i*5+5 and column i reads piles i+1, i+6 and on to
                // i+21; once a line meets an empty pile it stops collecting and is not scored.
                if (ok1) {
  					ok1 &= (piles[j+i*5+1].size > 0);
  					rankList1[j] = piles[j+i*5+1].peekValue();
  				}
                if (ok2)
  				{
  					ok2 &= (piles[i+j*5+1].size > 0);
  					rankList2[j] = piles[i+j*5+1].peekValue();
    			}
			}

			if (ok1)
			{
				int n=loadStrings(rankList1);
				sum += scoreTable[n];

				recordLine(i, true, n);
			}

			if (ok2)
			{
				int n=loadStrings(rankList2);
				sum += scoreTable[n];

				recordLine(i, false, n);
			}
		}

		// The second result counts the filled grid piles; runTurn uses 25 to detect a full grid.
		int i=0;
		for (int j=0; j < 25; j++)
            if (piles[j + 1].size > 0) i++;

		return new int[] { sum, i };
	}

	private void recordLine(int lineIndex, boolean isHorizontal, int strength)
	{
		// Rows take even slots and columns odd ones, so column 2 uses slot 5; a slot already set
		// in revealed makes the call do nothing.
		int arrayIndex=(lineIndex << 1) + (isHorizontal ? 0 : 1);
		if (!revealed[arrayIndex])
		{
			revealed[arrayIndex] = true;

			if (strength > bestRank)
			{
				// The bounds span from the line's first pile to its last, for example row 1 runs
				// from pile 6 to pile 10 and column 1 from pile 2 to pile 22, with 27 and 30 added
				// to cover the last card.
				int i=1 + (isHorizontal ? lineIndex*5 : lineIndex);
				int j=1 + (isHorizontal ? lineIndex*5 + 5-1 : lineIndex + 20);

				lineBounds[0] = piles[i].pivotX;
				lineBounds[1] = piles[i].pivotY;
				lineBounds[2] = piles[j].pivotX - lineBounds[0] + 27;
				lineBounds[3] = piles[j].pivotY - lineBounds[1] + 30;
			}

			if (bestRank == -1)
				bestRank = strength;
			else if (strength > bestRank)
			{
				secondRank = bestRank;
				bestRank = strength;
			}
			else
				secondRank = strength;
		}
	}

	// ranks a five-card line; the result indexes scoreTable
	private static int loadStrings(int[] cardCodes)
	{
		int[] countByRank=new int[15];
		int[] countBySuit=new int[4];
		int[] countByStrength=new int[6];

		int suitCount = 0;
		int straightRank = 0;

		for (int i=0; i < cardCodes.length; i++)
		{
			// The low four bits hold the rank and bits 4 and 5 the suit; a rank of 1 is also
			// counted at index 14 so that it can end a straight after rank 13.
			int rankId=cardCodes[i] & 0xF;
			int suitId=(cardCodes[i] & 0x30) >> 4;

			countByRank[rankId]++;
			if (rankId == 1)
				countByRank[14]++;
			countBySuit[suitId]++;
		}

		// Index 14 is left out here so that a rank of 1 is not counted twice toward pairs.
		for (int i=0; i<14; i++)
			countByStrength[countByRank[i]]++;

		for (int i=0; i < countBySuit.length; i++)
            if (countBySuit[i] > 0) suitCount++;

		// A start of 10 needs ranks 10 to 13 plus the extra count at 14; for example 10, 11, 12,
		// 13 and 1 in one suit return 9, which scoreTable scores as 150.
		for (int i=1; i<=10; i++)
		{
			boolean ok=true;
			for (int j=0; j<=4; j++)
				ok &= (countByRank[i+j] == 1);

			if (ok)
			{
				straightRank = i;
				break;
			}
		}

		boolean sameSuit=(suitCount == 1);

		// The checks run from strongest to weakest; full house comes before flush, and flush
		// returns 3 before straight returns 6.
		if (sameSuit && (straightRank == 10))
			return 9;
		else if (sameSuit & (straightRank > 0))
			return 8;
		else if (countByStrength[4] == 1)
			return 7;
		else if ((countByStrength[3] == 1) && (countByStrength[2] == 1))
			return 5;
		else if (sameSuit)
			return 3;
		else if (straightRank > 0)
			return 6;
		else if (countByStrength[3] == 1)
			return 4;
		else if (countByStrength[2] == 2)
			return 2;
		else if (countByStrength[2] == 1)
			return 1;

		return 0;
	}

	protected final void onNumberKey(int keyNumber) {}
	protected final void onMoveKey(int keyCode, int gameAction) { moveCursor(keyCode, gameAction, 0); }

	protected final void onTap()
	{
		if (piles[cursorPile].size == 0)
		{
			int count=dragPile.size;

			// Tapping an empty cell that is the drag's own source just drops the held card back.
			if ((sourcePile == cursorPile) && (count != 0))
				dropDragPile();
			else
			{
				// The card is moved only for the trial scoring and is moved back before anything
				// is recorded; the recorded steps are applied by redo.
				piles[sourcePile].transferTop(piles[cursorPile], 1);

				int[] result=scoreGrid();
				int delta=result[0] - getTotalScore();

				piles[cursorPile].transferTop(piles[sourcePile], 1);

				recordDefaultCursor();
				recordMove(sourcePile, cursorPile, 1, false);
				if (delta != 0)
					recordFlag(delta);
				// A marker is recorded only while the deck still has more cards after this one.
				if ((sourcePile == 0) && (piles[0].size > 1))
					recordMarker(0);

				redo();

				if (bestRank > 0)
					showMessage(statusLabels[bestRank], scoreTable[bestRank]);

				if (secondRank > 0)
					showMessage(statusLabels[secondRank], scoreTable[secondRank]);
			}
		}
	}

	protected final void refreshView() {}

	protected final int runTurn(boolean manual)
	{
		int[] result=scoreGrid();

		if (result[1] == 25)
		{
			// A full grid scoring 200 or more returns 5, and a lower score returns 11.
			if (result[0] >= 200)
				return 5;
			else
                return 11;
		}

		return 0;
	}

	/**
	 * Walks the rows and columns as scoreGrid does but records nothing, and returns true at the
	 * first full line that ranks 7 when pileType is 9, or ranks 9 when pileType is 25.
	 */
	public final boolean isPileAllowed(int pileType)
	{
		int[] rankList1=new int[5];
		int[] rankList2=new int[5];

		int sum = 0;

		for (int i=0; i<5; i++)
		{
			boolean ok1=true;
			boolean ok2=true;

			for (int j=0; j < 5; j++)
			{
                if (ok1) {
  					ok1 &= (piles[j+i*5+1].size > 0);
  					rankList1[j] = piles[j+i*5+1].peekValue();
  				}
                if (ok2)
  				{
  					ok2 &= (piles[i+j*5+1].size > 0);
  					rankList2[j] = piles[i+j*5+1].peekValue();
    			}
			}

			if (ok1)
			{
				int n;
				if ((n=loadStrings(rankList1)) == 7)
				{
					if (pileType == 9)
						return true;
				}
				else if (n == 9)
				{
					if (pileType == 25)
						return true;
				}
			}

			if (ok2)
			{
				int n;
				if ((n=loadStrings(rankList2)) == 7)
				{
					if (pileType == 9)
						return true;
				}
				else if (n == 9)
				{
					if (pileType == 25)
						return true;
				}
			}
		}

		return false;
	}

	public final void save(DataOutputStream out)
	{
	}

	public final void load(DataInputStream in)
	{
	}

	/**
	 * Holds the x, y, width and height of the best newly recorded line.
	 */
	private int[] lineBounds=new int[4];

	/**
	 * Indexed by the rank that loadStrings returns, from 0 to 9.
	 */
	private final static int[] scoreTable=new int[] { 0, 5, 15, 25, 30, 50, 60, 80, 150, 150 };

	protected final void onTurnEnd(boolean undo) {}
	protected final void onGameReset() {}
	protected final void onStateChanged() { }
	private int bestRank, secondRank;
}
