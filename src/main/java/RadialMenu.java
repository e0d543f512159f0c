/*
 * Drives a paged selection grid of card slots. update turns a static input bitmask into cursor
 * steps, page slides and a final choice, and paint draws the slots, headers, a scrolling caption
 * and the cursor arrows from that same state. setInput and handlePointer fill the shared bitmask,
 * and update clears it through resetInput, so each press moves the cursor only once. Slots are
 * numbered page*8 + row*4 + col, with two rows of four per page. When GameScreen.focusIndex is set
 * and RenderHelpers.focused holds, an extra leading page shows one centred slot, stored as index
 * 32. loadLabels(0) must run before reset or update, because it is the only place the font is
 * assigned.
 */
import javax.microedition.lcdui.Graphics;

public final class RadialMenu
{
    private int tickCount;
    /**
     * Bitmask shared by setInput, handlePointer and update; update reads 1 as left, 2 as right, 4
     * as up, 8 as down and 16 as confirm.
     */
    private static int inputBits;
    /**
     * Raw key recorded by setInput for type 3. -1 means no key is pending; update treats 0 as
     * confirm and returns 27 on 5.
     */
    private static int lastKey;
    /**
     * Milliseconds banked until at least 16 have passed.
     */
    private int frameAccum;
    /**
     * Set when a slot is confirmed; paint draws nothing while it is set.
     */
    public static boolean done;
    /**
     * Asks the next update to re-apply the midlet labels once.
     */
    private boolean dirty;
    public static int selectedIndex;
    private int col;
    private int row;
    /**
     * Current page; columns holds the page count.
     */
    private int page;
    /**
     * Horizontal page offset in 8.8 fixed point; it rests at -(page*cellWidth)<<8.
     */
    private int scrollX;
    /**
     * Slide speed in fixed-point units per second. It is nonzero only while a page slide runs, and
     * all input is ignored until it returns to 0.
     */
    private int scrollVelocity;
    /**
     * Page count: 4, or 5 when the focus page is shown.
     */
    private int columns;
    private int extraCount;
    /**
     * Caption x position in 8.8 fixed point; paint draws the caption at alpha>>8, so 2048 places
     * it 8 px in.
     */
    private int alpha;
    private int textWidth;
    /**
     * Milliseconds the caption has held still; it stops counting at 2000.
     */
    private int elapsed;
    private String[] headerLabels;
    /**
     * Captions for the 32 grid slots plus index 32 for the focus slot.
     */
    private String[] itemLabels;
    private TextFont font;
    /**
     * Low bits of the face code passed to drawFace, indexed by row first and page second.
     */
    private static final int[][] iconCodes =
        {
            {
                2, 6, 10, 13
            },
            {
                3, 7, 11, 1
            }
        };

    public RadialMenu()
    {
        this.headerLabels = new String[5];
        this.itemLabels = new String[33];
    }

