/*
 * Drives the card side of the program in two ways. Phone tests start it with Phone.start(), press
 * keys through helpers that wait for SceneLoader.mode to return to 0 after each key, and read
 * private screen state by reflection. Engine tests skip the phone: table() loads resources into
 * the inherited engine, then run() and fire() step it in 40 ms updates. GameEngine statics outlive
 * each test in one JVM, so stop() clears them after every test. A phone test must call menu()
 * before keys(), screen() or engine(), and an engine test must call table() first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The card side as the player goes through it: the program is started on a phone and driven with
 * its keys (choosers, games, menus, results, statistics, awards); the rules these rest on are
 * checked on the engine, driven as SudokuScreen drives it.
 */
class CardFlowTest extends CardTable {
    /**
     * STAR and HASH are the char codes of '*' and '#' widened to int, so keys() sends them like
     * any other key code.
     */
    static final int F = Phone.FIRE, D = Phone.DOWN, U = Phone.UP, L = Phone.LEFT, R = Phone.RIGHT,
            SL = Phone.SOFT_LEFT, SR = Phone.SOFT_RIGHT, STAR = '*', HASH = '#';

    /**
     * Set by menu() and cleared by stop(); it stays null throughout the engine-only tests.
     */
    Phone phone;

    @AfterEach
    void stop() {
        // The null check is needed because the engine tests never start a phone.
        if (phone != null)
            phone.stop();
        phone = null;
        // a phone starts every program with fresh statics; this JVM keeps them
        GameEngine.loaded = false;
        GameEngine.dialog = null;
    }

    /** Starts the program on an empty store and goes through the first-launch pages to the main menu. */
    void menu() throws Exception {
        // Cleared again here as well as in stop(), because
        // continueRestoresTheSavedGameFromEitherChooser calls menu() a second time inside one
        // test.
        GameEngine.loaded = false;
        GameEngine.dialog = null;
        phone = Phone.start();
        // Fire is pressed up to 20 times, with 20 frames after each, until screen 7 is reached. If
        // it never is, the loop still ends and the waitFor below decides whether the test fails.
        for (int i = 0; i < 20 && SudokuScreen.currentScreen != 7; i++) {
            phone.press(F);
            phone.frames(20);
        }
        // One more fire leaves screen 7, and the wait allows 10000 for state 0 with no scene
        // change running.
        phone.press(F);
        phone.waitFor(() -> SudokuScreen.currentState == 0 && SceneLoader.mode == 0, 10000);
        phone.frames(5);
    }

    /** Keys held for a few frames each, as a player's thumb does; then the scene settles. */
    void keys(int... codes) throws Exception {
        // Each key is pressed, held 3 frames, released, then given 3 frames, a wait for mode 0 and
        // 5 more frames. So keys(F, F, F) runs at least 33 frames.
        for (int k : codes) {
            phone.access.keyPressed(k);
            phone.frames(3);
            phone.access.keyReleased(k);
            phone.frames(3);
            phone.waitFor(() -> SceneLoader.mode == 0, 10000);
            phone.frames(5);
        }
    }

    void idle(int frames) throws Exception {
        phone.frames(frames);
    }

    /** A member the screens keep to themselves (o is the object, or the class for a static one). */
    static Object field(Object o, String name) throws Exception {
        // When a Class is passed, its static field is read and f.get ignores the object.
        // getDeclaredField sees only fields declared on that exact class, so an inherited name
        // throws NoSuchFieldException.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    Object screen() throws Exception {
        // Goes from the midlet to its mainScene and then to that scene's view; engine() reads one
        // field deeper.
        return field(field(phone.midlet, "mainScene"), "view");
    }

    GameEngine engine() throws Exception {
        return (GameEngine) field(screen(), "engine");
    }

    /** A row of the in-game menu (dialog 9): the right soft key opens it, then the keys pick the row. */
    void gameMenu(int... rowKeys) throws Exception {
        keys(SR);
        // Fails before the row keys are sent, so they cannot act on some other screen.
        assertEquals(9, SudokuScreen.currentState, "in-game menu open");
        keys(rowKeys);
    }

    /** Waits until the deal has been played out. */
    void dealt() throws Exception {
        // All four conditions must hold together; a deal still animating keeps hasPending true.
        phone.waitFor(() -> CardGame.state == 2 && !CardGame.waiting && GameEngine.screenState == 2
                && !GameView.hasPending(), 10000);
        idle(5);
    }

