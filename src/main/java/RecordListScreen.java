/*
 * Shows a paged table of statistics: sixteen columns, one visible at a time, each listing seven
 * labelled values built from the public static counter arrays. setMode is called with 5 for the
 * title and column names, 6 for the row texts, then 7 for a layout measured from those texts.
 * update turns held key bits into vertical scrolling or an animated horizontal slide to the next
 * or previous column. paint draws using the offsets update leaves behind, while handleKey and
 * handlePointer only set or clear the key bits.
 */
import javax.microedition.lcdui.Graphics;

public final class RecordListScreen {
    private String[][] rowLabels = new String[7][16];
    private String[] columnLabels = new String[16];

    /**
     * Shared counters indexed 0 to 15 by column; setMode(6) turns them into row texts, so changes
     * show only after it runs again.
     */
    public static int[] hitCounts = new int[16];
    public static int[] missCounts = new int[16];
    public static int[] scoreTotals = new int[16];
    public static int[] pageCounts = new int[16];
    public static int[] bestTimes = new int[16];
    public static int[] bonuses = new int[16];
    public static int[] streaks = new int[16];
    private String title;
    private int cellWidth;
    private int rowHeight;
    private int lineHeight;
    private int topY;
    private boolean refresh;

    // direction keys currently held, as bit flags
    private int keys;
    /**
     * Height of eight lines plus 12 pixels of padding, set by layout and used as the limit for
     * vertical scrolling.
     */
    private int contentHeight;
    /**
     * Horizontal offset in 8.8 fixed point; paint shifts every column by this value shifted right
     * by 8, so at rest it equals minus cellWidth times page, shifted left by 8.
     */
    private int scrollVelocity;
    /**
     * Nonzero only while a column slide runs: its sign gives the direction and its size is the
     * per-second change added to scrollVelocity.
     */
    private int scrollTarget;
    /**
     * Vertical offset in pixels of the row list, moved in steps of lineHeight and reset to 0 when
     * a column slide ends.
     */
    private int scrollX;
    /**
     * Code from the last type-3 event given to handleKey, or -1; update returns 9 when it equals
     * 5.
     */
    private int selected = -1;
    /**
     * Top of the clipped row area, or -1 when all rows fit on screen and no clipping or vertical
     * scrolling is used.
     */
    private int clipTop;
    /**
     * Height of the visible row area, rounded down to whole lines; only set when the rows do not
     * fit.
     */
    private int viewHeight;
    /**
     * Vertical span of the table in whole multiples of Ui.gridStep, used to centre it through
     * topY.
     */
    private int lineSpacing;

    // index of the column currently shown
    private int page;
    private int frameTime;
    private int elapsed;

