/*
 * Shows read-only text wrapped to the screen width, between a title bar and a footer bar. The
 * visible text area is kept in an offscreen image. scrollBy shifts that image and draws only the
 * newly exposed strip of lines. drawContent combines the title bar, image, scroll bar and footer.
 * Keys and drags scroll in 5-pixel steps, while page and jump keys and pointer release start an
 * AutoScrollTask thread. That thread animates through animateScroll and uses the scrolling flag to
 * keep only one animation running.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextViewer extends BaseCanvas {
   
   private Image buffer;
   Vector lines;
   int scrollOffset;
   private int viewWidth;
   int viewHeight;
   private MethodEditor owner;
   private boolean ready;
   boolean scrolling 		 = false;
   private int scrollTarget	 = 0;
   int lineHeight;

   public TextViewer(MethodEditor owner, String title, String content) {
      this.owner = owner;
      this.setFullScreenMode(true);
      this.viewWidth = this.getWidth();
      // Leaves one row for the title bar and one for the footer bar.
      this.viewHeight = this.getHeight() - this.getRowHeight() * 2;
      this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
      this.lineHeight = this.font.getHeight();
      this.setTitle(title);
      this.lines = Util.wrapText(this.font, content, this.getWidth() - 8);
      // While ready is false, scrollBy(0) clears the whole image and draws every line within the
      // first view height.
      this.ready = false;
      this.scrollBy(0);
      this.ready = true;
      this.repaint();
   }

   protected final void drawContent(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setFont(this.font);
      int rowHeight = this.getRowHeight();
      Util.drawGradient(g, 0, 0, this.viewWidth, rowHeight, 1212368, rowHeight, true);
      g.drawImage(this.owner.app.icons[7], rowHeight >> 1, rowHeight >> 1, 3);
      g.setColor(16777215);
      g.drawString(this.ellipsize(this.getTitle(), rowHeight), rowHeight, 2, 20);
      g.translate(0, this.getRowHeight());
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.drawImage(this.buffer, 0, 0, 20);
      int maxHeight;
      int scrollHeight;
      int scrollBarTop;
      // The bar appears only when the content is taller than the view, which also keeps the
      // divisor used for scrollBarTop positive.
      if(this.lines.size() * this.lineHeight > this.viewHeight) {
         // Draw the scroll bar background
         g.setColor(13158600);
         g.fillRect(this.getWidth() - 3, 0, 3, this.viewHeight);
         
         // Draw the scroll bar thumb
         g.setColor(0);
         maxHeight = this.viewHeight;
         // The thumb length is proportional to how much of the content is visible: a view of 200
         // over content of 800 gives a 50-pixel thumb. It is never shorter than one line.
         scrollHeight = maxHeight * maxHeight / (this.lines.size() * this.lineHeight);
         if(scrollHeight < this.lineHeight) {
            scrollHeight = this.lineHeight;
         }

         // With an offset of 300, a thumb of 50 and content of 800, the thumb top is
         // (200-50)*300/600 = 75.
         scrollBarTop = (this.viewHeight - scrollHeight) * this.scrollOffset / (this.lines.size() * this.lineHeight - this.viewHeight);
         g.fillRect(this.getWidth() - 3, scrollBarTop, 3, scrollHeight);
      }

      // Cancels every translation so the footer is drawn in screen coordinates.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, this.viewWidth, this.getHeight());
      Util.drawGradient(g, 0, this.getHeight() - rowHeight, this.viewWidth, rowHeight, 1212368, 0, true);
      g.setColor(16777215);
      g.drawString(Main.strings.getString(91), this.getWidth() - 1, this.getHeight() - 2, 40);
   }

   /**
    * startX is a vertical delta in pixels, and a positive value moves the text up. The method is
    * synchronized because the AutoScrollTask thread and input events both call it.
    */
   private synchronized void scrollBy(int startX) {
      this.scrollOffset += startX;
      Graphics buffered_g = this.buffer.getGraphics();
      buffered_g.setFont(this.font);
      
      // For a shift smaller than the view, the existing pixels are moved and only the exposed
      // strip is blanked. A larger shift, or the first call, redraws everything.
      if(this.ready && startX > -this.viewHeight && startX < this.viewHeight) {
         // Scroll content in buffer
         buffered_g.copyArea(0,
        		   startX > 0 ? startX : 0,
        		   this.viewWidth,
        		   this.viewHeight - Math.abs(startX),
        		   0,
        		   startX > 0 ? 0 : Math.abs(startX),
        		   20);
         if(Math.abs(startX) != 0) {
            buffered_g.setColor(16777215);
            buffered_g.fillRect(0,
            		startX > 0 ? this.viewHeight - startX : 0,
            		this.viewWidth,
            		Math.abs(startX));
            // Clips the drawing of lines below to the exposed strip.
            buffered_g.setClip(0,
            		startX > 0 ? this.viewHeight - startX : 0,
            		this.viewWidth,
            		Math.abs(startX));
         }
      } else {
         // Full repaint of the buffer
         buffered_g.setColor(16777215);
         buffered_g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      }

      // minY and maxY give the top and height of the band to redraw, in content coordinates. After
      // a shift of 5 to offset 105 in a 200-pixel view, the band starts at 300 and is 5 pixels
      // tall.
      int minY = this.ready?this.scrollOffset + (startX > 0?this.viewHeight - startX:0):0;
      int maxY = this.ready?Math.abs(startX):this.viewHeight;
      if(startX != 0 || !this.ready) {
         buffered_g.setColor(4881627);
         // Draw visible lines
         for(int i = 0; i < this.lines.size(); ++i) {
            // Lines are in order, so the loop stops at the first line that starts below the band.
            if(i * this.lineHeight < minY + maxY && (i + 1) * this.lineHeight > minY) {
               buffered_g.drawString(this.lines.elementAt(i).toString(), 3, i * this.lineHeight - this.scrollOffset, 20);
            } else if(i * this.lineHeight > minY + maxY) {
               break;
            }
         }

      }
   }

   /**
    * Key -7 or 35 leaves the viewer, to a screen chosen by the owner's screenId. Keys 49 and 51
    * overshoot the top or bottom by 40 pixels, and AutoScrollTask then pulls the offset back into
    * range.
    */
   protected final void onKeyAction(int key) {
      switch(key) {
      	case -7:
      	case 35:
      		switch(this.owner.screenId) {
      			case 30:
      				this.owner.app.showMainList();
      				break;
      			case 31:
      			case 6:
      			case 11:
      			case 12:
      			case 13:
      				this.owner.showScreen(0);
      				break;
      			case 7:
      				this.owner.showScreen(5);
      				break;
      			default:
      				this.owner.display.setCurrent(this.owner.app.startScreen);
      		}
      		return;
      	case -4:
      	case 54:
      		this.startAutoScroll(this.viewHeight);
      		return;
      	case -3:
      	case 52:
      		this.startAutoScroll(-this.viewHeight);
      		return;
      	case -2:
      	case 56:
      		this.scrollBy(5);
      		return;
      	case -1:
      	case 50:
      		this.scrollBy(-5);
      		return;
      	case 49:
      		this.startAutoScroll(-this.scrollOffset - 40);
      		return;
      	case 51:
      		this.startAutoScroll(this.lines.size() * this.lineHeight - this.viewHeight - this.scrollOffset + 40);
      		return;
      }
   }
   private void startAutoScroll(int nY) {
      // Does nothing while an animation is running, or when all the text fits in the view.
      if(!this.scrolling && this.lines.size() * this.lineHeight > this.viewHeight) {
         this.scrolling = true;
         // AutoScrollTask reads this value back through getScrollTarget.
         this.scrollTarget = nY; 
         new Thread(new AutoScrollTask(this)).start();
      }
   }
   protected final void onPointerDragged(int x, int y) {
      // Scrolls only when recordGesturePoint accepts the point; a downward swipe moves toward the
      // top.
      if(recordGesturePoint(x, y)) {
         if(isSwipeDown()) {
            this.scrollBy(-5);
         } else if(isSwipeUp()) {
            this.scrollBy(5);
         }
      }
   }

   protected final void onPointerReleased(int x, int y) {
	   // With a target of 0, the thread only performs the clamping back into range.
	   this.startAutoScroll(0);
   }

   static int getScrollTarget(TextViewer obj) {
	   return obj.scrollTarget;
   }
   /**
    * Runs on the calling thread and sleeps 80 ms before each of 8 steps. The weights add up to 20,
    * so the total move is 20 times y/20. For y=200 the steps are 10, 20, 30, 40, 40, 30, 20 and
    * 10; for y=45 the total is 40.
    */
   static void animateScroll(TextViewer instance, int y) {
	      int[] scrollSpeeds = new int[]{1, 2, 3, 4, 4, 3, 2, 1};
	      int stepDistance   = y / 20;

	      for(int i = 0; i < scrollSpeeds.length; ++i) {
	         try {
	            Thread.sleep(80L);
	         } catch (InterruptedException e) {}

	         instance.scrollBy(scrollSpeeds[i] * stepDistance);
	         instance.repaint();
	      }

	   }
}
