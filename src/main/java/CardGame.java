import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for all card games. Manages the card layout, move system,
 * scoring, and animation for each game variant.
 */
public abstract class CardGame {
	private static final int promptIds[] = { 143, 144, 145, 146 };
	private static final int hintIds[] = { -1, 134, 135, 138, 136, 139, 137, 140, 141, 142 };
	private static final int rankIds[] = { 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159 };
	private static final int suitIds[] = { 189, 190, 193, 128, 413, 414, 415, 416, 178, 173 };
	private static final int messageIds[] = { 169, 170, 171, 172, 174, 175, 176, 177, 178, 173 };
	private static final int warningIds[] = { 164, 165, 166, 167, 168 };
	/** Assists each gameType offers: bit 1 for onKey(0), bit 2 for onKey(1). */
	private static final int hintMasks[] = { 3, 3, 2, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 3, 2, 1 };
	public final int gameType;
	public final String name;
	public final int columns;
	public final int layout;
	public final int cellCount;
	public final int extraCount;
	public final int totalCompletedSets;
	protected boolean undoEnabled = true;
	protected boolean showScore;
	protected final int cardsPerGroup;
	protected final int[] groupCounts;
	protected final int[] groupThresholds;
	protected final int extraA;
	protected final int maxDepth;
	protected final int pileTotal;
	protected final int stackLimit;
	public final int columnCount;
	public final int rowCount;
	protected int[][] cells;
	private final int scoreStepA;
	private final int scoreStepB;
	private final int scoreStepC;
	public static int originX;
	public static int rowStep;
	public static int minPileGap;
	public static int pileGapPx;
	public static int pileGap;
	public static int rowOffsets[];
	protected static IntList piles[];
	private static int score;
	protected static boolean[] revealed;
	protected static int state;
	protected static int previousState;
	public static boolean waiting;
	protected static int elapsedTime;
	private static boolean stateChanged;
	private static int clock;
	private static int nextTick;
	private static int lastClickTime;
	public static boolean canUndo;
	protected static int dragMode;
	public static int currentAnchorY;
	public static int anchorY;
	private static boolean pendingDrag;
	protected static String[] promptTexts;
	protected static String[] hintTexts;
	protected static String[] rankTexts;
	protected static String[] messageTexts;
	protected static String[] suitTexts;
	protected static String[] warningTexts;
	public static boolean soundOn;
	public static boolean paused;
	private static boolean scoringActive;
	protected static IntList hand;
	protected static int selectedPile;
	protected static int previousPile;
	protected static int selectedDepth;
	protected static int dragDeltaX;
	protected static int dragDeltaY;
	protected static IntList moves;
	private static int commandMark;
	protected static int commandIndex;
	private static boolean fullRepaint;
	private static boolean repaintPending;
	/** Bit 1 draws the cursor, bit 2 draws the score header. */
	protected static int drawFlags;
	private static int tmpPos[] = new int[2];
	private static int timing[] = new int[4];
	private static int timingX;
	private static int timingY;
	private static int lockUntil;
	private static boolean instantModeFlag;
	private static boolean pendingCommand;
	private static int dragPos[];
	private static int cursorPos[] = new int[2];
	private static int dropWait;
	private static char timeChars[];
	public static int lastSourcePile;
	public static int lastTargetPile;
	private static int moveDx;
	private static int moveDy;
	private static int cursorCol;
	private static int cursorRow;
	protected static int heldPile;
	protected static int heldIndex;
	protected static int minDepth;
	protected static int maxDepthLimit;
	protected static boolean wrapAround;
	public static int emptyRank;
	public byte assistMode;
	public boolean autoFill;
	public boolean needsReset;
	public boolean finished;
	public int lockStart;
	public int lockCount;
	public int optionValue;
	public static byte endMode = 3;
	public int keyMask;
	/** Goal counter of a challenge level, compared with GameEngine.targetScore. */
	public int spare;
	public int spareCount;
	public static int availableHints;
	public static boolean longTitle;
	private int clickAction;
	static boolean hidden = false;
	long startTime = System.currentTimeMillis();

	/**
	 * Initializes the shared state including drag positions, all piles, move
	 * list, and the hand pile.
	 */
	public static final void initSharedState() {
		dragPos = new int[2];
		piles = new IntList[37];
		for (int i = 0; i < piles.length; i++)
			piles[i] = new IntList();
		moves = new IntList();
		hand = new IntList();
		hand.setMode(2, 0, 32);
	}

	/**
	 * Resets every pile with the given flag.
	 */
	public static final void setAllFlags(boolean bool) {
		for (int i = 0; i < piles.length; i++)
			piles[i].reset(bool);
	}

	/**
	 * Resets the gameplay board: places the stock pile at the bottom center,
	 * and zeroes out elapsed time, score, timers and selection.
	 */
	private void resetBoard() {
		resetDragState();
		setAnchor(150, 37);
		score = 0;
		setAllFlags(true);
		// The stock pile sits centred, 80 px above the bottom edge.
		piles[0].anchorX = (GameView.screenWidth - 55) / 2;
		piles[0].anchorY = GameView.screenHeight - 80;
		piles[0].kind = 5;
		state = 0;
		elapsedTime = 0;
		clock = 0;
		nextTick = 0;
		lastClickTime = 0;
		lockUntil = 0;
		drawFlags = 13;
		if (showScore)
			drawFlags |= 2;
		canUndo = true;
		stateChanged = false;
		scoringActive = true;
		timing[2] = 0;
		timing[3] = 0;
		setTiming(150, 37);
		if (totalCompletedSets > 0)
			revealed = new boolean[totalCompletedSets];
		moveDx = 1;
		moveDy = 1;
		selectedPile = 0;
		selectedDepth = 0;
		dragDeltaX = 0;
		dragDeltaY = 0;
		dragMode = 0;
		currentAnchorY = GameView.intToFixed(GameView.screenWidth);
		anchorY = currentAnchorY;
		pendingDrag = false;
		instantModeFlag = false;
		pendingCommand = false;
		heldIndex = -1;
		hand.reset(false);
		updateDrag();
		repaintPending = true;
	}

	/**
	 * Sets the default animation timing and applies it.
	 */
	private static final void setAnchor(int timing, int duration) {
		timingX = timing;
		timingY = duration;
		setTiming(timingX, timingY);
	}

	/**
	 * Sets the animation timing array.
	 */
	private static final void setTiming(int timing, int duration) {
		CardGame.timing[0] = timing;
		CardGame.timing[1] = duration;
	}

	/**
	 * Clears the shared move list, the command mark, and the current command
	 * index.
	 */
	protected static final void clearHeld() {
		moves.setSize(0);
		commandMark = 0;
		commandIndex = 0;
	}

	/**
	 * Refreshes the cursor position for the selected pile, accounting for the
	 * hand and the wrap-around scroll given by dragDeltaX/dragDeltaY.
	 */
	public static final void updateDrag() {
		GameView.fillPositionNow(cursorPos, 0, piles[selectedPile], selectedDepth);
		// These 11 and 14 px offsets are subtracted again when painting, after wrapping.
		cursorPos[0] += 11;
		cursorPos[1] += 14;
		if (dragDeltaX != 0) {
			// Crossing an edge shifts the animated position by one full wrap width, so the cursor
			// slides in from the opposite edge instead of crossing the whole screen.
			dragPos[0] -= GameView.intToFixed(dragDeltaX * (GameView.screenWidth + 22));
			dragDeltaX = 0;
		}
		if (dragDeltaY != 0) {
			dragPos[1] -= GameView.intToFixed(dragDeltaY * (GameView.screenHeight + 28));
			dragDeltaY = 0;
		}
		// With an empty hand the cursor target sits 34 px lower.
		if (hand.size() == 0) {
			dropWait = 34;
			cursorPos[1] += dropWait;
		} else {
			// When a hand first appears, the animated position moves up by the same 34 px the
			// target loses, so the hand doesn't slide. The value -1 records that this shift was
			// done.
			if (dropWait > 0) {
				dragPos[1] -= GameView.intToFixed(dropWait);
				dropWait = -1;
			}
			if (piles[selectedPile].size() > 0)
				cursorPos[1] += minPileGap;
		}
		if (hand.size() > 0) {
			cursorPos[0] += 3;
			cursorPos[1] += 2;
		}
	}

	/**
	 * Clears the move list and the view's queues.
	 */
	public static final void resetDragState() {
		clearHeld();
		GameView.clearQueues();
	}

	/**
	 * Converts an array of string resource IDs to an array of loaded Strings.
	 * Entries with ID 0 are left as null; all others are loaded via getString.
	 */
	protected static final String[] idsToStrings(int ids[]) {
		int count = ids.length;
		String results[] = new String[count];
		for (int i = 0; i < count; i++) {
			// An id of 0 leaves its entry null.
			if (ids[i] != 0)
				results[i] = Strings.getString(ids[i]);
		}
		return results;
	}

	/**
	 * Loads all string resources for the game.
	 */
	public static final void loadStrings() {
		if (promptTexts != null) {
		}
		hintTexts = idsToStrings(hintIds);
		promptTexts = idsToStrings(promptIds);
		rankTexts = idsToStrings(rankIds);
		messageTexts = idsToStrings(messageIds);
		suitTexts = idsToStrings(suitIds);
		warningTexts = idsToStrings(warningIds);
		timeChars = Strings.getString(179).toCharArray();
	}

	/**
	 * Returns true if card i is one rank above card j and of the other color.
	 * An ace counts as above a king when wrapAround is set.
	 */
	public static final boolean isAlternatingStack(int i, int j) {
		// Cards are (suit << 4) + rank with rank 1 to 13, so the low 4 bits hold the rank and bits
		// 4 and 5 hold the suit.
		int k = i & 0xf;
		int l = j & 0xf;
		return (k == l + 1 || k == 1 && l == 13 && wrapAround)
				&& (((i & 0x30) >> 4) + ((j & 0x30) >> 4)) % 2 == 1;
	}

