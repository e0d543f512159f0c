/*
 * Static helpers for a card-style game: a small linear congruential random generator, integer
 * helpers, sprite loading split into numbered init phases, drawing of stacks either fanned out
 * along a direction or as a single top entry, and a message banner that slides in, pauses and
 * slides out. resetState must run first, because it creates the message queue and the state array
 * that enqueueMessage, updateScroll, layoutScroll and drawScroll all share. The draw methods
 * depend on the sprites that initPhase loads, and layoutScroll divides by lineHeight, which only
 * phase 16 sets.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MathUtil
{
    /**
     * The mask clears the sign bit, so the starting seed is non-negative.
     */
    private static int seed = (new Random()).nextInt() & 0x7fffffff;
    /**
     * Per-mode step directions, read together with DY: mode 0 goes up, 1 right, 2 down, 3 left,
     * and modes 4 and 5 reuse the upward step.
     */
    public static final int[] DX = {
        0, 1, 0, -1, 0, 0
    };
    public static final int[] DY = {
        -1, 0, 1, 0, -1, -1
    };
    public static final int[] spriteIds = {
        65567, 65590, 65614, 65581, 65579, 65610, 65574, 65600, 65577, 65575,
        65592, 65604, 65611, 65603, 65570, 65578, 65582, 65595, 65601, 65613,
        65602, 65583, 65566, 65606, 65588, 65576, 65599, 65586, 65598, 65571,
        65585, 65569, 65589, 65605, 65615, 65573, 65591, 65607, 65587, 65596,
        65593, 65584, 65617, 65612, 65568, 65597, 65580, 65616, 65594, 65608,
        65572, 65609
    };
    public static final int[] nullArray = null;
    private static final int fireSpriteIds[];
    private static final int unusedArray[] = null;
    private static final int unusedSingle[] = {
        -1
    };
    public static Vector messageQueue;
    private static String lines[];

    /**
     * Banner state: [0] x in 8.8 fixed point, [1] text top, [2] pause time in ms, [3] phase (0
     * slide in, 1 pause, 2 slide out, 3 idle), [4] line count, [5] row count, [6] per-line height,
     * [7] top of the row block.
     */
    private static int state[];
    static Sprite cursorSprite;
    static Sprite fireSprite;
    static Sprite tileSprite;
    static Sprite itemSpriteA;
    static Sprite itemSpriteB;
    static Sprite selectSprite;
    static Sprite frameSpriteA;
    static Sprite frameSpriteB;
    static Sprite frameSpriteC;
    static Sprite frameSpriteD;
    public static int lineHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int selection;
    private static int arrayA[] = new int[20];
    private static int arrayB[] = new int[20];
    private static int arrayC[] = new int[20];
    private static int arrayD[] = new int[20];
    private static Sprite spriteArray[] = new Sprite[20];
    static String textBuffer[] = {
        "", ""
    };
    private static String digitLabels[] = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };

    public MathUtil()
    {
    }

    /**
     * Linear congruential step; after the first call the seed stays below 714025, but the first
     * multiply of a large random seed can overflow negative, which abs covers. From seed 0 and
     * limit 6 the seed becomes 150889 and the result is 1; a limit of zero throws
     * ArithmeticException.
     */
    public static int nextRandom(int limit)
    {
        seed = (1366 * seed + 150889) % 714025;
        return abs(seed) % limit;
    }

    public static final int min(int a, int b)
    {
        return a >= b ? b : a;
    }

    public static final int max(int a, int b)
    {
        return a <= b ? b : a;
    }

    public static final int abs(int a)
    {
        return a >= 0 ? a : -a;
    }

    /**
     * Since - -a equals a, both branches give a << 16: 3 becomes 196608 and -1 becomes -65536.
     */
    public static final int toFixed(int a)
    {
        return a >= 0 ? a << 16 : - -a << 16;
    }

    public static void onTick(int delta)
    {
    }

    public static final void resetState()
    {
        screenWidth = Archive.getWidth();
        screenHeight = Archive.getHeight();
        selection = -1;
        messageQueue = new Vector();
        state = new int[8];
        state[3] = 3;
    }

    /**
     * Each phase loads a different group of sprites; drawTile needs phase 17, drawItem phases 1, 5
     * and 9, and drawCursor phase 5.
     */
    public static final void initPhase(int phase)
    {
        switch (phase)
        {
        case 1:
            fireSprite = new Sprite(Resources.load(fireSpriteIds, false), false);
            break;

        case 5:
            tileSprite = new Sprite(Resources.load(65619, false), false);
            selectSprite = new Sprite(Resources.load(new int[] {
                65622, 65624, 65623
            }, false), false);
            break;

        case 6:
            frameSpriteA = new Sprite(Resources.load(65626, false), true);
            frameSpriteB = new Sprite(Resources.load(65627, false), true);
            frameSpriteC = new Sprite(Resources.load(65625, false), true);
            frameSpriteD = new Sprite(Resources.load(65628, false), true);
            break;

        case 9:
            itemSpriteA = new Sprite(Resources.load(65621, false), false);
            itemSpriteB = new Sprite(Resources.load(65620, false), false);
            break;

        case 16:
            lineHeight = getLineHeight(1);
            break;

        case 17:
            cursorSprite = new Sprite(Resources.load(spriteIds, false), false);
            break;
        }
    }

    public static final void drawTile(Graphics g, int x, int y, int intData, boolean pal)
    {
        // bits 4-5 select the row of 13 frames, the low nibble the 1-based column
        int frame = (intData & 0x30) >> 4;
        // A low nibble of 0 yields column -1. For example 0x23 gives row 2 and column 3, so frame
        // 2*13+2 = 28.
        intData = (intData & 0xf) - 1;
        frame *= 13;
        frame += intData;
        int drawX = x + cursorSprite.getOffsetX();
        int drawY = y + cursorSprite.getOffsetY();
        cursorSprite.setAnimation(frame, 0, true);
        cursorSprite.draw(g, drawX, drawY);
    }

    /**
     * Value 18 draws the fire sprite and 14 draws itemSpriteB. Values below 14 select a frame of
     * itemSpriteA when pal is set, else of tileSprite; 15 to 17 and anything above 18 draw
     * nothing.
     */
    public static final void drawItem(Graphics g, int x, int y, int intData, boolean pal)
    {
        int drawX = x + cursorSprite.getOffsetX();
        int drawY = y + cursorSprite.getOffsetY();
        if (intData == 18)
        {
            fireSprite.draw(g, drawX, drawY);
        }
        else if (intData < 15)
            if (intData == 14)
                itemSpriteB.draw(g, drawX, drawY);
            else if (pal)
            {
                itemSpriteA.selectFrame(intData);
                itemSpriteA.draw(g, drawX, drawY);
            }
            else
            {
                tileSprite.selectFrame(intData);
                tileSprite.draw(g, drawX, drawY);
            }
    }

    /**
     * Modes 0 to 3 draw every entry offset by its position along that mode's direction, with
     * entries below the mark drawn as item 18 instead of their tile. Modes 4 and 5 draw only the
     * top entry. An empty stack shows item stackF only when it is non-negative.
     */
    public static final void drawSequence(Graphics g, int x, int y, IntStack stack,
                                          int stackType, int stackF, boolean pal,boolean p)
    {
        y += 0;
        if (stack.size() > 0)
        {
            switch (stackType)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                int mark = stack.getMark();
                int count = stack.size();
                for (int index = 0; index < count; index++)
                {
                    int cardIndex = index;
                    int cardPos = stack.getPosition(cardIndex);
                    // With mode 1 and position 10 the entry sits 10 pixels right of x; with mode 2
                    // it sits 10 pixels below y.
                    int stackX = x + DX[stackType] * cardPos;
                    int stackY = y + DY[stackType] * cardPos;
                    if (index < mark)
                        drawItem(g, stackX, stackY, 18, pal);
                    else
                        drawTile(g, stackX, stackY, stack.get(cardIndex), pal);
                }

                break;

            case 4:
            case 5:
                // The returned position is discarded here; only the top entry is drawn, at x, y.
                stack.computePosition(-1);
                int focusIndex = 0;
                // Mode 5, or a stack whose entries are all below the mark, shows item 18 instead
                // of the top tile.
                if (stackType == 5 || stack.getMark() == stack.size())
                    drawItem(g, x, y - focusIndex, 18, pal);
                else
                    drawTile(g, x, y - focusIndex, stack.peek(), pal);
                break;
            }
        }
        else if (stackF >= 0)
            drawItem(g, x, y, stackF, pal || !p);
    }

    public static final void drawCursor(Graphics g, int x, int y, int width)
    {
        selectSprite.draw(g, x + selectSprite.getOffsetX(), y);
    }

    public static final void setSelection(int value)
    {
        // The animation restarts only on a change, so repeating the same value does not reset it.
        if (value != selection)
            selectSprite.setAnimation(value, 0, true);
        selection = value;
    }

    public static final void drawActor(Graphics g, IntStack stack, boolean p)
    {
        drawSequence(g, stack.scrollX, stack.scrollY, stack, stack.mode, stack.focusIndex, stack.changed, p);
    }

    /**
     * Writes an x, y pair into out[n] and out[n + 1], so out needs room for both. A mode outside 0
     * to 5 leaves the bare scroll origin.
     */
    public static final void computePosition(int out[], int n, IntStack stack, int extra)
    {
        out[n] = stack.scrollX;
        out[n + 1] = stack.scrollY;
        if (stack.mode >= 0 && stack.mode <= 5)
        {
            int pos = stack.computePosition(extra);
            out[n] += DX[stack.mode] * pos;
            out[n + 1] += DY[stack.mode] * pos;
        }
    }

    public static final int getLineHeight(int unused)
    {
        return Game.font.getHeight();
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        y += 0;
        Game.font.drawString(g, text, x, y, 20);
    }

    public static final int measureText(String text, int unused)
    {
        return Game.font.stringWidth(text);
    }

    public static final void drawBackground(Graphics g)
    {
        Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 0xfab856, 0xfac97d, 3);
        // Game flags choose a second full-screen gradient that covers the first: one pair of
        // colours while the rules are shown, another while an end is pending, a third otherwise.
        if (CardGame.rulesShown)
            Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 0xfab856, 0x72c365, 3);
        else if (CardGame.endPending)
            Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 0xfab856, 0xce5a5f, 3);
        else
            Menu.fillGradient(g, 0, 0, screenWidth, screenHeight, 0xd0bfe0, 0x691b87, 3);
    }

    public static final void clearMessages()
    {
        messageQueue.removeAllElements();
    }

    public static final boolean isIdle()
    {
        return false;
    }

    public static final boolean hasPending()
    {
        // True while a message waits or the banner has not returned to the idle phase 3.
        return messageQueue.size() > 0 || state[3] < 3;
    }

    public static void enqueueMessage(String message[])
    {
        messageQueue.addElement(message);
    }

    /**
     * Advances the banner by elapsed ms and returns true while it is sliding or pausing. The idle
     * phase returns false even on the call that starts a new message.
     */
    public static boolean updateScroll(int elapsed)
    {
        switch (state[3])
        {
        case 0:
            CardGame.rulesShown = true;
            // With a 240-pixel screen and 20 ms elapsed this adds 2560, which is 10 pixels in 8.8
            // fixed point.
            state[0] += scaleValue(500, elapsed);
            // The slide-in stops once x reaches 1 pixel, then snaps to 0, so the pause holds the
            // banner flush with the left edge.
            if (state[0] >> 8 > 0)
            {
                state[0] = 0;
                state[3] = 1;
            }
            return true;

        case 1:
            state[2] += elapsed;
            if (state[2] > 2000)
                state[3] = 2;
            return true;

        case 2:
            state[0] += scaleValue(500, elapsed);
            CardGame.rulesShown = false;
            // The banner leaves through the right edge; once x passes screenWidth the phase
            // becomes idle.
            if (state[0] >> 8 > screenWidth)
            {
                state[3] = 3;
                return false;
            }
            else
            {
                return true;
            }

        case 3:
            if (messageQueue.size() > 0)
            {
                String temp[] = (String[])messageQueue.elementAt(0);
                int len = temp.length;
                // The lines are copied, so later changes to the queued array do not reach the
                // banner.
                lines = new String[len];
                for (int i = 0; i < len; i++)
                    lines[i] = temp[i];

                messageQueue.removeElementAt(0);
                layoutScroll();
            }
            return false;
        }
        return false;
    }

    /**
     * Starts the banner just off the left edge. The row count is the text height divided by
     * lineHeight, rounded up. Example: 3 lines of height 16 on a 320-pixel screen give n = 48, 3
     * rows, and both tops 136, so the text top becomes 138.
     */
    public static final void layoutScroll()
    {
        state[0] = -screenWidth << 8;
        state[4] = lines.length;
        state[6] = getLineHeight(1);
        int n = state[6] * state[4];
        state[5] = n / lineHeight;
        if (n % lineHeight > 0)
            state[5]++;
        state[7] = (screenHeight - lineHeight * state[5]) / 2;
        state[1] = (screenHeight - state[6] * state[4]) / 2;
        // When both tops coincide, the text is pushed 2 pixels down inside the rows.
        if (state[7] == state[1])
            state[1] += 2;
        state[2] = 0;
        state[3] = 0;
    }

    public static void drawScroll(Graphics g)
    {
        if (state[3] < 3)
        {
            // Rows and text share the banner's current x, so they slide together.
            int left = state[0] >> 8;
            int top = 0;
            for (int r = 0; r < state[5]; r++)
                fillRow(g, left, top + state[7] + lineHeight * r, screenWidth);

            for (int r = 0; r < state[4]; r++)
            {
                // Each line is centered within a screen-wide span that starts at the banner's x.
                int lx = left + (screenWidth - measureText(lines[r], 1)) / 2;
                int ly = top + (state[1] + lineHeight * r) - 3;
                drawText(g, lines[r], lx, ly, 1);
            }
        }
    }

    public static String[] wrapText(String text, int flag, int width)
    {
        // The text is kept in textBuffer[0] before wrapping by width with the game font.
        textBuffer[0] = text;
        return Menu.wrapText(text, Game.font, width);
    }

    public static void fillTopBar(Graphics g, int x, int y, int height)
    {
        g.setColor(0xa3552c);
        // The bar always spans the full screen width from x 0, whatever x is passed.
        g.fillRect(0, y, screenWidth, height);
    }

    public static void fillBar(Graphics g, int x, int y, int width, int height)
    {
        fillTopBar(g, x, y, width);
    }

    public static void fillRow(Graphics g, int x, int y, int width)
    {
        g.setColor(0xa3552c);
        // Row height follows the current font height rather than the stored lineHeight.
        g.fillRect(x, y, width, getLineHeight(1) + 0);
    }

    public static void fillRowAlt(Graphics g, int x, int y, int width, boolean odd)
    {
        g.setColor(0xa33453);
        g.fillRect(0, y, screenWidth, getLineHeight(1));
    }

    public static int centerX(int pad, String text)
    {
        // Centers against the full screen width; pad is not used.
        return (screenWidth - Game.font.stringWidth(text)) / 2;
    }

    /**
     * Converts a speed given for a 240-pixel-wide screen, in pixels per second, into an 8.8
     * fixed-point distance for ratio milliseconds at the actual width.
     */
    public static int scaleValue(int value, int ratio)
    {
        return ((value * screenWidth) / 240 << 8) * ratio / 1000;
    }

    static
    {
        fireSpriteIds = (new int[] {
            65618
        });
    }
}
