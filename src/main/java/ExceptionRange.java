/**
 * One exception handler entry. The constructor leaves visited false.
 */
final class ExceptionRange {

   public short kind;

   public int startPc;

   public int endPc;

   public int handlerPc;

   public int catchType;

   public boolean visited;

   public ExceptionRange(short kind, int startPc, int endPc, int handlerPc, int catchType) {
      this.kind = kind;
      this.startPc = startPc;
      this.endPc = endPc;
      this.handlerPc = handlerPc;
      this.catchType = catchType;
   }
}
