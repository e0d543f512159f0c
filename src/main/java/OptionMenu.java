/*
 * Runs a paged menu of 32 option cards, two rows of four per page, plus an extra leading page
 * showing a single pinned option when GameState.pinnedOption is set and GameScreen.canEdit is on.
 * Static setKey records key presses as bits in keyState. Each tick, update reads those bits to
 * move a cursor, slide between pages, pick the selected option and scroll its label as a marquee.
 * paint then draws headers, cards, label and cursor from the same fields. loadLabels(0) must run
 * before prepare or update, because it sets the font they measure with; prepare then sets the
 * cursor and scroll from selectedIndex.
 */
import javax.microedition.lcdui.Graphics;

//Options menu
public final class OptionMenu
{

  private int elapsed;
  /**
   * Bit set of held keys: 1 left, 2 right, 4 up, 8 down, 0x10 fire, set and cleared by setKey.
   */
  private static int keyState;
  /**
   * Key code stored by setKey action 3, with -1 meaning none; update treats 0 as a selection and
   * returns 0x1b for 5.
   */
  private static int pendingKey= -1;
  private int tickCounter;
  public static boolean exitRequested;
  private boolean needsRefresh;
  /**
   * Option index 0..31 for a grid card, or 32 for the pinned-option page; it indexes itemLabels.
   */
  public static int selectedIndex;
  private int cursorCol;
  private int cursorRow;
  private int pageIndex;
  private int scrollX; // in 256:s of a pixel
  /**
   * Page slide velocity in 256ths of a pixel per 1000 units of movement; zero means the view is at
   * rest and keys are accepted.
   */
  private int scrollSpeed;
  private int pageCount;
  private int extraCount; // 0 or 1
  /**
   * X position of the selected option's label in 256ths of a pixel; it decreases over time to
   * scroll the label across.
   */
  private int animLevel;
  private int textWidth;
  /**
   * Movement accumulated since the selection last changed; the label starts scrolling once this
   * reaches 2000.
   */
  private int idleTime;
  private String[] headerLabels= new String[4 + 1]; // labels for headers
  private String[] itemLabels= new String[32 + 1]; // labels for menu items
  private Font2 font;

  /**
   * Card codes indexed by row and then by page, combined with the column in paint to form the
   * drawn card value.
   */
  private static final int[][] iconCodes=
  {
    { 2, 6, 10, 13 },
    { 3, 7, 11, 1 }
  };

