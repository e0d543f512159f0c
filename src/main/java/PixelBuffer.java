/*
 * Wraps an Image with an optional size override: setClip stores a width and height, and getWidth
 * and getHeight report each stored dimension that is non-zero, otherwise the image's own. A
 * Graphics is kept only for mutable images, and setClip narrows its clip to the override or resets
 * it to the whole image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelBuffer {
	Image image;
	Graphics graphics;
	int[] pixels;
	int[][] pixelRows;
	int offsetX;
	int offsetY;
	int clipWidth;
	int clipHeight;

	public PixelBuffer(Image img) {
		image = img;
		// Immutable images yield no Graphics, so graphics stays null and setClip leaves clipping
		// alone for them.
		if (image.isMutable())
			graphics = image.getGraphics();
	}

	public PixelBuffer(int width, int height) {
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}

	public PixelBuffer(int resId) {
		this(DeviceScreen.loadImage(resId));
	}

	public final void setClip(int unused, int width, int height) {
		offsetX = 0;
		offsetY = 0;
		clipWidth = width;
		clipHeight = height;

		if (image.isMutable()) {
			if (isClipped()) {
				graphics.setClip(0, 0, width, height);
			} else
				graphics.setClip(0, 0, image.getWidth(),
						image.getHeight());
		}
	}

	public final boolean isClipped() {
		return (clipWidth != 0) && (clipHeight != 0);
	}

	public final int getHeight()
	{
		if (clipHeight != 0)
			return clipHeight;
		return image.getHeight();
	}

	
	public final void getRgb(int[] data, int offset, int scanlength, int x,
			int y, int width, int height) {
		if (isClipped()) {
		}

		image.getRGB(data, offset, scanlength, x, y, width, height);
	}

	public final int getWidth() {
		if (clipWidth != 0)
			return clipWidth;
		return image.getWidth();
	}
}
