/*
 * Reads a list of drawing entries from a DataReader and draws them onto the shared RenderTarget.
 * read() turns each entry into an int array whose first slot is its type: type 1 entries get an
 * image and flags from Resources.resolveImage, and every other type gets a style value and four
 * coordinates. draw() walks those arrays in order and then restores the clip values it saved.
 * getBounds() builds a buffer from the source table's steps once and caches it until clearBounds()
 * drops it.
 */
import java.io.EOFException;

public class AnimationData
{
	private int width;
	private int height;
	private Frame[] frames;
	private int[][] entries;
	private ImageBuffer cachedBounds;
	private AnimationTable source;
	private static final Frame[] EMPTY_FRAMES;
	private static final FlagState[] EMPTY_ITEMS;
	private static final int[][] EMPTY_ENTRIES;
	/**
	 * Static scratch pair that Resources.resolveImage fills; read() copies both slots into the
	 * entry before the next call overwrites them.
	 */
	private static int[] tmpPair;
	private FlagState[] items;
	
	static
	{
		EMPTY_FRAMES = new Frame[0];
		EMPTY_ITEMS = new FlagState[0];
		EMPTY_ENTRIES = new int[0][];
		AnimationData.tmpPair = new int[2];
	}
	
	private AnimationData() {
	}
	
	/**
	 * With useEmpty the shared zero-length arrays let draw() and collectBounds() run before
	 * read(); otherwise entries stays null until read() is called.
	 */
	public AnimationData(final boolean useEmpty, final AnimationTable source) {
		if (useEmpty) {
			this.frames = AnimationData.EMPTY_FRAMES;
			this.items = AnimationData.EMPTY_ITEMS;
			this.entries = AnimationData.EMPTY_ENTRIES;
		}
		this.source = source;
	}
	
	/**
	 * Reads the entry list. Type 1 entries become {type, x, y, image, flags};
	 * all other types become {type, value, four coordinates}.
	 */
	public void read(final DataReader dataReader, final boolean flag, final boolean imageFlag) throws EOFException {
		this.width = dataReader.readUnsignedByte();
		this.height = dataReader.readUnsignedByte();
		// The third header byte is read only to advance the stream.
		dataReader.readUnsignedByte();
		final short count = dataReader.readShort();
		if (count == 0) {
			this.entries = AnimationData.EMPTY_ENTRIES;
		}
		else {
			this.entries = new int[count][];
		}
		for (int i = 0; i < count; ++i) {
			final Object o = null;
			final int type = dataReader.readUnsignedByte();
			int[] array;
			if (type == 1) {
				array = new int[5];
				array[1] = dataReader.readByte();
				array[2] = dataReader.readByte();
				final int packed = dataReader.readUnsignedByte();
				// Java evaluates arguments left to right, so the int is read before the byte; the
				// packed byte splits into its low nibble and high nibble plus one, so 0x52 gives 2
				// and 6.
				Resources.resolveImage(dataReader.readInt(), dataReader.readUnsignedByte(), packed & 0xF, (packed >> 4) + 1, imageFlag, AnimationData.tmpPair);
				array[3] = AnimationData.tmpPair[0];
				array[4] = AnimationData.tmpPair[1];
			}
			else {
				final int value = dataReader.readInt();
				final int firstIndex = 0;
				final int dataIndex = 2;
				array = new int[6];
				array[2] = dataReader.readByte();
				array[3] = dataReader.readByte();
				// Only type 4 reads signed coordinates; other types read them unsigned, in the
				// range 0-255.
				if (type == 4) {
					array[4] = dataReader.readByte();
					array[5] = dataReader.readByte();
				}
				else {
					array[4] = dataReader.readUnsignedByte();
					array[5] = dataReader.readUnsignedByte();
				}
				array[1] = value;
			}
			array[0] = type;
			this.entries[i] = array;
		}
	}
	
	public void draw(final int x, final int y, final int extra) {
		final int reserved1 = 0;
		final int reserved2 = 0;
		final int reserved3 = 0;
		final int reserved4 = 0;
		final boolean noTransform = false;
		final RenderTarget target = Archive.getRenderTarget();
		// The clip values are saved here and passed back to setClip after the loop.
		final int clipX = target.getClipX();
		final int clipY = target.getClipY();
		target.setClip(x, y);
		for (int length = this.entries.length, i = 0; i < length; ++i) {
			final int[] array = this.entries[i];
			final int type = array[0];
			if (type == 1) {
				final int px = array[1];
				final int py = array[2];
				final ImageBuffer image = Resources.getImage(array[3]);
				final int flags = array[4];
				// Flag bit 0 sets transform 1 and bit 1 adds 2, so flags 3 give transform 3 and
				// flags 0 give 0.
				int transform = (noTransform ? 1 : 0);
				if ((flags & 0x1) != 0x0) {
					transform = 1;
				}
				if ((flags & 0x2) != 0x0) {
					transform |= 0x2;
				}
				target.drawRegion(image, px, py, transform, 20);
			}
			else {
				// Every non-image entry sets the style, but only type 4 draws a rectangle.
				target.setStyle(array[1]);
				if (type == 4) {
					target.drawRect(array[2], array[3], array[4], array[5]);
				}
			}
		}
		target.setClip(clipX, clipY);
	}
	
	public int[][] getEntries() {
		return this.entries;
	}
	
	public ImageBuffer getBounds() {
		if (this.cachedBounds == null) {
			this.cachedBounds = this.computeBounds();
		}
		return this.cachedBounds;
	}
	
	public boolean isLooping() {
		return false;
	}
	
	public void clearBounds() {
		if (this.cachedBounds != null) {
			this.cachedBounds = null;
		}
	}
	
	/**
	 * Needs a non-null source; the buffer takes its size from the source's step values.
	 */
	private ImageBuffer computeBounds() {
		final int stepX = this.source.getStepX();
		final int stepY = this.source.getStepY();
		return new ImageBuffer(stepX, stepY);
	}
	
	/**
	 * Counts the image entries, storing their images into {@code images}
	 * as far as it has room.
	 */
	public int collectBounds(final ImageBuffer[] images) {
		// n counts every image entry even when images is null or too short, so a call with null
		// returns the count needed to size the array.
		int n = 0;
		int length = 0;
		if (images != null) {
			length = images.length;
		}
		int i = 0;
		final int entryCount = this.entries.length;
		while (i < entryCount) {
			final int[] entry = this.entries[i];
			if (entry[0] == 1) {
				if (n < length) {
					images[n] = Resources.getImage(entry[3]);
				}
				++n;
			}
			++i;
		}
		return n;
	}
}
