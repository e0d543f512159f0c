/*
 * Contract for a view that paints itself, handles pointer input, resets, and maps ids to values.
 */
import javax.microedition.lcdui.Graphics;

public interface Viewable {
    int lookupValue(int id, int[] values, String text);

    boolean accepts(int id);

    int codeFor(int id);

    void paint(Graphics graphics);

    void onPointer(int x, int y);

    void reset();
}
