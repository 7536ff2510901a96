/**
 * Counts tenths of a second for the canvas message, checking every 100 ms. The count restarts
 * whenever the message start time changes, so a newer message extends the display. Once the count
 * reaches the duration divided by 100, the thread hides the message and repaints.
 */
final class MessageTimerThread extends Thread
{
   private long lastStartTime;
   private BaseCanvas canvas;

   MessageTimerThread(BaseCanvas canvas)
   {
      this.canvas = canvas;
      this.lastStartTime = BaseCanvas.getMessageStartTime(canvas);
   }

   public final void run()
   {
      int elapsedTime = 0; // in tenths of a second
      while (true)
      {
         if (lastStartTime != BaseCanvas.getMessageStartTime(canvas))
         { // time reset
            elapsedTime = 0;
            lastStartTime = BaseCanvas.getMessageStartTime(canvas);
         }
         if (elapsedTime >= (BaseCanvas.getMessageDuration(canvas) / 100))
            break;
         try
         {
            sleep(100);
         }
         catch (InterruptedException e)
         {
         }
         elapsedTime++;
      }
      BaseCanvas.hideMessage(canvas);
      canvas.repaint();
   }

}
