import java.io.EOFException;

public final class FrameData {

	private int width, height;

	private int offsetX, offsetY;

	/**
	 * All layer slots hold a Layer after construction or copy; a linked slot shares the instance
	 * of the slot its index names.
	 */
	private Layer[] layers; // layers which are to be drawn in this frame
	private int[] sizes; // sizes of the frames' data streams
	private int[] starts; // starts of the frames' data streams
	private int[] indices; // indices of the frames' data streams
	/**
	 * Stays Integer.MAX_VALUE when any stream size was read as zero, so paint never wraps the time
	 * then.
	 */
	private int totalLength = Integer.MAX_VALUE;
	private boolean hasBounds;

	public final boolean isBounded() {
		return hasBounds;
	}

	public final int getTotalLength() {
		return totalLength;
	}

	public final int getStart(int index) {
		return starts[index];
	}

	public final int getSize(int index) {
		return sizes[index];
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	private boolean wrapping; // Whether the time is passed on without making it relative to the layer start

	private AnimationTrack[] tracks; // Layer attributes that are animatable

	// Anchor and reference values; default to the offset and size
	private int anchorX, anchorY;
	private int refX, refY;

	public final int getAnchorX() {
		return this.anchorX;
	}

	public final int getAnchorY() {
		return this.anchorY;
	}

	public final int getRefX() {
		return this.refX;
	}

	public final int getRefY() {
		return this.refY;
	}

	public final int getLayerCount() {
		return this.layers.length;
	}

	private FrameData() {
	}

	public final FrameData copy() {
		FrameData copy = new FrameData();

		copy.sizes = this.sizes;
		copy.starts = this.starts;
		copy.indices = this.indices;
		copy.hasBounds = this.hasBounds;
		copy.totalLength = this.totalLength;

		copy.wrapping = this.wrapping;

		copy.offsetX = this.offsetX;
		copy.offsetY = this.offsetY;
		copy.width = this.width;
		copy.height = this.height;
		copy.anchorsFlags = this.anchorsFlags;
		copy.anchorX = this.anchorX;
		copy.anchorY = this.anchorY;
		copy.refX = this.refX;
		copy.refY = this.refY;

		copy.tracks = this.tracks;

		copy.visible = this.visible;

		final int layerCount = this.layers.length;
		copy.layers = new Layer[layerCount];
		for (int i = 0; i < layerCount; ++i) {
			// Own layers are copied first so linked slots below can point at the copies instead of
			// at this frame's layers.
			if (!isLayerLinked(i)) {
				copy.layers[i] = this.layers[i].copyFor(copy);
			}
		}
		// With one layer there are no indices and isLayerLinked is always false, so no links need
		// resolving.
		if (layerCount > 1) {
			for (int i = 0; i < layerCount; ++i) {
				final int index = this.indices[i];
				if (isLayerLinked(i)) {
					copy.layers[i] = copy.layers[index];
				}
			}
		}

		return copy;
	}

	/**
	 * @param index
	 *            Index of the animations data in the contained DataStore
	 * @param preserveImageCursor
	 *            Whether the image cache cursor is kept
	 */
	public FrameData(int index, boolean preserveImageCursor) throws EOFException {
		/*
		 * Index -1 uses a single shared placeholder layer
		 */

		// Load the layer cache (flyweight)
		if (index == -1) {
			// The placeholder layers are created once and shared by every frame built with index
			// -1; such frames keep zero offsets and sizes and no tracks.
			if (sharedLayers == null) {
				sharedLayers = new Layer[1];
				sharedLayers[0] = new Layer(true, this);
			}

			this.layers = sharedLayers;
			this.sizes = MAX_SIZES;
			this.indices = ZERO_INDEX;
			this.starts = ZERO_INDEX;
			return;
		}

		if (!preserveImageCursor)
			ImageCache.resetCursor();

		final DataReader data = DataStore.getRecord(index);
		final int flags = data.readUnsignedByte();
		// A cleared bit selects the wide encoding, so a flags value of 0 means ints or unsigned bytes
		// for coordinates and unsigned bytes for stream sizes.
		final boolean bigCoords = (flags & 0x1) == 0;
		final boolean bigTimecodes = (flags & 0x2) == 0;

		final int layerCount = data.readUnsignedByte();
		this.sizes = new int[layerCount];
		this.starts = new int[layerCount];
		if (layerCount > 1) {
			/*
			 * Only allocate indices if there's more than one layer. Indices of
			 * layers to copy into this frame.
			 */
			this.indices = new int[layerCount];
		}
		this.layers = new Layer[layerCount];

		this.hasBounds = data.readBoolean();
		this.wrapping = data.readBoolean();

		if (bigCoords) {
			this.offsetX = data.readInt();
			this.offsetY = data.readInt();

			this.width = data.readUnsignedByte();
			this.height = data.readUnsignedByte();
		} else {
			this.offsetX = data.readShort();
			this.offsetY = data.readShort();

			this.width = data.readShort();
			this.height = data.readShort();
		}

		this.anchorsFlags = data.readUnsignedByte();

		// Read layer link indices
		for (int layer = 0; layer < layerCount; ++layer) {
			final int index2 = data.readUnsignedByte();
			// A single layer stores no link table, but its value is still read so the stream stays
			// aligned.
			if (layerCount > 1)
				this.indices[layer] = index2;

			// Save instances
			if (this.isLayerLinked(layer))
				continue;
			this.layers[layer] = new Layer(false, this);
		}

		// Get sizes of streams
		boolean unbounded = false;
		int currentStart = 0;
		for (int frame = 0; frame < layerCount; ++frame) {
			int streamSize;
			if (bigTimecodes)
				streamSize = data.readUnsignedByte();
			else
				streamSize = data.readShort() & 0xFFFF;

			// A zero size marks an endless stream; later starts then add to MAX_VALUE and
			// overflow, so only the last stream should be unbounded.
			if (streamSize == 0) {
				streamSize = Integer.MAX_VALUE;
				unbounded = true;
			}

			this.sizes[frame] = streamSize;
			this.starts[frame] = currentStart;
			currentStart += streamSize;
		}

		if (!unbounded) {
			// The total is the end of the last stream, e.g. sizes 10, 20, 5 give starts 0, 10, 30
			// and a total of 35.
			this.totalLength = this.starts[layerCount - 1] + this.sizes[layerCount - 1];
		}

		/*
		 * Get attributes with ability to animate the frame
		 */
		final boolean hasTracks = data.readBoolean();

		// Without tracks the anchor and reference fall back to the frame's own offset and size.
		this.anchorX = this.offsetX;
		this.anchorY = this.offsetY;
		this.refX = this.width;
		this.refY = this.height;
		if (hasTracks) {
			if (bigCoords) {
				this.anchorX = data.readInt();
				this.anchorY = data.readInt();

				this.refX = data.readUnsignedByte();
				this.refY = data.readUnsignedByte();
			} else {
				this.anchorX = data.readShort();
				this.anchorY = data.readShort();

				this.refX = data.readShort();
				this.refY = data.readShort();
			}

			this.tracks = new AnimationTrack[6];
			for (int i = 0; i < 6; ++i) {
				// Tracks take the total length, so it must be computed before this point.
				this.tracks[i] = new AnimationTrack(i, this.totalLength);
				this.tracks[i].load(data, bigCoords);
			}
		}

		/* Layers (stored in data streams) */
		// Initialize layers
		for (int i = 0; i < layerCount; ++i) {
			// Layer data appears in the stream in slot order, one block per non-linked layer;
			// linked slots carry none.
			if (!isLayerLinked(i)) {
				final Layer layer = this.layers[i];
				layer.load(data, bigCoords, preserveImageCursor);
			}
		}
		// Links are resolved after all own layers loaded, so a link may name a later slot too.
		if (layerCount > 1) {
			for (int i = 0; i < layerCount; ++i) {
				final int index2 = this.indices[i];
				if (isLayerLinked(i)) {
					this.layers[i] = this.layers[index2];
				}
			}
		}
	}

	private boolean visible = true;

	public final boolean isVisible() {
		return this.visible;
	}

	private static Layer[] sharedLayers;

	private static final int[] ZERO_INDEX = new int[1];

	private static final int[] MAX_SIZES = { Integer.MAX_VALUE };

	/**
	 * Returns whether the layer at given index is a link to another layer
	 */
	public final boolean isLayerLinked(int layerIndex) {
		// The value 0xFF in the link table means the slot owns its layer.
		return this.layers.length > 1 && this.indices[layerIndex] != 0xFF;
	}

	/**
	 * Release used resources
	 */
	public final void release() {
		int i = this.layers.length;
		while (--i >= 0) {
			this.layers[i].release();
		}

		ImageCache.tick(this, -1);
	}

	public final Layer getLayer(int index) {
		return this.layers[index];
	}

	public final int getTrackValue(int track, int cycle, boolean looping) {
		return this.tracks[track].getValue(cycle, looping);
	}

	public final boolean hasActiveTracks() {
		if (this.tracks != null) {
			int i = 6;
			// Only valid when tracks is non-null, which holds only if the record had tracks; all
			// six entries are then filled.
			while (--i >= 0) {
				if (this.tracks[i].count() > 0)
					return true;
			}
		}
		return false;
	}

	private int anchorsFlags;

	/** Draws the layer of this frame that belongs to the given time */
	public final void paint(int x, int y, int time) {
		/* Clamp animation length */
		int clampedTime = time;
		// Times past the end loop back, e.g. time 40 with total 35 draws at 5.
		if (clampedTime >= this.totalLength)
			clampedTime = clampedTime % this.totalLength;

		/* Determine layer to be drawn */
		final int layerCount = sizes.length - 1;
		int layer = layerCount;
		// Picks the last layer whose start is at or below the time; start 0 of the first layer
		// guarantees a match for non-negative time.
		do {
			if (clampedTime >= this.starts[layer]) {
				break;
			}
			--layer;
		} while (layer >= 0);

		/* Make the time relative to the layer's start */
		if (!this.wrapping) {
			time = clampedTime - this.starts[layer];
		}

		/* Draw the layer set in the frame */
		this.layers[layer].paint(x, y, time);
	}

}