	/**
	 * Returns true if card i is one rank above card j and of the same suit.
	 * An ace counts as above a king when wrapAround is set.
	 */
	public static final boolean isSameSuitStep(int i, int j) {
		int k = i & 0xf;
		int l = j & 0xf;
		return (k == l + 1 || k == 1 && l == 13 && wrapAround) && (i & 0x30) >> 4 == (j & 0x30) >> 4;
	}

	/**
	 * Returns true if cards i and j have the same rank (suit ignored).
	 */
	public static final boolean sameRank(int i, int j) {
		return (i & 0xf) == (j & 0xf);
	}

	/**
	 * Returns true if card i is one rank above card j (suit ignored). An ace
	 * counts as above a king when wrapAround is set.
	 */
	public static final boolean isRankStep(int i, int j) {
		int k = i & 0xf;
		int l = j & 0xf;
		return k == l + 1 || k == 1 && l == 13 && wrapAround;
	}

	/**
	 * Fills the given IntList with numDecks standard 52-card decks and
	 * shuffles it.
	 */
	protected static final void buildDeck(IntList cardList, int numDecks) {
		cardList.setSize(0);
		for (int d = 0; d < numDecks; d++) {
			for (int suit = 0; suit < 4; suit++) {
				for (int rank = 1; rank <= 13; rank++)
					cardList.push((suit << 4) + rank);
			}
		}
		cardList.shuffle();
	}

	public CardGame(int type, String name, int columns, int layout, int cellCount, int extraCount, int stateCount,
			int cardsPerGroup, int[] groupThresholds, int[] groupCounts, int pileTotal, int stackLimit, int rowCount,
			int columnCount, int scoreStepA, int scoreStepB, int scoreStepC, int extraA, int maxDepth) {
		gameType = type;
		this.pileTotal = pileTotal;
		this.stackLimit = stackLimit;
		this.name = name;
		this.columns = columns;
		this.layout = layout;
		this.cellCount = cellCount;
		this.extraCount = extraCount;
		this.cardsPerGroup = cardsPerGroup;
		this.groupThresholds = groupThresholds;
		this.groupCounts = groupCounts;
		// There is one bonus flag per threshold and per group member, indexed i * cardsPerGroup +
		// suitIndex. Example: 3 thresholds with 4 per group make 12 flags.
		totalCompletedSets = this.groupCounts != null ? this.groupCounts.length * this.cardsPerGroup : 0;
		this.scoreStepA = scoreStepA;
		this.scoreStepB = scoreStepB;
		this.scoreStepC = scoreStepC;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		cells = new int[this.rowCount][this.columnCount];
		for (int r = 0; r < this.rowCount; r++) {
			for (int c = 0; c < this.columnCount; c++)
				cells[r][c] = 0x1000;
		}
		emptyRank = 1;
		wrapAround = false;
		this.extraA = extraA;
		this.maxDepth = maxDepth;
	}

	/**
	 * Deals a new game, repeating the deal while checkEnd reports 10.
	 */
	public final void startGame() {
		applyCommand(0, true);
		needsReset = false;
		autoFill = false;
		GameEngine.lastAction = 0;
		GameEngine.levelWon = false;
		availableHints = hintMasks[gameType];
		int topOffset = 1;
		longTitle = 306 + GameView.fontHeight(1) > GameView.screenHeight;
		if (GameEngine.sessionMode == 1) {
		}
		if (showScore && 1 == 0)
			topOffset += GameView.fontHeight(1);
		int marginSteps = 1;
		if (GameEngine.isTwoHorisontallyHanded)
			marginSteps += 60;
		if (GameEngine.sessionMode == 1)
			marginSteps -= GameView.fontHeight(1) - 3;
		int attempts = 0;
		int spareSteps = 0;
		int i;
		// The deal repeats while checkEnd reports 10. The probe runs with scoring off and its
		// queued moves are cut off again, so play starts from the settled deal.
		do {
			resetBoard();
			buildLayout(topOffset, marginSteps);
			setupPiles();
			buildLayoutSetup();
			settleAll();
			int savedCommand = CardGame.commandMark;
			scoringActive = false;
			i = checkEnd(true);
			commandIndex = 0;
			settleAll();
			moves.setSize(savedCommand);
			scoringActive = true;
		} while (i == 10);
		pushPhase(2);
		pushedNewEntries();
		updateDrag();
		refreshSelection();
		applyCommand(1, true);
		clickAction = -1;
	}

	protected void onLayoutChanged() {
		emptyRank = 1;
	}

	/**
	 * Queues the initial deal: one single-card step from the stock for every
	 * card each pile receives, then restores each pile's limit.
	 */
	private final void buildLayoutSetup() {
		pushColorCode(150, 37);
		// Pile 0 is the stock. Every other pile receives width single-card steps from it, and its
		// limit is set to its height at once rather than through the move list.
		for (int j = 1; j < pileTotal; j++) {
			IntList intList = piles[j];
			int k = intList.width;
			int l = intList.height;
			for (int step = 0; step < k; step++)
				pushSteps(0, j, 1);
			intList.setLimit(l);
		}
		pushedNewEntries();
	}

	public void loadSolitaireState(int queuedPiles[], IntList queuedData[]) {
		byte state[];
		if (GameEngine.sessionMode == 0)
			state = Strings.loadRecord("sQuicDat");
		else
			state = Strings.loadRecord("sChalDat");
		if (state == null && GameEngine.screenState != 1)
			return;
		int prevSelectedPile = selectedPile;
		resetDragState();
		setAllFlags(false);
		setSelectedPile(prevSelectedPile);
		for (int i = 0; i < queuedPiles.length; i++) {
			IntList intList = piles[queuedPiles[i]];
			intList.setItems(queuedData[i].toArray());
			intList.setLimit(queuedData[i].getLimit());
		}
		System.out.println("STATE_PLAYING_TIMED   STATE_PLAYING_TIMED");
		applyCommand(2, true);
		refreshSelection();
	}

	/**
	 * Switches to the given state. State 2 drops the already replayed part of
	 * the move list; states 5, 10 and 11 show the end-of-game messages and
	 * become state 5.
	 */
	private final void applyCommand(int cmd, boolean force) {
		switch (cmd) {
		case 2: {
			int replayed = commandMark;
			// Drops the entries already replayed, so undo can't reach back past this point.
			moves.openGap(replayed, -replayed);
			commandMark -= replayed;
			commandIndex -= replayed;
			onLayoutChanged();
			GameEngine.needsReset = true;
			break;
		}
		case 3:
			endMode = 0;
			GameEngine.needsReset = true;
			break;
		case 5:
		case 10:
		case 11: {
			String s = null;
			if (cmd == 5) {
				if (gameType == 3 && GameEngine.lastTime < 200) {
					s = messageTexts[8];
					paused = false;
				} else if (GameEngine.anyCellFilled || GameEngine.sessionMode != 1) {
					String winText = promptTexts[1];
					addScore(cellCount);
					showPrompt(winText, cellCount);
					// The bonus needs canUndo, which stays true only if undo was not used, plus a
					// positive extraCount and no assist.
					if (canUndo && extraCount > 0 && GameEngine.lastAction == 0) {
						String bonusText = promptTexts[2];
						addScore(extraCount);
						showPrompt(bonusText, extraCount);
					}
					s = messageTexts[5];
				}
			} else if (cmd == 10) {
				paused = true;
				s = messageTexts[6];
				cmd = 5;
			} else if (cmd == 11) {
				s = messageTexts[8];
				cmd = 5;
			}
			showPrompt(s, 0);
			break;
		}
		default:
			break;
		}
		// States 5 and above hide the cursor.
		if (cmd >= 5)
			drawFlags &= ~1;
		previousState = state;
		state = cmd;
		stateChanged = true;
		repaintPending = true;
	}

	/**
	 * Returns true if the game is in an active gameplay state (states 1 to 3).
	 */
	public final boolean isPlaying() {
		return state >= 1 && state <= 3;
	}

	/**
	 * Handles a key press: '5' selects, the other digits move the cursor or
	 * trigger undo ('7'), redo ('9') and game actions.
	 */
	public final void handleKey(int delta, int cursor, int y) {
		int nextCursor = 0;
		// Key codes are digit characters; 53 is '5'.
		boolean forward = delta == 53;
		if (!isPlaying()) {
			if (forward && (GameView.hasMessages() || GameView.hasPending()))
				return;
			return;
		}
		// Game keys are ignored while animations run, while queued moves wait, or while cards are
		// held.
		if (!isBusy() && hand.size() == 0) {
			switch (delta) {
			case 48: // '0'
			case 51: // '3'
				onEmptyPile(y);
				break;
			case 49: // '1'
				onCancel();
				break;
			case 55: // '7'
				if (undoEnabled) {
					pendingCommand = false;
					// Using undo clears canUndo, which forfeits the end-of-game bonus.
					canUndo = false;
					stepBack();
				}
				break;
			case 57: // '9'
				if (undoEnabled) {
					pendingCommand = false;
					pushNewEntries(false);
				}
				break;
			default:
				break;
			}
		}
		if (forward) {
			if (!isBusy()) {
				// A second select within 300 ms of the first counts as a double press. The action
				// itself runs on the next tick.
				if (lastClickTime != 0 && clock - lastClickTime < 300)
					clickAction = 2;
				else {
					clickAction = 1;
					nextCursor = 1;
				}
			}
		} else {
			int direction = -1;
			switch (delta) {
			case 50: // '2'
				onClick(0, direction);
				break;
			// Falls through to the '4' case with direction 1, so '6' moves right and '4' moves
			// left.
			case 54: // '6'
				direction = 1;
			case 52: // '4'
				onClick(direction, 0);
				break;
			case 56: // '8'
				direction = 1;
				onClick(0, direction);
				break;
			default:
				break;
			}
		}
		if (nextCursor == 0)
			lastClickTime = 0;
		else
			lastClickTime = clock;
		updateDrag();
		if (nextCursor != 0)
			setSelectedPile(selectedPile);
	}

