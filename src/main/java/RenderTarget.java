/*
 * Defines the drawing surface used by the game's renderers; AnimationData gets one from
 * Archive.getRenderTarget() and uses its clip, style, region and rectangle calls.
 */
import javax.microedition.lcdui.Graphics;

public interface RenderTarget
{
    void paint(final Graphics graphics);

    void drawSprite(final ImageBuffer image);

    Graphics getGraphics();

    /**
     * AnimationData passes a transform from 0 to 3 built from its flag bits, with anchor 20.
     */
    void drawRegion(final ImageBuffer image, final int x, final int y, final int transform, final int anchor);

    /**
     * AnimationData reads getClipX and getClipY first and passes them back here when done.
     */
    void setClip(final int x, final int y);

    int getClipX();

    int getClipY();

    void setColor(final int color);

    void setAlpha(final int alpha);

    void moveTo(final int x, final int y);

    void flush();

    void fillRect(final int x, final int y, final int width, final int height);

    void drawRect(final int x, final int y, final int width, final int height);

    void clipRect(final int x, final int y, final int width, final int height);

    void setFont(final int font);

    void setStyle(final int style);

    int getWidth();

    int getHeight();

    int getX();

    int getY();

    boolean contains(final ImageBuffer image);

    int getCount();

    int getDepth();

    void setDepth(final int depth);

    void clearAll();

    void resetClip();

    void drawLine(final int x1, final int y1, final int x2, final int y2);

    int getOffset();

    int getIndex();

    void drawAt(final ImageBuffer image, final int x, final int y);
}
