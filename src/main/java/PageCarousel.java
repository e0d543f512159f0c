/*
 * Shows sixteen pages of per-slot statistics side by side, one page in view at a time, sliding
 * horizontally between pages and scrolling rows vertically when they do not fit. onKey turns
 * directional keys into bits of keyBits and stores other key events in pendingKey. update consumes
 * those once at least 16 ticks have built up, stepping scrollY or starting a slide through
 * velocity. paint draws from the same fields. loadLayout needs mode 5 for titles, then 6 to build
 * row text from the static arrays, then 7 to measure, because layoutRows reads pageLines.
 */
import javax.microedition.lcdui.Graphics;

public final class PageCarousel
{
	private int totalTicks;
	private int keyBits;
	private int pendingKey = -1;
	private int frameTicks;
	private boolean resetPending;

	public static int[] totalValues = new int[16];
	public static int[] hitCounts = new int[16];
	public static int[] scoreSums = new int[16];
	public static int[] durations = new int[16];
	public static int[] records = new int[16];
	public static int[] bestScores = new int[16];
	public static int[] bonusScores = new int[16];

	private String[][] pageLines = new String[7][16];
	private String[] titles = new String[16];
	private String headerText;
	private int headerY;
	private int contentHeight;
	private int totalHeight;
	private int viewHeight;
	private int clipY;
	private int scrollY;
	// horizontal page offset in 1/256 pixel units
	private int scrollPos;
	private int velocity;
	private int cellWidth;
	private int lineHeight;
	private int rowHeight;
	private int pageIndex;

	/**
	 * Returns 9 when the pending key is 5 and 0 otherwise; either way nothing is processed until
	 * at least 16 ticks have built up.
	 */
	public final int update(int ticks)
	{
		totalTicks += ticks;

		if (resetPending) {
			DataStore.clearSoftKeys();
			DataStore.setSoftKeys(5, 0);
			resetPending = false;
		}

		frameTicks += ticks;
		if (frameTicks < 16) {
			return 0;
		}

		int step;

		// Capping the step keeps one long stall from moving the slide far; 500 ticks of backlog
		// count as 333.
		if ((step = frameTicks) > 333) {
			step = 333;
		}

		frameTicks = 0;

		if (pendingKey == 5) {
			resetKeys();
			return 9;
		}

		// Target offset in 1/256 pixel units; page 2 with cellWidth 180 gives 360 << 8 = 92160,
		// reached when scrollPos equals -92160.
		int scrollMax = pageIndex*cellWidth << 8;

		if (velocity == 0) {
			Painter.animate(step);

			int rowHeight = this.rowHeight;

			// Bit 4 is up, 8 is down, 2 is the next page and 1 is the previous page, set in onKey.
			if ((keyBits & 4) != 0) {
				scrollY -= rowHeight;

				// A step above the top is undone, so scrollY never goes below zero.
				if (scrollY < 0) {
					scrollY += rowHeight;
				}

				resetKeys();
			} else if ((keyBits & 8) != 0) {
				scrollY += rowHeight;

				// A step down is undone when the next row would pass the end of the content still
				// to show.
				if (scrollY + this.rowHeight >= totalHeight - viewHeight) {
					scrollY -= rowHeight;
				}

				resetKeys();
			} else if ((keyBits & 2) != 0 && pageIndex < 15) {
				pageIndex++;
				// Negative velocity moves the columns left to reveal the next page; each update
				// adds velocity*step/1000, so a 16-tick step moves -2048 units, which is 8 pixels.
				velocity = -128000;
				resetKeys();
			} else if ((keyBits & 1) != 0 && pageIndex > 0) {
				pageIndex--;
				velocity = 128000;
				resetKeys();
			}
		} else {
			// a repeated key press during the slide snaps to the target page
			if ((keyBits & 2) != 0 && velocity < 0) {
				scrollPos = -scrollMax;
				velocity = 0;
				Painter.animationTime = 0;
				resetKeys();
			} else if ((keyBits & 1) != 0 && velocity > 0) {
				scrollPos = -scrollMax;
				velocity = 0;
				Painter.animationTime = 0;
				resetKeys();
			}

			scrollPos += velocity*step/1000;

			// Overshoot is clamped to the exact target, and arriving on the new page resets
			// vertical scrolling to its top.
			if (velocity < 0) {
				if (-scrollMax >= scrollPos) {
					scrollPos = -scrollMax;
					velocity = 0;
					scrollY = 0;
					Painter.animationTime = 0;
				}
			} else if (-scrollMax <= scrollPos) {
				scrollPos = -scrollMax;
				velocity = 0;
				scrollY = 0;
				Painter.animationTime = 0;
			}
		}

		Gfx.tick(step);
		return 0;
	}

