/*
 * Draws a cascading pop-up menu from a tree of nodes and drives it from keys and pointer events.
 * paint starts at the root items and draws one box per open level, each placed to the right of its
 * parent with its top row level with the parent's selected row. The recursion leaves currentItems
 * and the menu bounds set to the deepest level, which handleKey, handlePress and handleClick then
 * act on. Choosing a leaf calls the listener with its item id, hides the menu and resets it to the
 * first root entry.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Pop-up menu whose folder entries open nested submenus.
 */

public final class TreeMenu
{
	
	private Font font;
	private TreeNode[] roots;
	private TreeNode[] currentItems;
	/**
	 * Holds the selected row for each level, so depth can range from 0 to 4.
	 */
	private int[] selectedIndexes=new int[5];
	/**
	 * Colour slots by their use in paintMenu are 0 fill, 1 text, 2 border and 3 selection bar;
	 * selectedColors apply only to the level that has focus.
	 */
	private int[] selectedColors={ 0xf0f0f0, 0, 0, 0xaaaaaa };
	private int[] normalColors={ 0xfafafa, 0x666666, 0x666666, 0xdddddd };
	private int depth=0;
	private int charWidth;
	private int lineHeight;
	private int width;
	private int height;
	public boolean visible=false;
	private ItemListener listener;
	private int menuX, menuY, menuWidth, menuHeight;
	
	
	public TreeMenu(TreeNode[] items, int width, int height)
	{
		roots=items;
		setSize(width,height);
	}
	
	public final void setSize(int width, int height)
	{
		this.width=width;
		this.height=height;
	}
	
	public final void setListener(ItemListener listener)
	{
		this.listener=listener;
	}
	
	public final synchronized void paint(Graphics gc, int initialY)
	{
		font=gc.getFont();
		charWidth=font.stringWidth("w");
		lineHeight=font.getHeight();
		currentItems=roots;
		paintMenu(gc,1,initialY,0);
	}
	
	private synchronized void paintMenu(Graphics g, int x, int y,int level)
	{
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		// A menu is anchored by its bottom-left corner at (x, y) and drawn upward, so its rows
		// span y-h to y.
		int j, len, w=0, h=currentItems.length*lineHeight;
		final int radius=1;
		final int margin=2;
		final int bullet=7;
		
		int selected=selectedIndexes[level];
		
		for (j=0;j<currentItems.length;j++)
		{
			len=font.stringWidth(currentItems[j].name);
			if (currentItems[j].folder)
			{
				len+=5;
			}
			w=Math.max(w,len);
		}
		// The width adds the 7 pixel bullet and one character for the number column; folders
		// reserve 5 pixels for the arrow.
		w+=bullet+charWidth;
		
		if (x+w+margin*2+radius>width)
		{
			x=width-w-margin*2-radius;
		}
		int th=lineHeight+margin*2;
		if (y+th+3>height)
		{
			y=height-th-1;
		}
		// Keeps the box on screen by pulling it left past the right edge and pushing it down until
		// its top reaches 0; for example, three 16 pixel rows need y of at least 52.
		if (y-(h+margin*2)<0)
		{
			y=h+margin*2;
		}
		
		menuX=x;
		menuY=y;
		menuWidth=w;
		menuHeight=h;
		
		g.translate(x,y);
		g.setColor(depth==level?selectedColors[2]:normalColors[2]);
		g.drawRect(0,-(h+margin*2)+1,w+margin*2,
				   h+margin*2-1);
		g.setColor(depth==level?selectedColors[0]:normalColors[0]);
		g.fillRect(radius,-(h+margin*2-1)+1,w+margin*2-1,
				   h+margin*2-2);
		
		g.translate(margin,-margin);
		g.setColor(depth==level?selectedColors[3]:normalColors[3]);
		g.fillRect(0,selected*lineHeight+1-h,
				   w+margin-1, 1*lineHeight);
		g.translate(radius,0);
		w=w-1;
		g.setColor(depth==level?selectedColors[1]:normalColors[1]);
		for (j=0;j<currentItems.length;j++)
		{
			g.drawString(""+(j+1),charWidth/2-1,
						 j*lineHeight+1-h,Graphics.TOP|Graphics.HCENTER);
			g.drawString(".",charWidth,
						 j*lineHeight+1-h,Graphics.TOP|Graphics.RIGHT);
			g.drawString(currentItems[j].name,
						 charWidth,
						 j*lineHeight+1-h,Graphics.TOP|Graphics.LEFT);
			if (currentItems[j].folder)
			{
				g.fillTriangle(w,j*lineHeight-h+lineHeight/2,
							   w-4,j*lineHeight-h+lineHeight/2-
							   4,w-4,
							   j*lineHeight-h+lineHeight/2+4);
			}
		}
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		
		if (depth>level)
		{
			// Lines the submenu's top up with the selected row: with 16 pixel rows, a parent h of
			// 48, selected row 1 and two children, y stays the same and the child spans y-32 to y.
			currentItems=currentItems[selected].children;
			x=x+w+margin*2;
			y=y-(h-(selected*lineHeight)-
				 (currentItems.length*lineHeight));
			level=level+1;
			paintMenu(g,x,y,level);
		}
		
	}
	