    /**
     * Advances the menu by delta ms. It returns 0 while running, 26 when a slot is confirmed and
     * 27 when lastKey is 5.
     */
    public final int update(int delta)
    {
        this.tickCount += delta;
        if (this.dirty)
        {
            GameUtil.applyMidletLabels();
            GameUtil.setLabel(0, 0);
            GameUtil.setLabel(5, 0);
            this.dirty = false;
        }
        this.frameAccum += delta;
        // Work runs at most once per 16 ms; smaller deltas are only banked.
        if (this.frameAccum < 16)
        {
            return 0;
        }
        // The banked time becomes the step, capped at 333 ms so one late frame cannot move the
        // caption or the slide far in a single step.
        if ((delta = this.frameAccum) > 333)
        {
            delta = 333;
        }
        this.frameAccum = 0;
        if (this.scrollVelocity == 0)
        {
            if ((RadialMenu.inputBits & 0x1) != 0x0)
            {
                --this.col;
                // Stepping left past column 0 moves to column 3 of the previous page and starts a
                // slide with positive velocity. On page 0 the column stays at 0.
                if (this.page > 0 && this.col < 0)
                {
                    --this.page;
                    this.col = 3;
                    this.scrollVelocity = 256000;
                }
                else if (this.col == -1)
                {
                    this.col = 0;
                }
            }
            else if ((RadialMenu.inputBits & 0x2) != 0x0)
            {
                ++this.col;
                // Stepping right past column 3 turns the page unless it is the last. The focus
                // page 0 holds only one slot, so any right step from it turns the page.
                if ((this.page < this.columns - 1 && this.col == 4) || (this.page == 0 && GameScreen.focusIndex > -1 && RenderHelpers.focused))
                {
                    ++this.page;
                    this.col = 0;
                    this.scrollVelocity = -256000;
                }
                else if (this.col == 4)
                {
                    this.col = 3;
                }
            }
            // This chain is separate from the left/right one, so one mask can move both ways in a
            // step. Confirm is only seen when neither up nor down is set.
            if ((RadialMenu.inputBits & 0x4) != 0x0)
            {
                if (this.row > 0)
                {
                    --this.row;
                }
            }
            else if ((RadialMenu.inputBits & 0x8) != 0x0)
            {
                if (this.row < 1)
                {
                    ++this.row;
                }
            }
            else if ((RadialMenu.inputBits & 0x10) != 0x0 || RadialMenu.lastKey == 0)
            {
                // On confirm with the focus page active, choosing its slot copies focusIndex into
                // selectedIndex, and choosing any other slot clears focusIndex to -1.
                resetInput();
                if (RenderHelpers.focused)
                {
                    if (GameScreen.focusIndex > -1 && this.page == 0)
                    {
                        RadialMenu.selectedIndex = GameScreen.focusIndex;
                    }
                    else
                    {
                        GameScreen.focusIndex = -1;
                    }
                }
                RadialMenu.done = true;
                return 26;
            }
            else if (RadialMenu.lastKey == 5)
            {
                resetInput();
                return 27;
            }
            // Any movement recomputes the slot. For example, page 2, row 1, col 3 gives 16+4+3 =
            // 23. With the focus page the pages shift by one, so page 0 maps to 32 and the same
            // cursor on page 2 gives 15.
            if (RadialMenu.inputBits > 0)
            {
                if (GameScreen.focusIndex > -1 && RenderHelpers.focused)
                {
                    if (this.page == 0)
                    {
                        RadialMenu.selectedIndex = 32;
                    }
                    else
                    {
                        RadialMenu.selectedIndex = (this.row << 2) + this.col + (this.page - 1 << 3);
                    }
                }
                else
                {
                    RadialMenu.selectedIndex = (this.row << 2) + this.col + (this.page << 3);
                }
                // The new caption restarts 8 px in and holds still for 2000 ms. Clearing the mask
                // afterwards makes a held key move only one step.
                this.textWidth = this.font.stringWidth(this.itemLabels[RadialMenu.selectedIndex]);
                this.alpha = 2048;
                this.elapsed = 0;
                resetInput();
            }
        }
        // After the hold, the caption moves left by Board.decay(50, delta) each step. Once its
        // right end passes x = 0, it re-enters from the right edge at cellWidth.
        if (this.elapsed < 2000)
        {
            this.elapsed += delta;
        }
        if (this.elapsed >= 2000)
        {
            this.alpha -= Board.decay(50, delta);
            if ((this.alpha >> 8) + this.textWidth < 0)
            {
                this.alpha = Board.cellWidth << 8;
            }
        }
        if (this.scrollVelocity != 0)
        {
            // At a velocity of 256000 this adds 256 units, one pixel, per ms. Once scrollX reaches
            // or passes -(page*cellWidth)<<8 it snaps there and the slide ends, which lets input
            // through again.
            this.scrollX += this.scrollVelocity * delta / 1000;
            final int target = this.page * Board.cellWidth << 8;
            if (this.scrollVelocity < 0 && -target >= this.scrollX)
            {
                this.scrollX = -target;
                this.scrollVelocity = 0;
            }
            else if (this.scrollVelocity > 0 && -target <= this.scrollX)
            {
                this.scrollX = -target;
                this.scrollVelocity = 0;
            }
        }
        Board.updateEffects(delta);
        Board.advanceFrame(delta);
        return 0;
    }

