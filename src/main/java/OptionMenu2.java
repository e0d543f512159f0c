/*
 * Builds the text menus for an option screen from resource ids and keeps them in static fields.
 * There is one Menu per non-null name, each narrowed to leave room for left and right arrows, plus
 * help and back menus that share one caption. run sets result to -1 when InputGate rejects title.
 */
import javax.microedition.lcdui.Image;

public final class OptionMenu2 implements Runnable {
   static Menu mainMenu;
   static Menu[] itemMenus;
   static String title;
   static int state;
   static int result;
   static int count;
   public static int selection;
   static String[] labels;
   static Menu backMenu;
   static Menu helpMenu;
   static Image arrowLeft;
   static Image arrowRight;
   static int itemHeight;
   static int[][] layout;
   static int visibleCount;

   public final void run() {
      if (!InputGate.isValid(title)) {
         result = -1;
      }

   }

   /**
    * Each id array is indexed by the positions of names, so none may be shorter than names. labels
    * ends up as names with the nulls removed, and itemMenus[k] belongs to the k-th non-null name.
    */
   public static void buildMenu(int[] titleIds, int[] iconIds, int[] textIds, int[] textIconIds, String[] names, int x, int y) {
      int length;
      String[] titles = new String[length = titleIds.length];
      Image[] icons = new Image[length];
      String[] texts = new String[length];
      Image[] textIcons = new Image[length];

      for(int i = 0; i < length; ++i) {
         titles[i] = DataStore.loadString(titleIds[i]);
         icons[i] = DataStore.loadImage(iconIds[i]);
         texts[i] = DataStore.loadString(textIds[i]);
         textIcons[i] = DataStore.loadImage(textIconIds[i]);
      }

      labels = names;
      visibleCount = 0;

      for(int i = 0; i < names.length; ++i) {
         if (names[i] != null) {
            ++visibleCount;
         }
      }

      itemHeight = 34;
      int arrowSpace = 0;
      // Arrows load only when more than one item is visible; their widths plus 10 pixels are taken
      // off the item menus' screen width, e.g. two 12-pixel arrows leave the width minus 34.
      if (visibleCount > 1) {
         arrowLeft = DataStore.loadImage(262147);
         arrowRight = DataStore.loadImage(262148);
         arrowSpace = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
      }

      labels = new String[visibleCount];
      itemMenus = new Menu[visibleCount];
      int item = 0;

      for(int i = 0; i < names.length; ++i) {
         if (names[i] != null) {
            labels[item] = names[i];
            String heading = null;
            if (titles[i] != null) {
               heading = titles[i];
            }

            String text = null;
            if (texts[i] != null) {
               // A loaded text gets DataStore.loadSuffix(2) appended; a null text stays null.
               text = texts[i] + DataStore.loadSuffix(2);
            }

            Menu menu;
            (menu = new Menu()).init(1, 2, 0);
            menu.setTitle(heading, (Image)null, 1);
            menu.addText(0, 1, text, (Image[])null, 0);
            menu.setSpacing(34, 0);
            menu.setSpacing(5, 1);
            menu.setBounds(DataStore.getScreenWidth() - arrowSpace, DataStore.getScreenHeight());
            itemMenus[item++] = menu;
         }
      }

      // The help and back menus use the full screen width and differ only in their body string.
      String caption = DataStore.loadString(46);
      Menu menu;
      (menu = new Menu()).init(1, 1, 0);
      menu.setTitle(caption, (Image)null, 1);
      menu.addText(0, 1, DataStore.loadString(131216), (Image[])null, 0);
      menu.setSpacing(1, 0);
      menu.setBounds(DataStore.getScreenWidth(), DataStore.getScreenHeight());
      helpMenu = menu;
      (menu = new Menu()).init(1, 1, 0);
      menu.setTitle(caption, (Image)null, 1);
      menu.addText(0, 1, DataStore.loadString(131217), (Image[])null, 0);
      menu.setSpacing(1, 0);
      menu.setBounds(DataStore.getScreenWidth(), DataStore.getScreenHeight());
      backMenu = menu;
   }
}