	/**
	 * Applies a game-specific move entry during replay; forward is false when
	 * the entry is being undone.
	 */
	protected abstract void onFrame(boolean forward);

	public static final int currentScore() {
		return score;
	}

	/**
	 * Returns the current score.
	 */
	public final int score() {
		return score;
	}

	/**
	 * Adds points to the score and updates the saved total.
	 */
	protected final void addScore(int pts) {
		score += pts;
		// Keeps GameEngine.lastTime in step, including when score entries are undone.
		GameEngine.lastTime = score;
	}

	/**
	 * Advances game logic by the given time: handles pending clicks, replays
	 * queued moves, runs the end-of-game check and reports state changes.
	 */
	public final int tick(int i) {
		if (GameEngine.screenState == 2) {
			if (state == 1)
				waiting = true;
			else
				waiting = false;
		}
		clock += i;
		if (clickAction == 1) {
			onSelectPile();
			clickAction = -1;
		} else if (clickAction == 2) {
			onSelectAlt();
			clickAction = -1;
		}
		fullRepaint |= GameView.updateScroll(i);
		// State 5 reports 4 only after all animations and messages are done. State 9 reports 3 on
		// every tick, and entering any state above 5 reports 3 once.
		if (state == 5) {
			if (!GameView.hasPending() && !GameView.hasMessages())
				return 4;
		} else if (state == 9)
			return 3;
		if (nextTick == 0)
			nextTick = clock;
		// Logic runs in fixed 40 ms steps, and a long tick runs several steps to catch up. The
		// first call starts counting at the current clock.
		while (clock >= nextTick) {
			if (advanceFrame())
				refreshAfterMove();
			if (replayTo(false, true))
				refreshAfterMove();
			nextTick += 40;
		}
		// The end check works as a probe. It may queue moves, which are undone at once with
		// scoring off, so no bonus is claimed by the probe.
		if (!pendingDrag && !isBusy() && hand.size() == 0
				&& isPlaying() && pendingCommand) {
			if (tryFinish(false)) {
				refreshAfterMove();
			} else {
				scoringActive = false;
				int savedIndex = commandIndex;
				int result = checkEnd(true);
				int endIndex = commandIndex;
				scoringActive = true;
				commandIndex = savedIndex;
				settleAll();
				// On result 5 the probe's moves are kept and replayed afterwards with animation;
				// otherwise they are cut off.
				if (result == 5)
					commandIndex = endIndex;
				moves.setSize(commandIndex);
				if (result != 0) {
					applyCommand(3, false);
					pushNeutral();
					pushPhase(result);
					pushedNewEntries();
				}
			}
		}
		if (stateChanged) {
			stateChanged = false;
			if (state == 2 && previousState == 1)
				return 0;
			if (state > 5)
				return 3;
			return 0;
		}
		return 0;
	}

	private void refreshAfterMove() {
		refreshSelection();
		if (dragMode != 0)
			refreshDragState();
		updateDrag();
	}

	/**
	 * Advances one animation frame and returns whether any pending animation
	 * finished.
	 */
	public final boolean advanceFrame() {
		if (state == 2)
			elapsedTime += 40;
		int count = pileTotal;
		for (int i = 0; i < count; i++) {
			piles[i].changeFocus(i == selectedPile ? selectedDepth : -1);
		}

		repaintPending |= hand.changeFocus(0);
		tmpPos[0] = GameView.fixedToInt(dragPos[0]);
		tmpPos[1] = GameView.fixedToInt(dragPos[1]);
		GameView.moveToward(dragPos, cursorPos, 13107, 209715);
		// Repaints whenever the cursor's whole-pixel position changes.
		fullRepaint |= tmpPos[0] != GameView.fixedToInt(dragPos[0])
				|| tmpPos[1] != GameView.fixedToInt(dragPos[1]);
		boolean flag = false | expireEntries(false);
		hidden = false;
		fullRepaint |= GameView.hasPending();
		currentAnchorY = anchorY;
		return flag;
	}

	public final boolean expireEntries(boolean flag) {
		boolean landed = false;
		int i = GameView.pending.size();
		int j;
		for (j = 0; j < i; j++) {
			IntList intList = GameView.getPendingUnit(j);
			int k[] = GameView.getPendingData(j);
			if (k[0] == 0)
				continue;
			// A moving group is kept for timing[3] ms beyond its duration timing[0] before its
			// cards join the destination. Force lands everything at once.
			if (flag || clock > k[1] + timing[0] + timing[3]) {
				intList.transferTo(0, piles[k[6]], k[7], intList.size());
				notifyPile(k[6], flag);
				landed = true;
				k[0] = 0;
			}
		}

		// Finished entries are removed from the back, so the indices of entries not yet visited
		// stay valid.
		while (j-- > 0)
			if (GameView.getPendingData(j)[0] == 0)
				GameView.removePending(j);
		return landed;
	}

	public final void paint(Graphics g, boolean useStripes, int drawFlags) {
		if (hidden)
			return;
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		int finalFlags = CardGame.drawFlags & drawFlags;
		boolean scrollbar = (finalFlags & 1) > 0;
		boolean slider = (finalFlags & 2) > 0;
		repaintPending |= useStripes;
		fullRepaint |= repaintPending;
		if (!fullRepaint)
			return;
		paintLayers(g);
		int total = GameView.pending.size();
		for (int i = 0; i < total; i++) {
			IntList group = GameView.getPendingUnit(i);
			int data[] = GameView.getPendingData(i);
			GameView.interpolate(tmpPos, 0, data, clock, timing[0]);
			group.anchorX = tmpPos[0];
			group.anchorY = tmpPos[1];
			IntList target = piles[data[6]];
			switch (data[0]) {
			case 1:
				GameView.drawUnitAt(g, group, false);
				break;

			case 2:
				GameView.fillPosition(tmpPos, 0, target, target.size());
				// The progress value is 16.16 fixed point: 75 ms into a 150 ms move gives 32768,
				// halfway.
				GameView.drawProgress(g, tmpPos[0], tmpPos[1], group.peek(),
						65536 * (clock - data[1]) / timing[0],
						data[8] == 0, false);
				break;

			case 3:
				GameView.drawProgress(g, tmpPos[0], tmpPos[1], group.peek(),
						65536 * (clock - data[1]) / timing[0],
						data[8] == 0, false);
				break;

			default:
				break;
			}
		}

		if (scrollbar && isPlaying()) {
			int wrapW = GameView.screenWidth + 22;
			int wrapH = GameView.screenHeight + 28;
			// The cursor wraps around the screen with an 11 px margin at the sides and 14 px at
			// top and bottom. Adding wrapW keeps the modulo non-negative. Example: width 240 gives
			// wrapW 262, so x = -5 draws at 246.
			tmpPos[0] = ((GameView.fixedToInt(dragPos[0]) + wrapW) % wrapW) - 11;
			tmpPos[1] = ((GameView.fixedToInt(dragPos[1]) + wrapH) % wrapH) - 14;
			if (hand.size() > 0) {
				hand.anchorX = tmpPos[0];
				hand.anchorY = tmpPos[1];
				GameView.drawUnit(g, tmpPos[0], tmpPos[1], hand, 2, -1, false, false);
			}
		}
		if (scrollbar) {
			tmpPos[1] += 6;
			if (GameView.hasPending()) {
				GameView.setTimerValue(1);
				tmpPos[0] += 8;
			} else if (hand.size() > 0) {
				GameView.setTimerValue(2);
				tmpPos[0] += 2;
			} else {
				GameView.setTimerValue(0);
				tmpPos[0] += 8;
			}
			GameView.drawTimerIcon(g, tmpPos[0], tmpPos[1], 0);
		}
		if (slider)
			GameView.drawHeader(g, score());
		GameView.drawScroll(g);
		repaintPending = false;
		fullRepaint = false;
	}

	private void paintLayers(Graphics g) {
		GameView.drawBackground(g);
		for (int i = 0; i < pileTotal; i++)
			GameView.drawUnitAt(g, piles[i], hand.size() > 0);

		paintExtras(g);
		for (int i = 0; i < pileTotal; i++)
			piles[i].dirty = false;
	}

	public static final String formatElapsed() {
		int i = elapsedTime / 1000;
		int min = i / 60;
		int sec = i % 60;
		if (min >= 100) {
			min = 99;
			sec = 99;
		}
		// The digits overwrite positions 0, 1, 3 and 4, and position 2 keeps its loaded character.
		// 100 minutes or more show as 99 and 99. Example: 125000 ms gives the digits 0, 2, 0, 5.
		timeChars[0] = (char) (48 + min / 10);
		timeChars[1] = (char) (48 + min % 10);
		timeChars[3] = (char) (48 + sec / 10);
		timeChars[4] = (char) (48 + sec % 10);
		return new String(timeChars);
	}

	protected void onLayoutHook() {
	}

