import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardGamesTest {
    static GameEngine engine;

    @BeforeAll
    static void load() {
        Phone.boot();
        for (int i = 0; i <= 20; i++) GameView.loadResources(i);
        engine = new GameEngine();
        for (int i = 0; i <= 14; i++) engine.loadResources(i);
    }

    static CardGame start(int type) {
        GameEngine.sessionMode = 0;
        GameEngine.currentSlot = type;
        GameEngine.completedMask = -1;
        SudokuScreen.firstLaunch = false;
        engine.startGame();
        run(200);
        return engine.game;
    }

    static void run(int ms) {
        for (int t = 0; t < ms; t += 40) engine.update(40);
    }

    @Test
    void probe() {
        for (int g = 0; g < 16; g++) {
            try {
                CardGame c = start(g);
                StringBuilder sb = new StringBuilder(g + " " + c.getClass().getName() + " st=" + CardGame.state + " ss=" + GameEngine.screenState + " sel=" + CardGame.selectedPile + ":");
                for (int i = 0; i < c.pileTotal; i++) sb.append(" ").append(i).append("=").append(CardGame.piles[i].size()).append("/").append(CardGame.piles[i].getLimit());
                System.out.println(sb);
            } catch (Throwable e) { System.out.println(g + " FAIL " + e); e.printStackTrace(System.out); }
        }
    }
}