  //Advance time and handle keys
  public final int update(final int clockTick)
  {
    elapsed+= clockTick;
    if(needsRefresh)
    {
    	DataStore.reset();
    	DataStore.setState(0, 0);
    	DataStore.setState(5, 0);
    	needsRefresh= false;
    }
    // Steps only once at least 16 units have accumulated, and caps the step at 333 so a long pause
    // does not make the slide or marquee jump: 500 accumulated units move as 333.
    if((tickCounter+= clockTick) < 16)
      return 0;
    int movement= tickCounter;
    if(movement > 333)
      movement= 333; //maximum movement step
    tickCounter= 0;

    if(scrollSpeed == 0) // Can change selection
    {
      if((keyState & 1) != 0) // left
      {
    	  cursorCol-- ;
        // Moving left past column 0 goes to column 3 of the previous page and starts a positive
        // slide; on page 0 the column is clamped back to 0.
        if(pageIndex > 0 && cursorCol < 0)
        {
          --pageIndex;
          cursorCol= 3;
          scrollSpeed= 250 * 1024;
        }
        else if(cursorCol == -1)
          cursorCol= 0;
      }
      else if((keyState & 2) != 0) // right
      {
    	  cursorCol++ ;
        // While an option is pinned and editing is on, page 0 holds a single card, so any right
        // press there moves to the next page.
        if((pageIndex < pageCount - 1 && cursorCol == 4)
        		|| (pageIndex == 0 && GameState.pinnedOption > -1 && GameScreen.canEdit))
        {
          ++pageIndex;
          cursorCol= 0;
          scrollSpeed= -250 * 1024;
        }
        else if(cursorCol == 4)
          cursorCol= 3;
      }
      // Vertical keys are checked apart from horizontal ones, so a diagonal press moves both ways;
      // fire is only seen when neither up nor down is held.
      if((keyState & 4) != 0) // up
      {
    	  if(cursorRow > 0)
    		  cursorRow--;
      }
      else if((keyState & 8) != 0) // down
      {
    	  if (cursorRow < 1) 
    		  cursorRow++;
      }
      else if((keyState & 0x10) != 0
    		  || pendingKey == 0) // Report any selection that was made
      {
        clearKeys();
        // When editing, confirming on the pinned page selects the pinned option, and confirming
        // anywhere else drops the pin.
        if(GameScreen.canEdit)
        {
          if(GameState.pinnedOption > -1 && pageIndex == 0)
            selectedIndex= GameState.pinnedOption;
          else
            GameState.pinnedOption= -1;
        }
        // 0x1a reports a selection and sets exitRequested so paint stops drawing; 0x1b is returned
        // for pending key 5 without setting it; 0 means keep running.
        exitRequested= true;
        return 0x1a;
      }
      else if (pendingKey == 5)
      {
    	  clearKeys();
    	  return 0x1b;
      }

      // Any remaining held key means the cursor moved, so the selection becomes row*4 + column +
      // page*8, counting pages from the second when the pinned page exists: row 1, column 2 on
      // page 2 gives 4 + 2 + 8 = 14 with a pin and 4 + 2 + 16 = 22 without.
      if(keyState > 0)
      {
        if(GameState.pinnedOption > -1 && GameScreen.canEdit)
        {
          if(pageIndex == 0)
            selectedIndex= 32;
          else
            selectedIndex= (cursorRow << 2) + cursorCol + ((pageIndex - 1) << 3);
        }
        else
          selectedIndex= (cursorRow << 2) + cursorCol + (pageIndex << 3);
        textWidth= font.stringWidth(itemLabels[selectedIndex]);
        // The label restarts 4 pixels from the left edge and waits another 2000 units before
        // scrolling.
        animLevel= 0x400;
        idleTime= 0;
        // Keys are cleared so one press moves the cursor one step rather than once per tick.
        clearKeys();
      }
    }

    if(idleTime < 2000)
      idleTime+= movement;
    // After the idle delay the label moves left by Gfx.scaled(50, movement) per step; once its
    // right end passes the left edge, it re-enters from the right screen edge.
    if(idleTime >= 2000)
    {
      animLevel-= Gfx.scaled(50, movement);
      if((animLevel >> 8) + textWidth < 0)
      {
        animLevel= (Gfx.screenWidth << 8);
      }
    }

    // The slide target is minus the page's offset, page * screenWidth pixels in 256ths. Each step
    // adds speed*movement/1000 and snaps to the target once it reaches or passes it, then zeroes
    // the speed so keys work again. At 250*1024 the view moves 1000 pixels per 1000 units.
    if(scrollSpeed != 0)
    {
      scrollX+= (scrollSpeed * movement) / 1000;
      final int scrollTil= (pageIndex * Gfx.screenWidth) << 8;
      if(scrollSpeed < 0 && - scrollTil >= scrollX)
      {
        scrollX= - scrollTil;
        scrollSpeed= 0;
      }
      else if(scrollSpeed > 0 && - scrollTil <= scrollX)
      {
        scrollX= - scrollTil;
        scrollSpeed= 0;
      }
    }

    Gfx.animate(movement);
    Gfx.animateCursor(movement);
    return 0;
  }

