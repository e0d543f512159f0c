/*
 * Draws one line of text centred vertically in a box. Text wider than the box is clipped to its
 * width and slides left and back in a loop driven by a shared tick, which advanceTime adds to and
 * resetTime clears.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller {
    public static void drawScrollingText(Graphics g, String text,
        TextFont font, int x, int y, int width, int height, int style) {
        int textWidth = font.stringWidth(text);

        if (textWidth <= width) {
            int drawY = y + (height - font.getHeight() >> 1);
            font.drawString(g, text, x, drawY, style);
        } else {
            int overflow = 0;

            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            // The clip height is the screen height, so only the horizontal edges cut the text.
            g.setClip(x, y, width, Strings.getScreenHeight());

            int scrollDistance = textWidth - width;
            int scrollDuration = 2000;
            int scrollSpeed = 40;

            // pause, scroll left, pause, scroll back
            int scrollEndTime = scrollDuration + scrollDistance * scrollSpeed;
            int holdEndTime = 2 * scrollDuration + scrollDistance
                                         * scrollSpeed;
            // Example: 140 wide in a 100-wide box gives a 40 px distance, 1600 ticks each way and
            // a 7200-tick cycle; at tick 2400 the offset is -(400 / 40) = -10.
            int elapsedTime = timeTick % (holdEndTime + scrollDistance
                                              * scrollSpeed);

            int offsetX;
            if (elapsedTime < scrollDuration) {
                offsetX = 0;
            } else if (elapsedTime < scrollEndTime) {
                offsetX = -(elapsedTime - scrollDuration) / scrollSpeed;
            } else if (elapsedTime < holdEndTime) {
                offsetX = -scrollDistance;
            } else {
                offsetX = -scrollDistance + (elapsedTime - holdEndTime)
                                                / scrollSpeed;
            }

            int drawY = y + (height - font.getHeight() >> 1);
            overflow = 20;
            font.drawString(g, text, x + offsetX, drawY, overflow);

            // Restoring the clip keeps later drawing from being cut to this box.
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    public static void advanceTime(int elapsedTime) {
        timeTick += elapsedTime;
    }

    public static void resetTime() {
        timeTick = 0;
    }

    private static int timeTick;
}
