/*
 * Puts the Surface drawing calls onto a MIDP Graphics. paint supplies the screen Graphics; reset
 * pushes that Graphics with origin, tint, rotation, scale, flags and clip onto a stack that
 * doubles as needed, and resume pops it, so drawAt, which switches drawing into a buffer, is
 * undone by the matching resume. pause restores the neutral transform but keeps the origin, clip
 * and colour. Several accessors return state unrelated to their names, for example getWidth and
 * getHeight give the origin. drawModel blits directly when no tint or scaling applies, and
 * otherwise resamples pixels into a new ARGB image.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Surface of the device: draws on a MIDP Graphics, or on an ImageBuffer while drawAt has
 * redirected it. The state is an origin (moveTo), a tint colour (-8355712 = 0xFF808080 is
 * neutral; the top byte is the alpha), a rotation (kept, not drawn), a scale x and y (1024 = 1.0),
 * flags and the clip; reset saves it and resume restores it.
 * Off-screen buffers are cleared to the key colour 0xFF00FF, which is left out when they are drawn.
 */
public class DeviceSurface implements Surface
{
    private static final int NEUTRAL = -8355712;
    /**
     * Indexed by the low two bits of a drawModel age: bit 0 mirrors, bit 1 flips vertically, and
     * both together rotate 180 degrees, matching the pixel path.
     */
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    private Graphics graphics;
    private int originX, originY;
    private int tint = NEUTRAL;
    private int rotation;
    private int scaleX = 1024, scaleY = 1024;
    private int flags;
    /**
     * ARGB fill colour, starting opaque black; fillRect uses its alpha, clipRect does not.
     */
    private int colour = 0xFF000000;

    private Graphics[] savedGraphics = new Graphics[8];
    private int[][] saved = new int[8][];
    private int depth;

    private Hashtable rendered = new Hashtable();

    public void paint(Graphics g)
    {
        graphics = g;
    }

    public Graphics getGraphics()
    {
        return graphics;
    }

    // ---- state

