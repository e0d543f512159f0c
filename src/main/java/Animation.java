/*
 * Decodes a list of drawing frames from a DataReader and replays them onto the shared Surface.
 * read() fills the offsets, the segments and the frames table, where every frame is an int array
 * with its type code in element 0. Tile and loader references are turned into SpriteCache slots
 * while reading, and each type 10 frame stores a Unit in the units array and keeps its index.
 * draw() walks the frames in order and dispatches on that code. withSource makes a copy that
 * shares the frames, segments and cached size but calls copy() on each Unit.
 */
import java.io.EOFException;

public class Animation
{
   private int   offsetX;
   private int   offsetY;
   private Segment[]  segments;
   /**
    * Layouts by type: 1 is {type, x, y, image slot, second findOrAddTile value}, 9 is {type, x, y,
    * 0, loader slot}, 10 is {type, unit index, loader count, loader slots...}, and every other
    * type is {type, first int, four values}.
    */
   private int[][]  frames;
   private ImageBuffer      size;
   /**
    * Null until read meets its first type 10 frame; units fill from index 0 with no gaps, so the
    * non-null entries are always at the front.
    */
   private Unit[]    units;
   private Mesh     source;
   private static final Segment[] EMPTY_SEGMENTS = new Segment[0];
   private static final Unit[] EMPTY_UNITS = new Unit[0];
   private static final int[][] EMPTY_FRAMES = new int[0][];
   /**
    * Static output buffer for findOrAddTile, shared by every instance and overwritten by each
    * tile, so read copies both values out right after the call.
    */
   private static int[] scratch = new int[2];

   private Animation()
   {
   }

   /**
    * Copying only the first countUnits entries works because read packs units at the front: units
    * {A, B, null} give a count of 2 and a copy {A', B'}, so type 10 frames still index the right
    * unit. The copy keeps the original's cached size until clearSize is called on it.
    */
   public Animation withSource(Mesh newSource)
   {
      Animation copy = new Animation();
      copy.source = newSource;
      copy.size = this.size;
      copy.frames = this.frames;
      copy.segments = this.segments;
      copy.offsetX = this.offsetX;
      copy.offsetY = this.offsetY;
      if(this.units != null)
      {
         int unitCount = this.countUnits();
         copy.units = new Unit[unitCount];
         for(int i = 0; i < unitCount; ++i)
            copy.units[i] = this.units[i].copy();
      }
      return copy;
   }

   private int countUnits()
   {
      if(this.units == null)
         return 0;
      int count = 0;
      for(int i = 0; i < this.units.length; ++i)
         if(this.units[i] != null)
            ++count;
      return count;
   }

   /**
    * With init false the arrays stay null until read runs, while draw, fillSizes and hasLoopFrame
    * all read frames.length.
    */
   public Animation(boolean init, Mesh src)
   {
      if(init)
      {
         segments = EMPTY_SEGMENTS;
         units = EMPTY_UNITS;
         frames = EMPTY_FRAMES;
      }
      source = src;
   }

