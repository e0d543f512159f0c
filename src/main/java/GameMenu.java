/*
 * Shows a menu of 32 level entries as pages of two rows by four icons, with a row of page labels
 * above and a name line for the highlighted entry that scrolls like a marquee. An extra first page
 * holding one bonus entry appears when GameEngine.savedChallenge is above -1 and
 * SudokuScreen.firstLaunch is set. onKey fills the static keyState bits, and update reads them to
 * move the cursor within and across pages, slide between pages, and animate the name line. update
 * returns 26 on select, 27 when lastKey is 5, and 0 otherwise. paint draws from that same state.
 * buildLabels(0) sets the font and labels, and it must run before initCursor or update moves the
 * cursor.
 */
import javax.microedition.lcdui.Graphics;

public class GameMenu {
	/**
	 * Bits held for update to read: 1 left, 2 right, 4 row up, 8 row down, 16 select. onKey sets
	 * and clears them, and resetInput zeroes them after each handled move.
	 */
	public static int keyState;
	private int frameTicks;
	private int frameAccum, selCol;
	/**
	 * Index into itemTexts of the highlighted entry: row * 4 + column + page * 8 for entries 0-31,
	 * or 32 for the bonus entry on the extra first page.
	 */
	public static int savedCursor;
	/**
	 * scrollSpeed is the page offset and labelX is the name line's x, both in 8.8 fixed point, so
	 * value >> 8 gives pixels. scrollX counts time before the name starts to move.
	 */
	private int selRow, pageIndex, scrollX, scrollSpeed, pageCount, labelX, labelWidth;
	/**
	 * idleTicks is the page-slide velocity. While it is nonzero, input is ignored and the offset
	 * moves toward the current page.
	 */
	private int extraPages, idleTicks;
	private String[] pageLabels = new String[5];
	private String[] itemTexts = new String[33];
	private TextFont font;
	private boolean needsReset;
	/**
	 * Indexed by row, then by page. Each base code is combined with the column into the icon code
	 * passed to drawCursor.
	 */
	private static final int[][] iconCodes = {
			{2, 6, 10, 13},
			{3, 7, 11, 1},
	};
	private long lastTime = 0L;
	public static int lastKey = -1;
	public static boolean exitRequested;

	/**
	 * Returns 0 until at least 16 units of delta have built up. The accumulated time, capped at
	 * 333, becomes the step for every movement and animation in this call.
	 */
	public int update(int delta) {
		frameTicks += delta;
		if (needsReset) {
			resetScreen();
			needsReset = false;
		}
		frameAccum += delta;
		if (frameAccum < 16)
			return 0;
		int step = frameAccum;
		if (step > 333)
			step = 333;
		frameAccum = 0;
		if (idleTicks == 0) {
			if ((keyState & 1) != 0) { // left
				selCol--;
				// Moving left past column 0 goes to the previous page's column 3 and starts a
				// slide with positive velocity. On page 0 the column stays at 0.
				if (pageIndex > 0 && selCol < 0) {
					--pageIndex;
					selCol = 3;
					idleTicks = 256000;
				} else if (selCol == -1)
					selCol = 0;
			} else if ((keyState & 2) != 0) { // right
				selCol++;
				// With the bonus page present, any right press on page 0 jumps to page 1, column
				// 0. Otherwise crossing column 4 changes page, except on the last page, where the
				// column clamps to 3.
				if ((pageIndex < pageCount - 1 && selCol == 4)
						|| (pageIndex == 0 && GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch)) {
					pageIndex++;
					selCol = 0;
					idleTicks = -256000;
				} else if (selCol == 4)
					selCol = 3;
			}
			if ((keyState & 4) != 0) {
				if (selRow > 0)
					selRow--;
			} else if ((keyState & 8) != 0) {
				if (selRow < 1)
					selRow++;
			} else if ((keyState & 16) != 0 || lastKey == 0) {
				GameMenu.resetInput();
				if (SudokuScreen.firstLaunch) {
					if (GameEngine.savedChallenge > -1 && pageIndex == 0)
						savedCursor = GameEngine.savedChallenge;
					else
						GameEngine.savedChallenge = -1;
				}
				exitRequested = true;
				return 26;
			} else if (lastKey == 5) {
				GameMenu.resetInput();
				return 27;
			}
			// Every handled move recomputes savedCursor. Without the bonus page, page 2, row 1,
			// column 3 gives 4 + 3 + 16 = 23; with it, page 2 maps to entries 8-15. Clearing input
			// afterwards means a held key moves the cursor only once.
			if (keyState > 0) {
				if (GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch) {
					if (pageIndex == 0)
						savedCursor = 32;
					else
						savedCursor = selRow * 4 + selCol + (pageIndex - 1) * 8;
				} else
					savedCursor = selRow * 4 + selCol + pageIndex * 8;
				labelWidth = font.stringWidth(itemTexts[savedCursor]);
				labelX = 8 << 8;
				scrollX = 0;
				resetInput();
			}
		}
		// The name stays still until scrollX reaches 2000. Then it slides left and wraps to the
		// right edge once it is fully off screen.
		if (scrollX < 2000)
			scrollX += step;
		if (scrollX >= 2000) {
			labelX -= GameView.scaleForScreen(50, step);
			if ((labelX >> 8) + labelWidth < 0)
				labelX = GameView.screenWidth << 8;
		}
		// The offset moves by velocity * step / 1000; for example, -256000 with step 16 moves it
		// by -4096, which is 16 px. When it reaches or passes -page * screenWidth, it snaps there
		// and the slide ends.
		if (idleTicks != 0) {
			scrollSpeed += idleTicks * step / 1000;
			int limitX = (pageIndex * GameView.screenWidth) << 8;
			if (idleTicks < 0 && -limitX >= scrollSpeed) {
				scrollSpeed = -limitX;
				idleTicks = 0;
			} else if (idleTicks > 0 && -limitX <= scrollSpeed) {
				scrollSpeed = -limitX;
				idleTicks = 0;
			}
		}
		GameView.updateSprites(step);
		GameView.setCursorFrame(step);
		return 0;
	}

