/*
 * Shows a paged statistics screen with one column per index of the four shared stat arrays,
 * sliding horizontally between columns and scrolling rows vertically when they do not fit.
 * setPhase must run with 0 and 1 before 4, since layout measures the text built by phase 1. Key
 * events set direction bits or a pending action; update consumes them in steps of at least 16 ms,
 * moving the slide offset (8-bit fixed point) toward the selected column, and paint draws titles,
 * rows and arrows from that state.
 */
import javax.microedition.lcdui.Graphics;

final public class StatsScene {

	private int totalTime;

	// Held directions: 1 left, 2 right, 4 up, 8 down
	private int keyMask;

	/**
	 * Key code received with state 3, or -1 when none waits; 5 closes the screen.
	 */
	private int pendingAction = -1;

	// Time gathered since the last step
	private int frameTime;

	private boolean resetPending;

	/**
	 * Width of one column page in pixels; at least the screen width plus 4, so at rest one column
	 * fills the screen.
	 */
	private int maxWidth;

	private int lineHeight;

	private int rowHeight;

	// Column on show
	private int selected;

	private int columnWidth;

	/**
	 * Height reserved for the rows: 8 * rowHeight + 2.
	 */
	private int listWidth;

	/**
	 * Height of the clipped row area, a whole number of rows; used only when clipY is set.
	 */
	private int listHeight;

	// Top of the clipped list, or -1 when the whole list fits
	private int clipY;

	private int scrollOffset;

	// Horizontal slide position, 8 bits fixed point
	private int offset;

	// Horizontal slide speed, 0 when no slide is running
	private int speed;

	private int titleY;

	/**
	 * Per-column statistics read by setPhase(1); index i fills column i.
	 */
	public static int[] counts = new int[4];

	public static int[] times = new int[4];

	public static int[] distances = new int[4];

	public static int[] speeds = new int[4];

	public static int[] bestScores = new int[4];

	// Text lines per column
	private String[][] rows = new String[7][4];

	// Column headings
	private String[] labels = new String[4];

	private String title;

	/**
	 * Returns 35 when action 5 arrived, else 0. Work runs only once 16 ms have gathered, and one
	 * step covers at most 333 ms so a long stall does not jump the slide.
	 */
	public final int update(int delta) {
		totalTime += delta;
		if (resetPending) {
			// A requested reset runs on the next update, ahead of any other step.
			Game.reset();
			Game.setState(5, 0);
			resetPending = false;
		}
		frameTime += delta;
		if (frameTime < 16) {
			return 0;
		}
		int dt = frameTime;
		if (dt > 333) {
			dt = 333;
		}
		frameTime = 0;
		if (pendingAction == 5) {
			clearInput();
			return 35;
		}
		// Target slide position in 8-bit fixed point: column 2 with 244-pixel pages gives 124928,
		// and the slide ends at offset -range.
		int range = selected * maxWidth << 8;
		if (speed == 0) {
			TextRenderer.scroll(dt);
			int step = rowHeight;
			if ((keyMask & 4) != 0) {
				// Each move is undone if it would leave the scroll range, so the offset stays
				// between 0 and listWidth - listHeight - rowHeight.
				scrollOffset -= step;
				if (scrollOffset < 0) {
					scrollOffset += step;
				}
				clearInput();
			} else if ((keyMask & 8) != 0) {
				scrollOffset += step;
				if (scrollOffset + rowHeight >= listWidth - listHeight) {
					scrollOffset -= step;
				}
				clearInput();
			} else if ((keyMask & 2) != 0 && selected < 3) {
				selected++;
				// Speed is in 1/256 pixels per second: 128000 is 500 px/s, so a 16 ms step moves
				// 2048, which is 8 pixels.
				speed = -128000;
				clearInput();
			} else if ((keyMask & 1) != 0 && selected > 0) {
				selected--;
				speed = 128000;
				clearInput();
			}
		} else {
			// Pressing the same direction again ends the slide at once; the finishing check below
			// then leaves offset at -range since speed is 0.
			if ((keyMask & 2) != 0 && speed < 0) {
				offset = -range;
				speed = 0;
				TextRenderer.scrollPosition = 0;
				clearInput();
			} else if ((keyMask & 1) != 0 && speed > 0) {
				offset = range;
				speed = 0;
				TextRenderer.scrollPosition = 0;
				clearInput();
			}
			offset += speed * dt / 1000;
			if (speed < 0) {
				if (-range >= offset) {
					offset = -range;
					speed = 0;
					// Reaching the target stops the slide and resets vertical and text scrolling
					// for the new column.
					scrollOffset = 0;
					TextRenderer.scrollPosition = 0;
				}
			} else if (-range <= offset) {
				offset = -range;
				speed = 0;
				scrollOffset = 0;
				TextRenderer.scrollPosition = 0;
			}
		}
		Gui.leftArrow.advance(dt);
		Gui.rightArrow.advance(dt);
		return 0;
	}

