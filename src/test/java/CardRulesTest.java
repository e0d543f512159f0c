/*
 * Checks the rules CardGame's games share: the stacking predicates with wrapAround off and on, the
 * undo and redo history, the challenge levels that turn undo off, the assists each type offers,
 * and boards that finish by themselves. It extends CardTable, so it plays on the same static
 * engine and game and uses the same key codes.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules the 16 games rest on, in CardGame, played the same way as in CardGamesTest. */
class CardRulesTest extends CardTable {

    /**
     * Returns a lay spec for a pile with no face-down cards and the ace to upTo of suit s in
     * order, e.g. suit(5, 3, 11) gives {5, 0, ace of suit 3, ..., jack of suit 3}.
     */
    static int[] suit(int pile, int s, int upTo) {
        int[] v = new int[upTo + 2];
        v[0] = pile;
        for (int r = 1; r <= upTo; r++)
            v[r + 1] = c(s, r);
        return v;
    }

    @Test
    void stackingRulesCompareRankSuitAndColour() {
        // wrapAround is static and shared by all games, so it is set off first and set off again
        // at the end for the tests that follow.
        CardGame.wrapAround = false;
        assertTrue(CardGame.isRankStep(c(2, 8), c(0, 7)));
        assertFalse(CardGame.isRankStep(c(0, 7), c(0, 8)), "one rank above, not below");
        assertFalse(CardGame.isRankStep(c(0, 1), c(0, 13)), "no wrap");
        assertTrue(CardGame.isAlternatingStack(c(1, 8), c(0, 7)));
        assertTrue(CardGame.isAlternatingStack(c(2, 8), c(3, 7)));
        assertFalse(CardGame.isAlternatingStack(c(0, 8), c(2, 7)), "same colour");
        assertFalse(CardGame.isAlternatingStack(c(1, 9), c(0, 7)));
        assertTrue(CardGame.isSameSuitStep(c(3, 5), c(3, 4)));
        assertFalse(CardGame.isSameSuitStep(c(3, 5), c(1, 4)));
        assertTrue(CardGame.sameRank(c(0, 12), c(3, 12)));
        assertFalse(CardGame.sameRank(c(0, 12), c(0, 11)));
        // With wrapping on, an ace counts one rank above a king, but a king over an ace is still
        // refused.
        CardGame.wrapAround = true;
        assertTrue(CardGame.isRankStep(c(0, 1), c(2, 13)), "an ace over a king");
        assertTrue(CardGame.isSameSuitStep(c(1, 1), c(1, 13)));
        assertTrue(CardGame.isAlternatingStack(c(1, 1), c(0, 13)));
        assertFalse(CardGame.isRankStep(c(0, 13), c(0, 1)));
        CardGame.wrapAround = false;
    }

    @Test
    void undoAndRedoReplayMovesAndUndoCostsTheWinBonus() {
        start(8);
        // The 7 on pile 1 takes a 6 of suit 1 or of suit 2, either one rank below it.
        lay(p(0, 0, c(3, 5), c(0, 8)), p(1, 0, c(0, 7)), p(2, 0, c(1, 6)), p(3, 0, c(2, 6)));
        goTo(2);
        press('5');
        press('7');
        assertArrayEquals(p(c(0, 7)), cards(1), "undone");
        assertArrayEquals(p(c(1, 6)), cards(2));
        press('9');
        assertArrayEquals(p(c(0, 7), c(1, 6)), cards(1), "redone");
        // After undo, playing the other 6 is a new move, so the redo that follows finds nothing to
        // replay.
        press('7');
        goTo(3);
        press('5');
        press('9');
        assertArrayEquals(p(c(0, 7), c(2, 6)), cards(1), "a new move ends the redo history");
        assertArrayEquals(p(c(1, 6)), cards(2));
        goTo(0);
        // The two presses turn both stock cards, the 8 and then the 5, onto pile 1, leaving the 5
        // on top for the 6 on pile 2.
        press('5', '5');
        goTo(2);
        int before = game.score();
        press('5');
        assertEquals(5, CardGame.state, "won");
        // every run bonus is claimed by now: the win scores 700 alone, without the 200 bonus
        assertEquals(700, game.score() - before);
    }

