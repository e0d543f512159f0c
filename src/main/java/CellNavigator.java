/*
 * Drives navigation through a set of cells loaded from one data block: tiles that show a menu-like
 * frame, link cells holding a list of next targets, and pair cells that branch on a condition.
 * Actions returned by the screen or the current frame become a pending cell through applyTarget.
 * update then runs a loading transition: startTransition resolves pair cells and counts the load
 * steps, advanceState walks the shared state machine, and update spends about 50 ms per call on
 * those steps. Once the steps finish, the new cell is installed after a 150 ms hold. A back stack
 * of visited cells supports returning.
 */
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellNavigator
{
	/**
	 * Assigned to link cells whose record lists no targets.
	 */
	private static final int[] EMPTY_INTS = new int[0];

	/**
	 * advanceState walks these in order and always leaves state at PROCESS or IDLE; state is
	 * static, so all instances share it.
	 */
	private static final int IDLE = 0;
	private static final int START = 1;
    private static final int PRELOAD = 2;
    private static final int PROCESS = 3;
    private static final int LOADING = 4;
    private static final int END = 5;

    /**
     * Selection of the current frame after each update, narrowed to a byte.
     */
    public static int			lastResult = 0;

	private GameScreen			map;
	private byte[]				rawData;
	/**
	 * Maps an action number of 0 or more to a cell id; an entry of -1 means the action moves
	 * nowhere.
	 */
	private short[]				linkTable;
	/**
	 * Byte position of each cell's record in rawData, indexed by cell id.
	 */
	private short[]				offsets;
	/**
	 * Type of each cell; -1 means the cell has no type and marks nothing in visited.
	 */
	private byte[]				cellTypes;

	/**
	 * -1 means no cell.
	 */
	private int					currentCell = -1;
	private int					pendingCell = -1;
	private CellFrame		currentFrame;

	/**
	 * Targets of the current link cell; action -2 follows the first one.
	 */
	private int[]				nextCells;
	/**
	 * The two targets of a pair cell: index 0 when map.testCondition holds, index 1 otherwise.
	 */
	private int[]      			choices;

	private CellFrame[]   frames;
	/**
	 * Per tile, flat key/value pairs built from the frame's left and right link fields.
	 */
	private short[][]			transitions;
	private int[][]				groupLinks;
	private int[][]				pairTargets;

	/**
	 * Ids form consecutive ranges: tiles, then links, then pairs; with counts 10, 3 and 2 the
	 * tiles are 0–9, the links 10–12 and the pairs 13–14.
	 */
	private int					cellCount;
	private int					linkBase;
	private int					linkCount;
	private int					pairBase;
	private int					pairCount;

	/**
	 * Set by a forward move so that the arriving tile's selection restarts at 0; cleared on back
	 * moves so that the stored selection is restored.
	 */
	private boolean				transitioning;
	private boolean				recordHistory;
	/**
	 * Stack of cells that were left while recordHistory was set; action -3 pops it.
	 */
	private short[]				history;
	private int					historyLen;

	/**
	 * Steps run in order: firstPhase type steps, secondPhase cell steps, then one frame build per
	 * candidate; when stepping is set, stepCount and stepIndex count asset loads instead.
	 */
	private int					stepCount;
	private int					stepIndex;
	private int					firstPhase;
	private int					secondPhase;
	private int					progressWeight;
	private boolean				stepping;
	private short[]      		candidates;
	/**
	 * Last selection made in each tile, restored when the tile is returned to.
	 */
	private byte[]				cellValues;
	/**
	 * One flag per cell type, set once that type's resources were loaded.
	 */
	private boolean[]			visited;

	/**
	 * Starts the 150 ms hold after all steps finish.
	 */
	private boolean				timerStarted;
	private long				timerStart;

	/**
	 * Shared by images and sprite frames, keyed by resource id; set to null in START when dirty
	 * and in LOADING, so entries last for one load.
	 */
	private static Hashtable 	imageCache;
	private static int 			state = IDLE;

	private int					savedCell;
	/**
	 * Set by begin; forces every frame to be rebuilt on the next transition.
	 */
	private boolean				dirty;

	public CellNavigator(int cellSetId, GameScreen screen)
	{
		try
		{
			// Truncated data throws EOFException, which is swallowed here, leaving only the fields
			// set before the failure.
			load(cellSetId, screen);
		}
		catch (EOFException ex)
		{
		}
	}

	public final void update(int delta)
	{
		// Any state other than IDLE requests a repaint; only PROCESS does work here, while other
		// non-idle states fall through to the normal update below.
		if (state != IDLE)
		{
			MainCanvas.repaintNeeded = true;

			if (state == PROCESS)
			{
				if (stepIndex < stepCount)
				{
					long startTime = System.currentTimeMillis();
					int  elapsed;
					// Runs at least one step, then keeps going while under 50 ms, so a long load
					// is spread over many frames.
					do
					{
						if (stepping)
						{
							AssetLoader.loadNext();
						}
						else if (stepIndex < firstPhase)
						{
							byte cellType = cellTypes[pendingCell];
							map.loadTypeStep(cellType, stepIndex);
						}
						else
						{
							int i = stepIndex - firstPhase;
							if (i < secondPhase)
							{
								map.loadCellStep(pendingCell, i);
							}
							else
							{
								i -= secondPhase;
								short cellId = candidates[i];
								// A truncated record ends the build early: frames[cellId] stays
								// null, yet the step is still counted.
								try
								{
									// readCell reads imageCache without a null check, so the cache
									// has to exist before any frame is built.
									if (imageCache == null)
									{
										imageCache = new Hashtable();
									}
									
									short cellOffset = offsets[cellId];
									DataReader reader = DataReader.create(rawData, cellOffset, rawData.length - cellOffset);
									
									// The first byte is the number of lines read in the loop
									// below, not a value from cellTypes.
									int cellType = reader.readUnsignedByte();
									Vector vector = new Vector();
									Image[][] imageHolder = new Image[1][];
									Sprite[] spriteHolder = new Sprite[1];

									int originX = reader.readUnsignedByte();
									int originY = reader.readUnsignedByte();
									CellFrame frame = new CellFrame();
									map.onFrameEvent(cellId, frame, 0);
									map.setFrameLayout(cellId, frame, originX, cellType, originY);
									GameScreen.setFrameStyle(frame, reader.readUnsignedByte());
									int labelIndex = reader.readIndex();
									String label = map.getText(cellId, labelIndex, -1);
									readCell(reader, 1, imageHolder, spriteHolder);
									Image image = imageHolder[0] == null ? null : imageHolder[0][0];
									Sprite sprite = spriteHolder[0];
									int color = reader.readUnsignedByte();

									if (label != null || sprite != null || image != null)
									{
										if (sprite != null)
										{
											GameScreen.setFrameTitle(frame, label, sprite, color);
										}
										else
										{
											GameScreen.setFrameTitleImage(frame, label, image, color);
										}
									}

									// Each link field is an index byte and a value byte; a value
									// of 255 means no transition, otherwise the pair is kept as
									// key then value.
									byte leftIndex = reader.readByte();
									int leftValue = reader.readUnsignedByte();
									if (leftValue != 255)
									{
										vector.addElement(new Integer(leftIndex));
										vector.addElement(new Integer(leftValue));
									}
									
									// The link is set on the frame even when its value was 255.
									GameScreen.setFrameLink(frame, leftIndex, 0);
									byte rightIndex = reader.readByte();
									int rightValue = reader.readUnsignedByte();
									
									if (rightValue != 255)
									{
										vector.addElement(new Integer(rightIndex));
										vector.addElement(new Integer(rightValue));
									}
									
									GameScreen.setFrameLink(frame, rightIndex, 1);
									
									for (int j = 0; j < cellType; ++j)
									{
										int lineType;
										// Types 2 and 3 are fixed-size records that are skipped
										// only to keep the reader aligned; type 4 becomes an item
										// of kind 1 with no target.
										switch (lineType = reader.readUnsignedByte())
										{
											case 0 :
												labelIndex = reader.readIndex();
												label = map.getText(cellId, labelIndex, j);
												readCell(reader, 3, imageHolder, spriteHolder);
												Image[] lineImages = imageHolder[0];
												Sprite lineSprite = spriteHolder[0];
												int lineTarget = readOptionalInt(reader);
												map.addItem(cellId, frame, j, lineType, label, lineSprite, lineImages, lineTarget);
												break;
										
											case 1 :
												labelIndex = reader.readIndex();
												label = map.getText(cellId, labelIndex, j);
												readCell(reader, 4, imageHolder, spriteHolder);
												lineImages = imageHolder[0];
												lineSprite = spriteHolder[0];
												int lineTargetCount = reader.readUnsignedByte();
												String[] lineTargetStrings = new String[lineTargetCount];
												for (int k = 0; k < lineTargetCount; ++k)
												{
													int linestringId = reader.readIndex();
													lineTargetStrings[k] = map.getText(cellId, linestringId, j);
												}
												
												readCell(reader, lineTargetCount, imageHolder, spriteHolder);
												Image[] targetImages = imageHolder[0];
												Sprite targetSprite = spriteHolder[0];
												lineTarget = readOptionalInt(reader);
												map.addChoiceItem(cellId, frame, j, label, lineSprite, lineImages, lineTargetStrings, targetSprite, targetImages, lineTarget);
												break;
										
											case 2 :
												reader.skip(27);
												break;
										
											case 3 :
												reader.skip(26);
												break;
										
											case 4 :
												labelIndex = reader.readIndex();
												label = map.getText(cellId, labelIndex, j);
												readCell(reader, 1, imageHolder, spriteHolder);
												lineImages = imageHolder[0];
												lineSprite = spriteHolder[0];
												map.addItem(cellId, frame, j, 1, label, lineSprite, lineImages, -1);
										}
									}
									
									map.onFrameEvent(cellId, frame, 1);
									map.finishFrame(frame);
									frame.setSelection(0);
									frames[cellId] = frame;
									if (vector.size() > 0)
									{
										short[] transitionArray = new short[vector.size()];
										// Flattens the key/value Integers into shorts for the
										// lookup in update.
										for (int j = 0; j < vector.size(); ++j)
										{
											transitionArray[j] = (short)((Integer)vector.elementAt(j)).intValue();
										}

										transitions[cellId] = transitionArray;
									}
								}
								catch (EOFException e)
								{}
							}
						}

						++stepIndex;
						elapsed = (int)(System.currentTimeMillis() - startTime);
					}
					while (stepIndex < stepCount && elapsed < 50);
					return;
				}

				// The asset phase runs once after the build steps and restarts the step counters
				// over the loader's pending count.
				if (!stepping)
				{
					int n = AssetLoader.getPendingCount();
					if (n > 0)
					{
						stepIndex = 0;
						stepCount = n;
						stepping = true;
						return;
					}
				}

				long now = System.currentTimeMillis();
				if (!timerStarted)
				{
					timerStarted = true;
					timerStart = now;
				}

				// After every step has finished, the loading view is held for at least 150 ms
				// before the new cell is installed.
				boolean expired = (int)(now - timerStart) >= 150;
				if (expired)
				{
					timerStarted = false;
					advanceState();
				}

				return;
			}
		}
		else if (pendingCell != -1)
		{
			// An idle navigator with a pending cell, such as the initial cell read by load, starts
			// its transition here.
			MainCanvas.repaintNeeded = true;
			startTransition();
			return;
		}

		// The screen can return an action on its own; -1 does nothing.
		applyTarget(map.update(currentCell, delta));

		if (currentFrame != null)
		{
			int[] action = currentFrame.update(delta);
			cellValues[currentCell] = (byte)currentFrame.getSelection();
			lastResult = (byte)currentFrame.getSelection();
			if (action != null)
			{
				if (action[0] == 1)
				{
					applyTarget(action[1]);
					return;
				}

				if (action[0] == 0)
				{
					boolean matched = false;

					// Every matching key is applied, with no break; a later match overwrites
					// pendingCell. With t = {3, 7, 5, 9}, action {0, 5} applies 9.
					short[] t = transitions[currentCell];
					if (t != null)
					{
						int i = 0;
						while (i < t.length)
						{
							int key = t[i++];
							int value = t[i++];
							if (key == action[1])
							{
								applyTarget(value);
								matched = true;
							}
						}
					}

					if (!matched)
					{
						int id = action[1];
						// An unmatched action of type 2 acts as back.
						if (id != -1 && ResourceManager.getActionType(id) == 2)
						{
							applyTarget(-3);
						}
					}
				}
			}
		}
	}

	public final void render(Graphics g)
	{
		// States PRELOAD to LOADING show the loading view with the current progress.
		if (isTransitioning())
		{
			map.renderLoading(g, getProgress());
		}
		else
		{
			map.render(currentCell, g);
			if (currentFrame != null)
			{
				map.renderFrame(currentCell, g, currentFrame);
			}
		}
	}

	public final void pointer(int x, int y)
	{
		// Input is ignored while a cell is pending or the state is neither 0 nor 5.
		if ((pendingCell != -1) || ((state != 0) && (state != 5))) return;

		if (currentFrame != null)
		{
			currentFrame.pointer(x, y);
		}

		if (map != null)
		{
			map.pointer(currentCell, x, y);
		}
	}

	/**
	 * Marks frames for rebuild and retargets the current cell if nothing is pending. An idle
	 * navigator picks this up on its next update; otherwise the transition restarts at START.
	 */
	public final void begin()
	{
		dirty = true;

		if (pendingCell == -1)
		{
			pendingCell = currentCell;
		}

		if (state != 0)
		{
			state = START;
			startTransition();
		}
	}

	private static boolean isTransitioning()
	{
		return (state >= PRELOAD) && (state <= LOADING);
	}

	/**
	 * Ignored during a transition.
	 */
	public final void suspend()
	{
		if (!isTransitioning())
		{
			if (currentFrame != null)
			{
				currentFrame.suspend();
			}

			map.suspend();
		}
	}

	public final void releaseResources()
	{
		map.release();
	}

	/**
	 * The header holds the link table size, one unused byte, the link table, the type count, the
	 * three cell counts, a type byte and a short offset per cell, and the initial cell id.
	 */
	private void load(int cellSetId, GameScreen screen) throws EOFException
	{
		map = screen;

		// 基本情報
		rawData = ResourceManager.loadData(cellSetId);
		DataReader reader = DataReader.create(rawData, 0, rawData.length);
		
		int linkTableCount = reader.readUnsignedByte();
		reader.readUnsignedByte();
		
		// link table
		linkTable = new short[linkTableCount];
		for (int i = 0; i < linkTableCount; i++)
		{
			linkTable[i] = reader.readShort();
		}

		visited = new boolean[reader.readUnsignedByte()];
		
		cellCount = reader.readUnsignedByte();
		linkBase = cellCount;
		linkCount = reader.readUnsignedByte();
		
		pairBase = linkBase + linkCount;
		pairCount = reader.readUnsignedByte();

		int totalCount = cellCount + linkCount + pairCount;

		// cell type data
		cellTypes = new byte[totalCount];
		for (int i = 0; i < totalCount; ++i)
		{
			cellTypes[i] = reader.readByte();
		}

		// cell offsets
		offsets = new short[totalCount];
		for (int i = 0; i < totalCount; ++i)
		{
			offsets[i] = reader.readShort();
		}

		// 初期セル id
		pendingCell = reader.readUnsignedByte();
		
		//初期化
		frames = new CellFrame[cellCount];
		// Only tiles get frames, transitions and stored selections.
		transitions = new short[cellCount][];
		groupLinks = new int[linkCount][];
		pairTargets = new int[pairCount][];
		cellValues = new byte[cellCount];
		int id = cellCount;

		// リンクテーブル
		for (int i = 0; i < linkCount; ++i, ++id)
		{
			int[] targets = EMPTY_INTS;
			// cellCount + (id - linkBase) equals id, because linkBase is cellCount; each link
			// record is a count followed by that many optional targets.
			short offset = offsets[cellCount + (id - linkBase)];
			DataReader linkReader = DataReader.create(rawData, offset, rawData.length - offset);
			
			int count = linkReader.readUnsignedByte();
			if (count > 0)
			{
				targets = new int[count];
				for (int j = 0; j < count; ++j)
				{
					targets[j] = readOptionalInt(linkReader);
				}
			}
			
			groupLinks[id - linkBase] = targets;
		}

		// pair targets
		for (int i = 0; i < pairCount; ++i, ++id)
		{
			// Also equals id; each pair record holds two optional targets.
			short offset = offsets[cellCount + linkCount + (id - pairBase)];
			DataReader targetReader = DataReader.create(rawData, offset, rawData.length - offset);
			
			int[] target = new int[2];
			target[0] = readOptionalInt(targetReader);
			target[1] = readOptionalInt(targetReader);
			pairTargets[id - pairBase] = target;
		}

		// Sized to the total number of cells.
		history = new short[cellCount + pairCount + linkCount];
		historyLen = 0;
		recordHistory = false;
	}

	/**
	 * Starts at the current state and runs the work of each state in turn until PROCESS has steps
	 * to run or END returns to IDLE.
	 */
	private void advanceState()
	{
		int startState = state;
		do
		{
			switch (startState)
			{
				case START:
					if (currentCell != -1)
					{
						if (dirty)
						{
							dirty = false;

							// A dirty rebuild releases every tile frame so that the candidate
							// steps recreate them.
							for (int i = cellCount; --i >= 0;)
							{
								releaseFrame(i);
							}

							imageCache = null;
							currentFrame = null;
						}

						byte targetType = cellTypes[pendingCell];
						byte currentType = (byte) -1;
						
						if (currentCell != -1)
						{
							currentType = cellTypes[currentCell];
						}

						if (currentType != -1)
						{
							// When moving to a type that neither equals nor shares resources with
							// the current one, every other loaded type is unloaded along with its
							// tile frames.
							if (currentType != targetType && !GameScreen.sharesTypeResources(currentType, targetType))
							{
								for (int i = visited.length; --i >= 0;)
								{
									if (visited[i] && i != targetType)
									{
										map.unloadType(i);

										for (int j = cellTypes.length; --j >= 0;)
										{
											if (cellTypes[j] == i && isTile(j))
											{
												releaseFrame(j);
											}
										}

										visited[i] = false;
									}
								}
							}
						}
						else if (isTile(currentCell))
						{
							releaseFrame(currentCell);
						}

						currentFrame = null;
						nextCells = null;
						choices = null;

						ResourceManager.cleanup();
					}
					break;

				case LOADING:
					byte targetType = cellTypes[pendingCell];
					if (targetType != -1)
					{
						visited[targetType] = true;
					}

					imageCache = null;
					map.setLoading(false);

					int previousId = currentCell;
					currentCell = pendingCell;
					pendingCell = -1;

					// Cuts the back stack at the latest occurrence of the arriving cell, e.g.
					// history [2, 5, 7] arriving at 5 leaves [2].
					int j = historyLen;
					while (--j >= 0)
					{
						if (history[j] == currentCell)
						{
							historyLen = j;
							break;
						}
					}

					int nid = currentCell;
					if (isTile(nid))
					{
						currentFrame = frames[nid];
						// Forward moves restart at the first line; back moves restore the stored
						// selection.
						if (transitioning)
						{
							currentFrame.setSelection(0);
						}
						else
						{
							currentFrame.setSelection(cellValues[currentCell] & 0xFF);
						}

						// The screen is notified with events 2 and 3 around activation.
						map.onFrameEvent(nid, currentFrame, 2);
						currentFrame.activate();
						map.onFrameEvent(nid, currentFrame, 3);
						recordHistory = GameScreen.recordsHistory(nid);
					}
					else if ((nid >= linkBase) && (nid < linkBase + linkCount))
					{
						nextCells = groupLinks[nid - linkBase];
						recordHistory = GameScreen.recordsHistory(nid);
					}
					else
					{
						// A pair cell only stores its two targets here.
						selectPairTargets(nid);
					}

					map.onCellChanged(previousId, currentCell, currentFrame);
					map.update(currentCell, 0);
					break;

				case END:
					state = IDLE;
					return;
			}

			// With stepCount 0 the loop passes PROCESS and continues through LOADING to END,
			// installing the cell within the same call.
			++startState;
		}
		while (!(startState == PROCESS && stepCount > 0));

		// 読み込み処理の開始
		if (startState == PROCESS)
		{
			// Loading mode stays on until the LOADING state clears it.
			map.setLoading(true);
			stepIndex = 0;
			stepping = false;

			ResourceManager.cleanup();
		}

		state = startState;
	}

	/**
	 * Resolves the pending cell, sizes the load and hands over to advanceState.
	 */
	private void startTransition()
	{
		savedCell = currentCell;
		boolean savedHistory = recordHistory;
		// Pair cells are resolved at once; a chain of pairs is followed until a non-pair cell is
		// pending.
		while ((pendingCell >= linkBase + linkCount)
			&& (pendingCell < linkBase + linkCount + pairCount))
		{
			// selectPairTargets clears recordHistory, so applyTarget pushes no pair cell onto the
			// back stack.
			currentCell = pendingCell;
			selectPairTargets(pendingCell);

			int cellId = pendingCell;
			if (map.testCondition(cellId))
			{
				applyTarget(choices[0]);
			}
			else
			{
				applyTarget(choices[1]);
			}

			// A branch that leads nowhere keeps the current cell, and the history entry pushed on
			// leaving it is taken back.
			if (pendingCell == cellId)
			{
				pendingCell = -1;
				currentCell = savedCell;
				recordHistory = savedHistory;
				if (historyLen > 0 && history[historyLen - 1] == savedCell)
				{
					--historyLen;
				}
				return;
			}
		}

		currentCell = savedCell;
		firstPhase = 0;

		byte targetType = cellTypes[pendingCell];
		byte currentType = (byte) -1;

		// When dirty, the current type counts as none, so every matching tile is rebuilt even if
		// its type is unchanged.
		if (!dirty && currentCell != -1)
		{
			currentType = cellTypes[currentCell];
		}

		if (targetType != -1 && targetType != currentType)
		{
			if (!GameScreen.sharesTypeResources(targetType, currentType))
			{
				// Type steps are needed only when the new type's resources are not already shared.
				firstPhase = map.getTypeLoadSteps(targetType);
			}

			Vector vector = new Vector();
			for (int i = 0; i < cellTypes.length; ++i)
			{
				// Collects every tile of the target type that still needs a frame and may be
				// preloaded, plus the target tile itself.
				if (cellTypes[i] == targetType && isTile(i) && (frames[i] == null || dirty) && (GameScreen.isPreloadable(i) || i == pendingCell))
				{
					vector.addElement(new Short((short)i));
				}
			}

			int num = vector.size();
			candidates = new short[num];
			for (int i = 0; i < num; ++i)
			{
				candidates[i] = ((Short)vector.elementAt(i)).shortValue();
			}
		}
		else
		{
			// Within the same type, only the target tile is built, and only if it lacks a frame.
			int cellId = pendingCell;
			if (isTile(cellId) && frames[cellId] == null)
			{
				candidates = new short[] { (short)cellId };
			}
			else
			{
				candidates = new short[0];
			}
		}

		secondPhase = GameScreen.getCellLoadSteps(pendingCell);
		// E.g. 4 type steps, 2 cell steps and 3 candidates give 9 steps.
		stepCount = firstPhase + secondPhase + candidates.length;
		progressWeight = 75;

		advanceState();
	}

	private boolean isTile(int cellId)
	{
		// Any id below cellCount counts as a tile, including -1.
		return cellId < cellCount;
	}

	private void selectPairTargets(int cellId)
	{
		choices = pairTargets[cellId - pairBase];
		recordHistory = false;
	}

	/**
	 * Reads count (id, type) entries and returns them through the one-element holders: a Sprite
	 * when any entry has type 2 or 3, otherwise an image array.
	 */
	private static void readCell(DataReader reader, int count, Image[][] outImages, Sprite[] outSprite) throws EOFException
	{
		outImages[0] = null;
		outSprite[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        boolean hasSprite = false;
        boolean hasValue = false;
        
        // Read metadata for all cells
        for (int i = 0; i < count; i++)
        {
            ids[i] = reader.readIndex();
            types[i] = reader.readByte();
            
            if (types[i] == 2 || types[i] == 3)
                hasSprite = true;

            if (ids[i] != -1)
                hasValue = true;
        }
        
        // When every id is -1, both holders stay null.
        if (!hasValue)
            return;
        
        // Special handling for sprites
        if (hasSprite)
        {
            // Once any entry is a sprite type, all count entries are loaded as sprite frames.
            SpriteFrame[] frames = new SpriteFrame[count];
            
            for (int i = 0; i < count; i++)
            {
                Integer key = new Integer(ids[i]);
                SpriteFrame sprite = (SpriteFrame)imageCache.get(key);
                
                if (sprite == null)
                {
                    sprite = AssetLoader.loadSpriteFrame(ids[i]);
                    imageCache.put(key, sprite);
                }
                
                frames[i] = sprite;
            }
            
            outSprite[0] = new Sprite(frames);
        }
        else
        {
            // Process regular images
            outImages[0] = new Image[count];
            
            for (int i = 0; i < count; i++)
            {
                Integer key = new Integer(ids[i]);
                Image image = (Image)imageCache.get(key);
                
                if (image == null)
                {
                    // Types other than 0 and 1 leave the slot null; nothing is cached, so the load
                    // is retried on the next use.
                    switch (types[i])
                    {
                        case 0:
                            image = ResourceManager.loadImage(ids[i]);
                            break;
                            
                        case 1:
                            image = AssetLoader.loadImage(ids[i]);
                            break;
                    }
                    
                    if (image != null)
                    {
                        imageCache.put(key, image);
                    }
                }
                
                outImages[0][i] = image;
            }
        }
    }

	/**
	 * 255 encodes -1, so stored values range from 0 to 254.
	 */
	private static int readOptionalInt(DataReader reader) throws EOFException
	{
		int value = reader.readUnsignedByte();
		if (value == 255)
		{
			return -1;
		}

		return value;
	}

	/**
	 * -1 does nothing, -2 follows the first link target, -3 returns to the top of the back stack,
	 * and 0 or more is looked up in linkTable; other negative values are ignored.
	 */
	private void applyTarget(int action)
	{
		short current = -1;
		if (historyLen > 0)
		{
			current = history[historyLen - 1];
		}

		if (action != -1)
		{
			switch (action)
			{
				case -2:
					if ((nextCells != null) && (nextCells.length > 0))
					{
						applyTarget(nextCells[0]);
					}
					return;

				case -3:
					// An empty back stack leaves the current cell in place.
					if (historyLen > 0)
					{
						transitioning = false;
						pendingCell = current;
						--historyLen;
					}
					return;

				default:
					if (action >= 0)
					{
						// Before moving, the current tile's selection is saved for a later return.
						short nextCell = linkTable[action];
						if (nextCell != -1)
						{
							transitioning = true;
							pendingCell = nextCell;

							if (isTile(currentCell))
							{
								cellValues[currentCell] = (byte)currentFrame.getSelection();
							}

							// Moving to the cell on top of the stack counts as going back: the
							// entry is popped instead of pushing a new one.
							if (current == pendingCell)
							{
								transitioning = false;
								--historyLen;
							}
							else if (recordHistory)
							{
								history[historyLen++] = (short)currentCell;
							}
						}

						// The screen hears of every action of 0 or more, even one whose link is
						// -1.
						map.onAction(action);
					}
					break;
			}
		}
	}

	private void releaseFrame(int cellId)
	{
		if (frames[cellId] != null)
		{
			frames[cellId].release();
			frames[cellId] = null;
		}
	}

	/**
	 * Returns -1 outside PROCESS. The build steps fill 0–25 and the asset steps 25–100, e.g. 5 of
	 * 10 assets give 25 + 5*75/10 = 62; the value is 100 once the hold starts.
	 */
	public final int getProgress()
	{
		if (state == 3)
		{
			if (timerStarted)
			{
				return 100;
			}

			int remaining = 100 - progressWeight;
			if (stepping)
			{
				return remaining + stepIndex * progressWeight / stepCount;
			}

			return stepIndex * remaining / stepCount;
		}

		return -1;
	}
}