	/**
	 * Sends the cards in the hand back to the pile they were taken from, with
	 * animation.
	 */
	protected final void liftCards() {
		int sourcePile = CardGame.heldPile;
		int count = hand.size();
		int seq = CardGame.heldIndex;
		if (count == 0)
			return;
		int shift = 0;
		int index = GameView.addPending();
		IntList target = GameView.getPendingUnit(index);
		int pos[] = GameView.getPendingData(index);
		hand.transferTo(0, target, shift, count);
		pos[0] = 1;
		pos[1] = clock + timing[2];
		pos[2] = hand.anchorX;
		pos[3] = hand.anchorY;
		pos[6] = sourcePile;
		// A negative heldIndex puts the cards back on top of the source pile.
		pos[7] = seq >= 0 ? seq : piles[sourcePile].size();
		setTiming(150, 37);
		GameView.fillPositionNow(pos, 4, piles[pos[6]], -1);
		selectedDepth = piles[sourcePile].size();
	}

	/**
	 * Splits the message into lines and queues it, adding a points line when
	 * i is positive.
	 */
	protected void showPrompt(String s, int i) {
		if (s == null)
			return;
		boolean flag = false;
		// A message shorter than two characters adds no lines. Its single slot then holds the
		// points line, or stays null when i is 0.
		if (s.length() < 2)
			flag = true;
		String as[] = GameView.splitLines(s, 1, GameView.screenWidth - 16);
		int panelCount = as.length + (i > 0 ? 1 : 0);
		if (flag)
			panelCount = 1;
		String panels[] = new String[panelCount];
		int k = 0;
		if (!flag) {
			for (k = 0; k < as.length; k++)
				panels[k] = as[k];

		}
		if (i > 0)
			panels[k++] = Strings.formatString(messageTexts[7],
					new String[] { (new StringBuffer()).append(i).append("").toString() });
		GameView.enqueueMessage(panels);
	}

	/**
	 * Pushes a raw value onto the move list.
	 */
	public static void pushCount(int i) {
		moves.push(i);
	}

	/**
	 * Starts a new move segment with the default timing.
	 */
	protected static final void pushNeutral() {
		pushColorCode(150, 150);
	}

	/**
	 * Cuts off any redo history and starts a new move segment (marker 127)
	 * carrying the given timing values.
	 */
	protected static final void pushColorCode(int red, int green) {
		// Marker 127 goes in the top byte. The two timing values are stored in tens, capped at
		// 255, so they lose their last digit: (150, 37) is stored as 15 and 3 and replays as 150
		// and 30.
		int colorCode = 0x7f000000 | GameView.min(255, red / 10) << 16 | GameView.min(255, green / 10) << 8;
		// Cutting the list at the read position drops every undone entry, so any new move ends the
		// redo history.
		moves.setSize(commandIndex);
		moves.push(colorCode);
		pendingCommand = true;
	}

	/**
	 * Pushes a basic timed-step code to the move list.
	 */
	protected static final void pushStep(int command, int pile, int count, boolean fastMode) {
		pushTimedStep(command, pile, count, fastMode, true);
	}

	/**
	 * Pushes a card move entry to the move list.
	 */
	protected static final void pushTimedStep(int sourcePile, int destPile, int count, boolean hasDestAnchor,
			boolean useEffectiveTiming) {
		// Entry layout is 0xFFSSDDCC: flag byte, source pile, destination pile, count. Flag bit 1
		// makes replay instant, and bit 4 starts the animation at the hand when instantModeFlag is
		// set. Example: pushTimedStep(3, 5, 2, true, true) gives 0x04030502. Each of pile, pile
		// and count must fit in one byte, or it spills into the next field.
		moves.push(((useEffectiveTiming ? 0 : 1) | (hasDestAnchor ? 4 : 0)) << 24 | sourcePile << 16 | destPile << 8
				| count << 0);
	}

	/**
	 * Pushes a move entry that moves a single card from a given position.
	 */
	protected static final void pushMark(int sourcePile, int destPile, int count, boolean markOnMovement) {
		moves.push((2 | (markOnMovement ? 4 : 0)) << 24 | sourcePile << 16 | destPile << 8 | count << 0);
	}

	/**
	 * Convenience wrapper that delegates to pushRepeatWith with
	 * hasDestAnchor=true.
	 */
	protected static final void pushSteps(int sourcePile, int destPile, int count) {
		pushRepeatWith(sourcePile, destPile, count, true);
	}

	/**
	 * Pushes count single-card moves from sourcePile to destPile onto the
	 * move list.
	 */
	protected static final void pushRepeatWith(int sourcePile, int destPile, int count, boolean hasDestAnchor) {
		while (count-- > 0)
			pushTimedStep(sourcePile, destPile, 1, false, hasDestAnchor);
	}

	/**
	 * Pushes a pile limit change to the move list.
	 */
	protected static final void pushLink(int sourcePile, int destPile) {
		moves.push(0x10000000 | sourcePile << 16 | destPile << 8);
	}

	/**
	 * Pushes a score change to the move list.
	 */
	protected static final void pushJump(int count) {
		// Only the low 16 bits are kept, and replay reads them back as a signed short. Negative
		// points therefore survive: pushJump(-5) stores 0xfffb and undoes as +5. Values outside
		// -32768 to 32767 wrap.
		moves.push(0x20000000 | count & 0xffff);
	}

	/**
	 * Pushes a command entry to the move list.
	 */
	private static final void pushCommand(int command, int pile, int count) {
		moves.push(0x30000000 | command << 16 | pile << 8 | count << 0);
	}

	/**
	 * Pushes a state transition from the current state onto the move list.
	 */
	protected static final void pushPhase(int command) {
		// Records the current state as well as the new one, so undo can restore the state it left.
		pushCommand(49, state, command);
	}

	/**
	 * Moves the read position forward past the next segment, so that it gets
	 * replayed. Returns false if there is nothing to replay.
	 */
	public static final boolean pushedNewEntries() {
		return pushNewEntries(true);
	}

	public static final boolean pushNewEntries(boolean flag) {
		if (commandIndex == moves.size())
			return false;
		instantModeFlag = flag;
		// The entry at the read position is skipped unconditionally, because it is the segment's
		// own 127 marker. Reading then stops just before the next marker, so one call advances
		// exactly one segment.
		moves.getAt(commandIndex++);
		while (commandIndex < moves.size())
			if (moves.getAt(commandIndex++) >> 24 == 127) {
				commandIndex--;
				break;
			}
		return true;
	}

	/**
	 * Moves the read position back to the start of the previous segment, so
	 * that it gets undone. Returns false if already at the beginning.
	 */
	public static final boolean stepBack() {
		if (commandIndex == 0)
			return false;
		instantModeFlag = false;
		// Stops at the previous marker or at index 0, whichever comes first, so one undo never
		// crosses a segment boundary.
		while (moves.getAt(--commandIndex) >> 24 != 127 && commandIndex > 0)
			;
		return true;
	}

	/**
	 * Replays or undoes queued moves until the replay mark reaches the read
	 * position or an animated entry has to wait.
	 */
	private final boolean replayTo(boolean force, boolean instantColorToggle) {
		boolean changed = false;
		// If animations are pending and there is no lock time, replay waits until the view has
		// landed them.
		if (GameView.hasPending() && timing[1] == 0)
			return false;
		// Caps the history while playing. Everything before the first marker at or after the
		// middle is dropped, so the list still starts with a marker, and both indices shift by the
		// same amount. Example: 1200 entries with a marker at 604 keep 596 entries and lower both
		// indices by 604.
		if ((state == 2 || state == 3) && moves.size() > 1000) {
			int mid = moves.size() / 2;
			for (int code = moves.getAt(mid); code >> 24 != 127; code = moves.getAt(++mid))
				;
			moves.openGap(mid, -mid);
			CardGame.commandMark -= mid;
			commandIndex -= mid;
		}
		while ((force || lockUntil < clock) && CardGame.commandMark != commandIndex) {
			boolean forward = CardGame.commandMark < commandIndex;
			int nextToken = 0;
			int currentMove;
			// When undoing, the replay mark walks back to the segment's marker to pick up its
			// timing, because the marker sits before the entries being undone.
			if (!forward) {
				int idx = CardGame.commandMark;
				do
					nextToken = moves.getAt(--idx);
				while (nextToken >> 24 != 127 && idx > 0);
				currentMove = moves.getAt(--CardGame.commandMark);
			} else {
				currentMove = moves.getAt(CardGame.commandMark++);
				if (currentMove >> 24 == 127)
					nextToken = currentMove;
			}
			if (nextToken != 0)
				setAnchor((nextToken >> 16 & 0xff) * 10, (nextToken >> 8 & 0xff) * 10);
			setTiming(timingX, timingY);
			changed = true;
			// An animated entry stops the loop and blocks further replay for timing[1] ms. Forced
			// replay ignores that lock.
			if (applyEntry(currentMove, forward, force, instantColorToggle)) {
				lockUntil = clock + timing[1];
				break;
			}
		}
		return changed;
	}

	/**
	 * Returns true if any animations are in progress or there are queued
	 * moves not yet replayed.
	 */
	protected final boolean isBusy() {
		return GameView.hasPending() || commandMark != commandIndex;
	}

