/**
 * Keeps one pile of card values in a growable int array, with a parallel array of per-card layout
 * offsets and the size, scroll and window fields that decide which cards fan out. Mutators such as
 * push, setItem, insertGap, popAt and transferRange keep both arrays aligned and re-clamp
 * scrollOffset when size changes. computeOffset derives each card's target offset from mode,
 * scale, scrollOffset, windowSize and the key given to updateCosts. updateCosts eases the stored
 * offsets toward those targets, recomputeCosts snaps them, and scoreAt reads them back. Modes 4
 * and 5, or forceCompute, skip the stored offsets and compute on demand.
 */
public final class CardColumn {
    int[] values;
    int size;
    /**
     * Entry i is the layout offset of card i. push, setItem and transferRange store plain
     * stackWidth steps, while recomputeCosts and updateCosts store Gfx fixed-point values, which
     * scoreAt reads back.
     */
    int[] offsets;
    public int pivotX;
    public int pivotY;
    /**
     * Capacity limit checked by hasRoomFor outside mode 5; setLowerBound keeps it at zero or
     * above.
     */
    int lowerBound;
    public int animTarget;
    /**
     * Replaced by 4 as soon as a constructor runs reset(true).
     */
    public int mode = 6;
    /**
     * Cards below this index collapse to offset 0 in modes 0–3; every shrink clamps it to at most
     * size.
     */
    int scrollOffset;
    /**
     * When positive, only the last windowSize cards fan out; push and a growing insertGap slide
     * scrollOffset forward to keep them in view.
     */
    int windowSize;
    public int scale;
    /**
     * Set by updateCosts; in modes 0–3, cards after this relative index get the minOverlap spacing
     * instead, and -1 turns that off.
     */
    private int lastKey;
    public boolean locked;
    public int wrapWidth;
    public int wrapHeight;
    /**
     * Makes scoreAt compute offsets live in every mode.
     */
    boolean forceCompute;

    public CardColumn() {
        this(8);
    }

    public CardColumn(int capacity) {
        this.values = new int[capacity];
        this.offsets = new int[capacity];
        reset(true);
    }

    /**
     * A partial reset empties and unlocks the pile but keeps geometry, mode and window; a full one
     * also restores mode 4 and animTarget -1.
     */
    public final void reset(boolean full) {
        this.size = 0;
        this.lowerBound = 0;
        this.scrollOffset = 0;
        this.lastKey = -1;
        this.locked = false;
        if (full) {
            this.pivotX = 0;
            this.pivotY = 0;
            this.mode = 4;
            this.animTarget = -1;
            this.windowSize = 0;
        }

    }

    /**
     * insertGap grows size by one and shifts the old card at index to index + 1, so the new card
     * takes that neighbour's offset. Appended at the end it sits one stackWidth past the previous
     * card, and as the only card it sits at 0.
     */
    public final void setItem(int index, int value) {
        insertGap(index, 1);
        int slot = index;
        CardColumn self = this;
        self.values[slot] = value;
        if (self.size == 1) {
            self.offsets[slot] = 0;
        } else if (slot < self.size - 1) {
            self.offsets[slot] = self.offsets[slot + 1];
        } else {
            self.offsets[slot] = self.offsets[slot - 1]
                    + CardGame2.stackWidth;
        }

    }

    /**
     * Size shrinks first, so scrollOffset is clamped against the new count; both arrays then shift
     * left and the removed value is returned.
     */
    public final int popAt(int index) {
        --this.size;
        if (this.scrollOffset > this.size) {
            this.scrollOffset = this.size;
        }

        removeElement(this.offsets, index);
        return removeElement(this.values, index);
    }

    /**
     * Removes only the first match; returns false and changes nothing when the value is absent.
     */
    public final boolean removeValue(int value) {
        for (int idx = 0; idx < this.size; ++idx) {
            if (this.values[idx] == value) {
                popAt(idx);
                return true;
            }
        }

        return false;
    }

    public final void push(int value) {
        // Raises size by one before the writes, so size - 1 is the new top slot.
        ensureCapacity(1);
        this.values[this.size - 1] = value;
        this.offsets[this.size - 1] = this.size == 1 ? 0
                : this.offsets[this.size - 2] + CardGame2.stackWidth;
        // Example: windowSize 3, scrollOffset 0 and a new size of 4 give scrollOffset 1, keeping
        // the last three cards fanned.
        if (this.windowSize > 0
                && this.size > this.scrollOffset + this.windowSize) {
            this.scrollOffset = this.size - this.windowSize;
        }

    }

