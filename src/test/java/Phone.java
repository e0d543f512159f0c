import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the emulator, booted once in the test JVM, runs a DCArray as the phone would;
 * keys go in through the display, like a player's.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Phone last;

    final DCArray midlet;
    final Display display;
    final DisplayAccess access;

    private Phone(DCArray midlet)
    {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void boot()
    {
        System.setProperty("java.awt.headless", "true");
        if (DeviceFactory.getDevice() == null)
            org.microemu.app.Headless.main(new String[] { "--quiet" });
    }

    /** Starts a DCArray on an empty record store and waits until it has painted its first scene. */
    static Phone start() throws Exception
    {
        boot();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        return restart();
    }

    /** Starts a DCArray on the record store the last one left. */
    static Phone restart() throws Exception
    {
        // One phone runs one MIDlet: the last one ends before the next starts, and the screen ids
        // it left are cleared so that the wait below sees the new one.
        if (last != null)
            last.stop();
        SudokuScreen.currentScreen = SudokuScreen.currentState = -1;
        MIDletBridge.setThreadMIDletContext(null);
        DCArray m = new DCArray();
        MIDletBridge.getMIDletAccess(m).startApp();
        Phone p = last = new Phone(m);
        p.waitFor(() -> SudokuScreen.currentState >= 0 && SceneLoader.mode == 0, 20000);
        return p;
    }

    /** Runs r on the event thread, after everything queued before it. */
    void onEventThread(Runnable r) throws InterruptedException
    {
        CountDownLatch l = new CountDownLatch(1);
        display.callSerially(() -> { try { r.run(); } finally { l.countDown(); } });
        if (!l.await(10, TimeUnit.SECONDS))
            throw new AssertionError("event thread stuck");
    }

    /** A key pressed for two frames, as a player's finger holds it. */
    void press(int keyCode) throws InterruptedException
    {
        access.keyPressed(keyCode);
        frames(2);
        access.keyReleased(keyCode);
        frames(3);
    }

    void press(int... keyCodes) throws InterruptedException
    {
        for (int k : keyCodes)
            press(k);
    }

    /** Lets the game loop run n frames. */
    void frames(int n) throws InterruptedException
    {
        for (int i = 0; i < n; i++)
            onEventThread(() -> {});
    }

    void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen " + SudokuScreen.currentScreen);
            Thread.sleep(20);
        }
    }

    /** The screen as the player sees it. */
    int[] shot() throws InterruptedException
    {
        final int w = Strings.getScreenWidth(), h = Strings.getScreenHeight();
        final int[] rgb = new int[w * h];
        onEventThread(() -> {
            Image i = Image.createImage(w, h);
            access.paint(i.getGraphics());
            i.getRGB(rgb, 0, w, 0, 0, w, h);
        });
        return rgb;
    }

    void stop()
    {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // already ended
        }
    }
}
