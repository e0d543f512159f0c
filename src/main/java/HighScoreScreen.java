/*
 * Shows and keeps a five-entry high-score table for each menu mode, with a mode chooser in front
 * of it when there is more than one mode. The constructor sizes the static tables from the menu
 * and loads them from the "hs" record. lookupValue inserts a new score and saves, and accepts
 * picks which form codeFor shows first. codeFor builds the forms lazily, shows the chooser or the
 * table, and routes row events to handleEvent. That method moves between forms and signals the
 * caller to leave.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements Viewable {

	private PaintTarget currentForm;

	private static String[][] names;

	/**
	 * Indexed [mode][rank][value]; row 5 is only a spill slot for the entry pushed out by
	 * insertScore and is never saved.
	 */
	private static int[][][] scores;

	/**
	 * Slot 0 holds the mode count, 1 the values per entry, 2 the selected mode, 3 the active form
	 * index and 4 the last rank returned.
	 */
	private static int[] state;

	private boolean confirmed;

	private PaintTarget[] forms;

	private int[] returnModes;

	public HighScoreScreen() {
		state = new int[5];
		String[][] menu = GameMidlet.getInstance().getMenuItems();
		state[0] = menu.length;
		state[1] = 1;
		// Six rows per mode so that shifting row 4 down into row 5 in insertScore stays in bounds.
		scores = new int[state[0]][6][state[1]];
		loadScores();
	}

	public int lookupValue(int step, int[] input, String dateString) {
		state[2] = step;
		state[4] = insertScore(step, input, dateString);
		return state[4];
	}

	public boolean accepts(int result) {
		// The chooser is skipped both when there is one mode and when result is 1.
		confirmed = result == 1;
		if (state[0] == 1 || confirmed) {
			state[3] = 1;
		} else {
			state[3] = 0;
		}
		return result != 2 && result != 1;
	}

	public int codeFor(int evt) {
		GameMidlet.requestSkip();
		int next = 0;
		if (forms == null) {
			reset();
		}
		if (currentForm != forms[state[3]]) {
			currentForm = forms[state[3]];
			if (state[3] == 1) {
				// Back from the table goes to the chooser (0) only when there are several modes
				// and the entry was not confirmed; otherwise -7 makes handleEvent leave the
				// screen.
				if (!confirmed && state[0] > 1) {
					returnModes[1] = 0;
				} else {
					returnModes[1] = -7;
				}
				currentForm.showMessage(names[state[2]][0], null, 1);
				String emo = "";
				int i = 1;
				// Five ranked lines joined with the two-character sequence backslash-n; each line
				// from formatEntry ends in a space.
				while (i <= 5) {
					emo = new StringBuffer().append(emo)
							.append(formatEntry(state[2], i)).toString();
					if (i < 5) {
						emo = new StringBuffer().append(emo).append("\\n")
								.toString();
					}
					i++;
				}
				currentForm.showMenu(0, 1, emo, null, -1);
				currentForm.moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
			}
			currentForm.refresh();
		} else {
			int[] sel = currentForm.getRow(evt);
			if (sel != null) {
				next = handleEvent(sel);
			}
		}
		return next;
	}

	public void paint(Graphics g) {
		if (currentForm != null) {
			currentForm.paintAt(g, 0, 0);
		}
	}

	public void onPointer(int x, int y) {
		if (currentForm != null) {
			currentForm.setRow(x, y);
		}
	}

	/**
	 * Returns the 1-based rank or -1, with ties placed below existing entries; for example
	 * [50,40,30,20,10] plus 35 shifts three rows (q=3) and stores 35 at index 2.
	 */
	private int insertScore(int option, int[] values, String date) {
		int q = 6;
		int[] current = new int[1];
		int i = 0;
		while (i < values.length) {
			current[i] = values[i];
			i++;
		}
		if (current[0] <= scores[option][4][0]) {
			return -1;
		}
		int j = 4;
		while (j >= 0) {
			if (current[0] > scores[option][j][0]) {
				scores[option][j + 1] = scores[option][j];
				q--;
				if (j == 0) {
					scores[option][j] = current;
					break;
				}
			}
			if (current[0] <= scores[option][j][0]) {
				scores[option][j + 1] = current;
				break;
			}
			j--;
		}
		saveScores();
		return q;
	}

	private String formatEntry(int option, int rank) {
		String text = new StringBuffer().append(rank).append(". ").toString();
		int j = 0;
		while (j < 1) {
			text = new StringBuffer()
					.append(text)
					.append(GameMidlet.getInstance().getText(option, j,
							scores[state[2]][rank - 1][j])).toString();
			if (rank != 0) {
				text = new StringBuffer().append(text).append(" ").toString();
			}
			j++;
		}
		return text;
	}

	/**
	 * Only ranks 0 to 4 are written, state[0]*5*state[1] ints, in the order loadScores reads them;
	 * any exception is swallowed.
	 */
	private void saveScores() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			int i = 0;
			while (i < state[0]) {
				int j = 0;
				while (j < 5) {
					int k = 0;
					while (k < state[1]) {
						out.writeInt(scores[i][j][k]);
						k++;
					}
					j++;
				}
				i++;
			}
			byte[] data = byteOut.toByteArray();
			Strings.saveRecord("hs", data, 0);
			out.close();
			data = null;
			byteOut.close();
			byteOut = null;
		} catch (Exception ignored) {
		}
	}

	private void loadScores() {
		try {
			byte[] data = Strings.loadRecord("hs");
			// With no record the scores stay zero; a short record stops at the failing readInt and
			// keeps the values read so far.
			if (data != null) {
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteIn);
				int i = 0;
				while (i < state[0]) {
					int j = 0;
					while (j < 5) {
						int k = 0;
						while (k < state[1]) {
							scores[i][j][k] = in.readInt();
							k++;
						}
						j++;
					}
					i++;
				}
				in.close();
				in = null;
				byteIn.close();
				byteIn = null;
			}
		} catch (Exception ignored) {
		}
	}

	private int handleEvent(int[] selection) {
		// The local state is the return code (1 means leave), so the field is reached as
		// this.state.
		int state = 0;
		if (selection[0] == 0) {
			if (selection[1] == 5) {
				this.state[3] = returnModes[this.state[3]];
				// On exit the forms are dropped so the next codeFor rebuilds them, from the first form.
				if (this.state[3] == -7) {
					state = 1;
					// Leaves state[3] ready for the next entry, since forms are rebuilt from
					// scratch.
					this.state[3] = confirmed || this.state[0] == 1 ? 1 : 0;
					currentForm = null;
					forms = null;
				}
			}
		} else if (selection[0] == 1
				&& this.state[3] == 0) {
			this.state[2] = selection[1];
			this.state[3] = 1;
		}
		return state;
	}

	public void reset() {
		names = GameMidlet.getInstance().getMenuItems();
		forms = new PaintTarget[2];
		returnModes = new int[2];
		// The chooser form exists only with several modes; with one mode only forms[1] is built
		// and state[3] is always 1.
		if (state[0] != 1) {
			forms[0] = GameMidlet.getInstance().createControls();
			returnModes[0] = -7;
			forms[0].setCell(0, state[0], 0);
			forms[0].showMessage(Strings.getString(43),
					null, 1);
			int i = 0;
			while (i < state[0]) {
				forms[0].showMenu(i, 0, names[i][0], null, i);
				i++;
			}
			forms[0].selectItem(0, 0);
			forms[0].selectItem(5, 1);
			forms[0].moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
		}
		forms[1] = GameMidlet.getInstance().createControls();
		forms[1].setCell(1, 1, 0);
		forms[1].selectItem(5, 1);
	}
}
