/**
 * Animates an AnimationPlayer along a straight line from an origin for a set duration: advance
 * adds elapsed time and stops the tween once it reaches duration. While running, apply computes
 * the distance travelled from speed and optional acceleration, adds a drift that grows with the
 * square of elapsed time, seeks the target to the same fraction of its own duration and draws it
 * offset by cx and cy. setSpeed clamps against the current range, so setSpeedRange must come
 * first.
 */
public class Tween
{
   private AnimationPlayer target;
   private boolean  running;
   private int      elapsed;
   private int duration;
   private int    speed;
   private int  originX;
   private int  originY;
   private int    accel;
   private int  cosAngle;
   private int  sinAngle;
   private int   driftX;
   private int   driftY;
   private int minSpeed;
   private int maxSpeed;

   public void setDuration(int dur)
   {
      duration = dur;
   }

   public void setTarget(AnimationPlayer dest)
   {
      target = dest;
   }

   public void setOrigin(int x, int y)
   {
      originX = x;
      originY = y;
   }

   public void setRunning(boolean r)
   {
      running = r;
      if(!r)
         elapsed = 0;
   }

   public void setSpeed(int s)
   {
      speed = Math.min(maxSpeed, Math.max(minSpeed, s));
   }

   public void setAccel(int a)
   {
      accel = a;
   }

   public void setAngle(int deg)
   {
      int angle = deg * 65536 / 360;
      cosAngle = FixedMath.cos(angle);
      sinAngle = -FixedMath.sin(angle);
   }

   public void setDrift(int dx, int dy)
   {
      driftX = dx;
      driftY = dy;
   }

   public void setSpeedRange(int lo, int hi)
   {
      minSpeed = lo;
      maxSpeed = hi;
   }

   public void advance(int dt)
   {
      elapsed += dt;
      if(elapsed >= duration)
         setRunning(false);
   }

   public void apply(int cx, int cy)
   {
      if(running)
      {
         // cap is elapsed squared over 1024, the squared-time term shared by acceleration and
         // drift; elapsed 2048 gives 4096.
         int cap = elapsed * elapsed >> 10;
         int decel = 0;
         int rev = 0;
         // with acceleration the speed changes until it reaches the range limit, then stays there
         if(accel != 0)
         {
            if(accel > 0)
               rev = maxSpeed;
            else if(accel < 0)
               rev = minSpeed;
            // decel is when speed reaches the limit, (rev - speed) * 1024 / accel: speed 100,
            // maximum 300 and accel 200 give 1024; a speed already at the limit gives 0 and the
            // constant-speed formula.
            decel = (rev - speed << 10) / accel;
         }
         int dist = 0;
         if(decel == 0)
            dist = speed * elapsed >> 10;
         else if(elapsed < decel)
            dist = (elapsed * speed >> 10) + (accel * cap >> 11);
         else
            dist = (decel * speed >> 10) + (accel * (decel * decel >> 10) >> 11) + ((elapsed - decel) * rev >> 10);
         int bx = originX + (cosAngle * dist >> 15);
         int by = originY + (sinAngle * dist >> 15);
         int dx = bx + (driftX * cap >> 11);
         int dy = by + (driftY * cap >> 11);
         // Elapsed time is scaled to the target's own duration: 500 of 1000 with a target lasting
         // 2000 seeks to 1000.
         int frameTime = elapsed * target.getDuration() / duration;
         target.seek(frameTime);
         target.drawAt(dx + cx, dy + cy);
      }
   }

   public boolean isRunning()
   {
      return running;
   }
}
