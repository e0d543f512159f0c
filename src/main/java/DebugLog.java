/*
 * Static state for a debug log: a five-line buffer, a title, an active flag and timing fields.
 */
import javax.microedition.lcdui.Font;

public class DebugLog {
   private static String[] lines = new String[5];
   private static int head = 0;
   private static String lastLine = "";
   private static String title = "";
   private static boolean active = false;
   private static long startMillis = 0L;
   private static long intervalMillis = 10000L;
   private static Font font;
   private static int count;

   public static void log(String message) {
   }

   static {
      // Monospace face, plain style and small size, by the MIDP Font constants 32, 0 and 8.
      font = Font.getFont(32, 0, 8);
      count = 0;
   }
}