	/**
	 * Applies a single move entry to the game model. The top byte selects the
	 * entry type: 0x00 card move, 0x10 limit change, 0x20 score change, 0x30
	 * state change, 0x40 card swap, 0xA0 game-specific. Returns true if the
	 * entry started an animation.
	 */
	private final boolean applyEntry(int token, boolean isRedo, boolean force, boolean instantColorToggle) {
		int flags = 0xff & token >> 24;
		int high = 0xff & token >> 16;
		int mid = 0xff & token >> 8;
		int low = 0xff & token >> 0;
		lastSourcePile = -1;
		lastTargetPile = -1;
		boolean hasTimedAnchor;
		// Forced entries are applied straight to the piles and start no animation.
		if (!force) {
			if (state == 1) {
			}
			hasTimedAnchor = true;
		} else {
			hasTimedAnchor = false;
		}
		boolean animated;
		switch (flags & 0xf0) {
		case 0: {
			int action = flags & 3;
			if (action == 1)
				hasTimedAnchor = false;
			int sourcePile;
			int targetPile;
			int startPos;
			int insertPos;
			int count;
			// Redo takes count cards from the top of the pile in the second byte, or for action 2
			// the single card at index low. Undo swaps source and destination and, for action 2,
			// puts the card back at index low.
			if (isRedo) {
				sourcePile = high;
				targetPile = mid;
				startPos = action == 2 ? low : piles[sourcePile].size() - low;
				insertPos = -1;
				count = action == 2 ? 1 : low;
			} else {
				count = action == 2 ? 1 : low;
				sourcePile = mid;
				targetPile = high;
				startPos = piles[sourcePile].size() - count;
				insertPos = action == 2 ? low : -1;
			}
			moveCard(sourcePile, startPos, targetPile, insertPos, count, (flags & 4) != 0, force,
					instantColorToggle);
			animated = hasTimedAnchor;
			break;
		}

		case 16: {
			int pileIndex = high;
			int delta = mid;
			// Redo lowers the limit by delta and undo raises it by the same amount, so the pair
			// cancels exactly.
			if (isRedo)
				piles[pileIndex].setLimit(piles[pileIndex].getLimit() - delta);
			else
				piles[pileIndex].setLimit(piles[pileIndex].getLimit() + delta);
			if (hasTimedAnchor) {
				setTiming(timingX / 2, timingY / 2);
				recordMove(2, pileIndex, pileIndex, -1, clock, isRedo, false);
			}
			animated = hasTimedAnchor;
			break;
		}

		case 32: {
			short points = (short) (token & 0xffff);
			if (isRedo)
				addScore(points);
			else
				addScore(-points);
			animated = false;
			break;
		}

		case 48:
			switch (high) {
			case 49: {
				int fromState = mid;
				int toState = low;
				// Redo switches to the recorded target state, undo back to the state that was
				// left.
				if (isRedo) {
					applyCommand(toState, force);
					break;
				}
				applyCommand(fromState, force);
				break;
			}
			default:
				break;
			}
			animated = false;
			break;

		case 64: {
			int first = high;
			int second = mid;
			if (hasTimedAnchor) {
				boolean fromHand = (flags & 4) != 0 && instantModeFlag;
				recordMove(1, second, first, -1, clock, false, false);
				recordMove(1, first, second, -1, clock, false, fromHand);
			} else {
				int firstSize = piles[first].size();
				piles[first].insert(firstSize - 1, piles[second].pop());
				piles[first].transferTo(-1, piles[second], -1, 1);
				if (instantColorToggle) {
					notifyPile(first, force);
					notifyPile(second, force);
				}
			}
			animated = hasTimedAnchor;
			break;
		}

		case 160:
			onFrame(isRedo);
			animated = false;
			break;

		default:
			animated = false;
			break;
		}
		return animated;
	}

	private final void moveCard(int sourcePile, int startPos, int destPile, int insertPos, int count,
			boolean reverse, boolean force, boolean instantColorToggle) {
		boolean targetWasEmpty = piles[sourcePile].canHold(0);
		IntList destEntry = piles[destPile];
		if (!force) {
			int slice = GameView.addPending();
			IntList group = GameView.getPendingUnit(slice);
			int anim[] = GameView.getPendingData(slice);
			anim[9] = sourcePile;
			anim[6] = destPile;
			anim[7] = insertPos;
			piles[sourcePile].transferTo(startPos, group, 0, count);
			if (instantColorToggle)
				notifyPile(sourcePile, force);
			int total = 0;
			// Cards already flying to the same pile are counted, so this group lands after them
			// rather than at the same spot.
			for (int j = 0; j < GameView.pending.size() - 1; j++)
				if (GameView.getPendingData(j)[6] == anim[6])
					total += GameView.getPendingUnit(j).size();

			boolean targetCanHold = destEntry.canHold(total + 1);
			if (targetCanHold != targetWasEmpty) {
				anim[0] = 3;
			} else {
				anim[0] = 1;
				group.setLimit(targetCanHold ? 1 : 0);
			}
			anim[8] = targetWasEmpty ? 1 : 0;
			// Each animation starts timing[2] ms after the current clock.
			anim[1] = clock + timing[2];
			if (reverse && instantModeFlag) {
				anim[2] = hand.anchorX;
				anim[3] = hand.anchorY;
			} else {
				GameView.fillPosition(anim, 2, piles[sourcePile], startPos);
			}
			GameView.fillPositionNow(anim, 4, destEntry, destEntry.size() + total);
		} else {
			piles[sourcePile].transferTo(startPos, destEntry, insertPos, count);
			if (instantColorToggle) {
				notifyPile(sourcePile, force);
				notifyPile(destPile, force);
			}
		}
		lastSourcePile = sourcePile;
		lastTargetPile = destPile;
	}

	private final int recordMove(int type, int sourcePile, int destPile, int startPos, int time, boolean isEmpty,
			boolean reverse) {
		int index = GameView.addPending();
		int data[] = GameView.getPendingData(index);
		data[0] = type;
		data[9] = sourcePile;
		data[6] = destPile;
		data[7] = startPos;
		data[1] = time + timing[2];
		data[8] = isEmpty ? 1 : 0;
		if (reverse) {
			data[2] = hand.anchorX;
			data[3] = hand.anchorY;
		} else {
			GameView.fillPosition(data, 2, piles[sourcePile], -1);
		}
		GameView.fillPositionNow(data, 4, piles[destPile], -1);
		IntList intList = GameView.getPendingUnit(index);
		piles[sourcePile].transferTo(-1, intList, -1, 1);
		lastSourcePile = sourcePile;
		lastTargetPile = destPile;
		return index;
	}

	/**
	 * Sets the visible height below the banner and the animation delays for
	 * the given drag mode, then updates which piles are disabled.
	 */
	public final void startRound(Banner banner, int dragMode) {
		int remaining = GameView.screenHeight;
		if (banner != null)
			remaining -= banner.getHeight() + 50 * Strings.getMarginScale() / 100;
		anchorY = GameView.intToFixed(remaining);
		CardGame.dragMode = dragMode;
		if (dragMode != 0) {
			if (gameType == 2)
				timing[2] = 0;
			else
				timing[2] = 800;
			// timing[2] delays the start of each animation, and timing[3] holds it before landing.
			timing[3] = 400;
		} else {
			timing[2] = 0;
			timing[3] = 0;
		}
		pendingDrag = true;
		repaintPending = true;
		lastSourcePile = -1;
		lastTargetPile = -1;
		refreshDragState();
	}

	private void refreshDragState() {
		boolean disabled = dragMode != 0;
		// This pass disables no pile before state 2. Drag mode 1 keeps the last source and
		// destination piles enabled.
		if (state < 2)
			disabled = false;
		for (int i = 0; i < pileTotal; i++)
			piles[i].disabled = disabled;

		if (!disabled)
			return;
		if (dragMode == 1) {
			if (lastSourcePile >= 0)
				piles[lastSourcePile].disabled = false;
			if (lastTargetPile >= 0)
				piles[lastTargetPile].disabled = false;
		}
	}

	/**
	 * Removes all queued messages.
	 */
	public final void clearPending() {
		if (GameView.hasMessages())
			GameView.messages.removeAllElements();
	}

	/**
	 * Finishes all pending animations and replays all queued moves at once.
	 */
	public final void settleAll() {
		expireEntries(true);
		replayTo(true, false);
	}

	/**
	 * Finishes all animations, returns the hand to its pile, replays the
	 * queued moves and clears the messages. A finished game switches to the
	 * final message.
	 */
	public final void endTurn() {
		// liftCards starts a new animation, so pending entries are landed once before it and once
		// after it.
		expireEntries(true);
		liftCards();
		expireEntries(true);
		replayTo(true, false);
		lockUntil = 0;
		refreshSelection();
		clearPending();
		repaintPending = true;
		if (state == 5) {
			paused = false;
			applyCommand(11, true);
		}
	}

	/**
	 * Serializes the base game state: selected pile, selected depth, min
	 * depth, elapsed time, state, undo flag, score, and bonus flags.
	 */
	public void saveBase(DataOutputStream ds) throws IOException {
		ds.writeInt(selectedPile);
		ds.writeInt(selectedDepth);
		ds.writeInt(minDepth);
		ds.writeInt(elapsedTime);
		ds.writeInt(state);
		ds.writeBoolean(canUndo);
		ds.writeInt(score);
		// Writes one byte per bonus flag. loadBase reads the same fields in the same order, so the
		// two must change together.
		for (int i = 0; i < totalCompletedSets; i++)
			ds.writeByte(revealed[i] ? 1 : 0);

	}

	/**
	 * Load the base game state
	 */
	public void loadBase(DataInputStream ds) throws IOException {
		setSelectedPile(ds.readInt());
		selectedDepth = ds.readInt();
		minDepth = ds.readInt();
		elapsedTime = ds.readInt();
		int st = ds.readInt();
		applyCommand(st, true);
		canUndo = ds.readBoolean();
		score = ds.readInt();
		GameEngine.lastTime = score;
		// Reallocated to this game's size before reading.
		revealed = new boolean[totalCompletedSets];
		for (int i = 0; i < totalCompletedSets; i++)
			revealed[i] = ds.readByte() == 1;

		updateDrag();
	}

	/**
	 * Serializes the game's state.
	 */
	public abstract void saveState(DataOutputStream dataoutputstream) throws IOException;