    /**
     * Advances the screen by dt milliseconds and returns 9 once selection 5 has been made,
     * otherwise 0. Logic runs only after at least 16 ms have built up, and a long pause is clamped
     * to 333 ms so one step of a slide stays bounded.
     */
    public final int update(int dt) {
        this.elapsed += dt;
        // A refresh requested by invalidate is applied once, before the 16 ms gate, so it is not
        // held back by it.
        if (this.refresh) {
            Engine.beginFrame();
            Engine.setScreen(5, 0);
            this.refresh = false;
        }
        this.frameTime += dt;
        if (this.frameTime < 16) {
            return 0;
        }
        int f = this.frameTime;
        if (f > 333) {
            f = 333;
        }
        this.frameTime = 0;
        if (this.selected == 5) {
            reset();
            return 9;
        }
        // Rest position of the slide for the current page, in the same 8.8 units as
        // scrollVelocity; for cellWidth 200 and page 2 it is 400 << 8 = 102400.
        int maxScroll = this.cellWidth * this.page;
        int scrollRange = maxScroll << 8;
        if (this.scrollTarget == 0) {
            Marquee.tick(f);
            int step = this.lineHeight;
            // Bits 4 and 8 scroll the rows up or down by one line, bits 2 and 1 start a slide to
            // the next or previous column. Each handled press is cleared by reset, so a held key
            // moves one step per key event rather than per frame.
            if ((this.keys & 4) != 0) {
                this.scrollX -= step;
                // Undoes a step that would go above the first line.
                if (this.scrollX < 0) {
                    this.scrollX += step;
                }
                reset();
            } else if ((this.keys & 8) != 0) {
                this.scrollX += step;
                // Undoes a step that would scroll past the last position that still fills the
                // view.
                if (this.scrollX + this.lineHeight >= this.contentHeight - this.viewHeight) {
                    this.scrollX -= step;
                }
                reset();
            } else if ((this.keys & 2) != 0 && this.page < 15) {
                this.page++;
                // The page index changes at once; a negative target makes scrollVelocity fall
                // (next page) and a positive one makes it rise (previous page) toward the new rest
                // position.
                this.scrollTarget = -128000;
                reset();
            } else if ((this.keys & 1) != 0 && this.page > 0) {
                this.page--;
                this.scrollTarget = 128000;
                reset();
            }
        } else {
            // Pressing the same direction again during a slide jumps straight to its end position.
            if ((this.keys & 2) != 0 && this.scrollTarget < 0) {
                this.scrollVelocity = -scrollRange;
                this.scrollTarget = 0;
                Marquee.velocity = 0;
                reset();
            } else if ((this.keys & 1) != 0 && this.scrollTarget > 0) {
                this.scrollVelocity = scrollRange;
                this.scrollTarget = 0;
                Marquee.velocity = 0;
                reset();
            }
            // Acceleration step: with target -128000 and a 16 ms frame the velocity drops by 2048
            // per frame, which is 8 pixels after the shift in paint.
            this.scrollVelocity += (this.scrollTarget * f) / 1000;
            // Once the velocity reaches the rest position it is snapped there and the slide ends,
            // and the new column starts scrolled to its top.
            if (this.scrollTarget < 0) {
                if ((-scrollRange) >= this.scrollVelocity) {
                    this.scrollVelocity = -scrollRange;
                    this.scrollTarget = 0;
                    this.scrollX = 0;
                    Marquee.velocity = 0;
                }
            } else if ((-scrollRange) <= this.scrollVelocity) {
                this.scrollVelocity = -scrollRange;
                this.scrollTarget = 0;
                this.scrollX = 0;
                Marquee.velocity = 0;
            }
        }
        Ui.tick(f);
        return 0;
    }

    /**
     * Columns are laid out side by side cellWidth apart and shifted by the slide offset. Any
     * column wholly outside 0 to Ui.width is skipped, so during a slide only the neighbouring
     * columns in view are drawn.
     */
    public final void paint(Graphics g) {
        Resources.origin.set(Engine.screenWidth() >> 1, Engine.screenHeight() >> 1);
        int x = this.scrollVelocity >> 8;
        int y = 0 + this.topY;
        int h = this.rowHeight;
        Ui.drawBar(g, y, h, true);
        Ui.drawString(g, this.title, Ui.stringWidth(this.title), y);
        int localY = y + h + 6;
        for (int i = 0; i < 16; i++) {
            int tx = 0 + 8 + x + (this.cellWidth * i);
            int ty = localY - (this.rowHeight / 6);
            if (tx + this.cellWidth >= 0 && tx <= Ui.width) {
                Ui.drawString(g, this.columnLabels[i], Ui.stringWidth(this.columnLabels[i]) + x + (this.cellWidth * i), ty);
            }
        }
        // In scrolled mode the row texts are clipped to the view, rows start at clipTop minus
        // scrollX, and the loop stops at the first row that would end below the view.
        if (this.clipTop > -1) {
            g.setClip(0, this.clipTop, Ui.width, this.viewHeight);
        }
        for (int col = 0; col < 16; col++) {
            int cellX = 0 + 8 + x + (this.cellWidth * col);
            int cellY = y + h + Ui.gridStep + 12;
            if (this.clipTop > 0) {
                cellY = this.clipTop - this.scrollX;
            }
            if (cellX + this.cellWidth >= 0 && cellX <= Ui.width) {
                for (int j = 0; j < 7; j++) {
                    Marquee.drawText(g, this.rowLabels[j][col], Resources.tiles, cellX, cellY, Ui.width - 8, this.lineHeight, 20);
                    cellY += this.lineHeight;
                    if (Ui.height < this.contentHeight + this.lineHeight && cellY + this.lineHeight > this.clipTop + this.viewHeight) {
                        break;
                    }
                }
            }
        }
        // Arrows appear only while no slide runs; the full clip is restored first because the row
        // area may have narrowed it.
        if (this.scrollTarget == 0) {
            g.setClip(0, 0, Ui.width, Ui.height);
            int aty = localY + ((this.rowHeight - Ui.font.height()) / 2);
            if (Ui.fontHeight() == 18) {
                aty -= 2;
            }
            if (this.page > 0) {
                Ui.drawArrow(g, 8, aty - 2, (byte) 1);
            }
            if (this.page < 15) {
                Ui.drawArrow(g, (Ui.width - Ui.rightArrow.width()) - 8, aty - 2, (byte) 0);
            }
            // Up and down arrows exist only in scrolled mode and each shows only when there is
            // more to scroll that way.
            if (this.clipTop > 0) {
                if (this.scrollX > 0) {
                    Ui.drawArrow(g, (Ui.width / 2) - Ui.upLabel.halfWidth(), y + h + this.lineHeight, (byte) 2);
                }
                if (this.scrollX + (this.lineHeight << 1) < this.contentHeight - this.viewHeight) {
                    Ui.drawArrow(g, (Ui.width / 2) - Ui.downLabel.halfWidth(), this.clipTop + this.viewHeight, (byte) 3);
                }
            }
        }
    }

