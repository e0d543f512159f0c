/**
 * Dynamic integer-array backed stack with windowed views and card-layout helpers.
 *
 * <p>It stores integer values in a growable array and tracks several
 * auxiliary concepts:</p>
 *
 * <ul>
 *   <li><b>Window</b> ({@link #setWindow(int)}) -- if positive, only the
 *       topmost that many items are laid out; {@link #baseIndex} moves up
 *       as the stack grows past it.</li>
 *   <li><b>Base index</b> -- {@link #markCurrent()} records the current
 *       size, and {@link #getPosition(int)} computes rendering offsets
 *       relative to it.</li>
 *   <li><b>Layout mode</b> ({@link #mode}) -- modes 0-3 fan the items out,
 *       modes 4 and 5 use a small fixed offset.</li>
 *   <li><b>Change tracking</b> -- the {@link #changed} flag marks a stack
 *       whose view needs updating.</li>
 * </ul>
 *
 * <p>Items above the {@link #selected} index get extra spacing during fan
 * layout.</p>
 *
 * @see CardGame
 */
public class IntStack {
    /** Backing int array storing the values; grows geometrically as items are added. */
    private int[] data;
    /** Current number of items in the stack. */
    private int size;
    /** Horizontal offset, set by {@link #configure}. */
    public int scrollX;
    /** Vertical offset, set by {@link #configure}. */
    public int scrollY;
    /** Value stored by {@link #setMark(int)}, never negative. */
    private int markedSize;
    /** Focus index, set by {@link #setMode(int, int, int)}. */
    public int focusIndex;
    /** Layout mode: 0-3 fan out, 4-5 stacked. */
    public int mode;
    /** Lowest index laid out by {@link #computePosition(int)}. */
    private int baseIndex;
    /** If positive, the number of topmost items that are laid out. */
    private int windowSize;
    /** Maximum pixel extent of the fan layout. */
    public int limit;
    /** Index after which extra spacing is added (negative for none). */
    public int selected;
    /** Set by {@link #reset(boolean)}. */
    public boolean ready;
    /** Set when the stack has changed. */
    public boolean changed;
    /** Value set by {@link #configure}. */
    public int spacing;
    /** Value set by {@link #configure}. */
    public int padding;

    {
        // The initializer sets 6, but every constructor calls reset(true), which sets 4.
        this.mode = 6;
    }
    
    /**
     * Create a new IntStack with a default initial capacity of 8.
     */
    public IntStack() {
        this(8);
    }
    
    /**
     * Create a new IntStack with a pre-sized backing array.
     *
     * @param initialCapacity the starting capacity of the array
     */
    public IntStack(final int initialCapacity) {
        this.data = new int[initialCapacity];
        this.reset(true);
    }
    
    /**
     * Reset the stack to empty state and optionally restore the layout
     * fields (offsets, mode, focus index, window) to their defaults.
     *
     * @param resetUiState if {@code true}, restores offsets, mode, focus, and window
     */
    public final void reset(final boolean resetUiState) {
        this.size = 0;
        this.markedSize = 0;
        this.baseIndex = 0;
        this.selected = -1;
        this.changed = false;
        if (resetUiState) {
            this.scrollX = 0;
            this.scrollY = 0;
            this.mode = 4;
            this.focusIndex = -1;
            this.windowSize = 0;
        }
        this.ready = true;
    }
    
    /** @return the number of items currently in the stack */
    public final int size() {
        return this.size;
    }
    
    /**
     * Overwrite the element at the given index without changing the size.
     *
     * @param index the array index
     * @param value the new value
     */
    public final void set(final int index, final int value) {
        this.data[index] = value;
    }
    
    /**
     * Insert a value at the given index, shifting the elements above it up.
     *
     * @param index the insertion position (0-based, counts from the bottom)
     * @param value the value to insert
     */
    public final void insert(final int index, final int value) {
        this.shift(index, 1);
        this.set(index, value);
    }
    
    /**
     * Read the value at the given index.
     *
     * @param index the array index
     * @return the stored integer value
     */
    public final int get(final int index) {
        return this.data[index];
    }
    
