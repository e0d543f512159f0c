/**
 * Holds one frame layer as a list of integer drawing commands decoded by readFrom and replayed by
 * draw onto DataStore's current GraphicsContext. Type 1 commands draw a cached bitmap, type 9
 * commands draw an ImageCache sprite slot only when it overlaps the clip, and every other type
 * sets a drawing mode, with type 4 also clipping. copyWithOwner gives another FrameData a layer
 * that shares the command, part and bounds arrays but rebuilds its blocks. getBounds lazily makes
 * a bitmap sized from the owner, which clearBounds drops so the next call rebuilds it.
 */
public final class Layer {

    private Part[] parts;
    private Block[] blocks;
    private FrameData owner;
    /**
     * Each entry holds its type at index 0: type 1 is {type, x, y, frame ref, flags}, type 9 is
     * {type, x, y, unused, slot}, and any other type is {type, mode, a, b, c, d}.
     */
    private int[][] commands;

    private Bitmap bounds;

    private int offsetX;
    private int offsetY;

    /**
     * Shared zero-length arrays keep empty layers from allocating; they are never written.
     */
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    private static final Part[] EMPTY_PARTS = new Part[0];
    private static final Block[] EMPTY_BLOCKS = new Block[0];

    /**
     * Static two-value output buffer for ImageCache.cacheEntry, shared by every layer and read
     * right after each call.
     */
    private static int[] scratch = new int[2];

    /**
     * With useEmpty false the arrays stay null until readFrom runs, and draw or hasSubFrameCommand
     * would throw before then.
     */
    public Layer(boolean useEmpty, FrameData owner) {
        if (useEmpty) {
            parts = EMPTY_PARTS;
            blocks = EMPTY_BLOCKS;
            commands = EMPTY_COMMANDS;
        }
        this.owner = owner;
    }

    public final void draw(int dx, int dy, int skip) {
        GraphicsContext ctx = DataStore.currentContext();
        int px = ctx.getTranslateX();
        int py = ctx.getTranslateY();
        ctx.translate(dx, dy);

        int count = commands.length;
        for (int i = 0; i < count; i++) {
            int[] cmd = commands[i];
            int type = cmd[0];

            if (type == 1) {
                int x = cmd[1];
                int y = cmd[2];
                Bitmap bmp = ImageCache.getFrame(cmd[3]);
                int f = cmd[4];
                int anchor = 0;
                // Flag bit 0 becomes anchor bit 1 and flag bit 1 becomes anchor bit 2; other flag
                // bits are dropped.
                if ((f & 1) != 0) {
                    anchor = 1;
                }
                if ((f & 2) != 0) {
                    anchor |= 2;
                }
                ctx.drawBitmap(bmp, x, y, anchor, 20);
            } else if (type == 9) {
                // Sprite positions are offset by dx and dy before the clip test below.
                int x = cmd[1] + dx;
                int y = cmd[2] + dy;
                AnimatedSprite sprite = ImageCache.getSlot(cmd[4]);
                FrameData fd = sprite.getCurrentFrame();

                // The sprite spans x - anchorX to x - anchorX + refX across (and likewise down);
                // e.g. x 50, anchorX 10, refX 30 spans 40 to 70 and counts only if 70 > clipX and
                // 40 < clipX + clipWidth.
                if (x - fd.getAnchorX() + fd.getRefX() > ctx.getClipX()
                        && y - fd.getAnchorY() + fd.getRefY() > ctx.getClipY()
                        && x - fd.getAnchorX() < ctx.getClipWidth() + ctx.getClipX()
                        && y - fd.getAnchorY() < ctx.getClipY() + ctx.getClipHeight()) {
                    // Frames are skipped only for visible sprites, so sprites outside the clip do
                    // not advance.
                    sprite.skipFrames(skip);
                    sprite.drawAt(x, y);
                }
            } else {
                // Any type other than 1 and 9 sets the mode from cmd[1]; only type 4 also narrows
                // the clip.
                ctx.setMode(cmd[1]);
                if (type == 4) {
                    ctx.clipRect(cmd[2], cmd[3], cmd[4], cmd[5]);
                }
            }
        }

        ctx.translate(px, py);
    }