	public void paint(Graphics g) {
		if (exitRequested) return;
		GameView.drawBackground(g);
		int bodyFontH = GameView.fontHeight(1);
		// Row height is the largest multiple of lineHeight that fits in half the screen.
		int rowH = GameView.lineHeight * ((GameView.screenHeight >> 1)
				/ GameView.lineHeight);
		int topY = (GameView.screenHeight - Strings.getSoftkeyBarHeight() - rowH
				- 2 * bodyFontH) / 2 + 30;
		int scrollPx = scrollSpeed >> 8;
		int offsetX = 0;
		int rowY = topY + bodyFontH;
		GameView.drawMenuLine(g, 0, rowY, rowH, GameView
				.fontHeight(1));
		rowY += rowH;
		GameView.drawDivider(g, 0, rowY, bodyFontH, false);
		GameView.drawText(g, itemTexts[savedCursor], labelX >> 8, rowY,
				1);
		// Steps back above the name row to draw the page labels. Each label is centered on its
		// page, pages sit one screenWidth apart, and all are shifted by the slide offset.
		rowY -= (rowH + bodyFontH);
		GameView.drawDivider(g, 0, rowY, bodyFontH, false);
		int textX;
		// The bonus label takes the first page and pushes the four regular labels one page to the
		// right.
		if (GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch) {
			textX = (GameView.screenWidth
					- font.stringWidth(pageLabels[0])) / 2
					+ scrollPx;
			GameView.drawText(g, pageLabels[0], textX, rowY, 1);
			offsetX += GameView.screenWidth;
		}
		for (int i = 0; i < 4; i++) {
			textX = (GameView.screenWidth
					- font.stringWidth(pageLabels[i + 1])) / 2
					+ scrollPx + offsetX;
			GameView.drawText(g, pageLabels[i + 1], textX, rowY, 1);
			offsetX += GameView.screenWidth;
		}
		// Icons
		int gridX = (GameView.screenWidth - 292) / 2;
		int gridW = 79;
		int gridY = (GameView.screenHeight - 138 - Strings.getSoftkeyBarHeight()) / 2 + 30;
		int gridH = 138 - 60;
		// Each page covers five grid columns, four icons plus a gap, so one screenWidth of slide
		// moves the grid 5 * 79 px; an offset of -screenWidth gives -395.
		int gridScroll = (scrollPx * gridW * 5) / GameView.screenWidth;
		final int[] palIndices = {2, 1, 3, 0};
		int palIdx = 0;
		boolean bonus = (GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch);
		// The bonus entry is centered on the first page. It shows tile 18 until its stageBits bit
		// is set, and after that it shows the icon built from the challenge's page, row and
		// column.
		if (bonus) {
			int bonusRect = GameEngine.savedChallenge / 8;
			if ((GameEngine.stageBits[GameEngine.savedChallenge / 16] & 1 << (GameEngine.savedChallenge
					% 16)) == 0) {
				GameView.tickSprites(palIndices[bonusRect]);
				GameView.drawTile(g, GameView.screenWidth / 2 - 27 + gridScroll,
						gridY + gridH / 2, 18, false);
			} else {
				int bonusRow = GameEngine.savedChallenge % 8 / 4;
				int code = iconCodes[bonusRow][bonusRect]
						| (GameEngine.savedChallenge - bonusRect * 8 - bonusRow * 4 | 0x30) << 4;
				GameView.drawCursor(g, GameView.screenWidth / 2 - 27 + gridScroll,
						gridY + gridH / 2, code, false);
			}
		}
		for (int i = 0; i < 2; i++) {
			int tileX = gridX + gridScroll;
			if (GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch)
				tileX += gridW * 5;
			palIdx = 0;
			for (int j = 0; j < 16; j++) {
				// Slots whose 55 px tile lies fully off screen are skipped. After each group of
				// four slots, an extra gap column follows and the next palette entry is used.
				if (tileX + 55 >= 0 && tileX < GameView.screenWidth) {
					GameView.tickSprites(palIndices[palIdx]);
					// Item index for row i, slot j: e.g. i=1, j=5 gives 4+1+8=13. Its bit in
					// stageBits picks the icon, and tile 18 is drawn when the bit is clear.
					int idx = i * 4 + j % 4 + (j / 4) * 8;
					if ((GameEngine.stageBits[idx / 16] & 1 << (idx % 16)) == 0)
						GameView.drawTile(g, tileX, gridY + gridH
								* i, 18, false);
					else
						GameView.drawCursor(g, tileX, gridY + gridH * i,
								iconCodes[i][j / 4] | (j % 4 | 0x30) << 4, false);
				}
				tileX += gridW;
				if ((j + 1) % 4 == 0) {
					tileX += gridW;
					++palIdx;
				}
			}
		}
		// The cursor and arrows are drawn only while no slide is running. On the bonus page, only
		// a right arrow is shown.
		if (idleTicks == 0) {
			if (pageIndex == 0
					&& GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch) {
				int cx = GameView.screenWidth / 2 - 5;
				int cy = (gridY + gridH / 2
						+ GameView.playerSprite.getHeight());
				GameView.drawCursorAt(g, cx, cy);

				GameView.drawArrow(g,
						(GameView.screenWidth / 2 + GameView.cursorSprite.getWidth()),
						(gridY + gridH / 2 + GameView.arrowLeftSprite.getHeight()), (byte) 0);
			} else {
				int cx = gridX + gridW * selCol
						+ GameView.playerSprite.getWidth();
				int cy = gridY + gridH * selRow
						+ GameView.playerSprite.getHeight();
				GameView.drawCursorAt(g, cx, cy);
				// The left arrow appears everywhere except column 0 of page 0. The right arrow is
				// hidden at column 3 on page 4 or above, and on page 3 when no saved challenge
				// exists. The up and down arrows depend on the row.
				if (selCol > 0 || pageIndex > 0)
					GameView.drawArrow(g, cx
							-
							GameView.cursorSprite.getWidth()
							-
							GameView.arrowRightSprite
							.getWidth()
							-
							GameView.arrowRightSprite
							.getWidth()
							/ 2, cy
							-
							GameView.arrowRightSprite
							.getHeight(), (byte) 1);
				if ((selCol < 3 || pageIndex < 4)
						&& !(pageIndex == 3 && GameEngine.savedChallenge < 0 && selCol == 3))
					GameView.drawArrow(g, cx +
							GameView.cursorSprite.getWidth(), cy
							-
							GameView.arrowLeftSprite
							.getHeight(), (byte) 0);
				if (selRow > 0)
					GameView.drawArrow(g, cx
							-
							GameView.arrowUpSprite
							.getWidth(),
							cy - 60,
							(byte) 2);
				if (selRow < 1)
					GameView.drawArrow(g, cx
							-
							GameView.arrowUpSprite
							.getWidth(),
							cy + 30,
							(byte) 3);
			}
		}
	}

