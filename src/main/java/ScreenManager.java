/*
 * Lets the player flip through 16 card-game screens, each built by createScreen when loadScreen is
 * called, and previews the chosen one by building or restoring its piles. onKey turns key events
 * into bits and an action code, and update consumes them at most once per 16-tick step. paint
 * draws the previewed piles, a title bar, and the screen's name between two arrows. On first
 * launch with a saved level, open adds the resume entry and enter restores that game in place of a
 * fresh deal.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Chooser over the 16 game screens. On first launch with a saved level there is a 17th entry, at
 * the last index, that resumes it.
 */
public class ScreenManager {
    /**
     * Bit 1 asks for the previous screen, bit 2 for the next and bit 16 to choose; onKey sets
     * these bits and clearInput clears them.
     */
    private int keys;
    /**
     * Last action code from an onKey call of kind 3, or -1 when none is pending.
     */
    private int action;
    private int ticks;
    private boolean skipFrame;
    private boolean dirty;
    public static CardGame[] screens = new CardGame[16];
    private CardGame current;
    public static int index;
    private TextFont font;
    private GameEngine settings;
    private String[] labels;
    private int labelIndex;
    /**
     * Number of entries: 16, or 17 with the resume entry.
     */
    private int count;

    public ScreenManager(GameEngine settings) {
        this.action = -1;
        this.labels = new String[2];
        this.settings = settings;
    }

    public int update(int delta) {
        int result = 0;
        if (dirty) {
            resetFrame();
            dirty = false;
        }
        // Time builds up in ticks and each call uses at most one 16-tick step, so a delta of 40
        // leaves 24 ticks for later calls.
        ticks += delta;
        if (ticks < 16) {
            return 0;
        }
        int step = 16;
        if (step > 333) {
            step = 333;
        }
        ticks -= step;
        GameView.updateSprites(step);
        // The index wraps at both ends: previous from 0 goes to count - 1, and next from count - 1
        // goes to 0.
        if ((keys & 0x1) != 0) {
            --index;
            if (index < 0) {
                index = count - 1;
            }
        } else if ((keys & 0x2) != 0) {
            ++index;
            if (index == count) {
                index = 0;
            }
        } else {
            // Action 5 returns 27; action 0 or the choose bit returns 29 and skips the next paint.
            if (action == 5) {
                clearInput();
                return 27;
            }
            if (action == 0 || (keys & 0x10) != 0) {
                if (SudokuScreen.firstLaunch) {
                    // Choosing the resume entry switches the index to the saved level; choosing
                    // any other entry drops the saved level.
                    if (index == count - 1 && GameEngine.savedLevel > -1) {
                        index = GameEngine.savedLevel;
                    } else {
                        GameEngine.savedLevel = -1;
                    }
                }
                clearInput();
                result = 29;
                skipFrame = true;
            }
        }
        // The choose branch has already cleared keys, so only a previous or next step rebuilds the
        // preview here.
        if (keys > 0) {
            clearInput();
            int target = index;
            if (SudokuScreen.firstLaunch && index == count - 1 && GameEngine.savedLevel > -1) {
                target = GameEngine.savedLevel;
            }
            GameView.tickSprites(target);
            enter(current = screens[target]);
        }
        return result;
    }

    private void enter(CardGame screen) {
        int mode = 1;
        if (GameEngine.isTwoHorisontallyHanded) {
            mode += 60;
        }
        CardGame.setAllFlags(true);
        IntList[] piles = CardGame.piles;
        // The resume entry restores the saved game and caps each pile's limit at its current size;
        // any other entry lays out and deals the screen fresh.
        if (SudokuScreen.firstLaunch && index == count - 1 && GameEngine.savedLevel > -1) {
            settings.restoreGame(screen);
            screen.settleAll();
            for (int i = 0; i < piles.length; ++i) {
                piles[i].setLimit(piles[i].size());
            }
            labelIndex = 1;
        } else {
            screen.buildLayout(5, mode);
            screen.setupPiles();
            screen.copyPiles(CardGame.piles[0], true);
            labelIndex = 0;
        }
    }