	/**
	 * Load the game general state
	 */
	public abstract void loadState(DataInputStream datainputstream) throws IOException;

	/**
	 * Lays out piles across the 2D grid. Calculates horizontal spacing and the
	 * vertical offsets (rowOffsets) of each row; rows with a positive extra
	 * count share the leftover height.
	 */
	public void layoutPiles(int vExtras[], int vTopShift, int vBotShift, boolean symmetric, boolean addForcedRedeals) {
		// Cards are 55 px wide with 1 px between columns. About a quarter of the spare width, at
		// most 19 px per gap, widens the column step. Example: width 240 and 4 columns leave 17
		// px, which gives 1 px per gap, step 57 and originX 7.
		int horizontalGap = GameView.screenWidth - columnCount * 55 - (columnCount - 1) * 1;
		int overlapPerCard = 0;
		if (horizontalGap > 0) {
			// With spare width, columnCount must be above 1, since the spare width is divided by
			// the number of gaps.
			overlapPerCard = horizontalGap * 10 / 40 / (columnCount - 1);
			if (overlapPerCard > 19)
				overlapPerCard = 19;
			horizontalGap -= (columnCount - 1) * overlapPerCard;
		}
		originX = horizontalGap / 2;
		rowStep = 56 + overlapPerCard;
		pileGap = 10;
		int availableHeight = Strings.getAvailableHeight()
				- vTopShift - vBotShift - rowCount * 60
				- (rowCount - 1) * 1;
		if (symmetric)
			availableHeight -= 7;
		int reserved = 0;
		int count = 0;
		for (int i = 0; i < rowCount; i++) {
			if (vExtras[i] < 0)
				availableHeight += 0;
			if (vExtras[i] > 0)
				count += vExtras[i];
		}
		// Each unit of positive extra count takes 7 px; whatever height is left is spare.
		int spareHeight = availableHeight - count * 7;
		int groupOverlap = 0;
		minPileGap = 0;
		int remainder;
		if (spareHeight > 0) {
			int step = 55;
			// With spare height, rowCount must be above 1 for the same reason.
			groupOverlap = spareHeight * 10 / step / (rowCount - 1);
			if (groupOverlap > 29)
				groupOverlap = 29;
			remainder = spareHeight - (rowCount - 1) * groupOverlap;
			step -= 10;
			if (count > 0) {
				int pushAllowed = remainder * 20 / step;
				if (pushAllowed > 40 * count)
					pushAllowed = 40 * count;
				remainder -= pushAllowed;
				reserved = pushAllowed + count * 7;
				minPileGap = reserved / count;
			}
		} else {
			minPileGap = 7;
			if (count > 0) {
				int leftover = spareHeight + count * 7;
				if (leftover > 0)
					reserved = leftover;
			}
			remainder = 0;
		}
		groupOverlap++;
		rowOffsets = new int[rowCount + 1];
		// 40 percent of the leftover height becomes the top margin: 30 px left gives 12 px.
		rowOffsets[0] = vTopShift + remainder * 10 / 25;
		for (int i = 0; i < rowCount; i++) {
			if (vExtras[i] < 0)
				rowOffsets[i] += 0;
			if (vExtras[i] > 0) {
				// Rows share reserved in proportion to their extra counts. Reserved and count
				// shrink as rows are served, so the last row takes the rounding remainder.
				// Example: 50 px over extras 1 and 2 gives 16, then 34.
				int share = reserved * vExtras[i] / count;
				rowOffsets[i + 1] += share;
				reserved -= share;
				count -= vExtras[i];
			}
			// Each row starts one card height of 60 px plus groupOverlap below the previous row;
			// the increment above already covers the 1 px gap.
			rowOffsets[i + 1] += rowOffsets[i] + 60 + groupOverlap;
		}
		pileGapPx = GameView.intToFixed(minPileGap);
		if (pileGap < minPileGap)
			pileGap = minPileGap;
		if (addForcedRedeals)
			positionCards();
	}

	/**
	 * Positions all piles after layout changes and sets each pile's maximum
	 * length from the distance to the next used cell in the pile's direction.
	 */
	public void positionCards() {
		for (int i = 0; i < rowCount; i++) {
			int currentX = originX;
			for (int j = 0; j < columnCount; j++) {
				int eltDef = cells[i][j];
				if (eltDef < 0x1000) {
					IntList piledef = piles[eltDef];
					piledef.anchorX = currentX;
					piledef.anchorY = rowOffsets[i];
					switch (piledef.kind) {
					case 0:
					case 1:
					case 2:
					case 3:
						int endY = i;
						int endX;
						// Walks along the pile's direction until it meets another pile's cell or
						// the grid edge.
						for (endX = j; endX < columnCount
								&& endY < rowCount; endY += GameView.dirY[piledef.kind]) {
							int otherDef = cells[endY][endX];
							if (otherDef < 0x1000 && otherDef != eltDef)
								break;
							endX += GameView.dirX[piledef.kind];
						}

						switch (piledef.kind) {
						case 0:
						case 2:
							// Vertical kinds may grow to the next pile's row, less one card height
							// and 1 px. Horizontal kinds may grow to the next pile's column, less
							// one card width and 1 px.
							piledef.maxLength = rowOffsets[endY] - rowOffsets[i] - 60 - 1;
							break;

						case 1:
						case 3:
							piledef.maxLength = rowStep * (endX - j) - 55 - 1;
							break;

						default:
							break;
						}
						break;

					default:
						break;
					}
				}
				currentX += rowStep;
			}
		}
	}

	/**
	 * Places the pile cardId at the grid position (col, row) and sets its
	 * layout parameters.
	 */
	public void setCellCard(int cardId, int col, int row, int kind, int packOffset, int numCards, int renderFlags) {
		IntList pile = piles[cardId];
		cells[row][col] = cardId;
		pile.setLayout(0, 0, kind, packOffset, 0, numCards, renderFlags);
	}

	/**
	 * Marks count cells along the given direction from position (col, row) as
	 * continuation cells that point back to the pile.
	 */
	public void markCells(int col, int row, int direction, int count) {
		if (cells == null) {
			return;
		}
		for (int i = 0; i < count; i++) {
			col += GameView.dirX[direction];
			row += GameView.dirY[direction];
			// Continuation cells store the reversed direction from bit 20 upward, plus 0x10000, so
			// pileAt can step back to the owning pile. Example: direction 1 stores 3 << 20 |
			// 0x10000 = 0x310000.
			cells[row][col] = (direction ^ 2) << 20 | 0x10000;
		}
	}

	/**
	 * Deals every pile its width cards from the given IntList at once and sets
	 * each pile's limit (to its dealt count when flag is true).
	 */
	void copyPiles(IntList intList, boolean flag) {
		for (int i = 0; i < pileTotal; i++) {
			IntList otherList = piles[i];
			int k = otherList.width;
			intList.transferTail(otherList, k);
			otherList.setLimit(flag ? k : otherList.height);
		}

		intList.setLimit(intList.size());
	}

	protected void setCell(int pile, int col, int row) {
		if (pile < 0)
			pile = 0x1000;
		cells[row][col] = pile;
	}

	protected int getCell(int col, int row) {
		int col1 = cells[row][col];
		return col1 < 0x1000 ? col1 : -1;
	}

	protected final void setSelectedPile(int pile) {
		selectedPile = pile;
		int rows = cells.length;
		int cols = cells[0].length;
		int col = 0;
		int row;
		for (row = 0; row < rows; row++) {
			for (col = 0; col < cols && cells[row][col] != selectedPile; col++)
				;
			if (col < cols)
				break;
		}

		cursorCol = col;
		cursorRow = row;
		moveDx = 0;
		moveDy = 0;
	}

	protected boolean moveSelection(int moveDx, int moveDy, int axisMode) {
		int oldPile = selectedPile;
		previousPile = oldPile;
		// A vertical move first steps through the pile's selectable depth, and leaves the pile
		// only beyond minDepth or maxDepthLimit.
		if (moveDy < 0) {
			if (selectedDepth > minDepth) {
				selectedDepth--;
				return false;
			}
		} else if (moveDy > 0 && selectedDepth < maxDepthLimit) {
			selectedDepth++;
			return false;
		}
		int rows = cells.length;
		int cols = cells[0].length;
		// While the direction repeats, the remembered column or row is kept, so moving across a
		// short pile returns to the same line afterwards. A new direction locates the cursor again
		// from the selected pile.
		int pileChanged = (moveDx != CardGame.moveDx || moveDy != CardGame.moveDy) ? 1 : 0;
		CardGame.moveDx = moveDx;
		CardGame.moveDy = moveDy;
		if (pileChanged != 0) {
			int col = 0;
			int row;
			for (row = 0; row < rows; row++) {
				for (col = 0; col < cols && cells[row][col] != selectedPile; col++)
					;
				if (col < cols)
					break;
			}

			cursorCol = col;
			cursorRow = row;
		}
		int testPos[] = new int[] {
				cursorCol, cursorRow
		};
		int matchMode = 0;
		matchMode |= moveDx != 0 && axisMode == 1 ? 1 : 0;
		matchMode |= moveDy != 0 && axisMode == 2 ? 1 : 0;
		findNextTarget(testPos, moveDx, moveDy, selectedPile, matchMode == 0);
		if (moveDx != 0)
			cursorCol = testPos[0];
		if (moveDy != 0)
			cursorRow = testPos[1];
		selectedPile = pileAt(testPos[0], testPos[1]);
		int deltaX = piles[selectedPile].anchorX - piles[oldPile].anchorX;
		int deltaY = piles[selectedPile].anchorY - piles[oldPile].anchorY;
		// A jump against the input direction means the selection wrapped; its sign tells
		// updateDrag to shift the animated cursor.
		dragDeltaX = moveDx * deltaX < 0 ? moveDx : 0;
		dragDeltaY = moveDy * deltaY < 0 ? moveDy : 0;
		return true;
	}

