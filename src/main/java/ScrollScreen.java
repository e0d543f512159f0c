/*
 * Shows a three-column results screen with star ratings, totals and award icons, which slides
 * sideways between columns and scrolls up and down inside a clip when the rows are too tall.
 * setStage drives setup: stage 0 sets the title and headers, stage 1 fills the cells and star
 * counts from award and level data, and stage 4 loads sprites and computes the layout, which paint
 * needs first. handleKey and handlePointer only set or clear bits in keyBits and pendingAction.
 * update reads those bits at a fixed step and moves offset, a fixed-point x with 8 fractional
 * bits, toward the selected column, and paint draws from offset, scrollPos and clipY.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollScreen {
    private String title, rowLabels[] = new String[3];
    private String cellText[][] = new String[4][3];
    private static Sprite starOn, starOff, iconOff;
    private static int rowY1, rowY2;
    private static int countA = 0, countB = 0;
    /**
     * offset and speed use 1/256-pixel units (speed per second); selected is the column, 0 to 2;
     * keyBits uses 1 for left, 2 for right, 4 for up and 8 for down; clipY stays -1 when
     * everything fits on screen.
     */
    private int scrollAccum, itemHeight, offset, visibleHeight, screenHeight = Platform.screenHeight(),
            topY, speed, selected, keyBits, trackRange, elapsed, trackWidth,
            clipY, pendingAction = -1, colWidth, scrollPos, rowHeight;
    private int screenWidth = Platform.screenWidth();
    private boolean resetPending;

    /**
     * Returns 36 when command 5 is pending and 0 otherwise.
     */
    public final int update(int delta) {

        // The four digit sprites animate on every call, even when the rest of the step is skipped,
        // each with a delta offset by a further 5.
        Board.digitA.advance(delta);
        Board.digitB.advance(delta + 5);
        Board.digitC.advance(delta + 10);
        Board.digitD.advance(delta + 15);
        scrollAccum += delta;

        // markReset only sets this flag, so input is cleared and the soft key reset on the next
        // update.
        if (resetPending) {
            Platform.resetInput();
            Platform.setSoftKey(5,
                    0);
            resetPending = false;
        }

        elapsed += delta;
        // Time builds up until it reaches at least 16 ms; the step is then capped at 333 ms, so
        // after a 500 ms pause the motion moves as if 333 ms had passed.
        if (elapsed < 16) {
            return 0;
        }
        delta = elapsed > 333 ? 333 : elapsed;
        elapsed = 0;

        if (pendingAction == 5) {
            reset();
            return 36;
        }

        // Column target in fixed point: with colWidth 248 and selected 1 it is 63488, so offset
        // settles at -63488, which is a scrollX of -248.
        int target = selected * colWidth << 8;
        if (speed == 0) {
            MotionControl.apply(delta);
            int step = itemHeight;
            if ((keyBits & 4) != 0) {
                // Scrolling up by one item is undone if it would take scrollPos below 0.
                scrollPos -= step;
                if (scrollPos < 0) {
                    scrollPos += step;
                }

                reset();
            } else if ((keyBits & 8) != 0) {
                scrollPos += step;
                // Scrolling down is undone when the next item would reach trackRange minus
                // visibleHeight.
                if (scrollPos + itemHeight >= trackRange - visibleHeight) {
                    scrollPos -= step;
                }

                reset();
            } else if ((keyBits & 2) != 0 && selected < 2) {
                ++selected;
                // A move right starts a negative speed of 500 px/s and a move left starts a
                // positive one; reset clears keyBits, so each press moves only one column.
                speed = -128000;
                reset();
            } else if ((keyBits & 1) != 0 && selected > 0) {
                --selected;
                speed = 128000;
                reset();
            }
        } else {
            // Pressing the same direction again mid-slide snaps straight to the target and stops.
            if ((keyBits & 2) != 0 && speed < 0) {
                offset = -target;
                speed = 0;
                MotionControl.velocity = 0;
                reset();
            } else if ((keyBits & 1) != 0 && speed > 0) {
                offset = -target;
                speed = 0;
                MotionControl.velocity = 0;
                reset();
            }

            // With a speed of -128000 and a delta of 20 this adds -2560, which is 10 pixels.
            offset += speed * delta / 1000;
            if (speed < 0) {
                // Clamps any overshoot to the exact target and returns the new column to its top
                // row.
                if (-target >= offset) {
                    offset = -target;
                    speed = 0;
                    scrollPos = 0;
                    MotionControl.velocity = 0;
                }
            } else if (-target <= offset) {
                offset = -target;
                speed = 0;
                scrollPos = 0;
                MotionControl.velocity = 0;
            }
        }

        Board.trackSprite.advance(delta);
        Board.cursorSprite.advance(delta);
        return 0;
    }

    public final void paint(Graphics g) {
        g.setColor(6209524);
        g.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
        Resources.backdrop.setCenter(Platform.screenWidth() >> 1, Platform.screenHeight() >> 1);
        // Drops the 8 fractional bits to get whole pixels.
        int scrollX = offset >> 8;
        int firstRow = 0;
        int barHeight = rowHeight;
        Board.drawBar(g, topY, barHeight, true);
        Resources.titleFont.drawString(g, title, screenWidth >> 1, topY, 17);
        int headerY = topY + barHeight + 6;
        int row;
        int height;
        int x;
        int y;
        int column;
        for (column = 0; column < 3; ++column) {
            y = headerY - (rowHeight / 6);
            x = scrollX + 8 + colWidth * column;
            // Headers of columns that are fully off screen are not drawn.
            if (x + colWidth >= 0 && x <= screenWidth) {
                Board.drawText(g, rowLabels[column], scrollX + colWidth * column + Board.textWidth(rowLabels[column]), y);
            }
        }

        if (clipY > -1) {
            g.setClip(0, clipY, screenWidth, visibleHeight);
        }

        for (column = 0; column < 3; ++column) {
            // Without a clip, rows begin below the header; with a clip, they start at clipY
            // shifted up by scrollPos.
            y = topY + barHeight + 20 + 36;
            if (clipY > 0) {
                y = clipY - scrollPos;
            }

            x = scrollX + 8 + colWidth * column;
            // The two star and icon rows sit one and three digit heights below the start of the
            // column.
            rowY1 = y + Board.digitA.getHeight();
            rowY2 = y + (Board.digitA.getHeight() << 1) + Board.digitA.getHeight();

            if (x + colWidth >= 0 && x <= screenWidth) {
                for (row = 0; row < 4; ++row) {
                    // Column 0 draws countA, then countB, filled stars followed by empty ones up
                    // to five, spaced a fifth of the screen apart from a tenth in: at width 240
                    // with countA 3, filled stars are at 24, 72 and 120 and empty ones at 168 and
                    // 216.
                    if (column == 0) {
                        int star;
                        for (star = 0; star < countA; ++star) {
                            starOn.draw(g, Platform.screenWidth() / 10 + Platform.screenWidth() / 5 * star + scrollX, rowY1);
                        }

                        for (star = 0; star < 5 - countA; ++star) {
                            starOff.draw(g, Platform.screenWidth() / 10 + Platform.screenWidth() / 5 * (star + countA) + scrollX, rowY1);
                        }

                        for (star = 0; star < countB; ++star) {
                            starOn.draw(g, Platform.screenWidth() / 10 + Platform.screenWidth() / 5 * star + scrollX, rowY2);
                        }

                        for (star = 0; star < 5 - countB; ++star) {
                            starOff.draw(g, Platform.screenWidth() / 10 + Platform.screenWidth() / 5 * (star + countB) + scrollX, rowY2);
                        }
                    }

                    if (column == 2) {
                        // Column 2 lies two screen widths to the right, so its icons add
                        // screenWidth << 1 and sit at 1, 3, 5 and 7 eighths; each shows its digit
                        // sprite when its flag is 1 and iconOff otherwise.
                        if (Awards.group0Done == 1) {
                            Board.digitA.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) + scrollX + (Platform.screenWidth() << 1), rowY1);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) + scrollX + (Platform.screenWidth() << 1), rowY1);
                        }

                        if (Awards.group1Done == 1) {
                            Board.digitB.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 3 + scrollX + (Platform.screenWidth() << 1), rowY1);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 3 + scrollX + (Platform.screenWidth() << 1), rowY1);
                        }

                        if (Awards.group2Done == 1) {
                            Board.digitC.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 5 + scrollX + (Platform.screenWidth() << 1), rowY1);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 5 + scrollX + (Platform.screenWidth() << 1), rowY1);
                        }

                        if (Awards.group3Done == 1) {
                            Board.digitD.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 7 + scrollX + (Platform.screenWidth() << 1), rowY1);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 7 + scrollX + (Platform.screenWidth() << 1), rowY1);
                        }

                        if (Awards.spareCounterA == 1) {
                            Board.digitA.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) + scrollX + (Platform.screenWidth() << 1), rowY2);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) + scrollX + (Platform.screenWidth() << 1), rowY2);
                        }

                        if (Awards.spareCounterB == 1) {
                            Board.digitB.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 3 + scrollX + (Platform.screenWidth() << 1), rowY2);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 3 + scrollX + (Platform.screenWidth() << 1), rowY2);
                        }

                        if (Awards.spareCounterC == 1) {
                            Board.digitC.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 5 + scrollX + (Platform.screenWidth() << 1), rowY2);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 5 + scrollX + (Platform.screenWidth() << 1), rowY2);
                        }

                        if (Awards.spareCounterD == 1) {
                            Board.digitD.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 7 + scrollX + (Platform.screenWidth() << 1), rowY2);
                        } else {
                            iconOff.draw(g, (Board.digitA.getWidth() >> 2) + (Platform.screenWidth() >> 3) * 7 + scrollX + (Platform.screenWidth() << 1), rowY2);
                        }
                    }

                    // After each row, y moves down one digit height.
                    Board.drawText(g, cellText[row][column], scrollX + colWidth * column + Board.textWidth(cellText[row][column]), y);
                    y += Board.digitA.getHeight();
                    height = screenHeight;
                    // stop once the rows run past the visible window
                    if (trackRange + itemHeight > height && y + itemHeight > clipY + visibleHeight) {
                        break;
                    }
                }
            }
        }

        // Arrows are drawn only while the screen is still, and the clip is first widened back to
        // the full screen.
        if (speed == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int arrowY = headerY + (rowHeight - Board.trackSprite.getHeight()) / 2 - 2;
            if (Board.layoutMode() == 18) {
                arrowY -= 2;
            }

            // The left marker appears only when a column lies to the left, and the right marker
            // only while selected is below 2.
            if (selected > 0) {
                Board.drawMarker(g, 8, arrowY - 2, (byte) 1);
            }

            if (selected < 2) {
                Board.drawMarker(g, Board.boardWidth - Board.cursorSprite.getWidth() - 8, arrowY - 2, (byte) 0);
            }

            // Up and down markers appear only in the clipped layout, showing whether more rows lie
            // above or below.
            if (clipY > 0) {
                if (scrollPos > 0) {
                    Board.drawMarker(g, Board.boardWidth / 2 - Board.labelA.width(), topY + rowHeight + itemHeight, (byte) 2);
                }

                if (scrollPos + (itemHeight << 1) < trackRange - visibleHeight) {
                    Board.drawMarker(g, Board.boardWidth / 2 - Board.labelB.width(), clipY + visibleHeight, (byte) 3);
                }
            }
        }

    }

    public final void handleKey(int code, int type) {
        // Types 0 and 2 set the mapped bit and type 1 clears it; type 3 stores the code as a
        // command for update; unmapped keys map to 0, so keyBits stays unchanged.
        if (type == 0 || type == 1 || type == 2) {
            int key;
            switch (key = Platform.mapKey(code)) {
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
            }

            if (type == 0 || type == 2) {
                keyBits |= code;
            } else {
                keyBits &= ~code;
            }
        } else if (type == 3) {
            pendingAction = code;
        }

    }

    /**
     * Pointer input is ignored while sliding and outside a band around the arrow row; when the
     * left and right zones overlap, the right zone wins.
     */
    public final void handlePointer(int x, int y, int type) {
        int bits;
        if (type == 0 || type == 1) {
            if (speed != 0) {
                return;
            }

            int areaY = topY;
            areaY += itemHeight;
            areaY += (itemHeight - Board.trackSprite.getHeight()) / 2;
            areaY += 6;
            if (y < areaY || y > areaY + Board.trackSprite.getHeight() + 30) {
                return;
            }

            if (selected > 0 && x >= 3 && x <= 38 + Board.trackSprite.getWidth()) {
                bits = 1;
            } else {
                bits = 0;
            }

            int arrowX;
            // The right zone is centred near screenWidth - 53: at width 240 it starts at x 157.
            if (selected < 2 && x >= (arrowX = screenWidth - 16 - 12 - 25) - 30 && x <= arrowX + 30 + Board.cursorSprite.getWidth()) {
                bits = 2;
            }

            // Type 0 sets the bit as a press does; type 1 clears it.
            if (type == 0) {
                keyBits |= bits;
            } else {
                keyBits &= ~bits;
            }
        }

    }

    /**
     * Clears the pending command and every held direction, so a key must be pressed again to act.
     */
    private void reset() {
        pendingAction = -1;
        keyBits = 0;
    }

    public final void markReset() {
        resetPending = true;
    }

    public final void setStage(int stage) {
        int total;
        if (stage == 0) {
            title = Platform.getText(72);
            rowLabels[0] = Platform.getText(73);
            rowLabels[1] = Platform.getText(400);
            rowLabels[2] = Platform.getText(74);
        } else {
            if (stage == 1) {
                total = 0;

                for (int level = 0; level < 16; ++level) {
                    total += LevelStats.points[level];
                }

                // The fourth flag counts double, so four flags of 1 give 1+1+1+2 = 5, which fills
                // the five star slots.
                countA = Awards.group0Done + Awards.group1Done + Awards.group2Done + (Awards.group3Done << 1);
                countB = Awards.spareCounterA + Awards.spareCounterB + Awards.spareCounterC + (Awards.spareCounterD << 1);

                // Only the middle column gets numbers, the level-point total and a level count;
                // outer cells in rows 1 and 3 are empty strings.
                for (int column = 0; column < 3; ++column) {
                    cellText[0][column] = Platform.getText(57);
                    if (column == 0) {
                        cellText[1][0] = "";
                    } else if (column == 2) {
                        cellText[1][2] = "";
                    } else {
                        cellText[1][1] = "" + total;
                    }

                    cellText[2][column] = Platform.getText(53);
                    if (column == 0) {
                        cellText[3][0] = "";
                    } else if (column == 2) {
                        cellText[3][2] = "";
                    } else {
                        cellText[3][1] = "" + solution.levelCounts[2];
                    }
                }
            } else if (stage == 4) {
                layout();
            }
        }

    }

    private void layout() {
        starOn = new Sprite(ImageLoader.loadImage(65868, true), false);
        starOff = new Sprite(ImageLoader.loadImage(65869, true), false);
        iconOff = new Sprite(ImageLoader.loadImage(65879, true), false);
        Board.measure(cellText[0][0]);
        // Each column is at least one screen width plus 8, and widens to fit its widest cell text.
        colWidth = screenWidth + 8;

        for (int column = 0; column < 3; ++column) {
            for (int row = 0; row < 4; ++row) {
                int width;
                if ((width = Board.measure(cellText[row][column])) > colWidth) {
                    colWidth = width;
                }
            }
        }

        rowHeight = Board.layoutMode();
        itemHeight = rowHeight;
        // Layout modes 18 and 19 override the row and item heights taken from the mode value.
        if (Board.layoutMode() == 18) {
            itemHeight = 14;
        } else if (Board.layoutMode() == 19) {
            rowHeight = 20;
            itemHeight = 20;
        }

        // Eight items plus 12, so an itemHeight of 20 gives 172.
        trackRange = 8 * itemHeight + 12;
        int height = screenHeight;
        // When it fits, trackWidth is rounded up to a multiple of 20 and one more 20 is added: 172
        // becomes 9, then 10, then 200, and one step is taken back if the content would not reach
        // it.
        if (trackRange + itemHeight <= height) {
            trackWidth = trackRange / 20;
            if (trackRange % 20 > 0) {
                ++trackWidth;
            }

            ++trackWidth;
            trackWidth *= 20;
            topY = (height - (trackWidth + itemHeight)) / 2;
            if (topY + trackRange < trackWidth) {
                trackWidth -= 20;
                topY = (height - (trackWidth + itemHeight)) / 2;
            }

            clipY = -1;
        } else {
            trackWidth = height;
            topY = (height - (trackWidth + itemHeight)) / 2;
            // Starts at the full screen height, then the header, one item and a margin are taken
            // off.
            visibleHeight = trackWidth;
            visibleHeight -= 50 + itemHeight;
            visibleHeight -= 6;
            // Rows start below the header, one item and a 25-pixel gap.
            clipY = topY + rowHeight + itemHeight + 25;
        }

        // topY is set to 0 after the centring, so the centred value only feeds clipY in the
        // clipped case.
        topY = 0;
    }
}
