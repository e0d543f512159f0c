/*
 * Drives a Sudoku game's screens through numbered slot and state ids that a surrounding framework
 * passes in. Each id gets a per-tick update in findSlot, drawing in drawSlot and drawSlotWith,
 * setup in bindSlot, key routing in setSlotValue, menu actions in setSlot, staged loading in
 * moveSlot and release in swapSlots. The static flag useSudokuGame picks whether slot 50 runs
 * GameEngine or SudokuGame. Progress lives mostly in static fields of GameEngine, SudokuGame,
 * StatsScreen and ScoreListScreen. saveGame writes it to a "gamedata" record in a fixed field
 * order that loadGame reads back in the same order, and a five-byte "settings" record holds
 * language, option and input mode. Menu rows are built by bindPanel and the addPanel methods,
 * which ask isMenuItemEnabled whether each row appears.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main screen controller for the Sudoku puzzle game.
 * Coordinates the sub-screens, input handling, menu state machine,
 * game engine, and persistence (save/load).
 */
public class SudokuScreen implements GameView2
{
    /**
     * Image source for the header font; created by loadTitleSprite on the first title-state load.
     */
    ImageBuffer buffer;
    /**
     * True when optional string 10 is absent. It enables the resume rows (row 0 of dialogs 16 and
     * 20) and the resume branches of setSlot events 10, 21, 25 and 28.
     */
    public static boolean firstLaunch;
    /**
     * Receives the chosen language index through onTick, both when settings are loaded and when a
     * language row is picked.
     */
    private TickListener listener;
    /**
     * First int of the "gamedata" record. Set from banner value 1 by setSlot event 14, and it
     * picks the music track for state 50 when GameEngine is running.
     */
    public static int difficulty;
    /**
     * Created only in moveSlot group 2, step 0, so states 59 and slot 59 need that loading pass
     * first.
     */
    private ScreenManager screenManager;
    /**
     * Created alongside screenManager in moveSlot group 2, step 0; bindSlot state 58 and slot 58
     * depend on it.
     */
    private GameMenu menu;
    /**
     * Created lazily by bindSlot state 60 or moveSlot group 2, and replaced outright by setSlot
     * event 8.
     */
    private StatsScreen statsScreen;
    private ReelScreen reelScreen;
    private ScoreListScreen scoreListScreen;
    /**
     * Static instance used here only to release sprites; the other SudokuGame members used by this
     * class are static.
     */
    public static SudokuGame game;
    private GameEngine engine;
    /**
     * Created by moveSlot group 4, step 0 and released and nulled by swapSlots group 4; slot 45
     * plays it until it finishes.
     */
    private AnimationPlayer overlaySprite;
    private AnimationPlayer titleSprite;
    public static AnimationPlayer splashSprite;
    private Image bgImage;
    public static AnimationPlayer panelSprite;
    private static AnimationPlayer borderSprite;
    private AnimationPlayer iconSprite;
    private int timeoutMs = 5000;
    /**
     * Set when a back key reaches slot 45 or 61; the next findSlot tick on those slots consumes it
     * and returns -2.
     */
    private boolean keyConsumed;
    private Banner banner;
    /**
     * Last state code passed to bindSlot.
     */
    public static int currentState;
    /**
     * Set by reset() and cleared on the next findSlot tick, which may turn it into exit code 11
     * for slot 50.
     */
    public static boolean wasReset;
    /**
     * Track resource last handed to setMusicTrack, or -1 when none. Comparing against it lets the
     * same track keep playing across state changes instead of restarting.
     */
    private int lastMusicCode = -1;
    /**
     * Stores whether HandPos finished with result 1. While true, setMusicTrack leaves music alone
     * for state 46 and for any change made while slot 46 is current.
     */
    private boolean savedFlag;
    /**
     * Persisted as byte 3 of the settings record. It decides which of rows 1 and 6 of dialog 0 is
     * shown, and setSlot event 2 turns it on.
     */
    private boolean optionChosen;
    /**
     * Slot id last passed to bindSlot; setMusicTrack reads it to detect slot 46.
     */
    public static int currentScreen;
    /**
     * Chosen language index, or -1 before any choice. It is persisted as byte 0 of the settings
     * record, and slot 64 is enabled only while it is -1.
     */
    private int selectedLevel = -1;
    /**
     * Ten key codes that setSlotValue matches in order, one per press, before it sets lockedMode.
     */
    private static final int[] codeSequence = { 55, 56, 54, 51, 50, 50, 52, 51, 50, 56 };
    /**
     * Set once the whole codeSequence has been pressed. While true, saveGame returns without
     * writing, row 13 of dialog 9 is shown, and result 2 of slot 50 skips the viewable lookup.
     * Event 24 clears it.
     */
    public static boolean lockedMode;
    /**
     * Set by onRelease to the state that opened a game (6 or 7); isSlotEnabled reads it for slots
     * 74 and 75.
     */
    private int stateCode;
    private Banner popup;
    /**
     * Countdown for popup in the unit of findSlot's elapsed argument; it has effect only while
     * positive.
     */
    private int popupTimer;
    /**
     * True when optional string 5 exists; rows 1 and 6 of dialog 0 need it.
     */
    private boolean inQuitDialog;
    /**
     * Starts true when the component type is 4 and is later replaced by whether a component update
     * returned 4. When set, row 0 of dialog 3 uses text 20.
     */
    private boolean altKey = false;
    private Viewable viewable;
    private GameComponent component;
    /**
     * Set when state 50 is bound and cleared by states 0, 4 and 9. While false, every findSlot
     * tick calls GameMidlet.requestSkip.
     */
    private boolean layoutPending;
    /**
     * Result of component.handleKey(2) at construction; it enables slot 65 and the form rebuild in
     * moveSlot group 3, step 0.
     */
    private boolean hasMusic;
    /**
     * Result of viewable.accepts(2) at construction; it enables slot 67 and the viewable reset in
     * moveSlot group 3, step 1.
     */
    private boolean hasFeedback;
    /**
     * Set by refresh(); the next findSlot call returns 0 at once and clears it.
     */
    private boolean skipNextKey;
    public static TextFont defaultFont;
    public static TextFont normalFont;
    public static TextFont headerFont;
    /**
     * Alias of the medium font passed to the constructor; headerFont falls back to it when the
     * header font cannot be built.
     */
    public static TextFont timerFont;
    public static TextFont titleFont;
    /**
     * Guards loadTitleSprite so the header font is built once until clearMenuImage resets it.
     */
    private boolean fontsLoaded;
    /**
     * Focus to apply when state 0 is next bound (except from slot 46), after which it goes back to
     * -1.
     */
    private int pendingEvent = -1;
    /**
     * Set by loadGame when the standard board has a cell whose value and answer are both nonzero,
     * and cleared by resetGame. Row 0 of dialog 15 is shown only when it is true.
     */
    public static boolean hasSaveData = false;
    /**
     * Set by loadGame when any challenge-board cell has a nonzero value, and cleared by resetGame.
     * Row 0 of dialog 27 is shown only when it is true.
     */
    public static boolean hasChallenge = false;
    /**
     * Vertical origin of the border sprite, read once in the constructor; drawBorder uses it as
     * its row step.
     */
    public static int borderHeight;
    /**
     * When true, slot 50 updates, paints and takes keys through SudokuGame, and music, sprite
     * release and several dialog 9 rows follow the Sudoku branch. When false, GameEngine handles
     * slot 50.
     */
    public static boolean useSudokuGame = false;
    public static boolean ignoreInput = false;
    /**
     * 1 while the level menu is bound, 0 for the screen manager, and 2 for the stats, score list
     * and reel screens.
     */
    public int screenMode;
    /**
     * Set on every key by setSlotValue, so it describes only the most recent key.
     */
    static boolean keyWasBack;
    private static final int[] titleTextIds = {
            195, 202, 209, 216, 222, 229, 235, 242,
            248, 254, 262, 270, 276, 283, 290, 296
    };
    private static final int[] detailTextIds = {
            196, 203, 210, 217, 223, 230, 236, 243,
            249, 255, 263, 271, 277, 284, 291, 297
    };
    /**
     * Set when row 1 of dialog 0 is added to a banner.
     */
    public static boolean seenHint = false;
    private static int[] cardIds = { 132, 133, 126 };
    private int[] menuTextIds = { 118, 119, 121, 123, 124, 186 };

    /**
     * Builds sprites, fonts and platform helpers, then restores progress and settings. loadGame
     * runs before loadSettings, and listener is assigned before loadSettings because that call may
     * pass a stored language to listener.onTick.
     */
    public SudokuScreen( TickListener listener, TextFont normalFont, TextFont smallFont,
            TextFont mediumFont, TextFont titleFont )
    {
        this.reelScreen = new ReelScreen();
        game = new SudokuGame();
        this.engine = new GameEngine();
        this.listener = listener;
        titleSprite = new AnimationPlayer( SpriteCache.openSheet( 131349, false ), true );
        splashSprite = new AnimationPlayer( SpriteCache.openSheet( 131385, false ), true );
        panelSprite = new AnimationPlayer( SpriteCache.openSheet( 131352, false ), true );
        borderSprite = new AnimationPlayer( SpriteCache
                .openSheets( new int[] { 131225, 131220, 131221 }, false ), false );
        // Must follow the borderSprite assignment; drawBorder steps its rows by this value and
        // would loop without advancing if it were 0.
        borderHeight = borderSprite.getOriginY();
        SudokuScreen.titleFont = titleFont;
        timerFont = mediumFont;
        SudokuScreen.normalFont = normalFont;
        // Only the presence of optional string 5 matters; its text is not kept.
        this.inQuitDialog = Strings.getOptionalString( 5 ) != null;
        this.viewable = Strings.getViewable();
        this.hasFeedback = this.viewable.accepts( 2 );
        this.component = Strings.getComponent();
        // A component type of 4 makes the dialog 3 label swap active from the first frame, before
        // any component update has run.
        this.altKey = this.component.getType() == 4;
        // The handleKey(2) result is kept as a capability flag instead of being asked again on
        // each use.
        this.hasMusic = this.component.handleKey( 2 );
        defaultFont = mediumFont;
        // Restores progress, or when no record exists resets everything and writes a fresh record.
        loadGame();
        // Forces the first setMusicTrack call to start a track even if it matches a track played
        // earlier.
        this.lastMusicCode = -1;
        firstLaunch = Strings.getOptionalString( 10 ) == null;
        // Settings are applied after progress, so a stored input mode overrides whatever the game
        // state set.
        loadSettings();
    }

    /**
     * Disposes the popup banner and forgets it; with no popup it does nothing, so it can run on
     * each timer expiry.
     */
    private void closeDialog()
    {
        if ( this.popup != null )
        {
            this.popup.dispose();
            this.popup = null;
        }
    }

