import java.io.EOFException;

public class Mesh {
   private int sizeX;
   private int sizeY;
   private int sizeZ;
   private int sizeW;

   /** The animations that make up this mesh. */
   private Animation[] parts;
   /** A collection of part lengths. */
   private int[] partStarts;
   /** A collection of part offsets. */
   private int[] partOffsets;
   private int[] partIndex;

   private int totalLength = Integer.MAX_VALUE;
   private boolean closed;
   private boolean smooth;

   /** The keyframe tracks for labeling this mesh. */
   private KeyframeTrack[] labels;
   private int labelX;
   private int labelY;
   private int labelZ;
   private int labelW;

   private boolean visible = true;

   private int flags;

   /** A single zero entry. */
   private static final int[] emptyInts = new int[1];

   private static final int[] defaultInts = { Integer.MAX_VALUE };

   private static Animation[] sharedParts;

   private void initDefaults() {
      // Every default mesh shares this one part, and its source is the first mesh created.
      if (sharedParts == null) {
         sharedParts = new Animation[1];
         sharedParts[0] = new Animation(true, this);
      }
      parts = sharedParts;

      partStarts = defaultInts;
      partIndex = emptyInts;

      partOffsets = emptyInts;
   }

   /**
    * The arrays and labels are shared with the copy rather than duplicated. Parts with their own
    * data are re-sourced first, because a linked part may point at a later index.
    */
   public Mesh copy() {
      Mesh copy = new Mesh();
      copy.partStarts = partStarts;
      copy.partOffsets = partOffsets;
      copy.partIndex = partIndex;
      copy.closed = closed;
      copy.totalLength = totalLength;
      copy.smooth = smooth;
      copy.sizeX = sizeX;
      copy.sizeY = sizeY;
      copy.sizeZ = sizeZ;
      copy.sizeW = sizeW;
      copy.flags = flags;
      copy.labelX = labelX;
      copy.labelY = labelY;
      copy.labelZ = labelZ;
      copy.labelW = labelW;
      copy.labels = labels;
      copy.visible = visible;

      int length = parts.length;
      copy.parts = new Animation[length];
      for (int i = 0; i < length; i++) {
         if (!isPartActive(i)) {
            copy.parts[i] = parts[i].withSource(copy);
         }
      }

      if (length > 1) {
         for (int i = 0; i < length; i++) {
            int j = partIndex[i];

            // Parts that refer to another part share its copy.

            if (isPartActive(i)) {
               copy.parts[i] = copy.parts[j];
            }
         }
      }

      return copy;
   }

   private Mesh() {
   }

   /**
    * The fields are read in a fixed order that the resource must follow: flags, part count,
    * closed, smooth, sizes, flags, links, lengths, optional label, then part data.
    */
   public Mesh(int resourceId, boolean combinedEnd) throws EOFException {
      if (resourceId == -1) {
         initDefaults();
         return;
      }

      if (!combinedEnd) {
         SpriteCache.resetCursor();
      }

      // Open the input stream and read in basic information about this mesh.

      DataReader reader = Strings.openReader(resourceId);

      int i;
      int pstart;
      int flag = reader.readUnsignedByte();

      // Bit 0 clear reads sizes and labels as bytes; when set, they are read as shorts. Bit 1
      // clear reads part lengths as unsigned bytes.
      boolean fullResolution = ((flag & 0x01) == 0);
      boolean compress8 = ((flag & 0x02) == 0);

      int partCount = reader.readUnsignedByte();

      partStarts = new int[partCount];
      partOffsets = new int[partCount];
      if (partCount > 1) {
         partIndex = new int[partCount];
      }

      parts = new Animation[partCount];

      closed = reader.readBoolean();
      smooth = reader.readBoolean();

      if (fullResolution) {
         sizeX = reader.readByte();
         sizeY = reader.readByte();
         sizeZ = reader.readUnsignedByte();
         sizeW = reader.readUnsignedByte();
      }
      else {
         sizeX = reader.readShort();
         sizeY = reader.readShort();
         sizeZ = reader.readShort();
         sizeW = reader.readShort();
      }

      flags = reader.readUnsignedByte();

      // Read the part links and create the parts that carry their own data.

      for (i = 0; i < partCount; i++) {
         int sub = reader.readUnsignedByte();

         // Only store this information if there are multiple parts to
         // the animation.

         if (partCount > 1) {
            partIndex[i] = sub;
         }

         if (!isPartActive(i)) {
            parts[i] = new Animation(false, this);
         }
      }

      // Read the part lengths and compute their offsets.

      int total = 0;

      boolean variable = false;

      for (i = 0; i < partCount; i++) {
         if (compress8) {
            pstart = reader.readUnsignedByte();
         }
         else {
            // The mask reads the short as unsigned, giving lengths 0 to 65535.
            pstart = reader.readShort() & 0x0000FFFF;
         }

         // A length of zero marks an unbounded part.

         if (pstart == 0) {
            variable = true;
            pstart = Integer.MAX_VALUE;
         }

         // Lengths 10, 20 and 5 give offsets 0, 10 and 30 and a total length of 35.
         partStarts[i] = pstart;
         partOffsets[i] = total;

         total += pstart;
      }

      // Any unbounded part leaves totalLength at Integer.MAX_VALUE, so drawPart never wraps.
      if (!variable) {
         totalLength = partOffsets[partCount - 1] + partStarts[partCount - 1];
      }

      boolean labeled = reader.readBoolean();

      // Create a label if present.

      labelX = sizeX;
      labelY = sizeY;
      labelZ = sizeZ;
      labelW = sizeW;

      if (labeled) {
         if (fullResolution) {
            labelX = reader.readByte();
            labelY = reader.readByte();
            labelZ = reader.readUnsignedByte();
            labelW = reader.readUnsignedByte();
         }
         else {
            labelX = reader.readShort();
            labelY = reader.readShort();
            labelZ = reader.readShort();
            labelW = reader.readShort();
         }

         labels = new KeyframeTrack[6];
         for (i = 0; i < 6; i++) {
            // Labels are created after the lengths because they take the total length.
            labels[i] = new KeyframeTrack(i, getTotalLength());
            labels[i].read(reader, fullResolution);
         }
      }

      // Read in data for all of the subsets that require it.

      for (i = 0; i < partCount; i++) {
         if (!isPartActive(i)) {
            parts[i].read(reader, fullResolution, combinedEnd);
         }
      }

      // Link up all of the subsets that reference other subsets.

      if (partCount > 1) {
         for (i = 0; i < partCount; i++) {
            int j = partIndex[i];

            // Linking waits until every part has been read, so the target part exists.
            if (isPartActive(i)) {
               parts[i] = parts[j];
            }
         }
      }
   }

