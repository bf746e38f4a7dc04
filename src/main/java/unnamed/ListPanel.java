/*
 * Draws a centred pop-up panel on MainCanvas. It shows either a selectable list of entries or
 * word-wrapped text lines. For types 20, 21, 22, 37 and 40 the panel shows scrollable text; type
 * 23 shows text with an animated arrow row and ignores scrolling; every other type is a choice
 * list. The list entries can have an emoticon, a hint, a greyed state, and a separator shown for a
 * null label. The fields top, bottom and selected describe the visible window. The scroll methods
 * move that window, and paint decides whether to lay rows out from the top (paintItems) or
 * anchored at the bottom (paintItemsUp); each of these writes back bottom or top. Changes to the
 * list and painting lock on the items vector. start runs a thread that repaints once a second for
 * the arrows until stop is called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ListPanel implements Runnable {
	
	// metrics
	
	public static int titleHeight; // = lineHeight;
	/**
	 * Vertical space a separator row takes instead of lineHeight.
	 */
	public static int separatorHeight; // = 3;
	/**
	 * Static, so every constructor overwrites it for all panels.
	 */
	public static int lineHeight;
	public static int indent; // = 4;
	
	// data
	
	public int width;
	public int height;
	public String title;
	/**
	 * Chooses the behaviour described in the overview; type 21 also gets a red title band.
	 */
	public int type;
	/**
	 * Only stored and returned for the caller.
	 */
	public int returnState;
	
	// list items, or wrapped text lines for the text panels
	private Vector items;
	
	// selected item in the list
	private int selected;
	
	// first item displayed in the list
	private int top;
	
	// last item displayed in the list
	private int bottom;
	
	// indicates by witch side paint the items
	private int fromBottom;
	
	// animation state of the arrow row
	private int arrowCount;
	/**
	 * While true, the first arrowCount arrows use emoticon 6; while false, the arrows from
	 * arrowCount onward do.
	 */
	private boolean arrowForward;
	
	// main thread, runnable interface
	private volatile Thread thread;
	
	private MainCanvas canvas;
	
	static {
		MultiME.classLoaded("bg");
		separatorHeight = 3;
		indent = 4;
	}
	
	public ListPanel(MainCanvas canvas, int type, String title, int returnState) {
		fromBottom=0;
		selected = 0;
		top = 0;
		bottom = 0;
		arrowCount = 1;
		arrowForward = true;
		thread = null;
		
		this.canvas = canvas;
		this.type = type;
		this.title = title;
		this.returnState = returnState;
		
		// Adds 2 pixels of padding to the measuring font's height; the title band is one row tall.
		lineHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
		titleHeight = lineHeight;
		
		// Divides before multiplying, e.g. a width of 240 gives 30*7 = 210, and a content height
		// of 300 gives 18*15 = 270.
		width = MainCanvas.screenWidth / 8 * 7;
		height = MainCanvas.contentHeight / 16 * 15;
		
		items = new Vector();
	}
	
	/**
	 * With top and bottom both at 0, select(0) only sets the selection and does not scroll.
	 */
	public void reset() {
		synchronized(this) {
			top = 0;
			bottom = 0;
			select(0);
			
		}
	}
	
	/**
	 * Appended entries carry no URL.
	 */
	public void addItem(int img, String label, byte state, String hint, int kind) {
		synchronized (items) {
			items.addElement(new ListItem(img, label, state, hint, kind, null));
		}
	}
	
	/**
	 * Inserted entries get an empty hint and kind -1.
	 */
	public void insertItem(int img, int index, String label, byte state, String url) {
		synchronized (items) {
			items.insertElementAt(new ListItem(img, label, state, "", -1, url), index);
		}
	}
	
	public String getLabel(int index) {
		return ((ListItem) items.elementAt(index)).label;
	}
	
	/**
	 * State 2 is the value that makes the label draw in grey.
	 */
	public boolean isDisabled(int index) {
		return ((ListItem) items.elementAt(index)).state == 2;
	}
	
	public int getItemKind(int index) {
		return ((ListItem) items.elementAt(index)).kind;
	}
	
	public String getItemHint(int index) {
		return ((ListItem) items.elementAt(index)).hint;
	}
	
	public void setItemHint(int index, String hint) {
		((ListItem) items.elementAt(index)).hint = hint;
	}
	
	public int getSelected() {
		return selected;
	}
	
	public String getItemUrl(int index) {
		return ((ListItem) items.elementAt(index)).url;
	}
	
	public int getReturnState() {
		return returnState;
	}
	
	/**
	 * wrapText also resets top and bottom to the first page; taking the same vector lock again is
	 * allowed because Java monitors are re-entrant.
	 */
	public void setText(String text) {
		synchronized (items) {
			items.removeAllElements();
			wrapText(text);
		}
	}
		
	/**
	 * Moves the window by at most one step. For example, with top=0 and bottom=4, select(5) gives
	 * top=1 and bottom=5, and select(-1) is never clamped.
	 */
	public void select(int index) {
		synchronized(this) {
			// scroll
			if (index > bottom) {
				top++;
				bottom = index;
			} else if (index < top) {
				top = index;
				bottom--;
			}
			
			selected = index;
		}
	}
	
	/**
	 * Replaces the entry in place, so the selection and window indexes stay the same.
	 */
	public void replaceItem(int index, int img, String label, byte state, String hint, int kind, String url) {
		synchronized (items) {
			items.setElementAt(new ListItem(img, label, state, hint, kind, url), index);
		}
	}
	
	public int getItemImage(int index) {
		return ((ListItem) items.elementAt(index)).image;
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	// scroll the list
	public void scrollDown() {
		synchronized (items) {
			// The arrow-row panel has no scrolling.
			if(type==23) return;
			
			// scroll the text panels (types 20, 21, 22, 37 and 40)
			if (type == 21 || type == 20 || type == 22 || type == 37 || type == 40) {
				// Text scrolls only when the lines plus the title row do not fit. For example,
				// height 270 with lineHeight 16 and 16 lines gives 270-272 <= 0. At the last line
				// the window stays put, but painting switches to anchoring at the bottom.
				if(bottom<=items.size()-1&&(height - lineHeight * (items.size()+1))<=0) {
					if(bottom!=items.size()-1){
						bottom++;
						top++;
					}
					fromBottom=1;
				}
				
			} else {
				// A null label is a separator, so the selection steps over it by selecting one
				// more entry.
				if (getSelected() < items.size() - 1 && getSelected() < bottom) {
					// don't go over the end, but in view
					select(getSelected() + 1);
					if (getLabel(getSelected()) == null) select(getSelected() + 1);
					if (getSelected() <= items.size() - 1 && getSelected() > bottom) bottom++;
				} else if (getSelected() < items.size() - 1 && getSelected() == bottom){
					// don't go over the end, but in view (not the first click)
					bottom++;
					select(bottom);
					if (getLabel(getSelected()) == null) {
						bottom++;
						select(bottom);
					}
				} else {
					// select the first item
					top = 0;
					select(0);
				}
			}
		}
		// Repaints after the lock is released.
		canvas.repaint();	
	}
	
	public void scrollUp() {
		synchronized (items) {
			if(type==23) return;
			
			if (type == 21 || type == 20 || type == 22 || type == 37 || type == 40) {
				// Does nothing unless the text overflows; otherwise it shifts the window up by one
				// line and paints from the top again.
				if(top<0||(height - lineHeight * (items.size()+1))>0) return;
				if(top>0){
					bottom--;
					top--;
				}
				fromBottom=0;
				
			} else {
				// Mirror of scrollDown: moves up within the view and steps over a separator above.
				if (getSelected() > 0 && getSelected() > top) {
					// don't go over the first one
					select(getSelected() - 1);
					if (getLabel(getSelected()) == null) select(getSelected() - 1);
					if (getSelected() >= 0 && getSelected() < top) top--;
				} else if (getSelected() > 0 && getSelected() == top) {
					// scroll text
					select(getSelected() - 1);
					bottom--;
					if (getLabel(getSelected()) == null){
						select(getSelected() - 1);
						bottom--;
					}
				} else {
					// select the last item
					select(items.size() - 1);
					bottom = items.size() - 1;
				}
			}
		}
	}


	public void wrapText(String text) {
		synchronized (items) {
			int i, j, lineWidth;
			int wordCount;
			
			i = 0;
			wordCount = 0;
			String word = "";
			String line = "";
			
			// count the words
			if (text.length() > 0) do { wordCount++; i = text.indexOf(" ",i); } while (++i > 0);
			
			j = 0;
			i = 0;
			
			// word wrap
			for(int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
				// extract a word
				if (wordIndex < wordCount - 1) {
					// Each word except the last ends at the next space, and j then skips past that
					// space.
					word = text.substring(j, text.indexOf(" ", j));
					j = text.indexOf(" ", j) + 1;
				}
				else {
					word = text.substring(j, text.length());
				}
				
				// append to the line
				if (line.length() > 0) {
					lineWidth = MainCanvas.measureGraphics.getFont().stringWidth(line + " " + word);
					// Leaves a 4-pixel margin. A word wider than that is never split; it goes
					// alone onto its own line.
					if(lineWidth <= width - 4)
						line = line.concat(" " + word);
					else {
						items.addElement(line);
						line = word;
					}
				} else if(line.length() == 0) {
					// When the line is empty and the word alone is too wide, an empty line is
					// added first.
					lineWidth = MainCanvas.measureGraphics.getFont().stringWidth(word);
					if (lineWidth <= width - 4)
						line = line.concat(word);
					else {
						items.addElement(line);
						line = word;
					}
				}
				
				// last line
				if(wordIndex + 1 == wordCount) {
					items.addElement(line);
				}
			}	
			
			// FIND LAST ITEM
			top = 0;
			i = 0;
			// Sets bottom to the last line that fits under the title. For example, with height 270
			// and lineHeight 16, spaceLeft starts at 254 and allows 16 lines, so bottom=15.
			int spaceLeft = height - lineHeight;
			for(; spaceLeft > 0 && i < items.size(); i++, spaceLeft -= lineHeight);
			bottom = i - 1;
		}
	}
	
	public void paint(Graphics g) {
		synchronized (items) {
			int i, totalHeight;
			int x;
			int y;
						
			// Each paint sets a small proportional font.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			// panel location on the screen
			x = (MainCanvas.screenWidth - width) / 2;
			y = ((MainCanvas.contentHeight - height) / 2) + MainCanvas.headerHeight;
			
			// text panels keep the direction set while scrolling
			if (type != 21 && type != 22 && type != 20 && type != 37 && type != 40) {
				// Choice lists re-decide the anchoring only when the selection sits at an edge of
				// the window; in between, the previous direction is kept.
				if (type == 23) {
					fromBottom=0;
				} else if (getSelected() == top) {
					fromBottom = 0;
					paintItems(g, x, y);
					
				} else if (getSelected() == bottom) {
					// count the height of lines
					totalHeight = lineHeight;
					for (i = items.size() - 1; i >= 0 && totalHeight <= height; i--) {
						totalHeight += (getLabel(i)==null)?separatorHeight:lineHeight;
					}
					if (totalHeight > height) {
						// forward
						fromBottom = 1;
					} else {
						fromBottom = 0;
					}
				}
			}
			
			// display items from the bottom?
			if (fromBottom==0) paintItems(g, x, y);
			else paintItemsUp(g, x, y);
			
		}
	}
	
	/**
	 * Lays out rows downward from top under the title and, for choice lists, records the last
	 * drawn index as bottom.
	 */
	private void paintItems(Graphics g, int x, int y) {
		int rowY=0;
		int index=0;
		int textX;
		int fontHeight = MainCanvas.getFontHeight(g);
		
		// background
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		
		// title
		if (type == 21) g.setColor(0xff8080);
		else g.setColor(0xaaccee);
		g.fillRect(x + 2, y + 2, width - 3, titleHeight - 2);
		g.setColor(0x000000);
		g.drawString(title, x + (width / 2), y + (titleHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
		index=top;
		rowY=titleHeight;
		// display wrapped text lines
		if (type == 21 || type == 20 || type == 22 || type == 23 || type == 37 || type == 40) {
			// Text lines are centred and take one lineHeight each; bottom is not changed here for
			// text panels.
			for (; rowY < height && index <= items.size() - 1; rowY+=lineHeight,index++) {
				g.drawString((String) items.elementAt(index), x + (width / 2), y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
			}
		
			// animated arrow row
			if(type==23){
				paintArrows(g,x,y);
			}
			
		// display choice items
		} else {
			
			for (; rowY < height && index <= items.size() - 1; index++) {
				// select item
				if (index == getSelected()) {
					// The highlight frame hugs the label text and moves 12 pixels right when an
					// icon precedes it.
					textX = x + (indent * 2) - 3;
					if (getItemImage(index) != -1 && MainCanvas.getEmoticonPixels(getItemImage(index)) != null)
						textX += 12;
					g.setColor(0xf2f5fb);
					g.fillRect(textX + 1, y + rowY + 2, g.getFont().stringWidth(getLabel(index)) + 3, lineHeight - 3);
					g.setColor(0x335599);
					g.drawRect(textX, y + rowY + 1, g.getFont().stringWidth(getLabel(index)) + 4, lineHeight - 2);

				}
				g.setColor(0x000000);
				
				// item with an image
				if (MainCanvas.getEmoticonPixels(getItemImage(index)) != null) {
					g.drawRGB(MainCanvas.getEmoticonPixels(getItemImage(index)), 0, 12, x + indent, y + rowY + (lineHeight - 12) / 2, 12, 12, true);
					
					if (isDisabled(index)) g.setColor(0xC0C0C0);
					g.drawString(getLabel(index), x + (indent * 2) + 12, y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
					
					// display hints
					if (getItemHint(index) != null && getItemHint(index).length() > 0) {
						g.drawString(getItemHint(index), x + width - 8, y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
					}
					rowY += lineHeight;
				} else {
					// separator
					if(getLabel(index)==null){
						g.setColor(0xA0A0A0);
						g.drawLine(x + 4, y + rowY + 1, x + width - 4, y + rowY + 1);
						rowY += separatorHeight;
					} else {
						if (isDisabled(index)) g.setColor(0xC0C0C0);
						g.drawString(getLabel(index), x + (indent * 2), y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
						if (getItemHint(index) != null && getItemHint(index).length() > 0) {
							g.drawString(getItemHint(index), x + width - 8, y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
						}
						rowY += lineHeight;
					}
				}
			}
			
			// The last row may be only partly visible; it still counts as bottom.
			bottom = index - 1;
		}
		
		if(type != 23){
			if (top > 0) MainCanvas.drawArrowUp(g, x + width - 8, y + (lineHeight) + 3);
			// The down arrow appears only when the rows ran past the panel height and the window
			// holds more than one entry.
			if (rowY > height && bottom <= items.size() - 1 && bottom != top) MainCanvas.drawArrowDown(g, x + width - 11, y + height - 7);
		}
		
		g.setColor(0x000000);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x, y, width, titleHeight);	
	
	
	}
	
	/**
	 * Lays out from bottom upward and then sets top to the first drawn index; the title is drawn
	 * afterwards so it covers any row reaching into the title band.
	 */
	private void paintItemsUp(Graphics g, int x, int y) {
		int rowY;
		int index;
		int textX;
		int fontHeight = MainCanvas.getFontHeight(g);
		
		// background
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		
		// scroll cause more than one item scrolling
		if (type == 21 || type == 20 || type == 22 || type == 37 || type == 40) {
			
			// Text lines start one row above the lower edge, with a 2-pixel margin.
			rowY=height-2-lineHeight;
			index=bottom;
			
			// draw items on the bottom on the screen
			g.setColor(0x000000);
			for (; rowY > 0 && index >= 0; index--, rowY -= lineHeight) {	
				g.drawString((String) items.elementAt(index), x + (width / 2), y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
			}
			
		} else {
			// select more items or just one (between the top and bottom)
			rowY=height-2;
			index=bottom;
		
			g.setColor(0x000000);
			if (type != 23) {
				// draw items on the bottom on the screen
				for (; rowY > lineHeight && index >= 0; --index) {
					// select the item
					if (index == getSelected()) {
						textX = x + (indent * 2) - 3;
						if (getItemImage(index) != -1 && MainCanvas.getEmoticonPixels(getItemImage(index)) != null) {
							textX += 12;
						}
						g.setColor(0xf2f5fb);
						g.fillRect(textX + 1, y + rowY + 2 - lineHeight, g.getFont().stringWidth(getLabel(index)) + 3, lineHeight - 3);
						g.setColor(0x335599);
						g.drawRect(textX, y + rowY + 1 - lineHeight, g.getFont().stringWidth(getLabel(index)) + 4, lineHeight - 2);
					}
					g.setColor(0x000000);
					
					if (getItemImage(index) != -1 && MainCanvas.getEmoticonPixels(getItemImage(index)) != null) {
						
						rowY -= lineHeight;
						
						// left image
						g.drawRGB(MainCanvas.getEmoticonPixels(getItemImage(index)), 0, 12, x + indent, y + rowY + (lineHeight - 12) / 2, 12, 12, true);
						// label of the item
						g.drawString(getLabel(index), x + (indent * 2) + 12, y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
						if (getItemHint(index) != null && getItemHint(index).length() > 0) {
							g.drawString(getItemHint(index), x + width - 8, y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
						}
					} else {
						if(getLabel(index)==null){
							g.setColor(0xA0A0A0);
							rowY -= separatorHeight;
							
							g.drawLine(x + 4, y + rowY + 1, x + width - 4, y + rowY + 1);
							
						} else {
							rowY -= lineHeight;
										
							// check-list panel supports check items
							if (isDisabled(index)) g.setColor(0xC0C0C0);
							g.drawString(getLabel(index), x + (indent * 2), y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.LEFT | Graphics.TOP);
							
							// hints
							if (getItemHint(index) != null && getItemHint(index).length() > 0) {
								g.drawString(getItemHint(index), x + width - 8, y + rowY + (lineHeight / 2) - (fontHeight / 2), Graphics.RIGHT | Graphics.TOP);
							}
						}
					}
				}
			}
		}
		
		// point top to first item in the viewport
		top = index + 1;
		
		if (type == 21) g.setColor(0xff8080);
		else g.setColor(0xaaccee);
		g.fillRect(x + 2, y + 2, width - 3, lineHeight - 2);
		g.setColor(0x000000);
		g.drawString(title, x + (width / 2), y + (lineHeight / 2) - (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);
		
		if (type != 23) {
			if (top > 0) MainCanvas.drawArrowUp(g, x + width - 8, y + (lineHeight) + 3);
			// Unlike paintItems, the down arrow depends only on whether entries follow bottom.
			if (bottom < items.size() - 1) MainCanvas.drawArrowDown(g, x + width - 8, y + height - 7);
		}
		
		g.setColor(0x000000);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x, y, width, lineHeight);
	}
	
	private void paintArrows(Graphics g,int x,int y){
		int i;
		int arrows,startX;
		int startY;
		
		// Arrows sit at a 16-pixel pitch, centred, 20 pixels above the lower edge. For example,
		// width 210 gives 12 arrows starting at x+9.
		arrows=(width-10)/16;
		startX=x+(width-arrows*16)/2;
		startY=y+height-20;		
	
		for (i = 0; i < arrows; i++) {
			if (arrowForward && i < arrowCount || !arrowForward && i >= arrowCount) g.drawRGB(MainCanvas.getEmoticonPixels(6), 0, 12, startX + (i * 16) , startY, 12, 12, true);
			else g.drawRGB(MainCanvas.getEmoticonPixels(7), 0, 12, startX + (i * 16) , startY, 12, 12, true);
		}
		
		// Each paint advances the sweep by one; after the last arrow the direction flips and the
		// count restarts at 1.
		arrowCount++;
		if (arrowCount > arrows) {
			arrowForward = !arrowForward;
			arrowCount = 1;
		}	
	}
	
	/**
	 * Each call starts a fresh thread, and run keeps looping only while that thread is the one
	 * stored in the field.
	 */
	public synchronized void start() {
		this.thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Clearing the field makes the loop end after its current sleep.
	 */
	public synchronized void stop() {
		this.thread = null;
	}
	
	/**
	 * Any exception, including an interrupt, ends the loop silently.
	 */
	public void run() {
		Thread thisThread = Thread.currentThread();
		
		try {
			while (thisThread == thread) {
				// animate the arrow row
				canvas.repaint();
				Thread.sleep(1000);
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Repeats the static initializer so the registration and the two fixed metrics can be
	 * restored.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bg");
		separatorHeight = 3;
		indent = 4;
	}
	
	/**
	 * Zeroes all metrics. The constructor restores lineHeight and titleHeight, but separatorHeight
	 * and indent return only through the static initializer or staticClinitSuperClone.
	 */
	public static void staticSuperCleaningRoutine() {
		titleHeight = 0;
		separatorHeight = 0;
		lineHeight = 0;
		indent = 0;
	}
}
