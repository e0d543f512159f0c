import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SolitaireGame2 extends CardGame
{
	/**
	 * Passed to the base constructor together with CARD_GAPS; both arrays hold four entries, index
	 * for index.
	 */
	private static final int CARD_COUNTS[] = {
			2, 4, 8, 13
	};
	private static final int CARD_GAPS[] = {
			10, 15, 15, 20
	};

	public SolitaireGame2()
	{
		super(9, GameUtil.scale(251), 0x1000A, 200, 50, 4, CARD_COUNTS, CARD_GAPS, 9, 2, 5);
	}


	public final void layoutTable(int x, int y)
	{
		// Pile 0 is laid out first, then piles 1 to 4 and piles 5 to 8; the rest of the class
		// relies on these index ranges.
		addPile(0, 0, 1, 4, 13, 0, 0);
		for(int j = 0; j < 4; j++)
			addPile(j + 1, j + 1, 0, 4, 13, 1, 0);
		for(int k = 0; k < 4; k++)
			addPile(k + 5, k + 1, 1, 2, 13, 0, 0);
		int foundations[] = {
				0, 12
		};
		// Only the indices 0 and 12 are grouped here, placed at x + 5 and y.
		addPileGroup(foundations, x + 5, y, true, true);
	}

	protected final void dealCards()
	{
		setCursorPile(0);
		Pile deck = piles[0];
		dealTo(deck, 1);
		for(int i = 0; i < 4; i++)
		{
			// The low four bits hold the rank that the other methods read with 0xf, so i = 0..3
			// pushes 4, 19, 34 and 49, whose ranks are 4, 3, 2 and 1.
			int card = (i << 4) + 4 - i;
			deck.push(card);
			deck.setTop(card);
		}
		// These counts are set only after the deck has been dealt and the four extra cards pushed.
		tableStart = 5;
		foundationCount = 4;
		reserveCount = 3;
	}

	protected final void checkAutoPlay()
	{
		if(stock.count > 0)
		{
			clearSelection();
			if(!drawOne)
				return;
			if(selected == cursor)
				return;
			endTurn(variant);
			return;
		}
		// A move is attempted only from piles 5 and up, or from pile 0 when it is not blocked.
		if(cursor >= 5 || (cursor == 0 && !piles[cursor].blocked))
			if(drawThree && cursor >= 5)
			{
				moveTo(cursor, cursor, drawCount);
				endTurn(variant);
				return;
			} else
			{
				autoPlay();
				return;
			}
		else
			return;
	}

	protected final void updateState()
	{
		if(handleCommand())
			return;
		checkAutoPlay();
	}

	protected final void onKeyPressed(int keyCode)
	{
		switch(keyCode)
		{
		case 51: // '3'
			int sourcePile = cursor;
			// Key '3' acts only on pile 0 or piles 5 and up, never on piles 1 to 4.
			if(sourcePile != 0 && sourcePile < 5)
				break;
			Pile pile = piles[sourcePile];
			if(pile.count <= 0)
				break;
			int card = pile.topCard();
			for(int i = 0; i < 4; i++)
			{
				int rank = cardRankAt(i);
				// The card goes to the first of piles 1 to 4 whose next wanted rank matches its
				// own.
				if(rank != (card & 0xf))
					continue;
				moveTo(sourcePile, i + 1, 1, true);
				return;
			}

			break;

		default:
			return;
		}
	}

	protected final void tryMove(int from, int to)
	{
		if(stock.count == 0)
			// Temporarily block piles 1-4 while the stock is empty
			for(int i = 0; i < 4; i++)
				piles[i + 1].blocked = true;

		// Piles 1 to 4 stay blocked only for this one move and are unblocked again straight after
		// it.
		if(moveSelected(from, to, 1))
			initCounters();

		if(stock.count == 0)
			for(int i = 0; i < 4; i++)
				piles[i + 1].blocked = false;
	}

	protected final void selectPile(int index, boolean force)
	{
		if(index < 1 || index >= 5)
			return;
		else
			selectCards(index, false, false, force);
	}

	protected final void updateMoveability()
	{
		initCounters();
		for(int targetPile = 0; targetPile < piles.length; targetPile++)
		{
			boolean isDroppable = false;
			Pile target = piles[targetPile];
			if(stock.count == 0)
			{
				isDroppable = target.count > 0;
			}
			else
			{
				// The rank is taken from cards[0] of the stock, and piles 1 to 4 accept only a
				// card of the rank that cardRankAt expects.
				int topCard = stock.cards[0];
				int rank = topCard & 0xf;
				if(selected == targetPile)
					isDroppable = true;
				else
				if(targetPile >= 5 && targetPile < 9)
					isDroppable = target.count != 0? selected == 0 : true;
				else
				if(targetPile >= 1 && targetPile < 5)
					isDroppable = rank == cardRankAt(targetPile - 1);
			}
			piles[targetPile].blocked = !isDroppable;
			// With drawOne set, piles 5 to 8 always end unblocked and pile 0 always ends blocked,
			// whatever was worked out above.
			if(drawOne)
			{
				if(targetPile >= 5)
					piles[targetPile].blocked = false;
				piles[0].blocked = true;
			}
		}

	}

	protected final boolean canAutoFinish(boolean testOnly)
	{
		return false;
	}

	protected final void paintPiles(Graphics g)
	{
		for(int i = 0; i < 4; i++)
		{
			Pile p = piles[i + 1];
			int rank = cardRankAt(i);
			Board.drawCard(g, p, rank);
		}

	}

	// Top card's rank of pile i + 1, offset by i and wrapped into 1..13
	private static int cardRankAt(int i)
	{
		int card = piles[i + 1].topCard();
		// The step grows with the pile. For i = 1 and a top rank of 3, (3 + 1) % 13 + 1 gives 5.
		// For i = 0 and a rank of 13, it wraps to 1.
		return ((card & 0xf) + i) % 13 + 1;
	}

	protected final int flipStock(boolean easyMode)
	{
		// In easy mode every stock card is flipped before the counts are checked.
		for(; hasStockCards() && easyMode; flipCard());
		if(checkCounts(52, 1, 4))
			return 5;
		else
			return 0;
	}

	public final boolean checkWin(int mode)
	{
		foundationTotal = 0;
		for(int i = 1; i < 5; i++)
			foundationTotal += piles[i].count;

		if(mode == 4)
		{
			// The four cards dealt at the start are not counted. For example, 30 cards on piles 1
			// to 4 count as 26.
			foundationTotal -= 4;
			if(foundationTotal >= GameScreen.timeLimitB)
				return true;
		} else
		{
			return checkCounts(52, 1, 4);
		}
		return false;
	}

	public final void saveState(DataOutputStream os)
	{
	}

	public final void loadState(DataInputStream is)
	{
	}

	protected final void onSelectionChanged(boolean wasSelected)
	{
	}

	protected final void initCounters()
	{
		if(GameScreen.stageSkipped)
		{
			if(drawThree)
			{
				int count = piles[cursor].count;
				// Each step lowers the count only while it is above zero, so it never goes below
				// zero. For example, 1 gives 0.
				if(count > 0)
					count--;
				if(count > 0)
					count--;
				maxShown = count;
				lastShown = 0;
				drawCount = 0;
				return;
			}
			if(drawOne)
			{
				int count = piles[cursor].count;
				if(count > 0)
					count--;
				maxShown = count;
				lastShown = count;
				drawCount = count;
				return;
			}
		} else
		{
			int count = piles[cursor].count;
			if(count > 0)
				count--;
			maxShown = count;
			lastShown = count;
			drawCount = count;
			return;
		}
	}

	protected final void refreshPiles()
	{
		updateMoveability();
		// When the pile under the cursor is empty, a move from pile 1 to pile 0 is tried.
		if(piles[cursor].count == 0)
		{
			tryMove(1, 0);
			finishPlay();
		}
	}

	protected final void settleTargets()
	{
		if(drawThree)
		{
			boolean foundDroppable = false;
			for(int i = 5; i < 9; i++)
			{
				// Piles holding one card or none are blocked, and the cursor moves to the first of
				// piles 5 to 8 still open.
				if(piles[i].count <= 1)
					piles[i].blocked = true;
				if(!piles[i].blocked && !foundDroppable)
				{
					setCursorPile(i);
					foundDroppable = true;
				}
			}
			piles[0].blocked = true;
		} else
		{
			piles[0].blocked = true;
			if(cursor == 0)
			{
				tryMove(1, 0);
				finishPlay();
			}
		}
		initCounters();
	}
}
