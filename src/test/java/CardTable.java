import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * A card game table for the tests: each game is made by GameEngine's own factory (startGame ->
 * createGame/createLevel) and played through CardGame.handleKey and CardGame.tick, the two calls
 * GameEngine passes the keys and the time to while the game is on screen (screenState 2).
 */
abstract class CardTable {
    static GameEngine engine;
    static CardGame game;

    @BeforeAll
    static void load() throws Exception {
        if (engine != null)
            return;
        // The phone gives Strings its canvas (screen size), unless an earlier test started it.
        Phone.boot();
        try {
            Strings.getScreenWidth();
        } catch (NullPointerException noCanvas) {
            Phone.start().stop();
        }
        GameView.loadResources(0);
        // SudokuScreen's defaultFont is DCArray's normal button font, made as createButtons makes it.
        SudokuScreen.defaultFont = new TextFont(new ImageBuffer(65558), Strings.openReader(65557), null, 0xFF00FF, 0);
        // The message bars are as tall as the digit strip sprite (load step 16); while that
        // resource is absent, as tall as a line of text.
        try {
            GameView.loadResources(16);
        } catch (RuntimeException absent) {
            GameView.lineHeight = GameView.fontHeight(1);
        }
        engine = new GameEngine();
        // The engine's load phases that set up game state (the others load the hands' sprites).
        for (int phase : new int[] {0, 2, 10, 11, 12, 13, 14})
            engine.loadResources(phase);
    }

    /** SudokuScreen loads the engine again only while this is false: a later test may start the program. */
    @AfterAll
    static void leave() {
        GameEngine.loaded = false;
    }

    /** Quick play of one game type, tutorial seen, as SudokuScreen starts it; the deal is played out. */
    static CardGame start(int type) {
        GameEngine.sessionMode = 0;
        GameEngine.currentSlot = type;
        return begin();
    }

    /** A challenge level, as SudokuScreen starts one. */
    static CardGame level(int levelType) {
        GameEngine.sessionMode = 1;
        GameEngine.levelType = levelType;
        return begin();
    }

    private static CardGame begin() {
        GameEngine.completedMask = -1;
        SudokuScreen.firstLaunch = false;
        engine.startGame();
        GameEngine.screenState = 2;
        game = engine.game;
        settle();
        assertEquals(2, CardGame.state, "dealt and playing");
        return game;
    }

    /** Lets the game run until its queued moves and animations are done. */
    static void settle() {
        for (int t = 0, quiet = 0; t < 30000 && quiet < 5; t += 40) {
            game.tick(40);
            quiet = game.isBusy() || CardGame.state == 1 ? 0 : quiet + 1;
        }
    }

    /** A key as GameEngine.handleKey passes it on: game action, pressed, raw key code. */
    static void key(int code) {
        game.handleKey(Strings.getGameAction(code), 0, code);
    }

    static void press(char... codes) {
        for (char c : codes) {
            key(c);
            settle();
        }
    }

    /** Two presses of select within 300 ms. */
    static void doublePress() {
        key('5');
        game.tick(40);
        key('5');
        settle();
    }

    /** Moves the cursor with the keys: right along a row, then down a row, until it is on pile. */
    static void goTo(int pile) {
        for (int row = 0; row < 8 && CardGame.selectedPile != pile; row++) {
            for (int i = 0; i < 40 && CardGame.selectedPile != pile; i++)
                press('6');
            if (CardGame.selectedPile != pile)
                press('8');
        }
        assertEquals(pile, CardGame.selectedPile, "cursor reaches pile " + pile);
    }

    /**
     * Lays a known board the way a tutorial step does (GameEngine.loadStep ->
     * loadSolitaireState): every pile is emptied, then each {pile, face-down count, cards...} is
     * set. Cards are (suit << 4) + rank.
     */
    static void lay(int[]... spec) {
        int[] ids = new int[spec.length];
        IntList[] data = new IntList[spec.length];
        for (int i = 0; i < spec.length; i++) {
            ids[i] = spec[i][0];
            data[i] = new IntList();
            data[i].setItems(Arrays.copyOfRange(spec[i], 2, spec[i].length));
            data[i].setLimit(spec[i][1]);
        }
        GameEngine.screenState = 1;
        game.loadSolitaireState(ids, data);
        GameEngine.screenState = 2;
        settle();
    }

    static int[] p(int... v) {
        return v;
    }

    static int c(int suit, int rank) {
        return suit << 4 | rank;
    }

    static int[] cards(int pile) {
        return CardGame.piles[pile].toArray();
    }

    static int top(int pile) {
        return CardGame.piles[pile].peek();
    }

    static int size(int pile) {
        return CardGame.piles[pile].size();
    }

}
