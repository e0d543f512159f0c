import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The menu scene (resource 65536) as SudokuScreen runs it, walked with the player's keys. */
class MenuSceneTest {
    static final int F = Phone.FIRE, D = Phone.DOWN, U = Phone.UP, SL = Phone.SOFT_LEFT, SR = Phone.SOFT_RIGHT;

    @AfterEach
    void stop() {
        new PlatformTest().stop();
    }

    static void go(Phone p, int item, int... keys) throws Exception {
        PlatformTest.go(p, item, keys);
    }

    static void row(int row) {
        assertEquals(row, SceneLoader.lastValue, "cursor row on item " + SudokuScreen.currentState);
    }

    @Test
    void everyScreenOpensFromTheStart() throws Exception {
        Phone p = PlatformTest.start("Option-5", "http://a!.!http://b");
        assertEquals(45, SudokuScreen.currentScreen, "splash first");
        go(p, 6, F);                  // first-launch language -> sound question
        go(p, 61, F);                 // second splash
        go(p, 0, F);                  // main menu, on its first row: the links
        row(1);
        go(p, 46, F);                 // links screen
        go(p, 0, SR);
        row(1);
        go(p, 14, D, F);              // solitaire menu
        go(p, 18, F);                 // quick play
        go(p, 59, F);                 // its chooser
        go(p, 18, SR);
        go(p, 16, D, F);              // quick-play list
        go(p, 18, SR);
        go(p, 14, SR);
        go(p, 19, D, F);              // challenges
        go(p, 58, F);                 // their chooser
        go(p, 19, SR);
        go(p, 20, D, F);              // challenge list
        go(p, 19, SR);
        go(p, 14, SR);
        row(1);
        go(p, 60, D, F);              // solitaire statistics
        go(p, 14, SR);
        go(p, 0, SR);
        row(2);
        go(p, 17, D, F);              // Sudoku menu
        go(p, 15, F);                 // new game
        go(p, 17, SR);
        go(p, 27, D, F);              // timed game
        go(p, 17, SR);
        go(p, 62, D, F);              // Sudoku statistics
        go(p, 17, SR);
        go(p, 54, D, F);              // score list
        go(p, 17, SR);
        go(p, 0, SR);
        go(p, 63, D, F);              // awards
        go(p, 0, SR);
        go(p, 51, D, F);              // the score list again, from the main menu
        go(p, 0, SR);
        row(5);
        go(p, 46, D, F);              // once visited, the links move down to row 6
        go(p, 0, SR);
        row(6);
        go(p, 4, D, F);               // options
        go(p, 8, D, F);               // language list
        go(p, 4, SR);
        go(p, 5, D, F);               // reset question
        go(p, 4, SR);
        go(p, 0, SR);
        row(7);
        go(p, 3, SR);                 // quit dialog
        go(p, 0, SR);
        go(p, 14, U, U, U, U, U, F);
        go(p, 18, F);
        go(p, 59, F);
        go(p, 50, SL);                // a quick game
        go(p, 9, SR);                 // in-game menu
    }

    @Test
    void theChosenLanguageIsSavedAndTheNextStartSkipsItsPage() throws Exception {
        Phone p = PlatformTest.start();
        assertEquals(0, Strings.getLanguage());
        go(p, 6, D, F);               // first launch: the second language
        assertEquals(1, Strings.getLanguage());
        assertNotNull(Strings.loadRecord("settings"));
        p = PlatformTest.restart();
        assertEquals(6, SudokuScreen.currentState, "link 64: a language is chosen, straight to the sound question");
        assertEquals(1, Strings.getLanguage());
        go(p, 61, F);
        go(p, 0, F);
        row(2);                       // no links in the descriptor: their rows stay hidden
        go(p, 4, D, D, D, D, F);
        go(p, 8, D, F);
        go(p, 4, F);                  // the language list's first row
        assertEquals(0, Strings.getLanguage());
        PlatformTest.restart();
        assertEquals(6, SudokuScreen.currentState);
        assertEquals(0, Strings.getLanguage());
    }
}