    @Test
    void undoGivesBackAGamesOwnStepStagesRedeal() {
        start(12);
        lay(p(1, 0, c(0, 9), c(1, 9)), p(2, 0, c(0, 2)), p(7, 0, c(1, 13)), p(8, 0, c(1, 12)), p(9, 0, c(1, 11)),
                p(10, 0, c(1, 10)));
        goTo(0);
        // Pile 0 empties in two passes, with a redeal between them.
        press('5', '5', '5', '5');
        assertEquals(0, size(0), "two passes through the stock");
        press('5');
        assertEquals(0, size(0), "no third");
        // deal, deal after the redeal, the redeal's count, the redeal's cards
        press('7', '7', '7', '7');
        press('5');
        assertEquals(1, size(0), "the undone pass is given back");
        press('5', '5');
        assertEquals(0, size(0), "and counted again");
        assertEquals(2, size(1));
    }

    @Test
    void undoIsOffInChallengeLevels10_12And15() {
        // Each row is {level, or -1 for quick play, game type, target pile, source pile}; the
        // quick play of type 4 is the control in which undo works.
        int[][] levels = { {-1, 4, 2, 3}, {10, 4, 2, 3}, {12, 6, 2, 3}, {15, 12, 7, 8} };
        for (int[] l : levels) {
            if (l[0] < 0)
                start(l[1]);
            else
                level(l[0]);
            assertEquals(l[1], game.gameType);
            // The source is a 7 of suit 0 for type 12 and of suit 1 otherwise, so the move onto
            // the 8 is accepted in each game.
            lay(p(l[2], 0, c(1, 8)), p(l[3], 0, c(l[1] == 12 ? 0 : 1, 7)));
            goTo(l[3]);
            press('5');
            goTo(l[2]);
            press('5');
            press('7');
            // In quick play the undo leaves one card on the target; in the levels the 7 stays and
            // the target holds two.
            assertEquals(l[0] < 0 ? 1 : 2, size(l[2]), "level " + l[0]);
        }
    }

    @Test
    void theAssistsOfferedAreTheOnesTheGameCarriesOut() {
        // Each type is started fresh for each of the two assists m.
        for (int type = 0; type < 16; type++)
            for (int m = 0; m < 2; m++) {
                start(type);
                // as GameEngine applies the hint chosen on its hint screen
                GameEngine.levelWon = true;
                game.onKey(m);
                // Bit m of availableHints must be set exactly when assistMode is non-zero after
                // onKey(m).
                assertEquals((CardGame.availableHints >> m & 1) != 0, game.assistMode != 0,
                        game.getClass().getName() + " assist " + m);
            }
    }

    @Test
    void aBoardThatCanBePlayedOutWinsByItselfAndAFullPokerGridUnder200Loses() {
        start(0);
        // Suits 0 to 2 lie complete on piles 2 to 4 and suit 3 to the jack on pile 5; pile 6 holds
        // its queen under its king.
        lay(suit(2, 0, 13), suit(3, 1, 13), suit(4, 2, 13), suit(5, 3, 11), p(6, 0, c(3, 12), c(3, 13)));
        goTo(6);
        press('5');
        goTo(7);
        press('5');
        assertEquals(13, size(5), "queen and king go up by themselves");
        assertEquals(5, CardGame.state, "won");

        start(3);
        int[][] grid = new int[25][];
        for (int i = 0; i < 24; i++)
            grid[i] = p(i + 1, 0, c((i / 5 + i % 5) % 4, (3 * (i / 5) + 5 * (i % 5)) % 13 + 1));
        // The stock holds one 7, the last card to fill the 25th cell, pile 25.
        grid[24] = p(0, 0, c(0, 7));
        lay(grid);
        goTo(25);
        press('5');
        assertEquals(5, CardGame.state, "the grid is full: game over");
        assertEquals(0, game.score(), "no hand, and no 200 for a win");
    }
}
