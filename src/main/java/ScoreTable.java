/*
 * Keeps a static table of integer scores with one block per game name, writes it to the "hs"
 * record as a flat sequence of ints and reads it back in the same order at construction. sizes
 * holds the dimensions: sizes[0] games, sizes[1] values per rank, sizes[2] the game whose scores
 * formatEntry shows and sizes[3] a flag set by setMode. buildMenus makes a game list menu only
 * when there is more than one game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ScoreTable {
	static String names[][];
	static int scores[][][];
	static int sizes[];
	boolean fromMenu;
	Container menu;
	Container menus[];
	int menuCodes[];

	public ScoreTable() {
		sizes = new int[5];
		String[][] gameNames = Flags.instance.getGameNames();
		sizes[0] = gameNames.length;
		sizes[1] = 1;
		// Six rows per game are allocated while saveScores and loadScores move rows 0 to 4; with
		// one game the record is 5 ints, 20 bytes.
		scores = new int[sizes[0]][6][sizes[1]];

		loadScores();
	}

	public final boolean setMode(int mode) {
		fromMenu = mode == 1;
		if ((sizes[0] != 1) && (!fromMenu)) {
			sizes[3] = 0;
		} else {
			sizes[3] = 1;
		}

		// Returns true for any mode other than 1 and 2.
		return (mode != 2) && (mode != 1);
	}

	static String formatEntry(int mode, int rank) {
		String text = rank + ". ";
		for (int i = 0; i < 1; i++) {
			// rank is 1-based, so rank 1 reads row 0.
			text += Flags.instance.formatScore(scores[sizes[2]][(rank - 1)][0]);
			if (rank != 0) {
				text += " ";
			}
		}
		return text;
	}

	static void saveScores() {
		try{
			byte[] data = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < sizes[0]; i++) {
				for (int j = 0; j < 5; j++) {
					for (int k = 0; k < sizes[1]; k++) {
						dos.writeInt(scores[i][j][k]);
					}
				}
			}

			data = baos.toByteArray();

			DeviceScreen.writeRecord("hs", data);

			dos.close();
			baos.close();
		} catch (Exception localException) {
		}
	}

	private static void loadScores()
    {
        
        try
        {
            byte data[];
			// A missing record leaves every score at zero; a shorter record stops at the failing
			// readInt, keeping the values read so far.
			if ((data = DeviceScreen.loadRecord("hs")) != null){
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dataInputStream = new DataInputStream(bais);
                for(int i = 0; i < sizes[0]; i++)
                {
                    for(int j = 0; j < 5; j++)
                    {
                        for(int k = 0; k < sizes[1]; k++)
                            scores[i][j][k] = dataInputStream.readInt();

                    }

                }

                dataInputStream.close();
                bais.close();
            } 
        }
        catch(Exception e) { }
    }

	public final void buildMenus() {
		names = Flags.instance.getGameNames();
		menus = new Container[2];
		menuCodes = new int[2];
		if (sizes[0] != 1) {
			menus[0] = new Container();
			menuCodes[0] = -7;
			menus[0].init(0, sizes[0], 0);
			menus[0].setHeader(DeviceScreen.getString(42), (Image) null, 1);
			for (int i = 0; i < sizes[0]; i++) {
				menus[0].setItem(i, 0, names[i][0], i);
			}
			menus[0].addCommand(0, 0);
			menus[0].addCommand(5, 1);
			menus[0].setSize(DeviceScreen.getWidth(), DeviceScreen.getHeight());
		}
		menus[1] = new Container();
		menus[1].init(1, 1, 0);
		menus[1].addCommand(5, 1);
	}

}
