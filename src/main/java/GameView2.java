/*
 * Declares a drawing and input contract built around integer-numbered slots and panels. findSlot
 * maps an x, y pair to a slot number, and the other slot calls draw a slot onto an MIDP Graphics,
 * query it for enabled, locked, cost, row and column, or change it by set, move, resize, swap and
 * clear. Panels are bound to a Banner and take text with an AnimationPlayer, images, rectangles,
 * items and detail entries before they are shown or attached. reset, refresh and paintAll take no
 * slot or panel number and act on the view as a whole.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameView2 {
   int findSlot(int x, int y);

   void bindSlot(int slot, int value, Banner banner);

   boolean isSlotEnabled(int slot);

   void setSlot(int slot, int value);

   void drawSlot(int slot, Graphics graphics);

   void drawSlotWith(int slot, Graphics graphics, Banner banner);

   void setSlotValue(int slot, int first, int second);

   String describeSlot(int slot, int first, int second);

   boolean checkSlot(int slot, int value);

   int getSlotCost(int slot);

   int getSlotRow(int slot);

   int getSlotColumn(int slot);

   void setSlotFlag(int slot, boolean flag);

   void moveSlot(int slot, int value);

   void resizeSlot(int slot, int value);

   void swapSlots(int first, int second);

   void clearSlot(int slot, int value);

   boolean isSlotLocked(int slot);

   void reset();

   void refresh();

   void bindPanel(int panel, Banner banner, int value);

   boolean hasPanel(int panel);

   void drawPanelAt(int panel, Banner banner, int x, int y, int anchor);

   void addPanelText(int panel, Banner banner, String text, AnimationPlayer player, int value);

   void addPanelImage(int panel, Banner banner, String text, Image image, int value);

   void addPanelRect(int panel, Banner banner, int first, int second);

   void addPanelItem(int panel, Banner banner, int first, int second, String text, AnimationPlayer player, Image[] images, int value);

   void addPanelDetail(int panel, Banner banner, int first, String text, AnimationPlayer player, Image[] images, String[] texts, AnimationPlayer secondPlayer, Image[] secondImages, int value);

   void showPanel(int panel, Banner banner, int value);

   void attachPanel(int panel, Banner banner);

   void paintAll(Graphics graphics, int value);
}
