/*
 * Plays each of the sixteen game types through CardTable: start deals a type and settles it, lay
 * swaps the deal for a known board, goTo walks the cursor with the arrow keys, and press feeds key
 * codes and lets the game settle before the piles are read. Key '5' picks up or drops, '6' moves
 * right, '8' moves down a row or raises selectedDepth on a column, '2' lowers it, '3' sends cards
 * up, '7' undoes. All tests share CardTable's static game and CardGame's static piles, so each
 * begins with start and then lays its own board.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** One game at a time: each deals, and plays a move by its own rules with the player's keys. */
class CardGamesTest extends CardTable {
    /**
     * Each entry gives, for piles 0 to pileTotal-1, the card count and the face-down limit; for
     * type 0 the counts add up as 21 + 3 + (1+2+...+7) = 52.
     */
    @Test
    void everyGameDealsItsWholeDeckIntoItsLayout() {
        // per pile: cards/face-down cards, or 0 when empty; game types 0..15
        String[] expected = {
                "21/0 3/0 0 0 0 0 1/0 2/1 3/2 4/3 5/4 6/5 7/6",
                "0 0 0 0 0 7/0 7/0 7/0 7/0 6/0 6/0 6/0 6/0 0 0 0 0",
                "21/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 0",
                "25/24 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0",
                "24/0 0 1/0 2/1 3/2 4/3 5/4 6/5 7/6",
                "0 16/0 0 0 0 0 6/0 6/0 6/0 6/0 6/0 6/0",
                "3/0 0 7/3 7/3 7/3 7/3 7/0 7/0 7/0",
                "0 0 0 0 0 1/0 6/1 7/2 8/3 9/4 10/5 11/6",
                "16/0 1/0 5/0 5/0 5/0 5/0 5/0 5/0 5/0",
                "48/0 1/0 1/0 1/0 1/0 0 0 0 0",
                "48/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0",
                "0 1/0 1/0 1/0 1/0 6/0 6/0 6/0 6/0 6/0 6/0 6/0 6/0",
                "33/0 1/0 1/0 0 0 0 13/12 1/0 1/0 1/0 1/0 0 0 0",
                "48/0 0 1/0 1/0 1/0 1/0 0 0 0",
                "23/0 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/1 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0 1/0",
                "0 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 3/2 7/6 3/2 0" };
        // Each type is dealt afresh, so one game's layout cannot leak into the next string.
        for (int type = 0; type < 16; type++) {
            start(type);
            StringBuilder s = new StringBuilder();
            int total = 0;
            // Only piles below pileTotal are read, so the expected strings have exactly that many
            // entries.
            for (int i = 0; i < game.pileTotal; i++) {
                s.append(i == 0 ? "" : " ").append(size(i));
                // The limit is appended only for a non-empty pile, which keeps each string short
                // enough to compare as written.
                if (size(i) > 0)
                    s.append('/').append(CardGame.piles[i].getLimit());
                total += size(i);
            }
            // The class name in the message tells which of the sixteen deals failed.
            assertEquals(expected[type], s.toString(), game.getClass().getName());
            // Every deal accounts for 52 cards except type 3, which lays out 25 (one 25/24 pile),
            // and type 10, whose 48 plus 36 single cards make 84.
            assertEquals(type == 3 ? 25 : type == 10 ? 84 : 52, total, game.getClass().getName());
        }
    }

    @Test
    void battleBoardDrawsThreeFromTheStock() {
        start(0);
        // The stock, pile 0, holds five cards with the 6 of suit 0 on top; pile 6 holds a king so
        // the board is not empty elsewhere.
        lay(p(0, 0, c(0, 2), c(1, 3), c(2, 4), c(3, 5), c(0, 6)), p(1, 0, c(0, 9)), p(6, 0, c(1, 13)));
        goTo(0);
        press('5');
        // The three drawn cards come off the stock top first, so 6, 5 and 4 land in that order
        // over the 9 and the 3 and 2 stay behind.
        assertArrayEquals(p(c(0, 9), c(0, 6), c(3, 5), c(2, 4)), cards(1));
        assertEquals(2, size(0));
    }

