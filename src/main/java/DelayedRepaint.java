/**
 * Waits 600 ms on its own thread, then clears the owner's last key and key index and repaints it.
 * Any exception, including an interrupt during the sleep, is swallowed.
 */
final class DelayedRepaint implements Runnable {
   
   final Object token;
   final IconResources owner;

   private DelayedRepaint(IconResources owner) {
      this.owner = owner;
      this.token = "killtoken";
   }

   public final void run() {
      try {
         // Wait briefly, then update the owner's state and redraw it
         Thread.sleep(600L);
         IconResources.clearLastKey(this.owner);
         IconResources.clearKeyIndex(this.owner);
         this.owner.repaint();
      } catch (Exception e) {}

   }

   /**
    * Ignores the byte argument and only passes the owner on.
    */
   DelayedRepaint(IconResources owner, byte unused) {
      this(owner);
   }
}
