/*
 * Declares what a drawing surface must provide: setting grid cells, moving the cursor and
 * selection, showing messages and menus, painting at a position, and reading or writing rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface PaintTarget {
   void setCell(int row, int col, int value);

   void moveCursor(int x, int y);

   void refresh();

   void selectItem(int x, int y);

   void showMessage(String text, Image icon, int duration);

   void showMenu(int x, int y, String title, Image[] icons, int selected);

   void paintAt(Graphics g, int x, int y);

   int[] getRow(int v);

   void setRow(int rc, int v);
}
