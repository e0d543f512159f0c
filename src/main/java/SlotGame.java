/*
 * Runs a solitaire layout with pile 0 as a deck, pile 1 as a three-card dealing window, piles 2 to
 * 5 as foundations and piles 6 to 12 as columns. onUndoKey deals from pile 0 to pile 1, or sends
 * pile 1 back once pile 0 is empty, and canAutoPlay calls it when pile 1 runs out. isPileAllowed
 * sets the shared counter lastEventTime from the foundation piles, and in variant 1, mode 8
 * onNumberKey and refreshView read that counter to hold back foundation moves. runTurn keeps
 * auto-moving cards while manual play allows it and returns 5 once hasEnoughCards(52, 2, 4) holds.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SlotGame extends CardGame2
{
	public SlotGame()
	{
		super(0, DataStore.readString(191), 0x10001, 0xC8, 0x64, 4, FRAME_STEPS, FRAME_DELAYS, 13, 2, 7);
	}

	public final void onPileChanged(int sponsorHeight, int clubHeight)
	{
		active=true;

		// active was set to true just above, so pile 0 is always placed with 14.
		placeCardInGrid(0, 0, 0, 5, active ? 14 : 13, 0, 0);
		placeCardInGrid(1, 1, 0, 1, 13, 0, 0);

		for (int i=0; i < 4; i++)
			placeCardInGrid(i+2, i+3, 0, 4, 0, 0, 0);

		// Column piles 6 to 12 fill row 1, and each takes i+1 and i as its last two arguments.
		for (int i=0; i < 7; i++)
			placeCardInGrid(i+6, i, 1, 2, 13, i + 1, i);

		piles[1].windowSize = 3;

		layoutPiles(new int[] { -1, 12 }, sponsorHeight, clubHeight, true, true);
	}

	protected final void onBoardChanged()
	{
		phase3 = 3;
		setCursorPile(6);
		buildDeck(piles[0], 1);
		hintState = 3;
	}

	protected final void onUndoKey()
	{
		Pile waste=piles[0];
		Pile stock=piles[1];

		boolean ok=false;
		// When pile 0 has cards, pile 1 takes the count that Gfx.computeScore gives for phase3 and
		// pile 0's size; when pile 0 is empty and active is set, all of pile 1 goes back to pile
		// 0; when both are empty nothing happens.
		int cycle=waste.size;
		int i=stock.size;

		if (cycle > 0)
		{
			recordCursorMove(150, 75);
			recordSimpleMove(0, 1, Gfx.computeScore(phase3, cycle));
			ok=true;
		}
		else if (active && i > 0)
		{
			recordCursorMove(150, 25);
			recordRepeatMove(1, 0, i, false);
			ok = true;
		}

		if (ok)
		{
			stock.commitScroll();

			redo();
		}
	}

	protected final void onMoveKey(int keyCode, int gameAction)
	{
		if (moveCursor(keyCode, gameAction, 1))
			adjustScroll(2, true, 6, 7);
	}

	protected final void onTap()
	{
		if (dragPile.size > 0)
		{
			placeSelection();
			if (frozen && sourcePile != cursorPile)
				finishGame(endState);
		}
		else if (cursorPile == 0)
			onUndoKey();
		else if (cursorPile >= 1)
		{
			// In auto-complete a tap on a column lowers its lower bound by one before the move.
			if (autoComplete && cursorPile >= 6)
			{
				Pile pile=piles[cursorPile];
				pile.setLowerBound(pile.lowerBound - 1);

				moveAndCheckEmpty(cursorPile, cursorPile, cursorIndex);
				if (autoComplete)
					finishGame(endState);
			}
			else
				pickUpSelection();
		}
	}

	protected final void onDoubleTap()
	{
		if (!autoMoveToPile())
			onTap();
	}

	protected final void onNumberKey(int keyNumber)
	{
		if (keyNumber == 51)
		{
			// In variant 1, mode 8 this key does nothing while fewer than four foundations show
			// rank 1, as last counted by isPileAllowed(8).
			if ((GameSettings.variant == 1) && (GameSettings.mode == 8) && (lastEventTime < 4))
				return;

			if (tryMoveCard(1, -1, 2, 4, true))
				return;

			// The move from pile 1 is tried first, then columns 6 to 12 in order, and the first
			// success stops the search.
			for (int i=6; i<13; i++)
				if (tryMoveCard(i, -1, 2, 4, true))
					return;
		}
	}

	protected final void refreshView()
	{
		adjustScroll(2, false, 6, 7);

		if (frozen)
		{
			updatePileStates(0, 2, 6, 7, 2, 4);
			piles[0].locked = true;
		}
		else
			updatePileStates(2, 0, 6, 7, 2, 4);

		if ((dragPile.size > 0) && (GameSettings.variant == 1) && (GameSettings.mode == 8))
		{
			// In this variant a held card above rank 1 is kept off any foundation topped by rank 1
			// until all four foundations show rank 1.
			int dragRank=dragPile.values[0] & 0xF;
			for (int i=2; i < 6; i++)
				if (((piles[i].peekValue() & 0xF) == 1) && ((dragRank > 1) && (lastEventTime < 4)))
					piles[i].locked = true;
		}
	}

	protected final void onCardMoved(int columnIndex, boolean isInHand)
	{
		if ((columnIndex >= 2) && (columnIndex < 6))
			refreshColumn(columnIndex, true, true, isInHand);
	}

	protected final boolean canAutoPlay(boolean tryEarly)
	{
		// Deals again whenever pile 1 is empty and pile 0 still has cards.
		if ((piles[1].size == 0) && (piles[0].size > 0))
		{
			onUndoKey();
			return true;
		}

		return false;
	}

	protected final int runTurn(boolean manual)
	{
		// isGameWon is evaluated before manual, so its tryMoveGroup calls run once even when
		// manual is false; the loop body runs only while both hold.
		while (isGameWon() && manual)
			settleBoard();

		if (hasEnoughCards(52, 2, 4))
			return 5;

		return 0;
	}

	protected final boolean isGameWon()
	{
		// Returns true when either tryMoveGroup call succeeds; the call with 1, 1 runs only when
		// the one with 6, 7 fails.
		if (tryMoveGroup(6, 7, 2, 4) || tryMoveGroup(1, 1, 2, 4))
			return true;

		return false;
	}

	public final boolean isPileAllowed(int pileType)
	{
		if (pileType == 0)
		{
			// lastEventTime is shared: type 0 sets it to the total number of cards on the
			// foundation piles and type 8 to the number of those piles topped by rank 1.
			lastEventTime = 0;

			for (int i=2; i < 6; i++)
				lastEventTime += piles[i].size;

			if (lastEventTime >= 6)
				return true;
		}
		else if (pileType == 8)
		{
			lastEventTime = 0;

			for (int i=2; i < 6; i++)
				if ((piles[i].peekValue() & 0xF) == 1)
					lastEventTime++;

			if (lastEventTime == 4)
				return true;
		}

		return false;
	}

	public final void save(DataOutputStream out)
	{
	}

	public final void load(DataInputStream in)
	{
	}

	protected final void adjustScroll(int columnIndex, boolean isGoingLeft, int spaceHeight, int collapseHeight)
	{
		if (GameSettings.ready)
		{
			if (autoComplete)
			{
				// In auto-complete the cursor may range from 0 to the pile's lower bound minus
				// one; when frozen it is pinned to the top card, for example index 4 on a
				// five-card pile, or index 0 on an empty one.
				int bottomCardIndex=piles[cursorPile].lowerBound - 1;
				minCursor = 0;
				cursorIndex = 0;
				maxCursor = bottomCardIndex;
			}
			else if (frozen)
			{
				int topCardIndex=piles[cursorPile].size;
				if (topCardIndex > 0)
					topCardIndex--;
				minCursor = topCardIndex;
				maxCursor = topCardIndex;
				cursorIndex = topCardIndex;
			}
		}
		else
			super.adjustScroll(columnIndex, isGoingLeft, spaceHeight, collapseHeight);
	}

	protected final void onGameReset()
	{
		refreshView();
	}


	private int phase3;
	private boolean active;

	private final static int[] FRAME_STEPS=new int[] { 1, 3, 7, 13 };
	private final static int[] FRAME_DELAYS=new int[] { 10, 15, 15, 30 };

	protected final void onTurnEnd(boolean undo) {}
	/**
	 * In auto-complete, piles 0 to 5 and any column with lower bound 0 are locked; otherwise pile
	 * 0 is locked and a cursor resting on an empty foundation is moved on.
	 */
	protected final void onStateChanged() { if (autoComplete) { for (int i=0; i<13; i++) if (i < 6 || i >= 13 || piles[i].lowerBound == 0) piles[i].locked = true; } else { piles[0].locked = true; if (cursorPile >= 2 && cursorPile < 6 && piles[cursorPile].size == 0) { onMoveKey(0, 1); updateCursor();} } adjustScroll(2, false, 6, 7);}
}