	private void findNextTarget(int p[], int moveDx, int moveDy, int currentPile, boolean requirePile) {
		int rows = cells.length;
		int cols = cells[0].length;
		int maxDist = GameView.max(cols, rows);
		int col = p[0];
		int row = p[1];
		do {
			// The grid wraps both ways, and the search ends after a full lap back to the start
			// cell.
			col = (col + moveDx + cols) % cols;
			row = (row + moveDy + rows) % rows;
			int found = pileAt(col, row);
			// In needsReset mode, empty cells and piles with limit 0 are passed over.
			if (needsReset && (found == -1 || piles[found].getLimit() == 0))
				found = currentPile;
			if (found != currentPile) {
				int limit = requirePile ? maxDist * 2 : 2;
				for (int dist = 1; dist < limit; dist++) {
					// Tries the cell itself, then cells 1, 1, 2, 2 and so on across the movement,
					// alternating sides. Without requirePile only the cell itself is tried.
					int sign = ((dist & 1) << 1) - 1;
					int tc = col + sign * (dist >> 1) * moveDy;
					int tr = row - sign * (dist >> 1) * moveDx;
					if (tc < 0 || tc >= cols || tr < 0 || tr >= rows)
						continue;
					int test = pileAt(tc, tr);
					if (test < 0 || test == currentPile || piles[test].disabled)
						continue;
					p[0] = tc;
					p[1] = tr;
					return;
				}
			}
		} while (col != p[0] || row != p[1]);
	}

	private int pileAt(int col, int row) {
		// Follows continuation cells until it reaches a pile cell or an empty one.
		while (cells[row][col] > 0x1000) {
			int dir = (cells[row][col] & 0xfff0000) >> 20;
			col += GameView.dirX[dir];
			row += GameView.dirY[dir];
		}
		int p = cells[row][col];
		return p != 0x1000 ? p : -1;
	}

	/**
	 * @return true if rule permits placing card k on card j; always true while
	 *         autoFill is set
	 */
	protected final boolean checkRule(int rule, int k, int j) {
		if (autoFill)
			return true;
		switch (rule) {
		default:
			break;

		case 1:
			return isRankStep(k, j);

		case 2:
			return isAlternatingStack(k, j);

		case 3:
			return isSameSuitStep(k, j);

		case 4:
			return sameRank(k, j);
		}
		return true;
	}

	/**
	 * Claims the bonus for the pile's card count and, while playing, shows the
	 * matching message with its points.
	 */
	protected void revealCards(int queuedPile, boolean hudSync, boolean refreshCache, boolean useSwapPairs) {
		if (piles[queuedPile].size() == 0)
			return;
		IntList intList = piles[queuedPile];
		int k = intList.size();
		int l;
		if (refreshCache)
			l = intList.peek() >> 4;
		else
			l = queuedPile % cardsPerGroup;
		int groupTotal = groupCounts.length;
		int group = claimBonus(k, l);
		if (!useSwapPairs && group >= 0 && (state == 2 || state == 3)) {
			String s;
			if (hudSync) {
				if (group == groupTotal - 1) {
					int msgIndex = 3;
					if (gameType == 4 || gameType == 6)
						msgIndex = 9;
					s = messageTexts[msgIndex];
				} else {
					int rankId = intList.getAt(groupThresholds[group] - 1) & 0xf;
					s = Strings.formatString(messageTexts[0], new String[] {
							rankTexts[rankId - 1]
					});
				}
			} else {
				int threshold = groupThresholds[group];
				s = Strings.formatString(messageTexts[1], new String[] {
						Integer.toString(threshold)
				});
			}
			showPrompt(s, groupCounts[group]);
		}
	}

	protected int claimBonus(int totalCheck, int suitIndex) {
		if (scoringActive) {
			int setSize = groupCounts.length;
			for (int i = 0; i < setSize; i++) {
				// Only the first unclaimed threshold reached is claimed per call. While scoring is
				// inactive, nothing is marked or scored.
				if (totalCheck >= groupThresholds[i]
						&& !revealed[i * cardsPerGroup + suitIndex]) {
					revealed[i * cardsPerGroup + suitIndex] = true;
					addScore(groupCounts[i]);
					return i;
				}
			}

		}
		return -1;
	}

	protected void showRunMessage(int queuedPile, boolean hudSync, int variantSeed) {
		IntList intList = piles[queuedPile];
		int k = intList.size();
		int prevCard = -1;
		int suit = 0;
		int runLength = 0;
		int increment = 0;
		for (int j = intList.getLimit(); j < k; j++) {
			int cardId = intList.getAt(j);
			// Since ids encode suit and rank, an id one lower is the same suit one rank down, and
			// it continues the run.
			if (cardId == prevCard - 1) {
				runLength++;
				int group = claimBonus(runLength + increment, suit);
				if (group >= 0) {
					int needed = groupThresholds[group] - increment;
					String s;
					// A needed count of 13 shows the full-suit message instead of the count.
					if (needed == 13) {
						int msg = 3;
						if (gameType == 4 || gameType == 6)
							msg = 9;
						s = messageTexts[msg];
					} else {
						s = Strings.formatString(messageTexts[1], new String[] {
								Integer.toString(needed)
						});
					}
					showPrompt(s, groupCounts[group]);
				}
			} else {
				suit = (cardId & 0x30) >> 4;
				runLength = 1;
				increment = 0;
				int srcPile = piles[variantSeed].size();
				for (int pos = 0; pos < srcPile; pos++) {
					int extraCardSuit = (piles[variantSeed].getAt(pos) & 0x30) >> 4;
					// Cards of the run's suit already in pile variantSeed count toward the run
					// length.
					if (extraCardSuit == suit)
						increment++;
				}

			}
			prevCard = cardId;
		}

	}

	protected void updateSelectionLimits(int rule, boolean highlightCurrent, int rangeEnd, int suitMask) {
		int pileSize = piles[selectedPile].size();
		if (pileSize > 0)
			pileSize--;
		maxDepthLimit = pileSize;
		minDepth = pileSize;
		if (hand.size() == 0 && selectedPile >= rangeEnd
				&& selectedPile < rangeEnd + suitMask) {
			IntList cl = piles[selectedPile];
			if (cl.size() > 0) {
				int l = cl.effectiveCount();
				// Extends the selection downward while checkRule accepts each lower card with the
				// card above it, but never into the first effectiveCount cards.
				for (; minDepth > l
						&& checkRule(rule, cl.getAt(minDepth - 1),
								cl.getAt(minDepth)); minDepth--)
					;
			}
		}
		if (highlightCurrent)
			selectedDepth = minDepth;
		else if (selectedDepth < minDepth)
			selectedDepth = minDepth;
		else if (selectedDepth > pileSize)
			selectedDepth = pileSize;
		// After a wrapped vertical move the depth jumps to the matching end: upward selects the
		// top card, downward the deepest selectable card.
		if (dragDeltaY < 0)
			selectedDepth = pileSize;
		else if (dragDeltaY > 0)
			selectedDepth = minDepth;
	}

	protected void resetSelectionLimits() {
		int pileSize = piles[selectedPile].size();
		if (pileSize > 0)
			pileSize--;
		minDepth = pileSize;
		selectedDepth = pileSize;
		maxDepthLimit = pileSize;
	}

	protected boolean liftHeld() {
		int count = piles[selectedPile].size() - selectedDepth;
		if (count > 0) {
			piles[selectedPile].transferTail(hand, count);
			heldPile = selectedPile;
			heldIndex = -1;
			refreshSelection();
			return true;
		}
		return false;
	}

	protected void dropHand() {
		if (!piles[selectedPile].disabled) {
			int i = hand.size();
			if (heldPile != selectedPile) {
				// The hand goes back to its source pile first, so the queued move starts from the
				// real pile contents.
				hand.transferTail(piles[heldPile], i);
				moveRun(heldPile, selectedPile, i, false);
			} else {
				liftCards();
			}
			if (!GameEngine.levelWon) {
				for (int j = 0; j < pileTotal; j++)
					piles[j].disabled = false;

			}
		}
	}

	/**
	 * Drops the hand on the first enabled pile other than the source.
	 */
	protected boolean tryDropAnywhere() {
		if (hand.size() > 0)
			for (int i = 1; i < pileTotal; i++)
				if ((autoFill && (i < lockStart || i >= lockStart + lockCount)) || piles[i].disabled
						|| i == heldPile)
					continue;
				else {
					int j = hand.size();
					hand.transferTail(piles[heldPile], j);
					moveRun(heldPile, i, j, false);
					for (int k = 0; k < pileTotal; k++)
						piles[k].disabled = false;

					if (autoFill) {
						endLevel(2);
					}
					return true;
				}

		return false;
	}

	/**
	 * Starts a new move segment and moves count cards between piles.
	 */
	protected void moveRun(int srcPile, int dstPile, int count, boolean derive) {
		pushNeutral();
		moveStack(srcPile, dstPile, count, derive);
	}

	/**
	 * Starts a new move segment and moves the card at fromIndex to dstPile.
	 */
	protected void moveAndPop(int srcPile, int dstPile, int fromIndex) {
		pushNeutral();
		// The count byte holds the card's index in the source pile, so undo can put the card back
		// at that position.
		pushMark(srcPile, dstPile, fromIndex, false);
		int newSize = piles[srcPile].size() - 1;
		if (newSize > 0 && piles[srcPile].getLimit() >= newSize)
			pushLink(srcPile, 1);
		pushedNewEntries();
	}