    public void paint(Graphics g) {
        if (skipFrame) {
            skipFrame = false;
            return;
        }
        GameView.drawBackground(g);
        IntList[] piles = CardGame.piles;
        for (int p = 0; p < piles.length; ++p) {
            piles[p].disabled = false;
            GameView.drawUnitAt(g, piles[p], false);
        }
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        int barHeight = SudokuScreen.defaultFont.getHeight();
        // The menu row height is the font height rounded up to a whole number of lineHeight units:
        // a height of 14 with a lineHeight of 8 gives 16.
        int rowH = barHeight / GameView.lineHeight * GameView.lineHeight;
        if (barHeight % GameView.lineHeight > 0) {
            rowH += GameView.lineHeight;
        }
        int top = GameView.screenHeight - Strings.getSoftkeyBarHeight() - 0 - (barHeight + rowH);
        GameView.drawDivider(g, 0, top, barHeight, false);
        font.drawString(g, labels[0], (GameView.screenWidth - font.stringWidth(labels[0])
                + GameView.titleSprite.getOriginX()) / 2, top + 0, 20);
        int mid = top + barHeight;
        GameView.drawMenu(g, 0, mid, rowH);
        // The resume entry shows its label instead of a screen name.
        if (SudokuScreen.firstLaunch && GameEngine.savedLevel > -1 && index == count - 1) {
            font.drawString(g, labels[labelIndex], (GameView.screenWidth - font.stringWidth(labels[labelIndex])) / 2,
                    mid + (rowH - barHeight) / 2, 20);
        } else {
            font.drawString(g, current.name, (GameView.screenWidth - font.stringWidth(current.name)) / 2,
                    mid + (rowH - barHeight) / 2 + 0, 20);
        }
        int arrowY = mid + (rowH - 12) / 2;
        GameView.drawArrow(g, 8, arrowY, (byte) 1);
        GameView.drawArrow(g, GameView.screenWidth - 16 - 12 + 0, arrowY, (byte) 0);
    }

    public void onKey(int key, int kind) {
        // Presses set the bit for game actions 52, 53 and 54. A kind-1 event keeps the bit set
        // only for keys 2, 5, 1, 6 and -8 and clears it otherwise. Any other game action maps to
        // bit 0 and changes nothing.
        if (kind == 0 || kind == 1) {
            int code = Strings.getGameAction(key);
            int bit = 0;
            switch (code) {
                case 52:
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    break;
                case 54:
                    bit = 2;
                    break;
            }
            if (kind == 0 || (kind == 1 && (key == 2 || key == 5 || key == 1 || key == 6 || key == -8))) {
                keys |= bit;
            } else {
                keys &= ~bit;
            }
        } else if (kind == 3) {
            action = key;
        }
    }

    private void clearInput() {
        action = -1;
        keys = 0;
    }

    private void resetFrame() {
        Strings.clearSoftKeys();
        Strings.setSoftKey(0, 0);
        Strings.setSoftKey(5, 0);
    }

    public void open(int target) {
        count = 16;
        index = target;
        // On first launch with a saved level, count grows to 17, the index points at that extra
        // entry, and the saved level's screen is opened.
        if (SudokuScreen.firstLaunch && GameEngine.savedLevel > -1) {
            ++count;
            target = GameEngine.savedLevel;
            index = count - 1;
        }
        current = screens[target];
        GameView.tickSprites(target);
        enter(current);
        dirty = true;
    }

    public void loadScreen(int id) {
        // Only ids below 16 are loaded. Loading screen 0 sets the title label, loading screen 1
        // sets the resume label, and the font is taken the first time.
        if (id < 16) {
            screens[id] = createScreen(id);
            CardGame.loadStrings();
            if (id == 0) {
                labels[0] = Strings.getString(180);
            } else if (id == 1) {
                labels[1] = Strings.getString(64);
            }
            dirty = true;
            if (font == null) {
                font = SudokuScreen.defaultFont;
            }
        }
    }

    private CardGame createScreen(int id) {
        // Ids 0 to 15 each map to one screen type; any other id gives null.
        switch (id) {
            case 0:
                return new BattleBoard();
            case 1:
                return new MapScreen();
            case 2:
                return new HexBoard();
            case 3:
                return new PokerBoard();
            case 4:
                return new GameRulesC();
            case 5:
                return new SolitaireScreen();
            case 6:
                return new GameRulesB();
            case 7:
                return new RowBoard();
            case 8:
                return new CardGame2();
            case 9:
                return new PyramidGame();
            case 10:
                return new MenuScreen();
            case 11:
                return new GameRulesA();
            case 12:
                return new Stage();
            case 13:
                return new StageScreen();
            case 14:
                return new ClockSolitaire();
            case 15:
                return new CellSolitaire();
            default:
                return null;
        }
    }
}