	/**
	 * Event types 0 and 1 map game actions 52, 54, 50, 56 and 53 to the left, right, row-up,
	 * row-down and select bits; an unmapped action gives 0 and changes nothing. Type 0, or type 1
	 * with key code 2, 5, 1, 6 or -8, sets the bit, and any other type-1 key clears it. Type 3
	 * stores the code in lastKey, which update checks for 0 and 5.
	 */
	public void onKey(int keyCode, int eventType) {
		if (eventType == 0 || eventType == 1) {
			int action = Strings.getGameAction(keyCode);
			int key = 0;
			switch (action) {
			case 52:
				key = 1;
				break;
			case 54:
				key = 2;
				break;
			case 50:
				key = 4;
				break;
			case 56:
				key = 8;
				break;
			case 53:
				key = 16;
				break;
			}
			if (eventType != 0 && (eventType != 1 || (keyCode != 2
					&& keyCode != 5 && keyCode != 1
					&& keyCode != 6 && keyCode != -8)))
				keyState &= ~key;
			else
				keyState |= key;
		} else if (eventType == 3)
			lastKey = keyCode;
	}

	public static void resetInput() {
		lastKey = -1;
		keyState = 0;
	}

	/**
	 * Splits savedCursor back into page, row and column; for example, 13 gives row 1, page 1,
	 * column 1. With the bonus page, a page is added and the cursor starts on entry 32. The offset
	 * jumps straight to the page without a slide, and needsReset makes the next update set the
	 * soft keys.
	 */
	public void initCursor() {
		pageCount = 4;
		extraPages = 0;
		selRow = savedCursor % 8 / 4;
		pageIndex = savedCursor / 8;
		selCol = savedCursor - pageIndex * 8 - selRow * 4;
		if (GameEngine.savedChallenge > -1 && SudokuScreen.firstLaunch) {
			pageCount++;
			extraPages++;
			savedCursor = 32;
			selCol = 0;
			selRow = 0;
			pageIndex = 0;
		}
		labelWidth = font.stringWidth(itemTexts[savedCursor]);
		scrollSpeed = -(pageIndex * GameView.screenWidth) << 8;
		scrollX = 0;
		labelX = 8 << 8;
		GameView.showCursor(0);
		needsReset = true;
	}