    /**
     * Draws the caption band, the page headers, every slot card moved by the slide offset and,
     * when no slide runs, the cursor with its arrows.
     */
    public final void paint(final Graphics graphics)
    {
        if (RadialMenu.done)
        {
            return;
        }
        Board.drawBackground(graphics);
        final int margin = Board.getMargin();
        final int half = Board.screenHeight >> 1;
        // Rounds half the screen height down to a multiple of cellStep; for example, 160 with a
        // step of 24 gives 144.
        final int bandHeight = half / Board.cellStep * Board.cellStep;
        final int top = (Board.screenHeight - bandHeight - (margin << 1)) / 2 + 30;
        final int offset = this.scrollX >> 8;
        int labelOffset = 0;
        int y = top + margin;
        Board.getMargin();
        Board.drawBox(graphics, y, bandHeight);
        // y moves below the band for the caption card and then back above it for the header card.
        Board.drawCard(graphics, y += bandHeight, margin, false);
        Board.drawText(graphics, this.itemLabels[RadialMenu.selectedIndex], this.alpha >> 8, y);
        Board.drawCard(graphics, y -= margin + bandHeight, margin, false);
        // Each header is centred in a cellWidth-wide column and moved by the slide offset.
        // labelOffset advances one column per header, so the focus header, when shown, pushes the
        // four page headers one column to the right.
        if (GameScreen.focusIndex > -1 && RenderHelpers.focused)
        {
            final int headerX = (Board.cellWidth - this.font.stringWidth(this.headerLabels[0])) / 2 + offset;
            Board.drawText(graphics, this.headerLabels[0], headerX, y);
            labelOffset += Board.cellWidth;
        }
        for (int i = 0; i < 4; ++i)
        {
            final int labelX = (Board.cellWidth - this.font.stringWidth(this.headerLabels[i + 1])) / 2 + offset + labelOffset;
            Board.drawText(graphics, this.headerLabels[i + 1], labelX, y);
            labelOffset += Board.cellWidth;
        }
        // Cards are 38 px wide on a 62 px step, so four span 3*62+38 = 224. Likewise, 138 is two
        // 60 px cards on a 78 px row step.
        final int gridLeft = (Board.cellWidth - 224) / 2;
        final int gridTop = (Board.screenHeight - 138) / 2 + 30;
        // Converts the page offset into card space, where a page of four cards plus a gap is 5*62
        // = 310 px; sliding one full cellWidth gives a shift of -310.
        final int shift = offset * 62 * 5 / Board.cellWidth;
        final int[] colors = {
                                2, 1, 3, 0
                            };
        if (GameScreen.focusIndex > -1 && RenderHelpers.focused)
        {
            // The focus slot decodes as page focusIndex/8, row focusIndex%8/4 and the remainder as
            // its column. faceMask packs 16 slots per word, so slot s is bit s%16 of word s/16,
            // and a clear bit draws a card back.
            final int group = GameScreen.focusIndex / 8;
            if ((GameScreen.faceMask[GameScreen.focusIndex / 16] & 1 << GameScreen.focusIndex % 16) == 0)
            {
                Board.setColor(colors[group]);
                Board.drawBack(graphics, Board.cellWidth / 2 - 19 + shift, gridTop + 39, 18, false);
            }
            else
            {
                final int focusRow = GameScreen.focusIndex % 8 / 4;
                final int face = RadialMenu.iconCodes[focusRow][group] | (GameScreen.focusIndex - (group << 3) - (focusRow << 2) | 0x30) << 4;
                Board.drawFace(graphics, Board.cellWidth / 2 - 19 + shift, gridTop + 39, face, false);
            }
        }
        // Each row draws 16 slots. After every fourth slot an extra 62 px gap is added and the
        // next page colour is used. The focus page pushes the whole grid one page, 310 px, to the
        // right.
        for (int j = 0; j < 2; ++j)
        {
            int cardX = gridLeft + shift;
            if (GameScreen.focusIndex > -1 && RenderHelpers.focused)
            {
                cardX += 310;
            }
            int colorIndex = 0;
            for (int k = 0; k < 16; ++k)
            {
                // Cards lying wholly off screen are skipped.
                if (cardX + 38 >= 0 && cardX < Board.cellWidth)
                {
                    Board.setColor(colors[colorIndex]);
                    // Uses the same page*8 + row*4 + col numbering as selectedIndex; for example,
                    // j=1 and k=9 give 4+1+16 = 21.
                    final int slot = (j << 2) + k % 4 + (k / 4 << 3);
                    if ((GameScreen.faceMask[slot / 16] & 1 << slot % 16) == 0)
                    {
                        Board.drawBack(graphics, cardX, gridTop + j * 78, 18, false);
                    }
                    else
                    {
                        final int face = RadialMenu.iconCodes[j][k / 4] | (k % 4 | 0x30) << 4;
                        Board.drawFace(graphics, cardX, gridTop + j * 78, face, false);
                    }
                }
                cardX += 62;
                if ((k + 1) % 4 == 0)
                {
                    cardX += 62;
                    ++colorIndex;
                }
            }
        }
        if (this.scrollVelocity == 0)
        {
            if (this.page == 0 && GameScreen.focusIndex > -1 && RenderHelpers.focused)
            {
                Board.drawCursor(graphics, Board.cellWidth / 2, gridTop + 39 + Board.cursorSprite.getHeight());
                Board.drawArrow(graphics, Board.cellWidth / 2 + Board.rightArrow.getWidth(), gridTop + 39 + Board.upArrow.getHeight(), (byte) 0);
            }
            else
            {
                final int cursorX = gridLeft + 62 * this.col + Board.cursorSprite.getWidth();
                final int cursorY = gridTop + 78 * this.row + Board.cursorSprite.getHeight();
                Board.drawCursor(graphics, cursorX, cursorY);
                if (this.col > 0 || this.page > 0)
                {
                    Board.drawArrow(graphics, cursorX - Board.rightArrow.getWidth() - Board.leftArrow.getWidth() - Board.leftArrow.getWidth() / 2, cursorY - Board.leftArrow.getHeight(), (byte) 1);
                }
                // The right arrow is hidden at column 3 of page 4, and at column 3 of page 3 when
                // focusIndex is negative.
                if ((this.col < 3 || this.page < 4) && (this.page != 3 || GameScreen.focusIndex >= 0 || this.col != 3))
                {
                    Board.drawArrow(graphics, cursorX + Board.rightArrow.getWidth(), cursorY - Board.upArrow.getHeight(), (byte) 0);
                }
                if (this.row > 0)
                {
                    Board.drawArrow(graphics, cursorX - Board.downArrow.getWidth(), cursorY - 60, (byte) 2);
                }
                if (this.row < 1)
                {
                    Board.drawArrow(graphics, cursorX - Board.downArrow.getWidth(), cursorY + 30, (byte) 3);
                }
            }
        }
    }

