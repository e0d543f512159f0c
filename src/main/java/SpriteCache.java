/*
 * Loads and caches bitmap frames and animation sheets from numbered resources. Decoded images sit
 * in slots matched by resource id, kind and a size/facing key, with parallel arrays for keys,
 * kinds, keys of size and use counts. findOrAddTile either builds a frame at once or records it in
 * a queue kept sorted by resource id, and loadNextQueued drains that queue one entry per call.
 * advanceSheet shifts slot use counts and loader timers for a Mesh's inactive parts; purgeUnused
 * frees zero-use slots, and a timer reaching zero releases its AnimationPlayer. Frames decode from
 * palette-indexed, RGB or RGBA bytes and are then scaled in 1/1024 steps and optionally mirrored.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SpriteCache
{

    /**
     * The root resource is a list of 4-byte resource ids, one per palette; each palette resource
     * holds 3 bytes per colour, which become opaque ARGB. Example: a 12-byte root yields 3
     * palettes. An IOException ends that palette's read and the loop moves on to the next.
     */
    public static void loadPalettes()
    {
        DataReader root = Strings.openReader(983063);
        int count = root.size() >> 2;
        palettes = new int[count][];
        for(int idx = 0; idx < count; idx++)
            try
            {
                DataReader strip = Strings.openReader(root.readInt());
                int colors = strip.size() / 3;
                palettes[idx] = new int[colors];
                for(int k = 0; k < colors; k++)
                {
                    int r = strip.readUnsignedByte();
                    int gr = strip.readUnsignedByte();
                    int b = strip.readUnsignedByte();
                    palettes[idx][k] = 0xff000000 | r << 16 | gr << 8 | b;
                }

                // Index 0 becomes fully transparent whatever colour the strip stored there.
                palettes[idx][0] = 0;
            }
            catch(IOException ioexception) { }
    }

    public static void resetCursor()
    {
        cursor = 0;
    }

    public static Mesh openSheet(int resId, boolean keepQueue)
    {
        // Without keepQueue the queue cursor goes back to 0 before the sheet opens; an IOException
        // from Mesh is rethrown unchecked with its message.
        if(!keepQueue)
            resetCursor();
        Mesh mesh = null;
        try
        {
            mesh = new Mesh(resId, keepQueue);
        }
        catch(IOException ioexception) { throw new RuntimeException(ioexception.toString()); }
        return mesh;
    }

    public static Mesh openSheet(int resId)
    {
        return openSheet(resId, false);
    }

    public static Mesh[] openSheets(int resIds[], boolean keepQueue)
    {
        Mesh meshes[] = new Mesh[resIds.length];
        for(int i = 0; i < resIds.length; i++)
            meshes[i] = openSheet(resIds[i], keepQueue);

        return meshes;
    }

    public static Mesh[] openSheets(int resIds[])
    {
        return openSheets(resIds, false);
    }

    public static Image getImage(int resId)
    {
        return getFrame(resId).getImage();
    }

    public static ImageBuffer getFrame(int resId)
    {
        // Returns null for -1. A 6-byte resource is a descriptor: a byte whose high nibble plus
        // one is the scale factor, a 4-byte resource id, then a kind byte. For example, high
        // nibble 1 gives 2 << 10 = 2048, twice the stored size. Any other resource opens as a
        // sheet without resetting the queue; fillSizes fills a one-element array from part 0, and
        // the parts are released.
        ImageBuffer frame = null;
        if(resId != -1)
        {
            DataReader meta = Strings.openReader(resId);
            if(meta.size() == 6)
                try
                {
                    int toon = (meta.readUnsignedByte() >> 4) + 1;
                    frame = buildFrame(meta.readInt(), meta.readUnsignedByte(), 0, toon << 10, -1);
                }
                catch(IOException ioexception) { throw new RuntimeException(ioexception.toString()); }
            else
            {
                Mesh mesh = openSheet(resId, true);
                ImageBuffer frames[] = new ImageBuffer[1];
                mesh.getPart(0).fillSizes(frames);
                frame = frames[0];
                mesh.releaseParts();
            }
        }
        return frame;
    }

    private static void enqueue(int loaderSlot, int resId, int kind, int facing, int size)
    {
        // Each entry takes five ints: slot, resource id, kind, facing, size. The array starts at
        // 1085 × 2 ints (434 entries) and doubles when the next entry would start at its end. The
        // new entry is then bubbled back past entries with a larger resource id, so ids stay
        // ascending and equal ids keep insertion order.
        if(queue == null)
            queue = new int[1085 * 2];
        int base = queueSize * 5;
        if(base == queue.length)
        {
            int grown[] = new int[queue.length << 1];
            System.arraycopy(queue, 0, grown, 0, base);
            queue = grown;
        }
        queue[base] = loaderSlot;
        queue[base + 1] = resId;
        queue[base + 2] = kind;
        queue[base + 3] = facing;
        queue[base + 4] = size;
        queueSize++;
        // keep the five-int records sorted by resource id
        for(; base > 0 && queue[base + 1] < queue[(base + 1) - 5]; base -= 5)
            swapRange(queue, base, base - 5, 5);

    }

    public static void findOrAddTile(int resId, int kind, int dirId, int size, boolean sync, int out[])
    {
        // meta packs size minus one above bit 8 and facing in the low byte, and facing is always 0
        // here. A cached slot with the same resource, kind and meta is returned as is. Otherwise a
        // freed slot (key -1) is reused before a new one is appended, and all four parallel arrays
        // double together when full. size is a whole scale factor, shifted by 10 into the 1/1024
        // units buildFrame takes, so size 1 gives 1024, unscaled.
        boolean isDir = true;
        int facing = 0;
        out[1] = 0;
        int meta = ((size - 1) << 8) | facing;
        int existing = findSlot(resId, kind, meta);
        if(existing == -1)
        {
            int slot = findSlot(-1, 0, 0);
            if(slot == -1)
            {
                slot = slots.size();
                if(slot == keys.length)
                {
                    int kCopy[] = new int[slot << 1];
                    byte fCopy[] = new byte[slot << 1];
                    short uCopy[] = new short[slot << 1];
                    short iCopy[] = new short[slot << 1];
                    System.arraycopy(keys, 0, kCopy, 0, slot);
                    System.arraycopy(flags, 0, fCopy, 0, slot);
                    System.arraycopy(useCounts, 0, uCopy, 0, slot);
                    System.arraycopy(tileInfo, 0, iCopy, 0, slot);
                    keys = kCopy;
                    flags = fCopy;
                    useCounts = uCopy;
                    tileInfo = iCopy;
                }
                useCounts[slot] = 0;
            }
            keys[slot] = resId;
            flags[slot] = (byte)kind;
            tileInfo[slot] = (short)meta;
            // A new slot needs its own Vector element so setElementAt works, both here and when a
            // queued entry loads later.
            if(slot == slots.size())
                slots.addElement(null);
            // With sync false the slot stays null until loadNextQueued reaches its queue entry.
            if(sync)
            {
                ImageBuffer image = buildFrame(resId, kind, facing, size << 10, -1);
                slots.setElementAt(image, slot);
            } else
            {
                enqueue(slot, resId, kind, facing, size);
            }
            out[0] = slot;
            if(isDir)
                out[1] = dirId;
            return;
        } else
        {
            out[0] = existing;
            if(isDir)
                out[1] = dirId;
            return;
        }
    }

    public static int queueSize()
    {
        return queueSize;
    }

    public static void loadNextQueued()
    {
        // Needs a non-empty queue with cursor below queueSize. A slot that already holds an image
        // is skipped, so a slot queued twice is decoded once. After the last entry the queue is
        // dropped, and the next enqueue starts a fresh array.
        int base = cursor * 5;
        int slot = queue[base++];
        ImageBuffer existing = getImageSlot(slot);
        if(existing == null)
        {
            int resId = queue[base++];
            int kind = queue[base++];
            int facing = queue[base++];
            int size = queue[base] << 10;
            ImageBuffer image = buildFrame(resId, kind, facing, size, -1);
            slots.setElementAt(image, slot);
        }
        cursor++;
        if(cursor == queueSize)
            resetQueue();
    }

    private static void resetQueue()
    {
        queue = null;
        cursor = 0;
        queueSize = 0;
    }

    public static void swapRange(int values[], int src, int dst, int amount)
    {
        for(--amount; amount >= 0; amount--)
        {
            int tmp = values[src];
            values[src] = values[dst];
            values[dst] = tmp;
            src++;
            dst++;
        }

    }

    private static ImageBuffer buildFrame(int resId, int kind, int facing, int size, int dirId)
    {
        // Kind 253 wraps the resource id in an ImageBuffer directly; every caller here passes
        // dirId -1, so tileData is not read on those paths. Other kinds read a big-endian 16-bit
        // width from the first two bytes.
        if(kind == 253)
        {
            if(dirId == -1)
                return new ImageBuffer(resId);
            return new ImageBuffer(resId, tileData[dirId]);
        }
        byte bytes[] = Strings.loadResource(resId);
        int width = bytes[0] << 8 | bytes[1] & 0xff;
        int palette[] = null;
        int colorModel;
        int startIndex;
        int height;
        // RGB or RGBA data follows a 2-byte header, so byte rows divided by 3 or 4 give the pixel
        // height. Example: width 10 with 302 bytes under kind 254 gives 300 / 10 = 30 byte rows,
        // height 10. Any other kind is a palette index, with one byte per pixel after a 10-byte
        // header.
        if(kind == 254 || kind == 255)
        {
            colorModel = kind;
            startIndex = 2;
            int pixelsLeft = bytes.length - startIndex;
            int rows = pixelsLeft / width;
            if(kind == 254)
                height = rows / 3;
            else
                height = rows >> 2;
        } else
        {
            colorModel = -1;
            startIndex = 10;
            int pixelsLeft = bytes.length - startIndex;
            height = pixelsLeft / width;
            palette = palettes[kind];
        }
        return createFrame(palette, bytes, width, height, colorModel, startIndex, facing, size);
    }

    private static int scaleDimension(int v, int zoom)
    {
        // zoom is in 1/1024 steps and the result is at least 1; e.g. 15 at zoom 512 gives 7, and 1
        // at 512 gives 0, which is raised to 1.
        int scaled = (v * zoom) >> 10;
        return scaled > 0 ? scaled : 1;
    }

    private static int[] decodeRaster(int palette[], byte bytes[], int width, int height, int colorModel, int startIndex, int facing, int size)
    {
        // Pixels are read in order from startIndex even though the loop counters run down. Palette
        // mode maps each byte through the palette; otherwise each pixel takes three bytes, plus a
        // fourth alpha byte only under model 255, so model 254 stays opaque. Scaling runs before
        // mirroring, so the mirror uses the scaled width and height.
        int pixels[] = new int[width * height];
        int di = 0;
        int bi = startIndex;
        for(int row = height; --row >= 0;)
            if(colorModel == -1)
            {
                for(int col = width; --col >= 0;)
                    pixels[di++] = palette[bytes[bi++] & 0xff];

            } else
            {
                for(int col = width; --col >= 0;)
                {
                    int a = 0xff000000;
                    int r = (bytes[bi++] & 0xff) << 16;
                    int gr = (bytes[bi++] & 0xff) << 8;
                    int b = bytes[bi++] & 0xff;
                    if(colorModel == 255)
                        a = (bytes[bi++] & 0xff) << 24;
                    pixels[di++] = a | r | gr | b;
                }

            }

        if(size != 1024)
        {
            pixels = resampleRaster(pixels, width, height, size);
            width = scaleDimension(width, size);
            height = scaleDimension(height, size);
        }
        mirrorPixels(pixels, width, height, facing);
        return pixels;
    }

    private static int[] resampleRaster(int src[], int w, int h, int toon)
    {
        // Nearest-neighbour scaling: each target pixel copies the source pixel at the proportional
        // position. Example: width 4 scaled to 8, target x 5 reads source x 5 * 4 / 8 = 2, so each
        // source pixel repeats twice.
        int nw = scaleDimension(w, toon);
        int nh = scaleDimension(h, toon);
        int dst[] = new int[nw * nh];
        int di = 0;
        for(int y = 0; y < nh; y++)
        {
            int sy = y * h / nh;
            int base = sy * w;
            for(int x = 0; x < nw; x++)
            {
                int sx = x * w / nw;
                dst[di++] = src[base + sx];
            }

        }

        return dst;
    }

    public static ImageBuffer createFrame(int palette[], byte bytes[], int width, int height, int colorModel, int startIndex, int facing, int size)
    {
        // w and h follow the same formula and floor of 1 as scaleDimension, matching the length of
        // the array decodeRaster returns; alpha processing is off only for model 254.
        int pixels[] = decodeRaster(palette, bytes, width, height, colorModel, startIndex, facing, size);
        int w = (width * size) >> 10;
        int h = (height * size) >> 10;
        w = w > 0 ? w : 1;
        h = h > 0 ? h : 1;
        return new ImageBuffer(Image.createRGBImage(pixels, w, h, colorModel != 254));
    }

    public static void mirrorPixels(int p[], int w, int h, int mode)
    {
        // Mode 0 does nothing. With both low bits set the whole array is reversed, a 180-degree
        // turn; bit 0 alone flips each row left to right; any other non-zero mode swaps rows top
        // to bottom.
        if(mode == 0)
            return;
        if((mode & 3) == 3)
        {
            int left = 0;
            int right = w * h;
            int mid = right >> 1;
            // For an odd pixel count the middle pixel ends up swapped with itself.
            for(right--; right >= mid; right--)
            {
                int tmp = p[right];
                p[right] = p[left];
                p[left++] = tmp;
            }

        } else
        if((mode & 1) != 0)
        {
            int half = w >> 1;
            int start = 0;
            for(int row = h; --row >= 0;)
            {
                int left = start;
                int right = (start + w) - 1;
                int mid = start + half;
                for(; left < mid; right--)
                {
                    int tmp = p[left];
                    p[left++] = p[right];
                    p[right] = tmp;
                }

                start += w;
            }

        } else
        {
            // For each column, one index walks down from the top row and one up from the bottom
            // row, swapping h/2 pairs; the middle row of an odd height stays put.
            int start = (h - 1) * w;
            int delta = (h >> 1) * w;
            for(int col = w; --col >= 0;)
            {
                int left = col;
                int right = start + col;
                for(int mid = left + delta; left < mid; right -= w)
                {
                    int tmp = p[left];
                    p[left] = p[right];
                    p[right] = tmp;
                    left += w;
                }

            }

        }
    }

    public static void advanceSheet(Mesh mesh, int value)
    {
        // A null mesh is ignored. Only parts for which isPartActive is false are walked, last to
        // first. Element 0 of each frame record picks the action: 1 adds value to the use count of
        // the slot in element 3, clamped at 0 and stored as a short; 9 adjusts the loader timer
        // named in element 4; 10 adjusts the element 2 timers listed from element 3. Other types
        // are ignored.
        if(mesh == null)
            return;
        int ops = mesh.getPartCount();
        for(; --ops >= 0;)
        {
            if(mesh.isPartActive(ops))
                continue;
            int parts[][] = mesh.getPart(ops).getFrames();
            int count = parts.length;
            while(--count >= 0)
            {
                int part[] = parts[count];
                switch(part[0])
                {
                default:
                    break;

                case 1: // '\001'
                {
                    int idx = part[3];
                    int amount = useCounts[idx] + value;
                    if(amount < 0)
                        amount = 0;
                    useCounts[idx] = (short)amount;
                    break;
                }

                case 9: // '\t'
                    adjustTimer(part[4], value);
                    break;

                case 10: // '\n'
                {
                    int size = part[2];
                    for(int idx = 0; idx < size; idx++)
                        adjustTimer(part[3 + idx], value);

                    break;
                }
                }
            }
        }

    }

    private static void adjustTimer(int idx, int amount)
    {
        // A timer at or below zero is pinned to 0 and its loader released, leaving a null slot
        // that acquireLoader reuses.
        timers[idx] += amount;
        if(timers[idx] <= 0)
        {
            timers[idx] = 0;
            AnimationPlayer loader = getLoader(idx);
            if(loader != null)
            {
                loader.release();
                loaders.setElementAt(null, idx);
            }
        }
    }

    private static int findSlot(int resId, int kind, int meta)
    {
        // Searches from the highest slot down, so the last match wins; with resId -1 only the key
        // is compared, which finds any freed slot.
        for(int idx = slots.size(); --idx >= 0;)
            if(keys[idx] == resId && (resId == -1 || kind == (flags[idx] & 0xff) && meta == tileInfo[idx]))
                return idx;

        return -1;
    }

    public static void purgeUnused()
    {
        // Only zero-use slots that already hold an image are freed, so a slot still waiting in the
        // queue is left alone; key -1 lets findOrAddTile reuse it.
        for(int idx = slots.size(); --idx >= 0;)
            if(useCounts[idx] == 0 && getImageSlot(idx) != null)
            {
                slots.setElementAt(null, idx);
                keys[idx] = -1;
            }

    }

    public static int acquireLoader(int resId, boolean keepQueue)
    {
        // The tables start at 434 entries on first use. If a live loader already has this resource
        // id, its Mesh is copied for a new player instead of reopening the sheet. The player goes
        // into the first null loader slot or a new one at the end, and the key and timer arrays
        // double once the slot index reaches their length.
        if(loaderKeys == null)
        {
            loaderKeys = new int[434];
            timers = new short[434];
            loaders = new Vector(434);
        }
        int size = loaders.size();
        AnimationPlayer loader = null;
        int idx = 0;
        do
        {
            if(idx >= size)
                break;
            if(resId == loaderKeys[idx] && loaders.elementAt(idx) != null)
            {
                Mesh mesh = getLoader(idx).getFrame();
                mesh = mesh.copy();
                loader = new AnimationPlayer(mesh);
                break;
            }
            idx++;
        } while(true);
        int slot;
        for(slot = 0; slot < size; slot++)
            if(loaders.elementAt(slot) == null)
                break;

        if(slot >= loaderKeys.length)
        {
            int capacity = loaderKeys.length;
            capacity <<= 1;
            short newTimers[] = new short[capacity];
            int newKeys[] = new int[capacity];
            System.arraycopy(timers, 0, newTimers, 0, capacity >> 1);
            System.arraycopy(loaderKeys, 0, newKeys, 0, capacity >> 1);
            timers = newTimers;
            loaderKeys = newKeys;
        }
        if(slot == size)
            loaders.addElement(null);
        if(empty == null)
            empty = new Object();
        if(loader == null)
        {
            // The placeholder marks the slot as taken while openSheet loads the sheet.
            loaders.setElementAt(empty, slot);
            Mesh mesh = openSheet(resId, keepQueue);
            loader = new AnimationPlayer(mesh);
        }
        // Every player, copied or new, starts with setPlayback(0, -2, false) before it is stored.
        loader.setPlayback(0, -2, false);
        loaders.setElementAt(loader, slot);
        loaderKeys[slot] = resId;
        return slot;
    }

    public static ImageBuffer getImageSlot(int slot)
    {
        return (ImageBuffer)slots.elementAt(slot);
    }

    public static AnimationPlayer getLoader(int slot)
    {
        return (AnimationPlayer)loaders.elementAt(slot);
    }

    public static int blendColor(int fromColor, int toColor, int num, int den)
    {
        // Each channel is interpolated linearly by num / den, and den 0 throws
        // ArithmeticException. Alpha uses >>> so a set top bit reads as 255, not negative. Green
        // is blended unshifted and masked afterwards; e.g. 0xff00 to 0 at 1/2 gives 0x7f80, kept
        // as 0x7f00.
        int a = blendChannel(fromColor >>> 24, toColor >>> 24, num, den);
        int r = blendChannel(fromColor >> 16 & 0xff, toColor >> 16 & 0xff, num, den);
        int g = blendChannel(fromColor & 0xff00, toColor & 0xff00, num, den);
        int b = blendChannel(fromColor & 0xff, toColor & 0xff, num, den);
        return a << 24 | r << 16 | g & 0xff00 | b;
    }

    public static int blendChannel(int from, int to, int num, int den)
    {
        // Integer division truncates toward zero, so 0 to 255 at 1/2 gives 127 while 255 to 0
        // gives 128: the result stays nearer from.
        return from + (to - from) * num / den;
    }

    private static byte tileData[];
    /**
     * Five ints per pending load, sorted by resource id; null when nothing is queued.
     */
    private static int queue[];
    private static int queueSize;
    /**
     * Index of the queue entry loadNextQueued processes next.
     */
    public static int cursor;
    /**
     * Images by slot index; keys, flags, useCounts and tileInfo are parallel arrays sharing that
     * index.
     */
    private static Vector slots = new Vector(434, 434);
    private static short useCounts[] = new short[434];
    /**
     * Resource id per slot, or -1 for a slot purgeUnused freed.
     */
    private static int keys[] = new int[434];
    private static byte flags[] = new byte[434];
    private static short tileInfo[] = new short[434];
    private static int palettes[][];
    /**
     * AnimationPlayer per loader slot, null when free and the empty placeholder while loading;
     * timers and loaderKeys share its index.
     */
    private static Vector loaders;
    private static short timers[];
    private static int loaderKeys[];
    private static Object empty;

}