	public final void paint(Graphics graphics)
	{
		GameScreen.messagePanel.moveTo(DataStore.getScreenWidth() >> 1, DataStore.getScreenHeight() >> 1);

		int offset = scrollPos >> 8;
		int base = 0;
		int i;
		int y;
		int x;
		int col;
		int row;
		int lineH = lineHeight;

		Gfx.drawHeader(graphics, headerY);
		Gfx.drawText(graphics, headerText, Gfx.centeredX(headerText), headerY);

		y = headerY + lineH + 1;

		for (col = 0; col < 16; col++) {
			i = y - lineHeight/6;
			x = offset + 4 + cellWidth * col;

			// Columns lying wholly off screen are skipped; at most two are visible during a slide.
			if ((x + cellWidth < 0) || (x > Gfx.screenWidth)) {
				continue;
			}

			Gfx.drawText(graphics, titles[col], Gfx.centeredX(titles[col]) + offset + cellWidth * col, i);
		}

		// layoutRows sets clipY to -1 when all rows fit, so clipping applies only in the scrolling
		// layout.
		if (clipY > -1) {
			graphics.setClip(0, clipY, Gfx.screenWidth, viewHeight);
		}

		for (col = 0; col < 16; col++) {
			y = headerY + lineH + Gfx.fontHeight + 2;

			// In the scrolling layout, rows start at the clip top shifted up by scrollY.
			if (clipY > 0) {
				y = clipY - scrollY;
			}

			x = offset + 4 + cellWidth*col;

			if ((x + cellWidth < 0) || (x > Gfx.screenWidth)) {
				continue;
			}

			for (row = 0; row < 7; row++) {
				i = rowHeight;
				Painter.drawWrappedText(graphics, pageLines[row][col], GameScreen.bodyFont, x, y, Gfx.screenWidth - 4, i, 20);
				y += i;

				int limit = Gfx.screenHeight - DataStore.getSoftKeyHeight();

				// Row drawing stops early only when the content is taller than the area above the
				// soft keys and the next row would pass the bottom of the clip.
				if (totalHeight + i > limit) {
					if (y + i > clipY + viewHeight) {
						break;
					}
				}
			}
		}

		// Arrows are drawn only when no slide is in progress, after restoring the full-screen
		// clip.
		if (velocity == 0) {
			graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
			i = lineHeight;
			y = headerY + lineH + 1 + (i - Gfx.leftArrow.getHeight())/2;

			if (Gfx.getLineHeight() == 18) {
				y -= 2;
			}

			if (pageIndex > 0) {
				Gfx.drawArrow(graphics, 4, y + 2, (byte)1);
			}

			if (pageIndex < 15) {
				Gfx.drawArrow(graphics, Gfx.screenWidth - Gfx.rightArrow.getWidth() - 4, y + 2, (byte)0);
			}

			if (clipY > 0) {
				if (scrollY > 0) {
					Gfx.drawArrow(graphics, Gfx.screenWidth/2 - Gfx.upArrow.getHalfWidth(), headerY + lineHeight + rowHeight, (byte)2);
				}

				// The down arrow shows while at least two more rows' worth of content lies below
				// the view.
				if (scrollY + (rowHeight << 1) < totalHeight - viewHeight) {
					Gfx.drawArrow(graphics, Gfx.screenWidth/2 - Gfx.downArrow.getHalfWidth(), clipY + viewHeight, (byte)3);
				}
			}
		}
	}

	public final void onKey(int key, int action)
	{
		// Actions 0 and 2 set the key's bit and action 1 clears it; keys other than these four
		// give mask 0 and leave keyBits unchanged.
		if (action == 0 || action == 1 || action == 2) {
			int code = DataStore.getKeyCode(key);
			int mask = 0;

			switch (code) {
				case 50: // '2'
					mask = 4;
					break;

				case 54: // '6'
					mask = 2;
					break;

				case 52: // '4'
					mask = 1;
					break;

				case 56: // '8'
					mask = 8;
					break;
			}

			if (action == 0 || action == 2) {
				keyBits |= mask;
			} else {
				keyBits &= ~mask;
			}
		} else if (action == 3) {
			// Action 3 records the key itself for update, which acts on key 5.
			pendingKey = key;
		}
	}