  //Draw the grid of option cards
  public final void paint(final Graphics g)
  {
    // Nothing is drawn once a selection has ended the menu.
    if(exitRequested)
      return;
    Gfx.drawBackground(g);

    {
      final int anchorX= Gfx.getMargin();
      // The box height is half the screen rounded down to whole rows, e.g. a 320-pixel screen with
      // 30-pixel rows gives 160 / 30 * 30 = 150.
      final int halfHeight= Gfx.screenHeight >> 1;

      // Select a height that divides into slot height
      // Board box
      final int boxHeight= halfHeight / Gfx.rowHeight
      		* Gfx.rowHeight;
      // The box is centred in the space left above the game bar and its two margins, then pushed
      // 30 pixels down.
      final int verticalOffset= (Gfx.screenHeight - DataStore.getBarHeight() // game bar (+ extra)
      		- boxHeight - (anchorX << 1)) / 2 + 30;
      final int boxY= verticalOffset + anchorX;

      Gfx.getMargin();

      Gfx.drawBox(g, boxY, boxHeight);

      //Selected option
      final int boardY= boxY + boxHeight;
      Gfx.drawBar(g, boardY);
      Gfx.drawText(g, itemLabels[selectedIndex], animLevel >> 8, boardY);
      // The header bar sits one margin above the box, since boardY - (margin + boxHeight) equals
      // boxY - margin.
      final int headerY= boardY - (anchorX + boxHeight);

      // Column headers
      Gfx.drawBar(g, headerY);
      // Each header is centred on its own screen-wide page and moved by the current slide; the
      // pinned page's header, when shown, comes first and pushes the other four one screen width
      // right.
      int headerAdd= 0;
      if(GameState.pinnedOption > -1 && GameScreen.canEdit)
      {
        final int HXA= (Gfx.screenWidth - font.stringWidth(headerLabels[0])) / 2;
        Gfx.drawText(g, headerLabels[0], HXA + (scrollX >> 8), headerY);
        headerAdd+= Gfx.screenWidth;
      }
      for (int i= 0; i < 4; ++i)
      {
    	final int headerX= (Gfx.screenWidth - font.stringWidth(headerLabels[i + 1])) / 2;
        Gfx.drawText(g, headerLabels[i + 1], headerX + (scrollX >> 8) + headerAdd, headerY);
        headerAdd+= Gfx.screenWidth;
      }
    }

    // One page of cards is 144 pixels wide, three 39-pixel steps plus a 27-pixel card, matching
    // the visibility test below.
    int boardStart= (Gfx.screenWidth - 144) / 2;
    final int boardHeight= 33;
    final int boardWidth= 39 * 5;
    final int offsetY= (Gfx.screenHeight - 63 - DataStore.getBarHeight()) / 2 + 30;
    // Pages sit 195 pixels apart on the board (four card steps plus a blank step), so the
    // screen-based slide is scaled by 195 / screenWidth to move the cards one page per screen
    // width.
    final int extraSqOffset= (scrollX >> 8) * boardWidth / Gfx.screenWidth;

    final int[] miniCardTypes= { 2, 1, 3, 0 };
    final boolean drawRand= GameState.pinnedOption > -1 && GameScreen.canEdit;
    if(drawRand)
    {
      // unlockedOptions holds 16 options per word, option n at word n/16, bit n%16. The drawn
      // value packs the column (with '0') above the row's icon code. card first holds the page and
      // is reassigned to the row within the expression; left-to-right evaluation means card << 3
      // still reads the page. For pin 13: page 1, row 1, column 13 - 8 - 4 = 1.
      int card= GameState.pinnedOption / 8;
      if((GameState.unlockedOptions[GameState.pinnedOption / 16] & 1 << (GameState.pinnedOption % 16)) == 0)
        Gfx.drawCardBack(g, Gfx.screenWidth / 2 - 13 + extraSqOffset,
        		offsetY + boardHeight / 2, 18, false);
      else
        Gfx.drawCard(g, Gfx.screenWidth / 2 - 13 + extraSqOffset,
        		offsetY + boardHeight / 2, (('0' | (GameState.pinnedOption - (card << 3)
        		- ((card = GameState.pinnedOption % 8 / 4 /* rowIndex */) << 2))) << 4) | iconCodes[card][GameState.pinnedOption / 8
        		/* regIndex */], false);
    }

    // Each row runs through 16 columns across four pages, using the same row*4 + column + page*8
    // index as update, and skips cards wholly off screen. With the pinned page shown, the grid
    // starts one page (195 pixels) further right.
    for (int i= 0; i < 2; ++i)
    {
      int x= boardStart + extraSqOffset;
      if(GameState.pinnedOption > -1 && GameScreen.canEdit)
        x+= 195;
      for (int j= 0; j < 16; ++j)
      {
        if(x + 27 >= 0 && x < Gfx.screenWidth)
        {
          final int option= (i << 2) + (j % 4) + ((j / 4) << 3);
          if((GameState.unlockedOptions[option / 16] & 1 << (option % 16)) == 0)
            Gfx.drawCardBack(g, x,
            		offsetY + i * boardHeight, 18, false);
          else
            Gfx.drawCard(g, x,
            		offsetY + i * boardHeight, iconCodes[i][j / 4] | ((('0' | (j % 4)) << 4)), false);
        }
        x+= 39;
        if((j + 1) % 4 == 0)
          x+= 39;
      }
    }

    // The cursor and arrows are drawn only while the pages are not sliding.
    if(scrollSpeed == 0)
    {
      // On the pinned page the cursor sits on the single centred card with only a right arrow.
      if(pageIndex == 0 && GameState.pinnedOption > -1 && GameScreen.canEdit)
      {
        final int pinIconX= Gfx.screenWidth / 2 - 4;
        final int pinIconY= offsetY + boardHeight / 2 + Gfx.cursorSprite.getOffsetY();
        Gfx.drawCursor(g, pinIconX, pinIconY);
        final int x= Gfx.screenWidth / 2 + Gfx.arrowSprite.getOffsetX();
        final int y= offsetY + boardHeight / 2 + Gfx.rightArrowSprite.getOffsetY();
        Gfx.drawArrow(g, x, y, (byte) 0);
      }
      else
      {
        final int cursorX= boardStart + 39 * cursorCol + Gfx.cursorSprite.getOffsetX();
        final int cursorY= offsetY + boardHeight * cursorRow + Gfx.cursorSprite.getOffsetY();
        Gfx.drawCursor(g, cursorX, cursorY);
        // The left arrow shows whenever a move left is possible: any column but the first, or any
        // page but the first.
        if(cursorCol > 0 || pageIndex > 0)
        {
          final int x= cursorX - Gfx.arrowSprite.getOffsetX() - Gfx.leftArrowSprite.getOffsetX() - Gfx.leftArrowSprite.getOffsetX() / 2;
          final int y= cursorY - Gfx.leftArrowSprite.getOffsetY();
          Gfx.drawArrow(g, x, y, (byte) 1);
        }
        if((cursorCol < 3 || pageIndex < 4) && !((pageIndex == 3) && GameState.pinnedOption < 0 && cursorCol == 3))
        {
          final int x= cursorX + Gfx.arrowSprite.getOffsetX();
          final int y= cursorY - Gfx.rightArrowSprite.getOffsetY();
          Gfx.drawArrow(g, x, y, (byte) 0);
        }
        if(cursorRow > 0)
        {
          final int x= cursorX - Gfx.upDownArrowSprite.getOffsetX();
          final int y= cursorY - 30;
          Gfx.drawArrow(g, x, y, (byte) 2);
        }
        if(cursorRow < 1)
        {
          final int x= cursorX - Gfx.upDownArrowSprite.getOffsetX();
          final int y= cursorY + 15;
          Gfx.drawArrow(g, x, y, (byte) 3);
        }
      }
    }
  }

