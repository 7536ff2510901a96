/*
 * Draws a scrollable, line-numbered listing of an AssemblyEditor's lines with a cursor, scrollbar,
 * header, soft-key footer and a TreeMenu drawn over it. Keys, taps and swipes go to the menu while
 * it is visible and otherwise move the cursor. Menu choices and shortcut keys both end in
 * onItemSelected. That method also switches views by replacing listState: the whole constant pool
 * list (mode 0), only Utf8_Info rows (mode 1) or all other rows (mode 2). linesPerPage is static,
 * so every instance shares the row count from the last sizeChanged.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

public final class ListingScreen extends BaseCanvas implements ItemListener {
   private EditorScreen app;
   private int width;
   private int height;
   private int lineHeight;
   private int headerHeight;
   /**
    * Shared by all instances and 0 until sizeChanged first runs, so the constructor's editor gets
    * whatever value was last computed.
    */
   private static int linesPerPage;
   AssemblyEditor listState;
   /**
    * Current view: 0 full pool, 1 Utf8_Info rows, 2 all other rows; starts at 0.
    */
   int mode;
   int lastReplaceCount;
   private TreeMenu menu;
   /**
    * Recomputed on each paint and reused by onPointerPressed to map a tap's x to a column.
    */
   private int labelWidth;

   public ListingScreen(EditorScreen app, Vector items) {
      this.app = app;
      this.setFullScreenMode(true);
      this.setTitle(app.midlet.classFile.getClassName());
      this.listState = new AssemblyEditor(items, linesPerPage);
      this.width = this.getWidth();
      this.height = this.getHeight();
      // Leaf ids are grouped by submenu in tens (21-23 view, 31-34 tools, 41-43 go to) and reach
      // onItemSelected through the listener.
      TreeNode[] viewItems = new TreeNode[]{
         new TreeNode(Main.strings.getString(230), 21),
         new TreeNode(Main.strings.getString(111), 22),
         new TreeNode(Main.strings.getString(112), 23)
      };
      TreeNode[] toolItems = new TreeNode[]{
         new TreeNode(Main.strings.getString(98), 31),
         new TreeNode(Main.strings.getString(15), 32),
         new TreeNode(Main.strings.getString(16), 33),
         new TreeNode(Main.strings.getString(17), 34)
      };
      TreeNode[] gotoItems = new TreeNode[]{
         new TreeNode(Main.strings.getString(18), 41),
         new TreeNode(Main.strings.getString(19), 42),
         new TreeNode(Main.strings.getString(30), 43)
      };
      TreeNode[] rootItems = new TreeNode[]{
         new TreeNode(Main.strings.getString(0), 1),
         new TreeNode(Main.strings.getString(229), viewItems),
         new TreeNode(Main.strings.getString(1), toolItems),
         new TreeNode(Main.strings.getString(2), gotoItems),
         new TreeNode(Main.strings.getString(132), 5),
         new TreeNode(Main.strings.getString(202), 6)
      };
      this.menu = new TreeMenu(rootItems, this.width, this.height);
      this.menu.setListener(this);
   }

   protected final void onShow() {
      // Line and header heights are only set in sizeChanged, so this redoes the layout when the
      // size differs from the one recorded.
      if (this.width != this.getWidth() || this.height != this.getHeight()) {
         this.sizeChanged(this.getWidth(), this.getHeight());
      }
   }

   protected final void sizeChanged(int newWidth, int newHeight) {
      this.width = newWidth;
      this.height = newHeight;
      this.lineHeight = super.font.getHeight();
      this.headerHeight = this.getRowHeight();
      // Rows fitting between header and footer. The division is integer, so height 320, header 20
      // and line height 16 give (320 - 40) / 16 = 17.
      linesPerPage = (int)Math.floor((double)((this.height - 2 * this.headerHeight) / this.lineHeight));
      this.listState.setVisibleRows(linesPerPage);
      this.menu.setSize(this.width, this.height);
   }

   protected final void drawContent(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setFont(super.font);
      Util.drawGradient(graphics, 0, 0, this.width, this.headerHeight, 1212368, this.headerHeight, true);
      // Anchor 3 is HCENTER | VCENTER, centring the icon in a header-sized square at the left. The
      // title starts to its right, anchored TOP | LEFT (20).
      graphics.drawImage(this.app.midlet.icons[3], this.headerHeight >> 1, this.headerHeight >> 1, 3);
      graphics.setColor(16777215);
      graphics.drawString(this.getTitle(), this.headerHeight, 2, 20);
      // Highlights the cursor row, rowInView rows below the header.
      Util.drawGradient(graphics, 0, this.headerHeight + this.listState.rowInView * this.lineHeight, this.width, this.lineHeight, 10461087, this.lineHeight >> 1, true);
      // The gutter fits the digits of the total line count plus 8 pixels, e.g. the width of "250"
      // for 250 lines.
      this.labelWidth = super.font.stringWidth(new Integer(this.listState.lines.size()).toString()) + 8;
      // Tabs and line breaks become spaces so each entry draws on one row and measured widths
      // match the drawn text.
      String currentLine = this.listState.lines.elementAt(this.listState.getCurrentLine()).toString().replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
      // keep the cursor column inside the visible text area
      if (super.font.substringWidth(currentLine, 0, this.listState.column) > this.listState.scrollLeft + this.width - this.labelWidth - 12) {
         // Scrolls right just enough to put the cursor 12 pixels inside the right edge. The else
         // branch scrolls left so the cursor sits at the text's left edge.
         this.listState.scrollLeft = super.font.substringWidth(currentLine, 0, this.listState.column) - this.width + this.labelWidth + 12;
      } else if (super.font.substringWidth(currentLine, 0, this.listState.column) < this.listState.scrollLeft) {
         this.listState.scrollLeft = super.font.substringWidth(currentLine, 0, this.listState.column);
      }

      graphics.setColor(0);
      int line = 0;

      while (this.listState.lines.size() > line + this.listState.scrollTop && line < linesPerPage) {
         graphics.drawString(this.listState.lines.elementAt(line + this.listState.scrollTop).toString().replace('\r', ' ').replace('\n', ' ').replace('\t', ' '), this.labelWidth - this.listState.scrollLeft + 1, this.headerHeight + line * this.lineHeight, 20);
         line++;
      }

      graphics.setColor(14737632);
      // Filled after the text, so text scrolled left is covered by the gutter.
      graphics.fillRect(0, this.headerHeight, this.labelWidth, this.height - 2 * this.headerHeight);
      graphics.setColor(0);
      line = 0;

      while (this.listState.lines.size() > line + this.listState.scrollTop && line < linesPerPage) {
         // Numbers are zero-based and anchored TOP | RIGHT (24) against the gutter's right edge.
         graphics.drawString(new StringBuffer(String.valueOf(new Integer(line + this.listState.scrollTop).toString())).append(" ").toString(), this.labelWidth, this.headerHeight + line * this.lineHeight, 24);
         line++;
      }

      int trackHeight = this.height - 2 * this.headerHeight;
      if (this.listState.lines.size() > linesPerPage) {
         graphics.setColor(13158600);
         graphics.fillRect(this.width - 3, this.headerHeight, 3, trackHeight);
         graphics.setColor(0);
         // The thumb is the visible share of the track: track 280, 100 lines and 17 per page give
         // 280 - 280 * 83 / 100 = 48. Its top then moves by (280 - 48) * scrollTop / 83, reaching
         // the bottom at scrollTop 83.
         int thumbHeight = trackHeight - trackHeight * (this.listState.lines.size() - linesPerPage) / this.listState.lines.size();
         graphics.fillRect(
            this.width - 3,
            this.headerHeight + (trackHeight - thumbHeight) * this.listState.scrollTop / (this.listState.lines.size() - linesPerPage),
            3,
            thumbHeight
         );
      }

      Util.drawGradient(graphics, 0, this.height - this.headerHeight, this.width, this.headerHeight, 1212368, 0, true);
      graphics.setColor(16777215);
      // Anchors are BOTTOM | LEFT (36), BOTTOM | HCENTER (33) and BOTTOM | RIGHT (40). The
      // soft-key labels change while the menu is open, and the centre shows line:column.
      graphics.drawString(this.menu.visible ? Main.strings.getString(25) : Main.strings.getString(205), 1, this.height - 2, 36);
      graphics.drawString(new StringBuffer(String.valueOf(this.listState.getCurrentLine())).append(":").append(this.listState.column).toString(), this.width >> 1, this.height - 2, 33);
      graphics.drawString(this.menu.visible ? Main.strings.getString(206) : Main.strings.getString(91), this.width - 1, this.height - 2, 40);
      graphics.setColor(16711680);
      // Red caret at the measured width of the text before the cursor column, shifted by the
      // gutter and the horizontal scroll.
      graphics.drawLine(
         super.font.substringWidth(currentLine, 0, this.listState.column) + this.labelWidth - this.listState.scrollLeft,
         this.headerHeight + this.listState.rowInView * this.lineHeight,
         super.font.substringWidth(currentLine, 0, this.listState.column) + this.labelWidth - this.listState.scrollLeft,
         this.headerHeight + (this.listState.rowInView + 1) * this.lineHeight - 1
      );
      if (this.menu.visible) {
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         graphics.setFont(super.font);
         this.menu.paint(graphics, this.height - this.headerHeight);
      }
   }

   protected final void onKeyAction(int key) {
      // While the menu is open it takes every key.
      if (this.menu.visible) {
         this.menu.handleKey(key);
      } else {
         if (key == -1) {
            this.listState.moveCursor(1);
         } else if (key == -3) {
            // Moving back from the very start wraps to the end of the last item; setCursorPosition takes the
            // column first, then the row.
            if (this.listState.getCurrentLine() == 0 && this.listState.column == 0) {
               this.listState
                  .setCursorPosition(
                     this.listState.lines.elementAt(this.listState.lines.size() - 1).toString().length(),
                     this.listState.lines.size() - 1
                  );
            } else {
               this.listState.moveCursor(0);
            }
         } else if (key == -4) {
            // Mirrors the case above: moving forward from the end of the last line wraps to the
            // origin.
            if (this.listState.getCurrentLine() == this.listState.lines.size() - 1
               && this.listState.column == this.listState.lines.elementAt(this.listState.lines.size() - 1).toString().length()) {
               this.listState.setCursorPosition(0, 0);
            } else {
               this.listState.moveCursor(2);
            }
         } else if (key == -2) {
            this.listState.moveCursor(3);
         } else if (key == 49) {
            // Digit keys arrive as character codes: '1' (49) jumps to the start, '3' to the end,
            // '4' and '6' step by a page, and '2', '5', '7', '8' run menu actions.
            this.listState.setCursorPosition(0, 0);
         } else if (key == 50) {
            this.onItemSelected(31);
         } else if (key == 51) {
            this.listState.setCursorPosition(this.listState.lines.elementAt(this.listState.lines.size() - 1).toString().length(), this.listState.lines.size() - 1);
         } else if (key == 52) {
            // One row short of a page, e.g. 16 steps when 17 rows fit.
            for (int step = 0; step < linesPerPage - 1; step++) {
               this.listState.moveCursor(1);
            }
         } else if (key == 54) {
            for (int step = 0; step < linesPerPage - 1; step++) {
               this.listState.moveCursor(3);
            }
         } else if (key == 55) {
            this.onItemSelected(33);
         } else if (key == 56) {
            this.onItemSelected(32);
         } else if (key == 53) {
            this.onItemSelected(43);
         } else if (key == 48) {
            // '0' repeats the last search, lowercased. It starts one line before the cursor when
            // searchDirection is 1 and one line after otherwise.
            this.app.search(this.listState.getCurrentLine() + (this.app.searchDirection == 1 ? -1 : 1), Settings.lastSearch.toLowerCase());
         } else if (key == -5 || key == -10) {
            this.onItemSelected(34);
         } else if (key == -6) {
            this.menu.visible = true;
         } else if (key == 35) {
            // '#' cycles the views 0 to 1 to 2 and back to 0.
            switch (this.mode) {
               case 0:
                  this.onItemSelected(22);
                  break;
               case 1:
                  this.onItemSelected(23);
                  break;
               case 2:
                  this.onItemSelected(21);
            }
         } else if (key == 42) {
            // '*' goes straight to the view of non-Utf8 rows.
            this.onItemSelected(23);
         } else if (key == -7 || key == 4) {
            this.app.midlet.showMainList();
         }
      }
   }

   protected final void onPointerPressed(int x, int y) {
      if (this.menu.visible) {
         // Taps reach the menu only between header and footer.
         if (x >= 0 && x <= this.width && y > this.headerHeight && y < this.height - this.headerHeight) {
            this.menu.handlePress(x, y);
         }
      } else if (x >= 0 && x <= this.width && y > this.headerHeight && y < this.headerHeight + linesPerPage * this.lineHeight) {
         // Row under the tap, e.g. y 35 below the header with 16-pixel lines gives row 2; taps
         // past the last line are ignored.
         int line = (y - this.headerHeight) / this.lineHeight;
         if (line + this.listState.scrollTop > this.listState.lines.size() - 1) {
            return;
         }

         String text = this.listState.lines.elementAt(this.listState.scrollTop + line).toString();

         int column;
         // Stops at the first column whose text prefix ends right of x. With 6-pixel chars, gutter
         // 30, no scroll and x 44, prefixes end at 30, 36, 42 and 48, so column is 3.
         for (column = 0; column < text.length() && super.font.substringWidth(text, 0, column) + this.labelWidth - this.listState.scrollLeft <= x; column++) {
         }

         this.listState.setCursorPosition(column, this.listState.scrollTop + line);
      }
   }

   protected final void onPointerReleased(int x, int y) {
      if (this.menu.visible && x >= 0 && x <= this.width && y > this.headerHeight && y < this.height - this.headerHeight) {
         this.menu.handleClick(x, y);
      }
   }

   protected final void onPointerDragged(int x, int y) {
      // Swipes are read only with the menu closed, inside the listing area, and after
      // recordGesturePoint accepts the point.
      if (!this.menu.visible && y > this.headerHeight && y < this.height - this.headerHeight && BaseCanvas.recordGesturePoint(x, y)) {
         if (BaseCanvas.isSwipeDown()) {
            // Vertical swipes act only when there is room to scroll. Horizontal ones move the
            // cursor with wrap-around: a left swipe forward, a right swipe back.
            if (this.listState.scrollTop > 0) {
               this.onKeyAction(-1);
            }
         } else if (BaseCanvas.isSwipeUp()) {
            if (this.listState.scrollTop < this.listState.lines.size() - linesPerPage) {
               this.onKeyAction(-2);
            }
         } else if (BaseCanvas.isSwipeLeft()) {
            this.onKeyAction(-4);
         } else if (BaseCanvas.isSwipeRight()) {
            this.onKeyAction(-3);
         }
      }
   }

   public final void onItemSelected(int itemId) {
      switch (itemId) {
         case 1:
            // The confirmation text and sound follow only when the save set the saved flag.
            this.app.midlet.saveClassFile(this.app.midlet.filePath);
            if (this.app.midlet.saved) {
               this.showMessage(Main.strings.getString(178));
               AlertType.CONFIRMATION.playSound(this.app.midlet.display);
            }
            break;
         case 5:
            this.app.showScreen(6);
            break;
         case 6:
            this.app.midlet.controller.showScreen(0);
            break;
         case 21:
            this.showMessage(Main.strings.getString(113));
            // The message shows even when already in this view. The editor is rebuilt from the
            // class file only on a change.
            if (this.mode != 0) {
               this.mode = 0;
               this.listState = new AssemblyEditor(this.app.midlet.classFile.getConstantPoolEntries(), linesPerPage);
            }
            break;
         case 22:
            this.showMessage(Main.strings.getString(111));
            if (this.mode != 1) {
               // filter reads the current lines as the full pool, so a filtered view has them
               // reloaded first. In mode 0 the current lines are used as they stand.
               if (this.mode != 0) {
                  this.listState.lines = this.app.midlet.classFile.getConstantPoolEntries();
               }

               this.mode = 1;
               this.filter(true);
            }
            break;
         case 23:
            this.showMessage(Main.strings.getString(112));
            if (this.mode != 2) {
               if (this.mode != 0) {
                  this.listState.lines = this.app.midlet.classFile.getConstantPoolEntries();
               }

               this.mode = 2;
               this.filter(false);
            }
            break;
         case 31:
            this.app.showScreen(5);
            break;
         case 32:
            this.app.showScreen(1);
            break;
         case 33:
            this.app.showScreen(3);
            break;
         case 34:
            // only constant entries with a value can be edited
            String entry;
            if ((entry = this.listState.lines.elementAt(this.listState.getCurrentLine()).toString()).startsWith("Utf8_Info")
               || entry.startsWith("Integer_Info")
               || entry.startsWith("Long_Info")
               || entry.startsWith("Float_Info")
               || entry.startsWith("Double_Info")) {
               this.app.showScreen(0);
            }
            break;
         case 41:
            this.listState.setCursorPosition(0, 0);
            break;
         case 42:
            this.listState.setCursorPosition(this.listState.lines.elementAt(this.listState.lines.size() - 1).toString().length(), this.listState.lines.size() - 1);
            break;
         case 43:
            this.app.showScreen(2);
      }
   }

   /**
    * Keeps the Utf8_Info rows (utf8) or all other rows of the full pool listing, without row 0,
    * and maps each kept row to its pool slot in lineAddresses.
    */
   private void filter(boolean utf8) {
      // For lines [row0, Utf8_Info a, other c, Utf8_Info b] and utf8 true, kept is [a, b] and
      // slots begins 1, 3.
      Vector kept = new Vector();
      int[] slots = new int[this.listState.lines.size()];
      for (int i = 1; i < this.listState.lines.size(); i++) {
         if (this.listState.lines.elementAt(i).toString().startsWith("Utf8_Info") == utf8) {
            slots[kept.size()] = i;
            kept.addElement(this.listState.lines.elementAt(i));
         }
      }
      this.listState = new AssemblyEditor(kept, linesPerPage);
      // Only the filled part of slots is copied into the new editor's lineAddresses.
      System.arraycopy(slots, 0, this.listState.lineAddresses, 0, kept.size());
   }
}