    /**
     * Types 0 and 1 set or clear the bit mapped from the key's action, type 3 only records the raw
     * key, and other types are ignored. Actions 52, 54, 50, 56 and 53 map to bits 1, 2, 4, 8 and
     * 16; any other action gives bit 0, which leaves the mask unchanged.
     */
    public static void setInput(final int key, final int type)
    {
        if (type != 0 && type != 1)
        {
            if (type == 3)
            {
                RadialMenu.lastKey = key;
            }
            return;
        }
        final int keyAction = GameUtil.keyToAction(key);
        int bit = 0;
        switch (keyAction)
        {
            case 52:
            {
                bit = 1;
                break;
            }
            case 54:
            {
                bit = 2;
                break;
            }
            case 50:
            {
                bit = 4;
                break;
            }
            case 56:
            {
                bit = 8;
                break;
            }
            case 53:
            {
                bit = 16;
                break;
            }
        }
        if (type != 0)
        {
            RadialMenu.inputBits &= ~bit;
        }
        else
        {
            RadialMenu.inputBits |= bit;
        }
    }

    /**
     * Turns a press (type 0) into a one-bit mask by hit-testing zones around the cursor's 38x60
     * card, each padded by 15 px. It acts only when no bits are pending, and a press outside every
     * zone clears the mask.
     */
    public final void handlePointer(final int x, final int y, final int type)
    {
        final int gridLeft = (Board.cellWidth - 224) / 2;
        final int gridTop = (Board.screenHeight - 138) / 2 + 30;
        int cellX = gridLeft + 62 * this.col;
        int cellY = gridTop + 78 * this.row;
        // On the focus page the cursor sits on the centred card, 30 px lower.
        if (this.page == 0 && GameScreen.focusIndex > -1 && RenderHelpers.focused)
        {
            cellX = Board.cellWidth / 2 - 19;
            cellY += 30;
        }
        final int upX = cellX;
        final int upY = cellY - 25;
        final int downY = cellY + 60;
        final int sideY = cellY;
        final int leftX = cellX - 25;
        final int rightX = cellX + 38;
        int bits = 0;
        // Tests run in the order up, down, right, left, card, and each hit overwrites bits. Where
        // zones overlap the later test wins, so a press on the card itself always confirms.
        if (type == 0 && RadialMenu.inputBits == 0)
        {
            if (x > upX - 15 && x < upX + 15 + 38 && y > upY - 15 && y < upY + 15 + 60)
            {
                bits = 4;
            }
            if (x > upX - 15 && x < upX + 15 + 38 && y > downY - 15 && y < downY + 15 + 25)
            {
                bits = 8;
            }
            if (x > rightX - 15 && x < rightX + 15 + 25 && y > sideY - 15 && y < sideY + 15 + 60)
            {
                bits = 2;
            }
            if (x > leftX - 15 && x < leftX + 15 + 25 && y > sideY - 15 && y < sideY + 15 + 60)
            {
                bits = 1;
            }
            if (x > cellX && x < cellX + 38 && y > cellY && y < cellY + 60)
            {
                bits = 16;
            }
            RadialMenu.inputBits = bits;
        }
    }

