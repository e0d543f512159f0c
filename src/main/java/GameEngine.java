import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one card game through its screens. screenState 0 chooses between tutorial and play, 1 is
 * the tutorial, 2 play, 3 the hands slide in, 4 hint choice, 5 results scrolling in, 6 results at
 * rest. Changes go through requestState and are applied at the start of the next update.
 */
public class GameEngine {

    private static final int[] leftHandFrames = {131239, 131234, 131224, 131258, 131300, 131313, 131296,
            131275, 131284, 131319, 131283, 131309, 131293, 131247, 131312, 131299};

    private static final int[] rightHandFrames = {131237, 131244, 131238, 131268, 131317, 131281, 131314,
            131292, 131279, 131303, 131294, 131274, 131298, 131305, 131310, 131265};

    /**
     * Both tables are indexed by levelType 0..31, matching getLevelCount().
     */
    public static final int[] levelTitleIds = {329, 331, 323, 334, 336, 338, 323, 341, 343, 345, 322, 323,
            322, 350, 323, 352, 356, 321, 359, 321, 321, 363, 365, 367, 369, 371, 373, 321, 321, 378, 354, 380};

    public static final int[] levelNameIds = {328, 330, 332, 333, 335, 337, 339, 340, 342, 344, 346, 347,
            348, 349, 375, 351, 355, 357, 358, 360, 361, 362, 364, 366, 368, 370, 372, 374, 376, 377, 353, 379};

    /**
     * Set to 1 once all eight levels of a group of eight have their stageBits set. Groups 0..3
     * award gold, silver, bronze and trophy.
     */
    public static int group0Done;

    public static int group1Done;

    public static int group2Done;

    public static int group3Done;

    public static int group4Done;

    public static int group5Done;

    public static int group6Done;

    public static int group7Done;

    public static boolean hasGoldMedal;

    public static boolean hasSilverMedal;

    public static boolean hasBronzeMedal;

    public static boolean hasTrophyMedal;

    /**
     * Set by paint just before each panel draw to choose that panel's look.
     */
    public static int panelStyle = -1;

    public static boolean resultVisible;

    /**
     * lastStep is the step currently loaded, and stepCursor the one requested. update loads steps
     * until the two match.
     */
    private ModelHeader[] steps;

    private int lastStep;

    private int stepCursor;

    /**
     * Type of the loaded step: 1 a text page, 2 highlighted cards, 3 a playable demo.
     */
    private int stepKind;

    private boolean stepPending;

    private boolean stepWaiting;

    private Banner stepPanel;

    private String stepCounterText;

    private int stepArrowFlags;

    /**
     * One bit per game id whose tutorial was completed or skipped. Ids must stay below 32.
     */
    public static int completedMask;

    /**
     * 0 is quick play, saved under "sQuicDat". Any other value is a challenge, saved under
     * "sChalDat".
     */
    public static int sessionMode;

    private int stepWaitTime;

    private Banner hintPanel;

    // bit 1 left, 2 right, 4 up, 8 down, 0x10 fire
    private int keyState;

    /**
     * Last command or released key code, -1 when none. clearInput also drops the held key bits.
     */
    private int inputPending = -1;

    public static int screenState;

    /**
     * -1 when no state change is waiting.
     */
    public static int pendingState;

    private int logicUpdate;

    public static Banner dialog;

    /**
     * Not a timer. 0 marks the result dialog, 1 the two-button dialog with soft keys 2 and 7.
     */
    private int dialogTimer;

    public static boolean saveDisabled;

    // soft keys have to be rebuilt on the next update
    public static boolean needsReset;

    public CardGame game;

    public static int currentSlot;

    /**
     * Command id for '*'. It is compared with inputPending to open the hint screen.
     */
    private int starKeyCode = 66666;

    private boolean hintIsActive;

    private AnimationPlayer motionTool;

    private AnimationPlayer leftHand;

    private AnimationPlayer rightHand;

    /**
     * Holds x,y of the left hand in [0],[1] and x,y of the right hand in [2],[3]. The start and
     * final arrays use the same layout.
     */
    private int[] leftHandPos = new int[4];

    private int[] leftHandStartPos = new int[4];

    private int[] leftHandFinalPos = new int[4];

    private AnimationPlayer leftSign;

    private AnimationPlayer rightSign;

    /**
     * Selected hint: 0 left, 1 right.
     */
    private int signState;

    public static boolean levelWon;

    /**
     * Bits of hints already used this game: 1 left, 2 right. Compared with CardGame.availableHints
     * and saved as a byte.
     */
    public static byte lastAction;

    private int slideX;

    private int motionTime;

    private int motionWidth;

    private boolean canRetry;

    /**
     * 0 while playing. Set to 2 once a result dialog or the results are reached. On the final
     * screen, 1 restarts the level and other values make update return 3.
     */
    public byte currentSection;

    public static int[] stageBits = new int[2];

    /**
     * In a challenge, true once the level goal was met. In quick play, true when evaluate()
     * returned 5.
     */
    public static boolean anyCellFilled;

    public static int levelType;

    /**
     * -1 means no limit. -2 means an overrun was dismissed and goal checks stop.
     */
    public static int timeLimit;

    public static int targetScore;

    public static int savedLevel;

    public static int savedChallenge;

    private int levelTitleId;

    private int scoreValue;

    private String scoreText;

    private String detailText;

    private int scrollY2;

    /**
     * Resting y of the results panel plus one screen height. scrollY3 is the y drawn, and scrollY2
     * the same value in 24.8 fixed point.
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
     * x of scrolling text in 24.8 fixed point. 8 << 8 = 2048 is x = 8.
     */
    public static int sliderPos;

    private int timerValue;

    private int motionHeight;

    private int levelWaitTime;

    public static boolean needsLayout = false;

    public static boolean resultPending;

    public static boolean isTwoHorisontallyHanded = false;

    public boolean dirty;

    public static boolean needsRepaint;

    public static int lastTime;

    public static boolean timedRetryAvailable = false;

    public static boolean sectionActive = false;

    int lastKey;

    public static String SEPARATOR1 = " ";

    private static final int[] menuTextIds = {99, 174, 85, 315};

    private static final int[] leftButtonNames = {316, 301, 302, 303, 304, 305};

    private static final int[] rightButtonNames = {317, 306, 307, 308, 309};

    private static final int[] leftModeIndex = {0, 1, -1, -1, 0, 1, 0, 0, 4, 1, -1, 1, 2, 1, -1, 3};

    private static final int[] rightModeIndex = {0, 0, 2, -1, 0, 3, 0, 0, 2, 0, -1, 0, 3, 0, 2, -1};

