import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an Image together with its Graphics (when mutable), an optional
 * clip rectangle and a copy of pixel data.
 */
public class ImageBuffer {

    private Image image;
    private Graphics graphics;
    private int[]   pixels;

    private int[][] pixelTable;


    private int     clipX;
    private int     clipY;
    private int     clipWidth;
    private int     clipHeight;

    public void setPixelTable( int[][] t ){
        // Stored by reference, not copied.
        this.pixelTable = t;
    }

    public int[][] getPixelTable(){ return this.pixelTable; }

    /**
     * @return the stored pixel data, or null if none is set
     */
    public int[] getPixels() {
        return this.pixels;
    }

    /**
     * Copies the given pixel data into this buffer; null clears it.
     * @param data the data buffer
     */
    public void setPixels(int[] data) {
        if (data != null) {
            final int length = data.length;

            // An existing array is kept when long enough, so entries past data.length keep older
            // values. If 100 values are stored and then 60 are given, entries 60 to 99 stay as
            // before.
            if(this.pixels == null || this.pixels.length < length) {
                this.pixels = new int[length];
            }

            int i = length;

            while (--i >= 0) {
                this.pixels[i] = data[i];
            }
        }
        else
            this.pixels = null;
    }

    /**
     * Sets the clip rect and applies it to the Graphics of a mutable image.

     * @param clipX X of clip rect
     * @param clipY Y of clip rect
     * @param clipWidth Width of clip rect, 0 means not set
     * @param clipHeight Height of clip rect, 0 means not set
     */
    public void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        // For an immutable image the values are only stored, since there is no Graphics to clip.
        if (this.isMutable()) {
            if (this.hasClip()) {
                this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                this.graphics.setClip(0, 0, this.image.getWidth(),
                        this.image.getHeight());
            }
        }
    }

    /**
     * reset clip area to the whole image
     */
    public void resetClip() {
        // Zero size means no clip, so the Graphics clip becomes the whole image.
        this.setClipRect(0, 0, 0, 0);
    }

    /**
     * has any clip rect set to the image, default is false
     * @return true for clip rect set, otherwise false
     */
    public boolean hasClip() {
        // Both sizes must be nonzero. A zero in either counts as no clip.
        return this.clipWidth != 0 && this.clipHeight != 0;
    }

    /**
     * @return clip left position
     */
    public int getClipX() {
        return this.clipX;
    }

    /**
     * @return clip top position
     */
    public int getClipY() {
        return this.clipY;
    }

    /**
     * @return clip width, if 0 means not set
     */
    public int getClipWidth() {
        return this.clipWidth;
    }

    /**
     * @return clip height, if 0 means not set
     */
    public int getClipHeight() {
        return this.clipHeight;
    }

    /**
     * Returns the clip height if one is set, otherwise the image height.
     */
    public int getHeight() {
        if (this.hasClip()) {
            return this.clipHeight;
        }

        return this.image.getHeight();
    }

    /**
     * Returns the clip width if one is set, otherwise the image width.
     */
    public int getWidth() {
        if (this.clipWidth != 0) {
            return this.clipWidth;
        }

        return this.image.getWidth();
    }

    /**
     * Reads ARGB data from the image; coordinates are relative to the
     * clip origin when a clip rect is set.
     */
    public void getRgb(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {

        // Coordinates are shifted only when hasClip is true.
        if (this.hasClip()) {
            x += this.clipX;
            y += this.clipY;
        }

        this.image.getRGB(rgbData, offset, scanLength, x, y, width, height);
    }

    /**
     * wrap an existing Image
     * @param image the image to wrap
     */
    public ImageBuffer(Image image) {
        this.image = image;

        // Graphics stays null for an immutable image, so setClipRect then only records values.
        if (image.isMutable()) {
            this.graphics = image.getGraphics();
        }
    }

    /**
     * create new mutable image with specific size
     * @param width
     * @param height
     */
    public ImageBuffer(int width, int height) {
        // Image.createImage(width, height) yields a mutable image, so graphics is always set here.
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    /**
     * load the image with the given id
     * @param imageId the image id
     */
    public ImageBuffer(int imageId) {
        this( Strings.loadImage(imageId) );
    }

    /**
     * load the image with the given id; the second argument is ignored
     * @param imageId the image id
     * @param kind ignored
     */
    public ImageBuffer(int imageId, byte kind) {
        this( Strings.loadImage(imageId) );
    }

    /**
     * @return the Graphics of the image, null if it is immutable
     */
    public Graphics getGraphics() {
        return this.graphics;
    }

    /**
     * @return the wrapped image
     */
    public Image getImage() {
        return this.image;
    }

    /**
     * @return whether the wrapped image is mutable
     */
    public boolean isMutable() {
        return this.image.isMutable();
    }

}