    // ---- jobs, through the phone ----

    @Test
    void quickPlayChooserPreviewsEachGameAndStartsTheChosenOne() throws Exception {
        menu();
        // From the main menu, three fires reach the quick-play chooser on game 0.
        keys(F, F, F);
        assertEquals(59, SudokuScreen.currentState, "quick-play chooser");
        // Left from index 0 wraps to 15; the two rights then go 15 → 0 → 1.
        keys(L);
        assertEquals(15, ScreenManager.index, "left from the first game wraps to the 16th");
        assertEquals(3, CardGame.piles[1].size(), "preview deals game 15's layout");
        keys(R, R);
        assertEquals(1, ScreenManager.index);
        assertEquals(7, CardGame.piles[5].size(), "preview deals game 1's layout");
        keys(F);
        assertEquals(50, SudokuScreen.currentState, "the game starts");
        assertEquals(1, GameEngine.currentSlot);
        assertEquals(1, engine().game.gameType);
        assertEquals(0, GameEngine.sessionMode);
    }

    @Test
    void theChooserHasNoContinueEntryWhereGamesAreNotSaved() throws Exception {
        menu();
        SudokuScreen.firstLaunch = false; // as when the descriptor sets option 10
        GameEngine.savedLevel = 0; // as replaying a tutorial leaves it
        keys(F, F, F);
        keys(L);
        assertEquals(15, ScreenManager.index, "left from the first game wraps to the 16th");
        keys(R, R);
        assertEquals(1, ScreenManager.index);
        keys(F);
        assertEquals(1, engine().game.gameType);
    }

    @Test
    void challengeChooserPagesThroughGroupsOfEightAndStartsTheLevelWithItsLimits() throws Exception {
        menu();
        // Fire, down, fire, fire opens the challenge chooser with the cursor on 0.
        keys(F, D, F, F);
        assertEquals(58, SudokuScreen.currentState, "challenge chooser");
        // Four rights go 0 → 1 → 2 → 3, and the fourth lands on 8, the first cell of the next
        // page.
        keys(R, R, R, R);
        assertEquals(8, GameMenu.savedCursor, "past the 4th column the next group's page opens");
        // From 8, left returns to the first page, down moves to the lower row, and left ends on
        // cursor 6.
        keys(L, D, L);
        assertEquals(6, GameMenu.savedCursor, "back on the first group's lower row");
        keys(F);
        assertEquals(50, SudokuScreen.currentState, "the level starts");
        assertEquals(1, GameEngine.sessionMode);
        assertEquals(6, GameEngine.levelType);
        assertEquals(14, engine().game.gameType, "level 6 is played with game 14");
        // 90000 ms is 1:30, the suffix that the title check below expects.
        assertEquals(90000, GameEngine.timeLimit, "1:30 limit");
        assertEquals(28, GameEngine.targetScore);
        String title = (String) field(engine(), "levelName");
        assertTrue(title.endsWith(" 1:30"), "the title tells the limit: " + title);
        // Index 6 is the cursor left above, so the chooser's text and the level title must match.
        assertEquals(title, ((String[]) field(field(screen(), "menu"), "itemTexts"))[6], "as the chooser showed it");
    }

    @Test
    void tutorialRunsOnFirstPlayAndIsSkippedAndReplayedFromTheGameMenu() throws Exception {
        menu();
        // The fourth fire starts game 0, the chooser's first entry.
        keys(F, F, F, F);
        assertEquals(1, GameEngine.screenState, "first play of game 0 opens its tutorial");
        gameMenu(D, D, D, F);
        assertEquals(2, GameEngine.screenState, "skip tutorial: play");
        // Bit 0 of completedMask belongs to game 0.
        assertEquals(1, GameEngine.completedMask & 1, "seen");
        dealt();
        // The same three downs reach the tutorial row again; once the tutorial has been seen, it
        // replays.
        gameMenu(D, D, D, F);
        assertEquals(1, GameEngine.screenState, "replay tutorial");
        assertEquals(0, GameEngine.savedLevel, "the game is kept to come back to");
        assertNotNull(Strings.loadRecord("sQuicDat"));
    }

