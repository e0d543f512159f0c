/*
 * Plays timed frame sets and draws them through the shared graphics context. Time arrives through
 * advance, which scales it by a fixed-point speed, walks the current set's layers and counts plays
 * down until remainingLoops reaches zero; skipFrames reuses advance to seek. drawAt either paints
 * the set directly or, when colour, blending, rotation or scale call for it, renders it into an
 * image buffer (a pooled one, the layer's own one, or a cached frame image) and draws that.
 * Constructors register each set with ImageCache through setFrames, and release hands them back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class AnimatedSprite {

    /**
     * All frame sets, or null when a single one is held.
     */
    private FrameData[] frames;

    /**
     * Frame set being played.
     */
    private FrameData currentFrame;

    /**
     * Index of the current layer within the frame set.
     */
    private int frameIndex;

    /**
     * Time spent in the current layer, in fixed point.
     */
    private int timeAccum;

    /**
     * Drops leftover time when moving on to the next layer.
     */
    private boolean clampAtEnd;

    /**
     * -2 takes the loop behaviour from the frame set, -1 loops forever, otherwise the number of plays.
     */
    private int loopMode;

    /**
     * Plays still left; -1 means endless.
     */
    private int remainingLoops;

    /**
     * When true, frame sets that report isVisible are drawn through their layer's own buffer
     * instead of a pooled one.
     */
    private static boolean shadowsEnabled = true;

    /**
     * Pooled buffers in use by a draw.
     */
    private static Vector activeBuffers;

    /**
     * Pooled buffers free for reuse.
     */
    private static Vector freeBuffers;

    private static int FIXED_SHIFT = 10;

    /**
     * Time is kept in 10-bit fixed point, so FIXED_ONE is 1024 and a speedFixed of 1024 plays at
     * normal rate; 512 would play at half rate.
     */
    private static int FIXED_ONE = 1 << AnimatedSprite.FIXED_SHIFT;

    private int speedFixed = AnimatedSprite.FIXED_ONE;

    /**
     * Number of completed plays.
     */
    private int frameOffset;

    public AnimatedSprite(int id) {
        this(ImageCache.openSprite(id));
    }

    public AnimatedSprite(int[] ids) {
        this(ImageCache.openSprites(ids));
    }

    /**
     * A one-element array is stored as a single frame set, so frames stays null and getFrameCount
     * reports 1.
     */
    public AnimatedSprite(FrameData[] frameSet) {
        if (frameSet.length == 1) {
            setFrames(null, frameSet[0], -2);
        } else {
            setFrames(frameSet, null, -2);
        }
    }

    public AnimatedSprite(FrameData frame) {
        setFrames(null, frame, -2);
    }

    public AnimatedSprite(FrameData[] frameSet, boolean loop) {
        if (frameSet.length == 1) {
            setFrames(null, frameSet[0], (loop) ? (-1) : (1));
        } else {
            setFrames(frameSet, null, (loop) ? (-1) : (1));
        }
    }

    public AnimatedSprite(FrameData frame, boolean loop) {
        setFrames(null, frame, (loop) ? (-1) : (1));
    }

    public AnimatedSprite() {
    }

    /**
     * Builds a fresh sprite on the same frame sets, starting from the beginning; an explicit loop
     * mode is passed on as a flag, so -1 stays endless and any other count becomes one play.
     */
    public final AnimatedSprite copy() {
        if (loopMode == -2) {
            if (frames == null) {
                return new AnimatedSprite(currentFrame);
            }
            return new AnimatedSprite(frames);
        } else {
            if (frames == null) {
                return new AnimatedSprite(currentFrame, (loopMode == -1));
            }
            return new AnimatedSprite(frames, (loopMode == -1));
        }
    }

    /**
     * Releases whatever was held before, takes a reference on each new set through
     * ImageCache.tick, then starts the first set with clampAtEnd on.
     */
    private void setFrames(FrameData[] frameSet, FrameData frame, int mode) {
        if (this.frames != null) {
            release();
        } else if (currentFrame != null) {
            currentFrame.release();
        }
        this.frames = frameSet;
        if (frameSet != null) {
            int index = frameSet.length;
            while (--index >= 0) {
                ImageCache.tick(frameSet[index], 1);
            }
        } else {
            ImageCache.tick(frame, 1);
            this.currentFrame = frame;
        }
        setSequence(0, mode, true);
    }

    /**
     * Milliseconds since the start of the set: the layer's start time plus the whole milliseconds
     * spent in it.
     */
    private int getTime() {
        return currentFrame.getStart(frameIndex) + (timeAccum >> FIXED_SHIFT);
    }

    public final FrameData getCurrentFrame() {
        return currentFrame;
    }

    /**
     * Seeks to a time from the start by replaying from zero. While the sprite repeats, time wraps
     * by the set length, e.g. 250 with a length of 100 lands at 50 with frameOffset 2; otherwise
     * it stops at the length. Speed and clamping are forced to 1 and off during the seek so the
     * layer walk covers exactly target milliseconds, then restored.
     */
    public final void skipFrames(int time) {
        int target = time;
        Object unused = null;
        int total = currentFrame.getTotalLength();
        restart(0);
        boolean repeating;
        if (repeating = isReversed()) {
            target %= total;
        } else if (target > total) {
            target = total;
        }
        boolean savedClamp = clampAtEnd;
        int savedSpeed = speedFixed;
        clampAtEnd = false;
        speedFixed = FIXED_ONE;
        advance(target);
        speedFixed = savedSpeed;
        clampAtEnd = savedClamp;
        if (repeating) {
            frameOffset = time / total;
        }
    }

    /**
     * Does nothing once all plays are done. A positive delta is scaled by speedFixed, e.g. 16 ms
     * at speed 1024 adds 16384; a product of zero with a positive speed becomes 1 so time still
     * moves.
     */
    public final void advance(int delta) {
        if (remainingLoops == 0) {
            return;
        }
        if (delta > 0 && (delta *= speedFixed) == 0 && speedFixed > 0) {
            delta = 1;
        }
        int size = currentFrame.getSize(frameIndex);
        timeAccum += delta;
        // Subtracting Integer.MIN_VALUE clears the sign bit after an overflow, keeping the total
        // non-negative.
        if (timeAccum < 0) {
            timeAccum -= Integer.MIN_VALUE;
        }
        // Consumes whole layers while the held time covers them: with 100 ms layers and 250 ms
        // held, two layers are passed and 50 ms remain; with clampAtEnd the first step drops the
        // rest, so only one layer is passed.
        while (timeAccum >> FIXED_SHIFT >= size) {
            int step = size << FIXED_SHIFT;
            timeAccum -= step;
            if (clampAtEnd) {
                timeAccum = 0;
            }
            int layerCount = currentFrame.getLayerCount();
            frameIndex++;
            if (frameIndex >= layerCount) {
                // Finite counts go down once per full pass; -1 never changes, so the set loops
                // forever.
                if (remainingLoops > 0) {
                    remainingLoops--;
                }
                if (remainingLoops == 0) {
                    // On the last play the sprite holds on the last layer with time just below its
                    // end, so getTime reports the final millisecond and isFinished turns true.
                    frameIndex = layerCount - 1;
                    timeAccum = step - 1;
                    return;
                }
                frameIndex = 0;
                // frameOffset counts completed passes; drawAt multiplies it by the set length to
                // get a running time.
                frameOffset++;
            }
            size = currentFrame.getSize(frameIndex);
        }
    }

    /**
     * Draws the current layer at x, y. Animated tracks of the set can move the position, add
     * rotation, scale in 10-bit fixed point and supply the colour; the result is painted directly
     * or through an image buffer.
     */
    public final void drawAt(int x, int y) {
        FrameData frame;
        Layer layer;
        int[][] commands;
        int count;
        if ((count = (commands = (layer = (frame = currentFrame).getLayer(frameIndex)).getCommands()).length) == 0) {
            return;
        }
        GraphicsContext gc;
        int color = (gc = Game.graphicsContext()).getColor();
        int rotation = gc.getRotation();
        int scaleX = gc.getScaleX();
        int scaleY = gc.getScaleY();
        int time = getTime();
        Object unusedRef = null;
        boolean transformed;
        if (transformed = currentFrame.hasActiveTracks()) {
            // Tracks 1 and 2 give position offsets, 5 a rotation delta, 3 and 4 scale factors, and
            // 0 a colour.
            x += currentFrame.hasActiveTracks() ? currentFrame.getTrackValue(1, getTime(), isReversed()) : (0);
            y += currentFrame.hasActiveTracks() ? currentFrame.getTrackValue(2, getTime(), isReversed()) : (0);
            boolean repeating = isReversed();
            int rotationDelta = frame.getTrackValue(5, time, repeating);
            // Track 0 replaces the colour only while the context holds the value -8355712.
            if (color == -8355712) {
                color = frame.getTrackValue(0, time, repeating);
            }
            int scaleXFactor = frame.getTrackValue(3, time, repeating);
            int scaleYFactor = frame.getTrackValue(4, time, repeating);
            rotation += rotationDelta;
            // A factor of 512 on a scale of 1024 gives 512, halving the size.
            scaleX = (scaleXFactor * scaleX) >> 10;
            scaleY = (scaleYFactor * scaleY) >> 10;
        }
        int unusedFlag = 0;
        // Fully transparent: nothing to draw
        if ((color & ~0xffffff) == 0) {
            return;
        }
        // The context state is pushed only when tracks changed it, and popped on each later return
        // path.
        if (transformed) {
            gc.save();
            gc.setColor(color);
            gc.setRotation(rotation);
            gc.setScale(scaleX, scaleY);
        }
        int offsetX = frame.getOffsetX();
        int offsetY = frame.getOffsetY();
        int singleImage = 0;
        int transform = 0;
        int useImage = 0;
        ImageBuffer buffer = null;
        int[] command;
        // A layer made of one command of kind 1 draws a single cached frame image directly; its
        // flag bits 1 and 2 become transform bits 1 and 2, and its position becomes the draw
        // offset.
        if (count == 1 && (command = commands[0])[0] == 1) {
            useImage = 1;
            singleImage = 1;
            offsetX = -command[1];
            offsetY = -command[2];
            buffer = ImageCache.getFrame(command[3]);
            int flags;
            if (((flags = command[4]) & 1) != 0) {
                transform = 1;
            }
            if ((flags & 2) != 0) {
                transform |= 2;
            }
        }
        if (useImage == 0) {
            // With the colour at -8355712 and no blending, alpha or effect, painting stays direct
            // unless the context is rotated or scaled and some command is of kind 1, 5, 7 or 9;
            // any other colour or mode always goes through an image.
            if (color == -8355712 && gc.getBlendMode() <= 1 && gc.getAlphaMode() <= 1 && gc.getEffect() == 0) {
                if (gc.getScaleX() != 1024 || gc.getScaleY() != 1024 || gc.getRotation() != 0) {
                    int i = 0;
                    while (i < count) {
                        int[] entry = commands[i];
                        Object unusedEntry = null;
                        switch (entry[0]) {
                            case 1:
                            case 5:
                            case 7:
                            case 9:
                                useImage = 1;
                                // Setting i to count ends the scan after the first match.
                                i = count;
                                break;
                            default:
                                break;
                        }
                        i++;
                    }
                }
            } else {
                useImage = 1;
            }
        }
        int unusedIndex = 0;
        Object unusedObject = null;
        // Running time across passes, e.g. 30 ms into the third pass of a 100 ms set gives 230.
        int playTime = time + frameOffset * frame.getTotalLength();
        if (useImage == 0) {
            frame.paint(x, y, playTime);
            if (transformed) {
                gc.restore();
            }
            return;
        }
        // Visible sets use the layer's own buffer while shadowsEnabled is on; otherwise a pooled
        // buffer is borrowed for this draw.
        int cached = (shadowsEnabled && frame.isVisible()) ? (1) : (0);
        if (singleImage == 0) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            boolean drawn = false;
            if (cached == 0) {
                layer.prepare();
                int needHeight = height;
                int needWidth = width;
                if (activeBuffers == null) {
                    activeBuffers = new Vector();
                    freeBuffers = new Vector();
                }
                int found = 0;
                ImageBuffer candidate = null;
                // Scans free buffers from the end and takes the first one at least as large as
                // needed.
                int index = freeBuffers.size();
                while (--index >= 0) {
                    (candidate = (ImageBuffer) freeBuffers.elementAt(index)).setSize(0, 0, 0);
                    if (needWidth <= candidate.getWidth() && needHeight <= candidate.getHeight()) {
                        freeBuffers.removeElementAt(index);
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    // New buffers get 20% headroom, e.g. 50 by 40 becomes 60 by 48, so they can
                    // later serve slightly larger frames.
                    int bufferWidth = needWidth * 12 / 10;
                    int bufferHeight = needHeight * 12 / 10;
                    candidate = new ImageBuffer(bufferWidth, bufferHeight);
                }
                // The chosen buffer is then sized to exactly the frame's width and height.
                if (needWidth != candidate.getWidth() || needHeight != candidate.getHeight()) {
                    candidate.setSize(0, needWidth, needHeight);
                }
                activeBuffers.addElement(candidate);
                buffer = candidate;
            } else {
                buffer = layer.getBuffer();
                // The layer buffer is redrawn only when the layer asks for it or the context
                // reports no content in it.
                if (!layer.needsRedraw()) {
                    drawn = gc.hasContent(buffer);
                }
            }
            if (!drawn) {
                // Render the frame set into the buffer first
                gc.save();
                // Flags survive the reset so the buffer is drawn with the same flags as the
                // screen.
                int savedFlags = gc.getFlags();
                gc.reset();
                gc.setFlags(savedFlags);
                gc.setTarget(buffer, width, height);
                gc.setTranslation(0, 0);
                gc.clear(buffer);
                frame.paint(offsetX, offsetY, playTime);
                gc.restore();
            }
        }
        int savedX = gc.getTranslateX();
        int savedY = gc.getTranslateY();
        gc.setTranslation(x, y);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer's top-left corner sits at minus
        // the offset from x, y.
        gc.drawImage(buffer, -offsetX, -offsetY, transform, 20);
        gc.setTranslation(savedX, savedY);
        // Borrowed buffers go back to the free pool once drawn.
        if (cached == 0 && singleImage == 0) {
            activeBuffers.removeElement(buffer);
            freeBuffers.addElement(buffer);
        }
        if (transformed) {
            gc.restore();
        }
    }

    /**
     * Redirects the shared context to g for this draw and puts the previous target back
     * afterwards.
     */
    public final void paint(Graphics g, int x, int y) {
        GraphicsContext gc;
        Graphics previous = (gc = Game.graphicsContext()).getGraphics();
        gc.setGraphics(g);
        drawAt(x, y);
        gc.setGraphics(previous);
    }

    /**
     * Selects frame set index when several are held (ignored for a single set), sets loop mode and
     * clamping, and restarts from the first layer.
     */
    public final void setSequence(int index, int mode, boolean clamp) {
        if (this.frames != null) {
            currentFrame = this.frames[index];
        }
        loopMode = mode;
        clampAtEnd = clamp;
        restart(0);
    }

    /**
     * Finds the current set by identity; a single set always reports 0.
     */
    public final int getIndex() {
        int index;
        if (frames == null) {
            return 0;
        }
        for (index = 0; currentFrame != this.frames[index]; index++) {
        }
        return index;
    }

    public final int getFrameCount() {
        if (frames == null) {
            if (currentFrame != null) {
                return 1;
            }
            return 0;
        }
        return this.frames.length;
    }

    /**
     * Mode -2 asks the set: sets with bounds loop endlessly, others play once.
     */
    public final void restart(int index) {
        frameIndex = index;
        frameOffset = 0;
        if (loopMode == -2) {
            if (currentFrame.hasBounds()) {
                remainingLoops = -1;
            } else {
                remainingLoops = 1;
            }
        } else {
            remainingLoops = loopMode;
        }
        timeAccum = 0;
    }

    public final boolean isFinished() {
        if (remainingLoops == 0) {
            return true;
        }
        return false;
    }

    public final int getOriginX() {
        return currentFrame.getAnchorX();
    }

    public final int getOriginY() {
        return currentFrame.getAnchorY();
    }

    public final int getWidth() {
        return currentFrame.getRefX();
    }

    public final int getHeight() {
        return currentFrame.getRefY();
    }

    /**
     * Releases each held set, then lets ImageCache drop what is no longer used; afterwards the
     * sprite holds no frame set.
     */
    public final void release() {
        if (frames != null) {
            int index = this.frames.length;
            while (--index >= 0) {
                this.frames[index].release();
            }
            ImageCache.releaseUnused();
            frames = null;
        } else if (currentFrame != null) {
            currentFrame.release();
            ImageCache.releaseUnused();
        }
        currentFrame = null;
    }

    /**
     * True while more than one play is left or play is endless, that is while the sprite will
     * wrap; skipFrames and the tracks use it.
     */
    private boolean isReversed() {
        if (remainingLoops == -1) {
            return true;
        }
        if (remainingLoops > 1) {
            return true;
        }
        return false;
    }
}
