import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading is spread over successive update calls so the loading screen can be painted between
 * steps. Scene input and painting start only after the last step.
 */
public class DCArray extends GameMidlet implements TickListener
{
    private SceneLoader mainScene;
    private SceneLoader currentScene, loadedScene;

	private boolean loaded; // true after loading completes

	private boolean loading; // true while we are loading
	private int loadSteps; // loading steps to do
	private int loadStep; // current loading step
	
	public static TextFont headerButton;
    public static TextFont normalButton;
	public static TextFont selectedButton;
    public static TextFont footerButton;
	private static int barTop, barHeight;
	// Frame order of the animated row icon (six frames, one per duration SudokuScreen gives).
	public static int[] sequence = { 0, 1, 2, 3, 4, 5 };
			
	private int sceneProgress; // Loading progress of the current scene, -1 when finished

	private boolean resourcesLoaded; // true after loadImageTable completed
    
	private AnimationPlayer loadingScreen;

    /**
    * Update simulation
    */
    public void update(int delta)
    {
		// Until loading is finished, each update runs at most one loading step and skips the
		// scene.
		if(!loaded) { advanceLoading(); return; }
        // A scene chosen through loadedScene takes effect at the start of the next update, not in
        // the middle of one.
        if(loadedScene != currentScene)
        {
            currentScene = loadedScene;
        }
        if(currentScene != null)
        {
            currentScene.selectIndex(delta);

            // Once sceneProgress is -1 it is no longer polled, so it stays -1 and paint draws the
            // scene instead of the bar.
            if(sceneProgress != -1) sceneProgress = currentScene.getProgressPercent();
        }
    }

	/**
	 * The first call only sets up the step counter and the loading animation. Later calls each run
	 * one step. The call after the last step finishes loading, so the whole sequence takes
	 * loadSteps + 2 updates.
	 */
	private void advanceLoading() {
		if(!loading)
		{
			// loadSteps must equal the number of switch cases (0..5). paint divides by it while
			// loading, so it must not be zero.
			loadSteps = 6;
			loadStep = 0;
			loading = true;
			loadCore();
			loadingScreen = new AnimationPlayer(SpriteCache.openSheet(131076, true));
			return;
		}
		// When every step has run, the next call ends loading, makes mainScene current and resets
		// the timer.
		if(loadStep < loadSteps)
		{
			switch(loadStep)
			{
				case 0: loadCore(); break;
				case 1: createButtons(); break;
				case 2: setupFocus(); break;
				case 3: mainScene = new SceneLoader(65536,
							new SudokuScreen(this, selectedButton,
												headerButton, normalButton,
												footerButton)
							); break;
				case 4: loadImageTable(); break;
				case 5: for(int i = 0; i < SpriteCache.queueSize(); i++) SpriteCache.loadNextQueued();
						break;
			}
			loadStep++;
		}
		else { loaded = true; loading = false; loadedScene = mainScene; resetTimer(); }
	}

    private void loadCore() {
        SpriteCache.loadPalettes();
    }

