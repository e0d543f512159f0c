/*
 * Shows a banner with one panel per configured link, lets the user step between panels and opens
 * the chosen URL. init reads a table of text and image ids, loadLinks builds the URL list, and
 * buildMenus turns ids into strings and images for setupMenus. setupMenus creates one panel per
 * non-null link, plus a link panel and an exit panel. All state is static and shared: setupMenus
 * must run before advance, paint or handleKey. advance is called repeatedly with elapsed time and,
 * once it returns a result, releases the panels.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HandPos implements Runnable {
	private static PaintTarget currentMenu;
	private static PaintTarget[] menus;
	private static String currentUrl;
	/**
	 * Follows menuIndex once a panel becomes current; -1 means the exit panel and -2 the link
	 * panel, and paint and advance branch on it.
	 */
	private static int linkIndex;
	/**
	 * Selected panel: a non-negative value indexes menus, -1 selects exitMenu and -2 selects
	 * linkMenu.
	 */
	private static int menuIndex;
	/**
	 * Panel to return to after the link panel is dismissed.
	 */
	private static int lastLinkIndex;
	private static boolean loading;
	/**
	 * Accumulated time from advance; it drives the arrow wobble in paint.
	 */
	public static int tick;
	private static String[] links;
	private static PaintTarget exitMenu;
	private static PaintTarget linkMenu;
	private static Image arrowLeft;
	private static Image arrowRight;
	private static int category;
	/**
	 * Four columns by entry count, filled by readData.
	 */
	private static int[][] dataTable;
	/**
	 * Number of non-null links; arrows are used only when it is above 1.
	 */
	private static int linkCount;

	// Returns 0 while the banner is shown, 1 when a link was opened, 2 when it was left.
	public static int advance(int delta) {
		GameMidlet.requestSkip();
		int result = 0;
		tick += delta;
		// With no links there is nothing to show, so the banner ends at once with 2.
		if (links.length == 0) {
			return 2;
		}
		if (menus == null) {
		}
		PaintTarget target = null;
		if (menuIndex >= 0) {
			target = menus[menuIndex];
		} else if (menuIndex == -1) {
			target = exitMenu;
		} else if (menuIndex == -2) {
			target = linkMenu;
		}
		// Input counts only once the selected panel is already current; otherwise the else branch
		// makes it current, so a switch takes one call.
		if (currentMenu != null && currentMenu == target) {
			// Only a non-null row is acted on; its second element is matched against category to
			// choose between opening the link and leaving.
			int[] entry = currentMenu.getRow(delta);
			if (entry != null) {
				if (linkIndex < 0) {
					// From the link panel, a row returns to the panel saved in lastLinkIndex; from
					// the exit panel the banner ends with 2.
					if (linkIndex == -2) {
						menuIndex = lastLinkIndex;
					} else {
						result = 2;
					}
				} else if (entry[1] == category) {
					currentUrl = links[linkIndex];
					// A "nolink" entry shows the link panel instead of opening a URL.
					if (currentUrl.equals("nolink")) {
						lastLinkIndex = linkIndex;
						menuIndex = -2;
					} else {
						// If openUrl fails, the exit panel is selected for the next call.
						if (GameMidlet.openUrl(currentUrl)) {
							result = 1;
						} else {
							menuIndex = -1;
						}
					}
				} else {
					result = 2;
				}
			}
		} else {
			// linkIndex follows menuIndex only here, so paint and the branch above see the panel
			// that is actually current.
			linkIndex = menuIndex;
			currentMenu = target;
			currentMenu.refresh();
		}
		// Any result releases the panels, arrows and strings and resets both indexes to 0; menus
		// is then null, so setupMenus must run again before the next advance.
		if (result != 0) {
			linkIndex = 0;
			menuIndex = 0;
			Strings.freeMemory();
			currentMenu = null;
			menus = null;
			exitMenu = null;
			linkMenu = null;
			arrowLeft = null;
			arrowRight = null;
		}
		return result;
	}

	public static void paint(Graphics graphics) {
		// A negative linkIndex draws the full-screen exit or link panel. Otherwise the panel
		// shifts right by the arrow width plus 5, leaving room for the left arrow.
		if (linkIndex < 0) {
			if (linkIndex == -1) {
				exitMenu.paintAt(graphics, 0, 0);
			}
			if (linkIndex == -2) {
				linkMenu.paintAt(graphics, 0, 0);
			}
		} else if (currentMenu != null) {
			int offset = 0;
			if (linkCount > 1) {
				offset = arrowRight.getWidth() + 5;
			}
			currentMenu.paintAt(graphics, offset, 0);
			if (linkIndex > -1 && linkCount > 1) {
				// The arrows drift outward by 0 to 4 pixels, one step per 120 units: tick 600
				// gives 600/120 % 5 = 0, and tick 720 gives 1.
				int wobble = tick / 120 % 5;
				graphics.drawImage(arrowLeft, 5 - wobble, Strings.getScreenHeight() / 2,
						Graphics.VCENTER | Graphics.LEFT);
				graphics.drawImage(arrowRight, Strings.getScreenWidth() - 5 + wobble,
						Strings.getScreenHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
			}
		}
	}

	public static void handleKey(int keyCode, int action) {
		if (currentMenu != null) {
			if (menus != null) {
				int code = 0;
				// Only action 0 is translated into a game action; any other action leaves code at
				// 0, so the panel index is not moved.
				if (action == 0) {
					code = Strings.getGameAction(keyCode);
				}
				if (linkIndex >= 0) {
					if (code == 52) {
						// Code 52 selects the previous panel and 54 the next, both with
						// wrap-around. With 3 panels, index -1 becomes 2. The new panel becomes
						// current on the next advance.
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = menus.length - 1;
						}
					} else if (code == 54) {
						menuIndex++;
						if (menuIndex > menus.length - 1) {
							menuIndex = 0;
						}
					}
				}
			}
			// Every key is also forwarded to the current panel.
			currentMenu.setRow(keyCode, action);
		}
	}

	public void run() {
		// loading is false while openUrl runs and true afterwards; a failed open selects the exit
		// panel.
		loading = false;
		if (!GameMidlet.openUrl(currentUrl)) {
			// launch failed
			menuIndex = -1;
		}
		loading = true;
	}

	// Splits the configured link list and appends missing query parameters.
	public static String[] loadLinks() {
		// Entries are separated by "!.!" in option string 5; a missing option becomes the single
		// entry "none".
		String text = Strings.getOptionalString(5);
		if (text == null) {
			text = "none";
		}
		int count = 0;
		int pos = 0;
		int sepLen = "!.!".length();
		int sep;
		// Counts entries, one per loop start: "a!.!b" gives 2, a trailing separator adds none, and
		// "a!.!!.!b" gives 3.
		while (pos < text.length()) {
			count++;
			sep = text.indexOf("!.!", pos);
			if (sep == -1) {
				break;
			}
			pos = sep + sepLen;
		}
		String[] result = new String[count];
		int start = 0;
		String lang = Strings.getString(181);
		for (int idx = 0; idx < count; idx++) {
			int next = text.indexOf("!.!", start);
			if (next == -1) {
				next = text.length();
			}
			// An empty entry between two separators becomes "nolink".
			if (start < next) {
				String url = text.substring(start, next);
				if ("none".equals(url)) {
					result[idx] = null;
				} else if ("nolink".equals(url)) {
					result[idx] = "nolink";
				} else {
					// Appends the missing parameters: aid, clk, car from option string 2, and lng
					// from string 181. The lng check looks for the name without "=".
					if (url.indexOf("aid=") == -1) {
						url += "&aid=4";
					}
					if (url.indexOf("clk=") == -1) {
						url += "&clk=0";
					}
					if (url.indexOf("car=") == -1) {
						url += ("&car=" + Strings.getOptionalString(2));
					}
					if (url.indexOf("lng") == -1) {
						url += ("&lng=" + lang);
					}
					result[idx] = url;
				}
			} else {
				result[idx] = "nolink";
			}
			// A stored property overrides the link at this position.
			String stored = GameMidlet.getInstance().getAppProperty("DCHOC-GMG-" + idx);
			// An empty property is ignored. A property of "none", or one equal to option string
			// 25, removes the link by setting it to null.
			if (stored != null && !stored.equals("")) {
				String trimmed = stored.trim();
				if (trimmed.equals("none")
						|| trimmed.equals(Strings.getOptionalString(25))) {
					trimmed = null;
				}
				result[idx] = trimmed;
			}
			start = next + sepLen;
		}
		return result;
	}

	private static void readData() {
		// Layout: one byte count, then count records of four ints each; field c of record r goes
		// to dataTable[c][r].
		byte[] bytes = Strings.loadResource(65555);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(byteStream);
		try {
			byte count = dataStream.readByte();
			dataTable = new int[4][count];
			for (int row = 0; row < count; row++) {
				for (int col = 0; col < 4; col++) {
					dataTable[col][row] = dataStream.readInt();
				}
			}
			dataStream.close();
			byteStream.close();
		} catch (IOException e) {
		}
	}

	public static void init() {
		readData();
		// 34 is used both for this command and as the category that advance matches against
		// entry[1].
		Strings.addCommand(34, 180, null, 0);
		String[] urls = loadLinks();
		// Columns 1 and 3 give the left text and image ids, and columns 0 and 2 the right ones.
		buildMenus(dataTable[1], dataTable[3], dataTable[0], dataTable[2], urls,
				34, 5);
	}

	public static void buildMenus(int[] leftTextIds, int[] leftImageIds,
			int[] rightTextIds, int[] rightImageIds, String[] urls, int cat,
			int option) {
		// All arrays are sized by leftTextIds, so the other id arrays must be at least that long.
		int count = leftTextIds.length;
		String[] leftTexts = new String[count];
		Image[] leftImages = new Image[count];
		String[] rightTexts = new String[count];
		Image[] rightImages = new Image[count];
		for (int idx = 0; idx < count; idx++) {
			leftTexts[idx] = Strings.getString(leftTextIds[idx]);
			leftImages[idx] = Strings.loadImage(leftImageIds[idx]);
			rightTexts[idx] = Strings.getString(rightTextIds[idx]);
			rightImages[idx] = Strings.loadImage(rightImageIds[idx]);
		}
		setupMenus(leftTexts, leftImages, rightTexts, rightImages, urls, cat,
				option);
	}

	public static void setupMenus(String[] leftTexts, Image[] leftImages,
			String[] rightTexts, Image[] rightImages, String[] urls, int cat,
			int option) {
		// Non-null urls are compacted into links and menus, so panel k matches links[k], while
		// texts and images are read at the original index. For example, urls {a, null, b} give two
		// panels built from entries 0 and 2.
		links = urls;
		linkCount = 0;
		for (int idx = 0; idx < urls.length; idx++) {
			if (urls[idx] != null) {
				linkCount++;
			}
		}
		category = cat;
		int extra = 0;
		// Each panel is narrowed by both arrow widths plus 10 so the arrows fit beside it.
		if (linkCount > 1) {
			arrowLeft = Strings.loadImage(65553);
			arrowRight = Strings.loadImage(65554);
			extra = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
		}
		links = new String[linkCount];
		menus = new PaintTarget[linkCount];
		int slot = 0;
		for (int idx = 0; idx < urls.length; idx++) {
			if (urls[idx] == null) {
				continue;
			}
			links[slot] = urls[idx];
			int offset = 0;
			Image leftImage = leftImages != null ? leftImages[idx] : null;
			String title = null;
			if (leftTexts != null && leftTexts[idx] != null) {
				title = leftTexts[idx];
			}
			Image rightImage = rightImages != null ? rightImages[idx] : null;
			String label = null;
			if (rightTexts != null && rightTexts[idx] != null) {
				String rightText = rightTexts[idx];
				label = rightText + Strings.getSuffix(2);
			}
			PaintTarget view = GameMidlet.getInstance().createControls();
			view.setCell(1, 4, offset);
			view.showMessage(title, leftImage, 1);
			// With a right image, slots 0, 1 and 3 hold the image, the label and string 174.
			// Without one, the label moves to slot 0 and slots 1 and 2 get empty entries.
			if (rightImage != null) {
				view.showMenu(0, 1, null, new Image[] { rightImage }, 0);
				view.showMenu(1, 1, label, null, 0);
				view.showMenu(3, 1, Strings.getString(174), null, 0);
			} else {
				view.showMenu(0, 1, label, null, 0);
				view.showMenu(1, -1, "", null, 0);
				view.showMenu(2, -1, "", null, 0);
				view.showMenu(3, 1, Strings.getString(174), null, 0);
			}
			view.selectItem(cat, 0);
			view.selectItem(option, 1);
			view.moveCursor(Strings.getScreenWidth() - extra, Strings.getScreenHeight());
			menus[slot] = view;
			slot++;
		}
		// The link and exit panels share header string 49 and the full screen, and differ only in
		// strings 182 and 183.
		String header = Strings.getString(49);
		linkMenu = GameMidlet.getInstance().createControls();
		linkMenu.setCell(1, 1, 0);
		linkMenu.showMessage(header, null, 1);
		linkMenu.showMenu(0, 1, Strings.getString(182), null, 0);
		linkMenu.selectItem(1, 0);
		linkMenu.moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
		exitMenu = GameMidlet.getInstance().createControls();
		exitMenu.setCell(1, 1, 0);
		exitMenu.showMessage(header, null, 1);
		exitMenu.showMenu(0, 1, Strings.getString(183), null, 0);
		exitMenu.selectItem(1, 0);
		exitMenu.moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
	}
}
