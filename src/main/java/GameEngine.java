/*
 * Drives one card game session as a state machine over screenState: requestState only records
 * pendingState, and the next update applies it through applyState, which sets up that screen and
 * rebuilds the soft keys. Each update advances the active CardGame, the tutorial steps read by
 * loadLayout, the hand slide-in and hint choice, the result panel or the open dialog, and returns
 * a code to its caller; paint draws the same state on top of game.paint. handleKey turns key
 * events into the inputPending code and the keyState bit mask that update reads and clearInput
 * resets. Much of the state is static and shared with CardGame, GameView, StatsScreen and
 * SudokuScreen, and saveGame and restoreGame keep the piles and game state in a record chosen by
 * sessionMode. loadResources has to run before startGame, because the hand animations and the
 * button label arrays that setGame and applyState use are built there.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine {

    /**
     * Sprite sheet ids that loadResources phase 3 opens for the left hand animation;
     * rightHandFrames below feeds the right hand in the same way.
     */
    private static final int[] leftHandFrames = {131239, 131234, 131224, 131258, 131300, 131313, 131296,
            131275, 131284, 131319, 131283, 131309, 131293, 131247, 131312, 131299};

    private static final int[] rightHandFrames = {131237, 131244, 131238, 131268, 131317, 131281, 131314,
            131292, 131279, 131303, 131294, 131274, 131298, 131305, 131310, 131265};

    /**
     * String ids indexed by levelType; buildLevelTitle appends the matching text after the level
     * name, and an entry equal to 323 is used as a format string that receives a minutes value.
     */
    public static final int[] levelTitleIds = {329, 331, 323, 334, 336, 338, 323, 341, 343, 345, 322, 323,
            322, 350, 323, 352, 356, 321, 359, 321, 321, 363, 365, 367, 369, 371, 373, 321, 321, 378, 354, 380};

    /**
     * String ids indexed by levelType for each challenge level's name; createLevel also stores the
     * entry in levelTitleId, which becomes the title of the end-of-level dialogs.
     */
    public static final int[] levelNameIds = {328, 330, 332, 333, 335, 337, 339, 340, 342, 344, 346, 347,
            348, 349, 375, 351, 355, 357, 358, 360, 361, 362, 364, 366, 368, 370, 372, 374, 376, 377, 353, 379};

    /**
     * Set to 1 once all eight challenge levels 0 to 7 are marked in stageBits, which also sets
     * hasGoldMedal; group1Done to group3Done do the same for levels 8-15, 16-23 and 24-31 with the
     * silver, bronze and trophy flags.
     */
    public static int group0Done;

    public static int group1Done;

    public static int group2Done;

    public static int group3Done;

    public static int group4Done;

    public static int group5Done;

    public static int group6Done;

    public static int group7Done;

    /**
     * Medal flags for the current challenge result; createLevel clears all four, one applyState
     * call sets at most one of them, and paint shows the first one set in gold, silver, bronze,
     * trophy order.
     */
    public static boolean hasGoldMedal;

    public static boolean hasSilverMedal;

    public static boolean hasBronzeMedal;

    public static boolean hasTrophyMedal;

    /**
     * Background style that paint chooses just before each GameView.drawMenu or drawMenuLine call;
     * -1 until the first such draw.
     */
    public static int panelStyle = -1;

    public static boolean resultVisible;

    /**
     * Tutorial steps read by loadLayout from game.layout; left null when the resource is missing
     * or cannot be read.
     */
    private ModelHeader[] steps;

    /**
     * Index of the step whose content is loaded, -1 before any; update replays steps until it
     * equals stepCursor.
     */
    private int lastStep;

    /**
     * Step the player asked for; keys, timers and nextStep move it, and update brings lastStep up
     * to it on the next logic tick.
     */
    private int stepCursor;

    /**
     * Type of the loaded step; type 1 pages back and forth with left and right, type 3 hands the
     * keys to the game and waits for a move, and the other types advance with fire.
     */
    private int stepKind;

    /**
     * Set while a type 3 step sees the move its offsets name; update then clears it and advances
     * stepCursor by one.
     */
    private boolean stepPending;

    /**
     * True while the loaded step has nothing left to show; update adds each step's ms to
     * stepWaitTime meanwhile and advances on its own after 1500 ms.
     */
    private boolean stepWaiting;

    /**
     * Panel that paint shows under the tutorial; loadStep sets it to hintPanel for steps that
     * carry text.
     */
    private Banner stepPanel;

    /**
     * Progress text such as 3/7: the visible steps up to and including the loaded one, over all
     * visible steps.
     */
    private String stepCounterText;

    /**
     * Bit 1 when a step before the loaded one exists, bit 2 when one after it exists; paint draws
     * a left and a right arrow for them.
     */
    private int stepArrowFlags;

    /**
     * One bit per game type whose tutorial has ended or been skipped; a clear bit makes startGame
     * and state 0 send the session to the tutorial first.
     */
    public static int completedMask;

    /**
     * 0 plays a game chosen by slot, 1 plays a numbered challenge level; values below 0 make
     * applyState skip the statistics.
     */
    public static int sessionMode;

    private int stepWaitTime;

    /**
     * Scrolling panel reused for every tutorial step's text and for its two soft key items.
     */
    private Banner hintPanel;

    // bit 1 left, 2 right, 4 up, 8 down, 0x10 fire
    private int keyState;

    /**
     * Command code delivered with key state 3, or set directly for the # and * keys; -1 means
     * nothing is pending.
     */
    private int inputPending = -1;

    /**
     * 0 chooses between tutorial and play, 1 tutorial, 2 play, 3 hand slide-in, 4 hint choice, 5
     * result panel scrolling in, 6 result panel at rest.
     */
    public static int screenState;

    /**
     * Next screen state, applied at the start of the following update; -1 when nothing is queued,
     * and only the last request made before that update takes effect.
     */
    public static int pendingState;

    /**
     * Milliseconds gathered since the state logic last ran; update runs it on 16 ms or more
     * outside active play.
     */
    private int logicUpdate;

    /**
     * Modal dialog; while it is not null update drives only the dialog, handleKey sends keys to it
     * and paint draws it on top.
     */
    public static Banner dialog;

    /**
     * 0 for a dialog that any fire or command 1 turns into the result panel, 1 for a two-choice
     * dialog answered with soft key commands 2 and 7.
     */
    private int dialogTimer;

    /**
     * saveGame writes nothing while this is true.
     */
    public static boolean saveDisabled;

    // soft keys have to be rebuilt on the next update
    public static boolean needsReset;

    /**
     * Active game, created by startGame and driven by tick, paint, handleKey and the save and
     * restore methods.
     */
    public CardGame game;

    /**
     * Game type index; it selects the StatsScreen entries, the completedMask bit, the hand
     * playback slot and the button label tables.
     */
    public static int currentSlot;

    /**
     * Command code used both for the registered command and for the * key; when it is pending in
     * play, the hint choice opens.
     */
    private int starKeyCode = 66666;

    /**
     * Gates the hand overlay drawn in state 2; updateSoftKeys and loadResources phase 2 set it
     * false.
     */
    private boolean hintIsActive;

    private AnimationPlayer motionTool;

    private AnimationPlayer leftHand;

    private AnimationPlayer rightHand;

    /**
     * Draw positions: [0] and [1] are the left hand's x and y, [2] and [3] the right hand's;
     * leftHandStartPos keeps the resting values and leftHandFinalPos the targets of the state 3
     * slide.
     */
    private int[] leftHandPos = new int[4];

    private int[] leftHandStartPos = new int[4];

    private int[] leftHandFinalPos = new int[4];

    private AnimationPlayer leftSign;

    private AnimationPlayer rightSign;

    /**
     * Hint highlighted in state 4: 0 for the left choice, 1 for the right; confirming passes it to
     * game.onKey.
     */
    private int signState;

    /**
     * Set once a hint is confirmed in state 4; updateSoftKeys then offers command 11 in place of
     * the star key.
     */
    public static boolean levelWon;

    /**
     * Read as a bit mask next to CardGame.availableHints: bit 1 belongs to the left hint and bit 2
     * to the right one, and a bit set here makes that hint unavailable; saveGame stores it.
     */
    public static byte lastAction;

    /**
     * Horizontal offset of the state 3 stripes, growing from 0 to screenWidth over 700 ms.
     */
    private int slideX;

    private int motionTime;

    private int motionWidth;

    private boolean canRetry;

    /**
     * 0 during play; set to 2 when a level end leads to a dialog or the result panel. While above
     * 0, play shows the quit dialog, and on the result screen only the value 1 restarts the level
     * instead of returning 3.
     */
    public byte currentSection;

    /**
     * Cleared challenge levels, 16 per int: level n is bit n % 16 of stageBits[n / 16], so level
     * 19 is bit 3 of stageBits[1].
     */
    public static int[] stageBits = new int[2];

    /**
     * Whether the level counts as cleared; set when a challenge goal is met in time or, in normal
     * mode, when checkEnd returns 5, and it picks the result title and panel style.
     */
    public static boolean anyCellFilled;

    public static int levelType;

    /**
     * Challenge time limit in ms, compared with CardGame.elapsedTime; -1 means no limit and -2
     * switches the goal check in play off.
     */
    public static int timeLimit;

    /**
     * Target set per level by configureLevel; -1 when the level defines none.
     */
    public static int targetScore;

    /**
     * Slot whose game is in the quick save record, or -1; savedChallenge below does the same for
     * the challenge record by levelType.
     */
    public static int savedLevel;

    public static int savedChallenge;

    private int levelTitleId;

    private int scoreValue;

    private String scoreText;

    private String detailText;

    private int scrollY2;

    /**
     * scrollY is the result panel's start, one screen below its resting y; scrollY2 holds the
     * moving y in 24.8 fixed point and scrollY3 the y that paint uses.
     */
    public static int scrollY;

    public static int scrollY3;

    private String levelTitle;

    private int scrollTicks;

    public static String[] menuItems;

    private String[] leftButtonList;

    private String[] rightButtonList;

    private String levelName;

    /**
     * X of the scrolling text in 24.8 fixed point; paint shifts it right by 8, and update moves it
     * back to the right edge once the text's end has passed the left edge.
     */
    public static int sliderPos;

    private int timerValue;

    /**
     * Pixel width of the highlighted hint label, used in state 4 to know when the scrolling label
     * has left the screen.
     */
    private int motionHeight;

    /**
     * Milliseconds the scrolling text stays still before it moves; 2000 ms in play and in the hint
     * choice.
     */
    private int levelWaitTime;

    public static boolean needsLayout = false;

    public static boolean resultPending;

    /**
     * Enables the state 3 slide-in and the hand overlay in play; when false the star key goes
     * straight to state 4.
     */
    public static boolean isTwoHorisontallyHanded = false;

    /**
     * Passed to game.paint; paint sets it true again right after that call.
     */
    public boolean dirty;

    public static boolean needsRepaint;

    public static int lastTime;

    /**
     * Lets level 16 show its out-of-time dialog once; configureLevel sets it back to true.
     */
    public static boolean timedRetryAvailable = false;

    public static boolean sectionActive = false;

    /**
     * True once the engine resources are loaded and a game started. SudokuScreen loads the engine
     * only while it is false and clears it to force a reload.
     */
    public static boolean loaded;

    public static int cheatCount;

    int lastKey;

    public static String SEPARATOR1 = " ";

    /**
     * String ids for menuItems; loadResources phases 11 to 14 load one each.
     */
    private static final int[] menuTextIds = {99, 174, 85, 315};

    /**
     * Index 0 holds the base label; setGame uses index leftModeIndex[slot] + 1 as the per-game
     * label, and rightButtonNames works the same with rightModeIndex.
     */
    private static final int[] leftButtonNames = {316, 301, 302, 303, 304, 305};

    private static final int[] rightButtonNames = {317, 306, 307, 308, 309};

    /**
     * One entry per game type; -1 keeps the label already loaded. Example: slot 4 maps to 0 in
     * both tables, so setGame loads leftButtonNames[1] and rightButtonNames[1].
     */
    private static final int[] leftModeIndex = {0, 1, -1, -1, 0, 1, 0, 0, 4, 1, -1, 1, 2, 1, -1, 3};

    private static final int[] rightModeIndex = {0, 0, 2, -1, 0, 3, 0, 0, 2, 0, -1, 0, 3, 0, 2, -1};

    public GameEngine() {
        // The hint panel starts at full screen width and 40 percent of screen height; loadStep
        // resizes it for each step.
        hintPanel = new Banner();
        hintPanel.setCell(1, 1, 0);
        hintPanel.setStyle(2);
        hintPanel.moveCursor(Strings.getScreenWidth(), 40 * Strings.getScreenHeight() / 100);
        // Registers the commands that the tutorial's soft keys and the star key send back through
        // handleKey as key codes.
        Strings.addCommand(1001, 2, null, 0);
        try {
            Strings.addCommand(1002, -2, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Strings.addCommand(starKeyCode, 17, null, 0);
    }

    /**
     * Only queues the state; several calls before the next update leave just the last one, which
     * state 0 and startGame use to let the tutorial win over play.
     */
    public static void requestState(int state) {

        pendingState = state;
    }

    /**
     * Runs one-off setup for pendingState, then makes it current, clears the queue and rebuilds
     * the soft keys; states 0 and 6 need no setup.
     */
    private void applyState() {
        switch (pendingState) {
            case 1:
                GameMenu.exitRequested = false;
                GameView.tickSprites(currentSlot);
                break;

            case 2:
                GameMenu.exitRequested = false;
                // Returning to play puts both hands back on their resting positions and the label
                // at 8 pixels, i.e. 2048 in 24.8 fixed point.
                if (isTwoHorisontallyHanded) {
                    int i = currentSlot;
                    leftHand.setPlayback(i, -1, true);
                    rightHand.setPlayback(i, -1, true);

                    if (leftHandPos == null)
                        leftHandPos = new int[4];
                    leftHandPos[0] = leftHandStartPos[0];
                    leftHandPos[1] = leftHandStartPos[1];
                    leftHandPos[2] = leftHandStartPos[2];
                    leftHandPos[3] = leftHandStartPos[3];
                    sliderPos = 2048;
                    levelWaitTime = 0;
                }
                GameView.tickSprites(currentSlot);
                // Leaving a finished section starts the game again without loading the tutorial
                // layout, and play resumes in section 0.
                if (currentSection > 0) {
                    setGame(game, false);
                    currentSection = 0;
                }
                break;
            case 3:
                if (isTwoHorisontallyHanded) {
                    slideX = 0;
                    motionTime = 0;
                    int i = currentSlot;
                    leftHand.setPlayback(i, 1, true);
                    rightHand.setPlayback(i, 1, true);
                    // motionWidth is always 80, the horizontal margin next to each hand.
                    motionWidth = Math.max(25, 80);
                    // Three text lines plus fixed gaps make the panel height; each hand's target
                    // is half of it plus one and a half soft key bars, which update subtracts from
                    // screenHeight so the hands rise from the bottom edge.
                    int heightGaps = GameView.fontHeight(1) * 3 + 60 + 30;
                    leftHandFinalPos[0] = (leftHand.getWidth() + motionWidth);
                    leftHandFinalPos[1] = (heightGaps >> 1)
                            + (3 * Strings.getSoftkeyBarHeight() >> 1);
                    leftHandFinalPos[2] = (GameView.screenWidth
                            - motionWidth - rightHand.getWidth());
                    leftHandFinalPos[3] = (heightGaps >> 1)
                            + (3 * Strings.getSoftkeyBarHeight() >> 1);
                    levelWaitTime = 0;
                }

                break;
            case 4: {
                motionWidth = Math.max(25, 80);
                // Highlights the first hint still free: the left one when bit 1 is in
                // availableHints and not in lastAction, otherwise the right one on bit 2;
                // motionHeight becomes that label's width.
                if ((lastAction & 1) == 0 && (CardGame.availableHints & 1) != 0) {
                    signState = 0;
                    motionHeight = SudokuScreen.defaultFont.stringWidth(leftButtonList[1]);
                } else if ((lastAction & 2) == 0 && (CardGame.availableHints & 2) != 0) {
                    signState = 1;
                    motionHeight = SudokuScreen.defaultFont.stringWidth(rightButtonList[1]);
                }

                if (timerValue < 8)
                    timerValue = 8;

                // Label starts 8 pixels from the left; shifting by 8 turns it into 24.8 fixed
                // point.
                sliderPos = 8;
                sliderPos <<= 8;

                GameView.showCursor(signState);

                int i = currentSlot;

                leftHand.setPlayback(i, 1, true);
                rightHand.setPlayback(i, 1, true);

                // Frame 3 marks a hint that can no longer be chosen; the break skips it for the
                // right hand while its hint is still free.
                if ((lastAction & 1) != 0 || (CardGame.availableHints & 1) == 0)
                    leftHand.setFrameIndex(3);

                if ((lastAction & 2) == 0 && (CardGame.availableHints & 2) != 0)
                    break;
                rightHand.setFrameIndex(3);

                break;
            }

            case 5: {
                // Rounds three lines up to whole lineHeight tiles; with h 17 and lineHeight 20, 51
                // pixels become 40 + 20 = 60.
                int h = GameView.fontHeight(1);
                int listH = h * 3 / GameView.lineHeight * GameView.lineHeight;
                if (h * 3 % GameView.lineHeight > 0) {
                    listH += GameView.lineHeight;
                }
                // Centres title plus list on the screen and adds one screen height so the panel
                // starts below it; with screenHeight 320 this gives 121 + 320 = 441, and state 5
                // scrolls it up to 121.
                scrollY = (GameView.screenHeight - (h + listH)) / 2 + GameView.screenHeight;
                scrollY2 = scrollY << 8;
                scrollY3 = scrollY;
                scoreValue = CardGame.currentScore();
                scrollTicks = 0;

                if (sessionMode == 1) {
                    // A cleared challenge level awards its group's medal the first time all eight
                    // of the group's stageBits are set; example: levelType 10 counts levels 8 to
                    // 15, bits 8 to 15 of stageBits[0].
                    if (anyCellFilled) {
                        if (levelType < 8 && group0Done == 0) {
                            int c = 0;
                            for (int k = 0; k < 8; k++) {
                                if ((stageBits[k / 16] & 1 << k % 16) != 0) {
                                    c++;
                                }
                            }

                            if (c == 8) {
                                group0Done = 1;
                                hasGoldMedal = true;
                            }

                        } else if (levelType >= 8 && levelType < 16
                                && group1Done == 0) {
                            int c = 0;
                            for (int k = 8; k < 16; k++) {
                                if ((stageBits[k / 16] & 1 << k % 16) != 0) {
                                    c++;
                                }
                            }

                            if (c == 8) {
                                group1Done = 1;
                                hasSilverMedal = true;
                            }

                        } else if (levelType >= 16 && levelType < 24
                                && group2Done == 0) {
                            int c = 0;
                            for (int k = 16; k < 24; k++) {
                                if ((stageBits[k / 16] & 1 << k % 16) != 0) {
                                    c++;
                                }
                            }
                            if (c == 8) {

                                group2Done = 1;
                                hasBronzeMedal = true;
                            }

                        } else if (levelType >= 24 && levelType < 32
                                && group3Done == 0) {
                            int c = 0;
                            for (int k = 24; k < 32; k++) {
                                if ((stageBits[k / 16] & 1 << k % 16) != 0) {
                                    c++;
                                }
                            }
                            if (c == 8) {

                                group3Done = 1;
                                hasTrophyMedal = true;
                            }
                        }

                        // The result title tells a cleared from an uncleared challenge level;
                        // normal games use a third text.
                        levelTitle = Strings.getString(189);
                    } else {
                        levelTitle = Strings.getString(190);
                    }
                } else {
                    levelTitle = Strings.getString(191);
                }

                scoreText = (menuItems[1] + ": " + scoreValue);
                detailText = (menuItems[2] + " " + CardGame.formatElapsed());
                // Per-slot statistics grow once per result unless sessionMode is below 0;
                // otherStats adds 0 when lastAction is 0, 1 for lastAction 1 or 2 and 2 for
                // anything above.
                if (sessionMode >= 0) {
                    StatsScreen.valueTotals[currentSlot] += scoreValue;
                    StatsScreen.playCounts[currentSlot]++;
                    if (sessionMode == 0)
                        StatsScreen.baseCounts[currentSlot] += (anyCellFilled ? 1 : 0);
                    StatsScreen.timeTotals[currentSlot] += CardGame.elapsedTime;
                    StatsScreen.otherStats[currentSlot] += (lastAction == 0 ? 0
                            : lastAction < 3 ? 1 : 2);
                    // reserveStats is set for a normal game that ends with lastAction 0 while
                    // CardGame.canUndo is true.
                    if (lastAction == 0 && sessionMode == 0
                            && CardGame.canUndo) {
                        StatsScreen.reserveStats[currentSlot] = 1;
                    }
                    resultPending = true;
                }
                break;
            }

            default:
                break;
        }

        // screenState changes before updateSoftKeys, which reads it to pick the keys.
        dirty = true;

        screenState = pendingState;

        pendingState = -1;

        updateSoftKeys();
    }

    /**
     * Advances sprites and applies a queued state on every call, but runs the state logic only
     * once 16 ms have gathered, except in play without a dialog, where it runs each call. Returns
     * 0 by default, 1 for command 9 in tutorial or play, 22 when the tutorial ends, 3 when the
     * result screen is left without a restart, and in play any nonzero game.tick result.
     */
    public synchronized int update(int ms) {

        // Recomputed on each call from screenState and currentSection.
        if (screenState == 2 && (currentSection == 2 || currentSection == 1)) {
            sectionActive = true;
        } else {
            sectionActive = false;
        }

        // Play ticks the game with the unclamped ms; every other step uses the clamped value.
        int rawMs = ms;

        GameView.updateSprites(ms);
        if (pendingState != -1) {
            applyState();
        }

        if (needsReset) {
            updateSoftKeys();
            needsReset = false;
        }

        logicUpdate += ms;

        // Example: with 10 ms calls outside play, the logic runs on every second call with a step
        // of 20 ms.
        if (logicUpdate < 16 && (dialog != null || screenState != 2)) {
            return 0;
        }

        // Keeps a long gap between calls from jumping more than 333 ms of movement at once.
        int step = logicUpdate;
        if (step > 333) {
            step = 333;
        }

        logicUpdate = 0;
        if (dialog == null) {
            switch (screenState) {
                // The second request replaces the first when this game type's tutorial is not yet
                // done.
                case 0:
                    requestState(2);
                    if ((completedMask & 1 << game.gameType) == 0) {
                        requestState(1);
                    }
                    break;
                case 1: {
                    // The tutorial runs on the live game, and the hint panel scrolls with the same
                    // step.
                    game.tick(step);
                    hintPanel.getRow(step);
                    if (inputPending > 0 && inputPending == 9) {
                        clearInput();
                        return 1;
                    }
                    // A finished demo move advances one step.
                    if (stepKind == 3 && stepPending) {
                        stepPending = false;
                        stepCursor++;
                    }
                    // A step with nothing left to show moves on by itself after 1.5 s of waiting.
                    if (stepWaitTime > 1500) {
                        stepWaiting = false;
                        stepWaitTime = 0;
                        stepCursor++;
                    }
                    // When the cursor has moved, the current turn ends before new step content
                    // loads.
                    if (stepCursor != lastStep) {
                        game.endTurn();
                        // Past the last step the real game begins: the save is restored only when
                        // firstLaunch is set and the saved index matches this level or slot,
                        // otherwise the game starts fresh; the saved index is then cleared, the
                        // tutorial marked done and 22 returned.
                        if (stepCursor >= steps.length) {
                            // tutorial finished, continue with the real game
                            int saved = savedLevel;
                            if (sessionMode == 1) {
                                saved = savedChallenge;
                            }
                            if (SudokuScreen.firstLaunch) {
                                if ((sessionMode == 1 ? levelType : currentSlot) != saved
                                        || !restoreGame(game)) {
                                    setGame(game, false);
                                }
                            } else {
                                setGame(game, false);
                            }
                            if (SudokuScreen.firstLaunch) {
                                if (sessionMode == 1) {
                                    savedChallenge = -1;
                                } else {
                                    savedLevel = -1;
                                }
                            }
                            requestState(2);
                            completedMask |= 1 << currentSlot;
                            return 22;
                        }
                        // Moving back skips steps that are not visible, but never goes below step
                        // 0.
                        if (stepCursor < lastStep) {
                            while (stepCursor > 0 && !steps[stepCursor].visible) {
                                stepCursor--;
                            }
                        }
                        // A backward move replays from step 0, where loadStep resets the game
                        // flags and drag state; example: lastStep 4 with cursor 2 loads steps 0, 1
                        // and 2, while moving from 2 to 3 loads only step 3.
                        if (stepCursor != lastStep) {
                            if (stepCursor < lastStep) {
                                lastStep = -1;
                            }
                            // replay every step up to the requested one
                            do {
                                lastStep++;
                                game.endTurn();
                                loadStep();
                            } while (stepCursor != lastStep);
                        }
                        // Soft keys depend on the step type, so they are rebuilt.
                        needsReset = true;
                        break;
                    }
                    switch (stepKind) {
                        case 1:
                            // A type 1 step without text, and any type 2 step, counts as waiting
                            // only once GameView has nothing pending.
                            stepWaiting = steps[lastStep].id == -1 && !GameView.hasPending();
                            break;
                        case 2:
                            stepWaiting = !GameView.hasPending();
                            break;
                        default:
                            stepWaiting = false;
                            // A demo step is done once the move its offsets name (source and
                            // target pile) has been played.
                            stepPending = stepKind == 3 && CardGame.lastTargetPile >= 0
                                    && CardGame.lastSourcePile == steps[lastStep].offsetX
                                    && CardGame.lastTargetPile == steps[lastStep].offsetY;
                            break;
                    }
                    // Only waiting time adds up; any non-waiting tick starts the count from zero.
                    if (stepWaiting) {
                        stepWaitTime += step;
                        break;
                    }
                    stepWaitTime = 0;
                    break;
                }
                case 2: {

                    int result = game.tick(rawMs);

                    // A finished section seen in play opens the quit confirmation as a two-choice
                    // dialog and stops this tick.
                    if (currentSection > 0) {
                        if (currentSection == 2) {
                            showDialog(-1, 128);
                        } else {
                            showDialog(-1, 128);
                        }
                        dialogTimer = 1;
                        return 0;
                    }

                    // Command 9 leaves with 1; 11 calls game.endLevel(0); the star key, while
                    // hints remain, returns held cards to their pile and opens the hint choice,
                    // with the slide-in first when hands are shown; other codes are dropped.
                    if (inputPending > 0) {
                        if (inputPending == 9) {
                            clearInput();
                            return 1;
                        }
                        if (inputPending == 11) {
                            game.endLevel(0);
                        }
                        if (inputPending == starKeyCode
                                && screenState == 2 && lastAction < CardGame.availableHints) {

                            if (isTwoHorisontallyHanded)
                                requestState(3);
                            else
                                requestState(4);
                            clearInput();

                            needsReset = true;
                            if (CardGame.hand.size() > 0) {
                                CardGame.hand.transferTail(CardGame.piles[CardGame.heldPile],
                                        CardGame.hand.size());
                                GameView.setTimerValue(0);
                                game.refreshSelection();

                            }
                            game.endLevel(0);
                            return 0;
                        }
                        clearInput();
                    }

                    // Challenge mode scrolls the level name after a 2 s pause, wrapping to the
                    // right edge once its end is off the left edge.
                    if (sessionMode == 1) {
                        if (levelWaitTime < 2000) {
                            levelWaitTime += step;
                        } else {
                            sliderPos -= GameView.scaleForScreen(30, step);
                            if ((sliderPos >> 8) + GameView.textWidth(levelName, 1) < 0) {
                                sliderPos = GameView.screenWidth << 8;
                            }
                        }
                        // The goal check runs only for an uncleared level with no messages or
                        // animations pending and timeLimit above -2, and only when handleAction
                        // returns true for this level.
                        if (!anyCellFilled && game.handleAction(levelType)
                                && !GameView.hasMessages() && !GameView.hasPending() && timeLimit > -2) {

                            // Over time: level 16 shows the out-of-time dialog only while
                            // timedRetryAvailable is set and then clears it, other levels show it
                            // whenever this branch runs; the game pauses and section 2 begins.
                            if (timeLimit > -1
                                    && CardGame.elapsedTime > timeLimit) {
                                if (levelType == 16) {
                                    timeLimit = -1;
                                }
                                if (timedRetryAvailable
                                        && levelType == 16) {
                                    CardGame.paused = true;

                                    showDialog(levelTitleId, 190);

                                    dialogTimer = 0;

                                    currentSection = 2;

                                    timedRetryAvailable = false;
                                } else if (levelType != 16) {

                                    CardGame.paused = true;
                                    showDialog(levelTitleId, 190);
                                    dialogTimer = 0;
                                    currentSection = 2;
                                }
                            } else {
                                // Goal met in time: the level's stageBits bit is set, a bonus
                                // counted, and unless checkEnd returns 5 the success dialog opens.
                                stageBits[levelType / 16] |= 1 << levelType % 16;
                                anyCellFilled = true;
                                StatsScreen.bonusCounts[currentSlot]++;
                                int evaluation = game.checkEnd(false);
                                clearInput();
                                if (evaluation != 5) {
                                    showDialog(levelTitleId, 189);
                                    dialogTimer = 0;
                                    currentSection = 2;
                                }
                            }
                            return 0;
                        }
                    }

                    // End codes 3 and 4: normal mode records whether checkEnd returns 5, a cleared
                    // challenge level shows the success dialog in place of the result panel, and
                    // otherwise the game unpauses and the result panel follows.
                    if (result != 0) {
                        if (result == 4 || result == 3) {

                            if (sessionMode == 0) {
                                anyCellFilled = game.checkEnd(false) == 5;
                            } else if (anyCellFilled) {
                                showDialog(levelTitleId, 189);
                                dialogTimer = 0;
                                return 0;
                            }
                            CardGame.paused = false;
                            requestState(5);
                            currentSection = 2;
                        }
                        return result;
                    }

                    // Keeps frame 3 on hands whose hint is used or unavailable while playing.
                    if (isTwoHorisontallyHanded) {

                        if ((lastAction & 1) != 0
                                || (CardGame.availableHints & 1) == 0)
                            leftHand.setFrameIndex(3);

                        if ((lastAction & 2) == 0
                                && (CardGame.availableHints & 2) != 0)
                            break;
                        rightHand.setFrameIndex(3);

                    }

                    break;
                }

                case 3:
                    if (isTwoHorisontallyHanded) {
                        // Linear over 700 ms; with screenWidth 240, motionTime 350 gives slideX
                        // 120, and once slideX reaches the width the hint choice follows. Each
                        // hand moves from x 0 and the bottom edge toward its target in the same
                        // time.
                        motionTime += step;
                        slideX = motionTime * GameView.screenWidth / 700;
                        if (slideX >= GameView.screenWidth) {
                            requestState(4);
                            needsReset = true;

                        }
                        leftHandPos[0] = motionTime * leftHandFinalPos[0] / 700;
                        leftHandPos[1] = GameView.screenHeight
                                - motionTime * leftHandFinalPos[1] / 700;
                        leftHandPos[2] = motionTime * leftHandFinalPos[2] / 700;
                        leftHandPos[3] = GameView.screenHeight
                                - motionTime * leftHandFinalPos[3] / 700;
                        leftHand.advance(step);
                        rightHand.advance(step);
                        // When the hand animation finishes, both restart on playback slot 0 so
                        // they keep moving until the slide ends.
                        if (leftHand.isFinished()) {
                            leftHand.setPlayback(0, 1, true);
                            rightHand.setPlayback(0, 2, true);
                        }
                    }
                    break;

                case 4:
                    if (levelWaitTime < 2000) {
                        levelWaitTime += step;
                    } else {
                        sliderPos -= GameView.scaleForScreen(50, step);
                        if ((sliderPos >> 8) + motionHeight < 0) {
                            sliderPos = GameView.screenWidth << 8;
                        }
                    }

                    // With neither left nor right held, fire or command 0 confirms the highlighted
                    // hint and returns to play, and command 11 cancels back to play; left or right
                    // moves the highlight to the other hint when that one is free and restarts the
                    // label scroll.
                    if ((keyState & 2) == 0 && (keyState & 1) == 0) {
                        if ((keyState & 0x10) == 0 && inputPending != 0) {
                            if (inputPending == 11) {
                                clearInput();
                                requestState(2);
                                return 0;
                            }
                        } else {
                            levelWon = true;
                            game.onKey(signState);
                            requestState(2);
                            clearInput();
                        }
                    } else {
                        if (signState == 0 && (lastAction & 2) == 0
                                && (CardGame.availableHints & 2) != 0) {
                            signState = 1;
                            motionHeight = SudokuScreen.defaultFont
                                    .stringWidth(rightButtonList[1]);
                        } else if ((lastAction & 1) == 0
                                && (CardGame.availableHints & 1) != 0) {
                            signState = 0;
                            motionHeight = SudokuScreen.defaultFont.stringWidth(leftButtonList[1]);
                        }
                        sliderPos = 8;
                        sliderPos <<= 8;
                        levelWaitTime = 0;
                        GameView.showCursor(signState);
                        clearInput();
                    }
                    GameView.setCursorFrame(step);
                    break;

                case 5:
                    // scrollTicks grows in fixed point up to 1.25 screen heights and then stops.
                    if (scrollTicks < GameView.screenHeight + GameView.screenHeight / 4 << 8) {
                        scrollTicks += GameView.scaleForScreen(300, step);
                    }
                    // Fire or command 1 in a finished section jumps the panel to its resting y and
                    // goes to state 6.
                    if (((keyState & 0x10) != 0 || inputPending == 1) && currentSection > 0) {
                        clearInput();
                        requestState(6);
                        scrollTicks = GameView.screenHeight + GameView.screenHeight / 4 << 8;

                        scrollY3 = scrollY - GameView.screenHeight;
                    }

                    // Moves up by scaleForScreen(200, step) in 24.8 fixed point until the resting
                    // y, one screen above scrollY, is reached; then state 6 follows.
                    if (scrollY3 > scrollY - GameView.screenHeight) {
                        scrollY2 -= GameView.scaleForScreen(200, step);
                        scrollY3 = scrollY2 >> 8;
                    } else {
                        scrollY3 = scrollY - GameView.screenHeight;
                        requestState(6);
                    }
                    GameView.iconTopLeft.advance(step);
                    GameView.updateParticles(step);
                    break;

                case 6:
                    // The scrolling line wraps using the width of string 416.
                    sliderPos -= GameView.scaleForScreen(30, step);
                    if ((sliderPos >> 8) + GameView.textWidth(Strings.getString(416), 1) < 0) {
                        sliderPos = GameView.screenWidth << 8;
                    }

                    // Confirming leaves the result: section 1 restarts the level in place, any
                    // other section returns 3.
                    if (((keyState & 0x10) != 0 || inputPending == 1) && currentSection > 0) {
                        clearInput();
                        if (currentSection != 1) {
                            resultVisible = false;
                            screenState = 0;
                            return 3;
                        }
                        resultVisible = false;
                        restartLevel();
                        screenState = 0;
                    }
                    GameView.iconTopLeft.advance(step);
                    GameView.updateParticles(step);
                    break;

                default:
                    break;
            }
        } else {
            // In a single-choice dialog, fire or command 1 closes it and opens the result panel.
            if (((keyState & 0x10) != 0 || inputPending == 1) && dialogTimer == 0) {
                closeDialog();
                needsReset = true;
                clearInput();
                currentSection = 2;
                requestState(5);
                return 0;
            }

            if (dialogTimer == 1) {
                // Challenge play in section 0: fire or command 2 closes the dialog and, when time
                // had run out, sets timeLimit to -2 so the goal check stops; command 7 closes it
                // and opens the result panel.
                if (sessionMode == 1 && currentSection == 0) {
                    if ((keyState & 0x10) != 0 || inputPending == 2) {

                        if (timeLimit > -1
                                && CardGame.elapsedTime > timeLimit) {
                            timeLimit = -2;

                        }
                        closeDialog();
                        needsReset = true;
                        clearInput();
                        return 0;
                    }
                    if (inputPending == 7) {
                        requestState(5);
                        currentSection = 2;
                        closeDialog();
                        needsReset = true;
                        clearInput();
                        return 0;
                    }

                } else {

                    // Otherwise fire or command 2 opens the result panel and resets the level's
                    // limits through configureLevel; command 7 closes the dialog and returns to
                    // play in section 0.
                    if ((keyState & 0x10) != 0 || inputPending == 2) {
                        requestState(5);
                        closeDialog();
                        needsReset = true;
                        clearInput();
                        configureLevel();
                        return 0;
                    }
                    if (inputPending == 7) {
                        closeDialog();
                        needsReset = true;
                        clearInput();
                        currentSection = 0;
                        return 0;
                    }

                }
            }

            // The open dialog scrolls with the clamped step.
            dialog.getRow(step);
        }
        return 0;
    }

    /**
     * Draws nothing in state 0; otherwise the game first, with flags 0x10 plus 1 for demo steps
     * during the tutorial and 255 otherwise, minus bit 1 from state 3 on, then the overlay for the
     * current state and last any dialog.
     */
    public void paint(Graphics g) {
        if (screenState == 0) {
            return;
        }

        int bitFlads;

        if (screenState == 1) {

            bitFlads = 0x10;

            if (stepKind == 3) {
                bitFlads |= 1;
            }

        } else {
            bitFlads = 255;

            if (screenState >= 3) {
                bitFlads &= ~1;
            }
        }

        if (sessionMode == 1 && screenState >= 5) {
            GameView.tickSprites(currentSlot);
        }
        game.paint(g, dirty, bitFlads);

        dirty = true;

        // The challenge clock is shown while playing an uncleared level that has time left or no
        // limit.
        if (sessionMode == 1 && screenState == 2 && !anyCellFilled
                && (timeLimit - CardGame.elapsedTime >= 0 || timeLimit == -1)) {
            GameView.drawClock(g, game.spare, CardGame.elapsedTime);
        }

        if (isTwoHorisontallyHanded && screenState == 2 && hintIsActive
                && CardGame.availableHints > 0) {
            motionTool.draw(g, 0, GameView.screenHeight);
            leftHand.draw(g, leftHandPos[0], leftHandPos[1]);

            rightHand.draw(g, leftHandPos[2], leftHandPos[3]);
        } else if (isTwoHorisontallyHanded && screenState == 3) {

            int scoreY = GameView.fontHeight(1);

            int height = scoreY * 3 + 60 + 30;

            // The stripe area sits above two soft key bars; even stripes slide in from the left
            // and odd ones from the right as slideX grows.
            int tutorialY = GameView.screenHeight - height - Strings.getSoftkeyBarHeight() * 2;
            int tx = slideX;
            // Rounds the area under the title line up to whole lineHeight stripes.
            int tiles = (height - scoreY) / GameView.lineHeight;
            if ((height - scoreY) % GameView.lineHeight > 0) {
                tiles++;
            }

            tutorialY += scoreY;

            for (int j = 0; j < tiles; j++) {
                if (j % 2 == 0) {

                    GameView.drawHeaderBar(g, tx - GameView.screenWidth,
                            tutorialY, GameView.screenWidth);

                } else {
                    GameView.drawHeaderBar(g,
                            GameView.screenWidth - tx,
                            tutorialY, GameView.screenWidth);

                }
                tutorialY += GameView.lineHeight;

            }

            leftHand.draw(g, leftHandPos[0], leftHandPos[1]);

            rightHand.draw(g, leftHandPos[2], leftHandPos[3]);
        } else if (screenState == 4) {
            int msgScore = GameView.fontHeight(1);
            int score = msgScore * 3 + 60 + 30;
            int immB = GameView.screenHeight - score - Strings.getSoftkeyBarHeight() * 2;
            int it = (score - msgScore) / GameView.lineHeight;
            if ((score - msgScore) % GameView.lineHeight > 0) {
                it++;
            }

            panelStyle = 1;

            GameView.drawMenu(g, 0, immB + msgScore,
                    GameView.lineHeight * it);
            GameView.drawDivider(g, 0, immB, msgScore, false);

            int sx = sliderPos >> 8;
            if (signState == 0) {
                GameView.drawText(g, leftButtonList[1], sx, immB,
                        1);
            } else {
                GameView.drawText(g, rightButtonList[1], sx, immB,
                        1);
            }

            // Hands stand at the same x values that the state 3 slide aims for, 60 pixels below
            // the title line.
            int lhx = leftHand.getWidth() + motionWidth;
            int rhx = GameView.screenWidth - motionWidth
                    - rightHand.getWidth();
            int lhy = immB + msgScore + 60;
            leftHand.draw(g, lhx, lhy);
            rightHand.draw(g, rhx, lhy);

            // The cursor marks the highlighted hand, and the other hand gets its sign only while
            // its hint is free.
            if (signState == 0) {
                GameView.drawCursorAt(g, motionWidth + leftHand.getWidth(), lhy);
                if ((lastAction & 2) == 0 && (CardGame.availableHints & 2) != 0) {
                    rightSign.draw(g, lhx + 8
                            + rightSign.getWidth() + leftHand.getOriginX(), lhy);
                }
            } else {
                GameView.drawCursorAt(g, GameView.screenWidth - motionWidth
                        - rightHand.getWidth(), lhy);

                if ((lastAction & 1) == 0 && (CardGame.availableHints & 1) != 0) {
                    leftSign.draw(g, rhx - leftSign.getWidth() - rightHand.getOriginX(), lhy);
                }
            }

            TextFont la = SudokuScreen.defaultFont;
            // Labels are centred in a 55 pixel column under each hand: x plus (55 - width) / 2.
            la.drawString(g, menuItems[3], motionWidth
                    + (55 - la.stringWidth(menuItems[3])) / 2, lhy + 30, 20);
            la.drawString(g, menuItems[3], GameView.screenWidth
                    - motionWidth - rightHand.getWidth() * 2
                    + (55 - la.stringWidth(menuItems[3])) / 2, lhy + 30, 20);

            lhy += la.getHeight();
            la.drawString(g, leftButtonList[0], motionWidth
                    + (55 - la.stringWidth(leftButtonList[0])) / 2, lhy + 30, 20);
            la.drawString(g, rightButtonList[0], GameView.screenWidth
                    - motionWidth - rightHand.getWidth() * 2
                    + (55 - la.stringWidth(rightButtonList[0])) / 2, lhy + 30, 20);

        }

        if (screenState == 1 && hintPanel != null) {
            Banner b = null;

            int hintX = 0;
            int tilesHeight = 0;
            // The step panel sits just above the game's anchor point; if that is above the top
            // edge, it moves to the bottom of the screen and is centred. Nothing is drawn while
            // the anchor is below the screen.
            int wastetimeDimen = GameView.fixedToInt(CardGame.currentAnchorY);
            if (wastetimeDimen < GameView.screenHeight) {
                b = stepPanel;
            }
            int spaceW = 50 * Strings.getSoftkeyBarHeight() / 100;
            int mW = GameView.fontHeight(1);
            if (b != null) {

                int width = b.getWidth();
                int height = b.getHeight();
                wastetimeDimen -= mW;
                if (wastetimeDimen < 0) {
                    hintX = (GameView.screenWidth - width) / 2;

                    wastetimeDimen = GameView.screenHeight - height - Strings.getSoftkeyBarHeight();
                }

                // Rounds panel, spacing and title line up to whole lineHeight tiles.
                int MTileSize = (height + spaceW + mW) / GameView.lineHeight;

                if ((height + spaceW + mW) % GameView.lineHeight > 0) {
                    MTileSize++;
                }
                tilesHeight = MTileSize * GameView.lineHeight;
                int d = tilesHeight + mW + spaceW;
                panelStyle = 3;

                GameView.drawMenu(g, 0, wastetimeDimen
                        - Strings.getSoftkeyBarHeight(), d + 50 - Strings.getSoftkeyBarHeight() * 2);
                GameView.drawDivider(g, 0, wastetimeDimen
                        - Strings.getSoftkeyBarHeight(), mW, false);
                int sy = wastetimeDimen - Strings.getSoftkeyBarHeight() + (d - tilesHeight - mW) / 2;
                if (b != null) {
                    b.paintAt(g, hintX + 12, sy + mW);
                }
            }

            if (stepCounterText != null && b != null) {
                int sw = GameView.textWidth(stepCounterText, 1);
                sw = GameView.screenWidth - sw - 8 - 12 - 5;
                GameView.drawText(g, stepCounterText, sw, wastetimeDimen
                        - Strings.getSoftkeyBarHeight(), 1);

                sw = GameView.textWidth(menuItems[0], 1);

                sw = (GameView.screenWidth - sw) / 2;
                GameView.drawText(g, menuItems[0], sw, wastetimeDimen
                        - Strings.getSoftkeyBarHeight(), 1);

                // Arrows for earlier and later steps show only while GameView has nothing pending
                // and CardGame.dragMode is not 0.
                if (!GameView.hasPending() && CardGame.dragMode != 0) {
                    int arrowY = wastetimeDimen + (GameView.fontHeight(1) - 8) / 2;
                    if ((stepArrowFlags & 1) > 0) {
                        GameView.drawArrow(g, 8, arrowY
                                - Strings.getSoftkeyBarHeight() + tilesHeight / 2
                                - mW / 2, (byte) 1);
                    }
                    if ((stepArrowFlags & 2) > 0) {
                        GameView.drawArrow(
                                g,
                                GameView.screenWidth - GameView.arrowLeftSprite.getOriginX()
                                        - 8, arrowY
                                        - Strings.getSoftkeyBarHeight()
                                        + tilesHeight / 2 - mW / 2,
                                (byte) 0);
                    }
                }
            }
        } else if (screenState == 5 || screenState == 6) {
            GameView.dimScreen(g);
            int scoreY = GameView.fontHeight(1);
            // Three text lines rounded up to whole lineHeight tiles, as in applyState.
            int height = scoreY * 3 / GameView.lineHeight * GameView.lineHeight;
            if (scoreY * 3 % GameView.lineHeight > 0) {
                height += GameView.lineHeight;
            }
            GameView.drawDivider(g, 0, scrollY3, scoreY, true);

            if (sessionMode == 1 && !anyCellFilled) {
                panelStyle = 5;
            } else {
                panelStyle = 4;
            }
            System.out.println("GameEngine.doDraw");
            GameView.drawMenuLine(g, 0, scrollY3 + scoreY, height,
                    GameView.fontHeight(1));

            int y = scrollY3;

            // Medal icon is centred over a five-line band below the panel top.
            int medalY = y + (scoreY * 5 - GameView.iconTopLeft.getOriginY()) / 2
                    + GameView.iconTopLeft.getOffsetY() + 5;

            if (sessionMode == 1) {
                if (hasGoldMedal) {
                    GameView.drawTopLeft(g, 20 + GameView.iconTopLeft.getOriginX() >> 1,
                            medalY);
                } else if (hasSilverMedal) {
                    GameView.drawTopRight(g, 20 + GameView.iconTopLeft.getOriginX() >> 1,
                            medalY);
                } else if (hasBronzeMedal) {
                    GameView.drawBottomLeft(g, 20 + GameView.iconTopLeft.getOriginX() >> 1,
                            medalY);
                } else if (hasTrophyMedal) {
                    GameView.drawBottomRight(g, 20 + GameView.iconTopLeft.getOriginX() >> 1,
                            medalY);
                }
            }

            if (sessionMode == 1) {

                // The level's group of eight picks the sprite slot: groups 0 to 3 use 2, 1, 3 and
                // 0.
                GameView.tickSprites(new int[]{2, 1, 3, 0}[levelType / 8]);

                int x = GameView.screenWidth / 2 - 27;

                int delta = scrollY - GameView.screenHeight;

                int offY = 10 * GameView.screenHeight / 320;
                // The level icon shows only while the panel's offset exceeds 60 plus a margin of
                // 10 pixels scaled to a 320 pixel screen.
                if (delta > 60 + offY) {
                    int iconY = y - 30 + (Strings.getScreenHeight() - GameView.screenHeight) * offY
                            / GameView.screenHeight;
                    if (!anyCellFilled) {

                        GameView.drawTile(g, x, iconY, 18, false);
                    } else {

                        // A cleared level's icon comes from its group as column and half-group as
                        // row plus its index within that four; example: levelType 13 gives column
                        // 1, row 1, bIds 7 and index 1, so 7 | (0x31 << 4) = 0x317.
                        int[][] bIds = {{2, 6, 10, 13},
                                {3, 7, 11, 1}};

                        int column = levelType / 8;
                        int row = levelType % 8 / 4;

                        GameView.drawCursor(g, x, iconY, bIds[row][column]
                                | (levelType - column * 8 - row * 4 | 0x30) << 4,
                                false);
                    }
                }
            }

            int sx = sliderPos >> 8;
            int iconWidth = GameView.iconTopLeft.getOriginX();

            // Titles wider than the space beside the icon scroll with sliderPos; shorter ones are
            // centred.
            if (SudokuScreen.defaultFont.stringWidth(levelTitle) > GameView.screenWidth - iconWidth) {
                GameView.drawText(g, levelTitle, sx, y, 1);
            } else {
                GameView.drawText(g, levelTitle, GameView.centerX(1, levelTitle),
                        y, 1);
            }

            int unlockY = y + scoreY * 2;
            GameView.drawText(g, scoreText, GameView.centerX(1, scoreText),
                    unlockY - 5, 1);
            unlockY += scoreY;

            GameView.drawText(g, detailText, GameView.centerX(1, detailText),
                    unlockY - 5, 1);
            // In a cleared challenge level, the text for the medal that was won scrolls below the
            // score lines.
            if (anyCellFilled && sessionMode == 1) {

                if (hasGoldMedal) {
                    GameView.drawText(g, Strings.getString(413), sx,
                            unlockY + 30, 1);
                } else if (hasSilverMedal) {
                    GameView.drawText(g, Strings.getString(414), sx,
                            unlockY + 30, 1);
                } else if (hasBronzeMedal) {
                    GameView.drawText(g, Strings.getString(415), sx,
                            unlockY + 30, 1);
                } else if (hasTrophyMedal) {
                    GameView.drawText(g, Strings.getString(416), sx,
                            unlockY + 30, 1);
                }
            }

            if (sessionMode == 1 && anyCellFilled) {
                GameView.drawParticles(g);
            }
        }

        if (dialog != null) {
            // The dialog background is rounded up to whole lineHeight tiles and centred on the
            // dialog's height.
            int scoreY = dialog.getHeight();
            int height = scoreY / GameView.lineHeight * GameView.lineHeight;
            if (scoreY % GameView.lineHeight > 0) {
                height += GameView.lineHeight;
            }
            int immY;
            if (dialogTimer == 0) {
                immY = dialog.getY() + (scoreY - height) / 2;
            } else {
                immY = dialog.getY() + (scoreY - height) / 2;
            }

            if (sessionMode == 1 && anyCellFilled) {
                panelStyle = 4;
            } else {
                panelStyle = 6;
            }

            GameView.drawMenu(g, dialog.getX(), immY, height);
            dialog.paintAt(g, 0, 0);
        }
    }

    /**
     * Passes -1 as the text of the second choice.
     */
    private void showDialog(int t, int r) {
        showDialog(t, r, -1);

    }

    /**
     * Codes 189 and 190 build the titled two-choice dialog; any other code builds the quit
     * confirmation with two fixed items. The bounds set here replace those that showChoiceDialog
     * sets, putting the dialog 15 pixels lower.
     */
    private void showDialog(int t, int r, int r2) {
        closeDialog();
        dialog = new Banner();

        dialog.setCell(0, 2, 3);

        dialog.setStyle(2);

        if (r != 190 && r != 189) {

            dialog.setItem(0, 0, Strings.getString(8), (AnimationPlayer) null, 0);

            dialog.setItem(1, 0, Strings.getString(9), (AnimationPlayer) null, 0);

            dialog.showMessage("Are you sure? You are quitting the game.Your progress will not be saved!",
                    (Image) null, 1);
        } else {
            showChoiceDialog(t, r, r2);
        }

        // Height budget: half the screen between two soft key bars, but at least four lines of the
        // default font.
        int sl = (Strings.getScreenHeight() - (Strings.getSoftkeyBarHeight() << 1)) / 2;

        sl = Math.max(SudokuScreen.defaultFont.getHeight() * 4, sl);

        int h = dialog.getPreferredHeight(GameView.screenWidth, sl);

        dialog.setBounds(0, Strings.getScreenHeight() - h - (Strings.getSoftkeyBarHeight() << 1) - 60 + 15,
                GameView.screenWidth, h);

        GameMidlet.getInstance().requestRepaint();
        needsReset = true;
        needsLayout = true;
        dirty = true;
        needsRepaint = true;

        // Clearing input keeps the key that opened the dialog from also answering it.
        clearInput();
    }

    /**
     * Any open dialog is disposed and replaced; the title and both item texts are string ids.
     */
    private void showChoiceDialog(int t, int sText, int aText) {
        closeDialog();
        dialog = new Banner();

        dialog.setCell(1, 2, 3);

        dialog.setStyle(2);

        Banner.setFonts(SudokuScreen.normalFont,
                SudokuScreen.defaultFont, SudokuScreen.defaultFont, SudokuScreen.titleFont);

        dialog.setTitle(Strings.getString(t), (AnimationPlayer) null, 1);

        dialog.setItem(0, 1, Strings.getString(sText), (AnimationPlayer) null, 0);

        dialog.setItem(1, 1, Strings.getString(aText), (AnimationPlayer) null, 0);

        int sl = (Strings.getScreenHeight() - (Strings.getSoftkeyBarHeight() << 1)) / 2;

        sl = Math.max(SudokuScreen.defaultFont.getHeight() * 4, sl);

        int h = dialog.getPreferredHeight(GameView.screenWidth, sl);

        dialog.setBounds(0, Strings.getScreenHeight() - h - (Strings.getSoftkeyBarHeight() << 1) - 60,
                GameView.screenWidth, h);

        GameMidlet.getInstance().requestRepaint();
        needsReset = true;
        needsLayout = true;
        dirty = true;
        needsRepaint = true;

        clearInput();
    }

    /**
     * Does nothing when no dialog is open; otherwise disposes it and drops its layout and repaint
     * requests.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
            needsLayout = false;
            dirty = true;
            needsRepaint = false;
        }
    }

    /**
     * Key states 0 and 2 send the key to the dialog, the game or the tutorial; state 3 stores the
     * code in inputPending as a command; states 0 and 1 update keyState.
     */
    public void handleKey(int keyCode, int state) {

        lastKey = keyCode;

        // The # key code of the platform, 35, requests command 11.
        if (keyCode == 35) {
            inputPending = 11;
        }

        // In a finished section, fire on the dialog's second item becomes command 7 and the key
        // does nothing else.
        if (screenState == 2
                && (currentSection == 2 || currentSection == 1)
                && dialog != null && dialog.getSelectedIndex() == 1
                && 53 == Strings.getGameAction(keyCode)) {

            handleKey(7, 3);
            return;
        }

        if (keyCode == 114) {
            keyCode = 51;
        }
        // Game actions 52, 54, 50, 56 and 53 stand for left, right, up, down and fire, matching
        // the keyState bits below.
        int virtualKey = Strings.getGameAction(keyCode);

        // The * key code of the platform, 42, requests the hint choice.
        if (keyCode == 42) {
            inputPending = starKeyCode;
        }

        // On the result screen fire also delivers command 1, and handling of the key goes on.
        if (screenState == 6 && 53 == Strings.getGameAction(keyCode)) {

            handleKey(1, 3);
        }

        if (state == 0 || state == 2) {
            if (dialog != null) {

                dialog.setRow(keyCode, state);
            } else if (screenState == 2) {
                game.handleKey(virtualKey, state, keyCode);
            } else if (screenState == 1) {
                if (stepKind == 3) {
                    game.handleKey(virtualKey, state, keyCode);
                } else {
                    // Outside demo steps, fire advances except on type 1 pages before the last,
                    // right advances type 1 pages, left steps back on them, and any other key
                    // scrolls the panel.
                    boolean lastPage = stepKind == 1 && stepCursor == steps.length - 1;
                    if (virtualKey == 53 && (stepKind != 1 || lastPage)
                            || virtualKey == 54 && stepKind == 1 && stepCursor < steps.length - 1) {
                        stepCursor++;
                    } else if (virtualKey == 52 && stepCursor > 0 && stepKind == 1) {
                        stepCursor--;
                    } else {
                        hintPanel.setRow(keyCode, state);
                    }
                }
            }
        }

        // A command in the tutorial, 1001 or 14, skips ahead through nextStep; elsewhere command 1
        // ends the game's turn.
        if (state == 3) {
            if (dialog == null) {
                if (screenState == 1) {
                    if (keyCode == 1001 || keyCode == 14) {
                        nextStep();
                    }
                } else if (keyCode == 1) {
                    game.endTurn();
                }
            }
            inputPending = keyCode;

        } else if (state == 1 && screenState == 1) {
            hintPanel.setRow(keyCode, state);
        }

        if (state == 0 || state == 1) {
            int kv = 0;
            switch (virtualKey) {
                case 50:
                    kv = 4;
                    break;
                case 52:
                    kv = 1;
                    break;
                case 53:
                    kv = 16;
                    break;
                case 54:
                    kv = 2;
                    break;
                case 56:
                    kv = 8;
                    break;
                default:
                    break;
            }
            // State 0 sets the bit; state 1 sets it for codes 2, 5, 1, 6 and -8 and clears it for
            // any other code.
            if (state != 0 && (state != 1 || keyCode != 2 && keyCode != 5
                    && keyCode != 1 && keyCode != 6 && keyCode != -8)) {
                keyState &= ~kv;
            } else {
                keyState |= kv;
            }
        }
    }

    /**
     * Example: with step types 3, 3, 3, 1 and lastStep 0, stepCursor moves to 3.
     */
    private void nextStep() {
        boolean skipGroup = steps[lastStep].type == 3;

        stepCursor++;

        // consecutive steps of type 3 are skipped together
        if (skipGroup) {
            while (stepCursor < steps.length && steps[stepCursor].type == 3) {
                stepCursor++;
            }
        }

        stepWaiting = false;
    }

    /**
     * Restores hand frames: frame 0 for free hints and frame 3 for used or unavailable ones.
     */
    public void resume() {

        clearInput();

        needsReset = true;
        dirty = true;
        if (isTwoHorisontallyHanded) {
            leftHand.setFrameIndex(0);
            rightHand.setFrameIndex(0);

            if ((lastAction & 1) != 0 || (CardGame.availableHints & 1) == 0)
                leftHand.setFrameIndex(3);
            if ((lastAction & 2) != 0 || (CardGame.availableHints & 2) == 0)
                rightHand.setFrameIndex(3);

        }

    }

    /**
     * Same hand-over as the end of the tutorial in update, without a return code.
     */
    public void skipTutorial() {

        requestState(2);

        completedMask |= 1 << currentSlot;
        game.endTurn();
        if (SudokuScreen.firstLaunch) {
            if ((sessionMode == 1 ? savedChallenge != levelType : savedLevel != currentSlot)
                    || !restoreGame(game)) {
                setGame(game, false);
            }

            if (sessionMode == 1) {
                savedChallenge = -1;
            } else {
                savedLevel = -1;
            }
        } else {
            setGame(game, false);
        }
        dirty = true;
    }

    private void clearInput() {
        inputPending = -1;
        keyState = 0;
    }

    /**
     * Soft keys are cleared first; in the tutorial the hint panel carries its own items instead.
     */
    private void updateSoftKeys() {
        Strings.clearSoftKeys();
        hintIsActive = false;
        if (dialog != null) {

            if (dialogTimer == 1) {
                Strings.setSoftKey(2, 1);
                Strings.setSoftKey(7, 3);

            } else {

                Strings.setSoftKey(1, 1);
            }
            return;
        }
        switch (screenState) {
            case 1:
                // Type 1 steps show 1001 on the last page and 1002 before it, other types show 14;
                // the second item is always 9.
                if (steps[stepCursor].type == 1) {
                    if (stepCursor == steps.length - 1) {
                        hintPanel.selectItem(1001, 0);
                    } else {
                        hintPanel.selectItem(1002, 0);
                    }
                } else {
                    hintPanel.selectItem(14, 0);
                }
                hintPanel.selectItem(9, 1);
                hintPanel.refresh();
                break;

            case 2:
                Strings.setSoftKey(9, 0);
                // A level that allows retry shows command 11 after a hint is confirmed, otherwise
                // the star key while hints remain.
                if (canRetry && CardGame.state == 2) {
                    if (levelWon) {
                        Strings.setSoftKey(11, 1);
                        break;
                    }
                    if (lastAction < CardGame.availableHints) {
                        Strings.setSoftKey(starKeyCode, 1);

                    }
                }
                break;

            case 4:
                Strings.setSoftKey(0, 0);
                Strings.setSoftKey(11, 0);
                break;

            case 6:
                Strings.setSoftKey(1, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Matches the 32 entries of levelNameIds and levelTitleIds.
     */
    public int getLevelCount() {
        return 32;
    }

    /**
     * Phase 0 has to come first since it allocates the arrays and loads the base button labels;
     * phases 0 to 3 each fill one menu item.
     */
    private void loadStrings(int phase) {
        if (phase == 0) {
            menuItems = new String[4];

            rightButtonList = new String[2];
            leftButtonList = new String[2];
            rightButtonList[phase] = Strings.getString(rightButtonNames[phase]);
            leftButtonList[phase] = Strings.getString(leftButtonNames[phase]);

        }

        if (phase < 4) {
            menuItems[phase] = Strings.getString(menuTextIds[phase]);
        }

    }

    /**
     * Phases follow GameView's loading: 0 shared game state, 2 per-level retry flags, 3 hands, 4
     * hint signs, 10 CardGame strings and 11 to 14 this class's strings.
     */
    public void loadResources(int phase) {

        GameView.loadResources(phase);
        if (phase == 0) {

            CardGame.initSharedState();
        } else if (phase == 2) {
            canRetry = true;
            // These levels turn off both retry and the hand overlay.
            if (levelType == 19 || levelType == 28 || levelType == 27
                    || levelType == 17 || levelType == 20 || levelType == 15
                    || levelType == 14 || levelType == 9 || levelType == 5
                    || levelType == 25) {
                hintIsActive = false;
                canRetry = false;
            }
        } else if (phase == 3) {
            leftHand = new AnimationPlayer(
                    SpriteCache.openSheets(leftHandFrames, true), false);
            rightHand = new AnimationPlayer(
                    SpriteCache.openSheets(rightHandFrames, true), false);
            if (isTwoHorisontallyHanded) {
                motionTool = new AnimationPlayer(
                        SpriteCache.openSheet(-1, true), false);

                // Resting spots: both hands sit half their origin height above the bottom edge,
                // the left one at its origin x and the right one at twice that.
                leftHandPos[0] = leftHandStartPos[0] = leftHand.getOriginX();
                leftHandPos[1] = leftHandStartPos[1] = GameView.screenHeight
                        - (leftHand.getOriginY() >> 1);
                leftHandPos[2] = leftHandStartPos[2] = leftHand.getOriginX() << 1;
                leftHandPos[3] = leftHandStartPos[3] = GameView.screenHeight
                        - (leftHand.getOriginY() >> 1);
            }
            int slot = currentSlot;
            leftHand.setPlayback(slot, -1, true);
            rightHand.setPlayback(slot, -1, true);
        } else if (phase == 4) {
            leftSign = new AnimationPlayer(SpriteCache.openSheet(131226,
                    true), true);

            rightSign = new AnimationPlayer(SpriteCache.openSheet(131228,
                    true), true);
        } else if (phase >= 10) {
            if (phase == 10) {
                CardGame.loadStrings();
            } else {
                loadStrings(phase - 11);
            }
        }
    }

    public void startGame() {
        canRetry = true;
        loaded = true;
        levelWon = false;
        lastAction = 0;
        // Normal mode builds the game from currentSlot; challenge mode builds it from levelType
        // and takes currentSlot from its game type.
        if (sessionMode == 0) {
            game = createGame(currentSlot);
        } else {
            game = createLevel();

            currentSlot = game.gameType;
            if (levelType == 10 || levelType == 12 || levelType == 15) {
                game.undoEnabled = false;

            }
        }
        // True while this game type's tutorial is still due; setGame then loads the tutorial
        // layout.
        boolean resetFirst = (completedMask & 1 << game.gameType) == 0;
        // A save is restored only on firstLaunch and when its saved index matches this slot or
        // level; a restored game whose tutorial is due still needs its layout.
        if (SudokuScreen.firstLaunch
                && (sessionMode == 0 && savedLevel == currentSlot
                || sessionMode == 1 && savedChallenge == levelType)) {

            if (!restoreGame(game)) {
                setGame(game, resetFirst);
            } else if (resetFirst) {

                loadLayout();
            }
            game.refreshSelection();

        } else {
            setGame(game, resetFirst);
        }

        currentSection = 0;

        // The saved index is used up either way, so a later start does not restore it again.
        if (SudokuScreen.firstLaunch) {
            if (sessionMode == 1) {
                savedChallenge = -1;
            } else {
                savedLevel = -1;
            }
        }
        // The later request for state 1 replaces state 2 when the tutorial is due.
        requestState(2);

        if (resetFirst) {
            requestState(1);
        }

        needsReset = true;
    }

    /**
     * Sixteen game types; any other value returns null, and setGame then returns false.
     */
    private CardGame createGame(int gameType) {
        switch (gameType) {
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

    /**
     * Resets medal and cleared flags and builds the title and limits before choosing the game for
     * levelType; levels outside 0 to 31 give null.
     */
    private CardGame createLevel() {
        levelTitleId = levelNameIds[levelType];
        hasGoldMedal = false;
        hasSilverMedal = false;
        hasBronzeMedal = false;
        hasTrophyMedal = false;
        anyCellFilled = false;
        buildLevelTitle();

        configureLevel();
        switch (levelType) {
            case 0:
                return new BattleBoard();
            case 1:
                return new MapScreen();
            case 2:
                return new HexBoard();
            case 3:
                return new CardGame2();
            case 4:
                return new PyramidGame();
            case 5:
                return new MenuScreen();
            case 6:
                return new ClockSolitaire();
            case 7:
                return new CellSolitaire();
            case 8:
                return new BattleBoard();
            case 9:
                return new PokerBoard();
            case 10:
                return new GameRulesC();
            case 11:
                return new SolitaireScreen();
            case 12:
                return new GameRulesB();
            case 13:
                return new RowBoard();
            case 14:
                return new MenuScreen();
            case 15:
                return new Stage();
            case 16:
                return new HexBoard();
            case 17:
                return new GameRulesC();
            case 18:
                return new SolitaireScreen();
            case 19:
                return new GameRulesB();
            case 20:
                return new RowBoard();
            case 21:
                return new GameRulesA();
            case 22:
                return new StageScreen();
            case 23:
                return new CellSolitaire();
            case 24:
                return new MapScreen();
            case 25:
                return new PokerBoard();
            case 26:
                return new CardGame2();
            case 27:
                return new PyramidGame();
            case 28:
                return new GameRulesA();
            case 29:
                return new Stage();
            case 30:
                return new StageScreen();
            case 31:
                return new ClockSolitaire();
            default:
                return null;
        }
    }

    /**
     * Limits are in ms; example: level 6 gets 90000 ms, which buildLevelTitle shows as 1:30. Some
     * levels also turn retry off here.
     */
    private void configureLevel() {
        timeLimit = -1;
        targetScore = -1;
        timedRetryAvailable = true;
        switch (levelType) {
            case 0:
                targetScore = 6;
                break;
            case 1:
                targetScore = 5;
                break;
            case 2:
                targetScore = 52;
                timeLimit = 120000;
                break;
            case 3:
                targetScore = 5;
                break;
            case 4:
                targetScore = 6;
                break;
            case 5:
                targetScore = 9;
                break;
            case 6:
                targetScore = 28;
                timeLimit = 90000;
                break;
            case 7:
                targetScore = 4;
                break;
            case 8:
                targetScore = 4;
                break;
            case 10:
                targetScore = 52;
                break;
            case 11:
                timeLimit = 180000;
                break;
            case 13:
                targetScore = 4;
                break;
            case 14:
                targetScore = 52;
                timeLimit = 600000;
                break;
            case 15:
                canRetry = false;
                break;
            case 16:
                targetScore = 28;
                break;
            case 17:
                canRetry = false;
                break;
            case 18:
                targetScore = 4;
                break;
            case 19:
                canRetry = false;
                break;
            case 20:
                targetScore = 52;
                canRetry = false;
                break;
            case 21:
                targetScore = 52;
                break;
            case 23:
                targetScore = 5;
                break;
            case 24:
                targetScore = 52;
                break;
            case 26:
                targetScore = 10;
                break;
            case 27:
                targetScore = 52;
                canRetry = false;
                break;
            case 28:
                targetScore = 52;
                canRetry = false;
                break;
            case 29:
                targetScore = 52;
                break;
            case 30:
                targetScore = 3;
                break;
            case 31:
                targetScore = 15;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the game again without the tutorial layout; state 0 then decides between tutorial and
     * play on the next update.
     */
    public void restartLevel() {
        game.endLevel(0);
        game.refreshSelection();

        GameView.resetLayout();
        setGame(game, false);

        needsReset = true;
        lastAction = 0;
        levelWon = false;
        anyCellFilled = false;
        requestState(0);
    }

    /**
     * Returns held cards to their pile, saves the game and records which slot or level the save
     * belongs to, then reloads the tutorial layout and opens the tutorial; when it ends, update
     * restores that save.
     */
    public void replayLevel() {
        if (CardGame.hand.size() > 0) {
            int count = CardGame.hand.size();
            CardGame.hand.transferTail(CardGame.piles[CardGame.heldPile], count);
        }
        GameView.resetLayout();

        if (SudokuScreen.firstLaunch) {
            saveGame();
            if (sessionMode == 1) {
                savedChallenge = levelType;
            } else {
                savedLevel = currentSlot;
            }
        }
        setGame(game, true);
        needsReset = true;
        lastAction = 0;
        levelWon = false;
        anyCellFilled = false;
        requestState(1);
    }

    /**
     * Loads this slot's hint labels, optionally the tutorial layout, and starts the game; returns
     * false for a null game or when startGame throws.
     */
    private boolean setGame(CardGame g, boolean regenerate) {
        anyCellFilled = false;

        // Slot 2 uses a fixed right label; other slots follow the mode index tables.
        if (leftModeIndex[currentSlot] > -1) {
            leftButtonList[1] = Strings.getString(leftButtonNames[leftModeIndex[currentSlot] + 1]);
        }

        if (currentSlot == 2) {
            rightButtonList[1] = Strings.getString(310);

        } else if (rightModeIndex[currentSlot] > -1) {
            rightButtonList[1] = Strings
                    .getString(rightButtonNames[rightModeIndex[currentSlot] + 1]);

        }

        try {

            lastAction = 0;
            if (regenerate) {
                loadLayout();
            }

            if (g == null) {
                return false;
            }

            g.startGame();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads steps[lastStep] into the game: step 0 resets flags and drag state, saved piles are
     * applied, type 2 pushes its values and type 3 drops held cards. The game round gets the text
     * panel and a tutor type of 1, 0 or 2 for step types 2, 3 and the rest.
     */
    private void loadStep() {

        ModelHeader s = steps[lastStep];

        int tutorType = 2;

        if (lastStep == 0) {
            CardGame.setAllFlags(false);
            CardGame.resetDragState();
        }

        if (s.entries != null) {
            game.loadSolitaireState(s.entryIds, s.entries);
        }

        stepKind = s.type;

        stepWaiting = false;

        switch (stepKind) {
            case 2: {
                CardGame.pushColorCode(300, 0);
                int[] xxx = steps[lastStep].values;
                for (int i = 0; i < xxx.length; i++) {

                    CardGame.pushCount(xxx[i]);

                }
                CardGame.pushedNewEntries();
                tutorType = 1;
                break;
            }
            case 3:
                CardGame.clearHeld();
                tutorType = 0;

                break;
            default:
                break;
        }

        Banner p = null;

        if (s.id != -1) {

            p = hintPanel;
            p.showMenu(0, 1, s.name, (Image[]) null, 0);

            p.setStyle(2);

            Banner.setFonts(SudokuScreen.normalFont,
                    SudokuScreen.defaultFont, SudokuScreen.defaultFont, SudokuScreen.titleFont);

            int w = Strings.getScreenWidth() - 24;

            p.moveCursor(w, GameView.screenHeight);
            // Panel height is 40 percent of the screen above the soft key bar, rounded down to
            // whole lines; example: 320 high with a 20 pixel bar gives 120, and a line height of
            // 19 raised to 21 leaves 105.
            int hh = 40 * (Strings.getScreenHeight() - Strings.getSoftkeyBarHeight()) / 100;
            int lH = GameView.fontHeight(1);
            if (lH == 19) {
                lH += 2;
            } else if (lH == 17) {

                lH += 5;
            }

            p.moveCursor(w, hh / lH * lH);
            p.refresh();

            int counter = 0;

            int stepCount = 0;

            for (int i = 0; i < steps.length; i++) {
                if (steps[i].visible) {
                    stepCount++;
                    if (i <= lastStep) {
                        counter++;
                    }
                }
            }

            // Only visible steps count; example: visible steps 0, 2 and 5 of six with lastStep 3
            // give 2/3.
            stepCounterText = counter + "/" + stepCount;
            stepArrowFlags = (lastStep > 0 ? 1 : 0)
                    + (lastStep < steps.length - 1 ? 2 : 0);

            stepPanel = p;
        }

        game.startRound(p, tutorType);
    }

    /**
     * Writes nothing unless firstLaunch is set, saving is on and CardGame.waiting is false; an
     * IOException drops the save.
     */
    public void saveGame() {
        if (!SudokuScreen.firstLaunch || saveDisabled) {
            return;
        }
        if (CardGame.waiting) {
            return;
        }
        game.endTurn();
        try {
            ByteArrayOutputStream bstrm = new ByteArrayOutputStream();

            DataOutputStream dataOutStream = new DataOutputStream(bstrm);

            IntList[] lists = CardGame.piles;

            int numStacks = 0;

            for (int i = 0; i < lists.length; i++) {

                if (lists[i].size() > 0) {

                    numStacks++;
                }
            }

            // Record layout: count of non-empty piles, then per pile its index, size, limit and
            // items, then the game's base data, lastAction, anyCellFilled, spareCount, spare and
            // the game's own state; restoreGame reads it in exactly this order.
            dataOutStream.writeByte(numStacks);

            for (int i = 0; i < lists.length; i++) {
                int size = lists[i].size();
                if (size > 0) {

                    // writeByte keeps only the low 8 bits and restoreGame reads the bytes back
                    // signed, so each index, size, limit and item has to fit in -128 to 127.
                    dataOutStream.writeByte(i);

                    dataOutStream.writeByte(size);

                    dataOutStream.writeByte(lists[i].getLimit());

                    int[] items = lists[i].toArray();

                    for (int j = 0; j < items.length; j++) {

                        dataOutStream.writeByte(items[j]);

                    }
                }
            }

            game.saveBase(dataOutStream);

            dataOutStream.writeByte(lastAction);
            dataOutStream.writeBoolean(anyCellFilled);
            dataOutStream.writeInt(game.spareCount);
            dataOutStream.writeInt(game.spare);

            game.saveState(dataOutStream);

            dataOutStream.flush();

            dataOutStream.close();

            if (sessionMode == 0) {
                // Normal and challenge games use separate records, chosen by sessionMode.
                Strings.saveRecord("sQuicDat", bstrm.toByteArray(), 0);
            } else {
                Strings.saveRecord("sChalDat", bstrm.toByteArray(), 0);
            }

        } catch (IOException e) {
        }
    }

    /**
     * Returns true only when the whole record for this sessionMode was read; the game is set up
     * and started before the saved piles and state are applied to it.
     */
    public boolean restoreGame(CardGame g) {
        if (!SudokuScreen.firstLaunch) {
            return false;
        }
        byte[] buffer;

        if (sessionMode == 0) {
            buffer = Strings.loadRecord("sQuicDat");
        } else {
            buffer = Strings.loadRecord("sChalDat");
        }

        if (CardGame.waiting) {
            return false;
        }

        if (buffer == null) {
            return false;
        }

        ByteArrayInputStream bstrm = new ByteArrayInputStream(buffer);

        DataInputStream dataInputStream = new DataInputStream(bstrm);
        // This local hides the static loaded field, which this method leaves unchanged.
        boolean loaded = false;
        try {
            // The pile index read into types tells loadSolitaireState which pile each list fills.
            byte numStacks = dataInputStream.readByte();

            int[] types = new int[numStacks];

            IntList[] lists = new IntList[numStacks];

            for (int i = 0; i < numStacks; i++) {

                types[i] = dataInputStream.readByte();

                byte size = dataInputStream.readByte();

                lists[i] = new IntList();

                lists[i].setLimit(dataInputStream.readByte());

                for (int j = 0; j < size; j++) {
                    lists[i].push(dataInputStream.readByte());
                }
            }

            setGame(g, false);

            g.startGame();

            g.loadSolitaireState(types, lists);

            g.loadBase(dataInputStream);

            lastAction = dataInputStream.readByte();
            anyCellFilled = dataInputStream.readBoolean();
            g.spareCount = dataInputStream.readInt();
            g.spare = dataInputStream.readInt();

            g.loadState(dataInputStream);

            loaded = true;

        } catch (IOException ex) {
        } finally {
            // endLevel(0) runs whether reading succeeded or failed.
            try {
                dataInputStream.close();
                g.endLevel(0);
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    /**
     * The level name, then " - " and the level's text; only levels 2, 6, 11 and 14 have text id
     * 323, and each fills it with its time limit in minutes.
     */
    private void buildLevelTitle() {
        String t = Strings.getString(levelNameIds[levelType]) + " - ";
        if (levelTitleIds[levelType] == 323) {

            String o = Strings.getString(levelTitleIds[levelType]);

            if (levelType == 2) {

                String min = "2";
                levelName = t + Strings.formatString(o, new String[]{min});

            } else if (levelType == 6) {

                String min = "1:30";

                levelName = t + Strings.formatString(o, new String[]{min});
            } else if (levelType == 11) {

                String min = "3";

                levelName = t + Strings.formatString(o, new String[]{min});
            } else if (levelType == 14) {

                String min = "10";

                levelName = t + Strings.formatString(o, new String[]{min});
            }
        } else {
            levelName = t + Strings.getString(levelTitleIds[levelType]);
        }
    }

    /**
     * Drops the old steps and panel first, so a missing resource leaves steps null; after a read,
     * lastStep -1 and cursor 0 make the next tutorial tick load step 0.
     */
    private void loadLayout() {
        steps = null;
        stepCounterText = null;
        stepPanel = null;
        DataInputStream in = Strings.openResource(game.layout);
        if (in != null) {
            try {
                steps = ModelHeader.readAll(in);
                lastStep = -1;
                stepCursor = 0;
                stepPending = false;
            } catch (IOException ex) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
