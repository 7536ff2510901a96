/**
 * One key button of the on-screen keyboard. The constructor leaves pressed false.
 */
final class ExceptionRange {

   public short keyCode;

   public int x;

   public int y;

   public int width;

   public int height;

   public boolean pressed;

   public ExceptionRange(short keyCode, int x, int y, int width, int height) {
      this.keyCode = keyCode;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
