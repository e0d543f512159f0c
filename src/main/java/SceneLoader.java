/*
 * Drives navigation through items read from one resource: static pages built into Banner objects,
 * groups that list child targets, and link items that pick one of two targets by
 * view.isSlotEnabled. applyTarget sets targetIndex and keeps a history stack. A later selectIndex
 * runs advanceChain to walk links, prepareSteps to count work and processState to step the shared
 * static mode. In mode 3 each selectIndex runs about 50 ms of loading, then sprite preloads, then
 * a 150 ms pause, before switchToIndex makes the target current and mode returns to 0.
 */
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneLoader {

    private GameView2 view;

    private byte[] rawData;
    /**
     * Maps a target id, as passed to applyTarget, to an item index; an entry of -1 leaves the
     * target unchanged.
     */
    private short[] tileIds;
    /**
     * Per item, the offset in rawData where that item's record starts.
     */
    private short[] tileParams;
    /**
     * Per item, its kind byte: prepareSteps and commitSteps group static pages by it and use it to
     * index dirty, and -1 marks an item with no kind.
     */
    private byte[] tileKinds;

    // Current state
    private int currentIndex = -1;
    /**
     * Item waiting to become current, or -1 when none. Set by applyTarget, walked by advanceChain
     * and cleared by switchToIndex.
     */
    private int targetIndex = -1;
    private int pressedIndex = -1;
    private Banner activeObject;
    /**
     * Children of the current group, used by applyTarget(-2).
     */
    private int[] pendingLinks;
    /**
     * The two branch targets of the link item being walked.
     */
    private int[] nextLinks;

    // Item cache
    private Banner[] pages;
    /**
     * Per static page, flat (value, target) pairs built by loadPage; selectIndex matches the first
     * of each pair against a row's value.
     */
    private short[][] pageEvents;
    private int[][] childLinks;     // child indices per group
    private int[][] stepLinks;      // two branch targets per item
    /**
     * Items are laid out as pages [0, staticCount), then dynamicCount groups from firstDynamic,
     * then linkCount link items from linkBase. For example, 10, 3 and 5 give pages 0-9, groups
     * 10-12 and links 13-17.
     */
    private int staticCount;
    private int firstDynamic;
    private int dynamicCount;
    private int linkBase;
    private int linkCount;

    // Control flags
    private boolean inOverride;
    /**
     * Whether a forward move from the current item pushes it onto history. Set from
     * view.isSlotLocked on activation, and false for link items.
     */
    private boolean pendingReload;

    // History for override items
    private short[] history;
    /**
     * Entries used in history, which is sized to the total item count at load; the top entry is
     * where a -3 target returns.
     */
    private int historyDepth;

    // Preparation state
    private int headerSteps;
    /**
     * Work counts for one load: headerSteps, then bodySteps, then one step per queued page, summed
     * in pendingTotal. tailSteps is the share of the progress percentage left for sprite
     * preloading.
     */
    private int bodySteps;
    private int tailSteps;
    private boolean phaseTwo;
    private short[] queue;
    /**
     * Row last selected on each static page, restored when the page is reopened by a back move.
     */
    private byte[] visitCounts;
    /**
     * One flag per kind, set when an item of that kind becomes current and cleared when
     * commitSteps releases that kind's pages.
     */
    private boolean[] dirty;
    /**
     * True during the 150 ms pause after loading; getProgressPercent reports 100 while it is set.
     */
    private boolean throttled;
    private long lastTime;

    // Image and sheet cache
    private static Hashtable imageCache;

    private int stepCounter;

    private static final int[] EMPTY_INTS = new int[0];
    public static int lastValue = 0;

    // ---- Construction ----

    public SceneLoader(int resourceIndex, GameView2 view) {
        // If the resource ends early, loading stops at that point, the exception is dropped, and
        // every field not yet read keeps its default.
        try {
            load(resourceIndex, view);
        } catch (java.io.EOFException e) {
            // corrupt data
        }
    }

    // ---- Input forwarding ----

    public void selectIndex(int frameValue) {
        // In mode 3 each call both advances the splash sprite and runs one slice of loading. In
        // mode 0 with a target pending, the call starts the transition instead of handling input.
        // Modes other than 0 and 3 fall through to input handling after requestSkip.
        if (mode == 3)
            SudokuScreen.splashSprite.advance(frameValue);
        if (mode != 0) {
            GameMidlet.requestSkip();
            if (mode == 3) {
                runProgress();
                return;
            }
        } else if (targetIndex != -1) {
            GameMidlet.requestSkip();
            advanceChain();
            return;
        }
        // The view's slot result is applied first, then the active page's row for this frame. A
        // row starting with 1 jumps straight to its value. A row starting with 0 looks its value
        // up in the page's (value, target) pairs and applies every pair that matches. If none
        // match, handleBranchEnd may go back.
        applyTarget(view.findSlot(currentIndex, frameValue));
        if (activeObject != null) {
            int[] indices = activeObject.getRow(frameValue);
            // The chosen row is stored as the page's visit row and in lastValue before any target
            // from it is applied.
            visitCounts[currentIndex] = (byte) activeObject.getSelectedIndex();
            lastValue = (byte) activeObject.getSelectedIndex();
            if (indices != null) {
                if (indices[0] == 1) applyTarget(indices[1]);
                else if (indices[0] == 0) {
                    boolean matched = false;
                    short[] events = pageEvents[currentIndex];
                    if (events != null) {
                        int i = 0;
                        while (i < events.length) {
                            short eid = events[i++];
                            short target = events[i++];
                            if (eid == indices[1]) {
                                applyTarget(target);
                                matched = true;
                            }
                        }
                    }
                    if (!matched)
                        handleBranchEnd(indices[1]);
                }
            }
        }
    }

    // ---- Render ----

    public void paintBase(Graphics g) {}

    public void paintItem(Graphics g) {
        // While loading (modes 2-4) the view draws only the progress percentage; otherwise it
        // draws the current slot and, if one is active, its page.
        if (isLoadingState()) {
            view.paintAll(g, getProgressPercent());
            return;
        }
        view.drawSlot(currentIndex, g);
        if (activeObject != null)
            view.drawSlotWith(currentIndex, g, activeObject);
    }

    // ---- State queries ----

    private boolean isBusy() {
        // A pending target, or any mode except 0 and 5, counts as busy, which blocks forwardInput.
        if (targetIndex != -1) return true;
        return mode != 0 && mode != 5;
    }

    public void forwardInput(int zoneIndex, int touchChar) {
        if (isBusy()) return;
        // A release goes only to the item that took the key's press, so the release of the key
        // that chose a menu row does not reach the item the choice opened.
        if (touchChar == 0) pressedIndex = currentIndex;
        else if (touchChar == 1 && pressedIndex != currentIndex) return;
        // While Strings.ignoreTouch is set, one input on item 6 skips the active page and clears
        // the flag; the view still receives the value.
        if (Strings.ignoreTouch && currentIndex == 6) {
            Strings.ignoreTouch = false;
        } else if (activeObject != null) {
            activeObject.setRow(zoneIndex, touchChar);
        }
        if (view != null)
            view.setSlotValue(currentIndex, zoneIndex, touchChar);
    }

    // ---- State transitions ----

    private void beginRebuild() {
        // Marks every page for rebuild and, if no other target is pending, re-targets the current
        // item. Outside mode 0 the chain starts at once from mode 1. In mode 0 the next
        // selectIndex starts it, because targetIndex is now set.
        rebuilding = true;
        if (targetIndex == -1)
            targetIndex = currentIndex;
        if (mode != 0) {
            mode = 1;
            advanceChain();
        }
    }

    public void refresh() {
        beginRebuild();
    }

    private boolean isLoadingState() {
        return mode >= 2 && mode <= 4;
    }

    public void finishLoad() {
        // Ignored during loading; otherwise refreshes the active page and resets the view.
        if (!isLoadingState()) {
            if (activeObject != null) activeObject.refresh();
            view.reset();
        }
    }

    public void release() {
        view.refresh();
    }

    // ---- Data loading ----

    private void load(int resourceIndex, GameView2 view) throws java.io.EOFException {
        // The header holds, in order: the page count, one skipped byte, that many tileIds shorts,
        // the dirty flag count, staticCount, dynamicCount, the link count, one kind byte and one
        // offset short per item, and the starting targetIndex.
        this.view = view;
        this.rawData = Strings.loadResource(resourceIndex);
        ByteArrayReader r = ByteArrayReader.wrap(rawData, 0, rawData.length);

        int pageCount = r.readUnsignedByte();
        r.readUnsignedByte(); // skip
        tileIds = new short[pageCount];
        for (int i = 0; i < pageCount; i++)
            tileIds[i] = r.readShort();

        dirty = new boolean[r.readUnsignedByte()]; // dirty flags

        staticCount = r.readUnsignedByte(); // static pages
        firstDynamic = staticCount;
        dynamicCount = r.readUnsignedByte(); // dynamic groups
        linkBase = firstDynamic + dynamicCount;
        int linkKeys = r.readUnsignedByte(); // link mappings

        int totalItems = staticCount + dynamicCount + linkKeys;
        tileKinds = new byte[totalItems];
        for (int i = 0; i < totalItems; i++)
            tileKinds[i] = r.readByte();

        tileParams = new short[totalItems];
        for (int i = 0; i < totalItems; i++)
            tileParams[i] = r.readShort();

        targetIndex = r.readUnsignedByte();

        // Static pages are only allocated here; loadPage builds them later when they are queued.
        // Group and link records are read now from their offsets in tileParams.
        pages = new Banner[staticCount];
        pageEvents = new short[staticCount][];
        childLinks = new int[dynamicCount][];
        stepLinks = new int[linkKeys][];
        visitCounts = new byte[staticCount];

        int itemIdx = staticCount;
        // Load dynamic groups
        for (int i = 0; i < dynamicCount; i++) {
            loadChildLinks(itemIdx);
            itemIdx++;
        }
        // Load link mappings
        for (int i = 0; i < linkKeys; i++) {
            loadStepLinks(itemIdx);
            itemIdx++;
        }
        linkCount = linkKeys;

        history = new short[staticCount + linkKeys + dynamicCount];
        historyDepth = 0;
        pendingReload = false;
    }

    // ---- State machine ----

    // State constants
    private static final int STATE_IDLE = 0;
    private boolean rebuilding;

    /**
     * Counts the work for moving to targetIndex. It runs before commitSteps, so the check of which
     * pages are still unbuilt sees the pages from before any release.
     */
    private void prepareSteps() {
        headerSteps = 0;
        byte newType = tileKinds[targetIndex];
        byte oldType = -1;
        // While rebuilding, the old kind counts as -1, so the target's kind always differs from it
        // unless it is -1 too.
        if (!rebuilding && currentIndex != -1)
            oldType = tileKinds[currentIndex];

        // Same kind, or kind -1: at most the target page itself is built, anew on each visit so
        // that the rows the view shows by state follow it. A new kind queues the target page and
        // every unbuilt static page of that kind that has a panel, or all of them when rebuilding.
        if (newType == -1 || newType == oldType) {
            int page = targetIndex;
            if (isStatic(page))
                queue = new short[] { (short) page };
            else
                queue = new short[0];
        } else {
            // When view.checkSlot returns false for the change of kind, view.getSlotCost(newType)
            // header steps are added.
            if (!view.checkSlot(newType, oldType))
                headerSteps = view.getSlotCost(newType);
            Vector candidates = new Vector();
            for (int i = 0; i < tileKinds.length; i++) {
                if (tileKinds[i] != newType || !isStatic(i)) continue;
                if (pages[i] == null || rebuilding)
                    if (view.hasPanel(i) || i == targetIndex)
                        candidates.addElement(new Short((short) i));
            }
            queue = new short[candidates.size()];
            for (int i = 0; i < queue.length; i++)
                queue[i] = ((Short) candidates.elementAt(i)).shortValue();
        }

        bodySteps = view.getSlotRow(targetIndex);
        pendingTotal = headerSteps + bodySteps + queue.length;
        tailSteps = view.getSlotColumn(targetIndex);
    }

    /**
     * Runs in state 1, before any queued page is built, so released pages and cleared items are
     * gone before new ones load. Rebuilding first releases every page, the image cache and the
     * active page.
     */
    private void commitSteps() {
        if (rebuilding) {
            rebuilding = false;
            int idx = staticCount;
            while (--idx >= 0)
                releasePage(idx);
            imageCache = null;
            activeObject = null;
        }
        byte newType = tileKinds[targetIndex];
        byte oldType = currentIndex != -1 ? tileKinds[currentIndex] : (byte) -1;
        // A page of kind -1 is released on leaving, so it is built again on each visit.
        if (oldType == -1) {
            if (isStatic(currentIndex)) {
                if (pages[currentIndex] != null) {}
                releasePage(currentIndex);
            }
        } else if (oldType != newType) {
            // When view.checkSlot rejects the change of kind, each other dirty kind is swapped out
            // in the view, all static pages of that kind are released, and its flag is cleared.
            // The new kind keeps its pages.
            if (!view.checkSlot(oldType, newType)) {
                int slot = dirty.length;
                while (--slot >= 0) {
                    if (!dirty[slot] || slot == newType) continue;
                    view.swapSlots(slot, newType);
                    int page = tileKinds.length;
                    while (--page >= 0) {
                        if (tileKinds[page] == slot && isStatic(page)) {
                            if (pages[page] != null) {}
                            releasePage(page);
                        }
                    }
                    dirty[slot] = false;
                }
            }
        }
        view.clearSlot(currentIndex, targetIndex);
        clearItems();
    }

    private void setMode(int newMode) {
        stepCounter = 0;
        mode = newMode;
    }

    /**
     * Only state 3 with pendingTotal above zero stops the walk in processState.
     */
    private boolean canAdvance(int from, int fromTile, int toTile) {
        if (from == 3)
            return hasSteps();
        return false;
    }

    private boolean hasSteps() {
        return pendingTotal > 0;
    }

    /**
     * Runs each state's action from the current mode upward until canAdvance stops it: 1 commits,
     * 4 switches the item, and 5 returns to 0. From mode 0 with nothing to load, one call runs 1,
     * then 4, then goes idle. With work to do it stops at 3, and the next call from runProgress
     * resumes at 3, switches and goes idle.
     */
    private void processState() {
        int state = mode;
        do {
            switch (state) {
                case 1:
                    if (currentIndex != -1)
                        commitSteps();
                    break;
                case 4:
                    switchToIndex();
                    break;
                case 5:
                    setMode(STATE_IDLE);
                    return;
            }
        } while (!canAdvance(++state, savedStart, savedEnd));

        switch (state) {
            // Entering mode 3 sets the target's slot flag, which switchToIndex clears, and starts
            // loading from step zero.
            case 3:
                view.setSlotFlag(targetIndex, true);
                progress = 0;
                phaseTwo = false;
                Strings.freeMemory();
                break;
        }
        setMode(state);
    }

    /**
     * Each call works for up to 50 ms and returns; progress carries over to the next call. With
     * header 2, body 3 and three queued pages, steps 0-1 call moveSlot, steps 2-4 call resizeSlot
     * with 0-2, and steps 5-7 call loadPage on queue[0..2].
     */
    private void runProgress() {
        if (progress < pendingTotal) {
            long startTime = System.currentTimeMillis();
            do {
                if (phaseTwo) {
                    SpriteCache.loadNextQueued();
                } else {
                    if (progress < headerSteps) {
                        byte type = tileKinds[targetIndex];
                        view.moveSlot(type, progress);
                    } else if (progress - headerSteps < bodySteps) {
                        view.resizeSlot(targetIndex, progress - headerSteps);
                    } else {
                        int idx = progress - headerSteps - bodySteps;
                        short pageIdx = queue[idx];
                        try {
                            loadPage(pageIdx);
                        } catch (java.io.EOFException e) {}
                    }
                }
                progress++;
                long elapsed = System.currentTimeMillis() - startTime;
                if (progress >= pendingTotal || (int) elapsed >= 50)
                    return;
            } while (true);
        }
        // After the first phase, any queued sprite loads become a second phase with their own
        // count. That phase runs once per load, since phaseTwo stays set until state 3 is entered
        // again.
        if (!phaseTwo) {
            int preloadCount = SpriteCache.queueSize();
            if (preloadCount > 0) {
                progress = 0;
                pendingTotal = preloadCount;
                phaseTwo = true;
                return;
            }
        }
        // Then comes a 150 ms pause before the state machine moves on; each call during the pause
        // returns here.
        if (!throttleTick())
            return;
        processState();
    }

    /**
     * Makes the target current and cuts history back to below the topmost entry equal to it. For
     * example, history [2, 5, 7] and a move to 5 leave [2].
     */
    private void switchToIndex() {
        byte newType = tileKinds[targetIndex];
        // The kind just entered is flagged dirty, so commitSteps can release its pages when
        // view.checkSlot later rejects a change away from it.
        if (newType != -1)
            dirty[newType] = true;
        imageCache = null;
        view.setSlotFlag(targetIndex, false);
        int prevIndex = currentIndex;
        currentIndex = targetIndex;
        targetIndex = -1;
        int idx = historyDepth;
        while (--idx >= 0) {
            if (history[idx] == currentIndex) {
                historyDepth = idx;
                break;
            }
        }
        activateItem(currentIndex);
        view.bindSlot(prevIndex, currentIndex, activeObject);
        view.findSlot(currentIndex, 0);
    }

    /**
     * Follows link items from targetIndex until it reaches an item outside the link range. During
     * the walk currentIndex holds the link being walked, so applyTarget and view.setSlot see it.
     * The starting item is restored before the load is prepared. activateChain clears
     * pendingReload, so walking links pushes no history.
     */
    private void advanceChain() {
        savedStart = currentIndex;
        boolean savedReload = pendingReload;
        while (isDynamic(targetIndex)) {
            int linkIndex = targetIndex;
            currentIndex = targetIndex;
            activateChain(targetIndex);
            chooseBranch(targetIndex);
            // A link that leads nowhere keeps the current item, and the history entry pushed on
            // leaving it is taken back.
            if (targetIndex == linkIndex) {
                // This happens when the chosen branch is -1, since applyTarget(-1) leaves
                // targetIndex on the link.
                targetIndex = -1;
                currentIndex = savedStart;
                pendingReload = savedReload;
                if (historyDepth > 0 && history[historyDepth - 1] == savedStart)
                    historyDepth--;
                return;
            }
        }
        currentIndex = savedStart;
        savedEnd = targetIndex;
        prepareSteps();
        processState();
    }

    private void clearItems() {
        activeObject = null;
        pendingLinks = null;
        nextLinks = null;
        Strings.freeMemory();
    }

    private void activateItem(int index) {
        // Dispatches on the item's range: pages below staticCount, groups from firstDynamic up to
        // linkBase, and anything else as a link item.
        if (isStatic(index))
            activateStatic(index);
        else if (isLinked(index))
            activateLinked(index);
        else
            activateChain(index);
    }

    /**
     * Tests the link-item range, linkCount items from firstDynamic + dynamicCount, not the group
     * range.
     */
    private boolean isDynamic(int index) {
        int base = firstDynamic + dynamicCount;
        return index >= base && index < base + linkCount;
    }

    private boolean isStatic(int index) {
        return index < staticCount;
    }

    private boolean isLinked(int index) {
        return index >= firstDynamic && index < firstDynamic + dynamicCount;
    }

    private void activateStatic(int index) {
        // Expects pages[index] to have been built by the load queue. A page reached by a forward
        // move opens at row 0, and one reached by a back move gets its saved row from visitCounts.
        // switchToIndex has already set currentIndex to index. Panel stages 2 and 3 bracket the
        // refresh.
        activeObject = pages[index];
        if (inOverride)
            activeObject.setSelection(0);
        else
            activeObject.setSelection(visitCounts[currentIndex] & 0xFF);
        view.bindPanel(index, activeObject, 2);
        activeObject.refresh();
        view.bindPanel(index, activeObject, 3);
        // A locked slot makes the next forward move from here push this item onto history.
        pendingReload = view.isSlotLocked(index);
    }

    private void activateLinked(int index) {
        pendingLinks = childLinks[index - firstDynamic];
        pendingReload = view.isSlotLocked(index);
    }

    private void activateChain(int index) {
        nextLinks = stepLinks[index - linkBase];
        pendingReload = false;
    }

    private void chooseBranch(int index) {
        // Takes branch 0 when the view reports the slot enabled and branch 1 otherwise; -1 in
        // either branch ends the chain at this link.
        if (view.isSlotEnabled(index))
            applyTarget(nextLinks[0]);
        else
            applyTarget(nextLinks[1]);
    }

    // ---- Loaders ----

    private void loadPage(int index) throws java.io.EOFException {
        // Reads a page record in this order: step count, two panel values, panel mode, title text
        // id, one image set, label value, two (value, target) pairs where 0xFF means no target,
        // then one record per step. The shared image cache is created here if a switch cleared it.
        if (imageCache == null)
            imageCache = new Hashtable();

        short dataStart = tileParams[index];
        ByteArrayReader r = ByteArrayReader.wrap(rawData, dataStart, rawData.length - dataStart);

        int maxSteps = r.readUnsignedByte();
        Vector eventRects = new Vector();

        Image[][] temp = new Image[1][];
        AnimationPlayer[] tempAnim = new AnimationPlayer[1];

        int panelParam1 = r.readUnsignedByte();
        int panelParam2 = r.readUnsignedByte();
        Banner page = new Banner();
        view.bindPanel(index, page, 0);
        view.drawPanelAt(index, page, panelParam1, maxSteps, panelParam2);

        int panelMode = r.readUnsignedByte();
        view.showPanel(index, page, panelMode);

        int textId = r.readInt();
        String label = view.describeSlot(index, textId, -1);

        readImages(r, 1, temp, tempAnim);
        Image image = temp[0] == null ? null : temp[0][0];
        AnimationPlayer animation = tempAnim[0];

        int labelParam = r.readUnsignedByte();
        if (label != null || animation != null || image != null) {
            if (animation != null)
                view.addPanelText(index, page, label, animation, labelParam);
            else
                view.addPanelImage(index, page, label, image, labelParam);
        }

        byte rectArg1 = r.readByte();
        int rectEvent1 = r.readUnsignedByte();
        // Each pair is registered with the view whatever its target; only pairs that have a target
        // become events.
        if (rectEvent1 != 0xFF) {
            eventRects.addElement(new Integer(rectArg1));
            eventRects.addElement(new Integer(rectEvent1));
        }
        view.addPanelRect(index, page, rectArg1, 0);

        byte rectArg2 = r.readByte();
        int rectEvent2 = r.readUnsignedByte();
        if (rectEvent2 != 0xFF) {
            eventRects.addElement(new Integer(rectArg2));
            eventRects.addElement(new Integer(rectEvent2));
        }
        view.addPanelRect(index, page, rectArg2, 1);

        for (int step = 0; step < maxSteps; step++) {
            int stepType = r.readUnsignedByte();
            // Step types: 0 is an item with text, three images and a link. 1 is a list with text,
            // four images, a counted set of item texts with their images, and a link. 2 and 3 are
            // skipped at fixed sizes of 27 and 26 bytes. 4 is an item with text, one image and no
            // link. Any other type reads nothing more, so the next step is read from that point.
            switch (stepType) {
                case 0:
                {
                    int stepText = r.readInt();
                    String stepLabel = view.describeSlot(index, stepText, step);
                    readImages(r, 3, temp, tempAnim);
                    Image[] stepImages = temp[0];
                    AnimationPlayer stepAnims = tempAnim[0];
                    int stepTarget = readLink(r);
                    view.addPanelItem(index, page, step, 0, stepLabel, stepAnims, stepImages, stepTarget);
                    break;
                }
                case 1:
                {
                    int listText = r.readInt();
                    String listLabel = view.describeSlot(index, listText, step);
                    readImages(r, 4, temp, tempAnim);
                    Image[] listImages = temp[0];
                    AnimationPlayer listAnims = tempAnim[0];
                    int itemCount = r.readUnsignedByte();
                    String[] itemLabels = new String[itemCount];
                    for (int item = 0; item < itemCount; item++) {
                        int itemText = r.readInt();
                        itemLabels[item] = view.describeSlot(index, itemText, step);
                    }
                    readImages(r, itemCount, temp, tempAnim);
                    Image[] itemImages = temp[0];
                    AnimationPlayer itemAnims = tempAnim[0];
                    int listTarget = readLink(r);
                    view.addPanelDetail(index, page, step, listLabel, listAnims, listImages, itemLabels, itemAnims, itemImages, listTarget);
                    break;
                }
                case 2:
                    r.skip(27);
                    break;
                case 3:
                    r.skip(26);
                    break;
                case 4:
                {
                    int buttonText = r.readInt();
                    String buttonLabel = view.describeSlot(index, buttonText, step);
                    readImages(r, 1, temp, tempAnim);
                    Image[] buttonImages = temp[0];
                    AnimationPlayer buttonAnims = tempAnim[0];
                    view.addPanelItem(index, page, step, 1, buttonLabel, buttonAnims, buttonImages, -1);
                    break;
                }
            }
        }

        // The new page is complete before the old one is released, and releasing before the store
        // means any previous Banner at this index is disposed.
        view.bindPanel(index, page, 1);
        view.attachPanel(index, page);
        page.setSelection(0);
        releasePage(index);
        pages[index] = page;
        // Pairs are kept flat as value, target, value, target for selectIndex. A page with no
        // pairs leaves pageEvents[index] as it was.
        if (eventRects.size() > 0) {
            short[] eventArray = new short[eventRects.size()];
            for (int i = 0; i < eventRects.size(); i++)
                eventArray[i] = (short) ((Integer) eventRects.elementAt(i)).intValue();
            pageEvents[index] = eventArray;
        }
    }

    /**
     * Reads count (int id, type byte) entries and returns, through one-element arrays, either one
     * image per entry or one AnimationPlayer over sheets. If every id is -1, both outputs stay
     * null. Any type 2 or 3 makes every entry a sheet. Otherwise type 0 loads through
     * Strings.loadImage, type 1 through SpriteCache.getImage, and other types give null.
     * imageCache holds images and sheets keyed by id and must exist first, which loadPage ensures.
     */
    private static void readImages(ByteArrayReader r, int count, Image[][] outImages, AnimationPlayer[] outAnim)
            throws java.io.EOFException {
        outImages[0] = null;
        outAnim[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        boolean hasAnimation = false;
        boolean hasValidId = false;
        for (int i = 0; i < count; i++) {
            ids[i] = r.readInt();
            types[i] = r.readByte();
            if (types[i] == 2 || types[i] == 3)
                hasAnimation = true;
            if (ids[i] != -1)
                hasValidId = true;
        }
        if (!hasValidId) return;

        if (hasAnimation) {
            Mesh[] sheets = new Mesh[count];
            for (int i = 0; i < count; i++) {
                int sheetId = ids[i];
                Integer key = new Integer(sheetId);
                Mesh sheet = (Mesh) imageCache.get(key);
                if (sheet == null) {
                    sheet = SpriteCache.openSheet(sheetId);
                    imageCache.put(key, sheet);
                }
                sheets[i] = sheet;
            }
            outAnim[0] = new AnimationPlayer(sheets);
        } else {
            outImages[0] = new Image[count];
            for (int i = 0; i < count; i++) {
                int imageId = ids[i];
                Integer key = new Integer(imageId);
                Image img = (Image) imageCache.get(key);
                if (img == null) {
                    if (types[i] == 0)
                        img = Strings.loadImage(imageId);
                    else if (types[i] == 1)
                        img = SpriteCache.getImage(imageId);
                    if (img != null)
                        imageCache.put(key, img);
                }
                outImages[0][i] = img;
            }
        }
    }

    /**
     * A group record is a count byte followed by that many one-byte links; a count of 0 shares
     * EMPTY_INTS. Since firstDynamic equals staticCount, the offset used is tileParams[index].
     */
    private void loadChildLinks(int index) throws java.io.EOFException {
        int[] result = EMPTY_INTS;
        short dataStart = tileParams[staticCount + (index - firstDynamic)];
        ByteArrayReader r = ByteArrayReader.wrap(rawData, dataStart, rawData.length - dataStart);
        int count = r.readUnsignedByte();
        if (count > 0) {
            result = new int[count];
            for (int i = 0; i < count; i++)
                result[i] = readLink(r);
        }
        childLinks[index - firstDynamic] = result;
    }

    /**
     * Each link is one unsigned byte, with 255 meaning no target (-1), so targets range from 0 to
     * 254.
     */
    private static int readLink(ByteArrayReader r) throws java.io.EOFException {
        int val = r.readUnsignedByte();
        return val == 255 ? -1 : val;
    }

    /**
     * A link record holds exactly two links: the branch taken when the view reports the slot
     * enabled, then the other branch.
     */
    private void loadStepLinks(int index) throws java.io.EOFException {
        short dataStart = tileParams[staticCount + dynamicCount + (index - linkBase)];
        ByteArrayReader r = ByteArrayReader.wrap(rawData, dataStart, rawData.length - dataStart);
        int[] links = new int[2];
        links[0] = readLink(r);
        links[1] = readLink(r);
        stepLinks[index - linkBase] = links;
    }

    /**
     * Target codes: -1 does nothing; -2 follows the current group's first child; -3 makes the
     * history top the target and pops it, if there is one; 0 and up index tileIds. For example, id
     * 3 with tileIds[3] = 12 sets targetIndex to 12. If 12 is also the history top, the move
     * counts as a back move and pops it; otherwise the current item is pushed when pendingReload
     * is set.
     */
    private void applyTarget(int targetId) {
        short historyIdx = -1;
        if (historyDepth > 0)
            historyIdx = history[historyDepth - 1];
        if (targetId == -1) return;

        if (targetId == -2) {
            if (pendingLinks != null && pendingLinks.length > 0)
                applyTarget(pendingLinks[0]);
        } else if (targetId == -3 && historyDepth > 0) {
            inOverride = false;
            targetIndex = historyIdx;
            historyDepth--;
        } else if (targetId >= 0) {
            short target = tileIds[targetId];
            if (target != -1) {
                inOverride = true;
                targetIndex = target;
                // The selected row of the static page being left is saved so a later back move can
                // restore it.
                if (isStatic(currentIndex))
                    visitCounts[currentIndex] = (byte) activeObject.getSelectedIndex();
                if (historyIdx == target) {
                    inOverride = false;
                    historyDepth--;
                } else if (pendingReload) {
                    history[historyDepth++] = (short) currentIndex;
                }
            }
            // The view is told of every non-negative id, even one whose mapping is -1.
            view.setSlot(currentIndex, targetId);
        }
    }

    private void handleBranchEnd(int index) {
        // Only indices whose Strings.getKind is 2 lead to a back move; any other index changes
        // nothing.
        if (index != -1 && Strings.getKind(index) == 2)
            applyTarget(-3);
    }

    private void releasePage(int index) {
        if (pages[index] != null) {
            pages[index].dispose();
            pages[index] = null;
        }
    }

    private int pendingTotal;
    private int progress;
    /**
     * Public and static, so every SceneLoader shares one mode value.
     */
    public static int mode;
    private int savedStart;
    private int savedEnd;

    public int getProgressPercent() {
        // Returns -1 outside mode 3. The first phase fills 0 up to 100 - tailSteps and the sprite
        // phase fills the rest. With tailSteps 20, 3 of 8 first-phase steps give 30, and 2 of 4
        // sprite steps give 90. Within this class, mode 3 is set only with pendingTotal above
        // zero, and the sprite phase starts with a non-zero count, so neither division sees zero.
        int result = -1;
        if (mode == 3) {
            if (throttled)
                return 100;
            int phaseOneWeight = 100 - tailSteps;
            if (phaseTwo) {
                result = phaseOneWeight + progress * tailSteps / pendingTotal;
            } else {
                result = progress * phaseOneWeight / pendingTotal;
            }
        }
        return result;
    }

    private boolean throttleTick() {
        // The first call after loading starts the pause and returns false. Calls keep returning
        // false until 150 ms have passed; then the next call ends the pause and returns true.
        long now = System.currentTimeMillis();
        if (!throttled) {
            throttled = true;
            lastTime = now;
        }
        int elapsed = (int) (now - lastTime);
        if (elapsed < 150)
            return false;
        throttled = false;
        return true;
    }
}
