/*
 * Shows statistics as four horizontally paged columns of seven rows, scrolling vertically when the
 * rows do not fit. setState must fill the title and labels (state 0) and the row texts (state 1)
 * before state 4 runs layout, which measures those texts. handleKey turns key events into bits of
 * inputMask or a pending action. update consumes them once per frame, sliding the columns in 8-bit
 * fixed point and stepping the vertical offset. paint draws from the same scroll fields.
 */
import javax.microedition.lcdui.Graphics;

public class ScoreListScreen {
    private int elapsedTicks;
    /**
     * Bits set by handleKey: 1 and 2 change the selected column, and 4 and 8 step the vertical
     * offset.
     */
    private int inputMask;
    /**
     * Key stored on a type-3 event; -1 means none.
     */
    private int pendingAction = -1;
    /**
     * Time gathered since the last processed frame.
     */
    private int tickAccum;
    private boolean resetPending;

    /**
     * Per-column totals indexed 0 to 3, read by setState(1) to build the row texts.
     */
    public static int[] gamesPlayed = new int[4];
    public static int[] totalPoints = new int[4];
    public static int[] totalTime = new int[4];
    public static int[] totalDistance = new int[4];
    public static int[] bestScores = new int[4];

    /**
     * Seven rows by four columns of display text.
     */
    private String[][] rowTexts;
    private String[] labels;
    private String title;

    private int boxTop;
    private int bottomY;
    private int contentHeight;
    private int visibleHeight;
    /**
     * Top of the scrolling clip area, or -1 when all rows fit.
     */
    private int clipTop;

    /**
     * Vertical scroll of the rows in pixels, changed in steps of rowHeight.
     */
    private int scrollOffset;
    /**
     * Horizontal slide in 8-bit fixed point; paint shifts the columns by scrollPos >> 8 pixels,
     * and the slide rests at -selected * columnWidth * 256.
     */
    private int scrollPos;
    /**
     * Slide velocity in fixed-point units per second; zero means idle.
     */
    private int moveSpeed;
    private int columnWidth;
    private int itemHeight;
    private int rowHeight;
    private int selected;

    public ScoreListScreen() {
        rowTexts = new String[7][4];
        labels = new String[4];
    }

