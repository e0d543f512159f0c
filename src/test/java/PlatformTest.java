import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** The device layer as the phone runs it: the boot into the first scene, and leaving the game. */
class PlatformTest {
    static final int F = Phone.FIRE, SR = Phone.SOFT_RIGHT;

    /** Descriptor attributes "Option-n" the phone reports (others absent), and notifyDestroyed calls seen. */
    static final Map<String, String> attributes = new HashMap<>();
    static int destroyed;
    static MicroEmulator host;
    static Phone phone;

    /** Starts the game on an empty record store with the given "Option-n", value pairs in its descriptor. */
    static Phone start(String... options) throws Exception {
        Phone.boot();
        host = MIDletBridge.getMicroEmulator();
        ((Common) host).setRecordStoreManager(new MemoryRecordStoreManager());
        attributes.clear();
        for (int i = 0; i < options.length; i += 2)
            attributes.put(options[i], options[i + 1]);
        destroyed = 0;
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (o, m, a) -> {
                    if (m.getName().equals("getAppProperty") && ((String) a[0]).startsWith("Option-"))
                        return attributes.get(a[0]);
                    if (m.getName().equals("notifyDestroyed")) {
                        destroyed++;
                        return null;
                    }
                    try {
                        return m.invoke(host, a);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
        phone = null;
        return restart();
    }

    /** Starts the game again on the record store the last one left; returns at its first page after the splash. */
    static Phone restart() throws Exception {
        if (GameMidlet.getInstance() != null) // the last game started in this JVM, by any test
            try {
                MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).destroyApp(true);
            } catch (Exception e) {
                // already ended
            }
        phone = Phone.restart();
        phone.waitFor(() -> SudokuScreen.currentScreen >= 0 && SceneLoader.mode == 0, 20000);
        return phone;
    }

    /** Presses the keys, then waits until the scene shows item (SudokuScreen.currentState). */
    static void go(Phone p, int item, int... keys) throws Exception {
        for (int k : keys) {
            p.press(k);
            p.frames(10);
            p.waitFor(() -> SceneLoader.mode == 0, 20000);
        }
        p.waitFor(() -> SudokuScreen.currentState == item && SceneLoader.mode == 0, 5000);
        p.frames(10);
    }

    @AfterEach
    void stop() {
        if (phone != null)
            phone.stop();
        MIDletBridge.setMicroEmulator(host);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    void bootRunsTheSixLoadingStepsAndPaintsSudokuScreenFirst() throws Exception {
        DCArray.selectedButton = null;
        set(Banner.class, "leftIcon", null);
        set(Strings.class, "commandLabels", new int[0]);
        set(Strings.class, "commandIcons", new javax.microedition.lcdui.Image[0]);
        set(Strings.class, "commandTypes", new int[0]);
        Phone p = start();
        assertEquals(6, field(p.midlet, "loadStep"));
        assertEquals(true, field(p.midlet, "loaded"));
        assertNotNull(DCArray.selectedButton, "step 1: the button fonts");
        assertNotNull(field(Banner.class, "leftIcon"), "step 2: the toggle icons");
        assertEquals(2, Strings.getKind(5), "step 4: the command table (back goes on the right soft key)");
        assertTrue(field(field(p.midlet, "mainScene"), "view") instanceof SudokuScreen);
        // the splash (item 45) came first, then the language page of a first launch
        assertEquals(45, SudokuScreen.currentScreen);
        assertEquals(7, SudokuScreen.currentState);
        int[] screen = p.shot();
        assertEquals(0x5EBFF4, screen[0] & 0xFFFFFF, "the scene's background, not the loading screen");
    }

    @Test
    void quittingFromTheMainMenuEndsTheMidlet() throws Exception {
        Phone p = start();
        go(p, 0, F, F, F);
        go(p, 3, SR);
        assertFalse(GameMidlet.getInstance().quitting);
        go(p, 56, F);
        p.frames(3);
        assertTrue(GameMidlet.getInstance().quitting);
        assertEquals(1, destroyed, "notifyDestroyed");
    }

    @Test
    void theSoundQuestionsExitKeyEndsTheMidletToo() throws Exception {
        Phone p = start();
        go(p, 6, F);
        p.press(SR);
        p.waitFor(() -> destroyed == 1, 5000);
        assertTrue(GameMidlet.getInstance().quitting);
    }

    @Test
    void seekingOnTheLastOfSeveralPlaysWrapsTheTimeAsTheFirstPlayDoes() throws Exception {
        Phone p = start();
        AnimationPlayer[] player = new AnimationPlayer[1];
        p.onEventThread(() -> {
            player[0] = new AnimationPlayer(SpriteCache.openSheet(131076, true)); // 16 parts of 1 ms
            player[0].setPlayback(0, 2, false);
            player[0].advance(16); // the first of two plays is over
            player[0].seek(20);
        });
        assertEquals(4, player[0].getCurrentTime());
        assertEquals(1, player[0].getLoopCount());
    }
}