    /**
    * Create the buttons used in the menu
    */
	private void createButtons() {
        // An IOException ends the whole method with no effect beyond it, so any button not yet
        // assigned keeps its earlier value.
        try
        {
			// Load button images
            ImageBuffer headerButtonImage = null, normalButtonImage = null,
            							selectedButtonImage = null, footerButtonImage = null;
            
            int normalButtonText = 65557, footerButtonText = 65563, selectedButtonText = 65555;
            
            headerButtonImage  = new ImageBuffer(65561);
            normalButtonImage   = new ImageBuffer(65558);
            footerButtonImage  = new ImageBuffer(65564);
            selectedButtonImage = new ImageBuffer(65556);

			// Load fonts used for buttons
			Font headerButtonFont = null;
        	Font normalButtonFont = null;
            Font selectedButtonFont = null;
            Font footerButtonFont = null;
            // A system font is chosen only as a fallback when a button has no image or no text id.
            // Otherwise the font passed to TextFont stays null.
            if(headerButtonImage  == null) headerButtonFont  = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL); // Plain small monospace text
            if(normalButtonText  == -1  || normalButtonImage  == null) normalButtonFont  = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM); // Bold medium monospace text
            if(footerButtonText == -1 || footerButtonImage == null) footerButtonFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM); // Bold medium monospace text
            if(selectedButtonText == -1 || selectedButtonImage == null) selectedButtonFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM); // Bold medium monospace text

            // Create actual button widgets
            headerButton  = new TextFont(headerButtonImage,  (headerButtonImage  != null) ? Strings.openReader(65562) : null, headerButtonFont,  0x00000000, -1);
            normalButton   = new TextFont(normalButtonImage,   (normalButtonImage   != null) ? Strings.openReader(normalButtonText) : null, normalButtonFont,   0x00FF00FF, 0x00000000);
            footerButton  = new TextFont(footerButtonImage,  (footerButtonImage  != null) ? Strings.openReader(footerButtonText) : null, footerButtonFont,  0x00FF00FF, 0x00000000);
            selectedButton   = new TextFont(selectedButtonImage,   (selectedButtonImage   != null) ? Strings.openReader(selectedButtonText) : null, selectedButtonFont,   0x00FFFF00, 0x00000000);

            Banner.setFonts(selectedButton, headerButton, normalButton, footerButton);
            
            // The normal button style also becomes the default font for text drawn through
            // Strings.
            Strings.setDefaultFont(normalButton);
        }
        catch(IOException ex){}
    }

    /**
    * Set the two toggle icon animations
    */
    private void setupFocus()
    {
   		Banner.setToggleIcons(new AnimationPlayer(new int[] { 131079, 131081, 131080 }),
    							new AnimationPlayer(new int[] { 131082, 131084, 131083 })
    							);
    }

    /**
    * Load the image table from the data file
    */
    private void loadImageTable()
    {
    	// If we are already loaded, there is no reason to load this again
    	if(resourcesLoaded) return;

        // Read image entries from data file
        DataReader in = Strings.openReader(1048613);
        boolean animated;
        int key;
        int x;
        int len = in.size();
        try
        {
	        ImageBuffer image;
	        // Each entry takes 11 bytes: key (1), x (4), animated flag (1), image index (4) and
	        // anchor (1). A short last entry throws EOFException, which ends the loop quietly.
	        for(int i = 0; i < len;)
	        {
	            key = in.readUnsignedByte();
	
	            x = in.readInt();
	
	            // Only a flag byte of exactly 1 selects an animation frame. Any other value loads
	            // a still image.
	            animated = (in.readUnsignedByte() == 1);
	
	            int imageIndex = in.readInt();
	            int anchor = in.readUnsignedByte();
	            i += 11; // bytes per entry
	
	            image = null;
				// An index of -1 still registers the key, with a null image.
				if (imageIndex != -1) {
					if (animated) {
						image = SpriteCache.getFrame(imageIndex);
					}
					else 
					{
						image = new ImageBuffer(imageIndex);
					}
				}

				Image nativeImage = null;
				if (image != null) 
				{
					nativeImage = image.getImage();
				}

	            Strings.addCommand(key, x, nativeImage, anchor);
	        }
        }
        catch(EOFException e) {}

        // This is set even when reading stopped on EOF, so the table is not read again until
        // onTick clears the flag.
        resourcesLoaded = true;
    }

    /**
    * Paint the base layer of the current scene
    * @arg g Graphics object used to paint
    */
    public void paintOverlay(Graphics g)
    {
        if(currentScene != null) currentScene.paintBase(g);
    }

    /**
    * Paint the loading progress or the current scene
    * @arg gr Graphics object used to paint
    */
    public void paint(Graphics gr)
    {
    	// Draw to screen
    	Surface g = Strings.getSurface();
    	g.paint(gr);
    	
    	if(loading)
    	{
    		// Loading fills the first half of the bar. Multiplying before dividing keeps
    		// precision, e.g. step 3 of 6 gives 50 * 3 / 6 = 25.
    		drawProgressBar(50 * loadStep / loadSteps);
    	}
        else if(currentScene != null)
        {
            // Scene progress fills the second half, e.g. 60 percent gives 50 + 30 = 80.
            if(sceneProgress != -1) drawProgressBar(50 + (sceneProgress >> 1));
        	else 
        	{
        		// The loading animation is released the first time the scene itself is painted.
        		if(loadingScreen != null) { loadingScreen.release(); loadingScreen = null; }
        		currentScene.paintItem(gr);
        	}
        }
    }

    /**
    * Handle key events
    * @arg keyCode Constant of key pressed or released
    * @arg eventType Type of event that occurred
    */
    public void onKey(int keyCode, int eventType)
    {
        // Keys are dropped during loading because no scene is ready yet.
        if(loading) return;
               
        // Forward this input to the current scene
        if(currentScene != null) currentScene.forwardInput(keyCode, eventType);
    }

    /**
    * Handle application events
    * @arg eventType Type of event that occurred
    */
    public void onEvent(int eventType)
    {
        if(loading) return;

        if(currentScene != null)
        {
            // Game resumed
            if(eventType == 1)
            {
                System.out.println("APP_EVENT_RESUMEAPP_EVENT_RESUME");
                currentScene.finishLoad();
            }
            else if(eventType == 5)
            {
                currentScene.release();
            }
        }
    }

	public String[][] getMenuItems() {
		return new String[][] {{Strings.getString(54)}};
	}
	
	/**
	 * Only options is used, turned into its decimal text, e.g. 7 gives "7".
	 */
	public String getText(int level, int index, int options){
		return new StringBuffer().append("").append(options).toString();
	}
	
	public void onTick(int variant) {
		// mainScene is only refreshed after loading, since it is still null before loading step 3.
		if(loaded) mainScene.refresh();
		// Reload screen data
		Strings.setVariant(variant);
		// Clearing the flag makes the image table reload for the new variant.
		resourcesLoaded = false;
		loadImageTable();
	}
	
	public static void drawProgressBar(int progress) {
		Surface g = Strings.getSurface();
		g.drawFrame(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());
		g.selectIndex(0x00FFFFFF);
		g.fillRect(0, 0, Strings.getScreenWidth(), Strings.getScreenHeight());

		// A zero barHeight means the geometry is not yet computed. It is cached in statics and
		// never recomputed afterwards.
		if (barHeight == 0) {
			// The bar height is screen height * 8 / 208, with a minimum of 5, e.g. 208 gives 8 and
			// 320 gives 12.
			barHeight = (Strings.getScreenHeight() << 3) / 208;
			if (barHeight < 5) {
				barHeight = 5;
			}
			// The shift binds weaker than the minus, so this centres the bar: (208 - 8) >> 1 =
			// 100.
			barTop = Strings.getScreenHeight() - barHeight >> 1;
		}

		// The bar spans half the screen width, e.g. 176 gives 88.
		int width = Strings.getScreenWidth() * 88 / 176;
		int left = Strings.getScreenWidth() - width >> 1;
		int top = barTop;
		int height = barHeight;
		// This leaves a 2-pixel margin on each side, e.g. width 88 at 50 percent gives 84 * 50 /
		// 100 = 42.
		int barWidth = (width - 4) * progress / 100;
		g.selectIndex(0x00000000);
		g.clipRect(left, top, width - 1, height - 1);
		g.fillRect(left + 2, top + 2, barWidth, height - 4);
	}
}