	public final synchronized void handleKey(int i)
	{
		switch (i)
		{
			case -7: // right soft key: close
				visible=false;
				selectedIndexes[0]=0;
				depth=0;
				break;
			case -6: // left soft key
			case -5: // fire
				// Uses currentItems as the last paint left it, so a repaint must follow each
				// change of depth before the next key.
				if (currentItems[selectedIndexes[depth]].folder)
				{
					depth++;
					selectedIndexes[depth]=0;
				}
				else
				{
					listener.onItemSelected(currentItems[selectedIndexes[depth]].itemId);
					visible=false;
					selectedIndexes[0]=0;
					depth=0;
				}
				break;
			case -4: // right: open submenu
				if (currentItems[selectedIndexes[depth]].folder)
				{
					selectedIndexes[++depth]=0;
				}
				break;
			case -3: // left: leave submenu
				if (depth>0)
				{
					depth--;
				}
				else
				{
					visible=false;
					selectedIndexes[0]=0;
					depth=0;
				}
				break;
			case -2: // down
				if (selectedIndexes[depth]>=currentItems.length-1)
				{
					selectedIndexes[depth]=0;
				}
				else
				{
					selectedIndexes[depth]++;
				}
				break;
			case -1: // up
				if (selectedIndexes[depth]<=0)
				{
					selectedIndexes[depth]=currentItems.length-1;
				}
				else
				{
					selectedIndexes[depth]--;
				}
				break;
			default:
				// number keys 1-9 pick an entry directly
				int n=i-48;
				if (n>0&&n<10)
				{
					n=n-1;
					if (n<currentItems.length)
					{
						TreeNode[] items=currentItems;
						selectedIndexes[depth]=n;
						
						if (items[n].folder)
						{
							selectedIndexes[++depth]=0;
						}
						else
						{
							listener.onItemSelected(currentItems[n].itemId);
							visible=false;
							selectedIndexes[0]=0;
							depth=0;
						}
					}
				}
				break;
		}
	}
	
	public final void handlePress(int x, int y)
	{
		if (x>menuX&&x<menuX+menuWidth)
		{
			if (y>menuY-menuHeight&&y<menuY)
			{
				// The row under the pointer becomes selected, within the bounds of the deepest
				// level drawn.
				selectedIndexes[depth]=(y-(menuY-menuHeight))/lineHeight;
			}
		}
		else if (x<menuX)
		{
			handleKey(-3);
		}
		else if (x>menuX+menuWidth)
		{
			handleKey(-4);
		}
	}
	
	public final void handleClick(int x, int y)
	{
		if (x>menuX&&x<menuX+menuWidth)
		{
			// Fires only on the row already selected, so a release on the row just pressed chooses
			// it, while a release on another row does nothing.
			if (y>menuY-menuHeight&&y<menuY&&
				(y-(menuY-menuHeight))/lineHeight==selectedIndexes[depth])
			{
				handleKey(-5);
			}
		}
	}
	
}