   public int getSizeX() {
      return sizeX;
   }

   public int getSizeY() {
      return sizeY;
   }

   public int getSizeZ() {
      return sizeZ;
   }

   public int getSizeW() {
      return sizeW;
   }

   public int getLabelX() {
      return labelX;
   }

   public int getLabelY() {
      return labelY;
   }

   public int getLabelZ() {
      return labelZ;
   }

   public int getLabelW() {
      return labelW;
   }

   public int getPartCount() {
      return parts.length;
   }

   public boolean isClosed() {
      return closed;
   }

   public boolean isSmooth() {
      return smooth;
   }

   /** Return the total length for all animation subparts of this mesh. */
   public int getTotalLength() {
      return totalLength;
   }

   /** Return the starting position for a particular part. */
   public int getPartStart(int index) {
      return partOffsets[index];
   }

   /** Return the length of a particular part. */
   public int getPartLength(int index) {
      return partStarts[index];
   }

   /** Determine the enclosing part index which contains the given time offset. */
   public int findPartIndex(int time) {
      // Returns the last part whose offset is at or below time, for example 1 for time 12 with
      // offsets 0, 10 and 30, and -1 for a negative time.
      int length = partStarts.length;
      while (--length >= 0) {
         if (time >= partOffsets[length]) {
            break;
         }
      }

      return length;
   }

   public void drawPart(int x, int y, int time) {
      // Modulo the time to the total cycle length to determine which strip to
      // draw.

      int wrapped = time;
      int total = getTotalLength();
      // Time 40 with a total of 35 wraps to 5, which falls in part 0.
      if (wrapped >= total) {
         wrapped %= total;
      }

      int partIdx = findPartIndex(wrapped);

      // Smooth meshes pass the unwrapped time to the part.
      if (!isSmooth()) {
         // Make the time relative to the start of the part.

         time = wrapped - getPartStart(partIdx);
      }

      parts[partIdx].draw(x, y, time);
   }

   public Animation getPart(int index) {
      return parts[index];
   }

   public boolean isPartActive(int index) {
      // A link of 255 marks a part carrying its own data; a mesh with one part never links.
      return ((getPartCount() > 1) && (partIndex[index] != 255));
   }

   /** @return the value of a given label at the given time instant. */
   public int getLabelValue(int labelIndex, int time, boolean base) {
      return labels[labelIndex].valueAt(time, base);
   }

   public boolean hasLabels() {
      if (labels != null) {
         // This assumes the six tracks made in the constructor.
         for (int i = 6; --i >= 0; ) {
            if (labels[i].size() > 0) {
               return true;
            }
         }
      }
      return false;
   }

   public void releaseParts() {
      int length = parts.length;
      while (--length >= 0) {
         parts[length].clearSize();
      }

      SpriteCache.advanceSheet(this, -1);
   }

   public boolean isVisible() {
      return visible;
   }
}
