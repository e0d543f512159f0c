/*
 * Holds a scrollable list of rows under an optional title, and turns key input into results that a
 * caller polls once per frame. Rows live in parallel per-row arrays that ensureRows grows
 * together. layout fills rowTops, rowHeights and lines, which showSelection, clampScroll, paintAt
 * and getTopIndex then read, so layout has to run after rows change and before scrolling or
 * painting. setRow only stores a pending result; getRow advances every animation by the elapsed
 * time, then hands that result over once and clears it. The fonts and toggle icons are static and
 * shared by every banner.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or message form: an optional title, then rows, and up to two soft-key commands. Row kind
 * 0 is a menu row and kind 1 a text row, wrapped and split at a backslash followed by n; a text
 * row cannot be selected. getRow returns {0, command} for a command and {1, target}
 * for an activated row, or for a changed value of a row with options. Style 1 paints a panel
 * behind the form; with any other style the caller paints the background.
 */
public class Banner implements PaintTarget
{
    /** The normal font, also used for rows when no selected font is set. */
    public static TextFont font;
    /**
     * Shared by every banner and set only through setFonts; each read goes through getFont, so a
     * null falls back to the normal font.
     */
    private static TextFont selectedFont;
    private static TextFont textFont;
    private static TextFont titleFont;
    /**
     * Shared toggle icons set by setToggleIcons; paintValue draws them, or the characters < and >
     * when they are null.
     */
    private static AnimationPlayer leftIcon;
    private static AnimationPlayer rightIcon;

    /**
     * Pixel gap used for insets, row padding and the spacing around option values.
     */
    private static final int MARGIN = 4;

    /**
     * Stored by setCell and returned by getType only; nothing else here reads it.
     */
    private int type;
    private int style;
    /**
     * Bounds from setBounds; a width or height of zero or less means the full screen size (see
     * getAreaWidth and getHeight).
     */
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Only one title element is drawn: the player if set, else the image, else the text; layout
     * sizes titleHeight by the same order.
     */
    private String title;
    private Image titleImage;
    private AnimationPlayer titlePlayer;

    /**
     * Kind -1 marks an empty slot that takes no height and is never selected; new slots from
     * ensureRows start at -1.
     */
    private int[] kinds = new int[0];
    private String[] texts = new String[0];
    private Image[][] icons = new Image[0][];
    private AnimationPlayer[] players = new AnimationPlayer[0];
    private int[] targets = new int[0];
    /**
     * Index into the row's options; clampValue and changeValue keep it within optionCount for rows
     * with options.
     */
    private int[] values = new int[0];
    private String[][] options = new String[0][];
    private Image[][] optionImages = new Image[0][];
    private AnimationPlayer[] optionPlayers = new AnimationPlayer[0];
    /**
     * Per-row frame stepping: durations and sequences drive stepAnimation, steps and stepTimes
     * hold its progress, and shown is the mesh last passed to setPlayback.
     */
    private int[][] durations = new int[0][];
    private int[][] sequences = new int[0][];
    private int[] steps = new int[0];
    private int[] stepTimes = new int[0];
    /**
     * A value of -1 forces the next showState or stepAnimation call to set playback again.
     */
    private int[] shown = new int[0];

    /**
     * Outputs of layout: wrapped text lines, each row's top relative to the body, each row's
     * height, and the total body height including the top margin.
     */
    private String[][] lines = new String[0][];
    private int[] rowTops = new int[0];
    private int[] rowHeights = new int[0];
    private int titleHeight;
    private int contentHeight;

    /**
     * Command ids for the left and right soft keys; -1 means no command on that side.
     */
    private int[] commands = { -1, -1 };
    private int selection;
    /**
     * Pixel offset of the body; clampScroll keeps it between 0 and contentHeight minus the visible
     * body height.
     */
    private int scroll;
    /**
     * Pending result from setRow; getRow returns it once and clears it.
     */
    private int[] result;

    // ---- PaintTarget ----

    public void setCell(int type, int rows, int param)
    {
        this.type = type;
        // Rows are only ever added here; a smaller count leaves existing rows in place.
        ensureRows(rows);
    }

    public void moveCursor(int width, int height)
    {
        // Unlike setBounds, this does no layout; the new size takes effect at the next refresh.
        this.width = width;
        this.height = height;
    }