    /**
     * Swap the elements at two array indices.
     *
     * @param first  first index
     * @param second second index
     */
    public final void swapAt(final int first, final int second) {
        swap(this.data, first, second);
    }
    
    /**
     * Remove and return the top element (highest index).
     *
     * @return the removed top value
     */
    public final int pop() {
        // Popping an empty stack makes the index -1 and throws; callers must check size() first.
        final int value = this.data[--this.size];
        if (this.baseIndex > this.size) {
            this.baseIndex = this.size;
        }
        return value;
    }
    
    /**
     * Push a value onto the top of the stack, growing the backing array
     * if necessary.
     *
     * @param value the value to push
     */
    public final void push(final int value) {
        // ensureCapacity() raises size first, so the new value goes at the new size - 1.
        this.ensureCapacity(1);
        this.data[this.size - 1] = value;
        // With a window, the base index follows the top: a window of 3 over 5 items puts the base
        // at 2.
        if (this.windowSize > 0 && this.size > this.baseIndex + this.windowSize) {
            this.baseIndex = this.size - this.windowSize;
        }
    }
    
    /**
     * Remove all elements, resetting the size and base index to zero.
     * Does not zero the underlying array.
     */
    public final void clear() {
        this.size = 0;
        this.baseIndex = 0;
    }
    
    /**
     * Directly set the logical size, bypassing the backing array.
     *
     * @param size the new logical size
     */
    public final void setSize(final int size) {
        // The backing array is not grown, so a size larger than its capacity makes later get() or
        // pop() calls fail.
        this.size = size;
    }
    
    /**
     * Move the elements from the given offset up to the old top by the
     * given amount and change the logical size by the same amount,
     * growing the backing array if needed.
     *
     * @param offset array index where the shift begins
     * @param delta  how many positions to shift (positive = up, negative = down)
     */
    public final void shift(final int offset, final int delta) {
        final int size = this.size;
        // With a negative delta, ensureCapacity() shrinks the size before the copy; length is
        // taken from the size saved beforehand.
        this.ensureCapacity(delta);
        int target = offset + delta;
        int length = size - offset;
        // When moving down past index 0, the copied length is cut so the copy starts at 0.
        if (target < 0) {
            length += target;
            target = 0;
        }
        System.arraycopy(this.data, offset, this.data, target, length);
        if (delta > 0) {
            if (this.windowSize > 0 && this.size > this.baseIndex + this.windowSize) {
                this.baseIndex = this.size - this.windowSize;
            }
        }
        else if (this.baseIndex > this.size) {
            this.baseIndex = this.size;
        }
    }
    
    /**
     * Add to the logical size and grow the backing array with
     * {@link #growArray(int[], int)} if it no longer fits.
     *
     * @param additional number of entries to add to the size
     */
    private final void ensureCapacity(final int additional) {
        this.size += additional;
        if (this.size <= this.data.length) {
            return;
        }
        // growArray() doubles the length starting from the current one, or from 1 for a
        // zero-capacity array.
        this.data = growArray(this.data, this.size);
    }
    
    /**
     * Move a specified number of items from the top of this stack onto
     * the top of another stack.
     *
     * @param target destination stack
     * @param count  number of items to transfer from the top
     */
    public final void transferTo(final IntStack target, final int count) {
        this.transferRange(this.size - count, target, target.size, count);
    }
    
    /**
     * Move a contiguous range of items from this stack to a specific
     * index in another stack.
     *
     * @param srcIndex source start index (or negative for the top item of this stack)
     * @param target   destination stack
     * @param dstIndex destination insertion index (or negative to append at the top)
     * @param count    number of items to move
     */
    public final void transferRange(final int srcIndex, final IntStack target, final int dstIndex, final int count) {
        if (count == 0) {
            return;
        }
        int to;
        if ((to = dstIndex) < 0) {
            to = target.size;
        }
        int from;
        if ((from = srcIndex) < 0) {
            from = this.size - 1;
        }
        int moved = count;
        // The count is clamped twice, to the stack size and to what lies above from, so overlong
        // requests move only what exists.
        if (moved > this.size) {
            moved = this.size;
        }
        if (from + moved > this.size) {
            moved = this.size - from;
        }
        if (moved <= 0) {
            return;
        }
        // Room is opened in the target before copying, and only afterward is the gap in the source
        // closed.
        target.shift(to, moved);
        int slot = 0;
        for (int k = 0; k < moved; ++k) {
            slot = k + to;
            target.data[slot] = this.data[k + from];
        }
        this.shift(from + moved, -moved);
    }
    