  // keyAction 0 sets and 1 clears the key's bit, 3 stores a pending key
  public static void setKey(final int key, final int keyAction)
  {
    // Actions other than 0, 1 and 3 are ignored.
    if(keyAction != 1 && keyAction != 0)
    {
      if(keyAction == 3)
        pendingKey= key;
      return;
    }
    int keyMask= 0;
    // Keys map through their keypad digit; a key with no mapping gives mask 0 and leaves keyState
    // unchanged.
    switch (DataStore.getKeyChar(key))
    {
    case '2':
      keyMask= 4; // up
      break;
    case '4':
      keyMask= 1; // left
      break;
    case '5':
      keyMask= 0x10; // fire
      break;
    case '6':
      keyMask= 2; // right
      break;
    case '8':
      keyMask= 8; // down
      break;
    }
    if(keyAction == 1)
      keyState&= ~keyMask;
    else if(keyAction == 0)
      keyState|= keyMask;
  }

  public static void clearKeys()
  {
    keyState= 0;
    pendingKey = -1;
  }

  //Prepare Options menu
  public final void prepare()
  {
    final int mPageCount= 4;
    pageCount= mPageCount;
    extraCount= 0;
    // The cursor is rebuilt from selectedIndex: 14 gives row (14 % 8) / 4 = 1, page 1 and column
    // 14 - 8 - 4 = 2.
    cursorRow= (selectedIndex % 8) / 4;
    pageIndex= selectedIndex / 8;
    cursorCol= selectedIndex - (pageIndex << 3) - (cursorRow << 2);
    // With a pin and editing on, a leading page is added and the menu opens on it, showing the
    // pinned label from slot 32.
    if(GameState.pinnedOption > -1 && GameScreen.canEdit)
    {
      pageCount++;
      extraCount++;
      selectedIndex= 32;
      cursorRow= cursorCol= pageIndex= 0;
    }
    textWidth= font.stringWidth(itemLabels[selectedIndex]);
    // The view starts already on the cursor's page, so no slide runs when the menu opens.
    scrollX= -(pageIndex * Gfx.screenWidth) << 8;
    idleTime= 0;
    animLevel= 1024;
    // Makes the next update reset DataStore state before it handles input.
    needsRefresh= true;
    Gfx.setAnimation(0);
  }

