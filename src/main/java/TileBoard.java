/*
 * Sets up and runs a solitaire layout on top of CardGame, with a deck in pile 0, four foundations
 * in piles 1 to 4, eight tableau columns in piles 5 to 12 and three or four free slots from pile
 * 13. Each cursor move recomputes which run of cards in the current column can be lifted, capped
 * by dealOut's count of free slots and empty columns. While cards are held, repaintBoard sets each
 * pile's changed flag from whether the held cards may land there; with nothing held it flags the
 * empty piles. Cards are ints with the value in the low four bits and the suit in bits 4 and 5.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TileBoard extends CardGame
{
	private boolean fixedSlots;
	private int slotCount;

	public TileBoard()
	{
		super(1, Archive.getResource(145), 146, -1,
				75, 25, 2, 4,
				SLOT_TIERS, TIER_LIMITS,
				17, 1, 2, 8, -1, 0, 0, 1, 4);
	}
	
	public final void onSelect(int selectedGame, int maxPiles)
	{
		slotCount = 4;
		// Game 24 in variant 1 drops the last free slot, so piles 13 to 15 are used.
		if (SolitaireScreen.gameId == 24 && SolitaireScreen.variant == 1) slotCount--;
		
		for (int i = 0; i < slotCount; i++)
			placeCard((i + 13), i, 0, 4, 13, 0, 0);
		
		for (int i = 0; i < 4; i++)
			placeCard(i + 1, i + 4, 0, 4, 0, 0, 0);

		// The first four columns get 7 and the other four 6, which sums to 52.
		for (int i = 0; i < 8; i++)
			placeCard(i + 5, i, 1, 2, 13, (i <= 3) ? 7 : 6, 0);
				
		layoutPiles(new int[] { -1, 12 }, selectedGame, maxPiles, true, true);
	}
	
	protected final void onNewGame()
	{
		fixedSlots = false;
		dragFrom = -1;
		setCursorPile(9);
		fillDeck(piles[0], 1);
	}
	
	protected final void onCardMoved(int dx, int dy)
	{
		if (moveCursor(dx, dy, 1))
		{
			startNewDeal();
		}
	}
	
	/**
	 * Drops the held cards if any are held, otherwise picks cards up at the cursor.
	 */
	protected final void onUndoRequested()
	{
		if (dragPile.size() > 0)
		{
			dropHeld();
		}
		else pickUpCards();
	}
	
	protected final void onRestart()
	{
		// Only falls back to pick-up or drop when no pile accepts the cards.
		if (dropOnAnyPile()) return;
		onUndoRequested();
	}

	protected final void onKey(int keyId)
	{
		if (keyId == 51)
		{
			for (int i = 5; i < 13; i++)
				tryDropOn(i, -1, 1, 4, true);
			return;
		}
	}
	
	/**
	 * Puts the cursor on the top card, then walks down the column while each card stacks
	 * alternately on the one below, stopping at dealOut's limit; minCursor ends at the deepest
	 * liftable card and moveDy chooses top or bottom.
	 */
	private void startNewDeal()
	{
		cursorCard = piles[cursorPile].size();
		if (cursorCard > 0) cursorCard--;
		maxCursor = cursorCard;
		
		if (dragPile.size() == 0 && cursorPile >= 5)
		{
			IntStack pile = piles[cursorPile];
			int maxMoves = dealOut();
			int moved = pile.size() - cursorCard;
			while (cursorCard > 0 && moved < maxMoves)
			{
				if (!canStackAlternate(pile.get(cursorCard - 1), pile.get(cursorCard))) break;
				cursorCard--;
				moved++;
			}
		}
		
		minCursor = cursorCard;
		if (moveDy < 0)
		{
			cursorCard = piles[cursorPile].size();
			if (cursorCard > 0) cursorCard--;
		}
		else
		if (moveDy > 0) cursorCard = minCursor;
	}
	
	protected final void onPileChanged(int pile, boolean flag)
	{
		if (pile < 1 || pile >= 5) return;
		showMoveHint(pile, true, true, flag);
	}

	protected final void repaintBoard()
	{
		startNewDeal();
		
		if (dragPile.size() == 0)
		{
			for (int pile = 0; pile < piles.length; pile++)
				piles[pile].changed = piles[pile].size() == 0;
			return;
		}
		
		int top = dragPile.peek();
		// Card 0x21 gives suit 2 and value 1.
		int topSuit = (top & 0x30) >> 4;
		int topValue = top & 0xF;
		for (int pile = 13; pile < (13 + slotCount); pile++)
			piles[pile].changed = !(dragPile.size() == 1 && piles[pile].size() == 0);
		
		for (int pile = 1; pile < 5; pile++)
		{
			top = piles[pile].peek();
			int pileValue = top & 0xF;
			int pileSuit = (top & 0x30) >> 4;
			// A foundation accepts only a single card: an ace on an empty pile, or the next value
			// of the same suit.
			piles[pile].changed = !((dragPile.size() == 1) && (((topValue == 1) && (piles[pile].size() == 0)) || ((piles[pile].size() > 0) && (topSuit == pileSuit) && (topValue == pileValue + 1))));
		}
		
		for (int pile = 5; pile < 13; pile++)
		{
			piles[pile].changed =
				(pile != cursorPile) && 
				(piles[pile].size() != 0) && 
				!((piles[pile].size() > 0) && canStackAlternate(piles[pile].peek(), dragPile.get(0)));
			// rangeLocked clears the flag on every tableau column.
			if (rangeLocked) piles[pile].changed = false;
		}
	}
	
	private static final int[] SLOT_TIERS = { 1, 3, 7, 13 };
	
	private static final int[] TIER_LIMITS = { 10, 15, 15, 30 };
	
	private int dealOut()
	{
		// Caps the run at 13 cards regardless of free piles.
		if (fixedSlots) return 13;
		int free = 0;
		int empty = 0;
		
		for (int i = 0; i < slotCount; i++)
			if (piles[i + 13].size() == 0) free++;
		for (int i = 0; i < 8; i++)
			if (piles[i + 5].size() == 0) empty++;
		if (empty > 0) empty--;
		// One empty column is left out of the doubling: 2 free slots and 3 empty columns give 3 *
		// 4 = 12.
		return (1 + free) * (1 << empty);
	}
	
	protected final int countPlayable(boolean autoPlay)
	{
		while (canAutoFinish() && autoPlay) replayPending();
		return hasEnoughCards(52, 1, 4) ? 5 : 0;
	}
	
	protected final boolean canAutoFinish()
	{
		if (canDropRange(5, 8, 1, 4)) return true;
		if (canDropRange(13, slotCount, 1, 4)) return true;
		return false;
	}
	
	public void writeExtra(DataOutputStream out) {}
	
	public void readExtra(DataInputStream in) {}

	protected void onFinish(boolean flag) {}

	protected void onGameReset() 
	{
		repaintBoard();
		if (piles[cursorPile].size() == 0)
		{
			// On an empty foundation or free slot the cursor moves down; on any other pile it
			// moves right.
			if ((cursorPile >= 1 && cursorPile < 5) || (cursorPile >= 13 && cursorPile < 17))
				 onCardMoved(0, 1);
			else onCardMoved(1, 0);
			updateHandPosition();
		}
	}
}