    /**
     * Randomise the order of the elements in place using a
     * Fisher-Yates shuffle driven by {@link MathUtil#nextRandom(int)}.
     */
    public final void shuffle() {
        for (int i = 0; i < this.size - 1; ++i) {
            // The index ranges from i to size - 1, including i itself, which keeps every
            // permutation equally likely, provided nextRandom(n) returns values in 0 to n - 1.
            this.swapAt(i, i + MathUtil.nextRandom(this.size - i));
        }
    }
    
    /**
     * Return the topmost element without removing it.
     *
     * @return top element value, or {@link Integer#MIN_VALUE} if empty
     */
    public final int peek() {
        if (this.size == 0) {
            // MIN_VALUE signals an empty stack; masking it with 0xF yields 0.
            return Integer.MIN_VALUE;
        }
        return this.data[this.size - 1];
    }
    
    /** @return the value stored by {@link #setMark(int)} */
    public final int getMark() {
        return this.markedSize;
    }
    
    /**
     * Store a mark value, clamping negative values to zero.
     *
     * @param mark the value to record
     */
    public final void setMark(final int mark) {
        this.markedSize = ((mark < 0) ? 0 : mark);
    }
    
    /** @return the mark in modes 0-3, otherwise the actual size */
    public final int getVisibleCount() {
        return (this.mode <= 3) ? this.markedSize : this.size;
    }
    
    /**
     * Check whether the mark allows the specified additional items.
     *
     * @param n additional items needed
     * @return true in mode 5, or if the mark is at least the size plus {@code n}
     */
    public final boolean hasRoom(final int n) {
        // In mode 5 this always returns true; otherwise the mark acts as a capacity.
        return this.mode == 5 || this.markedSize >= this.size + n;
    }
    