    @Test
    void mapScreenMovesARunOnlyAsFarAsFreeCellsAllow() {
        start(1);
        // Pile 5 holds an 8–7 run for pile 6's 9; piles 8 to 12 are filled so no column is empty
        // and only the free cells decide how far the run may go.
        int[][] board = { p(5, 0, c(0, 8), c(1, 7)), p(6, 0, c(1, 9)), p(7, 0, c(2, 8)), p(8, 0, c(2, 2)),
                p(9, 0, c(2, 3)), p(10, 0, c(2, 4)), p(11, 0, c(2, 5)), p(12, 0, c(2, 6)) };
        lay(board);
        goTo(5);
        press('5');
        goTo(6);
        press('5');
        assertArrayEquals(p(c(1, 9), c(0, 8), c(1, 7)), cards(6), "two cards move with a free cell");
        // all four cells taken and no empty column: only the top card comes along
        int[][] full = Arrays.copyOf(board, 12);
        for (int i = 0; i < 4; i++)
            full[8 + i] = p(13 + i, 0, c(3, 10 + i));
        lay(full);
        goTo(5);
        press('5');
        goTo(7);
        press('5');
        // Only the 7 reaches pile 7's 8, and the 8 stays where it was.
        assertArrayEquals(p(c(0, 8)), cards(5));
        assertArrayEquals(p(c(2, 8), c(1, 7)), cards(7));
    }

    @Test
    void hexBoardRemovesKingsAloneAndPairsMakingThirteen() {
        start(2);
        // Pile 23 holds a king; piles 22 and 24 hold a 6 and a 7, whose ranks sum to 13.
        lay(p(22, 0, c(0, 6)), p(23, 0, c(1, 13)), p(24, 0, c(2, 7)), p(0, 0, c(3, 1)));
        goTo(23);
        press('5');
        // One press on the king sends it alone to pile 32, with no partner picked.
        assertArrayEquals(p(c(1, 13)), cards(32));
        goTo(22);
        press('5');
        goTo(24);
        press('5');
        // The 6 and the 7 follow the king, so pile 32 now holds three cards.
        assertEquals(3, size(32));
        assertEquals(0, size(22) + size(24));
    }

    @Test
    void pokerBoardScoresAFullRowAndHasNoUndo() {
        start(3);
        // Pile 0 holds one face-down card under the 10 of suit 0; piles 1 to 4 hold the 2, 4, 6
        // and 8 of suit 0, so the 10 placed on pile 5 completes a five-card row of one suit.
        lay(p(0, 1, c(3, 3), c(0, 10)), p(1, 0, c(0, 2)), p(2, 0, c(0, 4)), p(3, 0, c(0, 6)), p(4, 0, c(0, 8)),
                p(13, 0, c(2, 12)));
        goTo(5);
        press('5');
        assertEquals(c(0, 10), top(5));
        assertEquals(25, game.score(), "a flush");
        // Key '7' changes nothing here: pile 5 and the score stay as they were.
        press('7');
        assertEquals(1, size(5), "undo is off");
        assertEquals(25, game.score());
    }

    @Test
    void gameRulesCSendsACompletedSuitHomeAndDealsOnlyOntoFullColumns() {
        start(4);
        // run[0] is the pile (2), run[1] is the face-down count (0), and r = 13 down to 2 fills
        // indexes 2 to 13, so the king lies at the bottom and the 2 on top.
        int[] run = new int[14];
        run[0] = 2;
        for (int r = 13; r >= 2; r--)
            run[15 - r] = c(0, r);
        // Pile 3 has the ace of suit 0 over a 5 of suit 1; dropping the ace on pile 2's 2
        // completes king to ace.
        lay(run, p(3, 0, c(1, 5), c(0, 1)), p(0, 0, c(1, 9), c(1, 8)), p(4, 0, c(1, 4)));
        goTo(3);
        press('5');
        goTo(2);
        press('5');
        assertEquals(13, size(1), "king to ace of one suit leaves the board");
        assertEquals(0, size(2));
        goTo(0);
        press('5');
        assertEquals(2, size(0), "no deal while a column is empty");
    }