    @Test
    void hintsOpenWithStarAndEndWhenTheGameHasNoneLeft() throws Exception {
        menu();
        keys(F, F, F, R, R, F); // game 2 offers one of the two hints
        keys(SL);
        dealt();
        assertEquals(66666, Strings.getSoftCommand(0), "the left soft key offers the hint");
        keys(STAR);
        assertEquals(4, GameEngine.screenState, "'*' opens the hint choice");
        keys(HASH);
        assertEquals(2, GameEngine.screenState, "'#' cancels");
        keys(STAR, F);
        assertEquals(2, GameEngine.screenState, "fire applies the hint");
        // Moves right, at most 20 times, until a pile is selected whose top card has a low nibble
        // other than 13.
        for (int i = 0; i < 20 && (CardGame.selectedPile == 0 || (top(CardGame.selectedPile) & 15) == 13); i++)
            keys(R); // a king would go alone, without the hint
        keys(F);
        dealt();
        assertEquals(2, GameEngine.lastAction, "the hint's move uses it");
        keys(STAR);
        assertEquals(2, GameEngine.screenState, "no hint left");
    }

    @Test
    void quitConfirmationLeadsToResultsAndBackToTheChooserMenu() throws Exception {
        menu();
        keys(F, F, F, F);
        keys(SL);
        dealt();
        // The count is read before quitting, so the check after the results is relative: one more
        // than this.
        int played = StatsScreen.playCounts[0];
        gameMenu(U, F);
        assertNotNull(GameEngine.dialog, "quit asks first");
        // The right soft key answers no here and the left soft key answers yes below.
        keys(SR);
        assertNull(GameEngine.dialog, "no: back to the game");
        assertEquals(2, GameEngine.screenState);
        idle(10);
        gameMenu(U, F);
        keys(SL);
        assertEquals(5, GameEngine.screenState, "yes: the results scroll in");
        // State 5 is the results scrolling in, and 6 is their settled state; fire is only pressed
        // after 6.
        phone.waitFor(() -> GameEngine.screenState == 6, 10000);
        assertEquals(played + 1, StatsScreen.playCounts[0], "the game is counted");
        assertEquals(Strings.getString(191), field(engine(), "levelTitle"));
        assertTrue(((String) field(engine(), "detailText")).endsWith(CardGame.formatElapsed()), "time played");
        keys(F);
        assertEquals(18, SudokuScreen.currentState, "fire leaves the results for the quick-play menu");
        keys(SR, D, D, F);
        assertEquals(60, SudokuScreen.currentState, "solitaire statistics");
        // statLines[0] holds one entry per game, which is why its length is 16 and column 1 is
        // game 1.
        String[][] lines = (String[][]) field(field(screen(), "statsScreen"), "statLines");
        assertTrue(lines[0][0].endsWith(" " + (played + 1)), lines[0][0]);
        assertTrue(lines[0][1].endsWith(" " + StatsScreen.playCounts[1]), "one column per game");
        assertEquals(16, lines[0].length);
        keys(R);
        // Polls until the slide stops; a reflection failure counts as not yet, so polling
        // continues until the 5000 limit.
        phone.waitFor(() -> { try { return (int) field(field(screen(), "statsScreen"), "slideSpeed") == 0; } catch (Exception e) { return false; } }, 5000);
        assertEquals(1, field(field(screen(), "statsScreen"), "currentColumn"), "right pages to the next game");
    }

    @Test
    void gameMenuResumesTogglesSoundAndRestartsAfterAskingAndTheResults() throws Exception {
        menu();
        keys(F, F, F, F);
        keys(SL);
        dealt();
        gameMenu(F);
        assertEquals(50, SudokuScreen.currentState, "resume");
        int volume = Strings.getVolume();
        // Two downs reach the sound row, and right switches it; the left below switches it back
        // before the menu is closed.
        gameMenu(D, D, R);
        assertNotEquals(volume, Strings.getVolume(), "sound row switches the sound");
        keys(L, SR);
        assertEquals(volume, Strings.getVolume());
        assertEquals(50, SudokuScreen.currentState, "back to the game");
        // Four downs reach the restart row, which confirms first like quit does.
        gameMenu(D, D, D, D, F);
        assertNotNull(GameEngine.dialog, "restart asks first");
        keys(SL);
        phone.waitFor(() -> GameEngine.screenState == 6, 10000);
        keys(F);
        assertEquals(50, SudokuScreen.currentState, "restart stays in the game");
        dealt();
    }

