/*
 * Abstract MIDlet base that runs one game thread driving a frame loop. startApp starts the thread
 * once; run then initializes timing and DataStore, and on each active pass measures the elapsed
 * time, keeps a rolling average over eight frames, advances the prompt timeout and calls the
 * subclass's updateFrame before notifying, flushing and committing DataStore. pauseApp does its
 * work at once, while startApp only sets resumeRequested, so the resume steps run on the loop
 * thread. destroyApp sets exitRequested, which ends the loop; unless destruction was
 * unconditional, the loop then releases resources and calls notifyDestroyed itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class InputGate extends MIDlet implements Runnable {

    /**
     * Volatile because destroyApp writes it on the lifecycle thread and the loop reads it on the
     * game thread.
     */
    protected volatile boolean exitRequested;
    /**
     * Ring of the last eight raw frame deltas, allocated on the loop's first pass, so resetTiming
     * throws if called before then.
     */
    private int[] frameTimes;
    private int frameIndex;
    /**
     * Always equals the sum of each frameTimes entry capped at 500, because the loop removes and
     * adds values with the same cap.
     */
    private int accumulatedTime;
    private boolean initialized;
    private boolean started;
    private volatile boolean paused;
    private volatile boolean resumeRequested;
    private volatile boolean forcedDestroy;
    private long lastTickTime;
    /**
     * Static so that repeated startApp calls never start a second loop thread.
     */
    private static Thread gameThread;
    static InputGate instance;
    /**
     * When set, the next active frame does not advance the prompt timeout; each active frame
     * clears it.
     */
    static boolean tickSkipped;

    protected InputGate() {
        instance = this;
        DataStore.register(this);
    }

    public void run() {
        do {
            try {
                // One-time setup runs on the game thread; frameTimes must exist before resetTiming
                // clears it.
                if (!initialized) {
                    frameTimes = new int[8];
                    resetTiming();
                    DataStore.init();
                    setState(2);
                    initialized = true;
                }

                // Resume is finished here, after startApp has reset lastTickTime, so the first
                // delta after a pause leaves out the paused time.
                if (resumeRequested) {
                    setState(1);
                    DataStore.notifyState(1);
                    paused = false;
                    resumeRequested = false;
                    DataStore.flush();
                }

                // While paused or exiting, the loop still spins and yields but skips the whole
                // frame.
                if (!paused && !exitRequested) {
                    long now = System.currentTimeMillis();
                    int delta = (int) (now - lastTickTime);
                    lastTickTime = now;

                    int mask = 7;
                    // Rolling sum over the last 8 frame times, each capped at 500 ms
                    accumulatedTime -= Math.min(frameTimes[frameIndex], 500);
                    // Example: if the overwritten slot held 700 and the new delta is 40, the sum
                    // drops by 500 and rises by 40; 700 stays stored raw.
                    accumulatedTime += Math.min(delta, 500);
                    frameTimes[frameIndex] = delta;
                    // The mask wraps the index through 0..7, which works because the ring length
                    // is a power of two.
                    frameIndex = (frameIndex + 1) & mask;
                    // Divides by eight with a shift; eight 40 ms frames give 320 >> 3 = 40, and
                    // right after a reset the zeroed slots pull the average down.
                    int avg = accumulatedTime >> 3;

                    if (!tickSkipped) {
                        // The slot just written is one behind frameIndex, wrapping to 7 when
                        // frameIndex has just wrapped to 0.
                        int idx = frameIndex - 1;
                        if (idx < 0) {
                            idx = 7;
                        }
                        int last = frameTimes[idx];
                        ReviewPrompt prompt = DataStore.getPrompt();
                        // Adds real elapsed milliseconds to exitCode; once it passes timeoutMs the
                        // prompt moves to state 1 and the game to state 5. A timeoutMs of 0 turns
                        // this off.
                        if (prompt.exiting && prompt.timeoutMs != 0) {
                            prompt.exitCode += last;
                            if (prompt.exitCode > prompt.timeoutMs) {
                                prompt.state = 1;
                                prompt.exiting = false;
                                instance.setState(5);
                            }
                        }
                    }
                    tickSkipped = false;

                    System.gc();
                    // The subclass gets the smoothed average, not the raw delta, so one long frame
                    // only moves it by an eighth of its capped value.
                    updateFrame(avg);
                    DataStore.notifyState(2);
                    DataStore.flush();
                    DataStore.commit();
                }

                Thread.yield();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } while (!exitRequested);

        // When destroyApp was unconditional it has already stopped and released everything, so the
        // loop skips shutdown.
        if (exitRequested && !forcedDestroy) {
            DataStore.stopAll();
            DataStore.releaseAll();
            setState(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        DataStore.stopAll();
        DataStore.releaseAll();
        // Written before exitRequested so that, with both fields volatile, the loop sees the right
        // value once it leaves.
        forcedDestroy = unconditional;
        exitRequested = true;

        if (unconditional) {
            setState(3);
            try {
                if (gameThread != null) {
                    // Waits for the loop thread to end; any exception from the join is ignored.
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    protected void pauseApp() {
        // The guard keeps repeated pause calls from stopping and notifying twice.
        if (!paused) {
            DataStore.pauseAll();
            DataStore.stopAll();
            setState(0);
            DataStore.notifyState(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            lastTickTime = System.currentTimeMillis();
            resumeRequested = true;
        } else if (!started) {
            DataStore.setRunning(true);
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void updateFrame(int deltaMs);

    public abstract void onPointerPressed(int x, int y);

    public abstract void setState(int state);

    public abstract String[][] getStrings();

    public abstract String getLabel(int index);

    public final void resetTiming() {
        lastTickTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 0;
        }
        accumulatedTime = 0;
    }

    public static boolean openLink(String uri) {
        try {
            // If platformRequest or destroyApp throws, the method returns false; otherwise
            // destroyApp(false) sets exitRequested, so the loop shuts the MIDlet down.
            instance.platformRequest(uri);
            instance.destroyApp(false);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
