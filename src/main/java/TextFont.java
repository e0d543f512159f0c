import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: glyphs are cut from one strip image, as the metrics describe. The metrics hold
 * u8 line height, u8 spacing, u16 glyph count, then per glyph u16 character, s16 x in the strip
 * and u8 width. With no strip or no glyphs, text is drawn with a system font in colour, with
 * shadow in shadow unless that is -1.
 */
public class TextFont
{
    private Image strip;
    private char[] chars;
    private short[] glyphX;
    private byte[] glyphWidth;
    private int height;
    private int spacing;
    private Font font;
    private int colour;
    private int shadow;

    public TextFont(ImageBuffer image, DataReader metrics, Font fallback, int colour, int shadow) throws IOException
    {
        this.colour = colour;
        this.shadow = shadow;
        font = fallback;
        if(image != null && metrics != null && metrics.size() >= 4)
        {
            height = metrics.readUnsignedByte();
            spacing = metrics.readUnsignedByte();
            int count = metrics.readShort() & 0xFFFF;
            if(count > 0 && height > 0)
            {
                chars = new char[count];
                glyphX = new short[count];
                glyphWidth = new byte[count];
                for(int i = 0; i < count; ++i)
                {
                    chars[i] = (char)(metrics.readShort() & 0xFFFF);
                    glyphX[i] = metrics.readShort();
                    glyphWidth[i] = (byte)metrics.readUnsignedByte();
                }
                strip = image.getImage();
                // A strip too small for its metrics is dropped in favour of the system font.
                if(strip != null && strip.getHeight() >= height)
                    return;
                strip = null;
            }
        }
        chars = null;
        if(font == null)
            font = Font.getDefaultFont();
        height = font.getHeight();
        spacing = 0;
    }

    private int findGlyph(char c)
    {
        for(int i = chars.length; --i >= 0;)
            if(chars[i] == c)
                return i;
        return -1;
    }

    private int charWidth(char c)
    {
        int i = findGlyph(c);
        if(i == -1)
            return height >> 2;
        return (glyphWidth[i] & 0xFF) + spacing;
    }

    public int stringWidth(String text)
    {
        if(text == null)
            return 0;
        if(chars == null)
            return font.stringWidth(text);
        int width = 0;
        for(int i = 0; i < text.length(); ++i)
            width += charWidth(text.charAt(i));
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * anchor is a Graphics anchor; BASELINE is taken as BOTTOM.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if(text == null)
            return;
        int width = stringWidth(text);
        if((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        if(chars == null)
        {
            int previous = g.getColor();
            Font previousFont = g.getFont();
            g.setFont(font);
            if(shadow != -1)
            {
                g.setColor(shadow);
                g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(colour);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(previousFont);
            g.setColor(previous);
            return;
        }
        for(int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            int glyph = findGlyph(c);
            if(glyph != -1)
            {
                int w = glyphWidth[glyph] & 0xFF;
                if(w > 0 && glyphX[glyph] >= 0 && glyphX[glyph] + w <= strip.getWidth())
                    g.drawRegion(strip, glyphX[glyph], 0, w, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
    }
}
