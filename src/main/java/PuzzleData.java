/*
 * Keeps the whole state of one 9x9 number-puzzle session in static fields and runs it through
 * three entry points: handleKey takes input, update advances time, and render draws a frame.
 * Before play, enterState, loadScreen and loadResources are called with step numbers. These steps
 * reset counters, load sprites and build dialogs. update returns small codes that tell the host
 * which screen to switch to. A game is untimed, timed, or a tutorial when inLevel is set, and it
 * ends with a countdown that turns leftover hints or time into points before recordStats saves
 * totals and per-difficulty statistics. While open, the pause screen, a delayed message box or the
 * hint dialog takes keys and ticks ahead of the board.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleData
{
    /**
     * Shown by setPaused when pausing from game state 50. While paused is set, handleKey and
     * update pass their events to it instead of the board.
     */
    private static Menu pauseScreen;
    private static boolean paused = false;
    /**
     * A screen change requested by key or dialog handling and consumed by the next update at state
     * 50. A value of 1 switches to state 0 and returns 27. A value of 2 keeps state 50 and returns
     * 5.
     */
    private static int pendingAction = 0;
    private static int scrollOffset = 0;
    /**
     * Sums every elapsed value passed to update, including the short ones that do not yet trigger
     * a logic step.
     */
    private static int totalTicks = 0;
    /**
     * update returns 34 when this is 0 and 27 when it is 5, before any game logic runs. Nothing in
     * this class assigns it after its initial -1.
     */
    private static int mode = -1;
    /**
     * Collects elapsed milliseconds until at least 16 are available, so game logic runs in steps
     * of 16 to 333 ms.
     */
    private static int tickAccumulator = 0;
    /**
     * Counts up to 2000 ms; after that, introTimer starts scrolling.
     */
    private static int scrollLimit = 0;
    private static int introTimer = 0;
    /**
     * Starting bonusScore for an untimed game, indexed by board.difficulty, so difficulty must be
     * 0 to 3. For example, difficulty 2 starts at 100.
     */
    private static final int[] timeLimits = { 50, 75, 100, 125 };
    /**
     * Hints granted for an untimed game, by board.difficulty. The easiest level gets eight and
     * level 3 gets one.
     */
    private static final int[] hintCosts = { 8, 5, 3, 1 };
    /**
     * Points added for each unused hint in the untimed end countdown, by board.difficulty. For
     * example, difficulty 1 with five hints left adds 5 × 15 = 75.
     */
    private static final int[] bonusPoints = { 10, 15, 25, 50 };
    /**
     * Text ids for the title of the time-up message, looked up by difficultyLevel 0 to 5.
     */
    private static int[] levelTitleIds = { 131170, 131171, 131172, 131173, 131174, 131175 };
    /**
     * Milliseconds left in a timed game. update recomputes it each tick as 901000 minus solveTime,
     * and the end countdown then spends it in steps.
     */
    private static int timeRemaining;
    public static final int[] levelTier = { 0, 1, 2, 2, 3, 3 };
    /**
     * Starting bonusScore for a timed game by difficultyLevel; for example, level 4 starts at 400.
     */
    private static int[] scoreTargetsA = { 150, 200, 250, 350, 400, 450 };
    /**
     * After the time limit is hit, the timed countdown sets bonusScore from this row when
     * solveTime is at most 1800000 ms, and from the next row otherwise.
     */
    private static int[] scoreTargetsB = { 75, 100, 125, 175, 200, 250 };
    private static int[] scoreTargetsC = { 35, 50, 60, 85, 100, 125 };
    public static PuzzleGrid board;
    public static PuzzleGrid backupBoard;
    public static PuzzleGrid hintBoard;
    private static Menu levelMenu;
    public static boolean inSubMenu;
    public static boolean finished;
    public static boolean saveRequested;
    public static boolean inLevel;
    /**
     * Set when the solved banner is first painted, so later frames use the alternate background
     * colour.
     */
    private static boolean darkBackground;
    /**
     * Milliseconds since the board was found solved. Crossing 5000 shows the results panel,
     * changes softkeys and starts the bonus countdown.
     */
    private static int gameTimer;
    /**
     * Grows while finished is set, so one more cell is revealed every 75 ms.
     */
    private static int blinkTimer;
    /**
     * Milliseconds during which handleKey drops keys. It is set to 300 whenever a dialog closes or
     * play resumes.
     */
    private static int inputDelay;
    /**
     * Play time in milliseconds, counted only while no message box or hint dialog is open. It
     * drives the timed limit and the recorded time.
     */
    public static int solveTime;
    public static int bonusTotal;
    public static int extraLives;
    public static int levelTime;
    public static int gameModeFlag;
    public static int stepCount;
    /**
     * Milliseconds since the last key that handleKey accepted. handleKey resets it, and levelTime
     * stops growing once it reaches 600000.
     */
    private static int solveElapsed;
    /**
     * Paces the bonus countdown. enterState starts it at -1000, so the first step comes 1300 ms
     * after the results panel rather than 300.
     */
    private static int actionTimer;
    /**
     * The score shown on the results panel and recorded by recordStats.
     */
    private static int bonusScore;
    /**
     * Hints still available. The hint dialog spends them, and the untimed countdown converts them
     * into points.
     */
    public static int hintsLeft;
    public static int maxHints;
    public static int lastLevel;
    public static Menu messageBox;
    /**
     * Delay in milliseconds before messageBox appears. While it is positive, the box neither
     * paints nor takes keys.
     */
    private static int dialogTimer;
    private static Menu helpMenu;
    public static int screenWidth;
    public static int screenHeight;
    private static int softkeyHeight;
    public static Random random;
    public static boolean timedMode;
    private static boolean hintShownA;
    private static boolean hintShownB;
    private static boolean hintShownC;
    private static boolean hintShownD;
    public static int difficultyLevel;
    /**
     * Set with timeUp when the timed limit runs out. It hides the timer text, selects the
     * alternate score rows in the countdown, and makes recordStats record a zero score and no best
     * time.
     */
    private static boolean levelComplete;
    /**
     * Set when the timed limit runs out. It paints the error background, and the message box's
     * first softkey then clears the board.
     */
    private static boolean timeUp;
    public static boolean numberEntryMode;
    /**
     * Cursor move code 1 to 4 taken from a key. The next update applies it once through
     * board.moveCursor, then clears it.
     */
    private static int pendingDigit;
    /**
     * Digit of the last type 0 key event, or -1 for a non-digit key. The following type 1 event
     * and the long-hold mark toggle read it.
     */
    private static int pendingKey;
    /**
     * 0 when idle. A type 0 key event sets it to 1 and update then adds elapsed time, so crossing
     * 750 ms counts as a long hold that toggles a mark instead of entering a digit.
     */
    private static int keyHoldTimer;
    public static int inputMode;
    public static int tileHeight;
    public static boolean needsInit;
    private static Menu confirmDialog;
    public static boolean boardDirty;
    public static boolean showHints;
    public static boolean showTimer;
    public static boolean showScore;
    public static boolean showMenu;
    private static boolean awaitingConfirm;
    /**
     * In a tutorial, makes update drop any pending message box. render clears it once the finished
     * banner is drawn.
     */
    public static boolean skipRequested;
    private static String titleText;
    private static String scoreLabel;
    private static String winText;
    private static String timeLabel;
    private static String hintLabelA;
    private static String hintLabelB;
    private static String hintLabelC;
    private static String hintLabelD;
    /**
     * Games counted, total solve time and total score, in that order, added to by recordStats.
     */
    public static int[] totals;
    private static AnimatedSprite smallTiles;
    private static AnimatedSprite background;
    public static AnimatedSprite[] menuSprites;
    public static AnimatedSprite[] buttonSprites;
    public static AnimatedSprite[] digitSprites;
    public static AnimatedSprite[] cursorSprites;
    /**
     * Set when the pause command is handled, so the next update at state 50 skips all game logic
     * once.
     */
    private static boolean justResumed;
    
    static {
        PuzzleData.timeUp = false;
        PuzzleData.screenWidth = DataStore.getWidth();
        PuzzleData.screenHeight = DataStore.getHeight();
        PuzzleData.random = new Random();
        PuzzleData.inputMode = 0;
        PuzzleData.tileHeight = 0;
        // Makes the first logic step at state 50 build the softkeys through updateMenuState.
        PuzzleData.needsInit = true;
        PuzzleData.boardDirty = false;
        PuzzleData.showHints = false;
        PuzzleData.showTimer = false;
        PuzzleData.showScore = false;
        PuzzleData.showMenu = false;
        PuzzleData.awaitingConfirm = false;
        PuzzleData.skipRequested = false;
        PuzzleData.totals = new int[3];
    }
    
    /**
     * Builds the pause and difficulty menus, which handleKey, update and setPaused use without
     * null checks. It also caches the softkey height used to size dialogs.
     */
    public PuzzleData() {
        PuzzleData.pauseScreen = new Menu();
        PuzzleData.levelMenu = new Menu();
        new GameState();
        DataStore.getWidth();
        DataStore.getHeight();
        PuzzleData.softkeyHeight = DataStore.getSoftkeyHeight();
        String[] max = { DataStore.getText(98), DataStore.getText(99), DataStore.getText(100), DataStore.getText(101) };
    }
    
    /**
     * Drops the tile and background sprites, releases each loaded menu, button and digit sprite,
     * and nulls the arrays so the load steps rebuild them. If menuSprites or buttonSprites is
     * already null, the loop throws, the exception is swallowed, and the arrays after it stay
     * loaded. cursorSprites and helpMenu are not touched.
     */
    public static void releaseSprites() {
        try {
            PuzzleData.smallTiles = null;
            PuzzleData.background = null;
            for (int i = 0; i < PuzzleData.menuSprites.length; ++i) {
                if (PuzzleData.menuSprites[i] != null) {
                    PuzzleData.menuSprites[i].release();
                }
            }
            PuzzleData.menuSprites = null;
            for (int i = 0; i < PuzzleData.buttonSprites.length; ++i) {
                if (PuzzleData.buttonSprites[i] != null) {
                    PuzzleData.buttonSprites[i].release();
                }
            }
            PuzzleData.buttonSprites = null;
            for (int i = 0; i < PuzzleData.digitSprites.length; ++i) {
                if (PuzzleData.digitSprites[i] != null) {
                    PuzzleData.digitSprites[i].release();
                }
            }
            PuzzleData.digitSprites = null;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Performs one numbered setup step. Most sprite and menu steps build their object only while
     * the field is null, so repeating them costs little. Steps 8 and 9 build a new hint dialog or
     * digit array on every call. An exception inside the switch is swallowed and the rest of that
     * case is skipped.
     */
    public static void enterState(final int n) {
        try {
            switch (n) {
                // Resets every per-game counter and flag. A saved game is restored only after the
                // reset, so its values are not overwritten by these defaults.
                case 0: {
                    PuzzleData.hintShownA = false;
                    PuzzleData.hintShownB = false;
                    PuzzleData.hintShownC = false;
                    PuzzleData.hintShownD = false;
                    PuzzleData.darkBackground = false;
                    PuzzleData.boardDirty = false;
                    PuzzleData.needsInit = true;
                    PuzzleData.finished = false;
                    PuzzleData.inSubMenu = false;
                    PuzzleData.gameTimer = 0;
                    PuzzleData.paused = false;
                    PuzzleData.blinkTimer = 0;
                    PuzzleData.solveTime = 0;
                    PuzzleData.levelTime = 0;
                    PuzzleData.solveElapsed = 0;
                    PuzzleData.bonusScore = 0;
                    PuzzleData.numberEntryMode = false;
                    PuzzleData.actionTimer = -1000;
                    PuzzleData.levelMenu.setSelection(0);
                    PuzzleData.levelMenu.update(1);
                    PuzzleData.levelComplete = false;
                    if (PuzzleData.saveRequested) {
                        GameScreen.restoreSavedGame();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (PuzzleData.menuSprites == null) {
                        PuzzleData.menuSprites = new AnimatedSprite[2];
                        PuzzleData.menuSprites[0] = new AnimatedSprite(ImageCache.openSprite(262310, true));
                        PuzzleData.menuSprites[1] = new AnimatedSprite(ImageCache.openSprite(262315, true));
                        break;
                    }
                    break;
                }
                // tileHeight comes from the small tile sprite, so it stays 0 until this step or
                // loadScreen step 1 has run.
                case 2: {
                    if (PuzzleData.smallTiles == null) {
                        PuzzleData.smallTiles = new AnimatedSprite(ImageCache.openSprite(262326, true));
                        System.out.println("smTiles.getHeight() ::: " + PuzzleData.smallTiles.getHeight());
                        PuzzleData.tileHeight = PuzzleData.smallTiles.getHeight();
                        break;
                    }
                    break;
                }
                case 3: {
                    if (PuzzleData.buttonSprites == null) {
                        PuzzleData.buttonSprites = new AnimatedSprite[3];
                        PuzzleData.buttonSprites[0] = new AnimatedSprite(ImageCache.openSprite(262325, true));
                        PuzzleData.buttonSprites[1] = new AnimatedSprite(ImageCache.openSprite(262324, true));
                        PuzzleData.buttonSprites[2] = new AnimatedSprite(ImageCache.openSprite(262312, true));
                        break;
                    }
                    break;
                }
                case 5: {
                    if (PuzzleData.background == null) {
                        PuzzleData.background = new AnimatedSprite(262328);
                        break;
                    }
                    break;
                }
                case 7: {
                    break;
                }
                // Hint dialog with items 1, 2 and 3. update maps them to revealCell, revealNext
                // and checkBoard, and each use costs one hint.
                case 8: {
                    PuzzleData.confirmDialog = new Menu();
                    PuzzleData.confirmDialog.init(0, 4, 1);
                    PuzzleData.confirmDialog.setTitle(DataStore.getText(107), null, 1);
                    PuzzleData.confirmDialog.addItem(0, 0, DataStore.getText(62), (Image[])null, 1);
                    PuzzleData.confirmDialog.addItem(1, 0, DataStore.getText(63), (Image[])null, 2);
                    PuzzleData.confirmDialog.addItem(2, 0, DataStore.getText(64), (Image[])null, 3);
                    PuzzleData.confirmDialog.setSoftkeys(0, 0);
                    PuzzleData.confirmDialog.setSoftkeys(5, 1);
                    PuzzleData.confirmDialog.setSize(DataStore.getWidth() - 40, DataStore.getHeight() - 40 - PuzzleData.softkeyHeight);
                    break;
                }
                case 9: {
                    PuzzleData.digitSprites = new AnimatedSprite[10];
                    PuzzleData.digitSprites[0] = new AnimatedSprite(ImageCache.openSprite(262319, true));
                    PuzzleData.digitSprites[1] = new AnimatedSprite(ImageCache.openSprite(262318, true));
                    PuzzleData.digitSprites[2] = new AnimatedSprite(ImageCache.openSprite(262317, true));
                    PuzzleData.digitSprites[3] = new AnimatedSprite(ImageCache.openSprite(262314, true));
                    PuzzleData.digitSprites[4] = new AnimatedSprite(ImageCache.openSprite(262313, true));
                    PuzzleData.digitSprites[5] = new AnimatedSprite(ImageCache.openSprite(262320, true));
                    PuzzleData.digitSprites[6] = new AnimatedSprite(ImageCache.openSprite(262321, true));
                    PuzzleData.digitSprites[7] = new AnimatedSprite(ImageCache.openSprite(262322, true));
                    PuzzleData.digitSprites[8] = new AnimatedSprite(ImageCache.openSprite(262323, true));
                    PuzzleData.digitSprites[9] = new AnimatedSprite(ImageCache.openSprite(262316, true));
                    break;
                }
                case 10: {
                    if (PuzzleData.helpMenu == null) {
                        PuzzleData.helpMenu = new Menu();
                        PuzzleData.helpMenu.init(0, 1, 0);
                        PuzzleData.helpMenu.setSize(DataStore.getWidth() - 40, DataStore.getHeight() - 40);
                        break;
                    }
                    break;
                }
                // Sets the hint allowance unless a saved game supplied it. An untimed game reads
                // board.difficulty here, so board must exist first; otherwise the exception skips
                // the text loading below.
                case 11: {
                    if (!PuzzleData.saveRequested) {
                        // Timed games at difficultyLevel 3 or 5 start with no hints. Other timed
                        // levels start with three.
                        if (PuzzleData.timedMode) {
                            if (PuzzleData.difficultyLevel == 3 || PuzzleData.difficultyLevel == 5) {
                                PuzzleData.hintsLeft = 0;
                            }
                            else {
                                PuzzleData.hintsLeft = 3;
                            }
                        }
                        else {
                            // For example, an untimed difficulty 2 game gets hintCosts[2] = 3
                            // hints.
                            PuzzleData.hintsLeft = PuzzleData.hintCosts[PuzzleData.board.difficulty];
                        }
                    }
                    // Texts used by render. titleText is the solved banner before finishing and
                    // winText the banner once finished. scoreLabel prefixes the time and timeLabel
                    // prefixes bonusScore on the results panel, and the four hint labels go with
                    // the one-time tips.
                    PuzzleData.titleText = DataStore.getText(86);
                    DataStore.format(DataStore.getText(65), new String[] { "" + PuzzleData.hintsLeft });
                    PuzzleData.scoreLabel = DataStore.getText(82);
                    PuzzleData.winText = DataStore.getText(87);
                    PuzzleData.timeLabel = DataStore.getText(83);
                    PuzzleData.hintLabelA = DataStore.getText(131202);
                    PuzzleData.hintLabelC = DataStore.getText(131204);
                    PuzzleData.hintLabelB = DataStore.getText(131203);
                    PuzzleData.hintLabelD = DataStore.getText(131205);
                    final String[] max_2 = { DataStore.getText(98), DataStore.getText(99), DataStore.getText(100), DataStore.getText(101) };
                    break;
                }
                // Generates a new board unless this is a tutorial or a restored save. It then sets
                // the starting bonusScore: 25 in a tutorial, scoreTargetsA by difficultyLevel when
                // timed, and timeLimits by board.difficulty otherwise.
                case 12: {
                    if (!PuzzleData.inLevel && !PuzzleData.saveRequested) {
                        PuzzleData.board.generate();
                    }
                    PuzzleData.bonusScore = 0;
                    if (PuzzleData.inLevel) {
                        PuzzleData.bonusScore = 25;
                        break;
                    }
                    if (!PuzzleData.inLevel) {
                        if (PuzzleData.timedMode) {
                            PuzzleData.bonusScore = PuzzleData.scoreTargetsA[PuzzleData.difficultyLevel];
                            break;
                        }
                        PuzzleData.bonusScore = PuzzleData.timeLimits[PuzzleData.board.difficulty];
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Performs the same loads as enterState under other step numbers: 0 menu sprites, 1 small
     * tiles, 2 buttons, 3 background, 5 hint dialog, 6 digits, 7 help menu. The hint dialog here
     * passes 0 instead of 1 as its last init argument.
     */
    public static void loadScreen(final int n) {
        try {
            switch (n) {
                case 0: {
                    if (PuzzleData.menuSprites == null) {
                        PuzzleData.menuSprites = new AnimatedSprite[2];
                        PuzzleData.menuSprites[0] = new AnimatedSprite(ImageCache.openSprite(262310, true));
                        PuzzleData.menuSprites[1] = new AnimatedSprite(ImageCache.openSprite(262315, true));
                        break;
                    }
                    break;
                }
                case 1: {
                    if (PuzzleData.smallTiles == null) {
                        PuzzleData.smallTiles = new AnimatedSprite(ImageCache.openSprite(262326, true));
                        System.out.println("smTiles.getHeight() ::: " + PuzzleData.smallTiles.getHeight());
                        PuzzleData.tileHeight = PuzzleData.smallTiles.getHeight();
                        break;
                    }
                    break;
                }
                case 2: {
                    if (PuzzleData.buttonSprites == null) {
                        PuzzleData.buttonSprites = new AnimatedSprite[3];
                        PuzzleData.buttonSprites[0] = new AnimatedSprite(ImageCache.openSprite(262325, true));
                        PuzzleData.buttonSprites[1] = new AnimatedSprite(ImageCache.openSprite(262324, true));
                        PuzzleData.buttonSprites[2] = new AnimatedSprite(ImageCache.openSprite(262312, true));
                        break;
                    }
                    break;
                }
                case 3: {
                    if (PuzzleData.background == null) {
                        PuzzleData.background = new AnimatedSprite(262328);
                        break;
                    }
                    break;
                }
                case 4: {
                    break;
                }
                case 5: {
                    PuzzleData.confirmDialog = new Menu();
                    PuzzleData.confirmDialog.init(0, 4, 0);
                    PuzzleData.confirmDialog.setTitle(DataStore.getText(107), null, 1);
                    PuzzleData.confirmDialog.addItem(0, 0, DataStore.getText(62), (Image[])null, 1);
                    PuzzleData.confirmDialog.addItem(1, 0, DataStore.getText(63), (Image[])null, 2);
                    PuzzleData.confirmDialog.addItem(2, 0, DataStore.getText(64), (Image[])null, 3);
                    PuzzleData.confirmDialog.setSoftkeys(0, 0);
                    PuzzleData.confirmDialog.setSoftkeys(5, 1);
                    PuzzleData.confirmDialog.setSize(DataStore.getWidth() - 40, DataStore.getHeight() - 40 - PuzzleData.softkeyHeight);
                    break;
                }
                case 6: {
                    PuzzleData.digitSprites = new AnimatedSprite[10];
                    PuzzleData.digitSprites[0] = new AnimatedSprite(ImageCache.openSprite(262319, true));
                    PuzzleData.digitSprites[1] = new AnimatedSprite(ImageCache.openSprite(262318, true));
                    PuzzleData.digitSprites[2] = new AnimatedSprite(ImageCache.openSprite(262317, true));
                    PuzzleData.digitSprites[3] = new AnimatedSprite(ImageCache.openSprite(262314, true));
                    PuzzleData.digitSprites[4] = new AnimatedSprite(ImageCache.openSprite(262313, true));
                    PuzzleData.digitSprites[5] = new AnimatedSprite(ImageCache.openSprite(262320, true));
                    PuzzleData.digitSprites[6] = new AnimatedSprite(ImageCache.openSprite(262321, true));
                    PuzzleData.digitSprites[7] = new AnimatedSprite(ImageCache.openSprite(262322, true));
                    PuzzleData.digitSprites[8] = new AnimatedSprite(ImageCache.openSprite(262323, true));
                    PuzzleData.digitSprites[9] = new AnimatedSprite(ImageCache.openSprite(262316, true));
                    break;
                }
                case 7: {
                    if (PuzzleData.helpMenu == null) {
                        PuzzleData.helpMenu = new Menu();
                        PuzzleData.helpMenu.init(0, 1, 0);
                        PuzzleData.helpMenu.setSize(DataStore.getWidth() - 40, DataStore.getHeight() - 40);
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Step 0 registers commands 27 and 14. handleKey treats 27 as opening the hint dialog and 14
     * as the next tutorial step. Step 2 loads the cursor sprite once.
     */
    public static void loadResources(final int n) {
        try {
            switch (n) {
                case 0: {
                    DataStore.registerCommand(27, 7, ImageCache.getImage(262158), 0);
                    DataStore.registerCommand(14, 16, null, 0);
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    if (PuzzleData.cursorSprites == null) {
                        PuzzleData.cursorSprites = new AnimatedSprite[1];
                        PuzzleData.cursorSprites[0] = new AnimatedSprite(ImageCache.openSprite(262311, true));
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Paints one frame in layers, in this order: background fill, board, timed-mode timer and
     * ticker, solved banner, hint dialog, message box, then the full-screen results panel, which
     * covers everything before it. Beyond drawing, it writes only darkBackground, skipRequested
     * and the one-time hint flags.
     */
    public static void render(final Graphics graphics) {
        // Uses the error colour while an error or time-up is showing and the game is not finished.
        // It uses the alternate colour once darkBackground or finished is set, and the default
        // colour otherwise.
        if (PuzzleGrid.errorShown || PuzzleData.timeUp) {
            if (!PuzzleData.finished) {
                graphics.setColor(48, 12, 0);
                graphics.fillRect(0, 0, DataStore.getWidth(), DataStore.getHeight());
            }
            else if (PuzzleData.darkBackground || PuzzleData.finished) {
                graphics.setColor(1, 44, 9);
                graphics.fillRect(0, 0, DataStore.getWidth(), DataStore.getHeight());
            }
        }
        else if (PuzzleData.darkBackground || PuzzleData.finished) {
            graphics.setColor(1, 44, 9);
            graphics.fillRect(0, 0, DataStore.getWidth(), DataStore.getHeight());
        }
        else {
            graphics.setColor(0, 12, 48);
            graphics.fillRect(0, 0, DataStore.getWidth(), DataStore.getHeight());
        }
        if (PuzzleData.board != null) {
            PuzzleData.board.paint(graphics, !PuzzleData.finished);
            // The timer and scrolling limit text appear only in a running timed game with no
            // message box, hint dialog or result showing.
            if (PuzzleData.timedMode && !PuzzleData.levelComplete && PuzzleData.messageBox == null && !PuzzleData.inSubMenu && !PuzzleData.finished) {
                // the ticker position is kept in 8.8 fixed point
                final int n = GameState.tickerX >> 8;
                // formatTime(900000) gives "15:00".
                Gfx.drawText(graphics, DataStore.format(DataStore.getText(131112), new String[] { "" + formatTime(900000) }), n, 5);
                Menu.font.drawString(graphics, formatTime(PuzzleData.timeRemaining), PuzzleData.screenWidth >> 1, PuzzleData.screenHeight - PuzzleData.softkeyHeight, 17);
            }
            // A tutorial board counts as solved for the banner only from step 6 on. Earlier steps
            // that solve their board move straight to the next step in update.
            boolean b = PuzzleData.board.isSolved();
            if (PuzzleData.inLevel && PuzzleData.board.tutorialStep < 6) {
                b = false;
            }
            if (b) {
                // The banner strip is one font height plus 6 px tall and centred vertically. Text
                // wider than the screen scrolls with the ticker; narrower text is centred.
                final int n2 = GameScreen.font.getHeight() + 6;
                GameScreen.drawPanel(graphics, 0, (PuzzleData.screenHeight >> 1) - (n2 >> 1), DataStore.getWidth(), n2);
                if (!PuzzleData.finished) {
                    // Setting this here switches later frames to the alternate background even
                    // before finished is set.
                    PuzzleData.darkBackground = true;
                    final int n3 = GameState.tickerX >> 8;
                    if (GameScreen.font.stringWidth(PuzzleData.titleText) > PuzzleData.screenWidth) {
                        Gfx.drawText(graphics, PuzzleData.titleText, n3, (PuzzleData.screenHeight >> 1) - (Menu.font.getHeight() >> 1) + 3);
                    }
                    else {
                        Gfx.drawText(graphics, PuzzleData.titleText, Gfx.centerX(PuzzleData.titleText), (PuzzleData.screenHeight >> 1) - (Menu.font.getHeight() >> 1) + 3);
                    }
                }
                else {
                    if (PuzzleData.skipRequested) {
                        PuzzleData.skipRequested = false;
                    }
                    final int n4 = GameState.tickerX >> 8;
                    if (GameScreen.font.stringWidth(PuzzleData.winText) > PuzzleData.screenWidth) {
                        Gfx.drawText(graphics, PuzzleData.winText, n4, (PuzzleData.screenHeight >> 1) - (Menu.font.getHeight() >> 1) + 3);
                    }
                    else {
                        Gfx.drawText(graphics, PuzzleData.winText, Gfx.centerX(PuzzleData.winText), (PuzzleData.screenHeight >> 1) - (Menu.font.getHeight() >> 1) + 3);
                    }
                }
            }
        }
        final Graphics graphics2 = graphics;
        // The hint dialog is drawn over a panel covering the lower half of the screen above the
        // softkeys.
        if (PuzzleData.inSubMenu) {
            graphics2.setColor(10066224);
            GameScreen.drawPanel(graphics2, 0, DataStore.getHeight() >> 1, DataStore.getWidth(), (DataStore.getHeight() >> 1) - PuzzleData.softkeyHeight);
            PuzzleData.confirmDialog.paint(graphics2, 20, (PuzzleData.screenHeight >> 1) - 20 - 8 - 7);
        }
        // A message box is painted only after its delay has run out.
        if (PuzzleData.messageBox != null && PuzzleData.dialogTimer <= 0) {
            GameScreen.drawPanel(graphics, 0, DataStore.getHeight() >> 1, DataStore.getWidth(), (DataStore.getHeight() >> 1) - PuzzleData.softkeyHeight);
            try {
                PuzzleData.messageBox.paint(graphics, 20, (PuzzleData.screenHeight >> 1) - 20 - 8 - 7);
            }
            catch (Exception ex) {
                new AnimatedSprite(ImageCache.openSprite(-1, false), true);
            }
        }
        // Results panel: appears 5 s after solving, unless the game is finished or bonusScore is
        // 0. Three rows, each one font height plus 5 px, hold the time, hints left and score.
        if (PuzzleData.gameTimer >= 5000 && !PuzzleData.finished && PuzzleData.bonusScore > 0) {
            final Graphics graphics3 = graphics;
            try {
                graphics3.setColor(12301);
                graphics3.fillRect(0, 0, PuzzleData.screenWidth, PuzzleData.screenHeight);
                final int n5 = (DataStore.getWidth() >> 1) - (Menu.font.getHeight() + 5 >> 1);
                Menu.font.getHeight();
                Gfx.drawTitleBar(graphics3, n5);
                Menu.font.drawString(graphics3, DataStore.getText(188), PuzzleData.screenWidth >> 1, n5, 17);
                final int n6 = n5 + (Menu.font.getHeight() + 5);
                GameScreen.drawPanel(graphics3, 0, n6, DataStore.getWidth(), (Menu.font.getHeight() + 5) * 3);
                // In a running timed game, the time row shows timeRemaining. A tip for
                // difficultyLevel 0, 1, 4 or 5 is drawn the first time that level's GameState flag
                // is 0. The local flag keeps the same tip on later frames after the GameState flag
                // is set to 1.
                if (PuzzleData.timedMode && !PuzzleData.levelComplete) {
                    final int n7 = n6 + ((Menu.font.getHeight() + 5) * 3 >> 1);
                    final int n8 = n6 + (Menu.font.getHeight() + 5) * 3;
                    Menu.font.drawString(graphics3, PuzzleData.scoreLabel + " " + formatTime(PuzzleData.timeRemaining), PuzzleData.screenWidth >> 1, n6, 17);
                    final int n9 = GameState.tickerX >> 8;
                    if ((PuzzleData.difficultyLevel == 0 && GameState.easyHintSeen == 0) || PuzzleData.hintShownA) {
                        PuzzleData.hintShownA = true;
                        Gfx.drawText(graphics3, PuzzleData.hintLabelA, n9, n8);
                        Gfx.drawEasyHint(graphics3, Gfx.hintAnim.getWidth() + 20 >> 1, n7);
                        GameState.easyHintSeen = 1;
                    }
                    else if ((PuzzleData.difficultyLevel == 1 && GameState.mediumHintSeen == 0) || PuzzleData.hintShownB) {
                        PuzzleData.hintShownB = true;
                        Gfx.drawText(graphics3, PuzzleData.hintLabelB, n9, n8);
                        Gfx.drawMediumHint(graphics3, Gfx.hintAnim.getWidth() + 20 >> 1, n7);
                        GameState.mediumHintSeen = 1;
                    }
                    else if ((PuzzleData.difficultyLevel == 4 && GameState.hardHintSeen == 0) || PuzzleData.hintShownC) {
                        PuzzleData.hintShownC = true;
                        Gfx.drawText(graphics3, PuzzleData.hintLabelC, n9, n8);
                        Gfx.drawHardHint(graphics3, Gfx.hintAnim.getWidth() + 20 >> 1, n7);
                        GameState.hardHintSeen = 1;
                    }
                    else if ((PuzzleData.difficultyLevel == 5 && GameState.expertHintSeen == 0) || PuzzleData.hintShownD) {
                        PuzzleData.hintShownD = true;
                        Gfx.drawText(graphics3, PuzzleData.hintLabelD, n9, n8);
                        Gfx.drawExpertHint(graphics3, Gfx.hintAnim.getWidth() + 20 >> 1, n7);
                        GameState.expertHintSeen = 1;
                    }
                }
                else {
                    Menu.font.drawString(graphics3, PuzzleData.scoreLabel + " " + formatTime(PuzzleData.solveTime), PuzzleData.screenWidth >> 1, n6, 17);
                }
                final int n10 = n6 + (Menu.font.getHeight() + 5);
                Menu.font.drawString(graphics3, DataStore.format(DataStore.getText(65) + " " + PuzzleData.hintsLeft, new String[] { "" }), PuzzleData.screenWidth >> 1, n10, 17);
                final int n11 = n10 + (Menu.font.getHeight() + 5);
                Menu.font.drawString(graphics3, PuzzleData.timeLabel + " " + PuzzleData.bonusScore, PuzzleData.screenWidth >> 1, n11, 17);
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Adds the finished game to totals and to the per-difficulty Statistics arrays, skipping
     * tutorial boards. It then clears this mode's save flag and saves progress. The save runs even
     * if the statistics block threw, because it sits outside the try.
     */
    public static void recordStats() {
        try {
            if (!PuzzleData.board.tutorial) {
                // A timed-out or finished game is recorded with a score of 0.
                if (PuzzleData.levelComplete || PuzzleData.finished) {
                    PuzzleData.bonusScore = 0;
                }
                ++PuzzleData.totals[0];
                PuzzleData.totals[1] += PuzzleData.solveTime;
                PuzzleData.totals[2] += PuzzleData.bonusScore;
                ++Statistics.gamesPlayed[PuzzleData.board.difficulty];
                Statistics.scoreSum[PuzzleData.board.difficulty] += PuzzleData.bonusScore;
                Statistics.timeSum[PuzzleData.board.difficulty] += PuzzleData.solveTime;
                // A bestTime of 0 means no record yet. Only games that were neither timed out nor
                // finished can set one.
                if ((Statistics.bestTime[PuzzleData.board.difficulty] == 0 || PuzzleData.solveTime < Statistics.bestTime[PuzzleData.board.difficulty]) && !PuzzleData.levelComplete && !PuzzleData.finished) {
                    Statistics.bestTime[PuzzleData.board.difficulty] = PuzzleData.solveTime;
                }
                if (Statistics.bestScore[PuzzleData.board.difficulty] == 0 || PuzzleData.bonusScore > Statistics.bestScore[PuzzleData.board.difficulty]) {
                    Statistics.bestScore[PuzzleData.board.difficulty] = PuzzleData.bonusScore;
                }
            }
        }
        catch (Exception ex) {}
        if (PuzzleData.timedMode) {
            GameScreen.hasTimedSave = false;
        }
        else {
            GameScreen.hasSave = false;
        }
        GameScreen.saveProgress();
    }
    
    /**
     * Rebuilds levelMenu with a title and five options. The numbers shown, 25 then 50 to 125,
     * equal the starting bonusScore that enterState case 12 sets for a tutorial and for untimed
     * difficulties 0 to 3.
     */
    public static void showDifficultyMenu() {
        (PuzzleData.levelMenu = new Menu()).init(0, 6, 0);
        PuzzleData.levelMenu.setTitle(DataStore.getText(105), null, 1);
        PuzzleData.levelMenu.addOption(0, DataStore.getText(96), (Image[])null, new String[] { "" + 25 + DataStore.getText(95) }, (Image[])null, -2);
        PuzzleData.levelMenu.addOption(1, DataStore.getText(98), (Image[])null, new String[] { "50" + DataStore.getText(95) }, (Image[])null, 0);
        PuzzleData.levelMenu.addOption(2, DataStore.getText(99), (Image[])null, new String[] { "75" + DataStore.getText(95) }, (Image[])null, 1);
        PuzzleData.levelMenu.addOption(3, DataStore.getText(100), (Image[])null, new String[] { "100" + DataStore.getText(95) }, (Image[])null, 2);
        PuzzleData.levelMenu.addOption(4, DataStore.getText(101), (Image[])null, new String[] { "125" + DataStore.getText(95) }, (Image[])null, 3);
        int i = 0;
        final int n = PuzzleData.screenHeight - 10 - PuzzleData.softkeyHeight;
        PuzzleData.levelMenu.setSoftkeys(0, 0);
        PuzzleData.levelMenu.setSize(PuzzleData.screenWidth - 10, n);
        PuzzleData.levelMenu.show();
    }
    
    /**
     * Clears every softkey command and rebuilds them for the current situation. It shows a ready
     * message box, or command 1 once the countdown has nothing left, or opens the hint dialog, or
     * shows 14 and 5 during early tutorial steps, or shows 9 plus 27 during normal play. Dialog
     * handlers call it after closing.
     */
    private static void updateMenuState() {
        DataStore.clearCommands();
        // A message box still waiting out its delay is treated here as if no box were open.
        if (PuzzleData.messageBox == null || PuzzleData.dialogTimer > 0) {
            if (PuzzleData.gameTimer >= 5000) {
                if (PuzzleData.dialogTimer <= 0) {
                    // Command 1 appears only when the countdown has nothing left: no hints in an
                    // untimed game, or no time in a timed one.
                    if (PuzzleData.hintsLeft <= 0 && !PuzzleData.timedMode) {
                        DataStore.showCommand(1, 0);
                    }
                    else if (PuzzleData.timedMode && (PuzzleData.timeRemaining <= 0)) {
                        DataStore.showCommand(1, 0);
                    }
                }
            }
            else if (PuzzleData.inSubMenu) {
                PuzzleData.confirmDialog.show();
            }
            else if (!PuzzleData.finished && PuzzleData.inLevel && PuzzleData.board.tutorialStep < 5) {
                if (PuzzleData.dialogTimer <= 0) {
                    DataStore.showCommand(14, 0);
                    DataStore.showCommand(5, 0);
                }
            }
            else if (!PuzzleData.finished && PuzzleData.dialogTimer <= 0 && (PuzzleData.board == null || !PuzzleData.board.isSolved())) {
                // Command 9 is the pause command handled in handleKey. Command 27 opens the hint
                // dialog, and in timed mode it is offered only while hints remain.
                DataStore.showCommand(9, 3);
                if (!PuzzleData.timedMode) {
                    DataStore.showCommand(27, 1);
                }
                else if (PuzzleData.timedMode && PuzzleData.hintsLeft > 0) {
                    DataStore.showCommand(27, 1);
                }
            }
        }
        else {
            PuzzleData.messageBox.show();
        }
    }
    
    /**
     * Does nothing during a tutorial. A finished game is cleared through resetBoard; any other
     * game sets the save flag for its mode and saves progress.
     */
    public static void pauseGame() {
        if (PuzzleData.inLevel) {
            return;
        }
        if (PuzzleData.finished) {
            resetBoard();
        } 
        else {
            if (PuzzleData.timedMode) {
            	GameScreen.hasTimedSave = true;
            } else {
            	GameScreen.hasSave = true;
            }
        	GameScreen.saveProgress();
        }
        
    }
    
    /**
     * Moves the tutorial to step n. Steps 0 to 5 queue text 66+n to appear after 500 ms and build
     * a tutorial PuzzleGrid for that step; for example, step 2 shows text 68. Any n of 6 or more
     * just clears inLevel and leaves board as it is.
     */
    public static void startLevel(final int n) {
        if (n == 0) {
            showMessage(DataStore.getText(66), DataStore.getText(96), 500);
        }
        if (n == 1) {
            showMessage(DataStore.getText(67), DataStore.getText(96), 500);
        }
        if (n == 2) {
            showMessage(DataStore.getText(68), DataStore.getText(96), 500);
        }
        if (n == 3) {
            showMessage(DataStore.getText(69), DataStore.getText(96), 500);
        }
        if (n == 4) {
            showMessage(DataStore.getText(70), DataStore.getText(96), 500);
        }
        if (n == 5) {
            showMessage(DataStore.getText(71), DataStore.getText(96), 500);
        }
        if (n >= 6) {
            PuzzleData.inLevel = false;
        }
        else {
            PuzzleData.board = new PuzzleGrid(true, n);
            PuzzleData.inLevel = true;
            updateMenuState();
        }
    }
    
    /**
     * Replaces any current messageBox with a one-item box, with no title when s is empty, sized to
     * half the screen height plus 16 px.
     */
    public static void showMessage(final String lbl, final String s, final int delay) {
        (PuzzleData.messageBox = new Menu()).init(1, 1, 1);
        if (s.length() > 0) {
            PuzzleData.messageBox.setTitle(s, null, 1);
        }
        PuzzleData.messageBox.addItem(0, 1, lbl, (Image[])null, 1);
        PuzzleData.messageBox.setSize(DataStore.getWidth() - 40, (DataStore.getHeight() >> 1) + 16);
        // After a help item is picked, awaitingConfirm gives the box softkey 5 in slot 1, which
        // update handles by clearing the flag. Otherwise softkey 1 in slot 0 closes it.
        if (!PuzzleData.awaitingConfirm) {
            PuzzleData.messageBox.setSoftkeys(1, 0);
        }
        else {
            PuzzleData.messageBox.setSoftkeys(5, 1);
        }
        // A delay of 0 shows the box at once. Otherwise update counts dialogTimer down and shows
        // the box when it reaches zero.
        if ((PuzzleData.dialogTimer = delay) == 0) {
            PuzzleData.messageBox.show();
        }
    }
    
    /**
     * Draws frame n of the small tile sprite at (n2, n3). It does nothing until the tiles are
     * loaded, and it logs draw errors instead of throwing them.
     */
    public static void drawTile2(final int n, final int n2, final int n3) {
        try {
            if (PuzzleData.smallTiles != null) {
                PuzzleData.smallTiles.setFrame(n);
                PuzzleData.smallTiles.draw(n2, n3);
            }
        }
        catch (Exception ex) {
            System.out.println("Error in Sudoku::drawTile(): " + ex);
        }
    }
    
    /**
     * Draws the background sprite centred horizontally and 4 px above the vertical centre, once it
     * is loaded.
     */
    public static void drawBackground() {
        try {
            if (PuzzleData.background != null) {
                PuzzleData.background.draw(DataStore.getWidth() >> 1, (DataStore.getHeight() >> 1) - 4);
            }
        }
        catch (Exception ex) {
            System.out.println("Error in Sudoku::drawPuzzleBG(): " + ex);
        }
    }
    
    /**
     * Switches pause on or off. The on-screen effect applies only during play (state 50), except
     * that resuming at state 0 reshows the difficulty menu.
     */
    public static void setPaused(final boolean pause) {
    	// Pausing and resuming are ignored once the results panel has appeared.
    	if (PuzzleData.gameTimer >= 5000) return;
    	final boolean paused = pause;
    	final int prevState = GameScreen.state;
        // State 50 is active play. Pausing moves to state 9 and shows pauseScreen; resuming leaves
        // command 9 as the only softkey until updateMenuState runs below.
        if (GameScreen.state == 50) {
            PuzzleData.paused = paused;
            if (paused) {
                GameScreen.state = 9;
                PuzzleData.pauseScreen.show();
            }
            else {
                DataStore.clearCommands();
                DataStore.showCommand(9, 0);
            }
        }
        try {
            // On resume during play, this leaves number entry, blocks keys for 300 ms and rebuilds
            // softkeys. Pausing from play closes the open dialogs and saves through pauseGame.
            if (!pause) {
                if (GameScreen.state == 50) {
                    PuzzleData.numberEntryMode = false;
                    PuzzleData.inputDelay = 300;
                    updateMenuState();
                }
                else if (GameScreen.state == 0) {
                    PuzzleData.levelMenu.show();
                }
            }
            else if (prevState == 50) {
                PuzzleData.messageBox = null;
                PuzzleData.inSubMenu = false;
                pauseGame();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Handles a key event, where n is the event type and n2 the key or command code. Type 2 is
     * ignored at once and type 3 carries a command; in play, types 0 and 1 start and end a key
     * hold. The open pause screen, an input delay, an open message box, the hint dialog and a
     * solved board each take the key and return before later handling.
     */
    public static void handleKey(final int n, final int n2) {
        if (n == 2) {
            return;
        }
        DataStore.getKeyChar(n2);
        if (n == 3) {
            DataStore.handleCommand(n2);
        }
        if (PuzzleData.paused) {
        	PuzzleData.pauseScreen.handleKey(n2, n);
            return;
        }
        final int n3 = n;
        if (PuzzleData.inputDelay > 0) {
            return;
        }
        // Any key that gets this far restarts the idle counter, so levelTime grows again.
        PuzzleData.solveElapsed = 0;
        // Command 9 saves through pauseGame and asks GameScreen to pause. justResumed makes the
        // next update skip its game logic.
        if (n3 == 3 && n2 == 9) {
        	System.out.println("pauseGame 4444444444444  pauseGame");
            pauseGame();
            GameScreen.pauseRequested = true;
            justResumed = true;
        }
        if (PuzzleData.messageBox != null && PuzzleData.dialogTimer <= 0) {
            PuzzleData.messageBox.handleKey(n2, n3);
            return;
        }
        if (PuzzleData.inSubMenu) {
        	confirmDialog.handleKey(n2, n3);
            return;
        }
        // On a solved board, only the finishing key is accepted: code 1 or key char 53. It works
        // only once the countdown has used up all hints (untimed) or all time (timed). It clears
        // the board, and the next update returns 5.
        if (PuzzleData.board != null && PuzzleData.board.isSolved()) {
            new StringBuffer().append("").append(n2).append(" ").append(n3).toString();
            if ((n2 == 1 || DataStore.getKeyChar(n2) == 53) && (PuzzleData.gameTimer >= 5000 && PuzzleData.hintsLeft <= 0 && !PuzzleData.timedMode || PuzzleData.timedMode && PuzzleData.timeRemaining <= 0)) {
                Object result = null;
                resetBoard();
                DataStore.clearCommands();
                PuzzleData.pendingAction = 2;
            }
            return;
        }
        else if (n3 == 3) {
            PuzzleData.pendingKey = -1;
            // Command 27 opens the hint dialog, titled with the number of hints left.
            if (n3 == 3 && n2 == 27) {
                PuzzleData.inSubMenu = true;
                PuzzleData.confirmDialog.setTitle(DataStore.getText(107) + " (" + PuzzleData.hintsLeft + ")", (Image)null, 1);
                PuzzleData.confirmDialog.setSize(PuzzleData.screenWidth - 40, PuzzleData.screenHeight - 40 - PuzzleData.softkeyHeight);
                PuzzleData.confirmDialog.show();
            }
            // In a tutorial, command 14 or 999 moves to the next step and clears the error flag.
            // Command 5 or 998 repeats the current step. Both drop the current message first.
            if (PuzzleData.inLevel) {
                if (n2 == 14 || n2 == 999) {
                    PuzzleGrid.errorShown = false;
                    PuzzleData.messageBox = null;
                    PuzzleData.dialogTimer = 500;
                    startLevel(PuzzleData.board.tutorialStep + 1);
                    return;
                }
                if (n2 == 5 || n2 == 998) {
                    PuzzleData.messageBox = null;
                    PuzzleData.dialogTimer = 500;
                    startLevel(PuzzleData.board.tutorialStep);
                    return;
                }
            }
        }
        else if (!PuzzleData.finished) {
            // A type 0 event stores its digit, or -1 for a non-digit key. A type 1 event keeps the
            // value from the type 0 event before it.
            if (n3 == 0 && (PuzzleData.pendingKey = DataStore.getDigit(n2)) == -1) {
                PuzzleData.pendingKey = -1;
            }
            // Input mode 0. Outside number entry, key chars 50, 56, 52 and 54 ('2', '8', '4', '6')
            // set cursor move codes 1, 2, 3 and 4; for example, '4' gives 3. Key '5' on an
            // editable cell opens number entry, and the next digit is entered on release or marked
            // if held for 750 ms.
            if (PuzzleData.inputMode == 0) {
                final int n5 = n3;
                final int keyChar = DataStore.getKeyChar(n2);
                final int digit = DataStore.getDigit(n2);
                if (n5 == 0) {
                    if (!PuzzleData.numberEntryMode && digit != -1) {
                        if (keyChar == 52) {
                            PuzzleData.pendingDigit = 3;
                        }
                        if (keyChar == 54) {
                            PuzzleData.pendingDigit = 4;
                        }
                        if (keyChar == 50) {
                            PuzzleData.pendingDigit = 1;
                        }
                        if (keyChar == 56) {
                            PuzzleData.pendingDigit = 2;
                        }
                    }
                    // In number entry, a digit press only starts the hold timer. The digit is
                    // entered on release, or update toggles its mark once the hold reaches 750 ms.
                    if (PuzzleData.keyHoldTimer == 0 && PuzzleData.numberEntryMode && digit != -1) {
                        PuzzleData.keyHoldTimer = 1;
                        return;
                    }
                }
                else if (n5 == 1 && PuzzleData.pendingKey != -1) {
                    if (PuzzleData.numberEntryMode) {
                        PuzzleData.board.enterDigit(PuzzleData.pendingKey);
                        PuzzleData.numberEntryMode = false;
                    }
                    else if (keyChar == 53 && PuzzleData.keyHoldTimer == 0 && PuzzleData.board.givens[PuzzleGrid.cursorColumn][PuzzleGrid.cursorRow] <= 0) {
                        PuzzleData.numberEntryMode = true;
                    }
                    // Each type 1 event ends the hold, so the next press starts timing from zero.
                    PuzzleData.keyHoldTimer = 0;
                    return;
                }
                if (n5 == 2 && !PuzzleData.numberEntryMode) {
                    if (keyChar == 52) {
                        PuzzleData.pendingDigit = 3;
                    }
                    if (keyChar == 54) {
                        PuzzleData.pendingDigit = 4;
                    }
                    if (keyChar == 50) {
                        PuzzleData.pendingDigit = 1;
                    }
                    if (keyChar == 56) {
                        PuzzleData.pendingDigit = 2;
                    }
                }
                return;
            }
            // Input mode 1. A digit key is entered on release when held under 750 ms; a longer
            // hold has already toggled its mark in update. For example, a 400 ms hold enters the
            // digit and an 800 ms hold only marks it. A key without a digit moves the cursor on
            // release.
            if (PuzzleData.inputMode == 1) {
                final int n7 = n3;
                if (n3 == 0) {
                    if (PuzzleData.keyHoldTimer == 0) {
                        PuzzleData.keyHoldTimer = 1;
                        return;
                    }
                }
                else if (n7 == 1) {
                    if (PuzzleData.pendingKey != -1 && DataStore.getDigit(n2) != -1) {
                        if (PuzzleData.keyHoldTimer < 750) {
                            PuzzleData.board.enterDigit(PuzzleData.pendingKey);
                        }
                    }
                    else {
                        final int keyChar = DataStore.getKeyChar(n2);
                        if (keyChar == 52) {
                            PuzzleData.pendingDigit = 3;
                        }
                        if (keyChar == 54) {
                            PuzzleData.pendingDigit = 4;
                        }
                        if (keyChar == 50) {
                            PuzzleData.pendingDigit = 1;
                        }
                        if (keyChar == 56) {
                            PuzzleData.pendingDigit = 2;
                        }
                    }
                    PuzzleData.keyHoldTimer = 0;
                    return;
                }
                else if (n7 == 2 && PuzzleData.pendingKey == -1) {
                    final int keyChar = DataStore.getKeyChar(n2);
                    if (keyChar == 52) {
                        PuzzleData.pendingDigit = 3;
                    }
                    if (keyChar == 54) {
                        PuzzleData.pendingDigit = 4;
                    }
                    if (keyChar == 50) {
                        PuzzleData.pendingDigit = 1;
                    }
                    if (keyChar == 56) {
                        PuzzleData.pendingDigit = 2;
                    }
                }
            }
        }
    }
    
    /**
     * Advances the session by the elapsed milliseconds and returns 0 to stay on this screen, or a
     * screen code. It returns 34 or 27 for mode 0 or 5, 27 when leaving through pause or
     * pendingAction 1, and 5 for pendingAction 2. The shared animations advance on every call;
     * game logic runs only at state 50 while not paused.
     */
    public static int update(int min) {
        Gfx.hintAnim.update(min);
        Gfx.cursorAnim.update(min);
        Gfx.arrowAnim.update(min);
        Gfx.blinkAnim.update(min);
        PuzzleData.totalTicks += min;
        PuzzleData.tickAccumulator += min;
        // Calls under 16 ms only accumulate. For example, three 6 ms calls run the logic once, on
        // the third, with min = 18.
        if (PuzzleData.tickAccumulator < 16) {
            return 0;
        }
        min = PuzzleData.tickAccumulator;
        // Large gaps are capped, so a 1000 ms stall advances play by only 333 ms and the rest is
        // dropped.
        if (min > 333) {
            min = 333;
        }
        PuzzleData.tickAccumulator = 0;
        if (PuzzleData.mode == 0) {
            OptionMenu.clearKeys();
            if (GameScreen.tickerEnabled && GameState.tickerIndex <= -1) {
                GameState.tickerIndex = -1;
                PuzzleData.scrollOffset = -(-1 * Gfx.screenWidth) << 8;
            }
            return 34;
        }
        if (PuzzleData.mode == 5) {
            OptionMenu.clearKeys();
            return 27;
        }
        if (PuzzleData.scrollLimit < 2000) {
            PuzzleData.scrollLimit += min;
        }
        // The intro scroll position is 8.8 fixed point and moves by scaleStep(50, min) per tick.
        // It restarts from the right edge once it goes below zero.
        if (PuzzleData.scrollLimit >= 2000 && ((PuzzleData.introTimer -= Gfx.scaleStep(50, min)) >> 8 < 0)) {
            PuzzleData.introTimer = Gfx.screenWidth << 8;
        }
        System.gc();
        if (PuzzleData.paused) {
            InputGate.tickSkipped = true;
            final int[] choice = PuzzleData.pauseScreen.update(min);
            // Pause menu result: id 13 returns to play, and id 27 leaves to state 15 with return
            // code 27.
            if (choice != null) {
            	if (choice[1] == 13) {
					GameScreen.state = 50;
					setPaused(false);
				} else if (choice[1] == 27 || choice[0] == 0 && choice[1] == 13) {
					PuzzleData.paused = false;
					GameScreen.state = 15;
					return 27;
				}
            }
        }
        else {
            if (GameScreen.state != 50) {
                return 0;
            }
            // Pending actions are handled before any ticking, so a finish or quit requested by a
            // key takes effect on the next logic step.
            if (PuzzleData.pendingAction == 1) {
                PuzzleData.pendingAction = 0;
                GameScreen.state = 0;
                return 27;
            }
            if (PuzzleData.pendingAction == 2) {
                PuzzleData.pendingAction = 0;
                GameScreen.state = 50;
                return 5;
            }
            // wrap the scrolling ticker once it has left the screen
            if (((GameState.tickerX -= Gfx.scaleStep(30, min)) >> 8) + Gfx.textWidth(PuzzleData.hintLabelA) < 0) {
                GameState.tickerX = Gfx.screenWidth << 8;
            }
            
            // Skips exactly one logic step after the pause command, then play continues normally.
            if (PuzzleData.justResumed) {
				PuzzleData.justResumed = false;
			} else {
            
			// overlayActive is raised whenever a dialog, the finished state or a solved board
			// covers play.
			if (PuzzleData.messageBox != null
					|| PuzzleData.inSubMenu
					|| PuzzleData.finished
					|| PuzzleData.board.isSolved()) {
				GameState.overlayActive = true;
			} 
			else {
				GameState.overlayActive = false;
			}
			// solveTime pauses while a message box or the hint dialog is open. levelTime pauses
			// after 600000 ms (10 minutes) without a key.
			if (PuzzleData.board != null && !PuzzleData.board.isSolved()) {
				if (PuzzleData.messageBox == null && !PuzzleData.inSubMenu) {
					PuzzleData.solveTime += min;
				}
				if (PuzzleData.solveElapsed < 600000) {
					PuzzleData.levelTime += min;
				}
				PuzzleData.solveElapsed += min;
				if (PuzzleData.timedMode) {
					// The limit is 901000 ms, so one second into play the timer reads
					// formatTime(900000) = "15:00".
					PuzzleData.timeRemaining = 901000 - PuzzleData.solveTime;
					if (PuzzleData.solveTime >= 901000
							&& !PuzzleData.levelComplete) {
						PuzzleData.timeUp = true;
						PuzzleData.levelComplete = true;
						showMessage(DataStore.getText(187), DataStore.getText(PuzzleData.levelTitleIds[PuzzleData.difficultyLevel]), 0);
						// solveTime is pulled back by 1000 ms before recording; for example,
						// 901016 is stored as 900016.
						PuzzleData.solveTime -= 1000;
						recordStats();
					}
					if (PuzzleData.timeUp) {
						DataStore.clearCommands();
						DataStore.showCommand(1, 0);
					}
				}
			}
			
			// Builds the softkeys once on the first logic step after a reset.
			if (PuzzleData.needsInit) {
				updateMenuState();
				PuzzleData.needsInit = false;
			}
			if (PuzzleData.inputDelay > 0) {
				PuzzleData.inputDelay -= min;
			}
			if (PuzzleData.inLevel && PuzzleData.skipRequested) {
				PuzzleData.messageBox = null;
				PuzzleData.dialogTimer = 0;
			}
			// Once its delay has passed, the message box takes the tick. A null selection means
			// nothing was chosen yet, and the method returns without running board logic.
			if (PuzzleData.messageBox != null) {
				if (PuzzleData.dialogTimer <= 0) {
					final int[] selection = PuzzleData.messageBox.update(min);
					if (selection == null) {
						return 0;
					}
					if (selection[0] == 0) {
						if (selection[1] == 1) {
							// After time-up, closing the message clears the board, and the next
							// update returns 5.
							if (PuzzleData.timeUp) {
								PuzzleData.messageBox = null;
								resetBoard();
								PuzzleData.pendingAction = 2;
								PuzzleData.timeUp = false;
								return 0;
							}
							PuzzleData.messageBox = null;
							PuzzleData.inputDelay = 300;
							updateMenuState();
							return 0;
						} else if (selection[1] == 5) {
							if (PuzzleData.awaitingConfirm) {
								final int[] array = { 1, 1004 };
								PuzzleData.awaitingConfirm = false;
								PuzzleData.messageBox = null;
							} else {
								PuzzleData.messageBox = null;
							}
							return 0;
						} else {
							if (selection[1] == 13) {
								PuzzleData.messageBox = null;
								PuzzleData.pendingAction = 2;
								return 0;
							} 
							if (selection[1] == 2) {
								PuzzleData.messageBox = null;
								PuzzleData.inputDelay = 300;
								updateMenuState();
								return 0;
							} 
							if (selection[1] == 7) {
								PuzzleData.messageBox = null;
								PuzzleData.pendingAction = 2;
								return 0;
							}
							return 0;
						}
					} else {
						// Items 12 to 15 open a help page as a new message with awaitingConfirm
						// set. Page 13's text depends on inputMode.
						if (selection[0] == 1) {
							PuzzleData.awaitingConfirm = true;
							if (selection[1] == 12) {
								showMessage(DataStore.getText(112), DataStore.getText(115), 0);
								return 0;
							} if (selection[1] == 13) {
								if (PuzzleData.inputMode == 0) {
									showMessage(DataStore.getText(80), DataStore.getText(116), 0);
								} else {
									showMessage(DataStore.getText(81), DataStore.getText(116), 0);
								}
								return 0;
							} 
							if (selection[1] == 14) {
								showMessage(DataStore.getText(117), DataStore.getText(118), 0);
								return 0;
							} 
							if (selection[1] == 15) {
								showMessage(DataStore.getText(119), DataStore.getText(120), 0);
								return 0;
							}
							return 0;
						}
						return 0;
					}
				} else {
					PuzzleData.dialogTimer -= min;
					if (PuzzleData.dialogTimer <= 0) {
						PuzzleData.messageBox.show();
					}
				}
			}
			// The hint dialog takes the tick instead of the board. Softkey 5 closes it without
			// cost.
			if (PuzzleData.inSubMenu) {
				final int[] choice = PuzzleData.confirmDialog.update(min);
				if (choice != null) {
					if (choice[0] == 0) {
						if (choice[1] == 5) {
							PuzzleData.inSubMenu = false;
							updateMenuState();
						}
					} else if (choice[0] == 1) {
						// Items 1 to 3 cost one hint and need hintsLeft above 0; other item ids
						// run without cost. With no hints left, a message titled with the count,
						// such as "(0)", appears after 150 ms.
						if (choice[1] < 1
								|| choice[1] > 3
								|| PuzzleData.hintsLeft > 0) {
							if (choice[1] == 1) {
								PuzzleGrid.errorShown = false;
								PuzzleData.board.revealCell();
							} else if (choice[1] == 2) {
								PuzzleGrid.errorShown = false;
								// If no next cell can be revealed, the board is completed
								// outright. The hint cell is then marked with cell state 5.
								if (!PuzzleData.board.revealNext(true)) {
									PuzzleData.board.completeBoard(true, true);
								}
								PuzzleData.board.setHighlight(false);
								PuzzleData.board.cellStates[PuzzleData.board.hintColumn][PuzzleData.board.hintRow] = 5;
							} else if (choice[1] == 3) {
								PuzzleData.board.checkBoard(false);
							}
							PuzzleData.inputDelay = 300;
							PuzzleData.inSubMenu = false;
							updateMenuState();
							if (choice[1] >= 1 && choice[1] <= 3) {
								PuzzleData.hintsLeft--;
								DataStore.format(DataStore.getText(65), new String[] { "" + PuzzleData.hintsLeft });
							}
						} else {
							showMessage(DataStore.getText(85),
									new StringBuffer().append(DataStore.getText(107)).append(" (").append(PuzzleData.hintsLeft).append(")").toString(), 150);
						}
					}
				}
			}
			else {
				// Detects the moment a hold crosses 750 ms, so the mark is toggled once per hold.
				// It applies only in number entry or input mode 1.
				if (PuzzleData.keyHoldTimer > 0) {
					final int keyHoldTimer = PuzzleData.keyHoldTimer;
					PuzzleData.keyHoldTimer += min;
					if (keyHoldTimer < 750
							&& PuzzleData.keyHoldTimer >= 750
							&& (PuzzleData.numberEntryMode || PuzzleData.inputMode == 1)) {
						PuzzleData.board.toggleMark(PuzzleData.pendingKey);
						PuzzleData.numberEntryMode = false;
					}
				}
				// The cursor moves at most once per logic step, because pendingDigit is cleared
				// right after use.
				if (PuzzleData.board != null) {
					PuzzleData.board.update(min);
					PuzzleData.board.moveCursor(PuzzleData.pendingDigit);
					PuzzleData.pendingDigit = 0;
					if (PuzzleData.board.isSolved()) {
						// A solved tutorial board moves to the next step. A solved game counts
						// toward the 5000 ms results delay instead.
						if (PuzzleData.inLevel) {
							startLevel(PuzzleData.board.tutorialStep + 1);
						} else {
							// Softkeys are cleared on the first solved step. When 5000 ms is
							// crossed, a finished game is cleared and the next update returns 5.
							if (PuzzleData.gameTimer == 0) {
								DataStore.clearCommands();
							}
							final int gameTimer = PuzzleData.gameTimer;
							PuzzleData.gameTimer += min;
							if (gameTimer < 5000
									&& PuzzleData.gameTimer >= 5000) {
								if (!PuzzleData.finished) {
									DataStore.clearCommands();
									if (PuzzleData.hintsLeft <= 0 && !PuzzleData.timedMode) {
										DataStore.clearCommands();
										DataStore.showCommand(1, 0);
									}
								} else {
									resetBoard();
									PuzzleData.pendingAction = 2;
								}
							}
						}
						// A solved board clears this mode's save flag on every logic step.
						if (PuzzleData.timedMode) {
							GameScreen.hasTimedSave = false;
						} else {
							GameScreen.hasSave = false;
						}
					} else if (PuzzleData.finished && (PuzzleData.blinkTimer += min) > 75) {
						PuzzleData.blinkTimer -= 75;
						if (!PuzzleData.board.revealNext(true)) {
							PuzzleData.board.completeBoard(true, true);
						}
					}
					// Untimed countdown: every 300 ms one hint becomes bonusPoints[difficulty]
					// points. For example, difficulty 0 with 8 hints adds 80 points over about 3.7
					// s, counting the initial 1000 ms wait.
					if (PuzzleData.gameTimer >= 5000) {
						PuzzleData.actionTimer += min;
						if (!PuzzleData.timedMode) {
							if (PuzzleData.hintsLeft > 0 && PuzzleData.actionTimer > 300) {
								PuzzleData.actionTimer -= 300;
								--PuzzleData.hintsLeft;
								PuzzleData.bonusScore += PuzzleData.bonusPoints[PuzzleData.board.difficulty];
								if (PuzzleData.hintsLeft <= 0) {
									DataStore.clearCommands();
									DataStore.showCommand(1, 0);
								}
							}
						} else if (PuzzleData.levelComplete) {
							// After the time limit was hit, the score is replaced from
							// scoreTargetsB or scoreTargetsC depending on solveTime. timeRemaining
							// is then zeroed and the game recorded.
							if (PuzzleData.actionTimer > 300
									&& PuzzleData.timeRemaining < -1) {
								if (PuzzleData.solveTime <= 1800000) {
									PuzzleData.bonusScore = PuzzleData.scoreTargetsB[PuzzleData.difficultyLevel];
								} else {
									PuzzleData.bonusScore = PuzzleData.scoreTargetsC[PuzzleData.difficultyLevel];
								}
								if (PuzzleData.timeRemaining <= -1) {
									PuzzleData.timeRemaining = 0;
									recordStats();
									DataStore.clearCommands();
									DataStore.showCommand(1, 0);
								}
							}
						} else if (PuzzleData.timeRemaining > 0
								&& PuzzleData.actionTimer > 50) {
							PuzzleData.actionTimer -= 50;
							if (PuzzleData.board.difficulty == 3) {
								PuzzleData.timeRemaining -= 2000;
							} else if (PuzzleData.board.difficulty == 2) {
								PuzzleData.timeRemaining -= 5000;
							} else {
								PuzzleData.timeRemaining -= 10000;
							}
							++PuzzleData.bonusScore;
							if (PuzzleData.timeRemaining <= 0) {
								PuzzleData.timeRemaining = 0;
								recordStats();
								DataStore.clearCommands();
								DataStore.showCommand(1, 0);
							}
						}
					}
				}
				// menuSprites must already be loaded (enterState 1 or loadScreen 0). This call is
				// outside any try, so a null array throws out of update.
				PuzzleData.menuSprites[0].update(min);
				PuzzleData.menuSprites[1].update(min);
			}
            }
        }
        return 0;
    }
    
    
    /**
     * Returns a value from 0 to n-1 for n above 0; n of 0 throws ArithmeticException. For example,
     * nextInt -17 with n 9 gives -17 % 9 = -8, so 8.
     */
    public static int randomBelow(final int n) {
        return Math.abs(PuzzleData.random.nextInt() % n);
    }
    
    /**
     * Turns milliseconds into "m:ss" with two-digit minutes, and adds hours only when there are
     * any. For example, 3725000 gives 3725 s, then 1 h, 2 min and 5 s, so "1:02:05".
     */
    private static String formatTime(int i) {
        String s = "";
        i /= 1000;
        final int n = i / 3600;
        i -= n * 3600;
        final int n2 = i / 60;
        final int n3 = i - n2 * 60;
        if (n > 0) {
            s = s + "" + n + ":";
        }
        if (n2 < 10) {
            s += "0";
        }
        s = s + "" + n2 + ":";
        if (n3 < 10) {
            s += "0";
        }
        return s + "" + n3;
    }
    
    /**
     * Clears this mode's save flag, zeroes hints and both timers, empties the values, givens and
     * marks of all 81 cells, and marks the board not started before saving. Cells are indexed
     * [column][row], as in givens[cursorColumn][cursorRow].
     */
    private static void resetBoard() {
        if (PuzzleData.timedMode) {
            GameScreen.hasTimedSave = false;
        }
        else {
            GameScreen.hasSave = false;
        }
        PuzzleData.hintsLeft = 0;
        PuzzleData.solveTime = 0;
        PuzzleData.levelTime = 0;
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                PuzzleData.board.values[j][i] = 0;
                PuzzleData.board.givens[j][i] = 0;
                PuzzleData.board.marks[j][i] = 0;
            }
        }
        PuzzleData.boardDirty = false;
        PuzzleData.board.started = false;
        GameScreen.saveProgress();
    }
}
