/**
 * A particle emitter of an Animation part. Every interval ms after delay it starts a Tween, up to
 * count at a time, on one of its players chosen at random. The start point moves from (startX,
 * startY) to (endX, endY) over duration and is offset by a random point of the box; the angle lies
 * between minX and maxX degrees, the speed between speedX and speedY within minY to maxY, the
 * acceleration is accelX and lifetime the particle life. flipX and flipY mirror the angle.
 * duration 0 emits without end; a looping unit starts again after duration.
 */
public class Unit
{
   private int boxX;
   private int boxY;
   private int boxW;
   private int boxH;
   private AnimationPlayer[] players;
   private boolean anchored;
   private boolean looping;
   private boolean flipX;
   private boolean flipY;
   private boolean visible;
   private int startX;
   private int startY;
   private int endX;
   private int endY;
   private int minX;
   private int minY;
   private int maxX;
   private int maxY;
   private int count;
   private int speedX;
   private int speedY;
   private int accelX;
   private int accelY;
   private int duration;
   private int delay;
   private int interval;
   private int lifetime;

   private Tween[] tweens;
   private int time;
   private int nextSpawn;
   private int offsetX;
   private int offsetY;

   public Unit(int x, int y, int w, int h)
   {
      boxX = x;
      boxY = y;
      boxW = w;
      boxH = h;
   }

   /**
    * Same settings and players, with no particles running.
    */
   public Unit copy()
   {
      Unit u = new Unit(boxX, boxY, boxW, boxH);
      u.players = players;
      u.anchored = anchored;
      u.looping = looping;
      u.flipX = flipX;
      u.flipY = flipY;
      u.visible = visible;
      u.startX = startX;
      u.startY = startY;
      u.endX = endX;
      u.endY = endY;
      u.minX = minX;
      u.minY = minY;
      u.maxX = maxX;
      u.maxY = maxY;
      u.count = count;
      u.speedX = speedX;
      u.speedY = speedY;
      u.accelX = accelX;
      u.accelY = accelY;
      u.duration = duration;
      u.delay = delay;
      u.interval = interval;
      u.lifetime = lifetime;
      return u;
   }

   public boolean isAnchored()
   {
      return anchored;
   }

   private static int random(int lo, int hi)
   {
      if(hi < lo)
      {
         int t = lo;
         lo = hi;
         hi = t;
      }
      return lo + FixedMath.nextBounded(hi - lo + 1);
   }

   /**
    * Advances the running particles by dt and starts new ones; x and y offset the start points.
    */
   public void update(int dt, int x, int y)
   {
      offsetX = x;
      offsetY = y;
      if(tweens == null)
      {
         tweens = new Tween[count > 0 ? count : 0];
         for(int i = 0; i < tweens.length; ++i)
            tweens[i] = new Tween();
         time = 0;
         nextSpawn = delay;
      }
      for(int i = 0; i < tweens.length; ++i)
         if(tweens[i].isRunning())
            tweens[i].advance(dt);
      time += dt;
      if(duration > 0 && time - delay >= duration)
      {
         if(!looping)
            return;
         time -= duration;
         nextSpawn = delay;
      }
      while(time >= nextSpawn && players != null && players.length > 0)
      {
         spawn();
         nextSpawn += interval > 0 ? interval : 1000;
      }
   }

   private void spawn()
   {
      for(int i = 0; i < tweens.length; ++i)
      {
         Tween t = tweens[i];
         if(t.isRunning())
            continue;
         int progress = 0;
         if(duration > 0)
            progress = ((time - delay) << 10) / duration;
         int sx = startX + ((endX - startX) * progress >> 10) + random(0, boxW) + boxX;
         int sy = startY + ((endY - startY) * progress >> 10) + random(0, boxH) + boxY;
         int angle = random(minX, maxX);
         if(flipX)
            angle = 180 - angle;
         if(flipY)
            angle = -angle;
         t.setTarget(players[FixedMath.nextBounded(players.length)]);
         t.setOrigin(sx + offsetX, sy + offsetY);
         t.setSpeedRange(minY, maxY);
         t.setSpeed(random(speedX, speedY));
         t.setAccel(accelX);
         t.setAngle(angle);
         t.setDrift(0, accelY);
         t.setDuration(lifetime > 0 ? lifetime : 1000);
         t.setRunning(true);
         return;
      }
   }

   public void drawAt(int x, int y)
   {
      if(!visible || tweens == null)
         return;
      for(int i = 0; i < tweens.length; ++i)
         if(tweens[i].isRunning())
            tweens[i].apply(x, y);
   }

   public void setPlayers(AnimationPlayer[] p)
   {
      players = p;
   }

   public void setAnchored(boolean b)
   {
      anchored = b;
   }

   public void setLooping(boolean b)
   {
      looping = b;
   }

   public void setFlipX(boolean b)
   {
      flipX = b;
   }

   public void setFlipY(boolean b)
   {
      flipY = b;
   }

   public void setVisible(boolean b)
   {
      visible = b;
   }

   public void setStartX(int v)
   {
      startX = v;
   }

   public void setStartY(int v)
   {
      startY = v;
   }

   public void setEndX(int v)
   {
      endX = v;
   }

   public void setEndY(int v)
   {
      endY = v;
   }

   public void setMinX(int v)
   {
      minX = v;
   }

   public void setMinY(int v)
   {
      minY = v;
   }

   public void setMaxX(int v)
   {
      maxX = v;
   }

   public void setMaxY(int v)
   {
      maxY = v;
   }

   public void setCount(int v)
   {
      count = v;
   }

   public void setSpeedX(int v)
   {
      speedX = v;
   }

   public void setSpeedY(int v)
   {
      speedY = v;
   }

   public void setAccelX(int v)
   {
      accelX = v;
   }

   public void setAccelY(int v)
   {
      accelY = v;
   }

   public void setDuration(int v)
   {
      duration = v;
   }

   public void setDelay(int v)
   {
      delay = v;
   }

   public void setInterval(int v)
   {
      interval = v;
   }

   public void setLifetime(int v)
   {
      lifetime = v;
   }
}
