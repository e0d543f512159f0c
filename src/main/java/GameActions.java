/*
 * Declares the operations an implementer supplies to look up values, fill and lay out menus,
 * paint, edit items and answer input questions. Every method except resetSoundState, skipNextInput
 * and paintProgress takes an int screen id as its first argument, so one implementer can serve
 * many screens. The interface holds no state or code, so any call order is up to the implementer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameActions {
   int lookupValue(int screenId, int index);

   void setupItem(int screenId, int index, Menu menu);

   boolean isFeatureEnabled(int screenId);

   void updateSlot(int screenId, int index);

   void paintScreen(int screenId, Graphics g);

   void paintMenu(int screenId, Graphics g, Menu menu);

   void handlePointer(int screenId, int x, int y);

   String resolveLabel(int screenId, int index, int value);

   boolean isNavigationKey(int screenId, int keyCode);

   int getItemCount(int screenId);

   int getMarginFor(int screenId);

   int getSpacing(int screenId);

   void onFocusChange(int screenId, boolean focused);

   void moveItem(int screenId, int index);

   void handleEvent(int screenId, int event);

   void removeItem(int screenId, int index);

   void insertItem(int screenId, int index);

   void swapItems(int screenId, int index);

   boolean isTransparentScreen(int screenId);

   void resetSoundState();

   void skipNextInput();

   void populateMenu(int screenId, Menu menu, int index);

   boolean allowsBack(int screenId);

   /**
    * Takes a first and a last index, unlike addEntries, which takes a first index and a count.
    */
   void addRange(int screenId, Menu menu, int first, int last, int flags);

   void addImageEntry(int screenId, Menu menu, String text, Image image, int flags);

   void addEntries(int screenId, Menu menu, int first, int count);

   void addTextEntry(int screenId, Menu menu, int index, int value, String text, Sprite sprite, Image[] icons, int flags);

   void addMultiEntry(int screenId, Menu menu, int index, String text, Sprite sprite, Image[] icons, String[] options, Sprite optionSprite, Image[] optionIcons, int flags);

   void addIndexed(int screenId, Menu menu, int index);

   void layoutMenu(int screenId, Menu menu);

   /**
    * Unlike most methods here, takes no screen id, only the graphics context and a progress value.
    */
   void paintProgress(Graphics g, int progress);
}