    @Test
    void solitaireScreenPlaysAnyBouquetCardOntoARankAbove() {
        start(5);
        // Pile 1 holds the ace, 7 and king; depth counts from the bottom card, so depth 1 is the 7
        // in the middle.
        lay(p(1, 0, c(0, 1), c(2, 7), c(3, 13)), p(6, 0, c(1, 8)), p(7, 0, c(0, 2)));
        goTo(1);
        // The two loops bring the depth to exactly 1 from wherever the cursor left it.
        while (CardGame.selectedDepth > 1)
            press('2');
        while (CardGame.selectedDepth < 1)
            press('8');
        press('5');
        goTo(6);
        press('5');
        assertArrayEquals(p(c(1, 8), c(2, 7)), cards(6));
        // Only the 7 moved: the ace and king close up around the gap.
        assertArrayEquals(p(c(0, 1), c(3, 13)), cards(1));

        // Pile 6 is filled with a run so the cursor rests on a column and not on the ace's pile
        // when key '3' is pressed.
        lay(p(1, 0, c(0, 1)), p(6, 0, c(1, 8), c(1, 9), c(1, 10), c(1, 11), c(1, 12)), p(7, 0, c(0, 3)));
        goTo(6);
        press('3');
        assertEquals(c(0, 1), top(2), "key 3 sends the bouquet's ace up with the cursor on a column");
    }

    @Test
    void gameRulesBMovesABuriedCardWithThoseAboveOntoItsSuit() {
        start(6);
        // Pile 2 holds the 5 of suit 0 under a 10 and a jack of other suits; pile 3 has a 6 of
        // suit 1 and pile 4 a 6 of suit 0.
        lay(p(2, 0, c(0, 5), c(1, 10), c(2, 11)), p(3, 0, c(1, 6)), p(4, 0, c(0, 6)));
        goTo(2);
        // Depth 0 picks the bottom card, so the 5 takes both cards above it along.
        while (CardGame.selectedDepth > 0)
            press('2');
        press('5');
        press('6');
        assertEquals(4, CardGame.selectedPile, "the cursor passes the 6 of another suit");
        press('5');
        // The 5 lands on the 6 of its own suit, and the 10 and jack keep their order above it.
        assertArrayEquals(p(c(0, 6), c(0, 5), c(1, 10), c(2, 11)), cards(4));
        assertEquals(0, size(2));
    }

    @Test
    void rowBoardMovesAnyFaceUpGroupAndTurnsTheCardBelow() {
        start(7);
        // Pile 5 has one face-down card (the 2 of suit 3) under a 7 and a queen, which do not form
        // a sequence.
        lay(p(5, 1, c(3, 2), c(0, 7), c(1, 12)), p(6, 0, c(1, 8)), p(7, 0, c(2, 9)));
        goTo(5);
        // Depth 1 picks the 7 and the queen above it, the two face-up cards.
        while (CardGame.selectedDepth > 1)
            press('2');
        press('5');
        goTo(6);
        press('5');
        assertArrayEquals(p(c(1, 8), c(0, 7), c(1, 12)), cards(6));
        assertEquals(0, CardGame.piles[5].getLimit(), "the card left is turned face up");
    }