    public void refresh()
    {
        // Layout must run first because showSelection reads rowTops and rowHeights.
        layout(getAreaWidth());
        if(!isSelectable(selection))
            selection = nextSelectable(-1, 1);
        // When no row is selectable, the selection still holds a valid index, and paintAt draws no
        // highlight because it also checks isSelectable.
        if(selection == -1)
            selection = 0;
        showSelection();
        // The soft-key bar is rebuilt from this form's two commands only.
        Strings.clearSoftKeys();
        for(int side = 0; side < 2; ++side)
            if(commands[side] != -1)
                Strings.setSoftKey(commands[side], side);
    }

    public void selectItem(int command, int side)
    {
        if(side >= 0 && side < 2)
            commands[side] = command;
    }

    public void showMessage(String text, Image icon, int style)
    {
        // The style argument is not used; clearing the player lets the image or text be drawn as
        // the title.
        title = text;
        titleImage = icon;
        titlePlayer = null;
    }

    public void showMenu(int row, int kind, String text, Image[] images, int target)
    {
        putRow(row, kind, text, images, null, target);
    }

    public void paintAt(Graphics g, int px, int py)
    {
        // The caller's clip is saved here and restored at the end, because both clipRect calls
        // below narrow it.
        int left = x + px;
        int top = y + py;
        int w = getAreaWidth();
        int h = getAreaHeight(top);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left, top, w, h);
        if(style == 1)
        {
            // Style 1 fills the whole area with a light panel and a dark one-pixel border.
            g.setColor(0xF0F0F0);
            g.fillRect(left, top, w, h);
            g.setColor(0x404040);
            g.drawRect(left, top, w - 1, h - 1);
        }
        int cx = left + (w >> 1);
        if(titleHeight > 0)
        {
            // The player is centred in the title band, while the image and text are top-anchored
            // one margin down.
            if(titlePlayer != null)
                titlePlayer.draw(g, cx, top + (titleHeight >> 1));
            else if(titleImage != null)
                g.drawImage(titleImage, cx, top + MARGIN, Graphics.TOP | Graphics.HCENTER);
            if(title != null && titleImage == null && titlePlayer == null)
                getFont(titleFont).drawString(g, title, cx, top + MARGIN, Graphics.TOP | Graphics.HCENTER);
        }
        int bodyTop = top + titleHeight;
        // A second clip keeps rows scrolled above the body from drawing over the title.
        g.clipRect(left, bodyTop, w, h - titleHeight);
        for(int row = 0; row < kinds.length; ++row)
        {
            if(kinds[row] == -1)
                continue;
            int rowY = bodyTop + rowTops[row] - scroll;
            // Rows lying wholly above the body or below the area are skipped.
            if(rowY + rowHeights[row] <= bodyTop || rowY >= top + h)
                continue;
            paintRow(g, row, left, rowY, w, row == selection && isSelectable(row));
        }
        if(contentHeight > h - titleHeight)
        {
            // The bar length is the visible fraction of the content. For example, a view of 100
            // with content of 400 gives a bar 25 high; at the largest scroll of 300 it starts 75
            // down, so it ends at the bottom of the view.
            int barH = (h - titleHeight) * (h - titleHeight) / contentHeight;
            int barY = bodyTop + scroll * (h - titleHeight) / contentHeight;
            g.setColor(0x808080);
            g.fillRect(left + w - 3, barY, 2, barH);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Called each frame with the elapsed time dt. Rows with frame durations step through meshes by
     * time; other row players show mesh 1 while selected.
     */
    public int[] getRow(int dt)
    {
        for(int row = 0; row < kinds.length; ++row)
        {
            if(kinds[row] == -1)
                continue;
            if(players[row] != null)
            {
                if(durations[row] != null)
                    stepAnimation(row, dt);
                else
                    showState(row, row == selection ? 1 : 0);
                players[row].advance(dt);
            }
            if(optionPlayers[row] != null)
                optionPlayers[row].advance(dt);
        }
        if(titlePlayer != null)
            titlePlayer.advance(dt);
        if(leftIcon != null)
            leftIcon.advance(dt);
        if(rightIcon != null)
            rightIcon.advance(dt);
        // The result is returned once; the next call returns null until setRow stores another.
        int[] r = result;
        result = null;
        return r;
    }

    /**
     * type 0 is a key press and 2 a repeat, mapped with Strings.getGameAction; type 3 is a command,
     * taken when it is one of this form's two.
     */
    public void setRow(int key, int type)
    {
        if(type == 3)
        {
            // Only the two commands of this form are reported; any other command id is ignored.
            if(key != -1 && (key == commands[0] || key == commands[1]))
                result = new int[] { 0, key };
            return;
        }
        if(type != 0 && type != 2)
            return;
        int action = Strings.getGameAction(key);
        // For key repeats, only actions 50 and 56 count, so holding a key moves through rows but
        // never changes a value or activates a row.
        if(type == 2 && action != 50 && action != 56)
            return;
        if(action == 50 || action == 56)
        {
            int step = action == 50 ? -1 : 1;
            int next = nextSelectable(selection, step);
            // With zero or one selectable rows, nextSelectable can only return the current row, so
            // the keys scroll the body by one text line instead; this lets a long message be read.
            if(next != -1 && countSelectable() > 1)
            {
                selection = next;
                showSelection();
            }
            else
            {
                scrollBy(step * getFont(textFont).getHeight());
            }
        }
        else if(action == 52 || action == 54)
        {
            // Actions 52 and 54 step a value down or up, wrapping; rows without options ignore
            // them.
            if(isSelectable(selection) && options[selection] != null)
                changeValue(selection, action == 52 ? -1 : 1);
        }
        else if(action == 53)
        {
            if(isSelectable(selection))
            {
                // Activating a row with options advances its value, and changeValue reports it;
                // any other row reports its target.
                if(options[selection] != null)
                    changeValue(selection, 1);
                else
                    result = new int[] { 1, targets[selection] };
            }
            else if(commands[0] != -1)
            {
                result = new int[] { 0, commands[0] };
            }
        }
    }

    // ---- Rows ----

    public void setItem(int row, int kind, String text, AnimationPlayer player, int target)
    {
        putRow(row, kind, text, null, player, target);
    }

    public void setDetail(int row, String text, Image[] images, String[] labels, Image[] labelImages, int target)
    {
        // putRow clears the options, so the labels must be set after it. A null label array still
        // marks the row as one with options.
        putRow(row, 0, text, images, null, target);
        options[row] = labels != null ? labels : new String[0];
        optionImages[row] = labelImages;
        // A value kept from earlier stays if it fits the new option count; otherwise it resets to
        // 0.
        clampValue(row);
    }

    public void setAnimatedDetail(int row, String text, AnimationPlayer player, String[] labels, AnimationPlayer labelPlayer, int target)
    {
        // If the same player is passed in again, it is detached first so that putRow does not
        // release a player that is about to be reattached.
        if(row < optionPlayers.length && optionPlayers[row] == labelPlayer)
            optionPlayers[row] = null;
        putRow(row, 0, text, null, player, target);
        options[row] = labels != null ? labels : new String[0];
        optionPlayers[row] = labelPlayer;
        clampValue(row);
    }

    public void setTitle(String text, AnimationPlayer player, int style)
    {
        // The style argument is not used; the image is cleared so that the player, or else the
        // text, is drawn.
        title = text;
        titleImage = null;
        titlePlayer = player;
    }

    public int getValue(int row)
    {
        // Rows outside the arrays read as 0 instead of throwing.
        if(row < 0 || row >= values.length)
            return 0;
        return values[row];
    }

    public void setValue(int row, int value)
    {
        // The row is created if needed; clampValue resets an out-of-range value only for rows that
        // have options.
        ensureRows(row + 1);
        values[row] = value;
        clampValue(row);
    }

    public void setFrameDurations(int row, int[] ms)
    {
        ensureRows(row + 1);
        durations[row] = ms;
        // Restarting at step 0 keeps an old step index from pointing past a shorter new duration
        // array.
        steps[row] = 0;
        stepTimes[row] = 0;
    }

    public void setFrameSequence(int row, int[] sequence)
    {
        ensureRows(row + 1);
        sequences[row] = sequence;
    }

    private void putRow(int row, int kind, String text, Image[] images, AnimationPlayer player, int target)
    {
        ensureRows(row + 1);
        // The old player is released unless the same object is being set again; the option player
        // is treated the same way.
        if(players[row] != null && players[row] != player)
            players[row].release();
        if(optionPlayers[row] != null && optionPlayers[row] != player)
            optionPlayers[row].release();
        kinds[row] = kind;
        // Kind -1 empties the slot, but its target is still stored.
        texts[row] = kind == -1 ? null : text;
        icons[row] = kind == -1 ? null : images;
        players[row] = kind == -1 ? null : player;
        targets[row] = target;
        // Options are cleared on every put; setDetail and setAnimatedDetail set them again
        // afterwards. Values, durations and sequences are kept.
        options[row] = null;
        optionImages[row] = null;
        optionPlayers[row] = null;
        shown[row] = -1;
    }

    /**
     * Every per-row array is grown to the same length so that one row index is valid in all of
     * them. New kinds and shown entries start at -1, and the others start at zero or null.
     */
    private void ensureRows(int count)
    {
        int old = kinds.length;
        if(count <= old)
            return;
        kinds = grow(kinds, count);
        for(int i = old; i < count; ++i)
            kinds[i] = -1;
        texts = (String[]) copy(texts, new String[count]);
        icons = (Image[][]) copy(icons, new Image[count][]);
        players = (AnimationPlayer[]) copy(players, new AnimationPlayer[count]);
        targets = grow(targets, count);
        values = grow(values, count);
        options = (String[][]) copy(options, new String[count][]);
        optionImages = (Image[][]) copy(optionImages, new Image[count][]);
        optionPlayers = (AnimationPlayer[]) copy(optionPlayers, new AnimationPlayer[count]);
        durations = (int[][]) copy(durations, new int[count][]);
        sequences = (int[][]) copy(sequences, new int[count][]);
        steps = grow(steps, count);
        stepTimes = grow(stepTimes, count);
        shown = grow(shown, count);
        for(int i = old; i < count; ++i)
            shown[i] = -1;
        lines = (String[][]) copy(lines, new String[count][]);
        rowTops = grow(rowTops, count);
        rowHeights = grow(rowHeights, count);
    }

    /**
     * Returns a new zero-filled array of length count that starts with the contents of a; count
     * must be at least a.length.
     */
    private static int[] grow(int[] a, int count)
    {
        int[] b = new int[count];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Copies the rows of a into the longer array b and returns b. */
    private static Object[] copy(Object[] a, Object[] b)
    {
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * The count is the larger of the label count and the image count. With neither, the row acts
     * as a two-state toggle, for example a null label array gives 2, drawn as - and +.
     */
    private int optionCount(int row)
    {
        if(options[row] == null)
            return 0;
        int count = options[row].length;
        if(optionImages[row] != null && optionImages[row].length > count)
            count = optionImages[row].length;
        if(count == 0)
            count = 2;
        return count;
    }

    private void clampValue(int row)
    {
        int count = optionCount(row);
        // Rows without options (count 0) are left alone.
        if(count > 0 && (values[row] < 0 || values[row] >= count))
            values[row] = 0;
    }

    private void changeValue(int row, int step)
    {
        int count = optionCount(row);
        // Adding count keeps the result non-negative. For example, value 0, step -1 and count 3
        // give (0 - 1 + 3) % 3 = 2.
        values[row] = (values[row] + step + count) % count;
        // A value change is reported like an activation, with the row's target.
        result = new int[] { 1, targets[row] };
    }

    // ---- Selection ----

    private boolean isSelectable(int row)
    {
        // Kind 1 is a text row (a dialog's message, a button), not a choice.
        return row >= 0 && row < kinds.length && kinds[row] != -1 && kinds[row] != 1;
    }

    /**
     * Used to tell whether moving the selection could reach a different row.
     */
    private int countSelectable()
    {
        int count = 0;
        for(int row = 0; row < kinds.length; ++row)
            if(isSelectable(row))
                ++count;
        return count;
    }

    /**
     * The next selectable row after from in direction step, wrapping round; -1 when there is none.
     */
    private int nextSelectable(int from, int step)
    {
        // The loop makes count steps, so the starting row itself is checked last. With count 5,
        // starting at 4 with step 1 checks 0, 1, 2, 3 and then 4.
        int count = kinds.length;
        int row = from;
        for(int i = 0; i < count; ++i)
        {
            row += step;
            if(row >= count)
                row = 0;
            else if(row < 0)
                row = count - 1;
            if(isSelectable(row))
                return row;
        }
        return -1;
    }

    public int getSelectedIndex()
    {
        return selection;
    }

    public void setSelection(int row)
    {
        // An unselectable row is replaced by the next selectable one after it; if there is none,
        // the given row is kept as is.
        selection = row;
        if(!isSelectable(row))
        {
            int next = nextSelectable(row, 1);
            if(next != -1)
                selection = next;
        }
        showSelection();
    }

    /**
     * Selects the first row whose target is target.
     */
    public void setFocus(int target)
    {
        // Empty slots are skipped; if no row matches, the selection stays unchanged.
        for(int row = 0; row < kinds.length; ++row)
        {
            if(kinds[row] != -1 && targets[row] == target)
            {
                selection = row;
                showSelection();
                return;
            }
        }
    }

    public int getTopIndex()
    {
        // Returns the first non-empty row whose bottom edge is below the scroll offset, that is,
        // the first row at least partly visible.
        for(int row = 0; row < kinds.length; ++row)
            if(kinds[row] != -1 && rowTops[row] + rowHeights[row] > scroll)
                return row;
        return 0;
    }

    /**
     * Lays out again, then scrolls row top to the top and selects row cursor.
     */
    public void refresh(int top, int cursor)
    {
        // refresh may move the selection off an unselectable cursor. The scroll set next is then
        // adjusted by showSelection so that the cursor row stays visible.
        selection = cursor;
        refresh();
        if(top >= 0 && top < kinds.length)
            scroll = rowTops[top];
        showSelection();
    }

    private void showSelection()
    {
        // With no valid selection, the current scroll is only kept in range.
        if(selection < 0 || selection >= kinds.length || kinds[selection] == -1)
        {
            clampScroll();
            return;
        }
        // Scrolls as little as possible. For example, with a view of 100, scroll 0, and a row at
        // top 150 with height 20, the scroll becomes 150 + 20 - 100 = 70.
        int view = getAreaHeight(y) - titleHeight;
        if(rowTops[selection] < scroll)
            scroll = rowTops[selection];
        else if(rowTops[selection] + rowHeights[selection] > scroll + view)
            scroll = rowTops[selection] + rowHeights[selection] - view;
        clampScroll();
    }

    private void scrollBy(int amount)
    {
        scroll += amount;
        clampScroll();
    }

    private void clampScroll()
    {
        // When the content fits, max is negative, and the lower bound checked second pulls the
        // scroll back to 0.
        int max = contentHeight - (getAreaHeight(y) - titleHeight);
        if(scroll > max)
            scroll = max;
        if(scroll < 0)
            scroll = 0;
    }

    // ---- Layout ----

    public void setStyle(int style)
    {
        this.style = style;
    }

    public int getType()
    {
        return type;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Layout and scroll are redone at once so that a resized form keeps its selection visible.
        layout(getAreaWidth());
        showSelection();
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return getAreaWidth();
    }

    public int getHeight()
    {
        return height > 0 ? height : Strings.getScreenHeight();
    }

    public int getPreferredWidth(int maxWidth)
    {
        int w = 0;
        // Rows are measured with the selected font (the normal font when none is set), so a
        // highlighted row still fits.
        if(title != null)
            w = getFont(titleFont).stringWidth(title);
        if(titleImage != null && titleImage.getWidth() > w)
            w = titleImage.getWidth();
        for(int row = 0; row < kinds.length; ++row)
        {
            if(kinds[row] == -1 || kinds[row] == 1)
                continue;
            int rw = getFont(selectedFont).stringWidth(texts[row]) + iconWidth(row);
            if(options[row] != null)
            {
                int ow = 0;
                for(int i = 0; i < options[row].length; ++i)
                    ow = Math.max(ow, getFont(font).stringWidth(options[row][i]));
                // Room for the widest label, its margins and the two arrow characters; option
                // images and option players are not measured.
                rw += ow + 4 * MARGIN + getFont(font).stringWidth("<>");
            }
            if(rw > w)
                w = rw;
        }
        w += 4 * MARGIN;
        // Text rows wrap to any width, so a form with one always asks for the full maxWidth.
        for(int row = 0; row < kinds.length; ++row)
            if(kinds[row] == 1)
                w = maxWidth;
        return w < maxWidth ? w : maxWidth;
    }

    public int getPreferredHeight(int width, int maxHeight)
    {
        // Layout runs at the given width because text rows wrap by it; a later refresh or
        // setBounds lays out again at the real width.
        layout(width);
        int h = titleHeight + contentHeight + MARGIN;
        return h < maxHeight ? h : maxHeight;
    }

    private int getAreaWidth()
    {
        return width > 0 ? width : Strings.getScreenWidth();
    }

    /**
     * The visible height; the soft-key bar is left free when the form reaches the screen bottom.
     */
    private int getAreaHeight(int top)
    {
        // For example, on a 320-pixel screen, a form at y 200 that is 120 high reaches the bottom,
        // so the soft-key bar height is taken off.
        int h = getHeight();
        if(top + h >= Strings.getScreenHeight())
            h -= Strings.getSoftkeyBarHeight();
        return h;
    }

    /**
     * Before setFonts has run, a system-font TextFont stands in for the normal font.
     */
    private static TextFont getFont(TextFont preferred)
    {
        if(preferred != null)
            return preferred;
        if(font == null)
        {
            try
            {
                // If creating the fallback font throws, the exception is ignored and null is
                // returned.
                font = new TextFont(null, null, null, 0, -1);
            }
            catch(IOException ex) { }
        }
        return font;
    }

    private int iconWidth(int row)
    {
        // A player's origin X serves as its width here; a row with a player ignores its images.
        if(players[row] != null)
            return players[row].getOriginX() + MARGIN;
        if(icons[row] != null && icons[row].length > 0 && icons[row][0] != null)
            return icons[row][0].getWidth() + MARGIN;
        return 0;
    }

    private void layout(int w)
    {
        // Player titles take their origin Y with no margin; image and text titles add a margin
        // above and below.
        titleHeight = 0;
        if(titlePlayer != null)
            titleHeight = titlePlayer.getOriginY();
        else if(titleImage != null)
            titleHeight = titleImage.getHeight() + 2 * MARGIN;
        else if(title != null)
            titleHeight = getFont(titleFont).getHeight() + 2 * MARGIN;
        // The body starts one margin down; empty rows take no height but still get a top.
        int top = MARGIN;
        for(int row = 0; row < kinds.length; ++row)
        {
            rowTops[row] = top;
            rowHeights[row] = 0;
            if(kinds[row] == -1)
                continue;
            int h;
            if(kinds[row] == 1)
            {
                // Text rows wrap with two margins of inset on each side, so the lines computed
                // here are the ones paintRow draws.
                lines[row] = wrapLines(texts[row], getFont(textFont), w - 4 * MARGIN);
                h = lines[row].length * getFont(textFont).getHeight();
            }
            else
            {
                // Taking the taller of the two fonts keeps a row the same height when it becomes
                // selected.
                h = Math.max(getFont(font).getHeight(), getFont(selectedFont).getHeight());
            }
            if(players[row] != null)
                h = Math.max(h, players[row].getOriginY());
            else if(icons[row] != null && icons[row].length > 0 && icons[row][0] != null)
                h = Math.max(h, icons[row][0].getHeight());
            // For example, 12-pixel fonts with a 16-pixel icon give 16 + 4 = 20.
            h += MARGIN;
            rowHeights[row] = h;
            top += h;
        }
        // The total includes the top margin but no bottom margin; getPreferredHeight adds that.
        contentHeight = top;
    }

    // ---- Painting ----

    private void paintRow(Graphics g, int row, int left, int top, int w, boolean selected)
    {
        int h = rowHeights[row];
        if(selected)
        {
            g.setColor(0x3050A0);
            // The highlight is inset by one margin on each side and spans the full row height.
            g.fillRect(left + MARGIN, top, w - 2 * MARGIN, h);
        }
        int cy = top + (h >> 1);
        // Text rows draw only their wrapped lines, centred; their icons affect the height but are
        // not drawn.
        if(kinds[row] == 1)
        {
            TextFont f = getFont(textFont);
            String[] text = lines[row];
            for(int i = 0; i < text.length; ++i)
                f.drawString(g, text[i], left + (w >> 1), top + (MARGIN >> 1) + i * f.getHeight(), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int textX = left + 2 * MARGIN;
        if(players[row] != null)
        {
            players[row].draw(g, textX + (players[row].getOriginX() >> 1), cy);
            textX += iconWidth(row);
        }
        else if(icons[row] != null && icons[row].length > 0 && icons[row][0] != null)
        {
            Image icon = icons[row][0];
            // A second image, when present, replaces the first while the row is selected.
            if(selected && icons[row].length > 1 && icons[row][1] != null)
                icon = icons[row][1];
            g.drawImage(icon, textX, cy, Graphics.VCENTER | Graphics.LEFT);
            textX += iconWidth(row);
        }
        TextFont f = selected ? getFont(selectedFont) : getFont(font);
        if(texts[row] != null)
        {
            int anchor = Graphics.TOP | Graphics.LEFT;
            int tx = textX;
            // A plain menu row with no options, player or image array has its text centred; all
            // others are left-aligned after the icon.
            if(options[row] == null && players[row] == null && icons[row] == null)
            {
                anchor = Graphics.TOP | Graphics.HCENTER;
                tx = left + (w >> 1);
            }
            f.drawString(g, texts[row], tx, cy - (f.getHeight() >> 1), anchor);
        }
        if(options[row] != null)
            paintValue(g, row, left + w - 2 * MARGIN, cy, f, selected);
    }

    /**
     * Draws the value of an options row right-aligned at right, between the two toggle icons when
     * they are set.
     */
    private void paintValue(Graphics g, int row, int right, int cy, TextFont f, boolean selected)
    {
        // Painted right to left: the right icon or >, a margin, the value, a margin, then the left
        // icon or <, with x moving left past each piece.
        int value = values[row];
        int x = right;
        if(rightIcon != null)
        {
            x -= rightIcon.getOriginX();
            rightIcon.draw(g, x + (rightIcon.getOriginX() >> 1), cy);
        }
        else
        {
            f.drawString(g, ">", x, cy - (f.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            x -= f.stringWidth(">");
        }
        x -= MARGIN;
        if(optionPlayers[row] != null)
        {
            optionPlayers[row].draw(g, x - (optionPlayers[row].getOriginX() >> 1), cy);
            x -= optionPlayers[row].getOriginX();
        }
        else if(optionImages[row] != null && value < optionImages[row].length && optionImages[row][value] != null)
        {
            g.drawImage(optionImages[row][value], x, cy, Graphics.VCENTER | Graphics.RIGHT);
            x -= optionImages[row][value].getWidth();
        }
        else
        {
            // Past the end of the labels, a toggle shows - for value 0 and + otherwise, so a
            // two-state row without labels reads - and +.
            String label = value < options[row].length ? options[row][value] : (value != 0 ? "+" : "-");
            f.drawString(g, label, x, cy - (f.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            x -= f.stringWidth(label);
        }
        x -= MARGIN;
        if(leftIcon != null)
            leftIcon.draw(g, x - (leftIcon.getOriginX() >> 1), cy);
        else
            f.drawString(g, "<", x, cy - (f.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * A row player with several meshes shows mesh 1 while its row is selected and mesh 0 otherwise.
     */
    private void showState(int row, int state)
    {
        AnimationPlayer p = players[row];
        // A state the player has no mesh for falls back to mesh 0.
        if(state >= p.getCount())
            state = 0;
        // Playback is set only when the state changes and the player has more than one mesh, so
        // its animation is not restarted every frame.
        if(shown[row] != state && p.getCount() > 1)
            p.setPlayback(state, -1, false);
        shown[row] = state;
    }

    /**
     * Steps a row player through its meshes, holding step i for durations[i] ms; the mesh of step i
     * is sequence[i], or i when no sequence is set.
     */
    private void stepAnimation(int row, int dt)
    {
        int[] ms = durations[row];
        if(ms.length == 0)
            return;
        stepTimes[row] += dt;
        // Large dt values can skip several steps. For example, durations {100, 50} at step 0 with
        // 90 ms stored plus dt 70 give 160, then step 1 with 60, then step 0 with 10. A duration
        // of 0 or less stops stepping at that step.
        while(stepTimes[row] >= ms[steps[row]] && ms[steps[row]] > 0)
        {
            stepTimes[row] -= ms[steps[row]];
            steps[row] = (steps[row] + 1) % ms.length;
        }
        int[] seq = sequences[row];
        int mesh = seq != null && steps[row] < seq.length ? seq[steps[row]] : steps[row];
        // A mesh index the player does not have falls back to 0.
        if(mesh < 0 || mesh >= players[row].getCount())
            mesh = 0;
        if(shown[row] != mesh)
            players[row].setPlayback(mesh, -1, false);
        shown[row] = mesh;
    }

    public void dispose()
    {
        // Players are released and images dropped, but texts and the row arrays are kept.
        for(int row = 0; row < kinds.length; ++row)
        {
            if(players[row] != null)
                players[row].release();
            if(optionPlayers[row] != null)
                optionPlayers[row].release();
            players[row] = null;
            optionPlayers[row] = null;
            icons[row] = null;
            optionImages[row] = null;
        }
        if(titlePlayer != null)
            titlePlayer.release();
        titlePlayer = null;
        titleImage = null;
    }

    // ---- Statics ----

    /**
     * Sets the fonts of all banners: selected rows, text rows, normal rows and the title. A null
     * selected font draws selected rows with the normal font.
     */
    public static void setFonts(TextFont selected, TextFont text, TextFont normal, TextFont header)
    {
        selectedFont = selected;
        textFont = text;
        font = normal;
        titleFont = header;
    }

    /**
     * The icons drawn left and right of the value of an options row.
     */
    public static void setToggleIcons(AnimationPlayer left, AnimationPlayer right)
    {
        leftIcon = left;
        rightIcon = right;
    }

    /**
     * Splits text at newlines and at a backslash followed by n, then wraps each part at spaces to
     * maxWidth; a word wider than maxWidth is broken between characters.
     */
    public static String[] wrapLines(String text, TextFont font, int maxWidth)
    {
        // The loop runs while start is at most the length, so empty text gives one empty line, and
        // a trailing separator gives a last empty line.
        java.util.Vector out = new java.util.Vector();
        if(text == null)
            text = "";
        int start = 0;
        while(start <= text.length())
        {
            int end = text.length();
            int next = end + 1;
            int nl = text.indexOf('\n', start);
            // The two characters backslash and n are a separator; next skips both.
            int bs = text.indexOf("\\n", start);
            // Whichever separator comes first ends the part; when neither is found, next goes past
            // the end and ends the loop.
            if(nl != -1 && (bs == -1 || nl < bs))
            {
                end = nl;
                next = nl + 1;
            }
            else if(bs != -1)
            {
                end = bs;
                next = bs + 2;
            }
            wrapPart(text.substring(start, end), font, maxWidth, out);
            start = next;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static void wrapPart(String part, TextFont font, int maxWidth, java.util.Vector out)
    {
        String line = "";
        int i = 0;
        while(i < part.length())
        {
            // Words are split on single spaces, so two spaces in a row give an empty word.
            int space = part.indexOf(' ', i);
            if(space == -1)
                space = part.length();
            String word = part.substring(i, space);
            String joined = line.length() == 0 ? word : line + " " + word;
            if(font.stringWidth(joined) <= maxWidth)
            {
                line = joined;
            }
            else
            {
                if(line.length() > 0)
                    out.addElement(line);
                line = word;
                // A word that is too wide on its own is cut at the longest prefix that fits, but
                // always after at least one character, so the loop always ends.
                while(line.length() > 1 && font.stringWidth(line) > maxWidth)
                {
                    int cut = line.length() - 1;
                    while(cut > 1 && font.stringWidth(line.substring(0, cut)) > maxWidth)
                        --cut;
                    out.addElement(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            // Skips the space; for the last word, this goes past the end of the part.
            i = space + 1;
        }
        // The last line is always added, even when it is empty.
        out.addElement(line);
    }
}
