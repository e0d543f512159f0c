/**
 * One segment record of an Animation part, kept as read: position, size and type.
 */
public class Segment
{
   public int x;
   public int y;
   public int w;
   public int h;
   public int type;

   public Segment(int x, int y, int w, int h, int type)
   {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.type = type;
   }
}
