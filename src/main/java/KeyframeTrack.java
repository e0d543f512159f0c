/*
 * Reads keyframes for one animated value from a DataReader and samples them at a given time. read
 * must run before valueAt or size, because it fills the parallel arrays of key times, curve types
 * and values; the width of each value depends on the interpolation kind. valueAt takes the last
 * key at or before the time and either holds its value or eases toward the next key, by that key's
 * curve type. When looping past the last key, it eases back to key 0 instead.
 */
import java.io.EOFException;

public class KeyframeTrack {
   private int interpolation;
   private int[] values;
   private int[] times;
   private int[] curveTypes;
   private int duration;
   private static final int[] EMPTY_INTS = new int[0];

   public KeyframeTrack(int interpolation, int duration) {
      this.interpolation = interpolation;
      this.duration = duration;
   }

   public void read(DataReader reader, boolean byteValues) throws EOFException {
      int count = reader.readUnsignedByte();
      // A zero count shares the static empty array for all three fields, so valueAt falls back to
      // defaultValue.
      if(count == 0) {
         this.values = EMPTY_INTS;
         this.times = EMPTY_INTS;
         this.curveTypes = EMPTY_INTS;
      } else {
         this.values = new int[count];
         this.times = new int[count];
         this.curveTypes = new int[count];
      }

      for(int index = 0; index < count; ++index) {
         int time = reader.readInt();
         this.times[index] = time;
         this.curveTypes[index] = reader.readUnsignedByte();
         int value = -1;
         // Kinds 0, 3, 4 and 5 read an int per key, and kinds 1 and 2 read a signed byte or short
         // by byteValues; any other kind stores -1.
         if(this.interpolation == 0 || this.interpolation == 3 || this.interpolation == 4) {
            value = reader.readInt();
         } else if(this.interpolation != 1 && this.interpolation != 2) {
            if(this.interpolation == 5) {
               value = reader.readInt() << 0;
            }
         } else if(byteValues) {
            value = reader.readByte();
         } else {
            value = reader.readShort();
         }

         this.values[index] = value;
      }

   }

   private int findSegment(int time) {
      // Scans back from the last key and returns the highest index whose time is at or before the
      // given time, or -1.
      int index = this.times.length;
      while(--index >= 0) {
         if(time >= this.times[index]) {
            return index;
         }
      }

      return -1;
   }

   private int defaultValue() {
      // Used only for an empty track: interpolation 3 or 4 gives 1024, 0 gives its own constant,
      // and others give 0.
      return this.interpolation == 0?-8355712:(this.interpolation != 3 && this.interpolation != 4?0:1024);
   }

   public int valueAt(int time, boolean loop) {
      if(this.times.length == 0) {
         return this.defaultValue();
      } else {
         int segment = this.findSegment(time);
         // Before the first key the track holds the first key's value.
         if(segment < 0) {
            return this.values[0];
         }
         if(this.curveTypes[segment] == 1) {
            return this.values[segment];
         } else {
            int elapsed = time - this.times[segment];
            int result = -1;
            int next = segment + 1;
            int span;
            if(next == this.times.length) {
               // Past the last key a non-looping track holds its value, while a looping one eases
               // back to key 0 over the time left until duration.
               if(!loop) {
                  result = this.values[segment];
                  return result;
               }

               next = 0;
               span = this.duration - this.times[segment];
            } else {
               span = this.times[next] - this.times[segment];
            }

            int from = this.values[segment];
            int to = this.values[next];
            // interpolation 0 holds ARGB colours, which are eased channel by channel
            if(this.curveTypes[segment] == 0) {
               if(this.interpolation == 0) {
                  result = SpriteCache.blendColor(from, to, elapsed, span);
               } else {
                  result = SpriteCache.blendChannel(from, to, elapsed, span);
               }
            } else if(this.curveTypes[segment] == 2) {
               if(this.interpolation == 0) {
                  result = this.lerp(from >>> 24, to >>> 24, elapsed, span) << 24 | this.lerp(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16 | this.lerp(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8 | this.lerp(from & 255, to & 255, elapsed, span);
               } else {
                  result = this.lerp(from, to, elapsed, span);
               }
            } else if(this.curveTypes[segment] == 3) {
               if(this.interpolation == 0) {
                  result = this.easeOut(from >>> 24, to >>> 24, elapsed, span) << 24 | this.easeOut(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16 | this.easeOut(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8 | this.easeOut(from & 255, to & 255, elapsed, span);
               } else {
                  result = this.easeOut(from, to, elapsed, span);
               }
            } else if(this.curveTypes[segment] == 4) {
               if(this.interpolation == 0) {
                  result = this.easeInOut(from >>> 24, to >>> 24, elapsed, span) << 24 | this.easeInOut(from >> 16 & 255, to >> 16 & 255, elapsed, span) << 16 | this.easeInOut(from >> 8 & 255, to >> 8 & 255, elapsed, span) << 8 | this.easeInOut(from & 255, to & 255, elapsed, span);
               } else {
                  result = this.easeInOut(from, to, elapsed, span);
               }
            } else {
               result = -1;
            }

            return result;
         }
      }
   }

   public int size() {
      return this.times.length;
   }

   /**
    * Eases in along the square of elapsed time: 0 to 100 with span 10 and elapsed 5 gives 25/10 =
    * 2, then 100*2/10 = 20.
    */
   private int lerp(int from, int to, int elapsed, int span) {
      return from + (to - from) * (elapsed * elapsed / span) / span;
   }

   /**
    * Starts fast and slows down: 0 to 100, span 10, elapsed 5 gives 100*5/10 = 50, then
    * 50*(5-20)/10 = -75, so 75; elapsed 10 gives exactly 100.
    */
   private int easeOut(int from, int to, int elapsed, int span) {
      return from - (to - from) * elapsed / span * (elapsed - (span << 1)) / span;
   }

   /**
    * Doubling elapsed splits the span into halves, easing in over the first half and out over the
    * second. Example, 0 to 100 with span 10: elapsed 2 gives 5, and elapsed 7 becomes 4 in the
    * second half and gives 80.
    */
   private int easeInOut(int from, int to, int elapsed, int span) {
      elapsed <<= 1;
      if(elapsed < span) {
         return from + (to - from >> 1) * (elapsed * elapsed / span) / span;
      } else {
         elapsed -= span;
         return from - (to - from >> 1) * (elapsed * (elapsed - (span << 1)) / span - span) / span;
      }
   }
}
