import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A list that can have single selection (radio button), multiple selection (check box) or be opened as a simple menu.
 */
public class ChoiceList extends BaseCanvas {
    /**
     * The command used to select items in IMPLICIT mode.
     */
    public static final Command defaultSelect = List.SELECT_COMMAND;

    /**
     * The commands available in this list.
     */
    private Command commands[] = new Command[12];

    /**
     * Real size of this list.
     */
    private int itemCount;
    /**
     * The type of this list.
     */
    private int choiceType;
    /**
     * The selected index if list is EXCLUSIVE.
     */
    private int selectedIndex;
    /**
     * The screen that receives commands triggered by this list.
     */
    private CommandListener commandListener;
    /**
     * A list that holds added menu items in this list.
     */
    private Vector commandList;
    /**
     * The currently option that has the default predefined action.
     */
    private Command defaultCommand;
    /**
     * Whether the simple menu is visible by user request.
     */
    private boolean menuOpen;
    /**
     * Counter style: 0 hides the counter, 1 shows the one-based position, other values the zero-based one.
     */
    private int counterMode = 0;
    /**
     * To handle labels which are too long to be shown on screen.
     */
    private Timer timer;
    /**
     * The width that the menu needs.
     */
    private int popupLabelWidth = 0;
    /**
     * The backup label array with predefined size of 20 items.
     */
    private String labels[];
    /**
     * The backup image array with predefined size of 20 items.
     */
    private Image images[];
    /**
     * The checked array with predefined size of 20 items.
     */
    private boolean checked[];
    /**
     * The image associated with title.
     */
    private Image titleImage;
    /**
     * The width of this.
     */
    private int width;
    /**
     * The height of this.
     */
    private int height;
    /**
     * The height of the system font.
     */
    private int fontHeight;
    /**
     * The height of a menu item.
     */
    private int itemHeight;
    /**
     * The height of label at the top of this.
     */
    private int headerHeight;
    /**
     * The offset of a scrolling text.
     */
    private int titleOffset = 0;
    /**
     * The maximum number of items that are displayed at one time.
     */
    private int visibleRows;
    /**
     * The number of items that are displayed in menu popup.
     */
    private int popupItemCount;
    /**
     * The height of popup barely used to fully contain the menu item list.
     */
    private int popupHeight;

    /**
     * Position of the cursor within currently visible view port.
     */
    private int cursorRow;
    /**
     * Index of the first visible menu item (scroll position).
     */
    private int scrollRow;
    /**
     * Position of the cursor within currently visible view port on the menu.
     */
    private int popupCursor;
    /**
     * Index of the first visible menu item (scroll position) on the menu.
     */
    private int popupScroll;

    /**
     * Constructs a new list with an IMPLICIT choice type.
     *
     * @param title initial title.
     */
    public ChoiceList(String title) {
        init(title);
        this.titleImage = null;
        this.labels = new String[20]; // 20 cells
        this.images = new Image[20]; // 20 cells
    }

    /**
     * Creates a new List object with the specified title, string elements, and associated images.
     *
     * @param title    the screen's title.
     * @param labels   array of Strings representing the elements.
     * @param imageArr array of Images corresponding to List elements.
     */
    public ChoiceList(String title, String labels[], Image imageArr[]) {
        init(title);
        // The given arrays are stored as they are, so the caller and this list share them.
        this.labels = labels;
        itemCount = labels.length;
        if (imageArr.length != itemCount) {
            throw new IllegalArgumentException();
        }
        this.images = imageArr;
    }

    /**
     * Initializes the list with given attributes.
     *
     * @param title initial title.
     */
    private void init(String title) {
        choiceType = List.IMPLICIT;
        setTitle(title);
        setFullScreenMode(true);

        // Computes the layout now, before the first show.
        sizeChanged(getWidth(), getHeight());
        defaultCommand = defaultSelect;
        commandList = new Vector();

        itemCount = 0;
        popupItemCount = 0;
        scrollRow = 0;
        cursorRow = 0;
        popupCursor = 0;
        popupScroll = 0;
        // -1 means nothing is selected.
        selectedIndex = -1;

        timer = new Timer();
    }

    /**
     * Called when this list has been resized, either because the screen-size has changed or this Canvas has replaced
     * another causing a new size.
     *
     * @param width  new width of this.
     * @param height new height of this.
     */
    protected void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        this.fontHeight = font.getHeight();