  //Load the label of one option
  public final void loadLabels(final int parent)
  {
    // Each option's label is its name, a dash and its text, stored in itemLabels at the option's
    // index.
    if(parent < 32)
    {
      int label= parent;
      String text= DataStore.getText(GameState.optionNames[parent]) + " - ";

      // When the text id is 0x20028, the text is formatted with a fixed argument for options 2, 6,
      // 11 and 14; other options with that id keep their previous label.
      if(GameState.optionTexts[label] == 0x20028)
      {
        final String jText= DataStore.getText(GameState.optionTexts[parent]);

        if(parent == 2)
          itemLabels[parent]= text + DataStore.format(jText, new String[] { "2" });
        else if(parent == 6)
          itemLabels[parent]= text + DataStore.format(jText, new String[] { "1:30" });
        else if(parent == 11)
          itemLabels[parent]= text + DataStore.format(jText, new String[] { "3" });
        else if(parent == 14)
          itemLabels[parent]= text + DataStore.format(jText, new String[] { "10" });
      }
      else
      {
        itemLabels[parent]= text + DataStore.getText(GameState.optionTexts[parent]);
      }

      // Slot 32 copies the pinned option's label when option 31 is loaded, so the pinned option
      // must be 31 or already loaded.
      if(parent == 31 && GameState.pinnedOption > -1)
        itemLabels[32]= itemLabels[GameState.pinnedOption];
    }

    // Option 0 also loads the five headers and the font, and starts the label at the right screen
    // edge.
    if(parent == 0)
    {
      headerLabels[0]= DataStore.getText(0x3d);
      headerLabels[1]= DataStore.getText(0x20029);
      headerLabels[2]= DataStore.getText(0x2002a);
      headerLabels[3]= DataStore.getText(0x2002b);
      headerLabels[4]= DataStore.getText(0x2002c);

      needsRefresh= true;
      font= GameScreen.bodyFont;
      animLevel= Gfx.screenWidth << 8;
    }
  }
}
