/*
 * Acts as the game's screen controller: the engine calls into it by numeric screen id to advance
 * logic, paint, react to pointer input, fill and lay out menus, and run menu commands. Screen 29
 * is the play screen, and the static flag alternateMode decides whether it is driven by the
 * SolitaireScreen instance or by the static Sudoku methods. The other screen groups go to the HUD,
 * the options screen, AdBanner or a centred sprite. enterScreen records the current menu and
 * screen, which later calls such as getItemCount and onMenuCommand read. Music follows screen
 * changes through updateMusic, and a few settings are kept in a four-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game implements GameActions {

    public static GameHost GAME;
    /**
     * Cleared in the constructor; while false, the saved-level entry on screen 13 is neither shown
     * nor preselected, and command 16 stores no game state.
     */
    public static boolean levelLoaded;
    private GameDisplay canvas;
    public static int lastOption;
    public static Sudoku sudoku;
    private SolitaireScreen progress;
    private Sprite mainScreen;
    private Sprite bg;
    private Sprite title;
    public static Sprite splash;
    private static Sprite cursorAnim;
    public static String[] lines;
    /**
     * Countdown for screen 37 that starts at 5000; handleKey subtracts its second argument from it
     * and leaves the screen once it drops below zero.
     */
    private int idleTime = 5000;
    /**
     * Set by a pointer hit on screens 24 or 37; handleKey then leaves the screen, and only screen
     * 24 clears it again.
     */
    private boolean backPressed;
    private Menu currentMenu;
    public static int lastScreenId;
    public static boolean pendingReset;

    /**
     * Id of the last sound started by updateMusic, or -1 when none is playing; a new track starts
     * only when the target id differs from it.
     */
    public static int musicState = -1;
    /**
     * Set from the AdBanner result; while true, updateMusic does nothing when the new screen or
     * the event that led to it is 25.
     */
    public static boolean musicDisabled;
    private boolean vibrationOn;
    public static int lastKeyCode;
    private int waitState = -1;
    private static final int[] RESTART_SEQ = new int[] {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
    public static boolean gameOver;
    private Menu popup;
    /**
     * Popup countdown: handleKey lowers it by its second argument while it is positive, and the
     * popup is closed once it reaches zero or below.
     */
    private int timer;
    private boolean hasAudio;
    /**
     * True when the HUD mode is 4; resolveLabel then swaps label id 21 into index 0 of type-3
     * labels.
     */
    private boolean compactLayout = false;

    private OptionsScreen optionsMenu;
    private Hud hud;
    private boolean gameRunning;
    /**
     * Cached result of hud.activate(2) from construction; reported as feature 39 and needed before
     * handleEvent shows the HUD.
     */
    private boolean hudExtra;
    /**
     * Cached result of optionsMenu.activate(2); reported as feature 41 and needed before
     * handleEvent shows the options screen.
     */
    private boolean hasExtra;
    /**
     * One-shot flag set by skipNextInput; the next handleKey call only clears it and returns 0.
     */
    private boolean skipNextEvent;

    public static KeyTable mainTiles;
    public static KeyTable rareTiles;
    public static KeyTable activeSet;
    public static KeyTable defaultSet;
    public static KeyTable altSet;
    /**
     * Makes activeSet switch to defaultSet once per visit to screen 0; resetActiveSet clears it
     * when that screen is torn down.
     */
    private boolean transitionDone;
    /**
     * When not -1, this menu index is selected on the next entry to screen 0 (unless the event is
     * 25), then it is reset to -1.
     */
    private int waitScreen = -1;
    public static boolean demoMode = false;

    public static int cursorHeight;

    /**
     * Chooses Sudoku over the SolitaireScreen instance for screen 29 in key, paint, pointer, event
     * and menu handling.
     */
    public static boolean alternateMode = false;
    public static boolean debugMode = false;

    public int subIndex;

    public static int lastRequestedScreen;

    /**
     * True when the last pointer call had py 0 with key code 53, or py 3 with action 0.
     */
    static boolean pointerHit;

    private static final int[] FRAMES_NORMAL = {139, 146, 153};
    private static final int[] FRAMES_FOCUSED = {140, 147, 154};
    private static int[] AD_SCREENS = {25};
    private int[] MENU_STRING_IDS = {110, 111, -2, -2, 112, 134};

    /**
     * Sets up sprites first, then reads asset, HUD and options state. loadSettings runs last, so
     * stored values replace the defaults of vibrationOn and the static Sudoku.inputMode.
     */
    public Game(GameDisplay d,
                 KeyTable popupTiles,
                 KeyTable menuTiles,
                 KeyTable cardTiles,
                 KeyTable symbolTiles) {
        sudoku = new Sudoku();
        progress = new SolitaireScreen();
        canvas = d;
        bg = new Sprite(SpriteData.forId(-1, false), true);
        splash = new Sprite(SpriteData.forId(-1, false), true);
        cursorAnim = new Sprite(SpriteData.forIds(new int[]{-1, -1, -1}, false), false);
        // Read once, from the three-frame cursor sprite built on the line above.
        cursorHeight = cursorAnim.getHeight();
        title = new Sprite(SpriteData.forId(-1, false), true);
        altSet = symbolTiles;
        defaultSet = cardTiles;
        rareTiles = popupTiles;
        // With vibrationOn, this decides which of items 1 and 5 on screen 0 can be shown; without
        // the asset neither is.
        hasAudio = Engine.getAsset(5) != null;
        optionsMenu = Engine.getOptionsScreen();
        hasExtra = optionsMenu.activate(2);
        hud = Engine.getHud();
        // Starting value only; a non-zero HUD update result on screens 26 to 28, 31 or 32 sets it
        // again.
        compactLayout = hud.getMode() == 4;
        hudExtra = hud.activate(2);
        mainTiles = cardTiles;
        initStatics();
        musicState = -1;
        levelLoaded = false;
        loadSettings();
    }

    /**
     * Nulling the field stops paintMenu from drawing the popup; a second call with no popup does
     * nothing.
     */
    private void dismissPopup() {
        if (popup != null) {
            popup.close();
            popup = null;
        }
    }

    /**
     * The next handleKey call with kc 29, made while SolitaireScreen is not busy, returns 6 at
     * once. Setting musicState to -1 makes the next updateMusic start its track even if it is the
     * same id.
     */
    public void resetSoundState() {
        pendingReset = true;
        musicState = -1;
    }

    /**
     * Advances logic for screen kc, using keyCode as an amount that is passed to the screen
     * updates and subtracted from the countdowns. It returns -1 when nothing asks for another
     * outcome; the other values come from the result mapping of each screen.
     */
    public int handleKey(int kc, int keyCode) {
        // Every call made while no game is running asks the midlet for a restart before the key is
        // handled.
        if (!gameRunning) {
            GameMidlet.requestRestart();
        }
        if (skipNextEvent) {
            skipNextEvent = false;
            return 0;
        }

        // The flag is cleared on the first call where SolitaireScreen is not busy, even for other
        // screens, but only screen 29 returns 6 because of it.
        if (pendingReset && !SolitaireScreen.busy) {
            pendingReset = false;
            if (kc == 29) {
                return 6;
            }
        }

        switch (kc) {
        case 0:
            SolitaireScreen.selectedLevel = 0;
            break;
        case 12:
            alternateMode = true;
            break;
        // Maps the play-screen result: 1 gives 6 after a focus change; 2 gives 7 or -2; 3 gives 3;
        // 5 gives 4. Result 4, or a pending reset request, resets the statics and continues.
        case 29: {
            int result;
            if (!alternateMode) {
                result = progress.update(keyCode);
            } else {
                result = Sudoku.tick(keyCode);
            }
            if (result == 1) {
                Sudoku.onFocusChange(true);
                return 6;
            }
            if (result == 2) {
                if (!gameOver) {
                    optionsMenu.submit(0, new int[] {0}, null);
                    if (optionsMenu.activate(1)) {
                        return 7;
                    }
                }
                return -2;
            }
            // Trace: result 3 while resetRequested is true takes the reset path below and does not
            // return 3; result 4 always takes that path.
            if (result != 4 && !SolitaireScreen.resetRequested) {
                if (result == 3) {
                    resetStatics();
                    return 3;
                }
                if (result == 5) {
                    return 4;
                }
                break;
            }
            resetStatics();
            SolitaireScreen.resetRequested = false;
            break;
        }
        case 37:
            if (backPressed) {
                return -2;
            }
            // Example: with keyCode 40 each call, 125 calls bring 5000 to exactly 0, which is not
            // below zero, so the 126th call (-40) returns -2.
            idleTime = idleTime - keyCode;
            if (idleTime < 0) {
                return -2;
            }
            break;
        case 24:
            // The sprite is advanced only while it is still running and back has not been pressed.
            if (backPressed || mainScreen.isFinished()) {
                backPressed = false;
                return -2;
            }
            mainScreen.update(keyCode);
            break;
        case 25: {
            int result = AdBanner.advance(keyCode);
            if (result != 0) {
                // Any non-zero result leaves with -3; 1 also turns music off, and any other value
                // turns it back on.
                musicDisabled = result == 1;
                return -3;
            }
            break;
        }
        case 26:
        case 27:
        case 28:
        case 31:
        case 32: {
            int result = hud.update(keyCode);
            if (result != 0) {
                // A HUD result of 4 turns compactLayout on and any other non-zero result turns it
                // off; screen 28 leaves with -3, the rest with -2.
                compactLayout = result == 4;
                return kc == 28 ? -3 : -2;
            }
            break;
        }
        case 30:
        case 33:
            if (optionsMenu.update(keyCode) != 0) {
                return -2;
            }
            break;
        }
        // Only calls that fall through to here advance the popup timer; every early return skips
        // it.
        if (timer > 0) {
            timer -= keyCode;
            if (timer <= 0) {
                dismissPopup();
            }
        }
        return -1;
    }

    /**
     * Clears to white and draws the wrapped text in lines, so loadStrings must have filled lines
     * first.
     */
    private void drawBackground(Graphics g) {
        RenderTarget buf = Engine.getRenderTarget();
        buf.setColor(0xFFFFFF);
        buf.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
        int fh = rareTiles.getHeight();

        // text block is centred vertically, one pixel between lines
        for (int i = 0; i < lines.length; ++i) {
            // Example: screen height 320, 4 lines, font height 16 gives a top of (320 - 64) >> 1 =
            // 128, and line i is drawn at 128 + i * 17.
            rareTiles.drawString(g, lines[i], Engine.getWidth() >> 1,
                                 (Engine.getHeight() - lines.length * fh >> 1) + i * (fh + 1),
                                 g.HCENTER | g.TOP);
        }
    }

    /**
     * The render target is bound to g first so that its fills land in this frame. Screen ids that
     * are not listed draw nothing here.
     */
    public void paintScreen(int id, Graphics g) {
        RenderTarget buf = Engine.getRenderTarget();
        buf.bind(g);
        switch (id) {
        case 24:
            buf.setColor(0xFFFFFF);
            buf.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
            // Needs mainScreen, which handleEvent creates at stage 4 action 0 and teardownScreen
            // releases for screen 4.
            mainScreen.paint(Engine.getWidth() >> 1, Engine.getHeight() >> 1);
            break;

        case 25:
            paintOverlay(id);
            AdBanner.paint(g);
            break;

        case 26:
        case 27:
        case 28:
        case 31:
        case 32:
            paintOverlay(id);
            hud.paint(g);
            break;

        case 29:
            if (!alternateMode) {
                progress.paint(g);
            } else {
                Sudoku.render(g);
            }
            break;

        case 30:
        case 33:
            paintOverlay(id);
            optionsMenu.paint(g);
            break;
        case 35:
            buf.setColor(0);
            buf.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
            break;
        case 37:
            drawBackground(g);
            break;
        }
    }

    /**
     * Stores screenId before the switch and stores menu and screenId as current after it, which
     * getItemCount and command 5 depend on.
     */
    public void enterScreen(int event,
                             final int screenId,
                             Menu menu) {
        lastRequestedScreen = screenId;
        switch (screenId) {
        case 13:
            // Item 0 is the saved-level entry, which isActionVisible shows under this same
            // condition; otherwise the item is selectedLevel + 1, the inverse of the minus one in
            // command 5.
            if (SolitaireScreen.savedLevel > -1 && levelLoaded) {
                menu.setSelected(0);
            } else {
                menu.setSelected(SolitaireScreen.selectedLevel + 1);
            }
            subIndex = 0;
            break;
        case 9:
            Engine.getHud().activate(6);
            gameRunning = false;
            break;
        case 12:
            menu.setSelected(0);
            break;
        case 0:
            gameRunning = false;
            // Arriving from event 25 selects item 5; otherwise a pending waitScreen is selected
            // once.
            if (event == 25) {
                menu.setSelected(5);
            } else {
                if (waitScreen != -1) {
                    menu.setSelected(waitScreen);
                    waitScreen = -1;
                }
            }
            break;
        case 35:
            GameMidlet.getInstance().exitRequested = true;
            break;
        case 29:
            gameRunning = true;
            Engine.getHud().activate(7);
            break;
        case 4:
            gameRunning = false;
            break;
        }
        // Event 4 always writes the settings record, whatever the target screen is.
        if (event == 4) {
            saveSettings();
        }
        // Kept so that updateMusic can tell whether the previous event was 25.
        lastKeyCode = event;
        // Skipped only when music is disabled and the event is 25; updateMusic repeats that check
        // with lastKeyCode.
        if (!musicDisabled || event != 25) {
            updateMusic(screenId);
        }
        currentMenu = menu;
        lastScreenId = screenId;
    }

    /**
     * Called from handleEvent stage 0 with the action as the id, so only action 0 switches
     * activeSet, once per visit.
     */
    private void activateDefaultSet(int screenId) {
        if (screenId == 0 && !transitionDone) {
            activeSet = defaultSet;
            transitionDone = true;
        }
    }

    private void resetActiveSet() {
        activeSet = null;
        transitionDone = false;
    }

    /**
     * px is turned into a key code and a game action by the engine, and py is tested for the
     * values 0 and 3; pointerHit is stored statically before the per-screen handling.
     */
    public void handlePointer(int id, int px, int py) {
        int ac = Engine.getKeyCode(px);
        pointerHit = (py == 0
                      && ac == 53)
                     || (py == 3
                         && Engine.getAction(px) == 0);
        switch (id) {
        case 0:
            if (py == 0) {
                if (Engine.getAsset(16) != null) {
                }
            }
            break;
        case 6:
            // On screen 6, py 3 with px 6 asks the midlet to exit.
            if (py == 3 && px == 6) {
                GameMidlet.getInstance().exitRequested = true;
            }
            break;
        case 7:
        case 26:
        case 27:
        case 28:
        case 31:
        case 32:
            hud.handleKey(px, py);
            break;
        case 12:
            if (py == 0
                    && ac == 53) {
                // Only the py 0, key code 53 case can set the flag, and then it copies pointerHit,
                // which is true in that case; every other pointer call clears it.
                Sudoku.unusedFlag = pointerHit;
            } else {
                Sudoku.unusedFlag = false;
            }
            break;
        case 24:
        case 37:
            if (pointerHit) {
                backPressed = true;
            }
            // The same py 3, px 6 exit request as on screen 6, checked after the back flag.
            if (py == 3 && px == 6) {
                GameMidlet.getInstance().exitRequested = true;
            }

            break;
        case 25:
            AdBanner.handleKey(px, py);
            break;

        case 29:
            if (!alternateMode) {
                progress.handleKey(px, py);
            } else {
                // Sudoku takes the two values in the opposite order from
                // SolitaireScreen.handleKey.
                Sudoku.dispatchKey(py, px);
            }
            break;
        case 30:
        case 33:
            optionsMenu.handleKey(px, py);
            break;
        }
    }

    /**
     * Features 38, 40 and 44 have fixed answers, 39 and 41 use the flags cached at construction,
     * 42 and 43 ask the HUD live, and any other index is false.
     */
    public boolean isFeatureEnabled(int index) {
        switch (index) {
        case 44:
            return false;
        case 42:
            return hud.activate(3);
        case 39:
            return hudExtra;
        case 41:
            return hasExtra;
        case 43:
            return hud.activate(5);
        case 40:
            return true;
        case 38:
            return false;
        }
        return false;
    }

    /**
     * Menus of type 4 or 5 get a plain white background and the others get the screen overlay; a
     * pending popup is drawn over the menu on screen 0 only.
     */
    public void paintMenu(int id, Graphics g, Menu menu) {

        if (isPopupScreen(menu)) {
            RenderTarget buf = Engine.getRenderTarget();
            buf.setColor(0xFFFFFF);

            buf.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
        } else {
            paintOverlay(id);
        }
        menu.paint(g);

        if (id == 0) {
            if (popup != null) {
                popup.paint(g);
            }
        }

    }

    /**
     * On screen 0 the background is centred and the title's centre is drawn half its height down,
     * so its top edge sits at y 0; other screens draw the splash centred.
     */
    private void paintOverlay(int screenId) {
        Engine.getRenderTarget();
        if (screenId == 0) {
            if (bg != null) {
                bg.paint(Engine.getWidth() >> 1, Engine.getHeight() >> 1);
            }
            if (title != null) {
                title.paint(Engine.getWidth() >> 1, title.getHeight() >> 1);
            }
        } else if (splash != null) {
            splash.paint(Engine.getWidth() >> 1, Engine.getHeight() >> 1);
        }
    }

    /**
     * Handles menu command cmd; user is not read. Several commands change the statics shared with
     * Sudoku and SolitaireScreen, and some persist them through saveSettings.
     */
    public void onMenuCommand(int user,
                               int cmd) {
        switch (cmd) {

        case 2:
            vibrationOn = true;
            break;
        case 10:
        case 15:
        case 19:

            int val = cmd == 15 ? 3 : 9;
            // Toggles between 0 and 1; any value other than 1, including an unexpected stored
            // byte, becomes 1 before it is saved.
            if (Sudoku.inputMode == 1) {
                Sudoku.inputMode = 0;
            } else {
                Sudoku.inputMode = 1;
            }

            saveSettings();
            break;
        case 17:
            Sudoku.timedMode = false;
            // Level 0 starts tutorial mode; any other level builds a grid for level minus one, for
            // example level 3 gives new Grid(2).
            int level = Config.level;
            Sudoku.tutorialMode = false;
            if (level == 0) {
                Sudoku.tutorialMode = true;
                Sudoku.practiceMode = false;
            } else {
                Sudoku.board = new Grid(level - 1);
                Sudoku.practiceMode = false;
                Sudoku.boardReset = false;
            }

            int c = Sudoku.getHeaderHeight();

            // Runs enterStage once for every index below the header height, in ascending order.
            for (int i = 0; i < c; ++i) {
                Sudoku.enterStage(i);
            }
            break;
        case 4:
            alternateMode = true;
            Sudoku.buildMenu();
            break;
        case 14:
            if (!alternateMode) {
                SolitaireScreen.cheatIndex = 0;
                progress.resetInput();
            } else {
                Sudoku.needsInit = true;
                Sudoku.onFocusChange(false);
            }
            gameOver = false;
            break;
        case 3:
            alternateMode = false;
            break;
        case 11:
            Sudoku.gameOver = true;
            if (Sudoku.practiceMode) {
                Sudoku.pendingExit = true;
            }
            break;
        case 8:
            if (!alternateMode) {
                progress.resetInput();
            } else {
                Sudoku.needsInit = true;
                Sudoku.onFocusChange(false);
            }
            break;
        case 13:
            resetStatics();
            progress.startMode = 2;
            break;
        case 12:
            resetStatics();
            progress.startMode = 1;
            break;
        case 5:
            // Item 0 with loaded levels resumes savedLevel; otherwise the level is the item index
            // minus one, for example item 3 gives level 2, and any saved level is dropped.
            if (currentMenu.getSelected() == 0 && levelLoaded) {
                SolitaireScreen.selectedLevel = SolitaireScreen.savedLevel;
            } else {
                SolitaireScreen.selectedLevel = currentMenu.getSelected() - 1;
                if (levelLoaded) {
                    SolitaireScreen.savedLevel = -1;
                }
            }
            progress.startNewGame();
            break;

        case 16:
            // Game state is stored only with loaded levels and state 2, 3 or 4; mode 1 keeps the
            // stage and other modes keep the level. The statics are reset in every case.
            if (levelLoaded
                    && SolitaireScreen.state > 1
                    && SolitaireScreen.state < 5) {
                progress.saveGameState();
                if (SolitaireScreen.mode == 1) {
                    SolitaireScreen.savedStage = SolitaireScreen.stage;
                } else {
                    SolitaireScreen.savedLevel = SolitaireScreen.selectedLevel;
                }
            }
            resetStatics();
            break;
        case 23:
        case 20:
        case 21:
            setBacklight(true);
            break;
        case 22:
            setBacklight(false);
            break;
        case 9:
        case 18:
            // Command 18 reads option 0 and command 9 reads option 1; non-zero sets the sound
            // level to 3, zero sets it to 0. lastOption always takes option 0.
            int option = cmd == 18 ? 0 : 1;
            setBacklight(currentMenu.getOption(option) != 0);
            lastOption = currentMenu.getOption(0);
            Engine.playSound(65544, 1);
            saveSettings();
            break;
        }

    }

    /**
     * Id 132 is replaced by 106 before any lookup. Type 0, index 0 returns the HUD title directly,
     * and an empty string from the engine becomes null.
     */
    public String resolveLabel(int type,
                                int id,
                                int index) {
        id = id == 132 ? 106 : id;
        if (type == 3) {
            if (index == 0) {
                if (compactLayout) {
                    id = 21;
                }
            }
        } else if (type == 0) {
            if (index == 0) {

                return hud.getTitle();
            }
        }
        String val = Engine.getString(id);
        if (val != null) {
            if (val.length() == 0) {
                return null;
            }
        }
        return val;
    }

    /**
     * Event 0 sets fonts for screen 13, event 1 sets them for screens 6 and 7 without a first
     * font, event 2 syncs options and optional items with the game state, and event 3 updates the
     * engine screen state.
     */
    public void populateMenu(int screenId,
                              Menu menu,
                              int event) {

        if (event == 0) {
            switch (screenId) {
            case 13:
                Menu.setFonts(rareTiles, defaultSet, defaultSet, altSet);

                break;
            }
        } else if (event == 1) {
            switch (screenId) {

            case 6:
            case 7:
                Menu.setFonts(null, defaultSet, defaultSet, altSet);
                break;
            }
        } else if (event == 2) {
            // Any non-zero engine sound level counts as on, so the option only ever gets 0 or 1.
            int soundOn = Engine.getSoundLevel() == 0 ? 0 : 1;

            switch (screenId) {
            case 4:
                menu.setOption(0, soundOn);
                menu.setOption(3, Sudoku.inputMode);
                break;
            case 9:
                if (alternateMode) {
                    menu.setOption(9, Sudoku.inputMode);
                }
                menu.setOption(1, soundOn);
                // Each optional item is either filled with a label, a fresh three-frame sprite and
                // its message id, or cleared with index -1 and nulls; the message id is passed in
                // both cases.
                if (isActionVisible(9, 5)) {
                    Sprite s = new Sprite(SpriteData.forIds(new int[] {-1, -1, -1}, true), false);
                    menu.setItem(5,
                            0,
                            Engine.getString(131),
                            s,
                            13);
                } else {
                    menu.setItem(5, -1, (String) null, (Sprite) null, 13);
                }
                if (isActionVisible(9, 4)) {
                    Sprite s = new Sprite(SpriteData.forIds(new int[] {-1, -1, -1}, true), false);
                    menu.setItem(4,
                            0,
                            Engine.getString(130),
                            s,
                            12);
                } else {
                    menu.setItem(4, -1, (String) null, (Sprite) null, 12);
                }
                if (isActionVisible(9, 8)) {
                    menu.setItem(8, 0, "Reset Cheats", new Sprite(SpriteData.forIds(new int[] {-1, -1, -1}, true), false), 14);
                } else {
                    menu.setItem(8, -1, (String) null, (Sprite) null, 14);
                }
                if (isActionVisible(9, 3)) {
                    Sprite s = new Sprite(SpriteData.forIds(new int[] {-1, -1, -1}, true), false);
                    menu.setItem(3,
                            0,
                            Engine.getString(100),
                            s,
                            11);
                } else {
                    menu.setItem(3, -1, (String) null, (Sprite) null, 11);
                }
                // Re-applies layout after the item changes, keeping the current top row and
                // cursor.
                menu.refresh(menu.getTop(), menu.getCursor());
                break;
            case 12:
                if (!isActionVisible(12, 0)) {
                    menu.setItem(0, -1, (String) null, (Sprite) null, 17);
                }
                break;
            default:
                break;
            }
        } else if (event == 3) {
            if (screenId == 7
                    || screenId == 6) {
                Engine.setScreenState(6, 4);
            }
        }
    }

    private boolean isPopupScreen(Menu menu) {
        return menu.getType() == 4
               || menu.getType()
               == 5;
    }

    /**
     * Returns true for every screen or action not listed. On screen 9, items 4 and 5 need
     * Solitaire mode 0, state 2 and phase below 3 outside alternate mode.
     */
    private boolean isActionVisible(int screenId,
                                    int action) {
        switch (screenId) {
        case 9:
            if (action == 1) {
                return true;
            }
            if (action == 2) {
                return false;
            }
            if (action == 4) {
                return SolitaireScreen.mode == 0
                       && SolitaireScreen.state == 2
                       && CardGame.phase < 3
                       && !alternateMode;
            }
            if (action == 5) {
                return SolitaireScreen.mode == 0
                       && SolitaireScreen.state == 2
                       && CardGame.phase < 3
                       && !alternateMode;
            }
            if (action == 6) {
                return false;
            }
            if (action == 7) {
                return false;
            }
            if (action == 8) {
                return gameOver;
            }
            if (action == 9) {
                return alternateMode;
            }
            if (action == 3) {
                return alternateMode && !Sudoku.gameOver;
            }
            break;
        case 0:
            if (action == 1) {
                // Items 1 and 5 on screen 0 exclude each other through vibrationOn.
                return hasAudio && !vibrationOn;
            }
            if (action == 5) {
                return hasAudio && vibrationOn;
            }
            if (action == 0) {
                return hud.getTitle() != null;
            }
            if (action == 8) {
                return false;
            }
            break;

        case 13:
            if (action == 0) {
                return levelLoaded && SolitaireScreen.savedLevel > -1;
            }
            if (action == 1) {
                return true;
            }
            if (action == 2) {
                return true;
            }
            if (action == 3) {
                return true;
            }
            break;
        case 12:
            if (action == 0) {
                return false;
            }
            break;
        case 16:
            if (action == 2) {
                return true;
            }
            break;
        case 4:
            if (action == 0) {
                return true;
            }
            if (action == 1) {
                return false;
            }
            if (action == 3) {
                return true;
            }
            if (action == 2) {
                return false;
            }
            break;
        }
        return true;
    }

    public boolean allowsBack(int screenId) {
        switch (screenId) {
        case 8:
            return false;
        }

        return true;
    }

    /**
     * True when either argument equals 1.
     */
    public boolean isNavigationKey(int keyCode,
                                    int user) {
        return (user == 1
                || keyCode == 1)
               ? true : false;
    }

    /**
     * Ids 0, 3 and 4 have fixed counts. Id 2 asks the solitaire or sudoku side depending on
     * whether item 2 or 3 is selected in currentMenu, so enterScreen must have run first; all
     * other ids give 0.
     */
    public int getItemCount(int id) {
        int count = 0;
        switch (id) {
        case 3:
            return 3;
        case 0:
            return 21;
        case 4:
            return 20;
        case 2:
            if (currentMenu.getSelected() == 2) {
                count = progress.getCount();
            } else if (currentMenu.getSelected() == 3) {
                count = Sudoku.getCount();
            }
            break;
        }
        return count;
    }

    public void addEntry(int screenId,
                          Menu menu,
                          int m,
                          int icon,
                          int iconId) {
        menu.setItemFrame(m, icon, iconId);
    }

    public void addImageEntry(int screenId,
                               Menu menu,
                               String s,
                               Image label,
                               int iconId) {
        menu.setTitle(label == null ? s : null, label, iconId);
    }

    public void addSized(int screenId,
                          Menu menu, int w, int h) {
        menu.setItemSize(w, h);
    }

    /**
     * Only visible items are added. Item 1 on screen 0 also gets six frame timings totalling 2500,
     * with the long 1000 step fifth, and a subtitle.
     */
    public void addTextEntry(int screenId,
                              Menu menu,
                              int item,
                              int index,
                              String label,
                              Sprite icon,
                              Image[] digits,
                              int messageId) {
        if (isActionVisible(screenId,
                            item)) {
            menu.addItem(item,
                    index,
                    label,
                    digits,
                    messageId);
            if (screenId == 0) {
                boolean customMsg = false;
                if (item == 1) {
                    customMsg = true;
                }

                if (customMsg) {
                    menu.setItemTimings(item, new int[] {300, 300, 300, 300, 1000, 300});
                    menu.setItemSubtitle(item,
                            DCArray.subtitleLabel);
                }
            }
        }
    }

    public void addMultiEntry(int screenId,
                               Menu menu,
                               int id,
                               String t,
                               Sprite icon,
                               Image[] digits,
                               String[] messages,
                               Sprite msgIcon,
                               Image[] msgDigits,
                               int msgId) {
        // Hidden choice items are not added at all, so the menu never holds them.
        if (isActionVisible(screenId,
                            id)) {
            menu.addChoiceItem(id,
                    t,
                    digits,
                    messages,
                    msgDigits,
                    msgId);
        }
    }

    public void addIndexed(int screenId,
                            Menu b,
                            int index) {
        b.selectItem(index);
    }

    /**
     * Non-popup menus fill the screen. Popup menus are measured against the screen minus the bar
     * and centred; for example 240 by 320 with a 40-pixel bar and a 200 by 100 menu gives x 20, y
     * 90.
     */
    public void layoutMenu(int id, Menu b) {
        int menuW = Engine.getWidth();
        int menuH = Engine.getHeight();
        int x = 0;
        int y = 0;

        if (isPopupScreen(b)) {
            int cw = Engine.getWidth();
            int ch = Engine.getHeight() - Engine.getBarHeight();
            menuW = b.measureWidth(cw);
            menuH = b.measureHeight(menuW, ch);
            x = cw - menuW >> 1;
            y = ch - menuH >> 1;
        }
        b.setBounds(x, y, menuW, menuH);
    }

    /**
     * Screens 6, 7, 24 and 37 are reported as opaque and every other screen as transparent.
     */
    public boolean isTransparentScreen(int screenId) {
        switch (screenId) {

        case 6:
        case 7:
        case 24:
        case 37:
            return false;
        }
        return true;
    }

    /**
     * Stage 4 actions load the splash sprite and the wrapped text, stage 0 configures keys and
     * math state, stage 3 shows the HUD or options if they are available, and stage 2 passes the
     * action to the active game.
     */
    public void handleEvent(int stage, int action) {
        switch (stage) {
        case 4:
            if (action == 0) {
                mainScreen = new Sprite(65558);
            } else if (action == 1) {
                loadStrings();
            } else if (action == 2) {
                onIdle();
            }
            break;
        case 0:
            if (!transitionDone) {
                activateDefaultSet(action);
            }

            // The action is passed to both initialisers, and action 1 also resets MathUtil state
            // afterwards.
            Sudoku.configureKeys(action);
            MathUtil.initPhase(action);
            if (action == 1) {

                MathUtil.resetState();
            }
            break;
        case 3:
            if (action == 0) {
                if (hudExtra) {
                    hud.show();
                }
            }
            if (action == 1) {
                if (hasExtra) {
                    optionsMenu.show();
                }
            }
            break;
        case 2:
            if (!alternateMode) {
                // While input is locked, the SolitaireScreen instance does not get the command.
                if (!SolitaireScreen.inputLocked) {
                    progress.onMenuCommand(action);
                }
            } else {
                // A missing board is created as Grid(0) first, because onState runs on it.
                if (Sudoku.board == null) {
                    Sudoku.board = new Grid(0);
                }
                Sudoku.onState(action);
            }
            break;
        }
    }

    private void loadStrings() {
        // Wraps string 54 in the rareTiles font to the screen width minus 6, leaving a small
        // margin for drawBackground.
        lines = Menu.wrapText(Engine.getString(54), rareTiles, Engine.getWidth() - 6);
    }

    private void onIdle() {
    }

    /**
     * Leaving screen 4 releases the sprite and drops the text, so screens 24 and 37 need the stage
     * 4 events again before they can be painted.
     */
    public void teardownScreen(int screenId,
                                int event) {
        switch (screenId) {
        case 0:
            resetActiveSet();
            break;

        case 4:
            mainScreen.release();
            mainScreen = null;
            lines = null;
            break;
        }
    }

    /**
     * Screens 25 and 28 get 100 and every other screen 0.
     */
    public int getMarginFor(int screenId) {
        switch (screenId) {
        case 25:
        case 28:
            return 100;
        }

        return 0;
    }

    public int getSpacing(int screenId) {
        return 75;
    }

    /**
     * Hiding stops the music and clears musicState, so the next updateMusic starts its track
     * again.
     */
    public void onVisibilityChanged(int screenId, boolean hidden) {
        if (hidden) {
            Engine.stopMusic();
            musicState = -1;
        } else {
            GameMidlet.getInstance().resume();
        }
    }

    /**
     * On screen 25, action 1 activates the banner and action 2 saves settings; on screen 28,
     * action 1 activates and shows the HUD.
     */
    public void handleScreenAction(int screenId, int action) {
        switch (screenId) {
        case 25:
            if (action == 1) {
                AdBanner.activate();
                break;
            }
            if (action == 2) {
                saveSettings();
            }
            break;
        case 28:
            if (action == 1) {
                hud.activate(4);
                hud.show();
            }
            break;
        }
    }

    public void onScreenTick(int screenId, int action) {
        switch (screenId) {
        default:
            return;
        }
    }

    /**
     * Sets the engine sound level to 3 when flag is true and to 0 otherwise.
     */
    private void setBacklight(boolean flag) {
        Engine.getSoundLevel();
        Engine.setSoundLevel(flag ? 3 : 0);
    }

    /**
     * Every listed screen maps to the same sound id and unlisted screens stop the music. The id is
     * started as a loop only when it differs from musicState, so moving from screen 0 to 13 keeps
     * the track playing; musicState is updated in both cases.
     */
    public static void updateMusic(int screenId) {
        if (musicDisabled) {
            if (screenId == 25
                    || lastKeyCode == 25) {
                return;
            }
        }
        int targetState = -1;
        switch (screenId) {
        case 0:
        case 2:
        case 3:
        case 12:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 37:
            System.out.println("Game.updateMusic");
            targetState = 65547;
            break;
        case 1:
        case 13:
        case 14:
        case 15:
        case 21:
        case 22:
        case 23:
            System.out.println("Game.updateMusic");
            targetState = 65547;
            break;
        case 29:
            if (alternateMode) {
                targetState = 65547;
            } else {
                targetState = 65547;
            }
            break;
        }

        if (targetState == -1) {
            Engine.stopMusic();
        } else if (targetState != musicState) {
            Engine.playSound(targetState, -1);
        }
        musicState = targetState;
    }

    private void saveSettings() {
        System.out.println("Game.saveSettings");
        // Four bytes: bytes 0 and 1 stay zero, byte 2 holds vibrationOn and byte 3 holds whether
        // inputMode is 1.
        byte[] data = new byte[4];
        data[2] = vibrationOn ? (byte) 1 : 0;
        data[3] = Sudoku.inputMode == 1 ? (byte) 1 : 0;
        Engine.saveRecord("settings", data, 1);
    }

    private void loadSettings() {
        System.out.println("Game.loadSettings");
        byte[] buf = Engine.loadRecord("settings");
        // With no stored record the field defaults remain; inputMode is restored from the raw
        // byte.
        if (buf != null) {
            vibrationOn = buf[2] == 1;
            Sudoku.inputMode = buf[3];
        }
    }

    public static void resetStatics() {
    }

    public static void initStatics() {
    }

    /**
     * Makes exactly the next handleKey call return 0 without handling the key.
     */
    public void skipNextInput() {
        skipNextEvent = true;
    }

    /**
     * Example: 240 by 320 gives a 120 by 5 bar at x 60, y 157; 50 percent fills (120 - 4) * 50 /
     * 100 = 58 pixels, and 100 percent fills 116, leaving a 2-pixel gap inside the outline.
     */
    public void paintLoading(Graphics g, int percent) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        RenderTarget buf = Engine.getRenderTarget();
        buf.setColor(0x00FFFF);
        buf.fillRect(0, 0, w, h);
        // progress bar: half the screen wide, centred
        int barW = w >> 1;
        int barH = Math.max(h >> 6, 5);
        int x = w - barW >> 1;
        int y = h - barH >> 1;
        int fill = (barW - 4) * percent / 100;
        buf.setColor(0);
        buf.drawRect(x, y, barW - 1, barH - 1);
        buf.setColor(0xCC6600);
        buf.fillRect(x + 2, y + 2, fill, barH - 4);
    }

    /**
     * Draws a dark rounded rectangle 4 pixels larger on every side, then the lighter panel at the
     * given bounds, so a 4-pixel border remains.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(0x002E8C);
        g.fillRoundRect(x - 4, y - 4, w + 8, h + 8, 30, 30);
        g.setColor(0xA0E0FF);
        g.fillRoundRect(x, y, w, h, 30, 30);
    }
}
