/*
 * Runs a nine-pile card board on top of CardGame2: pile 0 is the deck, piles 1–4 are home piles
 * and piles 5–8 are columns. onBoardChanged deals the deck and sets lock and hint fields, and
 * onPileChanged lays the piles out. The `locked` flag on each pile is set by refreshView,
 * onStateChanged and onMoveKey, and it decides where the cursor may go and what can be picked up
 * or dropped. resetScroll limits the cursor to a range of cards in the current pile.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class FreecellBoard extends CardGame2 {

	private static final int[] PILE_COL_OFFSETS = { 10, 15, 15, 20 };
	private static final int[] PILE_ROW_OFFSETS = { 2, 4, 8, 13 };

	public FreecellBoard() {
		super(9, DataStore.loadBlock(65560), 65546, 200, 50, 4, PILE_ROW_OFFSETS,
				PILE_COL_OFFSETS, 9, 2, 5);
	}

	public final void onPileChanged(int pile, int endPile) {
		// The first argument is the pile index (0, then 1–4, then 5–8); the second steps 1–4 for
		// both groups, while the third separates them, 0 for home piles and 1 for columns.
		placeCardInGrid(0, 0, 1, 4, 13, 0, 0);
		for (int p = 0; p < 4; ++p) {
			placeCardInGrid(p + 1, p + 1, 0, 4, 13, 1, 0);
		}

		for (int p = 0; p < 4; ++p) {
			placeCardInGrid(p + 5, p + 1, 1, 2, 13, 0, 0);
		}

		layoutPiles(new int[] { 0, 12 }, pile + 5, endPile, true, true);
	}

	protected final boolean canAutoPlay(boolean bossKey) {
		return false;
	}

	protected final void onBoardChanged() {
		// Set cursor to a grid position
		this.setCursorPile(0);

		final CardColumn deck = piles[0];
		this.buildDeck(deck, 1);

		// Move one card per home pile to the top of the deck
		for (int col = 0; col < 4; ++col) {
			// The high nibble holds col and the low nibble holds 4 - col, so col 0..3 gives 0x04,
			// 0x13, 0x22 and 0x31; removing each value and pushing it again puts it on top of the
			// deck.
			final int value = (col << 4) + 4 - col;
			deck.removeValue(value);
			deck.push(value);
		}

		this.lockFrom = 5;
		this.lockCount = 4;
		this.hintState = 3;
	}

	protected final void onNumberKey(int key) {
		switch (key) {
		// 51 is the key code of the digit 3.
		case 51:
			// Try to move to home cell with the selected card's respective rank
			if (cursorPile == 0 || cursorPile >= 5) {
				final CardColumn drag = piles[cursorPile];
				if (drag.count > 0) {
					final int value = drag.peekValue();
					for (int i = 0; i < 4; ++i) {
						// Compares the low nibble of the top card with the rank each home pile
						// needs, and moves the card to the first home pile that matches.
						if (cardRank(i) == (value & 0x0F)) {
							moveRun(cursorPile, i + 1, 1, true);
							break;
						}
					}
				}
			}
			break;
		}
	}

	protected final int runTurn(boolean boss) {
		while (isGameWon() && boss) {
			settleBoard();
		}
		if (this.hasEnoughCards(52, 1, 4)) {
			return 5;
		}
		return 0;
	}

	protected final void drawOverlay(Graphics g) {
		/* Draw in home row what card is allowed to go on it */
		for (int i = 0; i < 4; ++i) {
			Gfx.drawCard(g, piles[i + 1], cardRank(i));
		}
	}

	/** Returns the rank currently needed on the home pile of the given index */
	private static int cardRank(int suit) {
		final int value = piles[suit + 1].peekValue();
		// Gives a rank from 1 to 13; for suit 1 with top value 0x13, (1 + 3) % 13 + 1 = 5.
		return (suit + (value & 0x0F)) % 13 + 1;
	}

	protected final void onDoubleTap() {
		if (this.autoMoveToPile()) {
			return;
		}

		this.onTap();
	}

	protected final void onTap() {
		if (dragPile.count > 0) {
			this.tryDropSelection();
			if (this.frozen && sourcePile != cursorPile) {
				finishGame(this.endState);
				return;
			}
		} else if (cursorPile >= 5 || (cursorPile == 0 && !piles[cursorPile].locked)) {
			if (this.canFinish && cursorPile >= 5) {
				moveAndCheckEmpty(cursorPile, cursorPile, cursorIndex);
				finishGame(this.endState);
				return;
			} else {
				this.pickUpSelection();
			}
		}
	}

	/** Moves the cursor; home piles are locked meanwhile when nothing is dragged */
	protected final void onMoveKey(int dx, int dy) {
		// While a drag is in progress, the lock states set by refreshView are left unchanged.
		if (dragPile.count == 0) {
			// Temporarily lock the home piles while the cursor moves
			for (int i = 0; i < 4; ++i) {
				piles[i + 1].locked = true;
			}
		}

		if (this.moveCursor(dx, dy, 1)) {
			this.resetScroll();
		}

		if (dragPile.count == 0) {
			for (int i = 0; i < 4; ++i) {
				piles[i + 1].locked = false;
			}
		}
	}

	protected final void onCardMoved(int pile, boolean forceFinish) {
		if (pile >= 1 && pile < 5) {
			announceCard(pile, false, false, forceFinish);
		}
	}

	protected final void onStateChanged() {
		if (this.canFinish) {
			boolean canStart = false;

			// Columns holding at most one card get locked, and the cursor jumps to the first
			// column among 5–8 that is still unlocked.
			for (int i = 5; i < 9; ++i) {
				if (piles[i].count <= 1) {
					piles[i].locked = true;
				}

				if (!piles[i].locked && !canStart) {
					setCursorPile(i);
					canStart = true;
				}
			}

			piles[0].locked = true;
		} else {
			piles[0].locked = true;
			if (cursorPile == 0) {
				// The deck has just been locked, so the cursor is pushed one step right off it.
				this.onMoveKey(1, 0);
				this.updateCursor();
			}
		}

		this.resetScroll();
	}

	public final boolean isPileAllowed(int pile) {
		// lastEventTime is reused here to hold the total card count of the home piles; for case 4
		// it is reduced by 4 before the compare, so 20 cards score 16.
		lastEventTime = 0;
		for (int i = 1; i < 5; ++i) {
			lastEventTime += piles[i].count;
		}

		switch (pile) {
		case 4:
			lastEventTime -= 4;
			if (lastEventTime >= Main.winScore) {
				return true;
			}
			break;

		default:
			return this.hasEnoughCards(52, 1, 4);
		}

		return false;
	}

	protected final void refreshView() {
		this.resetScroll();

		for (int i = 0; i < this.piles.length; ++i) {
			boolean lock = false;

			final CardColumn pile = piles[i];
			if (dragPile.count == 0) {
				lock = pile.count > 0;
			} else {
				// This is the rank of the first card in the dragged run.
				final int rank = dragPile.values[0] & 0x0F;

				if (sourcePile == i) {
					lock = true;
				} else if (i >= 5 && i < 9) {
					// `lock` true leaves a pile unlocked. A non-empty column takes a drop only
					// when the drag came from the deck, and an empty column always does.
					lock = pile.count != 0 ? sourcePile == 0 : true;
				} else if (i >= 1 && i < 5) {
					lock = rank == cardRank(i - 1);
				}
			}

			piles[i].locked = !lock;
			// A frozen board overrides all of the above: the columns stay open and the deck stays
			// locked.
			if (this.frozen) {
				if (i >= 5) {
					piles[i].locked = false;
				}
				piles[0].locked = true;
			}
		}
	}

	protected final void onGameReset() {
		this.refreshView();

		// Move cursor off an empty pile
		if (piles[this.cursorPile].count == 0) {
			this.onMoveKey(1, 0);
			this.updateCursor();
		}
	}

	protected final void onTurnEnd(boolean fullTurn) {
	}

	protected final void resetScroll() {
		if (Main.quickPlay) {
			if (this.canFinish) {
				// Limits the cursor to indices 0..count-2, so a pile of 5 cards gives maxCursor 3.
				int cards = piles[cursorPile].count;
				if (cards > 0) {
					--cards;
				}
				if (cards > 0) {
					--cards;
				}

				this.minCursor = 0;
				this.cursorIndex = 0;
				this.maxCursor = cards;
				return;
			}
			if (this.frozen) {
				int cards = piles[cursorPile].count;
				if (cards > 0) {
					--cards;
				}

				// Pins the cursor to the top card, at index count-1.
				this.minCursor = cards;
				this.maxCursor = cards;
				this.cursorIndex = cards;
				return;
			}
		} else {
			// Single choice
			int cards = piles[cursorPile].count;
			if (cards > 0) {
				--cards;
			}

			this.minCursor = cards;
			this.cursorIndex = cards;
			this.maxCursor = cards;
		}
	}

	public final void save(DataOutputStream storage) {
	}

	public final void load(DataInputStream storage) {
	}
}