	public static void resetScreen() {
		Strings.clearSoftKeys();
		Strings.setSoftKey(0, 0);
		Strings.setSoftKey(5, 0);
	}

	/**
	 * Builds entry param's text as level name, " - " and title. Title id 323 goes through
	 * formatString with an argument only for levels 2, 6, 11 and 14. At param 31, entry 32 copies
	 * the saved challenge's text, which exists only if that entry was built earlier, as happens
	 * when params run upward. Param 0 also loads the page labels and the font, and parks the name
	 * line at the right edge.
	 */
	public void buildLabels(int param) {
		if (param < 32) {
			String prefix = Strings.getString(GameEngine.levelNameIds[param]) + " - ";
			if (GameEngine.levelTitleIds[param] == 323) {
				String expr = Strings.getString(GameEngine.levelTitleIds[param]);
				if (param == 2) {
					itemTexts[param] = prefix
							+ Strings.formatString(expr, new String[]{"2"});
				} else if (param == 6) {
					itemTexts[param] = prefix
							+ Strings.formatString(expr, new String[]{"1:30"});
				} else if (param == 11) {
					itemTexts[param] = prefix
							+ Strings.formatString(expr, new String[]{"3"});
				} else if (param == 14) {
					itemTexts[param] = prefix
							+ Strings.formatString(expr, new String[]{"10"});
				}
			} else {
				itemTexts[param] = prefix + Strings.getString(GameEngine.levelTitleIds[param]);
			}
			if (param == 31 && GameEngine.savedChallenge > -1)
				itemTexts[32] = itemTexts[GameEngine.savedChallenge];
		}
		if (param == 0) {
			pageLabels[0] = Strings.getString(64);
			pageLabels[1] = Strings.getString(324);
			pageLabels[2] = Strings.getString(325);
			pageLabels[3] = Strings.getString(326);
			pageLabels[4] = Strings.getString(327);
			needsReset = true;
			font = SudokuScreen.defaultFont;
			labelX = GameView.screenWidth << 8;
		}
	}
}