   /**
    * compact selects the compact layout, where most fields are single bytes instead of shorts; keepQueue
    * is only passed on to SpriteCache. Fields must be read in exactly this order to stay aligned
    * with the stream.
    */
   public void read(DataReader reader, boolean compact, boolean keepQueue) throws EOFException
   {
      if(compact)
      {
         offsetX = reader.readUnsignedByte();
         offsetY = reader.readUnsignedByte();
      }
      else
      {
         offsetX = reader.readShort();
         offsetY = reader.readShort();
      }
      int segCount = reader.readUnsignedByte();
      if(segCount == 0)
      {
         segments = EMPTY_SEGMENTS;
      }
      else
      {
         segments = new Segment[segCount];
         for(int j = 0; j < segCount; ++j)
         {
            int segType = reader.readUnsignedByte();
            short segX;
            short segY;
            int segW;
            int segH;
            if(compact)
            {
               segX = reader.readByte();
               segY = reader.readByte();
               segW = reader.readUnsignedByte();
               segH = reader.readUnsignedByte();
            }
            else
            {
               segX = reader.readShort();
               segY = reader.readShort();
               segW = reader.readShort();
               segH = reader.readShort();
            }
            segments[j] = new Segment(segX, segY, segW, segH, segType);
         }
      }
      short frameCount = reader.readShort();
      if(frameCount == 0)
      {
         frames = EMPTY_FRAMES;
      }
      else
      {
         frames = new int[frameCount][];
      }
      units = null;
      for(int k = 0; k < frameCount; ++k)
      {
         Object frame = null;
         int frameType = reader.readUnsignedByte();
         if(frameType == 1)
         {
            int[] tileFrame = new int[5];
            if(compact)
            {
               tileFrame[1] = reader.readByte();
               tileFrame[2] = reader.readByte();
            }
            else
            {
               tileFrame[1] = reader.readShort();
               tileFrame[2] = reader.readShort();
            }
            // The low four bits of the flags byte go to findOrAddTile as one argument and the high
            // four bits plus one as another: 0x31 gives 1 and 4.
            int tileFlags = reader.readUnsignedByte();
            int tileSheetId = reader.readInt();
            int tileLayer = reader.readUnsignedByte();
            SpriteCache.findOrAddTile(tileSheetId, tileLayer, tileFlags & 0xF, (tileFlags >> 4) + 1, keepQueue, scratch);
            // draw and fillSizes pass element 3 to getImageSlot; draw turns the 0x1 and 0x2 bits
            // of element 4 into drawing flags.
            tileFrame[3] = scratch[0];
            tileFrame[4] = scratch[1];
            frame = tileFrame;
         }
         else if(frameType == 9)
         {
            int[] loaderFrame = new int[5];
            if(compact)
            {
               loaderFrame[1] = reader.readByte();
               loaderFrame[2] = reader.readByte();
            }
            else
            {
               loaderFrame[1] = reader.readShort();
               loaderFrame[2] = reader.readShort();
            }
            // Read only to keep the stream aligned; its value is dropped.
            reader.readUnsignedByte();
            loaderFrame[4] = SpriteCache.acquireLoader(reader.readInt(), keepQueue);
            frame = loaderFrame;
         }
         else if(frameType == 10)
         {
            // Three header ints plus one loader slot per id: a count of 2 gives an array of 5 with
            // slots at indices 3 and 4.
            short loaderCount = reader.readShort();
            int[] unitFrame = new int[3 + loaderCount];
            unitFrame[2] = loaderCount;
            AnimationPlayer[] loaders = new AnimationPlayer[loaderCount];
            for(int l = 0; l < loaderCount; ++l)
            {
               int loaderIdx = SpriteCache.acquireLoader(reader.readInt(), keepQueue);
               unitFrame[3 + l] = loaderIdx;
               loaders[l] = SpriteCache.getLoader(loaderIdx);
            }
            Unit u;
            if(compact)
            {
               byte unitOld = reader.readByte();
               byte unitNew = reader.readByte();
               int unitOldSlot = reader.readUnsignedByte();
               int unitNewSlot = reader.readUnsignedByte();
               u = new Unit(unitOld, unitNew, unitOldSlot, unitNewSlot);
            }
            else
            {
               short oldId = reader.readShort();
               short newId = reader.readShort();
               short oldSlot = reader.readShort();
               short newSlot = reader.readShort();
               u = new Unit(oldId, newId, oldSlot, newSlot);
            }
            u.setPlayers(loaders);
            // Each flag counts as true only when its byte equals 1; these thirteen shorts and four
            // ints are read at full width even in the compact layout.
            u.setAnchored(reader.readByte() == 1);
            u.setLooping(reader.readByte() == 1);
            u.setFlipX(reader.readByte() == 1);
            u.setFlipY(reader.readByte() == 1);
            u.setVisible(reader.readByte() == 1);
            u.setStartX(reader.readShort());
            u.setStartY(reader.readShort());
            u.setEndX(reader.readShort());
            u.setEndY(reader.readShort());
            u.setMinX(reader.readShort());
            u.setMinY(reader.readShort());
            u.setMaxX(reader.readShort());
            u.setMaxY(reader.readShort());
            u.setCount(reader.readShort());
            u.setSpeedX(reader.readShort());
            u.setSpeedY(reader.readShort());
            u.setAccelX(reader.readShort());
            u.setAccelY(reader.readShort());
            u.setDuration(reader.readInt());
            u.setDelay(reader.readInt());
            u.setInterval(reader.readInt());
            u.setLifetime(reader.readInt());
            // frameCount - k counts this frame and every later one, an upper bound on the units
            // still to come, so the slot search always finds room: 6 frames with the first unit at
            // k = 2 give 4 slots.
            if(units == null)
               units = new Unit[frameCount - k];
            // store the unit in the first free slot and remember its index
            for(int i = 0; i < units.length; ++i)
            {
               if(units[i] == null)
               {
                  units[i] = u;
                  unitFrame[1] = i;
                  break;
               }
            }
            frame = unitFrame;
         }
         else
         {
            int sprIdx = reader.readInt();
            int[] spriteFrame = new int[6];
            spriteFrame[1] = sprIdx;
            if(compact)
            {
               spriteFrame[2] = reader.readByte();
               spriteFrame[3] = reader.readByte();
               if(frameType == 4)
               {
                  spriteFrame[4] = reader.readByte();
                  spriteFrame[5] = reader.readByte();
               }
               else
               {
                  spriteFrame[4] = reader.readUnsignedByte();
                  spriteFrame[5] = reader.readUnsignedByte();
               }
            }
            else
            {
               for(int i = 0; i < 4; ++i)
                  spriteFrame[2 + i] = reader.readShort();
            }
            frame = spriteFrame;
         }
         ((int[])frame)[0] = frameType;
         frames[k] = (int[])frame;
      }
   }