	/**
	 * Uses offset >> 8 as the horizontal shift; columns lying entirely off screen are skipped.
	 */
	public final void paint(Graphics g) {
		Resources.messagePanel.drawAt(Game.screenWidth() >> 1, Game.screenHeight() >> 1);
		int shift = offset >> 8;
		int base = 0;
		int lineH = lineHeight;
		Gui.drawTitleBar(g, titleY);
		Gui.drawString(g, title, Gui.centerX(title), titleY);
		int rowY = titleY + lineH + 1;
		for (int col = 0; col < 4; col++) {
			int y = rowY - lineHeight / 6;
			int x;
			if ((x = shift + 4 + maxWidth * col) + maxWidth < 0 || x > Gui.width) {
				continue;
			}
			Gui.drawString(g, labels[col], Gui.centerX(labels[col]) + shift + maxWidth * col, y);
		}
		// Rows are clipped to the list area only when the screen is too short for them.
		if (clipY > -1) {
			g.setClip(0, clipY, Gui.width, listHeight);
		}
		for (int col = 0; col < 4; col++) {
			int y = titleY + lineH + 20 + 2;
			// When clipped, rows start at clipY moved up by scrollOffset.
			if (clipY > 0) {
				y = clipY - scrollOffset;
			}
			int x;
			if ((x = shift + 4 + maxWidth * col) + maxWidth < 0 || x > Gui.width) {
				continue;
			}
			for (int row = 0; row < 7; row++) {
				TextRenderer.drawText(g, rows[row][col], Resources.bodyFont, x, y, Gui.width - 4, rowHeight, 20);
				y += rowHeight;
				int bottom = Gui.height - Game.softKeyBarHeight();
				// A column stops drawing once the next row would pass the clip bottom, but only
				// when the list is taller than the space above the soft keys.
				if (listWidth + rowHeight > bottom && y + rowHeight > clipY + listHeight) {
					break;
				}
			}
		}
		// Arrows appear only while no slide runs: left and right when another column exists that
		// way, up and down when more rows are hidden.
		if (speed == 0) {
			g.setClip(0, 0, Gui.width, Gui.height);
			int textY = rowY + (lineHeight - Gui.leftArrow.getHeight()) / 2 - 2;
			if (Gui.fontHeight() == 18) {
				textY -= 2;
			}
			if (selected > 0) {
				Gui.drawArrow(g, 4, textY + 2, (byte) 1);
			}
			if (selected < 3) {
				Gui.drawArrow(g, Gui.width - Gui.rightArrow.getWidth() - 4, textY + 2, (byte) 0);
			}
			if (clipY > 0) {
				if (scrollOffset > 0) {
					Gui.drawArrow(g, Gui.width / 2 - Gui.upArrow.getOriginX(), titleY + lineHeight + rowHeight, (byte) 2);
				}
				if (scrollOffset + (rowHeight << 1) < listWidth - listHeight) {
					Gui.drawArrow(g, Gui.width / 2 - Gui.downArrow.getOriginX(), clipY + listHeight, (byte) 3);
				}
			}
		}
	}

	/**
	 * States 0 and 2 set a direction bit and 1 clears it; keys 52, 54, 50 and 56 are the keypad 4,
	 * 6, 2 and 8 codes, and any other key changes nothing. State 3 stores the raw key for update.
	 */
	public final void setKeyState(int key, int state) {
		if (state == 0 || state == 1 || state == 2) {
			int keyCode = Game.toKeyCode(key);
			int mask = 0;
			switch (keyCode) {
			case 52:
				mask = 1;
				break;
			case 54:
				mask = 2;
				break;
			case 50:
				mask = 4;
				break;
			case 56:
				mask = 8;
				break;
			}
			if (state == 0 || state == 2) {
				keyMask |= mask;
			} else {
				keyMask &= ~mask;
			}
		} else if (state == 3) {
			pendingAction = key;
		}
	}

	private void clearInput() {
		pendingAction = -1;
		keyMask = 0;
	}