    @Test
    void continueRestoresTheSavedGameFromEitherChooser() throws Exception {
        // The whole scenario runs twice, quick play and then challenge, with stop() at the end of
        // each pass so menu() starts a fresh phone.
        for (int mode = 0; mode < 2; mode++) {
            menu();
            if (mode == 0)
                keys(F, F, F, R, F); // quick play, game 1
            else
                keys(F, D, F, F, R, F); // challenge level 1
            keys(SL);
            dealt();
            int[][] board = new int[CardGame.piles.length][];
            Object screen = screen();
            // The save and the snapshot of every pile happen inside one event-thread call, so no
            // frame can change the piles in between.
            phone.onEventThread(() -> {
                ((SudokuScreen) screen).setSlot(0, 25); // the game menu's save event
                for (int i = 0; i < board.length; i++)
                    board[i] = CardGame.piles[i].toArray();
            });
            assertNotNull(Strings.loadRecord(mode == 0 ? "sQuicDat" : "sChalDat"));
            assertEquals(1, mode == 0 ? GameEngine.savedLevel : GameEngine.savedChallenge);
            gameMenu(U, F);
            keys(SL);
            phone.waitFor(() -> GameEngine.screenState == 6, 10000);
            // The first fire leaves the results; the second opens the chooser.
            keys(F, F);
            if (mode == 0)
                assertEquals(16, ScreenManager.index, "the chooser opens on the extra 'continue' entry");
            else
                assertEquals(32, GameMenu.savedCursor, "the chooser opens on its 'continue' page");
            keys(F);
            assertEquals(50, SudokuScreen.currentState);
            assertEquals(1, mode == 0 ? GameEngine.currentSlot : GameEngine.levelType);
            assertEquals(2, GameEngine.screenState, "no tutorial");
            // Each pile must match the snapshot card for card, not just in size.
            for (int i = 0; i < board.length; i++)
                assertArrayEquals(board[i], CardGame.piles[i].toArray(), "pile " + i);
            stop();
        }
    }

    @Test
    void awardsScreenCountsTheGroupMedalsAsStars() throws Exception {
        menu();
        // The medals and 1234 extra points are set after menu(), so the awards screen reads them
        // when it opens.
        GameEngine.group0Done = 1;
        GameEngine.group3Done = 1;
        StatsScreen.valueTotals[4] += 1234;
        keys(D, D, F);
        assertEquals(63, SudokuScreen.currentState, "awards");
        assertEquals(3, field(ReelScreen.class, "filledTop"), "gold 1 + trophy 2");
        String[][] cells = (String[][]) field(field(screen(), "reelScreen"), "cells");
        int total = 0;
        for (int v : StatsScreen.valueTotals)
            total += v;
        // The expected cell is the sum over every entry of valueTotals, including the 1234 added
        // above, written as decimal text.
        assertEquals("" + total, cells[1][1], "solitaire points over the 16 games");
        keys(SR);
        assertEquals(0, SudokuScreen.currentState, "back to the main menu");
    }

    // ---- rules, on the engine ----

    /** The game side loaded as SudokuScreen loads it on the way in (a phone test may have released it). */
    static void table() {
        Strings.setVariant(Strings.getLanguage()); // the language the first launch asks for
        // Steps 0 to 16 inclusive, so loadResources is called 17 times.
        for (int step = 0; step <= 16; step++)
            engine.loadResources(step);
    }

    /** Lets the engine run as SudokuScreen runs it (state 50), until cond holds. */
    static void run(java.util.function.BooleanSupplier cond) {
        // At most 30000 simulated ms, that is 750 updates of 40 ms; the assert after the loop
        // fails the test if cond never held.
        for (int t = 0; t < 30000 && !cond.getAsBoolean(); t += 40)
            engine.update(40);
        assertTrue(cond.getAsBoolean());
    }

    static void fire() {
        // The second argument goes 0 and then 1 around one 40 ms step, as keys() holds a key
        // between press and release.
        engine.handleKey(Phone.FIRE, 0);
        engine.update(40);
        engine.handleKey(Phone.FIRE, 1);
    }

