/**
 * A growable int array that also carries the on-screen placement of one card pile: anchor, size,
 * kind, selection, focus and a scroll window. Only the first count entries are live. setAt, getAt
 * and swapAt index the backing array without checking count, and growBy doubles that array through
 * expandArray. Insertions, removals and transfers go through openGap, which shifts the tail and
 * then moves windowStart. computeOffset turns an index into a drawing offset from the kind, the
 * window, maxLength and CardGame's pile gaps.
 */
public class IntList {
   private int[] items;
   private int count;
   public int anchorX;
   public int anchorY;
   private int limit;
   public int selection;
   public int kind;
   private int windowStart;
   private int windowSize;
   public int maxLength;
   public int focus;
   public boolean dirty;
   public boolean disabled;
   public int width;
   public int height;

   public IntList() {
      this(8);
   }

   public IntList(int capacity) {
      // reset(true) overwrites this at once, so a new list starts with kind 4.
      this.kind = 6;
      this.items = new int[capacity];
      this.reset(true);
   }

   /**
    * A partial reset keeps anchor, kind, selection and windowSize; both forms empty the list and
    * set dirty.
    */
   public final void reset(boolean full) {
      this.count = 0;
      this.limit = 0;
      this.windowStart = 0;
      this.focus = -1;
      this.disabled = false;
      if(full) {
         this.anchorX = 0;
         this.anchorY = 0;
         this.kind = 4;
         this.selection = -1;
         this.windowSize = 0;
      }

      this.dirty = true;
   }

   public final int size() {
      return this.count;
   }

   public final void setAt(int index, int value) {
      this.items[index] = value;
   }

   public final void insert(int index, int value) {
      this.openGap(index, 1);
      this.setAt(index, value);
   }

   public final int getAt(int index) {
      return this.items[index];
   }

   public final void swapAt(int first, int second) {
      swap(this.items, first, second);
   }

   public final int pop() {
      // The list must be non-empty; windowStart is then pulled back so it never lies past count.
      int value = this.items[--this.count];
      if(this.windowStart > this.count) {
         this.windowStart = this.count;
      }

      return value;
   }

   public final int removeAt(int index) {
      // removeFromArray shifts the whole rest of the backing array, not only the live entries.
      --this.count;
      if(this.windowStart > this.count) {
         this.windowStart = this.count;
      }

      return removeFromArray(this.items, index);
   }

   public final boolean removeValue(int value) {
      for(int index = 0; index < this.count; ++index) {
         if(this.items[index] == value) {
            this.removeAt(index);
            return true;
         }
      }

      return false;
   }

   public final void push(int value) {
      this.growBy(1);
      this.items[this.count - 1] = value;
      // Keeps the newest windowSize entries in view: windowSize 3, windowStart 0 and a new count
      // of 4 give windowStart 1.
      if(this.windowSize > 0 && this.count > this.windowStart + this.windowSize) {
         this.windowStart = this.count - this.windowSize;
      }

   }

   public final void clear() {
      this.count = 0;
      this.windowStart = 0;
   }

   public final void noop() {
   }

   public final void setSize(int count) {
      this.count = count;
   }

   /**
    * A negative amount closes a gap instead, pulling the entries from index down by -amount.
    * Example: with count 5, openGap(2, 1) gives count 6 with entries 2..4 copied to 3..5, and
    * openGap(3, -2) gives count 3 with entries 3..4 copied to 1..2.
    */
   public final void openGap(int index, int amount) {
      int oldCount = this.count;
      this.growBy(amount);
      int target = index + amount;
      int moved = oldCount - index;
      if(target < 0) {
         moved += target;
         target = 0;
      }

      System.arraycopy(this.items, index, this.items, target, moved);
      if(amount > 0) {
         if(this.windowSize > 0 && this.count > this.windowStart + this.windowSize) {
            this.windowStart = this.count - this.windowSize;
         }
      } else if(this.windowStart > this.count) {
         this.windowStart = this.count;
      }

   }

   private final void growBy(int amount) {
      this.count += amount;
      if(this.count > this.items.length) {
         this.items = expandArray(this.items, this.count);
      }
   }

   public final void transferTail(IntList target, int amount) {
      this.transferTo(this.count - amount, target, target.count, amount);
   }

   /**
    * A negative targetIndex appends, and a negative start means the last entry; amount is then
    * clamped to what remains from start. The target gap is opened and filled before openGap(start
    * + amount, -amount) removes the source entries.
    */
   public final void transferTo(int start, IntList target, int targetIndex, int amount) {
      if(amount != 0) {
         if(targetIndex < 0) {
            targetIndex = target.count;
         }

         if(start < 0) {
            start = this.count - 1;
         }

         if(amount > this.count) {
            amount = this.count;
         }

         if(start + amount > this.count) {
            amount = this.count - start;
         }

         if(amount > 0) {
            target.openGap(targetIndex, amount);
            int base = 0;

            for(int offset = 0; offset < amount; ++offset) {
               target.items[base + offset + targetIndex] = this.items[offset + start];
            }

            this.openGap(start + amount, -amount);
         }
      }
   }

