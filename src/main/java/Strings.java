import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The device services: screen, resources, strings, records, properties, sound and soft keys.
 *
 * Resources: id = (bank << 16) | index is the jar entry /r/<bank>/<index> (decimal numbers, no
 * extension). An entry /r/<code>/<bank>/<index> of the current language is taken first, so
 * language-dependent data (e.g. the command table 1048613) can live there. A missing entry reads
 * as zero bytes; a missing or bad image as a transparent 1x1 image.
 * Languages: /r/languages, UTF-8 text, one language per line "code=label"; missing gives one
 * language "en".
 * Strings (bank 0): /r/<code>/strings, UTF-8 text, line n (from 0) is string n; missing gives "".
 * Args in a string are written {0} to {9}.
 * Properties: getOptionalString(i) is the descriptor attribute "Option-<i>", null when absent
 * (Option-7, when present, is the code of the language to start in);
 * getSuffix(i) is "Suffix-<i>", "" when absent.
 * Records: one record store per name, holding one record.
 * Sound: resources played through MMAPI, MIDI unless the data starts with "RIFF" (wav).
 * Soft keys: a command of type 2 (back) shows on the right soft key, any other on the left.
 */
public class Strings
{
    public static boolean ignoreTouch;

    private static GameMidlet midlet;
    private static DeviceCanvas canvas;
    private static DeviceSurface surface;
    private static GameComponent component;
    private static Viewable viewable;
    private static TextFont defaultFont;

    private static String[][] languages = { { "en", "en" } };
    private static int language;
    private static String[] texts = new String[0];

    private static int[] commandLabels = new int[0];
    private static Image[] commandIcons = new Image[0];
    private static int[] commandTypes = new int[0];
    private static int[] softKeys = new int[8];
    private static int[] softKeyOrder = new int[8];
    private static int softKeyCount;

    private static Player player;
    private static int musicId = -1, musicLoops;
    private static int volume = 3;
    private static boolean musicSuspended;

    public static void setMidlet(GameMidlet m)
    {
        midlet = m;
    }

    public static void setup(boolean fullScreen)
    {
        canvas = new DeviceCanvas(midlet, fullScreen);
        surface = new DeviceSurface();
        GameMidlet.show(canvas);
    }

    public static void initialize()
    {
        loadLanguages();
        setVariant(0);
        // Option 7 fixes the language by its code.
        String code = getOptionalString(7);
        if(code != null)
            setLocale(0, code);
        viewable = new HighScoreScreen();
        component = new TrialScreen();
    }

    public static void setState(int state)
    {
        // 1 is sent on resume: the canvas is shown again and suspended music goes on.
        if(state == 1)
        {
            GameMidlet.show(canvas);
            if(musicSuspended && volume != 0 && musicId != -1 && musicLoops == -1)
                playMusic(musicId, musicLoops);
            musicSuspended = false;
        }
    }

    public static void flush()
    {
        canvas.repaint();
        canvas.serviceRepaints();
        // A phone's screen shows a new frame every 20 ms at most; the frame loop waits for it, so
        // the frame time that GameMidlet measures is never zero.
        long wait = lastFlush + 20 - System.currentTimeMillis();
        if(wait > 0)
            try { Thread.sleep(wait); } catch(InterruptedException e) {}
        lastFlush = System.currentTimeMillis();
    }

    private static long lastFlush;

    public static GameComponent getClock()
    {
        return component;
    }

    public static GameComponent getComponent()
    {
        return component;
    }

    public static Viewable getViewable()
    {
        return viewable;
    }

    public static void suspend()
    {
        musicSuspended = player != null && player.getState() == Player.STARTED;
    }

    public static void stopAll()
    {
        try
        {
            if(player != null)
                player.stop();
        }
        catch(Throwable t) {}
    }

    public static void release()
    {
        try
        {
            if(player != null)
                player.close();
        }
        catch(Throwable t) {}
        player = null;
    }

    public static void freeMemory()
    {
        surface.forgetImages();
        System.gc();
    }

    public static Surface getSurface()
    {
        return surface;
    }

    public static int getScreenWidth()
    {
        return canvas.getWidth();
    }

    public static int getScreenHeight()
    {
        return canvas.getHeight();
    }

    public static int getSoftkeyBarHeight()
    {
        return (defaultFont != null ? defaultFont.getHeight() : Font.getDefaultFont().getHeight()) + 2;
    }

    public static int getAvailableHeight()
    {
        return getScreenHeight() - getSoftkeyBarHeight();
    }

    public static int getMarginScale()
    {
        return 100;
    }

