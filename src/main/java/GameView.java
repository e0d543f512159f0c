/*
 * Static drawing and helper layer for the game screens. It builds AnimationPlayer sprites in
 * numbered load steps and draws piles, tiles, cursors, clocks, counters, menu strips and gradients
 * from them. It also runs a banner that slides in, holds and slides out for each queued message.
 * Screen size, the pending and messages queues and the scrollState array are static state shared
 * by the layout, queue and banner methods. loadResources must run step 0 and the step that creates
 * each sprite before any method draws or updates it; only the four corner-icon helpers check for
 * null. Small integer helpers supply a linear congruential random generator and 16.16 fixed-point
 * arithmetic for moveToward.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameView {
	/**
	 * Masking with 2147483647 clears the sign bit, so the starting seed is in 0..2^31-1 whatever
	 * Random returns.
	 */
	private static int seed = new Random().nextInt() & 2147483647;

	/**
	 * Per-kind unit steps: kind 0 moves up (screen y grows downward), 1 right, 2 down, 3 left, and
	 * kinds 4 and 5 also point up. drawUnit and fillPosition multiply them by each item's offset.
	 */
	public static final int[] dirX = { 0, 1, 0, -1, 0, 0 };
	public static final int[] dirY = { -1, 0, 1, 0, -1, -1 };
	/**
	 * 52 sheet ids opened together as playerSprite in load step 6. drawCursor's frame formula
	 * gives 0..51 when the low nibble of its flags is 1..13, matching this count.
	 */
	public static final int[] tileIdsA = { 131109, 131162, 131203, 131142,
			131140, 131197, 131125, 131181, 131136, 131127, 131165, 131190,
			131198, 131185, 131115, 131137, 131147, 131171, 131183, 131201,
			131184, 131149, 131108, 131193, 131158, 131134, 131180, 131155,
			131178, 131116, 131152, 131111, 131159, 131191, 131207, 131123,
			131164, 131194, 131157, 131172, 131168, 131151, 131210, 131199,
			131110, 131174, 131141, 131208, 131169, 131195, 131121, 131196 };
	/**
	 * Parallel set of 52 ids for playerSpriteAlt in load step 7, which drawCursor uses when xflip
	 * is set.
	 */
	public static final int[] tileIdsB = { 131188, 131189, 131132, 131139,
			131177, 131182, 131175, 131163, 131118, 131187, 131133, 131126,
			131117, 131154, 131186, 131192, 131145, 131148, 131200, 131113,
			131107, 131150, 131112, 131156, 131179, 131119, 131143, 131209,
			131138, 131202, 131153, 131166, 131130, 131114, 131120, 131144,
			131167, 131173, 131135, 131122, 131131, 131146, 131170, 131161,
			131160, 131206, 131128, 131205, 131129, 131124, 131204, 131176 };
	/**
	 * 16 ids for markerSprite, opened in load step 11.
	 */
	private static final int[] spriteIdsW = { 131215, 131243, 131236, 131306,
			131267, 131277, 131256, 131280, 131316, 131266, 131290, 131245,
			131246, 131273, 131250, 131252 };
	/**
	 * 16 ids for markerSpriteAlt, opened in load step 8.
	 */
	private static final int[] spriteIdsX = { 131213, 131242, 131240, 131278,
			131297, 131307, 131311, 131271, 131315, 131302, 131276, 131248,
			131291, 131257, 131264, 131287 };
	/**
	 * 16 ids for arrowSprite, opened by loadExtraSprites in step 7.
	 */
	private static final int[] spriteIdsY = { 131211, 131241, 131235, 131308,
			131251, 131263, 131269, 131253, 131260, 131282, 131261, 131285,
			131262, 131259, 131295, 131255 };
	/**
	 * initFonts allocates two slots here and never fills them.
	 */
	public static TextFont[] panels;
	/**
	 * Two MIDP system fonts: proportional plain small, and proportional bold large.
	 */
	public static Font[] fonts;

	/**
	 * Each element is an Object[2] holding an IntList and an int[10], created by addPending.
	 */
	public static Vector pending;
	/**
	 * Queue of String[] messages. updateScroll takes them in order, one banner at a time.
	 */
	public static Vector messages;

	/**
	 * Copy of the message the banner is currently showing, filled by updateScroll before
	 * initScroll reads it.
	 */
	private static String[] lines;

	/**
	 * Banner state: [0] x offset in 24.8 fixed point, [1] text top y, [2] hold time in ms, [3]
	 * phase (0 slide in, 1 hold, 2 slide out, 3 idle), [4] text line count, [5] bar rows, [6] font
	 * height, [7] bar top y.
	 */
	private static int[] scrollState;

	static AnimationPlayer playerSprite;
	static AnimationPlayer playerSpriteAlt;
	static AnimationPlayer markerSprite;
	static AnimationPlayer markerSpriteAlt;
	static AnimationPlayer arrowSprite;
	static AnimationPlayer healthSprite;
	static AnimationPlayer healthSpriteAlt;
	static AnimationPlayer tileSprite;
	static AnimationPlayer tileSpriteAlt;
	static AnimationPlayer emptySprite;
	static AnimationPlayer timerSprite;
	static AnimationPlayer timerSpriteAlt;
	static AnimationPlayer stripSprite;
	static AnimationPlayer titleSprite;
	static AnimationPlayer hintSprite;
	static AnimationPlayer warningSprite;
	static AnimationPlayer bannerSprite;

	static AnimationPlayer arrowRightSprite;
	static AnimationPlayer arrowLeftSprite;
	static AnimationPlayer arrowUpSprite;
	static AnimationPlayer arrowDownSprite;

	static AnimationPlayer cursorSprite;
	static AnimationPlayer iconTopLeft;
	static AnimationPlayer iconTopRight;
	static AnimationPlayer iconBottomLeft;
	static AnimationPlayer iconBottomRight;

	static AnimationPlayer progressBar;
	static AnimationPlayer clockIcon;
	static AnimationPlayer dateIcon;
	static AnimationPlayer digitStrip;

	/**
	 * Set from digitStrip in load step 16. It spaces the banner rows and divides in initScroll, so
	 * that step must run before any message is shown.
	 */
	public static int lineHeight;
	public static int itemGap;

	/**
	 * Scales 50 px on a 320 px tall screen; for a height of 240 it is 50*240/320 = 37.
	 */
	public static int menuOffset;

	public static int screenWidth;

	public static int screenHeight;

	public static int reserved;

	/**
	 * Last value given to setTimerValue. resetLayout sets it to -1 so the first value always
	 * restarts the timer animation.
	 */
	public static int lastKey;

	/**
	 * Particle slots: a type of -1 marks a free slot, and life counts down in ms before that
	 * slot's sprite starts to play and show.
	 */
	private static int[] particleX = new int[20];
	private static int[] particleY = new int[20];
	private static int[] particleLife = new int[20];
	private static int[] particleType = new int[20];
	private static AnimationPlayer[] particleSprites = new AnimationPlayer[20];

	public static AnimationPlayer sparkSprite;

	/**
	 * Banner x from the previous drawScroll. The hint shows only when the banner has not moved
	 * since the last frame.
	 */
	public static int lastScrollStep;

	/**
	 * Delay in ms that the statistics screens set on every step; nothing reads it yet.
	 */
	public static int idleTimer;

	private static String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7",
			"8", "9" };

	// Linear congruential generator
	public static int nextRandom(int bound) {
		// Lehmer-style step. The first multiply may overflow from the large initial seed; after
		// the modulo |seed| < 714025, and 1366*714024 fits in an int, so later steps do not
		// overflow. Starting from seed 0 gives 150889, and nextRandom(3) then returns 150889 % 3 =
		// 1.
		seed = 1366 * seed + 150889;
		seed %= 714025;
		// The seed can be negative after overflow, hence abs. bound must be positive, since 0
		// throws ArithmeticException.
		return abs(seed) % bound;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	/**
	 * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
	 */
	public static final int abs(int value) {
		return value >= 0 ? value : -value;
	}

	public static final int absOf(int value) {
		return abs(value);
	}

	/**
	 * 16.16 quotient. A zero divisor yields Integer.MAX_VALUE instead of throwing.
	 */
	public static final int fixedDiv(int num, int den) {
		if (den == 0)
			return Integer.MAX_VALUE;
		// Shifting num up 8 bits before dividing and the quotient up 8 after keeps 8 fractional
		// bits. Example: 1.0 (65536) / 4.0 (262144) gives (2^24 / 262144) << 8 = 64 << 8 = 16384,
		// which is 0.25. num << 8 overflows once |num| reaches 2^23.
		return (num << 8) / den << 8;
	}

	/**
	 * Drops 8 low bits from each factor so the product stays in 16.16. Example: 0.5 (32768) * 3.0
	 * (196608) = 128 * 768 = 98304, which is 1.5.
	 */
	public static final int fixedMul(int a, int b) {
		return (a >> 8) * (b >> 8);
	}

	/**
	 * Truncates toward zero: -1.5 (-98304) becomes -1, while a plain arithmetic shift would give
	 * -2.
	 */
	public static final int fixedToInt(int value) {
		return value < 0 ? -(-value >> 16) : value >> 16;
	}

	/**
	 * Example: 3 becomes 196608. Magnitudes of 32768 or more overflow.
	 */
	public static final int intToFixed(int value) {
		return value < 0 ? -(-value << 16) : value << 16;
	}

	/**
	 * Creates each array only once, so repeated load step 0 calls keep the fonts already made.
	 */
	public static final void initFonts() {
		if (panels == null)
			panels = new TextFont[2];

		if (fonts == null) {
			fonts = new Font[2];
			fonts[0] = Font.getFont(64, 0, 8);
			fonts[1] = Font.getFont(64, 1, 16);
		}
	}

	/**
	 * Every sprite here must already exist: spark from step 13, the arrows from extra step 6, and
	 * the rest from sprite step 5. timerSpriteAlt from extra step 5 is advanced only in
	 * two-horizontal mode.
	 */
	public static void updateSprites(int dt) {
		// The spark runs at a quarter of frame time.
		sparkSprite.advance(dt >> 2);
		arrowRightSprite.advance(dt);
		arrowLeftSprite.advance(dt);
		arrowUpSprite.advance(dt);
		arrowDownSprite.advance(dt);
		titleSprite.advance(dt);
		hintSprite.advance(dt);
		stripSprite.advance(dt);
		warningSprite.advance(dt);
		bannerSprite.advance(dt);
		if (GameEngine.isTwoHorisontallyHanded)
			timerSpriteAlt.advance(dt);
	}

	/**
	 * Captures the screen size that the layout, gradient, banner and particle code read later.
	 */
	public static final void resetLayout() {
		screenWidth = Strings.getScreenWidth();
		screenHeight = Strings.getScreenHeight();
		lastKey = -1;
		menuOffset = 50 * screenHeight / 320;
		if (pending == null)
			pending = new Vector();
		else
			pending.removeAllElements();
		messages = new Vector();
		scrollState = new int[8];
		// Phase 3 is idle, so hasMessages is false and drawScroll draws nothing until a message is
		// queued.
		scrollState[3] = 3;
	}

	/**
	 * One load step: step 0 sets up the fonts and the layout, and every step loads the sprites
	 * that loadSprites and loadExtraSprites list under that number.
	 */
	public static final void loadResources(int step) {
		if (step == 0) {
			initFonts();
			resetLayout();
		}
		// Both loaders run for every step, and a step number can create sprites in each, as step
		// 5, 6, 7 and 11 do. Step 0 must come before step 13, because spawnParticles calls
		// nextRandom with screenWidth and a width of 0 throws.
		loadSprites(step);
		loadExtraSprites(step);
	}

	/**
	 * Creates the sprites for steps 5, 6, 7, 8 and 11; other step numbers do nothing here.
	 */
	public static final void loadSprites(int id) {
		switch (id) {
		case 8:
			markerSpriteAlt = new AnimationPlayer(
					SpriteCache.openSheets(spriteIdsX, false), false);
			break;
		case 11:
			markerSprite = new AnimationPlayer(
					SpriteCache.openSheets(spriteIdsW, false), false);
			break;
		case 6:
			playerSprite = new AnimationPlayer(
					SpriteCache.openSheets(tileIdsA, false), false);
			break;
		case 7:
			playerSpriteAlt = new AnimationPlayer(
					SpriteCache.openSheets(tileIdsB, false), false);
			break;
		case 5:
			titleSprite = new AnimationPlayer(
					SpriteCache.openSheet(131346, false), true);
			hintSprite = new AnimationPlayer(
					SpriteCache.openSheet(131340, false), true);
			stripSprite = new AnimationPlayer(
					SpriteCache.openSheet(131345, false), true);
			warningSprite = new AnimationPlayer(
					SpriteCache.openSheet(131344, false), true);
			bannerSprite = new AnimationPlayer(
					SpriteCache.openSheet(131370, false), true);
			break;
		}
	}

	/**
	 * Clears exactly the nine fields that loadSprites fills and leaves the extra sprites alone.
	 * drawCursor, drawTile and drawMenu throw until the matching steps run again.
	 */
	public static final void releaseSprites() {
		if (titleSprite != null)
			titleSprite = null;
		if (hintSprite != null)
			hintSprite = null;
		if (stripSprite != null)
			stripSprite = null;
		if (warningSprite != null)
			warningSprite = null;
		if (bannerSprite != null)
			bannerSprite = null;
		if (playerSprite != null)
			playerSprite = null;
		if (playerSpriteAlt != null)
			playerSpriteAlt = null;
		if (markerSpriteAlt != null)
			markerSpriteAlt = null;
		if (markerSprite != null)
			markerSprite = null;
	}

	/**
	 * Handles steps 4, 5, 6, 7, 9, 10, 11, 13 and 16; any other number does nothing.
	 */
	public static final void loadExtraSprites(int id) {
		switch (id) {
		case 6:
			arrowRightSprite = new AnimationPlayer(
					SpriteCache.openSheet(131230, false), true);
			arrowLeftSprite = new AnimationPlayer(
					SpriteCache.openSheet(131232, false), true);
			arrowUpSprite = new AnimationPlayer(
					SpriteCache.openSheet(131227, false), true);
			arrowDownSprite = new AnimationPlayer(
					SpriteCache.openSheet(131233, false), true);
			break;
		case 5:
			tileSprite = new AnimationPlayer(
					SpriteCache.openSheet(131216, false), false);
			timerSprite = new AnimationPlayer(
					SpriteCache.openSheets(
							new int[] { 131219, 131223, 131222 }, false), false);
			timerSpriteAlt = new AnimationPlayer(
					SpriteCache.openSheets(
							new int[] { 131270, 131289, 131301 }, false), true);
			break;
		case 4:
			iconTopLeft = new AnimationPlayer(
					SpriteCache.openSheet(131363, false), true);
			iconTopRight = new AnimationPlayer(
					SpriteCache.openSheet(131364, false), true);
			iconBottomLeft = new AnimationPlayer(
					SpriteCache.openSheet(131362, false), true);
			iconBottomRight = new AnimationPlayer(
					SpriteCache.openSheet(131365, false), true);
			break;
		case 7:
			arrowSprite = new AnimationPlayer(
					SpriteCache.openSheets(spriteIdsY, false), false);
			healthSprite = new AnimationPlayer(
					SpriteCache.openSheet(131212, false), false);
			healthSpriteAlt = new AnimationPlayer(
					SpriteCache.openSheet(131214, false), false);
			break;
		case 9:
			tileSpriteAlt = new AnimationPlayer(
					SpriteCache.openSheet(131218, false), false);
			emptySprite = new AnimationPlayer(
					SpriteCache.openSheet(131217, false), false);
			break;
		case 10:
			cursorSprite = new AnimationPlayer(
					SpriteCache.openSheets(new int[] { 131231, 131229 }, false),
					true);
			break;
		case 11:
			progressBar = new AnimationPlayer(
					SpriteCache.openSheet(131320, false), false);
			clockIcon = new AnimationPlayer(
					SpriteCache.openSheet(131254, false), false);
			dateIcon = new AnimationPlayer(
					SpriteCache.openSheet(131286, false), false);
			break;
		// Step 13 frees all 20 particle slots and then refills every one with random values.
		case 13:
			initParticles();
			spawnParticles();
			break;
		case 16:
			digitStrip = new AnimationPlayer(
					SpriteCache.openSheets(new int[] { 131225, 131220, 131221 },
							false), false);
			// The strip's origin Y, read right after creation, becomes the banner row height.
			lineHeight = digitStrip.getOriginY();
			break;
		}
	}

	/**
	 * The low nibble of flags picks 1..13 and bits 4-5 pick one of four groups of 13. Example:
	 * flags 0x25 gives 2*13 + (5-1) = 30.
	 */
	public static final void drawCursor(Graphics g, int x, int y, int flags,
			boolean xflip) {
		int frame = ((flags & 0x30) >> 4) * 13 + ((flags & 0xF) - 1);

		// The offset always comes from playerSprite, even when playerSpriteAlt is drawn.
		x += playerSprite.getWidth();
		y += playerSprite.getHeight();

		if (xflip) {
			playerSpriteAlt.setPlayback(frame, 0, true);
			playerSpriteAlt.draw(g, x, y);
		} else {
			playerSprite.setPlayback(frame, 0, true);
			playerSprite.draw(g, x, y);
		}
	}

	/**
	 * The argument is passed as the animation index, not a time step, and all three sprites get
	 * the same one.
	 */
	public static void tickSprites(int dt) {
		markerSpriteAlt.setPlayback(dt, 0, true);
		markerSprite.setPlayback(dt, 0, true);
		arrowSprite.setPlayback(dt, 0, true);
	}

	/**
	 * Tile 18 draws the marker. Tile 14 draws emptySprite whatever reverse is. Tiles 0..13 pick a
	 * frame of tileSprite or tileSpriteAlt. Tiles 15, 16, 17 and above 18 draw nothing.
	 */
	public static final void drawTile(Graphics g, int x, int y, int tile,
			boolean reverse) {
		x += playerSprite.getWidth();
		y += playerSprite.getHeight();

		if (tile == 18) {
			if (reverse)
				markerSpriteAlt.draw(g, x, y);
			else
				markerSprite.draw(g, x, y);
		} else if (tile < 15) {
			if (tile == 14) {
				emptySprite.draw(g, x, y);
			} else if (reverse) {
				tileSpriteAlt.setFrameIndex(tile);
				tileSpriteAlt.draw(g, x, y);
			} else {
				tileSprite.setFrameIndex(tile);
				tileSprite.draw(g, x, y);
			}
		}
	}

	/**
	 * progress is 16.16 and clamped to 1.0. The scaled value progress*3 - 0.5 splits it into
	 * segments. Example: 65536 gives 163840, segment 2, and draws a cursor with width as its
	 * flags. 32768 gives 65536, segment 1, and draws the arrow.
	 */
	public static final void drawProgress(Graphics g, int x, int y, int width,
			int progress, boolean vertical, boolean highlight) {
		int span = 1;
		if (progress > 65536)
			progress = 65536;
		// Vertical bars count from the other end: 0 becomes 65535.
		if (vertical)
			progress = 65535 - progress;

		int scaled = progress * (2 * span + 1) - 32768;

		// Negative scaled values map to -1, so fixedToInt's rounding toward zero cannot fold them
		// into segment 0.
		int segment = scaled < 0 ? -1 : fixedToInt(scaled);

		if (segment == span + 1) {
			drawCursor(g, x, y, width, false);
			return;
		}

		if (highlight)
			segment += span;

		// The arrow sits 19 px below y and shows frame 1 only past the midpoint 32768.
		y += 19;

		if (progress > 32768)
			arrowSprite.setFrameIndex(1);
		else
			arrowSprite.setFrameIndex(0);

		arrowSprite.draw(g, x + arrowSprite.getWidth(), y
				+ arrowSprite.getHeight());
	}

	// Draws a pile: fanned out for kinds 0-3, stacked for kinds 4 and 5
	public static final void drawUnit(Graphics g, int x, int y, IntList unit,
			int kind, int emptyTile, boolean reverse, boolean force) {
		y += 0;

		if (unit.size() > 0) {
			switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3: {
				// The first getLimit() items draw as the marker tile and the rest as cursors with
				// their stored values. Each item sits getOffset(i) steps along the kind's
				// direction.
				int hidden = unit.getLimit();
				int count = unit.size();

				for (int i = 0; i < count; i++) {
					int step = unit.getOffset(i);
					int itemX = x + dirX[kind] * step;
					int itemY = y + dirY[kind] * step;

					if (i < hidden)
						drawTile(g, itemX, itemY, 18, reverse);
					else
						drawCursor(g, itemX, itemY, unit.getAt(i), reverse);
				}
				break;
			}
			case 4:
			case 5: {
				// Kinds 4 and 5 draw only the top item, raised by computeOffset(-1).
				int lift = unit.computeOffset(-1);

				// Kind 5, or a pile whose every item is within the limit, shows the marker instead
				// of the top value.
				if (kind != 5 && unit.getLimit() != unit.size())
					drawCursor(g, x, y - lift, unit.peek(), reverse);
				else
					drawTile(g, x, y - lift, 18, reverse);

				// The health badge appears 30 px below the raised item. The alternate sheet is
				// used when the pile is disabled, and the break skips the normal one.
				if (lift > 0) {
					if (unit.disabled) {
						healthSpriteAlt.draw(g, x + playerSprite.getWidth(), y
								+ playerSprite.getHeight() - lift + 30);
						break;
					}
					healthSprite.draw(g, x + playerSprite.getWidth(), y
							+ playerSprite.getHeight() - lift + 30);
				}
				break;
			}
			}
		} else if (emptyTile >= 0) {
			// An empty pile with a negative emptyTile draws nothing. Without force the empty tile
			// always uses the reverse sheet.
			drawTile(g, x, y, emptyTile, reverse || !force);
		}
	}

	/**
	 * dummy is ignored. Both branches shift x by the drawn sprite's own width.
	 */
	public static final void drawTimerIcon(Graphics g, int x, int y, int dummy) {
		if (GameEngine.isTwoHorisontallyHanded)
			timerSpriteAlt.draw(g, x + timerSpriteAlt.getWidth(), y);
		else
			timerSprite.draw(g, x + timerSprite.getWidth(), y);
	}

	/**
	 * Playback restarts only when the value changes, so calling this every frame does not rewind
	 * the animation. The alternate sprite gets -1 as its second argument where the normal one gets
	 * 0.
	 */
	public static final void setTimerValue(int value) {
		if (value != lastKey)
			if (GameEngine.isTwoHorisontallyHanded)
				timerSpriteAlt.setPlayback(value, -1, true);
			else
				timerSprite.setPlayback(value, 0, true);
		lastKey = value;
	}

	/**
	 * Takes the position, kind and empty tile from the unit itself. The disabled flag becomes
	 * drawUnit's reverse.
	 */
	public static final void drawUnitAt(Graphics g, IntList unit, boolean force) {
		drawUnit(g, unit.anchorX, unit.anchorY, unit, unit.kind,
				unit.selection, unit.disabled, force);
	}

	/**
	 * Writes the screen point for item number step of the pile into out[offset] and out[offset+1].
	 * A negative step means one past the last item. Kinds outside 0..5 leave the bare anchor.
	 * Example: kind 2, anchorY 100 and getOffset 30 give y = 130.
	 */
	public static final void fillPosition(int[] out, int offset, IntList unit,
			int step) {
		out[offset] = unit.anchorX;
		out[offset + 1] = unit.anchorY;

		if (step < 0)
			step = unit.size();

		if (unit.kind < 0 || unit.kind > 5)
			return;

		step = unit.getOffset(step);
		out[offset] += dirX[unit.kind] * step;
		out[offset + 1] += dirY[unit.kind] * step;
	}

	/**
	 * Same as fillPosition, except the offset comes from computeOffset(age) rather than an item
	 * index.
	 */
	public static final void fillPositionNow(int[] out, int offset,
			IntList unit, int age) {
		out[offset] = unit.anchorX;
		out[offset + 1] = unit.anchorY;

		if (unit.kind < 0 || unit.kind > 5)
			return;

		int step = unit.computeOffset(age);
		out[offset] += dirX[unit.kind] * step;
		out[offset + 1] += dirY[unit.kind] * step;
	}

	/**
	 * forceSmall is always true, so the number starts at x = 1 with four zero-padded digits.
	 * Values of 10000 or more show only their last four digits. fontIndex and startX's centring
	 * have no effect on the result.
	 */
	public static final void drawHeader(Graphics g, int digit) {
		int fontIndex = 1;
		boolean forceSmall = true;
		int textWidth = textWidth("0000", fontIndex);

		if (forceSmall && textWidth + 1 >= CardGame.originX + CardGame.rowStep)
			fontIndex = 0;

		int startX = forceSmall ? 1 : (Strings.getScreenWidth() - textWidth) / 2;
		int yOffset = 0;

		// Session mode 1 moves the number down by one font height.
		if (GameEngine.sessionMode == 1)
			yOffset += fontHeight(fontIndex) - 0;

		drawNumber(g, SudokuScreen.defaultFont, digit, 4, startX, yOffset, true);
	}

	/**
	 * fontIndex is ignored here and in drawText and textWidth; all three use SudokuScreen.defaultFont.
	 */
	public static final int fontHeight(int fontIndex) {
		return SudokuScreen.defaultFont.getHeight();
	}

	public static final void drawText(Graphics g, String text, int x, int y,
			int fontIndex) {
		SudokuScreen.defaultFont.drawString(g, text, x, y + 0, 20);
	}

	public static final int textWidth(String text, int fontIndex) {
		return SudokuScreen.defaultFont.stringWidth(text);
	}

	/**
	 * CardGame.soundOn, which updateScroll sets while a banner slides in, takes priority over
	 * paused in picking the gradient pair. All three gradients use 2 px columns.
	 */
	public static final void drawBackground(Graphics g) {
		if (CardGame.soundOn)
			fillGradient(g, 0, 0, screenWidth, screenHeight, 16777215, 7521125, 2);
		else if (CardGame.paused)
			fillGradient(g, 0, 0, screenWidth, screenHeight, 16777215, 13523551, 2);
		else
			fillGradient(g, 0, 0, screenWidth, screenHeight, 13680608, 6888327, 2);
	}

	/**
	 * Darkens the whole screen with half-transparent black, one row at a time.
	 */
	public static final void dimScreen(Graphics g) {
		int[] row = new int[screenWidth];
		for (int i = 0; i < screenWidth; i++)
			row[i] = 0x80000000;
		// One row of screenWidth ints is reused for every y, so the buffer never grows to the full
		// screen.
		for (int y = 0; y < screenHeight; y++)
			g.drawRGB(row, 0, screenWidth, 0, y, screenWidth, 1, true);
	}

	/**
	 * 0 left, 1 right, 2 up, 3 down; this order differs from dirX/dirY. Any other value draws
	 * nothing.
	 */
	public static final void drawArrow(Graphics g, int x, int y, byte dir) {
		if (dir == 0) {
			x += arrowLeftSprite.getWidth();
			y += arrowLeftSprite.getHeight();

			arrowLeftSprite.draw(g, x, y);
		} else if (dir == 1) {
			x += arrowRightSprite.getWidth();
			y += arrowRightSprite.getHeight();

			arrowRightSprite.draw(g, x, y);
		} else if (dir == 2) {
			x += arrowUpSprite.getWidth();
			y += arrowUpSprite.getHeight();

			arrowUpSprite.draw(g, x, y);
		} else if (dir == 3) {
			x += arrowDownSprite.getWidth();
			y += arrowDownSprite.getHeight();

			arrowDownSprite.draw(g, x, y);
		}
	}

	/**
	 * The four corner helpers draw nothing until load step 4 has created their icons.
	 */
	public static final void drawTopLeft(Graphics g, int x, int y) {
		if (iconTopLeft != null)
			iconTopLeft.draw(g, x, y);
	}

	public static final void drawTopRight(Graphics g, int x, int y) {
		if (iconTopRight != null)
			iconTopRight.draw(g, x, y);
	}

	public static final void drawBottomLeft(Graphics g, int x, int y) {
		if (iconBottomLeft != null)
			iconBottomLeft.draw(g, x, y);
	}

	public static final void drawBottomRight(Graphics g, int x, int y) {
		if (iconBottomRight != null)
			iconBottomRight.draw(g, x, y);
	}

	/**
	 * The box sits 24 px right of and 27 px below the anchor. progressBar needs load step 11.
	 */
	public static final void drawCounter(Graphics g, IntList unit, int value) {
		int x = unit.anchorX - 0 + 16 + 8;
		int y = unit.anchorY + max(27, 8);

		g.setColor(16777215);
		g.fillRect(x - 1, y - 1, 8, 7);

		g.setColor(11184810);
		g.drawRect(x - 2, y - 2, 9, 8);

		// value is 1-based: value 1 shows frame 0.
		progressBar.setFrameIndex(value - 1);
		progressBar.draw(g, x + 3, y + 2);
	}

	/**
	 * track[1] is the start time, track[2..3] the start point and track[4..5] the end point.
	 * Before the start the point stays at the start, and at or after duration it snaps to the end.
	 * A zero duration therefore never divides.
	 */
	public static final void interpolate(int[] outPos, int offset, int[] track,
			int time, int duration) {
		int elapsed = time - track[1];

		if (elapsed < 0) {
			outPos[offset] = track[2];
			outPos[offset + 1] = track[3];
		} else if (elapsed < duration) {
			// Weighted average with integer truncation. Example: (0,0) to (100,50) over 400 with
			// 100 elapsed gives (25, 12).
			outPos[offset] = (track[2] * (duration - elapsed) + track[4]
					* elapsed)
					/ duration;
			outPos[offset + 1] = (track[3] * (duration - elapsed) + track[5]
					* elapsed)
					/ duration;
		} else {
			outPos[offset] = track[4];
			outPos[offset + 1] = track[5];
		}
	}

	/**
	 * pos is 16.16 and delta is the integer target. Each call moves a fraction speed/maxDistance +
	 * dt of the remaining vector and snaps to the target once that fraction reaches 1.0.
	 */
	public static final void moveToward(int[] pos, int[] delta, int dt,
			int speed) {
		int targetX = intToFixed(delta[0]);
		int targetY = intToFixed(delta[1]);

		int distX = targetX - pos[0];
		int distY = targetY - pos[1];

		int adx = absOf(distX);
		int ady = absOf(distY);

		// Example: speed 65536 and distance 4 px (262144) give 0.25. With dt 0 that moves
		// fixedMul(16384, 262144) = 65536, one pixel.
		int frac = fixedDiv(speed, adx > ady ? adx : ady);

		frac += dt;

		// At the target both distances are 0, so pos stays put whichever branch runs.
		if (frac >= 65536) {
			pos[0] = targetX;
			pos[1] = targetY;
		} else {
			pos[0] += fixedMul(frac, distX);
			pos[1] += fixedMul(frac, distY);
		}
	}

	/**
	 * Both vectors must exist, so resetLayout has to have run.
	 */
	public static final void clearQueues() {
		pending.removeAllElements();
		messages.removeAllElements();
	}

	public static final boolean hasPending() {
		return pending.size() > 0;
	}

	/**
	 * isBagged is always true, so every entry gets a fresh IntList of kind 2 and a zeroed int[10].
	 */
	public static final int addPending() {
		IntList unit = null;

		boolean isBagged = true;
		if (isBagged) {
			unit = new IntList();
			unit.kind = 2;
		}

		int[] trackPos = new int[10];
		Object[] entry = { unit, trackPos };

		pending.addElement(entry);

		// Indices are positions in the Vector, and removePending shifts every later entry down by
		// one.
		return pending.size() - 1;
	}

	public static final void removePending(int index) {
		pending.removeElementAt(index);
	}

	public static final IntList getPendingUnit(int index) {
		return (IntList) ((Object[]) pending.elementAt(index))[0];
	}

	public static final int[] getPendingData(int index) {
		return (int[]) ((Object[]) pending.elementAt(index))[1];
	}

	/**
	 * True while messages wait or a banner is still between phase 0 and 2.
	 */
	public static final boolean hasMessages() {
		return messages.size() > 0 || scrollState[3] < 3;
	}

	/**
	 * Stores the array itself. updateScroll copies its strings only when the message reaches the
	 * front.
	 */
	public static void enqueueMessage(String[] lines) {
		messages.addElement(lines);
	}

	/**
	 * Returns true while the banner is moving or holding. The step that finishes sliding out
	 * returns false, and so does the step that starts a new message.
	 */
	public static boolean updateScroll(int dt) {
		switch (scrollState[3]) {
		case 0:
			CardGame.soundOn = true;

			// With screenWidth 240 and dt 50 this adds 6400, which is 25 px. From -240 px the
			// banner crosses 0 on the tenth step and is then pinned at 0.
			scrollState[0] += scaleForScreen(500, dt);

			if (scrollState[0] >> 8 > 0) {
				scrollState[0] = 0;
				scrollState[3] = 1;
			}

			return true;
		// Holds until more than 2000 ms have accumulated in scrollState[2].
		case 1:
			scrollState[2] += dt;
			if (scrollState[2] > 2000)
				scrollState[3] = 2;
			return true;
		case 2:
			scrollState[0] += scaleForScreen(500, dt);

			CardGame.soundOn = false;

			// Slides on until the banner is entirely past the right edge, then goes idle.
			if (scrollState[0] >> 8 > screenWidth) {
				scrollState[3] = 3;
				return false;
			} else {
				return true;
			}
		// Dequeues the next message, copies its lines and sets phase 0 through initScroll. Drawing
		// begins on the next update.
		case 3:
			if (messages.size() > 0) {
				String[] msg = (String[]) messages.elementAt(0);

				int length = msg.length;
				lines = new String[length];

				for (int i = 0; i < length; i++) {
					lines[i] = msg[i];
				}

				messages.removeElementAt(0);

				initScroll();
			}

		}

		return false;
	}

	/**
	 * Uses lines and lineHeight, so a message must be copied and load step 16 done first. Example:
	 * 3 lines, font height 16, lineHeight 24 and screenHeight 320 give 2 bars, bar top 136 and
	 * text top 136, bumped to 142.
	 */
	public static final void initScroll() {
		// The banner starts one full screen width to the left.
		scrollState[0] = -screenWidth << 8;

		scrollState[4] = lines.length;

		scrollState[6] = fontHeight(1);

		// Despite its name this is the total text height in pixels, rounded up below into whole
		// bars.
		int lineCount = scrollState[6] * scrollState[4];

		scrollState[5] = lineCount / lineHeight;

		if (lineCount % lineHeight > 0)
			scrollState[5]++;

		scrollState[7] = (screenHeight - lineHeight * scrollState[5]) / 2;
		scrollState[1] = (screenHeight - scrollState[6] * scrollState[4]) / 2;

		// When bars and text would start at the same y, the text drops 6 px.
		if (scrollState[7] == scrollState[1])
			scrollState[1] += 6;

		scrollState[2] = 0;
		scrollState[3] = 0;
	}

	/**
	 * Draws only while a banner is active. Every bar and text line is shifted by the current x
	 * offset.
	 */
	public static void drawScroll(Graphics g) {
		if (scrollState[3] < 3) {
			int xstep = scrollState[0] >> 8;
			int fontIndex = 0;

			// The hint appears only when x did not change since the last frame, as in the hold
			// phase, and never on screen state 1.
			if (lastScrollStep == xstep) {
				if (GameEngine.screenState != 1)
					hintSprite
							.draw(g, screenWidth - (hintSprite.getOriginX() >> 1),
									scrollState[7] - (hintSprite.getOriginY() >> 1)
											+ 15);
			}

			// Bars are lineHeight apart from scrollState[7], each as wide as the screen.
			for (int i = 0; i < scrollState[5]; i++) {
				drawHeaderBar(g, xstep, scrollState[7] + lineHeight * i,
						screenWidth);
			}

			// Each line is centred, then shifted by xstep. Lines step by lineHeight from the text
			// top plus 14.
			for (int i = 0; i < scrollState[4]; i++) {
				int x = (screenWidth - textWidth(lines[i], 1)) / 2 + xstep;
				drawText(g, lines[i], x, scrollState[1] + lineHeight * i + 14,
						1);
			}

			lastScrollStep = xstep;
		}
	}

	/**
	 * dummy is ignored. Wrapping uses the default font and maxWidth.
	 */
	public static String[] splitLines(String text, int dummy, int maxWidth) {
		return Banner.wrapLines(text, SudokuScreen.defaultFont, maxWidth);
	}

	/**
	 * Draws width / stepY rows of the strip (frame 0 left cap, 1 fill, 2 right cap) plus one
	 * decoration chosen by GameEngine.panelStyle. panelStyle is then reset to -1, so it must be set
	 * before each call. stepY is read with frame 1 selected; 0 throws ArithmeticException.
	 */
	public static void drawMenu(Graphics g, int x, int y, int width) {
		digitStrip.setPlayback(2, 0, true);
		digitStrip.getOriginX();
		digitStrip.setPlayback(1, 0, true);

		int stepY = digitStrip.getOriginY();
		digitStrip.getOriginX();

		if (GameEngine.screenState == 1)
			y += 0;

		// width is divided by the row height, so it acts as a height in pixels.
		int repeat = width / stepY;
		int drawY = y;

		if (GameEngine.panelStyle == 1)
			titleSprite.draw(g, titleSprite.getOriginX() >> 1, drawY
					- (titleSprite.getOriginY() >> 1));
		else if (GameEngine.panelStyle == 3) {
			// The banner shows only when the two anchor values are equal.
			if (CardGame.anchorY == CardGame.currentAnchorY)
				bannerSprite.draw(g, bannerSprite.getOriginX() >> 1, drawY
						- (bannerSprite.getOriginY() >> 1));
		} else if (GameEngine.panelStyle == 4) {
			// Styles 4 to 6 draw their sprite at the right edge when scrollY is 0 or exactly
			// screenHeight past scrollY3.
			if (GameEngine.scrollY - screenHeight == GameEngine.scrollY3)
				hintSprite.draw(g, screenWidth - (hintSprite.getOriginX() >> 1),
						drawY - (hintSprite.getOriginY() >> 1));
			if (GameEngine.scrollY == 0)
				hintSprite.draw(g, screenWidth - (hintSprite.getOriginX() >> 1),
						drawY - (hintSprite.getOriginY() >> 1) + 0);
		} else if (GameEngine.panelStyle == 5) {
			if (GameEngine.scrollY - screenHeight == GameEngine.scrollY3)
				warningSprite.draw(g,
						screenWidth - (warningSprite.getOriginX() >> 1), drawY
								- (warningSprite.getOriginY() >> 1));
			if (GameEngine.scrollY == 0)
				warningSprite.draw(g,
						screenWidth - (warningSprite.getOriginX() >> 1), drawY
								- (warningSprite.getOriginY() >> 1) + 0);
		} else if (GameEngine.panelStyle == 6) {
			if (GameEngine.scrollY - screenHeight == GameEngine.scrollY3)
				warningSprite.draw(g, screenWidth
						- (warningSprite.getOriginX() >> 1), drawY
						- (warningSprite.getOriginY() >> 1));
			if (GameEngine.scrollY == 0)
				warningSprite.draw(g, screenWidth
						- (warningSprite.getOriginX() >> 1), drawY
						- (warningSprite.getOriginY() >> 1) + 0);
		} else {
			titleSprite.draw(g, titleSprite.getOriginX() >> 1, drawY
					- (titleSprite.getOriginY() >> 1));
		}

		// Each row runs from x to x + screenWidth whatever width is. Cap and fill widths are read
		// while the matching frame is selected.
		for (int row = 0; row < repeat; row++) {
			int xEnd = screenWidth;
			int xStart = x;
			digitStrip.setPlayback(0, 0, true);
			digitStrip.draw(g, xStart, y);

			int span = xEnd - digitStrip.getOriginX() * 2;

			int fillX = xStart + digitStrip.getOriginX();
			digitStrip.setPlayback(1, 0, true);

			// The fill advances by frame 1's origin X; a zero value there would never end this
			// loop.
			for (int i = 0; i < span; i += digitStrip.getOriginX())
				digitStrip.draw(g, fillX + i, y);

			digitStrip.setPlayback(2, 0, true);
			digitStrip.draw(g, fillX + screenWidth - digitStrip.getOriginX() * 2, y);
			y += stepY;
		}

		// Cleared so that a later call without a style set falls to the default title decoration.
		GameEngine.panelStyle = -1;
	}

	/**
	 * dummy is ignored.
	 */
	public static void drawMenuLine(Graphics g, int x, int y, int width,
			int dummy) {
		drawMenu(g, x, y, width);
	}

	/**
	 * Draws one bar 15 px below y: left cap, right cap ending at x + width, then fill tiles
	 * between them.
	 */
	public static void drawHeaderBar(Graphics g, int x, int y, int width) {
		digitStrip.setPlayback(0, 0, true);
		digitStrip.draw(g, x, y + 15);

		digitStrip.setPlayback(2, 0, true);
		digitStrip.draw(g, x + width - digitStrip.getOriginX(), y + 15);

		int span = width - digitStrip.getOriginX() * 2;

		int fillX = x + digitStrip.getOriginX();
		digitStrip.setPlayback(1, 0, true);

		for (int i = 0; i < span; i += digitStrip.getOriginX())
			digitStrip.draw(g, fillX + i, y + 15);
	}

	/**
	 * The left half fades one way and the right half back, so the colours mirror at the centre. An
	 * odd width gives the right half the extra pixel, for example 120 and 121 for 241. dummyX and
	 * dummyFlag are ignored.
	 */
	public static void drawDivider(Graphics g, int dummyX, int y, int height,
			boolean dummyFlag) {
		int half = screenWidth / 2;
		fillGradient(g, 0, y, half, height, 5774381, 10695763, 1);
		fillGradient(g, half, y, screenWidth - half, height, 10695763,
				5774381, 1);

		g.setColor(16777215);
		// White 2 px lines close the band at top and bottom.
		g.fillRect(0, y, screenWidth, 2);
		g.fillRect(0, y + height - 2, screenWidth, 2);
	}

	/**
	 * Fills columns overlap px wide, each with a colour interpolated per channel across width - 1.
	 * Equal colours take one plain fill. With distinct colours a width of 1 divides by zero.
	 */
	public static void fillGradient(Graphics g, int x, int y, int width,
			int height, int startColor, int endColor, int overlap) {
		if (startColor != endColor) {
			int r1 = (startColor & 0xFF0000) >> 16;
			int g1 = (startColor & 0xFF00) >> 8;
			int b1 = startColor & 0xFF;

			int rd = ((endColor & 0xFF0000) >> 16) - r1;
			int gd = ((endColor & 0xFF00) >> 8) - g1;
			int bd = (endColor & 0xFF) - b1;

			for (int i = 0; i < width; i += overlap) {
				// The last column is trimmed. Example: width 5 and overlap 2 give columns at 0, 2
				// and 4 with widths 2, 2 and 1.
				if (i + overlap > width) {
					overlap = width - i;
				}
				g.setColor(r1 + i * rd / (width - 1),
						g1 + i * gd / (width - 1), b1 + i * bd
								/ (width - 1));
				g.fillRect(x + i, y, overlap, height);
			}
		} else {
			g.setColor(startColor);
			g.fillRect(x, y, width, height);
		}
	}

	/**
	 * Selects an animation on the cursor, which load step 10 creates, with -1 as the second
	 * argument.
	 */
	public static void showCursor(int slot) {
		cursorSprite.setPlayback(slot, -1, true);
	}

	public static void setCursorFrame(int delta) {
		cursorSprite.advance(delta);
	}

	public static void drawCursorAt(Graphics g, int x, int y) {
		cursorSprite.draw(g, x, y);
	}

	/**
	 * paddedWidth is ignored. Text wider than the screen gives a negative x.
	 */
	public static int centerX(int paddedWidth, String text) {
		return (screenWidth - SudokuScreen.defaultFont.stringWidth(text)) / 2;
	}

	/**
	 * limit is subtracted from GameEngine.timeLimit to get the time left, and elapsed is the left
	 * number of the count pair. A timeLimit of -1 shows elapsed/targetScore when targetScore is at
	 * least 0. A timeLimit of -2 or less draws nothing.
	 */
	public static void drawClock(Graphics g, int elapsed, int limit) {
		int timeLeft = GameEngine.timeLimit - limit;

		int iconWidth = dateIcon.getOriginX();

		int baseY;

		// The text normally sits one font height above the bottom. Slot 15 moves it to mid-screen
		// and slot 10 to 60 px above that.
		baseY = screenHeight - SudokuScreen.defaultFont.getHeight();

		if (GameEngine.currentSlot == 15)
			baseY = screenHeight / 2;

		if (GameEngine.currentSlot == 10)
			baseY = screenHeight / 2 - 60;

		int textHeight = fontHeight(1);
		// The icons are hidden when eight board rows reach the screen width, or when time has run
		// out.
		boolean showIcons = CardGame.originX + CardGame.rowStep * 8 >= screenWidth ? false
				: true;

		if (timeLeft < 0) {
			showIcons = false;
			timeLeft = 0;
		}

		if (GameEngine.timeLimit > -2) {
			if (GameEngine.timeLimit > -1) {
				// The frame scales the time left to 0..7. Example: 45000 of 60000 gives 6, and a
				// full 60000 gives 8, clamped to 7.
				int clockFrame = timeLeft * 8 / GameEngine.timeLimit;

				if (clockFrame > 7) {
					clockFrame = 7;
				}

				clockIcon.setFrameIndex(clockFrame);

				int clockIconWidth = clockIcon.getOriginX();

				int timeTextWidth = textWidth("00:00", 1);

				// Centring uses the date icon's width even though the clock icon is drawn.
				int clockX = (screenWidth - iconWidth - timeTextWidth - 8) / 2;

				if (GameEngine.currentSlot == 10) {
					clockX = 8;
				}

				if (showIcons) {
					// Every levelType branch below yields the same coordinates, since they differ
					// only by + 0 terms.
					if (GameEngine.levelType != 5 && GameEngine.levelType != 14) {
						if (GameEngine.levelType == 0 || GameEngine.levelType == 13
								|| GameEngine.levelType == 1 || GameEngine.levelType == 16
								|| GameEngine.levelType == 2 || GameEngine.levelType == 18
								|| GameEngine.levelType == 3 || GameEngine.levelType == 21
								|| GameEngine.levelType == 4 || GameEngine.levelType == 24
								|| GameEngine.levelType == 6 || GameEngine.levelType == 26
								|| GameEngine.levelType == 8 || GameEngine.levelType == 29
								|| GameEngine.levelType == 10 || GameEngine.levelType == 30
								|| GameEngine.levelType == 11 || GameEngine.levelType == 31) {

							clockIcon.draw(g,
									clockX + clockIcon.getWidth(),
									baseY + (textHeight - clockIcon.getOriginY())
											/ 2 + 0);

						} else {
							clockIcon.draw(g,
									clockX + clockIcon.getWidth(),
									baseY + (textHeight - clockIcon.getOriginY())
											/ 2);

						}
					} else {
						clockIcon.draw(g,
								clockX + clockIcon.getWidth() + 0,
								baseY + (textHeight - clockIcon.getOriginY())
										/ 2 + 0);

					}

					// The time text moves right by the icon width plus an 8 px gap.
					clockX += clockIconWidth + 8;
				}

				int textX = clockX;

				if (GameEngine.levelType != 5 && GameEngine.levelType != 14) {
					if (GameEngine.levelType == 0 || GameEngine.levelType == 13
							|| GameEngine.levelType == 1 || GameEngine.levelType == 16
							|| GameEngine.levelType == 2 || GameEngine.levelType == 18
							|| GameEngine.levelType == 3 || GameEngine.levelType == 21
							|| GameEngine.levelType == 4 || GameEngine.levelType == 24
							|| GameEngine.levelType == 6 || GameEngine.levelType == 26
							|| GameEngine.levelType == 8 || GameEngine.levelType == 29
							|| GameEngine.levelType == 10 || GameEngine.levelType == 30
							|| GameEngine.levelType == 11 || GameEngine.levelType == 31) {

						drawTime(g, SudokuScreen.defaultFont, timeLeft, textX,
								baseY - dateIcon.getHeight() + 0);
					} else {
						drawTime(g, SudokuScreen.defaultFont, timeLeft, textX,
								baseY - dateIcon.getHeight());

					}
				} else {
					drawTime(g, SudokuScreen.defaultFont, timeLeft, textX + 0,
							baseY - dateIcon.getHeight() + 0);
				}

				clockX = textX + (timeTextWidth + 16);
			} else if (GameEngine.targetScore > -1) {
				// Shows elapsed and targetScore as two zero-padded two-digit numbers separated by
				// a slash. Slots 15 and 10 pin it 8 px from the left.
				int dateTextWidth = textWidth("00/00", 1);

				int dateX = (screenWidth - iconWidth - dateTextWidth - 8) / 2;

				if (GameEngine.currentSlot == 15 || GameEngine.currentSlot == 10) {
					dateX = 8;
				}

				if (showIcons) {
					if (GameEngine.levelType != 5 && GameEngine.levelType != 14) {
						if (GameEngine.levelType != 7 && GameEngine.levelType != 23) {
							if (GameEngine.levelType == 0 || GameEngine.levelType == 13
									|| GameEngine.levelType == 1 || GameEngine.levelType == 16
									|| GameEngine.levelType == 2 || GameEngine.levelType == 18
									|| GameEngine.levelType == 3 || GameEngine.levelType == 21
									|| GameEngine.levelType == 4 || GameEngine.levelType == 24
									|| GameEngine.levelType == 6 || GameEngine.levelType == 26
									|| GameEngine.levelType == 8 || GameEngine.levelType == 29
									|| GameEngine.levelType == 10 || GameEngine.levelType == 30
									|| GameEngine.levelType == 11 || GameEngine.levelType == 31) {

								dateIcon.draw(g,
										dateX + dateIcon.getWidth(),
										baseY + (textHeight - dateIcon.getOriginY())
												/ 2 + 0);

							} else {
								dateIcon.draw(g,
										dateX + dateIcon.getWidth(),
										baseY + (textHeight - dateIcon.getOriginY())
												/ 2);

							}
						} else {
							dateIcon.draw(g,
									dateX + dateIcon.getWidth() + 0,
									baseY + (textHeight - dateIcon.getOriginY())
											/ 2 + 0);

						}
					} else {
						dateIcon.draw(g,
								dateX + dateIcon.getWidth() + 0,
								baseY + (textHeight - dateIcon.getOriginY())
										/ 2 + 0);

					}

					dateX += 8 + iconWidth;
				}

				// A negative elapsed shows as 00.
				int month = elapsed;

				if (month < 0) {
					month = 0;
				}

				int textX = dateX;

				if (GameEngine.levelType != 5 && GameEngine.levelType != 14) {
					if (GameEngine.levelType != 7 && GameEngine.levelType != 23) {
						if (GameEngine.levelType == 0 || GameEngine.levelType == 13
								|| GameEngine.levelType == 1 || GameEngine.levelType == 16
								|| GameEngine.levelType == 2 || GameEngine.levelType == 18
								|| GameEngine.levelType == 3 || GameEngine.levelType == 21
								|| GameEngine.levelType == 4 || GameEngine.levelType == 24
								|| GameEngine.levelType == 6 || GameEngine.levelType == 26
								|| GameEngine.levelType == 8 || GameEngine.levelType == 29
								|| GameEngine.levelType == 10 || GameEngine.levelType == 30
								|| GameEngine.levelType == 11 || GameEngine.levelType == 31) {

							drawNumber(g, SudokuScreen.defaultFont, month, 2, textX,
									baseY - dateIcon.getHeight() + 0, true);
						} else {
							drawNumber(g, SudokuScreen.defaultFont, month, 2, textX,
									baseY - dateIcon.getHeight(), true);
						}

						// The slash sits two "0" widths right of the first number.
						textX += textWidth("0", 1) * 2;

						drawText(g, "/", textX,
								baseY - dateIcon.getHeight(), 1);

						textX += textWidth("/", 1);

						drawNumber(g, SudokuScreen.defaultFont, GameEngine.targetScore, 2,
								textX, baseY - dateIcon.getHeight(), true);
					} else {
						drawNumber(g, SudokuScreen.defaultFont, month, 2, textX + 0,
								baseY - dateIcon.getHeight() + 0, true);

						textX += textWidth("0", 1) * 2;

						drawText(g, "/", textX + 0,
								baseY - dateIcon.getHeight() + 0, 1);

						textX += textWidth("/", 1);

						drawNumber(g, SudokuScreen.defaultFont, GameEngine.targetScore, 2,
								textX + 0,
								baseY - dateIcon.getHeight() + 0, true);
					}
				} else {
					drawNumber(g, SudokuScreen.defaultFont, month, 2, textX + 0,
							baseY - dateIcon.getHeight() + 0, true);

					textX += textWidth("0", 1) * 2;

					drawText(g, "/", textX + 0,
							baseY - dateIcon.getHeight() + 0, 1);

					textX += textWidth("/", 1);

					drawNumber(g, SudokuScreen.defaultFont, GameEngine.targetScore, 2,
							textX + 0,
							baseY - dateIcon.getHeight() + 0, true);
				}
			}
		}
	}

	// Draws the number right-aligned, digit by digit from the right
	public static void drawNumber(Graphics g, TextFont font, int num,
			int maxLen, int x, int y, boolean zeroPad) {
		// font is not used; all text goes through SudokuScreen.defaultFont. num must be >= 0, or digits[]
		// gets a negative index.
		boolean completed = false;
		int count = 0;

		// x moves to the right edge of the field; each digit then steps left one "0" width.
		x += SudokuScreen.defaultFont.stringWidth("0") * maxLen;

		int number = num;

		int digitCount = 0;
		// Counts the digits of number, stopping at maxLen + 1. Example: 305 passes limits 1, 10
		// and 100, so the count is 3.
		for (int limit = 1; digitCount <= maxLen && number >= limit; limit *= 10, digitCount++) {
		}

		int shown = digitCount;
		if (number == 0) {
			shown = 1;
		}
		// With zero padding every position shows a digit, so 42 in 4 places reads 0042; without it
		// the spare places are spaces, giving "  42".
		if (zeroPad)
			shown = maxLen;
		while (!completed) {
			x -= SudokuScreen.defaultFont.stringWidth("0");

			if (shown > count)
				SudokuScreen.defaultFont.drawString(g, digits[number % 10], x, y,
						20);
			else
				SudokuScreen.defaultFont.drawString(g, " ", x, y, 20);

			number /= 10;
			count++;

			// With a positive maxLen exactly maxLen characters are drawn, from the least
			// significant digit leftward.
			if (maxLen == -1)
				completed = number == 0;
			else
				completed = maxLen == count;
		}
	}

	/**
	 * Draws MM:SS, capped at 3599000 ms (59:59). Example: 125000 gives 02:05.
	 */
	public static void drawTime(Graphics g, TextFont font, int msElapsed,
			int x, int y) {
		if (msElapsed > 3599000)
			msElapsed = 3599000;

		int seconds = msElapsed / 1000;
		int minutes = seconds / 60;
		seconds %= 60;

		// One digit width is taken as the average over "0000".
		int charWidth = font.stringWidth("0000") / 4;

		int colonWidth = font.stringWidth(":");

		drawNumber(g, font, minutes, 2, x, y, true);

		// Half a digit width of space goes before the colon.
		x += charWidth * 2 + charWidth / 2;

		font.drawString(g, ":", x, y, 20);

		x += colonWidth;

		drawNumber(g, font, seconds, 2, x, y, true);

		x += charWidth * 2;
	}

	/**
	 * Hours give HH:MM:SS; otherwise minutes may exceed 59. Example: 3723000 gives 01:02:03, or
	 * 62:03 without hours. 100 minutes or more shows 99:99.
	 */
	public static String formatTime(int msElapsed, boolean showHours) {
		int totalSec = msElapsed / 1000;
		int totalMin = totalSec / 60;
		int secRemainder = totalSec % 60;

		char[] chars;

		if (showHours) {
			int hours = totalMin / 60;
			int minutes = totalMin - hours * 60;
			chars = new char[8];
			chars[0] = (char) (48 + hours / 10);
			chars[1] = (char) (48 + hours % 10);
			chars[2] = ':';
			chars[3] = (char) (48 + minutes / 10);
			chars[4] = (char) (48 + minutes % 10);
			chars[5] = ':';
			chars[6] = (char) (48 + secRemainder / 10);
			chars[7] = (char) (48 + secRemainder % 10);
		} else {
			int displayMin = totalMin;
			int displaySec = secRemainder;

			if (displayMin >= 100) {
				displayMin = 99;
				displaySec = 99;
			}

			chars = new char[5];
			chars[0] = (char) (48 + displayMin / 10);
			chars[1] = (char) (48 + displayMin % 10);
			chars[2] = ':';
			chars[3] = (char) (48 + displaySec / 10);
			chars[4] = (char) (48 + displaySec % 10);
		}

		return new String(chars);
	}

	/**
	 * Frees every slot and gives each its own three-sheet player. sparkSprite is assigned on every
	 * pass, so the last pass's player is the one kept.
	 */
	public static void initParticles() {
		for (int i = 0; i < 20; i++) {
			particleX[i] = -1;
			particleY[i] = -1;
			particleLife[i] = -1;
			particleType[i] = -1;
			particleSprites[i] = new AnimationPlayer(
					SpriteCache.openSheets(new int[] { 131304, 131318, 131249 },
							true), false);
			sparkSprite = new AnimationPlayer(
					SpriteCache.openSheet(131378, false), true);
		}
	}

	/**
	 * Fills only free slots: type 0..2, delay 1000..2999 ms and a random point on screen. Needs
	 * screenWidth and screenHeight above 0.
	 */
	public static void spawnParticles() {
		for (int i = 0; i < 20; i++) {
			if (particleType[i] == -1) {
				particleType[i] = nextRandom(3);
				particleLife[i] = nextRandom(2000) + 1000;
				particleX[i] = nextRandom(screenWidth);
				particleY[i] = nextRandom(screenHeight);
				particleSprites[i].setPlayback(particleType[i], 1, true);
			}
		}
	}

	/**
	 * A slot counts down its delay, then plays its animation. When the animation finishes the slot
	 * is freed and spawnParticles refills every free slot.
	 */
	public static void updateParticles(int dt) {
		for (int i = 0; i < 20; i++) {
			if (particleLife[i] > 0)
				particleLife[i] -= dt;
			else {
				particleSprites[i].advance(dt);

				if (particleSprites[i].isFinished()) {
					particleType[i] = -1;
					spawnParticles();
				}
			}
		}
	}

	/**
	 * The spark is drawn at the screen centre. Particles appear only after their delay has run
	 * out.
	 */
	public static void drawParticles(Graphics g) {
		sparkSprite.draw(g, screenWidth >> 1, screenHeight >> 1);

		for (int i = 0; i < 20; i++)
			if (particleLife[i] <= 0)
				particleSprites[i].draw(g, particleX[i], particleY[i]);
	}

	/**
	 * Converts a speed in px per second, given for a 240 px wide screen, into this screen's 24.8
	 * fixed-point distance for dt ms. Example: width 240, px 500 and dt 50 give 6400, which is 25
	 * px.
	 */
	public static int scaleForScreen(int px, int dt) {
		return (px * screenWidth / 240 << 8) * dt / 1000;
	}
}
