import java.util.TimerTask;

final class RepeatKeyTask extends TimerTask
{
   private BaseCanvas canvas;

   RepeatKeyTask(BaseCanvas canvas)
   {
      this.canvas = canvas;
   }

   public final void run()
   {
      // This runs on the timer thread, and a tick that falls during paint is dropped rather than
      // delayed.
      if (!canvas.paintComplete)
         return; // Ignore input while paint() running
      canvas.onKeyAction(BaseCanvas.getLastKey(canvas)); // Allow user to take keyRepeat actions
      canvas.repaint();
   }
}
