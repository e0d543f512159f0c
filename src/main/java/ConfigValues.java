/*
 * Runs the puzzle screen from one set of shared static fields that every method reads and writes.
 * update is the per-frame driver. It banks ticks until at least 16 ms have passed. Then, depending
 * on pause, popup, dialog and board state, it advances timers, applies queued key input to the
 * board and turns leftover lives or time into points once a puzzle is solved. It returns 0 to
 * stay, or 5, 27 or 34 for the caller to act on. handleKey and handlePointer turn input into board
 * edits, form events or values queued for update, paint draws whatever those fields describe, and
 * recordResult folds a finished game into StatsScreen; update and paint dereference the sprites,
 * forms and labels that applyState or loadState create, so those steps come first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so an instance only matters for what its constructor does to the shared
 * fields; every game-state field is shared across the whole game.
 */
public final class ConfigValues {
    /**
     * Pause menu: shown by setPaused(true); while paused it gets every key and pointer event, and
     * its update result decides between resuming and leaving the screen.
     */
    private static MenuForm mainForm;
    private static boolean paused;
    /**
     * Transition queued for update's next play frame: 1 sets RenderHelpers.state to 0 and returns
     * 27, 2 returns 5; update resets it to 0 as it acts on it.
     */
    private static int nextAction;
    private static int fadeOffset;
    private static int elapsedTicks;
    /**
     * Checked first in each update step: 0 and 5 free memory and return 34 or 27 at once, so any
     * other value, including the initial -1, lets the normal frame run.
     */
    private static int stateCode = -1;
    /**
     * Raw ticks banked by update until they reach 16, then handed out as one step and reset to 0.
     */
    private static int tickAccumulator;
    /**
     * Fixed-point position with 8 fraction bits, moved left after the 2000 ms warmup and wrapped
     * back to Board.scrollStart once its whole part goes negative.
     */
    private static int shakeOffset;
    /**
     * Counts frame time up to 2000 ms; the shakeOffset scroll starts only once it gets there, and
     * it stops growing after that.
     */
    private static int warmupMillis;
    // points for a finished puzzle, per difficulty
    private static final int[] levelBonus = new int[]{50, 75, 100, 125};
    /**
     * Starting lives for a normal game, indexed by board.difficulty; each hint from the dialog
     * costs one, and whatever remains after a solve is traded for points.
     */
    private static final int[] livesPerDifficulty = new int[]{8, 5, 3, 1};
    /**
     * Points per leftover life on the results screen, indexed by board.difficulty; for example,
     * three lives left at difficulty 2 add 3 × 25 = 75.
     */
    private static final int[] scorePerUnit = new int[]{10, 15, 25, 50};
    /**
     * Text ids for the time-up popup's title, indexed by difficultyLevel, so it holds one entry
     * for each of levels 0 to 5.
     */
    private static int[] messageIds = new int[]{379, 380, 381, 382, 383, 384};
    /**
     * Milliseconds left in time-attack play, recomputed each frame as 901000 minus playTimeMillis;
     * after a solve, the bonus loop drains it to 0 in steps.
     */
    private static int timeLeft;
    /**
     * Maps the six difficultyLevel values onto four tiers; levels 2 and 3 share tier 2, and levels
     * 4 and 5 share tier 3.
     */
    public static final int[] difficultyTier = new int[]{0, 1, 2, 2, 3, 3};
    /**
     * Starting levelPoints for a time-attack game, indexed by difficultyLevel; applyState(12)
     * copies the entry, for example 250 for level 2.
     */
    private static int[] bonusByLevel = new int[]{150, 200, 250, 350, 400, 450};
    /**
     * Replacement for levelPoints when time attack ended by running out of time and playTimeMillis
     * is at most 1800000; fallbackBonusByLevel is used above that.
     */
    private static int[] bonusByLevelAlt = new int[]{75, 100, 125, 175, 200, 250};
    private static int[] fallbackBonusByLevel = new int[]{35, 50, 60, 85, 100, 125};
    /**
     * The live puzzle; update, paint and the input handlers dereference it, so it has to exist
     * before a play frame runs.
     */
    public static Board2 board;
    public static Board2 secondBoard;
    public static Board2 hintBoard;
    private static MenuForm menuForm;
    /**
     * True while the hint dialog is up; the dialog takes key and pointer input ahead of the board
     * and stops playTimeMillis from growing.
     */
    public static boolean dialogOpen;
    /**
     * Auto-solve mode: update fills one step every 75 ms, paint shows hintMessage instead of
     * resumeLabel on the solved board, and recordResult scores the game as 0 points.
     */
    public static boolean hintMode;
    public static boolean screenPaused;
    /**
     * Visibility of the touch number pad: tapping an editable cell opens it, and choosing a key or
     * tapping outside the pad band closes it.
     */
    private static boolean numberPadOpen;
    /**
     * When true, pad keys toggle notes instead of writing values, and drawKeypad uses noteImages
     * in place of buttonImages.
     */
    private static boolean notesMode;
    /**
     * True while a tutorial level from startLevel is being played; solving one moves straight on
     * to the next level instead of to the results screen.
     */
    public static boolean inLevel;
    /**
     * Set once the solved banner has been drawn outside hint mode; from then on paint switches to
     * the second background fill.
     */
    private static boolean titleDrawn;
    /**
     * Milliseconds since the board was solved; at 5000 the results screen appears, setPaused stops
     * acting and the bonus counting starts.
     */
    private static int elapsedMillis;
    /**
     * Time carried toward the next 75 ms hint step; update subtracts 75 instead of zeroing it, so
     * the remainder is kept.
     */
    private static int hintTimer;
    /**
     * While above 0 and not paused, handleKey drops all input; it is set to 300 after a popup or
     * dialog closes, so the key that closed it does not also reach the board.
     */
    private static int messageTimer;
    /**
     * Play time in ms, counted only while the board is unsolved and no popup or dialog is open; it
     * is the time shown, the time recorded and the base for the time-attack limit.
     */
    public static int playTimeMillis;
    public static int statSlotOne;
    public static int statSlotTwo;
    /**
     * Play time that stops counting once levelElapsed reaches 600000, that is after ten minutes
     * without a handled key.
     */
    public static int elapsedTotal;
    public static int statSlotThree;
    public static int statSlotFour;
    /**
     * Milliseconds since the last handled key; handleKey resets it to 0.
     */
    private static int levelElapsed;
    /**
     * Drives the bonus countdown on the results screen; applyState(0) starts it at -1000, so the
     * first 300 ms step comes about 1300 ms after the results appear.
     */
    private static int bonusTimer;
    /**
     * Points for the current game: set at the start by applyState(12), raised by the bonus loop
     * and zeroed by recordResult for timed-out or hinted games.
     */
    private static int levelPoints;
    /**
     * Lives left: spent by hint dialog choices and, after a solve, converted into points one at a
     * time.
     */
    public static int livesLeft;
    public static int statSlotFive;
    public static int statSlotSix;
    /**
     * Current message popup; while it is non-null and its timer has run out, it takes input ahead
     * of the dialog and the board.
     */
    public static MenuForm popup;
    /**
     * Delay in ms before the popup is shown and takes input; update counts it down and calls
     * popup.show() when it reaches 0 or below.
     */
    private static int popupTimer;
    private static MenuForm overlayForm;
    /**
     * Read once when the class loads; showMenu reads the size again, and the layout maths uses
     * these two fields or fresh GameUtil calls.
     */
    public static int screenWidth = GameUtil.getWidth();
    public static int screenHeight = GameUtil.getHeight();
    private static int frameCounter;
    /**
     * Shared generator behind randomInt.
     */
    public static Random random = new Random();
    /**
     * Time-attack game: a 15-minute limit counts down, lives and points follow the time-attack
     * rules, and finishing early drains the remaining time into points.
     */
    public static boolean timeAttackMode;
    /**
     * Latches for the four badge lines on the time-attack results screen: once a branch has drawn,
     * its latch keeps it drawn on later frames after GameScreen's counter has been set to 1.
     */
    private static boolean titleShownA;
    private static boolean titleShownB;
    private static boolean titleShownC;
    private static boolean titleShownD;
    /**
     * Index 0 to 5 into messageIds and the three time-attack bonus tables; in time attack, levels
     * 3 and 5 start with 0 lives and the others with 3.
     */
    public static int difficultyLevel;
    /**
     * Set when time attack runs out on an unsolved board; it hides the countdown, zeroes the
     * recorded points and switches the results bonus to the replacement tables.
     */
    private static boolean timeUp;
    /**
     * Also set on time-up: paint uses the error background, and update keeps only command 1 until
     * the popup is closed, which resets the board.
     */
    private static boolean timeWarning = false;
    /**
     * Input mode 0 only: true after key code 53 is released on an editable cell, so the next digit
     * release writes that digit to the board.
     */
    public static boolean awaitingInput;
    /**
     * Cursor move queued by key codes 50, 56, 52 and 54 as 1, 2, 3 and 4; update passes it to
     * board.moveCursor once and resets it to 0, so each press moves one step.
     */
    private static int pendingDigit;
    /**
     * Digit of the key being pressed, or -1 when the key has none; set on press and used on
     * release, or when a hold turns into a note.
     */
    private static int pendingCell;
    /**
     * 0 when no hold is tracked; it starts at 1 on a press and grows with update's elapsed time,
     * and crossing 750 toggles a note for pendingCell instead of setting a value.
     */
    private static int inputHoldTimer;
    /**
     * In mode 0 the cell is first opened with key code 53 and then takes a digit; in mode 1 a
     * digit is written as soon as it is released.
     */
    public static int inputMode;
    /**
     * Cell size in pixels, taken from the grid tile sprite; it stays 0 until that sprite loads, so
     * no grid tap can hit a cell before then.
     */
    public static int cellSize = 0;
    /**
     * Starts true so the first play frame builds the soft commands through refreshPopup; update
     * clears it afterwards.
     */
    public static boolean needsRefresh = true;
    /**
     * Hint dialog with three choices whose ids 1, 2 and 3 match the cases that update handles for
     * dialog actions.
     */
    private static MenuForm dialog;
    public static boolean boardDirty = false;
    public static boolean flagOne = false;
    public static boolean flagTwo = false;
    public static boolean flagThree = false;
    public static boolean flagFour = false;
    /**
     * True when the current popup was opened from another popup; it selects soft keys 5,1 and
     * makes choice 5 simply close the popup.
     */
    private static boolean popupPending = false;
    /**
     * While inLevel, update drops the popup when this is set; paint clears it on a solved board in
     * hint mode.
     */
    public static boolean popupDismissed = false;
    /**
     * Labels fetched by applyState(11); they stay null until then, and paint and update measure or
     * draw them.
     */
    private static String resumeLabel;
    private static String levelLabel;
    private static String hintMessage;
    private static String bonusLabel;
    private static String continueLabel;
    private static String noteLabel;
    private static String clearLabel;
    private static String hintLabel;
    /**
     * Game totals: number of recorded games, their play milliseconds and their points.
     */
    public static int[] statsTotals = new int[3];
    /**
     * Grid tile sprite; when it first loads, its offset also sets cellSize.
     */
    private static Sprite gridTiles;
    private static Sprite backgroundTile;
    /**
     * Two animated tile sprites; update advances both on every play frame where the dialog is
     * closed.
     */
    public static Sprite[] tileSets;
    /**
     * Pad key sprites: index 0 for the number keys and index 2 for the two special keys.
     */
    public static Sprite[] buttonImages;
    public static Sprite[] numberImages;
    /**
     * Key sprite for notes mode, loaded by loadMenu(2).
     */
    public static Sprite[] noteImages;
    /**
     * Set when key 9 pauses from play, so the next update step returns 0 before any timers or
     * input run.
     */
    private static boolean skipNextTick;

