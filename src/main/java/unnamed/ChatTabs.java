/*
 * Keeps the strip of open conversation tabs, one ScrollingTextView per tab in items, and paints it
 * as a header with overflow arrows. topIndex and bottomIndex mark the window of slots drawn,
 * normally two adjacent ones, and selectedIndex the chosen tab, with -1 standing for no chat.
 * receiveMessage and updatePresence find or create a tab, append text to it and flag it unread
 * through the canvas counters, while openChatWith, setSelectedIndex, moveSelection and
 * removeSelected move the window. Most changing methods lock this and then items, in that order,
 * and paint takes the same two locks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ChatTabs 
{
		/**
		 * Open tabs in creation order; every element is a ScrollingTextView, and every index field
		 * below points into this Vector.
		 */
		private Vector items;
		/**
		 * First and last slot drawn; topIndex is -1 when the leftmost slot is the no-selection
		 * slot, which paintTabs draws with the default label.
		 */
		private int topIndex=-1;
		private int bottomIndex=-1;
		/**
		 * Chosen tab, or -1 when no chat is shown; moveSelection can move left from 0 to -1.
		 */
		private int selectedIndex=-1;
		/**
		 * Strip width and tab height, copied from MainCanvas by the static initializer and zeroed
		 * by staticSuperCleaningRoutine.
		 */
		public static int width;
		public static int rowHeight;
		private MainCanvas canvas;
		private ContactList contactList;
		
		public ChatTabs(MainCanvas canvas, ContactList contactList) 
		{
				this.canvas=canvas;
				this.contactList=contactList;
				items=new Vector();
		}
		
		
		public int getSelectedIndex()
		{
				return selectedIndex;
		}
		/**
		 * Also resets contactList under the same lock; with all indexes back at -1, paintTabs
		 * draws only the default selected slot.
		 */
		public void clear()
		{
				synchronized (this)
				{
						items.removeAllElements();
						contactList.reset();
						topIndex=-1;
						bottomIndex=-1;
						selectedIndex=-1;
				}
		}
		/**
		 * Unlocked read; an index outside 0..size-1 makes Vector.elementAt throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public ScrollingTextView getItem(int i)
		{
				return (ScrollingTextView)items.elementAt(i);
		}
		/**
		 * Reports a presence change in the first tab whose contactId matches; contactId -1 never
		 * matches, and nothing happens when no tab matches or the tab already shows the same
		 * presence.
		 */
		public void updatePresence(int contactId, int presence)
		{
				int index=-1;
				synchronized(items)
				{
						for (int i=0;i<items.size();i++)
						{
								if (((ScrollingTextView)items.elementAt(i)).getContactId()!=-1 && ((ScrollingTextView)items.elementAt(i)).getContactId()==contactId)
								{
										index=i;
										break;
								}
						}
						// Presence 1 gives " is online", 3 " is busy", 4 " is away" and any other
						// value " is offline"; the line goes in with colour index 3 under the name
						// "Info", so presence 4 for display name D reads "D is away".
						if (index!=-1 && ((ScrollingTextView)items.elementAt(index)).getPresence()!=presence){
								((ScrollingTextView)items.elementAt(index)).wrapText(3,"Info", new StringBuffer(String.valueOf(((ScrollingTextView)items.elementAt(index)).getDisplayName())).append((presence==1)?" is online":((presence==3)?" is busy":((presence==4)?" is away":" is offline"))).toString().trim(),null, (short)1);
								// Only an unselected tab that is not yet highlighted raises the
								// canvas unread count, so repeated changes count once.
								if (getSelectedIndex()!=index && !((ScrollingTextView)items.elementAt(index)).isHighlighted())
								{
										((ScrollingTextView)items.elementAt(index)).setHighlighted(true);
										canvas.addUnreadTab();
								}
								// The alert sound plays for every reported change, selected tab or
								// not, when MainCanvas.loadSetting(2) returns 1.
								if (MainCanvas.loadSetting(2)==1)
								{
										AlertType.INFO.playSound(canvas.display);
								}
						}
				}
		}

		/**
		 * Deletes the selected tab and shifts the window so a neighbour stays selected; with
		 * nothing selected only the screen id is refreshed.
		 */
		public void removeSelected()
		{
				synchronized (this)
				{
						synchronized (items)
						{
								if (this.selectedIndex!=-1)
								{
										items.removeElementAt(selectedIndex);
										// When the removed tab was the bottom slot, the tab that
										// slides into its index stays selected if one exists; only
										// after removing the last tab do all three indexes step
										// back. Example: four tabs, window 2..3, selected 3: size
										// drops to 3, so selected becomes 2 and the window 1..2.
										if (selectedIndex==bottomIndex)
										{
												if (items.size()>0 && bottomIndex==0)
												{
														//nothing
												}
												else if (bottomIndex<=items.size()-1)
												{
														//nothing
												}
												else if (items.size()==0 && bottomIndex==0)
												{
														// Removing the only tab leaves selectedIndex and
														// bottomIndex at -1.
														selectedIndex--;
														bottomIndex--;
												}
												else
												{
														selectedIndex--;
														bottomIndex--;
														topIndex--;
												}
										}
										else if (selectedIndex==topIndex)
										{
												// The removed tab sat in the left slot, so the
												// selection moves to the tab before it and the
												// window slides one left; from index 0 this reaches
												// -1.
												selectedIndex--;
												topIndex--;
												bottomIndex--;
										}
								}
						}
						// Screen id 10 is used when no tab remains selected, 6 otherwise.
						MainCanvas.currentScreenId=(getSelectedIndex()==-1)?10:6;
				}
		}
		/**
		 * Selects the tab that already matches the contact, rebinding it to this contact and
		 * messageType, or appends a new tab; either way canvas.setState(0) runs and screen id 6 is
		 * set.
		 */
		public void openChatWith(ContactItem contact, int messageType, int destinationType)
		{
				synchronized (this)
				{
						synchronized (items)
						{
								int i;
								int index=-1;
								for (i=0;i<items.size();i++)
								{
										// A tab matches when one of its non-null ids equals the
										// contact's id of the same kind; a null id on the contact
										// never matches, since equals(null) is false.
										if ((((ScrollingTextView)items.elementAt(i)).getUsername()!=null && ((ScrollingTextView)items.elementAt(i)).getUsername().equals(contact.username)) || (((ScrollingTextView)items.elementAt(i)).getMsnId()!=null && ((ScrollingTextView)items.elementAt(i)).getMsnId().equals(contact.msnId)) || 
														(((ScrollingTextView)items.elementAt(i)).getYahooId()!=null && ((ScrollingTextView)items.elementAt(i)).getYahooId().equals(contact.yahooId)) || (((ScrollingTextView)items.elementAt(i)).getAimId()!=null && ((ScrollingTextView)items.elementAt(i)).getAimId().equals(contact.aimId)) || 
														(((ScrollingTextView)items.elementAt(i)).getGtalkId()!=null && ((ScrollingTextView)items.elementAt(i)).getGtalkId().equals(contact.gtalkId)))
										{
												((ScrollingTextView)items.elementAt(i)).setContact(contact);
												index=i;
												break;
										}
								}																			
								if (index!=-1)
								{
										((ScrollingTextView)items.elementAt(index)).setType(messageType);
										this.setSelectedIndex(index);
										
										// Opening an unread tab clears its highlight and
										// decrements unreadTabCount directly; header blinking
										// stops once the count reaches zero or below.
										if (((ScrollingTextView)items.elementAt(index)).isHighlighted())
										{
												((ScrollingTextView)items.elementAt(index)).setHighlighted(false);
												canvas.unreadTabCount--;
												if (canvas.unreadTabCount<=0) MainCanvas.headerBlinking=false;
										}

								}
								else
								{
										// New tabs always go at the end, and the window becomes
										// the last two slots, so the very first tab gets topIndex
										// -1.
										ScrollingTextView view=new ScrollingTextView(contact,messageType,null,destinationType,canvas);
										items.addElement(view);
										topIndex=items.size()-2;
										bottomIndex=items.size()-1;
										this.selectedIndex=bottomIndex;
								}
						}
						canvas.setState(0);
						MainCanvas.currentScreenId=6;
				}
		}
		/**
		 * Turns a tab into a group chat: a non-null partner picks the first tab whose username
		 * equals it, a null partner picks the selected tab. That tab takes groupChatId as title,
		 * drops its contact and gets destination type 2, which paintTab labels "Group Chat"; with
		 * no tab found or none selected nothing changes.
		 */
		public void makeGroupChat(String groupChatId, String partner)
		{
				synchronized (this)
				{
						int index=-1;
						if (partner!=null)
						{
								for (int i=0;i<items.size();i++)
								{
										if (partner.equals(((ScrollingTextView)items.elementAt(i)).getUsername()))
										{
												index=i;
												break;
										}
								}
						}
						else
						{
								index=selectedIndex;
						}
						if (index!=-1)
						{
								ScrollingTextView view=(ScrollingTextView)items.elementAt(index);
								view.setTitle(groupChatId);
								view.setContact((ContactItem)null);
								view.setDestinationType(2);
						}
				}
		}
		/**
		 * Routes one incoming message to its tab, creating the tab when none matches, marks it
		 * unread unless it is selected, and may play the alert sound.
		 */
		public void receiveMessage(
									 int colorIndex,
									 int contactId,
									 String body,
									 int messageType,
									 String address,
									 String sender,
									 int destinationType,
									 String destination,
									 String emoticonCodes,
									 short contentType
							 )
		{
				synchronized (this)
				{
						synchronized (items)
						{
								int pushIndex=-1;
								ScrollingTextView entry=null;
								int i;
								// Direct messages match on messageType against address (1
								// username, 4 msnId, 6 yahooId, 5 aimId, 8 gtalkId); destination
								// types 2 and 3 match a tab whose title equals destination. The
								// first tab passing any test wins.
								for (i=0;i<items.size();i++)
								{
										entry=((ScrollingTextView)items.elementAt(i));
										if (address!=null && messageType==1 && entry.getUsername()!=null && entry.getUsername().equals(address))
										{
												pushIndex=i;
												break;
										}
										if (address!=null && messageType==4 && entry.getMsnId()!=null && entry.getMsnId().equals(address))
										{
												pushIndex=i;
												break;
										}
										if (address!=null && messageType==6 && entry.getYahooId()!=null && entry.getYahooId().equals(address))
										{
												pushIndex=i;
												break;
										}
										if (address!=null && messageType==5 && entry.getAimId()!=null && entry.getAimId().equals(address))
										{
												pushIndex=i;
												break;
										}
										if (address!=null && messageType==8 && entry.getGtalkId()!=null && entry.getGtalkId().equals(address))
										{
												pushIndex=i;
												break;
										}
										if (
														 (destinationType==3 || destinationType==2) && 
														 entry.getTitle()!=null && 
														 entry.getTitle().equals(destination)
												 )
										{
												pushIndex=i;
												break;
										}
								}
								if (pushIndex!=-1)
								{
										String title;
										// In room and group tabs a sender equal to destination
										// gets colour index 3, and under type 2 such lines are
										// labelled "Group Chat"; all other lines carry the sender.
										if ( destinationType==3 || destinationType==2 )
										{
												if ( destination.equals(sender) )
												{
														colorIndex=3;
												}
												title=( colorIndex==3 && 
																 destinationType==2 )?"Group Chat":sender;
												((ScrollingTextView)(items.elementAt(pushIndex)))
												.wrapText(colorIndex,title,body.trim(),emoticonCodes,contentType);
										}
										else
										{
												// In a direct chat, a sender equal to address is
												// shown with the tab's display name instead.
												if (address.equals(sender))
												{
														sender=((ScrollingTextView)items.elementAt(pushIndex)).getDisplayName();
												}
												((ScrollingTextView)items.elementAt(pushIndex))
												.wrapText(colorIndex,sender,body.trim(),emoticonCodes,contentType);
										}
								}
								else
								{
										ScrollingTextView view;
										// Room and group tabs start without a contact and take
										// destination as their title.
										if (destinationType==3 || destinationType==2)
										{
												view=new ScrollingTextView(null,messageType,destination,destinationType,canvas);
												if (destination.equals(sender))
												{
														colorIndex=3;
												}
										}
										else
										{
												// A known contactId is looked up in the contact
												// list; otherwise a ContactItem is built from the
												// bare address, which is also written under field
												// key 57.
												if (contactId!=-1)
												{
														view=new ScrollingTextView(contactList.itemAt(contactList.indexOfAccount(contactId)),messageType,null,destinationType,canvas);
												}
												else
												{
														ContactItem contact=new ContactItem(address,-1, -1, 0);
														contact.setField(57,address);
														view=new ScrollingTextView(contact,messageType,null,destinationType,canvas);
												}
										}
										items.addElement(view);
										pushIndex=items.size()-1;
										// When both indexes are equal, as in the empty strip where
										// both are -1, the new tab becomes the bottom slot;
										// otherwise the window stays put and the tab waits past
										// the right edge.
										if (bottomIndex==topIndex)
										{
												bottomIndex=pushIndex;
										}
										((ScrollingTextView)items.elementAt(pushIndex))
										.wrapText(colorIndex,view.getDisplayName()!=null?view.getDisplayName():( (colorIndex==3 && view.getDestinationType()==2 )?"Group Chat":destination),body.trim(),emoticonCodes,contentType);
										// Only destination type 3 selects the new tab at once;
										// other new tabs stay unselected and get highlighted
										// below.
										if (destinationType==3)
										{
												setSelectedIndex(pushIndex);
												MainCanvas.currentScreenId=6;
										}
										
								}
								// A tab is highlighted once; further messages to an already
								// highlighted tab leave the unread count unchanged.
								if (getSelectedIndex()!=pushIndex && !((ScrollingTextView)items.elementAt(pushIndex)).isHighlighted())
								{
										((ScrollingTextView)items.elementAt(pushIndex)).setHighlighted(true);
										canvas.addUnreadTab();
								}
						}
						
						// Plays for every message, after the items lock is released but still
						// under this.
						if (MainCanvas.loadSetting(2)==1) AlertType.INFO.playSound(canvas.display);
				}
		}
		/**
		 * Draws the header background, then the left and right overflow arrows, then the tabs.
		 */
		public void paint(Graphics g)
		{
				synchronized (this)
				{
						synchronized (items)
						{
								boolean highlight=false;
								// Rows 0..rowHeight-2 blend from (197,218,247) at row 0 to
								// (243,248,254) at row rowHeight-2; the last row gets the dark
								// border colour.
								for (int j=0;j<ChatTabs.rowHeight-1;j++)
								{
										int[] color=ChatTabs.interpolateColor(197,218,247,243,248,254,j,0,ChatTabs.rowHeight-2);
										g.setColor(color[0],color[1],color[2]);
										g.drawLine(0,j,ChatTabs.width,j);
								}
								g.setColor(59, 97, 156);
								g.drawLine(0,ChatTabs.rowHeight-1,ChatTabs.width,ChatTabs.rowHeight-1);

								// The left arrow shows whenever topIndex is 0 or more; it blinks
								// orange with canvas.blinkOn while any tab left of topIndex is
								// highlighted.
								if (topIndex>-1)
								{
										for (int j=0;j<topIndex;j++) if (((ScrollingTextView)items.elementAt(j)).isHighlighted())
										{
												highlight=true;
												break;
										}
										int x=1;
										int ybottom=ChatTabs.rowHeight/2+3;
										g.setColor(0,0,0);
										g.drawLine(x,ybottom-4,x+4,ybottom-8);
										g.drawLine(x+4,ybottom-8,x+4,ybottom);
										g.drawLine(x+4,ybottom,x,ybottom-4);
										if (highlight && canvas.blinkOn)
										{
												g.setColor(255,128,0);
												g.drawLine(x+1,ybottom-4,x+1,ybottom-4);
												g.drawLine(x+2,ybottom-5,x+2,ybottom-3);
												g.drawLine(x+3,ybottom-6,x+3,ybottom-2);
										}
								}
								highlight=false;
								// The right arrow shows when tabs exist past bottomIndex, and
								// blinks for unread tabs among them.
								if (bottomIndex<items.size()-1)
								{
										for (int j=items.size()-1;j>bottomIndex;j--) if (((ScrollingTextView)items.elementAt(j)).isHighlighted())
										{
												highlight=true;break;
										}
										int x=ChatTabs.width-2;
										int ybottom=ChatTabs.rowHeight/2+3;
										g.setColor(0,0,0);
										g.drawLine(x,ybottom-4,x-4,ybottom-8);
										g.drawLine(x-4,ybottom-8,x-4,ybottom);
										g.drawLine(x-4,ybottom,x,ybottom-4);
										if (highlight && canvas.blinkOn)
										{
												g.setColor(255,128,0);
												g.drawLine(x-3,ybottom-6,x-3,ybottom-2);
												g.drawLine(x-2,ybottom-5,x-2,ybottom-3);
												g.drawLine(x-1,ybottom-4,x-1,ybottom-4);
										}
								}
								paintTabs(g);
						}
				}
		}
		
		/**
		 * Draws one tab of width (width-12)/2 with a slanted left edge starting at x and returns
		 * that width, so two tabs fill the strip; for width 176 each tab is 82 pixels.
		 */
		public int  paintTab(int x, int index, boolean selected, Graphics g)
		{
				int tabWidth=(ChatTabs.width-12)/2;
				g.setColor(59,97,156);
				g.drawLine(x,ChatTabs.rowHeight-1,x+ChatTabs.rowHeight-1,0);
				g.drawLine(x+ChatTabs.rowHeight-1,0, x+tabWidth,0);
				g.drawLine(x+tabWidth,0, x+tabWidth,ChatTabs.rowHeight-1);
				g.setColor(255,255,255);
				g.drawLine(x+2,ChatTabs.rowHeight-2,x+ChatTabs.rowHeight-1,1);
				g.drawLine(x+ChatTabs.rowHeight-1,1,x+tabWidth-1,1);
				g.drawLine(x+tabWidth-1, 2, x+tabWidth-1, (selected)?(ChatTabs.rowHeight-1):(ChatTabs.rowHeight-2));
				// Fill row j starts at x+rowHeight+1-j so the fill follows the slant; selected
				// tabs get a blue gradient, unread tabs flash orange with canvas.blinkOn, the rest
				// a light blue one.
				for (int j=2;j<=ChatTabs.rowHeight-2;j++)
				{
						int[] color=null;
						if (selected)							 
						{
								color=ChatTabs.interpolateColor(213,230,251,142,179,231,j,3,ChatTabs.rowHeight-1);
						}
						else if (index!=-1 && index<items.size() && ((ScrollingTextView)items.elementAt(index)).isHighlighted() && canvas.blinkOn)
						{
								color=ChatTabs.interpolateColor(245,194,88,255,128,0,j,3,ChatTabs.rowHeight-2);
						}
						else
						{
								color=ChatTabs.interpolateColor(228,238,252,192,216,249,j,3,ChatTabs.rowHeight-2);
						}
						g.setColor(color[0],color[1],color[2]);
						g.drawLine(x+ChatTabs.rowHeight+1-j,j,x+tabWidth-2,j);
				}
				// A selected tab paints its bottom row in its fill colour, covering the border
				// line so the tab joins the content below it.
				if (selected)
				{
						g.setColor(142, 179, 231);
						g.drawLine(x+2,ChatTabs.rowHeight-1,x+tabWidth-1,ChatTabs.rowHeight-1);
						g.setColor(255,255,255);
						g.drawLine(x+1,ChatTabs.rowHeight-1,x+1,ChatTabs.rowHeight-1);
						g.drawLine(x+tabWidth-1,ChatTabs.rowHeight-1,x+tabWidth-1,ChatTabs.rowHeight-1);
								
				}
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,selected?Font.STYLE_BOLD:Font.STYLE_PLAIN ,Font.SIZE_SMALL));
				// The default label is used for index -1, the slot paintTabs draws for the
				// no-selection state and for an empty strip.
				String label="LoVe";
				if (index!=-1)
				{
						if (((ScrollingTextView)items.elementAt(index)).getDestinationType()==2)
						{
								label="Group Chat";
						}
						else if (((ScrollingTextView)items.elementAt(index)).getDestinationType()==3)
						{
								label=((ScrollingTextView)items.elementAt(index)).getTitle();
						}
						else
						{
								label=((ScrollingTextView)items.elementAt(index)).getDisplayName();
						}
				}
				// The label is cut to the width right of the slant and centred within it.
				String shownLabel=MainCanvas.truncateText(label,tabWidth-ChatTabs.rowHeight,g);
				g.setColor(0,0,0);
				g.drawString(shownLabel,x+ChatTabs.rowHeight+(tabWidth-ChatTabs.rowHeight)/2-g.getFont().stringWidth(shownLabel)/2,2,Graphics.TOP|Graphics.LEFT);

				return tabWidth;
				
		}
		// Tabs are drawn right to left so that they overlap; the selected tab is drawn last, on top.
		private void paintTabs(Graphics g)
		{
				
				// x first moves right one step (tabWidth-rowHeight/2) per slot from topIndex to
				// bottomIndex; slots are then drawn leftward from bottomIndex, each step the
				// returned width minus half the height, so neighbours overlap. Example: width 176,
				// rowHeight 16, window -1..0, selected 0: x moves from 8 to 82, tab 0 is kept for
				// last at 82, and slot -1 is drawn at 8.
				int tabWidth=(ChatTabs.width-12)/2;				
				int x=8;
				int selectedX=8;
				int i=0;
				for (i=topIndex;i<bottomIndex;i++)
				{
						x=x+tabWidth-ChatTabs.rowHeight/2;
				}
				for (i=bottomIndex;i>=topIndex;i--)
				{
						if (i==selectedIndex)
						{
								selectedX=x;
								x=x-(tabWidth-ChatTabs.rowHeight/2);
						}
						else
						{
								x=x-(paintTab(x,i,false,g)-ChatTabs.rowHeight/2);
						}
				}
				i=selectedIndex;
			 	// An empty strip forces index -1; otherwise selectedIndex is passed, which may
			 	// itself be -1.
			 	paintTab(selectedX, (items.size()==0)?-1:i,true,g);
		}

		/**
		 * Puts tab i in the right slot with its predecessor on the left; -1 shows the default slot
		 * with the first tab, if any, beside it.
		 */
		public void setSelectedIndex(int i)
		{
		 		synchronized (this)
				{
						selectedIndex=i;
						if (i!=-1)
						{
								topIndex=i-1;
								bottomIndex=i;
						}
						else
						{
								topIndex=-1;
								bottomIndex=(items.size()>0)?i+1:-1;
						}
				}
		}
		// Linear interpolation between colour (a1,a2,a3) at x3 and colour (b1,b2,b3) at x1.
		public static int[] interpolateColor(int a1, int a2, int a3, int b1, int b2, int b3, int x, int x1, int x3)
		{
				// Each channel is (b*(x-x1)+a*(x3-x))/(x3-x1) in integer division, so x=x1 yields
				// a and x=x3 yields b; for a=0, b=100, x1=0, x3=10, x=5 the channel is 50. x1
				// equal to x3 divides by zero and throws ArithmeticException.
				return new int[] {((b1*(x-x1))+(a1*(x3-x)))/(x3-x1),((b2*(x-x1))+(a2*(x3-x)))/(x3-x1),((b3*(x-x1))+(a3*(x3-x)))/(x3-x1)};
		}
		
		/**
		 * Direction 1 moves one tab left and 2 one tab right, sliding the window only when the
		 * selection leaves it; going left from tab 0 reaches -1, which sets screen id 10. Landing
		 * on a highlighted tab clears it through canvas.removeUnreadTab, and any other direction
		 * only refreshes the screen id and highlight.
		 */
		public void moveSelection(int direction)
		{
				synchronized(this)
				{
						if (direction==1)
						{
								if (selectedIndex>-1)
								{
										selectedIndex--;
										if (selectedIndex<topIndex)
										{
												topIndex--;
												bottomIndex--;
										}
								}
						}
						else if (direction==2)
						{
								if (selectedIndex<items.size()-1)
								{
										selectedIndex++;
										if (selectedIndex>bottomIndex)
										{
												topIndex++;
												bottomIndex++;
										}
								}

						}
						if (getSelectedIndex()==-1)
						{
								MainCanvas.currentScreenId=10;
						}
						else
						{
								if (((ScrollingTextView)items.elementAt(getSelectedIndex())).isHighlighted())
								{
										((ScrollingTextView)items.elementAt(selectedIndex)).setHighlighted(false);
										canvas.removeUnreadTab();
								}
								MainCanvas.currentScreenId=6;
						}

				}
				// The repaint is requested after the lock is released.
				canvas.repaint();
		}

		
    static {
	// The statics come from MainCanvas, so its screenWidth and headerHeight must be set before
	// this class initializes.
	MultiME.classLoaded("bd");
    width = MainCanvas.screenWidth;
	rowHeight = MainCanvas.headerHeight;

	}

	/**
	 * Repeats the static initializer, restoring width and rowHeight after
	 * staticSuperCleaningRoutine has zeroed them.
	 */
	public static void staticClinitSuperClone()
	{	
			
			MultiME.classLoaded("bd");
			width = MainCanvas.screenWidth;
			rowHeight = MainCanvas.headerHeight;
	}
	/**
	 * After this, paint and paintTab work with zero sizes until staticClinitSuperClone runs again.
	 */
	public static void staticSuperCleaningRoutine()
	{
			width = 0;
			rowHeight = 0;
	}
}