    /**
     * Types 0 and 2 set the key bit mapped from the action code and type 1 clears it, so press,
     * repeat and release pair up. Unmapped actions give 0 and change nothing, and type 3 records
     * the code as a selection for update.
     */
    public final void handleKey(int code, int type) {
        if (type == 0 || type == 1 || type == 2) {
            switch (Engine.keyToAction(code)) {
                case 50:
                    code = 4;
                    break;
                case 52:
                    code = 1;
                    break;
                case 54:
                    code = 2;
                    break;
                case 56:
                    code = 8;
                    break;
                default:
                    code = 0;
                    break;
            }
            if (type == 0 || type == 2) {
                this.keys |= code;
                return;
            } else {
                this.keys &= code ^ (-1);
                return;
            }
        }
        if (type == 3) {
            this.selected = code;
        }
    }

    /**
     * Turns a pointer press (type 0) or release (type 1) on the header row into the same page bits
     * as keys. A hit near the left edge means previous column and near the right edge next column;
     * the right test wins if both match. Events are ignored while a slide runs.
     */
    public final void handlePointer(int px, int py, int type) {
        if ((type == 0 || type == 1) && this.scrollTarget == 0) {
            int rowY = 0 + this.topY + this.lineHeight + ((this.lineHeight - Ui.font.height()) / 2) + 6;
            if (py < rowY || py > rowY + Ui.font.height()) {
                return;
            }
            int keys = 0;
            if (this.page > 0 && px >= 3 && px <= 8 + 30 + Ui.font.width()) {
                keys = 1;
            }
            if (this.page < 15 && px >= (((Ui.width - 16) - 12) - 25) - 30 && px <= (((Ui.width - 16) - 12) - 25) + 30 + Ui.rightArrow.width()) {
                keys = 2;
            }
            if (type == 0) {
                this.keys |= keys;
            } else {
                this.keys &= keys ^ (-1);
            }
        }
    }

    /**
     * Clears the selection and all held key bits; called after every handled action so one press
     * gives one step.
     */
    private void reset() {
        this.selected = -1;
        this.keys = 0;
    }

    /**
     * Defers the screen setup calls to the next update.
     */
    public final void invalidate() {
        this.refresh = true;
    }