    /**
     * Marks a reset so the next findSlot tick in slot 50 can leave with 11 while the board is
     * untouched. Clearing lastMusicCode makes the next bound state restart its music.
     */
    public void reset()
    {
        wasReset = true;
        this.lastMusicCode = -1;
    }

    /**
     * Runs once per tick for the slot id and returns a transition code. elapsed is subtracted from
     * popupTimer, so it must be in the same unit as that timer. -1 is returned when no case asks
     * for a change.
     */
    public int findSlot( int id, int elapsed )
    {
        // layoutPending is true only after state 50 is bound, so every other state asks the midlet
        // to skip on each tick.
        if ( !layoutPending )
        {
            GameMidlet.requestSkip();
        }
        // One tick is swallowed after refresh(), returning 0 before any slot logic or the popup
        // countdown runs.
        if ( skipNextKey )
        {
            skipNextKey = false;
            return 0;
        }
        if ( wasReset )
        {
            // The reset flag is spent on the first tick after reset(), whatever slot is current,
            // so the exit below can only happen on that tick.
            wasReset = false;
            // Leaves slot 50 with the same code as a result-1 exit, but only before the engine's
            // screenState reaches 3 and while no cell has been filled.
            if ( id == 50 && GameEngine.screenState < 3 && !GameEngine.anyCellFilled )
            {
                return 11;
            }
        }
        int result;
        switch ( id )
        {
            // Entering slot 14 resets both the slot index and the level type to the first entry.
            case 14:
                GameEngine.currentSlot = 0;
                GameEngine.levelType = 0;
                break;
            case 15:
                useSudokuGame = true;
                break;
            case 27:
                useSudokuGame = true;
                break;
            case 45:
                // Advances the overlay until it finishes or a back key was seen; either way the
                // flag is cleared and -2 ends the slot, so a later visit starts clean.
                if ( !keyConsumed && !this.overlaySprite.isFinished() )
                {
                    this.overlaySprite.advance( elapsed );
                }
                else
                {
                    keyConsumed = false;
                    return -2;
                }
                break;
            case 46:
                // Any nonzero HandPos result ends the slot with -3. Result 1 is kept in savedFlag,
                // which later keeps music from changing around slot 46.
                result = HandPos.advance( elapsed );
                if ( result != 0 )
                {
                    savedFlag = ( result == 1 );
                    return -3;
                }
                break;
            case 47:
            case 48:
            case 49:
            case 52:
            case 53:
                // All five component slots share one update. A nonzero result ends the slot: 4
                // also sets altKey, slot 49 leaves with -3 and the others with -2.
                result = this.component.update( elapsed );
                if ( result != 0 )
                {
                    altKey = ( result == 4 );
                    if ( id == 49 )
                    {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 50:
                // GameEngine or SudokuGame produces the result, and both use the same result codes
                // below.
                if ( !useSudokuGame )
                {
                    result = engine.update( elapsed );
                }
                else
                {
                    result = SudokuGame.updateLogic( elapsed );
                }
                // Result 1 leaves with 11; a Sudoku game is suspended first so it can be resumed
                // later.
                if ( result == 1 )
                {
                    if ( useSudokuGame )
                    {
                        SudokuGame.suspendGame();
                    }
                    return 11;
                }
                else
                {
                    // Result 2 leaves with 12 only when not locked and the viewable accepts 1
                    // after the lookup; otherwise it leaves with -2.
                    if ( result == 2 )
                    {
                        if ( !lockedMode )
                        {
                            viewable.lookupValue( 0, new int[] { 0 }, null );
                            if ( viewable.accepts( 1 ) )
                            {
                                return 12;
                            }
                        }
                        return -2;
                    }
                    // This test comes before the tests for results 3 and 5. While resultPending is
                    // set, those results are turned into a save and a -1 for this tick.
                    if ( result == 4 || GameEngine.resultPending )
                    {
                        saveGame();
                        GameEngine.resultPending = false;
                        break;
                    }
                    // Result 3 saves and then leaves with 7 in session mode 1 or 6 otherwise; for
                    // example, a challenge session (mode 1) returns 7.
                    if ( result == 3 )
                    {
                        saveGame();
                        if ( GameEngine.sessionMode == 1 )
                        {
                            return 7;
                        }
                        return 6;
                    }
                    // Result 5 leaves with 31 for a timed Sudoku round and 30 otherwise, without
                    // saving.
                    if ( result == 5 )
                    {
                        if ( SudokuGame.timedMode )
                        {
                            return 31;
                        }
                        return 30;
                    }
                }
                break;
            case 51:
            case 54:
                // The viewable slots end with -2 on any nonzero code.
                result = viewable.codeFor( elapsed );
                if ( result != 0 )
                {
                    return -2;
                }
                break;
            case 58:
                // Menu code 27 is passed through. Code 26 takes the level type from the menu's
                // cursor and starts the engine before passing the code on.
                result = menu.update( elapsed );
                if ( result == 27 )
                {
                    return result;
                }
                if ( result == 26 )
                {
                    GameEngine.levelType = GameMenu.savedCursor;
                    engine.startGame();
                    return result;
                }
                break;
            case 59:
                // Code 29 stores the screen manager's chosen index as the current slot and starts
                // the engine; code 27 is passed through without starting.
                result = screenManager.update( elapsed );
                if ( result == 27 )
                {
                    return result;
                }
                if ( result == 29 )
                {
                    GameEngine.currentSlot = ScreenManager.index;
                    engine.startGame();
                    return result;
                }
                break;
            case 60:
                result = statsScreen.update( elapsed );
                if ( result == 9 )
                {
                    return result;
                }
                break;
            case 61:
                // The icon slot ends with -2 on a back key or when the icon animation has
                // finished. The back check comes first and does not clear keyConsumed, which
                // setSlotValue sets again on the next back key.
                if ( keyConsumed )
                {
                    return -2;
                }
                if ( iconSprite.isFinished() )
                {
                    return -2;
                }
                iconSprite.advance( elapsed );
                break;
            case 62:
                result = scoreListScreen.update( elapsed );
                if ( result == 35 )
                {
                    return result;
                }
                break;
            case 63:
                result = reelScreen.update( elapsed );
                if ( result == 36 )
                {
                    return result;
                }
                break;
            default:
                break;
        }
        // The countdown runs only while positive. For example, with popupTimer 100 and elapsed 40
        // per tick it reads 60, then 20, then -20, and the popup closes on that third tick.
        if ( popupTimer > 0 )
        {
            popupTimer -= elapsed;
            if ( popupTimer <= 0 )
            {
                closeDialog();
            }
        }
        // -1 means no transition; the slot cases above return earlier to ask for one.
        return -1;
    }

    /**
     * Clears the surface, fills the Graphics with RGB (152, 222, 250), and centres bgImage with
     * anchor 3 (HCENTER | VCENTER). bgImage comes from createControls, so moveSlot group 4, step 1
     * must run before slot 61 is drawn.
     */
    private void drawBackdrop( Graphics g )
    {
        Surface surface = Strings.getSurface();
        surface.selectIndex( 16777215 );
        surface.fillRect( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
        g.setColor( 152, 222, 250 );
        g.fillRect( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
        g.drawImage( bgImage, Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1, 3 );
    }

    /**
     * The shared surface is painted onto g before the per-slot drawing, so each slot draws over
     * what the surface holds at that moment.
     */
    public void drawSlot( int id, Graphics g )
    {
        Surface surface = Strings.getSurface();
        surface.paint( g );
        switch ( id )
        {
            case 45:
                // The overlay slot clears the surface and centres the overlay sprite on screen.
                surface.selectIndex( 16777215 );
                surface.fillRect( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
                overlaySprite.drawAt( Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1 );
                break;
            case 46:
                // The HandPos and component slots share one backdrop: a vertical gradient, then
                // the panel sprite from drawBackground, then the slot's own content.
                GameView.fillGradient( g, 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight(), 16777215, 12679126,
                        2 );
                drawBackground( id );
                HandPos.paint( g );
                break;
            case 47:
            case 48:
            case 49:
            case 52:
            case 53:
                GameView.fillGradient( g, 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight(), 16777215, 12679126,
                        2 );
                drawBackground( id );
                this.component.paint( g );
                break;
            case 50:
                // Uses the same flag as findSlot, so the implementation that updated this tick is
                // the one drawn.
                if ( !useSudokuGame )
                {
                    engine.paint( g );
                }
                else
                {
                    SudokuGame.paint( g );
                }
                break;
            case 51:
            case 54:
                GameView.fillGradient( g, 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight(), 16777215, 12679126,
                        2 );
                drawBackground( id );
                this.viewable.paint( g );
                break;
            case 56:
                // Slot 56 only fills the surface with index 0.
                surface.selectIndex( 0 );
                surface.fillRect( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
                break;
            case 58:
                // Clears CardGame.hidden each time the menu is drawn.
                CardGame.hidden = false;
                menu.paint( g );
                break;
            case 59:
                screenManager.paint( g );
                break;
            case 60:
                statsScreen.paint( g );
                break;
            case 61:
                drawBackdrop( g );
                break;
            case 62:
                this.scoreListScreen.paint( g );
                break;
            case 63:
                this.reelScreen.paint( g );
                break;
            default:
                break;
        }
    }

    /**
     * Runs on entry into state stateCode for slot id. The switch acts on stateCode, while the
     * settings save and music guard below test id. The record fields are written last so that
     * setMusicTrack still sees the previous currentScreen.
     */
    public void bindSlot( int id, int stateCode, Banner banner )
    {
        switch ( stateCode )
        {
            case 0:
                // Returning to state 0 turns requestSkip back on. From slot 46 the banner focuses
                // item 6; otherwise a queued pendingEvent is applied once.
                layoutPending = false;
                if ( id == 46 )
                {
                    banner.setFocus( 6 );
                }
                else if ( pendingEvent != -1 )
                {
                    banner.setFocus( pendingEvent );
                    pendingEvent = -1;
                }
                break;
            case 4:
                layoutPending = false;
                break;
            case 9:
                Strings.getComponent().handleKey( 6 );
                layoutPending = false;
                break;
            case 50:
                // Entering play stops the per-tick requestSkip, sends key 7 to the component and
                // resumes GameEngine; SudokuGame is not resumed here.
                layoutPending = true;
                Strings.getComponent().handleKey( 7 );
                if ( !useSudokuGame )
                    engine.resume();
                break;
            case 56:
                GameMidlet.getInstance().quitting = true;
                break;
            case 58:
                // Relies on menu from moveSlot group 2, step 0.
                menu.initCursor();
                screenMode = 1;
                break;
            case 59:
                // Opens the screen manager on the engine's current slot, so the list starts at the
                // last played entry.
                screenManager.open( GameEngine.currentSlot );
                screenMode = 0;
                break;
            case 60:
                // The stats, score and reel screens are created on first use and then asked to
                // reset before being shown.
                if ( this.statsScreen == null )
                {
                    this.statsScreen = new StatsScreen();
                }
                statsScreen.requestReset();
                screenMode = 2;
                break;
            case 62:
                if ( this.scoreListScreen == null )
                {
                    this.scoreListScreen = new ScoreListScreen();
                }
                this.scoreListScreen.scheduleReset();
                screenMode = 2;
                break;
            case 63:
                if ( this.reelScreen == null )
                {
                    this.reelScreen = new ReelScreen();
                }
                this.reelScreen.scheduleReset();
                screenMode = 2;
                break;
            default:
                break;
        }
        // Leaving through slot 4 persists the settings record.
        if ( id == 4 )
        {
            saveSettings();
        }
        // Skips the music change only when slot 46 ended with a saved result; setMusicTrack checks
        // savedFlag again against currentScreen.
        if ( !savedFlag || id != 46 )
        {
            setMusicTrack( stateCode );
        }
        currentScreen = id;
        this.banner = banner;
        currentState = stateCode;
    }

    /**
     * Builds the header font once, and only for state 0. headerFont first falls back to timerFont,
     * so an IOException leaves the fallback in place. fontsLoaded is set even on failure, so no
     * retry happens until clearMenuImage.
     */
    private void loadTitleSprite( int stateCode )
    {
        if ( stateCode == 0 && !fontsLoaded )
        {
            headerFont = timerFont;
            try
            {
                buffer = new ImageBuffer( 65561 );
                int resourceId = 65562;
                Font.getFont( 32, 1, 0 );
                headerFont = new TextFont( buffer,
                        buffer != null ? Strings.openReader( resourceId ) : null, null,
                        16711680, 0 );
            }
            catch ( IOException e )
            {
            }
            fontsLoaded = true;
        }
    }

    /**
     * Drops the header font so the next moveSlot group 0 pass rebuilds it.
     */
    private void clearMenuImage()
    {
        headerFont = null;
        fontsLoaded = false;
    }

    /**
     * Routes one key event to the current slot's handler after updating the back-key flag and the
     * key-sequence counter. stateCode carries the key code here and action the kind of event.
     */
    public void setSlotValue( int eventId, int stateCode, int action )
    {
        int gameAction = Strings.getGameAction( stateCode );
        // A key counts as back when action 0 maps to game action 53, or when action 3 has kind 0
        // for this key.
        keyWasBack = ( action == 0 && gameAction == 53 )
                || ( action == 3 && Strings.getKind( stateCode ) == 0 );
        // Key presses that follow codeSequence turn lockedMode on; any other key starts over.
        if ( action == 0 )
        {
            // Each action-0 key moves the counter forward only when it equals the next expected
            // code. Any other key resets it to 0, and that key does not start a new run even if it
            // equals the first code. With the counter at 2 and a key equal to codeSequence[2], the
            // counter becomes 3.
            GameEngine.cheatCount = ( stateCode == codeSequence[GameEngine.cheatCount] ) ? GameEngine.cheatCount + 1 : 0;
            // Resetting at full length keeps the counter below codeSequence.length, so the index
            // above stays in range.
            if ( GameEngine.cheatCount == codeSequence.length )
            {
                GameEngine.cheatCount = 0;
                lockedMode = true;
            }
        }
        switch ( eventId )
        {
            case 6:
                // In slots 6, 7, 45 and 61, action 3 with key 6 sets the midlet's quitting flag.
                if ( action == 3 && stateCode == 6 )
                {
                    GameMidlet.getInstance().quitting = true;
                }
                break;
            case 46:
                HandPos.handleKey( stateCode, action );
                break;
            case 45:
            case 61:
                if ( keyWasBack )
                {
                    keyConsumed = true;
                }
                if ( action == 3 && stateCode == 6 )
                {
                    GameMidlet.getInstance().quitting = true;
                }
                break;
            case 50:
                if ( !useSudokuGame )
                {
                    engine.handleKey( stateCode, action );
                    break;
                }
                SudokuGame.handleKeyEvent( action, stateCode );
                break;
            case 63:
                this.reelScreen.handleKey( stateCode, action );
                break;
            case 62:
                this.scoreListScreen.handleKey( stateCode, action );
                break;
            case 7:
                if ( action == 3 && stateCode == 6 )
                {
                    GameMidlet.getInstance().quitting = true;
                }
                // On the language screen, game actions 50 and 56 apply the language at the
                // highlighted row; column 1 of each languages row is passed to setLocale and
                // column 0 is the label used in drawPanelAt.
                if ( action == 0 && ( gameAction == 50 || gameAction == 56 ) )
                {
                    final int row = banner.getSelectedIndex();
                    Strings.setLocale( 0, Strings.getLanguages()[row][1] );
                }
                break;
            case 47:
            case 48:
            case 49:
            case 52:
            case 53:
                this.component.handlePointer( stateCode, action );
                break;
            case 51:
            case 54:
                this.viewable.onPointer( stateCode, action );
                break;
            case 59:
                screenManager.onKey( stateCode, action );
                break;
            case 60:
                statsScreen.handleKey( stateCode, action );
                break;
            case 58:
                menu.onKey( stateCode, action );
                break;
            case 15:
                // In slot 15, backPressed follows keyWasBack for game action 53 and is cleared for
                // any other key.
                if ( action == 0 && gameAction == 53 )
                {
                    SudokuGame.backPressed = keyWasBack;
                    break;
                }
                SudokuGame.backPressed = false;
                break;
            default:
                break;
        }
    }

    /**
     * Answers whether a slot or menu option is available; any id not listed is disabled.
     */
    public boolean isSlotEnabled( int id )
    {
        boolean enabled = false;
        switch ( id )
        {
            case 69:
                enabled = this.component.handleKey( 5 );
                break;
            case 67:
                enabled = this.hasFeedback;
                break;
            case 66:
            case 72:
            case 73:
                enabled = true;
                break;
            case 75:
                // Slots 75 and 74 depend on the state saved by onRelease, 6 or 7 respectively.
                enabled = ( stateCode == 6 );
                break;
            case 68:
                enabled = this.component.handleKey( 3 );
                break;
            case 74:
                enabled = ( stateCode == 7 );
                break;
            case 64:
                // Slot 64 is offered only until a language has been chosen.
                enabled = ( selectedLevel == -1 );
                break;
            case 65:
                enabled = this.hasMusic;
                break;
            default:
                break;
        }
        return enabled;
    }

    /**
     * Banners of type 4 or 5 are drawn over a plain surface fill; other types get the gradient and
     * background sprite first. The popup is layered on top only in slot 0.
     */
    public void drawSlotWith( int id, Graphics g, Banner banner )
    {
        if ( isStandardSlot( banner ) )
        {
            final Surface surface = Strings.getSurface();
            surface.selectIndex( 16777215 );
            surface.fillRect( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
        }
        else
        {
            GameView.fillGradient( g, 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight(), 16777215, 12679126,
                    2 );
            drawBackground( id );
        }
        banner.paintAt( g, 0, 0 );
        if ( id == 0 && popup != null )
        {
            popup.paintAt( g, 0, 0 );
        }
    }

    /**
     * Fills the surface and then centres the title sprite for slot 0 or the panel sprite for any
     * other slot; a null sprite is skipped.
     */
    private void drawBackground( int id )
    {
        Surface surface = Strings.getSurface();
        surface.selectIndex( 6209524 );
        surface.fillRect( 0, 0, Strings.getScreenWidth(), Strings.getScreenHeight() );
        if ( id == 0 )
        {
            if ( titleSprite != null )
                titleSprite.drawAt( Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1 );
        }
        else if ( panelSprite != null )
            panelSprite.drawAt( Strings.getScreenWidth() >> 1, Strings.getScreenHeight() >> 1 );
    }

    /**
     * Carries out a menu command chosen by eventKey, often using the current banner selection;
     * popupId is not read.
     */
    public void setSlot( int popupId, int eventKey )
    {
        switch ( eventKey )
        {
            case 17:
            case 38:
            case 16:
                // Toggles the input mode between 0 and 1, where any other value becomes 1, and
                // writes it to settings byte 4 at once.
                if ( SudokuGame.inputMode == 1 )
                {
                    SudokuGame.inputMode = 0;
                }
                else
                {
                    SudokuGame.inputMode = 1;
                }
                saveSettings();
                break;
            case 21:
                if ( firstLaunch )
                {
                    int saved = GameEngine.savedLevel;
                    if ( GameEngine.sessionMode == 1 )
                    {
                        saved = GameEngine.savedChallenge;
                    }
                    if ( saved == -1 )
                    {
                        engine.skipTutorial();
                    }
                    else
                    {
                        engine.skipTutorial();
                    }
                }
                else
                {
                    engine.skipTutorial();
                }
                // Records the current slot as completed in a bitmask; currentSlot 3, for example,
                // ORs in 8.
                GameEngine.completedMask |= 1 << GameEngine.currentSlot;
                break;
            case 24:
                // Restarting also clears the key-sequence lock, so saving works again.
                lockedMode = false;
                GameEngine.cheatCount = 0;
                if ( !useSudokuGame )
                {
                    engine.restartLevel();
                }
                else
                {
                    SudokuGame.cheatReset = true;
                    SudokuGame.suspendGame();
                }
                break;
            case 22:
                // Events 22 and 23 save progress before switching the engine to section 1 or 2.
                saveGame();
                engine.currentSection = 1;
                break;
            case 23:
                saveGame();
                engine.currentSection = 2;
                break;
            case 10:
                // Row 0 resumes the saved challenge when firstLaunch is set. Other rows are
                // shifted down by one, so row 3 gives level type 2, and choosing a new one forgets
                // the resume point.
                if ( banner.getSelectedIndex() == 0 && firstLaunch )
                {
                    GameEngine.levelType = GameEngine.savedChallenge;
                }
                else
                {
                    GameEngine.levelType = banner.getSelectedIndex() - 1;
                    if ( firstLaunch )
                    {
                        GameEngine.savedChallenge = -1;
                    }
                }
                engine.startGame();
                break;
            case 28:
                // Same scheme as event 10, for the slot index and savedLevel: row 0 resumes, and
                // row 4 gives slot 3.
                if ( banner.getSelectedIndex() == 0 && firstLaunch )
                {
                    GameEngine.currentSlot = GameEngine.savedLevel;
                }
                else
                {
                    GameEngine.currentSlot = banner.getSelectedIndex() - 1;
                    if ( firstLaunch )
                    {
                        GameEngine.savedLevel = -1;
                    }
                }
                engine.startGame();
                break;
            case 8:
                // Events 8, 32 and 5 rebuild the stats, score list or reel screen from scratch,
                // feeding it every loading phase from 0 to getMargin() - 1.
                this.statsScreen = new StatsScreen();
                for ( int i = 0; i < SudokuGame.getMargin(); ++i )
                {
                    this.statsScreen.loadContent( i );
                }
                break;
            case 32:
                this.scoreListScreen = new ScoreListScreen();
                for ( int i = 0; i < SudokuGame.getMargin(); ++i )
                {
                    this.scoreListScreen.setState( i );
                }
                break;
            case 5:
                this.reelScreen = new ReelScreen();
                for ( int i = 0; i < SudokuGame.getMargin(); ++i )
                {
                    this.reelScreen.setPhase( i );
                }
                break;
            case 6:
                // States 6 and 7 are passed to onRelease, which turns 6 into session mode 0 and 7
                // into mode 1.
                onRelease( eventKey );
                break;
            case 7:
                onRelease( eventKey );
                break;
            case 13:
                if ( !useSudokuGame )
                {
                    engine.restartLevel();
                }
                else
                {
                    SudokuGame.cheatReset = true;
                    SudokuGame.suspendGame();
                }
                break;
            case 20:
                // After a replay, the current level type or slot becomes the resume point for the
                // active session mode.
                engine.replayLevel();
                if ( GameEngine.sessionMode == 1 )
                {
                    GameEngine.savedChallenge = GameEngine.levelType;
                }
                else
                {
                    GameEngine.savedLevel = GameEngine.currentSlot;
                }
                break;
            case 25:
                // A resume point is saved only when firstLaunch is set and the engine's
                // screenState is between 2 and 4 with no card wait pending. The engine saves its
                // own state first, and then the record is written.
                if ( !firstLaunch )
                {
                    break;
                }
                if ( GameEngine.screenState <= 1 || GameEngine.screenState >= 5 || CardGame.waiting )
                {
                    break;
                }
                engine.saveGame();
                if ( GameEngine.sessionMode == 1 )
                {
                    GameEngine.savedChallenge = GameEngine.levelType;
                }
                else
                {
                    GameEngine.savedLevel = GameEngine.currentSlot;
                }
                saveGame();
                break;
            case 34:
                // Starts a timed round from the selection on the last scene. For example,
                // lastValue 3 becomes difficulty 2 and a board built from difficultyTiers[2].
                SudokuGame.difficulty = SceneLoader.lastValue;
                SudokuGame.timedMode = true;
                SudokuGame.restoring = false;
                // Selection 0 continues the saved board. Higher selections are shifted down by
                // one to index difficultyTiers.
                if ( SudokuGame.difficulty == 0 )
                {
                    SudokuGame.restoring = true;
                }
                else
                {
                    SudokuGame.difficulty--;
                    SudokuGame.board = new SudokuBoard(
                            SudokuGame.difficultyTiers[SudokuGame.difficulty] );
                }
                SudokuGame.tutorial = false;
                SudokuGame.guided = false;
                // Scene resources are loaded in getItemHeight() passes after the board is set, so
                // the loading sees the new board.
                for ( int i = 0; i < SudokuGame.getItemHeight(); ++i )
                {
                    SudokuGame.loadSceneResources( i );
                }
                break;
            case 33:
                SudokuGame.timedMode = false;
                final int selection = SceneLoader.lastValue;
                SudokuGame.restoring = false;
                // Selection 0 continues the saved board, 1 starts the guided tutorial, and 2 or
                // more maps to board selection - 2.
                if ( selection == 0 )
                {
                    SudokuGame.restoring = true;
                    SudokuGame.tutorial = false;
                }
                else if ( selection == 1 )
                {
                    SudokuGame.tutorial = true;
                    SudokuGame.guided = true;
                    SudokuGame.levelBoard = new SudokuBoard( true, 0 );
                    SudokuGame.board = SudokuGame.levelBoard;
                    SudokuGame.startTutorialLevel( 0, false );
                }
                else
                {
                    SudokuGame.board = new SudokuBoard( selection - 2 );
                    SudokuGame.tutorial = false;
                    SudokuGame.guided = false;
                }
                for ( int size = SudokuGame.getItemHeight(), i = 0; i < size; ++i )
                {
                    SudokuGame.loadSceneResources( i );
                }
                // Softkeys are refreshed after the resources, because tutorial and board state can
                // change them.
                SudokuGame.updateSoftkeys();
                break;
            case 39:
                // Row 39 comes from the language list of dialog 8: it notifies and saves only when
                // the row differs from the active language.
                this.selectedLevel = banner.getSelectedIndex();
                if ( this.selectedLevel != Strings.getLanguage() )
                {
                    this.listener.onTick( this.selectedLevel );
                    saveSettings();
                    break;
                }
                break;
            case 43:
                // Row 43 comes from the language list of dialog 7: it always notifies and saves,
                // even for the active language.
                this.selectedLevel = banner.getSelectedIndex();
                this.listener.onTick( this.selectedLevel );
                saveSettings();
                break;
            case 14:
                // The value is kept in memory and reaches the gamedata record only on the next
                // saveGame.
                difficulty = banner.getValue( 1 );
                break;
            case 40:
                resetGame();
                break;
            case 19:
                // Auto-solve ends a timed round at once and switches a tutorial to free play.
                SudokuGame.autoSolving = true;
                if ( SudokuGame.timedMode )
                {
                    SudokuGame.endRound();
                }
                if ( SudokuGame.tutorial )
                {
                    SudokuGame.freePlay = true;
                }
                break;
            case 42:
                this.setBusy( false );
                break;
            case 15:
            case 37:
                {
                    // Event 37 reads banner value 0 and event 15 reads value 2; any nonzero value
                    // turns sound on (volume 3) and 0 mutes it. Resource 65570 is then played with
                    // argument 1, and the choice is saved.
                    final boolean busy = banner
                            .getValue( ( eventKey == 37 ) ? 0 : 2 ) != 0;
                    this.setBusy( busy );
                    Strings.playMusic( 65570, 1 );
                    saveSettings();
                    break;
                }
            case 41:
                this.setBusy( true );
                break;
            case 4:
                useSudokuGame = true;
                // Switches slot 50 to SudokuGame and opens its options menu; event 3 switches back
                // to GameEngine.
                SudokuGame.showOptionsMenu();
                break;
            case 3:
                SudokuScreen.useSudokuGame = false;
                break;
            case 2:
                // Set only in memory; it reaches the settings record with the next saveSettings
                // call.
                optionChosen = true;
                break;
            default:
                break;
        }
    }

    /**
     * Maps label id labelId for dialog dialogId and row row. An empty string is returned as null, so callers
     * receive either real text or null.
     */
    public String describeSlot( final int dialogId, final int labelId, final int row )
    {
        // Remaps some label ids: 184 becomes 112, and 45 becomes 128 when firstLaunch is set.
        int textId = labelId;
        if ( textId == 184 )
        {
            textId = 112;
        }
        else if ( textId == 45 && firstLaunch )
        {
            textId = 128;
        }
        // Row 0 of dialog 3 shows text 20 when altKey is set, overriding the remaps above. Row 0
        // of dialog 0 returns the component's own label directly and skips the empty-string check.
        if ( dialogId == 3 )
        {
            if ( row == 0 && altKey )
            {
                textId = 20;
            }
        }
        else if ( dialogId == 0 && row == 0 )
        {
            return this.component.getLabel();
        }
        final String text = Strings.getString( textId );
        if ( text != null && text.length() == 0 )
        {
            return null;
        }
        return text;
    }

    /**
     * Fills a dialog's banner in phases: phase 0 and 1 choose fonts for some dialogs, phase 2 sets
     * values and rebuilds the option rows, and phase 3 posts an event for dialogs 6 and 7.
     */
    public void bindPanel( int dialogId, final Banner banner, int itemIndex )
    {
        if ( itemIndex == 0 )
        {
            switch ( dialogId )
            {
                case 16:
                    Banner.setFonts( normalFont, timerFont, timerFont,
                            titleFont );
                    break;
                default:
                    break;
            }
        }
        else if ( itemIndex == 1 )
        {
            switch ( dialogId )
            {
                case 7:
                    Banner.setFonts( null, timerFont, timerFont, titleFont );
                    break;
                case 6:
                    Banner.setFonts( null, timerFont, timerFont, titleFont );
                    break;
                default:
                    break;
            }
        }
        else if ( itemIndex == 2 )
        {
            // From here itemIndex holds the volume flag (1 when volume is nonzero, else 0),
            // written as a banner value for dialogs 9 and 4.
            itemIndex = ( ( Strings.getVolume() != 0 ) ? 1 : 0 );
            switch ( dialogId )
            {
                case 15:
                    // Without a standard save (dialog 15) or challenge save (dialog 27), row 0 is
                    // set again with kind -1 and no text or sprite.
                    if ( !this.isMenuItemEnabled( 15, 0 ) )
                    {
                        banner.setItem( 0, -1, null, null, 33 );
                        break;
                    }
                    break;
                case 27:
                    if ( !this.isMenuItemEnabled( 27, 0 ) )
                    {
                        banner.setItem( 0, -1, null, null, 34 );
                        break;
                    }
                    break;
                case 9:
                    // Value 4 carries the input mode only while SudokuGame runs; value 2 gets the
                    // volume flag and value 1 the difficulty.
                    if ( useSudokuGame )
                    {
                        banner.setValue( 4, SudokuGame.inputMode );
                    }
                    banner.setValue( 2, itemIndex );
                    banner.setValue( 1, SudokuScreen.difficulty );
                    // Rows 5 to 13 are rebuilt on each phase-2 bind, because their conditions
                    // depend on live game state. An enabled row gets kind 0 with text and a
                    // sprite; a disabled row gets kind -1 with nulls and the same target.
                    if ( this.isMenuItemEnabled( 9, 8 ) )
                    {
                        banner.setItem( 8,
                                0,
                                Strings.getString( 181 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131393, 131393,
                                                                -1 }, true ),
                                        false ),
                                21 );
                    }
                    else
                    {
                        banner.setItem( 8, -1, null, null, 21 );
                    }
                    if ( this.isMenuItemEnabled( 9, 7 ) )
                    {
                        banner.setItem( 7,
                                0,
                                Strings.getString( 188 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131095, 131095,
                                                                -1 }, true ),
                                        false ),
                                20 );
                    }
                    else
                    {
                        banner.setItem( 7, -1, null, null, 20 );
                    }
                    if ( this.isMenuItemEnabled( 9, 10 ) )
                    {
                        banner.setItem( 10,
                                0,
                                Strings.getString( 183 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131089, 131089,
                                                                -1 }, true ),
                                        false ),
                                23 );
                    }
                    else
                    {
                        banner.setItem( 10, -1, null, null, 23 );
                    }
                    if ( this.isMenuItemEnabled( 9, 12 ) )
                    {
                        banner.setItem( 12,
                                0,
                                Strings.getString( 319 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131089, 131089,
                                                                -1 }, true ),
                                        false ),
                                23 );
                    }
                    else
                    {
                        banner.setItem( 12, -1, null, null, 23 );
                    }
                    if ( this.isMenuItemEnabled( 9, 11 ) )
                    {
                        banner.setItem( 11,
                                0,
                                Strings.getString( 320 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131095, 131095,
                                                                -1 }, true ),
                                        false ),
                                22 );
                    }
                    else
                    {
                        banner.setItem( 11, -1, null, null, 22 );
                    }
                    if ( this.isMenuItemEnabled( 9, 9 ) )
                    {
                        banner.setItem( 9,
                                0,
                                Strings.getString( 182 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131095, 131095,
                                                                -1 }, true ),
                                        false ),
                                22 );
                    }
                    else
                    {
                        banner.setItem( 9, -1, null, null, 22 );
                    }
                    if ( this.isMenuItemEnabled( 9, 13 ) )
                    {
                        banner.setItem( 13,
                                0,
                                "Reset Cheats",
                                new AnimationPlayer( SpriteCache
                                        .openSheets( new int[] { 131095, -1, -1 },
                                                true ), false ), 24 );
                    }
                    else
                    {
                        banner.setItem( 13, -1, null, null, 24 );
                    }
                    if ( this.isMenuItemEnabled( 9, 6 ) )
                    {
                        banner.setItem( 6,
                                0,
                                Strings.getString( 106 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131095, 131095,
                                                                -1 }, true ),
                                        false ),
                                19 );
                    }
                    else
                    {
                        banner.setItem( 6, -1, null, null, 19 );
                    }
                    if ( this.isMenuItemEnabled( 9, 5 ) )
                    {
                        banner.setItem( 5,
                                0,
                                Strings.getString( 36 ),
                                new AnimationPlayer(
                                        SpriteCache
                                                .openSheets(
                                                        new int[] { 131085, 131085,
                                                                -1 }, true ),
                                        false ),
                                18 );
                    }
                    else
                    {
                        banner.setItem( 5, -1, null, null, 18 );
                    }
                    // Redraws with the current top row and selection, so rows changing under the
                    // cursor do not move the scroll position.
                    banner.refresh( banner.getTopIndex(), banner.getSelectedIndex() );
                    break;
                case 4:
                    // Dialog 4 gets the volume flag in value 0 and the input mode in value 4.
                    banner.setValue( 0, itemIndex );
                    banner.setValue( 4, SudokuGame.inputMode );
                    break;
                default:
                    break;
            }
        }
        else if ( itemIndex == 3 && ( dialogId == 7 || dialogId == 6 ) )
        {
            // Phase 3 of the language dialogs posts event 6 with argument 4.
            Strings.postEvent( 6, 4 );
        }
    }

    /**
     * Panel 8 is hidden when only one language exists; all other panels are visible.
     */
    public boolean hasPanel( final int panel )
    {
        boolean visible = true;
        switch ( panel )
        {
            case 8:
                if ( Strings.getLanguages().length == 1 )
                {
                    visible = false;
                    break;
                }
                break;
            default:
                break;
        }
        return visible;
    }

    /**
     * True when either argument is 1.
     */
    public boolean checkSlot( final int slot, final int other )
    {
        return other == 1 || slot == 1;
    }

    /**
     * Returns the number of loading passes for a group. Group 2 depends on the banner selection
     * from the last bindSlot: row 2 gives the engine level count and row 3 gives
     * SudokuGame.getMargin(). Groups 0, 4 and 3 are fixed at 21, 20 and 3, and any other group
     * gets 0.
     */
    public int getSlotCost( final int slot )
    {
        int count = 0;
        switch ( slot )
        {
            case 2:
                if ( banner.getSelectedIndex() == 2 )
                {
                    count = engine.getLevelCount();
                    break;
                }
                if ( banner.getSelectedIndex() == 3 )
                {
                    count = SudokuGame.getMargin();
                    break;
                }
                break;
            case 0:
                count = 21;
                break;
            case 4:
                count = 20;
                break;
            case 3:
                count = 3;
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Runs one step of a staged load; eventId is the group and eventKey the step, counted up to
     * the value getSlotCost gives. The steps of a group must run from 0 upwards, because step 0
     * creates the objects later steps fill.
     */
    public void moveSlot( int eventId, int eventKey )
    {
        int step = eventKey;
        switch ( eventId )
        {
            case 3:
                // Group 3: step 0 rebuilds component forms when hasMusic is set, and step 1 resets
                // the viewable when hasFeedback is set.
                if ( step == 0 && hasMusic )
                {
                    component.buildForms();
                }
                if ( step == 1 && hasFeedback )
                {
                    viewable.reset();
                    break;
                }
                break;

            case 2:
            {
                if ( !useSudokuGame )
                {
                    // Engine resources are loaded on every step until GameEngine.loaded is set;
                    // onRelease clears that flag so the next game start reloads.
                    if ( !GameEngine.loaded )
                        engine.loadResources( step );
                    if ( step == 0 )
                    {
                        // Step 0 builds a new stats screen, screen manager and menu; later steps
                        // only add content, so they would fail if step 0 were skipped.
                        statsScreen = new StatsScreen();
                    }
                    statsScreen.loadContent( eventKey );
                    if ( step == 0 )
                    {
                        screenManager = new ScreenManager( engine );
                        menu = new GameMenu();
                    }
                    screenManager.loadScreen( step );
                    menu.buildLabels( step );
                    break;
                }
                // The Sudoku path makes sure a board exists before scene assets load, then builds
                // the score list over the same steps.
                if ( SudokuGame.board == null )
                    SudokuGame.board = new SudokuBoard( 0 );
                if ( step == 0 )
                {
                    scoreListScreen = new ScoreListScreen();
                }
                scoreListScreen.setState( step );
                SudokuGame.loadSceneAssets( step );
                break;
            }
            case 0:
            {
                // Group 0 builds the header font on its first step, then feeds each step to
                // SudokuGame, the reel screen and GameView; GameView fonts are set up at step 1.
                if ( !fontsLoaded )
                    loadTitleSprite( step );
                SudokuGame.loadExtraAssets( step );
                if ( step == 0 )
                    reelScreen = new ReelScreen();
                reelScreen.setPhase( step );
                GameView.loadResources( step );
                if ( step == 1 )
                {
                    GameView.initFonts();
                }
                break;
            }
            case 4:
                {
                    // Group 4: step 0 makes the overlay animation for slot 45, step 1 the icon and
                    // backdrop image for slot 61, and step 2 calls releaseBackdrop.
                    if ( step == 0 )
                    {
                        overlaySprite = new AnimationPlayer( 131076 );
                        break;
                    }
                    if ( step == 1 )
                    {
                        createControls();
                        break;
                    }
                    if ( step == 2 )
                    {
                        releaseBackdrop();
                        break;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reverses moveSlot for a group. Group 0 drops the header font, group 2 releases sprites of
     * whichever game is active, and group 4 frees the overlay and any icon.
     */
    public void swapSlots( final int slot, final int currentState )
    {
        switch ( slot )
        {
            case 0:
                clearMenuImage();
                break;
            case 2:
                // Any exception while releasing sprites is caught, so this group's release never
                // throws.
                try
                {
                    if ( SudokuScreen.useSudokuGame )
                    {
                        SudokuScreen.game.releaseSprites();
                        break;
                    }
                    GameView.releaseSprites();
                    break;
                }
                catch ( Exception ex )
                {
                    break;
                }
            case 4:
                // The overlay is released without a null check, so moveSlot group 4, step 0 must
                // have run first; the icon is optional.
                overlaySprite.release();
                overlaySprite = null;
                if ( iconSprite != null )
                {
                    iconSprite.release();
                    iconSprite = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slots 46 and 49 return 100; every other slot returns 0.
     */
    public int getSlotRow( final int slot )
    {
        switch ( slot )
        {
            case 46:
            case 49:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Returns 75 for every slot.
     */
    public int getSlotColumn( final int slot )
    {
        return 75;
    }

    public void setSlotFlag( final int slot, final boolean loading )
    {
        if ( loading )
        {
            // A loading pass stops music and forgets the last track, so the next setMusicTrack call
            // starts playback again even for the same track.
            Strings.stopMusic();
            lastMusicCode = -1;
            return;
        }
        // After a non-loading pass, the midlet's timer is reset.
        GameMidlet.getInstance().resetTimer();
    }

    public void resizeSlot( final int slot, final int step )
    {
        switch ( slot )
        {
            case 46:
                {
                    // Slot 46, step 1 initialises HandPos and step 2 saves settings; slot 49, step
                    // 1 sends key 4 to the component and rebuilds its forms.
                    if ( step == 1 )
                    {
                        HandPos.init();
                        break;
                    }
                    if ( step == 2 )
                    {
                        saveSettings();
                        break;
                    }
                    break;
                }
            case 49:
                {
                    if ( step == 1 )
                    {
                        component.handleKey( 4 );
                        component.buildForms();
                        break;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void releaseBackdrop()
    {
    }

    private void createControls()
    {
        // A new icon animation is made on each call, while the backdrop image is loaded once and
        // kept.
        iconSprite = new AnimationPlayer( 131077 );
        if ( bgImage == null )
        {
            bgImage = Strings.loadImage( 65554 );
        }
    }

    public void clearSlot( final int slot, final int target )
    {
        switch ( slot )
        {
            default:
                return;
        }
    }

    public void refresh()
    {
        // Makes the next findSlot call return 0 without running any slot logic.
        skipNextKey = true;
    }

    // Applies the volume setting: 3 when enabled, 0 when muted
    private void setBusy( final boolean soundOn )
    {
        Strings.getVolume();
        int volume;
        if ( soundOn )
        {
            volume = 3;
        }
        else
        {
            volume = 0;
        }
        Strings.setVolume( volume );
    }

    /**
     * Maps a state code to a music resource and plays it. A mapping to -1 stops music, and a
     * repeat of lastMusicCode leaves the current track playing. For example, binding state 58 and
     * then 59 maps both to 65574, so the track does not restart.
     */
    private void setMusicTrack( int code )
    {
        // While slot 46 has recorded a saved result, any change involving slot 46 leaves music as
        // it is.
        if ( savedFlag && ( code == 46 || currentScreen == 46 ) )
        {
            return;
        }
        int track = -1;
        switch ( code )
        {
            case 0:
            case 3:
            case 61:
            case 63:
                track = 65569;
                break;
            case 1:
            case 2:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 58:
            case 59:
            case 60:
            case 62:
                track = 65574;
                break;
            case 50:
                if ( useSudokuGame )
                {
                    track = 65572;
                    break;
                }
                // GameEngine play picks one of two tracks by difficulty: 0 gives 65572 and any
                // other value 65573. SudokuGame play always uses 65572.
                track = difficulty == 0 ? 65572 : 65573;
                break;
            default:
                break;
        }
        if ( track == -1 )
        {
            Strings.stopMusic();
        }
        else if ( track != lastMusicCode )
        {
            Strings.playMusic( track, -1 );
        }
        // The track is recorded even when music stops, so a later call with -1 stops again instead
        // of being skipped.
        lastMusicCode = track;
    }

    // Settings record: byte 0 language, byte 3 option flag, byte 4 assist mode
    private void saveSettings()
    {
        // Bytes 1 and 2 stay 0. A selectedLevel of -1 is stored as byte -1 and, because Java bytes
        // are signed, reads back as -1.
        byte[] record = new byte[5];
        record[0] = (byte) selectedLevel;
        record[3] = optionChosen ? (byte) 1 : (byte) 0;
        record[4] = SudokuGame.inputMode == 1 ? (byte) 1 : (byte) 0;
        Strings.saveRecord( "settings", record, 1 );
    }

    /**
     * Sets a default language first: the current language when optional string 7 exists, 0 when
     * only one language exists, and otherwise -1. A stored record then overrides it, and
     * listener.onTick gets the stored index even when it is -1.
     */
    private void loadSettings()
    {
        if ( Strings.getOptionalString( 7 ) != null )
        {
            selectedLevel = Strings.getLanguage();
        }
        else if ( Strings.getLanguages().length == 1 )
        {
            selectedLevel = 0;
        }
        byte[] record = Strings.loadRecord( "settings" );
        if ( record != null )
        {
            selectedLevel = record[0];
            listener.onTick( selectedLevel );
            optionChosen = record[3] == 1;
            // The stored byte is taken as-is, so settings written by saveSettings give 0 or 1.
            SudokuGame.inputMode = record[4];
        }
    }

    /**
     * Clears every progress field that saveGame writes, creating any missing boards, and then
     * saves. This way the stored record matches the cleared state at once.
     */
    public static void resetGame()
    {
        hasSaveData = false;
        hasChallenge = false;
        GameEngine.completedMask = 0;
        GameEngine.stageBits[0] = 0;
        GameEngine.stageBits[1] = 0;
        GameEngine.levelType = 0;
        GameEngine.currentSlot = 0;
        GameEngine.savedLevel = -1;
        GameEngine.savedChallenge = -1;
        GameMenu.savedCursor = GameEngine.levelType;
        // Sixteen entries per stats table and four per score table, matching the loop bounds in
        // saveGame and loadGame.
        for ( int i = 0; i < 16; i++ )
        {
            StatsScreen.playCounts[i] = 0;
            StatsScreen.baseCounts[i] = 0;
            StatsScreen.valueTotals[i] = 0;
            StatsScreen.timeTotals[i] = 0;
            StatsScreen.otherStats[i] = 0;
            StatsScreen.reserveStats[i] = 0;
            StatsScreen.bonusCounts[i] = 0;
        }
        for ( int i = 0; i < 4; i++ )
        {
            ScoreListScreen.gamesPlayed[i] = 0;
            ScoreListScreen.totalPoints[i] = 0;
            ScoreListScreen.totalTime[i] = 0;
            ScoreListScreen.totalDistance[i] = 0;
            ScoreListScreen.bestScores[i] = 0;
        }
        if ( SudokuGame.board == null )
        {
            SudokuGame.board = new SudokuBoard( 0 );
        }
        if ( SudokuGame.backupBoard == null )
        {
            SudokuGame.backupBoard = new SudokuBoard( 0 );
        }
        SudokuGame.standardLevel = 0;
        SudokuGame.standardElapsedTime = 0;
        SudokuGame.standardMoveCount = 0;
        // Both saved boards are cleared cell by cell over 9 x 9, covering values, fixed flags and
        // answers.
        for ( int i = 0; i < 9; i++ )
        {
            for ( int j = 0; j < 9; j++ )
            {
                SudokuGame.backupBoard.values[j][i] = 0;
                SudokuGame.backupBoard.fixed[j][i] = 0;
                SudokuGame.backupBoard.answer[j][i] = 0;
            }
        }
        SudokuGame.standardCompleted = false;
        SudokuGame.standardNoteMode = false;
        SudokuGame.backupBoard.pendingCheck = false;
        if ( SudokuGame.editBoard == null )
        {
            SudokuGame.editBoard = new SudokuBoard( 0 );
        }
        SudokuGame.challengeLevel = 0;
        SudokuGame.challengeElapsedTime = 0;
        SudokuGame.challengeMoveCount = 0;
        for ( int i = 0; i < 9; i++ )
        {
            for ( int j = 0; j < 9; j++ )
            {
                SudokuGame.editBoard.values[j][i] = 0;
                SudokuGame.editBoard.fixed[j][i] = 0;
                SudokuGame.editBoard.answer[j][i] = 0;
            }
        }
        SudokuGame.challengeCompleted = false;
        SudokuGame.challengeNoteMode = false;
        SudokuGame.editBoard.pendingCheck = false;
        for ( int i = 0; i < SudokuGame.statsCounts.length; i++ )
        {
            SudokuGame.statsCounts[i] = 0;
        }
        GameEngine.group0Done = 0;
        GameEngine.group1Done = 0;
        GameEngine.group2Done = 0;
        GameEngine.group3Done = 0;
        GameEngine.group4Done = 0;
        GameEngine.group5Done = 0;
        GameEngine.group6Done = 0;
        GameEngine.group7Done = 0;
        saveGame();
    }

    // Writes the whole progress to the "gamedata" record; the field order must match loadGame
    public static void saveGame()
    {
        // Nothing is written for component type 4 or while lockedMode is set, so progress made in
        // either case does not reach the record.
        if ( Strings.getComponent().getType() == 4 )
        {
            return;
        }
        if ( lockedMode )
        {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( stream );
        try
        {
            out.writeInt( difficulty );
            out.writeInt( GameEngine.completedMask );
            out.writeInt( GameEngine.stageBits[0] );
            out.writeInt( GameEngine.stageBits[1] );
            out.writeInt( GameEngine.levelType );
            out.writeInt( GameEngine.currentSlot );
            out.writeInt( GameEngine.savedLevel );
            out.writeInt( GameEngine.savedChallenge );
            for ( int i = 0; i < 16; i++ )
            {
                out.writeInt( StatsScreen.playCounts[i] );
                out.writeInt( StatsScreen.baseCounts[i] );
                out.writeInt( StatsScreen.valueTotals[i] );
                out.writeInt( StatsScreen.timeTotals[i] );
                out.writeInt( StatsScreen.otherStats[i] );
                out.writeInt( StatsScreen.reserveStats[i] );
                out.writeInt( StatsScreen.bonusCounts[i] );
            }
            for ( int i = 0; i < 4; i++ )
            {
                out.writeInt( ScoreListScreen.gamesPlayed[i] );
                out.writeInt( ScoreListScreen.totalPoints[i] );
                out.writeInt( ScoreListScreen.totalTime[i] );
                out.writeInt( ScoreListScreen.totalDistance[i] );
                out.writeInt( ScoreListScreen.bestScores[i] );
            }
            // The live board is first stored into the slot for the current mode together with its
            // level, time, hints and note mode. The other mode's slot keeps what it last held, and
            // both slots are written below.
            if ( SudokuGame.timedMode )
            {
                SudokuGame.editBoard = SudokuGame.board;
                SudokuBoard current = SudokuGame.editBoard;
                current.level = SudokuGame.board.level;
                SudokuGame.challengeLevel = SudokuGame.difficulty;
                SudokuGame.challengeElapsedTime = SudokuGame.elapsedMs;
                SudokuGame.challengeMoveCount = SudokuGame.hintsLeft;
                SudokuGame.challengeNoteMode = SudokuGame.noteMode;
            }
            else
            {
                SudokuGame.backupBoard = SudokuGame.board;
                SudokuBoard current = SudokuGame.backupBoard;
                current.level = SudokuGame.board.level;
                SudokuGame.standardLevel = SudokuGame.difficulty;
                SudokuGame.standardElapsedTime = SudokuGame.elapsedMs;
                SudokuGame.standardMoveCount = SudokuGame.hintsLeft;
                SudokuGame.standardNoteMode = SudokuGame.noteMode;
            }
            // Level and difficulty are stored as one byte each; times and counts as ints.
            out.writeByte( (byte) SudokuGame.backupBoard.level );
            out.writeByte( (byte) SudokuGame.standardLevel );
            out.writeInt( SudokuGame.standardElapsedTime );
            out.writeInt( SudokuGame.standardMoveCount );
            // Each cell takes 7 bytes: value, fixed flag, answer and 4 note bytes. A board block
            // is 1 + 1 + 4 + 4 + 81 x 7 + 2 = 579 bytes.
            for ( int i = 0; i < 9; i++ )
            {
                for ( int j = 0; j < 9; j++ )
                {
                    out.writeByte( SudokuGame.backupBoard.values[j][i] );
                    out.writeByte( SudokuGame.backupBoard.fixed[j][i] );
                    out.writeByte( SudokuGame.backupBoard.answer[j][i] );
                    for ( int k = 0; k < 4; k++ )
                    {
                        out.writeByte( SudokuGame.backupBoard.notes[j][i][k] );
                    }
                }
            }
            out.writeBoolean( SudokuGame.standardCompleted );
            out.writeBoolean( SudokuGame.standardNoteMode );
            // A challenge board is created if missing, so the second block is always written and
            // the layout stays fixed.
            if ( SudokuGame.editBoard == null )
            {
                SudokuGame.editBoard = new SudokuBoard( 0 );
            }
            out.writeByte( (byte) SudokuGame.editBoard.level );
            out.writeByte( (byte) SudokuGame.challengeLevel );
            out.writeInt( SudokuGame.challengeElapsedTime );
            out.writeInt( SudokuGame.challengeMoveCount );
            for ( int i = 0; i < 9; i++ )
            {
                for ( int j = 0; j < 9; j++ )
                {
                    out.writeByte( SudokuGame.editBoard.values[j][i] );
                    out.writeByte( SudokuGame.editBoard.fixed[j][i] );
                    out.writeByte( SudokuGame.editBoard.answer[j][i] );
                    for ( int k = 0; k < 4; k++ )
                    {
                        out.writeByte( SudokuGame.editBoard.notes[j][i][k] );
                    }
                }
            }
            out.writeBoolean( SudokuGame.challengeCompleted );
            out.writeBoolean( SudokuGame.challengeNoteMode );
            for ( int i = 0; i < SudokuGame.statsCounts.length; i++ )
            {
                out.writeInt( SudokuGame.statsCounts[i] );
            }
            // Full record size: 32 bytes of header ints, 448 of stats, 80 of scores, 1158 for the
            // two boards, 4 per statsCounts entry and 8 group bytes. That gives 1726 + 4 x
            // statsCounts.length bytes.
            out.writeByte( GameEngine.group0Done );
            out.writeByte( GameEngine.group1Done );
            out.writeByte( GameEngine.group2Done );
            out.writeByte( GameEngine.group3Done );
            out.writeByte( GameEngine.group4Done );
            out.writeByte( GameEngine.group5Done );
            out.writeByte( GameEngine.group6Done );
            out.writeByte( GameEngine.group7Done );
            out.close();
            // The stream is closed before its bytes are taken. An IOException skips the save and
            // leaves the previous record in place.
            Strings.saveRecord( "gamedata", stream.toByteArray(), 0 );
            return;
        }
        catch ( IOException e )
        {
        }
    }

    // Reads the "gamedata" record written by saveGame, or starts fresh when none exists
    public static void loadGame()
    {
        byte[] record = Strings.loadRecord( "gamedata" );
        if ( record != null )
        {
            try
            {
                ByteArrayInputStream stream = new ByteArrayInputStream( record );
                DataInputStream in = new DataInputStream( stream );
                difficulty = in.readInt();
                GameEngine.completedMask = in.readInt();
                GameEngine.stageBits[0] = in.readInt();
                GameEngine.stageBits[1] = in.readInt();
                GameEngine.levelType = in.readInt();
                GameEngine.currentSlot = in.readInt();
                GameEngine.savedLevel = in.readInt();
                GameEngine.savedChallenge = in.readInt();
                // Keeps the menu cursor on the stored level type.
                GameMenu.savedCursor = GameEngine.levelType;
                for ( int i = 0; i < 16; i++ )
                {
                    StatsScreen.playCounts[i] = in.readInt();
                    StatsScreen.baseCounts[i] = in.readInt();
                    StatsScreen.valueTotals[i] = in.readInt();
                    StatsScreen.timeTotals[i] = in.readInt();
                    StatsScreen.otherStats[i] = in.readInt();
                    StatsScreen.reserveStats[i] = in.readInt();
                    StatsScreen.bonusCounts[i] = in.readInt();
                }
                for ( int i = 0; i < 4; i++ )
                {
                    ScoreListScreen.gamesPlayed[i] = in.readInt();
                    ScoreListScreen.totalPoints[i] = in.readInt();
                    ScoreListScreen.totalTime[i] = in.readInt();
                    ScoreListScreen.totalDistance[i] = in.readInt();
                    ScoreListScreen.bestScores[i] = in.readInt();
                }
                // The stored level byte is passed to the SudokuBoard constructor, and the grid is
                // then overwritten from the record.
                byte standardType = in.readByte();
                SudokuGame.backupBoard = new SudokuBoard( standardType );
                SudokuGame.standardLevel = in.readByte();
                SudokuGame.standardElapsedTime = in.readInt();
                SudokuGame.standardMoveCount = in.readInt();
                for ( int i = 0; i < 9; i++ )
                {
                    for ( int j = 0; j < 9; j++ )
                    {
                        SudokuGame.backupBoard.values[j][i] = in.readByte();
                        SudokuGame.backupBoard.fixed[j][i] = in.readByte();
                        SudokuGame.backupBoard.answer[j][i] = in.readByte();
                        // hasSaveData needs a cell with both a value and an answer; hasChallenge
                        // needs only a nonzero value. Both flags are set true here and cleared
                        // only by resetGame.
                        if ( SudokuGame.backupBoard.values[j][i] != 0 )
                        {
                            if ( SudokuGame.backupBoard.answer[j][i] != 0 )
                            {
                                hasSaveData = true;
                            }
                        }
                        for ( int k = 0; k < 4; k++ )
                        {
                            SudokuGame.backupBoard.notes[j][i][k] = in.readByte();
                        }
                    }
                }
                SudokuGame.standardCompleted = in.readBoolean();
                SudokuGame.standardNoteMode = in.readBoolean();
                byte challengeType = in.readByte();
                SudokuGame.editBoard = new SudokuBoard( challengeType );
                SudokuGame.challengeLevel = in.readByte();
                SudokuGame.challengeElapsedTime = in.readInt();
                SudokuGame.challengeMoveCount = in.readInt();
                for ( int i = 0; i < 9; i++ )
                {
                    for ( int j = 0; j < 9; j++ )
                    {
                        SudokuGame.editBoard.values[j][i] = in.readByte();
                        SudokuGame.editBoard.fixed[j][i] = in.readByte();
                        SudokuGame.editBoard.answer[j][i] = in.readByte();
                        if ( SudokuGame.editBoard.values[j][i] != 0 )
                        {
                            hasChallenge = true;
                        }
                        for ( int k = 0; k < 4; k++ )
                        {
                            SudokuGame.editBoard.notes[j][i][k] = in.readByte();
                        }
                    }
                }
                SudokuGame.challengeCompleted = in.readBoolean();
                SudokuGame.challengeNoteMode = in.readBoolean();
                for ( int i = 0; i < SudokuGame.statsCounts.length; i++ )
                {
                    SudokuGame.statsCounts[i] = in.readInt();
                }
                // timedMode at load time decides which stored board becomes the live board and
                // supplies its difficulty, time, hints and note mode.
                if ( SudokuGame.timedMode )
                {
                    SudokuGame.board = SudokuGame.editBoard;
                    SudokuBoard current = SudokuGame.board;
                    current.level = SudokuGame.editBoard.level;
                    SudokuGame.difficulty = SudokuGame.challengeLevel;
                    SudokuGame.elapsedMs = SudokuGame.challengeElapsedTime;
                    SudokuGame.hintsLeft = SudokuGame.challengeMoveCount;
                    SudokuGame.noteMode = SudokuGame.challengeNoteMode;
                }
                else
                {
                    SudokuGame.board = SudokuGame.backupBoard;
                    SudokuBoard current = SudokuGame.board;
                    current.level = SudokuGame.backupBoard.level;
                    SudokuGame.difficulty = SudokuGame.standardLevel;
                    SudokuGame.elapsedMs = SudokuGame.standardElapsedTime;
                    SudokuGame.hintsLeft = SudokuGame.standardMoveCount;
                    SudokuGame.noteMode = SudokuGame.standardNoteMode;
                }
                // pendingCheck is raised on the live board after every successful load.
                SudokuGame.board.pendingCheck = true;
                GameEngine.group0Done = in.readByte();
                GameEngine.group1Done = in.readByte();
                GameEngine.group2Done = in.readByte();
                GameEngine.group3Done = in.readByte();
                GameEngine.group4Done = in.readByte();
                GameEngine.group5Done = in.readByte();
                GameEngine.group6Done = in.readByte();
                GameEngine.group7Done = in.readByte();
                // An IOException, such as the EOFException of a record shorter than this layout,
                // stops reading at that field. Fields read before it keep their new values and the
                // rest keep their old ones; no reset happens.
                return;
            }
            catch ( IOException e )
            {
            }
        }
        else
        {
            // With no record at all, everything is reset, which also writes a fresh record.
            resetGame();
        }
    }

    private boolean isStandardSlot( final Banner banner )
    {
        return banner.getType() == 4 || banner.getType() == 5;
    }

    /**
     * Decides whether a row of a dialog appears; any dialog or row not tested returns true.
     */
    private boolean isMenuItemEnabled( int dialogId, final int row )
    {
        final boolean enabled = true;
        switch ( dialogId )
        {
            case 16:
                if ( row == 0 )
                {
                    // Dialogs 16 and 20 show their resume row only when firstLaunch is set and a
                    // resume point of -1 or above... that is, one greater than -1, has been
                    // stored.
                    return firstLaunch && GameEngine.savedLevel > -1;
                }
                if ( row == 1 )
                {
                    return true;
                }
                if ( row == 2 )
                {
                    return true;
                }
                if ( row == 3 )
                {
                    return true;
                }
                if ( row == 4 )
                {
                    return true;
                }
                if ( row == 5 )
                {
                    return true;
                }
                if ( row == 6 )
                {
                    return true;
                }
                if ( row == 7 )
                {
                    return true;
                }
                if ( row == 8 )
                {
                    return true;
                }
                if ( row == 9 )
                {
                    return true;
                }
                if ( row == 10 )
                {
                    return true;
                }
                if ( row == 11 )
                {
                    return true;
                }
                if ( row == 12 )
                {
                    return true;
                }
                if ( row == 13 )
                {
                    return true;
                }
                if ( row == 14 )
                {
                    return true;
                }
                if ( row == 16 )
                {
                    return true;
                }
                if ( row == 15 )
                {
                    return true;
                }
                break;
            case 15:
                if ( row == 0 )
                {
                    return SudokuScreen.hasSaveData;
                }
                break;
            case 27:
                if ( row == 0 )
                {
                    return SudokuScreen.hasChallenge;
                }
                break;
            case 21:
                if ( row == 3 )
                {
                    return true;
                }
                if ( row == 4 )
                {
                    return true;
                }
                if ( row == 2 )
                {
                    return true;
                }
                break;
            case 20:
                if ( row == 0 )
                {
                    return firstLaunch && GameEngine.savedChallenge > -1;
                }
                break;
            case 9:
                if ( row == 2 )
                {
                    return true;
                }
                if ( row == 3 )
                {
                    return false;
                }
                if ( row == 1 )
                {
                    return !SudokuScreen.useSudokuGame;
                }
                if ( row == 9 )
                {
                    // Rows 9 and 10 need session mode 0 and rows 11 and 12 need session mode 1.
                    // All four also need GameEngine with screenState 2, CardGame.state below 3 and
                    // no engine dialog.
                    return GameEngine.sessionMode == 0 && GameEngine.screenState == 2
                            && CardGame.state < 3 && !SudokuScreen.useSudokuGame
                            && GameEngine.dialog == null;
                }
                if ( row == 10 )
                {
                    return GameEngine.sessionMode == 0 && GameEngine.screenState == 2
                            && CardGame.state < 3 && !SudokuScreen.useSudokuGame
                            && GameEngine.dialog == null;
                }
                if ( row == 11 )
                {
                    return GameEngine.sessionMode == 1 && GameEngine.screenState == 2
                            && CardGame.state < 3 && !SudokuScreen.useSudokuGame
                            && GameEngine.dialog == null;
                }
                if ( row == 12 )
                {
                    return GameEngine.sessionMode == 1 && GameEngine.screenState == 2
                            && CardGame.state < 3 && !SudokuScreen.useSudokuGame
                            && GameEngine.dialog == null;
                }
                if ( row == 7 )
                {
                    // Row 7 reduces to screenState 2 with no card state at 3 or above, no dialog
                    // and GameEngine active. Row 8 needs screenState 1.
                    return GameEngine.screenState != 1 && GameEngine.screenState == 2
                            && CardGame.state < 3 && GameEngine.dialog == null
                            && !SudokuScreen.useSudokuGame;
                }
                if ( row == 8 )
                {
                    return GameEngine.screenState == 1 && !SudokuScreen.useSudokuGame;
                }
                if ( row == 13 )
                {
                    return SudokuScreen.lockedMode;
                }
                if ( row == 4 )
                {
                    return SudokuScreen.useSudokuGame;
                }
                if ( row == 6 )
                {
                    // Row 6 dereferences SudokuGame.board, so a board must exist whenever dialog 9
                    // is built in Sudoku mode.
                    return SudokuScreen.useSudokuGame
                            && SudokuGame.activeDialog == null
                            && !SudokuGame.levelDone
                            && !SudokuGame.autoSolving
                            && !SudokuGame.board.isSolved();
                }
                if ( row == 5 )
                {
                    return SudokuScreen.useSudokuGame;
                }
                break;
            case 0:
                if ( row == 1 )
                {
                    // Rows 1 and 6 are exclusive: row 1 shows before optionChosen is set and row 6
                    // after, and both need inQuitDialog.
                    return this.inQuitDialog && !this.optionChosen;
                }
                if ( row == 6 )
                {
                    return this.inQuitDialog && this.optionChosen;
                }
                if ( row == 0 )
                {
                    return this.component.getLabel() != null;
                }
                if ( row == 9 )
                {
                    return false;
                }
                break;
            case 4:
                if ( row == 0 )
                {
                    return true;
                }
                if ( row == 1 )
                {
                    return false;
                }
                if ( row == 4 )
                {
                    return true;
                }
                if ( row == 2 )
                {
                    // Row 2 of dialog 4 appears only with more than one language.
                    return Strings.getLanguages().length > 1;
                }
                break;
            default:
                break;
        }
        return enabled;
    }

    /**
     * Dialogs 7 and 8 list languages: they get one row per language whatever rows says. Each row's
     * target is 43 for dialog 7 or 39 for dialog 8, which matches the two language commands in
     * setSlot.
     */
    public void drawPanelAt( int dialogId, final Banner banner, final int type,
            final int rows, final int param )
    {
        switch ( dialogId )
        {
            case 8:
            case 7:
                {
                    final String[][] languages = Strings.getLanguages();
                    banner.setCell( type, languages.length, param );
                    if ( dialogId == 7 )
                    {
                        dialogId = 43;
                    }
                    else
                    {
                        dialogId = 39;
                    }
                    for ( int i = 0; i < languages.length; ++i )
                    {
                        banner.showMenu( i, 0, languages[i][0], null, dialogId );
                    }
                    break;
                }
            default:
                banner.setCell( type, rows, param );
                break;
        }
    }

    /**
     * A sprite replaces the title text: the text is passed only when animationPlayer is null.
     */
    public void addPanelText( final int dialogId, final Banner banner, final String text,
            final AnimationPlayer animationPlayer, final int style )
    {
        String title = null;
        if ( animationPlayer == null )
        {
            title = text;
        }
        banner.setTitle( title, animationPlayer, style );
    }

    /**
     * Same rule as addPanelText, with an image instead of a sprite.
     */
    public void addPanelImage( final int dialogId, final Banner banner, final String text,
            final Image image, final int style )
    {
        String title = null;
        if ( image == null )
        {
            title = text;
        }
        banner.showMessage( title, image, style );
    }

    public void addPanelRect( final int dialogId, final Banner banner, final int command,
            final int side )
    {
        banner.selectItem( command, side );
    }

    public void addPanelItem( final int dialogId, final Banner banner, final int row,
            final int kind, final String text, final AnimationPlayer animationPlayer,
            final Image[] images, final int target )
    {
        // Disabled rows are never added. An animated row uses setItem, a static row uses showMenu
        // with its images.
        if ( this.isMenuItemEnabled( dialogId, row ) )
        {
            if ( animationPlayer != null )
            {
                banner.setItem( row, kind, text, animationPlayer, target );
            }
            else
            {
                banner.showMenu( row, kind, text, images, target );
            }
            if ( dialogId == 0 )
            {
                boolean animate = false;
                // Row 1 of dialog 0 is animated with six frame durations and the DCArray sequence,
                // and adding it sets seenHint.
                if ( row == 1 )
                {
                    animate = true;
                    SudokuScreen.seenHint = true;
                }
                if ( animate )
                {
                    banner.setFrameDurations( row, new int[] { 300, 300, 300, 300, 1000, 300 } );
                    banner.setFrameSequence( row, DCArray.sequence );
                }
            }
        }
    }

    public void addPanelDetail( final int dialogId, final Banner banner, final int row,
            final String text, final AnimationPlayer animationPlayer,
            final Image[] images, final String[] labels,
            final AnimationPlayer labelPlayer, final Image[] labelImages, final int target )
    {
        if ( this.isMenuItemEnabled( dialogId, row ) )
        {
            // The static form is used only when neither the row nor its label has an animation.
            if ( animationPlayer == null && labelPlayer == null )
            {
                banner.setDetail( row, text, images, labels, labelImages, target );
            }
            else
            {
                banner.setAnimatedDetail( row, text, animationPlayer, labels, labelPlayer, target );
            }
        }
    }

    public void showPanel( final int dialogId, final Banner banner, final int style )
    {
        banner.setStyle( style );
    }

    public void attachPanel( final int dialogId, final Banner banner )
    {
        // Banners of type 4 or 5 are sized to their preferred size and centred in the area above
        // the softkey bar; other banners fill the screen. For example, a 240 x 320 screen with a
        // 40-pixel bar and a 200 x 100 banner gives x 20 and y 90.
        final int screenWidth = Strings.getScreenWidth();
        final int screenHeight = Strings.getScreenHeight();
        int x = 0;
        int y = 0;
        int width = screenWidth;
        int height = screenHeight;
        if ( this.isStandardSlot( banner ) )
        {
            final int maxWidth = Strings.getScreenWidth();
            final int maxHeight = Strings.getScreenHeight() - Strings.getSoftkeyBarHeight();
            width = banner.getPreferredWidth( maxWidth );
            height = banner.getPreferredHeight( width, maxHeight );
            x = ( maxWidth - width ) >> 1;
            y = ( maxHeight - height ) >> 1;
        }
        banner.setBounds( x, y, width, height );
    }

    /**
     * Slots 45, 61, 6 and 7 return false; every other slot returns true.
     */
    public boolean isSlotLocked( final int slot )
    {
        boolean result = true;
        switch ( slot )
        {
            case 45:
            case 61:
                result = false;
                break;
            case 6:
                result = false;
                break;
            case 7:
                result = false;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Draws the loading screen: a fill with packed RGB 6209524, the splash sprite centred, and
     * string 27 with the percentage 30 pixels above the bottom. For example, percent 45 appends "
     * 45%" to that text.
     */
    public void paintAll( final Graphics graphics, final int percent )
    {
        final int width = Strings.getScreenWidth();
        final int height = Strings.getScreenHeight();
        graphics.setColor( 6209524 );
        graphics.fillRect( 0, 0, width, height );
        if ( SudokuScreen.splashSprite != null )
        {
            SudokuScreen.splashSprite.drawAt( width >> 1, height >> 1 );
        }
        defaultFont.drawString( graphics, new StringBuffer()
                .append( Strings.getString( 27 ) ).append( " " )
                .append( percent ).append( "%" ).toString(), width >> 1, height - 30, 17 );
    }

    /**
     * Prepares a new game from state 6 or 7. It clears GameView queues, keeps the state for
     * isSlotEnabled, sets session mode 0 for state 6 and 1 for anything else, syncs the menu
     * cursor, and clears GameEngine.loaded so the next group 2 load reloads resources.
     */
    public void onRelease( final int currentState )
    {
        GameView.clearQueues();
        this.stateCode = currentState;
        GameEngine.sessionMode = ( ( currentState == 6 ) ? 0 : 1 );
        GameMenu.savedCursor = GameEngine.levelType;
        GameEngine.loaded = false;
    }

    // Tiles the three-part border sprite (left, repeated middle, right) row by row
    public static void drawBorder( Graphics graphics, int x, int y, int width, int height, int anchor )
    {
        int left = x;
        // Rows advance by borderHeight while a row starts no lower than y + height - borderHeight
        // / 2. For y 0, height 100 and borderHeight 20, rows are drawn at 0, 20, 40, 60 and 80.
        for ( int row = y; row <= y + height - ( borderHeight >> 1 ); row += borderHeight )
        {
            int pieceX = left;
            // Horizontal extent comes from the screen width with x as the margin on both sides.
            // With a 240-wide screen, x 10 and 16-pixel pieces: innerWidth 220, span 188, startX
            // 26, 12 middle pieces, and the right piece at 214.
            int innerWidth = Strings.getScreenWidth() - 2 * pieceX;
            borderSprite.setPlayback( 0, 0, true );
            // In a tutorial every piece of the border is drawn 28 pixels lower.
            if ( SudokuGame.tutorial )
            {
                borderSprite.draw( graphics, pieceX, row + 28 );
            }
            else
            {
                borderSprite.draw( graphics, pieceX, row );
            }
            int span = innerWidth - borderSprite.getWidth() * 2;
            int startX = pieceX + borderSprite.getWidth();
            borderSprite.setPlayback( 1, 0, true );
            // Middle pieces are repeated from startX while the offset stays below span, so the
            // last one can reach past span by up to one piece width.
            for ( int offset = 0; offset < span; offset += borderSprite.getWidth() )
            {
                if ( SudokuGame.tutorial )
                {
                    borderSprite.draw( graphics, startX + offset, row + 28 );
                }
                else
                {
                    borderSprite.draw( graphics, startX + offset, row );
                }
            }
            borderSprite.setPlayback( 2, 0, true );
            if ( SudokuGame.tutorial )
            {
                borderSprite.draw( graphics, Strings.getScreenWidth() - startX, row + 28 );
            }
            else
            {
                borderSprite.draw( graphics, Strings.getScreenWidth() - startX, row );
            }
        }
    }
}
