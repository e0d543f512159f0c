/*
 * Wraps an LCDUI Image so it can report a smaller virtual size than the real bitmap. setClip
 * stores a width and height, and getWidth and getHeight then return those instead of the image's
 * own. On mutable images setClip also narrows the drawing clip to match. Pixel reads go straight
 * to the underlying image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenImage {
    Image image;
    Graphics graphics;
    int[] pixels;
    int[][] pixelRows;
    int offsetX;
    int offsetY;
    int clipWidth;
    int clipHeight;

    public OffscreenImage(Image destination) {
        this.image = destination;
        // Graphics is only obtained for mutable images; for an immutable one it stays null, which
        // is why setClip checks mutability before touching it.
        if (this.image.isMutable()) {
            this.graphics = this.image.getGraphics();
        }
    }

    public OffscreenImage(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public OffscreenImage(int id) {
        this(Engine.loadImage(id));
    }

    public final void setClip(int x, int width, int height) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.clipWidth = width;
        this.clipHeight = height;
        if (this.image.isMutable()) {
            // A zero width or height clears the virtual size, and the clip goes back to the whole
            // image.
            if (hasClip()) {
                this.graphics.setClip(0, 0, width, height);
            } else {
                this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
            }
        }
    }

    public final boolean hasClip() {
        return (this.clipWidth == 0 || this.clipHeight == 0) ? false : true;
    }

    public final int getHeight() {
        // An active clip overrides the real image size.
        return hasClip() ? this.clipHeight : this.image.getHeight();
    }

    public final void readPixels(int[] buffer, int offset, int scanLength, int x, int y, int width, int height) {
        if (hasClip()) {
        }
        this.image.getRGB(buffer, offset, scanLength, x, y, width, height);
    }

    public final int getWidth() {
        return this.clipWidth != 0 ? this.clipWidth : this.image.getWidth();
    }
}
