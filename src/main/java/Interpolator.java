/**
 * Keyframe-based colour and value interpolator.
 *
 * <p>The interpolator stores a list of key frames, each marking a
 * position and a target value together with an interpolation type.
 * The type controls how {@link #interpolate(int,boolean)} blends between
 * adjacent keyframes at an arbitrary time value.</p>
 *
 * <p>In mode 0 values are ARGB colours and each channel is interpolated
 * separately; in other modes a single value is interpolated.</p>
 */
public class Interpolator {
    /** Active interpolation mode: 0 for ARGB colours, otherwise plain values. */
    private int mode;
    /** Target values at each keyframe. */
    private int[] values;
    /** Time offsets of each keyframe. */
    private int[] positions = EMPTY;
    /** Interpolation type for each keyframe segment (0 blend, 1 hold, 2 ease in, 3 ease out, 4 ease in-out). */
    private int[] types;
    /** Total sequence length; used for wrap-around interpolation. */
    private int totalLength;
    
    /** Shared empty array. */
    private static final int[] EMPTY = new int[0];

    /**
     * This is a linear scan from the last key; positions must be ascending. A time before the
     * first position gives -1.
     */
    private int findSegment(final int time) {
        int n2 = this.positions.length;
        while (--n2 >= 0) {
            if (time >= this.positions[n2]) {
                return n2;
            }
        }
        return -1;
    }

    private int defaultColor() {
        if (this.mode == 0) {
            return -8355712;
        }
        if (this.mode == 3 || this.mode == 4) {
            return 1024;
        }
        return 0;
    }

    public int interpolate(int time, final boolean wrap) {
        if (this.positions.length == 0) {
            return defaultColor();
        }
        int index = findSegment(time);
        // Before the first key the value holds the first key's value.
        if (index < 0) {
            return this.values[0];
        }
        if (this.types[index] == 1) {
            return this.values[index];
        }
        time -= this.positions[index];
        int span = -1;
        int next = index + 1;
        if (next == this.positions.length) {
            if (!wrap) {
                return this.values[index];
            }
            next = 0;
            // When wrapping, the last segment runs to totalLength and blends back toward the first
            // value.
            span = this.totalLength - this.positions[index];
        }
        else {
            span = this.positions[next] - this.positions[index];
        }
        final int from = this.values[index];
        final int to = this.values[next];
        if (this.types[index] == 0) {
            if (this.mode == 0) {
                return Resources.blendColor(from, to, time, span);
            }
            return Resources.blendValue(from, to, time, span);
        }
        else if (this.types[index] == 2) {
            if (this.mode == 0) {
                // Alpha uses >>> so its channel stays positive; the other channels are masked to 0
                // to 255.
                return linear(from >>> 24, to >>> 24, time, span) << 24 | linear(from >> 16 & 0xFF, to >> 16 & 0xFF, time, span) << 16 | linear(from >> 8 & 0xFF, to >> 8 & 0xFF, time, span) << 8 | linear(from & 0xFF, to & 0xFF, time, span);
            }
            return linear(from, to, time, span);
        }
        else if (this.types[index] == 3) {
            if (this.mode == 0) {
                return easeOut(from >>> 24, to >>> 24, time, span) << 24 | easeOut(from >> 16 & 0xFF, to >> 16 & 0xFF, time, span) << 16 | easeOut(from >> 8 & 0xFF, to >> 8 & 0xFF, time, span) << 8 | easeOut(from & 0xFF, to & 0xFF, time, span);
            }
            return easeOut(from, to, time, span);
        }
        else {
            if (this.types[index] != 4) {
                return -1;
            }
            if (this.mode == 0) {
                return smoothStep(from >>> 24, to >>> 24, time, span) << 24 | smoothStep(from >> 16 & 0xFF, to >> 16 & 0xFF, time, span) << 16 | smoothStep(from >> 8 & 0xFF, to >> 8 & 0xFF, time, span) << 8 | smoothStep(from & 0xFF, to & 0xFF, time, span);
            }
            return smoothStep(from, to, time, span);
        }
    }

    /** Quadratic ease-in from {@code from} to {@code to}. */
    private int linear(final int from, final int to, final int time, final int span) {
        // time * time / span is computed first to keep intermediates small. With from 0, to 100,
        // time 5 and span 10 the result is 100 * 2 / 10 = 20.
        return (to - from) * (time * time / span) / span + from;
    }

    /** Quadratic ease-out from {@code from} to {@code to}. */
    private int easeOut(final int from, final int to, final int time, final int span) {
        // With from 0, to 100, time 5 and span 10 this gives -100 * 5 / 10 * (5 - 20) / 10 = 75.
        return -(to - from) * time / span * (time - (span << 1)) / span + from;
    }

    /** Quadratic ease-in for the first half, ease-out for the second. */
    private int smoothStep(final int from, final int to, final int time, final int span) {
        final int doubled = time << 1;
        if (doubled < span) {
            // The first half covers only half of the change, ((to - from) >> 1). At time 2 of span
            // 10 (doubled 4) the result is 50 * 1 / 10 = 5.
            return (to - from >> 1) * (doubled * doubled / span) / span + from;
        }
        final int rest = doubled - span;
        return -(to - from >> 1) * (rest * (rest - (span << 1)) / span - span) / span + from;
    }
}
