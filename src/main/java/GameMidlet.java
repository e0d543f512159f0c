/*
 * Runs the game loop by having run() queue itself again with Display.callSerially after each pass.
 * The first pass initializes the timer and Strings; later passes handle a pending resume and then,
 * unless paused or quitting, advance the frame timer, tick the clock, call the subclass update and
 * flush. startApp, pauseApp and destroyApp mostly set flags that run reads, and repaintQueued,
 * changed under synchronized(this), keeps startApp from queuing a pass while one is pending.
 * onEvent receives 2 at first init, 1 on resume, 0 on pause and 3 on shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
   private long startTime;
   private int frameIndex;
   /**
    * Ring of the last eight raw frame deltas; frameIndex is the next slot and frameTimeSum the sum
    * of those deltas capped at 500 ms.
    */
   private int[] frameTimes;
   private int   frameTimeSum;
   private boolean started;
   private boolean initialized;
   protected boolean quitting;
   private boolean destroyed;
   private boolean paused;
   private boolean  resumePending;
   private boolean repaintQueued;
   private static GameMidlet instance;
   private static Thread gameThread;
   private static boolean  skipNextTick;
   private boolean exitRequested = false;
   private static boolean pendingFlag;

   protected GameMidlet()
   {
      instance = this;
      Strings.setMidlet(this);
   }

   public static GameMidlet getInstance()
   {
      return instance;
   }

   public void run()
   {
      try
      {
         if(!exitRequested)
         {
            if(!initialized)
            {
               // Allocated before resetTimer, which writes into it.
               frameTimes = new int[8];
               resetTimer();
               Strings.initialize();
               onEvent(2);
               initialized = true;
            }
            if(resumePending)
            {
               onEvent(1);
               Strings.setState(1);
               paused = false;
               resumePending = false;
               Strings.flush();
            }
            if(pendingFlag)
            {
            }
            if(!paused && !quitting)
            {
               // tickFrame runs first so lastFrameTime reads the delta it just stored; the clock
               // gets that raw delta, while update gets the capped eight-frame average.
               int frameTime = tickFrame();
               if(!skipNextTick)
                  Strings.getClock().tick(lastFrameTime());
               skipNextTick = false;
               update(frameTime);
               Strings.setState(2);
               Strings.flush();
            }
            Thread.yield();
         }
         else
         {
            Strings.stopAll();
            Strings.release();
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         // Once paused or quitting, the loop re-queues only for a resume that arrived meanwhile,
         // and otherwise clears repaintQueued so startApp can queue a fresh pass. An exception is
         // printed and, since this block still runs, the loop goes on.
         if(!quitting && !paused)
            Display.getDisplay(this).callSerially(this);
         else
            synchronized(this)
            {
               if(resumePending && !quitting)
                  Display.getDisplay(this).callSerially(this);
               else
                  repaintQueued = false;
            }
      }
      // destroyed is true only after destroyApp(true), which already sent event 3, so the shutdown
      // is not repeated.
      if(quitting && !destroyed)
      {
         Strings.stopAll();
         Strings.release();
         onEvent(3);
         notifyDestroyed();
      }
   }

   protected void destroyApp(boolean unconditional)
   {
      Strings.stopAll();
      Strings.release();
      destroyed = unconditional;
      quitting = true;
      if(unconditional)
      {
         onEvent(3);
         try
         {
            if(gameThread != null)
            {
               gameThread.join();
               gameThread = null;
            }
         }
         catch(Exception ex)
         {
         }
      }
   }

   protected void pauseApp()
   {
      if(!paused)
      {
         Strings.suspend();
         Strings.stopAll();
         onEvent(0);
         Strings.setState(0);
         paused = true;
      }
   }

   protected void startApp()
   {
      if(started && paused)
      {
         startTime = System.currentTimeMillis();
         resumePending = true;
         synchronized(this)
         {
            if(paused && !repaintQueued)
            {
               repaintQueued = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
      }
      else if(!started)
      {
         Strings.setup(true);
         synchronized(this)
         {
            if(!repaintQueued)
            {
               repaintQueued = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
         started = true;
      }
   }

   public abstract void paint(Graphics g);

   public abstract void update(int dt);

   public abstract void onKey(int key, int action);

   public abstract void onEvent(int evt);

   public abstract String[][] getMenuItems();

   public abstract String getText(int id, int loc, int width);

   public PaintTarget createControls()
   {
      return new Banner();
   }

   public void resetTimer()
   {
      startTime = System.currentTimeMillis();
      frameIndex = 0;
      for(int i = 0; i < 8; ++i)
         frameTimes[i] = 0;
      frameTimeSum = 0;
   }

   // Returns the average of the last eight frame times, each capped at 500 ms.
   protected int tickFrame()
   {
      long now = System.currentTimeMillis();
      int delta = (int)(now - startTime);
      startTime = now;
      // Slots hold raw deltas, so the old value is capped again before subtracting: eight 40 ms
      // frames sum to 320 and average 40, and a 900 ms frame makes the sum 320 - 40 + 500 = 780,
      // averaging 97.
      frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
      frameTimeSum += Math.min(delta, 500);
      frameTimes[frameIndex] = delta;
      frameIndex = (frameIndex + 1) & 0x7;
      return frameTimeSum >> 3;
   }

   public int lastFrameTime()
   {
      int idx = frameIndex - 1;
      if(idx < 0)
         idx = 7;
      return frameTimes[idx];
   }

   public void paintOverlay(Graphics g)
   {
   }

   public static void show(Displayable next)
   {
      Display.getDisplay(instance).setCurrent(next);
   }

   public static boolean openUrl(String url)
   {
      boolean ok = true;
      try
      {
         int changes = 0;
         // A true result means the MIDlet must exit for the request to proceed, so quitting is
         // set; false is returned only when an exception is thrown.
         if(instance.platformRequest(url))
            instance.destroyApp(false);
      }
      catch(Exception ex)
      {
         ok = false;
      }
      return ok;
   }

   public static void requestSkip()
   {
      skipNextTick = true;
   }

   // run repaints after every frame, so a request needs no work of its own.
   public void requestRepaint()
   {
   }
}