    public int update(int delta) {
        elapsedTicks += delta;
        // A scheduled reset is applied at the start of the next update rather than when it is
        // requested.
        if (resetPending) {
            doReset();
            resetPending = false;
        }
        tickAccum += delta;
        // A frame is processed only once at least 16 time units have gathered, and a long gap is
        // capped at 333 so the slide moves a bounded amount.
        if (tickAccum < 16) {
            return 0;
        }

        int step = tickAccum;
        if (step > 333) {
            step = 333;
        }
        tickAccum = 0;

        // Action 5 clears input and returns 35 to the caller instead of processing the frame.
        if (pendingAction == 5) {
            clearInput();
            return 35;
        }

        // target scroll position of the selected column, in 8-bit fixed point
        int targetPos = selected * columnWidth << 8;
        // While idle, at most one input bit is handled per frame, checked in the order 4, 8, 2, 1.
        if (moveSpeed == 0) {
            TextScroller.advanceTime(step);

            int lineStep = rowHeight;
            if ((inputMask & 4) != 0) {
                scrollOffset -= lineStep;
                // Undoes a step that would go above the top.
                if (scrollOffset < 0) {
                    scrollOffset += lineStep;
                }
                clearInput();
            } else if ((inputMask & 8) != 0) {
                scrollOffset += lineStep;
                // Undoes a step once scrollOffset plus one row reaches contentHeight minus
                // visibleHeight.
                if (scrollOffset + rowHeight >= contentHeight - visibleHeight) {
                    scrollOffset -= lineStep;
                }
                clearInput();
            } else if ((inputMask & 2) != 0 && selected < 3) {
                selected++;
                // The next column slides left and the previous one slides right, at 128000 fixed
                // units per second, which is 500 pixels.
                moveSpeed = -128000;
                clearInput();
            } else if ((inputMask & 1) != 0 && selected > 0) {
                selected--;
                moveSpeed = 128000;
                clearInput();
            }
        } else {
            // Pressing the direction again mid-slide ends it at once. With moveSpeed now zero, the
            // check below settles scrollPos at -targetPos and clears the vertical offset.
            if ((inputMask & 2) != 0 && moveSpeed < 0) {
                scrollPos = -targetPos;
                moveSpeed = 0;
                TextScroller.resetTime();
                clearInput();
            } else if ((inputMask & 1) != 0 && moveSpeed > 0) {
                scrollPos = targetPos;
                moveSpeed = 0;
                TextScroller.resetTime();
                clearInput();
            }

            // Integrates speed over the step: at 128000 and a 16-unit step this adds 2048, or 8
            // pixels.
            scrollPos += moveSpeed * step / 1000;
            if (moveSpeed < 0) {
                // Stops once the target is reached or passed, clamping to it and resetting
                // vertical scroll and the text scroller.
                if (-targetPos >= scrollPos) {
                    scrollPos = -targetPos;
                    moveSpeed = 0;
                    scrollOffset = 0;
                    TextScroller.resetTime();
                }
            } else if (-targetPos <= scrollPos) {
                scrollPos = -targetPos;
                moveSpeed = 0;
                scrollOffset = 0;
                TextScroller.resetTime();
            }
        }

        GameView.arrowRightSprite.advance(step);
        GameView.arrowLeftSprite.advance(step);
        // Held at 2000 on every processed frame while this screen updates.
        GameView.idleTimer = 2000;
        return 0;
    }

    public void paint(Graphics graphics) {
        SudokuScreen.panelSprite.drawAt(Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1);

        // Whole-pixel horizontal shift for all columns.
        int shift = scrollPos >> 8;
        int left = 0;
        int headerHeight = itemHeight;

        GameView.drawDivider(graphics, left, boxTop, headerHeight, true);
        GameView.drawText(graphics, title, GameView.centerX(1, title), boxTop, 1);

        int labelY = boxTop + headerHeight + 6;

        for (int col = 0; col < labels.length; col++) {
            int y = labelY - itemHeight / 6;
            int x = 8 + shift + columnWidth * col;
            // Columns entirely off screen are skipped.
            if (x + columnWidth >= 0 && x <= GameView.screenWidth) {
                GameView.drawText(graphics, labels[col], GameView.centerX(1, labels[col]) + shift + columnWidth * col, y, 1);
            }
        }

        // Clipping applies only in scrolling mode.
        if (clipTop > -1) {
            graphics.setClip(0, clipTop, GameView.screenWidth, visibleHeight);
        }

        for (int col = 0; col < labels.length; col++) {
            int y = boxTop + headerHeight + 20 + 12;
            if (clipTop > 0) {
                // In scrolling mode, rows start at the clip top, pulled up by the vertical offset.
                y = clipTop - scrollOffset;
            }

            int x = 8 + shift + columnWidth * col;
            if (x + columnWidth >= 0 && x <= GameView.screenWidth) {
                for (int row = 0; row < rowTexts.length; row++) {
                    TextScroller.drawScrollingText(graphics, rowTexts[row][col], SudokuScreen.defaultFont, x, y, GameView.screenWidth - 8, rowHeight, 20);
                    y += rowHeight;
                    int limit = GameView.screenHeight - Strings.getSoftkeyBarHeight();
                    // When the content is taller than the space above the softkey bar, a column
                    // stops once the next row would fall below the clip area.
                    if (contentHeight + rowHeight > limit && y + rowHeight > clipTop + visibleHeight) {
                        break;
                    }
                }
            }
        }

        // Arrows appear only while no slide is in progress, and the clip is reset first so they
        // are not cut off.
        if (moveSpeed == 0) {
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            int arrowY = labelY + (itemHeight - GameView.arrowRightSprite.getOriginY()) / 2 - 2;
            if (GameView.fontHeight(1) == 18) {
                arrowY -= 2;
            }

            // A left arrow shows when a previous column exists, and a right arrow when a later one
            // does.
            if (selected > 0) {
                GameView.drawArrow(graphics, 8, arrowY + 5, (byte) 1);
            }
            if (selected < 3) {
                GameView.drawArrow(graphics, GameView.screenWidth - GameView.arrowLeftSprite.getOriginX() - 8, arrowY + 5, (byte) 0);
            }

            if (clipTop > 0) {
                // Up and down arrows show whether more rows lie above or below the visible area.
                if (scrollOffset > 0) {
                    GameView.drawArrow(graphics, GameView.screenWidth / 2 - GameView.arrowUpSprite.getWidth(), boxTop + itemHeight + rowHeight, (byte) 2);
                }
                if (scrollOffset + rowHeight * 2 < contentHeight - visibleHeight) {
                    GameView.drawArrow(graphics, GameView.screenWidth / 2 - GameView.arrowDownSprite.getWidth(), clipTop + visibleHeight, (byte) 3);
                }
            }
        }
    }

