/*
 * Static state and per-frame logic for a Sudoku play screen on a MIDP device. tick takes the raw
 * elapsed time, waits until at least 16 ms have built up, caps the frame at 333 ms, and moves a
 * paged cursor over two-row, four-column blocks. When the screen id is 29 it then runs update,
 * which drives play timers, dialogs, the hint menu (keypad), held-key digit entry and the scoring
 * tally after a solve. Key input goes dispatchKey → onKeyEvent → handleKeyStd or handleKeyAlt,
 * which only store a pending cursor direction, digit or hold start; update applies them to the
 * board on the next frame. render paints background, board, solve banner, hint menu, dialog and
 * results from the same shared static fields. requestRestart only sets pendingAction, and tick
 * consumes it on a later frame by returning 5.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sudoku
{
    public static Menu mainMenu;
    public static SolitaireScreen options;
    public static boolean inMenu;
    /**
     * Set to 2 by requestRestart. While the screen id is 29, tick clears it and returns 5 for a
     * value of 2, and clears it and switches the screen id to 0 for a value of 1.
     */
    public static int pendingAction;
    /**
     * Non-null means a saved game exists (hasSavedGame); setSavedGame(null) also wipes the board.
     */
    public static byte[] savedGame;
    public static int cursorIndex;
    /**
     * cursorCol runs 0..3 and cursorRow runs 0..1 inside one block; tick moves them from keyMask
     * bits and pages blockIndex when the column runs off either edge.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static int blockIndex;
    /**
     * Horizontal page offset in pixels shifted left by 8; tick moves it by scrollSpeed per second
     * and snaps it to -(blockIndex * screenWidth) << 8 when the target block is reached.
     */
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int totalTime;
    /**
     * Bit 0x1 moves the cursor left, 0x2 right, 0x4 up and 0x8 down in tick; left and right, and
     * likewise up and down, are exclusive, so left and up can both act on one frame.
     */
    public static int keyMask;
    public static int lastKey = -1;
    /**
     * Accumulates tick's dt until it reaches 16 ms, then is consumed as one frame's delta.
     */
    public static int frameTime;
    public static boolean justPressed;
    public static int blockCount;
    /**
     * X position shifted left by 8, reset to 768 (3 px) whenever the cursor moves; after 2000 ms
     * without a move tick slides it left and wraps it to the screen width.
     */
    public static int fadeLevel;
    public static int cellValue;
    public static int idleTime;
    public static String[] menuLabels = new String[5];
    /**
     * Indexed by cursorIndex: 0..31 from row * 4 + col + block * 8, plus index 32 for block 0 when
     * a level is loaded.
     */
    public static String[] cellKeys = new String[33];
    public static KeyTable keyTable;
    
    public static Grid board;
    public static Menu menu;
    public static Grid[] boards;
    
    public static boolean pauseMenuOpen;
    public static boolean gameOver;
    public static boolean tutorialMode;
    public static boolean helpShown;
    public static boolean practiceMode;
    public static boolean messageShown;
    
    /**
     * Milliseconds since the board was seen solved; 5000 marks the switch from the solve banner to
     * the results and tally phase.
     */
    public static int moveTimer;
    public static int autoFillTimer;
    /**
     * While positive, onKeyEvent drops every key; 300 ms is set after closing a dialog or the hint
     * menu so the closing key press does not also reach the board.
     */
    public static int cooldown;
    /**
     * Grows only while a board exists, is unsolved and no dialog is open; in timed mode the 900000
     * ms limit is measured against it.
     */
    public static int playTime;
    public static int earlyPlayTime;
    public static int inactivityTime;
    /**
     * Starts at -1000 so the first tally step after the 5000 ms mark waits an extra second: in
     * untimed mode the first hint is converted after 1300 ms, then one every 300 ms.
     */
    public static int penaltyTick;
    public static int score;
    public static int hintsLeft;
    
    public static Menu dialog;
    /**
     * A dialog is drawn and takes input only once this has counted down to zero or below.
     */
    public static int dialogDelay;
    public static Menu toolbar;
    public static Grid rewardBoard;
    private int phase;
    public static int screenWidth;
    public static int screenHeight;
    public static int softKeyHeight;
    public static Random random;
    public static boolean timedMode;
    public static int difficulty;
    public static boolean timeUp;
    public static boolean timeExpired;
    public static boolean numberSelected;
    
    private static int pendingDigitA;
    private static int keyDigit;
    /**
     * 0 means no hold; a press sets 1 and update adds each frame's delta, firing board.setValue
     * once when the sum crosses 750 ms.
     */
    private static int holdTimer;
    /**
     * 0 selects handleKeyStd and 1 selects handleKeyAlt; handleEvent with id 16 toggles between
     * them.
     */
    private static int inputMode;
    private static int tileSize;
    private static int halfTile;
    private static int[] tmpPair;
    private static boolean needsInit;
    private static boolean autoCheck;
    private static Menu keypad;
    public static boolean dirty;
    public static boolean suspended;
    public static boolean restartPending;
    public static boolean hardcore;
    public static boolean boardReset;
    public static boolean soundOn;
    public static boolean paused;
    private static boolean hintUsed;
    public static boolean pendingExit;
    public static boolean started;
    public static int canvasWidth;
    public static int canvasHeight;
    
    public static String titleText;
    public static String hintText;
    public static String timeLabel;
    public static String messageText;
    public static String scoreLabel;
    public static String[] menuItems;
    public static String exitLabel;
    public static String retryLabel;
    public static String newGameLabel;
    public static String saveLabel;
    
    public static int[] statistics;
    public static Sprite tilesImage;
    public static Sprite backgroundSprite;
    public static Sprite[] buttonSprites;
    public static Sprite[] numberSprites;
    
    private static int selectKeyCode;
    /**
     * X position of the scrolling title banner, shifted left by 8; enterStage(0) starts it at 768
     * (3 px).
     */
    public static int energy;
    static int frameCounter;
    public static boolean unusedFlag;
    public static boolean waitingAck;
    public static boolean skipNextTick;
    
    /**
     * Indexed by board.level 0..3: base score, starting hints, and score gained per hint left at
     * the tally.
     */
    private static final int[] scoreByLevel;
    private static final int[] hintsByLevel;
    private static final int[] bonusByLevel;
    /**
     * Timed mode only: 900000 minus playTime while unsolved, then drained by the tally after a
     * solve.
     */
    private static int timeLeft;
    public static final int[] difficultyRank;
    /**
     * Indexed by difficulty 0..5 in timed mode: starting score, final score if solved within
     * 1800000 ms, and final score otherwise.
     */
    public static final int[] bonusScores;
    public static final int[] timedScores;
    public static final int[] fallbackScores;
    
    /**
     * Each mode runs one setup step and any other mode does nothing. 0 resets round state, 1, 2,
     * 3, 5 and 10 load sprites or the toolbar only when not yet loaded, 8 always rebuilds the hint
     * menu, 11 sets the hint count and UI strings, and 12 resets the board and the starting score.
     * Any exception is swallowed, so a failed load leaves that field null.
     */
    public static void enterStage(final int mode) {
        try {
            switch (mode) {
                case 0: {
                    messageShown = false;
                    dirty = false;
                    needsInit = true;
                    gameOver = false;
                    pauseMenuOpen = false;
                    helpShown = false;
                    moveTimer = 0;
                    inMenu = false;
                    autoFillTimer = 0;
                    playTime = 0;
                    earlyPlayTime = 0;
                    inactivityTime = 0;
                    score = 0;
                    numberSelected = false;
                    // Negative start delays the first tally step; see penaltyTick.
                    penaltyTick = -1000;
                    Sudoku.menu.setCursor(0);
                    Sudoku.menu.setSpacing(1);
                    Sudoku.timeUp = false;
                    energy = 768;
                    // Tutorial rounds reinitialise shared game statics on top of the reset above.
                    if (tutorialMode) {
                        Game.initStatics();
                    }
                    break;
                }
                case 1: {
                    if (Sudoku.buttonSprites == null) {
                        (Sudoku.buttonSprites = new Sprite[2])[0] = new Sprite(Resources.loadImage(65629, true));
                        Sudoku.buttonSprites[1] = new Sprite(Resources.loadImage(65632, true));
                        break;
                    }
                    break;
                }
                case 2: {
                    if (Sudoku.tilesImage == null) {
                        Sudoku.tilesImage = new Sprite(Resources.loadImage(65636, true));
                        // tileSize comes from the loaded sheet's width; halfTile is integer half,
                        // e.g. 15 gives 7.
                        Sudoku.tileSize = Sudoku.tilesImage.getWidth();
                        Sudoku.halfTile = Sudoku.tileSize / 2;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (Sudoku.numberSprites == null) {
                        (Sudoku.numberSprites = new Sprite[3])[0] = new Sprite(Resources.loadImage(65635, true));
                        Sudoku.numberSprites[1] = new Sprite(Resources.loadImage(65634, true));
                        Sudoku.numberSprites[2] = new Sprite(Resources.loadImage(65631, true));
                        break;
                    }
                    break;
                }
                case 5: {
                    if (Sudoku.backgroundSprite == null) {
                        Sudoku.backgroundSprite = new Sprite(65637);
                        break;
                    }
                    break;
                }
                case 8: {
                    (Sudoku.keypad = new Menu()).init(0, 4, 0);
                    Sudoku.keypad.addTitle(Archive.getString(104), null, 1);
                    Sudoku.keypad.addOption(0, 0, Archive.getString(65), null, 1);
                    Sudoku.keypad.addOption(1, 0, Archive.getString(66), null, 2);
                    Sudoku.keypad.addOption(2, 0, Archive.getString(67), null, 3);
                    Sudoku.keypad.moveTo(0, 0);
                    Sudoku.keypad.moveTo(5, 1);
                    // Placed 40 px in from the right and bottom edges and above the soft-key bar.
                    Sudoku.keypad.setPosition(Archive.getWidth() - 40, Archive.getHeight() - 40 - Sudoku.softKeyHeight);
                    break;
                }
                case 10: {
                    if (Sudoku.toolbar == null) {
                        (Sudoku.toolbar = new Menu()).init(0, 1, 0);
                        Sudoku.toolbar.setPosition(Archive.getWidth() - 40, Archive.getHeight() - 40);
                        break;
                    }
                    break;
                }
                case 11: {
                    // Tutorial keeps the current hintsLeft. Timed mode gives 3 hints, or 0 at
                    // difficulty 3 or 5. Untimed mode uses hintsByLevel, e.g. level 2 gives 3.
                    if (!tutorialMode) {
                        if (timedMode) {
                            if (difficulty != 3 && difficulty != 5) {
                                hintsLeft = 3;
                            }
                            else {
                                hintsLeft = 0;
                            }
                        }
                        else {
                            hintsLeft = Sudoku.hintsByLevel[Sudoku.board.level];
                        }
                    }
                    Sudoku.titleText = Archive.getString(84);
                    // Built once from the count; whoever changes hintsLeft must rebuild it, as
                    // update does after spending a hint.
                    Sudoku.hintText = Archive.formatText(Archive.getString(68), new String[] { String.valueOf(hintsLeft) });
                    Sudoku.timeLabel = Archive.getString(80);
                    Sudoku.messageText = Archive.getString(85);
                    Sudoku.scoreLabel = Archive.getString(81);
                    Sudoku.exitLabel = Archive.getString(168);
                    Sudoku.newGameLabel = Archive.getString(170);
                    Sudoku.retryLabel = Archive.getString(169);
                    Sudoku.saveLabel = Archive.getString(171);
                    Sudoku.menuItems = new String[] { Archive.getString(95), Archive.getString(96), Archive.getString(97) };
                    break;
                }
                case 12: {
                    Sudoku.board.reset();
                    // The answer is printed only for normal games, not practice or tutorial.
                    if (!practiceMode && !tutorialMode) {
                        Sudoku.board.printAnswer();
                    }
                    score = 0;
                    // Practice gets 25 unless hardcore, and hardcore practice keeps 0. Other games
                    // start from bonusScores[difficulty] when timed, e.g. difficulty 2 gives 250,
                    // or from scoreByLevel[level] otherwise, e.g. level 1 gives 75.
                    if (practiceMode && !hardcore) {
                        score = 25;
                        break;
                    }
                    if (!practiceMode) {
                        if (timedMode) {
                            score = Sudoku.bonusScores[difficulty];
                        }
                        else {
                            score = Sudoku.scoreByLevel[Sudoku.board.level];
                        }
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Creates the shared menus and caches screen and soft-key sizes; update refreshes screenWidth
     * and screenHeight every frame, but canvasWidth and canvasHeight keep the construction-time
     * values.
     */
    public Sudoku() {
        Sudoku.mainMenu = new Menu();
        Sudoku.menu = new Menu();
        Sudoku.options = new SolitaireScreen();
        this.phase = 0;
        Sudoku.canvasWidth = Archive.getWidth();
        Sudoku.canvasHeight = Archive.getHeight();
        Sudoku.softKeyHeight = Archive.getSoftKeyHeight();
        Sudoku.screenWidth = Archive.getWidth();
        Sudoku.screenHeight = Archive.getHeight();
        Sudoku.menuItems = new String[] { Archive.getString(95), Archive.getString(96), Archive.getString(97) };
        Sudoku.selectKeyCode = 0;
    }
    
    /**
     * Runs the same lazy loaders as enterStage, but numbered differently: 0 buttons, 1 tiles, 2
     * number sprites, 3 background, 5 hint menu (always rebuilt), 7 toolbar. A change to a
     * resource must be made in both methods.
     */
    public static void prepareAssets(final int mode) {
        try {
            switch (mode) {
                case 0: {
                    if (Sudoku.buttonSprites == null) {
                        (Sudoku.buttonSprites = new Sprite[2])[0] = new Sprite(Resources.loadImage(65629, true));
                        Sudoku.buttonSprites[1] = new Sprite(Resources.loadImage(65632, true));
                        break;
                    }
                    break;
                }
                case 1: {
                    if (Sudoku.tilesImage == null) {
                        Sudoku.tilesImage = new Sprite(Resources.loadImage(65636, true));
                        Sudoku.tileSize = Sudoku.tilesImage.getWidth();
                        Sudoku.halfTile = Sudoku.tileSize / 2;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (Sudoku.numberSprites == null) {
                        (Sudoku.numberSprites = new Sprite[3])[0] = new Sprite(Resources.loadImage(65635, true));
                        Sudoku.numberSprites[1] = new Sprite(Resources.loadImage(65634, true));
                        Sudoku.numberSprites[2] = new Sprite(Resources.loadImage(65631, true));
                        break;
                    }
                    break;
                }
                case 3: {
                    if (Sudoku.backgroundSprite == null) {
                        Sudoku.backgroundSprite = new Sprite(65637);
                        break;
                    }
                    break;
                }
                case 5: {
                    (Sudoku.keypad = new Menu()).init(0, 4, 0);
                    Sudoku.keypad.addTitle(Archive.getString(104), null, 1);
                    Sudoku.keypad.addOption(0, 0, Archive.getString(65), null, 1);
                    Sudoku.keypad.addOption(1, 0, Archive.getString(66), null, 2);
                    Sudoku.keypad.addOption(2, 0, Archive.getString(67), null, 3);
                    Sudoku.keypad.moveTo(0, 0);
                    Sudoku.keypad.moveTo(5, 1);
                    Sudoku.keypad.setPosition(Archive.getWidth() - 40, Archive.getHeight() - 40 - Sudoku.softKeyHeight);
                    break;
                }
                case 7: {
                    if (Sudoku.toolbar == null) {
                        (Sudoku.toolbar = new Menu()).init(0, 1, 0);
                        Sudoku.toolbar.setPosition(Archive.getWidth() - 40, Archive.getHeight() - 40);
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Only mode 0 assigns soft keys; exceptions from the platform calls are swallowed.
     */
    public static void configureKeys(final int mode) {
        try {
            switch (mode) {
                case 0: {
                    Archive.setSoftKey(27, 8, Resources.getLabel(-1), 0);
                    Archive.setSoftKey(14, 18, null, 0);
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static int getHeaderHeight() {
        return 15;
    }
    
    public static int getFooterHeight() {
        return 10;
    }
    
    /**
     * Runs once per throttled frame from tick. It returns 1 only on the frame after a suspend key
     * press, and 0 otherwise. The order matters: timers advance first, then any ready dialog takes
     * the frame and returns early, then the hint menu, and only then held keys, cursor moves and
     * the solve tally. While a dialog is up, the board gets no input or processing.
     */
    public static int update(final int delta) {
        // onKeyEvent sets this when the suspend key (type 3, code 9) is pressed, so the next frame
        // only reports 1 and does nothing else.
        if (Sudoku.waitingAck) {
            Sudoku.waitingAck = false;
            return 1;
        }
        Sudoku.screenWidth = Archive.getWidth();
        Sudoku.screenHeight = Archive.getHeight();
        if (Sudoku.board != null && !Sudoku.board.isSolved()) {
            if (Sudoku.dialog == null) {
                playTime += delta;
            }
            // active play time only counts while the player has been idle for less than ten minutes
            if (Sudoku.inactivityTime < 600000) {
                Sudoku.earlyPlayTime += delta;
            }
            Sudoku.inactivityTime += delta;
            if (Sudoku.timedMode) {
                // Limit is 900000 ms (15 minutes); e.g. playTime 840000 gives timeLeft 60000.
                Sudoku.timeLeft = 900000 - playTime;
                // timeUp keeps the time-out dialog from being created again on later frames.
                if (playTime >= 900000 && !Sudoku.timeUp) {
                    Sudoku.timeExpired = true;
                    Sudoku.timeUp = true;
                    showDialog(Archive.getString(-2), "", 0, false);
                }
                // Until a dialog event of type 0 clears timeExpired, the soft keys are reset every
                // frame to just states 2 and 7.
                if (Sudoku.timeExpired) {
                    Archive.clearKeys();
                    Archive.setKeyState(2, 0);
                    Archive.setKeyState(7, 0);
                }
            }
        }
        // The first frame after enterStage(0) builds the soft keys once.
        if (Sudoku.needsInit) {
            updateSoftKeys();
            Sudoku.needsInit = false;
        }
        if (Sudoku.cooldown > 0) {
            Sudoku.cooldown -= delta;
        }
        // A practice round that is ending drops any dialog at once so it cannot block the exit.
        if (Sudoku.practiceMode && Sudoku.pendingExit) {
            Sudoku.dialog = null;
            Sudoku.dialogDelay = 0;
        }
        if (Sudoku.dialog != null) {
            if (Sudoku.dialogDelay <= 0) {
                // Events are {type, id}. Type 0 closes the dialog (ids 1 and 2) or closes it and
                // requests a restart (ids 7 and 13). Type 1 opens a follow-up dialog and sets
                // hintUsed, so the next close with id 5 routes {1, 1004} through handleEvent.
                final int[] event = Sudoku.dialog.update(delta);
                if (event != null) {
                    if (event[0] == 0) {
                        Sudoku.timeExpired = false;
                        Sudoku.timeExpired = false;
                        if (event[1] == 1) {
                            Sudoku.dialog = null;
                            Sudoku.cooldown = 300;
                            updateSoftKeys();
                        }
                        else if (event[1] == 5) {
                            if (Sudoku.hintUsed) {
                                handleEvent(new int[] { 1, 1004 });
                                Sudoku.hintUsed = false;
                                Sudoku.dialog = null;
                            }
                            else {
                                Sudoku.skipNextTick = false;
                                Sudoku.dialog = null;
                            }
                        }
                        else if (event[1] == 13) {
                            Sudoku.dialog = null;
                            requestRestart();
                        }
                        else if (event[1] == 2) {
                            Sudoku.dialog = null;
                            Sudoku.cooldown = 300;
                            updateSoftKeys();
                        }
                        else if (event[1] == 7) {
                            Sudoku.dialog = null;
                            requestRestart();
                        }
                    }
                    else if (event[0] == 1) {
                        Sudoku.hintUsed = true;
                        if (event[1] == 12) {
                            showDialog(Archive.getString(109), Archive.getString(110), 0, false);
                        }
                        else if (event[1] == 13) {
                            if (Sudoku.inputMode == 0) {
                                showDialog(Archive.getString(78), Archive.getString(111), 0, false);
                            }
                            else {
                                showDialog(Archive.getString(79), Archive.getString(111), 0, false);
                            }
                        }
                        else if (event[1] == 14) {
                            showDialog(Archive.getString(-2), Archive.getString(-2), 0, false);
                        }
                        else if (event[1] == 15) {
                            showDialog(Archive.getString(-2), Archive.getString(-2), 0, false);
                        }
                    }
                }
                // A visible dialog consumes the whole frame, so nothing below runs.
                return 0;
            }
            // A delayed dialog counts down and is shown when the delay runs out; input reaches it
            // from the next frame.
            Sudoku.dialogDelay -= delta;
            if (Sudoku.dialogDelay <= 0) {
                Sudoku.dialog.show();
            }
        }
        if (Sudoku.pauseMenuOpen) {
            final int[] event = Sudoku.keypad.update(delta);
            if (event != null) {
                if (event[0] == 0) {
                    if (event[1] == 5) {
                        Sudoku.pauseMenuOpen = false;
                        updateSoftKeys();
                    }
                }
                else if (event[0] == 1 && (event[1] < 1 || event[1] > 3 || Sudoku.hintsLeft > 0)) {
                    if (event[1] == 1) {
                        Sudoku.board.hint();
                    }
                    else if (event[1] == 2) {
                        // Option 2 steps the board only when findMismatch reports nothing, then
                        // rechecks conflicts and marks the last touched cell with 5.
                        if (!Sudoku.board.findMismatch(true)) {
                            Sudoku.board.step(true, true);
                        }
                        Sudoku.board.checkConflicts(false);
                        Sudoku.board.marks[Sudoku.board.lastRow][Sudoku.board.lastCol] = 5;
                    }
                    else if (event[1] == 3) {
                        Sudoku.board.clearWrongValues(false);
                    }
                    Sudoku.cooldown = 300;
                    Sudoku.pauseMenuOpen = false;
                    updateSoftKeys();
                    if (event[1] >= 1 && event[1] <= 3) {
                        --Sudoku.hintsLeft;
                        Sudoku.hintText = Archive.formatText(Archive.getString(68), new String[] { String.valueOf(hintsLeft) });
                    }
                }
            }
        }
        else {
            if (Sudoku.holdTimer > 0) {
                final int prevHold = Sudoku.holdTimer;
                Sudoku.holdTimer += delta;
                // Compares the old and new sums so the digit is set once per hold, e.g. 700 + 40 =
                // 740 does nothing and 740 + 40 = 780 fires. In mode 0 this needs a number-entry
                // selection; mode 1 needs none.
                if (prevHold < 750 && Sudoku.holdTimer >= 750 && (Sudoku.numberSelected || Sudoku.inputMode == 1)) {
                    Sudoku.board.setValue(Sudoku.keyDigit);
                    Sudoku.numberSelected = false;
                }
            }
            if (Sudoku.board != null) {
                Sudoku.board.processPending(delta);
                // The direction stored by the key handlers (1 to 4) is applied once and cleared,
                // so each press moves the cursor at most one step per frame.
                Sudoku.board.moveCursor(Sudoku.pendingDigitA);
                Sudoku.pendingDigitA = 0;
                if (Sudoku.board.isSolved()) {
                    // The banner slides left at a rate scaled by delta and wraps to the right edge
                    // once its text is fully off the left side.
                    Sudoku.energy -= MathUtil.scaleValue(30, delta);
                    if ((Sudoku.energy >> 8) + Game.defaultSet.measureText(Sudoku.titleText) < 0) {
                        Sudoku.energy = MathUtil.screenWidth << 8;
                    }
                    if (Sudoku.practiceMode) {
                        onStateChanged(Sudoku.board.unusedCount + 1, false);
                    }
                    else {
                        // The first solved frame clears the soft keys so no play actions remain.
                        if (Sudoku.moveTimer == 0) {
                            Archive.clearKeys();
                        }
                        final int prevMove = Sudoku.moveTimer;
                        Sudoku.moveTimer += delta;
                        // Runs once, on the frame moveTimer crosses 5000. A game-over round, or a
                        // hardcore round with the board's unusedFlag set, discards the save and
                        // restarts. Otherwise the continue key (state 1) is offered only when no
                        // hints are left to convert.
                        if (prevMove < 5000 && Sudoku.moveTimer >= 5000) {
                            if (Sudoku.gameOver || (Sudoku.board.unusedFlag && Sudoku.hardcore)) {
                                if (Game.debugMode) {}
                                setSavedGame(null);
                                requestRestart();
                            }
                            else {
                                Archive.clearKeys();
                                if (Sudoku.hintsLeft <= 0) {
                                    Archive.clearKeys();
                                    Archive.setKeyState(1, 0);
                                }
                            }
                        }
                    }
                    Game.demoMode = false;
                }
                else if (Sudoku.gameOver) {
                    Sudoku.autoFillTimer += delta;
                    // Subtracting 75 rather than zeroing keeps the remainder, so steps stay every
                    // 75 ms even when frames are uneven.
                    if (Sudoku.autoFillTimer > 75) {
                        Sudoku.autoFillTimer -= 75;
                        if (!Sudoku.board.findMismatch(true)) {
                            Sudoku.board.step(true, true);
                        }
                    }
                }
                // Tally phase. Untimed: every 300 ms one hint turns into bonusByLevel[level], e.g.
                // level 0 with 3 hints adds 30. Timed after time-out: the score is set to
                // timedScores or fallbackScores. Timed in time: every 50 ms timeLeft drops by 5000
                // (level 2) or 10000 and score rises by 1, e.g. 60000 left at level 0 adds 6.
                if (Sudoku.moveTimer >= 5000) {
                    Sudoku.penaltyTick += delta;
                    if (!Sudoku.timedMode) {
                        if (Sudoku.hintsLeft > 0 && Sudoku.penaltyTick > 300) {
                            Sudoku.penaltyTick -= 300;
                            --Sudoku.hintsLeft;
                            Sudoku.score += Sudoku.bonusByLevel[Sudoku.board.level];
                            if (Sudoku.hintsLeft <= 0) {
                                Archive.clearKeys();
                                Archive.setKeyState(1, 0);
                            }
                        }
                    }
                    else if (Sudoku.timeUp) {
                        // Setting timeLeft to 0 after recording makes the < -1 test fail from then
                        // on, so stats are recorded once.
                        if (Sudoku.penaltyTick > 300 && Sudoku.timeLeft < -1) {
                            if (Sudoku.playTime <= 1800000) {
                                Sudoku.score = Sudoku.timedScores[difficulty];
                            }
                            else {
                                Sudoku.score = Sudoku.fallbackScores[difficulty];
                            }
                            if (Sudoku.timeLeft < -1) {
                                Sudoku.timeLeft = 0;
                                recordStats();
                                Archive.clearKeys();
                                Archive.setKeyState(1, 0);
                            }
                        }
                    }
                    else if (Sudoku.timeLeft > 0 && Sudoku.penaltyTick > 50) {
                        Sudoku.penaltyTick -= 50;
                        if (Sudoku.board.level == 2) {
                            Sudoku.timeLeft -= 5000;
                        }
                        else {
                            Sudoku.timeLeft -= 10000;
                        }
                        ++Sudoku.score;
                        // Clamping at 0 ends the drain; stats are recorded once and the continue
                        // key is enabled.
                        if (Sudoku.timeLeft <= 0) {
                            Sudoku.timeLeft = 0;
                            recordStats();
                            Archive.clearKeys();
                            Archive.setKeyState(1, 0);
                        }
                    }
                }
            }
            Sudoku.buttonSprites[0].advance(delta);
            Sudoku.buttonSprites[1].advance(delta);
        }
        return 0;
    }
    
    public static void render(final Graphics g) {
        // Picks one of three gradient backgrounds: the first before Grid.started with no expiry or
        // message, the second when the message has been shown, the third once started or after
        // time ran out.
        if (!Grid.started && !Sudoku.timeExpired && !Sudoku.messageShown) {
            Menu.fillGradient(g, 0, 0, Sudoku.screenWidth, Sudoku.screenHeight, 10871721, 209664, 3);
        }
        else if (!Grid.started && !Sudoku.timeExpired) {
            if (Sudoku.messageShown) {
                Menu.fillGradient(g, 0, 0, Sudoku.screenWidth, Sudoku.screenHeight, 16777215, 12301, 3);
            }
        }
        else {
            Menu.fillGradient(g, 0, 0, Sudoku.screenWidth, Sudoku.screenHeight, 16777215, 2885633, 3);
        }
        if (Sudoku.board != null) {
            Sudoku.board.draw2(g, !Sudoku.gameOver);
            boolean solved = Sudoku.board.isSolved();
            // In practice the banner waits until the board's unusedCount reaches 6.
            if (Sudoku.practiceMode && Sudoku.board.unusedCount < 6) {
                solved = false;
            }
            if (solved) {
                // The bar is the font height plus 6 px, centred vertically, with two insets of 2
                // px each; e.g. font height 12 gives an 18 px bar, a 14 px fill and a 10 px
                // gradient.
                int barHeight = Game.defaultSet.getHeight() + 6;
                g.setColor(5463089);
                g.fillRect(0, (Sudoku.screenHeight >> 1) - (barHeight >> 1), Sudoku.screenWidth, barHeight);
                g.setColor(15393103);
                g.fillRect(0, (Sudoku.screenHeight >> 1) - (barHeight >> 1) + 2, Sudoku.screenWidth, barHeight - 4);
                Menu.fillGradient(g, 0, (Sudoku.screenHeight >> 1) - (barHeight >> 1) + 4, Sudoku.screenWidth, barHeight - 8, 13421823, 10066431, 2);
                g.setColor(16777215);
                if (Sudoku.gameOver) {
                    if (Game.debugMode) {}
                    if (Sudoku.pendingExit) {
                        Sudoku.pendingExit = false;
                    }
                    Game.defaultSet.drawText(g, Sudoku.messageText, Sudoku.screenWidth >> 1, (Sudoku.screenHeight >> 1) - (Game.defaultSet.getHeight() >> 1) + 0, 17);
                }
                else {
                    // Marks the message as shown, which switches the background above on later
                    // frames; the title is drawn at the scrolling x from energy.
                    Sudoku.messageShown = true;
                    int energyValue = Sudoku.energy >> 8;
                    MathUtil.drawText(g, Sudoku.titleText, energyValue, (Sudoku.screenHeight >> 1) - (Menu.font.getHeight() >> 1) + 0, 1);
                }
            }
        }
        if (Sudoku.helpShown) {}
        drawPauseMenu(g);
        if (Sudoku.dialog != null && Sudoku.dialogDelay <= 0) {
            // The dialog frame fills the lower half, 20 px in from each side and ending 20 px
            // above the soft keys.
            Game.paintRoundedFrame(g, 20, Archive.getHeight() >> 1, Archive.getWidth() - 40, (Archive.getHeight() >> 1) - 20 - Sudoku.softKeyHeight, 0);
            try {
                Sudoku.dialog.paint(g, 20, Archive.getHeight() >> 1);
            }
            catch (Exception ex) {}
        }
        // The results page covers everything once the tally phase starts, except on game over or
        // when the score is 0.
        if (Sudoku.moveTimer >= 5000 && !Sudoku.gameOver && Sudoku.score > 0) {
            drawResults(g);
        }
        else if (Game.debugMode) {}
    }
    
    /**
     * Does nothing once the tally phase has started. setMenuOpen runs first and may change
     * Game.lastScreenId, so the checks below see the updated id. Losing focus on screen 29 cancels
     * a number selection and sets a 300 ms key cooldown.
     */
    public static void onFocusChange(final boolean gained) {
        if (Sudoku.moveTimer >= 5000) {
            return;
        }
        setMenuOpen(gained);
        try {
            if (!gained) {
                if (Game.lastScreenId == 29) {
                    Sudoku.numberSelected = false;
                    Sudoku.cooldown = 300;
                    updateSoftKeys();
                }
                else if (Game.lastScreenId == 0) {
                    Sudoku.menu.show();
                }
            }
            else if (Game.lastScreenId == 29) {
                Sudoku.dialog = null;
                Sudoku.pauseMenuOpen = false;
                hideGame();
            }
        }
        catch (Exception ex) {}
    }
    
    public static void suspendGame() {
        hideGame();
        Game.pendingReset = true;
    }
    
    /**
     * Applies the cooldown, then routes by priority: a ready dialog, the hint menu, a solved
     * board, soft-key events (type 3), game over, and finally board input. Any accepted key resets
     * inactivityTime, which lets earlyPlayTime count again.
     */
    public static void onKeyEvent(final int eventType, final int keyCode) {
        if (Sudoku.cooldown > 0) {
            return;
        }
        Sudoku.inactivityTime = 0;
        // The suspend key hides the game and flags update to report 1; the key is still routed
        // below.
        if (eventType == 3 && keyCode == 9) {
            suspendGame();
            Sudoku.waitingAck = true;
        }
        if (Sudoku.dialog != null && Sudoku.dialogDelay <= 0) {
            Sudoku.dialog.handleKey(keyCode, eventType);
        }
        else if (Sudoku.pauseMenuOpen) {
            Sudoku.keypad.handleKey(keyCode, eventType);
        }
        else if (Sudoku.board != null && Sudoku.board.isSolved()) {
            if (Sudoku.gameOver) {
                if (Game.debugMode) {}
            }
            else {
                Settings.logMessage(new StringBuffer().append("").append(keyCode).append(" ").append(eventType).toString());
                // The continue key is code 1 or the key mapped to 53 (the 5 digit in ASCII) once
                // the tally phase has started.
                if ((keyCode == 1 || Archive.mapKey(keyCode) == 53) && Sudoku.moveTimer >= 5000) {
                    // After a solve, the continue key works only once all hints (untimed) or the
                    // time left (timed) have been converted to score.
                    if (Sudoku.timedMode ? Sudoku.timeLeft > 0 : Sudoku.hintsLeft > 0) {
                        return;
                    }
                    setSavedGame(null);
                    Archive.clearKeys();
                    requestRestart();
                }
            }
        }
        else if (eventType == 3) {
            Sudoku.keyDigit = -1;
            // Code 27 opens the hint menu with its title showing the count, e.g. " (3)"; with no
            // hints left the menu's selection is moved first.
            if (keyCode == 27) {
                if (Sudoku.hintsLeft <= 0) {
                    Sudoku.keypad.moveTo(-1, 0);
                    Sudoku.keypad.moveTo(5, 1);
                }
                Sudoku.pauseMenuOpen = true;
                Sudoku.keypad.addTitle(new StringBuffer().append(Archive.getString(104)).append(" (").append(Sudoku.hintsLeft).append(")").toString(), null, 1);
                Sudoku.keypad.setPosition(Sudoku.screenWidth - 40, Sudoku.screenHeight - 40 - Sudoku.softKeyHeight);
                Sudoku.keypad.show();
            }
        }
        else if (Sudoku.gameOver) {
            if (Game.debugMode) {}
        }
        else {
            // selectKeyCode is 0, so a press records the digit from keyIndex, or -1 for a
            // non-digit key, before the mode handler runs.
            if (eventType == Sudoku.selectKeyCode) {
                Sudoku.keyDigit = Archive.keyIndex(keyCode);
                if (Sudoku.keyDigit == -1) {
                    Sudoku.keyDigit = -1;
                }
                // With autoCheck on, '#' (code 35) steps the board when no mismatch is found.
                if (Sudoku.autoCheck && keyCode == 35 && !Sudoku.board.findMismatch(true)) {
                    Sudoku.board.step(true, true);
                }
            }
            if (Sudoku.inputMode == 0) {
                handleKeyStd(eventType, keyCode);
            }
            else if (Sudoku.inputMode == 1) {
                handleKeyAlt(eventType, keyCode);
            }
        }
    }
    
    public static void forwardKeyToMenu(final int eventType, final int keyCode) {
        if (Sudoku.menu != null) {
            Sudoku.menu.handleKey(keyCode, eventType);
        }
    }
    
    /**
     * Type 2 events are dropped here, so they never reach the handlers by this path. Remaining
     * keys go to the main menu while inMenu is set, otherwise by screen id: 12 to the menu, 29 to
     * onKeyEvent.
     */
    public static void dispatchKey(int eventType, int keyCode) {
        if (eventType == 2) {
            return;
        }

        // the '*' key is handled like the menu soft key
        if (keyCode == 42) {
            System.out.println("handlingggggg here");
            keyCode = 27;
            eventType = 3;
        }

        final int mapped = Archive.mapKey(keyCode);
        final boolean flag1 = eventType == 0 && mapped == 53;
        boolean flag2 = false;
        boolean flag3 = false;
        if (eventType == 3) {
            final int type = Archive.getKeyType(keyCode);
            final boolean b = flag1 | type == 0;
            final boolean b2 = type == 2;
            flag3 = b;
            flag2 = b2;
        }
        if (Sudoku.inMenu) {
            Sudoku.mainMenu.handleKey(keyCode, eventType);
        }
        else if (Game.lastScreenId == 12) {
            forwardKeyToMenu(eventType, keyCode);
        }
        else if (Game.lastScreenId == 29) {
            onKeyEvent(eventType, keyCode);
        }
    }
    
    /**
     * Only type 1 events are handled: 1001 ends the game (and flags exit in practice) and drops
     * focus; 16 switches between the two input modes.
     */
    public static void handleEvent(final int[] eventData) {
        if (eventData[0] == 1) {
            if (eventData[1] == 1001) {
                Sudoku.gameOver = true;
                if (Sudoku.practiceMode) {
                    Sudoku.pendingExit = true;
                }
                onFocusChange(false);
                Archive.clearKeys();
            }
            else if (eventData[1] == 16) {
                if (Sudoku.inputMode == 1) {
                    Sudoku.inputMode = 0;
                }
                else {
                    Sudoku.inputMode = 1;
                }
            }
        }
    }
    
    /**
     * Adds one game, its playTime and its score to statistics[0..2] unless the board's unusedFlag
     * is set; a hardcore round with the flag set loses its hints instead. Demo mode is cleared and
     * game statics are reset in every case, even after a swallowed exception.
     */
    public static void recordStats() {
        try {
            if (!Sudoku.board.unusedFlag) {
                final int[] statistics = Sudoku.statistics;
                final int n = 0;
                ++statistics[n];
                final int[] statistics2 = Sudoku.statistics;
                final int n2 = 1;
                statistics2[n2] += playTime;
                final int[] statistics3 = Sudoku.statistics;
                final int n3 = 2;
                statistics3[n3] += score;
            }
            else if (Sudoku.hardcore) {
                hintsLeft = 0;
            }
        }
        catch (Exception ex) {}
        Game.demoMode = false;
        Game.resetStatics();
    }
    
    /**
     * Creates five level boards and a reward board, then a menu sized for six entries: three
     * difficulty rows labelled with points 50, 75 and 100, matching scoreByLevel[0..2], and one
     * option with id -3.
     */
    public static void buildMenu() {
        int row = 0;
        final int boardCount = 5;
        Sudoku.boards = new Grid[boardCount];
        for (int i = 0; i < boardCount; ++i) {
            Sudoku.boards[i] = new Grid(i);
        }
        Sudoku.rewardBoard = new Grid(true, 0);
        int optionCount = boardCount + 1;
        if (hasSavedGame()) {}
        byte rank = 0;
        (Sudoku.menu = new Menu()).init(0, optionCount, 0);
        Sudoku.menu.addTitle(Archive.getString(102), null, 1);
        if (!Sudoku.hardcore) {
            int bonus = 25;
        }
        Sudoku.menu.addRow(row++, Archive.getString(95), null, new String[] { new StringBuffer().append("50").append(Archive.getString(93)).toString() }, null, 0);
        Sudoku.menu.addRow(row++, Archive.getString(96), null, new String[] { new StringBuffer().append("75").append(Archive.getString(93)).toString() }, null, 1);
        Sudoku.menu.addRow(row++, Archive.getString(97), null, new String[] { new StringBuffer().append("100").append(Archive.getString(93)).toString() }, null, 2);
        Sudoku.menu.addOption(row++, 0, Archive.getString(99), null, -3);
        // Menu y = height - 10 - (height / 5 * 2 + 5) - softKeyHeight; e.g. 320 px with 20 px soft
        // keys gives 320 - 10 - 133 - 20 = 157.
        int previewY = Sudoku.screenHeight / 5 * 2 + 5;
        final int y = Sudoku.screenHeight - 10 - previewY - Sudoku.softKeyHeight;
        Sudoku.menu.moveTo(0, 0);
        Sudoku.menu.setPosition(Sudoku.screenWidth - 10, y);
        Sudoku.menu.show();
    }
    
    /**
     * Clears all soft keys, then rebuilds for exactly one state: a ready dialog, the tally phase
     * (state 1 only with no pending dialog), the hint menu, or normal play.
     */
    public static void updateSoftKeys() {
        short nRows = 0;
        Archive.clearKeys();
        if (Sudoku.dialog != null && Sudoku.dialogDelay <= 0) {
            Sudoku.dialog.show();
        }
        else if (Sudoku.moveTimer >= 5000) {
            if (Sudoku.dialogDelay <= 0) {
                Archive.setKeyState(1, nRows);
            }
        }
        else if (Sudoku.pauseMenuOpen) {
            Sudoku.keypad.show();
        }
        else {
            if (!Sudoku.gameOver && Sudoku.practiceMode && Sudoku.board.unusedCount < 5) {}
            // During play, key 9 is always offered; the hint key 27 is offered in untimed mode,
            // and in timed mode only while hints remain.
            if (!Sudoku.gameOver && Sudoku.dialogDelay <= 0 && (Sudoku.board == null || !Sudoku.board.isSolved())) {
                Archive.setKeyState(9, 3);
                if (!timedMode) {
                    Archive.setKeyState(27, 1);
                }
                else if (hintsLeft > 0) {
                    Archive.setKeyState(27, 1);
                }
            }
        }
    }
    
    public static void onStateChanged(final int code, final boolean flag) {
    }
    
    /**
     * Replaces any current dialog with a single-option one. title must be non-null, and an empty
     * title adds no header. The default selection depends on hintUsed, and allowRestart adds a
     * restart choice (id 13). With delay 0 the dialog is shown now; otherwise update counts
     * dialogDelay down before showing it.
     */
    public static void showDialog(final String text, final String title, final int delay, final boolean allowRestart) {
        (Sudoku.dialog = new Menu()).init(1, 1, 0);
        if (title.length() > 0) {
            Sudoku.dialog.addTitle(title, null, 1);
        }
        Sudoku.dialog.addOption(0, 1, text, null, 1);
        Sudoku.dialog.setPosition(Archive.getWidth() - 40, Archive.getHeight() - Sudoku.softKeyHeight);
        if (!Sudoku.hintUsed) {
            Sudoku.dialog.moveTo(1, 0);
        }
        else {
            Sudoku.dialog.moveTo(5, 1);
        }
        if (allowRestart) {
            Sudoku.dialog.moveTo(13, 1);
        }
        Sudoku.dialogDelay = delay;
        if (delay == 0) {
            Sudoku.dialog.show();
        }
    }
    
    /**
     * Selects frame tileId and moves the shared tile sprite to (x, y); before tilesImage is loaded
     * the call does nothing.
     */
    public static void drawTile2(final Graphics g, final int tileId, final int x, final int y) {
        try {
            if (Sudoku.tilesImage != null) {
                Sudoku.tilesImage.setFrame(tileId);
                Sudoku.tilesImage.setPosition(x, y);
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error in Sudoku::drawTile(): ").append(ex).toString());
        }
    }
    
    /**
     * Centres the background sprite horizontally and 4 px above the vertical centre, e.g. (120,
     * 156) on a 240 × 320 screen.
     */
    public static void drawBackground(final Graphics g, final int x, final int y) {
        try {
            if (Sudoku.backgroundSprite != null) {
                Sudoku.backgroundSprite.setPosition(Archive.getWidth() >> 1, (Archive.getHeight() >> 1) - 4);
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error in Sudoku::drawPuzzleBG(): ").append(ex).toString());
        }
    }
    
    /**
     * Only while the hint menu is open: dims the area above the soft keys and paints the menu at
     * (20, 20).
     */
    public static void drawPauseMenu(final Graphics g) {
        if (!Sudoku.pauseMenuOpen) {
            return;
        }
        g.setColor(10066224);
        Menu.fillGradient(g, 0, 0, Sudoku.screenWidth, Sudoku.screenHeight - Sudoku.softKeyHeight, 16777215, 188640, 4);
        Sudoku.keypad.paint(g, 20, 20);
    }
    
    public static void drawLogo() {
        if (Game.textFont != null) {
            // Anchor 20 is MIDP TOP | LEFT, so the image's top-left corner sits at the origin.
            Archive.getCanvas().drawImage(Game.textFont, 0, 0, 0, 20);
        }
    }
    
    /**
     * Draws a header at y 2, then three centred lines (time, hints, score) starting two font
     * heights above the middle and spaced font height + 5, e.g. font 12 on a 320 px screen gives y
     * 136, 153 and 170. Anchor 17 is TOP | HCENTER.
     */
    public static void drawResults(final Graphics g) {
        try {
            Menu.fillGradient(g, 0, 0, Sudoku.screenWidth, Sudoku.screenHeight, 12837620, 89490, 1);
            drawLogo();
            int left = 0;
            int lineGap = 0;
            int y = 20 + toolbar.getHeight() + 5;
            Menu.font.drawText(g, Archive.getString(82), Sudoku.screenWidth >> 1, 2, 17);
            y = (Sudoku.screenHeight >> 1) - (Menu.font.getHeight() + lineGap) * 2;
            Menu.font.drawText(g, new StringBuffer().append(Sudoku.timeLabel).append(" ").append(formatTime(playTime)).toString(), Sudoku.screenWidth >> 1, y, 17);
            y += Menu.font.getHeight() + 5 + lineGap;
            Menu.font.drawText(g, Archive.formatText(new StringBuffer().append(Archive.getString(68)).append(" ").append(hintsLeft).toString(), new String[] { "" }), Sudoku.screenWidth >> 1, y, 17);
            y += Menu.font.getHeight() + 5 + lineGap;
            Menu.font.drawText(g, new StringBuffer().append(Sudoku.scoreLabel).append(" ").append(score).toString(), Sudoku.screenWidth >> 1, y, 17);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Standard input. A press of 2, 8, 4 or 6 (mapped codes 50, 56, 52, 54) queues a direction
     * unless a number is selected. Releasing 5 on a non-fixed cell selects number entry. The next
     * digit then starts a hold: a release before 750 ms toggles that note, and a longer hold sets
     * the value through update.
     */
    public static void handleKeyStd(final int eventType, final int key) {
        int index = Archive.mapKey(key);
        final int id = Archive.keyIndex(key);
        if (eventType == 0) {
            if (!Sudoku.numberSelected && id != -1) {
                if (index == 52) {
                    Sudoku.pendingDigitA = 3;
                }
                if (index == 54) {
                    Sudoku.pendingDigitA = 4;
                }
                if (index == 50) {
                    Sudoku.pendingDigitA = 1;
                }
                if (index == 56) {
                    Sudoku.pendingDigitA = 2;
                }
            }
            if (Sudoku.holdTimer == 0 && Sudoku.numberSelected && id != -1) {
                Sudoku.holdTimer = 1;
            }
        }
        else if (eventType == 1 && Sudoku.keyDigit != -1) {
            if (Sudoku.numberSelected) {
                Sudoku.board.toggleNote(Sudoku.keyDigit);
                Sudoku.numberSelected = false;
            }
            else if (index == 53 && Sudoku.holdTimer == 0 && Sudoku.board.fixed[Grid.cursorX][Grid.cursorY] <= 0) {
                Sudoku.numberSelected = true;
            }
            Sudoku.holdTimer = 0;
        }
        else if (eventType == 2 && !Sudoku.numberSelected) {
            if (index == 52) {
                Sudoku.pendingDigitA = 3;
            }
            if (index == 54) {
                Sudoku.pendingDigitA = 4;
            }
            if (index == 50) {
                Sudoku.pendingDigitA = 1;
            }
            if (index == 56) {
                Sudoku.pendingDigitA = 2;
            }
        }
    }
    
    /**
     * Alternate input: every press starts the hold timer, and a digit released before 750 ms
     * toggles a note while a longer hold lets update set the value. A release of a non-digit key,
     * or of a key with no recorded digit, queues a cursor direction.
     */
    public static void handleKeyAlt(final int eventType, final int key) {
        if (eventType == 0) {
            if (Sudoku.holdTimer == 0) {
                Sudoku.holdTimer = 1;
            }
        }
        else if (eventType == 1) {
            if (Sudoku.keyDigit != -1 && Archive.keyIndex(key) != -1) {
                if (Sudoku.holdTimer < 750) {
                    Sudoku.board.toggleNote(Sudoku.keyDigit);
                }
            }
            else {
                final int index = Archive.mapKey(key);
                if (index == 52) {
                    Sudoku.pendingDigitA = 3;
                }
                if (index == 54) {
                    Sudoku.pendingDigitA = 4;
                }
                if (index == 50) {
                    Sudoku.pendingDigitA = 1;
                }
                if (index == 56) {
                    Sudoku.pendingDigitA = 2;
                }
            }
            Sudoku.holdTimer = 0;
        }
        else if (eventType == 2 && Sudoku.keyDigit == -1) {
            final int index = Archive.mapKey(key);
            if (index == 52) {
                Sudoku.pendingDigitA = 3;
            }
            if (index == 54) {
                Sudoku.pendingDigitA = 4;
            }
            if (index == 50) {
                Sudoku.pendingDigitA = 1;
            }
            if (index == 56) {
                Sudoku.pendingDigitA = 2;
            }
        }
    }
    
    /**
     * Practice leaves everything alone; a finished game discards its save, which also wipes the
     * board; otherwise demo mode is set and game statics are reset.
     */
    public static void hideGame() {
        if (Sudoku.practiceMode) {
            return;
        }
        if (Sudoku.gameOver) {
            setSavedGame(null);
            return;
        }
        Game.demoMode = true;
        Game.resetStatics();
    }
    
    /**
     * Returns 5 when a restart was requested, otherwise 0.
     */
    public static int tick(final int dt) {
        Sudoku.totalTime += dt;
        if (Sudoku.justPressed) {
            Sudoku.justPressed = false;
        }
        Sudoku.frameTime += dt;
        // Frames shorter than 16 ms are merged; a long stall counts as at most 333 ms, e.g. a 1000
        // ms gap advances timers by 333.
        if (Sudoku.frameTime < 16) {
            return 0;
        }
        int delta = Sudoku.frameTime;
        if (delta > 333) {
            delta = 333;
        }
        Sudoku.frameTime = 0;
        if (Sudoku.scrollSpeed == 0) {
            if ((Sudoku.keyMask & 0x1) != 0x0) {
                --Sudoku.cursorCol;
                // Moving left past column 0 pages back to column 3 of the previous block and
                // scrolls at 256000 units per second, i.e. 1000 px/s.
                if (Sudoku.blockIndex > 0 && Sudoku.cursorCol < 0) {
                    --Sudoku.blockIndex;
                    Sudoku.cursorCol = 3;
                    Sudoku.scrollSpeed = 256000;
                }
                else if (Sudoku.cursorCol == -1) {
                    Sudoku.cursorCol = 0;
                }
            }
            else if ((Sudoku.keyMask & 0x2) != 0x0) {
                ++Sudoku.cursorCol;
                // Moving right past column 3 pages forward; from block 0 with a level index set it
                // pages at once.
                if ((Sudoku.blockIndex < Sudoku.blockCount - 1 && Sudoku.cursorCol == 4) || (Sudoku.blockIndex == 0 && SolitaireScreen.levelIndex > -1)) {
                    ++Sudoku.blockIndex;
                    Sudoku.cursorCol = 0;
                    Sudoku.scrollSpeed = -256000;
                }
                else if (Sudoku.cursorCol == 4) {
                    Sudoku.cursorCol = 3;
                }
            }
            if ((Sudoku.keyMask & 0x4) != 0x0) {
                if (Sudoku.cursorRow > 0) {
                    --Sudoku.cursorRow;
                }
            }
            else if ((Sudoku.keyMask & 0x8) != 0x0) {
                if (Sudoku.cursorRow < 1) {
                    ++Sudoku.cursorRow;
                }
            }
            else if ((Sudoku.keyMask & 0x10) == 0x0 && Sudoku.lastKey != 0 && Sudoku.lastKey == 5) {}
            if (Sudoku.keyMask > 0) {
                if (SolitaireScreen.levelIndex > -1 && Game.levelLoaded) {
                    if (Sudoku.blockIndex == 0) {
                        Sudoku.cursorIndex = 32;
                    }
                    else {
                        // With a level loaded, block 0 maps to extra key 32 and later blocks shift
                        // down by one, e.g. row 1, col 2, block 3 gives 4 + 2 + 16 = 22. Without
                        // one it gives 4 + 2 + 24 = 30.
                        Sudoku.cursorIndex = Sudoku.cursorRow * 4 + Sudoku.cursorCol + (Sudoku.blockIndex - 1) * 8;
                    }
                }
                else {
                    Sudoku.cursorIndex = Sudoku.cursorRow * 4 + Sudoku.cursorCol + Sudoku.blockIndex * 8;
                }
                Sudoku.cellValue = Sudoku.keyTable.lookup(Sudoku.cellKeys[Sudoku.cursorIndex]);
                Sudoku.fadeLevel = 768;
                Sudoku.idleTime = 0;
            }
        }
        if (Sudoku.idleTime < 2000) {
            Sudoku.idleTime += delta;
        }
        if (Sudoku.idleTime >= 2000) {
            // After 2000 ms without a cursor move the marker slides left and wraps to the right
            // edge.
            Sudoku.fadeLevel -= MathUtil.scaleValue(50, delta);
            if ((Sudoku.fadeLevel >> 8) + Sudoku.cellValue < 0) {
                Sudoku.fadeLevel = MathUtil.screenWidth << 8;
            }
        }
        if (Sudoku.scrollSpeed != 0) {
            // E.g. speed 256000 and delta 20 adds 5120, which is 20 px. The offset snaps to the
            // block's position once it passes it, so it never overshoots.
            Sudoku.scrollOffset += Sudoku.scrollSpeed * delta / 1000;
            final int lockPos = Sudoku.blockIndex * MathUtil.screenWidth << 8;
            if (Sudoku.scrollSpeed < 0 && -lockPos >= Sudoku.scrollOffset) {
                Sudoku.scrollOffset = -lockPos;
                Sudoku.scrollSpeed = 0;
            }
            else if (Sudoku.scrollSpeed > 0 && -lockPos <= Sudoku.scrollOffset) {
                Sudoku.scrollOffset = -lockPos;
                Sudoku.scrollSpeed = 0;
            }
        }
        if (inMenu) {
            GameMidlet.requestRestart();
            final int[] event = Sudoku.mainMenu.update(delta);
            // A main-menu event with id 8 closes the menu through onFocusChange(false).
            if (event != null && event[1] == 8) {
                onFocusChange(false);
            }
        }
        else if (Game.lastScreenId == 29) {
            if (Sudoku.pendingAction == 1) {
                Sudoku.pendingAction = 0;
                Game.lastScreenId = 0;
            }
            else if (Sudoku.pendingAction == 2) {
                Sudoku.pendingAction = 0;
                Game.lastScreenId = 29;
                return 5;
            }
            update(delta);
        }
        return 0;
    }
    
    public static int randomInt(final int limit) {
        // Returns 0..limit-1, since the remainder's magnitude is below limit; a limit of 0 throws
        // ArithmeticException.
        return Math.abs(Sudoku.random.nextInt() % limit);
    }
    
    /**
     * Minutes and seconds are always two digits, and hours appear unpadded only when non-zero,
     * e.g. 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    public static String formatTime(final int timeMs) {
        final int seconds = timeMs / 1000;
        final int hours = seconds / 3600;
        final int totalSeconds = seconds - hours * 3600;
        final int minutes = totalSeconds / 60;
        final int remainingSeconds = totalSeconds - minutes * 60;
        String timeStr = "";
        if (hours > 0) {
            timeStr = new StringBuffer().append(timeStr).append("").append(hours).append(":").toString();
        }
        if (minutes < 10) {
            timeStr = new StringBuffer().append(timeStr).append("0").toString();
        }
        timeStr = new StringBuffer().append(timeStr).append("").append(minutes).append(":").toString();
        if (remainingSeconds < 10) {
            timeStr = new StringBuffer().append(timeStr).append("0").toString();
        }
        return new StringBuffer().append(timeStr).append("").append(remainingSeconds).toString();
    }
    
    public static final void setSavedGame(final byte[] data) {
        // A null save also wipes the board, so board must exist at that point.
        if (data == null) {
            resetBoard();
        }
        savedGame = data;
    }
    
    public static final void requestRestart() {
        // Deferred: tick acts on it on a later frame while the screen id is 29.
        pendingAction = 2;
    }
    
    /**
     * Zeroes hints, times and all 81 cells of values, fixed and answer, then resets game statics.
     */
    public static void resetBoard() {
        Game.demoMode = false;
        hintsLeft = 0;
        playTime = 0;
        earlyPlayTime = 0;
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                board.values[j][i] = 0;
                board.fixed[j][i] = 0;
                board.answer[j][i] = 0;
            }
        }
        boardReset = false;
        dirty = false;
        Sudoku.board.pendingCheck = false;
        Game.resetStatics();
    }
    
    public static final boolean hasSavedGame() {
        return savedGame != null;
    }
    
    /**
     * Only acts on screen 29. Opening switches the screen id to 9 and shows the main menu; closing
     * restores soft key 9.
     */
    public static void setMenuOpen(final boolean state) {
        if (Game.lastScreenId == 29) {
            Sudoku.inMenu = state;
            if (Sudoku.inMenu) {
                Game.lastScreenId = 9;
                Sudoku.mainMenu.show();
            }
            else {
                Archive.clearKeys();
                Archive.setKeyState(9, 0);
            }
        }
    }
    
    static {
        Sudoku.random = new Random();
        Sudoku.timeExpired = false;
        Sudoku.tileSize = 0;
        Sudoku.halfTile = 0;
        Sudoku.tmpPair = new int[2];
        Sudoku.needsInit = true;
        Sudoku.autoCheck = false;
        Sudoku.dirty = false;
        Sudoku.suspended = false;
        Sudoku.restartPending = false;
        Sudoku.hardcore = false;
        Sudoku.boardReset = false;
        Sudoku.soundOn = false;
        Sudoku.paused = false;
        Sudoku.hintUsed = false;
        Sudoku.pendingExit = false;
        Sudoku.started = false;
        Sudoku.canvasWidth = 0;
        Sudoku.canvasHeight = 0;
        Sudoku.statistics = new int[3];
        // Score, hint and bonus tables indexed by level 0..3 and by difficulty 0..5; see their
        // field declarations.
        scoreByLevel = new int[] { 50, 75, 100, 125 };
        hintsByLevel = new int[] { 8, 5, 3, 1 };
        bonusByLevel = new int[] { 10, 15, 25, 50 };
        difficultyRank = new int[] { 0, 1, 2, 2 };
        bonusScores = new int[] { 150, 200, 250, 350, 400, 450 };
        timedScores = new int[] { 75, 100, 125, 175, 200, 250 };
        fallbackScores = new int[] { 35, 50, 60, 85, 100, 125 };
        Sudoku.selectKeyCode = 0;
        Sudoku.frameCounter = 0;
        Sudoku.unusedFlag = false;
        Sudoku.waitingAck = false;
        Sudoku.skipNextTick = false;
    }
}
