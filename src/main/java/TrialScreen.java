/*
 * Gates a trial build with three message forms: launch info, demo end and retry. The constructor
 * reads optional settings for a link, a time limit and a launch limit. When the launch limit is
 * set, it also bumps a launch counter stored in record "pc". When the link setting is absent,
 * every method acts as if the component were not there. update builds the forms lazily and shows
 * the form chosen by screenIndex. It starts the timed play or opens the link and ends the app.
 * tick counts play time and switches to the demo-end form once the limit passes.
 */
import javax.microedition.lcdui.Graphics;

public class TrialScreen implements Runnable, GameComponent {

	private PaintTarget current;

	private PaintTarget[] forms;

	private String link;

	private int screenIndex = 0;

	private int elapsedMs;

	private int trialLimitMs;

	private boolean timing;

	private int launchCount;

	private int maxLaunches;

	private boolean hasLink;

	// true - trialcomponent je zapnuty
	private boolean enabled;

	private boolean expired;

	public TrialScreen() {
		link = Strings.getOptionalString(10);
		enabled = link != null;
		// The value "nolink" keeps the trial active but hides the link command.
		hasLink = !"nolink".equals(link);
		String attr = Strings.getOptionalString(11);
		if (attr != null) {
			// The setting is in seconds; 300 becomes 300000 ms.
			trialLimitMs = Integer.parseInt(attr) * 1000;
		}
		attr = Strings.getOptionalString(12);
		if (attr != null) {
			maxLaunches = Integer.parseInt(attr);
			if (maxLaunches != 0) {
				// Stored as one signed byte, so counts above 127 wrap to negative values.
				byte[] stored = Strings.loadRecord("pc");
				if (stored != null) {
					launchCount = stored[0];
				} else {
					stored = new byte[1];
				}
				launchCount++;
				stored[0] = (byte) launchCount;
				Strings.saveRecord("pc", stored, 1);
				// Past the limit, the first form shown is the demo-end form.
				if (launchCount > maxLaunches) {
					screenIndex = 1;
				}
			}
		}
	}

	/**
	 * Key 2 goes back to the info or demo-end form depending on the launch count; key 4 stops the
	 * timer and shows the retry form.
	 */
	public boolean handleKey(int key) {
		if (!enabled) {
			return false;
		}
		if (key == 2) {
			Strings.setValue(false);
			if (launchCount > maxLaunches) {
				screenIndex = 1;
			} else {
				screenIndex = 0;
			}
			return true;
		} else if (key == 4) {
			timing = false;
			screenIndex = 2;
			return true;
		}
		return false;
	}

	/**
	 * Returns 2 when disabled and 0 once expired. Returns 4 when play is to start; then the forms
	 * are dropped so the next showing rebuilds them.
	 */
	public int update(int evt) {
		if (!enabled) {
			return 2;
		}
		if (expired) {
			return 0;
		}
		int result = 0;
		if (forms == null) {
			buildForms();
		}
		// A changed screenIndex, from handleKey or tick, makes the next call switch forms before
		// it reads any event.
		if (current != null && current == forms[screenIndex]) {
			int[] action;
			action = current.getRow(evt);
			if (action != null) {
				if (action[1] == 1) {
					timing = true;
					result = 4;
				} else if (action[1] == 24) {
					GameMidlet.openUrl(link);
					expired = true;
				} else if (action[1] == 5) {
					timing = true;
					result = 4;
				} else if (action[1] == 6) {
					expired = true;
				}
			}
		} else {
			current = forms[screenIndex];
			current.refresh();
		}
		if (result != 0) {
			screenIndex = 0;
			Strings.clearSoftKeys();
			current = null;
			forms = null;
		}
		if (expired) {
			// Any exception from ending the app is ignored.
			try {
				GameMidlet.getInstance().destroyApp(false);
			} catch (Exception ignored) {				
			}
		}
		return result;
	}

	public void paint(Graphics g) {
		if (!enabled) {
			return;
		}
		if (current != null) {
			current.paintAt(g, 0, 0);
		}
	}

	public void handlePointer(int x, int y) {
		if (enabled && !expired) {
			if (current != null) {
				current.setRow(x, y);
			}
		} else {
			return;
		}
	}

	public void run() {
	}

	public void buildForms() {
		String renewText = Strings.getString(430);
		String statusText;
		if (maxLaunches > 0) {
			// The shown number counts this launch, so a limit of 5 on the second launch shows 4.
			renewText = new StringBuffer()
					.append(renewText)
					.append("\\n")
					.append(Strings.formatString(Strings.getString(431),
					new String[] {new StringBuffer().append("").append(maxLaunches - launchCount + 1).toString()}))
					.toString();
			if (launchCount > maxLaunches) {
				statusText = Strings.getString(432);
			} else {
				statusText = Strings.getString(433);
			}
		} else {
			statusText = Strings.getString(433);
		}
		String demoEndText;
		String retryTrialText;
		if (hasLink) {
			Strings.addCommand(24, 434, null, 0);
			demoEndText = new StringBuffer()
					.append(statusText)
					.append("\\n")
					.append(Strings.getString(44))
					.toString();
			retryTrialText = Strings.getString(47);
		} else {
			retryTrialText = Strings.getString(435);
			demoEndText = new StringBuffer()
					.append(statusText)
					.append("\\n")
					.append(retryTrialText)
					.toString();
		}
		// Index 0 is launch info, 1 demo end and 2 retry, matching screenIndex.
		forms = new PaintTarget[3];
		int offset = 0;
		int menuIndex = offset;
		String title = Strings.getString(436);
		forms[menuIndex] = GameMidlet.getInstance().createControls();
		forms[menuIndex].setCell(1, 2, offset);
		forms[menuIndex].showMessage(title, null, 1);
		forms[menuIndex].showMenu(1, 1, renewText, null, 0);
		forms[menuIndex].selectItem(1, 0);
		forms[menuIndex].moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
		menuIndex++;
		forms[menuIndex] = GameMidlet.getInstance().createControls();
		forms[menuIndex].setCell(1, 2, offset);
		forms[menuIndex].showMessage(title, null, 1);
		forms[menuIndex].showMenu(1, 1, demoEndText, null, 0);
		if (hasLink) {
			forms[menuIndex].selectItem(24, 0);
		}
		forms[menuIndex].selectItem(6, 1);
		forms[menuIndex].moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
		menuIndex++;
		forms[menuIndex] = GameMidlet.getInstance().createControls();
		forms[menuIndex].setCell(1, 2, offset);
		forms[menuIndex].showMessage(title, null, 1);
		forms[menuIndex].showMenu(1, 1, retryTrialText, null, 0);
		if (hasLink) {
			forms[menuIndex].selectItem(24, 0);
		}
		// Retry offers command 5 to continue only while launches remain; otherwise command 6 ends.
		if (launchCount > maxLaunches) {
			forms[menuIndex].selectItem(6, 1);
		} else {
			forms[menuIndex].selectItem(5, 1);
		}
		forms[menuIndex].moveCursor(Strings.getScreenWidth(), Strings.getScreenHeight());
	}

	public void tick(int ms) {
		if (!timing) {
			return;
		}
		// A limit of 0 means no time limit; time counts only between starting play and key 4 or
		// expiry.
		if (trialLimitMs != 0) {
			elapsedMs += ms;
			if (elapsedMs > trialLimitMs) {
				screenIndex = 1;
				timing = false;
				GameMidlet.getInstance().onEvent(5);
			}
		}
	}

	public String getLabel() {
		if (!enabled) {
			return null;
		}
		return Strings.getString(46);
	}

	public int getType() {
		return enabled ? 4 : 2;
	}
}