    @Test
    void cardGame2PlaysOneRankUpOrDownAndWinsWhenTheColumnsAreEmpty() {
        start(8);
        // Pile 1 holds the 7; pile 0's stock has the 3 of suit 3 on top of a 2.
        lay(p(0, 0, c(2, 2), c(3, 3)), p(1, 0, c(0, 7)), p(2, 0, c(1, 6)), p(3, 0, c(1, 4)));
        goTo(3);
        // A 4 is three ranks from the 7, so the press leaves pile 3 as it was.
        press('5');
        assertEquals(1, size(3), "a 4 does not go on a 7");
        goTo(2);
        press('5');
        assertEquals(c(1, 6), top(1));
        goTo(0);
        // Pressing the stock turns its top card, the 3, onto pile 1.
        press('5');
        assertEquals(c(3, 3), top(1));
        // The 4 goes on the 3, one rank up, and empties the last column.
        goTo(3);
        press('5');
        assertEquals(5, CardGame.state, "won");
        assertEquals(0, size(0), "the rest of the stock is played out");
    }

    @Test
    void pyramidGameSendsTheStockCardToTheFoundationThatNeedsIt() {
        start(9);
        // Piles 1 to 4 start with the ace, 2, 3 and 4 of suits 0 to 3; the stock has the 6 of suit
        // 2 on top of the 9 of suit 3.
        lay(p(0, 0, c(3, 9), c(2, 6)), p(1, 0, c(0, 1)), p(2, 0, c(1, 2)), p(3, 0, c(2, 3)), p(4, 0, c(3, 4)));
        goTo(0);
        press('3');
        assertArrayEquals(p(c(2, 3), c(2, 6)), cards(3), "3, 6, 9: the third foundation builds by threes");
        // The 9 of suit 3 follows onto the same foundation though its suit differs from the 6.
        press('3');
        assertArrayEquals(p(c(2, 3), c(2, 6), c(3, 9)), cards(3));
    }

    @Test
    void menuScreenBuildsTheFoundationsDownInSuitFromTheTopRow() {
        start(10);
        // Board slot 0 puts the queen of suit 1 on pile 2, slot 1 puts a 3 on pile 1, and slots 2
        // to 29 fill piles 9 to 36.
        int[][] board = new int[30][];
        board[0] = p(2, 0, c(1, 12));
        board[1] = p(1, 0, c(3, 3));
        // Ranks 1 + i % 10 never exceed 10, so none of these filler cards is a jack for the queen;
        // slots 2 and 3 are then overwritten with the two jacks.
        for (int i = 0; i < 28; i++)
            board[2 + i] = p(9 + i, 0, c(i % 4, 1 + i % 10));
        board[2] = p(9, 0, c(1, 11));
        board[3] = p(10, 0, c(0, 11));
        lay(board);
        goTo(10);
        press('3');
        assertEquals(1, size(2), "a jack of another suit stays");
        goTo(9);
        press('3');
        assertArrayEquals(p(c(1, 12), c(1, 11)), cards(2));
    }

    @Test
    void gameRulesAMovesOneCardAtATimeAndSendsAcesUpWithKeyThree() {
        start(11);
        // Pile 5 holds a 7 of suit 1 under a 6 of suit 0; piles 6 and 7 hold a 7 of suit 2 and the
        // 2 of suit 0.
        lay(p(1, 0, c(0, 1)), p(5, 0, c(1, 7), c(0, 6)), p(6, 0, c(2, 7)), p(7, 0, c(0, 2)));
        goTo(5);
        press('5');
        goTo(6);
        press('5');
        // Only the 6 moves, though the 7 under it is face up too.
        assertArrayEquals(p(c(2, 7), c(0, 6)), cards(6));
        assertArrayEquals(p(c(1, 7)), cards(5));
        // With the cursor still on pile 6, key '3' moves the 2 from pile 7 onto the ace on pile 1.
        press('3');
        assertArrayEquals(p(c(0, 1), c(0, 2)), cards(1));
    }