    @Test
    void aWonChallengeMarksItsLevelAndTheEighthOfAGroupAwardsItsMedal() throws Exception {
        table();
        // With 0xF6, adding bit 0 gives 0xF7 and bit 3 is still clear, so the group is not
        // complete. With 0xFE it gives 0xFF, all eight levels, and the medal is awarded.
        for (int others : new int[] {0xF6, 0xFE}) {
            GameEngine.stageBits[0] = others;
            GameEngine.group0Done = 0;
            level(0);
            // Read before the win, so the next check is that exactly one bonus was added.
            int won = StatsScreen.bonusCounts[0];
            lay(p(2, 0, c(0, 1), c(0, 2)), p(3, 0, c(1, 1), c(1, 2)), p(4, 0, c(2, 1)), p(5, 0, c(3, 1)));
            run(() -> GameEngine.dialog != null);
            assertEquals(others | 1, GameEngine.stageBits[0], "level 0 is won");
            assertTrue(GameEngine.anyCellFilled);
            assertEquals(won + 1, StatsScreen.bonusCounts[0]);
            fire();
            run(() -> GameEngine.screenState == 5);
            assertEquals(others == 0xFE ? 1 : 0, GameEngine.group0Done, "all 8 of the group");
            assertEquals(others == 0xFE, GameEngine.hasGoldMedal);
            assertEquals(Strings.getString(189), field(engine, "levelTitle"));
        }
    }

    @Test
    void aChallengeOverItsTimeLimitEndsWithTheTimeOutDialog() throws Exception {
        table();
        level(2);
        // 120000 ms is a 2:00 limit.
        assertEquals(120000, GameEngine.timeLimit);
        // A single 121000 ms step puts the clock 1000 ms past the limit.
        engine.update(121000);
        run(() -> GameEngine.dialog != null);
        assertFalse(GameEngine.anyCellFilled, "not won");
        // Bit 2, value 4, is level 2's bit, in the same way that bit 0 is level 0's in the test
        // above.
        assertEquals(0, GameEngine.stageBits[0] & 4);
        fire();
        run(() -> GameEngine.screenState == 5);
        assertEquals(Strings.getString(190), field(engine, "levelTitle"));
    }

    @Test
    void levelSixteenOffersItsTimeOutOnceOnTheFirstRedeal() {
        table();
        level(16);
        lay(p(22, 0, c(0, 6)), p(23, 0, c(1, 5)));
        goTo(0);
        press('5');
        for (int t = 0; t < 2000; t += 40)
            engine.update(40);
        assertNull(GameEngine.dialog, "an empty stock and empty reserves move nothing: no redeal");

        // The level is loaded afresh, so the second half does not start from the first half's
        // empty layout.
        level(16);
        assertEquals(-1, GameEngine.timeLimit, "no clock");
        goTo(0);
        // Presses '5' until pile 0 is empty; the dialog must not appear while cards remain to
        // turn.
        while (size(0) > 0)
            press('5');
        assertNull(GameEngine.dialog);
        press('5'); // the reserves go back to the stock while the triangle still has cards
        run(() -> GameEngine.dialog != null);
        assertFalse(GameEngine.timedRetryAvailable, "only once");
        assertEquals(-1, GameEngine.timeLimit);
    }

    @Test
    void skippingATutorialDealsAfreshWhenTheSaveIsAnotherGames() {
        table();
        // The sizes of game 0's piles from a normal start are recorded, to compare with the deal
        // after the skip.
        start(0);
        int[] dealt = new int[CardGame.piles.length];
        for (int i = 0; i < dealt.length; i++)
            dealt[i] = size(i);
        start(1);
        SudokuScreen.firstLaunch = true;
        try {
            engine.saveGame();
            // ~1 sets every bit except bit 0, so only game 0's tutorial counts as unseen.
            GameEngine.completedMask = ~1; // game 0's tutorial not seen yet
            GameEngine.currentSlot = 0;
            engine.startGame();
            assertEquals(-1, GameEngine.savedLevel, "game 1's save is not game 0's");
            engine.skipTutorial();
            // game is taken from engine.game again before settle() and size() read it.
            game = engine.game;
            settle();
            for (int i = 0; i < dealt.length; i++)
                assertEquals(dealt[i], size(i), "pile " + i);
        } finally {
            SudokuScreen.firstLaunch = false;
        }
    }

    @Test
    void aRestoredChallengeKeepsItsUsedHintsAndGoalCount() {
        table();
        level(3);
        SudokuScreen.firstLaunch = true;
        try {
            // Both values are changed before saving, so the asserts after the restore can tell
            // saved values from fresh ones.
            GameEngine.lastAction = 1;
            game.spare = 3;
            engine.saveGame();
            // 3 matches level(3), so startGame restores this save instead of dealing a new game.
            GameEngine.savedChallenge = 3;
            engine.startGame();
            settle();
            assertEquals(1, GameEngine.lastAction);
            assertEquals(3, engine.game.spare);
            assertEquals(-1, GameEngine.savedChallenge, "used up");
        } finally {
            SudokuScreen.firstLaunch = false;
        }
    }
}
