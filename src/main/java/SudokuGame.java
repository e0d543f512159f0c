/*
 * Runs one Sudoku round. Static state holds the board, timers, score, dialogs and level-select
 * cursor, and SudokuScreen, GameEngine and GameView read and write that state too. updateLogic is
 * the per-frame entry point: it batches time into steps of at least 16 ms, moves the level-select
 * grid and its marquee, and while SudokuScreen.currentState is 50 hands the step to updateTick.
 * updateTick advances play time, dialog and hint-menu input, auto-solving, the five-second solved
 * countdown and the score tally. Keys enter through handleKeyEvent and go either to the menu or to
 * handleKey. handleKey sends them to the open dialog, the hint menu, the tutorial or the digit
 * handlers, which leave pendingKeyDir and pendingKey for the next updateTick. updateTick and paint
 * use trophySprite, hintSprite and the other dialog sprites without null checks, so
 * loadSceneAssets(8) has to have run first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SudokuGame {
    public static Banner menu;
    public static GameEngine playerState;
    public static boolean inMenu;
    /**
     * Set to 2 by requestRestart. When currentState is 50, updateLogic reads it: 1 returns 27 and
     * moves to state 0, 2 returns 5. Each is cleared to 0 once handled.
     */
    public static int pendingAction;
    public static byte[] savedGame;
    public static int focusIndex;
    /**
     * cursorX (0..3) and cursorY (0..1) address a 4-by-2 grid on each level-select page, so one
     * page holds 8 entries.
     */
    public static int cursorX;
    public static int cursorY;
    public static int pageIndex;
    /**
     * Horizontal page offset in fixed point, shifted left 8 bits; it settles at minus pageIndex
     * times the screen width.
     */
    public static int scrollOffset;
    /**
     * Page scroll speed in fixed-point pixels per second (plus or minus 256000). While it is
     * nonzero, updateLogic ignores keyState.
     */
    public static int scrollSpeed;
    public static int uptime;
    /**
     * Bit flags read by updateLogic. 1 decrements cursorX, 2 increments it, 4 decrements cursorY,
     * 8 increments it, and 0x10 confirms the focused entry.
     */
    public static int keyState;
    /**
     * updateLogic treats 0 the same as the 0x10 confirm bit, and 5 as a request that returns 27.
     */
    public static int lastKey = -1;
    /**
     * Milliseconds gathered since the last logic step; updateLogic waits until 16 have built up.
     */
    public static int frameAccum;
    public static boolean needsReload;
    public static int pageCount;
    /**
     * meterValue is the fixed-point x of the scrolling name of the focused entry, and meterLimit
     * is that name's width in pixels. phaseTime holds the name still for 2000 ms before it starts
     * scrolling.
     */
    public static int meterValue;
    public static int meterLimit;
    public static int phaseTime;
    public static String[] labels = new String[5];
    public static String[] spriteNames = new String[33];
    public static TextFont spriteLoader;
    /**
     * pointsPerLevel, hintsPerLevel and bonusPerLevel are indexed by board.level (0..3). They give
     * the starting score, the starting hints and the points each unused hint is worth at the end
     * of an untimed round.
     */
    private static final int[] pointsPerLevel = {50, 75, 100, 125};
    private static final int[] hintsPerLevel = {8, 5, 3, 1};
    private static final int[] bonusPerLevel = {10, 15, 25, 50};
    /**
     * Indexed by difficulty (0..5) to choose the time-up message text.
     */
    private static int[] messageIds = {381, 382, 383, 384, 385, 386};
    /**
     * In timed mode this is 901000 minus elapsedMs. After a timed solve it is drained step by step
     * as bonus points.
     */
    private static int timeLeft;
    public static final int[] difficultyTiers = {0, 1, 2, 2, 3, 3};
    /**
     * scoreTableA gives the starting score of a timed round by difficulty. updateTick replaces
     * roundScore with scoreTableB or scoreTableC after the round, depending on whether elapsedMs
     * is within 1800000.
     */
    public static final int[] scoreTableA = {150, 200, 250, 350, 400, 450};
    public static final int[] scoreTableB = {75, 100, 125, 175, 200, 250};
    public static final int[] scoreTableC = {35, 50, 60, 85, 100, 125};
    public static SudokuBoard board;
    public static SudokuBoard backupBoard;
    public static SudokuBoard editBoard;
    public static Banner pauseMenu;
    public static boolean hintMenuOpen;
    public static boolean autoSolving;
    public static boolean restoring;
    public static boolean showOverlay;
    public static boolean tutorial;
    public static boolean finishedShown;
    /**
     * Milliseconds since the board was solved. At 5000 the bonus tally begins and paint shows the
     * result screen.
     */
    public static int solveTimer;
    /**
     * Builds up time so an auto-solve places one cell every 75 ms.
     */
    public static int bonusTimer;
    /**
     * While positive, handleKey drops every key. Dialogs set it to 300 when they close so the
     * closing key does not also reach the board.
     */
    public static int keyLockTimer;
    /**
     * Play time in ms. updateTick stops adding to it while a dialog or the hint menu is open.
     */
    public static int elapsedMs;
    public static int moveCount;
    public static int errorCount;
    /**
     * Grows with play only while idleTime is under 600000 ms; handleKey sets idleTime back to 0 on
     * each key.
     */
    public static int activeTime;
    public static int hintCount;
    public static int pauseTime;
    public static int idleTime;
    /**
     * Starts at -1000, so after solveTimer reaches 5000 the first 300 ms tally tick comes only
     * once 1300 ms more have passed.
     */
    public static int actionTimer;
    public static int roundScore;
    public static int hintsLeft;
    public static int bonusScore;
    public static int penaltyScore;
    public static Banner activeDialog;
    /**
     * Countdown before activeDialog shows. The dialog draws and takes keys only when this is 0 or
     * less.
     */
    public static int elapsedTime;
    public static Banner helpMenu;
    public static SudokuBoard levelBoard;
    public static int screenWidth = Strings.getScreenWidth();
    public static int screenHeight = Strings.getScreenHeight();
    public static int softkeyHeight;
    public static Random random = new Random();
    public static boolean timedMode;
    public static boolean aMarkDrawn;
    public static boolean bMarkDrawn;
    public static boolean cMarkDrawn;
    public static boolean dMarkDrawn;
    public static int difficulty;
    public static boolean levelDone;
    public static boolean timeUp = false;
    public static boolean pendingMove;
    /**
     * pendingKeyDir (1..4) is handed to board.moveCursor on the next tick and then cleared.
     * pendingKey holds the digit of the last key, or -1.
     */
    private static int pendingKeyDir;
    private static int pendingKey;
    /**
     * 0 when no key is held. A press sets it to 1 and updateTick adds delta; crossing 750 ms
     * counts as a long press.
     */
    private static int holdTimer;
    /**
     * 0 sends digits and moves through handleKeyDown, 1 through handleKeyUp.
     */
    public static int inputMode;
    public static int tileHeight = 0;
    public static int tileHalfHeight = 0;
    private static int[] touchPoint = new int[2];
    public static boolean needsLayout = true;
    private static boolean hintEnabled = false;
    private static Banner dialogMenu;
    public static boolean solved = false;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static boolean freePlay = false;
    public static boolean checked = false;
    public static boolean helpShown = false;
    public static boolean statsShown = false;
    /**
     * Tells showDialog to arm item 5 instead of item 1. updateTick clears it when that info dialog
     * closes.
     */
    private static boolean infoDialog = false;
    public static boolean skipDialogs = false;
    public static boolean exiting = false;
    public static int initialWidth = 0;
    public static int initialHeight = 0;
    public static String winTitle;
    public static String hintLabel;
    public static String timeLabel;
    public static String loseTitle;
    public static String scoreLabel;
    public static String[] difficultyNames;
    public static String easyLabel;
    public static String mediumLabel;
    public static String hardLabel;
    public static String expertLabel;
    /**
     * [0] counts recorded rounds, [1] sums their elapsedMs and [2] sums their scores.
     */
    public static int[] statsCounts = new int[3];
    public static AnimationPlayer tileSprite;
    public static AnimationPlayer[] tileSprites;
    public static AnimationPlayer puzzleBackground;
    public static AnimationPlayer cursorSprite;
    public static AnimationPlayer menuIcon;
    public static AnimationPlayer frameSprite;
    public static AnimationPlayer[] effectSprites;
    public static AnimationPlayer[] animSprites;
    public static AnimationPlayer levelSprite;
    public static AnimationPlayer hintSprite;
    public static AnimationPlayer trophySprite;
    public static AnimationPlayer timeUpSprite;
    public static AnimationPlayer menuSprite;
    /**
     * Chooses which sprite paint draws beside the dialog: 0 level, 1 and 3 hint, 2 trophy, 4 menu.
     */
    public static int dialogIcon = -1;
    public static AnimationPlayer[] menuSprites;
    public static AnimationPlayer[] numberSprites;
    public static AnimationPlayer[] helpSprites;
    /**
     * The event type on which handleKey reads a digit into pendingKey.
     */
    private static int keyModeCode;
    public static boolean menuVisible;
    public static boolean pauseRequested;
    public static boolean pendingExit = false;
    /**
     * Set by updateSoftkeys only when it places softkey 27. handleKeyEvent uses it to block key 42
     * during the tutorial.
     */
    public static boolean menuKeyEnabled;
    public static boolean cheatReset;
    public static boolean backPressed;
    public static boolean guided;
    public static boolean noteMode;
    public static int standardLevel;
    public static int standardElapsedTime;
    public static int standardMoveCount;
    public static boolean standardCompleted;
    public static boolean standardNoteMode;
    public static int challengeLevel;
    public static int challengeElapsedTime;
    public static int challengeMoveCount;
    public static boolean challengeCompleted;
    public static boolean challengeNoteMode;

    public SudokuGame() {
        menu = new Banner();
        pauseMenu = new Banner();
        playerState = new GameEngine();
        initialWidth = Strings.getScreenWidth();
        initialHeight = Strings.getScreenHeight();
        // Commands 999 and 998 are the tutorial softkeys that updateSoftkeys places. handleKey
        // treats 999 as "next lesson" and 998 as "replay lesson".
        Strings.addCommand(999, 2, null, 0);
        Strings.addCommand(998, 5, null, 2);
        softkeyHeight = Strings.getSoftkeyBarHeight();
        difficultyNames = new String[]{Strings.getString(101), Strings.getString(102), Strings.getString(103), Strings.getString(104)};
        keyModeCode = 0;
    }

    /**
     * The single sprites are only dropped. Only the three arrays have release called on each of
     * their non-null entries. The loops read the arrays directly, so if one of them is null the
     * exception is caught and the fields after that point keep their values.
     */
    public void releaseSprites() {
        try {
            tileSprite = null;
            tileSprites = null;
            puzzleBackground = null;
            effectSprites = null;
            cursorSprite = null;
            menuIcon = null;
            frameSprite = null;
            levelSprite = null;
            hintSprite = null;
            trophySprite = null;
            menuSprite = null;
            timeUpSprite = null;

            for (int index = 0; index < animSprites.length; ++index) {
                if (animSprites[index] != null) {
                    animSprites[index].release();
                }
            }

            animSprites = null;

            for (int index = 0; index < menuSprites.length; ++index) {
                if (menuSprites[index] != null) {
                    menuSprites[index].release();
                }
            }

            menuSprites = null;

            for (int index = 0; index < numberSprites.length; ++index) {
                if (numberSprites[index] != null) {
                    numberSprites[index].release();
                }
            }

            numberSprites = null;
        } catch (Exception e) {
        }

    }

    /**
     * Runs one loading or reset step chosen by scene. Cases 1, 2, 3, 5 and 10 load only when the
     * field is still null, while cases 8 and 9 rebuild every time. Any exception is swallowed, so
     * a failed step can leave a field null or half built.
     */
    public static void loadSceneResources(int scene) {
        try {
            switch (scene) {
                case 0:
                    // Case 0 clears the per-round flags and timers. It runs before loadGame so
                    // that values restored from a save overwrite these defaults rather than the
                    // other way round.
                    aMarkDrawn = false;
                    bMarkDrawn = false;
                    cMarkDrawn = false;
                    dMarkDrawn = false;
                    finishedShown = false;
                    solved = false;
                    needsLayout = true;
                    autoSolving = false;
                    hintMenuOpen = false;
                    showOverlay = false;
                    solveTimer = 0;
                    inMenu = false;
                    bonusTimer = 0;
                    elapsedMs = 0;
                    activeTime = 0;
                    idleTime = 0;
                    roundScore = 0;
                    pendingMove = false;
                    // A negative start delays the first end-of-round tally tick; see the
                    // actionTimer field.
                    actionTimer = -1000;
                    pauseMenu.setSelection(0);
                    pauseMenu.getRow(1);
                    levelDone = false;
                    // trophySprite is used here without a check, so the assets from
                    // loadSceneAssets(8) must already be loaded.
                    trophySprite.setPlayback(0, 1, true);
                    if (restoring) {
                        SudokuScreen.loadGame();
                    }
                    break;
                case 1:
                    if (animSprites == null) {
                        animSprites = new AnimationPlayer[2];
                        animSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131321, true));
                        animSprites[1] = new AnimationPlayer(SpriteCache.openSheet(131326, true));
                    }
                    break;
                case 2:
                    if (tileSprite == null) {
                        tileSprite = new AnimationPlayer(SpriteCache.openSheet(131337, true));
                        System.out.println("smTiles.getHeight() ::: " + tileSprite.getOriginY());
                        tileHeight = tileSprite.getOriginY();
                        // Integer half of the sheet's origin y: an origin of 27 gives 13.
                        tileHalfHeight = tileHeight / 2;
                    }
                    break;
                case 3:
                    if (menuSprites == null) {
                        menuSprites = new AnimationPlayer[3];
                        menuSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131336, true));
                        menuSprites[1] = new AnimationPlayer(SpriteCache.openSheet(131335, true));
                        menuSprites[2] = new AnimationPlayer(SpriteCache.openSheet(131323, true));
                    }
                    break;
                case 5:
                    if (puzzleBackground == null) {
                        puzzleBackground = new AnimationPlayer(131339);
                    }
                    break;
                case 8:
                    // Hint menu with entry ids 1, 2 and 3, which updateTick turns into a hint, a
                    // single-cell reveal and clearing wrong values. It is anchored 40 px in from
                    // the right and 40 px above the softkey bar.
                    dialogMenu = new Banner();
                    dialogMenu.setCell(0, 4, 1);
                    dialogMenu.showMessage(Strings.getString(110), (Image) null, 1);
                    dialogMenu.showMenu(0, 0, Strings.getString(65), (Image[]) null, 1);
                    dialogMenu.showMenu(1, 0, Strings.getString(66), (Image[]) null, 2);
                    dialogMenu.showMenu(2, 0, Strings.getString(67), (Image[]) null, 3);
                    dialogMenu.selectItem(0, 0);
                    dialogMenu.selectItem(5, 1);
                    dialogMenu.moveCursor(Strings.getScreenWidth() - 40, Strings.getScreenHeight() - 40 - softkeyHeight);
                    break;
                case 9:
                    numberSprites = new AnimationPlayer[10];
                    numberSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131330, true));
                    numberSprites[1] = new AnimationPlayer(SpriteCache.openSheet(131329, true));
                    numberSprites[2] = new AnimationPlayer(SpriteCache.openSheet(131328, true));
                    numberSprites[3] = new AnimationPlayer(SpriteCache.openSheet(131325, true));
                    numberSprites[4] = new AnimationPlayer(SpriteCache.openSheet(131324, true));
                    numberSprites[5] = new AnimationPlayer(SpriteCache.openSheet(131331, true));
                    numberSprites[6] = new AnimationPlayer(SpriteCache.openSheet(131332, true));
                    numberSprites[7] = new AnimationPlayer(SpriteCache.openSheet(131333, true));
                    numberSprites[8] = new AnimationPlayer(SpriteCache.openSheet(131334, true));
                    numberSprites[9] = new AnimationPlayer(SpriteCache.openSheet(131327, true));
                    break;
                case 10:
                    if (helpMenu == null) {
                        helpMenu = new Banner();
                        helpMenu.setCell(0, 1, 0);
                        helpMenu.moveCursor(Strings.getScreenWidth() - 40, Strings.getScreenHeight() - 40);
                    }
                    break;
                case 11:
                    // A restored game keeps its loaded hintsLeft. A new timed game gets 3 hints,
                    // or 0 at difficulty 3 or 5. A new untimed game takes hintsPerLevel, so level
                    // 2 gives 3.
                    if (!restoring) {
                        if (timedMode) {
                            if (difficulty != 3 && difficulty != 5) {
                                hintsLeft = 3;
                            } else {
                                hintsLeft = 0;
                            }
                        } else {
                            hintsLeft = hintsPerLevel[board.level];
                        }
                    }
                    winTitle = Strings.getString(89);
                    // The label is built once here; updateTick rebuilds it whenever a hint is
                    // spent.
                    hintLabel = Strings.formatString(Strings.getString(68), new String[]{"" + hintsLeft});
                    timeLabel = Strings.getString(85);
                    loseTitle = Strings.getString(90);
                    scoreLabel = Strings.getString(86);
                    easyLabel = Strings.getString(413);
                    hardLabel = Strings.getString(415);
                    mediumLabel = Strings.getString(414);
                    expertLabel = Strings.getString(416);
                    difficultyNames = new String[]{Strings.getString(101), Strings.getString(102), Strings.getString(103), Strings.getString(104)};
                    break;
                case 12:
                    // Needs board to be set. The answer is printed only for a new, non-tutorial
                    // board.
                    board.reset();
                    if (!tutorial && !restoring) {
                        board.printAnswer();
                    }
                    // Starting score: a tutorial that is not free play gives 25 and free play
                    // gives 0. Timed rounds take scoreTableA, so difficulty 3 gives 350. Other
                    // rounds take pointsPerLevel, so level 1 gives 75.
                    roundScore = 0;
                    if (tutorial && !freePlay) {
                        roundScore = 25;
                        break;
                    }
                    if (!tutorial) {
                        if (timedMode) {
                            roundScore = scoreTableA[difficulty];
                            break;
                        }
                        roundScore = pointsPerLevel[board.level];
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same lazy loads as loadSceneResources under other step numbers: 0, 1, 2, 3, 5, 6 and 7 match
     * its 1, 2, 3, 5, 8, 9 and 10, with the hint menu built with 0 as the last setCell argument.
     * Case 8 loads the five dialog sprites that updateTick and paint use without null checks.
     */
    public static void loadSceneAssets(int scene) {
        try {
            switch (scene) {
                case 0:
                    if (animSprites == null) {
                        animSprites = new AnimationPlayer[2];
                        animSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131321, true));
                        animSprites[1] = new AnimationPlayer(SpriteCache.openSheet(131326, true));
                    }
                    break;
                case 1:
                    if (tileSprite == null) {
                        tileSprite = new AnimationPlayer(SpriteCache.openSheet(131337, true));
                        System.out.println("smTiles.getHeight() ::: " + tileSprite.getOriginY());
                        tileHeight = tileSprite.getOriginY();
                        tileHalfHeight = tileHeight / 2;
                    }
                    break;
                case 2:
                    if (menuSprites == null) {
                        menuSprites = new AnimationPlayer[3];
                        menuSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131336, true));
                        menuSprites[1] = new AnimationPlayer(SpriteCache.openSheet(131335, true));
                        menuSprites[2] = new AnimationPlayer(SpriteCache.openSheet(131323, true));
                    }
                    break;
                case 3:
                    if (puzzleBackground == null) {
                        puzzleBackground = new AnimationPlayer(131339);
                    }
                    break;
                case 5:
                    dialogMenu = new Banner();
                    dialogMenu.setCell(0, 4, 0);
                    dialogMenu.showMessage(Strings.getString(110), (Image) null, 1);
                    dialogMenu.showMenu(0, 0, Strings.getString(65), (Image[]) null, 1);
                    dialogMenu.showMenu(1, 0, Strings.getString(66), (Image[]) null, 2);
                    dialogMenu.showMenu(2, 0, Strings.getString(67), (Image[]) null, 3);
                    dialogMenu.selectItem(0, 0);
                    dialogMenu.selectItem(5, 1);
                    dialogMenu.moveCursor(Strings.getScreenWidth() - 40, Strings.getScreenHeight() - 40 - softkeyHeight);
                    break;
                case 6:
                    numberSprites = new AnimationPlayer[10];
                    numberSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131330, true));
                    numberSprites[1] = new AnimationPlayer(SpriteCache.openSheet(131329, true));
                    numberSprites[2] = new AnimationPlayer(SpriteCache.openSheet(131328, true));
                    numberSprites[3] = new AnimationPlayer(SpriteCache.openSheet(131325, true));
                    numberSprites[4] = new AnimationPlayer(SpriteCache.openSheet(131324, true));
                    numberSprites[5] = new AnimationPlayer(SpriteCache.openSheet(131331, true));
                    numberSprites[6] = new AnimationPlayer(SpriteCache.openSheet(131332, true));
                    numberSprites[7] = new AnimationPlayer(SpriteCache.openSheet(131333, true));
                    numberSprites[8] = new AnimationPlayer(SpriteCache.openSheet(131334, true));
                    numberSprites[9] = new AnimationPlayer(SpriteCache.openSheet(131327, true));
                    break;
                case 7:
                    if (helpMenu == null) {
                        helpMenu = new Banner();
                        helpMenu.setCell(0, 1, 0);
                        helpMenu.moveCursor(Strings.getScreenWidth() - 40, Strings.getScreenHeight() - 40);
                    }
                    break;
                case 8:
                    levelSprite = new AnimationPlayer(SpriteCache.openSheet(131372, false), true);
                    hintSprite = new AnimationPlayer(SpriteCache.openSheet(131356, false), true);
                    trophySprite = new AnimationPlayer(SpriteCache.openSheet(131359, false), true);
                    timeUpSprite = new AnimationPlayer(SpriteCache.openSheet(131354, false), true);
                    menuSprite = new AnimationPlayer(SpriteCache.openSheet(131358, false), true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Case 0 registers command 27, with an image, which handleKey opens the hint menu on, and
     * command 14, which advances the tutorial. Case 2 loads the help sheet once.
     */
    public static void loadExtraAssets(int scene) {
        try {
            switch (scene) {
                case 0:
                    Strings.addCommand(27, 7, SpriteCache.getImage(131085), 0);
                    Strings.addCommand(14, 16, null, 0);
                    break;
                case 2:
                    if (helpSprites == null) {
                        helpSprites = new AnimationPlayer[1];
                        helpSprites[0] = new AnimationPlayer(SpriteCache.openSheet(131322, true));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    public static int getItemHeight() {
        return 15;
    }

    public static int getMargin() {
        return 10;
    }

    /**
     * One game step of delta ms. It returns 1 when a pause was requested and 0 otherwise. It runs
     * in this order: header scroll, pause check, clocks, softkeys, dialog input (which returns
     * early while a dialog is showing), then either hint-menu input or board play and the
     * end-of-round tally.
     */
    public static int updateTick(int delta) {
        // scroll positions are kept in fixed point, shifted left by 8 bits
        GameEngine.sliderPos -= GameView.scaleForScreen(30, delta);
        // Once the text has scrolled fully off the left edge it starts again at the right edge: on
        // a 240 px screen sliderPos becomes 61440.
        if ((GameEngine.sliderPos >> 8) + GameView.textWidth(easyLabel, 1) < 0) {
            GameEngine.sliderPos = GameView.screenWidth << 8;
        }

        // Set by handleKey on the pause command. Returning before the clocks means this tick adds
        // no play time.
        if (pauseRequested) {
            pauseRequested = false;
            return 1;
        }

        if (activeDialog == null && !hintMenuOpen && !autoSolving && !board.isSolved()) {
            GameEngine.sectionActive = false;
        } else {
            GameEngine.sectionActive = true;
        }

        // Clocks stop once the board is solved, so the time stored for the round is the solving
        // time.
        if (board != null && !board.isSolved()) {
            if (activeDialog == null && !hintMenuOpen) {
                elapsedMs += delta;
            }

            if (idleTime < 600000) {
                activeTime += delta;
            }

            idleTime += delta;
            if (timedMode) {
                // At the start this formats as "15:01" and after one second as "15:00", because
                // formatTime drops the milliseconds.
                timeLeft = 901000 - elapsedMs;
                // levelDone is set before endRound, which makes endRound record a score of 0. It
                // also stops this block from firing again on later ticks.
                if (elapsedMs >= 901000 && !levelDone) {
                    timeUp = true;
                    levelDone = true;
                    dialogIcon = 3;
                    timeUpSprite.setPlayback(0, 1, true);
                    showDialog(Strings.getString(190), Strings.getString(messageIds[difficulty]), 0, false);
                    elapsedMs -= 1000;
                    endRound();
                }

                // After time runs out, only softkey 1 remains, to leave the round.
                if (timeUp) {
                    Strings.clearSoftKeys();
                    Strings.setSoftKey(1, 0);
                }
            }
        }

        if (needsLayout) {
            updateSoftkeys();
            needsLayout = false;
        }

        if (keyLockTimer > 0) {
            keyLockTimer -= delta;
        }

        // The tutorial can turn dialogs off; each tick then closes any open dialog at once.
        if (tutorial && skipDialogs) {
            activeDialog = null;
            elapsedTime = 0;
        }

        if (activeDialog != null) {
            hintSprite.advance(delta);
            trophySprite.advance(delta);
            levelSprite.advance(delta);
            menuSprite.advance(delta);
            timeUpSprite.advance(delta);
            // The dialog is visible. When result[0] is 0 an item id was chosen: 1 and 2 close the
            // dialog (1 restarts the game after a time-up), 5 closes an info dialog or cancels
            // pendingExit, and 7 and 13 restart. When result[0] is 1, ids 12 to 15 open info
            // dialogs.
            if (elapsedTime <= 0) {
                int[] result = activeDialog.getRow(delta);
                if (result != null) {
                    if (result[0] == 0) {
                        if (result[1] == 1) {
                            if (timeUp) {
                                activeDialog = null;
                                resetBoard();
                                requestRestart();
                                timeUp = false;
                            } else {
                                activeDialog = null;
                                keyLockTimer = 300;
                                updateSoftkeys();
                            }
                        } else if (result[1] == 5) {
                            if (infoDialog) {
                                infoDialog = false;
                                activeDialog = null;
                            } else {
                                pendingExit = false;
                                activeDialog = null;
                            }
                        } else if (result[1] == 13) {
                            activeDialog = null;
                            requestRestart();
                        } else if (result[1] == 2) {
                            activeDialog = null;
                            keyLockTimer = 300;
                            updateSoftkeys();
                        } else if (result[1] == 7) {
                            activeDialog = null;
                            requestRestart();
                        }
                    } else if (result[0] == 1) {
                        infoDialog = true;
                        if (result[1] == 12) {
                            showDialog(Strings.getString(115), Strings.getString(118), 0, false);
                        } else if (result[1] == 13) {
                            if (inputMode == 0) {
                                showDialog(Strings.getString(83), Strings.getString(119), 0, false);
                            } else {
                                showDialog(Strings.getString(84), Strings.getString(119), 0, false);
                            }
                        } else if (result[1] == 14) {
                            showDialog(Strings.getString(120), Strings.getString(121), 0, false);
                        } else if (result[1] == 15) {
                            showDialog(Strings.getString(122), Strings.getString(123), 0, false);
                        }
                    }
                }

                // Returning here keeps the board and hint menu from running while a dialog is
                // showing.
                return 0;
            }

            // During the delay the board keeps running. The dialog is refreshed once, on the tick
            // the countdown reaches 0: a 500 ms delay shows after 500 ms of ticks.
            elapsedTime -= delta;
            if (elapsedTime <= 0) {
                activeDialog.refresh();
            }
        }

        if (hintMenuOpen) {
            int[] result = dialogMenu.getRow(delta);
            if (result != null) {
                if (result[0] == 0) {
                    if (result[1] == 5) {
                        hintMenuOpen = false;
                        updateSoftkeys();
                    }
                } else if (result[0] == 1) {
                    // With no hints left, any of the three paid entries shows a message and spends
                    // nothing.
                    if (result[1] >= 1 && result[1] <= 3 && hintsLeft <= 0) {
                        dialogIcon = 1;
                        hintSprite.setPlayback(0, 1, true);
                        hintSprite.drawAt(Strings.getScreenWidth() - (hintSprite.getOriginX() >> 1) - 20, (Strings.getScreenHeight() >> 1) - (hintSprite.getOriginY() >> 1) + 28);
                        showDialog(Strings.getString(88), Strings.getString(110) + " (" + hintsLeft + ")", 150, false);
                        return 0;
                    }

                    if (result[1] == 1) {
                        SudokuBoard.hasConflict = false;
                        board.hint();
                    } else if (result[1] == 2) {
                        SudokuBoard.hasConflict = false;
                        // step runs only when findMismatch(true) returns false; either way the
                        // board's last cell then gets mark 5.
                        if (!board.findMismatch(true)) {
                            board.step(true, true);
                        }

                        board.checkConflicts(false);
                        board.marks[board.lastRow][board.lastCol] = 5;
                    } else if (result[1] == 3) {
                        board.clearWrongValues(false);
                    }

                    keyLockTimer = 300;
                    hintMenuOpen = false;
                    updateSoftkeys();
                    // Only entries 1 to 3 cost a hint. Closing with id 5 is free.
                    if (result[1] >= 1 && result[1] <= 3) {
                        --hintsLeft;
                        hintLabel = Strings.formatString(Strings.getString(68), new String[]{"" + hintsLeft});
                    }
                }
            }
        } else {
            if (holdTimer > 0) {
                int previousHold = holdTimer;
                holdTimer += delta;
                // Comparing with the old value makes the note toggle fire once per hold, on the
                // tick that crosses 750 ms. Clearing pendingMove stops the release from also
                // entering the digit.
                if (previousHold < 750 && holdTimer >= 750 && (pendingMove || inputMode == 1)) {
                    board.toggleNote(pendingKey);
                    pendingMove = false;
                }
            }

            if (board != null) {
                board.processPending(delta);
                // Each queued direction moves the cursor once and is cleared, so a key press never
                // repeats across ticks.
                board.moveCursor(pendingKeyDir);
                pendingKeyDir = 0;
                if (board.isSolved()) {
                    if (tutorial) {
                        startTutorialLevel(board.unusedCount + 1, false);
                    } else {
                        // On the first solved tick the softkeys are cleared and the 5000 ms solved
                        // countdown starts.
                        if (solveTimer == 0) {
                            Strings.clearSoftKeys();
                        }

                        int previousSolve = solveTimer;
                        solveTimer += delta;
                        // Runs once, when the countdown crosses 5000 ms. An auto-solved board, or
                        // one with unusedFlag set in free play, is discarded and restarted.
                        // Otherwise softkey 1 appears at once if no hints are left in an untimed
                        // round, or later when the tally has used them up.
                        if (previousSolve < 5000 && solveTimer >= 5000) {
                            if (!autoSolving && (!board.unusedFlag || !freePlay)) {
                                Strings.clearSoftKeys();
                                if (hintsLeft <= 0 && !timedMode) {
                                    Strings.clearSoftKeys();
                                    Strings.setSoftKey(1, 0);
                                }
                            } else {
                                setSavedGame((byte[]) null);
                                requestRestart();
                            }
                        }
                    }

                    // A solved board is no longer resumable, so the save flag for its mode is
                    // cleared.
                    if (timedMode) {
                        SudokuScreen.hasChallenge = false;
                    } else {
                        SudokuScreen.hasSaveData = false;
                    }

                    if (timedMode) {
                        GameView.sparkSprite.advance(delta >> 2);
                        GameView.updateParticles(delta);
                    }
                } else if (autoSolving) {
                    bonusTimer += delta;
                    // Subtracting 75 keeps the leftover: a 100 ms tick places one cell and leaves
                    // 25 ms toward the next.
                    if (bonusTimer > 75) {
                        bonusTimer -= 75;
                        if (!board.findMismatch(true)) {
                            board.step(true, true);
                        }
                    }
                }

                if (solveTimer >= 5000) {
                    actionTimer += delta;
                    if (!timedMode) {
                        // Each 300 ms turns one leftover hint into bonusPerLevel points, so one
                        // hint at level 3 adds 50. When hints run out, softkey 1 appears, matching
                        // the exit rule in handleKey.
                        if (hintsLeft > 0 && actionTimer > 300) {
                            actionTimer -= 300;
                            --hintsLeft;
                            roundScore += bonusPerLevel[board.level];
                            if (hintsLeft <= 0) {
                                Strings.clearSoftKeys();
                                Strings.setSoftKey(1, 0);
                            }
                        }
                    } else if (levelDone) {
                        // For a round that ran out of time, the score becomes scoreTableB or
                        // scoreTableC, chosen by elapsedMs, and the round is closed.
                        if (actionTimer > 300 && timeLeft < -1) {
                            if (elapsedMs <= 1800000) {
                                roundScore = scoreTableB[difficulty];
                            } else {
                                roundScore = scoreTableC[difficulty];
                            }

                            if (timeLeft <= -1) {
                                timeLeft = 0;
                                endRound();
                                Strings.clearSoftKeys();
                                Strings.setSoftKey(1, 0);
                            }
                        }
                    } else if (timeLeft > 0 && actionTimer > 50) {
                        actionTimer -= 50;
                        if (board.level == 3) {
                            timeLeft -= 2000;
                        } else if (board.level == 2) {
                            timeLeft -= 5000;
                        } else {
                            timeLeft -= 10000;
                        }

                        ++roundScore;
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                            endRound();
                            Strings.clearSoftKeys();
                            Strings.setSoftKey(1, 0);
                        }
                    }
                }
            }

            // Cell animations advance only while the hint menu is closed.
            animSprites[0].advance(delta);
            animSprites[1].advance(delta);
        }

        trophySprite.advance(delta);
        return 0;
    }

    public static void paint(Graphics graphics) {
        // The background shows the round state. Red (48,12,0) means a conflict or time-up, unless
        // auto-solving. Green (1,44,9) means the solved banner has been shown or the board is
        // being auto-solved. Dark blue (0,12,48) covers everything else.
        if (!SudokuBoard.hasConflict && !timeUp || autoSolving) {
            if (!finishedShown && !autoSolving) {
                graphics.setColor(0, 12, 48);
                graphics.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
            } else {
                graphics.setColor(1, 44, 9);
                graphics.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
            }
        } else {
            graphics.setColor(48, 12, 0);
            graphics.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
        }

        if (board == null) {
        }

        if (board != null) {
            board.draw2(graphics, !autoSolving);
            if (timedMode && !levelDone && activeDialog == null && !hintMenuOpen && !autoSolving) {
                int textX = GameEngine.sliderPos >> 8;
                // formatTime(900000) gives "15:00" in the scrolling header. The live countdown is
                // drawn near the bottom, above the softkey bar.
                GameView.drawText(graphics, Strings.formatString(Strings.getString(323), new String[]{"" + formatTime(900000)}), textX, 5, 0);
                Banner.font.drawString(graphics, formatTime(timeLeft), screenWidth >> 1, screenHeight - softkeyHeight - 44, 17);
            }

            boolean showMessage = board.isSolved();
            // Tutorial boards before lesson 6 get no solved banner.
            if (tutorial && board.unusedCount < 6) {
                showMessage = false;
            }

            if (showMessage) {
                int panelHeight = SudokuScreen.defaultFont.getHeight() + 6 + 0;
                trophySprite.drawAt(Strings.getScreenWidth() - (trophySprite.getOriginX() >> 1), (screenHeight >> 1) - (Banner.font.getHeight() >> 1) - (trophySprite.getOriginX() >> 1));
                SudokuScreen.drawBorder(graphics, 0, (screenHeight >> 1) - (panelHeight >> 1), Strings.getScreenWidth(), panelHeight, 0);
                if (autoSolving) {
                    if (skipDialogs) {
                        skipDialogs = false;
                    }

                    int textX = GameEngine.sliderPos >> 8;
                    // A title wider than the screen scrolls with sliderPos; a shorter one is
                    // centered.
                    if (SudokuScreen.defaultFont.stringWidth(loseTitle) > screenWidth) {
                        GameView.drawText(graphics, loseTitle, textX, (screenHeight >> 1) - (Banner.font.getHeight() >> 1) + 0, 1);
                    } else {
                        GameView.drawText(graphics, loseTitle, GameView.centerX(1, loseTitle), (screenHeight >> 1) - (Banner.font.getHeight() >> 1) + 0, 1);
                    }
                } else {
                    // Setting finishedShown here turns the background green from the next frame
                    // on.
                    finishedShown = true;
                    int textX = GameEngine.sliderPos >> 8;
                    if (SudokuScreen.defaultFont.stringWidth(winTitle) > screenWidth) {
                        GameView.drawText(graphics, winTitle, textX, (screenHeight >> 1) - (Banner.font.getHeight() >> 1) + 0, 1);
                    } else {
                        GameView.drawText(graphics, winTitle, GameView.centerX(1, winTitle), (screenHeight >> 1) - (Banner.font.getHeight() >> 1) + 0, 1);
                    }
                }
            }
        }

        if (showOverlay) {
            drawOverlay(graphics);
        }

        // The hint menu is drawn before the dialog, so a dialog opened from the menu appears on
        // top of it.
        drawDialog(graphics);
        if (activeDialog != null && elapsedTime <= 0) {
            SudokuScreen.drawBorder(graphics, 0, Strings.getScreenHeight() >> 1, Strings.getScreenWidth(), (Strings.getScreenHeight() >> 1) - softkeyHeight, 0);

            try {
                activeDialog.paintAt(graphics, 20, (screenHeight >> 1) - 20 - 0 + 0);
                if (dialogIcon == 0) {
                    if (levelSprite != null) {
                        levelSprite.draw(graphics, Strings.getScreenWidth() - (levelSprite.getOriginX() >> 1) - 20, (Strings.getScreenHeight() >> 1) - (levelSprite.getOriginY() >> 1) + 28);
                    }
                } else if (dialogIcon == 1) {
                    hintSprite.draw(graphics, Strings.getScreenWidth() - (hintSprite.getOriginX() >> 1) - 20, (Strings.getScreenHeight() >> 1) - (hintSprite.getOriginY() >> 1) + 28 - 0);
                } else if (dialogIcon == 2) {
                    trophySprite.draw(graphics, Strings.getScreenWidth() - (trophySprite.getOriginX() >> 1) - 20, (Strings.getScreenHeight() >> 1) - (trophySprite.getOriginY() >> 1));
                } else if (dialogIcon == 3) {
                    hintSprite.draw(graphics, Strings.getScreenWidth() - (hintSprite.getOriginX() >> 1) - 20, (Strings.getScreenHeight() >> 1) - (hintSprite.getOriginY() >> 1) + 28);
                } else if (dialogIcon == 4) {
                    menuSprite.draw(graphics, Strings.getScreenWidth() - (menuSprite.getOriginX() >> 1) - 20, (Strings.getScreenHeight() >> 1) - (menuSprite.getOriginY() >> 1) + 28);
                }
            } catch (Exception e) {
                levelSprite = new AnimationPlayer(SpriteCache.openSheet(131372, false), true);
            }
        }

        // The result screen covers the whole frame once the solved countdown is done, but only
        // while roundScore is above 0.
        if (solveTimer >= 5000 && !autoSolving && roundScore > 0) {
            drawResultScreen(graphics);
        }

    }

    /**
     * Menu results are ignored once the result phase has started. prevState is read before
     * setDialogActive, which can change currentState to 9.
     */
    public static void onMenuResult(boolean confirmed) {
        if (solveTimer >= 5000) {
            return;
        }

        int prevState = SudokuScreen.currentState;
        setDialogActive(confirmed);

        try {
            // A cancel during play drops any armed cell and locks keys for 300 ms so the closing
            // key does not reach the board.
            if (!confirmed) {
                if (SudokuScreen.currentState == 50) {
                    pendingMove = false;
                    keyLockTimer = 300;
                    updateSoftkeys();
                } else if (SudokuScreen.currentState == 0) {
                    pauseMenu.refresh();
                }
            } else if (prevState == 50) {
                activeDialog = null;
                hintMenuOpen = false;
                suspendGame();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Saves and marks the softkeys for rebuilding; SudokuScreen.ignoreInput drops the keys that
     * follow.
     */
    public static void pauseGame() {
        System.out.println("pauseGame 4444444444444  pauseGame");
        suspendGame();
        needsLayout = true;
        SudokuScreen.ignoreInput = true;
    }

    /**
     * Keys go to the first of these that applies: a visible dialog, the hint menu, a solved board
     * (only the leave key), command events, then digits and moves, which are ignored during
     * auto-solve. Every key that gets past the lock resets idleTime.
     */
    public static void handleKey(int eventType, int keyCode) {
        if (keyLockTimer > 0) {
            return;
        }

        idleTime = 0;
        // Command 9 is the pause softkey placed by updateSoftkeys. pauseRequested makes the next
        // updateTick return 1.
        if (eventType == 3 && keyCode == 9) {
            pauseGame();
            pauseRequested = true;
        }

        if (activeDialog != null && elapsedTime <= 0) {
            activeDialog.setRow(keyCode, eventType);
        } else if (hintMenuOpen) {
            dialogMenu.setRow(keyCode, eventType);
        } else if (board != null && board.isSolved()) {
            DebugLog.log("" + keyCode + " " + eventType);
            // Leaving is allowed only after the tally ends. Untimed rounds need the countdown done
            // and no hints left; timed rounds need timeLeft at 0. This matches the rule
            // updateSoftkeys uses for softkey 1.
            if ((keyCode == 1 || Strings.getGameAction(keyCode) == 53) && (solveTimer >= 5000 && hintsLeft <= 0 && !timedMode || timedMode && timeLeft <= 0)) {
                setSavedGame((byte[]) null);
                Strings.clearSoftKeys();
                requestRestart();
            }
        } else if (eventType == 3) {
            pendingKey = -1;
            System.out.println("handle game keys :: " + keyCode);
            // Command 27 opens the hint menu. Its title is rebuilt with the current count and it
            // is refreshed, so it draws on the next frame.
            if (keyCode == 27) {
                System.out.println("sudokoooooooooooooooo if part");
                hintMenuOpen = true;
                dialogMenu.showMessage(Strings.getString(110) + " (" + hintsLeft + ")", (Image) null, 1);
                dialogMenu.moveCursor(screenWidth - 40, screenHeight - 40 - softkeyHeight);
                dialogMenu.refresh();
            }

            if (tutorial) {
                // In the tutorial, 14 and 999 go to the next lesson and 5 and 998 replay the
                // current one. Both set a 500 ms dialog delay.
                if (keyCode != 14 && keyCode != 999) {
                    if (keyCode == 5 || keyCode == 998) {
                        activeDialog = null;
                        elapsedTime = 500;
                        startTutorialLevel(board.unusedCount, true);
                    }
                } else {
                    System.out.println("sudokoooooooooooooooo if elseeeeeeeee part");
                    SudokuBoard.hasConflict = false;
                    activeDialog = null;
                    elapsedTime = 500;
                    startTutorialLevel(board.unusedCount + 1, false);
                }
            }
        } else if (!autoSolving) {
            // The digit is read on the event type stored in keyModeCode (0) and is -1 for keys
            // without one. handleKeyDown and handleKeyUp use it later.
            if (eventType == keyModeCode) {
                pendingKey = Strings.getDigit(keyCode);
                if (pendingKey == -1) {
                    pendingKey = -1;
                }

                if (hintEnabled && keyCode == 35 && !board.findMismatch(true)) {
                    board.step(true, true);
                }
            }

            if (inputMode == 0) {
                handleKeyDown(eventType, keyCode);
            } else if (inputMode == 1) {
                handleKeyUp(eventType, keyCode);
            }
        }

    }

    public static void handleKeyEvent(int eventType, int keyCode) {
        // Events of type 2 stop here, so the type 2 branches of handleKeyDown and handleKeyUp are
        // not reached through this path.
        if (eventType == 2) {
            return;
        }

        if (keyCode == 42 && tutorial && !menuKeyEnabled) {
            return;
        }

        // Key 42 is turned into the hint-menu command. During the tutorial it works only while
        // updateSoftkeys has enabled the menu key.
        if (keyCode == 42) {
            System.out.println("handlingggggg here");
            keyCode = 27;
            eventType = 3;
        }

        int mappedKey = Strings.getGameAction(keyCode);
        int selectPressed = eventType == 0 && mappedKey == 53 ? 1 : 0;
        int backPressed = 0;
        if (eventType == 3) {
            int gameAction = Strings.getKind(keyCode);
            int firePressed = selectPressed | (gameAction == 0 ? 1 : 0);
            int cancelPressed = gameAction == 2 ? 1 : 0;
        }

        if (inMenu) {
            menu.setRow(keyCode, eventType);
        } else {
            handleKey(eventType, keyCode);
        }

    }

    /**
     * Statistics are recorded only when board.unusedFlag is false. A round that timed out or was
     * auto-solved counts with a score of 0.
     */
    public static void endRound() {
        try {
            // statsCounts and the per-level ScoreListScreen tables, indexed by board.level, change
            // only here.
            if (!board.unusedFlag) {
                if (levelDone || autoSolving) {
                    roundScore = 0;
                }

                ++statsCounts[0];
                statsCounts[1] += elapsedMs;
                statsCounts[2] += roundScore;
                ++ScoreListScreen.gamesPlayed[board.level];
                ScoreListScreen.totalPoints[board.level] += roundScore;
                ScoreListScreen.totalTime[board.level] += elapsedMs;
                // totalDistance keeps the lowest elapsedMs of rounds that were neither timed out
                // nor auto-solved; 0 counts as having no time yet.
                if ((ScoreListScreen.totalDistance[board.level] == 0 || elapsedMs < ScoreListScreen.totalDistance[board.level]) && !levelDone && !autoSolving) {
                    ScoreListScreen.totalDistance[board.level] = elapsedMs;
                }

                // bestScores keeps the highest score, and 0 also counts as empty. A timed-out
                // round can still set a best of 0.
                if (ScoreListScreen.bestScores[board.level] == 0 || roundScore > ScoreListScreen.bestScores[board.level]) {
                    ScoreListScreen.bestScores[board.level] = roundScore;
                }
            } else if (freePlay) {
                hintsLeft = 0;
            }
        } catch (Exception e) {
        }

        // The save flag is cleared and the save written even when recording the statistics failed.
        if (timedMode) {
            SudokuScreen.hasChallenge = false;
        } else {
            SudokuScreen.hasSaveData = false;
        }

        SudokuScreen.saveGame();
    }

    /**
     * Builds a new pauseMenu with five difficulty rows whose point labels match the starting
     * scores. The practice row shows 25, or 0 in free play, the same as loadSceneResources(12).
     * Row ids are -2 and 0 to 3. The menu is anchored 10 px in from the right and 10 px above the
     * softkey bar.
     */
    public static void showOptionsMenu() {
        int itemCount = 5;
        itemCount++;
        int row = 0;
        pauseMenu = new Banner();
        pauseMenu.setCell(0, itemCount, 0);
        pauseMenu.showMessage(Strings.getString(108), (Image) null, 1);
        int practicePoints = 0;
        if (!freePlay) {
            practicePoints = 25;
        }

        pauseMenu.setDetail(row++, Strings.getString(99), (Image[]) null, new String[]{"" + practicePoints + Strings.getString(98)}, (Image[]) null, -2);
        pauseMenu.setDetail(row++, Strings.getString(101), (Image[]) null, new String[]{"50" + Strings.getString(98)}, (Image[]) null, 0);
        pauseMenu.setDetail(row++, Strings.getString(102), (Image[]) null, new String[]{"75" + Strings.getString(98)}, (Image[]) null, 1);
        pauseMenu.setDetail(row++, Strings.getString(103), (Image[]) null, new String[]{"100" + Strings.getString(98)}, (Image[]) null, 2);
        pauseMenu.setDetail(row++, Strings.getString(104), (Image[]) null, new String[]{"125" + Strings.getString(98)}, (Image[]) null, 3);
        int top = screenHeight / 5 * 2 + 5;
        int height = screenHeight - 10 - top - softkeyHeight;
        int bottom = screenHeight - 10 - softkeyHeight;
        pauseMenu.selectItem(0, 0);
        pauseMenu.moveCursor(screenWidth - 10, bottom);
        pauseMenu.refresh();
    }

    /**
     * Rebuilds the softkeys from the current state, in this order: visible dialog, result phase,
     * hint menu, tutorial lessons 0 to 4, then normal play. menuKeyEnabled is cleared first and
     * set again only where softkey 27 is placed.
     */
    public static void updateSoftkeys() {
        menuKeyEnabled = false;
        int softkeyCount = 0;
        Strings.clearSoftKeys();
        if (activeDialog != null && elapsedTime <= 0) {
            activeDialog.refresh();
        } else if (solveTimer >= 5000) {
            if (elapsedTime <= 0 && (hintsLeft <= 0 && !timedMode || timedMode && timeLeft <= 0)) {
                Strings.setSoftKey(1, 0);
            }
        } else if (hintMenuOpen) {
            dialogMenu.refresh();
        } else if (!autoSolving && tutorial && board.unusedCount < 5) {
            if (elapsedTime <= 0) {
                Strings.setSoftKey(999, 3);
                Strings.setSoftKey(998, 1);
            }
        } else if (!autoSolving && elapsedTime <= 0 && (board == null || !board.isSolved())) {
            Strings.setSoftKey(9, 3);
            if (!timedMode) {
                menuKeyEnabled = true;
                Strings.setSoftKey(27, 1);
            } else if (hintsLeft > 0) {
                menuKeyEnabled = true;
                Strings.setSoftKey(27, 1);
            }
        }

    }

    /**
     * Lessons 0 to 5 each open their dialog after a 500 ms delay and build a new tutorial board.
     * Level 6 or above ends the tutorial without a dialog and keeps the current board. Callers
     * pass board.unusedCount plus 1 to go to the next lesson.
     */
    public static void startTutorialLevel(int level, boolean replay) {
        dialogIcon = 0;
        levelSprite.setPlayback(0, 1, true);
        if (level == 0) {
            showDialog(Strings.getString(69), Strings.getString(99), 500, replay);
        }

        if (level == 1) {
            showDialog(Strings.getString(70), Strings.getString(99), 500, replay);
        }

        if (level == 2) {
            showDialog(Strings.getString(71), Strings.getString(99), 500, replay);
        }

        if (level == 3) {
            showDialog(Strings.getString(72), Strings.getString(99), 500, replay);
        }

        if (level == 4) {
            showDialog(Strings.getString(73), Strings.getString(99), 500, replay);
        }

        if (level == 5) {
            showDialog(Strings.getString(74), Strings.getString(99), 500, replay);
        }

        if (level >= 6) {
            tutorial = false;
        } else {
            levelBoard = new SudokuBoard(true, level);
            board = levelBoard;
            tutorial = true;
            updateSoftkeys();
        }

    }

    /**
     * Replaces any open dialog; an empty title adds no title row. An info dialog arms item 5, so
     * closing it takes updateTick's id 5 path, which clears infoDialog. A delay of 0 shows the
     * dialog at once; otherwise updateTick refreshes it when the countdown reaches 0.
     */
    public static void showDialog(String message, String title, int delay, boolean replay) {
        activeDialog = new Banner();
        activeDialog.setCell(1, 1, 1);
        if (title.length() > 0) {
            activeDialog.showMessage(title, (Image) null, 1);
        }

        activeDialog.showMenu(0, 1, message, (Image[]) null, 1);
        activeDialog.moveCursor(Strings.getScreenWidth() - 40, (Strings.getScreenHeight() >> 1) + 0);
        if (!infoDialog) {
            activeDialog.selectItem(1, 0);
        } else {
            activeDialog.selectItem(5, 1);
        }

        elapsedTime = delay;
        if (delay == 0) {
            activeDialog.refresh();
        }

    }

    public static void drawTile2(Graphics graphics, int frame, int x, int y) {
        try {
            if (tileSprite != null) {
                tileSprite.setFrameIndex(frame);
                // Drawn offset by -2 x and +6 y; the graphics argument is not used.
                tileSprite.drawAt(x - 2, y + 6);
            }
        } catch (Exception e) {
            System.out.println("Error in Sudoku::drawTile(): " + e);
        }

    }

    public static void drawPuzzleBackground(Graphics graphics, int x, int y) {
        try {
            if (puzzleBackground != null) {
                // Always centered on the screen and raised 4 px, whatever x and y are.
                puzzleBackground.drawAt(Strings.getScreenWidth() >> 1, (Strings.getScreenHeight() >> 1) - 4);
            }
        } catch (Exception e) {
            System.out.println("Error in Sudoku::drawPuzzleBG(): " + e);
        }

    }

    /**
     * Draws only while the hint menu is open: menu icon, a border over the lower half reaching 10
     * px higher, then the menu 40 px above the middle.
     */
    public static void drawDialog(Graphics graphics) {
        if (!hintMenuOpen) {
            return;
        }

        graphics.setColor(10066224);
        menuSprite.draw(graphics, Strings.getScreenWidth() - (menuSprite.getOriginX() >> 1) - 20, (screenHeight >> 1) - (menuSprite.getOriginY() >> 1) + 28);
        SudokuScreen.drawBorder(graphics, 0, (Strings.getScreenHeight() >> 1) - 10, Strings.getScreenWidth(), (Strings.getScreenHeight() >> 1) - softkeyHeight + 10, 0);
        dialogMenu.paintAt(graphics, 20, (screenHeight >> 1) - 20 - 0 + 0 - 20);
    }

    public static void drawResultScreen(Graphics graphics) {
        try {
            graphics.setColor(12301);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int offset = 0;
            int padding = 0;
            // Each row is the font height plus 5 px. With a 320 px screen and a 16 px font, top is
            // 160 - 10 - 70 = 80, the time row is at 101, hints at 122 and score at 143.
            int top = (Strings.getScreenHeight() >> 1) - (Banner.font.getHeight() + 5 + padding >> 1) - 70;
            trophySprite.drawAt(Strings.getScreenWidth() - (trophySprite.getOriginX() >> 1), top - (trophySprite.getOriginY() >> 1));
            GameView.drawDivider(graphics, 0, top + 0, Banner.font.getHeight() + 5 + padding, true);
            Banner.font.drawString(graphics, Strings.getString(191), screenWidth >> 1, top + 0, 17);
            int y = top + (Banner.font.getHeight() + 5 + padding - 0);
            SudokuScreen.drawBorder(graphics, 0, y, Strings.getScreenWidth(), (Banner.font.getHeight() + 5 + padding) * 3 + 0, 0);
            if (timedMode && !levelDone) {
                int iconY = y + ((Banner.font.getHeight() + 5 + padding) * 3 >> 1);
                int tipY = y + (Banner.font.getHeight() + 5 + padding) * 3;
                Banner.font.drawString(graphics, timeLabel + " " + formatTime(timeLeft), screenWidth >> 1, y, 17);
                int textX = GameEngine.sliderPos >> 8;
                // Each of difficulties 0, 1, 4 and 5 shows its mark the first time its GameEngine
                // group flag is still 0. The matching MarkDrawn flag keeps it on screen in later
                // frames until loadSceneResources(0) clears it. In the x argument, + binds before
                // >>, so an origin of 30 gives (20 + 30) >> 1 = 25.
                if (difficulty == 0 && GameEngine.group4Done == 0 || aMarkDrawn) {
                    aMarkDrawn = true;
                    GameView.drawText(graphics, easyLabel, textX, tipY, 1);
                    GameView.drawTopLeft(graphics, 20 + GameView.iconTopLeft.getOriginX() >> 1, iconY);
                    GameEngine.group4Done = 1;
                } else if (difficulty == 1 && GameEngine.group5Done == 0 || bMarkDrawn) {
                    bMarkDrawn = true;
                    GameView.drawText(graphics, mediumLabel, textX, tipY, 1);
                    GameView.drawTopRight(graphics, 20 + GameView.iconTopLeft.getOriginX() >> 1, iconY);
                    GameEngine.group5Done = 1;
                } else if (difficulty == 4 && GameEngine.group6Done == 0 || cMarkDrawn) {
                    cMarkDrawn = true;
                    GameView.drawText(graphics, hardLabel, textX, tipY, 1);
                    GameView.drawBottomLeft(graphics, 20 + GameView.iconTopLeft.getOriginX() >> 1, iconY);
                    GameEngine.group6Done = 1;
                } else if (difficulty == 5 && GameEngine.group7Done == 0 || dMarkDrawn) {
                    dMarkDrawn = true;
                    GameView.drawText(graphics, expertLabel, textX, tipY, 1);
                    GameView.drawBottomRight(graphics, 20 + GameView.iconTopLeft.getOriginX() >> 1, iconY);
                    GameEngine.group7Done = 1;
                }
            } else {
                Banner.font.drawString(graphics, timeLabel + " " + formatTime(elapsedMs), screenWidth >> 1, y, 17);
            }

            int hintY = y + (Banner.font.getHeight() + 5 + padding);
            Banner.font.drawString(graphics, Strings.formatString(Strings.getString(68) + " " + hintsLeft, new String[]{""}), screenWidth >> 1, hintY, 17);
            int scoreY = hintY + (Banner.font.getHeight() + 5 + padding);
            Banner.font.drawString(graphics, scoreLabel + " " + roundScore, screenWidth >> 1, scoreY, 17);
            if (timedMode) {
                GameView.drawParticles(graphics);
            }
        } catch (Exception e) {
        }

    }

    public static void drawOverlay(Graphics graphics) {
    }

    /**
     * Handler for inputMode 0, where a cell is armed first and then filled. Releasing game action
     * 53 on an empty cell (fixed value 0 or less) arms it. The next digit release enters that
     * digit, while holding a digit key past 750 ms toggles a note instead. Otherwise the four game
     * actions 52, 54, 50 and 56 queue directions 3, 4, 1 and 2.
     */
    public static void handleKeyDown(int eventType, int keyCode) {
        int mappedKey = Strings.getGameAction(keyCode);
        int digit = Strings.getDigit(keyCode);
        if (eventType == 0) {
            if (!pendingMove && digit != -1) {
                if (mappedKey == 52) {
                    pendingKeyDir = 3;
                }

                if (mappedKey == 54) {
                    pendingKeyDir = 4;
                }

                if (mappedKey == 50) {
                    pendingKeyDir = 1;
                }

                if (mappedKey == 56) {
                    pendingKeyDir = 2;
                }
            }

            // Starting at 1 marks the hold as begun; updateTick grows it from there.
            if (holdTimer == 0 && pendingMove && digit != -1) {
                holdTimer = 1;
            }
        } else if (eventType == 1 && pendingKey != -1) {
            if (pendingMove) {
                board.setValue(pendingKey);
                pendingMove = false;
            } else if (mappedKey == 53 && holdTimer == 0) {
                if (board.fixed[SudokuBoard.cursorX][SudokuBoard.cursorY] <= 0) {
                    pendingMove = true;
                }
            }

            holdTimer = 0;
        } else if (eventType == 2 && !pendingMove) {
            if (mappedKey == 52) {
                pendingKeyDir = 3;
            }

            if (mappedKey == 54) {
                pendingKeyDir = 4;
            }

            if (mappedKey == 50) {
                pendingKeyDir = 1;
            }

            if (mappedKey == 56) {
                pendingKeyDir = 2;
            }
        }

    }

    /**
     * Handler for inputMode 1, where digits go straight into the current cell. A press starts the
     * hold timer. A digit release under 750 ms sets the value, while a longer hold has already
     * toggled a note in updateTick. Other releases, and type 2 events with no pending digit, queue
     * a cursor direction.
     */
    public static void handleKeyUp(int eventType, int keyCode) {
        if (eventType == 0) {
            if (holdTimer == 0) {
                holdTimer = 1;
            }
        } else if (eventType == 1) {
            if (pendingKey != -1 && Strings.getDigit(keyCode) != -1) {
                if (holdTimer < 750) {
                    board.setValue(pendingKey);
                }
            } else {
                int mappedKey = Strings.getGameAction(keyCode);
                if (mappedKey == 52) {
                    pendingKeyDir = 3;
                }

                if (mappedKey == 54) {
                    pendingKeyDir = 4;
                }

                if (mappedKey == 50) {
                    pendingKeyDir = 1;
                }

                if (mappedKey == 56) {
                    pendingKeyDir = 2;
                }
            }

            holdTimer = 0;
        } else if (eventType == 2 && pendingKey == -1) {
            int mappedKey = Strings.getGameAction(keyCode);
            if (mappedKey == 52) {
                pendingKeyDir = 3;
            }

            if (mappedKey == 54) {
                pendingKeyDir = 4;
            }

            if (mappedKey == 50) {
                pendingKeyDir = 1;
            }

            if (mappedKey == 56) {
                pendingKeyDir = 2;
            }
        }

    }

    /**
     * Tutorial boards are never saved. An auto-solved board is wiped through setSavedGame(null).
     * Otherwise the save flag for the current mode is set and the game is written.
     */
    public static void suspendGame() {
        if (tutorial) {
            return;
        }

        if (autoSolving) {
            setSavedGame((byte[]) null);
            return;
        }

        if (timedMode) {
            SudokuScreen.hasChallenge = true;
        } else {
            SudokuScreen.hasSaveData = true;
        }

        SudokuScreen.saveGame();
    }

    /**
     * Called every frame with the time since the last call. The corner icons and uptime advance on
     * each call, but the remaining logic runs only once at least 16 ms have built up.
     */
    public static int updateLogic(int delta) {
        GameView.iconTopLeft.advance(delta);
        GameView.iconTopRight.advance(delta);
        GameView.iconBottomLeft.advance(delta);
        GameView.iconBottomRight.advance(delta);
        if (menuIcon != null) {
            menuIcon.advance(delta);
        }

        uptime += delta;
        if (needsReload) {
            GameMenu.resetScreen();
            needsReload = false;
        }

        frameAccum += delta;
        if (frameAccum < 16) {
            return 0;
        }

        int step = frameAccum;
        // A long stall becomes one step of at most 333 ms, and the rest is dropped: 500 ms built
        // up gives a 333 ms step.
        if (step > 333) {
            step = 333;
        }

        frameAccum = 0;
        if (scrollSpeed == 0) {
            if ((keyState & 1) != 0) {
                --cursorX;
                // Moving left past column 0 goes to column 3 of the previous page and starts a
                // scroll. On page 0 the cursor stays at column 0.
                if (pageIndex > 0 && cursorX < 0) {
                    --pageIndex;
                    cursorX = 3;
                    scrollSpeed = 256000;
                } else if (cursorX == -1) {
                    cursorX = 0;
                }
            } else if ((keyState & 2) != 0) {
                ++cursorX;
                // Moving right past column 3 goes to the next page. When a saved challenge exists
                // on first launch, page 0 holds that single entry, so any right move from it turns
                // the page.
                if (pageIndex < pageCount - 1 && cursorX == 4 || pageIndex == 0 && GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch) {
                    ++pageIndex;
                    cursorX = 0;
                    scrollSpeed = -256000;
                } else if (cursorX == 4) {
                    cursorX = 3;
                }
            }

            if ((keyState & 4) != 0) {
                if (cursorY > 0) {
                    --cursorY;
                }
            } else if ((keyState & 8) != 0) {
                if (cursorY < 1) {
                    ++cursorY;
                }
            } else {
                // A confirm returns 34. With a saved challenge on page 0, focusIndex becomes that
                // challenge; otherwise savedChallenge is cleared and scrollOffset is set from
                // pageIndex.
                if ((keyState & 0x10) != 0 || lastKey == 0) {
                    GameMenu.resetInput();
                    if (SudokuScreen.firstLaunch) {
                        if (GameEngine.savedChallenge > -1 && pageIndex == 0) {
                            focusIndex = GameEngine.savedChallenge;
                        } else {
                            GameEngine.savedChallenge = -1;
                            scrollOffset = -((pageIndex - 1) * GameView.screenWidth) << 8;
                        }
                    }

                    return 34;
                }

                if (lastKey == 5) {
                    GameMenu.resetInput();
                    return 27;
                }
            }

            // After any key, focusIndex is recomputed and the name marquee restarts 8 px in (2048
            // in fixed point) with a 2000 ms pause. Page 1, row 1, column 2 gives 4 + 2 + 8 = 14,
            // or 6 when a saved challenge takes page 0.
            if (keyState > 0) {
                if (GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch) {
                    if (pageIndex == 0) {
                        focusIndex = 32;
                    } else {
                        focusIndex = cursorY * 4 + cursorX + (pageIndex - 1) * 8;
                    }
                } else {
                    focusIndex = cursorY * 4 + cursorX + pageIndex * 8;
                }

                meterLimit = spriteLoader.stringWidth(spriteNames[focusIndex]);
                meterValue = 2048;
                phaseTime = 0;
                GameMenu.resetInput();
            }
        }

        if (phaseTime < 2000) {
            phaseTime += step;
        }

        if (phaseTime >= 2000) {
            meterValue -= GameView.scaleForScreen(50, step);
            if ((meterValue >> 8) + meterLimit < 0) {
                meterValue = GameView.screenWidth << 8;
            }
        }

        if (scrollSpeed != 0) {
            // Speed is per second, so a 16 ms step moves 256000 * 16 / 1000 = 4096, which is 16
            // px. The product is at most 256000 * 333, which fits in an int. When the scroll
            // passes the target page it snaps to it and stops.
            scrollOffset += scrollSpeed * step / 1000;
            int target = pageIndex * GameView.screenWidth << 8;
            if (scrollSpeed < 0 && -target >= scrollOffset) {
                scrollOffset = -target;
                scrollSpeed = 0;
            } else if (scrollSpeed > 0 && -target <= scrollOffset) {
                scrollOffset = -target;
                scrollSpeed = 0;
            }
        }

        // While the menu is open, id 13 sends the game back to play as a cancel, and id 27 closes
        // the menu, sets state 15 and returns 27.
        if (inMenu) {
            GameMidlet.requestSkip();
            int[] result = menu.getRow(step);
            if (result != null) {
                if (result[1] == 13) {
                    SudokuScreen.currentState = 50;
                    onMenuResult(false);
                } else if (result[1] == 27 || result[0] == 0 && result[1] == 13) {
                    inMenu = false;
                    SudokuScreen.currentState = 15;
                    return 27;
                }
            }
        } else if (SudokuScreen.currentState == 50) {
            if (pendingAction == 1) {
                pendingAction = 0;
                SudokuScreen.currentState = 0;
                return 27;
            }

            if (pendingAction == 2) {
                pendingAction = 0;
                SudokuScreen.currentState = 50;
                return 5;
            }

            return updateTick(step);
        }

        return 0;
    }

    public static int randomInt(int bound) {
        // The remainder's magnitude is below bound, so the result is in 0..bound-1. A bound of 0
        // throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Milliseconds below one second are dropped, and minutes and seconds are padded to two digits,
     * but hours are not. 3723000 gives "1:02:03" and 65000 gives "01:05".
     */
    public static String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int remainder = totalSeconds - hours * 3600;
        int minutes = remainder / 60;
        int seconds = remainder - minutes * 60;
        String text = "";
        if (hours > 0) {
            text = text + "" + hours + ":";
        }

        if (minutes < 10) {
            text = text + "0";
        }

        String withMinutes = text + "" + minutes + ":";
        if (seconds < 10) {
            withMinutes = withMinutes + "0";
        }

        return withMinutes + "" + seconds;
    }

    public static final void setSavedGame(byte[] data) {
        // Passing null also wipes the board and writes that empty state to the save.
        if (data == null) {
            resetBoard();
        }

        savedGame = data;
    }

    public static final void requestRestart() {
        // The request is acted on by updateLogic the next time it runs in state 50.
        pendingAction = 2;
    }

    /**
     * Needs board to be set. It clears the save flag of the current mode, zeros hints and clocks,
     * empties all 81 cells of values, fixed and answer, then saves, so the saved slot holds an
     * empty board.
     */
    public static void resetBoard() {
        if (timedMode) {
            SudokuScreen.hasChallenge = false;
        } else {
            SudokuScreen.hasSaveData = false;
        }

        hintsLeft = 0;
        elapsedMs = 0;
        activeTime = 0;

        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                board.values[row][col] = 0;
                board.fixed[row][col] = 0;
                board.answer[row][col] = 0;
            }
        }

        checked = false;
        solved = false;
        board.dirty = false;
        SudokuScreen.saveGame();
    }

    /**
     * Has effect only during play (state 50). Opening sets state 9, so updateLogic's menu branch
     * takes over. Closing leaves the state unchanged and restores only the pause softkey.
     */
    public static void setDialogActive(boolean active) {
        if (SudokuScreen.currentState == 50) {
            inMenu = active;
            if (inMenu) {
                SudokuScreen.currentState = 9;
                menu.refresh();
            } else {
                Strings.clearSoftKeys();
                Strings.setSoftKey(9, 0);
            }
        }

    }
}
