/*
 * Draws a three-page statistics screen that slides sideways between pages and scrolls vertically
 * when the rows do not fit. setPhase fills the texts and star counts, and its phase 4 runs layout,
 * which loads the star sprites and sets the column width, row heights and clip area that paint and
 * update rely on. handleKey records direction bits and a pending key. update consumes them at most
 * once per 16 ms, steps the slide in 24.8 fixed point and returns 36 on key 5. paint draws the
 * page at the current slide offset, plus stars, slot icons and arrows.
 */
import javax.microedition.lcdui.Graphics;

public class ReelScreen {

	private static final int ROW_HEIGHT = 20;
	/**
	 * 128000 in 24.8 fixed point is 500 pixels per second.
	 */
	private static final int SLIDE_SPEED = 0x1f400;
	private static final int STATUS_NONE = -1;

	private static final int SLOT_STATE_ON = 1;

	private int elapsed;

	/**
	 * Direction bits: 4 scrolls up, 8 scrolls down, 2 moves to the next page, 1 to the previous
	 * one.
	 */
	private int keyState;

	private int pendingKey = STATUS_NONE;

	private int frameTime;

	private boolean needsReset;

	private static AnimationPlayer starFilled;

	private static AnimationPlayer starEmpty;

	// sloty vypnute
	private static AnimationPlayer starBlank;

	// y-pozicie riadkov s ikonami slotov
	// horny riadok
	private static int rowTopY;

	// dolny riadok
	private static int rowBottomY;

	private String[][] cells = new String[4][3];
	private String[] labels = new String[3];
	private String title;

	private static int filledTop = 0;
	private static int filledBottom = 0;

	private int listTop;

	private int viewHeight;
	private int contentHeight;
	private int clipHeight;
	private int clipTop;

	private int scrollOffset;
	/**
	 * 24.8 fixed point; a settled page i sits at -(i*columnWidth)<<8.
	 */
	private int slideOffset;
	private int slideSpeed;

	private int columnWidth;
	private int lineHeight;
	private int rowHeight;

	private int selectedIndex;

	private int screenWidth = Strings.getScreenWidth();
	private int screenHeight = Strings.getScreenHeight();

	public ReelScreen() {
	}

	public int update(int elapsedMs) {
		GameView.iconTopLeft.advance(elapsedMs);
		GameView.iconTopRight.advance(elapsedMs + 5);
		GameView.iconBottomLeft.advance(elapsedMs + 10);
		GameView.iconBottomRight.advance(elapsedMs + 15);
		elapsed += elapsedMs;
		if (needsReset) {
			resetProgress();
			needsReset = false;
		}
		int result = 0;
		frameTime += elapsedMs;
		// Elapsed time builds up until at least 16 ms have passed, so one step covers the whole
		// gap.
		if (frameTime < 16) {
			return 0;
		}
		int dtMs = frameTime;
		// Caps one step at 333 ms so that a long pause cannot jump the slide far past its target.
		if (dtMs > 333) {
			dtMs = 333;
		}
		frameTime = 0;
		// Only key 5 with pressed state 3 ends the screen; other pending keys are ignored here.
		if (pendingKey == 5) {
			clearKeys();
			return 36;
		}
		int stepPos = (selectedIndex * columnWidth) << 8;
		if (slideSpeed == 0) {
			TextScroller.advanceTime(dtMs);
			int rowSize = rowHeight;
			// Scrolling and page changes are taken only while no slide is running; each handled
			// key clears all bits.
			if ((keyState & 4) != 0) {
				scrollOffset -= rowSize;
				if (scrollOffset < 0) {
					scrollOffset += rowSize;
				}
				clearKeys();
			} else if ((keyState & 8) != 0) {
				scrollOffset += rowSize;
				// The step is undone when the last row would reach the bottom of the clip area.
				if (scrollOffset + rowHeight >= contentHeight - clipHeight) {
					scrollOffset -= rowSize;
				}
				clearKeys();
			} else if ((keyState & 2) != 0 && selectedIndex < 2) {
				selectedIndex++;
				slideSpeed = -SLIDE_SPEED;
				clearKeys();
			} else if ((keyState & 1) != 0 && selectedIndex > 0) {
				selectedIndex--;
				slideSpeed = SLIDE_SPEED;
				clearKeys();
			}
		} else {
			// A repeated press in the direction of travel ends the slide at once; either way the
			// clamp below leaves slideOffset at -stepPos.
			if ((keyState & 2) != 0 && slideSpeed < 0) {
				slideOffset = -stepPos;
				slideSpeed = 0;
				TextScroller.resetTime();
				clearKeys();
			} else if ((keyState & 1) != 0 && slideSpeed > 0) {
				slideOffset = stepPos;
				slideSpeed = 0;
				TextScroller.resetTime();
				clearKeys();
			}
			// At 20 ms a step moves 128000*20/1000 = 2560, which is 10 pixels.
			slideOffset += slideSpeed * dtMs / 1000;
			// Stops at the target and resets vertical scrolling for the new page.
			if (slideSpeed < 0) {
				if (-stepPos >= slideOffset) {
					slideOffset = -stepPos;
					slideSpeed = 0;
					scrollOffset = 0;
					TextScroller.resetTime();
				}
			} else {
				if (-stepPos <= slideOffset) {
					slideOffset = -stepPos;
					slideSpeed = 0;
					scrollOffset = 0;
					TextScroller.resetTime();
				}
			}
		}
		GameView.arrowRightSprite.advance(dtMs);
		GameView.arrowLeftSprite.advance(dtMs);
		GameView.idleTimer = 2000;
		return result;
	}

