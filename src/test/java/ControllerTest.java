/*
 * Boots the whole program on the emulated phone and walks SudokuScreen's pages with key presses,
 * checking the state number, menu row, music track and stored records after each step. go presses
 * keys and waits for SceneLoader.mode to return to 0, await waits for a given currentState, and
 * restart stops the phone and boots it again on the same record store. Descriptor options are set
 * through jad() before a start, and end() stops the phone and resets the options and static fields
 * that a real phone would start fresh.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The main controller, SudokuScreen, driven by the player's keys from the MIDlet's start. */
class ControllerTest {
    /**
     * Short names for Phone's key codes, so key sequences stay readable in the tests.
     */
    static final int F = Phone.FIRE, D = Phone.DOWN, U = Phone.UP, R = Phone.RIGHT, SL = Phone.SOFT_LEFT,
            SR = Phone.SOFT_RIGHT;
    /**
     * Stays null until a test starts a phone, which end() checks before stopping it.
     */
    Phone p;

    /** The descriptor's attributes, as the MIDlet reads them through getAppProperty. */
    static Attributes jad() throws Exception {
        // The emulator must be booted before its descriptor field can be read.
        Phone.boot();
        // The field is private, so reflection opens it; values put into the returned attributes
        // are what the program then reads as its options.
        Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        return ((org.microemu.util.JadProperties) f.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    /** The track Strings was last asked to play (-1 when stopped). */
    static int music() throws Exception {
        // musicId is private in Strings and is read by reflection.
        Field f = Strings.class.getDeclaredField("musicId");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @AfterEach
    void end() throws Exception {
        if (p != null)
            p.stop();
        // Clearing the options keeps one test's descriptor settings from reaching the next.
        jad().clear();
        // The sound test mutes; volume 3 is set back for the tests that check music.
        Strings.setVolume(3);
        SudokuScreen.lockedMode = false;
        // a phone starts each run with fresh statics
        SudokuScreen.difficulty = 0;
        SudokuScreen.useSudokuGame = false;
        GameEngine.loaded = false;
        GameEngine.dialog = null;
    }

    /**
     * Each key waits up to 20 seconds for a transition to end before the next is pressed; the five
     * frames at the end let the new page draw.
     */
    void go(int... keys) throws Exception {
        for (int k : keys) {
            p.press(k);
            p.waitFor(() -> SceneLoader.mode == 0, 20000);
        }
        p.frames(5);
    }

    /** A key held for two frames, as the choosers read it. */
    void hold(int key) throws Exception {
        // Pressing and releasing with frames between keeps the key down across two frames.
        p.access.keyPressed(key);
        p.frames(2);
        p.access.keyReleased(key);
        p.frames(3);
    }

    void await(int item) throws Exception {
        try {
            // The timeout is rethrown with the state reached, so a failure shows where the walk
            // stopped.
            p.waitFor(() -> SudokuScreen.currentState == item && SceneLoader.mode == 0, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("item " + item + " not reached; on item " + SudokuScreen.currentState);
        }
        p.frames(3);
    }

    /** Starts on an empty store and waits for the first-launch language page (7). */
    void start() throws Exception {
        // Setting -1 first keeps await from matching a state left over from an earlier test.
        SudokuScreen.currentState = -1;
        p = Phone.start();
        await(7);
    }

    /** From a fresh start to the main menu: language, sound question, logo. */
    void toMenu() throws Exception {
        start();
        go(F, F);
        await(0);
    }

    /**
     * Reads entry 0 of the settings record, the language, and entry 3, which the links test sees
     * become 1 once a link is opened.
     */
    int[] settings() {
        return new int[] { Strings.loadRecord("settings")[0], Strings.loadRecord("settings")[3] };
    }

    @Test
    void splashAndLogoLeaveOnTheKey() throws Exception {
        SudokuScreen.currentState = -1;
        p = Phone.start();
        // State 45 is the splash, during which SceneLoader.mode stays 0.
        p.waitFor(() -> SudokuScreen.currentState == 45, 20000);
        p.frames(5);
        assertEquals(0, SceneLoader.mode, "the splash plays on");
        p.press(F);
        assertNotEquals(0, SceneLoader.mode, "the key ends the splash");
        await(7);
        go(F, F);
        assertEquals(61, SudokuScreen.currentState, "the logo");
        p.press(F);
        assertNotEquals(0, SceneLoader.mode, "the key ends the logo");
        await(0);
    }

    @Test
    void mainMenuHidesTheTrialAndLinkRowsUnlessConfigured() throws Exception {
        toMenu();
        // On arrival the menu highlights row 2.
        assertEquals(2, SceneLoader.lastValue);
        go(U);
        assertEquals(8, SceneLoader.lastValue, "rows 0 and 1 are hidden");
        // From row 8 two ups give 5, passing 7 and skipping 6.
        go(U, U);
        assertEquals(5, SceneLoader.lastValue, "row 6 is hidden too");
    }

    @Test
    void soundToggleMutesAndClicks() throws Exception {
        toMenu();
        // Four downs and fire open the sound page, state 4.
        go(D, D, D, D, F);
        assertEquals(4, SudokuScreen.currentState);
        go(F);
        assertEquals(0, Strings.getVolume());
        // Muting plays the track with this id at once.
        assertEquals(65570, music(), "the click");
        go(F);
        assertEquals(3, Strings.getVolume());
    }

    @Test
    void languageIsSavedAndReadBackAtTheNextStart() throws Exception {
        toMenu();
        String text = Strings.getString(46);
        // The same path reaches the language page, state 8, whose second row is language 1.
        go(D, D, D, D, F, D, F);
        assertEquals(8, SudokuScreen.currentState);
        go(D, F);
        assertEquals(1, Strings.getLanguage());
        assertNotEquals(text, Strings.getString(46), "the strings are reloaded");
        assertEquals(1, settings()[0]);
        // Item 6 is awaited rather than the language page 7, since a stored language skips it.
        restart(6);
        assertEquals(1, Strings.getLanguage(), "no language page, the stored one");
    }

    @Test
    void musicFollowsTheScreenAndTheDifficulty() throws Exception {
        toMenu();
        assertEquals(65569, music());
        go(F);
        assertEquals(65574, music(), "solitaire menu");
        go(F, F, SL);
        await(50);
        p.frames(20);
        assertEquals(65572, music(), "difficulty 0");
        go(SR);
        assertEquals(9, SudokuScreen.currentState);
        assertEquals(-1, music(), "in-game menu");
        go(D, F, SR);
        assertEquals(65573, music(), "difficulty 1");
    }

    /**
     * Reads the big-endian int at offset in the gamedata record; the tests find the difficulty at
     * offset 0 and the game slot at 20.
     */
    static int recordInt(int offset) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Strings.loadRecord("gamedata"), offset, 4)).readInt();
    }

    void restart(int item) throws Exception {
        // The phone is stopped before a new one boots, so the new run reads the records the old
        // one stored.
        p.stop();
        SudokuScreen.currentState = -1;
        p = Phone.restart();
        await(item);
    }

    void awaitQuit() throws Exception {
        p.waitFor(() -> GameMidlet.getInstance().quitting, 5000);
    }

    @Test
    void progressIsSavedReadBackAtTheNextStartAndReset() throws Exception {
        toMenu();
        go(F, F, F);
        // Holding right moves the game chooser on by one, to slot 1.
        hold(R);
        go(SL);
        await(50);
        p.frames(20);
        assertEquals(1, GameEngine.currentSlot, "the second game");
        go(SR, D, D, D, F); // in-game menu: skip the tutorial
        await(50);
        p.frames(20);
        go(SR, D, F); // difficulty 1
        go(D, D, D, D, F); // quit to the menu, which saves
        go(SL); // yes: the results
        p.waitFor(() -> GameEngine.screenState == 6, 20000);
        go(F); // leave them: the game saves and ends
        await(18);
        assertEquals(1, recordInt(0), "difficulty");
        assertEquals(1, recordInt(20), "game");
        // Zeroing the statics before the restart shows the values come back from the record.
        SudokuScreen.difficulty = 0;
        GameEngine.currentSlot = 0;
        restart(6);
        assertEquals(1, SudokuScreen.difficulty);
        assertEquals(1, GameEngine.currentSlot);
        go(F);
        await(0);
        // This path reaches the reset question, state 5; fire answers yes and rewrites the slot at
        // offset 20 to 0.
        go(D, D, D, D, F, D, D, F);
        assertEquals(5, SudokuScreen.currentState, "reset question");
        go(F);
        assertEquals(0, GameEngine.currentSlot);
        assertEquals(0, recordInt(20));
    }

    @Test
    void trialRefusesSavingAndEndsAfterItsLaunchesWithTheBuyLink() throws Exception {
        // The buy option with Option-12 shows the trial form, state 47, after the first pages and
        // stores no gamedata.
        jad().putValue("Option-10", "http://buy");
        jad().putValue("Option-12", "1");
        start();
        go(F, F);
        assertEquals(47, SudokuScreen.currentState, "trial form");
        assertNull(Strings.loadRecord("gamedata"), "nothing saved in state 4");
        go(SL);
        await(0);
        assertEquals(0, SceneLoader.lastValue, "the trial row");
        restart(6);
        go(F);
        assertEquals(47, SudokuScreen.currentState);
        p.access.keyPressed(SL); // the buy link, on the end form
        awaitQuit();
    }

    @Test
    void trialTimeRunsInGamesAndThenOffersOnlyTheBuyLink() throws Exception {
        jad().putValue("Option-10", "http://buy");
        // With Option-11 set, the trial runs by play time: a second of play in a game ends it, and
        // the gate then offers only the buy key.
        jad().putValue("Option-11", "1");
        start();
        go(F, F, SL);
        await(0);
        go(D, F, F, F, SL);
        assertEquals(52, SudokuScreen.currentState, "trial gate");
        go(SL);
        await(50);
        await(0); // after a second of play
        go(D, F, F, F, SL);
        assertEquals(52, SudokuScreen.currentState);
        p.access.keyPressed(SL);
        awaitQuit();
    }

    @Test
    void trialGatesTheSudokuStartsToo() throws Exception {
        jad().putValue("Option-10", "http://buy");
        jad().putValue("Option-11", "1");
        start();
        go(F, F, SL);
        await(0);
        // Starting a Sudoku puzzle passes the same trial gate as a card game.
        go(D, D, F, F, D, F);         // Sudoku menu, new game, the first stored puzzle
        assertEquals(52, SudokuScreen.currentState, "trial gate");
        go(SL);
        await(50);
        assertTrue(SudokuScreen.useSudokuGame);
        await(0); // after a second of play
        go(D, D, F, D, F, F);         // Sudoku menu, timed game, the first difficulty
        assertEquals(52, SudokuScreen.currentState);
        // Fifty frames later the state is still 52, so no game starts behind the form.
        p.frames(50);
        assertEquals(52, SudokuScreen.currentState, "no game behind the end form");
        p.access.keyPressed(SL);
        awaitQuit();
    }

    @Test
    void linksScreenOpensALinkAndItsMenuRowMovesOnceVisited() throws Exception {
        // Two link entries in Option-5 make the menu show its links row.
        jad().putValue("Option-5", "http://a!.!http://b");
        toMenu();
        assertEquals(1, SceneLoader.lastValue, "the links row");
        go(F);
        assertEquals(46, SudokuScreen.currentState);
        go(R, SL);
        assertEquals(0, SudokuScreen.currentState, "left after opening the link");
        assertEquals(-1, music(), "the music stays off");
        // Opening a link sets entry 3 of settings to 1, so after the restart row 1 is hidden and
        // row 6 shown instead.
        assertEquals(1, settings()[1]);
        restart(6);
        go(F);
        await(0);
        go(U);
        assertEquals(8, SceneLoader.lastValue, "row 1 is gone");
        go(D, D, D, D, D);
        assertEquals(6, SceneLoader.lastValue, "row 6 instead");
    }

    @Test
    void cheatCodeLocksAndTheResetRowUnlocks() throws Exception {
        toMenu();
        // Each digit goes to the phone by press alone, with no wait for a transition between
        // digits.
        for (char c : "7863224328".toCharArray())
            p.press(c);
        assertTrue(SudokuScreen.lockedMode);
        go(D, F, F, F, SL);
        await(50);
        p.frames(20);
        // One up from the in-game menu's first row reaches row 13, the row that resets the lock.
        go(SR, U);
        assertEquals(13, SceneLoader.lastValue, "reset cheats");
        go(F);
        assertFalse(SudokuScreen.lockedMode);
    }

    @Test
    void exitKeyOnTheFirstPagesQuits() throws Exception {
        start();
        // The soft-right key on the first-launch language page quits the program.
        p.access.keyPressed(SR);
        awaitQuit();
    }
}