    public void handleKey(int key, int type) {
        // For these keys only event types 0 and 1 set bits, while other keys also accept type 2;
        // type 3 stores the raw key as pendingAction for update.
        if (key == 2 || key == 1 || key == 6 || key == 5 || key == -8) {
            if (type == 0 || type == 1) {
                int code = Strings.getGameAction(key);
                int bit = 0;
                switch (code) {
                    // Game actions 50, 52, 54 and 56 map to bits 4, 1, 2 and 8; any other code
                    // sets no bit.
                    case 50: {
                        bit = 4;
                        break;
                    }
                    case 52: {
                        bit = 1;
                        break;
                    }
                    case 54: {
                        bit = 2;
                        break;
                    }
                    case 56: {
                        bit = 8;
                        break;
                    }
                    default:
                        break;
                }

                if (type == 0 || type == 2 || type == 1) {
                    inputMask |= bit;
                } else {
                    inputMask &= ~bit;
                }
            } else if (type == 3) {
                pendingAction = key;
            }
        } else if (type == 0 || type == 2 || type == 1) {
            int code = Strings.getGameAction(key);
            int bit = 0;
            switch (code) {
                case 50: {
                    bit = 4;
                    break;
                }
                case 52: {
                    bit = 1;
                    break;
                }
                case 54: {
                    bit = 2;
                    break;
                }
                case 56: {
                    bit = 8;
                    break;
                }
                default:
                    break;
            }

            if (type == 0 || type == 2 || type == 1) {
                inputMask |= bit;
            } else {
                inputMask &= ~bit;
            }
        } else if (type == 3) {
            pendingAction = key;
        }
    }

    private void clearInput() {
        // Clears both the pending action and every held bit, so each handled input acts only once.
        pendingAction = -1;
        inputMask = 0;
    }

    public void scheduleReset() {
        resetPending = true;
    }

    private void doReset() {
        Strings.clearSoftKeys();
        Strings.setSoftKey(5, 0);
    }