    @Test
    void stageWrapsKingToAceOnItsFoundationAndRefillsFromTheReserve() {
        start(12);
        // Pile 2 holds the king of suit 0; pile 6 has one face-down card under the 9 of suit 2;
        // pile 7 holds the ace of suit 0.
        lay(p(2, 0, c(0, 13)), p(6, 1, c(3, 4), c(2, 9)), p(7, 0, c(0, 1)), p(8, 0, c(1, 5)), p(9, 0, c(1, 6)),
                p(10, 0, c(1, 7)), p(1, 0, c(3, 12)));
        goTo(7);
        // Two presses on the ace within CardTable's 300 ms window send it up without choosing a
        // target pile.
        doublePress();
        assertArrayEquals(p(c(0, 13), c(0, 1)), cards(2));
        assertArrayEquals(p(c(2, 9)), cards(7), "the reserve's top card fills the empty column");
        assertEquals(1, size(6));
    }

    @Test
    void stageScreenMovesLeftOntoTheSameRankAndClearsFourOfAKind() {
        start(13);
        // Piles 2, 3 and 4 hold fives of several suits, with pile 2 having two of them.
        lay(p(0, 0, c(0, 9)), p(2, 0, c(0, 5), c(1, 5)), p(3, 0, c(3, 5)), p(4, 0, c(2, 5)));
        goTo(3);
        press('5');
        // From pile 3, key '6' passes pile 4 and stops on pile 2, the only pile to the left that
        // takes a five.
        press('6');
        assertEquals(2, CardGame.selectedPile, "the five to its right does not take it");
        press('5');
        goTo(4);
        press('5');
        goTo(2);
        press('5');
        assertEquals(4, size(1), "four fives leave the board");
        // The four fives cleared leave game.spare at 1.
        assertEquals(1, game.spare);
    }

    @Test
    void clockSolitaireWrapsAroundAndWinsWhenThePeaksAreCleared() {
        start(14);
        // Pile 29 holds the king of suit 0; piles 19, 1 and 6 hold an ace, a king and a queen.
        lay(p(29, 0, c(0, 13)), p(19, 0, c(1, 1)), p(1, 0, c(2, 13)), p(6, 0, c(3, 12)), p(0, 0, c(2, 5)));
        // One key down moves the cursor from its start straight to pile 19.
        press('8');
        assertEquals(19, CardGame.selectedPile);
        press('5');
        assertEquals(c(1, 1), top(29), "an ace goes on a king");
        assertEquals(1, CardGame.selectedPile, "the cursor goes on to the next free card");
        press('5');
        assertEquals(c(2, 13), top(29), "a king goes on an ace");
        assertEquals(6, CardGame.selectedPile);
        press('5');
        assertEquals(5, CardGame.state, "won");
        // The parts sum to 240: 20 + 25 + 25 for the rows, 120 for the win, and 50 for no undo.
        assertEquals(20 + 25 + 25 + 120 + 50, game.score(), "cleared rows, the win and the no-undo bonus");
    }

    @Test
    void clockSolitaireKeepsTakingKeysOnceItsLastPeakCardIsPlayed() {
        start(14);
        // Only pile 19 holds a card outside pile 29 and the stock, so playing the ace clears the
        // last of them.
        lay(p(29, 0, c(0, 13)), p(19, 0, c(1, 1)), p(0, 0, c(2, 5)));
        press('8');
        // key sends '5' without settling, and the ticks below run only until pile 19 is empty.
        key('5');
        while (size(19) > 0)
            game.tick(40);
        // The preemptive timeout fails the test after two seconds if either key call does not
        // return, rather than hanging the whole run.
        assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
            key('6');
            key('8');
        });
    }

    @Test
    void cellSolitairePairsEqualRanksAndTurnsTheCardsBelow() {
        start(15);
        // Piles 1 and 4 each hold an 8 over one face-down card; pile 5 holds a third 8.
        lay(p(1, 1, c(0, 2), c(0, 8)), p(4, 1, c(1, 3), c(2, 8)), p(5, 0, c(3, 8)));
        goTo(1);
        press('5');
        goTo(4);
        press('5');
        assertArrayEquals(p(c(0, 8), c(2, 8)), cards(17));
        // Both limits fall to 0, so the 2 and the 3 under the eights are turned face up.
        assertEquals(0, CardGame.piles[1].getLimit() + CardGame.piles[4].getLimit());
    }
}