	private void resetKeys()
	{
		pendingKey = -1;
		keyBits = 0;
	}

	public final void activate()
	{
		// The soft keys are reset on the next update rather than here.
		resetPending = true;
	}

	public final void loadLayout(int mode)
	{
		if (mode == 5) {
			headerText = DataStore.getText(123);
			titles[0] = DataStore.getText(191);
			titles[1] = DataStore.getText(198);
			titles[2] = DataStore.getText(205);
			titles[3] = DataStore.getText(212);
			titles[4] = DataStore.getText(218);
			titles[5] = DataStore.getText(225);
			titles[6] = DataStore.getText(65541);
			titles[7] = DataStore.getText(65548);
			titles[8] = DataStore.getText(65554);
			titles[9] = DataStore.getText(65560);
			titles[10] = DataStore.getText(65568);
			titles[11] = DataStore.getText(65576);
			titles[12] = DataStore.getText(65582);
			titles[13] = DataStore.getText(65589);
			titles[14] = DataStore.getText(131078);
			titles[15] = DataStore.getText(131084);
		} else if (mode == 6) {
			for (int col = 0; col < 16; col++) {
				int avgDuration = 0,
						avgValue = 0,
						row = 0;

				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131188)).append(" ").append(hitCounts[col]).toString();
				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131189)).append(" ").append(scoreSums[col] + bonusScores[col]).toString();
				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131190)).append(" ").append(Gfx.formatTime(durations[col], true)).toString();
				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131191)).append(" ").append(totalValues[col]).toString();
				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131192)).append(" ").append(records[col]).toString();

				// Slots with no hits keep averages of zero rather than dividing by zero; 900
				// duration over 3 hits gives 300.
				if (hitCounts[col] > 0) {
					avgDuration = durations[col] / hitCounts[col];
					avgValue = totalValues[col] / hitCounts[col];
				}

				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131193)).append(" ").append(Gfx.formatTime(avgDuration, false)).toString();
				pageLines[row++][col] = new StringBuffer().append(DataStore.getText(131194)).append(" ").append(avgValue).toString();
			}
		} else if (mode == 7) {
			layoutRows();
		}
	}

	private void layoutRows()
	{
		int rowIdx = 0;

		Gfx.textWidth(pageLines[rowIdx][rowIdx]);
		rowIdx = 0;
		// Pages are at least one screen width plus the 4-pixel margin, widened to the widest row
		// text.
		cellWidth = Gfx.screenWidth + 4;

		for (rowIdx = 0; rowIdx < 16; rowIdx++) {
			for (int line = 0; line < 7; line++) {
				int textWidth;

				if ((textWidth = Gfx.textWidth(pageLines[line][rowIdx])) > cellWidth) {
					cellWidth = textWidth;
				}
			}
		}

		lineHeight = Gfx.getLineHeight();
		rowHeight = lineHeight;

		if (Gfx.getLineHeight() == 18) {
			rowHeight = 14;
		} else if (Gfx.getLineHeight() == 19) {
			lineHeight = Gfx.fontHeight;
			rowHeight = Gfx.fontHeight;
		}

		// Eight rows plus 2 pixels; this is the height compared with the space above the soft
		// keys.
		totalHeight = 8 * rowHeight + 2;

		int avail = Gfx.screenHeight - DataStore.getSoftKeyHeight();

		if (totalHeight + rowHeight <= avail) {
			// everything fits: no clipping, content is centered vertically
			contentHeight = totalHeight / Gfx.fontHeight;

			if (totalHeight%Gfx.fontHeight > 0) {
				contentHeight++;
			}

			contentHeight++;
			contentHeight *= Gfx.fontHeight;
			headerY = (avail - (contentHeight + rowHeight)) / 2;

			// If the centered content would end above the rounded height, one font line is dropped
			// and the content is centered again.
			if (headerY + totalHeight < contentHeight) {
				contentHeight -= Gfx.fontHeight;
				headerY = (avail - (contentHeight + rowHeight)) / 2;
			}

			this.clipY = -1;
		} else {
			// too tall: rows scroll vertically inside a clipped view
			contentHeight = avail / Gfx.fontHeight - 1;
			contentHeight *= Gfx.fontHeight;
			headerY = (avail - (contentHeight + rowHeight)) / 2;
			viewHeight = contentHeight - 16 - rowHeight - 1;
			viewHeight = viewHeight / rowHeight * rowHeight;
			this.clipY = headerY + lineHeight + rowHeight + 8;
		}
	}
}