    /**
     * lowerBound, lastKey and the stored offsets are left as they are.
     */
    public final void clear() {
        this.size = 0;
        this.scrollOffset = 0;
    }

    public final void recomputeCosts() {
        for (int idx = 0; idx < this.size; ++idx) {
            this.offsets[idx] = Gfx.toFixed(computeOffset(idx));
        }

    }

    /**
     * A positive count opens count empty slots at index by shifting the tail up. A negative count,
     * called as insertGap(from + n, -n), shifts the tail down over n cards and shrinks size,
     * because ensureCapacity adds the negative amount.
     */
    public final void insertGap(int index, int count) {
        int oldSize = this.size;
        ensureCapacity(count);
        int dest = index + count;
        int moved = oldSize - index;
        // Handles a negative count whose removed range would start before slot 0 by shortening the
        // copy by that overshoot.
        if (dest < 0) {
            moved += dest;
            dest = 0;
        }

        System.arraycopy(this.values, index, this.values, dest, moved);
        System.arraycopy(this.offsets, index, this.offsets, dest, moved);
        // Growth keeps the fanned window at the end; shrinking only clamps scrollOffset to the new
        // size.
        if (count > 0) {
            if (this.windowSize > 0
                    && this.size > this.scrollOffset + this.windowSize) {
                this.scrollOffset = this.size - this.windowSize;
            }
        } else if (this.scrollOffset > this.size) {
            this.scrollOffset = this.size;
        }

    }

    /**
     * Changes size by n, which may be negative, and only ever grows the arrays, both to the same
     * doubled length.
     */
    private final void ensureCapacity(int n) {
        this.size += n;
        if (this.size > this.values.length) {
            this.values = growArray(this.values, this.size);
            this.offsets = growArray(this.offsets, this.size);
        }
    }

    public final void transferTop(CardColumn target, int count) {
        transferRange(this.size - count, target,
                target.size, count);
    }

    /**
     * A negative at appends to target, a negative from means the top card, and count is clamped so
     * the run ends at this pile's last card.
     */
    public final void transferRange(int from, CardColumn target, int at,
            int count) {
        if (count != 0) {
            if (at < 0) {
                at = target.size;
            }

            if (from < 0) {
                from = this.size - 1;
            }

            if (count > this.size) {
                count = this.size;
            }

            if (from + count > this.size) {
                count = this.size - from;
            }

            if (count > 0) {
                target.insertGap(at, count);
                // Rebases offsets so the first moved card lands where target's card before at
                // sits, one stackWidth further when at lies past target's scrollOffset; later
                // cards keep their spacing from the first. Example: source offsets 10 and 20,
                // placed after a target card at 0 with at past scrollOffset, become stackWidth and
                // 10 + stackWidth.
                int delta = -this.offsets[from];
                if (target.size > 0 && at > 0) {
                    delta += target.offsets[at - 1];
                    if (at > target.scrollOffset) {
                        delta += CardGame2.stackWidth;
                    }
                }

                for (int idx = 0; idx < count; ++idx) {
                    target.values[idx + at] = this.values[idx + from];
                    target.offsets[idx + at] = this.offsets[idx
                            + from] + delta;
                }

                // Closing the gap only after the copy removes the moved cards from this pile
                // without losing them.
                insertGap(from + count, -count);
            }
        }
    }

    /**
     * Swaps each slot with one picked by Gfx.randomInt from the slots not yet fixed; only values
     * are shuffled and offsets stay in place.
     */
    public final void shuffle() {
        for (int idx = 0; idx < this.size - 1; ++idx) {
            int swapWith = idx + Gfx.randomInt(this.size - idx);
            int[] arr = this.values;
            int tmp = arr[idx];
            arr[idx] = arr[swapWith];
            arr[swapWith] = tmp;
        }

    }

    public final int peekValue() {
        if (this.size == 0) {
            // Sentinel for an empty pile, so callers can compare without a size check.
            return Integer.MIN_VALUE;
        } else {
            return this.values[this.size - 1];
        }
    }

    public final void setLowerBound(int bound) {
        this.lowerBound = bound < 0 ? 0 : bound;
    }

    /**
     * Mode 5 always has room; otherwise adding n must not exceed lowerBound. Example: lowerBound 3
     * and size 2 allow n of 1 but not 2.
     */
    public final boolean hasRoomFor(int n) {
        if (this.mode != 5 && this.lowerBound < this.size + n) {
            return false;
        } else {
            return true;
        }
    }

