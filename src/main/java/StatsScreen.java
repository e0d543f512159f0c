/*
 * Shows seven lines of statistics for each of 16 columns, one column across the screen at a time.
 * Left and right keys slide to the neighbouring column, and up and down scroll the lines when they
 * don't fit the screen. loadContent must run with stages 5, 6 and 7 in that order: titles, then
 * lines built from the static arrays, then layout, which measures those lines. handleKey only
 * records key flags or a pending key. update consumes them on its own timer and moves the slide
 * and scroll, and paint draws from the positions that layout and update leave.
 */
import javax.microedition.lcdui.Graphics;

public class StatsScreen {

   private int totalTime;
   // Direction bits: 4 = up, 8 = down, 1 = previous column, 2 = next column
   private int keyFlags;
   /**
    * Holds a key code stored on event type 3, or -1 for none. update checks it for 5.
    */
   private int pendingKey = -1;
   private int tickAccumulator;
   private boolean resetRequested;
   /**
    * Each static array is indexed by column, 0 to 15, and is read when stage 6 builds the lines.
    */
   public static int[] valueTotals = new int[16];
   public static int[] playCounts = new int[16];
   public static int[] baseCounts = new int[16];
   public static int[] timeTotals = new int[16];
   public static int[] otherStats = new int[16];
   public static int[] reserveStats = new int[16];
   public static int[] bonusCounts = new int[16];
   /**
    * Indexed [line][column].
    */
   private String[][] statLines = new String[7][16];
   private String[] columnTitles = new String[16];
   private String title;
   private int topY;
   private int panelHeight;
   private int contentHeight;
   private int viewHeight;
   private int viewTop;
   /**
    * Vertical scroll in pixels, used only when the lines don't fit.
    */
   private int scrollOffset;
   // Horizontal position in 8-bit fixed point
   private int slideX;
   /**
    * Pixels per second in the same 8-bit fixed point. A value of ±128000 is 500 px/s, and at a 16
    * ms step slideX moves by 2048, which is 8 pixels.
    */
   private int slideSpeed;
   private int columnWidth;
   private int headerHeight;
   private int rowHeight;
   private int currentColumn;

   private void clearInput() {
      pendingKey = -1;
      keyFlags = 0;
   }

   public StatsScreen() {
   }

   public int update(int elapsed) {
      totalTime += elapsed;
      // A requested reset is carried out here, so it happens on the next update.
      if (resetRequested) {
         resetSession();
         resetRequested = false;
      }

      tickAccumulator += elapsed;
      // Work is done at most every 16 ms. The step is capped at 333 ms so that a long pause can't
      // jump the slide.
      if (tickAccumulator < 16) {
         return 0;
      } else {
         int step = tickAccumulator;
         if (step > 333) {
            step = 333;
         }

         tickAccumulator = 0;
         // Key 5 returns 9 to the caller and clears input before any other handling.
         if (pendingKey == 5) {
            clearInput();
            return 9;
         }

         // The target offset of the current column. The slide approaches -fx.
         int fx = currentColumn * columnWidth << 8;
         if (slideSpeed == 0) {
            TextScroller.advanceTime(step);
            int lh = rowHeight;
            // Scrolling moves one row at a time and is undone when it would go above 0 or bring
            // the next row to contentHeight − viewHeight. For example, with contentHeight 124,
            // viewHeight 84 and rowHeight 14, the offset stops at 14.
            if ((keyFlags & 4) != 0) {
               scrollOffset -= lh;
               if (scrollOffset < 0) {
                  scrollOffset += lh;
               }

               clearInput();
            } else if ((keyFlags & 8) != 0) {
               scrollOffset += lh;
               if (scrollOffset + rowHeight >= contentHeight - viewHeight) {
                  scrollOffset -= lh;
               }

               clearInput();
            } else if ((keyFlags & 2) != 0 && currentColumn < 15) {
               // The column index changes at once. slideX then travels toward the new target.
               ++currentColumn;
               slideSpeed = -128000;
               clearInput();
            } else if ((keyFlags & 1) != 0 && currentColumn > 0) {
               --currentColumn;
               slideSpeed = 128000;
               clearInput();
            }
         } else {
            // Pressing the same direction again during a slide jumps straight to its end.
            if ((keyFlags & 2) != 0 && slideSpeed < 0) {
               slideX = -fx;
               slideSpeed = 0;
               TextScroller.resetTime();
               clearInput();
            } else if ((keyFlags & 1) != 0 && slideSpeed > 0) {
               slideX = fx;
               slideSpeed = 0;
               TextScroller.resetTime();
               clearInput();
            }

            slideX += slideSpeed * step / 1000;
            if (slideSpeed < 0) {
               // Overshooting is clamped to the target, which also resets the vertical scroll.
               if (-fx >= slideX) {
                  slideX = -fx;
                  slideSpeed = 0;
                  scrollOffset = 0;
                  TextScroller.resetTime();
               }
            } else if (-fx <= slideX) {
               slideX = -fx;
               slideSpeed = 0;
               scrollOffset = 0;
               TextScroller.resetTime();
            }
         }

         GameView.updateSprites(step);
         return 0;
      }
   }

