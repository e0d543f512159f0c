/*
 * A menu that cycles through sixteen game screens, seventeen with the quick entry, and lays out
 * and deals each selected screen as a preview on the shared static piles. setKey turns key events
 * into keyMask bits and lastKey. update consumes them in fixed 16-unit steps: directions change
 * selectedIndex with wrap-around and rebuild the preview, one key returns 27 and confirming
 * returns 29. createScreen must fill screens[id] before showScreen or a selection reaches that
 * slot.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleMenu
{
    /**
     * Bit 1 is mapped key 52, bit 2 is 54 and bit 16 is 53. Bits are set on action 0 and cleared
     * on action 1.
     */
    private int keyMask;
    /**
     * Raw key code from an action-3 event, or -1 when none is pending.
     */
    private int lastKey = -1;
    /**
     * Time not yet used up by 16-unit steps.
     */
    private int frameAccum;
    /**
     * Makes the next paint draw nothing; set when update returns 29.
     */
    private boolean skipPaint;
    /**
     * Makes the next update reset the soft keys.
     */
    private boolean needsInit;
    /**
     * Static, so all instances share the created screens. Indexed by the ids 0 to 15 that
     * createScreen accepts.
     */
    private static CardGame2[] screens = new CardGame2[16];
    private CardGame2 currentScreen;
    public static int selectedIndex;
    private Font2 font;
    private GameState game;
    /**
     * createScreen fills titles[0] for id 0 and titles[1] for id 1. paint shows titles[screenMode]
     * for the quick entry.
     */
    private String[] titles = new String[2];
    /**
     * 1 when the preview came from saved progress, 0 for a fresh deal.
     */
    private int screenMode;
    /**
     * 16, or 17 when the quick entry is shown.
     */
    private int screenCount;

    public PuzzleMenu(GameState gs)
    {
        game = gs;
    }

    public final int update(int delta)
    {
        if (needsInit)
        {
            Platform.resetSoftKeys();
            Platform.setSoftKey(0, 0);
            Platform.setSoftKey(5, 0);
            needsInit = false;
        }
        // At most one 16-unit step runs per call and the remainder carries over. E.g. deltas of 10
        // then 10 run one step on the second call, leaving 4.
        frameAccum += delta;
        if (frameAccum < 16)
            return 0;
        frameAccum -= 16;
        Gfx.advance(16);
        // Left and right wrap within screenCount; e.g. with 17 entries, left from 0 selects 16.
        if ((keyMask & 1) != 0)
        {
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = screenCount - 1;
        }
        else if ((keyMask & 2) != 0)
        {
            selectedIndex++;
            if (selectedIndex == screenCount)
                selectedIndex = 0;
        }
        else if (lastKey == 5)
        {
            clearKeys();
            return 27;
        }
        else if (lastKey == 0 || (keyMask & 16) != 0)
        {
            if (GameScreen.canEdit)
            {
                if (selectedIndex == screenCount - 1
                    && GameState.lastLevelQuick > -1)
                    selectedIndex = GameState.lastLevelQuick;
                else
                    GameState.lastLevelQuick = -1;
            }
            clearKeys();
            skipPaint = true;
            return 29;
        }
        // Reaching here with bits set means a direction was handled, so the press is consumed and
        // the preview rebuilt.
        if (keyMask > 0)
        {
            clearKeys();
            int idx = selectedIndex;
            // The quick entry has no slot of its own and maps to screens[lastLevelQuick].
            if (GameScreen.canEdit && selectedIndex == screenCount - 1
                && GameState.lastLevelQuick > -1)
                idx = GameState.lastLevelQuick;
            currentScreen = screens[idx];
            enterScreen(currentScreen);
        }
        return 0;
    }

    private void enterScreen(CardGame2 screen)
    {
        CardGame2.setPilesFlag(true);
        CardColumn[] pl = CardGame2.piles;
        // For the quick entry, saved progress is loaded and resumed, and each pile's lower bound
        // is set to its size.
        if (GameScreen.canEdit && selectedIndex == screenCount - 1
            && GameState.lastLevelQuick > -1)
        {
            game.loadProgress(screen);
            screen.resume();
            for (int i = 0; i < pl.length; i++)
                pl[i].setLowerBound(pl[i].size);
            screenMode = 1;
        }
        else
        {
            // Otherwise the screen lays out with arguments 5 and 1 and deals a new board, then
            // copyPiles is called with pile 0.
            screen.onPileChanged(5, 1);
            screen.onBoardChanged();
            screen.copyPiles(pl[0], true);
            screenMode = 0;
        }
    }

    public final void paint(Graphics g)
    {
        if (skipPaint)
        {
            skipPaint = false;
            return;
        }
        Gfx.drawBackground(g);
        CardColumn[] pl = CardGame2.piles;
        // Every pile is unlocked before it is drawn.
        for (int i = 0; i < pl.length; i++)
        {
            pl[i].locked = false;
            Gfx.drawPile(g, pl[i], false);
        }
        g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
        int fh, miniH;
        fh = GameScreen.bodyFont.getHeight();
        // Round the bar height up to a whole number of tiles
        miniH = fh / Gfx.lineUnit * Gfx.lineUnit;
        if (fh % Gfx.lineUnit > 0)
            miniH += Gfx.lineUnit;
        // The header sits above the soft keys and both bars. E.g. fh 14 with lineUnit 8 gives
        // miniH 16, so hdrH is the screen height minus the soft-key height minus 30.
        int hdrH = Gfx.screenHeight - Platform.softKeyHeight() - (fh + miniH);
        Gfx.drawTitleBar(g, hdrH);
        font.drawString(g, titles[0],
                (Gfx.screenWidth - font.stringWidth(titles[0])) / 2, hdrH, 20);
        hdrH += fh;
        Gfx.drawBar(g, 0, hdrH, miniH);
        // The quick entry shows titles[screenMode]; every other entry shows the selected screen's
        // own title.
        if (GameScreen.canEdit && GameState.lastLevelQuick > -1
            && selectedIndex == screenCount - 1)
            font.drawString(g, titles[screenMode],
                    (Gfx.screenWidth - font.stringWidth(titles[screenMode])) / 2,
                    hdrH + (miniH - fh) / 2, 20);
        else
            font.drawString(g, currentScreen.title,
                    (Gfx.screenWidth - font.stringWidth(currentScreen.title)) / 2,
                    hdrH + (miniH - fh) / 2, 20);
        // (miniH - 12) / 2 centres a 12-unit row in the bar; the arrows sit 4 from the left edge
        // and 20 from the right.
        int rowY = hdrH + (miniH - 12) / 2;
        Gfx.drawArrow(g, 4, rowY, (byte) 1);
        Gfx.drawArrow(g, Gfx.screenWidth - 8 - 12, rowY, (byte) 0);
    }

    public final void setKey(int keyCode, int action)
    {
        // Actions 0 and 1 press and release mapped keys; an unmapped key gives mask 0 and changes
        // nothing. Action 3 stores the raw code.
        if (action == 0 || action == 1)
        {
            int mask = 0;
            switch (Platform.mapKey(keyCode))
            {
            case 54:
                mask = 2;
                break;
            case 52:
                mask = 1;
                break;
            case 53:
                mask = 16;
                break;
            }
            if (action != 0)
                keyMask &= ~mask;
            else
                keyMask |= mask;
        }
        else if (action == 3)
        {
            lastKey = keyCode;
        }
    }

    private void clearKeys()
    {
        lastKey = -1;
        keyMask = 0;
    }

    public final void showScreen(int idx)
    {
        screenCount = 16;
        selectedIndex = idx;
        // With editing on and a saved quick level, a 17th entry is added and selected. It has no
        // slot in screens, so lastLevelQuick is used as the index instead.
        if (GameScreen.canEdit && GameState.lastLevelQuick > -1)
        {
            screenCount++;
            idx = GameState.lastLevelQuick;
            selectedIndex = screenCount - 1;
        }
        // needsInit makes the next update reset the soft keys for the menu.
        currentScreen = screens[idx];
        enterScreen(currentScreen);
        needsInit = true;
    }

    public final void createScreen(int id)
    {
        // Ids of 16 and over are ignored. Each id builds one screen type, and ids 0 and 1 also set
        // the menu titles.
        if (id < 16)
        {
            CardGame2[] sl = screens;
            CardGame2 s;
            switch (id)
            {
            case 5: s = new SlotBoard(); break;
            case 12: s = new LevelOneBoard(); break;
            case 10: s = new LevelTwoBoard(); break;
            case 6: s = new TowerBoard(); break;
            case 9: s = new FreecellBoard(); break;
            case 11: s = new CastleBoard(); break;
            case 4: s = new GardenBoard(); break;
            case 3: s = new PokerBoardGame(); break;
            case 8: s = new CardGame(); break;
            case 7: s = new MatchGame(); break;
            case 1: s = new SkillScreen(); break;
            case 0: s = new SlotGame(); break;
            case 2: s = new PegGame(); break;
            case 13: s = new Solitaire(); break;
            case 14: s = new Level14Game(); break;
            case 15: s = new Level15Game(); break;
            default: s = null;
            }
            sl[id] = s;
            CardGame2.updateCursor();
            if (id == 0)
                titles[0] = Platform.getText(177);
            else if (id == 1)
                titles[1] = Platform.getText(61);
            needsInit = true;
            // The font is taken from GameScreen on first use.
            if (font == null)
                font = GameScreen.bodyFont;
        }
    }
}