    public final void configure(int pivotX, int pivotY, int mode, int target,
            int wrapWidth, int wrapHeight) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.wrapWidth = wrapWidth;
        this.wrapHeight = wrapHeight;
        setMode(mode, target, 0);
    }

    public final void setMode(int mode, int target, int scale) {
        this.mode = mode;
        this.animTarget = target;
        if (scale == 0) {
            // A zero scale means the DataStore default.
            scale = DataStore.defaultScale();
        }

        this.scale = scale;
    }

    public final void commitScroll() {
        // Every current card now falls below scrollOffset, so in modes 0–3 they collapse to 0 and
        // only cards pushed later fan out.
        this.scrollOffset = this.size;
    }

    public final int[] toArray() {
        int[] arr = new int[this.size];
        System.arraycopy(this.values, 0, arr, 0, this.size);
        return arr;
    }

    public final int scoreAt(int index) {
        // Modes other than 4 and 5 read the eased offsets unless forceCompute is set. An index out
        // of range asks for the next card slot, one overlap past the last card.
        if (this.mode != 5 && this.mode != 4 && !this.forceCompute) {
            if (this.size == 0) {
                return 0;
            } else if (index >= 0 && index < this.size) {
                return Gfx.fromFixed(this.offsets[index]);
            } else {
                int last = Gfx.fromFixed(this.offsets[this.size - 1]);
                return last + CardGame2.overlap;
            }
        } else {
            return computeOffset(index);
        }
    }

    public final int computeOffset(int index) {
        // A negative index asks for the slot after the last card.
        if (index < 0) {
            index = this.size;
        }

        switch (this.mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            // Cards scrolled past, or older than the last windowSize cards, stack at 0.
            if (index < this.scrollOffset || this.windowSize > 0
                    && index < this.size - this.windowSize) {
                return 0;
            }

            int rel;
            int offset = (rel = index - this.scrollOffset)
                    * CardGame2.overlap;
            int span = this.size - this.scrollOffset;
            if (this.windowSize > 0 && span > this.windowSize) {
                span = this.windowSize;
            }

            int spanPx;
            // When the full fan would exceed scale, spacing is compressed so the last visible card
            // lands exactly on scale. Example: span 5 gives spanPx = 4 * overlap, and relative
            // index 4 maps to 4 * overlap * scale / (4 * overlap) = scale.
            if ((spanPx = (span - 1) * CardGame2.overlap) > this.scale) {
                offset = offset * this.scale / spanPx;
            }

            if (this.lastKey >= 0 && rel > this.lastKey) {
                // Cards beyond lastKey are all shifted back by the same difference, once rather
                // than per card.
                offset += CardGame2.minOverlap - CardGame2.overlap;
            }

            return offset;
        case 4:
        case 5:
            int count;
            int result;
            // The result does not depend on index. -count / 25 truncates toward zero, so fewer
            // than 50 cards give 0, 50–74 give -1 and 75–99 give -2.
            return (count = this.size) < 2 ? 0
                    : ((result = -count / 25 + 1) > 0 ? 0 : result);
        default:
            return 0;
        }
    }

    /**
     * Stores key as lastKey, then in modes up to 3 moves each stored offset one step toward its
     * fixed-point target through Gfx.approach. Returns true if the key changed or any card's
     * whole-unit position moved. Returns false for an empty pile or a higher mode, even when the
     * key changed.
     */
    public final boolean updateCosts(int key) {
        boolean changed = this.lastKey != key;
        this.lastKey = key;
        if (this.size != 0 && this.mode <= 3) {
            for (int idx = 0; idx < this.size; ++idx) {
                int cost = computeOffset(idx);
                int next;
                if ((next = Gfx.approach(this.offsets[idx],
                        Gfx.toFixed(cost), 13107, 209715)) != this.offsets[idx]) {
                    changed |= Gfx.fromFixed(this.offsets[idx]) != Gfx
                            .fromFixed(next);
                    this.offsets[idx] = next;
                }
            }

            return changed;
        } else {
            return false;
        }
    }

    /**
     * Doubles the length until it reaches need; the copy keeps every old slot.
     */
    private static int[] growArray(int[] src, int need) {
        int length;
        for (length = src.length; length < need; length <<= 1) {
            ;
        }

        int[] arr = new int[length];
        System.arraycopy(src, 0, arr, 0, src.length);
        return arr;
    }

    /**
     * Shifts the whole array tail, not just the part up to size, so the last slot keeps a
     * duplicate; returns the removed value.
     */
    private static int removeElement(int[] arr, int index) {
        int removed = arr[index];
        System.arraycopy(arr, index + 1, arr, index, arr.length - 1 - index);
        return removed;
    }
}