    public static int defaultExtent()
    {
        return getAvailableHeight();
    }

    // ---- resources

    private static byte[] readEntry(String path)
    {
        InputStream in = Strings.class.getResourceAsStream(path);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public static byte[] loadResource(int id)
    {
        String name = (id >>> 16) + "/" + (id & 0xFFFF);
        byte[] data = readEntry("/r/" + languages[language][1] + "/" + name);
        if(data == null)
            data = readEntry("/r/" + name);
        return data != null ? data : new byte[0];
    }

    public static DataReader openReader(int id)
    {
        byte[] data = loadResource(id);
        return ByteArrayReader.wrap(data, 0, data.length);
    }

    public static DataInputStream openResource(int id)
    {
        return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
    }

    public static Image loadImage(int id)
    {
        byte[] data = loadResource(id);
        try
        {
            return Image.createImage(data, 0, data.length);
        }
        catch(Exception ex)
        {
            return Image.createRGBImage(new int[1], 1, 1, true);
        }
    }

    // ---- languages and strings

    private static String[] readLines(String path)
    {
        byte[] data = readEntry(path);
        if(data == null)
            return null;
        String text;
        try
        {
            text = new String(data, "UTF-8");
        }
        catch(Exception ex)
        {
            text = new String(data);
        }
        int count = 1;
        for(int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1))
            count++;
        String[] lines = new String[count];
        int start = 0;
        for(int i = 0; i < count; i++)
        {
            int end = text.indexOf('\n', start);
            if(end == -1)
                end = text.length();
            lines[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
        }
        return lines;
    }

    private static void loadLanguages()
    {
        String[] lines = readLines("/r/languages");
        int count = 0;
        if(lines != null)
            for(int i = 0; i < lines.length; i++)
                if(lines[i].indexOf('=') > 0)
                    count++;
        if(count == 0)
        {
            languages = new String[][] { { "en", "en" } };
            return;
        }
        languages = new String[count][];
        count = 0;
        for(int i = 0; i < lines.length; i++)
        {
            int eq = lines[i].indexOf('=');
            if(eq > 0)
                languages[count++] = new String[] { lines[i].substring(eq + 1), lines[i].substring(0, eq) };
        }
    }

    public static String[][] getLanguages()
    {
        return languages;
    }

    public static int getLanguage()
    {
        return language;
    }

    public static void setVariant(int variant)
    {
        if(variant < 0 || variant >= languages.length)
            return;
        language = variant;
        String[] lines = readLines("/r/" + languages[variant][1] + "/strings");
        texts = lines != null ? lines : new String[0];
    }

    // The slot is not used: there is one locale, the language of the strings.
    public static void setLocale(int slot, String code)
    {
        for(int i = 0; i < languages.length; i++)
            if(languages[i][1].equals(code))
                setVariant(i);
    }

    public static String getString(int id)
    {
        if(id < 0 || id >= texts.length)
            return "";
        return texts[id];
    }

    public static String formatString(String pattern, String[] args)
    {
        StringBuffer out = new StringBuffer();
        int len = pattern.length();
        for(int i = 0; i < len; i++)
        {
            char c = pattern.charAt(i);
            if(c == '{' && i + 2 < len && pattern.charAt(i + 2) == '}')
            {
                int n = pattern.charAt(i + 1) - '0';
                if(n >= 0 && n <= 9)
                {
                    if(n < args.length)
                        out.append(args[n]);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    public static String getOptionalString(int index)
    {
        return midlet.getAppProperty("Option-" + index);
    }

    // The descriptor attribute "Suffix-<index>", "" when absent.
    public static String getSuffix(int index)
    {
        String suffix = midlet.getAppProperty("Suffix-" + index);
        return suffix != null ? suffix : "";
    }

    public static void setDefaultFont(TextFont font)
    {
        defaultFont = font;
    }

    // ---- records

    public static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                if(store.getNumRecords() > 0)
                    return store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception ex) {}
        return null;
    }

    // The flag is not used: every record is written at once.
    public static void saveRecord(String name, byte[] data, int flag)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try
            {
                if(store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception ex) {}
    }

    // ---- keys and commands

    public static int getGameAction(int keyCode)
    {
        if(keyCode >= '0' && keyCode <= '9')
            return keyCode;
        int action = 0;
        try
        {
            action = canvas.getGameAction(keyCode);
        }
        catch(Exception ex) {}
        switch(action)
        {
            case Canvas.UP: return '2';
            case Canvas.LEFT: return '4';
            case Canvas.FIRE: return '5';
            case Canvas.RIGHT: return '6';
            case Canvas.DOWN: return '8';
        }
        return keyCode;
    }

    public static int getDigit(int keyCode)
    {
        if(keyCode >= '0' && keyCode <= '9')
            return keyCode - '0';
        return -1;
    }

    public static void addCommand(int cmd, int labelId, Image icon, int type)
    {
        if(cmd >= commandTypes.length)
        {
            int[] labels = new int[cmd + 1];
            Image[] icons = new Image[cmd + 1];
            int[] types = new int[cmd + 1];
            System.arraycopy(commandLabels, 0, labels, 0, commandLabels.length);
            System.arraycopy(commandIcons, 0, icons, 0, commandIcons.length);
            System.arraycopy(commandTypes, 0, types, 0, commandTypes.length);
            commandLabels = labels;
            commandIcons = icons;
            commandTypes = types;
        }
        commandLabels[cmd] = labelId;
        commandIcons[cmd] = icon;
        commandTypes[cmd] = type;
    }

    public static int getKind(int cmd)
    {
        if(cmd < 0 || cmd >= commandTypes.length)
            return 0;
        return commandTypes[cmd];
    }

    /**
     * Puts a command on the bar. Its side comes from its type: type 2 (back) goes on the right soft
     * key, any other type on the left. Of several commands on one side the lowest order shows, the
     * later one on a tie.
     */
    public static void setSoftKey(int cmd, int order)
    {
        int i = 0;
        while(i < softKeyCount && softKeys[i] != cmd)
            i++;
        if(i == softKeys.length)
            return;
        if(i == softKeyCount)
            softKeyCount++;
        softKeys[i] = cmd;
        softKeyOrder[i] = order;
    }

    // Puts a command on the bar, as setSoftKey does.
    public static void postEvent(int cmd, int order)
    {
        setSoftKey(cmd, order);
    }

    public static void clearSoftKeys()
    {
        softKeyCount = 0;
    }

    // The trial component reports that it leaves its start form; the device keeps nothing for it.
    public static void setValue(boolean value)
    {
    }

    /** The command on the soft key of the side (0 left, 1 right), or -1. */
    static int getSoftCommand(int side)
    {
        int best = -1;
        for(int i = 0; i < softKeyCount; i++)
            if((getKind(softKeys[i]) == 2 ? 1 : 0) == side && (best == -1 || softKeyOrder[i] <= softKeyOrder[best]))
                best = i;
        return best == -1 ? -1 : softKeys[best];
    }

    static void drawSoftKeys(Graphics g, int w, int h)
    {
        int bar = getSoftkeyBarHeight();
        if(softKeyCount == 0)
            return;
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, h - bar, w, bar);
        for(int side = 0; side < 2; side++)
        {
            int cmd = getSoftCommand(side);
            if(cmd == -1)
                continue;
            Image icon = cmd < commandIcons.length ? commandIcons[cmd] : null;
            String label = cmd < commandLabels.length && commandLabels[cmd] >= 0 ? getString(commandLabels[cmd]) : "";
            int width = icon != null ? icon.getWidth() : defaultFont != null ? defaultFont.stringWidth(label) : Font.getDefaultFont().stringWidth(label);
            int x = side == 0 ? 2 : w - 2 - width;
            if(icon != null)
                g.drawImage(icon, x, h - bar + (bar - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            else if(defaultFont != null)
                defaultFont.drawString(g, label, x, h - bar + 1, Graphics.TOP | Graphics.LEFT);
            else
            {
                g.setColor(0xFFFFFF);
                g.setFont(Font.getDefaultFont());
                g.drawString(label, x, h - bar + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---- sound

    public static void playMusic(int id, int loops)
    {
        stopMusic();
        musicId = id;
        musicLoops = loops;
        if(volume == 0)
            return;
        try
        {
            byte[] data = loadResource(id);
            String type = data.length > 3 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' ? "audio/x-wav" : "audio/midi";
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if(control != null)
                control.setLevel(volume * 100 / 3);
            player.start();
        }
        catch(Throwable t)
        {
            release();
        }
    }

    public static void stopMusic()
    {
        musicId = -1;
        stopAll();
        release();
    }

    public static int getVolume()
    {
        return volume;
    }

    // Levels run from 0 (off) to 3; switching on again restarts a looping track.
    public static void setVolume(int level)
    {
        int id = musicId;
        volume = level;
        if(level == 0)
        {
            stopAll();
            release();
        }
        else if(player == null && id != -1 && musicLoops == -1)
            playMusic(id, -1);
    }
}