    /**
     * Configure the full layout state of the stack in one call.
     *
     * @param scrollX    horizontal offset
     * @param scrollY    vertical offset
     * @param mode       layout mode
     * @param focusIndex initial focus index
     * @param limit      maximum pixel extent (0 = use the default extent)
     * @param spacing    spacing value
     * @param padding    padding value
     */
    public final void configure(final int scrollX, final int scrollY, final int mode, final int focusIndex, final int limit, final int spacing, final int padding) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.spacing = spacing;
        this.padding = padding;
        this.setMode(mode, focusIndex, limit);
    }
    
    /**
     * Set the layout mode and focus index.
     *
     * @param mode       layout mode
     * @param focusIndex focus index
     * @param limit      maximum pixel extent (0 = default to {@link Archive#getDefaultExtent()})
     */
    public final void setMode(int mode, final int focusIndex, int limit) {
        this.mode = mode;
        this.focusIndex = focusIndex;
        if (limit == 0) {
            limit = Archive.getDefaultExtent();
        }
        this.limit = limit;
    }
    
    /**
     * Set the window size.
     *
     * <p>When positive, only the topmost {@code windowSize} items are laid
     * out.</p>
     *
     * @param windowSize number of items laid out (0 = unlimited)
     */
    public final void setWindow(final int windowSize) {
        this.windowSize = windowSize;
    }
    
    /** Save the current size as the base index from which
     * {@link #computePosition(int)} computes relative offsets. */
    public final void markCurrent() {
        this.baseIndex = this.size;
    }
    
    /**
     * Replace the entire backing array with an external array.
     * The array length becomes the new logical size.
     *
     * @param newData the external int array to use
     */
    public final void setData(final int[] newData) {
        // The array is used directly, not copied, so later changes by the caller show up in this
        // stack.
        this.data = newData;
        this.size = this.data.length;
        if (this.windowSize > 0 && this.size > this.baseIndex + this.windowSize) {
            this.baseIndex = this.size - this.windowSize;
        }
    }
    
     /** @return a copy of the current logical contents as a new array */
    public final int[] toArray() {
        final int[] array = new int[this.size];
        System.arraycopy(this.data, 0, array, 0, this.size);
        return array;
    }
    
    /**
     * Swap two entries in an external int array. Static utility.
     *
     * @param array  data array to modify
     * @param first  first index
     * @param second second index
     */
    public static final void swap(final int[] array, final int first, final int second) {
        final int tmp = array[first];
        array[first] = array[second];
        array[second] = tmp;
    }
    
    /**
     * Compute the pixel position of the item at the given index.
     *
     * @param index the array index of the item
     * @return pixel offset in the layout direction
     * @see #computePosition(int)
     */
    public final int getPosition(final int index) {
        return this.computePosition(index);
    }
    
    /**
     * Compute an item's pixel position within the stack.
     *
     * <p>In modes 0-3, items from the base index on are spaced by
     * {@link CardGame#fanStep}, squeezed to fit {@link #limit}, with extra
     * space after the {@link #selected} index. Modes 4 and 5 return the
     * offset from {@link #computeOffset(int)}.</p>
     *
     * @param index item index (negative for the current size)
     * @return pixel position relative to the pile origin
     */
    public final int computePosition(int index) {
        if (index < 0) {
            index = this.size;
        }
        switch (this.mode) {
            case 4:
            case 5: {
                // Modes 4 and 5 ignore the index and use the stack size.
                return computeOffset(this.size);
            }
            case 0:
            case 1:
            case 2:
            case 3: {
                // Items below the base or outside the window all get position 0.
                if (index < this.baseIndex || (this.windowSize > 0 && index < this.size - this.windowSize)) {
                    return 0;
                }
                index -= this.baseIndex;
                int offset = index * CardGame.fanStep;
                int visible = this.size - this.baseIndex;
                if (this.windowSize > 0 && visible > this.windowSize) {
                    visible = this.windowSize;
                }
                final int span = (visible - 1) * CardGame.fanStep;
                if (span > this.limit) {
                    // The fan is squeezed into the limit: with a step of 20, 6 visible items and a
                    // limit of 50, the span is 100, so index 3 goes from 60 to 30.
                    offset = offset * this.limit / span;
                }
                if (this.selected >= 0 && index > this.selected) {
                    // Items after the selected one are shifted out to the full maxStep.
                    offset += CardGame.maxStep - CardGame.fanStep;
                }
                return offset;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Offset used by modes 4 and 5; it shrinks as the stack grows.
     *
     * @param count number of items in the stack
     * @return 0 for fewer than two items, otherwise a non-positive offset
     */
    private static int computeOffset(final int count) {
        int offset = 0;
        if (count >= 2) {
            // Integer division makes this 1 for counts below 25 (clamped to 0) and -1 at 50.
            offset = count * -1 / 25 + 1;
            if (offset > 0) {
                offset = 0;
            }
        }
        return offset;
    }
    
    /**
     * Set the selected index to an arbitrary value.
     *
     * @param index the item to select (or -1 to clear)
     * @return true if the selection actually changed
     */
    public final boolean setFocus(final int index) {
        final boolean changed = this.selected != index;
        this.selected = index;
        return changed;
    }
    
    /**
     * Copy an int array into a new one of at least the target size.
     *
     * <p>The length doubles from the source length (at least 1) until it
     * reaches the target size.</p>
     *
     * @param source     source array
     * @param targetSize minimum required size
     * @return a new array of at least {@code targetSize} elements
     */
    public static final int[] growArray(final int[] source, final int targetSize) {
        int length = Math.max(source.length, 1);
        // Starting from at least 1 lets the loop reach any positive target.
        while (length < targetSize) {
            length *= 2;
        }
        final int[] array = new int[length];
        System.arraycopy(source, 0, array, 0, source.length);
        return array;
    }
}