    public GameEngine() {
        hintPanel = new Banner();
        hintPanel.setLayout(1, 1, 0);
        hintPanel.setStyle(2);
        // The hint panel takes the full width and 40% of the screen height.
        hintPanel.setSize(Strings.getWidth(), 40 * Strings.getHeight() / 100);
        Strings.addCommand(1001, 2, null, 0);
        try {
            Strings.addCommand(1002, -2, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Strings.addCommand(starKeyCode, 17, null, 0);
    }

    public static void requestState(int state) {

        pendingState = state;
    }

    private void applyState() {
        switch (pendingState) {
            case 1:
                GameMenu.isTouchDown = false;
                GameView.setTheme(currentSlot);
                break;

            case 2:
                GameMenu.isTouchDown = false;
                // Back to play: the hands return to their resting spots and the level-name scroll
                // restarts at x = 8.
                if (isTwoHorisontallyHanded) {
                    int i = currentSlot;
                    leftHand.setAnimation(i, -1, true);
                    rightHand.setAnimation(i, -1, true);

                    if (leftHandPos == null)
                        leftHandPos = new int[4];
                    leftHandPos[0] = leftHandStartPos[0];
                    leftHandPos[1] = leftHandStartPos[1];
                    leftHandPos[2] = leftHandStartPos[2];
                    leftHandPos[3] = leftHandStartPos[3];
                    sliderPos = 2048;
                    levelWaitTime = 0;
                }
                GameView.setTheme(currentSlot);
                // Returning from a dialog or the results resets the game before play resumes.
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
                    leftHand.setAnimation(i, 1, true);
                    rightHand.setAnimation(i, 1, true);
                    motionWidth = Math.max(25, 80);
                    // Three font lines plus fixed gaps. Example: font height 20 gives 60 + 60 + 30
                    // = 150.
                    int heightGaps = GameView.getFontHeight(1) * 3 + 60 + 30;
                    leftHandFinalPos[0] = (leftHand.getWidth() + motionWidth);
                    leftHandFinalPos[1] = (heightGaps >> 1)
                            + (3 * Strings.getSoftKeyHeight() >> 1);
                    leftHandFinalPos[2] = (GameView.width
                            - motionWidth - rightHand.getWidth());
                    leftHandFinalPos[3] = (heightGaps >> 1)
                            + (3 * Strings.getSoftKeyHeight() >> 1);
                    levelWaitTime = 0;
                }

                break;
            case 4: {
                motionWidth = Math.max(25, 80);
                // Preselects the first hint not yet used and still available. If neither is
                // available, signState keeps its value.
                if ((lastAction & 1) == 0 && (CardGame.availableHints & 1) != 0) {
                    signState = 0;
                    motionHeight = SudokuScreen.font.stringWidth(leftButtonList[1]);
                } else if ((lastAction & 2) == 0 && (CardGame.availableHints & 2) != 0) {
                    signState = 1;
                    motionHeight = SudokuScreen.font.stringWidth(rightButtonList[1]);
                }

                if (timerValue < 8)
                    timerValue = 8;

                sliderPos = 8;
                sliderPos <<= 8;

                GameView.setSelection(signState);

                int i = currentSlot;

                leftHand.setAnimation(i, 1, true);
                rightHand.setAnimation(i, 1, true);

                // Hands for used or unavailable hints are switched to state 3.
                if ((lastAction & 1) != 0 || (CardGame.availableHints & 1) == 0)
                    leftHand.setState(3);

                if ((lastAction & 2) == 0 && (CardGame.availableHints & 2) != 0)
                    break;
                rightHand.setState(3);

                break;
            }

            case 5: {
                int h = GameView.getFontHeight(1);
                // Three text lines rounded up to whole tiles. Example: h = 20 with tiles of 16
                // gives 48 + 16 = 64.
                int listH = h * 3 / GameView.tileSize * GameView.tileSize;
                if (h * 3 % GameView.tileSize > 0) {
                    listH += GameView.tileSize;
                }
                // Starts one screen below its centred spot so the panel can scroll up into view.
                // Example: height 320 gives (320 - 84) / 2 + 320 = 438.
                scrollY = (GameView.height - (h + listH)) / 2 + GameView.height;
                scrollY2 = scrollY << 8;
                scrollY3 = scrollY;
                scoreValue = CardGame.getScore();
                scrollTicks = 0;

                if (sessionMode == 1) {
                    if (anyCellFilled) {
                        // Only the group containing levelType is checked, and only until that
                        // group has been awarded once.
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

                        levelTitle = Strings.get(189);
                    } else {
                        levelTitle = Strings.get(190);
                    }
                } else {
                    levelTitle = Strings.get(191);
                }

                scoreText = (menuItems[1] + ": " + scoreValue);
                detailText = (menuItems[2] + " " + CardGame.getElapsedText());
                if (sessionMode != 0) {
                    StatsScreen.totalScore[currentSlot] += scoreValue;
                    StatsScreen.gamesPlayed[currentSlot]++;
                    if (sessionMode == 0)
                        StatsScreen.gamesWon[currentSlot] += (anyCellFilled ? 1 : 0);
                    StatsScreen.totalTime[currentSlot] += CardGame.elapsedTime;
                    // lastAction 0 counts no hint, 1 or 2 counts one, 3 (both bits) counts two.
                    StatsScreen.hintsUsed[currentSlot] += (lastAction == 0 ? 0
                            : lastAction < 3 ? 1 : 2);
                    if (lastAction == 0 && sessionMode == 0
                            && CardGame.perfectRun) {
                        StatsScreen.flawless[currentSlot] = 1;
                    }
                    resultPending = true;
                }
                break;
            }

            default:
                break;
        }

        // The soft keys depend on screenState, so they are rebuilt only after the new state is
        // stored.
        dirty = true;

        screenState = pendingState;

        pendingState = -1;

        updateSoftKeys();
    }

    /**
     * Returns 0 normally, 1 on command 9, 22 when the tutorial ends, 3 to leave from the results,
     * or a nonzero game result.
     */
    public synchronized int update(int ms) {

        // Computed from the state before any pending change is applied this call.
        if (screenState == 2 && (currentSection == 2 || currentSection == 1)) {
            sectionActive = true;
        } else {
            sectionActive = false;
        }

        int rawMs = ms;

        // The view ticks with the raw time on every call, even when the logic update below is
        // skipped.
        GameView.tick(ms);
        if (pendingState != -1) {
            applyState();
        }

        if (needsReset) {
            updateSoftKeys();
            needsReset = false;
        }

        logicUpdate += ms;

        // Outside active play, or while a dialog is open, logic runs at most once every 16 ms of
        // accumulated time. Play without a dialog runs on every call.
        if (logicUpdate < 16 && (dialog != null || screenState != 2)) {
            return 0;
        }

        // Logic steps are capped at 333 ms so a long pause does not make animations and timers
        // jump. game.update in state 2 still gets the uncapped rawMs.
        int step = logicUpdate;
        if (step > 333) {
            step = 333;
        }

        logicUpdate = 0;
        if (dialog == null) {
            switch (screenState) {
                case 0:
                    // requestState only overwrites pendingState, so the later call wins. The
                    // tutorial (1) runs first if this game id's bit is not yet set in
                    // completedMask.
                    requestState(2);
                    if ((completedMask & 1 << game.gameId) == 0) {
                        requestState(1);
                    }
                    break;
                case 1: {
                    game.update(step);
                    hintPanel.update(step);
                    if (inputPending > 0 && inputPending == 9) {
                        clearInput();
                        return 1;
                    }
                    // A demo step flagged as done advances by one. Any step that waited 1500 ms
                    // also advances.
                    if (stepKind == 3 && stepPending) {
                        stepPending = false;
                        stepCursor++;
                    }
                    if (stepWaitTime > 1500) {
                        stepWaiting = false;
                        stepWaitTime = 0;
                        stepCursor++;
                    }
                    if (stepCursor != lastStep) {
                        game.finishAnimations();
                        if (stepCursor >= steps.length) {
                            // tutorial finished, continue with the real game
                            int saved = savedLevel;
                            if (sessionMode == 1) {
                                saved = savedChallenge;
                            }
                            if (SudokuScreen.saveEnabled) {
                                if (currentSlot != saved || !restoreGame(game)) {
                                    setGame(game, false);
                                }
                            } else {
                                setGame(game, false);
                            }
                            if (SudokuScreen.saveEnabled) {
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
                        if (stepCursor < lastStep) {
                            // A backward move skips hidden steps so it lands on a visible one.
                            // Step 0 is accepted even if it is hidden.
                            while (stepCursor > 0 && !steps[stepCursor].visible) {
                                stepCursor--;
                            }
                        }
                        if (stepCursor != lastStep) {
                            // Going backwards restarts from step 0 and replays forward. Each step
                            // builds on the board left by the steps before it, and loadStep resets
                            // the tutorial only at step 0.
                            if (stepCursor < lastStep) {
                                lastStep = -1;
                            }
                            // replay every step up to the requested one
                            do {
                                lastStep++;
                                game.finishAnimations();
                                loadStep();
                            } while (stepCursor != lastStep);
                        }
                        needsReset = true;
                        break;
                    }
                    switch (stepKind) {
                        case 1:
                            // A page step waits only when it has no text panel (id -1) and nothing
                            // is animating. A highlight step waits until its animation ends.
                            stepWaiting = steps[lastStep].id == -1 && !GameView.isAnimating();
                            break;
                        case 2:
                            stepWaiting = !GameView.isAnimating();
                            break;
                        default:
                            stepWaiting = false;
                            break;
                    }
                    if (stepWaiting) {
                        stepWaitTime += step;
                        break;
                    }
                    stepWaitTime = 0;
                    break;
                }
                case 2: {

                    int result = game.update(rawMs);

                    // A section already reached here opens the quit confirmation with the
                    // two-button soft keys.
                    if (currentSection > 0) {
                        if (currentSection == 2) {
                            showDialog(-1, 128);
                        } else {
                            showDialog(-1, 128);
                        }
                        dialogTimer = 1;
                        return 0;
                    }

                    if (inputPending > 0) {
                        if (inputPending == 9) {
                            clearInput();
                            return 1;
                        }
                        if (inputPending == 11) {
                            game.setCursor(0);
                        }
                        if (inputPending == starKeyCode
                                && screenState == 2 && lastAction < CardGame.availableHints) {

                            if (isTwoHorisontallyHanded)
                                requestState(3);
                            else
                                requestState(4);
                            clearInput();

                            needsReset = true;
                            // Cards in hand go back to the target pile before the hint screen, so
                            // the board is complete while hints are chosen.
                            if (CardGame.hand.size() > 0) {
                                CardGame.hand.moveTo(CardGame.piles[CardGame.targetPile],
                                        CardGame.hand.size());
                                GameView.resetHand(0);
                                game.refresh();

                            }
                            game.setCursor(0);
                            return 0;
                        }
                        clearInput();
                    }

                    if (sessionMode == 1) {
                        if (levelWaitTime < 2000) {
                            levelWaitTime += step;
                        } else {
                            sliderPos -= GameView.scale(30, step);
                            // The name wraps to the right edge once it has scrolled fully off the
                            // left.
                            if ((sliderPos >> 8) + GameView.textWidth(levelName, 1) < 0) {
                                sliderPos = GameView.width << 8;
                            }
                        }
                        // The goal is checked only when the board is idle. A timeLimit of -2 marks
                        // an overrun the player already dismissed, and it disables the check for
                        // the rest of the level.
                        if (!anyCellFilled && game.checkGoal(levelType)
                                && !GameView.isBusy() && !GameView.isAnimating() && timeLimit > -2) {

                            if (timeLimit > -1
                                    && CardGame.elapsedTime > timeLimit) {
                                // For level 16 an overrun clears the limit to -1 and offers a
                                // single retry dialog, guarded by timedRetryAvailable. Other
                                // levels show the dialog on every overrun check.
                                if (levelType == 16) {
                                    timeLimit = -1;
                                }
                                if (timedRetryAvailable
                                        && levelType == 16) {
                                    CardGame.timeOut = true;

                                    showDialog(levelTitleId, 190);

                                    dialogTimer = 0;

                                    currentSection = 2;

                                    timedRetryAvailable = false;
                                } else if (levelType != 16) {

                                    CardGame.timeOut = true;
                                    showDialog(levelTitleId, 190);
                                    dialogTimer = 0;
                                    currentSection = 2;
                                }
                            } else {
                                // Each level owns one bit, 16 to an int. Example: level 19 sets
                                // bit 3 of stageBits[1].
                                stageBits[levelType / 16] |= 1 << levelType % 16;
                                anyCellFilled = true;
                                StatsScreen.challengesWon[currentSlot]++;
                                int evaluation = game.evaluate(false);
                                clearInput();
                                // An evaluation of 5 wins without showing the dialog.
                                if (evaluation != 5) {
                                    showDialog(levelTitleId, 189);
                                    dialogTimer = 0;
                                    currentSection = 2;
                                }
                            }
                            return 0;
                        }
                    }

                    if (result != 0) {
                        if (result == 4 || result == 3) {

                            // Game over. In quick play, a win means evaluate() returned 5. In a
                            // challenge already won, only the dialog is shown and the state stays
                            // put.
                            if (sessionMode == 0) {
                                anyCellFilled = game.evaluate(false) == 5;
                            } else if (anyCellFilled) {
                                showDialog(levelTitleId, 189);
                                dialogTimer = 0;
                                return 0;
                            }
                            CardGame.timeOut = false;
                            requestState(5);
                            currentSection = 2;
                        }
                        return result;
                    }

                    if (isTwoHorisontallyHanded) {

                        if ((lastAction & 1) != 0
                                || (CardGame.availableHints & 1) == 0)
                            leftHand.setState(3);

                        if ((lastAction & 2) == 0
                                && (CardGame.availableHints & 2) != 0)
                            break;
                        rightHand.setState(3);

                    }

                    break;
                }

                case 3:
                    if (isTwoHorisontallyHanded) {
                        motionTime += step;
                        // The slide lasts 700 ms. Example: at 350 ms on a 240-wide screen slideX
                        // is 120.
                        slideX = motionTime * GameView.width / 700;
                        if (slideX >= GameView.width) {
                            requestState(4);
                            needsReset = true;

                        }
                        leftHandPos[0] = motionTime * leftHandFinalPos[0] / 700;
                        // The hands rise from the bottom edge by their final offsets over the same
                        // 700 ms.
                        leftHandPos[1] = GameView.height
                                - motionTime * leftHandFinalPos[1] / 700;
                        leftHandPos[2] = motionTime * leftHandFinalPos[2] / 700;
                        leftHandPos[3] = GameView.height
                                - motionTime * leftHandFinalPos[3] / 700;
                        leftHand.update(step);
                        rightHand.update(step);
                        if (leftHand.isFinished()) {
                            leftHand.setAnimation(0, 1, true);
                            rightHand.setAnimation(0, 2, true);
                        }
                    }
                    break;

                case 4:
                    if (levelWaitTime < 2000) {
                        levelWaitTime += step;
                    } else {
                        sliderPos -= GameView.scale(50, step);
                        if ((sliderPos >> 8) + motionHeight < 0) {
                            sliderPos = GameView.width << 8;
                        }
                    }

                    // With neither left nor right held: fire, or a pending command 0 (the soft key
                    // set in state 4), applies the selected hint, and '#' (11) cancels. Left or
                    // right switches to the other hint if it is still available.
                    if ((keyState & 2) == 0 && (keyState & 1) == 0) {
                        if ((keyState & 0x10) == 0 && inputPending != 0) {
                            if (inputPending == 11) {
                                clearInput();
                                requestState(2);
                                return 0;
                            }
                        } else {
                            levelWon = true;
                            game.useHint(signState);
                            requestState(2);
                            clearInput();
                        }
                    } else {
                        if (signState == 0 && (lastAction & 2) == 0
                                && (CardGame.availableHints & 2) != 0) {
                            signState = 1;
                            motionHeight = SudokuScreen.font
                                    .stringWidth(rightButtonList[1]);
                        } else if ((lastAction & 1) == 0
                                && (CardGame.availableHints & 1) != 0) {
                            signState = 0;
                            motionHeight = SudokuScreen.font.stringWidth(leftButtonList[1]);
                        }
                        sliderPos = 8;
                        sliderPos <<= 8;
                        levelWaitTime = 0;
                        GameView.setSelection(signState);
                        clearInput();
                    }
                    GameView.updateSelection(step);
                    break;

                case 5:
                    // "h + h / 4 << 8" parses as (h + h / 4) << 8, i.e. 1.25 screen heights in
                    // 24.8 fixed point.
                    if (scrollTicks < GameView.height + GameView.height / 4 << 8) {
                        scrollTicks += GameView.scale(300, step);
                    }
                    if (((keyState & 0x10) != 0 || inputPending == 1) && currentSection > 0) {
                        clearInput();
                        requestState(6);
                        scrollTicks = GameView.height + GameView.height / 4 << 8;

                        scrollY3 = scrollY - GameView.height;
                    }

                    // The panel slides up until scrollY3 reaches its resting y, scrollY - height.
                    // Reaching it moves to state 6.
                    if (scrollY3 > scrollY - GameView.height) {
                        scrollY2 -= GameView.scale(200, step);
                        scrollY3 = scrollY2 >> 8;
                    } else {
                        scrollY3 = scrollY - GameView.height;
                        requestState(6);
                    }
                    GameView.medalAnimation.update(step);
                    GameView.updateResults(step);
                    break;

                case 6:
                    sliderPos -= GameView.scale(30, step);
                    if ((sliderPos >> 8) + GameView.textWidth(Strings.get(416), 1) < 0) {
                        sliderPos = GameView.width << 8;
                    }

                    if (((keyState & 0x10) != 0 || inputPending == 1) && currentSection > 0) {
                        clearInput();
                        // Any section other than 1 leaves through return code 3. Section 1
                        // restarts the level.
                        if (currentSection != 1) {
                            resultVisible = false;
                            screenState = 0;
                            return 3;
                        }
                        resultVisible = false;
                        restartLevel();
                        screenState = 0;
                    }
                    GameView.medalAnimation.update(step);
                    GameView.updateResults(step);
                    break;

                default:
                    break;
            }
        } else {
            // dialogTimer 0 is the result dialog: fire or command 1 closes it and opens the
            // results (state 5).
            if (((keyState & 0x10) != 0 || inputPending == 1) && dialogTimer == 0) {
                closeDialog();
                needsReset = true;
                clearInput();
                currentSection = 2;
                requestState(5);
                return 0;
            }

            if (dialogTimer == 1) {
                if (sessionMode == 1 && currentSection == 0) {
                    if ((keyState & 0x10) != 0 || inputPending == 2) {

                        // Continuing after a time overrun sets timeLimit to -2, which stops
                        // further goal checks for this level.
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

                    // Command 2 (or fire) leaves for the results and re-applies the level's limits
                    // through configureLevel. Command 7 closes the dialog and resumes play with
                    // currentSection 0.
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

            dialog.update(step);
        }
        return 0;
    }

    public void paint(Graphics g) {
        if (screenState == 0) {
            return;
        }

        int bitFlads;

        // The paint flags go to game.paint: tutorial screens use 0x10, plus 1 on demo steps. Other
        // screens use all bits, with bit 1 cleared from state 3 on.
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
            GameView.setTheme(currentSlot);
        }
        game.paint(g, dirty, bitFlads);

        dirty = true;

        // The timer is drawn in challenge play only while time remains or there is no limit.
        if (sessionMode == 1 && screenState == 2 && !anyCellFilled
                && (timeLimit - CardGame.elapsedTime >= 0 || timeLimit == -1)) {
            GameView.drawTimer(g, game.savedStateB, CardGame.elapsedTime);
        }

        if (isTwoHorisontallyHanded && screenState == 2 && hintIsActive
                && CardGame.availableHints > 0) {
            motionTool.paint(g, 0, GameView.height);
            leftHand.paint(g, leftHandPos[0], leftHandPos[1]);

            rightHand.paint(g, leftHandPos[2], leftHandPos[3]);
        } else if (isTwoHorisontallyHanded && screenState == 3) {

            int scoreY = GameView.getFontHeight(1);

            int height = scoreY * 3 + 60 + 30;

            int tutorialY = GameView.height - height - Strings.getSoftKeyHeight() * 2;
            int tx = slideX;
            int tiles = (height - scoreY) / GameView.tileSize;
            if ((height - scoreY) % GameView.tileSize > 0) {
                tiles++;
            }

            tutorialY += scoreY;

            // Stripes alternate between sliding in from the left and from the right.
            for (int j = 0; j < tiles; j++) {
                if (j % 2 == 0) {

                    GameView.drawStripe(g, tx - GameView.width,
                            tutorialY, GameView.width);

                } else {
                    GameView.drawStripe(g,
                            GameView.width - tx,
                            tutorialY, GameView.width);

                }
                tutorialY += GameView.tileSize;

            }

            leftHand.paint(g, leftHandPos[0], leftHandPos[1]);

            rightHand.paint(g, leftHandPos[2], leftHandPos[3]);
        } else if (screenState == 4) {
            int msgScore = GameView.getFontHeight(1);
            int score = msgScore * 3 + 60 + 30;
            int immB = GameView.height - score - Strings.getSoftKeyHeight() * 2;
            int it = (score - msgScore) / GameView.tileSize;
            if ((score - msgScore) % GameView.tileSize > 0) {
                it++;
            }

            panelStyle = 1;

            GameView.drawPanel(g, 0, immB + msgScore,
                    GameView.tileSize * it);
            GameView.drawHeader(g, 0, immB, msgScore, false);

            int sx = sliderPos >> 8;
            if (signState == 0) {
                GameView.drawText(g, leftButtonList[1], sx, immB,
                        1);
            } else {
                GameView.drawText(g, rightButtonList[1], sx, immB,
                        1);
            }

            int lhx = leftHand.getWidth() + motionWidth;
            int rhx = GameView.width - motionWidth
                    - rightHand.getWidth();
            int lhy = immB + msgScore + 60;
            leftHand.paint(g, lhx, lhy);
            rightHand.paint(g, rhx, lhy);

            if (signState == 0) {
                GameView.drawSelector(g, motionWidth + leftHand.getWidth(), lhy);
                if ((lastAction & 2) == 0 && (CardGame.availableHints & 2) != 0) {
                    rightSign.paint(g, lhx + 8
                            + rightSign.getWidth() + leftHand.getFrameWidth(), lhy);
                }
            } else {
                GameView.drawSelector(g, GameView.width - motionWidth
                        - rightHand.getWidth(), lhy);

                if ((lastAction & 1) == 0 && (CardGame.availableHints & 1) != 0) {
                    leftSign.paint(g, rhx - leftSign.getWidth() - rightHand.getFrameWidth(), lhy);
                }
            }

            TextFont la = SudokuScreen.font;
            // Labels are centred in a 55-pixel column beside each hand.
            la.drawString(g, menuItems[3], motionWidth
                    + (55 - la.stringWidth(menuItems[3])) / 2, lhy + 30, 20);
            la.drawString(g, menuItems[3], GameView.width
                    - motionWidth - rightHand.getWidth() * 2
                    + (55 - la.stringWidth(menuItems[3])) / 2, lhy + 30, 20);

            lhy += la.getLineHeight();
            la.drawString(g, leftButtonList[0], motionWidth
                    + (55 - la.stringWidth(leftButtonList[0])) / 2, lhy + 30, 20);
            la.drawString(g, rightButtonList[0], GameView.width
                    - motionWidth - rightHand.getWidth() * 2
                    + (55 - la.stringWidth(rightButtonList[0])) / 2, lhy + 30, 20);

        }

        if (screenState == 1 && hintPanel != null) {
            Banner b = null;

            int hintX = 0;
            int tilesHeight = 0;
            int wastetimeDimen = GameView.getRowY(CardGame.hintRow);
            // The step panel is shown only when the highlighted row is on screen. If the space
            // above that row is negative, the panel moves to the bottom, centred.
            if (wastetimeDimen < GameView.height) {
                b = stepPanel;
            }
            int spaceW = 50 * Strings.getSoftKeyHeight() / 100;
            int mW = GameView.getFontHeight(1);
            if (b != null) {

                int width = b.getWidth();
                int height = b.getHeight();
                wastetimeDimen -= mW;
                if (wastetimeDimen < 0) {
                    hintX = (GameView.width - width) / 2;

                    wastetimeDimen = GameView.height - height - Strings.getSoftKeyHeight();
                }

                // Panel height is rounded up to whole tiles.
                int MTileSize = (height + spaceW + mW) / GameView.tileSize;

                if ((height + spaceW + mW) % GameView.tileSize > 0) {
                    MTileSize++;
                }
                tilesHeight = MTileSize * GameView.tileSize;
                int d = tilesHeight + mW + spaceW;
                panelStyle = 3;

                GameView.drawPanel(g, 0, wastetimeDimen
                        - Strings.getSoftKeyHeight(), d + 50 - Strings.getSoftKeyHeight() * 2);
                GameView.drawHeader(g, 0, wastetimeDimen
                        - Strings.getSoftKeyHeight(), mW, false);
                int sy = wastetimeDimen - Strings.getSoftKeyHeight() + (d - tilesHeight - mW) / 2;
                if (b != null) {
                    b.paintAt(g, hintX + 12, sy + mW);
                }
            }

            if (stepCounterText != null && b != null) {
                int sw = GameView.textWidth(stepCounterText, 1);
                sw = GameView.width - sw - 8 - 12 - 5;
                GameView.drawText(g, stepCounterText, sw, wastetimeDimen
                        - Strings.getSoftKeyHeight(), 1);

                sw = GameView.textWidth(menuItems[0], 1);

                sw = (GameView.width - sw) / 2;
                GameView.drawText(g, menuItems[0], sw, wastetimeDimen
                        - Strings.getSoftKeyHeight(), 1);

                if (!GameView.isAnimating() && CardGame.pageCount != 0) {
                    int arrowY = wastetimeDimen + (GameView.getFontHeight(1) - 8) / 2;
                    if ((stepArrowFlags & 1) > 0) {
                        GameView.drawArrow(g, 8, arrowY
                                - Strings.getSoftKeyHeight() + tilesHeight / 2
                                - mW / 2, (byte) 1);
                    }
                    if ((stepArrowFlags & 2) > 0) {
                        GameView.drawArrow(
                                g,
                                GameView.width - GameView.arrowSprite.getFrameWidth()
                                        - 8, arrowY
                                        - Strings.getSoftKeyHeight()
                                        + tilesHeight / 2 - mW / 2,
                                (byte) 0);
                    }
                }
            }
        } else if (screenState == 5 || screenState == 6) {
            GameView.dimScreen(g);
            int scoreY = GameView.getFontHeight(1);
            int height = scoreY * 3 / GameView.tileSize * GameView.tileSize;
            if (scoreY * 3 % GameView.tileSize > 0) {
                height += GameView.tileSize;
            }
            GameView.drawHeader(g, 0, scrollY3, scoreY, true);

            if (sessionMode == 1 && !anyCellFilled) {
                panelStyle = 5;
            } else {
                panelStyle = 4;
            }
            System.out.println("GameEngine.doDraw");
            GameView.drawResultPanel(g, 0, scrollY3 + scoreY, height,
                    GameView.getFontHeight(1));

            int y = scrollY3;

            int medalY = y + (scoreY * 5 - GameView.headerSprite.getFrameHeight()) / 2
                    + GameView.headerSprite.getOffsetY() + 5;

            if (sessionMode == 1) {
                if (hasGoldMedal) {
                    // "20 + w >> 1" parses as (20 + w) / 2 because + binds tighter than >>. The
                    // same x is used for every medal kind.
                    GameView.drawGoldMedal(g, 20 + GameView.medalAnimation.getFrameWidth() >> 1,
                            medalY);
                } else if (hasSilverMedal) {
                    GameView.drawSilverMedal(g, 20 + GameView.medalAnimation.getFrameWidth() >> 1,
                            medalY);
                } else if (hasBronzeMedal) {
                    GameView.drawBronzeMedal(g, 20 + GameView.medalAnimation.getFrameWidth() >> 1,
                            medalY);
                } else if (hasTrophyMedal) {
                    GameView.drawTrophy(g, 20 + GameView.medalAnimation.getFrameWidth() >> 1,
                            medalY);
                }
            }

            if (sessionMode == 1) {

                // Theme per group of eight levels.
                GameView.setTheme(new int[]{2, 1, 3, 0}[levelType / 8]);

                int x = GameView.width / 2 - 27;

                int delta = scrollY - GameView.height;

                // The icon is drawn only when the panel's resting y leaves room for it. Example:
                // height 320 gives offY 10, so the resting y must exceed 70.
                int offY = 10 * GameView.height / 320;
                if (delta > 60 + offY) {
                    int iconY = y - 30 + (GameView.maxHeight - GameView.height) * offY
                            / GameView.scaleBase;
                    if (!anyCellFilled) {

                        GameView.drawLockedIcon(g, x, iconY, 18, false);
                    } else {

                        int[][] bIds = {{2, 6, 10, 13},
                                {3, 7, 11, 1}};

                        int column = levelType / 8;
                        int row = levelType % 8 / 4;

                        // The icon id packs the base id in the low four bits and (index within the
                        // row | 0x30) above them. Example: levelType 13 gives column 1, row (13 %
                        // 8) / 4 = 1 and index 13 - 8 - 4 = 1, so the id is bIds[1][1] | 0x31 << 4
                        // = 7 | 0x310 = 0x317.
                        GameView.drawCardIcon(g, x, iconY, bIds[row][column]
                                | (levelType - column * 8 - row * 4 | 0x30) << 4,
                                false);
                    }
                }
            }

            int sx = sliderPos >> 8;
            int iconWidth = GameView.iconSprite.getFrameWidth();

            // Titles wider than the screen minus the icon scroll with sliderPos. Others are
            // centred.
            if (SudokuScreen.font.stringWidth(levelTitle) > GameView.width - iconWidth) {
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
            if (anyCellFilled && sessionMode == 1) {

                // One line is shown, for the highest medal set, in the same order as the medal
                // drawing.
                if (hasGoldMedal) {
                    GameView.drawText(g, Strings.get(413), sx,
                            unlockY + 30, 1);
                } else if (hasSilverMedal) {
                    GameView.drawText(g, Strings.get(414), sx,
                            unlockY + 30, 1);
                } else if (hasBronzeMedal) {
                    GameView.drawText(g, Strings.get(415), sx,
                            unlockY + 30, 1);
                } else if (hasTrophyMedal) {
                    GameView.drawText(g, Strings.get(416), sx,
                            unlockY + 30, 1);
                }
            }

            if (sessionMode == 1 && anyCellFilled) {
                GameView.drawCelebration(g);
            }
        }

        if (dialog != null) {
            int scoreY = dialog.getHeight();
            // Dialog height is rounded up to whole tiles.
            int height = scoreY / GameView.tileSize * GameView.tileSize;
            if (scoreY % GameView.tileSize > 0) {
                height += GameView.tileSize;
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

            GameView.drawPanel(g, dialog.getX(), immY, height);
            dialog.paint(g);
        }
    }

    private void showDialog(int t, int r) {
        showDialog(t, r, -1);

    }

    private void showDialog(int t, int r, int r2) {
        closeDialog();
        dialog = new Banner();

        dialog.setLayout(0, 2, 3);

        dialog.setStyle(2);

        // Result ids 189 and 190 build a choice dialog with message t and buttons r and r2. Any
        // other id gives the yes/no quit confirmation.
        if (r != 190 && r != 189) {

            dialog.setButton(0, 0, Strings.get(8), (AnimationPlayer) null, 0);

            dialog.setButton(1, 0, Strings.get(9), (AnimationPlayer) null, 0);

            dialog.setText("Are you sure? You are quitting the game.Your progress will not be saved!",
                    (Image) null, 1);
        } else {
            showChoiceDialog(t, r, r2);
        }

        // Dialog height is at most half the screen between the soft-key bars, but never less than
        // four text lines.
        int sl = (Strings.getHeight() - (Strings.getSoftKeyHeight() << 1)) / 2;

        sl = Math.max(SudokuScreen.font.getLineHeight() * 4, sl);

        int h = dialog.layout(GameView.width, sl);

        // For 189 and 190 this lays out again the dialog built by showChoiceDialog. These bounds,
        // 15 pixels lower than its own, are the ones that stay.
        dialog.setBounds(0, Strings.getHeight() - h - (Strings.getSoftKeyHeight() << 1) - 60 + 15,
                GameView.width, h);

        GameManager.getInstance().requestRepaint();
        needsReset = true;
        needsLayout = true;
        dirty = true;
        needsRepaint = true;

        clearInput();
    }

    private void showChoiceDialog(int t, int sText, int aText) {
        // Any dialog already open is disposed, so at most one exists at a time.
        closeDialog();
        dialog = new Banner();

        dialog.setLayout(1, 2, 3);

        dialog.setStyle(2);

        Banner.setFonts(SudokuScreen.smallFont,
                SudokuScreen.font, SudokuScreen.font, SudokuScreen.boldFont);

        dialog.setMessage(Strings.get(t), (AnimationPlayer) null, 1);

        dialog.setButton(0, 1, Strings.get(sText), (AnimationPlayer) null, 0);

        dialog.setButton(1, 1, Strings.get(aText), (AnimationPlayer) null, 0);

        int sl = (Strings.getHeight() - (Strings.getSoftKeyHeight() << 1)) / 2;

        sl = Math.max(SudokuScreen.font.getLineHeight() * 4, sl);

        int h = dialog.layout(GameView.width, sl);

        dialog.setBounds(0, Strings.getHeight() - h - (Strings.getSoftKeyHeight() << 1) - 60,
                GameView.width, h);

        GameManager.getInstance().requestRepaint();
        needsReset = true;
        needsLayout = true;
        dirty = true;
        needsRepaint = true;

        clearInput();
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
            needsLayout = false;
            dirty = true;
            needsRepaint = false;
        }
    }

    public void handleKey(int keyCode, int state) {

        lastKey = keyCode;

        // 35 is the MIDP code for '#'. It is stored as command 11.
        if (keyCode == 35) {
            inputPending = 11;
        }

        // While the exit dialog is open and its second button is selected, fire acts as command 7,
        // the same as that button's soft key.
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
        int virtualKey = Strings.getGameAction(keyCode);

        // 42 is the MIDP code for '*'. It is stored as the hint command starKeyCode.
        if (keyCode == 42) {
            inputPending = starKeyCode;
        }

        // On the final results screen fire also acts as command 1. The key is then still processed
        // below.
        if (screenState == 6 && 53 == Strings.getGameAction(keyCode)) {

            handleKey(1, 3);
        }

        if (state == 0 || state == 2) {
            if (dialog != null) {

                dialog.keyEvent(keyCode, state);
            } else if (screenState == 2) {
                game.keyEvent(virtualKey, state, keyCode);
            } else if (screenState == 1) {
                if (stepKind == 3) {
                    game.keyEvent(virtualKey, state, keyCode);
                } else {
                    boolean lastPage = stepKind == 1 && stepCursor == steps.length - 1;
                    // On page steps (kind 1), fire advances only from the last page, and right
                    // advances on any earlier page. Left steps back on page steps. Other keys go
                    // to the hint panel.
                    if (virtualKey == 53 && (stepKind != 1 || lastPage)
                            || virtualKey == 54 && stepKind == 1 && stepCursor < steps.length - 1) {
                        stepCursor++;
                    } else if (virtualKey == 52 && stepCursor > 0 && stepKind == 1) {
                        stepCursor--;
                    } else {
                        hintPanel.keyEvent(keyCode, state);
                    }
                }
            }
        }

        if (state == 3) {
            if (dialog == null) {
                if (screenState == 1) {
                    if (keyCode == 1001 || keyCode == 14) {
                        nextStep();
                    }
                } else if (keyCode == 1) {
                    game.finishAnimations();
                }
            }
            inputPending = keyCode;

        } else if (state == 1 && screenState == 1) {
            hintPanel.keyEvent(keyCode, state);
        }

        if (state == 0 || state == 1) {
            int kv = 0;
            // Numeric keypad actions map to keyState bits: '2' up 4, '4' left 1, '5' fire 0x10,
            // '6' right 2, '8' down 8.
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
            // State 0 sets the direction bit. Any other state clears it, except state 1 with key
            // codes 2, 5, 1, 6 or -8, which sets it instead.
            if (state != 0 && (state != 1 || keyCode != 2 && keyCode != 5
                    && keyCode != 1 && keyCode != 6 && keyCode != -8)) {
                keyState &= ~kv;
            } else {
                keyState |= kv;
            }
        }
    }

    private void nextStep() {
        boolean skipGroup = steps[lastStep].type == 3;

        stepCursor++;

        // consecutive steps of type 3 are skipped together
        if (skipGroup) {
            // A run of consecutive demo steps (type 3) is skipped in one press.
            while (stepCursor < steps.length && steps[stepCursor].type == 3) {
                stepCursor++;
            }
        }

        stepWaiting = false;
    }

    /**
     * Re-applies the greyed-out state for hands whose hint is used or unavailable.
     */
    public void resume() {

        clearInput();

        needsReset = true;
        dirty = true;
        if (isTwoHorisontallyHanded) {
            leftHand.setState(0);
            rightHand.setState(0);

            if ((lastAction & 1) != 0 || (CardGame.availableHints & 1) == 0)
                leftHand.setState(3);
            if ((lastAction & 2) != 0 || (CardGame.availableHints & 2) == 0)
                rightHand.setState(3);

        }

    }

    /**
     * Marks the tutorial as seen for this slot and goes straight to play, restoring a save if one
     * exists.
     */
    public void skipTutorial() {

        requestState(2);

        completedMask |= 1 << currentSlot;
        game.finishAnimations();
        if (SudokuScreen.saveEnabled) {
            if (!restoreGame(game)) {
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

    private void updateSoftKeys() {
        Strings.clearSoftKeys();
        hintIsActive = false;
        if (dialog != null) {

            // The two-button dialog gets soft keys 2 and 7. The result dialog gets only 1.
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
                // The last page gets command 1001 and earlier pages 1002. Non-page steps get 14.
                // Command 9 quits the tutorial.
                if (steps[stepCursor].type == 1) {
                    if (stepCursor == steps.length - 1) {
                        hintPanel.addSoftKey(1001, 0);
                    } else {
                        hintPanel.addSoftKey(1002, 0);
                    }
                } else {
                    hintPanel.addSoftKey(14, 0);
                }
                hintPanel.addSoftKey(9, 1);
                hintPanel.pack();
                break;

            case 2:
                Strings.setSoftKey(9, 0);
                // Levels that allow a retry show 11 once a hint has been used, otherwise the '*'
                // hint command while hints remain.
                if (canRetry && CardGame.mode == 2) {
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

    public int getLevelCount() {
        return 32;
    }

    private void loadStrings(int phase) {
        if (phase == 0) {
            menuItems = new String[4];

            rightButtonList = new String[2];
            leftButtonList = new String[2];
            // Only index 0 of the button lists is loaded here. Index 1 is filled by setGame.
            rightButtonList[phase] = Strings.get(rightButtonNames[phase]);
            leftButtonList[phase] = Strings.get(leftButtonNames[phase]);

        }

        if (phase < 4) {
            menuItems[phase] = Strings.get(menuTextIds[phase]);
        }

    }

    public void loadResources(int phase) {

        // Phases: 0 static data, 2 level flags, 3 hands, 4 signs, 10 card data, 11..14 string sets
        // 0..3.
        GameView.loadResources(phase);
        if (phase == 0) {

            CardGame.initStatic();
        } else if (phase == 2) {
            canRetry = true;
            if (levelType == 19 || levelType == 28 || levelType == 27
                    || levelType == 17 || levelType == 20 || levelType == 15
                    || levelType == 14 || levelType == 9 || levelType == 5
                    || levelType == 25) {
                hintIsActive = false;
                canRetry = false;
            }
        } else if (phase == 3) {
            leftHand = new AnimationPlayer(
                    SpriteCache.loadFrames(leftHandFrames, true), false);
            rightHand = new AnimationPlayer(
                    SpriteCache.loadFrames(rightHandFrames, true), false);
            if (isTwoHorisontallyHanded) {
                motionTool = new AnimationPlayer(
                        SpriteCache.loadFrame(-1, true), false);

                // Resting spots: the left hand one frame width in, the right hand two, both half a
                // frame above the bottom edge.
                leftHandPos[0] = leftHandStartPos[0] = leftHand.getFrameWidth();
                leftHandPos[1] = leftHandStartPos[1] = GameView.height
                        - (leftHand.getFrameHeight() >> 1);
                leftHandPos[2] = leftHandStartPos[2] = leftHand.getFrameWidth() << 1;
                leftHandPos[3] = leftHandStartPos[3] = GameView.height
                        - (leftHand.getFrameHeight() >> 1);
            }
            int slot = currentSlot;
            leftHand.setAnimation(slot, -1, true);
            rightHand.setAnimation(slot, -1, true);
        } else if (phase == 4) {
            leftSign = new AnimationPlayer(SpriteCache.loadFrame(131226,
                    true), true);

            rightSign = new AnimationPlayer(SpriteCache.loadFrame(131228,
                    true), true);
        } else if (phase >= 10) {
            if (phase == 10) {
                CardGame.loadData();
            } else {
                loadStrings(phase - 11);
            }
        }
    }

    /**
     * Creates the game for the slot (quick play) or the level (challenge). A matching save is
     * restored, and the tutorial runs first if not yet seen.
     */
    public void startGame() {
        canRetry = true;
        levelWon = false;
        lastAction = 0;
        if (sessionMode == 0) {
            game = createGame(currentSlot);
        } else {
            game = createLevel();

            currentSlot = game.gameId;
            if (levelType == 10 || levelType == 12 || levelType == 15) {
                game.autoMove = false;

            }
        }
        // The tutorial has not been seen for this game id, so the step layout is loaded and the
        // tutorial is requested after state 2.
        boolean resetFirst = (completedMask & 1 << game.gameId) == 0;
        if (SudokuScreen.saveEnabled
                && (sessionMode == 0 && savedLevel == currentSlot
                || sessionMode == 1 && savedChallenge == levelType)) {

            if (!restoreGame(game)) {
                setGame(game, resetFirst);
            } else if (resetFirst) {

                // A restored game skips setGame, so the tutorial steps still have to be loaded
                // here.
                loadLayout();
            }
            game.refresh();

        } else {
            setGame(game, resetFirst);
        }

        currentSection = 0;

        if (SudokuScreen.saveEnabled) {
            if (sessionMode == 1) {
                savedChallenge = -1;
            } else {
                savedLevel = -1;
            }
        }
        requestState(2);

        // Overrides the request for state 2 just above.
        if (resetFirst) {
            requestState(1);
        }

        needsReset = true;
    }

    /**
     * Maps the slot to its game class. Out-of-range slots give null.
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
     * Each challenge level starts with no medals and no win. Several levels share a game class.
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
     * Resets the limits to none before applying the level's own values.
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
                // Time limits are in milliseconds, compared with CardGame.elapsedTime. -1 means no
                // limit.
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
     * Restarts on the same board without the tutorial. requestState(0) then decides the next
     * screen.
     */
    public void restartLevel() {
        game.setCursor(0);
        game.refresh();

        GameView.reset();
        setGame(game, false);

        needsReset = true;
        lastAction = 0;
        levelWon = false;
        anyCellFilled = false;
        requestState(0);
    }

    /**
     * Unlike restartLevel, this saves the current game and goes back through the tutorial.
     */
    public void replayLevel() {
        if (CardGame.hand.size() > 0) {
            int count = CardGame.hand.size();
            CardGame.hand.moveTo(CardGame.piles[CardGame.targetPile], count);
        }
        GameView.reset();

        if (SudokuScreen.saveEnabled) {
            // Cards in hand were returned to their pile first, so the save holds a complete board.
            // The save marker is set so the game is restored after the replayed tutorial ends.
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

    private boolean setGame(CardGame g, boolean regenerate) {
        anyCellFilled = false;

        // Label index 1 comes from the slot's mode table at +1 because index 0 is loaded with the
        // strings. A mode of -1 keeps the previous label. Slot 2 always uses string 310 on the
        // right.
        if (leftModeIndex[currentSlot] > -1) {
            leftButtonList[1] = Strings.get(leftButtonNames[leftModeIndex[currentSlot] + 1]);
        }

        if (currentSlot == 2) {
            rightButtonList[1] = Strings.get(310);

        } else if (rightModeIndex[currentSlot] > -1) {
            rightButtonList[1] = Strings
                    .get(rightButtonNames[rightModeIndex[currentSlot] + 1]);

        }

        try {

            lastAction = 0;
            if (regenerate) {
                loadLayout();
            }

            if (g == null) {
                return false;
            }

            // Any exception while loading the layout or in init() is reported as false rather than
            // thrown.
            g.init();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void loadStep() {

        ModelHeader s = steps[lastStep];

        int tutorType = 2;

        // Loading step 0 resets the tutorial, so replaying from step 0 rebuilds the board from
        // scratch.
        if (lastStep == 0) {
            CardGame.setInteractive(false);
            CardGame.resetTutorial();
        }

        if (s.entries != null) {
            game.setTutorialData(s.entryIds, s.entries);
        }

        stepKind = s.type;

        stepWaiting = false;

        switch (stepKind) {
            case 2: {
                CardGame.setDelay(300, 0);
                int[] xxx = steps[lastStep].values;
                for (int i = 0; i < xxx.length; i++) {

                    CardGame.highlight(xxx[i]);

                }
                CardGame.startHighlight();
                tutorType = 1;
                break;
            }
            case 3:
                CardGame.beginDemo();
                tutorType = 0;

                break;
            default:
                break;
        }

        Banner p = null;

        if (s.id != -1) {

            p = hintPanel;
            p.setPage(0, 1, s.name, (Image[]) null, 0);

            p.setStyle(2);

            Banner.setFonts(SudokuScreen.smallFont,
                    SudokuScreen.font, SudokuScreen.font, SudokuScreen.boldFont);

            int w = Strings.getWidth() - 24;

            p.setSize(w, GameView.height);
            int hh = 40 * (Strings.getHeight() - Strings.getSoftKeyHeight()) / 100;
            int lH = GameView.getFontHeight(1);
            // Line heights 19 and 17 are bumped to 21 and 22. The panel is then cut down to whole
            // lines. Example: screen 320, soft keys 20 gives hh = 120, and with lH 21 that is 5
            // lines, 105 pixels.
            if (lH == 19) {
                lH += 2;
            } else if (lH == 17) {

                lH += 5;
            }

            p.setSize(w, hh / lH * lH);
            p.pack();

            int counter = 0;

            int stepCount = 0;

            // The counter counts only visible steps. Example: the 3rd visible step of 7 shows
            // "3/7".
            for (int i = 0; i < steps.length; i++) {
                if (steps[i].visible) {
                    stepCount++;
                    if (i <= lastStep) {
                        counter++;
                    }
                }
            }

            stepCounterText = counter + "/" + stepCount;
            // Bit 1 means an earlier step exists (left arrow), bit 2 a later one (right arrow).
            stepArrowFlags = (lastStep > 0 ? 1 : 0)
                    + (lastStep < steps.length - 1 ? 2 : 0);

            stepPanel = p;
        }

        game.setTutorial(p, tutorType);
    }

    /**
     * Nothing is written while saving is off or CardGame is locked. Animations finish first so the
     * piles are final.
     */
    public void saveGame() {
        if (!SudokuScreen.saveEnabled || saveDisabled) {
            return;
        }
        if (CardGame.locked) {
            return;
        }
        game.finishAnimations();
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

            // Record layout, which restoreGame must read back in the same order: pile count, then
            // for each non-empty pile its index, size, flags and cards as single bytes, then game
            // state, lastAction, anyCellFilled, savedStateA, savedStateB and game extras. Every
            // per-pile value must fit in a byte. restoreGame reads the count and sizes as signed
            // bytes, so anything above 127 comes back negative.
            dataOutStream.writeByte(numStacks);

            for (int i = 0; i < lists.length; i++) {
                int size = lists[i].size();
                if (size > 0) {

                    dataOutStream.writeByte(i);

                    dataOutStream.writeByte(size);

                    dataOutStream.writeByte(lists[i].getFlags());

                    int[] items = lists[i].toArray();

                    for (int j = 0; j < items.length; j++) {

                        dataOutStream.writeByte(items[j]);

                    }
                }
            }

            game.writeState(dataOutStream);

            dataOutStream.writeByte(lastAction);
            dataOutStream.writeBoolean(anyCellFilled);
            dataOutStream.writeInt(game.savedStateA);
            dataOutStream.writeInt(game.savedStateB);

            game.writeExtra(dataOutStream);

            dataOutStream.flush();

            dataOutStream.close();

            if (sessionMode == 0) {
                Strings.saveRecord("sQuicDat", bstrm.toByteArray(), 0);
            } else {
                Strings.saveRecord("sChalDat", bstrm.toByteArray(), 0);
            }

        } catch (IOException e) {
        }
    }

    public boolean restoreGame(CardGame g) {
        if (!SudokuScreen.saveEnabled) {
            return false;
        }
        byte[] buffer;

        if (sessionMode == 0) {
            buffer = Strings.loadRecord("sQuicDat");
        } else {
            buffer = Strings.loadRecord("sChalDat");
        }

        // The record is loaded before the lock check, but a locked game still restores nothing.
        if (CardGame.locked) {
            return false;
        }

        if (buffer == null) {
            return false;
        }

        ByteArrayInputStream bstrm = new ByteArrayInputStream(buffer);

        DataInputStream dataInputStream = new DataInputStream(bstrm);
        boolean loaded = false;
        try {
            // A negative count makes the array allocation below throw NegativeArraySizeException,
            // which the IOException handler does not catch.
            byte numStacks = dataInputStream.readByte();

            int[] types = new int[numStacks];

            IntList[] lists = new IntList[numStacks];

            for (int i = 0; i < numStacks; i++) {

                types[i] = dataInputStream.readByte();

                byte size = dataInputStream.readByte();

                lists[i] = new IntList();

                lists[i].setFlags(dataInputStream.readByte());

                for (int j = 0; j < size; j++) {
                    lists[i].add(dataInputStream.readByte());
                }
            }

            // setGame comes first so the game is initialised before the saved piles and state are
            // laid over it. Reading must stay in the same order as saveGame writes.
            setGame(g, false);

            g.init();

            g.restorePiles(types, lists);

            g.readState(dataInputStream);

            lastAction = dataInputStream.readByte();
            anyCellFilled = dataInputStream.readBoolean();
            g.savedStateA = dataInputStream.readInt();
            g.savedStateB = dataInputStream.readInt();

            g.readExtra(dataInputStream);

            loaded = true;

        } catch (IOException ex) {
        } finally {
            try {
                dataInputStream.close();
                // The cursor is reset even when reading failed part way, so the game never keeps a
                // cursor from a half-restored state.
                g.setCursor(0);
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    private void buildLevelTitle() {
        String t = Strings.get(levelNameIds[levelType]) + " - ";
        // String id 323 is a template. The level's time limit is inserted as text and must match
        // configureLevel: 120000 ms is "2", 90000 "1:30", 180000 "3", 600000 "10".
        if (levelTitleIds[levelType] == 323) {

            String o = Strings.get(levelTitleIds[levelType]);

            if (levelType == 2) {

                String min = "2";
                levelName = t + Strings.format(o, new String[]{min});

            } else if (levelType == 6) {

                String min = "1:30";

                levelName = t + Strings.format(o, new String[]{min});
            } else if (levelType == 11) {

                String min = "3";

                levelName = t + Strings.format(o, new String[]{min});
            } else if (levelType == 14) {

                String min = "10";

                levelName = t + Strings.format(o, new String[]{min});
            }
        } else {
            levelName = t + Strings.get(levelTitleIds[levelType]);
        }
    }

    private void loadLayout() {
        steps = null;
        stepCounterText = null;
        stepPanel = null;
        // A missing or unreadable layout leaves steps null. lastStep -1 with stepCursor 0 makes
        // the next tutorial update load step 0.
        DataInputStream in = Strings.openResource(game.layout);
        if (in != null) {
            try {
                steps = ModelHeader.readAll(in);
                lastStep = -1;
                stepCursor = 0;
                stepPending = false;
            } catch (IOException ex) {
            }
        }
    }

}