	public final void requestReset() {
		resetPending = true;
	}

	/**
	 * Phase 0 loads title and headings, 1 builds the row text from the static arrays, 4 lays out
	 * the screen; other phases do nothing.
	 */
	public final void setPhase(int phase) {
		if (phase == 0) {
			title = Game.getText(123);
			labels[0] = Game.getText(98);
			labels[1] = Game.getText(99);
			labels[2] = Game.getText(100);
			labels[3] = Game.getText(101);
		} else if (phase == 1) {
			int total = 0;
			for (int i2 = 0; i2 < 4; i2++) {
				rows[0][i2] = new StringBuffer().append(Game.getText(131188)).append("   ").append(counts[i2]).toString();
				rows[1][i2] = new StringBuffer().append(Game.getText(131191)).append("   ").append(times[i2]).toString();
				rows[2][i2] = new StringBuffer().append(Game.getText(131190)).append("   ").append(Gui.formatNumber(distances[i2], true)).toString();
				rows[3][i2] = new StringBuffer().append(Game.getText(108)).append("   ").append(Gui.formatNumber(speeds[i2], false)).toString();
				rows[4][i2] = new StringBuffer().append("Best Score:   ").append(bestScores[i2]).toString();
				int avg;
				int avgTime;
				// Averages are 0 for a column with no entries, avoiding division by zero; integer
				// division truncates, e.g. 250 over 3 gives 83.
				if (counts[i2] > 0) {
					avg = distances[i2] / counts[i2];
					avgTime = times[i2] / counts[i2];
				} else {
					avg = 0;
					avgTime = 0;
				}
				rows[5][i2] = new StringBuffer().append(Game.getText(131193)).append(" ").append(Gui.formatNumber(avg, false)).toString();
				rows[6][i2] = new StringBuffer().append(Game.getText(131194)).append(" ").append(avgTime).toString();
			}
		} else if (phase == 4) {
			layoutScreen();
		}
	}

	/**
	 * Needs the rows built by setPhase(1), since it measures them.
	 */
	private void layoutScreen() {
		Gui.stringWidth(rows[0][0]);
		int unused = 0;
		maxWidth = Gui.width + 4;
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 7; row++) {
				int textWidth;
				if ((textWidth = Gui.stringWidth(rows[row][col])) > maxWidth) {
					maxWidth = textWidth;
				}
			}
		}
		lineHeight = Gui.fontHeight();
		rowHeight = lineHeight;
		// Fonts 18 and 19 pixels high get fixed row heights; other fonts use their own height.
		if (Gui.fontHeight() == 18) {
			rowHeight = 14;
		} else if (Gui.fontHeight() == 19) {
			lineHeight = 20;
			rowHeight = 20;
		}
		listWidth = 8 * rowHeight + 2;
		int available = Gui.height - Game.softKeyBarHeight();
		// Fits when the rows plus one more row are no taller than the screen above the soft keys.
		if (listWidth + rowHeight <= available) {
			// The whole list fits: round the frame up to whole tiles
			columnWidth = listWidth / Gui.tileSize;
			if (listWidth % Gui.tileSize > 0) {
				columnWidth++;
			}
			// One extra tile of frame: with rowHeight 14 and 16-pixel tiles, 114 rounds up to 8
			// tiles, plus 1 gives 144.
			columnWidth++;
			columnWidth *= Gui.tileSize;
			titleY = (available - (columnWidth + rowHeight)) / 2;
			// If centring leaves the rows ending above the frame's height, one tile is dropped and
			// the title re-centred.
			if (titleY + listWidth < columnWidth) {
				columnWidth -= Gui.tileSize;
				titleY = (available - (columnWidth + rowHeight)) / 2;
			}
			clipY = -1;
		} else {
			// The list has to scroll inside a clipped area
			columnWidth = available / Gui.tileSize - 1;
			// The frame is one tile short of the space, e.g. 120 pixels with 16-pixel tiles gives
			// 96.
			columnWidth *= Gui.tileSize;
			titleY = (available - (columnWidth + rowHeight)) / 2;
			listHeight = columnWidth - 16 - rowHeight - 1;
			// Rounded down to whole rows, e.g. 96 - 16 - 14 - 1 = 65 becomes 56 with 14-pixel
			// rows.
			listHeight = listHeight / rowHeight * rowHeight;
			// The clipped area starts below the title bar, the headings and an 8-pixel gap.
			clipY = titleY + lineHeight + rowHeight + 8;
		}
	}
}
