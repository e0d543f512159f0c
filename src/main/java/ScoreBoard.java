/**
 * High score list screen.
 *
 * <p>
 * Shows top game scores per selected row. Supports multi row (carousel)
 * and single row modes. Persists scores.
 * </p>
 */
public final class ScoreBoard {

    /**
     * Indexed [row][rank][column]; six ranks are allocated, but saving and loading cover only
     * ranks 0 to 4.
     */
    static int[][][] scores;
     boolean focused;
     Menu[] forms;
     int[] cursor;
     Menu currentForm;
    static String[][] labels;
    /**
     * [0] is the number of rows, [1] the values per entry, [2] the row that formatEntry reads, and
     * [3] is set by setFocus.
     */
    static int[] counts;
     {

        // These statics are replaced each time an instance is created, and saved scores are read
        // back right away.
        counts = new int[5];
        String rowNames[][] = GameMidlet.midlet.getRows();
        counts[0] = rowNames.length;
        counts[1] = 1;

        scores = new int[counts[0]][6][counts[1]];

        loadScores();
    }

    /** Sets focus. */
    public final boolean setFocus(int param) {
        // counts[3] becomes 1 when there is only one row or focus is on; the call returns false
        // for parameters 1 and 2.
        focused = param == 1;
        if (counts[0] == 1 || focused) {
            counts[3] = 1;
        } else {
            counts[3] = 0;
        }
        if (param == 2 || param == 1) {
            return false;
        }
        return true;
    }

    /** Formats a single score entry row for display. */
    static String formatEntry(int unused, int rankIdx) {
        // rankIdx is 1-based: rank 3 reads scores[counts[2]][2][0] and yields "3. " plus its label
        // and a space.
        String line = rankIdx + ". ";
        for (int ch = 0; ch < 1; ch++) {
            line = line
                + GameMidlet.midlet.getLabel(scores[counts[2]][rankIdx - 1][0]);
            if (rankIdx != 0) {
                line = line + " ";
            }
        }
        return line;
    }

    /** Persists all scores. */
    static void saveScores() {
        try {
            java.io.ByteArrayOutputStream bos =
                new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos =
                new java.io.DataOutputStream(bos);
            // The blob holds rows * 5 * counts[1] ints in row, rank, column order; 3 rows give 60
            // bytes. DataOutputStream writes straight through, so toByteArray before close already
            // has every int. Failures are dropped silently.
            for (int row = 0; row < counts[0];
                    ++row) {
                for (int idx = 0; idx < 5;
                        ++idx) {
                    for (int col = 0;
                            col < counts[1];
                            ++col) {
                        dos.writeInt(scores[row][idx][col]);
                    }
                }
            }
            byte[] blob = bos.toByteArray();
            Platform.writeBytes("hs", blob);
            dos.close();
            bos.close();
        } catch (Exception e) {
            return;
        }
    }

    /** Loads saved scores. */
    private static void loadScores() {
        try {
            byte[] blob = Platform.readBytes("hs");
            if (blob != null) {
                java.io.ByteArrayInputStream bis =
                    new java.io.ByteArrayInputStream(blob);
                java.io.DataInputStream dis =
                    new java.io.DataInputStream(bis);
                // Reads in the same order saveScores writes. A shorter blob makes readInt throw,
                // which is caught, so earlier entries are kept and later ones keep their values.
                for (int row = 0; row < counts[0];
                        ++row) {
                    for (int idx = 0; idx < 5;
                            ++idx) {
                        for (int col = 0;
                                col < counts[1];
                                ++col) {
                            scores[row][idx][col] =
                                dis.readInt();
                        }
                    }
                }
                dis.close();
                bis.close();
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void buildForms() {
        labels = GameMidlet.midlet.getRows();
        forms = new Menu[2];
        cursor = new int[2];

        // The row-choice menu exists only with more than one row; otherwise forms[0] stays null
        // and only the detail form is built.
        if (counts[0] != 1) {
            // Row select menu (carousel mode)
            forms[0] = new Menu();
            cursor[0] = -7;
            forms[0].init(0, counts[0], 0);
            forms[0].addTitle(Platform.getText(43), (javax.microedition.lcdui.Image) null, 1);
            for (int idx = 0; idx < counts[0]; idx++) {
                // Each row uses the first label of its row and passes its own index as the final
                // argument.
                forms[0].addRow(idx, 0, labels[idx][0],
                    (javax.microedition.lcdui.Image[]) null, idx);
            }
            forms[0].setProperty(0, 0);
            forms[0].setProperty(5, 1);
            forms[0].setBounds(Platform.screenWidth(), Platform.screenHeight());
        }

        // Score detail screen
        forms[1] = new Menu();
        forms[1].init(1, 1, 0);
        forms[1].setProperty(5, 1);
    }
}
