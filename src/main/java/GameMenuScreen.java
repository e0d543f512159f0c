/*
 * Drives a three-page statistics screen that slides sideways between pages and, when its eight
 * text rows do not fit the available height, scrolls them vertically inside a clipped view.
 * handleKey turns key events into a held-button bitmask or a pending action. update consumes these
 * on a 16 ms throttle to start or finish slides, step the scroll position and advance animations.
 * paint draws everything from the same shared fields. setMode should run with 0, 1 and then 4
 * before painting: 0 loads the title and page labels, 1 fills the cell texts and star counts, and
 * 4 loads the star sprites and computes layout from the measured texts.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {

    private int frameTime;
    /**
     * Held-direction bits set by handleKey: 1 and 2 go to the previous and next page, 4 and 8
     * scroll up and down; update clears it through resetInput once a press is acted on.
     */
    private int buttons;
    /**
     * Raw key code from a type-3 event, or -1 for none; update returns 36 when it holds 5.
     */
    private int pendingAction = -1;
    /**
     * Time accumulated since the last processed frame; reset to 0 whenever it reaches 16.
     */
    private int elapsed;
    private boolean needsReset;


    /**
     * Screen y of row 1 and row 3 in the current column, recomputed for each column during paint.
     */
    private static int rowY1 = 0;
    private static int rowY2 = 0;

    private int topY;
    private int listHeight;
    private int contentHeight;

    /**
     * -1 when all rows fit and no clip is applied; otherwise the top y of the scrollable view.
     */
    private int clipY;
    /**
     * Vertical scroll in pixels, moved in steps of spacing and reset to 0 when a slide finishes.
     */
    private int scrollPos;

    /**
     * Horizontal page position in fixed point with 8 fractional bits; paint uses offset >> 8 as
     * the pixel shift.
     */
    private int offset;
    /**
     * Slide velocity in offset units per second; negative moves to the next page, 0 means idle.
     */
    private int speed;

    private int lineHeight;
    private int spacing;
    private int screenWidth = Platform.screenWidth();
    private int screenHeight = Platform.screenHeight();
    /**
     * Indexed [row][column]: four text rows for each of the three pages.
     */
    private String[][] cells = new String[4][3];
    private String[] rowLabels = new String[3];
    private String title;

    private static AnimatedSprite filledStar;
    private static AnimatedSprite emptyStar;
    private static AnimatedSprite missingStar;
    private static int filledCount1 = 0;
    private static int filledCount2 = 0;


    /** Per frame update & input handling. */
    public final int update(int dt) {
        do {
            Gfx.scrollRow1.update(dt);
            Gfx.scrollRow2.update(dt+5);
            Gfx.scrollRow3.update(dt+10);
            Gfx.scrollRow4.update(dt+15);
            frameTime += dt;
            // Handled before the throttle check, so a requested reset takes effect even on a frame
            // that returns early.
            if (needsReset) {
                Platform.flush();
                Platform.setValue(5, 0);
                needsReset = false;
            }

            elapsed += dt;
            // Frames shorter than 16 ms only accumulate time and return 0, so the logic below runs
            // at most about 60 times a second.
            if (elapsed < 16) {
                return 0;
            }

            // Capping the step bounds the motion after a stall: a 1000 ms gap becomes 333, so a
            // slide moves at most 128000 * 333 / 1000 = 42624 units, about 166 pixels.
            int step = elapsed;
            if (step > 333) {
                step = 333;
            }
            elapsed = 0;

            if (pendingAction == 5) {
                resetInput();
                return 36;
            }

            // Built from selected before this frame changes it, so the idle branch ignores it. In
            // the sliding branch selected is already the target page, so -maxOffset is where the
            // slide ends. Example: cellWidth 244 and selected 1 give 62464, and a final offset of
            // -62464 gives px = -244.
            int maxOffset = (selected * cellWidth) << 8;

            // Idle: vertical scrolling and starting a slide are only possible while no slide is
            // running.
            if (speed == 0) {
                Painter.advance(step);
                int sp = spacing;
                if ((buttons & 4) != 0) {
                    // A step that would go above the top is undone, so scrollPos stays at 0 or
                    // above.
                    scrollPos -= sp;
                    if (scrollPos < 0) {
                        scrollPos += sp;
                    }
                    resetInput();
                } else if ((buttons & 8) != 0) {
                    scrollPos += sp;
                    // A step is undone if it would bring scrollPos + spacing to or past
                    // contentHeight - viewHeight, which keeps the last rows from scrolling out of
                    // the view.
                    if (scrollPos + spacing >= contentHeight - viewHeight) {
                        scrollPos -= sp;
                    }
                    resetInput();
                } else if ((buttons & 2) != 0 && selected < 2) {
                    ++selected;
                    speed = -128000;
                    resetInput();
                } else if ((buttons & 1) != 0) {
                    if (selected > 0) {
                        --selected;
                        speed = 128000;
                        resetInput();
                    }
                }
            } else {
                // Pressing the same direction again during a slide jumps straight to the target
                // page and stops the slide.
                if ((buttons & 2) != 0 && speed < 0) {
                    offset = -maxOffset;
                    speed = 0;
                    Painter.dragOffset = 0;
                    resetInput();
                } else if ((buttons & 1) != 0 && speed > 0) {
                    offset = maxOffset;
                    speed = 0;
                    Painter.dragOffset = 0;
                    resetInput();
                }
                // Integer motion; the division by 1000 converts the per-second speed to this
                // step's milliseconds.
                offset += (speed * step) / 1000;
                // Reaching or passing -maxOffset in the direction of travel clamps the position,
                // stops the slide and returns the new page to its top.
                if (speed < 0) {
                    if (-maxOffset >= offset) {
                        offset = -maxOffset;
                        speed = 0;
                        scrollPos = 0;
                        Painter.dragOffset = 0;
                    }
                } else if (-maxOffset <= offset) {
                    offset = -maxOffset;
                    speed = 0;
                    scrollPos = 0;
                    Painter.dragOffset = 0;
                }
            }

            // Header and footer animations get the throttled, capped step rather than the raw dt.
            Gfx.headerAnim.update(step);
            Gfx.footerAnim.update(step);
        } while (false);
        return 0;
    }

    /** Renders the full screen. */
    public final void paint(Graphics g) {
        g.setColor(6209524);
        g.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());

        GameScreen.messagePanel.setCenter(
            Platform.screenWidth() >> 1,
            Platform.screenHeight() >> 1);

        // Converts fixed point to pixels; at rest this is -selected * cellWidth, so the selected
        // page starts at x = 4.
        int px = offset >> 8;
        int zero = 0;
        int lh = lineHeight;

        Gfx.drawHeader(g, topY);
        GameScreen.bodyFont.drawString(g, title,
            screenWidth >> 1, topY, 17);

        // First line below the title; column labels are drawn a sixth of a line above it.
        int rowBase = topY + lh + 1;
        for (int col = 0; col < 3; col++) {
            int labelY = rowBase - lineHeight / 6;
            int labelX;
            // A column is drawn only if its span [labelX, labelX + cellWidth] overlaps the screen
            // width. At rest this keeps only the selected page; during a slide it also keeps the
            // neighbouring page.
            if ((labelX = px + 4 + cellWidth * col)
                    + cellWidth >= zero
                    && labelX <= screenWidth
                - zero) {
                Gfx.drawText(g, rowLabels[col],
                    Gfx.textOffset(rowLabels[col])
                        + px + cellWidth * col,
                    labelY);
            }
        }

        // The clip is set only in scroll mode, because layout sets clipY to -1 when everything
        // fits.
        if (clipY > -1) {
            g.setClip(zero, clipY,
                screenWidth, viewHeight);
        }

        for (int col = 0; col < 3; col++) {
            int y = topY + lh + 20 + 6;
            // In scroll mode the rows start at the view top, shifted up by the scroll position.
            if (clipY > 0) {
                y = clipY - scrollPos;
            }
            int cellX = px + 4 + cellWidth * col;

            // Each row advances y by the scroll-row sprite height h, so y + h and y + 3h are the
            // lines of rows 1 and 3. setMode leaves those cells empty in columns 0 and 2, so stars
            // and icons occupy those lines instead.
            rowY1 = y + Gfx.scrollRow1.getHeight();
            rowY2 = y + (Gfx.scrollRow1.getHeight() << 1)
                    + Gfx.scrollRow1.getHeight();
            if (cellX + cellWidth >= zero
                    && cellX <= screenWidth - zero) {
                for (int row = 0; row < 4; row++) {
                    // Page 0 shows filled stars first and then empty stars, five in all while the
                    // count is 0 to 5. Their x is W/10 + W/5 * i + px; with W = 240 the positions
                    // are 24, 72, 120, 168 and 216.
                    if (col == 0) {
                        for (int i = 0; i < filledCount1; i++) {
                            filledStar.paint(g,
                                Platform.screenWidth()/10
                                    + (Platform.screenWidth()/5 * i) + px, rowY1);
                        }
                        for (int i = 0; i < 5-filledCount1; i++) {
                            emptyStar.paint(g,
                                Platform.screenWidth()/10
                                    + (Platform.screenWidth()/5 * (i+filledCount1)) + px, rowY1);
                        }

                        for (int i = 0; i < filledCount2; i++) {
                            filledStar.paint(g,
                                Platform.screenWidth()/10
                                    + (Platform.screenWidth()/5 * i) + px, rowY2);
                        }
                        for (int i = 0; i < 5-filledCount2; i++) {
                            emptyStar.paint(g,
                                Platform.screenWidth()/10
                                    + (Platform.screenWidth()/5 * (i+filledCount2)) + px, rowY2);
                        }
                    }
                    // Page 2 shows eight slots. A slot equal to 1 draws its scroll-row sprite, and
                    // any other value draws missingStar. The x position is a quarter of the sprite
                    // width plus W/8 times 1, 3, 5 or 7, plus px + 2W. With W = 240 that is 30,
                    // 90, 150 or 210, plus 480 + px. Slots 1-4 go on rowY1, and slots 5-8 reuse
                    // sprites 1-4 on rowY2.
                    if (col == 2) {
                        if (GameState.slot1 == 1) {
                            Gfx.scrollRow1.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                (Platform.screenWidth() >> 3)) + px + (Platform.screenWidth()<<1), rowY1);
                        } else {
                            missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                (Platform.screenWidth() >> 3)) + px + (Platform.screenWidth()<<1), rowY1);
                        }

                        if (GameState.slot2 == 1) {
                            Gfx.scrollRow2.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*3)) + px + (Platform.screenWidth()<<1), rowY1);
                        } else {
                             missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*3)) + px + (Platform.screenWidth()<<1), rowY1);
                        }

                        if (GameState.slot3 == 1) {
                            Gfx.scrollRow3.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*5)) + px + (Platform.screenWidth()<<1), rowY1);
                        } else {
                            missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*5)) + px + (Platform.screenWidth()<<1), rowY1);
                        }

                        if (GameState.slot4 == 1) {
                            Gfx.scrollRow4.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*7)) + px + (Platform.screenWidth()<<1), rowY1);
                        } else {
                            missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*7)) + px + (Platform.screenWidth()<<1), rowY1);
                        }


                        if (GameState.slot5 == 1) {
                            Gfx.scrollRow1.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                (Platform.screenWidth() >> 3)) + px + (Platform.screenWidth()<<1), rowY2);
                        } else {
                            missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                (Platform.screenWidth() >> 3)) + px + (Platform.screenWidth()<<1), rowY2);
                        }

                        if (GameState.slot6 == 1) {
                            Gfx.scrollRow2.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*3)) + px + (Platform.screenWidth()<<1), rowY2);
                        } else {
                             missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*3)) + px + (Platform.screenWidth()<<1), rowY2);
                        }

                        if (GameState.slot7 == 1) {
                            Gfx.scrollRow3.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*5)) + px + (Platform.screenWidth()<<1), rowY2);
                        } else {
                            missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*5)) + px + (Platform.screenWidth()<<1), rowY2);
                        }

                        if (GameState.slot8 == 1) {
                            Gfx.scrollRow4.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*7)) + px + (Platform.screenWidth()<<1), rowY2);
                        } else {
                            missingStar.paint(g, ((Gfx.scrollRow1.getWidth() >> 2) + 
                                ((Platform.screenWidth() >> 3)*7)) + px + (Platform.screenWidth()<<1), rowY2);
                        }


                    }
                    Gfx.drawText(g, cells[row][col],
                        Gfx.textOffset(cells[row][col])
                            + px + cellWidth * col,
                        y);
                    y += Gfx.scrollRow1.getHeight();
                    // Uses the same test as layout to detect scroll mode, and stops drawing a
                    // column once the next row would begin below the view.
                    int avail = screenHeight
                        - Platform.reservedHeight();
                    if (contentHeight + spacing > avail
                        && y + spacing
                            > clipY + viewHeight) {
                        break;
                    }
                }
            }
        }

        // Arrows are hidden during slides. The clip is first reset to the full screen so hints
        // outside the view can be drawn.
        if (speed == 0) {
            g.setClip(zero, zero,
                screenWidth, screenHeight);
            int headerY = rowBase
                + (lineHeight
                    - Gfx.headerAnim.getHeight()) / 2
                - 2;
            if (Gfx.getFontSize() == 18) {
                headerY -= 2;
            }

            // The left hint appears only when a previous page exists, and the right hint only when
            // selected is below the last page, 2.
            if (selected > 0) {
                Gfx.drawArrow(g,
                    4,
                    headerY + 2,
                    (byte) 1);
            }
            if (selected < 2) {
                Gfx.drawArrow(g,
                    Gfx.rightEdge
                        - Gfx.footerAnim.getWidth() - 4,
                    headerY + 2,
                    (byte) 0);
            }

            if (clipY > 0) {
                // The top hint appears once the view has scrolled down, and the bottom hint while
                // at least two more spacing steps remain before the scroll limit used in update.
                if (scrollPos > 0) {
                    Gfx.drawArrow(g,
                        Gfx.rightEdge / 2
                            - Gfx.leftHint.getHalfWidth(),
                        topY + lineHeight + spacing,
                        (byte) 2);
                }
                if (scrollPos
                        + (spacing << 1)
                    < contentHeight - viewHeight) {
                    Gfx.drawArrow(g,
                        Gfx.rightEdge / 2
                            - Gfx.rightHint.getHalfWidth(),
                        clipY + viewHeight,
                        (byte) 3);
                }
            }
        }
    }

    public final void handleKey(int keyCode, int eventType) {
        // Types 0 and 2 set the mapped bit and type 1 clears it; type 3 only records the raw key
        // code. Other mapped codes give mask 0 and change nothing.
        if (eventType == 0
            || eventType == 1
            || eventType == 2) {
            int mapped = Platform.mapKey(keyCode);
            int mask = 0;
            switch (mapped) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
                    break;
            }
            if (eventType == 0 || eventType == 2) {
                buttons |= mask;
            } else {
                buttons &= ~mask;
            }
        } else if (eventType == 3) {
            pendingAction = keyCode;
        }
    }

    private void resetInput() {
        pendingAction = -1;
        buttons = 0;
    }
    
    /**
     * Takes effect at the start of the next update, which calls Platform.flush and
     * Platform.setValue(5, 0).
     */
    public final void requestRedraw() {
        needsReset = true;
    }
    
    /**
     * paint draws the sprites that mode 4 creates, and layout measures the cell text that mode 1
     * writes, so mode 1 should come before mode 4.
     */
    public final void setMode(int mode) {
        if (mode == 0) {
            title = Platform.getText(72);
            rowLabels[0] = Platform.getText(73);
            rowLabels[1] = Platform.getText(131191);
            rowLabels[2] = Platform.getText(74);
            return;
        }
        if (mode == 1) {
            int total = 0;
            // Sums all 16 carousel values for the number shown on page 1.
            for (int idx = 0; idx < 16; idx++) {
                total += PageCarousel.totalValues[idx];
            }

            // total slots for row1.
            filledCount1 = GameState.slot1 + GameState.slot2 + GameState.slot3 + (GameState.slot4<<1);
            // total slots for row2.
            filledCount2 = GameState.slot5 + GameState.slot6 + GameState.slot7 + (GameState.slot8<<1);

            // Rows 0 and 2 get the same label on every page. Rows 1 and 3 carry a number only on
            // page 1 (the total and levelCounts[2]); on pages 0 and 2 they are empty to leave room
            // for stars and icons.
            for (int idx = 0; idx < 3; idx++) {
                cells[0][idx] = Platform.getText(57);
                if (idx == 0) {
                    cells[1][0] = "";
                } else if (idx == 2) {
                    cells[1][2] = "";
                } else {
                    cells[1][1] = ""+total;
                }
                
                cells[2][idx] = Platform.getText(53);
                if (idx == 0) {
                    cells[3][0] = "";
                } else if (idx == 2) {
                    cells[3][2] = "";
                } else {
                    cells[3][1] = ""+PuzzleData.levelCounts[2];
                }
            }
        } else if (mode == 4) {
            layout();
        }
    }

    private int selected = 0;
    private int cellWidth;
    private int viewHeight;

    private void layout() {
        filledStar = new AnimatedSprite(ImageCache.openSprite(327685, true), false);
        emptyStar = new AnimatedSprite(ImageCache.openSprite(327686, true), false);
        missingStar = new AnimatedSprite(ImageCache.openSprite(327695, true), false);

        // Measure the text box sizes.
        Gfx.measureText(cells[0][0]);
        // Each page is at least a screen width plus 4 wide, and widened to the widest cell text.
        cellWidth = screenWidth + 4;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 4; row++) {
                int width;
                if ((width = Gfx.measureText(
                        cells[row][col])) > cellWidth) {
                    cellWidth = width;
                }
            }
        }

        // Compute line height and spacing
        lineHeight = Gfx.getFontSize();
        spacing = lineHeight;
        // Font sizes 18 and 19 override the default, where spacing equals the font size.
        if (Gfx.getFontSize() == 18) {
            spacing = 14;
        } else if (Gfx.getFontSize() == 19) {
            lineHeight = 20;
            spacing = 20;
        }
        // Total height of the eight rows
        contentHeight = 8 * spacing + 2;
        // With spacing 14, contentHeight is 8 * 14 + 2 = 114.
        int avail = screenHeight
            - Platform.reservedHeight();

        if (contentHeight + spacing <= avail) {
            // All rows fit: center vertically
            listHeight = contentHeight / 20;
            // The height is rounded up to a multiple of 20 and then one more 20 is added: 114
            // becomes 6 * 20 = 120, then 140. If the centred top plus the content is still below
            // that height, one 20 is taken back.
            if (contentHeight % 20 > 0) {
                listHeight++;
            }
            listHeight++;
            listHeight *= 20;

            topY = (avail
                - (listHeight + spacing)) / 2;
            if (topY + contentHeight < listHeight) {
                listHeight -= 20;
                topY = (avail
                    - (listHeight + spacing)) / 2;
            }
            // -1 tells paint and the hints that no clipping or vertical scrolling is used.
            clipY = -1;
        } else {
            // Scrollable mode
            listHeight = avail;
            // Because listHeight equals avail, this gives topY = -spacing / 2; for example, -7 for
            // spacing 14.
            topY = (avail
                - (listHeight + spacing)) / 2;
            viewHeight = listHeight
                - 16 - spacing - 1;
            // The view starts below the title line and one spacing, and viewHeight is then set to
            // everything from there to the bottom of the available area.
            clipY = topY + lineHeight + spacing + 8;
            // viewHeight is trimmed so the view ends at the bottom of the available area.
            viewHeight = avail - clipY;
        }
        // Both branches end with topY at 0; its centred value is used only for the listHeight
        // adjustment and for clipY.
        topY = 0;
    }

}
