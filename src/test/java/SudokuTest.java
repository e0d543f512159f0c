/*
 * Drives the Sudoku mode through the emulated phone, then checks the board's rules directly. Each
 * play test starts a phone and walks with keys from the first scenes to the main menu, the Sudoku
 * menu, a page and the game. It then reads the statics of SudokuGame, SudokuBoard and
 * ScoreListScreen. The helpers at, mainMenu, sudokuMenu and choose are called in that order, and
 * each waits for the scene item in SudokuScreen.currentState to settle with SceneLoader.mode at 0
 * before the next key. The rule tests build a SudokuBoard on a fixed solved grid and enter digits
 * through put, as a game tick would.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Sudoku mode, played from the start command with the phone's keys; then the board's rules. */
class SudokuTest {
    static final int F = Phone.FIRE, D = Phone.DOWN, SL = Phone.SOFT_LEFT, SR = Phone.SOFT_RIGHT;
    /**
     * The phone of the running test; the board-rule tests leave it null, and the restart test
     * swaps it for the phone Phone.restart returns.
     */
    Phone p;

    @AfterEach
    void stop() {
        if (p != null)
            p.stop();
    }

    /** Waits until the scene item is on screen and its menu is settled. */
    void at(int item) throws Exception {
        // Frames before the wait let the game loop handle the last key; the frames after it let
        // the menu settle before the next press.
        p.frames(3);
        p.waitFor(() -> SudokuScreen.currentState == item && SceneLoader.mode == 0, 30000);
        p.frames(5);
    }

    /** A fresh phone at the main menu. */
    void mainMenu() throws Exception {
        p = Phone.start();
        // FIRE on the first-launch language page (item 7) keeps the first language and leads to
        // the sound question (item 6), whose FIRE opens the main menu (item 0).
        at(7);
        p.press(F);
        at(6);
        p.press(F);
        at(0);
    }

    /** From the main menu: the Sudoku menu, then its row (0 new game, 1 timed challenge, 2 statistics). */
    void sudokuMenu(int row) throws Exception {
        // One DOWN from the main menu's starting row reaches the Sudoku row; rows below that are
        // reached from the Sudoku menu's first row.
        p.press(D, F);
        at(17);
        for (int i = 0; i < row; i++)
            p.press(D);
        p.press(F);
    }

    /** Moves the cursor down 'downs' rows of the page and chooses; waits for the game. */
    void choose(int page, int downs) throws Exception {
        // The page must be showing before the downs, or the keys would land on the screen before
        // it; item 50 is the game itself.
        at(page);
        for (int i = 0; i < downs; i++)
            p.press(D);
        p.press(F);
        at(50);
    }

    /**
     * Read again after each change of lesson, since the game replaces the board object (see the
     * tutorial test's assertNotSame).
     */
    static SudokuBoard board() {
        return SudokuGame.board;
    }

    /** Moves the game's cursor with the keypad's 2/4/6/8. */
    void cursorTo(int x, int y) throws Exception {
        // '6' raises cursorX and '4' lowers it; '8' raises cursorY and '2' lowers it. Each loop
        // presses until the cursor is on the target.
        while (SudokuBoard.cursorX != x)
            p.press(SudokuBoard.cursorX < x ? '6' : '4');
        while (SudokuBoard.cursorY != y)
            p.press(SudokuBoard.cursorY < y ? '8' : '2');
    }

    /** Arms the cell under the cursor with 5 and enters a digit. */
    void enter(int digit) throws Exception {
        // '0' + digit is the key code of that digit's character, so digit 7 presses '7' (55);
        // digit 0 presses '0', which clears the cell.
        p.press('5', '0' + digit);
    }

