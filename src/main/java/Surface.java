/*
 * Declares a drawing surface built on the MIDP lcdui Graphics class. It covers painting into a
 * Graphics, setting and drawing ImageBuffer models and images at positions, filling, outlining and
 * clipping rectangles, moving and scrolling, and setting speed, level, delay and mode. It also
 * provides pause and resume, and getters for position, size, count, score and lives.
 */
import javax.microedition.lcdui.Graphics;

public interface Surface {
    void paint(Graphics g);

    void setModel(ImageBuffer model);

    Graphics getGraphics();

    void drawModel(ImageBuffer model, int x0, int y0, int age, int index);

    void moveTo(int x, int y);

    int getWidth();

    int getHeight();

    void setSpeed(int speed);

    void setLevel(int level);

    void scrollBy(int dx, int dy);

    void reset();

    void fillRect(int x, int y, int width, int height);

    void drawRect(int x, int y, int width, int height);

    void clipRect(int x0, int y0, int width, int height);

    void selectIndex(int x);

    void setDelay(int y);

    void drawFrame(int x0, int y0, int width, int height);

    int getCount();

    int getLast();

    int getFirst();

    int getPosition();

    boolean contains(ImageBuffer addImg);

    int getScore();

    int getLives();

    void setMode(int mode);

    void pause();

    void resume();

    int getDepth();

    int getZ();

    int getX();

    int getY();

    int getSize();

    int getIndex();

    void drawAt(ImageBuffer image, int x0, int y0);
}
