/*
 * Static drawing and layout helpers for a card game screen, with all state held in static fields.
 * Card and HUD sprites are built in numbered loading steps, and the draw methods then read them.
 * Those methods draw card faces and blanks, card columns fanned along direction tables, the timer,
 * clock and counter, arrows and corners. A banner slides in, holds, and slides out for each queued
 * set of text lines. resetState must run before the units, pendingLines or banner methods, and the
 * matching load step must run before each sprite is drawn. Position math mixes 16.16 fixed point
 * (movement, progress) with 24.8 (banner x offset).
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Gfx {
	// Seed of the linear congruential generator behind nextRandom.
	private static int seed = new Random().nextInt() & Integer.MAX_VALUE;
	/**
	 * Per-mode step direction for fanned columns, indexed by CardColumn.mode: 0 up, 1 right, 2
	 * down, 3 left (screen y grows downward). Modes 4 and 5 reuse the upward step in
	 * computePosition and computeBasePosition.
	 */
	public static final int[] dxTable = new int[]{0, 1, 0, -1, 0, 0};
	public static final int[] dyTable = new int[]{-1, 0, 1, 0, -1, -1};
	/**
	 * 52 frame ids per list, one per card, because drawTile picks frame 13 * suit + rank for 4
	 * suits of 13 ranks; B is the highlighted set.
	 */
	private static int[] frameIdsA = new int[]{262182, 262235, 262276, 262215, 262213, 262270, 262198, 262254, 262209, 262200, 262238, 262263, 262271, 262258, 262188, 262210, 262220, 262244, 262256, 262274, 262257, 262222, 262181, 262266, 262231, 262207, 262253, 262228, 262251, 262189, 262225, 262184, 262232, 262264, 262280, 262196, 262237, 262267, 262230, 262245, 262241, 262224, 262283, 262272, 262183, 262247, 262214, 262281, 262242, 262268, 262194, 262269};
	private static int[] frameIdsB = new int[]{262261, 262262, 262205, 262212, 262250, 262255, 262248, 262236, 262191, 262260, 262206, 262199, 262190, 262227, 262259, 262265, 262218, 262221, 262273, 262186, 262180, 262223, 262185, 262229, 262252, 262192, 262216, 262282, 262211, 262275, 262226, 262239, 262203, 262187, 262193, 262217, 262240, 262246, 262208, 262195, 262204, 262219, 262243, 262234, 262233, 262279, 262201, 262278, 262202, 262197, 262277, 262249};
	private static final int[] pageFrameIds = new int[]{262285};
	private static final int[] extraFrameIds = new int[]{262287};
	private static Font2[] textFonts;
	private static Font[] fontSizes;
	/**
	 * Each element is an Object[]{CardColumn, int[10]} made by addUnit; removeUnit shifts every
	 * later index down by one.
	 */
	public static Vector units;
	/**
	 * FIFO of String[] line sets, consumed one at a time by updateSequence phase 3.
	 */
	public static Vector pendingLines;
	/**
	 * Private copy of the line set the banner is showing, so later changes to the queued array do
	 * not affect it.
	 */
	private static String[] currentLines;
	// [0] x offset (8 bits fraction), [1] text top, [2] hold time, [3] phase,
	// [4] line count, [5] row count, [6] line height, [7] rows top
	private static int[] sequenceState;
	static AnimatedSprite tileSprite;
	private static AnimatedSprite tileSpriteHighlight;
	private static AnimatedSprite blankSprite;
	private static AnimatedSprite blankSpriteHighlight;
	private static AnimatedSprite numberSpriteA;
	private static AnimatedSprite numberSpriteB;
	private static AnimatedSprite separatorSprite;
	private static AnimatedSprite counterSprite;
	private static AnimatedSprite levelDigitSprite;
	private static AnimatedSprite ticksSprite;
	private static AnimatedSprite clockSprite;
	private static AnimatedSprite rowSprite;
	static AnimatedSprite arrowSouth;
	static AnimatedSprite arrowEast;
	static AnimatedSprite arrowWest;
	static AnimatedSprite arrowNorth;
	static AnimatedSprite menuList;
	static AnimatedSprite cornerTopLeft;
	static AnimatedSprite cornerTopRight;
	static AnimatedSprite cornerBottomLeft;
	static AnimatedSprite cornerBottomRight;
	/**
	 * Set by loadHudSprites step 16; updateSequence divides by it, so that step must run before
	 * any lines are queued.
	 */
	public static int rowHeight;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * -1 makes the first non-negative setCounterValue always switch the counter sequence.
	 */
	private static int lastCounterValue;
	private static String[] digitStrings = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

	/**
	 * Linear congruential step. Java's % keeps the dividend's sign, so an overflowing or negative
	 * seed yields a negative next value, which is negated before the final modulo; the result is
	 * in [0, bound) and bound must be positive. Example: seed 0 gives 150889, and with bound 10
	 * returns 9.
	 */
	public static int nextRandom(int bound) {
		int next = seed = (1366 * seed + 150889) % 714025;
		int value = next;
		if (next < 0) {
			value = -value;
		}

		return value % bound;
	}

	public static final int min(int first, int second) {
		return first < second ? first : second;
	}

	public static final int max(int first, int second) {
		return first > second ? first : second;
	}

	public static final int abs(int value) {
		return value >= 0 ? value : -value;
	}

	// Multiplies two 16.16 fixed-point values.
	private static int mulFixed(int first, int second) {
		// Drops the low 8 bits of each operand, so the product keeps the 16.16 scale at 8 bits of
		// fraction: 0.5 * 0.5 is 0x80 * 0x80 = 0x4000, which is 0.25.
		return (first >> 8) * (second >> 8);
	}

	public static final int toIntPart(int value) {
		// Truncates toward zero instead of flooring: -98304 (-1.5) gives -1, where a plain >> 16
		// would give -2.
		return value < 0 ? -(-value >> 16) : value >> 16;
	}

	public static final int toFixed(int value) {
		// Example: 3 becomes 196608; values beyond about ±32767 overflow.
		return value < 0 ? -(-value << 16) : value << 16;
	}

	/**
	 * Lazy and idempotent. textFonts entries stay null here. The MIDP fonts are proportional,
	 * plain small and bold large.
	 */
	public static final void initFonts() {
		if (textFonts == null) {
			textFonts = new Font2[2];
		}

		if (fontSizes == null) {
			fontSizes = new Font[2];
			fontSizes[0] = Font.getFont(64, 0, 8);
			fontSizes[1] = Font.getFont(64, 1, 16);
		}

	}

	/**
	 * Needs loadHudSprites step 6 first.
	 */
	public static void updateArrows(int elapsed) {
		arrowSouth.advance(elapsed);
		arrowEast.advance(elapsed);
		arrowWest.advance(elapsed);
		arrowNorth.advance(elapsed);
	}

	/**
	 * Reuses the units vector but replaces pendingLines, so queued text is dropped. Phase 3 marks
	 * the banner idle.
	 */
	public static final void resetState() {
		screenWidth = DataStore.getScreenWidth();
		screenHeight = DataStore.getScreenHeight();
		lastCounterValue = -1;
		if (units == null) {
			units = new Vector();
		} else {
			units.removeAllElements();
		}

		pendingLines = new Vector();
		sequenceState = new int[8];
		sequenceState[3] = 3;
	}

	/**
	 * Loads one piece per call so a caller can spread loading over several frames; only steps 6,
	 * 7, 8 and 11 create anything. Step 8 fills blankSpriteHighlight and step 11 fills
	 * blankSprite.
	 */
	public static final void loadSprites(int step) {
		switch (step) {
			case 1:
				return;
			case 2:
				return;
			case 3:
				return;
			case 4:
				return;
			case 5:
				return;
			case 6:
				tileSprite = new AnimatedSprite(ImageCache.openSprites(frameIdsA, false), false);
				return;
			case 7:
				tileSpriteHighlight = new AnimatedSprite(ImageCache.openSprites(frameIdsB, false), false);
				return;
			case 8:
				blankSpriteHighlight = new AnimatedSprite(ImageCache.openSprites(pageFrameIds, false), false);
				return;
			case 9:
				return;
			case 10:
				return;
			case 11:
				blankSprite = new AnimatedSprite(ImageCache.openSprites(extraFrameIds, false), false);
			default:
				break;
		}

	}

	/**
	 * Drops only the four card sprites; HUD sprites stay. Card drawing then throws
	 * NullPointerException until loadSprites runs again.
	 */
	public static final void releaseSprites() {
		if (tileSprite != null) {
			tileSprite = null;
		}

		if (tileSpriteHighlight != null) {
			tileSpriteHighlight = null;
		}

		if (blankSpriteHighlight != null) {
			blankSpriteHighlight = null;
		}

		if (blankSprite != null) {
			blankSprite = null;
		}

	}

	/**
	 * Step-wise like loadSprites; steps 4, 5, 6, 9, 10, 11 and 16 create sprites, the rest do
	 * nothing.
	 */
	public static final void loadHudSprites(int step) {
		switch (step) {
			case 1:
				return;
			case 2:
			case 3:
			default:
				break;
			case 4:
				cornerTopLeft = new AnimatedSprite(ImageCache.openSprite(327680, false), true);
				cornerTopRight = new AnimatedSprite(ImageCache.openSprite(327681, false), true);
				cornerBottomLeft = new AnimatedSprite(ImageCache.openSprite(262334, false), true);
				cornerBottomRight = new AnimatedSprite(ImageCache.openSprite(327682, false), true);
				break;
			case 5:
				numberSpriteA = new AnimatedSprite(ImageCache.openSprite(262288, false), false);
				counterSprite = new AnimatedSprite(ImageCache.openSprites(new int[]{262291, 262295, 262294}, false), false);
				break;
			case 6:
				arrowSouth = new AnimatedSprite(ImageCache.openSprite(262301, false), true);
				arrowEast = new AnimatedSprite(ImageCache.openSprite(262303, false), true);
				arrowWest = new AnimatedSprite(ImageCache.openSprite(262298, false), true);
				arrowNorth = new AnimatedSprite(ImageCache.openSprite(262304, false), true);
				break;
			case 7:
				return;
			case 8:
				return;
			case 9:
				numberSpriteB = new AnimatedSprite(ImageCache.openSprite(262290, false), false);
				separatorSprite = new AnimatedSprite(ImageCache.openSprite(262289, false), false);
				break;
			case 10:
				menuList = new AnimatedSprite(ImageCache.openSprites(new int[]{262302, 262300}, false), true);
				break;
			case 11:
				levelDigitSprite = new AnimatedSprite(ImageCache.openSprite(262309, false), false);
				ticksSprite = new AnimatedSprite(ImageCache.openSprite(262307, false), false);
				clockSprite = new AnimatedSprite(ImageCache.openSprite(262308, false), false);
				break;
			case 12:
				return;
			case 13:
				return;
			case 14:
				return;
			case 15:
				return;
			case 16:
				rowSprite = new AnimatedSprite(ImageCache.openSprites(new int[]{262296, 262292, 262293}, false), false);
				// Cached because the banner and row methods use it as the row pitch.
				rowHeight = rowSprite.getHeight();
		}

	}

	/**
	 * Card bits 4-5 hold the suit (0..3) and bits 0-3 the rank (1..13). Example: card 35 (0x23) is
	 * suit 2, rank 3, so frame 2 * 13 + 2 = 28. Both variants are offset by tileSprite's origin so
	 * they line up.
	 */
	public static final void drawTile(Graphics g, int x, int y, int card, boolean highlight) {
		int suit = (card & 48) >> 4;
		int rank = (card & 15) - 1;
		int frame = 13 * suit + rank;
		x += tileSprite.getOriginX();
		y += tileSprite.getOriginY();
		if (highlight) {
			tileSpriteHighlight.setSequence(frame, 0, true);
			tileSpriteHighlight.paint(g, x, y);
		} else {
			tileSprite.setSequence(frame, 0, true);
			tileSprite.paint(g, x, y);
		}

	}

	/**
	 * Kind 18 draws a blank, 14 a separator, and 0..13 a numbered frame chosen by restart(kind);
	 * 15..17 and anything above 18 draw nothing. tileSprite's origin is used so cells align with
	 * cards, which means loadSprites step 6 must have run.
	 */
	public static final void drawCell(Graphics g, int x, int y, int kind, boolean highlight) {
		x += tileSprite.getOriginX();
		y += tileSprite.getOriginY();
		if (kind == 18) {
			if (highlight) {
				blankSpriteHighlight.paint(g, x, y);
			} else {
				blankSprite.paint(g, x, y);
			}
		} else if (kind < 15) {
			if (kind == 14) {
				separatorSprite.paint(g, x, y);
			} else if (highlight) {
				numberSpriteB.restart(kind);
				numberSpriteB.paint(g, x, y);
			} else {
				numberSpriteA.restart(kind);
				numberSpriteA.paint(g, x, y);
			}
		}

	}

	/**
	 * progress is 16.16 with 65536 = 1.0 and is clamped to it. reverse mirrors it, and the face
	 * shows only above the halfway point. Example: 40000 shows the face; reversed it becomes 25535
	 * and shows a blank.
	 */
	public static final void drawTransition(Graphics g, int x, int y, int card, int progress, boolean reverse) {
		if (progress > 65536) {
			progress = 65536;
		}

		if (reverse) {
			progress = 65535 - progress;
		}

		if (progress > 32768) {
			drawTile(g, x, y, card, false);
		} else {
			drawCell(g, x, y, 18, false);
		}

	}

	/**
	 * Modes 0..3 fan every card along the direction tables, using scoreAt(index) as the pixel
	 * offset; cards below lowerBound are drawn as blanks. Modes 4 and 5 draw only at the pivot. An
	 * empty column draws emptyKind unless it is negative, highlighted when highlight is set or the
	 * column is inactive.
	 */
	public static final void drawUnit(Graphics g, int x, int y, CardColumn column, int mode, int emptyKind, boolean highlight, boolean active) {
		if (column.size > 0) {
			switch (mode) {
				case 0:
				case 1:
				case 2:
				case 3:
					int hidden = column.lowerBound;
					int count = column.size;

					for (int index = 0; index < count; ++index) {
						int offset = column.scoreAt(index);
						int cardX = x + dxTable[mode] * offset;
						int cardY = y + dyTable[mode] * offset;
						if (index < hidden) {
							drawCell(g, cardX, cardY, 18, highlight);
						} else {
							drawTile(g, cardX, cardY, column.values[index], highlight);
						}
					}
					break;
				case 4:
				case 5:
					// Mode 4 shows the top card face only when some card is face up (lowerBound !=
					// size); mode 5 always shows a blank.
					if (mode != 5) {
						if (column.lowerBound != column.size) {
							drawTile(g, x, y, column.peekValue(), highlight);
							break;
						}
					}

					drawCell(g, x, y, 18, highlight);
					break;
				default:
					break;
			}
		} else if (emptyKind >= 0) {
			drawCell(g, x, y, emptyKind, highlight || !active);
		}

	}

	public static final void drawCounter(Graphics g, int x, int y) {
		// Only x is shifted by the sprite origin; y is used as given.
		x += counterSprite.getOriginX();
		counterSprite.paint(g, x, y);
	}

	public static final void setCounterValue(int value) {
		// Skips setSequence when the value is unchanged, so redrawing the same value each frame
		// does not restart the sequence.
		if (value != lastCounterValue) {
			counterSprite.setSequence(value, 0, true);
		}

		lastCounterValue = value;
	}

	public static final void drawUnitState(Graphics g, CardColumn column, boolean active) {
		// Maps column fields onto drawUnit: animTarget is the empty-cell kind and locked is the
		// highlight flag.
		drawUnit(g, column.pivotX, column.pivotY, column, column.mode, column.animTarget, column.locked, active);
	}

	/**
	 * Writes x into out[index] and y into out[index + 1]. A negative position means one slot past
	 * the last card (size), which is where a card added next would land; modes outside 0..5 leave
	 * the pivot as is.
	 */
	public static final void computePosition(int[] out, int index, CardColumn column, int position) {
		out[index] = column.pivotX;
		out[index + 1] = column.pivotY;
		if (position < 0) {
			position = column.size;
		}

		if (column.mode < 0 || column.mode > 5) {
			return;
		}

		int offset = column.scoreAt(position);
		out[index] += dxTable[column.mode] * offset;
		out[index + 1] += dyTable[column.mode] * offset;
	}

	/**
	 * Like computePosition but uses computeOffset(position) and does not substitute a negative
	 * position.
	 */
	public static final void computeBasePosition(int[] out, int index, CardColumn column, int position) {
		out[index] = column.pivotX;
		out[index + 1] = column.pivotY;
		if (column.mode < 0 || column.mode > 5) {
			return;
		}

		int offset = column.computeOffset(position);
		out[index] += dxTable[column.mode] * offset;
		out[index + 1] += dyTable[column.mode] * offset;
	}

	/**
	 * Shows four zero-padded digits. On screens shorter than 156 plus one text line the number
	 * sits at x = 1; otherwise it is centred on the width of "0000". For gameType 1 it moves down
	 * one text line.
	 */
	public static final void drawTimer(Graphics g, int value) {
		int textWidth = GameScreen.bodyFont.measure("0000");
		boolean compact;
		if (156 + GameScreen.bodyFont.getHeight() > screenHeight) {
			compact = true;
		} else {
			compact = false;
		}

		int offset = 0;
		int x = compact ? 1 : (DataStore.getScreenWidth() - textWidth) / 2;
		int y = 0;
		if (GameState.gameType == 1) {
			y = 0 + GameScreen.bodyFont.getHeight();
		}

		drawNumber(g, value, 4, x + offset, y, true);
	}

	public static final int getFontHeight() {
		return GameScreen.bodyFont.getHeight();
	}

	public static final void drawText(Graphics g, String text, int x, int y) {
		GameScreen.bodyFont.drawString(g, text, x, y, 20);
	}

	public static final int getTextWidth(String text) {
		return GameScreen.bodyFont.measure(text);
	}

	public static final void drawBackground(Graphics g) {
		// CardGame2.soundOn is set true in banner phase 0 and false in phase 2, so while the
		// banner slides in the first colour pair is chosen; that flag takes precedence over
		// paused.
		if (CardGame2.soundOn) {
			Menu.drawPanel(g, 0, 0, screenWidth, screenHeight, 16777215, 7521125, 2);
		} else if (CardGame2.paused) {
			Menu.drawPanel(g, 0, 0, screenWidth, screenHeight, 16777215, 13523551, 2);
		} else {
			Menu.drawPanel(g, 0, 0, screenWidth, screenHeight, 13680608, 6888327, 2);
		}
	}

	/**
	 * Direction codes are 0 east, 1 south, 2 west, 3 north, which is not the dxTable order; other
	 * values draw nothing.
	 */
	public static final void drawArrow(Graphics g, int x, int y, byte direction) {
		if (direction == 0) {
			x += arrowEast.getOriginX();
			y += arrowEast.getOriginY();
			arrowEast.paint(g, x, y);
		} else if (direction == 1) {
			x += arrowSouth.getOriginX();
			y += arrowSouth.getOriginY();
			arrowSouth.paint(g, x, y);
		} else if (direction == 2) {
			x += arrowWest.getOriginX();
			y += arrowWest.getOriginY();
			arrowWest.paint(g, x, y);
		} else if (direction == 3) {
			x += arrowNorth.getOriginX();
			y += arrowNorth.getOriginY();
			arrowNorth.paint(g, x, y);
		}

	}

	public static final void drawTopLeft(Graphics g, int x, int y) {
		// The null checks let the corners be drawn before loadHudSprites step 4.
		if (cornerTopLeft != null) {
			cornerTopLeft.paint(g, x, y);
		}

	}

	public static final void drawTopRight(Graphics g, int x, int y) {
		if (cornerTopRight != null) {
			cornerTopRight.paint(g, x, y);
		}

	}

	public static final void drawBottomLeft(Graphics g, int x, int y) {
		if (cornerBottomLeft != null) {
			cornerBottomLeft.paint(g, x, y);
		}

	}

	public static final void drawBottomRight(Graphics g, int x, int y) {
		if (cornerBottomRight != null) {
			cornerBottomRight.paint(g, x, y);
		}

	}

	/**
	 * The box sits at pivot + (10, 12), since max(12, 8) is 12. A white 8x7 fill is framed by a
	 * grey rectangle one pixel outside it. The level is 1-based and the digit frame is 0-based.
	 */
	public static final void drawLevelBadge(Graphics g, CardColumn column, int level) {
		int x = column.pivotX + 10;
		int y = column.pivotY + max(12, 8);
		g.setColor(16777215);
		g.fillRect(x - 1, y - 1, 8, 7);
		g.setColor(11184810);
		g.drawRect(x - 2, y - 2, 9, 8);
		levelDigitSprite.restart(level - 1);
		levelDigitSprite.paint(g, x + 3, y + 2);
	}

	/**
	 * keys[1] is the start time, keys[2..3] the start point and keys[4..5] the end point; results
	 * always go to out[0] and out[1]. Example: (0,0) to (100,50), duration 400, 100 ms in gives
	 * (25, 12). Before the start it holds the start point, and at or after the duration (including
	 * a zero duration) the end point, with no division.
	 */
	public static final void interpolate(int[] out, int index, int[] keys, int time, int duration) {
		int elapsed = time - keys[1];
		if (elapsed < 0) {
			out[0] = keys[2];
			out[1] = keys[3];
		} else {
			if (elapsed < duration) {
				out[0] = (keys[2] * (duration - elapsed) + keys[4] * elapsed) / duration;
				out[1] = (keys[3] * (duration - elapsed) + keys[5] * elapsed) / duration;
			} else {
				out[0] = keys[4];
				out[1] = keys[5];
			}

		}
	}

	/**
	 * position is 16.16 and target is in whole pixels. Each call covers 20% of the gap
	 * (13107/65536) plus speed/distance of it, and snaps once that fraction reaches 1.0. Example:
	 * 10 px away with speed 65536 gives factor 13107 + 6400 = 19507, about 0.3, moving about 2.97
	 * px. At zero distance both deltas are zero, so nothing moves.
	 */
	public static final void moveTowards(int[] position, int[] target, int ignored, int speed) {
		int targetX = toFixed(target[0]);
		int targetY = toFixed(target[1]);
		int deltaX = targetX - position[0];
		int deltaY = targetY - position[1];
		int distX = abs(deltaX);
		int distY = abs(deltaY);
		int distance = distX > distY ? distX : distY;
		int factor = 13107 + (distance == 0 ? Integer.MAX_VALUE : (speed << 8) / distance << 8);
		if (factor >= 65536) {
			position[0] = targetX;
			position[1] = targetY;
		} else {
			position[0] += mulFixed(factor, deltaX);
			position[1] += mulFixed(factor, deltaY);
		}

	}

	/**
	 * Moves 20% of the gap plus step and returns the target once that would overshoot. Example in
	 * 16.16: 0 toward 655360 with step 65536 gives 130560 + 65536 = 196096, about 3.0. A negative
	 * delta floors in >> 8, so the eased part rounds away from zero.
	 */
	public static final int approach(int from, int to, int ignored, int step) {
		int delta = to - from;
		int eased = mulFixed(delta, 13107);
		int move;
		if (delta < 0) {
			if ((move = eased - step) < delta) {
				return to;
			}
		} else if ((move = eased + step) > delta) {
			return to;
		}

		return from + move;
	}

	public static final void clearAll() {
		// Banner state is not reset, so a banner already on screen finishes its run.
		units.removeAllElements();
		pendingLines.removeAllElements();
	}

	public static final boolean hasUnits() {
		if (units.size() > 0) {
			return true;
		}

		return false;
	}

	public static final int addUnit() {
		// New columns start in mode 2 (fanned downward) with an all-zero data block; the returned
		// index is the new last element.
		CardColumn column = new CardColumn();
		column.mode = 2;
		int[] data = new int[10];
		Object[] entry = new Object[]{column, data};
		units.addElement(entry);
		return units.size() - 1;
	}

	public static final void removeUnit(int index) {
		units.removeElementAt(index);
	}

	public static final CardColumn getUnit(int index) {
		return (CardColumn) ((Object[]) units.elementAt(index))[0];
	}

	public static final int[] getUnitData(int index) {
		return (int[]) ((Object[]) units.elementAt(index))[1];
	}

	/**
	 * True means busy: lines are waiting or the banner is in phases 0-2. False only when the queue
	 * is empty and the banner is idle.
	 */
	public static final boolean isDone() {
		if (pendingLines.size() > 0) {
			return true;
		} else {
			return sequenceState[3] < 3;
		}
	}

	public static void queueLines(String[] lines) {
		pendingLines.addElement(lines);
	}

	/**
	 * Banner state machine. Phase 3 (idle) takes the next line set; phase 0 slides it right until
	 * its left edge passes 0; phase 1 holds for over 2000 ms; phase 2 slides it on until it passes
	 * the right edge, then returns to 3. Returns true only while phases 0-2 continue, and false on
	 * the call that ends phase 2 or that starts a new set.
	 */
	public static boolean updateSequence(int elapsed) {
		switch (sequenceState[3]) {
			case 0:
				CardGame2.soundOn = true;
				sequenceState[0] += scaleByScreen(500, elapsed);
				// Once the offset passes zero it snaps to exactly 0 so the held banner is aligned.
				if (sequenceState[0] >> 8 > 0) {
					sequenceState[0] = 0;
					sequenceState[3] = 1;
				}

				return true;
			case 1:
				// The hold counter is zeroed only when a new line set starts.
				sequenceState[2] += elapsed;
				if (sequenceState[2] > 2000) {
					sequenceState[3] = 2;
				}

				return true;
			case 2:
				sequenceState[0] += scaleByScreen(500, elapsed);
				CardGame2.soundOn = false;
				if (sequenceState[0] >> 8 <= screenWidth) {
					return true;
				}

				sequenceState[3] = 3;
				break;
			case 3:
				if (pendingLines.size() > 0) {
					String[] lines = (String[]) pendingLines.elementAt(0);
					currentLines = new String[lines.length];

					for (int index = 0; index < currentLines.length; ++index) {
						currentLines[index] = lines[index];
					}

					pendingLines.removeElementAt(0);
					// Starts one full screen width off the left edge, in 24.8 fixed point.
					sequenceState[0] = -screenWidth << 8;
					sequenceState[4] = currentLines.length;
					sequenceState[6] = GameScreen.bodyFont.getHeight();
					// Rows round up to cover all text. Example: font height 14, 3 lines, rowHeight
					// 16 gives 42 / 16 = 2 with remainder 10, so 3 rows.
					sequenceState[5] = sequenceState[6] * sequenceState[4] / rowHeight;
					if (sequenceState[6] * sequenceState[4] % rowHeight > 0) {
						++sequenceState[5];
					}

					sequenceState[7] = (screenHeight - rowHeight * sequenceState[5]) / 2;
					sequenceState[1] = (screenHeight - sequenceState[6] * sequenceState[4]) / 2;
					// If the rows and text would share the same top, the text moves down one
					// pixel.
					if (sequenceState[7] == sequenceState[1]) {
						++sequenceState[1];
					}

					sequenceState[2] = 0;
					sequenceState[3] = 0;
				}
			}

		return false;
	}

	/**
	 * Draws only while the banner is active. Each row is a left cap, tiled middle pieces and a
	 * right cap, 15 px below its slot; each line is centred by its own width and spaced by
	 * rowHeight from the text top.
	 */
	public static void drawLines(Graphics g) {
		if (sequenceState[3] < 3) {
			int left = sequenceState[0] >> 8;

			for (int row = 0; row < sequenceState[5]; ++row) {
				int rowY = rowHeight * row + sequenceState[7];
				int width = screenWidth;

				rowSprite.setSequence(0, 0, true);
				rowSprite.paint(g, left, rowY + 15);
				rowSprite.setSequence(2, 0, true);
				rowSprite.paint(g, left + width - rowSprite.getWidth(), rowY + 15);
				int middleWidth = width - (rowSprite.getWidth() << 1);
				int middleX = left + rowSprite.getWidth();

				rowSprite.setSequence(1, 0, true);

				for (int offset = 0; offset < middleWidth; offset += rowSprite.getWidth()) {
					rowSprite.paint(g, middleX + offset, rowY + 15);
				}
			}

			for (int line = 0; line < sequenceState[4]; ++line) {
				String text = currentLines[line];
				int textX = (screenWidth - GameScreen.bodyFont.measure(text)) / 2;
				drawText(g, currentLines[line], left + textX, sequenceState[1] + rowHeight * line + 14);
			}
		}

	}

	public static String[] wrapText(String text, int width) {
		return Menu.wrapText(text, GameScreen.bodyFont, width);
	}

	/**
	 * Draws height / rowStep whole rows and skips any remainder. Each row is screenWidth wide no
	 * matter what x is, with the right cap ending at x + screenWidth.
	 */
	public static void drawRepeatedRow(Graphics g, int x, int y, int height) {
		rowSprite.setSequence(2, 0, true);
		rowSprite.setSequence(1, 0, true);
		int rowStep = rowSprite.getHeight();
		int rows = height / rowStep;

		for (int row = 0; row < rows; ++row) {
			int width = screenWidth;
			rowSprite.setSequence(0, 0, true);
			rowSprite.paint(g, x, y);
			int middleWidth = width - (rowSprite.getWidth() << 1);
			int middleX = x + rowSprite.getWidth();

			rowSprite.setSequence(1, 0, true);

			for (int offset = 0; offset < middleWidth; offset += rowSprite.getWidth()) {
				rowSprite.paint(g, middleX + offset, y);
			}

			rowSprite.setSequence(2, 0, true);
			rowSprite.paint(g, middleX + screenWidth - (rowSprite.getWidth() << 1), y);
			y += rowStep;
		}

	}

	public static void drawRow(Graphics g, int y, int height) {
		drawRepeatedRow(g, 0, y, height);
	}

	public static void drawRowBackground(Graphics g, int y) {
		g.setColor(10695763);
		// One text line tall across the full screen width.
		g.fillRect(0, y, screenWidth, GameScreen.bodyFont.getHeight());
	}

	public static void selectMenuItem(int item) {
		menuList.setSequence(item, -1, true);
	}

	public static void scrollMenu(int elapsed) {
		menuList.advance(elapsed);
	}

	public static void drawMenu(Graphics g, int x, int y) {
		menuList.paint(g, x, y);
	}

	public static int getCenteredX(String text) {
		// Negative when the text is wider than the screen.
		return (screenWidth - GameScreen.bodyFont.measure(text)) / 2;
	}

	/**
	 * With timerLimit >= 0 it counts down: the tick frame is remaining * 8 / limit, capped at 7
	 * (limit 60000, elapsed 15000 gives 6), followed by mm:ss. With timerLimit -1 and timerMode >=
	 * 0 it shows count/timerMode after the clock icon. Values below -1 draw nothing. The icon
	 * shows only while remaining is not negative, and text sits on the bottom text line.
	 */
	public static void drawClock(Graphics g, int count, int elapsed) {
		int remaining = GameState.timerLimit - elapsed;
		int clockWidth = clockSprite.getWidth();
		int top = screenHeight - GameScreen.bodyFont.getHeight();
		int lineHeight = GameScreen.bodyFont.getHeight();
		boolean showIcon;
		if (remaining < 0) {
			showIcon = false;
		} else {
			showIcon = true;
		}

		if (GameState.timerLimit > -2) {
			if (GameState.timerLimit > -1) {
				int tick = (remaining << 3) / GameState.timerLimit;
				if (tick > 7) {
					tick = 7;
				}

				ticksSprite.restart(tick);
				int ticksWidth = ticksSprite.getWidth();
				int textX = (screenWidth - clockWidth - GameScreen.bodyFont.measure("00:00") - 4) / 2;
				if (showIcon) {
					if (GameState.levelIndex != 5 && GameState.levelIndex != 14) {
						if (GameState.levelIndex != 0 && GameState.levelIndex != 13 && GameState.levelIndex != 1 && GameState.levelIndex != 16 && GameState.levelIndex != 2 && GameState.levelIndex != 18 && GameState.levelIndex != 3 && GameState.levelIndex != 21 && GameState.levelIndex != 4 && GameState.levelIndex != 24 && GameState.levelIndex != 6 && GameState.levelIndex != 26 && GameState.levelIndex != 8 && GameState.levelIndex != 29 && GameState.levelIndex != 10 && GameState.levelIndex != 30 && GameState.levelIndex != 11 && GameState.levelIndex != 31) {
							ticksSprite.paint(g, textX + ticksSprite.getOriginX(), top + (lineHeight - ticksSprite.getHeight()) / 2);
						} else {
							ticksSprite.paint(g, textX + ticksSprite.getOriginX(), top + (lineHeight - ticksSprite.getHeight()) / 2);
						}
					} else {
						ticksSprite.paint(g, textX + ticksSprite.getOriginX(), top + (lineHeight - ticksSprite.getHeight()) / 2);
					}

					textX += ticksWidth + 4;
				}

				if (GameState.levelIndex != 5 && GameState.levelIndex != 14) {
					if (GameState.levelIndex != 0 && GameState.levelIndex != 13 && GameState.levelIndex != 1 && GameState.levelIndex != 16 && GameState.levelIndex != 2 && GameState.levelIndex != 18 && GameState.levelIndex != 3 && GameState.levelIndex != 21 && GameState.levelIndex != 4 && GameState.levelIndex != 24 && GameState.levelIndex != 6 && GameState.levelIndex != 26 && GameState.levelIndex != 8 && GameState.levelIndex != 29 && GameState.levelIndex != 10 && GameState.levelIndex != 30 && GameState.levelIndex != 11 && GameState.levelIndex != 31) {
						drawTime(g, GameScreen.bodyFont, remaining, textX, top - clockSprite.getOriginY());
					} else {
						drawTime(g, GameScreen.bodyFont, remaining, textX, top - clockSprite.getOriginY());
					}
				} else {
					drawTime(g, GameScreen.bodyFont, remaining, textX, top - clockSprite.getOriginY());
				}

				GameScreen.bodyFont.measure("00:00");
				return;
			}

			if (GameState.timerMode > -1) {
				int textX = (screenWidth - clockWidth - GameScreen.bodyFont.measure("00/00") - 4) / 2;
				if (showIcon) {
					if (GameState.levelIndex != 5 && GameState.levelIndex != 14) {
						if (GameState.levelIndex != 7 && GameState.levelIndex != 23) {
							if (GameState.levelIndex != 0 && GameState.levelIndex != 13 && GameState.levelIndex != 1 && GameState.levelIndex != 16 && GameState.levelIndex != 2 && GameState.levelIndex != 18 && GameState.levelIndex != 3 && GameState.levelIndex != 21 && GameState.levelIndex != 4 && GameState.levelIndex != 24 && GameState.levelIndex != 6 && GameState.levelIndex != 26 && GameState.levelIndex != 8 && GameState.levelIndex != 29 && GameState.levelIndex != 10 && GameState.levelIndex != 30 && GameState.levelIndex != 11 && GameState.levelIndex != 31) {
								clockSprite.paint(g, textX + clockSprite.getOriginX(), top + (lineHeight - clockSprite.getHeight()) / 2);
							} else {
								clockSprite.paint(g, textX + clockSprite.getOriginX(), top + (lineHeight - clockSprite.getHeight()) / 2);
							}
						} else {
							clockSprite.paint(g, textX + clockSprite.getOriginX(), top + (lineHeight - clockSprite.getHeight()) / 2);
						}
					} else {
						clockSprite.paint(g, textX + clockSprite.getOriginX(), top + (lineHeight - clockSprite.getHeight()) / 2);
					}

					textX += clockWidth + 4;
				}

				if (count < 0) {
					// Clamped because drawNumber indexes digitStrings by value % 10.
					count = 0;
				}

				if (GameState.levelIndex == 5 || GameState.levelIndex == 14) {
					drawNumber(g, count, 2, textX, top - clockSprite.getOriginY(), true);
					int slashX = textX + (GameScreen.bodyFont.measure("0") << 1);
					drawText(g, "/", slashX, top - clockSprite.getOriginY());
					int totalX = slashX + GameScreen.bodyFont.measure("/");
					drawNumber(g, GameState.timerMode, 2, totalX, top - clockSprite.getOriginY(), true);
					return;
				}

				if (GameState.levelIndex == 7 || GameState.levelIndex == 23) {
					drawNumber(g, count, 2, textX, top - clockSprite.getOriginY(), true);
					int slashX = textX + (GameScreen.bodyFont.measure("0") << 1);
					drawText(g, "/", slashX, top - clockSprite.getOriginY());
					int totalX = slashX + GameScreen.bodyFont.measure("/");
					drawNumber(g, GameState.timerMode, 2, totalX, top - clockSprite.getOriginY(), true);
					return;
				}

				if (GameState.levelIndex == 0 || GameState.levelIndex == 13 || GameState.levelIndex == 1 || GameState.levelIndex == 16 || GameState.levelIndex == 2 || GameState.levelIndex == 18 || GameState.levelIndex == 3 || GameState.levelIndex == 21 || GameState.levelIndex == 4 || GameState.levelIndex == 24 || GameState.levelIndex == 6 || GameState.levelIndex == 26 || GameState.levelIndex == 8 || GameState.levelIndex == 29 || GameState.levelIndex == 10 || GameState.levelIndex == 30 || GameState.levelIndex == 11 || GameState.levelIndex == 31) {
					drawNumber(g, count, 2, textX, top - clockSprite.getOriginY(), true);
					int slashX = textX + (GameScreen.bodyFont.measure("0") << 1);
					drawText(g, "/", slashX, top - clockSprite.getOriginY());
					int totalX = slashX + GameScreen.bodyFont.measure("/");
					drawNumber(g, GameState.timerMode, 2, totalX, top - clockSprite.getOriginY(), true);
					return;
				}

				drawNumber(g, count, 2, textX, top - clockSprite.getOriginY(), true);
				int slashX = textX + (GameScreen.bodyFont.measure("0") << 1);
				drawText(g, "/", slashX, top - clockSprite.getOriginY());
				int totalX = slashX + GameScreen.bodyFont.measure("/");
				drawNumber(g, GameState.timerMode, 2, totalX, top - clockSprite.getOriginY(), true);
			}
		}

	}

	// Draws the number right to left; digits == -1 stops once the value reaches zero.
	private static void drawNumber(Graphics g, int value, int digits, int x, int y, boolean flag) {
		// Starts digits widths right of x and steps left, so leading zeros are kept and higher
		// digits are dropped: 7 with 2 digits is "07" and 123 is "23". value must not be negative.
		int drawn = 0;
		boolean done = false;
		x += GameScreen.bodyFont.measure("0") * digits;

		while (!done) {
			x -= GameScreen.bodyFont.measure("0");
			if (digits > drawn) {
				GameScreen.bodyFont.drawString(g, digitStrings[value % 10], x, y, 20);
			} else {
				GameScreen.bodyFont.drawString(g, " ", x, y, 20);
			}

			value /= 10;
			++drawn;
			if (digits == -1) {
				done = value == 0;
			} else {
				done = digits == drawn;
			}
		}

	}

	private static void drawTime(Graphics g, Font2 font, int millis, int x, int y) {
		// Caps the value at 59:59.
		if (millis > 3599000) {
			millis = 3599000;
		}

		if (millis < 0) {
			millis = 0;
		}

		int seconds = millis / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		int digitWidth = font.measure("0000") / 4;
		int colonWidth = font.measure(":");
		drawNumber(g, minutes, 2, x, y, true);
		// Places the colon 2.5 digit widths after x, half a digit past the two minute digits.
		// Example: 125000 ms draws 02:05.
		int colonX = x + ((digitWidth << 1) + digitWidth / 2);
		font.drawString(g, ":", colonX, y, 20);
		drawNumber(g, seconds, 2, colonX + colonWidth, y, true);
	}

	/**
	 * Example: 3723000 ms with hours gives "01:02:03". Without hours, 100 minutes or more becomes
	 * "99:99".
	 */
	public static String formatTime(int millis, boolean withHours) {
		int totalSeconds = millis / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		char[] chars;
		if (withHours) {
			int hours = minutes / 60;
			int remainingMinutes = minutes - hours * 60;
			chars = new char[8];
			chars[0] = (char) ('0' + hours / 10);
			chars[1] = (char) ('0' + hours % 10);
			chars[2] = ':';
			chars[3] = (char) ('0' + remainingMinutes / 10);
			chars[4] = (char) ('0' + remainingMinutes % 10);
			chars[5] = ':';
			chars[6] = (char) ('0' + seconds / 10);
			chars[7] = (char) ('0' + seconds % 10);
		} else {
			if (minutes >= 100) {
				minutes = 99;
				seconds = 99;
			}

			chars = new char[5];
			chars[0] = (char) ('0' + minutes / 10);
			chars[1] = (char) ('0' + minutes % 10);
			chars[2] = ':';
			chars[3] = (char) ('0' + seconds / 10);
			chars[4] = (char) ('0' + seconds % 10);
		}

		return new String(chars);
	}

	public static int scaleByScreen(int speed, int elapsed) {
		// Speed is pixels per second on a 240-wide screen, scaled to the real width and returned
		// in 24.8 fixed point for elapsed ms. Example: speed 500, width 240, 40 ms gives 5120,
		// which is 20 px.
		return (speed * screenWidth / 240 << 8) * elapsed / 1000;
	}
}
