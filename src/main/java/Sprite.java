/*
 * Plays an animation over time and draws its current frame. Time is kept in a 10-bit fixed-point
 * accumulator, and the repeat count is set by playMode: -2 lets the frame decide whether it loops,
 * -1 loops forever, and a positive value is a repeat count. setFrames acquires the frames through
 * ImageLoader, and release() releases them. Drawing goes straight to the shared RenderContext, or
 * through an offscreen image that is either owned by the sequence or borrowed from a static pool.
 * The pool's renderCache holds buffers in use and freeBuffers holds idle ones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	private AnimFrame currentFrame;
	private AnimFrame[] frames;
	private int frameIndex;
	private int frameAccum;
	private boolean snapFrames;
	private int playMode;
	private int repeatsLeft;
	private int cycleCount;
	private static boolean cachedRenderEnabled = true;
	private static Vector renderCache = null;
	private static Vector freeBuffers = null;
	/**
	 * Playback rate in the same fixed point, so fixedOne (1024) is normal speed and 512 is half
	 * speed.
	 */
	private int speed = Sprite.fixedOne;
	private static int fixedShift = 10;
	private static int fixedOne = 1 << fixedShift;

	public Sprite(int resourceId)
	{
		this(ImageLoader.loadFrames(resourceId));
	}

	public Sprite(int[] resourceIds)
	{
		this(ImageLoader.loadFrames(resourceIds));
	}

	/**
	 * A one-element array is stored as a single sequence with frames left null, so setFrame cannot
	 * switch sequences afterwards.
	 */
	public Sprite(AnimFrame[] sequences)
	{
		if (sequences.length == 1)
		{
			setFrames(null, sequences[0], -2);
		}else{
			setFrames(sequences, null, -2);
		}
	}

	public Sprite(AnimFrame sequence)
	{
		setFrames(null, sequence, -2);
	}

	public Sprite(AnimFrame[] sequences, boolean persistent)
	{
		if (sequences.length == 1)
		{
			setFrames(null, sequences[0], (persistent) ? -1 : 1);
		}else{
			setFrames(sequences, null, (persistent) ? -1 : 1);
		}
	}

	public Sprite(AnimFrame sequence, boolean persistent)
	{
		setFrames(null, sequence, (persistent) ? -1 : 1);
	}

	public Sprite()
	{
	}

	/**
	 * A copy in a non-default mode restarts at sequence 0 with snapping on. Its position and speed
	 * are not carried over.
	 */
	public final Sprite copy()
	{
		if (this.playMode == -2)
		{
			if (this.frames == null)
			{
				return new Sprite(this.currentFrame);
			}else{
				return new Sprite(this.frames);
			}
		}else{
			Sprite copy;
			if (this.frames == null)
			{
				copy = new Sprite(this.currentFrame, this.playMode == -1);
			}else{
				copy = new Sprite(this.frames, this.playMode == -1);
			}
			copy.setFrame(0, this.playMode, true);
			return copy;
		}
	}

	/**
	 * Anything held before is released first, so replacing the frames does not keep the old images
	 * acquired.
	 */
	private void setFrames(AnimFrame[] frames, AnimFrame sequence, int persistent)
	{
		if (this.frames != null)
		{
			this.release();
		}else{
			if (this.currentFrame != null)
			{
				this.currentFrame.release();
			}
		}

		this.frames = frames;

		if (frames != null)
		{
			int index = frames.length;

			while (--index >= 0)
			{
				ImageLoader.acquire(frames[index], 1);
			}
		}else{
			ImageLoader.acquire(sequence, 1);
			this.currentFrame = sequence;
		}

		this.setFrame(0, persistent, true);
	}

	public final int getLength()
	{
		return this.currentFrame.getTotalDuration();
	}

	private int frameBase()
	{
		// Time within the whole animation: the current frame's start plus the whole units elapsed
		// in it.
		return this.currentFrame.getFrameStart(this.frameIndex) + (this.frameAccum >> fixedShift);
	}

	public final AnimFrame getCurrentFrame()
	{
		return this.currentFrame;
	}

	/**
	 * Example: with duration 100, a looping seek to 250 advances 50 units and then sets cycleCount
	 * to 2. Snapping and speed are forced off and to 1.0 during the advance so exactly target
	 * units elapse.
	 */
	public final void seekTo(int positionCMS)
	{
		int target = positionCMS;
		int duration = this.currentFrame.getTotalDuration();
		this.resetTo(0);
		boolean looping;

		if (looping = this.isLooping())
		{
			target %= duration;
		}else if (target > duration){
			target = duration;
		}

		boolean snap = this.snapFrames;
		int savedSpeed = this.speed;
		this.snapFrames = false;
		this.speed = fixedOne;
		this.advanceTime(target);
		this.speed = savedSpeed;
		this.snapFrames = snap;

		if (looping)
		{
			this.cycleCount = positionCMS / duration;
		}
	}

	public final void advanceTime(int dt)
	{
		if (this.repeatsLeft == 0)
		{
			return;
		}

		// A positive step that scales to zero while speed is positive is raised to 1, so time
		// never stalls.
		if ((dt > 0) && ((dt *= this.speed) == 0) && (this.speed > 0))
		{
			dt = 1;
		}

		int frameDuration = this.currentFrame.getFrameDuration(this.frameIndex);

		this.frameAccum += dt;

		if (this.frameAccum < 0)
		{
			this.frameAccum -= Integer.MIN_VALUE;
		}

		// Example at speed 1024 with frames lasting 5 and 4: dt 12 gives 12 units. That passes the
		// first frame with 7 left, then the second with 3 left, and lands in the third frame.
		while (this.frameAccum >> fixedShift >= frameDuration)
		{
			int durationFixed = frameDuration << fixedShift;

			this.frameAccum -= durationFixed;

			// Snapping drops the leftover time, so each frame starts fresh instead of carrying the
			// overshoot.
			if (this.snapFrames)
			{
				this.frameAccum = 0;
			}

			int frameCount = this.currentFrame.getFrameCount();

			this.frameIndex += 1;

			if (this.frameIndex >= frameCount)
			{
				// With repeatsLeft at -1 the count never reaches 0, so the animation loops
				// forever.
				if (this.repeatsLeft > 0)
				{
					this.repeatsLeft -= 1;
				}

				if (this.repeatsLeft == 0)
				{
					// When the animation finishes it parks on the last frame, just before that
					// frame's end, so frameBase stays inside the animation.
					this.frameIndex = frameCount - 1;
					this.frameAccum = (durationFixed - 1);
					return;
				}

				this.frameIndex = 0;
				this.cycleCount++;
			}

			frameDuration = this.currentFrame.getFrameDuration(this.frameIndex);
		}
	}

	public final void drawAt(int x, int y)
	{
		AnimFrame frame;
		FrameSequence sequence;
		int[][] commands;
		int commandCount;

		if ((commandCount = (commands = (sequence = (frame = this.currentFrame).getSequence(this.frameIndex)).getCommands()).length) == 0)
		{
			return;
		}

		RenderContext context;
		int color = (context = GameUtil.getRenderContext()).getColor();
		int rotation = context.getRotation();
		int scaleX = context.getScaleX();
		int scaleY = context.getScaleY();
		int time = this.frameBase();

		boolean animated;

		if (animated = this.currentFrame.hasTracks())
		{
			x += this.currentFrame.hasTracks() ? this.currentFrame.getTrackValue(1, this.frameBase(), this.isLooping()) : 0;
			y += this.currentFrame.hasTracks() ? this.currentFrame.getTrackValue(2, this.frameBase(), this.isLooping()) : 0;

			boolean looping = this.isLooping();

			int rotationOffset = frame.getTrackValue(5, time, looping);

			// Track 0 supplies the colour only while the context colour is -8355712, so a colour
			// the caller set explicitly wins.
			if (color == -8355712)
			{
				color = frame.getTrackValue(0, time, looping);
			}

			int trackScaleX = frame.getTrackValue(3, time, looping);
			int trackScaleY = frame.getTrackValue(4, time, looping);

			rotation += rotationOffset;
			// Track scales are in 10-bit fixed point: a track value of 512 on a context scale of
			// 1024 gives 512, half size.
			scaleX = trackScaleX * scaleX >> 10;
			scaleY = trackScaleY * scaleY >> 10;
		}

		// Fully transparent: nothing to draw
		if ((color & 0xFF000000) == 0)
		{
			return;
		}

		if (animated)
		{
			context.save();

			context.setColor(color);
			context.setRotation(rotation);
			context.setScale(scaleX, scaleY);
		}

		int originX = frame.getOriginX();
		int originY = frame.getOriginY();
		boolean singleImage = false;
		int flags = 0;
		boolean buffered = false;
		OffscreenImage image = null;
		int[] command;

		// A lone command of type 1 is drawn as one bitmap: its negated offsets become the origin,
		// and transform bits 0 and 1 map to draw flags 1 and 2.
		if ((commandCount == 1) && ((command = commands[0])[0] == 1))
		{
			buffered = true;
			singleImage = true;
			originX = -command[1];
			originY = -command[2];
			image = ImageLoader.loadBitmap(command[3]);

			int transform;
			if (((transform = command[4]) & 0x1) != 0)
			{
				flags = 1;
			}

			if ((transform & 0x2) != 0)
			{
				flags |= 0x2;
			}
		}

		// Transforms and some command types must be rendered through an offscreen image
		if (!buffered)
		{
			// With the colour untouched and no blending, filtering or effect, buffering is needed
			// only under scale or rotation, and only when some command has type 1, 5, 7 or 9.
			// Setting i to commandCount ends the scan at the first such command.
			if ((color == -8355712) && (context.getBlendMode() <= 1) && (context.getFilterMode() <= 1) && (context.getEffect() == 0))
			{
				if ((context.getScaleX() != 1024) || (context.getScaleY() != 1024) || (context.getRotation() != 0))
				{
					for (int i = 0; i < commandCount; i++)
					{
						switch (commands[i][0])
						{
							case 1:
							case 5:
							case 7:
							case 9:
								buffered = true;
								i = commandCount;
						}
					}
				}
			}else{
				buffered = true;
			}
		}

		// Full cycles already played are added so the frame's own drawing sees time that keeps
		// rising across loops.
		int drawTime = time + this.cycleCount * frame.getTotalDuration();

		if (!buffered)
		{
			frame.draw(x, y, drawTime);

			if (animated)
			{
				context.restore();
			}

			return;
		}

		// A cacheable frame renders into its sequence's own image. Other frames borrow a scratch
		// buffer from the pool for this call only.
		boolean cached = cachedRenderEnabled && frame.isCacheable();

		if (!singleImage)
		{
			int width = frame.getWidth();
			int height = frame.getHeight();

			boolean drawn = false;

			if (!cached)
			{
				sequence.prepare();

				if (renderCache == null)
				{
					renderCache = new Vector();
					freeBuffers = new Vector();
				}

				// Reuse a free buffer that is large enough, else allocate one with some headroom
				boolean found = false;
				OffscreenImage buffer = null;
				int index = freeBuffers.size();
				while (--index >= 0)
				{
					(buffer = (OffscreenImage) freeBuffers.elementAt(index)).setRegion(0, 0, 0);

					if ((width <= buffer.getWidth()) && (height <= buffer.getHeight()))
					{
						freeBuffers.removeElementAt(index);
						found = true;
						break;
					}
				}
				if (!found)
				{
					// A new buffer gets 20% headroom, so a 50x40 frame gets 60x48 and slightly
					// larger frames can reuse it later.
					buffer = new OffscreenImage(width * 12 / 10, height * 12 / 10);
				}
				// A larger pooled buffer is limited to the frame's size so only that region is
				// used.
				if ((width != buffer.getWidth()) || (height != buffer.getHeight()))
				{
					buffer.setRegion(0, width, height);
				}
				renderCache.addElement(buffer);
				image = buffer;
			}else{
				image = sequence.getImage();

				// The sequence image is redrawn only when the sequence needs it or the context
				// does not report it as cached.
				if (!sequence.needsRedraw())
				{
					drawn = context.hasCached(image);
				}
			}

			if (!drawn)
			{
				context.save();

				// Only the context flags survive the reset, so the offscreen draw starts from a
				// clean transform aimed at the image.
				int contextFlags = context.getFlags();

				context.reset();

				context.setFlags(contextFlags);
				context.setTarget(image, width, height);
				context.setTranslation(0, 0);

				context.clear(image);

				frame.draw(originX, originY, drawTime);

				context.restore();
			}
		}

		int translateX = context.getTranslateX();
		int translateY = context.getTranslateY();

		context.setTranslation(x, y);

		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
		// negated origin relative to x and y.
		context.drawImage(image, -originX, -originY, flags, 20);

		context.setTranslation(translateX, translateY);

		// Return the scratch buffer to the pool
		if (!cached && !singleImage)
		{
			renderCache.removeElement(image);
			freeBuffers.addElement(image);
		}

		if (animated)
		{
			context.restore();
		}
	}

	/**
	 * Draws to the given Graphics by swapping it into the shared context for this call and then
	 * putting the previous one back.
	 */
	public final void draw(Graphics g, int x, int y)
	{
		RenderContext context;
		Graphics previous = (context = GameUtil.getRenderContext()).getGraphics();

		context.setGraphics(g);
		this.drawAt(x, y);

		context.setGraphics(previous);
	}

	/**
	 * frameNumber selects a sequence only when there are several; repeatCount becomes playMode,
	 * and playback restarts from the beginning.
	 */
	public final void setFrame(int frameNumber, int repeatCount, boolean snapFrames)
	{
		if (this.frames != null)
		{
			this.currentFrame = this.frames[frameNumber];
		}

		this.playMode = repeatCount;
		this.snapFrames = snapFrames;
		this.resetTo(0);
	}

	/**
	 * Finds the current sequence by identity, so currentFrame must be one of frames.
	 */
	public final int getFrameIndex()
	{
		if (this.frames == null)
		{
			return 0;
		}

		int i = 0;
		while (this.currentFrame != this.frames[i])
		{
			i++;
		}

		return i;
	}

	public final int getFrameCount()
	{
		if (this.frames == null)
		{
			if (this.currentFrame != null)
			{
				return 1;
			}

			return 0;
		}

		return this.frames.length;
	}

	public final void resetTo(int positionCMS)
	{
		this.frameIndex = positionCMS;
		this.cycleCount = 0;

		// Mode -2 defers to the sequence: a looping sequence repeats forever, and any other plays
		// once.
		if (this.playMode == -2)
		{
			if (this.currentFrame.isLooping())
			{
				this.repeatsLeft = -1;
			}else{
				this.repeatsLeft = 1;
			}
		}else{
			this.repeatsLeft = this.playMode;
		}

		this.frameAccum = 0;
	}

	public final boolean isFinished()
	{
		return this.repeatsLeft == 0;
	}

	public final int getFrameWidth()
	{
		return this.currentFrame.getFrameWidth();
	}

	public final int getFrameHeight()
	{
		return this.currentFrame.getFrameHeight();
	}

	public final int getOffsetX()
	{
		return this.currentFrame.getOffsetX();
	}

	public final int getOffsetY()
	{
		return this.currentFrame.getOffsetY();
	}

	public final void release()
	{
		// Both fields end up null, so a second call does nothing.
		if (this.frames != null)
		{
			int index = this.frames.length;
			while (--index >= 0)
			{
				this.frames[index].release();
			}

			ImageLoader.purge();
			this.frames = null;
		}else if (this.currentFrame != null){
			this.currentFrame.release();
			ImageLoader.purge();
		}

		this.currentFrame = null;
	}

	/**
	 * True while more than one pass remains. This lets seekTo wrap the time and makes tracks
	 * evaluate as looping.
	 */
	private boolean isLooping()
	{
		if (this.repeatsLeft == -1)
		{
			return true;
		}

		if (this.repeatsLeft > 1)
		{
			return true;
		}

		return false;
	}
}
