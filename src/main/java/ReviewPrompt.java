/*
 * Shows a prompt made of three menu screens, whose link, timeout and launch limit come from
 * Platform strings 10, 11 and 12 read when an instance is created. The initializer increments a
 * one-byte launch counter stored under "pc" and starts on screen 1 once the count exceeds the
 * limit. update builds the menus on first use, shows menus[state] and polls it for a command;
 * onCommand can switch the state from outside. A polled 1 or 5 makes update return 4 and discard
 * its menus. A polled 6 or 24 ends the application through destroyApp, and 24 opens linkUrl first.
 */
import javax.microedition.lcdui.Image;

/**
 * Prompt dialogs driven by the launch count.
 *
 * <p>
 * Displays prompt dialogs, tracks launch counts,
 * and opens the configured link when it is chosen.
 * </p>
 */

public final class ReviewPrompt implements Runnable {

     Menu currentMenu;
    /**
     * Index into menus: 0 is the plain prompt, 1 is shown once the launch limit is exceeded, and 2
     * follows command 4.
     */
    int state;
    int exitCode;

     boolean exiting;

    private Menu[] menus;
    private int launchCount;
    private int launchLimit;
    private boolean hasLink;
    private String linkUrl;

     /**
      * False when string 10 is missing; onCommand, update, getLinkUrl and getMenuType then return
      * early.
      */
     boolean enabled;
     boolean finished;

    /** Timeout in milliseconds. */
    int timeoutMs;

    private Image[] icons;

    {

        state = 0;
        linkUrl = Platform.getString(10);
        enabled = linkUrl != null;
        hasLink = !"nolink".equals(linkUrl);

        String timeout = Platform.getString(11);
        if (timeout != null) {
            timeoutMs = Integer.parseInt(timeout) * 1000;
        }

        String limit = Platform.getString(12);
        if (limit != null) {
            launchLimit = Integer.parseInt(limit);
            // A limit of 0 turns counting off, leaving launchCount at 0 and state at 0.
            if (launchLimit != 0) {
                byte[] rec = Platform.readBytes("pc");
                if (rec != null) {
                    launchCount = rec[0];
                } else {
                    rec = new byte[1];
                }
                // A missing record starts from 0, so the first launch stores 1.
                launchCount++;
                rec[0] = (byte) launchCount;
                Platform.writeBytes("pc", rec, 1);
                if (launchCount > launchLimit) {
                    state = 1;
                }
            }
        }
    }

    /** Handles user selection from the menu. */
    public final boolean onCommand(int cmdId) {
        if (!enabled) {
            return false;
        }
        // Command 2 resets the counters and then returns to the screen that matches the launch
        // count.
        if (cmdId == 2) {
            Platform.resetCounters();
            if (launchCount > launchLimit) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (cmdId == 4) {
            exiting = false;
            state = 2;
            return true;
        }
        return false;
    }

    /** Advances the prompt state machine per frame. */
    public final int update(int dt) {
        // Returns 2 while disabled, the same value getMenuType reports in that case.
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int cmd = 0;
        if (menus == null) {
            buildMenus();
        }
        // On the first frame of a new state the menu is only reset; polling starts on the next
        // frame.
        if (currentMenu == null
                || currentMenu != menus[state]) {
            currentMenu = menus[state];
            currentMenu.reset();
        } else {
            int[] pending = null;
            if ((pending = currentMenu
                    .pollCommand(dt)) != null) {
                // The checked codes are the ids that buildMenus passes to setProperty: 1 and 5
                // lead to exiting, 24 opens the link, and 6 ends the application.
                if (pending[1] == 1) {
                    exiting = true;
                    cmd = 4;
                } else if (pending[1] == 24) {
                    GameMidlet.launchUrl(linkUrl);
                    finished = true;
                } else if (pending[1] == 5) {
                    exiting = true;
                    cmd = 4;
                } else if (pending[1] == 6) {
                    finished = true;
                }
            }
        }
        // Discarding the menus makes the next update rebuild them, so the prompt and footer texts
        // reflect the current launch count.
        if (cmd != 0) {
            state = 0;
            Platform.flush();
            currentMenu = null;
            menus = null;
        }
        // finished stays true, so later calls return 0 right after the enabled check; errors from
        // destroyApp are ignored.
        if (finished) {
            try {
                GameMidlet.midlet.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return cmd;
    }

    /** No-op. */
    public final void run() {
    }

    public final void buildMenus() {
        icons = new Image[1];
        icons[0] = Platform.loadImage(196609);
        String prompt = Platform.getText(131218);
        String footer;

        if (launchLimit > 0) {
            // Shows the remaining launches as launchLimit - launchCount + 1: a limit of 5 at count
            // 3 shows 3, and at count 6 shows 0.
            prompt = prompt + "\\n"
                + Platform.format(Platform.getText(131219),
                    new String[]{""
                        + (launchLimit - launchCount + 1)});
            if (launchCount > launchLimit) {
                footer = Platform.getText(131220);
            } else {
                footer = Platform.getText(131221);
            }
        } else {
            footer = Platform.getText(131221);
        }

        String afterYes;
        String afterNo;
        if (hasLink) {
            Platform.showNotice(24, 131222, null, 0);
            afterYes = footer + "\\n" + Platform.getText(131223);
            afterNo = Platform.getText(131224);
        } else {
            afterNo = Platform.getText(131225);
            afterYes = footer + "\\n" + afterNo;
        }

        menus = new Menu[3];
        String title = Platform.getText(131226);

        // All three screens share a title, an icon row and a text row; they differ in the text and
        // in the command ids they offer.
        menus[0] = new Menu();
        menus[0].init(1, 2, 1);
        menus[0].addTitle(title, (Image) null, 1);
        menus[0].addRow(0, 1, null, icons, 0);
        menus[0].addRow(1, 1, prompt,
            (Image[]) null, 0);
        menus[0].setProperty(1, 0);
        menus[0].setBounds(Platform.screenWidth(), Platform.screenHeight());

        menus[1] = new Menu();
        menus[1].init(1, 2, 1);
        menus[1].addTitle(title, (Image) null, 1);
        menus[1].addRow(0, 1, null, icons, 0);
        menus[1].addRow(1, 1, afterYes,
            (Image[]) null, 0);
        if (hasLink) {
            menus[1].setProperty(24, 0);
        }
        menus[1].setProperty(6, 1);
        menus[1].setBounds(Platform.screenWidth(), Platform.screenHeight());

        menus[2] = new Menu();
        menus[2].init(1, 2, 1);
        menus[2].addTitle(title, (Image) null, 1);
        menus[2].addRow(0, 1, null, icons, 0);
        menus[2].addRow(1, 1, afterNo,
            (Image[]) null, 0);
        if (hasLink) {
            menus[2].setProperty(24, 0);
        }
        // Past the limit, screen 2 offers 6, which ends the application; otherwise it offers 5,
        // which makes update return 4.
        if (launchCount > launchLimit) {
            menus[2].setProperty(6, 1);
        } else {
            menus[2].setProperty(5, 1);
        }
        menus[2].setBounds(Platform.screenWidth(), Platform.screenHeight());
    }

    /** Returns the menu label text, or null when disabled. */
    public final String getLinkUrl() {
        if (!enabled) {
            return null;
        }
        return Platform.getText(45);
    }

    /** Returns the current menu rendering type. */
    public final int getMenuType() {
        if (enabled) {
            return 4;
        }
        return 2;
    }

}