        itemHeight = fontHeight + 2;
        headerHeight = itemHeight + 2;
        // The header and the footer each take headerHeight. Integer division already rounds down.
        // Example: fontHeight 14 gives itemHeight 16 and headerHeight 18; a height of 320 then
        // gives (320 - 36) / 16 = 17 rows.
        visibleRows = (int) Math.floor((this.height - 2 * headerHeight) / itemHeight);
    }

    /**
     * Recalculates the layout if the size of this list has changed.
     */
    protected final void onShow() {
        // The layout is recomputed only when the size differs.
        if (width != getWidth() || height != getHeight()) {
            sizeChanged(getWidth(), getHeight());
        }
    }

    /**
     * Gets size of this.
     *
     * @return size.
     */
    public final int getSize() {
        return itemCount;
    }

    /**
     * Gets the label of a choice element.
     *
     * @param index item index of a choice element.
     * @return label string.
     */
    public final String getString(int index) {
        if (index >= 0 && index < itemCount) {
            return labels[index];
        }
        return null;
    }

    /**
     * Appends a choice element to this list.
     *
     * @param label label string of a choice element.
     * @param img   the image of the choice element.
     * @return index of the added list item.
     */
    public final int append(String label, Image img) {
        // A null label is not added and -1 is returned.
        if (label != null) {
            // Expand the backup arrays if needed
            if (itemCount >= labels.length - 1) {
                growArrays();
            }

            labels[itemCount] = label;
            images[itemCount] = img;
            if (choiceType == List.MULTIPLE) {
                checked[itemCount] = false;
            }
            itemCount++;

            // Redraw the control
            repaint();
            return itemCount - 1;
        }
        return -1;
    }

    /**
     * Inserts a string into this list.
     *
     * @param elementNum the position at which the string is inserted.
     * @param label      the string describing the new element.
     * @param img        the image of the choice.
     */
    public final void insert(int elementNum, String label, Image img) {
        // An index at or past the end appends, and a negative index inserts at 0.
        if (elementNum < itemCount) {
            if (elementNum < 0) {
                elementNum = 0;
            }
            // Expand the backup arrays if needed
            if (itemCount >= labels.length - 1) {
                growArrays();
            }
            // Shift the following elements down
            for (int i = itemCount; i > elementNum; i--) {
                labels[i] = labels[i - 1];
                images[i] = images[i - 1];
                if (choiceType == List.MULTIPLE) {
                    checked[i] = checked[i - 1];
                }
            }
            itemCount++;
            labels[elementNum] = label;
            images[elementNum] = img;
            if (choiceType == List.MULTIPLE) {
                checked[elementNum] = false;
            }
        } else {
            append(label, img);
        }

        // Redraw the control
        repaint();
    }

    /**
     * Deletes the element referenced by elementNum.
     *
     * @param elementNum element number.
     */
    public final void delete(int elementNum) {
        if (elementNum < itemCount && elementNum >= 0) {
            // Shift the following elements up
            System.arraycopy(labels, elementNum + 1, labels, elementNum, itemCount - elementNum - 1);
            System.arraycopy(images, elementNum + 1, images, elementNum, itemCount - elementNum - 1);
            if (choiceType == List.MULTIPLE) {
                System.arraycopy(checked, elementNum + 1, checked, elementNum, itemCount - elementNum - 1);
            }
            itemCount--;
            // Deleting the selected row leaves nothing selected.
            if (choiceType == List.EXCLUSIVE && elementNum == selectedIndex) {
                selectedIndex = -1;
            }
            // If the focus now lies past the last item, it is pulled back up. On an empty list
            // moveUp does nothing.
            if (getFocusIndex() > itemCount - 1) {
                moveUp();
            }
        }
        // Redraw the control
        repaint();
    }

    /**
     * Deletes all of the elements from this.
     */
    public final void clear() {
        itemCount = 0;
        cursorRow = 0;
        scrollRow = 0;
        labels = new String[20];
        images = new Image[20];
        if (choiceType == List.MULTIPLE) {
            checked = new boolean[20];
        }
        // Redraw the control
        repaint();
    }

    /**
     * Sets the string and image parts of the element referenced by elementNum. The string part must not be null.
     * The image part may be null, in which case this element will have no image. The label of the element at elementNum
     * is updated in label/image pair.
     *
     * @param elementNum element number.
     * @param label      the label String.
     * @param img        the image that represents the choice.
     */
    public final void set(int elementNum, String label, Image img) {
        if (elementNum >= 0 && elementNum < itemCount && label != null) {
            labels[elementNum] = label;
            images[elementNum] = img;
            repaint();
        }
    }

    /**
     * Returns the index number of an element in this choice.
     * This choice must not be MULTIPLE.
     *
     * @return selectedIndex the number of the first selected element in this choice.
     */
    public final int getSelectedIndex() {
        // IMPLICIT reports the focused row, EXCLUSIVE the stored choice (-1 when none), MULTIPLE
        // always -1.
        if (choiceType == List.IMPLICIT && itemCount > 0) {
            return getFocusIndex();
        } else if (choiceType == List.EXCLUSIVE) {
            return selectedIndex;
        }
        return -1;
    }

    /**
     * Sets the selection state of the element referenced by elementNum and scrolls it into view.
     * If this choice is EXCLUSIVE, setting an element to the selected state will automatically deselect the previously
     * selected element.
     * If this choice is MULTIPLE, previously selected elements remain selected.
     *
     * @param elementNum  the element number.
     * @param selectState state of the element, true for selected, false for deselected.
     */
    public final void setSelectedIndex(int elementNum, boolean selectState) {
        if (elementNum >= 0 && elementNum < itemCount) {
            // Only a true state is stored. A false state changes no selection, but the row is
            // still scrolled into view.
            if (choiceType == List.MULTIPLE && selectState) {
                checked[elementNum] = selectState;
            } else if (choiceType == List.EXCLUSIVE && selectState) {
                selectedIndex = elementNum;
            }
            // Center this row on the control
            if (itemCount <= visibleRows) {
                scrollRow = 0;
                cursorRow = elementNum;
            } else {
                // Puts the row just above the middle of the view, clamped at both ends. Example:
                // 17 rows, 40 items, element 30 gives position 7, scrollRow 23, cursorRow 7. With
                // 25 items and element 20, scrollRow 13 would run past the end, so it becomes 8
                // and cursorRow becomes 12.
                int position = visibleRows / 2 - 1;
                scrollRow = elementNum - position;
                if (scrollRow < 0) {
                    scrollRow = 0;
                    cursorRow = elementNum;
                } else if (scrollRow + visibleRows > itemCount) {
                    scrollRow = itemCount - visibleRows;
                    cursorRow = elementNum - scrollRow;
                } else {
                    cursorRow = position;
                }
            }
        }
        repaint();
    }

    /**
     * Removes the Command object from this Displayable.
     *
     * @param command the Command to be removed.
     */
    public void removeCommand(Command command) {
        // Removing the default command also clears the centre label and turns off select.
        if (command == defaultCommand) {
            defaultCommand = null;
        }
        commandList.removeElement(command);
    }

    /**
     * Sets the command issued when an item is selected. Ignored if this choice is MULTIPLE.
     *
     * @param command the command to be marked as a default command.
     */
    public final void setDefaultCommand(Command command) {
        // The default command cannot be changed in MULTIPLE mode.
        if (choiceType != List.MULTIPLE) {
            this.defaultCommand = command;
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Displayable#setTitle(java.lang.String)
     */
    public void setTitle(String s) {
        // A null title keeps the previous title.
        if (s != null) {
            super.setTitle(s);
        }
        repaint();
    }

    /**
     * Adds a Command to this Displayable.
     *
     * @param command command to be added.
     */
    public void addCommand(Command command) {
        // Null and duplicate commands are ignored. The menu cursor restarts at the top.
        if (command != null && !commandList.contains(command)) {
            commandList.addElement(command);
            popupCursor = 0;
            repaint();
        }
    }

    /**
     * @see javax.microedition.lcdui.Displayable#setCommandListener(javax.microedition.lcdui.CommandListener)
     */
    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
    }

    /**
     * Sets the image displayed on the left side of the title text.
     *
     * @param img image that will be rendered on the left portion of the list title.
     */
    public final void setTitleImage(Image img) {
        // A null image keeps the previous image.
        if (img != null) {
            this.titleImage = img;
        }
        repaint();
    }

    /**
     * Instructs this list to invoke a command action when the user presses a key.
     *
     * @param keyCode    slot of the key: 0-9 for the digits, 10 for star, 11 for pound.
     * @param altCommand command action to be issued when the user presses the key
     * @return the given command.
     */
    public final Command setKeyCommand(int keyCode, Command altCommand) {
        // Only slots 0-11 exist; any other value throws ArrayIndexOutOfBoundsException.
        commands[keyCode] = altCommand;
        return altCommand;
    }

    /**
     * Indicates whether a counter should be rendered or not.
     *
     * @param mode 0 to hide the counter, 1 to show the one-based position, other values for the zero-based one.
     */
    public final void setCounterMode(int mode) {
        this.counterMode = mode;
    }

    /**
     * In case the arrays supporting the list are full, it replaces them for new and bigger arrays with additional free cells.
     */
    private void growArrays() {
        // Update labels
        int newSize = (labels.length << 1) + 10;
        String newLabels[] = new String[newSize];
        System.arraycopy(labels, 0, newLabels, 0, itemCount);
        labels = newLabels;
        // Update images
        Image newImages[] = new Image[newSize];
        System.arraycopy(images, 0, newImages, 0, itemCount);
        images = newImages;
        if (choiceType == List.MULTIPLE) {
            // Update checked states
            boolean newChecked[] = new boolean[newSize];
            System.arraycopy(checked, 0, newChecked, 0, itemCount);
            checked = newChecked;
        }
    }

    /**
     * @return index of currently selected item.
     */
    private int getFocusIndex() {
        return scrollRow + cursorRow;
    }

    /**
     * Draws items of the list.
     *
     * @param g the graphics object used to draw items.
     */
    private void paintItems(Graphics g) {
        // Fill the component
        g.setColor(0xffffff);
        g.fillRect(0, headerHeight, width, height - 2 * headerHeight);

        // Stops at the last item or at the last visible row, whichever comes first.
        for (int index = 0; index + scrollRow < itemCount && index < visibleRows; index++) {
            g.setColor(0xffffff);
            g.fillRect(0, headerHeight + index * itemHeight, width - 3, itemHeight);
            int realIndex = index + scrollRow;

            g.setColor(0x666666);

            // checkbox
            if (choiceType == List.MULTIPLE) {
                // Draw the checkbox border
                g.drawRect(width - 3 - fontHeight + 2, headerHeight + 2 + index * itemHeight, fontHeight - 4, fontHeight - 4);
                // Draw the selected state
                if (checked[realIndex]) {
                    g.fillRect(width - 3 - fontHeight + 2 + 3, headerHeight + 2 + 3 + index * itemHeight, fontHeight - 4 - 5, fontHeight - 4 - 5);
                }

            }

            // radio button
            if (choiceType == List.EXCLUSIVE) {
                // Draw a radio border
                g.drawArc(width - 3 - fontHeight + 2, headerHeight + index * itemHeight + 4, fontHeight - 4 - 2, fontHeight - 4 - 2, 0, 360);
                // Draw the selected state
                if (selectedIndex == realIndex) {
                    g.fillArc(width - 3 - fontHeight + 2 + 3, headerHeight + index * itemHeight + 4 + 3, fontHeight - 4 - 7, fontHeight - 4 - 7, 0, 360);
                }
            }

            // rest
            g.setClip(0, headerHeight + index * itemHeight, width - 3 - (choiceType == List.IMPLICIT ? 0 : fontHeight), itemHeight);
            // Draw the image
            if (images[realIndex] != null) {
                // Add horizontal margin
                g.drawImage(images[realIndex], itemHeight / 2, headerHeight + index * itemHeight + itemHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Recalc label position by item height
            g.drawString(labels[realIndex], images[realIndex] == null ? 2 : itemHeight, headerHeight + index * itemHeight + 1, Graphics.LEFT | Graphics.TOP);
            // The clip is restored so later drawing covers the whole screen.
            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Paints the commands available in the footer.
     *
     * @param g the graphics object to be used when drawing the command list.
     */
    private void paintCommands(Graphics g) {
        Util.drawGradient(g, 0, height - headerHeight, width, headerHeight, 0x127fd0, 0, true);

        // Draw menu text
        g.setColor(0xffffff);
        int sz = commandList.size();
        if (sz > 0) {
            if (!menuOpen) {
                // More than two commands are offered through the menu
                if (sz > 2) {
                    // With more than two commands the left key opens the menu and the right key
                    // sends the last command, matching -6 and -7 in onKeyAction.
                    g.drawString(Main.strings.getString(205), 1, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(((Command) commandList.elementAt(sz - 1)).getLabel(), width - 1, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                } else if (sz == 2) {
                    g.drawString(((Command) commandList.elementAt(0)).getLabel(), 1, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(((Command) commandList.elementAt(1)).getLabel(), width - 1, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                } else if (sz == 1) {
                    // Render the back command
                    g.drawString(((Command) commandList.elementAt(0)).getLabel(), width - 1, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
                }
            } else {
                // While the menu is open both soft keys show fixed strings; -6 or -5 then picks an
                // entry and -7 closes the menu.
                g.drawString(Main.strings.getString(212), 1, height - 2, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(Main.strings.getString(206), width - 1, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        // Draw OK text
        if (defaultCommand != null && !menuOpen) {
            // The default command takes the centre of the footer and is hidden while the menu is
            // open.
            g.drawString(defaultCommand.getLabel(), width / 2, height - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Paints a line of text scrolling.
     *
     * @param g      the graphics object to be used when drawing the text.
     * @param text   text line to scroll.
     * @param x      x position to start painting text.
     * @param y      y position to start painting text.
     */
    private void paintScrollingText(Graphics g, String text, int x, int y) {
        int w = font.stringWidth(text);
        int space = width / 3;

        // Clip to the text area
        g.setClip(x, y, width - x - 3 - (choiceType == List.IMPLICIT ? 0 : fontHeight), fontHeight + 2);

        // When the tail of the text passes width - space, a second copy is drawn one gap after it,
        // so the label loops instead of leaving blank space. Example: width 240 gives space 80;
        // with x 2 and w 300, the second copy appears once the offset reaches -142.
        if ((x + titleOffset + w) <= (width-space)) {
            if ((x + titleOffset + w) > 0) {
                g.drawString(text, (x + titleOffset + w + space), y, Graphics.LEFT | Graphics.TOP);
            } else {
                // Once the first copy has scrolled fully off the left edge, the offset jumps
                // forward by w + space, so the second copy becomes the first and the offset stays
                // bounded. Example: x 2, w 300, space 80; at offset -302 the offset becomes 78,
                // which puts the text at 80, exactly where the second copy was.
                titleOffset = titleOffset + w + space;
            }
        }

        g.drawString(text, (x + titleOffset), y, Graphics.LEFT | Graphics.TOP);

        // Disable clip
        g.setClip(0, 0, width, height);
    }

    /**
     * Draws focused item. If label is too long to be rendered, it will be rendered in a scrolling way.
     *
     * @param g the graphics object used to draw the menu focus effect.
     */
    private void paintFocus(Graphics g) {
        if (itemCount > 0) {
            // Labels start 2 px in without an image, or after a square cell itemHeight wide that
            // holds the centred image.
            int x = images[getFocusIndex()] == null ? 2 : itemHeight;
            int y = headerHeight + cursorRow * itemHeight;

            // Draw the selected background
            Util.drawGradient(g, x, y, width - x - 3 - (choiceType == List.IMPLICIT ? 0 : fontHeight), itemHeight, 0x999999, itemHeight >> 1, true);

            // Draw the label
            g.setColor(0x2222ff);
            // Recalc label position by item height
            if ((x + font.stringWidth(labels[getFocusIndex()])) + (choiceType == List.IMPLICIT ? 0 : fontHeight) > width - 3) {
                // Message too long to fit on screen
                if (!menuOpen) {
                    paintScrollingText(g, labels[getFocusIndex()], x, y + 1);
                    // Shows more of the message text to be read
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new ScrollTask(this), 200);
                } else {
                    paintScrollingText(g, labels[getFocusIndex()], x, y + 1);
                }
            } else {
                g.drawString(labels[getFocusIndex()], x, y + 1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Paints the menu.
     *
     * @param g the graphics object used to draw the menu.
     */
    private void paintMenu(Graphics g) {
        // Limit to the minimum of 9 or available room
        popupItemCount = Math.min(commandList.size() - 1, Math.min(9, visibleRows - 2));
        // Calculate rectangle size
        popupHeight = 3 + popupItemCount * fontHeight;

        // Get the width of each label and determine the popup width
        int w = font.stringWidth("8.");
        // Calc the maximum width
        for (int index = 0; index + popupScroll < commandList.size() - 1 && index < popupItemCount; index++) {
            // popupLabelWidth only ever grows and is never reset, so the popup keeps the width of
            // the widest label seen so far.
            popupLabelWidth = Math.max(font.stringWidth(((Command) commandList.elementAt(index + popupScroll)).getLabel()), popupLabelWidth);
        }

        int popupWidth = w + popupLabelWidth + 12;

        // Fix the origin
        g.translate(1, height - headerHeight - popupHeight - 1);
        // Draw a rectangle like a menu
        g.setColor(0x000000);
        g.drawRect(0, 0, popupWidth, popupHeight);
        g.setColor(0xf0f0f0);
        g.fillRect(1, 1, popupWidth - 1, popupHeight - 1);
        // Highlight the focused item
        Util.drawGradient(g, 2, 2 + fontHeight * popupCursor, popupWidth - 3, fontHeight, 0x206ADF, 0, false);

        // Render the items
        g.setColor(0x000000);
        for (int index = 0; index + popupScroll < commandList.size() - 1 && index < popupItemCount; index++) {
            // This is the item focused?
            if (index == popupCursor) {
                g.setColor(0xf0f0f0);
            } else {
                g.setColor(0x000000);
            }
            // Draw the ordinal label followed by the item name
            g.drawString((index + 1) + ".", (w + 8) / 2, 1 + index * fontHeight, Graphics.HCENTER | Graphics.TOP);
            g.drawString(((Command) commandList.elementAt(index + popupScroll)).getLabel(), w + 4, 1 + index * fontHeight, Graphics.LEFT | Graphics.TOP);
        }

        int hSide = popupItemCount * fontHeight;
        if (commandList.size() - 1 > popupItemCount) {
            // Draw the side scrollbar
            g.setColor(0xc8c8c8);
            g.fillRect(popupWidth - 3, 2, 2, hSide);
            g.setColor(0x000000);
            // side cursor size
            int hC = hSide - hSide * (commandList.size() - 1 - popupItemCount) / (commandList.size() - 1);
            // Draw only the current item
            g.fillRect(popupWidth - 3 , 2 + ((hSide-hC) * (popupScroll)) / (commandList.size() - 1 - popupItemCount), 2, hC);
        }

        // Return the origin
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Draws the contents of this.
     *
     * @param g the graphics object to be used when drawing the list.
     */
    protected final void drawContent(Graphics g) {
        // Fill clearing the background first
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        // Set the default font
        g.setFont(font);

        // Draws the gradient in the header
        Util.drawGradient(g, 0, 0, width, headerHeight, 0x127fd0, headerHeight, true);

        // Render the counter if one has been asked for
        int counterWidth = counterMode == 0 ? 0 : font.stringWidth(String.valueOf(getFocusIndex() + (itemCount > 0 && counterMode == 1 ? 1 : 0)));
        if (counterMode != 0) {
            counterWidth += 4; // Add right margin
        }

        // Draw the title icon if one exists
        if (titleImage != null) {
            // Add horizontal margin
            g.drawImage(titleImage, headerHeight / 2, headerHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // Render Title text
        g.setColor(0xffffff);
        String title = getTitle();
        int x = (titleImage == null ? 1 : headerHeight) + counterWidth;

        // Walks back from the end of the title, adding character widths to x plus the width of
        // "..", until the total passes the screen width. It keeps only the characters after the
        // one that overflowed, so the tail of the title stays visible. The counter width takes
        // part in this fit only, not in where the title is drawn.
        if ((x + font.stringWidth(title)) > width) {
            char chars[] = title.toCharArray();
            int limitWidth = ((2 * font.charWidth('.')) + x);
            int size = title.length();
            while (size > 0) {
                size--;
                limitWidth += font.charWidth(chars[size]);
                if (limitWidth > width) {
                    break;
                }
            }
            title = "..".concat(title.substring(size + 1));
        }

        g.drawString(title, titleImage == null ? 1 : headerHeight, 2, Graphics.LEFT | Graphics.TOP);

        // Do we have a counter?
        if (counterMode != 0) {
            g.drawString(String.valueOf(getFocusIndex() + (itemCount > 0 && counterMode == 1 ? 1 : 0)), width - 1, 2, Graphics.RIGHT | Graphics.TOP);
        }

        // Render the list items
        paintItems(g);

        // Draw the side bar scroll
        if (itemCount > visibleRows) {
            int sz = height - 2 * headerHeight;

            g.setColor(0xc8c8c8);
            g.fillRect(width - 3, headerHeight, 3, sz);
            // side cursor size
            int hC = sz - sz * (itemCount - visibleRows) / (itemCount);

            g.setColor(0x000000);
            // Draw only the current item
            g.fillRect(width - 3, ((sz-hC) * (scrollRow)) / (itemCount - visibleRows) + headerHeight, 3, hC);
        }

        // Focus is painted after the items so the highlight covers the focused row. The menu is
        // painted last so it overlays everything.
        paintCommands(g);
        paintFocus(g);

        if (menuOpen) {
            paintMenu(g);
        }
    }

    /**
     * Moves down one item keeping the focus.
     */
    private void moveDown() {
        if (itemCount > 0) {
            // Move table focus down one item wrapping
            if (getFocusIndex() < itemCount - 1) {
                cursorRow++;
                // The cursor never passes the last visible row; the view scrolls instead.
                if (cursorRow == visibleRows) {
                    cursorRow = visibleRows - 1;
                    scrollRow++;
                }
            } else {
                // Down from the last item wraps to the first.
                cursorRow = 0;
                scrollRow = 0;
            }
        }
    }

    /**
     * Moves up one item keeping the focus.
     */
    private void moveUp() {
        if (itemCount > 0) {
            // Move table focus up one item
            if (getFocusIndex() <= 0) {
                // Up from the first item wraps to the last. The cursor goes to the last visible
                // row, or to itemCount - 1 when the list is shorter than the view. Example: 25
                // items and 17 rows give cursor 16, scroll 8.
                cursorRow = visibleRows > itemCount ? itemCount - 1 : visibleRows - 1;
                scrollRow = itemCount - 1 - cursorRow;
            } else {
                cursorRow--;
                // The cursor only falls below 0 when scrollRow > 0, because at index 0 the wrap
                // branch runs instead, so the view scrolls and the cursor stays at the top.
                if (cursorRow < 0 && scrollRow > 0) {
                    cursorRow = 0;
                    scrollRow--;
                }
            }
        }
    }

    /**
     * Handles a key press on the list or on the open menu.
     *
     * @param index the key code associated with the key pressed.
     */
    protected final void onKeyAction(int index) {
        // When the focus moves, titleOffset goes back to 0 so the new label starts scrolling from
        // its left edge.
        int oldIndex = getFocusIndex();

        // Open menu case?
        if (menuOpen) {
            switch (index) {
                case -7: // Cancel
                    menuOpen = false;
                    break;
                case -6: // OK
                case -5: // OK
                    if (commandListener != null) {
                        // The menu is closed before the listener runs, so the listener sees it
                        // closed.
                        menuOpen = false;
                        commandListener.commandAction((Command) commandList.elementAt(popupScroll + popupCursor), this);
                    }
                    break;
                case -4: // Page down
                    // Scrolls one entry at a time, up to one page. Once the end is reached the
                    // cursor jumps to the last row.
                    for (int i = 0; i < popupItemCount; i++) {
                        if ((commandList.size() - 1 > popupItemCount)
                                && popupScroll < commandList.size() - 1 - popupItemCount) {
                            popupScroll++;
                        } else if (popupScroll == commandList.size() - 1 - popupItemCount
                                && popupCursor < popupItemCount - 1) {
                            popupCursor = popupItemCount - 1;
                        }
                    }
                    break;
                case -3: // Page up
                    for (int i = 0; i < popupItemCount; i++) {
                        if (popupScroll > 0) {
                            popupScroll--;
                        } else if (popupScroll == 0 && popupCursor > 0) {
                            popupCursor = 0;
                        }
                    }
                    break;
                case -2: // Next item
                    // size() - 2 is the index of the last menu entry. Going past it wraps to the
                    // top.
                    if ((popupCursor + popupScroll) < commandList.size() - 2) {
                        popupCursor++;
                        if (popupCursor == popupItemCount) {
                            popupCursor = popupItemCount - 1;
                            popupScroll++;
                        }
                    } else {
                        popupCursor = 0;
                        popupScroll = 0;
                    }
                    break;
                case -1: // Previous item
                    if ((popupCursor + popupScroll) > 0) {
                        popupCursor--;
                        if (popupCursor < 0 && popupScroll > 0) {
                            popupCursor = 0;
                            popupScroll--;
                        }
                    } else {
                        // Going up from the first entry wraps to the last page, with the cursor on
                        // its bottom row.
                        popupCursor = popupItemCount - 1;
                        popupScroll = commandList.size() - 1 - popupItemCount;
                    }
                    break;
                default: // Numeric option shortcut
                    // Digit key codes equal their characters, so '1' picks visible row 0. The pick
                    // is relative to the current page because popupScroll is added.
                    int indexOption = index - '0' - 1;
                    if (indexOption >= 0 && indexOption < popupItemCount) {
                        if (commandListener != null) {
                            popupCursor = indexOption;
                            menuOpen = false;
                            commandListener.commandAction((Command) commandList.elementAt(popupScroll + popupCursor), this);
                        }
                    }
            }
        } else {
            // Standard keys treatment
            switch (index) {
                case -7: // Send the last command
                    if (commandListener != null && commandList.size() > 0) {
                        commandListener.commandAction((Command) commandList.elementAt(commandList.size() - 1), this);
                    }
                    break;
                case -6: // Open the menu or send the first command
                    // Exactly two commands sends the first one directly. With one command this key
                    // does nothing.
                    if (commandList.size() > 2) {
                        menuOpen = true;
                        popupScroll = 0;
                        popupCursor = 0;
                    } else if (commandList.size() == 2) {
                        if (commandListener != null) commandListener.commandAction((Command) commandList.elementAt(0), this);
                    }
                    break;
                case -5: // Select
                    // All three modes need a listener and a default command. MULTIPLE toggles the
                    // focused row. In EXCLUSIVE the first press selects the row and a second press
                    // on the selected row sends the default command.
                    if (commandListener != null && defaultCommand != null && itemCount > 0) {
                        if (choiceType == List.IMPLICIT) {
                            commandListener.commandAction(defaultCommand, this);
                        } else if (choiceType == List.MULTIPLE) {
                            checked[getFocusIndex()] = !checked[getFocusIndex()];
                        } else if (choiceType == List.EXCLUSIVE) {
                            if (selectedIndex == getFocusIndex()) {
                                commandListener.commandAction(defaultCommand, this);
                            } else {
                                selectedIndex = getFocusIndex();
                            }
                        }
                    }
                    break;
                case -4: // Page down
                    if (itemCount > 0) {
                        int i = 0;
                        // Moves up to 6 rows and stops at the last item. If the focus is already
                        // there, it wraps to the top.
                        for (; i < 6; i++) {
                            if (getFocusIndex() != itemCount - 1) {
                                moveDown();
                                if (getFocusIndex() == itemCount - 1) {
                                    break;
                                }
                            } else {
                                cursorRow = 0;
                                scrollRow = 0;
                                break;
                            }
                        }
                    }
                    break;
                case -3: // Page up
                    if (itemCount > 0) {
                        // Mirror of page down: stops at item 0, and from item 0 wraps to the last
                        // item.
                        for (int i = 0; i < 6; i++) {
                            if (getFocusIndex() != 0) {
                                moveUp();
                                if (getFocusIndex() == 0) {
                                    break;
                                }
                            } else {
                                cursorRow = visibleRows > itemCount ? itemCount - 1 : visibleRows - 1;
                                scrollRow = itemCount - 1 - cursorRow;
                                break;
                            }
                        }
                    }
                    break;
                case -2: // Next item
                    moveDown();
                    break;
                case -1: // Previous item
                    moveUp();
                    break;
                default: // Commands translation, which needs a listener like the other commands
                    if (commandListener != null) onTranslateCommand(index);
                    break;
            }
        }

        // Ensures that the scroll is always in the left top before position to draw the first line.
        if (oldIndex != getFocusIndex()) {
            titleOffset = 0;
        }

    }

    /**
     * Performs commands translation of numbers to labels.
     *
     * @param index the key code associated with the key pressed.
     */
    private final void onTranslateCommand(int index) {
        switch (index) {
            case KEY_NUM0:
                if (commands[0] != null) {
                    commandListener.commandAction(commands[0], this);
                }
                break;
            case KEY_NUM1:
                if (commands[1] != null) {
                    commandListener.commandAction(commands[1], this);
                }
                break;
            case KEY_NUM2:
                if (commands[2] != null) {
                    commandListener.commandAction(commands[2], this);
                } else {
                    // Unbound keys 2, 4, 5, 6 and 8 fall back to up, page up, select, page down
                    // and down. These are negative codes, so they never reach this method again.
                    onKeyAction(-1);
                }
                break;
            case KEY_NUM3:
                if (commands[3] != null) {
                    commandListener.commandAction(commands[3], this);
                }
                break;
            case KEY_NUM4:
                if (commands[4] != null) {
                    commandListener.commandAction(commands[4], this);
                } else {
                    onKeyAction(-3);
                }
                break;
            case KEY_NUM5:
                if (commands[5] != null) {
                    commandListener.commandAction(commands[5], this);
                } else {
                    onKeyAction(-5);
                }
                break;
            case KEY_NUM6:
                if (commands[6] != null) {
                    commandListener.commandAction(commands[6], this);
                } else {
                    onKeyAction(-4);
                }
                break;
            case KEY_NUM7:
                if (commands[7] != null) {
                    commandListener.commandAction(commands[7], this);
                }
                break;
            case KEY_NUM8:
                if (commands[8] != null) {
                    commandListener.commandAction(commands[8], this);
                } else {
                    onKeyAction(-2);
                }
                break;
            case KEY_NUM9:
                if (commands[9] != null) {
                    commandListener.commandAction(commands[9], this);
                }
                break;
            case KEY_STAR:
                if (commands[10] != null) {
                    commandListener.commandAction(commands[10], this);
                }
                break;
            case KEY_POUND:
                if (commands[11] != null) {
                    commandListener.commandAction(commands[11], this);
                }
                break;
        }
    }

    /**
     * Manages a pointer event on the popup.
     *
     * @param x     the x coordinate of the pointer location.
     * @param y     the y coordinate of the pointer location.
     * @param press false to move the menu focus, true to select the focused item.
     */
    private void handleMenuPointer(int x, int y, boolean press) {

        if (x > 3 && x <= 3 + popupLabelWidth
                && y >= height - headerHeight - popupHeight + 1
                && y < height - headerHeight - 2) {
            if (!press) {
                // Pointer down moves the menu focus to the row under the pointer. Example: height
                // 320, header 18, popup 59 give a top of 244, so y 260 is row 1.
                popupCursor = (y - (height - headerHeight - popupHeight + 1)) / fontHeight;
            } else {
                // Release selects only if it lands on the row that the press focused.
                if (popupCursor == ((y - (height - headerHeight - popupHeight + 1)) / fontHeight)) {
                    onKeyAction(-5);
                }
            }
        }
    }

    /**
     * Manages the press.
     *
     * @param x the x coordinate of the pointer location.
     * @param y the y coordinate of the pointer location.
     */
    protected final void onPointerPressed(int x, int y) {
        if (menuOpen) {
            handleMenuPointer(x, y, false);
            return;
        }

        // Selection?
        if (y > headerHeight && y < (headerHeight + visibleRows * itemHeight)) {
            int oldIndex = getFocusIndex();
            // A tap past the last item is ignored. A tap on an unfocused row focuses it; a tap on
            // the focused row acts as select.
            int row = (y - headerHeight) / itemHeight;
            if (scrollRow + ((row)) <= itemCount - 1) {
                cursorRow = row;
                if (oldIndex != getFocusIndex()) {
                    titleOffset = 0;
                } else {
                    onKeyAction(-5);
                }
            }
        }
    }

    /**
     * Manages the drag.
     *
     * @param x the x coordinate of the pointer location.
     * @param y the y coordinate of the pointer location.
     */
    protected final void onPointerDragged(int x, int y) {
        if (y > headerHeight && y < height - headerHeight) {
            if (menuOpen) {
                if (x > 3 && x <= 3 + popupLabelWidth
                        && y >= height - headerHeight - popupHeight + 1
                        && y < height - headerHeight - 2) {
                    if (recordGesturePoint(x, y)) {
                        if (isSwipeDown()) {
                            if (popupScroll > 0) {
                                popupScroll--;
                                return;
                            }
                        } else if (isSwipeUp()) {
                            if (popupScroll < (commandList.size() - 1 - popupItemCount)) {
                                popupScroll++;
                                return;
                            }
                        }
                    }
                }
            } else {
                if (recordGesturePoint(x, y)) {
                    if (isSwipeDown()) {
                        // A swipe scrolls the view one row and keeps cursorRow, so the focused
                        // index moves with the content. It stays within 0 to itemCount -
                        // visibleRows.
                        if (scrollRow > 0) {
                            scrollRow--;
                            return;
                        }
                    } else if (isSwipeUp()) {
                        if (scrollRow < (itemCount - visibleRows)) {
                            scrollRow++;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Manages the release.
     *
     * @param x the x coordinate of the pointer location.
     * @param y the y coordinate of the pointer location.
     */
    protected final void onPointerReleased(int x, int y) {
        // Release matters only while the menu is open.
        if (menuOpen) {
            handleMenuPointer(x, y, true);
        }
    }

    /**
     * Static accessors for a given list's scroll offset, which is reset to 0 whenever the focus
     * changes.
     */
    static int getTitleOffset(ChoiceList list) {
        return list.titleOffset;
    }

    static void setTitleOffset(ChoiceList list, int offset) {
        list.titleOffset = offset;
    }
}
