/*
 * Loads a sequence of animation frames from an archive entry and maps a running position onto the
 * frame that covers it. The constructor reads a header, a link byte per frame, a length per frame
 * and then each unlinked frame's data, so the read order must match the stored layout. Frame
 * starts are running sums of the lengths, and findFrameIndex and putValue use them to pick a
 * frame, wrapping positions past the total. Linked frames share the AnimationData object of the
 * frame they point to, and an id of -1 yields one shared default frame.
 */
import java.io.EOFException;

public class AnimationTable
{
	private int originX;
	private int originY;
	private int stepX;
	private int stepY;
	
	private AnimationData[] frames;
	private int[] frameLengths;
	private int[] frameStarts;
	private int[] links;
	/**
	 * Stays at Integer.MAX_VALUE when any frame length is zero, so putValue then never wraps the
	 * position.
	 */
	private int frameTotal = Integer.MAX_VALUE;
	private boolean interlaced;
	private Interpolator[] decoders;
	
	private boolean flagged = true;
	private int flags;
	
	private static final int[] ZERO_LINKS = new int[1];
	private static final int[] MAX_ARRAY = { Integer.MAX_VALUE };
	/**
	 * Created once, by the first table built with id -1, and reused by every later default table;
	 * its AnimationData keeps that first table as owner.
	 */
	private static AnimationData[] sharedFrames;

	/**
	 * Gives a table of one frame that starts at 0 and lasts Integer.MAX_VALUE.
	 */
	private void initDefaults()
	{
		if (sharedFrames == null)
		{
			sharedFrames = new AnimationData[1];
			sharedFrames[0] = new AnimationData(true, this);
		}
		
		frames = sharedFrames;
		frameLengths = MAX_ARRAY;
		links = ZERO_LINKS;
		frameStarts = ZERO_LINKS;
	}
	
	private AnimationTable() {}
	
	public AnimationTable(final int archiveId, boolean isAnimation) throws EOFException
	{
		if (archiveId == -1)
		{
			initDefaults();
			return;
		}
		
		if (!isAnimation) Resources.prepare();
		
		DataReader dataIn = Archive.openReader(archiveId);
		
		int header = dataIn.readByte();
		// coordinates are always read in the large format
		boolean largeCoords = true;
		// Bit 1 of the header clear means frame lengths are single bytes; set means unsigned
		// shorts.
		boolean smallFrames = (header & 0x2) == 0;
		
		int count = dataIn.readByte();
		
		frameLengths = new int[count];
		frameStarts = new int[count];
		// Only allocated for more than one frame; isLinked checks the frame count first, so a
		// single-frame table never reads this array.
		if (count > 1) links = new int[count];
		frames = new AnimationData[count];
		interlaced = dataIn.readBoolean();
		dataIn.readBoolean(); // value not used
		
		if (largeCoords)
		{
			originX = dataIn.readInt();
			originY = dataIn.readInt();
			stepX = dataIn.readByte();
			stepY = dataIn.readByte();
		}
		else
		{
			originX = dataIn.readShort();
			originY = dataIn.readShort();
			stepX = dataIn.readShort();
			stepY = dataIn.readShort();
		}
		
		flags = dataIn.readByte();
		
		for (int i = 0; i < count; i++)
		{
			// A link byte is read for each frame even when there is only one; 255 means the frame
			// holds its own data, any other value is the index of the frame it reuses.
			int link = dataIn.readByte();
			if (count > 1) links[i] = link; 
			if (!isLinked(i)) frames[i] = new AnimationData(false, this);
		}
		
		int maxLength = 0;
		boolean countFrames = false;
		
		for (int i = 0; i < count; i++)
		{
			int frameLength = smallFrames ? dataIn.readByte() : dataIn.readShort() & 0xFFFF;
			// A zero length marks a frame that lasts indefinitely.
			if (frameLength == 0)
			{
				countFrames = true;
				frameLength = Integer.MAX_VALUE;
			}
			
			frameLengths[i] = frameLength;
			// Lengths 3 and 5 give starts 0 and 3 and a total of 8.
			frameStarts[i] = maxLength;
			maxLength += frameLength;
		}
		if (!countFrames) frameTotal = frameStarts[count - 1] + frameLengths[count - 1];
	
		dataIn.readBoolean(); // value not used
		
		// Frame data follows all the lengths and is read only for unlinked frames, in index order.
		for (int i = 0; i < count; i++)
			if (!isLinked(i))
				frames[i].read(dataIn, largeCoords, isAnimation);
		// Links are resolved after every frame is read, so a link may point to a later frame.
		if (count > 1)
		{
			for (int i = 0; i < count; i++)
			{
				int link = links[i];
				if (isLinked(i)) frames[i] = frames[link];
			}
		}
	}

	public int getOriginX() { return originX; }
	public int getOriginY() { return originY; }
	public int getStepX() { return this.stepX; }
	public int getStepY() { return this.stepY; }
	
	public int getRawOriginX() { return originX; }
	public int getRawOriginY() { return originY; }
	public int getRawStepX() { return stepX; }
	public int getRawStepY() { return stepY; }
	
	public int getFrameCount() { return this.frames.length; }
	public boolean isInterlaced() { return this.interlaced; }
	
	public int getFrameTotal() { return frameTotal; }
	public int getFrameStart(int index) { return this.frameStarts[index]; }
	public int getFrameLength(int index) { return this.frameLengths[index]; }
	
	/**
	 * Scans from the last frame back and returns the first whose start is at or below the
	 * position: with starts 0 and 3, position 4 gives 1 and a negative position gives -1.
	 */
	public int findFrameIndex(int position) 
	{
		int index = frameLengths.length;
		while (--index >= 0) 
			if (position >= frameStarts[index])
				return index;
		return -1;
	}
	
	public void putValue(int x, int y, int index)
	{
		// the frame is looked up with the wrapped position, but drawn with the original one
		int position = index >= getFrameTotal() ? index % getFrameTotal() : index;
		frames[findFrameIndex(position)].draw(x, y, index);
	}
	
	public AnimationData getFrame(int index) { return frames[index]; }
	public boolean isLinked(int index) { return getFrameCount() > 1 && links[index] != 255; }
	public int decodeSlice(int index, int value, boolean flag)
	{
		return decoders[index].interpolate(value, flag);
	}
	
	/**
	 * Clears each frame's bounds before handing the table to Resources.
	 */
	public void release()
	{
		int index = frames.length;
		while (--index >= 0) frames[index].clearBounds();
		Resources.release(this, -1);
	}

	public boolean isFlagged() { return flagged; }
}