    public final void setMode(int mode) {
        if (mode == 5) {
            this.title = Engine.text(124);
            this.columnLabels[0] = Engine.text(192);
            this.columnLabels[1] = Engine.text(199);
            this.columnLabels[2] = Engine.text(206);
            this.columnLabels[3] = Engine.text(213);
            this.columnLabels[4] = Engine.text(219);
            this.columnLabels[5] = Engine.text(226);
            this.columnLabels[6] = Engine.text(232);
            this.columnLabels[7] = Engine.text(239);
            this.columnLabels[8] = Engine.text(245);
            this.columnLabels[9] = Engine.text(251);
            this.columnLabels[10] = Engine.text(259);
            this.columnLabels[11] = Engine.text(267);
            this.columnLabels[12] = Engine.text(273);
            this.columnLabels[13] = Engine.text(280);
            this.columnLabels[14] = Engine.text(287);
            this.columnLabels[15] = Engine.text(293);
            return;
        }
        if (mode == 6) {
            // Each row text joins a label with the column's counters. Averages use integer
            // division and fall back to 0 when hitCounts is 0; 7 hits with scoreTotals 1000 give
            // 142 before formatting.
            for (int i = 0; i < 16; i++) {
                this.rowLabels[0][i] = new StringBuffer().append(Engine.text(397)).append(" ").append(hitCounts[i]).toString();
                this.rowLabels[1][i] = new StringBuffer().append(Engine.text(398)).append(" ").append(missCounts[i] + bonuses[i]).toString();
                this.rowLabels[2][i] = new StringBuffer().append(Engine.text(399)).append(" ").append(Ui.formatTime(scoreTotals[i], true)).toString();
                this.rowLabels[3][i] = new StringBuffer().append(Engine.text(400)).append(" ").append(pageCounts[i]).toString();
                this.rowLabels[4][i] = new StringBuffer().append(Engine.text(401)).append(" ").append(bestTimes[i]).toString();
                int j = 0;
                int k = 0;
                if (hitCounts[i] > 0) {
                    j = scoreTotals[i] / hitCounts[i];
                    k = pageCounts[i] / hitCounts[i];
                }
                this.rowLabels[5][i] = new StringBuffer().append(Engine.text(402)).append(" ").append(Ui.formatTime(j, false)).toString();
                this.rowLabels[6][i] = new StringBuffer().append(Engine.text(403)).append(" ").append(k).toString();
            }
            return;
        }
        // layout measures rowLabels, so mode 6 has to have filled them first.
        if (mode == 7) {
            layout();
        }
    }

    private void layout() {
        Ui.measure(this.rowLabels[0][0]);
        // cellWidth is at least the screen width plus 8 and grows to the widest row text, so at
        // rest one column fills the view and its neighbours lie off screen.
        this.cellWidth = Ui.width + 8;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 7; j++) {
                int len = Ui.measure(this.rowLabels[j][i]);
                if (len > this.cellWidth) {
                    this.cellWidth = len;
                }
            }
        }
        this.rowHeight = Ui.fontHeight();
        int l = this.rowHeight;
        this.lineHeight = l;
        if (Ui.fontHeight() == 18) {
            this.lineHeight = 14;
        } else if (Ui.fontHeight() == 19) {
            l = Ui.gridStep;
            this.rowHeight = l;
            this.lineHeight = l;
        }
        this.contentHeight = (8 * this.lineHeight) + 12;
        // When everything fits, the table height is rounded up to whole grid steps plus one spare
        // step. For example contentHeight 124 with gridStep 16 gives 7 remainder 12, so 8, then 9
        // steps, 144 pixels; clipTop -1 turns off scrolling.
        if (this.contentHeight + this.lineHeight <= Ui.height) {
            this.lineSpacing = this.contentHeight / Ui.gridStep;
            if (this.contentHeight % Ui.gridStep > 0) {
                this.lineSpacing++;
            }
            this.lineSpacing++;
            this.lineSpacing *= Ui.gridStep;
            this.topY = 0 + ((Ui.height - (this.lineSpacing + this.lineHeight)) / 2);
            // If the centred table would end above the rounded span, one grid step is dropped and
            // the table is recentred.
            if (this.topY + this.contentHeight < this.lineSpacing) {
                this.lineSpacing -= Ui.gridStep;
                this.topY = 0 + ((Ui.height - (this.lineSpacing + this.lineHeight)) / 2);
            }
            this.clipTop = -1;
            return;
        }
        // Otherwise the span is the screen height in whole grid steps minus one. The row view is
        // what remains after header space, rounded down to whole lines.
        this.lineSpacing = (Ui.height / Ui.gridStep) - 1;
        this.lineSpacing *= Ui.gridStep;
        this.topY = 0 + ((Ui.height - (this.lineSpacing + this.lineHeight)) / 2);
        this.viewHeight = ((this.lineSpacing - 50) - this.lineHeight) - 6;
        this.viewHeight = (this.viewHeight / this.lineHeight) * this.lineHeight;
        this.clipTop = 0 + this.topY + this.rowHeight + this.lineHeight + 25;
    }
}
