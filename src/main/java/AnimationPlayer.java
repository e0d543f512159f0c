/*
 * Plays a timed sequence of parts from one Mesh, or from a chosen mesh in an array, and draws the
 * current part through the shared Surface. Playback position is a part index plus a fixed-point
 * tick within that part. advance and seek move it forward or backward across part boundaries,
 * counting completed loops and remaining plays. drawAt turns the resulting time into label-driven
 * offsets and effects, then draws either straight to the surface or through an ImageBuffer. That
 * buffer comes from the part itself or from a static pool shared by every player. setPlayback or
 * setFrameIndex must run after the meshes are stored, because both read the current mesh.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimationPlayer {
    /**
     * Set only when more than one mesh is held; frame then points at the selected element.
     */
    private Mesh[] frames;
    private Mesh frame;
    private int frameIndex;
    /**
     * Time already spent in the current part, in fixed point with FIXED_SHIFT fractional bits, so
     * 1024 ticks make one whole unit.
     */
    private int frameTick;
    /**
     * When true, leftover time is dropped whenever a part boundary is crossed, so each part starts
     * fresh instead of carrying the remainder.
     */
    private boolean wrapToZero;
    /**
     * -2 takes the play count from the mesh (endless if closed, once otherwise), -1 loops
     * endlessly, and a positive value is the number of plays.
     */
    private int repeatMode;
    /**
     * Plays remaining: -1 means endless, and 0 means finished, after which advance does nothing.
     */
    private int repeatCount;
    /**
     * When true, advance runs time backward and rewinding starts at the final tick of the last
     * part.
     */
    private boolean reverse;
    private static boolean cacheEnabled;
    /**
     * Pooled buffers handed out by buildFrame and not yet returned; freeImages holds those ready
     * for reuse.
     */
    private static Vector activeImages;
    private static Vector freeImages;
    public static int FIXED_SHIFT;
    public static int FIXED_ONE;
    /**
     * Playback rate in the same fixed point: FIXED_ONE is normal speed, and 512 would be half
     * speed.
     */
    private int speedScale;
    /**
     * Completed cycles since the last rewind; drawAt adds loopCount times the total length to get
     * an absolute time.
     */
    private int loopCount;

    public AnimationPlayer(final int id) {
        this(SpriteCache.openSheet(id));
    }

    public AnimationPlayer(final int[] ids) {
        this(SpriteCache.openSheets(ids));
    }

    public AnimationPlayer(final Mesh[] array) {
        this.speedScale = AnimationPlayer.FIXED_ONE;
        // A one-element array is kept as a single mesh, so frames stays null and getIndex reports
        // 0.
        if (array.length == 1) {
            // -2 defers the play count to the mesh's own closed flag.
            this.setFrames(null, array[0], -2);
        }
        else {
            this.setFrames(array, null, -2);
        }
    }

    public AnimationPlayer(final Mesh mesh) {
        this.speedScale = AnimationPlayer.FIXED_ONE;
        this.setFrames(null, mesh, -2);
    }

    public AnimationPlayer(final Mesh[] array, final boolean looping) {
        this.speedScale = AnimationPlayer.FIXED_ONE;
        if (array.length == 1) {
            // looping maps to -1 (endless); otherwise 1 (play once).
            this.setFrames(null, array[0], looping ? -1 : 1);
        }
        else {
            this.setFrames(array, null, looping ? -1 : 1);
        }
    }

    public AnimationPlayer(final Mesh mesh, final boolean looping) {
        this.speedScale = AnimationPlayer.FIXED_ONE;
        this.setFrames(null, mesh, looping ? -1 : 1);
    }

    /**
     * Leaves no mesh loaded, so getCount reports 0.
     */
    public AnimationPlayer() {
        this.speedScale = AnimationPlayer.FIXED_ONE;
    }

    /**
     * Copies only the meshes and the play mode. Position, speed and direction start fresh.
     */
    public AnimationPlayer copy() {
        if (this.repeatMode == -2) {
            if (this.frames == null) {
                return new AnimationPlayer(this.frame);
            }
            return new AnimationPlayer(this.frames);
        }
        else {
            AnimationPlayer copy;
            if (this.frames == null) {
                copy = new AnimationPlayer(this.frame, this.repeatMode == -1);
            }
            else {
                copy = new AnimationPlayer(this.frames, this.repeatMode == -1);
            }
            // The boolean constructor collapses any positive count to 1, so the exact mode is
            // reapplied here; a mode of 3 plays stays 3.
            copy.setPlayback(0, this.repeatMode, true);
            return copy;
        }
    }

    private void setFrames(final Mesh[] frames, final Mesh frame, final int mode) {
        // Drops the meshes held before. For an array, release clears both fields; a single mesh
        // only has its parts released before being replaced.
        if (this.frames != null) {
            this.release();
        }
        else if (this.frame != null) {
            this.frame.releaseParts();
        }
        this.frames = frames;
        if (frames != null) {
            int length = frames.length;
            while (--length >= 0) {
                // Each newly held mesh is passed to SpriteCache.advanceSheet once; release later
                // calls releaseParts on each of them.
                SpriteCache.advanceSheet(frames[length], 1);
            }
        }
        else {
            SpriteCache.advanceSheet(frame, 1);
            this.frame = frame;
        }
        // For an array, this call is also what points frame at frames[0].
        this.setPlayback(0, mode, true);
    }

    public int getFrameCount() {
        return this.frame.getPartCount();
    }

    public int getDuration() {
        return this.frame.getTotalLength();
    }

    public int getCurrentTime() {
        // Start time of the current part plus the whole units of the tick, with fractional bits
        // dropped: 20.5 units into a part starting at 100 gives 120.
        return this.frame.getPartStart(this.frameIndex) + (this.frameTick >> AnimationPlayer.FIXED_SHIFT);
    }

    public Mesh getFrame() {
        return this.frame;
    }

    public void seek(final int time) {
        int advance = time;
        final int duration = this.getDuration();
        // Rewinding also resets loopCount and repeatCount, so a seek replays from a fresh start.
        this.setFrameIndex(0);
        final boolean pingPong = this.isPingPong();
        if (pingPong) {
            // Repeating playback wraps the target into one cycle; otherwise the target is clamped
            // to the end.
            advance %= duration;
        }
        else if (advance > duration) {
            advance = duration;
        }
        final boolean wrapToZero = this.wrapToZero;
        final int speedScale = this.speedScale;
        // Remainders must carry across part boundaries and time must pass at normal speed, so both
        // settings are suspended around the advance and restored afterwards.
        this.wrapToZero = false;
        this.speedScale = AnimationPlayer.FIXED_ONE;
        this.advance(advance);
        this.speedScale = speedScale;
        this.wrapToZero = wrapToZero;
        if (pingPong) {
            // Rebuilds the cycle count lost by the wrap: with duration 300, seek(750) advances 150
            // and sets loopCount to 2.
            this.loopCount = time / duration;
        }
    }

    public void advance(final int delta) {
        if (this.repeatCount == 0) {
            return;
        }
        int amount = delta;
        if (amount > 0) {
            // Converts the delta to fixed-point ticks at the current speed.
            amount *= this.speedScale;
            // A positive delta at positive speed always moves at least one sub-tick.
            if (amount == 0 && this.speedScale > 0) {
                amount = 1;
            }
        }
        if (!this.reverse) {
            int partLength = this.frame.getPartLength(this.frameIndex);
            this.frameTick += amount;
            if (this.frameTick < 0) {
                // If the addition overflowed into the sign bit, subtracting Integer.MIN_VALUE
                // clears that bit so the tick stays non-negative.
                this.frameTick -= Integer.MIN_VALUE;
            }
            // Crosses as many part boundaries as the tick covers. With parts of 100 and 50 units
            // at normal speed, advance(120) from the start gives 122880 ticks. Since 120 >= 100,
            // 20480 ticks (20 units) remain in part 1, and 20 < 50 stops the loop.
            while (this.frameTick >> AnimationPlayer.FIXED_SHIFT >= partLength) {
                final int fixedLength = partLength << AnimationPlayer.FIXED_SHIFT;
                this.frameTick -= fixedLength;
                if (this.wrapToZero) {
                    this.frameTick = 0;
                }
                final int partCount = this.frame.getPartCount();
                ++this.frameIndex;
                if (this.frameIndex >= partCount) {
                    // Only finite counts are decremented, so -1 keeps looping.
                    if (this.repeatCount > 0) {
                        --this.repeatCount;
                    }
                    if (this.repeatCount == 0) {
                        // On the last play, holds at the final sub-tick of the last part rather
                        // than wrapping.
                        this.frameIndex = partCount - 1;
                        this.frameTick = fixedLength - 1;
                        return;
                    }
                    this.frameIndex = 0;
                    ++this.loopCount;
                }
                partLength = this.frame.getPartLength(this.frameIndex);
                final int nextFixedLength = partLength << AnimationPlayer.FIXED_SHIFT;
            }
        }
        else {
            this.frameTick -= amount;
            while (this.frameTick < 0) {
                --this.frameIndex;
                if (this.frameIndex == -1) {
                    if (this.repeatCount > 0) {
                        --this.repeatCount;
                    }
                    if (this.repeatCount == 0) {
                        this.frameIndex = 0;
                        this.frameTick = 0;
                        return;
                    }
                    this.frameIndex = this.frame.getPartCount() - 1;
                    ++this.loopCount;
                }
                int partLength = this.frame.getPartLength(this.frameIndex);
                // Shifting Integer.MAX_VALUE would overflow, so a length of that size is added
                // unshifted.
                if (partLength != Integer.MAX_VALUE) {
                    partLength <<= AnimationPlayer.FIXED_SHIFT;
                }
                this.frameTick += partLength;
                if (this.wrapToZero) {
                    // Dropping the leftover here places the tick at the part's final sub-tick.
                    this.frameTick = partLength - 1;
                }
            }
        }
    }

    public boolean isValid() {
        return this.frame.hasLabels();
    }

    public int getOffsetX() {
        if (this.isValid()) {
            // Label channel 1 sampled at the current time; getOffsetY uses channel 2 the same way.
            return this.frame.getLabelValue(1, this.getCurrentTime(), this.isPingPong());
        }
        return 0;
    }

    public int getOffsetY() {
        if (this.isValid()) {
            return this.frame.getLabelValue(2, this.getCurrentTime(), this.isPingPong());
        }
        return 0;
    }

    public void drawAt(int x, int y) {
        final Mesh mesh = this.frame;
        // Each command row of the current part begins with a type code; a part with no rows draws
        // nothing.
        final Animation part = mesh.getPart(this.frameIndex);
        final int[][] frames = part.getFrames();
        final int length = frames.length;
        if (length == 0) {
            return;
        }
        final Surface surface = Strings.getSurface();
        // Current surface settings, which the mesh's label channels adjust below before drawing.
        int rotation = surface.getFirst();
        int position = surface.getPosition();
        int steps = surface.getLast();
        int index = surface.getCount();
        final int currentTime = this.getCurrentTime();
        final boolean valid = this.isValid();
        if (valid) {
            x += this.getOffsetX();
            y += this.getOffsetY();
            final boolean pingPong = this.isPingPong();
            final int labelX = mesh.getLabelValue(5, currentTime, pingPong);
            // Channel 0 replaces the rotation only while it still equals the constant tested again
            // when deciding on buffering.
            if (rotation == -8355712) {
                rotation = mesh.getLabelValue(0, currentTime, pingPong);
            }
            final int labelZ = mesh.getLabelValue(3, currentTime, pingPong);
            final int labelW = mesh.getLabelValue(4, currentTime, pingPong);
            position += labelX;
            // Channels 3 and 4 scale in 10-bit fixed point: a label of 512 on a value of 1024
            // yields 512.
            steps = (labelZ * steps >> 10);
            index = (labelW * index >> 10);
        }
        // A rotation whose top byte is zero draws nothing; this exit comes before the surface is
        // reset.
        if ((rotation & 0xFF000000) == 0x0) {
            return;
        }
        if (valid) {
            // The adjusted values are applied to the surface here, and every later exit calls
            // surface.resume when valid is true.
            surface.reset();
            surface.setSpeed(rotation);
            surface.setLevel(position);
            surface.scrollBy(steps, index);
        }
        int sizeX = mesh.getSizeX();
        int sizeY = mesh.getSizeY();
        boolean direct = false;
        int flags = 0;
        boolean needsBuffer = false;
        ImageBuffer imageSlot = null;
        if (length == 1) {
            final int[] command = frames[0];
            // A lone command of type 1 names a ready image slot, drawn without first rendering a
            // buffer. Its size fields are negated because the image is placed at -sizeX, -sizeY,
            // and bits 1 and 2 of the fifth field become draw flags 1 and 2.
            if (command[0] == 1) {
                needsBuffer = true;
                direct = true;
                sizeX = -command[1];
                sizeY = -command[2];
                imageSlot = SpriteCache.getImageSlot(command[3]);
                final int flip = command[4];
                if ((flip & 0x1) != 0x0) {
                    flags = 1;
                }
                if ((flip & 0x2) != 0x0) {
                    flags |= 0x2;
                }
            }
        }
        if (!needsBuffer) {
            // Any non-default rotation, size, index or score forces off-screen rendering.
            // Otherwise, when scaling or level differ from the defaults, only command types 1, 5,
            // 7 or 9 need a buffer.
            if (rotation != -8355712 || surface.getSize() > 1 || surface.getIndex() > 1 || surface.getScore() != 0) {
                needsBuffer = true;
            }
            else if (surface.getLast() != 1024 || surface.getCount() != 1024 || surface.getPosition() != 0) {
                for (int i = 0; i < length; ++i) {
                    switch (frames[i][0]) {
                        case 1:
                        case 5:
                        case 7:
                        case 9: {
                            needsBuffer = true;
                            // break only leaves the switch, so setting i to length ends the scan.
                            i = length;
                            break;
                        }
                    }
                }
            }
        }
        // Absolute time across loops, so successive cycles pass increasing times to drawPart.
        final int time = currentTime + this.getLoopCount() * mesh.getTotalLength();
        if (!needsBuffer) {
            mesh.drawPart(x, y, time);
            if (valid) {
                surface.resume();
            }
            return;
        }
        // A cacheable mesh reuses each part's own buffer; otherwise a pooled buffer is borrowed
        // and given back after drawing.
        final boolean cached = isCacheEnabled() && mesh.isVisible();
        if (!direct) {
            final int width = mesh.getSizeZ();
            final int height = mesh.getSizeW();
            boolean bound = false;
            if (cached) {
                imageSlot = part.getSize();
                if (!part.hasLoopFrame()) {
                    // A part without a loop frame whose buffer the surface already contains is not
                    // rendered again.
                    bound = surface.contains(imageSlot);
                }
            }
            else {
                // Uncached drawing clears the part's stored buffer before borrowing one from the
                // pool.
                part.clearSize();
                imageSlot = buildFrame(width, height);
            }
            if (!bound) {
                // render the frame into the off-screen buffer first
                surface.reset();
                // After the buffer is bound, the part is drawn at sizeX, sizeY with the origin at
                // 0, 0, and drawModel below places the result at -sizeX, -sizeY.
                final int origin = surface.getLives();
                surface.pause();
                surface.setMode(origin);
                surface.drawAt(imageSlot, width, height);
                surface.moveTo(0, 0);
                surface.setModel(imageSlot);
                mesh.drawPart(sizeX, sizeY, time);
                surface.resume();
            }
        }
        // Saves the surface's current position pair so the moveTo after drawModel restores it.
        final int clipX = surface.getWidth();
        final int clipY = surface.getHeight();
        surface.moveTo(x, y);
        surface.drawModel(imageSlot, -sizeX, -sizeY, flags, 20);
        surface.moveTo(clipX, clipY);
        // Only pooled buffers are returned; cached and direct images stay with their owners.
        if (!cached && !direct) {
            AnimationPlayer.activeImages.removeElement(imageSlot);
            AnimationPlayer.freeImages.addElement(imageSlot);
        }
        if (valid) {
            surface.resume();
        }
    }

    private static ImageBuffer buildFrame(final int width, final int height) {
        // The pool is created on first use and shared by every player.
        if (AnimationPlayer.activeImages == null) {
            AnimationPlayer.activeImages = new Vector();
            AnimationPlayer.freeImages = new Vector();
        }
        ImageBuffer imageBuffer = null;
        int found = 0;
        int index = AnimationPlayer.freeImages.size();
        // Scans free buffers from the end and takes the first one at least as large as requested;
        // each buffer examined has its clip reset.
        while (--index >= 0) {
            imageBuffer = (ImageBuffer) AnimationPlayer.freeImages.elementAt(index);
            imageBuffer.resetClip();
            if (width <= imageBuffer.getWidth() && height <= imageBuffer.getHeight()) {
                AnimationPlayer.freeImages.removeElementAt(index);
                found = 1;
                break;
            }
        }
        if (found == 0) {
            // allocate with some headroom so the buffer can be reused
            final int newWidth = width * 12 / 10;
            final int newHeight = height * 12 / 10;
            imageBuffer = new ImageBuffer(newWidth, newHeight);
        }
        // A larger buffer is clipped to the requested size, so drawing stays within the area the
        // caller uses.
        if (width != imageBuffer.getWidth() || height != imageBuffer.getHeight()) {
            imageBuffer.setClipRect(0, 0, width, height);
        }
        // drawAt moves the buffer back to freeImages once the frame is drawn.
        AnimationPlayer.activeImages.addElement(imageBuffer);
        return imageBuffer;
    }

    public void draw(final Graphics graphics, final int x, final int y) {
        final Surface surface = Strings.getSurface();
        // Temporarily points the shared surface at the given Graphics, then restores the previous
        // one.
        final Graphics previous = surface.getGraphics();
        surface.paint(graphics);
        this.drawAt(x, y);
        surface.paint(previous);
    }

    public void setPlayback(final int index, final int repeatMode, final boolean wrapToZero) {
        if (this.frames != null) {
            // The mesh must be selected before rewinding, because setFrameIndex and getFrameCount
            // read frame.
            this.frame = this.frames[index];
        }
        this.repeatMode = repeatMode;
        this.wrapToZero = wrapToZero;
        if (!this.reverse) {
            this.setFrameIndex(0);
        }
        else {
            this.setFrameIndex(this.getFrameCount() - 1);
        }
    }

    public int getIndex() {
        if (this.frames == null) {
            return 0;
        }
        int index = 0;
        // Linear search for the current mesh; setPlayback always takes frame from frames, so the
        // search stops inside the array.
        while (this.frame != this.frames[index]) {
            ++index;
        }
        return index;
    }

    public int getCount() {
        if (this.frames == null) {
            if (this.frame != null) {
                return 1;
            }
            return 0;
        }
        else {
            return this.frames.length;
        }
    }

    public void setFrameIndex(final int frameIndex) {
        this.frameIndex = frameIndex;
        this.loopCount = 0;
        // repeatCount is reloaded from the mode on every rewind; with -2, a closed mesh loops
        // endlessly and any other mesh plays once.
        if (this.repeatMode == -2) {
            if (this.frame.isClosed()) {
                this.repeatCount = -1;
            }
            else {
                this.repeatCount = 1;
            }
        }
        else {
            this.repeatCount = this.repeatMode;
        }
        if (!this.reverse) {
            this.frameTick = 0;
        }
        else {
            // Backward playback starts at the last sub-tick of the part.
            this.frameTick = (this.frame.getPartLength(frameIndex) << AnimationPlayer.FIXED_SHIFT) - 1;
        }
    }

    public boolean isFinished() {
        return this.repeatCount == 0;
    }

    public int getWidth() {
        return this.frame.getLabelX();
    }

    public int getHeight() {
        return this.frame.getLabelY();
    }

    public int getOriginX() {
        return this.frame.getLabelZ();
    }

    public int getOriginY() {
        return this.frame.getLabelW();
    }

    public void release() {
        // Both fields end up null, leaving the player without a mesh.
        if (this.frames != null) {
            int length = this.frames.length;
            while (--length >= 0) {
                this.frames[length].releaseParts();
            }
            SpriteCache.purgeUnused();
            this.frames = null;
        }
        else if (this.frame != null) {
            this.frame.releaseParts();
            SpriteCache.purgeUnused();
        }
        this.frame = null;
    }

    public boolean isPingPong() {
        // True while playback will continue past the current cycle: either endless or more than
        // one play left.
        if (this.repeatCount == -1) {
            return true;
        }
        return this.repeatCount > 1;
    }

    public static boolean isCacheEnabled() {
        return AnimationPlayer.cacheEnabled;
    }

    public int getLoopCount() {
        return this.loopCount;
    }

    static {
        AnimationPlayer.cacheEnabled = true;
        // Ten fractional bits, so FIXED_ONE is 1024; this is both normal speed and one unit of
        // tick time.
        AnimationPlayer.FIXED_SHIFT = 10;
        AnimationPlayer.FIXED_ONE = 1 << AnimationPlayer.FIXED_SHIFT;
    }
}