	public void paint(Graphics g) {
		g.setColor(0x5EBFF4);
		g.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
		SudokuScreen.panelSprite.draw(g, Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1);
		// Whole-pixel slide offset; it is zero or negative, so later pages are drawn off to the
		// right.
		int offX = slideOffset >> 8;
		int topY = 0;
		int h = lineHeight;
		GameView.drawDivider(g, 0, listTop, h, true);
		SudokuScreen.titleFont.drawString(g, title, screenWidth >> 1, listTop,
				Graphics.HCENTER | Graphics.TOP);
		int rowsTopY = listTop + h + 6;
		int i = 0;
		while (i < 3) {
			int labelY = rowsTopY - lineHeight / 6;
			int x = 8 + offX + columnWidth * i;
			// Only columns overlapping the screen are drawn.
			if (x + columnWidth >= 0 && x <= screenWidth) {
				GameView.drawText(g, labels[i],
						GameView.centerX(1, labels[i]) + offX + columnWidth * i,
						labelY + 0, 1);
			}
			i++;
		}
		// clipTop is -1 when layout found everything fits, so no clip is set.
		if (clipTop > -1) {
			g.setClip(0, clipTop, screenWidth, clipHeight);
		}
		i = 0;
		while (i < 3) {
			int startY = listTop + h + 20 + 36;
			// When scrolling is active, rows start at the clip top moved up by scrollOffset.
			if (clipTop > 0) {
				startY = clipTop - scrollOffset;
			}
			int columnX = 8 + offX + columnWidth * i;
			rowTopY = startY + GameView.iconTopLeft.getOriginY() - ROW_HEIGHT;
			rowBottomY = startY + 2 * GameView.iconTopLeft.getOriginY()
					+ GameView.iconTopLeft.getOriginY() - (4 * ROW_HEIGHT - 5);
			if (columnX + columnWidth >= 0 && columnX <= screenWidth) {
				int y = startY;
				int slotIdx = 0;
				while (slotIdx < 4) {
					// vykresli ikony podla stlpca
					// stlpec 0: horny a dolny riadok hviezdiciek
					if (i == 0) {
						int starX;
						int j = 0;
						// hore sloty
						while (j < filledTop) {
							// Five slots spaced by a fifth of the width from a tenth of it; at
							// width 240 they sit at 24, 72, 120, 168 and 216, filled stars first.
							starX = Strings.getScreenWidth() / 10 + Strings.getScreenWidth() / 5
									* j + offX;
							starFilled.draw(g,starX,rowTopY);														
							j++;
						}
						j = 0;
						while (j < 5 - filledTop) {
							starX = Strings.getScreenWidth() / 10 + Strings.getScreenWidth() / 5
									* (j + filledTop) + offX;
							starEmpty.draw(g,starX, rowTopY);						
							j++;
						}
						// dolne sloty
						j = 0;
						while (j < filledBottom) {
							starX = Strings.getScreenWidth() / 10 + Strings.getScreenWidth() / 5
									* j + offX;
							starFilled.draw(g,starX, rowBottomY);							
							j++;
						}
						j = 0;
						while (j < 5 - filledBottom) {
							starX = Strings.getScreenWidth() / 10 + Strings.getScreenWidth() / 5
									* (j + filledBottom) + offX;
							starEmpty.draw(g,starX,rowBottomY);						
							j++;
						}
					}
					// stlpec 2: stav jednotlivych slotov
					if (i == 2) {
						// Four icons per row at odd eighths of the width, moved two screen widths
						// right to sit on the third page.
						int iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group0Done == SLOT_STATE_ON) {
							GameView.iconTopLeft.draw(g, iconX, rowTopY);
						} else {
							starBlank.draw(g, iconX, rowTopY);
						}
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) * 3 + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group1Done == SLOT_STATE_ON) {
							GameView.iconTopRight.draw(g, iconX, rowTopY);
						} else {starBlank.draw(g, iconX, rowTopY);
							}
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) * 5 + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group2Done == SLOT_STATE_ON) {
							GameView.iconBottomLeft.draw(g, iconX, rowTopY);
						} else {
						
							starBlank.draw(g, iconX, rowTopY);
						}
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) * 7 + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group3Done == SLOT_STATE_ON) {
							GameView.iconBottomRight.draw(g, iconX, rowTopY);
						} else {
							starBlank.draw(g, iconX, rowTopY);
						}
						// druhy riadok
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group4Done == SLOT_STATE_ON) {
							GameView.iconTopLeft.draw(g, iconX, rowBottomY);
						} else {
							starBlank.draw(g, iconX, rowBottomY);
						}
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) * 3 + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group5Done == SLOT_STATE_ON) {
							GameView.iconTopRight.draw(g, iconX, rowBottomY);
						} else {
							starBlank.draw(g, iconX, rowBottomY);
						}
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) * 5 + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group6Done == SLOT_STATE_ON) {
							GameView.iconBottomLeft.draw(g, iconX, rowBottomY);
						} else {
							starBlank.draw(g, iconX, rowBottomY);
						}
						iconX = (GameView.iconTopLeft.getOriginX() >> 2)
								+ (Strings.getScreenWidth() >> 3) * 7 + offX
								+ (Strings.getScreenWidth() << 1);
						if (GameEngine.group7Done == SLOT_STATE_ON) {
							GameView.iconBottomRight.draw(g, iconX, rowBottomY);
						} else {
							starBlank.draw(g, iconX, rowBottomY);
						}
					}
					GameView.drawText(g, cells[slotIdx][i], GameView.centerX(1, cells[slotIdx][i]) + offX + columnWidth * i, y, 1);
					y += GameView.iconTopLeft.getOriginY()-30;
					int barHeight = Strings.getSoftkeyBarHeight();
					int statusY = screenHeight - barHeight;
					// Stops drawing rows once the content is taller than the usable height and the
					// next row would pass the clip bottom.
					if (contentHeight + rowHeight > statusY && y + rowHeight > clipTop + clipHeight) {
						break;
					}
					slotIdx++;
				}
			}
			i++;
		}
		// Arrows are drawn only when the page is at rest, with the clip reset to the full screen.
		if (slideSpeed == 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			int tineX = rowsTopY + (lineHeight - GameView.arrowRightSprite.getOriginY()) / 2 - 2;
			if (GameView.fontHeight(1) == 18) {
				tineX -= 2;
			}
			if (selectedIndex > 0) {
				GameView.drawArrow(g, 8, tineX + 5, (byte) 1);
			}
			if (selectedIndex < 2) {
				GameView.drawArrow(g,GameView.screenWidth - GameView.arrowLeftSprite.getOriginX() - 8,tineX + 5, (byte) 0);
			}
			if (clipTop > 0) {
				if (scrollOffset > 0) {
					GameView.drawArrow(g, GameView.screenWidth / 2 - GameView.arrowUpSprite.getWidth(),listTop + lineHeight + rowHeight, (byte) 2);
				}
				if (scrollOffset + rowHeight * 2 < contentHeight - clipHeight) {
					GameView.drawArrow(g,GameView.screenWidth / 2 - GameView.arrowDownSprite.getWidth(),clipTop + clipHeight, (byte) 3);
				}
			}
		}
	}

	/**
	 * Pressed states 0 and 1 (and 2 for keys outside the list) set a direction bit; state 3 stores
	 * the key as pending. Bits stay set until update clears them.
	 */
	public void handleKey(int keyCode, int pressed) {
		switch (keyCode) {
		case 2:
		case 1:
		case 6:
		case 5:
		case -8:
			if (pressed == 0 || pressed == 1) {
				int action = Strings.getGameAction(keyCode);
				int bit = 0;
				switch (action) {
				case 50:
					bit = 4;
					break;
				case 52:
					bit = 1;
					break;
				case 54:
					bit = 2;
					break;
				case 56:
					bit = 8;
					break;
				}
				if (pressed == 0 || pressed == 1) {
					keyState |= bit;
				} else {
					keyState &= ~bit;
				}
			} else {
				if (pressed == 3) {
					pendingKey = keyCode;
				}
			}
			break;
		default:
			if (pressed == 0 || pressed == 1 || pressed == 2) {
				int action = Strings.getGameAction(keyCode);
				int bit = 0;
				switch (action) {
				case 50:
					bit = 4;
					break;
				case 52:
					bit = 1;
					break;
				case 54:
					bit = 2;
					break;
				case 56:
					bit = 8;
					break;
				}
				if (pressed == 0 || pressed == 2 || pressed == 1) {
					keyState |= bit;
				} else {
					keyState &= ~bit;
				}
			} else {
				if (pressed == 3) {
					pendingKey = keyCode;
				}
			}
			break;
		}
	}

	private void clearKeys() {
		pendingKey = STATUS_NONE;
		keyState = 0;
	}

	public void scheduleReset() {
		needsReset = true;
	}

	private void resetProgress() {
		Strings.clearSoftKeys();
		Strings.setSoftKey(5, 0);
	}

	public void setPhase(int phase) {
		// Phases 0 and 1 must run before phase 4, since layout measures the cell texts they fill.
		int i;
		if (phase == 0) {
			title = Strings.getString(75);
			labels[0] = Strings.getString(76);
			labels[1] = Strings.getString(402);
			labels[2] = Strings.getString(77);
			return;
		} else if (phase == 1) {
			int totalLaps = 0;
			i = 0;
			while (i < 16) {
				totalLaps += StatsScreen.valueTotals[i];
				i++;
			}
			// group3Done counts twice, so four slots set to 1 fill all five stars.
			filledTop = GameEngine.group0Done + GameEngine.group1Done + GameEngine.group2Done + GameEngine.group3Done * 2;
			filledBottom = GameEngine.group4Done + GameEngine.group5Done + GameEngine.group6Done
					+ GameEngine.group7Done * 2;
			// Each column has four rows: a caption, a value, another caption and a second value;
			// only column 1 shows values.
			int col = 0;
			while (col < 3) {
				int row = 0;
				cells[row++][col] = Strings.getString(60);
				if (col == 0) {
					cells[row++][col] = "";
				} else if (col == 2){
					cells[row++][col] = "";
				} else {
					cells[row++][col] = v2str(totalLaps);				
				}
				cells[row++][col] = Strings.getString(56);
				if (col == 0) {
					cells[row++][col] = "";
				}else if (col == 2){
					cells[row++][col] = "";
				} else {
					cells[row++][col] = v2str(SudokuGame.statsCounts[2]);				
				}
				col++;
			}
		} else {
			if (phase == 4) {
				layout();
			}
		}
	}

	public void layout() {
		// The star sprites are created here, so paint needs layout to have run.
		starFilled = new AnimationPlayer(SpriteCache.openSheet(131369,true),false);
		starEmpty = new AnimationPlayer(SpriteCache.openSheet(131371,true),false);
		starBlank = new AnimationPlayer(SpriteCache.openSheet(131382,true),false);

		int col;
		int maxCol = GameView.textWidth(cells[0][0], 1) + 8;
		// At least one screen width plus 8, so a single page fills the screen; wider texts make
		// the column wider.
		columnWidth = screenWidth + 8;
		col = 0;
		while (col < 3) {
			int row = 0;
			while (row < 4) {
				int textWidth = GameView.textWidth(cells[row][col], 1);
				if (textWidth > columnWidth) {
					columnWidth = textWidth;
				}
				row++;
			}
			col++;
		}
		lineHeight = GameView.fontHeight(1);
		rowHeight = lineHeight;
		// Font heights 18 and 19 get fixed row heights (14, and 20 for both row and line).
		if (GameView.fontHeight(1) == 18) {
			rowHeight = 14;
		} else if (GameView.fontHeight(1) == 19) {
			rowHeight = ROW_HEIGHT;
			lineHeight = ROW_HEIGHT;
		}
		// Eight rows plus 12 pixels of padding.
		contentHeight = rowHeight * 8 + 12;
		int barHeight = Strings.getSoftkeyBarHeight();
		int screenH = screenHeight - barHeight;
		// When it fits, the height is rounded up to a multiple of 20 plus one row; a row height of
		// 16 gives 140, then 160.
		if (contentHeight + rowHeight <= screenH) {
			viewHeight = contentHeight / ROW_HEIGHT;
			if (contentHeight % ROW_HEIGHT > 0) {
				viewHeight++;
			}
			viewHeight++;
			viewHeight *= ROW_HEIGHT;
			listTop = (screenH - (viewHeight + rowHeight)) / 2;
			if (listTop + contentHeight < viewHeight) {
				viewHeight -= ROW_HEIGHT;
				listTop = (screenH - (viewHeight + rowHeight)) / 2;
			}
			clipTop = STATUS_NONE;
		} else {
			viewHeight = screenH;
			listTop = (screenH - (viewHeight + rowHeight)) / 2;
			clipHeight = viewHeight;
			clipHeight -= 16 + rowHeight + 6;
			clipTop = listTop + lineHeight + rowHeight + 8;
		}
		// listTop ends as 0 whichever branch ran; clipTop was already computed from the centred
		// value.
		listTop = 0;
	}

	private String v2str(int v) {
		return new StringBuffer().append(v).toString();
	}
}