    /**
     * Creating an instance only rebuilds mainForm and menuForm and constructs a GameScreen; the
     * rest of the class is static and unaffected.
     */
    public ConfigValues() {
        mainForm = new MenuForm();
        menuForm = new MenuForm();
        new GameScreen();
        GameUtil.getWidth();
        GameUtil.getHeight();
        frameCounter = 0;
        String[] difficultyNames = new String[]{GameUtil.getText(98), GameUtil.getText(99), GameUtil.getText(100), GameUtil.getText(101)};
    }

    /**
     * Drops the sprite references and releases each loaded tile, button and number sprite. If one
     * of the arrays is null, its length check throws and the catch ends the method, so the arrays
     * after it keep their sprites.
     */
    public static void releaseResources() {
        try {
            gridTiles = null;
            backgroundTile = null;

            int i;
            for(i = 0; i < tileSets.length; ++i) {
                if (tileSets[i] != null) {
                    tileSets[i].release();
                }
            }

            tileSets = null;

            for(i = 0; i < buttonImages.length; ++i) {
                if (buttonImages[i] != null) {
                    buttonImages[i].release();
                }
            }

            buttonImages = null;

            for(i = 0; i < numberImages.length; ++i) {
                if (numberImages[i] != null) {
                    numberImages[i].release();
                }
            }

            numberImages = null;
        } catch (Exception e) {
        }

    }