    public static void resetInput()
    {
        // -1 marks no pending key; update reads 0 and 5 as commands.
        RadialMenu.lastKey = -1;
        RadialMenu.inputBits = 0;
    }

    /**
     * Places the cursor on selectedIndex by inverting update's numbering: 13 gives page 13/8 = 1,
     * row 13%8/4 = 1 and col 13-8-4 = 1. With the focus page it adds a fifth page and starts on
     * slot 32 at page 0. scrollX jumps straight to the page offset, so no slide plays.
     */
    public final void reset()
    {
        this.columns = 4;
        this.extraCount = 0;
        this.row = RadialMenu.selectedIndex % 8 / 4;
        this.page = RadialMenu.selectedIndex / 8;
        this.col = RadialMenu.selectedIndex - (this.page << 3) - (this.row << 2);
        if (GameScreen.focusIndex > -1 && RenderHelpers.focused)
        {
            ++this.columns;
            ++this.extraCount;
            RadialMenu.selectedIndex = 32;
            this.col = 0;
            this.row = 0;
            this.page = 0;
        }
        this.textWidth = this.font.stringWidth(this.itemLabels[RadialMenu.selectedIndex]);
        this.scrollX = -(this.page * Board.cellWidth) << 8;
        this.elapsed = 0;
        this.alpha = 2048;
        Board.setSubCursor(0);
        this.dirty = true;
    }

    /**
     * Builds the caption for one slot from the stage label, " - " and the stage text. Index 0 also
     * loads the five headers and the font, and starts the caption at the right edge.
     */
    public final void loadLabels(final int index)
    {
        if (index < 32)
        {
            final int stage = index;
            final String prefix = GameUtil.getString(GameScreen.stageLabelIds[index]) + " - ";
            // Stage text 321 is a template, filled with a fixed value for slots 2, 6, 11 and 14
            // only; any other slot with that text keeps its previous caption.
            if (GameScreen.stageIds[stage] == 321)
            {
                final String template = GameUtil.getString(GameScreen.stageIds[index]);
                if (index == 2)
                {
                    this.itemLabels[index] = prefix + GameUtil.format(template, new String[]{"2"});
                }
                else if (index == 6)
                {
                    this.itemLabels[index] = prefix + GameUtil.format(template, new String[]{"1:30"});
                }
                else if (index == 11)
                {
                    this.itemLabels[index] = prefix + GameUtil.format(template, new String[]{"3"});
                }
                else if (index == 14)
                {
                    this.itemLabels[index] = prefix + GameUtil.format(template, new String[]{"10"});
                }
            }
            else
            {
                this.itemLabels[index] = prefix + GameUtil.getString(GameScreen.stageIds[index]);
            }
            // Copying into slot 32 here relies on itemLabels[focusIndex] having been built by an
            // earlier call.
            if (index == 31 && GameScreen.focusIndex > -1)
            {
                this.itemLabels[32] = this.itemLabels[GameScreen.focusIndex];
            }
        }
        if (index == 0)
        {
            this.headerLabels[0] = GameUtil.getString(61);
            this.headerLabels[1] = GameUtil.getString(322);
            this.headerLabels[2] = GameUtil.getString(323);
            this.headerLabels[3] = GameUtil.getString(324);
            this.headerLabels[4] = GameUtil.getString(325);
            this.dirty = true;
            this.font = RenderHelpers.defaultFont;
            this.alpha = Board.cellWidth << 8;
        }
    }

    static {
        RadialMenu.inputBits = 0;
        RadialMenu.lastKey = -1;
        RadialMenu.done = false;
    }
}