   public void draw(int x, int y, int delta)
   {
      int preSheet = 0;
      int preUnit = 0;
      int preImage = 0;
      int preModel = 0;
      int preSprite = 0;
      Surface g = Strings.getSurface();
      int saveTileWidth = g.getWidth();
      int saveTileHeight = g.getHeight();
      // After moveTo(x, y), type 1 and rectangle frames use their stored coordinates as they are,
      // while type 9 adds x and y itself and type 10 hands them to the unit.
      g.moveTo(x, y);
      int length = frames.length;
      for(int i = 0; i < length; ++i)
      {
         int[] frame = frames[i];
         int type = frame[0];
         if(type == 1)
         {
            int tileX = frame[1];
            int tileY = frame[2];
            int tileSlot = frame[3];
            int texId = frame[4];
            int texFlags = 0;
            if((texId & 0x1) != 0)
               texFlags |= 0x1;
            if((texId & 0x2) != 0)
               texFlags |= 0x2;
            ImageBuffer loader = SpriteCache.getImageSlot(tileSlot);
            g.drawModel(loader, tileX, tileY, texFlags, 20);
         }
         else
         {
            if(type == 9)
            {
               int loaderX = frame[1] + x;
               int loaderY = frame[2] + y;
               int loaderSlot = frame[4];
               AnimationPlayer loader = SpriteCache.getLoader(loaderSlot);
               Mesh loaderFrame = loader.getFrame();
               int frameLeft = loaderX - loaderFrame.getLabelX();
               int frameTop = loaderY - loaderFrame.getLabelY();
               // The loader is seeked and drawn only when its box overlaps the surface area; the
               // right and bottom bounds are exclusive, so a box whose left edge equals getX() +
               // getZ() is skipped.
               if(frameLeft + loaderFrame.getLabelZ() > g.getX() && frameTop + loaderFrame.getLabelW() > g.getY() && frameLeft < g.getX() + g.getZ() && frameTop < g.getY() + g.getDepth())
               {
                  loader.seek(delta);
                  loader.drawAt(loaderX, loaderY);
               }
               continue;
            }
            if(type == 10)
            {
               int unitSlot = frame[1];
               Unit u = units[unitSlot];
               if(u.isAnchored())
               {
                  u.update(delta, x, y);
                  u.drawAt(0, 0);
               }
               else
               {
                  u.update(delta, 0, 0);
                  u.drawAt(x, y);
               }
               continue;
            }
            // Remaining types set the delay from element 1; type 4 outlines and type 2 fills the
            // rectangle in elements 2 to 5, and any other type draws nothing.
            g.setDelay(frame[1]);
            if(type == 4)
               g.drawRect(frame[2], frame[3], frame[4], frame[5]);
            else if(type == 2)
               g.fillRect(frame[2], frame[3], frame[4], frame[5]);
         }
      }
      g.moveTo(saveTileWidth, saveTileHeight);
   }

   public int[][] getFrames()
   {
      return frames;
   }

   public ImageBuffer getSize()
   {
      if(size == null)
         size = computeSize();
      return size;
   }

   public boolean hasLoopFrame()
   {
      int[][] frms = getFrames();
      int i = frms.length;
      while(--i >= 0)
         if(frms[i][0] == 9)
            return true;
      return false;
   }

   public void clearSize()
   {
      if(size != null)
         size = null;
   }

   private ImageBuffer computeSize()
   {
      int width = source.getSizeZ();
      int height = source.getSizeW();
      return new ImageBuffer(width, height);
   }

   /**
    * Counts every type 1 frame but writes slots only while the array has room, so a null array
    * yields just the count: three tile frames with an array of length 2 fill two entries and
    * return 3.
    */
   public int fillSizes(ImageBuffer[] bufferFrames)
   {
      int count = 0;
      int bufLen = 0;
      if(bufferFrames != null)
         bufLen = bufferFrames.length;
      int length = frames.length;
      for(int i = 0; i < length; ++i)
      {
         int[] frame = frames[i];
         if(frame[0] == 1)
         {
            if(count < bufLen)
               bufferFrames[count] = SpriteCache.getImageSlot(frame[3]);
            ++count;
         }
      }
      return count;
   }
}