   public final void shuffle() {
      for(int index = 0; index < this.count - 1; ++index) {
         // Each position swaps with one at or after it, picked by GameView.nextRandom(count -
         // index).
         this.swapAt(index, index + GameView.nextRandom(this.count - index));
      }

   }

   public final int peek() {
      return this.count == 0?-2147483648:this.items[this.count - 1];
   }

   public final int getLimit() {
      return this.limit;
   }

   public final void setLimit(int limit) {
      this.limit = limit < 0?0:limit;
   }

   public final int effectiveCount() {
      return this.kind <= 3?this.limit:this.count;
   }

   public final boolean canHold(int extra) {
      // Kind 5 always has room; other kinds need limit to cover count plus extra.
      return this.kind == 5 || this.limit >= this.count + extra;
   }

   public final void setLayout(int anchorX, int anchorY, int kind, int selection, int maxLength, int width, int height) {
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.width = width;
      this.height = height;
      this.setMode(kind, selection, maxLength);
   }

   public final void setMode(int kind, int selection, int maxLength) {
      this.kind = kind;
      this.selection = selection;
      if(maxLength == 0) {
         maxLength = Strings.defaultExtent();
      }

      this.maxLength = maxLength;
   }

   public final void setWindowSize(int windowSize) {
      this.windowSize = windowSize;
   }

   public final void anchorWindow() {
      // The entries present now fall before windowStart, so computeOffset puts them all at offset
      // 0.
      this.windowStart = this.count;
   }

   public final void setItems(int[] items) {
      // The array is adopted, not copied, so later writes to it show in the list.
      this.items = items;
      this.count = items.length;
      if(this.windowSize > 0 && this.count > this.windowStart + this.windowSize) {
         this.windowStart = this.count - this.windowSize;
      }

   }

   public final int[] toArray() {
      int[] copy = new int[this.count];
      System.arraycopy(this.items, 0, copy, 0, this.count);
      return copy;
   }

   public static final void swap(int[] array, int first, int second) {
      int temp = array[first];
      array[first] = array[second];
      array[second] = temp;
   }

   public final int getOffset(int index) {
      return this.computeOffset(index);
   }

   public final int computeOffset(int index) {
      // A negative index means the position just past the last entry.
      if(index < 0) {
         index = this.count;
      }

      switch(this.kind) {
      case 0:
      case 1:
      case 2:
      case 3:
         if(index < this.windowStart || this.windowSize > 0 && index < this.count - this.windowSize) {
            return 0;
         }

         index -= this.windowStart;
         int offset = index * CardGame.pileGap;
         int visible = this.count - this.windowStart;
         if(this.windowSize > 0 && visible > this.windowSize) {
            visible = this.windowSize;
         }

         // Example: pileGap 10, six visible entries and maxLength 40 give fullLength 50, so window
         // index 2 moves from 20 to 20*40/50 = 16.
         int fullLength = (visible - 1) * CardGame.pileGap;
         // squeeze the spacing so the pile fits into maxLength
         if(fullLength > this.maxLength) {
            offset = offset * this.maxLength / fullLength;
         }

         // The focus is compared with the window-relative index.
         if(this.focus >= 0 && index > this.focus) {
            offset += CardGame.minPileGap - CardGame.pileGap;
         }

         return offset;
      case 4:
      case 5:
         return scrollBias(this.count);
      }

      return 0;
   }

   private static int scrollBias(int count) {
      if(count < 2) {
         return 0;
      } else {
         // Division truncates toward zero: counts below 50 give 0, 50 to 74 give -1, and 75 to 99
         // give -2.
         int bias = count * -1 / 25 + 1;
         if(bias > 0) {
            bias = 0;
         }

         return bias;
      }
   }

   public final boolean changeFocus(int focus) {
      boolean changed = this.focus != focus;
      this.focus = focus;
      return changed;
   }

   public static final int[] expandArray(int[] source, int minLength) {
      int newLength;
      // Length 8 with minLength 9 becomes 16; an empty array starts doubling from 1.
      for(newLength = source.length > 0?source.length:1; newLength < minLength; newLength *= 2) {
         ;
      }

      int[] expanded = new int[newLength];
      System.arraycopy(source, 0, expanded, 0, source.length);
      return expanded;
   }

   public static final int removeFromArray(int[] array, int index) {
      int value = array[index];
      System.arraycopy(array, index + 1, array, index, array.length - 1 - index);
      return value;
   }
}
