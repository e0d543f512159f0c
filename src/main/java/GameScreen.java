/*
 * Runs one card-game stage as a state machine. The states are tutorial pages (1), play (2), a
 * slide-in transition used only in the wide layout (3), a two-sided option picker (4), a results
 * panel that scrolls up (5) and the settled results panel (6). Code asks for a new state by
 * writing nextState. On its next call, update runs that state's entry actions, copies nextState
 * into screenState and rebuilds the softkeys. Key and pointer handlers forward events to the
 * dialog, the stage or the menu form, and they also record pendingKey, inputFlags or pageCursor,
 * which update reads and clears on later ticks. Progress, records and medals live in static
 * fields, and saveState/loadState write the piles and stage data into a separate record for each
 * mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	/**
	 * Tutorial pages from loadTutorialPages; null when the stage's tutorial resource can't be
	 * opened or read.
	 */
	private TutorialPage[] pages;

	/**
	 * Index of the page currently set up on the board, or -1 before the first one is shown; update
	 * steps it toward pageCursor.
	 */
	private int pageIndex;

	/**
	 * Page the user has asked for; input moves it, and update treats a value past the last page as
	 * the end of the tutorial.
	 */
	private int pageCursor;

	/**
	 * Copied from the shown page's type: 1 is a text page that the arrows step through, 2 replays
	 * demo moves, and 3 sends keys straight to the stage.
	 */
	private int pageMode;

	/**
	 * While true, idleTicks accumulate and the tutorial advances on its own once they pass 1500
	 * ms.
	 */
	private boolean pageBusy;

	private MenuForm pageCanvas;

	/**
	 * "current/total" over counted pages only, drawn at the right of the tutorial header.
	 */
	private String pageProgressText;

	/**
	 * Bit 1 means an earlier page exists and bit 2 a later one; paint draws the matching arrow for
	 * each set bit.
	 */
	private int pageArrowFlags;

	/**
	 * One bit per stage gameId; a clear bit makes entering the stage a first visit, which shows
	 * the tutorial before play.
	 */
	public static int unlockedMask;

	/**
	 * 0 picks the stage from currentLevel and saves under one record; 1 picks it from the
	 * challenge tables by selectedStageIndex and saves under the other.
	 */
	public static int modeIndex;

	private int idleTicks;

	private MenuForm menuForm;

	/**
	 * Bitmask of game actions held down: action 52 is bit 1, 54 bit 2, 50 bit 4, 56 bit 8 and 53
	 * bit 16; press events set a bit and release events clear it.
	 */
	private int inputFlags;

	/**
	 * Last command-type key (type 3), or -1 once clearInput has consumed it.
	 */
	private int pendingKey;

	public static int screenState;

	/**
	 * Pending transition target; -1 means none, and update resets it to -1 after applying it.
	 */
	private static int nextState;

	/**
	 * Milliseconds collected since the last processed tick; see the throttle in update.
	 */
	private int frameAccumulator;

	/**
	 * Non-null while a modal dialog is open; update then handles only the dialog and paint draws
	 * it over everything.
	 */
	public static MenuForm dialogForm;

	/**
	 * 0 for an acknowledge dialog that leads to the results, 1 for the two-command dialog opened
	 * when a command is pending during play.
	 */
	private int dialogResult;

	public static boolean needsRepaint;

	private CardGame currentStage;

	public static int currentLevel;

	/**
	 * String id of each challenge's description, indexed by selectedStageIndex; 321 is a template
	 * that enterStage fills in.
	 */
	public static final int[] stageIds;

	/**
	 * String id of each challenge's title, indexed by selectedStageIndex; enterStage also keeps it
	 * in stageNameId for dialog titles.
	 */
	public static final int[] stageLabelIds;

	/**
	 * Command code registered in the constructor and offered during play while options remain;
	 * receiving it opens the option picker.
	 */
	private int exitKeyCode = 66666;

	private Sprite leftSprite;

	private Sprite rightSprite;

	/**
	 * Current drawn positions, with indices 0 and 1 for the left sprite's x and y and 2 and 3 for
	 * the right sprite's; spriteStartX holds the resting positions and spriteEndX the slide goals
	 * in the same order.
	 */
	private int[] spriteTargetX;

	private int[] spriteStartX;

	private int[] spriteEndX;

	/**
	 * 0 for the left option and 1 for the right, passed to Board.selectSide and to the stage's
	 * applyOption.
	 */
	private int selectedSide;

	public static boolean stageSkipped;

	/**
	 * Bit flags checked against CardGame.optionMask: a side is offered only while its optionMask
	 * bit is set and its bit here is clear (bit 1 left, bit 2 right).
	 */
	public static byte stageRetries;

	/**
	 * slideOffset is slideTimer scaled so that 700 ms covers the full screen width.
	 */
	private int slideOffset;

	private int slideTimer;

	/**
	 * Set to 80 wherever it is assigned; used as the horizontal inset of both option sprites.
	 */
	private int sideMargin;

	/**
	 * When false, play never offers a second softkey (option picker or command 11).
	 */
	private boolean stageAllowsPause;

	/**
	 * 0 means no command; any positive value during play opens the confirm dialog, and on the
	 * settled results screen 1 retries while other values leave with return code 3.
	 */
	public byte pendingCommand;

	/**
	 * Two words of 16 bits each hold one cleared bit per challenge: index i uses word i/16, bit
	 * i%16, so challenge 19 is bit 3 of word 1.
	 */
	public static int[] starMask;

	public static boolean stageCleared;

	public static int selectedStageIndex;

	/**
	 * Challenge time limit in milliseconds, compared with CardGame.elapsedTime; -1 means no limit
	 * and -2 means an exceeded limit that was acknowledged, which hides the description and timer.
	 */
	public static int timeLimitA;

	public static int timeLimitB;

	/**
	 * Level (mode 0) or challenge index (mode 1) whose game is stored in the save record, or -1
	 * when nothing is pending to restore.
	 */
	public static int savedLevelA;

	public static int savedLevelB;

	private int stageNameId;

	private int stageScore;

	private String scoreLabel;

	private String bestLabel;

	/**
	 * Results panel position in 8.8 fixed point; scrollOrigin is its integer top and scrollMax its
	 * starting top below the screen.
	 */
	private int scrollPosition;

	private static int scrollMax;

	private static int scrollOrigin;

	private String titleText;

	private int scrollSpeedAccum;

	/**
	 * Four strings loaded by loadResources steps 11 to 14: tutorial header, score label, best
	 * label and option caption.
	 */
	private static String[] menuStrings;

	/**
	 * Index 0 is the option's name; index 1 is its description, which setupStage replaces for each
	 * level.
	 */
	private String[] sideLabelsLeft;

	private String[] sideLabelsRight;

	private String stageDescription;

	/**
	 * 8.8 fixed-point x of the scrolling marquee text; 2048 puts it 8 px from the left edge.
	 */
	public static int pixelScroll;

	private int heightAccum;

	private int sideWidthAccum;

	/**
	 * Milliseconds the marquee holds still (up to 2000) before it starts scrolling.
	 */
	private int idleWaitTimer;

	public static boolean dialogOpen;

	public static boolean recordsDirty;

	/**
	 * Set by checkScreenSize for screens under 360 px high; enables the slide-in state 3 and the
	 * sprite frame updates.
	 */
	public static boolean wideLayout;

	/**
	 * Passed to the stage's paint as its dirty flag; entering a state, opening a dialog and
	 * painting all set it.
	 */
	private boolean screenDirty;

	public static int lastKeyState;

	/**
	 * Set by applyChallengeRules; challenge 16 shows its time-out dialog only while this holds,
	 * then clears it.
	 */
	private static boolean pendingExit;

	/**
	 * Image resource ids, one per level, for the left and right option sprites' frames.
	 */
	private static final int[] keysPrimary;

	private static final int[] keysSecondary;

	private static final int[] menuKeysA;

	private static final int[] menuKeysB;

	private static final int[] menuKeysC;

	/**
	 * Per level, an index into menuKeysB (A) or menuKeysC (B), offset by one, for the option
	 * description; -1 leaves the previous label in place.
	 */
	private static final int[] pageLinkIndexA;

	private static final int[] pageLinkIndexB;

	/**
	 * Set once all eight challenges of the group are cleared, so each group's medal is awarded
	 * only once.
	 */
	public static int group0Done;

	public static int group1Done;

	public static int group2Done;

	public static int group3Done;

	public static int spareCounterA;

	public static int spareCounterB;

	public static int spareCounterC;

	public static int spareCounterD;

	/**
	 * Reset when a challenge starts and set when its group is completed; the results screen shows
	 * the first set flag in this order.
	 */
	private static boolean hasGoldMedal;

	private static boolean hasSilverMedal;

	private static boolean hasBronzeMedal;

	private static boolean hasSpecialMedal;

	/**
	 * Builds the tutorial text form at 40% of the screen height, for example 128 px on a 320 px
	 * screen, and registers the tutorial and exit commands.
	 */
	public GameScreen() {
		pendingKey = -1;
		this.spriteTargetX = new int[4];
		this.spriteStartX = new int[4];
		this.spriteEndX = new int[4];
		this.menuForm = new MenuForm();
		this.menuForm.configure(1, 1, 0);
		this.menuForm.setStyle(2);
		this.menuForm.setSize(GameUtil.getScreenWidth(), 40 * GameUtil.getScreenHeight() / 100);
		GameUtil.registerCommand(1001, 2, 0);
		// Only this registration is guarded; if it throws, the stack trace is printed and
		// construction continues.
		try {
			GameUtil.registerCommand(1002, -2, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		GameUtil.registerCommand(this.exitKeyCode, 17, 0);
	}

	/**
	 * Advances one frame and returns a code to the caller: 1 when key 9 is received in the
	 * tutorial or in play, 22 when the tutorial ends and play starts, 3 when the results are
	 * dismissed without a retry, and the stage's own code when play reports one; otherwise 0.
	 */
	public final synchronized int update(int delta) {
		// Play passes this unthrottled, unclamped value to the stage; the other states use the
		// accumulated and clamped delta.
		final int rawDelta = delta;
		int ret = 0;
		Board.tick(delta);
		// Entry actions run once for each requested state, before that state's first tick.
		if (GameScreen.nextState != -1) {
			final GameScreen screen = this;
			switch (GameScreen.nextState) {
				case 2: {
					HintOverlay.visible = false;
					if (GameScreen.wideLayout) {
						screen.leftSprite.setAnimation(GameScreen.currentLevel, -1, true);
						screen.rightSprite.setAnimation(GameScreen.currentLevel, -1, true);
						if (screen.spriteTargetX == null) {
							screen.spriteTargetX = new int[4];
						}
						screen.spriteTargetX[0] = screen.spriteStartX[0];
						screen.spriteTargetX[1] = screen.spriteStartX[1];
						screen.spriteTargetX[2] = screen.spriteStartX[2];
						screen.spriteTargetX[3] = screen.spriteStartX[3];
						// Starts the marquee 8 px in, and the hold timer from zero.
						GameScreen.pixelScroll = 2048;
						screen.idleWaitTimer = 0;
					}
					Board.setTheme(GameScreen.currentLevel);
					// Entering play with a command still pending starts a new game and clears the
					// command, so the play tick won't reopen the confirm dialog.
					if (screen.pendingCommand > 0) {
						screen.setupStage(screen.currentStage, false);
						screen.pendingCommand = 0;
						break;
					}
					break;
				}
				case 3: {
					if (GameScreen.wideLayout) {
						screen.slideOffset = 0;
						screen.slideTimer = 0;
						screen.leftSprite.setAnimation(GameScreen.currentLevel, 1, true);
						screen.rightSprite.setAnimation(GameScreen.currentLevel, 1, true);
						screen.sideMargin = Math.max(25, 80);
						// Panel height is three text lines plus 90 px, for example 150 px with 20
						// px lines; the sprites slide to half that height above the bottom.
						final int lineHeight = Board.lineHeight();
						final int panelHeight = lineHeight * 3 + 60 + 30;
						screen.spriteEndX[0] = screen.leftSprite.getHalfWidth() + screen.sideMargin;
						screen.spriteEndX[1] = panelHeight >> 1;
						screen.spriteEndX[2] = Board.screenWidth - screen.sideMargin - screen.rightSprite.getHalfWidth();
						screen.spriteEndX[3] = panelHeight >> 1;
						screen.idleWaitTimer = 0;
						break;
					}
					break;
				}
				case 1: {
					HintOverlay.visible = false;
					Board.setTheme(GameScreen.currentLevel);
					break;
				}
				case 5: {
					final int lineHeight = Board.lineHeight();
					// Rounds three lines up to whole tiles: with 20 px lines and 16 px tiles, 60
					// becomes 48 plus 16, so 64.
					int panelHeight = lineHeight * 3 / Board.tileSize * Board.tileSize;
					if (lineHeight * 3 % Board.tileSize > 0) {
						panelHeight += Board.tileSize;
					}
					// Starts the panel below the screen so that after scrolling up by one screen
					// height it is centred: a 320 px screen with 20 px lines and a 64 px panel
					// gives (320-84)/2+320 = 438.
					GameScreen.scrollMax = (Board.screenHeight - (lineHeight + panelHeight)) / 2 + Board.screenHeight;
					// Stored as 8.8 fixed point so that small per-frame steps accumulate.
					screen.scrollPosition = GameScreen.scrollMax << 8;
					GameScreen.scrollOrigin = GameScreen.scrollMax;
					screen.stageScore = CardGame.getScore();
					screen.scrollSpeedAccum = 0;
					if (GameScreen.modeIndex == 1) {
						if (GameScreen.stageCleared) {
							// each group of eight challenges awards a medal once all of them are cleared
							if (GameScreen.selectedStageIndex < 8 && GameScreen.group0Done == 0) {
								// Counts the set star bits for this group's eight challenge
								// indices.
								int clearedCount = 0;
								for (int stage = 0; stage < 8; ++stage) {
									if ((GameScreen.starMask[stage / 16] & 1 << stage % 16) != 0x0) {
										++clearedCount;
									}
								}
								if (clearedCount == 8) {
									GameScreen.group0Done = 1;
									GameScreen.hasGoldMedal = true;
								}
							}
							else if (GameScreen.selectedStageIndex >= 8 && GameScreen.selectedStageIndex < 16 && GameScreen.group1Done == 0) {
								int clearedCount = 0;
								for (int stage = 8; stage < 16; ++stage) {
									if ((GameScreen.starMask[stage / 16] & 1 << stage % 16) != 0x0) {
										++clearedCount;
									}
								}
								if (clearedCount == 8) {
									GameScreen.group1Done = 1;
									GameScreen.hasSilverMedal = true;
								}
							}
							else if (GameScreen.selectedStageIndex >= 16 && GameScreen.selectedStageIndex < 24 && GameScreen.group2Done == 0) {
								int clearedCount = 0;
								for (int stage = 16; stage < 24; ++stage) {
									if ((GameScreen.starMask[stage / 16] & 1 << stage % 16) != 0x0) {
										++clearedCount;
									}
								}
								if (clearedCount == 8) {
									GameScreen.group2Done = 1;
									GameScreen.hasBronzeMedal = true;
								}
							}
							else if (GameScreen.selectedStageIndex >= 24 && GameScreen.selectedStageIndex < 32 && GameScreen.group3Done == 0) {
								int clearedCount = 0;
								for (int stage = 24; stage < 32; ++stage) {
									if ((GameScreen.starMask[stage / 16] & 1 << stage % 16) != 0x0) {
										++clearedCount;
									}
								}
								if (clearedCount == 8) {
									GameScreen.group3Done = 1;
									GameScreen.hasSpecialMedal = true;
								}
							}
							screen.titleText = GameUtil.getString(187);
						}
						else {
							screen.titleText = GameUtil.getString(188);
						}
					}
					else {
						screen.titleText = GameUtil.getString(189);
					}
					// Score and best-result labels are built once on entry and drawn centred by
					// paint.
					screen.scoreLabel = GameScreen.menuStrings[1] + ": " + screen.stageScore;
					screen.bestLabel = GameScreen.menuStrings[2] + " " + CardGame.getResultText();
					// Statistics are added for the current level only when modeIndex is not 0, and
					// recordsDirty is set so the totals get saved.
					if (GameScreen.modeIndex != 0) {
						RecordListScreen.totalScore[GameScreen.currentLevel] += screen.stageScore;
						++RecordListScreen.gamesPlayed[GameScreen.currentLevel];
						if (GameScreen.modeIndex == 0) {
							RecordListScreen.gamesWon[GameScreen.currentLevel] += (GameScreen.stageCleared ? 1 : 0);
						}
						RecordListScreen.totalTime[GameScreen.currentLevel] += CardGame.elapsedTime;
						// Retry use is bucketed: 0 adds 0, values 1 or 2 add 1, and 3 or more add
						// 2.
						RecordListScreen.retryLevels[GameScreen.currentLevel] += ((GameScreen.stageRetries == 0) ? 0 : ((GameScreen.stageRetries < 3) ? 1 : 2));
						if (GameScreen.stageRetries == 0 && GameScreen.modeIndex == 0 && CardGame.perfectGame) {
							RecordListScreen.perfectGames[GameScreen.currentLevel] = 1;
						}
						GameScreen.recordsDirty = true;
					}
					break;
				}
				case 4: {
					screen.sideMargin = Math.max(25, 80);
					if ((GameScreen.stageRetries & 0x1) == 0x0 && (CardGame.optionMask & 0x1) != 0x0) {
						screen.selectedSide = 0;
						screen.sideWidthAccum = RenderHelpers.font.stringWidth(screen.sideLabelsLeft[1]);
					}
					else if ((GameScreen.stageRetries & 0x2) == 0x0 && (CardGame.optionMask & 0x2) != 0x0) {
						screen.selectedSide = 1;
						screen.sideWidthAccum = RenderHelpers.font.stringWidth(screen.sideLabelsRight[1]);
					}
					if (screen.heightAccum < 8) {
						screen.heightAccum = 8;
					}
					GameScreen.pixelScroll = 8;
					GameScreen.pixelScroll = 2048;
					Board.selectSide(screen.selectedSide);
					screen.leftSprite.setAnimation(GameScreen.currentLevel, 1, true);
					screen.rightSprite.setAnimation(GameScreen.currentLevel, 1, true);
					if ((GameScreen.stageRetries & 0x1) != 0x0 || (CardGame.optionMask & 0x1) == 0x0) {
						screen.leftSprite.setFrame(3);
					}
					if ((GameScreen.stageRetries & 0x2) == 0x0 && (CardGame.optionMask & 0x2) != 0x0) {
						break;
					}
					screen.rightSprite.setFrame(3);
					break;
				}
			}
			// After any entry action, the screen is redrawn in full and the softkeys are rebuilt
			// for the new state.
			screen.screenDirty = true;
			GameScreen.screenState = GameScreen.nextState;
			GameScreen.nextState = -1;
			this.updateSoftkeys();
		}
		// Other code sets needsRepaint to ask for a softkey rebuild on the next tick.
		if (GameScreen.needsRepaint) {
			updateSoftkeys();
			GameScreen.needsRepaint = false;
		}
		// Except in play with no dialog open, a tick runs only after 16 ms have built up, and the
		// delta is capped at 333 ms. For example, 10 ms calls on the results screen run every
		// second call with 20.
		this.frameAccumulator += delta;
		if (this.frameAccumulator < 16 && (GameScreen.dialogForm != null || GameScreen.screenState != 2)) {
			return 0;
		}
		delta = this.frameAccumulator;
		if (delta > 333) {
			delta = 333;
		}
		this.frameAccumulator = 0;
		if (GameScreen.dialogForm == null) {
			switch (GameScreen.screenState) {
				// State 0 is a dispatch point: a stage whose gameId isn't unlocked goes to the
				// tutorial first.
				case 0: {
					GameScreen.nextState = 2;
					if ((GameScreen.unlockedMask & 1 << this.currentStage.gameId) == 0) {
						GameScreen.nextState = 1;
					}
					break;
				}
				case 1: {
					this.currentStage.update(delta);
					this.menuForm.update(delta);
					// Key 9 returns 1 with the input cleared, leaving the rest of the tick undone.
					if (this.pendingKey > 0 && this.pendingKey == 9) {
						this.clearInput();
						return 1;
					}
					// After 1500 ms of busy time the tutorial moves on by itself.
					if (this.idleTicks > 1500) {
						this.pageBusy = false;
						this.idleTicks = 0;
						++this.pageCursor;
					}
					if (this.pageCursor != this.pageIndex) {
						this.currentStage.interrupt();
						// Past the last page the tutorial is done. A matching saved game is
						// restored if one exists, otherwise a new game starts, and the stage's bit
						// is set so it isn't shown again.
						if (this.pageCursor >= this.pages.length) {
							int savedLevel = GameScreen.savedLevelA;
							if (GameScreen.modeIndex == 1) {
								savedLevel = GameScreen.savedLevelB;
							}
							if (RenderHelpers.saveEnabled) {
								// Mode 1 matches the saved challenge index and mode 0 the saved
								// level; a mismatch or failed load starts a new game.
								if ((GameScreen.modeIndex == 1 ? GameScreen.selectedStageIndex : GameScreen.currentLevel) != savedLevel || !this.loadState(this.currentStage)) {
									this.setupStage(this.currentStage, false);
								}
							}
							else {
								this.setupStage(this.currentStage, false);
							}
							if (RenderHelpers.saveEnabled) {
								if (GameScreen.modeIndex == 1) {
									GameScreen.savedLevelB = -1;
								}
								else {
									GameScreen.savedLevelA = -1;
								}
							}
							GameScreen.nextState = 2;
							GameScreen.unlockedMask |= 1 << GameScreen.currentLevel;
							return 22;
						}
						// Stepping back skips pages not counted in the progress, stopping at page
						// 0.
						if (this.pageCursor < this.pageIndex) {
							while (this.pageCursor > 0 && !this.pages[this.pageCursor].counted) {
								--this.pageCursor;
							}
						}
						if (this.pageCursor != this.pageIndex) {
							// Going back rewinds pageIndex to -1 and replays the setup of every
							// page from 0 up to the cursor, so board changes are applied in order.
							// For example, index 3 with cursor 2 shows pages 0, 1 and 2.
							if (this.pageCursor < this.pageIndex) {
								this.pageIndex = -1;
							}
							do {
								++this.pageIndex;
								this.currentStage.interrupt();
								this.showPage();
							} while (this.pageCursor != this.pageIndex);
						}
						GameScreen.needsRepaint = true;
						break;
					}
					// Decides when the idle timer may run: a text page only when it has no caption
					// and the board is still, a demo page once its animation stops, other pages
					// never.
					switch (this.pageMode) {
						case 1: {
							this.pageBusy = (this.pages[this.pageIndex].captionId == -1 && !Board.isAnimating());
							break;
						}
						case 2: {
							this.pageBusy = !Board.isAnimating();
							break;
						}
						default: {
							this.pageBusy = false;
							break;
						}
					}
					if (this.pageBusy) {
						this.idleTicks += delta;
						break;
					}
					this.idleTicks = 0;
					break;
				}
				case 2: {
					ret = this.currentStage.update(rawDelta);
					// A positive pending command opens the two-command confirm dialog and skips
					// the stage's result this tick.
					if (this.pendingCommand > 0) {
						this.showDialog(-1, 126);
						this.dialogResult = 1;
						return 0;
					}
					if (this.pendingKey > 0) {
						if (this.pendingKey == 9) {
							this.clearInput();
							return 1;
						}
						if (this.pendingKey == 11) {
							this.currentStage.setMode(0);
						}
						// The exit command opens the option picker only while stageRetries is
						// below optionMask. Cards still held are first returned to the pile they
						// came from, so the board is consistent before the picker.
						if (this.pendingKey == this.exitKeyCode && GameScreen.screenState == 2 && GameScreen.stageRetries < CardGame.optionMask) {
							if (GameScreen.wideLayout) {
								GameScreen.nextState = 3;
							}
							else {
								GameScreen.nextState = 4;
							}
							this.clearInput();
							GameScreen.needsRepaint = true;
							if (CardGame.heldPile.size > 0) {
								CardGame.heldPile.moveTo(CardGame.piles[CardGame.sourcePileIndex], CardGame.heldPile.size);
								Board.clearSelection(0);
								this.currentStage.relayout();
							}
							this.currentStage.setMode(0);
							return 0;
						}
						this.clearInput();
					}
					// In challenge mode the description marquee waits 2 s, then scrolls left and
					// wraps to the right edge once fully off screen.
					if (GameScreen.modeIndex == 1) {
						if (this.idleWaitTimer < 2000) {
							this.idleWaitTimer += delta;
						}
						else if (((GameScreen.pixelScroll -= Board.scaleSpeed(30, delta)) >> 8) + Board.textWidth(this.stageDescription) < 0) {
							GameScreen.pixelScroll = Board.screenWidth << 8;
						}
						// The goal is checked only while the board is neither blocked nor
						// animating and the challenge isn't already cleared.
						if (!GameScreen.stageCleared && this.currentStage.checkGoal(GameScreen.selectedStageIndex) && !Board.isBlocked() && !Board.isAnimating()) {
							// A limit of -2 (exceeded and acknowledged) skips goal handling
							// entirely, so play continues without a result.
							if (GameScreen.timeLimitA > -2) {
								// A solved goal after the time limit counts as a failure. For
								// challenge 16 the limit is dropped and the failure dialog appears
								// only while pendingExit holds.
								if (GameScreen.timeLimitA > -1 && CardGame.elapsedTime > GameScreen.timeLimitA) {
									if (GameScreen.selectedStageIndex == 16) {
										GameScreen.timeLimitA = -1;
									}
									if (GameScreen.pendingExit && GameScreen.selectedStageIndex == 16) {
										CardGame.challengeFailed = true;
										this.showDialog(this.stageNameId, 188);
										this.dialogResult = 0;
										this.pendingCommand = 2;
										GameScreen.pendingExit = false;
									}
									else if (GameScreen.selectedStageIndex != 16) {
										CardGame.challengeFailed = true;
										this.showDialog(this.stageNameId, 188);
										this.dialogResult = 0;
										this.pendingCommand = 2;
									}
								}
								else {
									// Marks the challenge cleared in starMask and counts it for
									// the level; for example index 13 sets bit 13 of word 0.
									GameScreen.starMask[GameScreen.selectedStageIndex / 16] |= 1 << GameScreen.selectedStageIndex % 16;
									GameScreen.stageCleared = true;
									++RecordListScreen.challengesCleared[GameScreen.currentLevel];
									final int result = this.currentStage.getResult(false);
									this.clearInput();
									// A stage result of 5 skips the dialog here; the next nonzero
									// stage code then reaches the cleared branch below, which
									// shows it.
									if (result != 5) {
										this.showDialog(this.stageNameId, 187);
										this.dialogResult = 0;
										this.pendingCommand = 2;
									}
								}
								return 0;
							}
						}
					}
					// Codes 3 and 4 end the game: mode 0 records a win when the result is 5, and
					// both modes go to the results with command 2 pending.
					if (ret != 0) {
						if (ret == 4 || ret == 3) {
							if (GameScreen.modeIndex == 0) {
								GameScreen.stageCleared = (this.currentStage.getResult(false) == 5);
							}
							else if (GameScreen.stageCleared) {
								this.showDialog(this.stageNameId, 187);
								this.dialogResult = 0;
								return 0;
							}
							CardGame.challengeFailed = false;
							GameScreen.nextState = 5;
							this.pendingCommand = 2;
						}
						return ret;
					}
					// Frame 3 marks each option sprite whose side is not available.
					if (GameScreen.wideLayout) {
						if ((GameScreen.stageRetries & 0x1) != 0x0 || (CardGame.optionMask & 0x1) == 0x0) {
							this.leftSprite.setFrame(3);
						}
						if ((GameScreen.stageRetries & 0x2) == 0x0 && (CardGame.optionMask & 0x2) != 0x0) {
							break;
						}
						this.rightSprite.setFrame(3);
						break;
					}
					break;
				}
				case 3: {
					if (GameScreen.wideLayout) {
						this.slideTimer += delta;
						// Slides linearly over 700 ms: on a 240 px screen, 350 ms gives an offset
						// of 120. Reaching the full width moves on to the picker.
						if ((this.slideOffset = this.slideTimer * Board.screenWidth / 700) >= Board.screenWidth) {
							GameScreen.nextState = 4;
							GameScreen.needsRepaint = true;
						}
						// Sprites move from the left and bottom edges toward their spriteEndX
						// goals at the same 700 ms rate.
						this.spriteTargetX[0] = this.slideTimer * this.spriteEndX[0] / 700;
						this.spriteTargetX[1] = Board.screenHeight - this.slideTimer * this.spriteEndX[1] / 700;
						this.spriteTargetX[2] = this.slideTimer * this.spriteEndX[2] / 700;
						this.spriteTargetX[3] = Board.screenHeight - this.slideTimer * this.spriteEndX[3] / 700;
						this.leftSprite.update(delta);
						this.rightSprite.update(delta);
						if (this.leftSprite.isFinished()) {
							this.leftSprite.setAnimation(0, 1, true);
							this.rightSprite.setAnimation(0, 2, true);
						}
						break;
					}
					break;
				}
				// The picker's marquee shows the selected side's description, with the same 2 s
				// hold as play but a faster scroll (50).
				case 4: {
					if (this.idleWaitTimer < 2000) {
						this.idleWaitTimer += delta;
					}
					else if (((GameScreen.pixelScroll -= Board.scaleSpeed(50, delta)) >> 8) + this.sideWidthAccum < 0) {
						GameScreen.pixelScroll = Board.screenWidth << 8;
					}
					// Action bits 1 or 2 switch sides. Otherwise pendingKey 0 or action bit 16
					// confirms the choice, and key 11 returns to play without one; pendingKey -1
					// does nothing.
					if ((this.inputFlags & 0x2) == 0x0 && (this.inputFlags & 0x1) == 0x0) {
						if ((this.inputFlags & 0x10) == 0x0 && this.pendingKey != 0) {
							if (this.pendingKey == 11) {
								this.clearInput();
								GameScreen.nextState = 2;
								return 0;
							}
						}
						else {
							// Confirming applies the chosen option to the stage and returns to
							// play, where command 11 then replaces the exit command.
							GameScreen.stageSkipped = true;
							this.currentStage.applyOption(this.selectedSide);
							GameScreen.nextState = 2;
							this.clearInput();
						}
					}
					else {
						// Switches to the right side if it is available, otherwise to the left,
						// and restarts the marquee for the new description.
						if (this.selectedSide == 0 && (GameScreen.stageRetries & 0x2) == 0x0 && (CardGame.optionMask & 0x2) != 0x0) {
							this.selectedSide = 1;
							this.sideWidthAccum = RenderHelpers.font.stringWidth(this.sideLabelsRight[1]);
						}
						else if ((GameScreen.stageRetries & 0x1) == 0x0 && (CardGame.optionMask & 0x1) != 0x0) {
							this.selectedSide = 0;
							this.sideWidthAccum = RenderHelpers.font.stringWidth(this.sideLabelsLeft[1]);
						}
						GameScreen.pixelScroll = 8;
						GameScreen.pixelScroll = 2048;
						this.idleWaitTimer = 0;
						Board.selectSide(this.selectedSide);
						this.clearInput();
					}
					Board.animateSideSelect(delta);
					break;
				}
				case 5: {
					// Grows toward 1.25 screen heights in 8.8 fixed point.
					if (this.scrollSpeedAccum < Board.screenHeight + Board.screenHeight / 4 << 8) {
						this.scrollSpeedAccum += Board.scaleSpeed(300, delta);
					}
					// Confirming while a command is pending jumps straight to the settled panel.
					if (((this.inputFlags & 0x10) != 0x0 || this.pendingKey == 1) && this.pendingCommand > 0) {
						this.clearInput();
						GameScreen.nextState = 6;
						this.scrollSpeedAccum = Board.screenHeight + Board.screenHeight / 4 << 8;
						GameScreen.scrollOrigin = GameScreen.scrollMax - Board.screenHeight;
					}
					// Scrolls the panel up at speed 200 until its top reaches scrollMax minus the
					// screen height, then settles in state 6.
					if (GameScreen.scrollOrigin > GameScreen.scrollMax - Board.screenHeight) {
						this.scrollPosition -= Board.scaleSpeed(200, delta);
						GameScreen.scrollOrigin = this.scrollPosition >> 8;
					}
					else {
						GameScreen.scrollOrigin = GameScreen.scrollMax - Board.screenHeight;
						GameScreen.nextState = 6;
					}
					Board.medalSprite.update(delta);
					Board.animateResults(delta);
					break;
				}
				case 6: {
					// The settled screen's marquee wraps using the width of string 413.
					if (((GameScreen.pixelScroll -= Board.scaleSpeed(30, delta)) >> 8) + Board.textWidth(GameUtil.getString(413)) < 0) {
						GameScreen.pixelScroll = Board.screenWidth << 8;
					}
					// Confirming with command 1 retries the stage; any other positive command sets
					// screenState 0 directly and returns 3.
					if (((this.inputFlags & 0x10) != 0x0 || this.pendingKey == 1) && this.pendingCommand > 0) {
						this.clearInput();
						if (this.pendingCommand != 1) {
							GameScreen.screenState = 0;
							return 3;
						}
						this.retryStage();
						GameScreen.screenState = 0;
					}
					Board.medalSprite.update(delta);
					Board.animateResults(delta);
					break;
				}
			}
		}
		else {
			// Acknowledging a result dialog closes it and goes to the results with command 2
			// pending.
			if (((this.inputFlags & 0x10) != 0x0 || this.pendingKey == 1) && this.dialogResult == 0) {
				this.closeDialog();
				GameScreen.needsRepaint = true;
				this.clearInput();
				this.pendingCommand = 2;
				GameScreen.nextState = 5;
				return 0;
			}
			if (this.dialogResult == 1) {
				// A challenge dialog with no command pending: command 2 resumes play, marking an
				// exceeded limit as -2 so the description and timer are hidden; key 7 goes to the
				// results.
				if (GameScreen.modeIndex == 1 && this.pendingCommand == 0) {
					if ((this.inputFlags & 0x10) != 0x0 || this.pendingKey == 2) {
						if (GameScreen.timeLimitA > -1 && CardGame.elapsedTime > GameScreen.timeLimitA) {
							GameScreen.timeLimitA = -2;
						}
						this.closeDialog();
						GameScreen.needsRepaint = true;
						this.clearInput();
						return 0;
					}
					if (this.pendingKey == 7) {
						GameScreen.nextState = 5;
						this.pendingCommand = 2;
						this.closeDialog();
						GameScreen.needsRepaint = true;
						this.clearInput();
						return 0;
					}
				}
				else {
					// Otherwise command 2 goes to the results and resets the challenge rules, and
					// key 7 closes the dialog and clears the pending command so play won't reopen
					// it.
					if ((this.inputFlags & 0x10) != 0x0 || this.pendingKey == 2) {
						GameScreen.nextState = 5;
						this.closeDialog();
						GameScreen.needsRepaint = true;
						this.clearInput();
						this.applyChallengeRules();
						return 0;
					}
					if (this.pendingKey == 7) {
						this.closeDialog();
						GameScreen.needsRepaint = true;
						this.clearInput();
						this.pendingCommand = 0;
						return 0;
					}
				}
			}
			// The dialog form gets the tick only when no dialog command was consumed above.
			GameScreen.dialogForm.update(delta);
		}
		return 0;
	}

	/**
	 * Paints the stage first and then the overlays for the current state, with any dialog drawn
	 * last.
	 */
	public final void paint(final Graphics graphics) {
		if (GameScreen.screenState == 0) {
			return;
		}
		// The stage paints with mode 16 or 17 in the tutorial (17 for pages of type 3), 255 in
		// play and 254 from state 3 onward.
		int paintMode = 0;
		if (GameScreen.screenState == 1) {
			paintMode = 16;
			if (this.pageMode == 3) {
				paintMode = 17;
			}
		}
		else {
			paintMode = 255;
			if (GameScreen.screenState >= 3) {
				paintMode = 254;
			}
		}
		// The card drawing on the results screen switches the theme to the challenge group, so it
		// is restored to the level's theme before the stage paints.
		if (GameScreen.modeIndex == 1 && GameScreen.screenState >= 5) {
			Board.setTheme(GameScreen.currentLevel);
		}
		this.currentStage.paint(graphics, this.screenDirty, paintMode);
		this.screenDirty = true;
		if (GameScreen.modeIndex == 1 && GameScreen.screenState == 2 && !GameScreen.stageCleared) {
			if (!CardGame.bannerHidden) {
				final int scrollX = GameScreen.pixelScroll >> 8;
				if (GameScreen.timeLimitA != -2) {
					Board.drawText(graphics, this.stageDescription, scrollX, 0);
				}
			}
			// The timer shows while time remains or when there is no limit, and is hidden once the
			// limit is exceeded or set to -2.
			if (GameScreen.timeLimitA - CardGame.elapsedTime >= 0 || GameScreen.timeLimitA == -1) {
				Board.drawTimer(graphics, this.currentStage.y, CardGame.elapsedTime);
			}
		}
		if (GameScreen.wideLayout && GameScreen.screenState == 3) {
			final int lineHeight = Board.lineHeight();
			final int panelHeight = lineHeight * 3 + 60 + 30;
			final int panelTop = Board.screenHeight - panelHeight;
			final int slideOffset = this.slideOffset;
			// Stripe rows cover the panel below its header, rounded up to whole tiles.
			int rows = (panelHeight - lineHeight) / Board.tileSize;
			if ((panelHeight - lineHeight) % Board.tileSize > 0) {
				++rows;
			}
			int rowY = panelTop + lineHeight;
			// alternate rows slide in from opposite sides
			for (int row = 0; row < rows; ++row) {
				if (row % 2 == 0) {
					Board.drawStripe(graphics, slideOffset - Board.screenWidth, rowY, Board.screenWidth);
				}
				else {
					Board.drawStripe(graphics, Board.screenWidth - slideOffset, rowY, Board.screenWidth);
				}
				rowY += Board.tileSize;
			}
			// Sprites follow the positions that the state 3 tick interpolates.
			this.leftSprite.paint(graphics, this.spriteTargetX[0], this.spriteTargetX[1]);
			this.rightSprite.paint(graphics, this.spriteTargetX[2], this.spriteTargetX[3]);
		}
		else if (GameScreen.screenState == 4) {
			final int lineHeight = Board.lineHeight();
			final int panelHeight = lineHeight * 3 + 60 + 30;
			final int panelTop = Board.screenHeight - panelHeight;
			int rows = (panelHeight - lineHeight) / Board.tileSize;
			if ((panelHeight - lineHeight) % Board.tileSize > 0) {
				++rows;
			}
			// Option panel, header, and the selected side's description as a marquee on the header
			// line.
			Board.drawPanel(graphics, 0, panelTop + lineHeight, Board.tileSize * rows);
			Board.drawHeader(graphics, panelTop, lineHeight, false);
			final int scrollX = GameScreen.pixelScroll >> 8;
			if (this.selectedSide == 0) {
				Board.drawText(graphics, this.sideLabelsLeft[1], scrollX, panelTop);
			}
			else {
				Board.drawText(graphics, this.sideLabelsRight[1], scrollX, panelTop);
			}
			// Same resting positions as the spriteEndX goals, so the picker continues from where
			// the slide ended.
			final int leftX = this.leftSprite.getHalfWidth() + this.sideMargin;
			final int rightX = Board.screenWidth - this.sideMargin - this.rightSprite.getHalfWidth();
			final int spriteY = panelTop + lineHeight + 60;
			this.leftSprite.paint(graphics, leftX, spriteY);
			this.rightSprite.paint(graphics, rightX, spriteY);
			if (this.selectedSide == 0) {
				Board.drawSelection(graphics, this.sideMargin + this.leftSprite.getHalfWidth(), spriteY);
			}
			else {
				Board.drawSelection(graphics, Board.screenWidth - this.sideMargin - this.rightSprite.getHalfWidth(), spriteY);
			}
			// Each caption is centred in a 38 px slot under its sprite: a 20 px wide string is
			// offset by 9.
			final GameFont font;
			(font = RenderHelpers.font).drawString(graphics, GameScreen.menuStrings[3], this.sideMargin + (38 - font.stringWidth(GameScreen.menuStrings[3])) / 2, spriteY + 30, 20);
			font.drawString(graphics, GameScreen.menuStrings[3], Board.screenWidth - this.sideMargin - (this.rightSprite.getHalfWidth() << 1) + (38 - font.stringWidth(GameScreen.menuStrings[3])) / 2, spriteY + 30, 20);
			final int labelY = spriteY + font.getHeight();
			font.drawString(graphics, this.sideLabelsLeft[0], this.sideMargin + (38 - font.stringWidth(this.sideLabelsLeft[0])) / 2, labelY + 30, 20);
			font.drawString(graphics, this.sideLabelsRight[0], Board.screenWidth - this.sideMargin - (this.rightSprite.getHalfWidth() << 1) + (38 - font.stringWidth(this.sideLabelsRight[0])) / 2, labelY + 30, 20);
		}
		if (GameScreen.screenState == 1 && this.menuForm != null) {
			MenuForm pageCanvas = null;
			int canvasX = 0;
			int formHeight = 0;
			int top;
			// The tutorial panel is drawn only while the info row is on screen, one line above it.
			if ((top = Board.toScreenY(CardGame.infoRow)) < Board.screenHeight) {
				pageCanvas = this.pageCanvas;
			}
			final int lineHeight = Board.lineHeight();
			if (pageCanvas != null) {
				final int canvasWidth = pageCanvas.getWidth();
				final int canvasHeight = pageCanvas.getHeight();
				// If that would start above the screen, the panel is centred horizontally and
				// moved to the bottom.
				if ((top -= lineHeight) < 0) {
					canvasX = (Board.screenWidth - canvasWidth) / 2;
					top = Board.screenHeight - canvasHeight;
				}
				// Panel height is the form plus one line, rounded up to whole tiles.
				int rows = (canvasHeight + lineHeight) / Board.tileSize;
				if ((canvasHeight + lineHeight) % Board.tileSize > 0) {
					++rows;
				}
				final int panelHeight = (formHeight = rows * Board.tileSize) + lineHeight;
				Board.drawPanel(graphics, 0, top, panelHeight);
				Board.drawHeader(graphics, top, lineHeight, false);
				final int canvasY = top + (panelHeight - formHeight - lineHeight) / 2;
				if (pageCanvas != null) {
					// The 17 px inset matches the 34 px that showPage takes off the form width.
					pageCanvas.paintAt(graphics, canvasX + 17, canvasY + lineHeight);
				}
			}
			if (this.pageProgressText != null && pageCanvas != null) {
				final int progressWidth = Board.textWidth(this.pageProgressText);
				// Progress is right-aligned 30 px in from the edge, with the header title centred.
				final int progressX = Board.screenWidth - progressWidth - 8 - 17 - 5;
				Board.drawText(graphics, this.pageProgressText, progressX, top);
				final int titleWidth = Board.textWidth(GameScreen.menuStrings[0]);
				Board.drawText(graphics, GameScreen.menuStrings[0], (Board.screenWidth - titleWidth) / 2, top);
				// Page arrows are hidden while the board animates and when CardGame.arrowMode is
				// 0.
				if (!Board.isAnimating()) {
					if (CardGame.arrowMode != 0) {
						final int arrowTop = top + (Board.lineHeight() - 25) / 2;
						if ((this.pageArrowFlags & 0x1) > 0) {
							Board.drawArrow(graphics, 8, arrowTop + formHeight / 2 - lineHeight / 2, (byte)1);
						}
						if ((this.pageArrowFlags & 0x2) > 0) {
							Board.drawArrow(graphics, Board.screenWidth - Board.arrowSprite.getWidth() - 8, arrowTop + formHeight / 2 - lineHeight / 2, (byte)0);
						}
					}
				}
			}
		}
		else if (GameScreen.screenState == 5 || GameScreen.screenState == 6) {
			Board.drawBackground(graphics);
			final int lineHeight = Board.lineHeight();
			int panelHeight = lineHeight * 3 / Board.tileSize * Board.tileSize;
			if (lineHeight * 3 % Board.tileSize > 0) {
				panelHeight += Board.tileSize;
			}
			// Header and results panel move with scrollOrigin, which states 5 and 6 animate.
			Board.drawHeader(graphics, GameScreen.scrollOrigin, lineHeight, true);
			final int panelTop = GameScreen.scrollOrigin + lineHeight;
			Board.lineHeight();
			Board.drawResultsPanel(graphics, panelTop, panelHeight);
			final int top = GameScreen.scrollOrigin;
			final int medalY = top + (lineHeight * 5 - Board.resultsPanel.getHeight()) / 2 + Board.resultsPanel.getY() + 5;
			if (GameScreen.modeIndex == 1) {
				// At most one medal is drawn, checked in gold, silver, bronze, special order.
				if (GameScreen.hasGoldMedal) {
					Board.drawGoldMedal(graphics, 20 + Board.medalSprite.getWidth() >> 1, medalY);
				}
				else if (GameScreen.hasSilverMedal) {
					Board.drawSilverMedal(graphics, 20 + Board.medalSprite.getWidth() >> 1, medalY);
				}
				else if (GameScreen.hasBronzeMedal) {
					Board.drawBronzeMedal(graphics, 20 + Board.medalSprite.getWidth() >> 1, medalY);
				}
				else if (GameScreen.hasSpecialMedal) {
					Board.drawSpecialMedal(graphics, 20 + Board.medalSprite.getWidth() >> 1, medalY);
				}
			}
			if (GameScreen.modeIndex == 1) {
				// Each group of eight challenges has its own theme: indices 0–7 use theme 2 and
				// 24–31 use theme 0.
				final int[] themes = { 2, 1, 3, 0 };
				Board.setTheme(themes[GameScreen.selectedStageIndex / 8]);
				final int cardX = Board.screenWidth / 2 - 19;
				final int travel = GameScreen.scrollMax - Board.screenHeight;
				final int margin = 10 * Board.screenHeight / 320;
				// A card or icon is drawn only when the panel's travel exceeds a margin scaled to
				// the screen height plus 60.
				if (travel > margin + 60) {
					final int cardY = top - 30 + (0 - Board.screenHeight) * margin / Board.scrollRange;
					if (!GameScreen.stageCleared) {
						Board.drawIcon(graphics, cardX, cardY, 18, false);
					}
					else {
						// The low four bits come from the table by half and group, and the bits
						// above hold the position within the half ORed with 0x30. For index 13
						// that is group 1, half 1, giving 7 | (1|0x30)<<4 = 0x317.
						final int[][] cardCodes = { { 2, 6, 10, 13 }, { 3, 7, 11, 1 } };
						final int group = GameScreen.selectedStageIndex / 8;
						final int half = GameScreen.selectedStageIndex % 8 / 4;
						Board.drawCard(graphics, cardX, cardY, cardCodes[half][group] | (GameScreen.selectedStageIndex - (group << 3) - (half << 2) | 0x30) << 4, false);
					}
				}
			}
			final int scrollX = GameScreen.pixelScroll >> 8;
			// A title wider than the screen scrolls with the marquee; otherwise it is centred.
			if (RenderHelpers.font.stringWidth(this.titleText) > Board.screenWidth) {
				Board.drawText(graphics, this.titleText, scrollX, top);
			}
			else {
				Board.drawText(graphics, this.titleText, Board.centerX(this.titleText), top);
			}
			final int scoreY = top + (lineHeight << 1);
			Board.drawText(graphics, this.scoreLabel, Board.centerX(this.scoreLabel), scoreY - 5);
			final int bestY = scoreY + lineHeight;
			Board.drawText(graphics, this.bestLabel, Board.centerX(this.bestLabel), bestY - 5);
			// The medal's caption appears only in challenge mode after a clear.
			if (GameScreen.stageCleared && GameScreen.modeIndex == 1) {
				if (GameScreen.hasGoldMedal) {
					Board.drawText(graphics, GameUtil.getString(410), scrollX, bestY + 30 + 20);
				}
				else if (GameScreen.hasSilverMedal) {
					Board.drawText(graphics, GameUtil.getString(411), scrollX, bestY + 30 + 20);
				}
				else if (GameScreen.hasBronzeMedal) {
					Board.drawText(graphics, GameUtil.getString(412), scrollX, bestY + 30 + 20);
				}
				else if (GameScreen.hasSpecialMedal) {
					Board.drawText(graphics, GameUtil.getString(413), scrollX, bestY + 30 + 20);
				}
			}
			if (GameScreen.modeIndex == 1 && GameScreen.stageCleared) {
				Board.drawClearedOverlay(graphics);
			}
		}
		if (GameScreen.dialogForm != null) {
			final int dialogHeight = GameScreen.dialogForm.getHeight();
			// The dialog backdrop is rounded up to whole tiles and centred vertically on the form.
			int panelHeight = dialogHeight / Board.tileSize * Board.tileSize;
			if (dialogHeight % Board.tileSize > 0) {
				panelHeight += Board.tileSize;
			}
			final int panelY = GameScreen.dialogForm.getY() + (dialogHeight - panelHeight) / 2;
			Board.drawPanel(graphics, GameScreen.dialogForm.getX(), panelY, panelHeight);
			GameScreen.dialogForm.paint(graphics);
		}
	}

	/**
	 * Replaces any open dialog with one that has a title, a message item and a second item. Its
	 * height is capped at the larger of four font lines or half the screen, and it is placed 96 px
	 * above the bottom: a 320 px screen with a 100 px form gives y = 124.
	 */
	private void showDialog(final int titleId, final int messageId) {
		this.closeDialog();
		GameScreen.dialogForm = new MenuForm();
		GameScreen.dialogForm.configure(1, 2, 3);
		GameScreen.dialogForm.setStyle(2);
		MenuForm.setFonts(RenderHelpers.titleFont, RenderHelpers.font, RenderHelpers.font, RenderHelpers.textColor);
		GameScreen.dialogForm.setTitle(GameUtil.getString(titleId), null, 1);
		GameScreen.dialogForm.addItem(0, 1, GameUtil.getString(messageId), null, 0);
		GameScreen.dialogForm.addItem(1, 1, GameUtil.getString(-1), null, 0);
		final int halfHeight = GameUtil.getScreenHeight() / 2;
		final int max = Math.max(RenderHelpers.font.getHeight() << 2, halfHeight);
		final int formHeight = GameScreen.dialogForm.measureHeight(Board.screenWidth, max);
		GameScreen.dialogForm.setBounds(0, GameUtil.getScreenHeight() - formHeight - 96, Board.screenWidth, formHeight);
		// Paints at once and marks the softkeys for a rebuild; input is cleared so the key that
		// caused the dialog isn't read as a dialog answer.
		GameMidlet.canvas.repaintNow();
		GameScreen.needsRepaint = true;
		GameScreen.dialogOpen = true;
		this.screenDirty = true;
		this.clearInput();
	}

	/**
	 * Does nothing when no dialog is open, so it can be called before every showDialog.
	 */
	private void closeDialog() {
		if (GameScreen.dialogForm != null) {
			GameScreen.dialogForm.dispose();
			GameScreen.dialogForm = null;
			GameScreen.dialogOpen = false;
			this.screenDirty = true;
		}
	}

	/**
	 * Event types 0 and 2 go to the dialog, the stage or the tutorial form. Type 3 is stored as
	 * pendingKey after tutorial skip handling. Types 0 and 1 also set and clear the held-action
	 * bits.
	 */
	public final void handleKey(final int key, final int type) {
		final int action = GameUtil.getGameAction(key);
		if (type == 0 || type == 2) {
			if (GameScreen.dialogForm != null) {
				GameScreen.dialogForm.handleKey(key, type);
			}
			else if (GameScreen.screenState == 2) {
				this.currentStage.keyPressed(action, key);
			}
			else if (GameScreen.screenState == 1) {
				if (this.pageMode == 3) {
					this.currentStage.keyPressed(action, key);
				}
				else {
					// Action 53 advances on non-text pages or from the last text page, which ends
					// the tutorial; action 54 advances between text pages; action 52 goes back on
					// text pages or otherwise goes to the form.
					final boolean onLastPage = this.pageMode == 1 && this.pageCursor == this.pages.length - 1;
					if ((action == 53 && (this.pageMode != 1 || onLastPage)) || (action == 54 && this.pageMode == 1 && this.pageCursor < this.pages.length - 1)) {
						++this.pageCursor;
					}
					else if (action == 52) {
						if (this.pageCursor > 0 && this.pageMode == 1) {
							--this.pageCursor;
						}
						else {
							this.menuForm.handleKey(key, type);
						}
					}
					else {
						this.menuForm.handleKey(key, type);
					}
				}
			}
		}
		if (type == 3) {
			if (GameScreen.dialogForm == null) {
				if (GameScreen.screenState == 1) {
					// Commands 1001 and 14 advance; leaving a type 3 page also skips every
					// following type 3 page.
					if (key == 1001 || key == 14) {
						final GameScreen gameScreen = this;
						boolean skipDemoPages = false;
						if (gameScreen.pages[gameScreen.pageIndex].type == 3) {
							skipDemoPages = true;
						}
						++gameScreen.pageCursor;
						if (skipDemoPages) {
							while (gameScreen.pageCursor < gameScreen.pages.length && gameScreen.pages[gameScreen.pageCursor].type == 3) {
								++gameScreen.pageCursor;
							}
						}
						gameScreen.pageBusy = false;
					}
				}
				else if (key == 1) {
					// Outside the tutorial, command 1 interrupts the stage.
					this.currentStage.interrupt();
				}
			}
			// Every command is stored, even while a dialog is open, because the dialog branch of
			// update reads it.
			this.pendingKey = key;
		}
		else if (type == 1) {
			if (GameScreen.screenState == 1) {
				this.menuForm.handleKey(key, type);
			}
		}
		if (type == 0 || type == 1) {
			int flag = 0;
			switch (action) {
				case 52: {
					flag = 1;
					break;
				}
				case 54: {
					flag = 2;
					break;
				}
				case 50: {
					flag = 4;
					break;
				}
				case 56: {
					flag = 8;
					break;
				}
				case 53: {
					flag = 16;
					break;
				}
			}
			if (type == 0) {
				this.inputFlags |= flag;
			}
			else {
				this.inputFlags &= ~flag;
			}
		}
	}

	/**
	 * In the tutorial, taps near the left or right arrow step pages, with 30 px of slack around
	 * each arrow. From state 3 onward, taps pick or confirm an option. Otherwise taps go to the
	 * dialog or to the stage and its on-screen buttons.
	 */
	public final void handlePointer(final int x, final int y, final int type) {
		if (GameScreen.screenState == 1 && this.menuForm != null) {
			this.menuForm.handlePointer(x, y, type);
			MenuForm pageCanvas = null;
			final int lineHeight = Board.lineHeight();
			int formHeight = 0;
			int top;
			if ((top = Board.toScreenY(CardGame.infoRow)) < Board.screenHeight) {
				pageCanvas = this.pageCanvas;
			}
			if (pageCanvas != null) {
				final int canvasHeight = pageCanvas.getHeight();
				if ((top -= lineHeight) < 0) {
					top = Board.screenHeight - canvasHeight;
				}
				int rows = (canvasHeight + lineHeight) / Board.tileSize;
				if ((canvasHeight + lineHeight) % Board.tileSize > 0) {
					++rows;
				}
				formHeight = rows * Board.tileSize;
			}
			final int arrowWidth = Board.arrowSprite.getWidth();
			final int arrowHeight = Board.arrowSprite.getHeight();
			final int rightArrowX = Board.screenWidth - arrowWidth - 8 - 25;
			final int arrowY = top + formHeight / 2 - lineHeight / 2;
			if (type == 0) {
				// The left hit box runs from x 3 to the arrow width plus 63; a tap on page 0 is
				// consumed without moving.
				if (x >= 3 && x <= arrowWidth + 33 + 30 && y >= arrowY - arrowHeight - 30 && y <= arrowY + 30) {
					if (this.pageCursor > 0) {
						--this.pageCursor;
					}
					return;
				}
				if (x >= rightArrowX - 30 && x <= rightArrowX + arrowWidth + 30 && y >= arrowY - arrowHeight - 30 && y <= arrowY + arrowHeight + 30) {
					++this.pageCursor;
					return;
				}
			}
		}
		else if (GameScreen.screenState >= 3) {
			if (type == 0) {
				final int rightX = Board.screenWidth - 80 - (this.rightSprite.getHalfWidth() << 1);
				final int lineHeight = Board.lineHeight();
				final int panelHeight = lineHeight * 3 + 60 + 30;
				final int buttonY = (Board.screenHeight - panelHeight) / 2 + lineHeight + 30 + 100;
				if (x > 80 && x < 80 + this.leftSprite.getWidth() && y > buttonY && y < buttonY + this.leftSprite.getHeight()) {
					if ((GameScreen.stageRetries & 0x1) == 0x0 && (CardGame.optionMask & 0x1) != 0x0) {
						if (this.selectedSide == 1) {
							this.selectedSide = 0;
							Board.selectSide(0);
							return;
						}
						this.inputFlags = 16;
						return;
					}
				}
				else if (x > rightX && x < rightX + this.rightSprite.getWidth() && y > buttonY && y < buttonY + this.rightSprite.getHeight() && (GameScreen.stageRetries & 0x2) == 0x0
						&& (CardGame.optionMask & 0x2) != 0x0) {
					if (this.selectedSide == 0) {
						this.selectedSide = 1;
						Board.selectSide(1);
						return;
					}
					this.inputFlags = 16;
					return;
				}
			}
		}
		else {
			if (GameScreen.dialogForm != null) {
				GameScreen.dialogForm.handlePointer(x, y, type);
				return;
			}
			// The stage sees every pointer event before the button hit tests run.
			this.currentStage.pointerEvent(type, x, y);
			if (type == 0) {
				// Buttons sit at the bottom right with a gap of a seventh of the button width. The
				// right button sends action 55 only when there is history and controlMode is above
				// 1; the one to its left sends 57.
				final int gap = Board.primaryButton.getWidth() / 7;
				final int buttonX = Board.screenWidth - Board.primaryButton.getWidth() - gap;
				final int buttonY = Board.screenHeight - Board.primaryButton.getHeight() - gap - 7;
				if (y >= buttonY - 10 && y <= buttonY + Board.primaryButton.getHeight() + 10) {
					if (x >= buttonX - 5 && x <= buttonX + Board.primaryButton.getWidth() + 10) {
						if (CardGame.historySize > 0 && CardGame.controlMode > 1) {
							this.currentStage.keyPressed(55, 0);
						}
					}
					else {
						final int secondX = buttonX - (Board.secondaryButton.getWidth() + gap + 10);
						if (x >= secondX - 10 && x <= secondX + Board.primaryButton.getWidth() + 5) {
							this.currentStage.keyPressed(57, 0);
						}
					}
				}
			}
		}
	}

	public static void checkScreenSize() {
		// For example, a 240x320 screen uses the wide layout and a 360x640 one does not.
		GameScreen.wideLayout = (GameUtil.getScreenHeight() < 360);
	}

	/**
	 * Resets input, asks for a full redraw and a softkey rebuild, and greys out each option sprite
	 * whose side is unavailable.
	 */
	public final void onShow() {
		this.clearInput();
		GameScreen.needsRepaint = true;
		this.screenDirty = true;
		if (GameScreen.wideLayout) {
			this.leftSprite.setFrame(0);
			this.rightSprite.setFrame(0);
			if ((GameScreen.stageRetries & 0x1) != 0x0 || (CardGame.optionMask & 0x1) == 0x0) {
				this.leftSprite.setFrame(3);
			}
			if ((GameScreen.stageRetries & 0x2) != 0x0 || (CardGame.optionMask & 0x2) == 0x0) {
				this.rightSprite.setFrame(3);
			}
		}
	}

	/**
	 * Goes to play without the tutorial and marks the stage unlocked. A saved game is restored
	 * when saving is enabled and the load succeeds, otherwise a new one starts, and the saved id
	 * is then cleared.
	 */
	public final void resumeGame() {
		GameScreen.nextState = 2;
		GameScreen.unlockedMask |= 1 << GameScreen.currentLevel;
		this.currentStage.interrupt();
		if (RenderHelpers.saveEnabled) {
			if (!this.loadState(this.currentStage)) {
				this.setupStage(this.currentStage, false);
			}
			if (GameScreen.modeIndex == 1) {
				GameScreen.savedLevelB = -1;
			}
			else {
				GameScreen.savedLevelA = -1;
			}
		}
		else {
			this.setupStage(this.currentStage, false);
		}
		this.screenDirty = true;
	}

	private void clearInput() {
		this.pendingKey = -1;
		this.inputFlags = 0;
	}

	/**
	 * Rebuilds the commands for the dialog or the current state. In the tutorial the menu form
	 * gets 1001 on the last text page, 1002 on other text pages and 14 on other page types, plus 9
	 * as its second softkey.
	 */
	private void updateSoftkeys() {
		GameUtil.clearCommands();
		if (GameScreen.dialogForm != null) {
			if (this.dialogResult == 1) {
				GameUtil.addCommand(2, 1);
				GameUtil.addCommand(7, 3);
			}
			else {
				GameUtil.addCommand(1, 1);
			}
			return;
		}
		switch (GameScreen.screenState) {
			case 1: {
				if (this.pages[this.pageCursor].type == 1) {
					if (this.pageCursor == this.pages.length - 1) {
						this.menuForm.setSoftkey(1001, 0);
					}
					else {
						this.menuForm.setSoftkey(1002, 0);
					}
				}
				else {
					this.menuForm.setSoftkey(14, 0);
				}
				this.menuForm.setSoftkey(9, 1);
				this.menuForm.layout();
				break;
			}
			case 2: {
				GameUtil.addCommand(9, 0);
				// The second softkey in play depends on pause being allowed and controlMode 2:
				// command 11 after an option was applied, the exit code while options remain.
				if (this.stageAllowsPause && CardGame.controlMode == 2) {
					if (GameScreen.stageSkipped) {
						GameUtil.addCommand(11, 1);
						break;
					}
					if (GameScreen.stageRetries < CardGame.optionMask) {
						GameUtil.addCommand(this.exitKeyCode, 1);
						break;
					}
				}
				break;
			}
			case 4: {
				GameUtil.addCommand(0, 0);
				GameUtil.addCommand(11, 0);
				break;
			}
			case 6: {
				GameUtil.addCommand(1, 0);
				break;
			}
		}
	}

	/**
	 * Loads resources one step at a time. Steps 11 to 14 fill menuStrings[0..3], and step 11 must
	 * run first because it allocates the string arrays. Steps above 14 load no strings.
	 */
	public final void loadResources(final int step) {
		Board.loadResources(step);
		if (step == 0) {
			CardGame.loadAssets();
		}
		else if (step == 2) {
			this.stageAllowsPause = true;
			// These challenges never offer the second softkey in play.
			if (GameScreen.selectedStageIndex == 19 || GameScreen.selectedStageIndex == 28 || GameScreen.selectedStageIndex == 27 || GameScreen.selectedStageIndex == 17 || GameScreen.selectedStageIndex == 20 || GameScreen.selectedStageIndex == 15 || GameScreen.selectedStageIndex == 14 || GameScreen.selectedStageIndex == 9 || GameScreen.selectedStageIndex == 5 || GameScreen.selectedStageIndex == 25) {
				this.stageAllowsPause = false;
			}
		}
		else if (step == 3) {
			this.leftSprite = new Sprite(ImageLoader.loadFrames(GameScreen.keysPrimary, true), false);
			this.rightSprite = new Sprite(ImageLoader.loadFrames(GameScreen.keysSecondary, true), false);
			if (GameScreen.wideLayout) {
				new Sprite(ImageLoader.loadImage(-1, true), false);
				// Each chained assignment sets both the resting and the current position, using
				// the left sprite's size for both sprites.
				this.spriteTargetX[0] = (this.spriteStartX[0] = this.leftSprite.getWidth());
				this.spriteTargetX[1] = (this.spriteStartX[1] = Board.screenHeight - (this.leftSprite.getHeight() >> 1));
				this.spriteTargetX[2] = (this.spriteStartX[2] = this.leftSprite.getWidth() << 1);
				this.spriteTargetX[3] = (this.spriteStartX[3] = Board.screenHeight - (this.leftSprite.getHeight() >> 1));
			}
			this.leftSprite.setAnimation(GameScreen.currentLevel, -1, true);
			this.rightSprite.setAnimation(GameScreen.currentLevel, -1, true);
		}
		else if (step == 4) {
			new Sprite(ImageLoader.loadImage(65740, true), true);
			new Sprite(ImageLoader.loadImage(65742, true), true);
		}
		else if (step >= 10) {
			if (step == 10) {
				CardGame.preload();
			}
			else {
				final int stringIndex = step - 11;
				final GameScreen gameScreen = this;
				if (stringIndex == 0) {
					GameScreen.menuStrings = new String[4];
					gameScreen.sideLabelsRight = new String[2];
					gameScreen.sideLabelsLeft = new String[2];
					gameScreen.sideLabelsRight[stringIndex] = GameUtil.getString(GameScreen.menuKeysC[stringIndex]);
					gameScreen.sideLabelsLeft[stringIndex] = GameUtil.getString(GameScreen.menuKeysB[stringIndex]);
				}
				if (stringIndex < 4) {
					GameScreen.menuStrings[stringIndex] = GameUtil.getString(GameScreen.menuKeysA[stringIndex]);
				}
			}
		}
	}

	/**
	 * Creates the stage for the current mode, resets the option flags, then restores a saved game
	 * or starts a new one, and goes to the tutorial on a first visit or to play otherwise.
	 */
	public final void enterStage() {
		this.stageAllowsPause = true;
		GameScreen.stageSkipped = false;
		GameScreen.stageRetries = 0;
		if (GameScreen.modeIndex == 0) {
			CardGame currentStage;
			// Levels 0 to 15 each map to their own stage class.
			switch (GameScreen.currentLevel) {
				case 0: {
					currentStage = new Level0Game();
					break;
				}
				case 1: {
					currentStage = new Level1Game();
					break;
				}
				case 2: {
					currentStage = new Level2Game();
					break;
				}
				case 3: {
					currentStage = new Level3Game();
					break;
				}
				case 4: {
					currentStage = new Level4Game();
					break;
				}
				case 5: {
					currentStage = new Level5Game();
					break;
				}
				case 6: {
					currentStage = new Level6Game();
					break;
				}
				case 7: {
					currentStage = new Level7Game();
					break;
				}
				case 8: {
					currentStage = new SolitaireGame();
					break;
				}
				case 9: {
					currentStage = new Level9Game();
					break;
				}
				case 10: {
					currentStage = new Level10Game();
					break;
				}
				case 11: {
					currentStage = new Level11Game();
					break;
				}
				case 12: {
					currentStage = new Level12Game();
					break;
				}
				case 13: {
					currentStage = new Level13Game();
					break;
				}
				case 14: {
					currentStage = new Level14Game();
					break;
				}
				case 15: {
					currentStage = new Level15Game();
					break;
				}
				default: {
					currentStage = null;
					break;
				}
			}
			this.currentStage = currentStage;
		}
		else {
			// Challenge mode clears the medals and the cleared flag, and builds "title -
			// description" for the marquee.
			this.stageNameId = GameScreen.stageLabelIds[GameScreen.selectedStageIndex];
			GameScreen.hasGoldMedal = false;
			GameScreen.hasSilverMedal = false;
			GameScreen.hasBronzeMedal = false;
			GameScreen.hasSpecialMedal = false;
			GameScreen.stageCleared = false;
			final String prefix = GameUtil.getString(GameScreen.stageLabelIds[GameScreen.selectedStageIndex]) + " - ";
			// Only indices 2, 6, 11 and 14 use template 321. Each value matches that challenge's
			// timeLimitA in minutes: 120000 ms is 2 and 90000 ms is 1:30.
			if (GameScreen.stageIds[GameScreen.selectedStageIndex] == 321) {
				// this description is a template filled with the stage's limit
				final String template = GameUtil.getString(GameScreen.stageIds[GameScreen.selectedStageIndex]);
				if (GameScreen.selectedStageIndex == 2) {
					this.stageDescription = prefix + GameUtil.format(template, new String[] { "2" });
				}
				else if (GameScreen.selectedStageIndex == 6) {
					this.stageDescription = prefix + GameUtil.format(template, new String[] { "1:30" });
				}
				else if (GameScreen.selectedStageIndex == 11) {
					this.stageDescription = prefix + GameUtil.format(template, new String[] { "3" });
				}
				else if (GameScreen.selectedStageIndex == 14) {
					this.stageDescription = prefix + GameUtil.format(template, new String[] { "10" });
				}
			}
			else {
				this.stageDescription = prefix + GameUtil.getString(GameScreen.stageIds[GameScreen.selectedStageIndex]);
			}
			// Limits are set before the stage exists; the stage's gameId then becomes
			// currentLevel, so statistics and themes follow the stage type.
			this.applyChallengeRules();
			CardGame challengeStage;
			switch (GameScreen.selectedStageIndex) {
				case 0: {
					challengeStage = new Level0Game();
					break;
				}
				case 1: {
					challengeStage = new Level1Game();
					break;
				}
				case 2: {
					challengeStage = new Level2Game();
					break;
				}
				case 3: {
					challengeStage = new SolitaireGame();
					break;
				}
				case 4: {
					challengeStage = new Level9Game();
					break;
				}
				case 5: {
					challengeStage = new Level10Game();
					break;
				}
				case 6: {
					challengeStage = new Level14Game();
					break;
				}
				case 7: {
					challengeStage = new Level15Game();
					break;
				}
				case 8: {
					challengeStage = new Level0Game();
					break;
				}
				case 9: {
					challengeStage = new Level3Game();
					break;
				}
				case 10: {
					challengeStage = new Level4Game();
					break;
				}
				case 11: {
					challengeStage = new Level5Game();
					break;
				}
				case 12: {
					challengeStage = new Level6Game();
					break;
				}
				case 13: {
					challengeStage = new Level7Game();
					break;
				}
				case 14: {
					challengeStage = new Level10Game();
					break;
				}
				case 15: {
					challengeStage = new Level12Game();
					break;
				}
				case 16: {
					challengeStage = new Level2Game();
					break;
				}
				case 17: {
					challengeStage = new Level4Game();
					break;
				}
				case 18: {
					challengeStage = new Level5Game();
					break;
				}
				case 19: {
					challengeStage = new Level6Game();
					break;
				}
				case 20: {
					challengeStage = new Level7Game();
					break;
				}
				case 21: {
					challengeStage = new Level11Game();
					break;
				}
				case 22: {
					challengeStage = new Level13Game();
					break;
				}
				case 23: {
					challengeStage = new Level15Game();
					break;
				}
				case 24: {
					challengeStage = new Level1Game();
					break;
				}
				case 25: {
					challengeStage = new Level3Game();
					break;
				}
				case 26: {
					challengeStage = new SolitaireGame();
					break;
				}
				case 27: {
					challengeStage = new Level9Game();
					break;
				}
				case 28: {
					challengeStage = new Level11Game();
					break;
				}
				case 29: {
					challengeStage = new Level12Game();
					break;
				}
				case 30: {
					challengeStage = new Level13Game();
					break;
				}
				case 31: {
					challengeStage = new Level14Game();
					break;
				}
				default: {
					challengeStage = null;
					break;
				}
			}
			this.currentStage = challengeStage;
			GameScreen.currentLevel = this.currentStage.gameId;
			// These three challenges turn off the stage's autoMove.
			if (GameScreen.selectedStageIndex == 10 || GameScreen.selectedStageIndex == 12 || GameScreen.selectedStageIndex == 15) {
				this.currentStage.autoMove = false;
			}
		}
		// Evaluated before setupStage, because a first visit must also load the tutorial pages.
		final boolean firstVisit = (GameScreen.unlockedMask & 1 << this.currentStage.gameId) == 0;
		// Restores only when the saved id matches this mode's current level or challenge. When the
		// load succeeds on a first visit, the pages are loaded separately, since loadState calls
		// setupStage without them.
		if (RenderHelpers.saveEnabled && (GameScreen.modeIndex == 0 && GameScreen.savedLevelA == GameScreen.currentLevel || GameScreen.modeIndex == 1 && GameScreen.savedLevelB == GameScreen.selectedStageIndex)) {
			if (!this.loadState(this.currentStage)) {
				this.setupStage(this.currentStage, firstVisit);
			}
			else if (firstVisit) {
				this.loadTutorialPages();
			}
			this.currentStage.relayout();
		}
		else {
			this.setupStage(this.currentStage, firstVisit);
		}
		// Also cleared here so a command left from an earlier stage doesn't open the confirm
		// dialog.
		this.pendingCommand = 0;
		// The saved id is cleared whether or not it matched, so a later entry starts fresh.
		if (RenderHelpers.saveEnabled) {
			if (GameScreen.modeIndex == 1) {
				GameScreen.savedLevelB = -1;
			}
			else {
				GameScreen.savedLevelA = -1;
			}
		}
		GameScreen.nextState = 2;
		if (firstVisit) {
			GameScreen.nextState = 1;
		}
		GameScreen.needsRepaint = true;
	}

	/**
	 * Resets the limits and pendingExit, then sets each challenge's limits and pause rule; indices
	 * 9, 12, 22 and 25 keep the defaults. timeLimitA is in milliseconds, for example 120000 for
	 * challenge 2.
	 */
	private void applyChallengeRules() {
		GameScreen.timeLimitA = -1;
		GameScreen.timeLimitB = -1;
		GameScreen.pendingExit = true;
		switch (GameScreen.selectedStageIndex) {
			case 0: {
				GameScreen.timeLimitB = 6;
				return;
			}
			case 1: {
				GameScreen.timeLimitB = 5;
				return;
			}
			case 2: {
				GameScreen.timeLimitB = 52;
				GameScreen.timeLimitA = 120000;
				return;
			}
			case 3: {
				GameScreen.timeLimitB = 5;
				return;
			}
			case 4: {
				GameScreen.timeLimitB = 6;
				return;
			}
			case 5: {
				GameScreen.timeLimitB = 9;
				return;
			}
			case 6: {
				GameScreen.timeLimitB = 28;
				GameScreen.timeLimitA = 90000;
				return;
			}
			case 7: {
				GameScreen.timeLimitB = 4;
				return;
			}
			case 8: {
				GameScreen.timeLimitB = 4;
				return;
			}
			case 10: {
				GameScreen.timeLimitB = 52;
				return;
			}
			case 11: {
				GameScreen.timeLimitA = 180000;
				return;
			}
			case 13: {
				GameScreen.timeLimitB = 4;
				return;
			}
			case 14: {
				GameScreen.timeLimitB = 52;
				GameScreen.timeLimitA = 600000;
				return;
			}
			case 15: {
				this.stageAllowsPause = false;
				return;
			}
			case 16: {
				GameScreen.timeLimitB = 28;
				return;
			}
			case 17: {
				this.stageAllowsPause = false;
				return;
			}
			case 18: {
				GameScreen.timeLimitB = 4;
				return;
			}
			case 19: {
				this.stageAllowsPause = false;
				return;
			}
			case 20: {
				GameScreen.timeLimitB = 52;
				this.stageAllowsPause = false;
				return;
			}
			case 21: {
				GameScreen.timeLimitB = 52;
				return;
			}
			case 23: {
				GameScreen.timeLimitB = 5;
				return;
			}
			case 24: {
				GameScreen.timeLimitB = 52;
				return;
			}
			case 26: {
				GameScreen.timeLimitB = 10;
				return;
			}
			case 27: {
				GameScreen.timeLimitB = 52;
				this.stageAllowsPause = false;
				return;
			}
			case 28: {
				GameScreen.timeLimitB = 52;
				this.stageAllowsPause = false;
				return;
			}
			case 29: {
				GameScreen.timeLimitB = 52;
				return;
			}
			case 30: {
				GameScreen.timeLimitB = 3;
				return;
			}
			case 31: {
				GameScreen.timeLimitB = 15;
				break;
			}
		}
	}

	/**
	 * Starts a new game on the same stage and goes through state 0, which repeats the tutorial
	 * check.
	 */
	public final void retryStage() {
		this.currentStage.setMode(0);
		this.currentStage.relayout();
		Board.reset();
		this.setupStage(this.currentStage, false);
		GameScreen.needsRepaint = true;
		GameScreen.stageRetries = 0;
		GameScreen.stageSkipped = false;
		GameScreen.stageCleared = false;
		GameScreen.nextState = 0;
	}

	/**
	 * Returns held cards to their pile, saves the game if saving is enabled, and records its id so
	 * the tutorial's end can restore it. It then loads the pages and opens the tutorial.
	 */
	public final void showTutorial() {
		final CardPile held = CardGame.heldPile;
		if (held.size > 0) {
			final int count = CardGame.heldPile.size;
			CardGame.heldPile.moveTo(CardGame.piles[CardGame.sourcePileIndex], count);
		}
		Board.reset();
		if (RenderHelpers.saveEnabled) {
			this.saveState();
			if (GameScreen.modeIndex == 1) {
				GameScreen.savedLevelB = GameScreen.selectedStageIndex;
			}
			else {
				GameScreen.savedLevelA = GameScreen.currentLevel;
			}
		}
		this.setupStage(this.currentStage, true);
		GameScreen.needsRepaint = true;
		GameScreen.stageRetries = 0;
		GameScreen.stageSkipped = false;
		GameScreen.stageCleared = false;
		GameScreen.nextState = 1;
	}

	/**
	 * Refreshes the option descriptions for currentLevel, optionally loads the tutorial pages, and
	 * starts a new game; returns false for a null stage or an exception.
	 */
	private boolean setupStage(final CardGame stage, final boolean loadPages) {
		GameScreen.stageCleared = false;
		// For example, level 8 maps to menuKeysB[4+1] (string 303) on the left and menuKeysC[2+1]
		// (306) on the right; level 2's right label is fixed to string 308.
		if (GameScreen.pageLinkIndexA[GameScreen.currentLevel] > -1) {
			this.sideLabelsLeft[1] = GameUtil.getString(GameScreen.menuKeysB[GameScreen.pageLinkIndexA[GameScreen.currentLevel] + 1]);
		}
		if (GameScreen.currentLevel == 2) {
			this.sideLabelsRight[1] = GameUtil.getString(308);
		}
		else if (GameScreen.pageLinkIndexB[GameScreen.currentLevel] > -1) {
			this.sideLabelsRight[1] = GameUtil.getString(GameScreen.menuKeysC[GameScreen.pageLinkIndexB[GameScreen.currentLevel] + 1]);
		}
		try {
			GameScreen.stageRetries = 0;
			if (loadPages) {
				this.loadTutorialPages();
			}
			if (stage == null) {
				return false;
			}
			stage.newGame();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Applies one tutorial page. Page 0 resets animation and marks, layout data is pushed to the
	 * stage, and the page type picks demo replay or free play. A captioned page fills and sizes
	 * the text form, while a page without one passes null to the stage.
	 */
	private void showPage() {
		final TutorialPage page = this.pages[this.pageIndex];
		// The form mode sent to the stage is 2 by default, 1 for demo pages and 0 for type 3
		// pages.
		int formMode = 2;
		if (this.pageIndex == 0) {
			CardGame.setAnimating(false);
			CardGame.clearMarks();
		}
		if (page.layoutData != null) {
			this.currentStage.setupTutorialPage(page.layoutId, page.layoutData);
		}
		this.pageMode = page.type;
		this.pageBusy = false;
		switch (this.pageMode) {
			case 2: {
				// demo page: replay the recorded moves
				CardGame.startDemo(300, 0);
				final int[] moves = this.pages[this.pageIndex].demoMoves;
				for (int i = 0; i < moves.length; ++i) {
					CardGame.queueDemoMove(moves[i]);
				}
				CardGame.endDemoSetup();
				formMode = 1;
				break;
			}
			case 3: {
				CardGame.enableFreePlay();
				formMode = 0;
				break;
			}
		}
		MenuForm form = null;
		// The form is sized to the full height first so layout can wrap the text.
		if (page.captionId != -1) {
			(form = this.menuForm).setContent(0, 1, page.text, (Image[]) null, 0);
			form.setStyle(2);
			MenuForm.setFonts(RenderHelpers.titleFont, RenderHelpers.font, RenderHelpers.font, RenderHelpers.textColor);
			final int formWidth = GameUtil.getScreenWidth() - 34;
			form.setSize(formWidth, Board.screenHeight);
			final int maxHeight = 40 * GameUtil.getScreenHeight() / 100;
			int lineHeight;
			// Line heights of 19 and 17 are widened to 21 and 22. The height is then 40% of the
			// screen rounded down to whole lines: 128 px with 21 px lines gives 126.
			if ((lineHeight = Board.lineHeight()) == 19) {
				lineHeight += 2;
			}
			else if (lineHeight == 17) {
				lineHeight += 5;
			}
			form.setSize(formWidth, maxHeight / lineHeight * lineHeight);
			form.layout();
			int currentNumber = 0;
			int totalCount = 0;
			// Counted pages only: with counted flags T, F, T, T and pageIndex 2, the text is
			// "2/3".
			for (int i = 0; i < this.pages.length; ++i) {
				if (this.pages[i].counted) {
					++totalCount;
					if (i <= this.pageIndex) {
						++currentNumber;
					}
				}
			}
			this.pageProgressText = currentNumber + "/" + totalCount;
			this.pageArrowFlags = ((this.pageIndex > 0) ? 1 : 0) + ((this.pageIndex < this.pages.length - 1) ? 2 : 0);
			this.pageCanvas = form;
		}
		this.currentStage.setTutorialForm(form, formMode);
	}

	/**
	 * Writes the board as a byte stream. The layout is a nonempty-pile count, then index, size,
	 * state and cards for each nonempty pile, then stage data, stageRetries, stageCleared, the
	 * stage x and y, and extra data. Counts, indices and card codes are single bytes, so each must
	 * fit in 8 bits.
	 */
	public final void saveState() {
		if (!RenderHelpers.saveEnabled) {
			return;
		}
		if (CardGame.saveDisabled) {
			return;
		}
		// Interrupts the stage first so the piles are saved in a settled state.
		this.currentStage.interrupt();
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			final CardPile[] piles = CardGame.piles;
			int usedPiles = 0;
			for (int i = 0; i < piles.length; ++i) {
				if (piles[i].size > 0) {
					++usedPiles;
				}
			}
			out.writeByte(usedPiles);
			for (int i = 0; i < piles.length; ++i) {
				final CardPile pile = piles[i];
				int size;
				if ((size = pile.size) > 0) {
					out.writeByte(i);
					out.writeByte(size);
					out.writeByte(piles[i].state);
					// The reader reads as many cards as the size byte says, so getCards must
					// return exactly size entries.
					final int[] cards = piles[i].getCards();
					for (int card = 0; card < cards.length; ++card) {
						out.writeByte(cards[card]);
					}
				}
			}
			this.currentStage.writeState(out);
			out.writeByte(GameScreen.stageRetries);
			out.writeBoolean(GameScreen.stageCleared);
			out.writeInt(this.currentStage.x);
			out.writeInt(this.currentStage.y);
			this.currentStage.writeExtra(out);
			out.flush();
			out.close();
			// Each mode has its own record, so a saved game and a saved challenge don't overwrite
			// each other.
			if (GameScreen.modeIndex == 0) {
				GameUtil.saveRecord("sQuicDat", bytes.toByteArray(), 0);
				return;
			}
			GameUtil.saveRecord("sChalDat", bytes.toByteArray(), 0);
		}
		catch (IOException e) {
		}
	}

	/**
	 * Reads the current mode's record in the order saveState wrote it. The stage gets a new game
	 * and then has its piles replaced. Returns false when saving is disabled or blocked, when
	 * there is no record, or on a read error; the stage is set back to mode 0 either way.
	 */
	public final boolean loadState(final CardGame stage) {
		if (!RenderHelpers.saveEnabled) {
			return false;
		}
		byte[] data;
		if (GameScreen.modeIndex == 0) {
			data = GameUtil.loadRecord("sQuicDat");
		}
		else {
			data = GameUtil.loadRecord("sChalDat");
		}
		if (CardGame.saveDisabled) {
			return false;
		}
		if (data != null) {
			final ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			final DataInputStream in = new DataInputStream(bytes);
			try {
				final byte pileCount = in.readByte();
				// A count read as a negative byte would make these arrays throw rather than return
				// false.
				final int[] pileIndices = new int[pileCount];
				final CardPile[] savedPiles = new CardPile[pileCount];
				for (int i = 0; i < pileCount; ++i) {
					pileIndices[i] = in.readByte();
					final byte cardCount = in.readByte();
					savedPiles[i] = new CardPile();
					savedPiles[i].setState(in.readByte());
					for (int card = 0; card < cardCount; ++card) {
						savedPiles[i].addCard(in.readByte());
					}
				}
				// The piles are read fully before the stage is reset, so a read error partway
				// through leaves the stage untouched.
				this.setupStage(stage, false);
				stage.newGame();
				stage.restorePiles(pileIndices, savedPiles);
				stage.readState(in);
				GameScreen.stageRetries = in.readByte();
				GameScreen.stageCleared = in.readBoolean();
				stage.x = in.readInt();
				stage.y = in.readInt();
				stage.readExtra(in);
			}
			catch (IOException e) {
				return false;
			}
			finally {
				try {
					in.close();
					stage.setMode(0);
				}
				catch (Exception e) {
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces the pages with those from the stage's tutorial resource: a count byte, then one
	 * TutorialPage per entry. pageIndex -1 and pageCursor 0 make the next tutorial tick show page
	 * 0; a read error leaves pages null.
	 */
	private void loadTutorialPages() {
		this.pages = null;
		this.pageProgressText = null;
		this.pageCanvas = null;
		DataInputStream in;
		if ((in = GameUtil.openResource(this.currentStage.tutorialId)) != null) {
			try {
				final byte count = in.readByte();
				final TutorialPage[] loaded = new TutorialPage[count];
				for (int i = 0; i < count; ++i) {
					loaded[i] = new TutorialPage(in);
				}
				this.pages = loaded;
				this.pageIndex = -1;
				this.pageCursor = 0;
			}
			catch (IOException e) {
			}
			finally {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	static {
		stageIds = new int[] { 327, 329, 321, 332, 334, 336, 321, 339, 341, 343, 320, 321, 320, 348, 321, 350, 354, 319, 357, 319, 319, 361, 363, 365, 367, 369, 371, 319, 319, 376, 352, 378 };
		stageLabelIds = new int[] { 326, 328, 330, 331, 333, 335, 337, 338, 340, 342, 344, 345, 346, 347, 373, 349, 353, 355, 356, 358, 359, 360, 362, 364, 366, 368, 370, 372, 374, 375, 351, 377 };
		keysPrimary = new int[] { 65753, 65748, 65738, 65772, 65814, 65827, 65810, 65789, 65798, 65833, 65797, 65823, 65807, 65761, 65826, 65813 };
		keysSecondary = new int[] { 65751, 65758, 65752, 65782, 65831, 65795, 65828, 65806, 65793, 65817, 65808, 65788, 65812, 65819, 65824, 65779 };
		// Two words are enough for the 32 challenge indices.
		GameScreen.starMask = new int[2];
		GameScreen.dialogOpen = false;
		GameScreen.wideLayout = false;
		GameScreen.pendingExit = false;
		menuKeysA = new int[] { 96, 172, 82, 313 };
		menuKeysB = new int[] { 314, 299, 300, 301, 302, 303 };
		menuKeysC = new int[] { 315, 304, 305, 306, 307 };
		pageLinkIndexA = new int[] { 0, 1, -1, -1, 0, 1, 0, 0, 4, 1, -1, 1, 2, 1, -1, 3 };
		pageLinkIndexB = new int[] { 0, 0, 2, -1, 0, 3, 0, 0, 2, 0, -1, 0, 3, 0, 2, -1 };
		GameScreen.group0Done = 0;
		GameScreen.group1Done = 0;
		GameScreen.group2Done = 0;
		GameScreen.group3Done = 0;
		GameScreen.spareCounterA = 0;
		GameScreen.spareCounterB = 0;
		GameScreen.spareCounterC = 0;
		GameScreen.spareCounterD = 0;
	}
}
