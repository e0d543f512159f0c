/*
 * Holds static fields for configuration names, a toast message with its timer, a font and a frame
 * time sum; logMessage discards its argument.
 */
import javax.microedition.lcdui.Font;

public class Settings {
    private static String[] cfgNames = new String[5];
    private static int cfgIdx = 0;
    private static String cfgStr = "";
    private static String toastText = "";
    private static boolean toastShowing = false;
    private static long toastTimer = 0L;
    private static long toastDuration = 10000L;
    private static Font font = Font.getFont(32, 0, 8);
    private static int frameTimeSum = 0;

    /** Does nothing. */
    public static void logMessage(String s) {
    }
}