    int[] emptyCell() {
        // Scans y in the outer loop, so the result is the first empty cell of the lowest row
        // index; null when the board is full, which ends the fill loop of the solved-round test.
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++)
                if (board().values[x][y] == 0)
                    return new int[] { x, y };
        return null;
    }

    /** Checks that b's answer is a complete grid that keeps every given. */
    static void assertSolutionOf(SudokuBoard b) {
        // answer is indexed [x][y], so [j][i] walks row i, [i][j] walks column i, and box i covers
        // x from i/3*3 and y from i%3*3. For example, box 4 with j = 5 is cell (3 + 1, 3 + 2) =
        // (4, 5).
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, box = 0;
            for (int j = 0; j < 9; j++) {
                row |= 1 << b.answer[j][i];
                col |= 1 << b.answer[i][j];
                box |= 1 << b.answer[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3];
            }
            // Each digit d sets bit d, and 0x3FE is bits 1..9. The AND needs all nine digits in
            // the row, the column and the box alike; a 0 sets only bit 0, so some bit of 1..9 is
            // then missing.
            assertEquals(0x3FE, row & col & box, "line/box " + i);
        }
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                if (b.fixed[x][y] != 0)
                    assertEquals(b.fixed[x][y], b.answer[x][y]);
    }

    static int givens(SudokuBoard b) {
        int n = 0;
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                n += b.fixed[x][y] != 0 ? 1 : 0;
        return n;
    }

    @Test
    void aPracticeGameDealsTheStoredBoardOfTheChosenLevel() throws Exception {
        mainMenu();
        sudokuMenu(0);
        // Three downs pass the tutorial row and levels 0 and 1, so level 2 is dealt, with 3 hints
        // and a round score of 100.
        choose(15, 3); // rows: tutorial, then levels 0..3
        SudokuBoard b = board();
        assertFalse(SudokuGame.tutorial || SudokuGame.timedMode);
        assertEquals(2, b.level);
        assertEquals(28, givens(b), "the stored level-2 puzzle");
        assertSolutionOf(b);
        assertEquals(3, SudokuGame.hintsLeft);
        assertEquals(100, SudokuGame.roundScore);
    }

    @Test
    void theKeyThatChoseTheGameIsNotReadAsItsFirstKey() throws Exception {
        mainMenu();
        sudokuMenu(0);
        at(15);
        p.press(D);
        // Pressed but not released, so FIRE is still down when the game appears; the test then
        // checks that it did not arm a cell and that '6' moves the cursor one column.
        p.access.keyPressed(F); // held until the game shows
        at(50);
        p.access.keyReleased(F);
        p.frames(3);
        assertFalse(SudokuGame.pendingMove, "no cell armed");
        int x = SudokuBoard.cursorX;
        p.press('6');
        assertEquals(x + 1, SudokuBoard.cursorX);
    }

    @Test
    void theGuidedTutorialShowsALessonAndStepsOnToTheNext() throws Exception {
        mainMenu();
        sudokuMenu(0);
        choose(15, 0);
        assertTrue(SudokuGame.tutorial);
        assertNotNull(SudokuGame.activeDialog, "lesson 1 is shown");
        SudokuBoard first = board();
        // Each lesson key is pressed only once SudokuGame.elapsedTime has fallen to 0 or below.
        p.waitFor(() -> SudokuGame.elapsedTime <= 0, 3000);
        p.press(F); // closes the lesson, as its soft key does
        assertNull(SudokuGame.activeDialog);
        p.frames(20); // keys rest 300 ms after a dialog
        p.press(SL); // next lesson
        p.frames(40);
        assertEquals(1, board().unusedCount);
        assertNotSame(first, board());
        assertNotNull(SudokuGame.activeDialog, "lesson 2 is shown");
        assertSolutionOf(board());
        p.waitFor(() -> SudokuGame.elapsedTime <= 0, 3000);
        p.press(SL);
        assertNull(SudokuGame.activeDialog, "one key closes it");
    }

    /** A digit that the givens already hold in the line through (x, y), so entering it there conflicts. */
    static int clashing(int x, int y) {
        // Scans only column x (fixed[x][n] over n) and returns its first given; returns 0 if the
        // column has no given.
        for (int n = 0; n < 9; n++)
            if (board().fixed[x][n] != 0)
                return board().fixed[x][n];
        return 0;
    }

    @Test
    void digitsAndNotesGoInWithTheCursorAndAWrongDigitIsMarked() throws Exception {
        mainMenu();
        sudokuMenu(0);
        choose(15, 1);
        SudokuBoard b = board();
        int[] c = emptyCell();
        int x = c[0], y = c[1];
        cursorTo(x, y);
        // The answer's digit goes in unmarked; a digit already given in the column is marked 1;
        // entering 0 empties the cell and removes the mark.
        enter(b.answer[x][y]);
        assertEquals(b.answer[x][y], b.values[x][y]);
        assertEquals(0, b.marks[x][y]);

        enter(clashing(x, y));
        assertEquals(clashing(x, y), b.values[x][y]);
        assertEquals(1, b.marks[x][y], "a repeated digit is marked");
        enter(0);
        assertEquals(0, b.values[x][y], "0 clears");
        assertEquals(0, b.marks[x][y]);

        // '5' arms the cell, and '7' is held for 50 frames; the note goes into slot 3, the last,
        // as a first note does in the notes test below.
        p.press('5'); // a digit held 3/4 s toggles a note
        p.access.keyPressed('7');
        p.frames(50);
        p.access.keyReleased('7');
        p.frames(3);
        assertEquals(0, b.values[x][y]);
        assertEquals(7, b.notes[x][y][3]);
    }

    /** Opens the hint menu with '*' (its cursor stays where it was left), moves down and chooses. */
    void hint(int downs) throws Exception {
        // Downs count from the row the menu was last left on. In the hint-cost test, hint(0),
        // hint(1) and hint(1) reach rows 0, 1 and 2.
        p.press('*');
        for (int i = 0; i < downs; i++)
            p.press(D);
        p.press(F);
        p.frames(20); // keys rest 300 ms after the menu
    }

    static int filled(SudokuBoard b) {
        int n = 0;
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                n += b.values[x][y] != 0 ? 1 : 0;
        return n;
    }

    @Test
    void eachHintActionCostsAHint() throws Exception {
        mainMenu();
        sudokuMenu(0);
        choose(15, 1);
        SudokuBoard b = board();
        // The practice level on row 1 of the page starts with 8 hints; each of the three actions
        // below takes one.
        assertEquals(8, SudokuGame.hintsLeft);

        hint(0); // where the next cell is
        assertEquals(7, SudokuGame.hintsLeft);
        int x = SudokuBoard.cursorX, y = SudokuBoard.cursorY;
        // Mark 5 shows the hinted cell under the moved cursor while the cell stays empty.
        assertEquals(5, b.marks[x][y]);
        assertEquals(0, b.values[x][y]);

        int before = filled(b);
        hint(1); // fills one correct cell, as a given
        assertEquals(6, SudokuGame.hintsLeft);
        assertEquals(before + 1, filled(b));
        // The filled cell becomes a given: its value is the answer and fixed holds the same digit.
        assertEquals(b.answer[b.lastRow][b.lastCol], b.values[b.lastRow][b.lastCol]);
        assertEquals(b.values[b.lastRow][b.lastCol], b.fixed[b.lastRow][b.lastCol]);

        int[] right = emptyCell();
        cursorTo(right[0], right[1]);
        enter(b.answer[right[0]][right[1]]);
        int[] wrong = emptyCell();
        cursorTo(wrong[0], wrong[1]);
        // answer % 9 + 1 always differs from the answer and stays in 1..9: 9 becomes 1, 4 becomes
        // 5.
        enter(b.answer[wrong[0]][wrong[1]] % 9 + 1);
        hint(1); // checks the entries
        assertEquals(5, SudokuGame.hintsLeft);
        // The entry check marks a right entry 3 and a wrong one 4.
        assertEquals(3, b.marks[right[0]][right[1]]);
        assertEquals(4, b.marks[wrong[0]][wrong[1]]);
    }

    @Test
    void aHintOnTheLastEmptyCellLeavesTheGameToThePlayer() throws Exception {
        mainMenu();
        sudokuMenu(0);
        choose(15, 1);
        SudokuBoard b = board();
        int[] hole = emptyCell();
        // Runs on the event thread, so the fill is ordered with the game's own event-thread work;
        // every empty cell but the hole gets its answer.
        p.onEventThread(() -> {
            for (int x = 0; x < 9; x++)
                for (int y = 0; y < 9; y++)
                    if (b.values[x][y] == 0 && (x != hole[0] || y != hole[1]))
                        put(b, x, y, b.answer[x][y]);
        });
        hint(0);
        assertEquals(hole[0], SudokuBoard.cursorX);
        assertFalse(b.isSolved(), "the hinted cell is still empty");
        enter(b.answer[hole[0]][hole[1]]);
        assertTrue(b.isSolved());
    }

    @Test
    void autoSolveFillsTheBoardAndReturnsToTheNewGamePage() throws Exception {
        mainMenu();
        sudokuMenu(0);
        choose(15, 1);
        p.press(SR); // in-game menu
        at(9);
        // In the in-game menu, four downs reach the fifth row, which starts auto-solving; the
        // answer is copied first to compare against the values it fills in.
        p.press(D, D, D, D, F);
        at(50);
        assertTrue(SudokuGame.autoSolving);
        SudokuBoard b = board();
        byte[][] answer = new byte[9][];
        for (int x = 0; x < 9; x++)
            answer[x] = b.answer[x].clone();
        p.waitFor(() -> b.isSolved(), 30000);
        assertArrayEquals(answer, b.values);
        at(15);
        assertFalse(SudokuScreen.hasSaveData, "nothing to continue");
    }

    @Test
    void theTimedChallengeCountsDownFromItsLimitAndEndsWhenTimeIsUp() throws Exception {
        mainMenu();
        sudokuMenu(1);
        // Two downs pick difficulty 2, dealt at level 2 with 3 hints.
        choose(27, 2); // rows: difficulties 0..5
        assertTrue(SudokuGame.timedMode);
        assertEquals(2, SudokuGame.difficulty);
        assertEquals(2, board().level);
        assertEquals(3, SudokuGame.hintsLeft);
        int start = SudokuGame.elapsedMs;
        p.frames(25);
        assertTrue(SudokuGame.elapsedMs >= start + 400, "the clock runs");

        // 900,900 ms is fifteen minutes and 900 ms; ten frames later the game has ended the round.
        SudokuGame.elapsedMs = 900_900; // a quarter of an hour later
        p.frames(10);
        assertTrue(SudokuGame.timeUp);
        assertNotNull(SudokuGame.activeDialog, "time is up");
        // The arrays are indexed by difficulty: the lost round counts as played in slot 2 with a
        // best score of 0.
        assertEquals(1, ScoreListScreen.gamesPlayed[2], "the round counts");
        assertEquals(0, ScoreListScreen.bestScores[2]);
        p.press(SL);
        at(27);
        assertFalse(SudokuScreen.hasChallenge, "nothing to continue");
    }

    @Test
    void aSolvedTimedRoundShowsItsResultAndItsMedal() throws Exception {
        mainMenu();
        sudokuMenu(1);
        choose(27, 0);
        SudokuBoard b = board();
        for (int[] c = emptyCell(); c != null; c = emptyCell()) {
            cursorTo(c[0], c[1]);
            enter(b.answer[c[0]][c[1]]);
        }
        p.frames(3);
        assertTrue(b.isSolved());
        int time = SudokuGame.elapsedMs;
        // The clock is read once the board is solved; after solveTimer reaches 5000 it must not
        // have moved, and the round is counted later, when its score is in.
        p.waitFor(() -> SudokuGame.solveTimer >= 5000, 20000);
        assertEquals(time, SudokuGame.elapsedMs, "the clock stops");
        p.waitFor(() -> ScoreListScreen.gamesPlayed[0] == 1, 30000); // leftover time turns into points
        assertTrue(SudokuGame.roundScore > 150);
        assertEquals(SudokuGame.roundScore, ScoreListScreen.bestScores[0]);
        // totalDistance is the slot that holds the round's time.
        assertEquals(time, ScoreListScreen.totalDistance[0], "best time");
        assertEquals(1, GameEngine.group4Done, "medal of difficulty 0");
        assertEquals(0, GameEngine.group5Done + GameEngine.group6Done + GameEngine.group7Done);
        p.press(SL);
        at(27);
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class; unlike PlatformTest.field it
        // takes no Class.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void statisticsListAnAutoSolvedTimedRoundUnderItsLevel() throws Exception {
        mainMenu();
        sudokuMenu(1);
        choose(27, 2);
        p.frames(60); // over a second of play
        p.press(SR);
        at(9);
        p.press(D, D, D, D, F);
        at(27);
        p.press(SR);
        at(17); // its cursor on the timed challenge
        p.press(D, F);
        at(62);
        // The statistics page's row texts hang off mainScene, then its view, then scoreListScreen.
        Object screen = field(field(field(p.midlet, "mainScene"), "view"), "scoreListScreen");
        String[][] rows = (String[][]) field(screen, "rowTexts");
        // Row 0 holds games per level: only level 2 shows one game. Row 1 holds scores, and row 2
        // times, which differ between level 0 and level 2.
        for (int col = 0; col < 4; col++)
            assertTrue(rows[0][col].endsWith(col == 2 ? " 1" : " 0"), "games of level " + col);
        assertTrue(rows[1][2].endsWith(" 0"), "an auto-solved round scores nothing");
        assertNotEquals(rows[2][0], rows[2][2], "its time");
        p.press(SR);
        at(17);
    }

    @Test
    void aPausedPuzzleContinuesAfterTheProgramStartsAgain() throws Exception {
        mainMenu();
        sudokuMenu(0);
        // Two downs pick level 1; its one hint below leaves 4, the count checked after the
        // restart.
        choose(15, 2);
        SudokuBoard b = board();
        int[] c = emptyCell();
        cursorTo(c[0], c[1]);
        enter(b.answer[c[0]][c[1]]);
        hint(0);
        byte[][] values = new byte[9][];
        for (int x = 0; x < 9; x++)
            values[x] = b.values[x].clone();
        p.press(SR); // the in-game menu
        at(9);
        p.press(SR); // resumes
        at(50);
        p.press(SR); // and opens again
        at(9);
        int time = SudokuGame.elapsedMs;
        // Three downs reach the fourth row of the in-game menu, which leaves for the Sudoku menu;
        // the fifth is auto-solve.
        p.press(D, D, D, F);
        at(17);
        p.stop();

        // The record store is kept, and the saved language skips its page, so the first item is
        // the sound question.
        p = Phone.restart(); // the language is known now
        at(6);
        p.press(F);
        at(0);
        sudokuMenu(0);
        // Row 0 of the page now continues the game left, so no downs.
        choose(15, 0); // continue
        assertEquals(1, board().level);
        assertArrayEquals(values, board().values);
        assertEquals(4, SudokuGame.hintsLeft);
        assertTrue(SudokuGame.elapsedMs >= time);
    }

    /** From the game through its in-game menu's row "to the Sudoku menu". */
    void leave() throws Exception {
        p.press(SR);
        at(9);
        p.press(D, D, D, F);
        at(17);
    }

    @Test
    void aGameLeftForTheSudokuMenuContinuesFromItsNewGamePage() throws Exception {
        mainMenu();
        // Opens the Sudoku menu once; each pass of the loop below starts and ends there.
        p.press(D, F);
        byte[][] values = new byte[9][];
        for (int timed = 0; timed < 2; timed++) {
            int page = timed == 0 ? 15 : 27;
            for (int left = 0; left < 2; left++) { // a new game, then the one left
                at(17); // its cursor on new game
                for (int i = 0; i < timed; i++)
                    p.press(D);
                p.press(F);
                // One down picks a new game on the first pass; on the second, no downs choose the
                // continue row a game left behind puts first.
                choose(page, 1 - left);
                if (left == 0) {
                    int[] c = emptyCell();
                    cursorTo(c[0], c[1]);
                    enter(board().answer[c[0]][c[1]]);
                    for (int x = 0; x < 9; x++)
                        values[x] = board().values[x].clone();
                } else
                    assertArrayEquals(values, board().values, "continued");
                leave();
            }
        }
    }

    // ---- the board's rules ----

    /** A solved grid: row y is 1..9 shifted by 3y + y/3. */
    static byte solution(int x, int y) {
        // Row 0 starts 1 2 3, row 1 starts 4, row 2 starts 7, row 3 starts 2 (shift 10 mod 9 = 1).
        // The nine shifts are all different mod 9 and differ by 3 within a band, so rows, columns
        // and boxes each hold 1..9.
        return (byte) ((y * 3 + y / 3 + x) % 9 + 1);
    }

    /** A board whose answer is the solved grid; givens where 'given' says so, other cells empty. */
    static SudokuBoard lay(boolean given, int... holes) throws Exception {
        // A NullPointerException from getScreenWidth is taken to mean no canvas yet, so one phone
        // is started and stopped to set it up before a board is built.
        Phone.boot();
        try {
            Strings.getScreenWidth();
        } catch (NullPointerException noCanvas) {
            Phone.start().stop();
        }
        SudokuBoard b = new SudokuBoard(0);
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++) {
                b.answer[x][y] = solution(x, y);
                b.values[x][y] = b.fixed[x][y] = given ? solution(x, y) : 0;
            }
        // holes are x, y pairs; each clears both value and given, so the cell is open to entries.
        for (int i = 0; i < holes.length; i += 2)
            b.values[holes[i]][holes[i + 1]] = b.fixed[holes[i]][holes[i + 1]] = 0;
        return b;
    }

    /** Enters v at (x, y) as the game does: setValue, then the next tick's check. */
    static void put(SudokuBoard b, int x, int y, int v) {
        // setValue works on the cell under the static cursor, so the cursor is set first.
        SudokuBoard.cursorX = x;
        SudokuBoard.cursorY = y;
        b.setValue(v);
        b.processPending(20);
    }

    @Test
    void anEnteredDigitIsMarkedWhenItsRowColumnOrBoxHoldsItAlready() throws Exception {
        SudokuBoard b = lay(false);
        b.values[0][0] = b.fixed[0][0] = 5;
        // (0, 8) shares column x = 0 with the given, (8, 0) its row, and (2, 2) its box.
        int[][] clashes = { { 0, 8 }, { 8, 0 }, { 2, 2 } }; // same column, row, box
        for (int[] c : clashes) {
            put(b, c[0], c[1], 5);
            assertEquals(1, b.marks[c[0]][c[1]], "at " + c[0] + "," + c[1]);
            assertEquals(0, b.marks[0][0], "a given is never marked");
            put(b, c[0], c[1], 0);
            assertEquals(0, b.marks[c[0]][c[1]]);
        }
        put(b, 4, 4, 5);
        assertEquals(0, b.marks[4][4], "no clash");
        put(b, 4, 7, 5);
        // After (4, 7) gets a 5 too, both entries in that column are marked, not only the newer
        // one.
        assertEquals(1, b.marks[4][4], "both entries of a clash");
        assertEquals(1, b.marks[4][7]);
        put(b, 0, 0, 9);
        assertEquals(5, b.values[0][0], "a given stays");
    }

    @Test
    void theBoardIsSolvedOnlyWhenFullWithoutAClashAndThenTakesNoMore() throws Exception {
        // Cells (3, 5) and (7, 1) are the only open ones: one is filled rightly, the other first
        // wrongly, then rightly.
        SudokuBoard b = lay(true, 3, 5, 7, 1);
        put(b, 3, 5, solution(3, 5));
        assertFalse(b.isSolved(), "a cell is empty");
        put(b, 7, 1, solution(7, 1) % 9 + 1);
        assertFalse(b.isSolved(), "a clash");
        put(b, 7, 1, solution(7, 1));
        assertTrue(b.isSolved());
        // Once solved, a 0 leaves the value as it was.
        put(b, 7, 1, 0);
        assertEquals(solution(7, 1), b.values[7][1]);
        assertTrue(b.isSolved());
    }

    @Test
    void notesGoOnlyInEmptyCellsFourAtMostAndToggle() throws Exception {
        SudokuBoard b = lay(false);
        SudokuBoard.cursorX = 1;
        SudokuBoard.cursorY = 1;
        // Notes fill from the end: 3 then 6 gives {0, 0, 3, 6}. With four held, a fifth pushes out
        // the oldest, so 6 goes when 1, 2, 4, 5 come in.
        b.toggleNote(3);
        b.toggleNote(6);
        assertArrayEquals(new byte[] { 0, 0, 3, 6 }, b.notes[1][1]);
        b.toggleNote(3);
        assertArrayEquals(new byte[] { 0, 0, 0, 6 }, b.notes[1][1], "again removes it");
        for (int v : new int[] { 1, 2, 4, 5 })
            b.toggleNote(v);
        assertArrayEquals(new byte[] { 1, 2, 4, 5 }, b.notes[1][1], "a fifth drops the oldest");
        put(b, 1, 1, 0);
        assertArrayEquals(new byte[4], b.notes[1][1], "0 on an empty cell wipes its notes");
        put(b, 1, 1, 7);
        b.toggleNote(2);
        assertArrayEquals(new byte[4], b.notes[1][1], "none on a filled cell");
    }

    @Test
    void aHintShowsAWrongEntryFirstThenAnEmptyCellWithoutFillingIt() throws Exception {
        // Holes at (0, 0), (4, 4), (8, 8) and (2, 7); (4, 4) then gets a wrong digit, which the
        // first hint finds, takes back and marks 5.
        SudokuBoard b = lay(true, 0, 0, 4, 4, 8, 8, 2, 7);
        put(b, 4, 4, solution(4, 4) % 9 + 1);
        b.hint();
        assertEquals(4, SudokuBoard.cursorX);
        assertEquals(4, SudokuBoard.cursorY);
        assertEquals(0, b.values[4][4], "the wrong entry is taken back");
        assertEquals(5, b.marks[4][4]);

        b.hint();
        int x = SudokuBoard.cursorX, y = SudokuBoard.cursorY;
        // The second hint lands on one of the four holes, three on the diagonal with x % 4 == 0
        // plus (2, 7); 81 - 4 = 77 cells stay filled.
        assertTrue(x == y && x % 4 == 0 || x == 2 && y == 7, "a hole: " + x + "," + y);
        assertEquals(77, filled(b), "shown, not filled");
        assertEquals(5, b.marks[x][y]);
    }
}