    public void setState(int state) {
        int col;
        if (state == 0) {
            title = Strings.getString(126);
            labels[0] = Strings.getString(101);
            labels[1] = Strings.getString(102);
            labels[2] = Strings.getString(103);
            labels[3] = Strings.getString(104);
        } else if (state == 1) {
            for (col = 0; col < 4; ++col) {
                this.rowTexts[0][col] = new StringBuffer().append(Strings.getString(399)).append("   ").append(gamesPlayed[col]).toString();
                this.rowTexts[1][col] = new StringBuffer().append(Strings.getString(402)).append("   ").append(totalPoints[col]).toString();
                this.rowTexts[2][col] = new StringBuffer().append(Strings.getString(401)).append("   ").append(GameView.formatTime(totalTime[col], true)).toString();
                this.rowTexts[3][col] = new StringBuffer().append(Strings.getString(111)).append("   ").append(GameView.formatTime(totalDistance[col], false)).toString();
                this.rowTexts[4][col] = new StringBuffer().append("Best Score:   ").append(bestScores[col]).toString();
                int avgTime = 0;
                int avgPoints = 0;
                // A column with no games keeps both averages at 0, avoiding division by zero.
                if (gamesPlayed[col] > 0) {
                    avgTime = totalTime[col] / gamesPlayed[col];
                    avgPoints = totalPoints[col] / gamesPlayed[col];
                }
                this.rowTexts[5][col] = new StringBuffer().append(Strings.getString(404)).append(" ").append(GameView.formatTime(avgTime, false)).toString();
                this.rowTexts[6][col] = new StringBuffer().append(Strings.getString(405)).append(" ").append(avgPoints).toString();
            }
        } else if (state == 4) {
            layout();
        }
    }

    public void layout() {
        int firstWidth = GameView.textWidth(this.rowTexts[0][0], 1) + 8;
        // Every column is at least the screen width plus 8, widened to the widest row text in any
        // column.
        this.columnWidth = 8 + GameView.screenWidth;
        for (int col = 0; col < 4; ++col) {
            for (int row = 0; row < 7; ++row) {
                int width = GameView.textWidth(this.rowTexts[row][col], 1);
                if (width > this.columnWidth) {
                    this.columnWidth = width;
                }
            }
        }

        this.itemHeight = GameView.fontHeight(1);
        this.rowHeight = this.itemHeight;
        // Font height 18 uses tighter 14-pixel rows, and height 19 uses 20 for both header and
        // rows.
        if (GameView.fontHeight(1) == 18) {
            this.rowHeight = 14;
        } else if (GameView.fontHeight(1) == 19) {
            this.itemHeight = 20;
            this.rowHeight = 20;
        }

        // Eight row heights plus 12 of padding.
        this.contentHeight = 8 * this.rowHeight + 12;
        int available = GameView.screenHeight - Strings.getSoftkeyBarHeight();

        if (this.contentHeight + this.rowHeight <= available) {
            // Rounds the content up to whole lines and adds one more: with lineHeight 16 and
            // contentHeight 124, 7 lines plus a remainder become 8, plus one is 9, giving 144.
            this.bottomY = this.contentHeight / GameView.lineHeight;
            if (this.contentHeight % GameView.lineHeight > 0) {
                ++this.bottomY;
            }
            ++this.bottomY;
            this.bottomY *= GameView.lineHeight;
            this.boxTop = (available - (this.bottomY + this.rowHeight)) / 2;
            // When boxTop plus the content still ends above bottomY, one line is removed and the
            // top recomputed.
            if (this.boxTop + this.contentHeight < this.bottomY) {
                this.bottomY -= GameView.lineHeight;
                this.boxTop = (available - (this.bottomY + this.rowHeight)) / 2;
            }
            // -1 turns off clipping and vertical scrolling in paint.
            this.clipTop = -1;
        } else {
            // content does not fit: use a scrolling clip area
            this.bottomY = available / GameView.lineHeight - 1;
            this.bottomY *= GameView.lineHeight;
            this.boxTop = (available - (this.bottomY + this.rowHeight)) / 2;
            // The visible height is trimmed to whole rows; for example, 100 with 14-pixel rows
            // becomes 98.
            this.visibleHeight = this.bottomY - 16 - this.rowHeight - 6;
            this.visibleHeight = this.visibleHeight / this.rowHeight * this.rowHeight;
            // The clip starts below the title, one row of labels and 8 pixels of spacing.
            this.clipTop = this.boxTop + this.itemHeight + this.rowHeight + 8;
        }
    }
}