   public void paint(Graphics g) {
      SudokuScreen.panelSprite.draw(g, Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1);
      // slideX converted back to whole pixels.
      int fx = slideX >> 8;
      int bx = 0;
      int ty = headerHeight;
      GameView.drawDivider(g, 0, topY - bx, ty, true);
      GameView.drawText(g, title, GameView.centerX(1, title), topY - bx, 1);
      int y = topY + ty + 6;

      int x;
      for(int column = 0; column < 16; ++column) {
         x = y - headerHeight / 6;
         int px = 8 + fx + columnWidth * column;
         // Only columns that overlap the screen are drawn, which is two columns during a slide.
         if (px + columnWidth >= 0 && px <= GameView.screenWidth) {
            GameView.drawText(g, columnTitles[column], GameView.centerX(1, columnTitles[column]) + fx + columnWidth * column, x + 0 - 0, 1);
         }
      }

      // A viewTop of -1 means everything fits, so no clip is set.
      if (viewTop > -1) {
         g.setClip(0, viewTop, GameView.screenWidth, viewHeight);
      }

      for(int column = 0; column < 16; ++column) {
         x = topY + ty + GameView.lineHeight + 12;
         // In scroll mode, lines start at the view top shifted up by scrollOffset.
         if (viewTop > 0) {
            x = viewTop - scrollOffset;
         }

         int px = 8 + fx + columnWidth * column;
         if (px + columnWidth >= 0 && px <= GameView.screenWidth) {
            for(int line = 0; line < 7; ++line) {
               TextScroller.drawScrollingText(g, statLines[line][column], SudokuScreen.defaultFont, px, x, GameView.screenWidth - 8, rowHeight, 20);
               x += rowHeight;
               int ch = GameView.screenHeight - Strings.getSoftkeyBarHeight();
               // Stops drawing once lines pass the bottom of the view, but only when the content
               // is taller than the screen.
               if (contentHeight + rowHeight > ch && x + rowHeight > viewTop + viewHeight) {
                  break;
               }
            }
         }
      }

      // Arrows are drawn only while no slide is running, with the clip reset to the whole screen
      // first.
      if (slideSpeed == 0) {
         g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

         x = y + (headerHeight - GameView.arrowRightSprite.getOriginY()) / 2;
         if (GameView.fontHeight(1) == 18) {
            x -= 2;
         }

         if (currentColumn > 0) {
            GameView.drawArrow(g, 8, x + 5 - 0, (byte)1);
         }

         if (currentColumn < 15) {
            GameView.drawArrow(g, GameView.screenWidth - GameView.arrowLeftSprite.getOriginX() - 8, x + 5 - 0, (byte)0);
         }

         // The up and down arrows appear only in scroll mode.
         if (viewTop > 0) {
            if (scrollOffset > 0) {
               GameView.drawArrow(g, GameView.screenWidth / 2 - GameView.arrowUpSprite.getWidth(), topY + headerHeight + rowHeight, (byte)2);
            }

            if (scrollOffset + rowHeight * 2 < contentHeight - viewHeight) {
               GameView.drawArrow(g, GameView.screenWidth / 2 - GameView.arrowDownSprite.getWidth(), viewTop + viewHeight, (byte)3);
            }
         }
      }

   }

   public void handleKey(int keycode, int eventType) {
      // Key codes 1, 2, 5, 6 and -8 set flags only on event types 0 and 1, while other keys also
      // set them on type 2. Game actions 50, 52, 54 and 56 map to the direction bits, and any
      // other action maps to 0, which adds nothing. Flags stay set until update consumes them
      // through clearInput. Event type 3 stores the key code as pendingKey.
      if (keycode != 2 && keycode != 1 && keycode != 6 && keycode != 5 && keycode != -8) {
         if (eventType == 0 || eventType == 1 || eventType == 2) {
            int code = Strings.getGameAction(keycode);
            byte key = 0;
            switch(code) {
            case 50:
               key = 4;
               break;
            case 52:
               key = 1;
               break;
            case 54:
               key = 2;
               break;
            case 56:
               key = 8;
            }

            if (eventType == 0 || eventType == 2 || eventType == 1) {
               keyFlags |= key;
            } else {
               keyFlags &= ~key;
            }
         } else if (eventType == 3) {
            pendingKey = keycode;
         }
      } else if (eventType == 0 || eventType == 1) {
         int code = Strings.getGameAction(keycode);
         byte key = 0;
         switch(code) {
         case 50:
            key = 4;
            break;
         case 52:
            key = 1;
            break;
         case 54:
            key = 2;
            break;
         case 56:
            key = 8;
         }

         if (eventType == 0 || eventType == 1) {
            keyFlags |= key;
         } else {
            keyFlags &= ~key;
         }
      } else if (eventType == 3) {
         pendingKey = keycode;
      }
   }

   public void requestReset() {
      resetRequested = true;
   }