    public void reset()
    {
        // The stack starts at 8 entries and doubles when full, so nesting depth has no fixed
        // limit.
        if(depth == saved.length)
        {
            Graphics[] g = new Graphics[depth * 2];
            int[][] s = new int[depth * 2][];
            System.arraycopy(savedGraphics, 0, g, 0, depth);
            System.arraycopy(saved, 0, s, 0, depth);
            savedGraphics = g;
            saved = s;
        }
        savedGraphics[depth] = graphics;
        // The clip comes from the Graphics in use now, which may be a buffer redirected by drawAt.
        saved[depth++] = new int[] { originX, originY, tint, rotation, scaleX, scaleY, flags,
            graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
    }

    public void resume()
    {
        // A resume with no matching reset does nothing.
        if(depth == 0)
            return;
        int[] s = saved[--depth];
        graphics = savedGraphics[depth];
        savedGraphics[depth] = null;
        originX = s[0];
        originY = s[1];
        tint = s[2];
        rotation = s[3];
        scaleX = s[4];
        scaleY = s[5];
        flags = s[6];
        // The Graphics is restored before the clip, so the saved clip goes back onto the Graphics
        // it came from.
        graphics.setClip(s[7], s[8], s[9], s[10]);
    }

    public void pause()
    {
        tint = NEUTRAL;
        rotation = 0;
        scaleX = 1024;
        scaleY = 1024;
        flags = 0;
    }

    public void moveTo(int x, int y)
    {
        originX = x;
        originY = y;
    }

    public int getWidth()
    {
        return originX;
    }

    public int getHeight()
    {
        return originY;
    }

    public void setSpeed(int speed)
    {
        // The tint is stored whole, alpha included, and read back by getFirst.
        tint = speed;
    }

    public int getFirst()
    {
        return tint;
    }

    public void setLevel(int level)
    {
        rotation = level;
    }

    public int getPosition()
    {
        return rotation;
    }

    public void scrollBy(int dx, int dy)
    {
        // Sets the scale pair instead of adding to it; a negative value mirrors the image in
        // drawModel.
        scaleX = dx;
        scaleY = dy;
    }

    public int getLast()
    {
        return scaleX;
    }

    public int getCount()
    {
        return scaleY;
    }

    public void setMode(int mode)
    {
        flags = mode;
    }

    public int getLives()
    {
        return flags;
    }

    // No effect, blend or filter modes are drawn.
    public int getScore()
    {
        return 0;
    }

    public int getSize()
    {
        return 0;
    }

    public int getIndex()
    {
        return 0;
    }

    // ---- clip

    public void drawFrame(int x0, int y0, int width, int height)
    {
        // Replaces the clip relative to the origin, while drawRect below intersects with the
        // current clip.
        graphics.setClip(originX + x0, originY + y0, width, height);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        graphics.clipRect(originX + x, originY + y, width, height);
    }

    public int getX()
    {
        return graphics.getClipX();
    }

    public int getY()
    {
        return graphics.getClipY();
    }

    public int getZ()
    {
        return graphics.getClipWidth();
    }

    public int getDepth()
    {
        return graphics.getClipHeight();
    }

    // ---- primitives

    public void selectIndex(int rgb)
    {
        colour = 0xFF000000 | rgb;
    }

    public void setDelay(int argb)
    {
        colour = argb;
    }

    /**
     * Fully transparent colours draw nothing. Opaque ones fill directly; any other alpha builds a
     * width-by-height ARGB image per call, for example 0x80 alpha blends at about half strength.
     */
    public void fillRect(int x, int y, int width, int height)
    {
        int alpha = colour >>> 24;
        if(alpha == 0 || width <= 0 || height <= 0)
            return;
        if(alpha == 0xFF)
        {
            graphics.setColor(colour & 0xFFFFFF);
            graphics.fillRect(originX + x, originY + y, width, height);
            return;
        }
        int[] pixels = new int[width * height];
        for(int i = pixels.length; --i >= 0;)
            pixels[i] = colour;
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    public void clipRect(int x0, int y0, int width, int height)
    {
        graphics.setColor(colour & 0xFFFFFF);
        // Draws an outline in the colour without its alpha; MIDP drawRect covers width + 1 by
        // height + 1 pixels.
        graphics.drawRect(originX + x0, originY + y0, width, height);
    }

    // ---- images

    public void drawAt(ImageBuffer image, int x0, int y0)
    {
        graphics = image.getGraphics();
        // Drawing goes to the buffer from here on; x0 and y0 are used as the clip width and height
        // from its corner.
        graphics.setClip(0, 0, x0, y0);
    }

    public void setModel(ImageBuffer model)
    {
        rendered.put(model, model);
        Graphics g = model.getGraphics();
        g.setColor(0xFF00FF);
        // The buffer is cleared to the key colour, so whatever is not drawn stays transparent in
        // drawModel.
        g.fillRect(0, 0, model.getWidth(), model.getHeight());
    }

    public boolean contains(ImageBuffer addImg)
    {
        return rendered.containsKey(addImg);
    }

    /** Drops the record of rendered buffers, so released ones can be collected. */
    void forgetImages()
    {
        rendered.clear();
    }

    public void drawModel(ImageBuffer model, int x0, int y0, int age, int index)
    {
        Image image = model.getImage();
        int w = model.getWidth();
        int h = model.getHeight();
        boolean key = image.isMutable();
        // Mutable images, meaning buffers drawn into, always take the pixel path so their key
        // colour can be removed.
        if(tint == NEUTRAL && scaleX == 1024 && scaleY == 1024 && !key)
        {
            int left = model.hasClip() ? model.getClipX() : 0;
            int top = model.hasClip() ? model.getClipY() : 0;
            // index is passed as the drawRegion anchor; a buffer clip offsets the source region.
            graphics.drawRegion(image, left, top, w, h, TRANSFORMS[age & 3], originX + x0, originY + y0, index);
            return;
        }
        boolean mirror = (age & 1) != 0, flip = (age & 2) != 0;
        int sx = scaleX, sy = scaleY;
        if(sx < 0) { sx = -sx; mirror = !mirror; }
        if(sy < 0) { sy = -sy; flip = !flip; }
        // Scale is fixed-point with 1024 as 1.0. For example, a width of 32 at scale 1536 gives
        // 48.
        int dw = w * sx >> 10, dh = h * sy >> 10;
        if(dw <= 0 || dh <= 0)
            return;
        int[] src = new int[w * h];
        model.getRgb(src, 0, w, 0, 0, w, h);
        int a = tint >>> 24, r = tint >> 16 & 0xFF, g = tint >> 8 & 0xFF, b = tint & 0xFF;
        int[] out = new int[dw * dh];
        for(int j = 0; j < dh; j++)
        {
            // Nearest-neighbour sampling: for example, with h 32 and dh 48, output row 47 reads
            // source row 47 * 32 / 48 = 31.
            int row = (flip ? dh - 1 - j : j) * h / dh * w;
            for(int i = 0; i < dw; i++)
            {
                int p = src[row + (mirror ? dw - 1 - i : i) * w / dw];
                // The mask compares only the top 5, 6 and 5 bits of red, green and blue, so a key
                // colour whose low bits were lost still matches and becomes fully transparent.
                if(key && (p & 0xF8FCF8) == 0xF800F8)
                    p = 0;
                else if(tint != NEUTRAL)
                    p = ((p >>> 24) * a / 255) << 24
                        | Math.min(255, (p >> 16 & 0xFF) * r >> 7) << 16
                        | Math.min(255, (p >> 8 & 0xFF) * g >> 7) << 8
                        | Math.min(255, (p & 0xFF) * b >> 7);
                out[j * dw + i] = p;
            }
        }
        // The position scales with the image. A negative scale then shifts it left or up by the
        // scaled size, so the mirrored image extends from the anchor toward negative coordinates.
        int x = x0 * scaleX >> 10, y = y0 * scaleY >> 10;
        if(scaleX < 0)
            x -= dw;
        if(scaleY < 0)
            y -= dh;
        graphics.drawImage(Image.createRGBImage(out, dw, dh, true), originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }
}
