/*
 * Loads colour palettes and decodes images into a shared frame cache, held in parallel arrays
 * keyed by resource id, format and scale level, plus a separate table of animated sprite slots.
 * cacheEntry either decodes at once or queues a five-int record, and preloadNext decodes one
 * queued record per call in resource-id order. tick adjusts per-frame use counts from a sprite's
 * cells; releaseUnused then frees zero-count frames and marks their key -1 so cacheEntry can reuse
 * the index. loadTables must run before any palette-indexed format is decoded. The cursor field is
 * shared, so opening a sprite without keepCursor restarts the preload position.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
   // Pending decode requests, five ints each: frame index, resource id, format, transform, scale.
   private static int[] entries;
   /**
    * Number of five-int records in entries, so entryCount * 5 ints are in use.
    */
   private static int entryCount;
   /**
    * Index of the next record preloadNext decodes; openSprite sets it back to 0 unless keepCursor
    * is set.
    */
   private static int cursor;
   /**
    * frames, keys, flags, levels and useCounts are parallel by index: the decoded Bitmap (or
    * null), its resource id, format byte, level (scale - 1) << 8 and reference count. Only the
    * first frames.size() indexes are searched, and the arrays double together when frames.size()
    * reaches their length.
    */
   private static Vector frames = new Vector(286, 286);
   private static short[] useCounts = new short[286];
   private static int[] keys = new int[286];
   private static byte[] flags = new byte[286];
   private static short[] levels = new short[286];
   /**
    * One ARGB table per palette, selected by the format byte for any format other than 253, 254
    * and 255.
    */
   private static int[][] palettes;
   /**
    * slots, slotCounts and slotKeys are parallel by slot index: the AnimatedSprite, its use count
    * and the resource it was opened from; createSlot creates them on first use.
    */
   private static Vector slots;
   private static short[] slotCounts;
   private static int[] slotKeys;
   /**
    * Non-null marker stored in a slot while openSprite builds its sprite, so the slot reads as
    * occupied until the AnimatedSprite replaces it.
    */
   private static Object placeholder;

   public static void loadTables() {
      DataReader index;
      // The index resource holds one id per four bytes, so length >> 2 is the palette count; e.g.
      // 40 bytes gives 10 palettes.
      int paletteCount = (index = DataStore.openReader(1114118)).length() >> 2;
      palettes = new int[paletteCount][];

      for(int i = 0; i < paletteCount; ++i) {
         // A read failure is swallowed, leaving this palette null or partly filled while the loop
         // moves on to the next one.
         try {
            DataReader reader = DataStore.openReader(index.readId());
            // Three bytes per colour, in red, green, blue order; each becomes an opaque ARGB int.
            int colorCount = reader.length() / 3;
            palettes[i] = new int[colorCount];

            for(int j = 0; j < colorCount; ++j) {
               int red = reader.readByte();
               int green = reader.readByte();
               int blue = reader.readByte();
               palettes[i][j] = -16777216 | red << 16 | green << 8 | blue;
            }

            // the first palette entry is transparent
            palettes[i][0] = 0;
         } catch (IOException e) {
         }
      }

   }

   /**
    * Restarts preloadNext at the first queued record without dropping the queue.
    */
   public static void resetCursor() {
      cursor = 0;
   }

   public static FrameData openSprite(int resourceId) {
      return openSprite(resourceId, false);
   }

   /**
    * Wraps the IOException from FrameData in an unchecked RuntimeException carrying e.toString(),
    * so callers need no throws clause. With keepCursor false the preload cursor is rewound before
    * the sprite opens; the flag is also passed on to FrameData.
    */
   public static FrameData openSprite(int resourceId, boolean keepCursor) {
      if (!keepCursor) {
         cursor = 0;
      }

      FrameData sprite = null;

      try {
         sprite = new FrameData(resourceId, keepCursor);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }

      return sprite;
   }

   public static FrameData[] openSprites(int[] resourceIds) {
      return openSprites(resourceIds, false);
   }

   /**
    * Opens each id in order with the same keepCursor flag; the first failing id throws and no
    * array is returned.
    */
   public static FrameData[] openSprites(int[] resourceIds, boolean keepCursor) {
      FrameData[] sprites = new FrameData[resourceIds.length];

      for(int i = 0; i < resourceIds.length; ++i) {
         sprites[i] = openSprite(resourceIds[i], keepCursor);
      }

      return sprites;
   }

   public static Image getImage(int resourceId) {
      return loadFrame(resourceId).image;
   }

   /**
    * Returns null for resourceId -1.
    */
   public static Bitmap loadFrame(int resourceId) {
      Bitmap bitmap = null;
      if (resourceId != -1) {
         DataReader reader;
         // A six-byte resource is a reference: the high nibble of its first byte plus one is the
         // scale, followed by an image id and a format byte. For example, a first byte of 0x10
         // gives scale 2, which is passed as 2048.
         if ((reader = DataStore.openReader(resourceId)).length() == 6) {
            try {
               int scale = (reader.readByte() >> 4) + 1;
               int imageId = reader.readId();
               bitmap = decodeImage(imageId, reader.readByte(), 0, scale << 10, -1);
            } catch (IOException e) {
               throw new RuntimeException(e.toString());
            }
         } else {
            // Any other length is opened as a sprite with keepCursor true, so the preload position
            // is kept; only the first bitmap of layer 0 is taken before the sprite is released.
            FrameData sprite = openSprite(resourceId, true);
            Bitmap[] result = new Bitmap[1];
            sprite.getLayer(0).fillBitmaps(result);
            bitmap = result[0];
            sprite.release();
         }
      }

      return bitmap;
   }

   /**
    * Looks up or creates the cache index for a resource at a given format and scale, writing the
    * index to result[0] and attribute to result[1]. The level key is (scale - 1) << 8, e.g. scale
    * 2 gives 256, so the same image at two scales takes two indexes. With immediate false the
    * frame stays null until preloadNext decodes it.
    */
   public static void cacheEntry(int resourceId, int format, int attribute, int scale, boolean immediate, int[] result) {
      result[1] = 0;
      int level = scale - 1 << 8;
      int found;
      if ((found = findEntry(resourceId, format, level)) == -1) {
         int slot;
         // Key -1 marks an index freed by releaseUnused, and findEntry matches it whatever its
         // format and level; a freed index is reused before anything is appended.
         if ((slot = findEntry(-1, 0, 0)) == -1) {
            // With no free index, the entry is appended at frames.size(), doubling the four arrays
            // first when they are full, e.g. from 286 to 572.
            if ((slot = frames.size()) == keys.length) {
               int newLength = slot << 1;
               int[] newKeys = new int[newLength];
               byte[] newFlags = new byte[newLength];
               short[] newUseCounts = new short[newLength];
               short[] newLevels = new short[newLength];
               System.arraycopy(keys, 0, newKeys, 0, slot);
               System.arraycopy(flags, 0, newFlags, 0, slot);
               System.arraycopy(useCounts, 0, newUseCounts, 0, slot);
               System.arraycopy(levels, 0, newLevels, 0, slot);
               keys = newKeys;
               flags = newFlags;
               useCounts = newUseCounts;
               levels = newLevels;
            }

            useCounts[slot] = 0;
         }

         keys[slot] = resourceId;
         flags[slot] = (byte)format;
         levels[slot] = (short)level;
         // Only an appended index needs a new Vector element; a reused index already has one, left
         // null by releaseUnused.
         if (slot == frames.size()) {
            frames.addElement((Object)null);
         }

         if (immediate) {
            Bitmap bitmap = decodeImage(resourceId, format, 0, scale << 10, -1);
            frames.setElementAt(bitmap, slot);
         } else {
            // Queue storage is created on first use with room for 286 records and is discarded by
            // preloadNext once drained.
            if (entries == null) {
               entries = new int[1430];
            }

            int pos;
            // Doubles the array when the next record would start past its end.
            if ((pos = entryCount * 5) == entries.length) {
               int[] grown = new int[entries.length << 1];
               System.arraycopy(entries, 0, grown, 0, pos);
               entries = grown;
            }

            entries[pos] = slot;
            entries[pos + 1] = resourceId;
            entries[pos + 2] = format;
            entries[pos + 3] = 0;
            entries[pos + 4] = scale;
            ++entryCount;

            // keep the queue sorted by resource id
            for(; pos > 0 && entries[pos + 1] < entries[pos + 1 - 5]; pos -= 5) {
               for(int n = 0; n < 5; ++n) {
                  int tmp = entries[pos + n];
                  entries[pos + n] = entries[pos - 5 + n];
                  entries[pos - 5 + n] = tmp;
               }
            }
         }

         result[0] = slot;
         result[1] = attribute;
      } else {
         result[0] = found;
         result[1] = attribute;
      }
   }

   public static int getCount() {
      return entryCount;
   }

   /**
    * Decodes the record at cursor unless its index already holds a bitmap, then advances; after
    * the last record the queue is dropped and getCount returns 0. At least one record must be
    * queued, because entries is null once the queue is empty. Scale is stored as a plain factor
    * and shifted into the 1024-based fixed point here.
    */
   public static void preloadNext() {
      int pos = cursor * 5;
      int slot;
      if (getFrame(slot = entries[pos++]) == null) {
         Bitmap bitmap = decodeImage(entries[pos++], entries[pos++], entries[pos++], entries[pos] << 10, -1);
         frames.setElementAt(bitmap, slot);
      }

      if (++cursor == entryCount) {
         entries = null;
         cursor = 0;
         entryCount = 0;
      }

   }

   /**
    * Reads a two-byte big-endian width followed by pixel data whose row count comes from the data
    * length, expands the data to ARGB ints, then applies scaling and the transform. scale is fixed
    * point, with 1024 meaning 1:1.
    */
   private static Bitmap decodeImage(int resourceId, int format, int transform, int scale, int reserved) {
      // format 253 wraps the resource as is, 254 is RGB, 255 is ARGB, anything else selects a palette
      if (format == 253) {
         return new Bitmap(resourceId);
      }

      byte[] data;
      int width = (data = DataStore.readBytes(resourceId))[0] << 8 | data[1] & 255;
      int[] palette = null;
      int mode;
      int offset;
      int height;
      if (format != 254 && format != 255) {
         offset = 10;
         // Palette images carry one index byte per pixel after a ten-byte header; e.g. width 16
         // with 266 bytes gives (266 - 10) / 16 = 16 rows.
         height = (data.length - 10) / width;
         palette = palettes[format];
         mode = -1;
      } else {
         mode = format;
         offset = 2;
         // Width times rows times 3 (or 4) bytes follow the two width bytes; e.g. width 4 with 26
         // bytes gives 24 / 4 = 6, so 2 rows of RGB.
         int bytesPerRow = (data.length - 2) / width;
         if (format == 254) {
            height = bytesPerRow / 3;
         } else {
            height = bytesPerRow >> 2;
         }
      }

      int rowWidth = width;
      int rowCount = height;
      int[] pixels = new int[rowWidth * rowCount];
      int index = 0;
      int row = rowCount;

      while(--row >= 0) {
         // Palette pixels are looked up directly, so index 0 maps to the transparent entry set in
         // loadTables.
         if (mode == -1) {
            int col = rowWidth;
            while(--col >= 0) {
               pixels[index++] = palette[data[offset++] & 255];
            }
            continue;
         }

         int col = rowWidth;
         while(--col >= 0) {
            int red = (data[offset++] & 255) << 16;
            int green = (data[offset++] & 255) << 8;
            int blue = data[offset++] & 255;
            int alpha = -16777216;
            // Only ARGB data carries a fourth byte per pixel, read after blue; RGB pixels stay
            // opaque.
            if (mode == 255) {
               alpha = (data[offset++] & 255) << 24;
            }

            pixels[index++] = alpha | red | green | blue;
         }
      }

      // nearest-neighbour scaling, 1024 means 1:1
      if (scale != 1024) {
         int scaledWidth = scaleDim(rowWidth, scale);
         int scaledHeight = scaleDim(rowCount, scale);
         int[] scaled = new int[scaledWidth * scaledHeight];
         int target = 0;

         for(int y = 0; y < scaledHeight; ++y) {
            // Source row and column are picked by integer division; e.g. a 3-wide row at scale
            // 2048 becomes 6 wide, and target x 5 reads source column 5 * 3 / 6 = 2.
            int rowStart = y * rowCount / scaledHeight * rowWidth;

            for(int x = 0; x < scaledWidth; ++x) {
               scaled[target++] = pixels[rowStart + x * rowWidth / scaledWidth];
            }
         }

         pixels = scaled;
         rowWidth = scaledWidth;
         rowCount = scaledHeight;
      }

      if (transform != 0) {
         // With both low bits set, reversing the whole array swaps pixel k with pixel total - 1 -
         // k, which mirrors both axes in a single pass.
         if ((transform & 3) == 3) {
            // rotate by 180 degrees
            int front = 0;
            int total = rowWidth * rowCount;
            int half = total >> 1;
            int back = total - 1;

            while(back >= half) {
               int tmp = pixels[back];
               pixels[back--] = pixels[front];
               pixels[front++] = tmp;
            }
         } else if ((transform & 1) != 0) {
            // mirror horizontally
            int halfWidth = rowWidth >> 1;
            int pos = 0;
            int rows = rowCount;

            while(--rows >= 0) {
               int end = pos + rowWidth - 1;
               int stop = pos + halfWidth;

               while(pos < stop) {
                  int tmp = pixels[pos];
                  pixels[pos++] = pixels[end];
                  pixels[end--] = tmp;
               }

               // After the first half of a row is swapped, pos sits at the row's middle; this step
               // skips to the next row's start, passing over the middle pixel of an odd width.
               pos += rowWidth - halfWidth;
            }
         } else {
            // flip vertically
            int lastRow = (rowCount - 1) * rowWidth;
            // Each column is swapped top to bottom over rowCount / 2 rows, so the middle row of an
            // odd height stays in place.
            int halfRows = (rowCount >> 1) * rowWidth;
            int col = rowWidth;

            while(--col >= 0) {
               int top = col;
               int bottom = lastRow + col;
               int stop = top + halfRows;

               while(top < stop) {
                  int tmp = pixels[top];
                  pixels[top] = pixels[bottom];
                  pixels[bottom] = tmp;
                  top += rowWidth;
                  bottom -= rowWidth;
               }
            }
         }
      }

      // The size is recomputed from the unscaled width and height with scaleDim, which gives the
      // same values as the scaled buffer. Alpha processing is off only for RGB data (254).
      return new Bitmap(Image.createRGBImage(pixels, scaleDim(width, scale), scaleDim(height, scale), mode != 254));
   }

   /**
    * Applies a 1024-based factor, truncating and clamping to at least 1; e.g. 3 at 512 gives 1,
    * and 1 at 512 gives 0, raised to 1.
    */
   private static int scaleDim(int size, int scale) {
      int scaled;
      return (scaled = size * scale >> 10) > 0 ? scaled : 1;
   }

   /**
    * For each layer that is not linked, adds delta to the use count of each cell referencing a
    * cached frame (type 1, index in entry[3]), clamped at 0. It also adds delta to the count of
    * each animated slot (type 9, index in entry[4]). A slot whose count reaches 0 or below has its
    * sprite released and its element set to null. Frames are only freed later, by releaseUnused.
    */
   public static void tick(FrameData sprite, int delta) {
      if (sprite != null) {
         int layer = sprite.getLayerCount();

         while(--layer >= 0) {
            if (!sprite.isLayerLinked(layer)) {
               int[][] cells;
               int cell = (cells = sprite.getLayer(layer).getCells()).length;

               while(--cell >= 0) {
                  int[] entry;
                  int type;
                  if ((type = (entry = cells[cell])[0]) == 1) {
                     int frame = entry[3];
                     int count;
                     if ((count = useCounts[frame] + delta) < 0) {
                        count = 0;
                     }

                     useCounts[frame] = (short)count;
                  } else if (type == 9) {
                     int slot = entry[4];
                     slotCounts[slot] += delta;
                     if (slotCounts[slot] <= 0) {
                        slotCounts[slot] = 0;
                        AnimatedSprite animation;
                        if ((animation = getSlot(slot)) != null) {
                           animation.release();
                           slots.setElementAt((Object)null, slot);
                        }
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Scans from the highest index down, so the last matching index wins. Any key other than -1
    * must match key, format (compared as an unsigned byte) and level.
    */
   private static int findEntry(int key, int format, int level) {
      int index = frames.size();

      while(--index >= 0) {
         if (keys[index] == key && (key == -1 || format == (flags[index] & 255) && level == levels[index])) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Drops each decoded frame whose use count is 0 and frees its index with key -1; queued indexes
    * that are still null are left alone.
    */
   public static void releaseUnused() {
      int index = frames.size();

      while(--index >= 0) {
         if (useCounts[index] == 0 && getFrame(index) != null) {
            frames.setElementAt((Object)null, index);
            keys[index] = -1;
         }
      }
   }

   /**
    * Returns a slot index holding a fresh AnimatedSprite for the resource, set to sequence 0
    * before it is stored. If another live slot shows the same resource, its current frame data is
    * copied instead of opening the resource again. The first null slot is reused, otherwise one is
    * appended, doubling slotKeys and slotCounts when the index reaches their length.
    */
   public static int createSlot(int resourceId, boolean keepCursor) {
      if (slotKeys == null) {
         slotKeys = new int[286];
         slotCounts = new short[286];
         slots = new Vector(286);
      }

      int size = slots.size();
      AnimatedSprite animation = null;

      // reuse the frame data of a slot already showing the same resource
      for(int i = 0; i < size; ++i) {
         if (resourceId == slotKeys[i] && slots.elementAt(i) != null) {
            FrameData copy = getSlot(i).getCurrentFrame().copy();
            animation = new AnimatedSprite(copy);
            break;
         }
      }

      int slot = 0;

      while(slot < size && slots.elementAt(slot) != null) {
         ++slot;
      }

      if (slot >= slotKeys.length) {
         int length = slotKeys.length;
         int newLength;
         short[] newCounts = new short[newLength = length << 1];
         int[] newKeys = new int[newLength];
         System.arraycopy(slotCounts, 0, newCounts, 0, length);
         System.arraycopy(slotKeys, 0, newKeys, 0, length);
         slotCounts = newCounts;
         slotKeys = newKeys;
      }

      if (slot == size) {
         slots.addElement((Object)null);
      }

      if (placeholder == null) {
         placeholder = new Object();
      }

      if (animation == null) {
         slots.setElementAt(placeholder, slot);
         FrameData sprite = openSprite(resourceId, keepCursor);
         animation = new AnimatedSprite(sprite);
      }

      animation.setSequence(0, -2, false);
      slots.setElementAt(animation, slot);
      slotKeys[slot] = resourceId;
      return slot;
   }

   /**
    * Returns null for an index that is queued but not yet decoded, or that has been freed.
    */
   public static Bitmap getFrame(int index) {
      return (Bitmap)frames.elementAt(index);
   }

   public static AnimatedSprite getSlot(int index) {
      return (AnimatedSprite)slots.elementAt(index);
   }

   /**
    * Interpolates each channel separately; green stays at its shifted position and is masked back.
    * E.g. from 0xFF000000 to 0xFFFFFFFF at step 1 of 2 gives alpha 255, red 127, green 0x7F80
    * masked to 0x7F00 and blue 127, so 0xFF7F7F7F. Alpha is read with >>> so it stays unsigned.
    */
   public static int blendColor(int from, int to, int step, int steps) {
      return lerp(from >>> 24, to >>> 24, step, steps) << 24 | lerp(from >> 16 & 255, to >> 16 & 255, step, steps) << 16 | lerp(from & 0xff00, to & 0xff00, step, steps) & 0xff00 | lerp(from & 255, to & 255, step, steps);
   }

   /**
    * Integer division truncates toward zero; step 0 returns from, step equal to steps returns to,
    * and steps 0 throws ArithmeticException.
    */
   public static int lerp(int from, int to, int step, int steps) {
      return from + (to - from) * step / steps;
   }
}