    public final void readFrom(DataReader in, boolean wide, boolean useCache) {
        // Wide data stores offsets as unsigned bytes; otherwise they are signed shorts.
        if (wide) {
            offsetX = in.readUnsignedByte();
            offsetY = in.readUnsignedByte();
        } else {
            offsetX = in.readShort();
            offsetY = in.readShort();
        }

        int count = in.readUnsignedByte();
        if (count == 0) {
            parts = EMPTY_PARTS;
        } else {
            parts = new Part[count];
            // Each part record is read and thrown away, 5 bytes wide or 9 bytes otherwise; only a
            // fresh Part per record is kept.
            for (int i = 0; i < count; i++) {
                in.readUnsignedByte();
                if (wide) {
                    in.readByte();
                    in.readByte();
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                } else {
                    in.readShort();
                    in.readShort();
                    in.readShort();
                    in.readShort();
                }
                parts[i] = new Part();
            }
        }

        count = in.readShort();
        if (count == 0) {
            commands = EMPTY_COMMANDS;
        } else {
            commands = new int[count][];
        }

        int type = 0;
        int len = 0;
        for (int i = 0; i < count; i++) {
            int[] cmd = null;
            type = in.readUnsignedByte();
            if (type == 1) {
                cmd = new int[5];
                if (wide) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                }

                int packed = in.readUnsignedByte();
                // Example: a packed byte of 0x35 gives count2 = 3 + 1 = 4 and bitmapType 5.
                int count2 = (packed >> 4) + 1;
                int bitmapType = packed & 0x0F;
                int imgId = in.readInt();
                len = in.readUnsignedByte();
                ImageCache.cacheEntry(imgId, len, bitmapType, count2, useCache, scratch);
                // Copied out at once because the next type 1 command overwrites the shared scratch
                // buffer.
                cmd[3] = scratch[0];
                cmd[4] = scratch[1];
            } else if (type == 9) {
                cmd = new int[5];
                if (wide) {
                    cmd[1] = in.readByte();
                    cmd[2] = in.readByte();
                } else {
                    cmd[1] = in.readShort();
                    cmd[2] = in.readShort();
                }
                // This byte is skipped, and cmd[3] stays 0 for sprite commands.
                in.readUnsignedByte();
                int imgId = in.readInt();
                cmd[4] = ImageCache.createSlot(imgId, useCache);
            } else {
                // The int is read before the coordinates but stored as cmd[1], the mode that draw
                // applies.
                int val = in.readInt();
                cmd = new int[6];
                if (wide) {
                    cmd[2] = in.readByte();
                    cmd[3] = in.readByte();
                    // In wide data type 4 reads all four values signed, while other types read the
                    // last two unsigned.
                    if (type == 4) {
                        cmd[4] = in.readByte();
                        cmd[5] = in.readByte();
                    } else {
                        cmd[4] = in.readUnsignedByte();
                        cmd[5] = in.readUnsignedByte();
                    }
                } else {
                    for (int j = 0; j < 4; j++) {
                        cmd[j + 2] = in.readShort();
                    }
                }
                cmd[1] = val;
            }
            cmd[0] = type;
            commands[i] = cmd;
        }
    }

    public final int[][] getCommands() {
        return commands;
    }

    public final Bitmap getBounds() {
        if (bounds == null) {
            bounds = new Bitmap(owner.getWidth(), owner.getHeight());
        }
        return bounds;
    }

    /**
     * Scans from the end and stops at the first type 9 command.
     */
    public final boolean hasSubFrameCommand() {
        int[][] cmds = commands;
        for (int i = cmds.length; --i >= 0; ) {
            if (cmds[i][0] == 9) {
                return true;
            }
        }
        return false;
    }

    public final Layer copyWithOwner(FrameData owner) {
        // The copy shares the commands, parts and bounds arrays by reference; only blocks get new
        // objects.
        Layer copy = new Layer();
        copy.owner = owner;
        copy.bounds = bounds;
        copy.commands = commands;
        copy.parts = parts;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;

        if (blocks != null) {
            // Counts the non-null blocks, then copies that many entries from the front of the
            // array.
            int count = blocks == null ? 0 : blocks.length;
            int nonNull = 0;
            for (int i = 0; i < count; i++) {
                if (blocks[i] != null) {
                    nonNull++;
                }
            }
            count = nonNull;
            copy.blocks = new Block[count];
            for (int i = 0; i < count; i++) {
                Block src = blocks[i];
                Block dst = new Block();
                int sc = src.cells.length;
                dst.cells = new Cell[sc];
                while (--sc >= 0) {
                    // Each copied block gets new Cell instances but keeps src.labels by reference;
                    // sprites are copied with AnimatedSprite.copy.
                    dst.cells[sc] = new Cell();
                }
                dst.sprites = new AnimatedSprite[src.sprites.length];
                for (int j = 0; j < src.sprites.length; j++) {
                    dst.sprites[j] = src.sprites[j].copy();
                }
                dst.labels = src.labels;
                dst.left = src.left;
                dst.top = src.top;
                dst.width = src.width;
                dst.height = src.height;
                dst.offsetX = src.offsetX;
                dst.offsetY = src.offsetY;
                dst.kind = src.kind;
                dst.colour = src.colour;
                dst.alpha = src.alpha;
                dst.mode = src.mode;
                dst.flags = src.flags;
                dst.anchorX = src.anchorX;
                dst.anchorY = src.anchorY;
                dst.stepX = src.stepX;
                dst.stepY = src.stepY;
                dst.delay = src.delay;
                dst.next = src.next;
                dst.count = src.count;
                dst.index = src.index;
                dst.source = src.source;
                dst.target = src.target;
                dst.step = src.step;
                dst.extra = src.extra;
                dst.tail = src.tail;
                copy.blocks[i] = dst;
            }
        }

        return copy;
    }

    /**
     * Leaves every field unset so copyWithOwner can fill them in.
     */
    private Layer() {
    }

    /**
     * Returns the number of type 1 commands even when out is too short; e.g. with out of length 2
     * and five bitmap commands, it fills two slots and returns 5.
     */
    public final int collectLinks(Bitmap[] out) {
        int count = 0;
        int limit = out.length;
        int total = commands.length;
        for (int i = 0; i < total; i++) {
            int[] cmd = commands[i];
            if (cmd[0] == 1) {
                if (count < limit) {
                    out[count] = ImageCache.getFrame(cmd[3]);
                }
                count++;
            }
        }
        return count;
    }

    public final void clearBounds() {
        // The next getBounds call builds a new bitmap from the owner's current size; copies made
        // earlier keep the old one.
        if (bounds != null) {
            bounds = null;
        }
    }
}