    /**
     * One setup step chosen by id. 0 resets per-game state; 1, 2, 3, 5 and 9 load sprites; 8 and
     * 10 build forms; 11 sets lives and labels; 12 generates the board and the starting points.
     * Sprite cases check for null first, so repeating a step does not reload, except case 9, which
     * always rebuilds numberImages. Exceptions are caught and dropped, which leaves a step partly
     * done.
     */
    public static void applyState(int imageId) {
        try {
            switch (imageId) {
                case 0:
                    titleShownA = false;
                    titleShownB = false;
                    titleShownC = false;
                    titleShownD = false;
                    titleDrawn = false;
                    boardDirty = false;
                    needsRefresh = true;
                    hintMode = false;
                    dialogOpen = false;
                    numberPadOpen = false;
                    elapsedMillis = 0;
                    paused = false;
                    hintTimer = 0;
                    playTimeMillis = 0;
                    elapsedTotal = 0;
                    levelElapsed = 0;
                    levelPoints = 0;
                    awaitingInput = false;
                    bonusTimer = -1000;
                    // Return the main menu selection to its first entry and run one update on it.
                    menuForm.setSelection(0);
                    menuForm.update(1);
                    timeUp = false;
                    // When resuming a paused screen, RenderHelpers is reset and the step stops
                    // here.
                    if (screenPaused) {
                        RenderHelpers.reset();
                        return;
                    }
                    break;
                case 1:
                    if (tileSets == null) {
                        tileSets = new Sprite[2];
                        tileSets[0] = new Sprite(ResourceLoader.load(65837, true));
                        tileSets[1] = new Sprite(ResourceLoader.load(65842, true));
                    }
                    return;
                case 2:
                    if (gridTiles == null) {
                        gridTiles = new Sprite(ResourceLoader.load(65853, true));
                        System.out.println(new StringBuffer().append("smTiles.getHeight() ::: ").append(gridTiles.getOffsetY()).toString());
                        // handlePointer's grid layout depends on this value, and it is only set
                        // the first time the sprite loads.
                        cellSize = gridTiles.getOffsetY();
                    }
                    return;
                case 3:
                    if (buttonImages == null) {
                        buttonImages = new Sprite[3];
                        buttonImages[0] = new Sprite(ResourceLoader.load(65852, true));
                        buttonImages[1] = new Sprite(ResourceLoader.load(65851, true));
                        buttonImages[2] = new Sprite(ResourceLoader.load(65839, true));
                    }
                    return;
                case 5:
                    if (backgroundTile == null) {
                        backgroundTile = new Sprite(65855);
                    }
                    return;
                case 7:
                    return;
                case 8:
                    // Rebuilt on every call, so the previous dialog object and its state are
                    // replaced; its size leaves a 40 px margin against the screen.
                    dialog = new MenuForm();
                    dialog.setup(0, 4, 1);
                    dialog.setTitle(GameUtil.getText(107), (Image)null, 1);
                    dialog.addItem(0, 0, GameUtil.getText(62), (Image[])null, 1);
                    dialog.addItem(1, 0, GameUtil.getText(63), (Image[])null, 2);
                    dialog.addItem(2, 0, GameUtil.getText(64), (Image[])null, 3);
                    dialog.setSoftKeys(0, 0);
                    dialog.setSoftKeys(5, 1);
                    dialog.setSize(GameUtil.getWidth() - 40, GameUtil.getHeight() - 40);
                    return;
                case 9:
                    // Unlike the other sprite cases, this one always creates all ten sprites.
                    numberImages = new Sprite[10];
                    numberImages[0] = new Sprite(ResourceLoader.load(65846, true));
                    numberImages[1] = new Sprite(ResourceLoader.load(65845, true));
                    numberImages[2] = new Sprite(ResourceLoader.load(65844, true));
                    numberImages[3] = new Sprite(ResourceLoader.load(65841, true));
                    numberImages[4] = new Sprite(ResourceLoader.load(65840, true));
                    numberImages[5] = new Sprite(ResourceLoader.load(65847, true));
                    numberImages[6] = new Sprite(ResourceLoader.load(65848, true));
                    numberImages[7] = new Sprite(ResourceLoader.load(65849, true));
                    numberImages[8] = new Sprite(ResourceLoader.load(65850, true));
                    numberImages[9] = new Sprite(ResourceLoader.load(65843, true));
                    return;
                case 10:
                    if (overlayForm == null) {
                        overlayForm = new MenuForm();
                        overlayForm.setup(0, 1, 0);
                        overlayForm.setSize(GameUtil.getWidth() - 40, GameUtil.getHeight() - 40);
                    }
                    break;
                case 11:
                    // When resuming a paused screen, lives keep their current count. Otherwise
                    // time attack gives 3, or 0 at difficultyLevel 3 or 5, and a normal game takes
                    // livesPerDifficulty[board.difficulty], so board must already exist;
                    // difficulty 2, for example, gives 3.
                    if (!screenPaused) {
                        if (timeAttackMode) {
                            if (difficultyLevel != 3 && difficultyLevel != 5) {
                                livesLeft = 3;
                            } else {
                                livesLeft = 0;
                            }
                        } else {
                            livesLeft = livesPerDifficulty[board.difficulty];
                        }
                    }

                    // These strings must be fetched before paint draws the solved banner or the
                    // results screen.
                    resumeLabel = GameUtil.getText(86);
                    GameUtil.format(GameUtil.getText(65), new String[]{new StringBuffer().append("").append(livesLeft).toString()});
                    levelLabel = GameUtil.getText(82);
                    hintMessage = GameUtil.getText(87);
                    bonusLabel = GameUtil.getText(83);
                    continueLabel = GameUtil.getText(410);
                    clearLabel = GameUtil.getText(412);
                    noteLabel = GameUtil.getText(411);
                    hintLabel = GameUtil.getText(413);
                    String[] difficultyNames = new String[]{GameUtil.getText(98), GameUtil.getText(99), GameUtil.getText(100), GameUtil.getText(101)};
                    return;
                case 12:
                    // A new puzzle is generated only for a fresh game that is not a tutorial
                    // level.
                    if (!inLevel && !screenPaused) {
                        board.generate();
                    }

                    // Starting points: 25 for a tutorial level, bonusByLevel[difficultyLevel] in
                    // time attack, otherwise levelBonus[board.difficulty]; difficulty 1 in a
                    // normal game starts at 75.
                    levelPoints = 0;
                    if (inLevel) {
                        levelPoints = 25;
                        return;
                    }

                    if (!inLevel) {
                        if (timeAttackMode) {
                            levelPoints = bonusByLevel[difficultyLevel];
                            return;
                        }
                        levelPoints = levelBonus[board.difficulty];
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * The same loaders as applyState under different ids, without resetting any game state: 0
     * tiles, 1 grid, 2 buttons, 3 background, 5 dialog, 6 numbers, 7 overlay; 4 and unknown ids do
     * nothing. The dialog built here gets a different third setup argument than the one built in
     * applyState.
     */
    public static void loadState(int index) {
        try {
            switch (index) {
                case 0:
                    if (tileSets == null) {
                        tileSets = new Sprite[2];
                        tileSets[0] = new Sprite(ResourceLoader.load(65837, true));
                        tileSets[1] = new Sprite(ResourceLoader.load(65842, true));
                    }
                    return;
                case 1:
                    if (gridTiles == null) {
                        gridTiles = new Sprite(ResourceLoader.load(65853, true));
                        System.out.println(new StringBuffer().append("smTiles.getHeight() ::: ").append(gridTiles.getOffsetY()).toString());
                        cellSize = gridTiles.getOffsetY();
                    }
                    return;
                case 2:
                    if (buttonImages == null) {
                        buttonImages = new Sprite[3];
                        buttonImages[0] = new Sprite(ResourceLoader.load(65852, true));
                        buttonImages[1] = new Sprite(ResourceLoader.load(65851, true));
                        buttonImages[2] = new Sprite(ResourceLoader.load(65839, true));
                    }
                    return;
                case 3:
                    if (backgroundTile == null) {
                        backgroundTile = new Sprite(65855);
                    }
                    return;
                case 4:
                default:
                    return;
                case 5:
                    dialog = new MenuForm();
                    dialog.setup(0, 4, 0);
                    dialog.setTitle(GameUtil.getText(107), (Image)null, 1);
                    dialog.addItem(0, 0, GameUtil.getText(62), (Image[])null, 1);
                    dialog.addItem(1, 0, GameUtil.getText(63), (Image[])null, 2);
                    dialog.addItem(2, 0, GameUtil.getText(64), (Image[])null, 3);
                    dialog.setSoftKeys(0, 0);
                    dialog.setSoftKeys(5, 1);
                    dialog.setSize(GameUtil.getWidth() - 40, GameUtil.getHeight() - 40);
                    return;
                case 6:
                    numberImages = new Sprite[10];
                    numberImages[0] = new Sprite(ResourceLoader.load(65846, true));
                    numberImages[1] = new Sprite(ResourceLoader.load(65845, true));
                    numberImages[2] = new Sprite(ResourceLoader.load(65844, true));
                    numberImages[3] = new Sprite(ResourceLoader.load(65841, true));
                    numberImages[4] = new Sprite(ResourceLoader.load(65840, true));
                    numberImages[5] = new Sprite(ResourceLoader.load(65847, true));
                    numberImages[6] = new Sprite(ResourceLoader.load(65848, true));
                    numberImages[7] = new Sprite(ResourceLoader.load(65849, true));
                    numberImages[8] = new Sprite(ResourceLoader.load(65850, true));
                    numberImages[9] = new Sprite(ResourceLoader.load(65843, true));
                    return;
                case 7:
                    if (overlayForm == null) {
                        overlayForm = new MenuForm();
                        overlayForm.setup(0, 1, 0);
                        overlayForm.setSize(GameUtil.getWidth() - 40, GameUtil.getHeight() - 40);
                    }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Menu-time loading: 0 preloads one resource and defines two commands, 2 loads the note sprite
     * that drawKeypad needs in notes mode, and other ids do nothing.
     */
    public static void loadMenu(int menu) {
        try {
            switch (menu) {
                case 0:
                    ResourceLoader.preload(65599);
                    GameUtil.defineCommand(27, 7, 0);
                    GameUtil.defineCommand(14, 16, 0);
                    break;
                case 1:
                    break;
                case 2:
                    if (noteImages == null) {
                        noteImages = new Sprite[1];
                        noteImages[0] = new Sprite(ResourceLoader.load(65838, true));
                    }
                    break;
                default:
                    return;
            }

            return;
        } catch (Exception e) {
        }

    }

    /**
     * Draws in layers: background fill, board with the time-attack header, solved banner, number
     * pad, hint dialog, popup, and finally the results screen on top once the solve is 5000 ms
     * old.
     */
    public static void paint(Graphics g) {
        // The error fill wins when Board2.showError or timeWarning is set outside hint mode;
        // otherwise the first fill lasts until titleDrawn, and hint mode uses the second.
        if (!Board2.showError && !timeWarning || hintMode) {
            if (!titleDrawn && !hintMode) {
                g.setColor(0, 12, 48);
                g.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
            } else {
                g.setColor(1, 44, 9);
                g.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
            }
        } else {
            g.setColor(48, 12, 0);
            g.fillRect(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
        }

        if (board != null) {
            board.paint(g, !hintMode);
            // The limit and countdown are hidden once time is up, and whenever a popup, the dialog
            // or hint mode covers the board.
            if (timeAttackMode && !timeUp && popup == null && !dialogOpen && !hintMode) {
                // pixelScroll is fixed point with 8 fraction bits, so shifting right by 8 gives
                // the pixel x of the scrolling text.
                int scrollX = GameScreen.pixelScroll >> 8;
                // formatTime(900000) works out to 900 s, which is 0 hours, 15 minutes and 0
                // seconds, giving "15:00" for the limit text.
                String limitText = GameUtil.format(GameUtil.getText(321), new String[]{new StringBuffer().append("").append(formatTime(900000)).toString()});
                Board.drawText(g, limitText, scrollX, 5);
                MenuForm.font.drawString(g, formatTime(timeLeft), screenWidth >> 1, screenHeight - 35, Graphics.HCENTER | Graphics.TOP);
            }

            // Tutorial levels below 6 never show the solved banner, because update moves them on
            // through startLevel instead.
            boolean solved = board.isSolved();
            if (inLevel && board.level < 6) {
                solved = false;
            }

            if (solved) {
                // The panel is one font line plus 6 px tall and centred vertically.
                int panelHeight = RenderHelpers.font.getHeight() + 6;
                RenderHelpers.drawPanel(g, 0, (screenHeight >> 1) - (panelHeight >> 1), GameUtil.getWidth(), panelHeight);
                if (!hintMode) {
                    titleDrawn = true;
                    int scrollX = GameScreen.pixelScroll >> 8;
                    // Labels wider than the screen scroll with pixelScroll; shorter ones are
                    // centred.
                    if (RenderHelpers.font.stringWidth(resumeLabel) > screenWidth) {
                        Board.drawText(g, resumeLabel, scrollX, (screenHeight >> 1) - (MenuForm.font.getHeight() >> 1) - 5);
                    } else {
                        Board.drawText(g, resumeLabel, Board.centerX(resumeLabel), (screenHeight >> 1) - (MenuForm.font.getHeight() >> 1) - 5);
                    }
                } else {
                    if (popupDismissed) {
                        popupDismissed = false;
                    }

                    int scrollX = GameScreen.pixelScroll >> 8;
                    if (RenderHelpers.font.stringWidth(hintMessage) > screenWidth) {
                        Board.drawText(g, hintMessage, scrollX, (screenHeight >> 1) - (MenuForm.font.getHeight() >> 1) - 5);
                    } else {
                        Board.drawText(g, hintMessage, Board.centerX(hintMessage), (screenHeight >> 1) - (MenuForm.font.getHeight() >> 1) - 5);
                    }
                }
            }
        }

        if (numberPadOpen) {
            drawKeypad(g);
        }

        // The dialog sits on a panel over the lower half of the screen, drawn 40 px above centre.
        if (dialogOpen) {
            g.setColor(10066224);
            RenderHelpers.drawPanel(g, 0, (GameUtil.getHeight() >> 1) - 10, GameUtil.getWidth(), (GameUtil.getHeight() >> 1) + 10);
            dialog.paint(g, 20, (screenHeight >> 1) - 20 - 20);
        }

        // Popups stay hidden until popupTimer has run out, which is also when they start taking
        // input.
        if (popup != null && popupTimer <= 0) {
            RenderHelpers.drawPanel(g, 0, GameUtil.getHeight() >> 1, GameUtil.getWidth(), GameUtil.getHeight() >> 1);

            try {
                popup.paint(g, 20, (screenHeight >> 1) - 20);
            } catch (Exception e) {
                new Sprite(ResourceLoader.load(-1, false), true);
            }
        }

        // The results screen is drawn once the solve is 5000 ms old and there are points to show,
        // and it covers everything drawn before it.
        if (elapsedMillis >= 5000 && !hintMode && levelPoints > 0) {
            try {
                g.setColor(12301);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Each results row is one font line plus 5 px tall; the panel holds three rows:
                // time, lives and points.
                int rowY = (GameUtil.getWidth() >> 1) - (MenuForm.font.getHeight() + 5 >> 1);
                Board.drawBanner(g, rowY, MenuForm.font.getHeight() + 5, true);
                MenuForm.font.drawString(g, GameUtil.getText(189), screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.TOP);
                rowY += MenuForm.font.getHeight() + 5;
                RenderHelpers.drawPanel(g, 0, rowY, GameUtil.getWidth(), (MenuForm.font.getHeight() + 5) * 3);
                // In time attack, the badge line appears for difficultyLevel 0, 1, 4 or 5 while
                // GameScreen's matching counter is still 0; drawing sets the counter to 1 and the
                // latch, and the latch keeps the line on later frames.
                if (timeAttackMode && !timeUp) {
                    int iconY = rowY + ((MenuForm.font.getHeight() + 5) * 3 >> 1);
                    int textY = rowY + (MenuForm.font.getHeight() + 5) * 3;
                    MenuForm.font.drawString(g, new StringBuffer().append(levelLabel).append(" ").append(formatTime(timeLeft)).toString(), screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.TOP);
                    int scrollX = GameScreen.pixelScroll >> 8;
                    if (difficultyLevel == 0 && GameScreen.spareCounterA == 0 || titleShownA) {
                        titleShownA = true;
                        Board.drawText(g, continueLabel, scrollX, textY);
                        // Shift binds more loosely than addition, so x is (20 + badge width)
                        // shifted right by 1; a 30 px badge gives 25.
                        Board.drawBadgeFirst(g, 20 + Board.firstBadge.getWidth() >> 1, iconY);
                        GameScreen.spareCounterA = 1;
                    } else if (difficultyLevel == 1 && GameScreen.spareCounterB == 0 || titleShownB) {
                        titleShownB = true;
                        Board.drawText(g, noteLabel, scrollX, textY);
                        Board.drawBadgeSecond(g, 20 + Board.firstBadge.getWidth() >> 1, iconY);
                        GameScreen.spareCounterB = 1;
                    } else if (difficultyLevel == 4 && GameScreen.spareCounterC == 0 || titleShownC) {
                        titleShownC = true;
                        Board.drawText(g, clearLabel, scrollX, textY);
                        Board.drawBadgeThird(g, 20 + Board.firstBadge.getWidth() >> 1, iconY);
                        GameScreen.spareCounterC = 1;
                    } else if (difficultyLevel == 5 && GameScreen.spareCounterD == 0 || titleShownD) {
                        titleShownD = true;
                        Board.drawText(g, hintLabel, scrollX, textY);
                        Board.drawBadgeFourth(g, 20 + Board.firstBadge.getWidth() >> 1, iconY);
                        GameScreen.spareCounterD = 1;
                    }
                } else {
                    // Outside time attack, or after time has run out, the first row shows total
                    // play time instead.
                    MenuForm.font.drawString(g, new StringBuffer().append(levelLabel).append(" ").append(formatTime(playTimeMillis)).toString(), screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.TOP);
                }

                rowY += MenuForm.font.getHeight() + 5;
                // Lives row; the bonus loop lowers this number as it converts lives into points.
                MenuForm.font.drawString(g, GameUtil.format(new StringBuffer().append(GameUtil.getText(65)).append(" ").append(livesLeft).toString(), new String[]{""}), screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.TOP);
                rowY += MenuForm.font.getHeight() + 5;
                MenuForm.font.drawString(g, new StringBuffer().append(bonusLabel).append(" ").append(levelPoints).toString(), screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.TOP);
                if (timeAttackMode) {
                    Board.drawOverlay(g);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Has no effect once the results screen is reached. Form and state changes only happen from
     * state 50, or from the pause state 9 or state 0 when unpausing.
     */
    public static void setPaused(boolean paused) {
        if (elapsedMillis >= 5000) {
            return;
        }

        boolean inPlay = RenderHelpers.state == 50 || !paused && ConfigValues.paused && RenderHelpers.state == 9;
        if (inPlay) {
            ConfigValues.paused = paused;
            // Pausing moves to state 9 and shows the pause menu; unpausing returns to state 50
            // with only command 9 until refreshPopup runs below.
            if (paused) {
                RenderHelpers.state = 9;
                mainForm.show();
            } else {
                RenderHelpers.state = 50;
                GameUtil.clearCommands();
                GameUtil.setCommand(9, 0);
            }
        }

        try {
            // Unpausing into play blocks keys for 300 ms and rebuilds the commands for whatever
            // overlay is current; unpausing in state 0 shows the main menu again.
            if (!paused) {
                if (RenderHelpers.state == 50) {
                    awaitingInput = false;
                    messageTimer = 300;
                    refreshPopup();
                } else if (RenderHelpers.state == 0) {
                    menuForm.show();
                }

            } else {
                // Pausing from play closes any popup and the dialog; resume then sets the mode's
                // in-progress flag, or clears the board in hint mode.
                if (inPlay) {
                    popup = null;
                    dialogOpen = false;
                    resume();
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes one key event; state 2 is ignored entirely, states 0 and 1 begin and end a board
     * digit or hold, and state 3 carries commands such as 9, 27, 14 and 5.
     */
    public static void handleKey(int state, int key) {
        if (state != 2) {
            GameUtil.getKeyCode(key);
            if (state == 3) {
                GameUtil.releaseKey(key);
            }

            // While paused, the pause menu gets the key and nothing else happens.
            if (paused) {
                mainForm.keyEvent(key, state);
            } else {
                // Keys that arrive while messageTimer is running are dropped; each accepted key
                // also resets the idle timer.
                if (messageTimer <= 0) {
                    levelElapsed = 0;
                    // Command 9 pauses from play: resume updates the in-progress flag,
                    // RenderHelpers.pauseRequested asks for the pause, and skipNextTick stops the
                    // next update from running a frame.
                    if (state == 3 && key == 9) {
                        System.out.println("pauseGame 4444444444444  pauseGame");
                        resume();
                        RenderHelpers.pauseRequested = true;
                        skipNextTick = true;
                    }

                    // Only one receiver gets the key: a visible popup first, then the dialog, then
                    // the board.
                    if (popup != null && popupTimer <= 0) {
                        popup.keyEvent(key, state);
                    } else if (dialogOpen) {
                        dialog.keyEvent(key, state);
                    } else {
                        boolean restart = false;
                        // On a solved board, only key 1 or key code 53 acts, and only when the
                        // game is over: no lives left after the results screen outside time
                        // attack, or time exhausted in time attack. The board is then cleared, and
                        // nextAction 2 makes update return 5.
                        if (board != null && board.isSolved()) {
                            new StringBuffer().append("").append(key).append(" ").append(state).toString();
                            if (key == 1 || GameUtil.getKeyCode(key) == 53) {
                                if (elapsedMillis >= 5000 && livesLeft <= 0 && !timeAttackMode || timeAttackMode && timeLeft <= 0) {
                                    restart = true;
                                }

                                if (restart) {
                                    Object unusedResult = null;
                                    resetBoard();
                                    GameUtil.clearCommands();
                                    nextAction = 2;
                                }
                            }
                        } else if (state == 3) {
                            // Command 27 opens the hint dialog with the lives count in its title;
                            // tutorial levels add 14 or 999 for the next level and 5 or 998 to
                            // replay, each with a 500 ms popup delay.
                            pendingCell = -1;
                            if (key == 27) {
                                dialogOpen = true;
                                dialog.setTitle((new StringBuffer()).append(GameUtil.getText(107)).append(" (").append(livesLeft).append(")").toString(), (Image)null, 1);
                                dialog.setSize(screenWidth - 40, screenHeight - 40);
                                dialog.show();
                            }

                            if (inLevel) {
                                if (key == 14 || key == 999) {
                                    Board2.showError = false;
                                    popup = null;
                                    popupTimer = 500;
                                    startLevel(board.level + 1);
                                    return;
                                }

                                if (key == 5 || key == 998) {
                                    popup = null;
                                    popupTimer = 500;
                                    startLevel(board.level);
                                    return;
                                }
                            }
                        } else if (!hintMode) {
                            // A state-0 event stores the key's digit in pendingCell, or -1 for
                            // keys without one.
                            if (state == 0 && (pendingCell = GameUtil.getDigit(key)) == -1) {
                                pendingCell = -1;
                            }

                            int numericKey;
                            int keypadValue;
                            int digit;
                            // Mode 0: a direction key in state 0 queues a cursor move unless a
                            // digit is awaited; a digit in state 0 while one is awaited starts the
                            // hold timer, so a long hold becomes a note in update.
                            if (inputMode == 0) {
                                numericKey = state;
                                keypadValue = GameUtil.getKeyCode(key);
                                digit = GameUtil.getDigit(key);
                                if (numericKey == 0) {
                                    if (!awaitingInput && digit != -1) {
                                        if (keypadValue == 52) {
                                            pendingDigit = 3;
                                        }

                                        if (keypadValue == 54) {
                                            pendingDigit = 4;
                                        }

                                        if (keypadValue == 50) {
                                            pendingDigit = 1;
                                        }

                                        if (keypadValue == 56) {
                                            pendingDigit = 2;
                                        }
                                    }

                                    if (inputHoldTimer == 0 && awaitingInput && digit != -1) {
                                        inputHoldTimer = 1;
                                    }
                                } else if (numericKey == 1 && pendingCell != -1) {
                                    if (awaitingInput) {
                                        board.setValue(pendingCell);
                                        awaitingInput = false;
                                    } else if (keypadValue == 53 && inputHoldTimer == 0 && board.fixedCells[Board2.cursorX][Board2.cursorY] <= 0) {
                                        awaitingInput = true;
                                    }

                                    inputHoldTimer = 0;
                                } else if (numericKey == 2 && !awaitingInput) {
                                    if (keypadValue == 52) {
                                        pendingDigit = 3;
                                    }

                                    if (keypadValue == 54) {
                                        pendingDigit = 4;
                                    }

                                    if (keypadValue == 50) {
                                        pendingDigit = 1;
                                    }

                                    if (keypadValue == 56) {
                                        pendingDigit = 2;
                                    }
                                }
                            } else if (inputMode == 1) {
                                numericKey = state;
                                if (state == 0) {
                                    if (inputHoldTimer == 0) {
                                        inputHoldTimer = 1;
                                    }
                                } else if (numericKey == 1) {
                                    if (pendingCell != -1 && GameUtil.getDigit(key) != -1) {
                                        if (inputHoldTimer < 750) {
                                            board.setValue(pendingCell);
                                        }
                                    } else {
                                        if ((keypadValue = GameUtil.getKeyCode(key)) == 52) {
                                            pendingDigit = 3;
                                        }

                                        if (keypadValue == 54) {
                                            pendingDigit = 4;
                                        }

                                        if (keypadValue == 50) {
                                            pendingDigit = 1;
                                        }

                                        if (keypadValue == 56) {
                                            pendingDigit = 2;
                                        }
                                    }

                                    inputHoldTimer = 0;
                                } else if (numericKey == 2 && pendingCell == -1) {
                                    if ((keypadValue = GameUtil.getKeyCode(key)) == 52) {
                                        pendingDigit = 3;
                                    }

                                    if (keypadValue == 54) {
                                        pendingDigit = 4;
                                    }

                                    if (keypadValue == 50) {
                                        pendingDigit = 1;
                                    }

                                    if (keypadValue == 56) {
                                        pendingDigit = 2;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Routes a pointer event: the pause menu while paused, the main menu in state 0, and in play
     * state 50 the dialog, then the popup, then the board and number pad. Type 1 selects a cell,
     * and type 0 presses a pad key.
     */
    public static void handlePointer(int x, int y, int type) {
        if (paused) {
            mainForm.pointerEvent(x, y, type);
        } else if (RenderHelpers.state == 0) {
            menuForm.pointerEvent(x, y, type);
        } else {
            if (RenderHelpers.state == 50) {
                int col;
                int row;
                int xCoord;
                int yCoord;
                if (dialogOpen) {
                    dialog.pointerEvent(x, y, type);
                } else if (popup != null) {
                    popup.pointerEvent(x, y, type);
                } else {
                    int keySize;
                    if (type == 1) {
                        // The grid origin is the screen centre minus 4.5 cells minus 6 px, and 14
                        // px more upward. Each column adds a 1 px gap plus 1 px per full 3-column
                        // block, minus 1. With width 240 and cellSize 20 the origin is 24, and
                        // column 4 starts at 24 + 80 + 1 - 1 + 4 = 108.
                        keySize = (screenWidth >> 1) - cellSize * 9 / 2 - 6;
                        int cell = (screenHeight >> 1) - cellSize * 9 / 2 - 6 - 14;

                        for(row = 0; row < 9; ++row) {
                            for(col = 0; col < 9; ++col) {
                                xCoord = keySize + col * cellSize + col / 3 - 1 + col;
                                yCoord = cell + row * cellSize + row / 3 - 1 + row;
                                // The comparisons are strict, so a touch on a cell's border hits
                                // no cell.
                                if (x > xCoord && y > yCoord && x < xCoord + cellSize && y < yCoord + cellSize) {
                                    board.selectCell(col, row);
                                    // Only cells whose fixedCells entry is 0 open the pad, and
                                    // opening always starts in value mode.
                                    if (board.fixedCells[col][row] == 0) {
                                        numberPadOpen = true;
                                        notesMode = false;
                                    }
                                }
                            }
                        }
                    }

                    // Big keys are width/5 wide, starting 2.5 keys left of centre; small keys are
                    // width/6 wide. Each hit area runs from 2 px inside the key to 4 px short of
                    // its size. At width 240, big key 2 sits at x 96 and takes taps with x from 99
                    // to 139.
                    if (type == 0 && numberPadOpen) {
                        xCoord = x;
                        keySize = screenWidth / 5;
                        col = screenWidth / 2 - keySize * 5 / 2;
                        row = screenWidth / 6;

                        for(yCoord = 0; yCoord < 11; ++yCoord) {
                            int bigKeyX = col + yCoord * keySize;
                            int bigKeyY = screenHeight - (screenHeight / 8 + keySize / 10) - 15 - 15;
                            int smallKeyX = col + yCoord * row;
                            int smallKeyY = screenHeight - screenHeight / 26 - 15 - 15;
                            int bigEnd = keySize - 4;
                            int smallEnd = row - 4;
                            if (xCoord > bigKeyX + 2 && y > bigKeyY + 2 && xCoord < bigKeyX + bigEnd && y < bigKeyY + bigEnd) {
                                // Big-row index i below 6 enters i + 1; small-row index i below 4
                                // enters i + 6, index 4 clears the cell with 0, and index 5 flips
                                // notesMode while leaving the pad open.
                                if (yCoord < 6) {
                                    if (notesMode) {
                                        board.toggleNote(yCoord + 1);
                                    } else {
                                        board.setValue(yCoord + 1);
                                    }

                                    numberPadOpen = false;
                                }
                            } else if (xCoord > smallKeyX + 2 && y > smallKeyY + 2 && xCoord < smallKeyX + smallEnd && y < smallKeyY + smallEnd) {
                                if (yCoord < 4) {
                                    if (notesMode) {
                                        board.toggleNote(yCoord + 6);
                                    } else {
                                        board.setValue(yCoord + 6);
                                    }

                                    numberPadOpen = false;
                                }

                                if (yCoord == 4) {
                                    board.setValue(0);
                                    numberPadOpen = false;
                                }

                                if (yCoord == 5) {
                                    notesMode = !notesMode;
                                }
                            }
                        }

                        // Checked after the key test: any touch above height - 105 or below height
                        // - 15 closes the pad. On a 320 px screen, only y from 215 to 305 keeps it
                        // open.
                        if (y < screenHeight - 105 || y > screenHeight - 15) {
                            numberPadOpen = false;
                        }
                    }
                }
            }

        }
    }

    /**
     * Adds a finished game to the totals unless the board is a demo; timed-out and hinted games
     * count 0 points and never set a best time. A stored 0 in totalDistance or bestScore counts as
     * unset and is replaced by the first result. The mode's in-progress flag is cleared even when
     * the totals update throws.
     */
    public static void recordResult() {
        try {
            if (!board.demo) {
                if (timeUp || hintMode) {
                    levelPoints = 0;
                }

                statsTotals[0]++;
                statsTotals[1] += playTimeMillis;
                statsTotals[2] += levelPoints;
                StatsScreen.gamesPlayed[board.difficulty]++;
                StatsScreen.totalScore[board.difficulty] += levelPoints;
                StatsScreen.totalTime[board.difficulty] += playTimeMillis;
                if ((StatsScreen.totalDistance[board.difficulty] == 0 || playTimeMillis < StatsScreen.totalDistance[board.difficulty]) && !timeUp && !hintMode) {
                    StatsScreen.totalDistance[board.difficulty] = playTimeMillis;
                }

                if (StatsScreen.bestScore[board.difficulty] == 0 || levelPoints > StatsScreen.bestScore[board.difficulty]) {
                    StatsScreen.bestScore[board.difficulty] = levelPoints;
                }
            }
        } catch (Exception e) {
        }

        if (timeAttackMode) {
            RenderHelpers.timeAttackInProgress = false;
        } else {
            RenderHelpers.gameInProgress = false;
        }

        RenderHelpers.updateMenu();
    }

    /**
     * Rebuilds the difficulty menu from scratch with five options, whose point labels 25, 50, 75,
     * 100 and 125 match the tutorial starting value and levelBonus; it also resets the frame
     * counter and reads the screen size again.
     */
    public static void showMenu() {
        frameCounter = 0;
        screenWidth = GameUtil.getWidth();
        screenHeight = GameUtil.getHeight();
        menuForm = new MenuForm();
        menuForm.setup(0, 6, 0);
        menuForm.setTitle(GameUtil.getText(105), (Image)null, 1);
        menuForm.addOption(0, GameUtil.getText(96), (Image[])null, new String[]{(new StringBuffer()).append("").append(25).append(GameUtil.getText(95)).toString()}, (Image[])null, -2);
        menuForm.addOption(1, GameUtil.getText(98), (Image[])null, new String[]{(new StringBuffer()).append("50").append(GameUtil.getText(95)).toString()}, (Image[])null, 0);
        menuForm.addOption(2, GameUtil.getText(99), (Image[])null, new String[]{(new StringBuffer()).append("75").append(GameUtil.getText(95)).toString()}, (Image[])null, 1);
        menuForm.addOption(3, GameUtil.getText(100), (Image[])null, new String[]{(new StringBuffer()).append("100").append(GameUtil.getText(95)).toString()}, (Image[])null, 2);
        menuForm.addOption(4, GameUtil.getText(101), (Image[])null, new String[]{(new StringBuffer()).append("125").append(GameUtil.getText(95)).toString()}, (Image[])null, 3);
        int left = 0;
        int bottom = screenHeight - 10;
        menuForm.setSoftKeys(0, 0);
        menuForm.setSize(screenWidth - 10, bottom);
        menuForm.show();
    }

    /**
     * Rebuilds the soft commands for whatever is on top, in priority order: visible popup, results
     * screen, dialog, tutorial level, then normal play. The results screen offers command 1 only
     * once the game is over. Normal play gets 9 and 27, leaving out 27 in time attack with no
     * lives, and nothing while a popup delay runs.
     */
    private static void refreshPopup() {
        GameUtil.clearCommands();
        if (popup != null && popupTimer <= 0) {
            popup.show();
        } else if (elapsedMillis >= 5000) {
            if (popupTimer <= 0 && (livesLeft <= 0 && !timeAttackMode || timeAttackMode && timeLeft <= 0)) {
                GameUtil.setCommand(1, 0);
            }
        } else if (dialogOpen) {
            dialog.show();
        } else if (!hintMode && inLevel && board.level < 5) {
            if (popupTimer <= 0) {
                GameUtil.setCommand(14, 0);
                GameUtil.setCommand(5, 0);
            }
        } else if (!hintMode && popupTimer <= 0 && (board == null || !board.isSolved())) {
            GameUtil.setCommand(9, 3);
            if (!timeAttackMode) {
                GameUtil.setCommand(27, 1);
            } else if (livesLeft > 0) {
                GameUtil.setCommand(27, 1);
            }
        }

    }

    /**
     * Levels 0 to 5 queue their intro popup (texts 66 to 71) after 500 ms and start a fresh
     * tutorial board; level 6 or above just ends the tutorial. With the popup delay pending, the
     * refreshPopup call normally adds no commands until the popup has been shown.
     */
    public static void startLevel(int targetLevel) {
        if (targetLevel == 0) {
            showPopup(GameUtil.getText(66), GameUtil.getText(96), 500);
        }

        if (targetLevel == 1) {
            showPopup(GameUtil.getText(67), GameUtil.getText(96), 500);
        }

        if (targetLevel == 2) {
            showPopup(GameUtil.getText(68), GameUtil.getText(96), 500);
        }

        if (targetLevel == 3) {
            showPopup(GameUtil.getText(69), GameUtil.getText(96), 500);
        }

        if (targetLevel == 4) {
            showPopup(GameUtil.getText(70), GameUtil.getText(96), 500);
        }

        if (targetLevel == 5) {
            showPopup(GameUtil.getText(71), GameUtil.getText(96), 500);
        }

        if (targetLevel >= 6) {
            inLevel = false;
        } else {
            board = new Board2(true, targetLevel);
            inLevel = true;
            refreshPopup();
        }

    }

    /**
     * Builds a one-item popup with message as its title, left untitled when message is empty, and
     * title as its item. A timeout of 0 shows it at once; otherwise update counts popupTimer down
     * and shows it later. popupPending picks the soft keys.
     */
    public static void showPopup(String title, String message, int timeoutTicks) {
        popup = new MenuForm();
        popup.setup(1, 1, 1);
        if (message.length() > 0) {
            popup.setTitle(message, (Image)null, 1);
        }

        popup.addItem(0, 1, title, (Image[])null, 1);
        popup.setSize(GameUtil.getWidth() - 40, GameUtil.getHeight() >> 1);
        if (!popupPending) {
            popup.setSoftKeys(1, 0);
        } else {
            popup.setSoftKeys(5, 1);
        }

        popupTimer = timeoutTicks;
        if (timeoutTicks == 0) {
            popup.show();
        }

    }

    /**
     * Draws one frame of the grid tile sprite, shifted by -2, +6; it does nothing until that
     * sprite is loaded and prints any error instead of throwing.
     */
    public static void drawTile2(int tileId, int x, int y) {
        try {
            if (gridTiles != null) {
                gridTiles.resetTo(tileId);
                gridTiles.drawAt(x - 2, y + 6);
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("Error in Sudoku::drawTile(): ").append(e).toString());
        }

    }

    /**
     * Centres the background sprite 4 px above the middle of the screen; it does nothing until the
     * sprite is loaded.
     */
    public static void drawPuzzleBackground() {
        try {
            if (backgroundTile != null) {
                backgroundTile.drawAt(GameUtil.getWidth() >> 1, (GameUtil.getHeight() >> 1) - 4);
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("Error in Sudoku::drawPuzzleBG(): ").append(e).toString());
        }

    }

    /**
     * Draws two 40 px strips and the pad keys: indices 0 to 4 in the big row, 5 to 8 in the small
     * row, then the special keys 9 and 10. At width 240 the big row starts at 0 + 240/4/6 = 10,
     * and small key 5 at 120 - 144 + 40 = 16. It needs buttonImages, and noteImages in notes mode.
     */
    private static void drawKeypad(Graphics g) {
        int keyWidth = screenWidth / 5;
        int bigStart = screenWidth / 2 - keyWidth * 5 / 2;
        bigStart += screenWidth / 4 / 6;
        int smallWidth = screenWidth / 6;
        int smallStart = screenWidth / 2 - keyWidth * 6 / 2;
        g.setColor(9674546);
        int keyRow = screenHeight - (screenHeight / 8 + keyWidth / 10) - 15 - 5;
        g.fillRect(9, keyRow, screenWidth - 18, 40);
        keyRow = screenHeight - screenHeight / 26 - 15 - 5;
        g.fillRect(9, keyRow, screenWidth - 18, 40);

        for(int xCoord = 0; xCoord < 11; ++xCoord) {
            if (xCoord < 5) {
                if (notesMode) {
                    noteImages[0].resetTo(xCoord);
                    noteImages[0].draw(g, bigStart + xCoord * keyWidth + keyWidth / 2 - keyWidth / 7, screenHeight - (screenHeight / 8 + keyWidth / 10) - 15 - 26 + keyWidth / 2);
                } else {
                    buttonImages[0].resetTo(xCoord);
                    buttonImages[0].draw(g, bigStart + xCoord * keyWidth, screenHeight - (screenHeight / 8 + keyWidth / 10) - 15);
                }
            }

            if (xCoord >= 5 && xCoord < 9) {
                if (notesMode) {
                    noteImages[0].resetTo(xCoord);
                    noteImages[0].draw(g, smallStart + (xCoord - 4) * smallWidth + smallWidth / 2 - smallWidth / 6, screenHeight - screenHeight / 26 - 15 - 26 + keyWidth / 2);
                } else {
                    buttonImages[0].resetTo(xCoord);
                    buttonImages[0].draw(g, smallStart + (xCoord - 4) * smallWidth, screenHeight - screenHeight / 26 - 15);
                }
            }

            if (xCoord == 9) {
                buttonImages[2].resetTo(9);
                // Key 9 draws a separate image with anchor 20, which is Graphics.TOP |
                // Graphics.LEFT.
                g.drawImage(GameUtil.getImage(65566), (screenWidth - screenWidth / 4) / 2 + smallWidth * 5 / 4 + screenHeight / 13 - 1, screenHeight - screenHeight / 26 - 6 - 15, 20);
            } else if (xCoord == 10) {
                buttonImages[2].resetTo(10);
                buttonImages[2].draw(g, (screenWidth - screenWidth / 4) / 2 + smallWidth * 5 / 4 + screenWidth / 11 * 3, screenHeight - screenHeight / 26 - 7 - 15);
            }
        }

    }

    /**
     * Tutorial levels are left untouched; hint mode clears the board, and otherwise the mode's
     * in-progress flag is set and the menu refreshed.
     */
    public static void resume() {
        if (inLevel) {
            return;
        }

        if (hintMode) {
            resetBoard();
        } else {
            if (timeAttackMode) {
                RenderHelpers.timeAttackInProgress = true;
            } else {
                RenderHelpers.gameInProgress = true;
            }

            RenderHelpers.updateMenu();
        }

    }

    /**
     * One frame. The badges animate on every call; everything else runs only once at least 16 ms
     * have been banked, with the step capped at 333 ms so a long stall cannot make timers jump.
     * With calls of 10 ms each, the first returns 0 and the second runs a 20 ms step.
     */
    public static int update(int i) {
        Board.firstBadge.advanceTime(i);
        Board.secondBadge.advanceTime(i);
        Board.thirdBadge.advanceTime(i);
        Board.fourthBadge.advanceTime(i);
        elapsedTicks += i;
        if ((tickAccumulator += i) < 16) {
            return 0;
        } else {
            int elapsed = tickAccumulator;
            if (elapsed > 333) {
                elapsed = 333;
            }

            tickAccumulator = 0;
            // In stateCode 0, GameScreen.savedLevelB is cleared and fadeOffset set only when
            // RenderHelpers.started is true and savedLevelB is -1 or less.
            if (stateCode == 0) {
                MemoryHelper.freeMemory();
                if (!RenderHelpers.started || GameScreen.savedLevelB > -1) {
                    return 34;
                }

                GameScreen.savedLevelB = -1;
                fadeOffset = -(-1 * Board.scrollStart) << 8;
                return 34;
            } else if (stateCode == 5) {
                MemoryHelper.freeMemory();
                return 27;
            } else {
                if (warmupMillis < 2000) {
                    warmupMillis += elapsed;
                }

                if (warmupMillis >= 2000) {
                    shakeOffset -= Board.scaledStep(50, elapsed);
                    if (shakeOffset >> 8 < 0) {
                        shakeOffset = Board.scrollStart << 8;
                    }
                }

                int[] action;
                // While paused, only the pause menu runs: choice 13 unpauses, and 27 leaves the
                // screen through state 15 and a return of 27.
                if (paused) {
                    GameMidlet.repaintRequested = true;
                    if ((action = mainForm.update(elapsed)) != null) {
                        if (action[1] == 13) {
                            setPaused(false);
                        } else if (action[1] == 27 || action[0] == 0 && action[1] == 13) {
                            paused = false;
                            RenderHelpers.state = 15;
                            return 27;
                        }
                    }
                } else {
                    if (RenderHelpers.state == 50) {
                        if (nextAction == 1) {
                            nextAction = 0;
                            RenderHelpers.state = 0;
                            return 27;
                        }

                        if (nextAction == 2) {
                            nextAction = 0;
                            RenderHelpers.state = 50;
                            return 5;
                        }

                        // Scrolls the text 30 units per scaled step, wrapping back to
                        // Board.scrollStart once continueLabel has fully left the left edge.
                        GameScreen.pixelScroll -= Board.scaledStep(30, elapsed);
                        if ((GameScreen.pixelScroll >> 8) + Board.textWidth(continueLabel) < 0) {
                            GameScreen.pixelScroll = Board.scrollStart << 8;
                        }

                        if (skipNextTick) {
                            skipNextTick = false;
                            return 0;
                        }

                        // Tells GameScreen whether something covers the board or the puzzle is
                        // finished.
                        if (popup != null || dialogOpen || hintMode || board.isSolved()) {
                            GameScreen.dialogOpen = true;
                        } else {
                            GameScreen.dialogOpen = false;
                        }

                        // Time runs only on an unsolved board.
                        if (board != null && !board.isSolved()) {
                            if (popup == null && !dialogOpen) {
                                playTimeMillis += elapsed;
                            }

                            if (levelElapsed < 600000) {
                                elapsedTotal += elapsed;
                            }

                            levelElapsed += elapsed;
                            if (timeAttackMode) {
                                // At play 900500, timeLeft is 500 and shows "00:00". At 901000
                                // time is up: the popup opens at once, play is pulled back by 1000
                                // to 900000 so the recorded time is 15:00, and recordResult stores
                                // 0 points because timeUp is set.
                                timeLeft = 901000 - playTimeMillis;
                                if (playTimeMillis >= 901000 && !timeUp) {
                                    timeWarning = true;
                                    timeUp = true;
                                    showPopup(GameUtil.getText(188), GameUtil.getText(messageIds[difficultyLevel]), 0);
                                    playTimeMillis -= 1000;
                                    recordResult();
                                }

                                // For as long as timeWarning stays set, every frame cuts the
                                // commands down to command 1.
                                if (timeWarning) {
                                    GameUtil.clearCommands();
                                    GameUtil.setCommand(1, 0);
                                }
                            }
                        }

                        if (needsRefresh) {
                            refreshPopup();
                            needsRefresh = false;
                        }

                        if (messageTimer > 0) {
                            messageTimer -= elapsed;
                        }

                        if (inLevel && popupDismissed) {
                            popup = null;
                            popupTimer = 0;
                        }

                        // Popup choices with action[0] 0 end the popup: 1 closes it, or after
                        // time-up resets the board and restarts; 5 closes it or a nested popup; 2
                        // closes it; 13 and 7 restart. action[0] 1 opens a nested info popup
                        // chosen by action[1] from 12 to 15.
                        if (popup != null) {
                            if (popupTimer <= 0) {
                                if ((action = popup.update(elapsed)) != null) {
                                    if (action[0] == 0) {
                                        if (action[1] == 1) {
                                            if (timeWarning) {
                                                popup = null;
                                                resetBoard();
                                                nextAction = 2;
                                                timeWarning = false;
                                                return 0;
                                            }

                                            popup = null;
                                            messageTimer = 300;
                                            refreshPopup();
                                        } else if (action[1] == 5) {
                                            // A nested popup closes back to play and clears
                                            // popupPending, so later popups get the normal soft
                                            // keys.
                                            if (popupPending) {
                                                int[] unusedCommand = new int[]{1, 1004};
                                                popupPending = false;
                                                popup = null;
                                                return 0;
                                            }

                                            popup = null;
                                        } else if (action[1] == 13) {
                                            popup = null;
                                            nextAction = 2;
                                        } else if (action[1] == 2) {
                                            popup = null;
                                            messageTimer = 300;
                                            refreshPopup();
                                        } else if (action[1] == 7) {
                                            popup = null;
                                            nextAction = 2;
                                        }
                                    } else if (action[0] == 1) {
                                        popupPending = true;
                                        if (action[1] == 12) {
                                            showPopup(GameUtil.getText(112), GameUtil.getText(116), 0);
                                        } else if (action[1] == 13) {
                                            if (inputMode == 0) {
                                                showPopup(GameUtil.getText(80), GameUtil.getText(117), 0);
                                            } else {
                                                showPopup(GameUtil.getText(81), GameUtil.getText(117), 0);
                                            }
                                        } else if (action[1] == 14) {
                                            showPopup(GameUtil.getText(118), GameUtil.getText(119), 0);
                                        } else if (action[1] == 15) {
                                            showPopup(GameUtil.getText(120), GameUtil.getText(121), 0);
                                        }
                                    }
                                }

                                // an open popup takes the whole frame
                                return 0;
                            } else {
                                // Still delayed: count down and show the popup when the delay runs
                                // out; the frame then continues below.
                                popupTimer -= elapsed;
                                if (popupTimer <= 0) {
                                    popup.show();
                                }
                            }
                        }

                        // Dialog choices 1 to 3 cost one life each: 1 calls board.revealCell, 2
                        // runs one solveStep (falling back to autoFill) and marks the hint cell
                        // with 5, and 3 calls clearMistakes. With no lives left, a popup with text
                        // 85 appears after 150 ms instead. Choice 5 just closes the dialog.
                        if (dialogOpen) {
                            if ((action = dialog.update(elapsed)) != null) {
                                if (action[0] == 0) {
                                    if (action[1] == 5) {
                                        dialogOpen = false;
                                        refreshPopup();
                                    }
                                } else if (action[0] == 1) {
                                    if (action[1] >= 1 && action[1] <= 3 && livesLeft <= 0) {
                                        showPopup(GameUtil.getText(85), (new StringBuffer()).append(GameUtil.getText(107)).append(" (").append(livesLeft).append(")").toString(), 150);
                                    } else {
                                        if (action[1] == 1) {
                                            Board2.showError = false;
                                            board.revealCell();
                                        } else if (action[1] == 2) {
                                            Board2.showError = false;
                                            if (!board.solveStep(true)) {
                                                board.autoFill(true, true);
                                            }

                                            board.validate(false);
                                            board.marks[board.hintX][board.hintY] = 5;
                                        } else if (action[1] == 3) {
                                            board.clearMistakes(false);
                                        }

                                        messageTimer = 300;
                                        dialogOpen = false;
                                        refreshPopup();
                                        if (action[1] >= 1 && action[1] <= 3) {
                                            --livesLeft;
                                            GameUtil.format(GameUtil.getText(65), new String[]{(new StringBuffer()).append("").append(livesLeft).toString()});
                                        }
                                    }
                                }
                            }
                        } else {
                            // A hold that goes from 740 to 760 ms crosses 750 once, toggling the
                            // note and ending any wait for a digit; later frames keep growing the
                            // timer without toggling again.
                            if (inputHoldTimer > 0) {
                                int oldHold = inputHoldTimer;
                                inputHoldTimer += elapsed;
                                if (oldHold < 750 && inputHoldTimer >= 750 && (awaitingInput || inputMode == 1)) {
                                    board.toggleNote(pendingCell);
                                    awaitingInput = false;
                                }
                            }

                            if (board != null) {
                                board.update(elapsed);
                                board.moveCursor(pendingDigit);
                                pendingDigit = 0;
                                if (board.isSolved()) {
                                    // A solved tutorial level moves on to the next one at once.
                                    if (inLevel) {
                                        startLevel(board.level + 1);
                                    } else {
                                        if (elapsedMillis == 0) {
                                            GameUtil.clearCommands();
                                        }

                                        // Crossing 5000 ms opens the results screen: commands are
                                        // cleared, and command 1 is offered when no lives are left
                                        // outside time attack; in hint mode the board is reset
                                        // instead, and update returns 5 on the next frame.
                                        int previousMillis = elapsedMillis;
                                        elapsedMillis += elapsed;
                                        if (previousMillis < 5000 && elapsedMillis >= 5000) {
                                            if (!hintMode) {
                                                GameUtil.clearCommands();
                                                if (livesLeft <= 0 && !timeAttackMode) {
                                                    GameUtil.clearCommands();
                                                    GameUtil.setCommand(1, 0);
                                                }
                                            } else {
                                                resetBoard();
                                                nextAction = 2;
                                            }
                                        }
                                    }

                                    if (timeAttackMode) {
                                        RenderHelpers.timeAttackInProgress = false;
                                    } else {
                                        RenderHelpers.gameInProgress = false;
                                    }

                                    // In time attack, the solve effect advances at a quarter of
                                    // the elapsed time.
                                    if (timeAttackMode) {
                                        Board.effect.advanceTime(elapsed >> 2);
                                        Board.updateEffects(elapsed);
                                    }
                                } else if (hintMode) {
                                    hintTimer += elapsed;
                                    if (hintTimer > 75) {
                                        hintTimer -= 75;
                                        if (!board.solveStep(true)) {
                                            board.autoFill(true, true);
                                        }
                                    }
                                }

                                if (elapsedMillis >= 5000) {
                                    bonusTimer += elapsed;
                                    // Normal game: every 300 ms one life becomes scorePerUnit
                                    // points. Three lives at difficulty 1 add 45 over three steps,
                                    // and the last step offers command 1.
                                    if (!timeAttackMode) {
                                        if (livesLeft > 0 && bonusTimer > 300) {
                                            bonusTimer -= 300;
                                            --livesLeft;
                                            levelPoints += scorePerUnit[board.difficulty];
                                            if (livesLeft <= 0) {
                                                GameUtil.clearCommands();
                                                GameUtil.setCommand(1, 0);
                                            }
                                        }
                                    } else if (timeUp) {
                                        if (bonusTimer > 300 && timeLeft < -1) {
                                            if (playTimeMillis <= 1800000) {
                                                levelPoints = bonusByLevelAlt[difficultyLevel];
                                            } else {
                                                levelPoints = fallbackBonusByLevel[difficultyLevel];
                                            }

                                            if (timeLeft <= -1) {
                                                timeLeft = 0;
                                                recordResult();
                                                GameUtil.clearCommands();
                                                GameUtil.setCommand(1, 0);
                                            }
                                        }
                                    } else if (timeLeft > 0 && bonusTimer > 50) {
                                        bonusTimer -= 50;
                                        if (board.difficulty == 3) {
                                            timeLeft -= 2000;
                                        } else if (board.difficulty == 2) {
                                            timeLeft -= 5000;
                                        } else {
                                            timeLeft -= 10000;
                                        }

                                        ++levelPoints;
                                        if (timeLeft <= 0) {
                                            timeLeft = 0;
                                            recordResult();
                                            GameUtil.clearCommands();
                                            GameUtil.setCommand(1, 0);
                                        }
                                    }
                                }
                            }

                            // tileSets animates on every play frame where the dialog is closed, so
                            // it must be loaded before play starts.
                            tileSets[0].advanceTime(elapsed);
                            tileSets[1].advanceTime(elapsed);
                        }
                    }
                }

                return 0;
            }
        }
    }

    /**
     * nextInt() % j lies strictly between -j and j, so its absolute value runs from 0 to j - 1,
     * for example 0 to 8 for j = 9; j = 0 throws ArithmeticException.
     */
    public static int randomInt(int j) {
        int random = Math.abs(ConfigValues.random.nextInt() % j);
        return random;
    }

    /**
     * Splits milliseconds into h:mm:ss, leaving out the hour part when it is 0 and not padding
     * hours. 3725000 gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, so "1:02:05".
     */
    private static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds -= hours * 3600) / 60;
        seconds -= minutes * 60;
        String timeString = "";
        if (hours > 0) {
            timeString = (new StringBuffer()).append(timeString).append("").append(hours).append(":").toString();
        }

        if (minutes < 10) {
            timeString = (new StringBuffer()).append(timeString).append("0").toString();
        }

        timeString = (new StringBuffer()).append(timeString).append("").append(minutes).append(":").toString();
        if (seconds < 10) {
            timeString = (new StringBuffer()).append(timeString).append("0").toString();
        }

        timeString = (new StringBuffer()).append(timeString).append("").append(seconds).toString();
        return timeString;
    }

    /**
     * Ends the current game: clears the mode's in-progress flag, the lives and both play times,
     * and zeroes values, fixedCells and notes for all 81 cells, so board must exist. Both loops
     * run from 0 to 8, so the swapped index names still cover every cell.
     */
    private static void resetBoard() {
        if (timeAttackMode) {
            RenderHelpers.timeAttackInProgress = false;
        } else {
            RenderHelpers.gameInProgress = false;
        }

        livesLeft = 0;
        playTimeMillis = 0;
        elapsedTotal = 0;

        for(int pos = 0; pos < 9; ++pos) {
            for(int y = 0; y < 9; ++y) {
                board.values[y][pos] = 0;
                board.fixedCells[y][pos] = 0;
                board.notes[y][pos] = 0;
            }
        }

        boardDirty = false;
        board.modified = false;
        RenderHelpers.updateMenu();
    }
}
