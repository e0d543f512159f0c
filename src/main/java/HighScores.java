/*
 * Keeps a grid of integer scores for each row of the game's name table and stores it in the
 * platform record "hs". The constructor sizes the shared params and scores arrays and then loads
 * any saved record. save and load walk the grid in the same entry, slot, k order, so the byte
 * layout depends on both loops matching. shouldContinue and formatEntry work through the static
 * params, and buildMenus builds an entry chooser only when there is more than one entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores {
    MenuForm menu;
    MenuForm menus[];
    int[] offsets;
    boolean flagOne;
    static String[][] names;
    /**
     * params is shared state: [0] is the name-table row count, [1] is the innermost depth (set to
     * 1), [2] is the entry formatEntry reads, and [3] is set by shouldContinue.
     */
    static int scores[][][], params[];

    public HighScores() {
        params = new int[5];
        String[][] table = GameMidlet.game.getNameTable();
        params[0] = table.length;
        params[1] = 1;
        // Each entry gets 6 slots of params[1] ints, so a 3-row name table gives 3 x 6 x 1 ints.
        scores = new int[params[0]][6][params[1]];
        // load writes into scores, so it must come after the allocation; with no saved record
        // every score stays 0.
        load();
    }

    public final boolean shouldContinue(int mode) {

        // params[3] becomes 1 when mode is 1 or there is only one entry, and 0 otherwise; the
        // result is false for modes 1 and 2 and true for any other mode.
        flagOne = mode == 1;
        if (params[0] != 1 && !flagOne) {
            params[3] = 0;
        } else {
            params[3] = 1;
        }

        return mode != 2 && mode != 1;
    }

    static String formatEntry(int i, int count) {
        String line = count + ". ";

        for (int k = 0; k < 1; k++) {
            // Reads the first int of slot count-1 in entry params[2], so count must be at least 1
            // or the index is -1.
            line = line + GameMidlet.game.getName(scores[params[2]][count - 1][0]);
            if (count != 0) {
                line = line + " ";
            }
        }

        return line;
    }

    static void save() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            // Writes entry by entry, then slots 0 to 4, then k; with 3 entries and params[1] of 1
            // that is 15 ints, or 60 bytes.
            for (int i = 0; i < params[0]; ++i) {
                for (int j = 0; j < 5; ++j) {
                    for (int k = 0; k < params[1]; ++k) {
                        dataOut.writeInt(scores[i][j][k]);
                    }
                }
            }

            Platform.saveRecord("hs", byteOut.toByteArray());
            dataOut.close();
            byteOut.close();
            return;
        } catch (Exception ex) {
        }
    }

    private static void load() {
        try {
            byte[] data;
            // A missing record leaves the scores as allocated.
            if ((data = Platform.loadRecord("hs")) != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);

                for (int i = 0; i < params[0]; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        for (int k = 0; k < params[1]; ++k) {
                            // A record shorter than expected makes readInt throw partway, so
                            // earlier cells take the new values and later ones keep their old
                            // values; the exception is swallowed.
                            scores[i][j][k] = dataIn.readInt();
                        }
                    }
                }

                dataIn.close();
                byteIn.close();
                return;
            }
        } catch (Exception ex) {
        }

    }

    public final void buildMenus() {
        names = GameMidlet.game.getNameTable();
        menus = new MenuForm[2];
        offsets = new int[2];
        // With a single entry, menus[0] stays null and offsets[0] stays 0.
        if (params[0] != 1) {
            menus[0] = new MenuForm();
            offsets[0] = -7;
            menus[0].setup(0,
                    params[0], 0);
            menus[0].setTitle(Platform.getText(43), null,
                    1);

            // One text row per entry, taken from column 0 of the name table and using the entry
            // index as its id.
            for (int i = 0; i < params[0]; ++i) {
                menus[0].addText(i, 0, names[i][0],
                        null, i);
            }

            menus[0].addCommand(0,
                    0);
            menus[0].addCommand(5, 1);
            menus[0].setSize(Platform.screenWidth(), Platform.screenHeight());
        }

        menus[1] = new MenuForm();
        menus[1].setup(1,
                1, 0);
        menus[1].addCommand(5, 1);
    }
}
