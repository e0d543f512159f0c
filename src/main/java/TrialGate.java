/**
 * Gates the app with a launch limit and an optional link, using settings 10, 11 and 12 and a
 * one-byte launch counter in record "pc". The constructor reads the settings, increments and
 * stores the counter, and starts in state 1 once the limit is passed. nextState builds three
 * MenuForm screens when none exist, polls the one matching state, and turns its commands into an
 * exit result or a finish, which calls destroyApp. handleCommand switches state between calls;
 * without setting 10, nextState returns 2 and handleCommand returns false.
 */
public final class TrialGate implements Runnable {
    MenuForm menu;
    int state = 0;
    private MenuForm[] screens;
    private String linkUrl;
    int hits;
    int timeoutMs;
    boolean exitRequested;
    private int useCount;
    private int maxUses;
    private boolean linkEnabled;
    boolean available;
    boolean finished;

    public TrialGate() {
        linkUrl = Platform.getSetting(10);
        available = linkUrl != null;
        // The value "nolink" keeps the gate but drops the link command.
        linkEnabled = !"nolink".equals(linkUrl);
        String timeout;
        if ((timeout = Platform.getSetting(11)) != null) {
            // The setting is in seconds; a non-numeric value makes parseInt throw out of the
            // constructor.
            timeoutMs = Integer.parseInt(timeout) * 1000;
        }

        // count launches against the configured limit
        String limit;
        if ((limit = Platform.getSetting(12)) != null && (maxUses = Integer.parseInt(limit)) != 0) {
            byte[] counter;
            if ((counter = Platform.loadRecord("pc")) != null) {
                useCount = counter[0];
            } else {
                counter = new byte[1];
            }

            ++useCount;
            counter[0] = (byte) useCount;
            Platform.storeRecord("pc", counter, 1);
            // With maxUses 3, the fourth launch gives 4 > 3 and starts on the expiry screen.
            if (useCount > maxUses) {
                state = 1;
            }
        }
    }

    public final boolean handleCommand(int command) {
        if (!available) {
            return false;
        } else if (command == 2) {
            Platform.resume();
            if (useCount > maxUses) {
                state = 1;
            } else {
                state = 0;
            }

            return true;
        } else if (command == 4) {
            exitRequested = false;
            state = 2;
            return true;
        } else {
            return false;
        }
    }

    public final int nextState(int event) {
        if (!available) {
            return 2;
        } else if (finished) {
            return 0;
        } else {
            int result = 0;
            if (screens == null) {
                buildScreens();
            }

            int[] response;
            // When state has moved to a new screen, this call only switches to and activates it;
            // polling starts on the next call.
            if (menu != null && menu == screens[state]) {
                if (((response = menu.poll(event)) != null)) {
                    // Commands 1 and 5 ask to exit with result 4, command 24 opens the link and
                    // finishes, and command 6 finishes.
                    if (response[1] == 1) {
                        exitRequested = true;
                        result = 4;
                    } else if (response[1] == 24) {
                        GameMidlet.openLink(linkUrl);
                        finished = true;
                    } else if (response[1] == 5) {
                        exitRequested = true;
                        result = 4;
                    } else if (response[1] == 6) {
                        finished = true;
                    }
                }
            } else {
                menu = screens[state];
                menu.activate();
            }

            // A nonzero result drops the screens, so the next call rebuilds them with current
            // counts.
            if (result != 0) {
                state = 0;
                Platform.resetInput();
                menu = null;
                screens = null;
            }

            // Once finished, destroyApp errors are ignored and later calls return 0.
            if (finished) {
                try {
                    GameMidlet.game.destroyApp(false);
                } catch (Exception ex) {
                }
            }

            return result;
        }
    }

    public final void run() {
    }

    public final void buildScreens() {
        String message = Platform.getText(427);
        String status;
        if (maxUses > 0) {
            // Uses left include this launch: maxUses 5 with useCount 2 shows 4.
            message = message + "\\n" + Platform.format(Platform.getText(428),
                    new String[]{"" + (maxUses - useCount + 1)});
            if (useCount > maxUses) {
                status = Platform.getText(429);
            } else {
                status = Platform.getText(430);
            }
        } else {
            status = Platform.getText(430);
        }

        String footer;
        String details;
        if (linkEnabled) {
            // Command 24 is defined only when the link is enabled, matching the screens that add
            // it.
            Platform.defineCommand(24, 431, 0);
            details = status + "\\n" + Platform.getText(432);
            footer = Platform.getText(433);
        } else {
            footer = Platform.getText(434);
            details = status + "\\n" + footer;
        }

        screens = new MenuForm[3];

        String title = Platform.getText(435);
        screens[0] = new MenuForm();
        screens[0].setup(1, 2, 0);
        screens[0].setTitle(title, null, 1);
        screens[0].addText(1, 1, message, null, 0);
        screens[0].addCommand(1, 0);
        screens[0].setSize(Platform.screenWidth(), Platform.screenHeight());
        screens[1] = new MenuForm();
        screens[1].setup(1, 2, 0);
        screens[1].setTitle(title, null, 1);
        screens[1].addText(1, 1, details, null, 0);
        if (linkEnabled) {
            screens[1].addCommand(24, 0);
        }

        screens[1].addCommand(6, 1);
        screens[1].setSize(Platform.screenWidth(), Platform.screenHeight());
        screens[2] = new MenuForm();
        screens[2].setup(1, 2, 0);
        screens[2].setTitle(title, null, 1);
        screens[2].addText(1, 1, footer, null, 0);
        if (linkEnabled) {
            screens[2].addCommand(24, 0);
        }

        // Past the limit, screen 2 offers command 6 to finish; otherwise it offers command 5,
        // which exits with result 4.
        if (useCount > maxUses) {
            screens[2].addCommand(6, 1);
        } else {
            screens[2].addCommand(5, 1);
        }

        screens[2].setSize(Platform.screenWidth(), Platform.screenHeight());
    }

    public final String getLink() {
        return !available ? null : Platform.getText(45);
    }

    public final int getScreenCount() {
        return available ? 4 : 2;
    }
}
