/**
 * Runs on its own thread, started by TextViewer.startAutoScroll. It first animates toward the
 * stored scroll target. It then pulls the offset back into the range from 0 to the content height
 * minus the view height. Finally it clears the viewer's scrolling flag.
 */
final class AutoScrollTask implements Runnable {

   private TextViewer viewer;

   AutoScrollTask(TextViewer obj) {
      this.viewer = obj;
   }

   public final void run() {
	  // Smooth scroll to target
	  TextViewer.animateScroll(this.viewer, TextViewer.getScrollTarget(this.viewer));
     // If the content fits in the view, or the offset is negative, the offset is brought back to
     // 0.
     if(this.viewer.scrollOffset < 0 || this.viewer.lines.size() * this.viewer.lineHeight <= this.viewer.viewHeight) {
    	 // Smooth scroll to top
    	 TextViewer.animateScroll(this.viewer, -this.viewer.scrollOffset);
      } else if(this.viewer.scrollOffset > this.viewer.lines.size() * this.viewer.lineHeight - this.viewer.viewHeight) {
 
    	  // Smooth scroll back to the bottom limit
    	  TextViewer.animateScroll(
            this.viewer,
            this.viewer.lines.size() * this.viewer.lineHeight - this.viewer.viewHeight - this.viewer.scrollOffset);
      }

      // The flag is cleared last, so startAutoScroll starts no second thread while this one is
      // still animating.
      this.viewer.scrolling = false;
   }
}