	/**
	 * Queues a move of count cards, one at a time when eagerPlace is set, and
	 * lowers the source limit when its covered card becomes the top.
	 */
	protected void moveStack(int srcPile, int dstPile, int count, boolean eagerPlace) {
		if (eagerPlace) {
			// Single-card entries replay one after another, each waiting for its animation.
			for (int k = 0; k < count; k++)
				pushStep(srcPile, dstPile, 1, false);

		} else {
			pushStep(srcPile, dstPile, count, true);
		}
		// If the card left on top lies within the source's limit, the limit drops by one together
		// with the move. Example: 5 cards with limit 3, moving 2 leaves 3, so the limit becomes 2.
		int i = piles[srcPile].size() - count;
		if (i > 0) {
			int j = piles[srcPile].getLimit();
			if (j >= i) {
				pushLink(srcPile, 1);
			}
		}
		pushedNewEntries();
	}

	/**
	 * Disables every pile that can't take the current hand (or, with an
	 * empty hand, every empty pile).
	 */
	protected void computeDropAllowances(int ruleType, int eagerPlace, boolean restrictToEmpty, int emptyPileStart,
			int emptyPileCount, int foundationStart, int foundationCount) {
		for (int i = 0; i < pileTotal; i++) {
			boolean allow = false;
			IntList targetPile = piles[i];
			if (hand.size() == 0) {
				// With an empty hand, piles holding cards or with selection 14 stay enabled.
				allow = targetPile.size() > 0 || targetPile.selection == 14;
			} else {
				int handCard = hand.getAt(0);
				int rank = handCard & 0xf;
				if (heldPile == i) {
					allow = true;
				} else if (i >= emptyPileStart
						&& i < emptyPileStart + emptyPileCount) {
					// An empty pile takes any card when eagerPlace is 2, only a King when it is 0,
					// and nothing otherwise.
					if (targetPile.size() == 0)
						allow = eagerPlace == 2 || rank == 13 && eagerPlace == 0; // KING
					else
						allow = checkRule(ruleType, targetPile.peek(),
								handCard);
				} else if (i >= foundationStart
						&& i < foundationStart + foundationCount
						&& hand.size() == 1) {
					allow = (targetPile.size() == 0 && rank == emptyRank)
							|| (targetPile.size() > 0 && isSameSuitStep(
									handCard, targetPile.peek()));
				}
			}
			piles[i].disabled = !allow;
		}

	}

	protected void collectPile(int fromPile, boolean checkRunning, int rangeStart, int rangeEnd) {
		int cardCount = piles[fromPile].size();
		if (cardCount == 0)
			return;
		if (!checkRunning) {
			// Unless checkRunning is set, nothing is dealt while any of the target piles is empty.
			for (int idx = 0; idx < rangeEnd && idx < cardCount; idx++)
				if (piles[rangeStart + idx].size() == 0)
					return;

		}
		pushColorCode(300, 74);
		for (int idx = 0; idx < rangeEnd && idx < cardCount; idx++)
			pushSteps(fromPile, rangeStart + idx, 1);

		pushedNewEntries();
	}

	protected boolean tryTransferRange(int sourceBase, int tries, int targetBase, int targetCount) {
		for (int i = 0; i < tries; i++)
			if (tryPlaceCard(sourceBase + i, -1, targetBase, targetCount, true))
				return true;

		return false;
	}

	protected boolean tryPlaceCard(int index0, int index1, int targetBase, int tries, boolean again) {
		IntList intlist = piles[index0];
		if (intlist.size() > 0) {
			int cur = index1 < 0 ? intlist.peek() : intlist.getAt(index1);
			for (int i = 0; i < tries; i++) {
				intlist = piles[targetBase + i];
				boolean isEmpty = intlist.size() == 0;
				boolean rc = false;
				// With again set, the card must go onto a card one rank below it in its suit, or
				// be emptyRank on an empty pile. Otherwise the target's top card must be one rank
				// above it in its suit.
				if (again) {
					rc = (isEmpty && (cur & 0xf) == emptyRank)
							|| (!isEmpty && isSameSuitStep(cur,
									intlist.peek()));
				} else if (!isEmpty && isSameSuitStep(intlist.peek(), cur)) {
					rc = true;
				}
				if (rc) {
					if (index1 < 0)
						moveRun(index0, targetBase + i, 1, true);
					else
						moveAndPop(index0, targetBase + i, index1);
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Moves the first complete King-to-Ace run of one suit found at the top of
	 * a source pile to the target pile.
	 */
	protected boolean completeSequence(int sourceBase, int baseCount, int targetBase) {
		for (int i = 0; i < baseCount; i++) {
			IntList srcCol = piles[sourceBase + i];
			int total = srcCol.size();
			// Needs at least 13 cards above the limit, and only the top 13 are checked.
			if (total - srcCol.getLimit() < 13)
				continue;
			int expected = 13;
			int suitBits = (srcCol.getAt(total - 13) & 0x30) >> 4;
			for (int pos = total - 13; pos < total; pos++) {
				int rank = 0xf & srcCol.getAt(pos);
				int runChainSuit = (srcCol.getAt(pos) & 0x30) >> 4;
				// Any mismatch resets the count. Because exactly 13 cards are checked, expected
				// reaches 0 only when they run King down to Ace in one suit.
				if (rank != expected || runChainSuit != suitBits)
					expected = 13;
				if (rank == expected && runChainSuit == suitBits)
					expected--;
				if (expected == 0) {
					moveRun(sourceBase + i, targetBase, 13, true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the given piles hold at least need cards together.
	 */
	protected boolean hasEnoughCards(int need, int pileIndex, int piles) {
		int total = 0;
		for (int i = 0; i < piles; i++)
			total += CardGame.piles[pileIndex + i].size();

		if (total < need)
			return false;
		return true;
	}

	/**
	 * Forwards a pile change to onFlag.
	 */
	private void notifyPile(int index, boolean useRightBase) {
		onFlag(index, useRightBase);
	}

	/**
	 * Sets up game-specific piles.
	 */
	protected abstract void setupPiles();

	/**
	 * Handles cursor movement input.
	 * 
	 * @param dx
	 *            -1 for left, 1 for right, 0 for no horizontal input
	 * @param dy
	 *            -1 for up, 1 for down, 0 for no vertical input
	 */
	protected abstract void onClick(int dx, int dy);

	/**
	 * Handles a single press of the select key.
	 */
	protected abstract void onSelectPile();

	/**
	 * Handles a quick second press of the select key.
	 */
	protected void onSelectAlt() {
		onSelectPile();
	}

	/**
	 * Handles the '1' key. The default implementation does nothing.
	 */
	protected void onCancel() {
	}

	/**
	 * Handles the '0' and '3' keys. The default implementation does nothing.
	 */
	protected void onEmptyPile(int value) {
	}

	/**
	 * Draws extra game-specific elements after the base piles.
	 */
	protected void paintExtras(Graphics graphics) {
	}

	/**
	 * Try to complete the game automatically.
	 */
	protected boolean tryFinish(boolean force) {
		if (force)
			return canFinish();
		return false;
	}

	/**
	 * The default implementation returns false.
	 */
	protected boolean canFinish() {
		return false;
	}

	/**
	 * Checks whether the game has ended and returns the resulting state, or 0.
	 */
	protected abstract int checkEnd(boolean solved);

	/**
	 * Sets up the board layout for the given top and bottom margins.
	 */
	public abstract void buildLayout(int variant, int mode);

	/**
	 * Updates the selection after a change.
	 */
	protected abstract void refreshSelection();

	/**
	 * Called when cards arrive on or leave the pile at the given index.
	 */
	protected void onFlag(int row, boolean selected) {
	}

	public abstract boolean handleAction(int action);

	/**
	 * Switches on an assist mode for the game type; modifier 0 and 1 select
	 * the two assist variants.
	 */
	public void onKey(int modifier) {
		switch (gameType) {
		case 0:
		case 4:
		case 7:
			if (modifier == 0) {
				assistMode = 1;
				needsReset = true;
				// In needsReset mode the first pile with a positive limit, across all piles, is
				// selected.
				for (int i = 0; i < piles.length; i++) {
					if (piles[i].getLimit() > 0) {
						setSelectedPile(i);
						onFinish();
						updateDrag();
						return;
					}
				}
				return;
			}
			autoFill = true;
			onFinish();
			updateDrag();
			assistMode = 2;
			break;

		case 1:
		case 5:
		case 6:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
			if (modifier == 0) {
				finished = true;
				onFinish();
				updateDrag();
				assistMode = 1;
				break;
			}
			autoFill = true;
			onFinish();
			updateDrag();
			assistMode = 2;
			break;

		case 2:
		case 14:
			if (modifier == 1) {
				autoFill = true;
				assistMode = 2;
				onFinish();
			}
			break;

		case 15:
			if (modifier == 0) {
				finished = true;
				assistMode = 1;
				onFinish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Ends the assist mode: returns a held card to its pile, clears the assist
	 * flags and records the used assist.
	 */
	public void endLevel(int score1) {
		GameView.setTimerValue(0);
		if (hand.size() > 0) {
			hand.transferTail(piles[heldPile], 1);
		}
		autoFill = false;
		needsReset = false;
		finished = false;
		GameEngine.levelWon = false;
		onStart();
		updateDrag();
		assistMode = 0;
		GameEngine.lastAction |= score1;
		GameEngine.needsReset = true;
	}

	/**
	 * Called when an assist mode ends.
	 */
	protected abstract void onStart();

	/**
	 * Called when an assist mode starts.
	 */
	protected abstract void onFinish();
}