   /**
    * Clears the soft keys and sets soft key 5, which update turns into return value 9.
    */
   private void resetSession() {
      Strings.clearSoftKeys();
      Strings.setSoftKey(5, 0);
   }

   public void loadContent(int stage) {
      if (stage == 5) {
         title = Strings.getString(126);
         columnTitles[0] = Strings.getString(194);
         columnTitles[1] = Strings.getString(201);
         columnTitles[2] = Strings.getString(208);
         columnTitles[3] = Strings.getString(215);
         columnTitles[4] = Strings.getString(221);
         columnTitles[5] = Strings.getString(228);
         columnTitles[6] = Strings.getString(234);
         columnTitles[7] = Strings.getString(241);
         columnTitles[8] = Strings.getString(247);
         columnTitles[9] = Strings.getString(253);
         columnTitles[10] = Strings.getString(261);
         columnTitles[11] = Strings.getString(269);
         columnTitles[12] = Strings.getString(275);
         columnTitles[13] = Strings.getString(282);
         columnTitles[14] = Strings.getString(289);
         columnTitles[15] = Strings.getString(295);
      } else if (stage == 6) {
         // Averages are integer divisions guarded against zero plays. For example, a time of 125
         // over 4 plays gives 31.
         int avgTime = 0;
         int avgLaps = 0;

         for(int i = 0; i < 16; ++i) {
            statLines[0][i] = new StringBuffer().append(Strings.getString(399)).append(" ").append(playCounts[i]).toString();
            statLines[1][i] = new StringBuffer().append(Strings.getString(400)).append(" ").append(baseCounts[i] + bonusCounts[i]).toString();
            statLines[2][i] = new StringBuffer().append(Strings.getString(401)).append(" ").append(GameView.formatTime(timeTotals[i], true)).toString();
            statLines[3][i] = new StringBuffer().append(Strings.getString(402)).append(" ").append(valueTotals[i]).toString();
            statLines[4][i] = new StringBuffer().append(Strings.getString(403)).append(" ").append(otherStats[i]).toString();
            if (playCounts[i] > 0) {
               avgTime = timeTotals[i] / playCounts[i];
               avgLaps = valueTotals[i] / playCounts[i];
            } else {
               avgTime = 0;
               avgLaps = 0;
            }

            statLines[5][i] = new StringBuffer().append(Strings.getString(404)).append(" ").append(GameView.formatTime(avgTime, false)).toString();
            statLines[6][i] = new StringBuffer().append(Strings.getString(405)).append(" ").append(avgLaps).toString();
         }
      } else if (stage == 7) {
         // Must follow stage 6, because layout measures the built lines.
         layout();
      }

   }

   public void layout() {
      int nh = GameView.textWidth(statLines[0][0], 1) + 8;
      // Widths start at screen width + 8 and grow to the widest line, so one column always fills
      // the screen.
      columnWidth = GameView.screenWidth + 8;

      for(int column = 0; column < 16; ++column) {
         for(int line = 0; line < 7; ++line) {
            int wtxt = GameView.textWidth(statLines[line][column], 1);
            if (wtxt > columnWidth) {
               columnWidth = wtxt;
            }
         }
      }

      headerHeight = GameView.fontHeight(1);
      rowHeight = headerHeight;
      // Font height 18 uses 14-pixel rows, and height 19 uses lineHeight for both the header and
      // the rows.
      if (GameView.fontHeight(1) == 18) {
         rowHeight = 14;
      } else if (GameView.fontHeight(1) == 19) {
         headerHeight = GameView.lineHeight;
         rowHeight = GameView.lineHeight;
      }

      // Height of eight rows plus 12 pixels. With 14-pixel rows this is 124.
      contentHeight = 8 * rowHeight + 12;
      int ch = GameView.screenHeight - Strings.getSoftkeyBarHeight();
      // When the content fits, the panel is rounded up to whole lines plus one, and one line is
      // dropped if that leaves it too tall. With content 124 and lineHeight 20, this gives 7 + 1 =
      // 8 lines, or 160 pixels.
      if (contentHeight + rowHeight <= ch) {
         panelHeight = contentHeight / GameView.lineHeight;
         if (contentHeight % GameView.lineHeight > 0) {
            ++panelHeight;
         }

         ++panelHeight;
         panelHeight *= GameView.lineHeight;
         topY = (ch - (panelHeight + rowHeight)) / 2;
         if (topY + contentHeight < panelHeight) {
            panelHeight -= GameView.lineHeight;
            topY = (ch - (panelHeight + rowHeight)) / 2;
         }

         viewTop = -1;
      } else {
         // When the content doesn't fit, the view height is rounded down to whole rows. With a
         // 200-pixel panel and 14-pixel rows, 200 − 16 − 14 − 6 = 164 becomes 154.
         panelHeight = ch / GameView.lineHeight - 1;
         panelHeight *= GameView.lineHeight;
         topY = (ch - (panelHeight + rowHeight)) / 2;
         viewHeight = panelHeight - 16 - rowHeight - 6;
         viewHeight = viewHeight / rowHeight * rowHeight;
         viewTop = topY + headerHeight + rowHeight + 8;
      }

   }

}
