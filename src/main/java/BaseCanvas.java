import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the base class for all of the applications Canvas class. It provides / overrides of {@link Canvas}'s
 * showNotify and hideNotify methods, as well as provides a unified method for handling all of your keyboard actions. It
 * also overrides getWidth and getHeight so that they reflect the size after switching full screen mode. Also see
 * {@link #drawContent(Graphics)}. To show a message that blended onto the canvas in the upper right corner for three
 * seconds with a rounded rectangle in the background, call {@link #showMessage(String)}.
 * 
 * There are methods for parsing and reacting to touch screen actions. For example, you can swipe left and the call
 * {@link #isSwipeLeft} to see if the user performed a left swipe.
 */
public abstract class BaseCanvas extends Canvas
{
   /**
    * getWidth and getHeight return these cached sizes, and only setFullScreenMode refreshes them.
    */
   private int canvasHeight = super.getHeight();
   private int canvasWidth = super.getWidth();
   private int lastKey = 0;
   /**
    * This stays false until the first paint finishes, so key presses and repeats that arrive
    * before then are dropped.
    */
   protected boolean paintComplete = false;
   protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private boolean messageVisible;
   private String[] messageLines;
   private int messageDuration;
   private long messageStartTime;
   /**
    * This is static, so all canvases share one gesture series of up to three (x, y) points.
    */
   private static int[][] pointerHistory = new int[3][2];
   private static short pointerCount = 0;

   /**
    * An image that is always drawn on top of the Canvas. It is always drawn at (0, 0) (the top-left corner).
    */
   public static Image overlayImage;

   protected final void showNotify()
   {
      stopRepeat();
      onShow();
   }

   protected void onShow()
   {
   }

   protected final void hideNotify()
   {
      stopRepeat();
      onHide();
   }

   protected void onHide()
   {
   }

   public final void setFullScreenMode(boolean enabled)
   {
      super.setFullScreenMode(enabled);
      canvasWidth = super.getWidth();
      canvasHeight = super.getHeight();
   }

   public final int getWidth()
   {
      return canvasWidth;
   }

   public final int getHeight()
   {
      return canvasHeight;
   }

   private void stopRepeat()
   {
      if (repeatTimer != null)
      {
         repeatTimer.cancel();
         repeatTimer = null;
      }
   }

   /**
    * If the overlay image is not null, it is drawn. Any clip or translation that is set up during drawContent is reset
    * before drawing the message and the overlay image.
    */
   protected final void paint(Graphics g)
   {
      // It is cleared for the whole paint, so key handling and the repeat task skip their work
      // meanwhile.
      paintComplete = false;
      try
      {
         drawContent(g);

         /* Reset clip and translation. */
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         // Undoing the current translation puts the origin back at (0, 0), so the message and
         // overlay use screen coordinates whatever drawContent left set.
         g.setClip(0, 0, canvasWidth, canvasHeight);

         /* Show current status in upper right hand corner. */
         if (messageVisible)
         {
            g.setFont(this.font);
            // A message of several lines spans the screen less 2 pixels each side, while a single
            // line shrinks to its text plus 4. On a 240 pixel screen a 100 pixel line gives width
            // 104 and x 134.
            int width = getWidth() - 4;
            if (messageLines.length == 1)
               width = font.stringWidth(messageLines[0]) + 4;
            int x = getWidth() - 2 - width;
            int y = 2;
            g.setColor(0xdfffff);
            g.fillRoundRect(x, y, width, font.getHeight() * messageLines.length, 5, 5);
            g.setColor(0xefad8c);
            g.drawRoundRect(x, y, width, font.getHeight() * messageLines.length, 5, 5);
            g.setColor(0x0000ff);
            for (int i = 0; i < messageLines.length; i++)
            {
               g.drawString(messageLines[i], x + 2, y + (i * font.getHeight()), Graphics.LEFT | Graphics.TOP);
            }
         }

         /* Draw the overlay image on top. */
         if (overlayImage != null)
            g.drawImage(overlayImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      }
      catch (Throwable e)
      {
      }

      // This is set even after a caught exception, so a failing drawContent cannot block input for
      // good.
      paintComplete = true;
   }

   /**
    * Subclasses should override this to draw strings and the like. Graphics subclasses will do well to use the getWidth
    * and getHeight methods, rather than those inherited from {@link Canvas}.
    * 
    * @param g
    *           The graphics object to draw to.
    */
   protected abstract void drawContent(Graphics g);

   public final int getRowHeight()
   {
      return font.getHeight() + 4;
   }

   /**
    * Cut text down with "..".
    * 
    * @param text
    *           The text to cut.
    * @param extra
    *           The number of extra pixels to omit.
    * @return The cut text.
    */
   protected final String ellipsize(String text, int extra)
   {
      String shortText;
      if (font.stringWidth(text) + extra > getWidth())
      {
         char[] c = text.toCharArray();
         // The count starts with the width of the two dots plus extra, so the kept characters and
         // ".." together fit in getWidth.
         int width = (font.charWidth('.') << 1) + extra;
         int i = 0;
         while (i < c.length)
         {
            width += font.charWidth(c[i]);
            i++;
            if (width > getWidth())
               break;
         }
         // i counts the overflowing character, so i - 1 drops it. With a 100 pixel screen, 2 pixel
         // dots and 10 pixel characters, nine are kept, 94 pixels in all. If the dots and extra
         // leave no room, only ".." remains.
         shortText = text.substring(0, i - 1);
         shortText = shortText + "..";
      }
      else
         shortText = text;
      return shortText;
   }

   private Timer repeatTimer = null;

   /**
    * Handles all keystrokes. It stops any running key repeat, calls {@link #onKeyAction(int)} and then starts a timer
    * that repeats the key action while the key is held down.
    */
   protected final void keyPressed(int keyCode)
   {
      try
      {
         // Cancelling first keeps at most one repeat timer running, even for two presses without a
         // release between them.
         stopRepeat();
   
         if (!paintComplete)
            return; // Ignore input while paint() running
   
         if (lastKey != keyCode)
         {
            lastKey = keyCode;
         }
   
         onKeyAction(keyCode);
   
         repeatTimer = new Timer();
         // The first repeat comes after 500 ms, then one every 20 ms with lastKey until a release,
         // a hide or the next press.
         repeatTimer.schedule(new RepeatKeyTask(this), 500, 20);
         repaint();
      }
      catch (Throwable e)
      {
         showMessage(e.toString());
      }
   }

   protected void onKeyAction(int keyCode)
   {
   }

   /**
    * Runs when the user releases a key. By default, prevents keyRepeat timers from intervening.
    */
   protected final void keyReleased(int keyCode)
   {
      // The repeat is stopped before the paint check, so a release always ends it, even mid-paint.
      stopRepeat();

      if (!paintComplete)
         return; // Ignore input while paint() running

      repaint();
   }

   /**
    * Does nothing.
    */
   protected final void keyRepeated(int keyCode)
   {
   }

   /**
    * Shows the string at the top of the canvas for three seconds.
    * 
    * @param s
    *           The string to show.
    */
   public final void showMessage(String s)
   {
      showMessageTimed(s, 3000);
   }

   /**
    * Show string for the given duration. Durations below 100 milliseconds keep the message shown indefinitely.
    * 
    * @param s
    *           The string text.
    * @param time
    *           The length of time to show, in milliseconds.
    */
   public final void showMessageTimed(String s, int time)
   {
      Font font = this.font;
      // Wrapped lines stay 4 pixels narrower than the box that paint draws for messages of several
      // lines.
      int maxLineWidth = getWidth() - 8; // leave some margins

      // List will hold the lines
      Vector list = new Vector();

      int lineStart = 0;
      int textLength = s.length();
      for (int i = 0; i < textLength; i++)
      {
         int cWidth = 0;
         int lastBreakingChar = -1; // reset line breaking char tracking

         // This loop measures one output line, and the outer i++ then steps past the point where
         // it stopped.
         for (; i < textLength; i++)
         {
            char c = s.charAt(i);
            // A trailing newline adds an empty last line, and an empty string gives one empty
            // line.
            if (c == '\n')
            {
               list.addElement(s.substring(lineStart, i)); // add an empty line
                                                           // or line with just
                                                           // the newline
               lineStart = i + 1;
               break; // break this inner loop, and continue with the outer loop
            }
            if (c == ' ')
            {
               lastBreakingChar = i;
            }
            cWidth += font.charWidth(c); // current width of the line
            if (cWidth > maxLineWidth)
            { // check if line is too long
               int lineEnd;
               // The line breaks at its last space; without one, the character before the
               // overflowing one starts the next line.
               if (lastBreakingChar != -1)
               {
                  lineEnd = lastBreakingChar;
               }
               else
               {
                  lineEnd = i - 1;
               }
               i = lineEnd;
               // add the line up to the last breaking char we found
               list.addElement(s.substring(lineStart, lineEnd));
               // prepare to continue
               lineStart = lineEnd;
               if (lastBreakingChar != -1)
                  lineStart++; // skip the space
               break; // get out of the for loop and continue in another line
            }
         }
      }
      // add the leftover string
      list.addElement(s.substring(lineStart, textLength));
      String[] sa = new String[list.size()];
      list.copyInto(sa); // copy the lines away from the list and into the
                         // arrays of strings

      this.messageLines = sa;
      // Below 100 ms the duration becomes Integer.MAX_VALUE, which MessageTimerThread counts as
      // about 21.5 million tenths of a second, roughly 24.8 days.
      messageDuration = time < 100 ? Integer.MAX_VALUE : time;
      messageStartTime = System.currentTimeMillis();
      // A running timer thread sees the new start time and restarts its count, so only the first
      // message of a visible run starts one.
      if (!messageVisible)
      {
         messageVisible = true;
         new MessageTimerThread(this).start();
      }
      repaint();
   }

   private static int[] pointOf(int x, int y)
   {
      int[] p = new int[2];
      p[0] = x;
      p[1] = y;
      return p;
   }

   /**
    * Maps a point in the bottom row of the screen to a soft key code. Subclasses may override this to map points to
    * other keys.
    * 
    * @return The keycode of the area that the point falls within, if one was found; or, 0.
    */
   protected int keyAtPoint(int x, int y)
   {
      // The soft key row is the bottom getRowHeight pixels, cut into thirds with 8 pixel gaps at
      // each boundary. At width 240, x below 72 gives -6, 89 to 151 gives -5 and 169 up gives -7;
      // all other points give 0.
      if (y > getHeight() - getRowHeight() && y <= getHeight())
      {
         if (x < (getWidth() / 3) - 8)
            return -6;
         else if (x > (getWidth() / 3) + 8 && x < ((getWidth() * 2) / 3) - 8)
            return -5;
         else if (x > ((getWidth() * 2) / 3) + 8)
            return -7;
      }
      return 0;
   }

   protected final void pointerPressed(int x, int y)
   {
      int[] p = pointOf(x, y);
      int key = keyAtPoint(p[0], p[1]);
      if (key != 0)
         keyPressed(key);
      else
         onPointerPressed(p[0], p[1]);

      repaint();
   }

   protected void onPointerPressed(int x, int y)
   {
   }

   protected final void pointerReleased(int x, int y)
   {
      int[] p = pointOf(x, y);
      int key = keyAtPoint(p[0], p[1]);
      if (key != 0)
         keyReleased(key);
      else
         onPointerReleased(p[0], p[1]);

      repaint();
   }

   protected void onPointerReleased(int x, int y)
   {
   }

   protected final void pointerDragged(int x, int y)
   {
      int[] p = pointOf(x, y);
      onPointerDragged(p[0], p[1]);

      repaint();
   }

   protected void onPointerDragged(int x, int y)
   {
   }

   /********************************************************************************************************************
    * Various functions for swipe actions on phones with touch screens.
    *******************************************************************************************************************/

   /**
    * Records a touch point for the swipe checks. After three points have been recorded, the next call starts a new
    * series.
    * 
    * @return True when this point is the third one of the series.
    */
   public static boolean recordGesturePoint(int x, int y)
   {

      // A fourth call clears the series and starts over, and unset entries read as 0.
      if (pointerCount >= 3)
      {
         for (int i = 0; i < pointerHistory.length; i++)
         {
            pointerHistory[i][0] = pointerHistory[i][1] = 0;
         }
         pointerCount = 0;
      }

      boolean lastPointCheckUD;
      lastPointCheckUD = (pointerCount == 2);

      pointerHistory[pointerCount][0] = x;
      pointerHistory[pointerCount][1] = y;
      pointerCount++;

      return lastPointCheckUD;
   }

   public static boolean isSwipeUp()
   {
      // This needs strictly decreasing y over all three points, since screen y grows downward; any
      // equal pair fails the check.
      if (pointerHistory[0][1] > pointerHistory[1][1]
            && pointerHistory[1][1] > pointerHistory[2][1])
         return true;
      else
         return false;
   }

   public static boolean isSwipeDown()
   {
      if (pointerHistory[0][1] < pointerHistory[1][1]
            && pointerHistory[1][1] < pointerHistory[2][1])
         return true;
      else
         return false;
   }

   public static boolean isSwipeLeft()
   {
      if (pointerHistory[0][0] > pointerHistory[1][0]
            && pointerHistory[1][0] > pointerHistory[2][0])
         return true;
      else
         return false;
   }

   public static boolean isSwipeRight()
   {
      if (pointerHistory[0][0] < pointerHistory[1][0]
            && pointerHistory[1][0] < pointerHistory[2][0])
         return true;
      else
         return false;
   }

   static int getLastKey(BaseCanvas canvas)
   {
      return canvas.lastKey;
   }

   static long getMessageStartTime(BaseCanvas canvas)
   {
      return canvas.messageStartTime;
   }

   static int getMessageDuration(BaseCanvas canvas)
   {
      return canvas.messageDuration;
   }

   static void hideMessage(BaseCanvas canvas)
   {
      canvas.messageVisible = false;
   }
}
