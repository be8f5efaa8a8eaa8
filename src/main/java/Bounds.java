/**
 * Holds a rectangle as a mutable top-left corner plus a Size. contains checks that a given
 * rectangle lies wholly inside it, and isClearOf passes the same data to the static areSeparated
 * overlap test.
 */
public final class Bounds {
   private int left;
   private int top;
   private Size size;

   public Bounds() {
      this.size = new Size();
   }

   /**
    * Stores the given Size object itself, so this Bounds and the caller share it; a null size is
    * kept and fails only when a width or height is read.
    */
   public Bounds(Size size) {
      this.left = 0;
      this.top = 0;
      this.size = size;
   }

   public Bounds(int left, int top, int width, int height) {
      this.left = left;
      this.top = top;
      this.size = new Size(width, height);
   }

   /**
    * Builds a new Size from the other's width and height, so the copy does not share a Size object
    * with the original.
    */
   public Bounds(Bounds other) {
      this(other.left, other.top, other.size.getWidth(), other.size.getHeight());
   }

   public final Size getSize() {
      return this.size;
   }

   public final int getLeft() {
      return this.left;
   }

   public final int getTop() {
      return this.top;
   }

   public final void setLeft(int left) {
      this.left = left;
   }

   public final void setTop(int top) {
      this.top = top;
   }

   /**
    * Edges are inclusive: bounds (0,0,10,10) contain (5,5,5,5), since 0+10 >= 5+5 on both axes,
    * but not (5,5,6,5), since 10 < 11.
    */
   public final boolean contains(int x, int y, int w, int h) {
      return this.left <= x && this.top <= y && this.left + this.size.getWidth() >= x + w && this.top + this.size.getHeight() >= y + h;
   }

   /**
    * This rectangle goes to areSeparated first and the given one second, so a zero-width or
    * zero-height rectangle on either side counts as clear.
    */
   public final boolean isClearOf(int x, int y, int w, int h) {
      int width = this.size.getWidth();
      int height = this.size.getHeight();
      return areSeparated(this.left, this.top, width, height, x, y, w, h);
   }

   // True unless both rectangles are non-empty and overlap each other.
   public static boolean areSeparated(int left1, int top1, int width1, int height1, int left2, int top2, int width2, int height2) {
      if(width2 > 0 && height2 > 0 && width1 > 0 && height1 > 0) {
         int right2 = width2 + left2;
         int bottom2 = height2 + top2;
         int right1 = width1 + left1;
         int bottom1 = height1 + top1;
         // The right<left and bottom<top alternatives accept an edge that wrapped past
         // Integer.MAX_VALUE. Touching edges do not count: (0,0,10,10) and (10,0,5,5) give true.
         return !((right2 < left2 || right2 > left1) && (bottom2 < top2 || bottom2 > top1) && (right1 < left1 || right1 > left2) && (bottom1 < top1 || bottom1 > top2));
      } else {
         return true;
      }
   }
}
