/*
 * Holds the contact list as one flat Vector of ContactItem rows, each group row (kind 0) followed
 * by its contact rows (kind 1), alongside other rows that paint as chat-rooms or mail entries, and
 * draws a scrolling window of it. topIndex, bottomIndex and selectedIndex describe the window and
 * the cursor; most navigation and edit methods set topIndex and the selection and then call
 * layoutFrom to recompute bottomIndex. Collapsed groups mark their contacts hidden, and nextIndex,
 * previousIndex and the layout loops skip those rows. updateStatus and setImOffline change
 * presence by removing a contact and reinserting it so that insertItem re-sorts it. items,
 * selectedIndex and topIndex are static, so all instances share them, and methods lock items while
 * changing them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ContactList
{

    /**
     * Needs the static initializer to have set iconSize, since the row height is the font height
     * plus 6 but at least iconSize+1 pixels.
     */
    public ContactList(MainCanvas canvas)
    {
        protocolName = "mig33";
        bottomIndex = 0;
        originX = 0;
        originY = 0;
        this.canvas = canvas;
        items = new Vector();
        selectedIndex = 0;
        itemHeight = canvas.fontHeight + 6;
        if(itemHeight < iconSize + 1)
            itemHeight = iconSize + 1;
        // The list always starts with a default row, plus a Mail row when MainCanvas.mailUrl is
        // set; reset rebuilds exactly these rows.
        items.addElement(new ContactItem());
        if(MainCanvas.mailUrl != null)
            items.addElement(new ContactItem("Mail"));
    }

    public void setRedrawNeeded(boolean needed)
    {
        redrawNeeded = needed;
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Selects the last visible row and sets topIndex so the rows above it fill the view.
     */
    public void scrollToBottom()
    {
        synchronized(items)
        {
            int index = 0;
            int y = 0;
            index = items.size() - 1;
            // A trailing hidden contact is skipped together with every contact row before it,
            // stopping on the first non-contact row.
            if(itemAt(index).kind == 1 && itemAt(index).hidden == 1)
                do
                    index--;
                while(itemAt(index).kind == 1);
            bottomIndex = selectedIndex = index;
            y = viewHeight;
            // Rows are counted upward while y is still 0 or more; with viewHeight 100 and
            // itemHeight 20, six steps run and topIndex ends at bottomIndex-5.
            for(; y >= 0 && index >= 0; index--)
            {
                y -= itemHeight;
                if(itemAt(index).kind == 1 && itemAt(index).hidden == 1)
                    do
                        index--;
                    while(itemAt(index).kind == 1);
            }

            topIndex = index + 1;
        }
        canvas.repaint();
    }

    /**
     * A first press moves the cursor to the bottom row; a second press makes the old bottom row
     * the new top and selects the last row counted below it.
     */
    public void pageDown()
    {
        synchronized(items)
        {
            if(getSelectedIndex() != bottomIndex)
            {
                selectedIndex = bottomIndex;
            } else
            {
                topIndex = bottomIndex;
                int y = 0;
                int index;
                for(index = bottomIndex; y < viewHeight && index <= items.size() - 1;)
                {
                    // A collapsed group counts as one row and jumps over its contactCount
                    // contacts.
                    if(itemAt(index).kind == 0 && itemAt(index).collapsed)
                        index += itemAt(index).contactCount;
                    y += itemHeight;
                    index++;
                }

                // When the rows left do not fill the view, the page falls back to scrollToBottom.
                if(y < viewHeight)
                {
                    scrollToBottom();
                } else
                {
                    selectedIndex = index - 1;
                    bottomIndex = index - 1;
                }
            }
        }
        canvas.repaint();
    }

    /**
     * layoutFrom(0) recomputes bottomIndex for the new window.
     */
    public void scrollToTop()
    {
        synchronized(items)
        {
            topIndex = 0;
            selectedIndex = 0;
            layoutFrom(0);
        }
        canvas.repaint();
    }

    /**
     * Mirrors pageDown: the first press moves the cursor to the top row, a second press makes the
     * old top the new bottom and counts rows upward.
     */
    public void pageUp()
    {
        synchronized(items)
        {
            if(getSelectedIndex() != topIndex)
            {
                selectedIndex = topIndex;
            } else
            {
                bottomIndex = topIndex;
                int y = viewHeight;
                int index = topIndex;
                // Hidden contacts take no space in this upward walk, while every other row costs
                // itemHeight.
                for(; y >= 0 && index >= 0; index--)
                {
                    if(itemAt(index).kind == 1)
                    {
                        if(itemAt(index).hidden != 1)
                            y -= itemHeight;
                    } else
                    {
                        y -= itemHeight;
                    }
                }

                // Reaching the list start before the view is full falls back to scrollToTop.
                if(y >= 0)
                {
                    scrollToTop();
                } else
                {
                    selectedIndex = index + 1;
                    topIndex = index + 1;
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Moves the cursor one visible row down, scrolling the window a row at the bottom edge.
     */
    public void moveDown()
    {
        synchronized(items)
        {
            if(getSelectedIndex() >= bottomIndex)
            {
                // When no visible row follows bottomIndex, the cursor wraps to the top instead.
                if(nextIndex(bottomIndex) == bottomIndex)
                {
                    scrollToTop();
                    return;
                }
                topIndex = nextIndex(topIndex);
            }
            selectedIndex = nextIndex(getSelectedIndex());
            layoutFrom(topIndex);
        }
    }

    /**
     * From index 0 the cursor wraps to the bottom; at the top edge the window scrolls up one
     * visible row and setRedrawNeeded makes the next paint draw downward from topIndex.
     */
    public void moveUp()
    {
        synchronized(items)
        {
            if(getSelectedIndex() > 0)
            {
                if(getSelectedIndex() == topIndex)
                {
                    topIndex = previousIndex(topIndex);
                    selectedIndex = topIndex;
                    setRedrawNeeded(true);
                } else
                {
                    selectedIndex = previousIndex(getSelectedIndex());
                }
                layoutFrom(topIndex);
            } else
            {
                scrollToBottom();
            }
        }
        canvas.repaint();
    }

    /**
     * Returns the visible row above index; an index past the end simply steps back one. When the
     * row above is a contact, hidden contacts are passed: for a group at 0 with hidden contacts at
     * 1 and 2, previousIndex(3) returns 0. When the row above is not a contact and index holds a
     * kind 3 row, index itself is returned. Otherwise index must be at least 1, since the row
     * above is read.
     */
    public int previousIndex(int index)
    {
        synchronized(items)
        {
            if(index > items.size() - 1)
                return index - 1;
            if(itemAt(index - 1).kind == 1)
            {
                for(; itemAt(index - 1).kind == 1 && itemAt(index - 1).hidden == 1; index--);
            } else
            if(itemAt(index).kind == 3)
                return index;
            return index - 1;
        }
    }

    /**
     * Returns the next visible row, or index unchanged at the end of the list; when only hidden
     * contacts follow, the original index comes back. Example: a collapsed group at 3 with hidden
     * contacts at 4 and 5 in a six-row list gives nextIndex(3) = 3.
     */
    public int nextIndex(int index)
    {
        synchronized(items)
        {
            if(index + 1 <= items.size() - 1)
            {
                int original = index;
                if(itemAt(index + 1).kind == 1)
                {
                    for(; index + 1 <= items.size() - 1 && itemAt(index + 1).kind == 1 && itemAt(index + 1).hidden == 1; index++);
                }
                if(index + 1 > items.size() - 1)
                    return original;
                return index + 1;
            }
            return index;
        }
    }

    /**
     * Pulls an index past the end back onto a visible row; valid indexes pass through unchanged.
     */
    public int fixIndex(int index)
    {
        synchronized(items)
        {
            if(index > items.size() - 1)
                return previousIndex(index);
            else
                return index;
        }
    }

    /**
     * Removes a row found through indexOfItem and repairs the window; returns false, changing
     * nothing, when the row is not in the list.
     */
    public boolean removeItem(ContactItem item)
    {
        synchronized(items)
        {
            int index = indexOfItem(item);
            if(index != -1)
            {
                // A contact also updates its group row through adjustContactCount(1, 1); the probe
                // ContactItem carries only the groupId used to find that row.
                if(item.kind == 1)
                    itemAt(indexOfItem(new ContactItem("", item.groupId, false, 0))).adjustContactCount(1, 1);
                items.removeElementAt(index);
                // A removal above the window shifts topIndex up one visible row, as does removing
                // the top row when it was the last. The selection follows the same rule, then
                // fixIndex clamps it.
                if(index < topIndex || index == topIndex && index == items.size())
                    topIndex = previousIndex(topIndex);
                if(index < getSelectedIndex() || index == topIndex && index == items.size())
                    selectedIndex = previousIndex(getSelectedIndex());
                selectedIndex = fixIndex(getSelectedIndex());
                layoutFrom(topIndex);
                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * Inserts a row at its sorted place and adjusts the window. Rows of any kind other than 0 or 1
     * go to index 0, and a contact whose groupId matches no group row is appended at the end.
     */
    public void insertItem(ContactItem item, boolean focus, boolean keepCollapsed)
    {
        synchronized(items)
        {
            int i = 0;
            if(item.kind == 0)
            {
                // group rows (kind 0) are kept sorted by name, after all other rows in front of them
                for(; i < items.size(); i++)
                {
                    if(itemAt(i).kind == 0 && itemAt(i).groupName.toLowerCase().compareTo(item.groupName.toLowerCase()) >= 0)
                        break;
                }

            } else
            if(item.kind == 1)
            {
                // contact rows (kind 1) go below their group row, sorted by display name
                for(; i < items.size(); i++)
                {
                    if(itemAt(i).kind != 0 || itemAt(i).groupId != item.groupId)
                        continue;
                    // The group's count is updated before placement; unless keepCollapsed is set,
                    // the group is also expanded and its contacts unhidden.
                    itemAt(i).adjustContactCount(0, 1);
                    if(!keepCollapsed)
                        itemAt(i).setCollapsed(false);
                    // The first contact of a group goes directly below the group row.
                    if(itemAt(i).contactCount == 1)
                    {
                        i++;
                        break;
                    }
                    i++;
                    if(!keepCollapsed)
                        setContactsHidden(0, i);
                    // Within a group, contacts with presence other than 99 come first and those
                    // with 99 after, each block in case-insensitive display name order. The walk
                    // stops at the first name not sorting before the new one; a row there with the
                    // same contactId is removed, so reinserting a contact replaces its old row.
                    if(item.presence != 99)
                    {
                        while(i <= items.size() - 1 && itemAt(i).kind == 1 && itemAt(i).presence != 99) 
                            if(itemAt(i).displayName.toLowerCase().compareTo(item.displayName.toLowerCase()) < 0)
                            {
                                i++;
                            } else
                            {
                                if(itemAt(i).contactId == item.contactId)
                                    items.removeElementAt(i);
                                break;
                            }
                        break;
                    }
                    // For presence 99 the walk first passes every non-99 contact, then sorts
                    // within the 99 block.
                    for(; i <= items.size() - 1 && itemAt(i).kind == 1 && itemAt(i).presence != 99; i++);
                    for(; i <= items.size() - 1 && itemAt(i).kind == 1; i++)
                    {
                        if(itemAt(i).displayName.toLowerCase().compareTo(item.displayName.toLowerCase()) < 0)
                            continue;
                        if(itemAt(i).contactId == item.contactId)
                            items.removeElementAt(i);
                        break;
                    }

                    break;
                }

            }
            items.insertElementAt(item, i);
            // With focus the new row becomes top and selection; otherwise an insert at or above
            // topIndex or the selection pushes them one visible row down, and the window scrolls
            // one more row if the selection ends below bottomIndex.
            if(focus)
            {
                topIndex = i;
                selectedIndex = i;
                layoutFrom(topIndex);
                redrawNeeded = true;
            } else
            {
                if(i <= topIndex)
                    topIndex = nextIndex(topIndex);
                if(i <= getSelectedIndex())
                    selectedIndex = nextIndex(getSelectedIndex());
                layoutFrom(topIndex);
                if(bottomIndex < getSelectedIndex())
                {
                    topIndex = nextIndex(topIndex);
                    layoutFrom(topIndex);
                }
            }
        }
    }

    /**
     * Applies per-network presence to the contact row with contactId, derives its single shown
     * presence, tells the canvas for the chat tabs and re-sorts the row. A -1 argument leaves that
     * network unchanged, and with no matching row nothing happens.
     */
    public void updateStatus(int contactId, int mig33Presence, int msnPresence, int yahooPresence, int aimPresence, int gtalkPresence)
    {
        synchronized(items)
        {
            updatedContact = null;
            boolean isSelected = false;
            for(int i = 0; i < items.size(); i++)
            {
                if(itemAt(i).kind != 1 || itemAt(i).contactId != contactId)
                    continue;
                updatedContact = itemAt(i);
                isSelected = false;
                if(mig33Presence != -1)
                    updatedContact.setField(58, "" + mig33Presence);
                if(msnPresence != -1)
                    updatedContact.setField(60, "" + msnPresence);
                if(yahooPresence != -1)
                    updatedContact.setField(76, "" + yahooPresence);
                if(aimPresence != -1)
                    updatedContact.setField(78, "" + aimPresence);
                if(gtalkPresence != -1)
                    updatedContact.setField(80, "" + gtalkPresence);
                // The shown presence is that of the first id, in the order username, msnId,
                // yahooId, gtalkId, aimId, that exists with a presence other than 99; failing
                // that, the first existing id's presence, else 99. Example: msnId at 99 and
                // yahooId at 3 give 3.
                byte presence = 99;
                if(updatedContact.username != null && updatedContact.mig33Presence != 99)
                    presence = updatedContact.mig33Presence;
                else
                if(updatedContact.msnId != null && updatedContact.msnPresence != 99)
                    presence = updatedContact.msnPresence;
                else
                if(updatedContact.yahooId != null && updatedContact.yahooPresence != 99)
                    presence = updatedContact.yahooPresence;
                else
                if(updatedContact.gtalkId != null && updatedContact.gtalkPresence != 99)
                    presence = updatedContact.gtalkPresence;
                else
                if(updatedContact.aimId != null && updatedContact.aimPresence != 99)
                    presence = updatedContact.aimPresence;
                else
                if(updatedContact.username != null)
                    presence = updatedContact.mig33Presence;
                else
                if(updatedContact.msnId != null)
                    presence = updatedContact.msnPresence;
                else
                if(updatedContact.yahooId != null)
                    presence = updatedContact.yahooPresence;
                else
                if(updatedContact.gtalkId != null)
                    presence = updatedContact.gtalkPresence;
                else
                if(updatedContact.aimId != null)
                    presence = updatedContact.aimPresence;
                canvas.updateTabPresence(contactId, presence);
                updatedContact.setField(69, "" + presence);
                if(i == getSelectedIndex())
                    isSelected = true;
                // A contact with no username or mobile number, only IM ids and presence 99, is
                // dropped rather than reinserted while MainCanvas.showOfflineContacts is false.
                if(updatedContact.mobileNumber == null && updatedContact.username == null && presence == 99 && (updatedContact.msnId != null || updatedContact.yahooId != null || updatedContact.aimId != null || updatedContact.gtalkId != null) && !MainCanvas.showOfflineContacts)
                {
                    removeItem(itemAt(i));
                    break;
                }
                // Reinsertion keeps the cursor on the row when it was selected, and keeps a hidden
                // row collapsed.
                removeItem(itemAt(i));
                insertItem(updatedContact, isSelected, updatedContact.hidden == 1);
                break;
            }

        }
    }

    /**
     * Rebuilds only the leading rows; the window indexes are not touched here.
     */
    public void reset()
    {
        synchronized(items)
        {
            items.removeAllElements();
            items.addElement(new ContactItem());
            if(MainCanvas.mailUrl != null)
                items.addElement(new ContactItem("Mail"));
        }
    }

    /**
     * Writes the given value under field key 70 on row i and each following contact row, up to the
     * next non-contact row or the end; row i is always written, so it must exist.
     */
    public void setContactsHidden(int hidden, int i)
    {
        synchronized(items)
        {
            do
            {
                itemAt(i).setField(70, "" + hidden);
                i++;
            } while(i <= items.size() - 1 && itemAt(i).kind == 1);
        }
    }

    /**
     * Takes one network offline for all contacts: 1 uses msnId, 2 yahooId, 3 aimId, 4 gtalkId. The
     * contacts are first copied into imContacts so the removals and reinsertions below do not
     * disturb the scan of items.
     */
    public void setImOffline(int network, boolean refreshAll)
    {
        synchronized(items)
        {
            Vector imContacts = new Vector();
            int count = 0;
            int i;
            for(i = 0; i < items.size(); i++)
            {
                if(itemAt(i).kind != 1)
                    continue;
                if(network == 1 && itemAt(i).msnId != null)
                    imContacts.addElement(itemAt(i));
                else
                if(network == 2 && itemAt(i).yahooId != null)
                    imContacts.addElement(itemAt(i));
                else
                if(network == 3 && itemAt(i).aimId != null)
                    imContacts.addElement(itemAt(i));
                else
                if(network == 4 && itemAt(i).gtalkId != null)
                    imContacts.addElement(itemAt(i));
            }

            boolean remove = false;
            int presenceField = 0;
            for(i = 0; i < imContacts.size(); i++)
            {
                ContactItem contact = (ContactItem)imContacts.elementAt(i);
                remove = false;
                // remove is set when the contact has no id on any of the other three networks.
                if(network == 1)
                {
                    presenceField = 60;
                    if(contact.aimId == null && contact.yahooId == null && contact.gtalkId == null)
                        remove = true;
                } else
                if(network == 2)
                {
                    presenceField = 76;
                    if(contact.aimId == null && contact.msnId == null && contact.gtalkId == null)
                        remove = true;
                } else
                if(network == 3)
                {
                    presenceField = 78;
                    if(contact.yahooId == null && contact.msnId == null && contact.gtalkId == null)
                        remove = true;
                } else
                if(network == 4)
                {
                    presenceField = 80;
                    if(contact.yahooId == null && contact.msnId == null && contact.aimId == null)
                        remove = true;
                }
                // The network's presence field gets "99"; contacts left with no username, mobile
                // number or other IM id are dropped, the rest are reinserted with a recomputed
                // presence.
                contact.setField(presenceField, "99");
                if(contact.username == null && contact.mobileNumber == null && remove)
                {
                    removeItem(contact);
                } else
                {
                    removeItem(contact);
                    // The shown presence starts at 99 and takes the username presence whenever a
                    // username exists; each later id applies only while contact.presence still
                    // reads 99.
                    contact.setField(69, "99");
                    if(contact.username != null)
                        contact.setField(69, "" + contact.mig33Presence);
                    if(contact.msnId != null && contact.presence == 99)
                        contact.setField(69, "" + contact.msnPresence);
                    if(contact.yahooId != null && contact.presence == 99)
                        contact.setField(69, "" + contact.yahooPresence);
                    if(contact.gtalkId != null && contact.presence == 99)
                        contact.setField(69, "" + contact.gtalkPresence);
                    if(contact.aimId != null && contact.presence == 99)
                        contact.setField(69, "" + contact.aimPresence);
                    insertItem(contact, false, contact.hidden == 1);
                }
            }

            imContacts = null;
            // After the batch the cursor and window return to the top of the list.
            selectedIndex = 0;
            topIndex = 0;
            layoutFrom(0);
        }
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Builds a new Vector of the group rows, starting at index 1 so row 0 is never included; the
     * result is also kept in the static groups field.
     */
    public Vector getGroups()
    {
        synchronized(items)
        {
            groups = new Vector();
            for(int i = 1; i < items.size(); i++)
                if(itemAt(i).kind == 0)
                    groups.addElement(itemAt(i));

            return groups;
        }
    }

    public ContactItem itemAt(int index)
    {
        return (ContactItem)items.elementAt(index);
    }

    /**
     * The flag is set on the selected row while hiding starts at index+1, so index must be the
     * selected group's position and a row must follow it.
     */
    public void setGroupCollapsed(boolean collapsed, int index)
    {
        synchronized(items)
        {
            itemAt(selectedIndex).setCollapsed(collapsed);
            setContactsHidden(collapsed ? 1 : 0, index + 1);
            layoutFrom(topIndex);
        }
    }

    /**
     * Draws the background picture centred in the view, then the rows, either downward from
     * topIndex (mode 0) or upward from bottomIndex (mode 1).
     */
    public void paint(Graphics g)
    {
        synchronized(items)
        {
            originX = padding;
            originY = MainCanvas.headerHeight + padding + 2;
            int yOffset = 0;
            int index = 0;
            int mode = 0;
            // Picture 42 is drawn at its own size, centred on the row area.
            g.drawRGB(MainCanvas.getEmoticonPixels(42), 0, MainCanvas.backgroundWidth, padding + (viewWidth - 6) / 2 - MainCanvas.backgroundWidth / 2, MainCanvas.headerHeight + padding + viewHeight / 2 - MainCanvas.backgroundHeight / 2, MainCanvas.backgroundWidth, MainCanvas.backgroundHeight, true);
            // mode 0 paints downwards from topIndex, mode 1 upwards from bottomIndex
            if(redrawNeeded)
            {
                setRedrawNeeded(false);
            } else
            if(topIndex != bottomIndex)
            {
                // With the cursor on the bottom row, the rows from topIndex to bottomIndex are
                // measured; if they fill the view, painting runs upward so the selected row sits
                // fully at the bottom edge. A cursor strictly inside the window keeps the last
                // mode, a cursor on topIndex or a set redraw flag uses mode 0.
                if(getSelectedIndex() == bottomIndex)
                {
                    int height = viewHeight;
                    int index1 = topIndex;
                    for(; height > 0 && index1 <= bottomIndex;)
                    {
                        if(itemAt(index1).kind == 0 && itemAt(index1).contactCount > 0 && itemAt(index1).collapsed)
                            index1 += itemAt(index1).contactCount;
                        height -= itemHeight;
                        index1++;
                    }

                    mode = height <= 0 ? 1 : 0;
                } else
                if(getSelectedIndex() != topIndex)
                    mode = lastPaintMode == 0 ? 0 : 1;
            }
            lastPaintMode = mode;
            // Mode 1 starts just above the bottom edge and draws each row ending at the current
            // offset.
            yOffset = mode == 0 ? 0 : viewHeight - padding - 2;
            index = mode == 0 ? topIndex : bottomIndex;
            if(mode == 0)
            {
                // Every row that starts inside the view is drawn, so the last one may be clipped;
                // a collapsed group row jumps over its contacts.
                for(; yOffset < viewHeight && index <= items.size() - 1;)
                {
                    if(itemAt(index).kind == 0)
                    {
                        paintGroupRow(originX, originY + yOffset, index == getSelectedIndex(), itemAt(index).groupName, itemAt(index).collapsed, g);
                        if(itemAt(index).contactCount > 0 && itemAt(index).collapsed)
                            index += itemAt(index).contactCount;
                    } else
                    if(itemAt(index).kind == 1)
                    {
                        ContactItem item = itemAt(index);
                        // network of the first online account, else of the first one present
                        protocolName = "mig33";
                        if(item.username != null && item.mig33Presence != 99)
                            protocolName = "mig33";
                        else
                        if(item.msnId != null && item.msnPresence != 99)
                            protocolName = "MSN";
                        else
                        if(item.yahooId != null && item.yahooPresence != 99)
                            protocolName = "Yahoo!";
                        else
                        if(item.gtalkId != null && item.gtalkPresence != 99)
                            protocolName = "Google Talk";
                        else
                        if(item.aimId != null && item.aimPresence != 99)
                            protocolName = "AIM";
                        else
                        if(item.username != null)
                            protocolName = "mig33";
                        else
                        if(item.msnId != null)
                            protocolName = "MSN";
                        else
                        if(item.yahooId != null)
                            protocolName = "Yahoo!";
                        else
                        if(item.gtalkId != null)
                            protocolName = "Google Talk";
                        else
                        if(item.aimId != null)
                            protocolName = "AIM";
                        paintContactRow(originX, originY + yOffset, index == getSelectedIndex(), item.displayName, item.presence, g, protocolName);
                    } else
                    {
                        paintChatRoomsOrMailRow(originX, originY + yOffset, index == getSelectedIndex(), itemAt(index).kind, g);
                    }
                    index++;
                    yOffset += itemHeight;
                }

                // An offset past viewHeight means the last row was cut off, so the down arrow
                // shows.
                if(yOffset > viewHeight)
                    MainCanvas.drawArrowDown(g, originX + viewWidth - 6, originY + viewHeight - 6);
                if(topIndex != 0)
                {
                    MainCanvas.drawArrowUp(g, originX + viewWidth - 6, originY + 2);
                    return;
                }
            } else
            {
                // Stepping upward, the loop stops once the offset reaches the top edge.
                for(; yOffset > 0 && index >= 0; index--)
                {
                    if(itemAt(index).kind == 0)
                    {
                        paintGroupRow(originX, (originY + yOffset) - itemHeight, index == getSelectedIndex(), itemAt(index).groupName, itemAt(index).collapsed, g);
                        yOffset -= itemHeight;
                    } else
                    if(itemAt(index).kind == 1)
                    {
                        ContactItem item = itemAt(index);
                        protocolName = "mig33";
                        if(item.username != null && item.mig33Presence != 99)
                            protocolName = "mig33";
                        else
                        if(item.msnId != null && item.msnPresence != 99)
                            protocolName = "MSN";
                        else
                        if(item.yahooId != null && item.yahooPresence != 99)
                            protocolName = "Yahoo!";
                        else
                        if(item.gtalkId != null && item.gtalkPresence != 99)
                            protocolName = "Google Talk";
                        else
                        if(item.aimId != null && item.aimPresence != 99)
                            protocolName = "AIM";
                        else
                        if(item.username == null)
                            if(item.msnId != null)
                                protocolName = "MSN";
                            else
                            if(item.yahooId != null)
                                protocolName = "Yahoo!";
                            else
                            if(item.gtalkId != null)
                                protocolName = "Google Talk";
                            else
                            if(item.aimId != null)
                                protocolName = "AIM";
                        // Hidden contacts take no space in the upward pass; the downward pass
                        // relies on collapsed groups jumping over them instead.
                        if(item.hidden == 0)
                        {
                            paintContactRow(originX, (originY + yOffset) - itemHeight, index == getSelectedIndex(), item.displayName, item.presence, g, protocolName);
                            yOffset -= itemHeight;
                        }
                        item = null;
                    } else
                    {
                        paintChatRoomsOrMailRow(originX, (originY + yOffset) - itemHeight, index == getSelectedIndex(), itemAt(index).kind, g);
                        yOffset -= itemHeight;
                    }
                }

                if(yOffset <= 0)
                    MainCanvas.drawArrowUp(g, originX + viewWidth - 6, originY + 2);
                // The down arrow shows when rows follow bottomIndex, except when bottomIndex is a
                // collapsed group whose contacts end the list.
                if(bottomIndex + 1 <= items.size() - 1)
                {
                    if(itemAt(bottomIndex + 1).kind == 0)
                    {
                        MainCanvas.drawArrowDown(g, originX + viewWidth - 6, originY + viewHeight - 6);
                        return;
                    }
                    if(itemAt(bottomIndex).kind == 1)
                    {
                        MainCanvas.drawArrowDown(g, originX + viewWidth - 6, originY + viewHeight - 6);
                        return;
                    }
                    if(!itemAt(bottomIndex).collapsed)
                    {
                        MainCanvas.drawArrowDown(g, originX + viewWidth - 6, originY + viewHeight - 6);
                        return;
                    }
                    if(itemAt(bottomIndex).contactCount + bottomIndex != items.size() - 1)
                        MainCanvas.drawArrowDown(g, originX + viewWidth - 6, originY + viewHeight - 6);
                }
            }
        }
    }

    /**
     * Font.getFont(64, style, 8) is the proportional face at small size, bold when focused; the
     * label is "Chat Rooms" for kind 3, otherwise "Mail" with MainCanvas.unreadCount in brackets.
     */
    public void paintChatRoomsOrMailRow(int x, int y, boolean focused, int kind, Graphics gfx)
    {
        gfx.setFont(Font.getFont(64, focused ? 1 : 0, 8));
        labelText = MainCanvas.truncateText(kind == 3 ? "Chat Rooms" : "Mail (" + MainCanvas.unreadCount + ")", viewWidth - 2 * indent - iconSize - 4, gfx);
        if(focused)
        {
            gfx.setColor(242, 245, 251);
            gfx.fillRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            gfx.setColor(51, 85, 153);
            gfx.drawRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }
        gfx.setColor(0, 0, 0);
        gfx.drawString(labelText, x + 2 * indent + iconSize + 2, y + itemHeight / 2 - MainCanvas.getFontHeight(gfx) / 2, 20);
        // Picture 40 is used for kind 3, 38 while unread mail exists and 39 otherwise, drawn 12 by
        // 12 and centred on the row.
        gfx.drawRGB(MainCanvas.getEmoticonPixels(kind == 3 ? 40 : MainCanvas.unreadCount <= 0 ? 39 : 38), 0, 12, x + indent, y + itemHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Group rows leave 10 spare pixels beside a named label and 4 otherwise, draw the name in the
     * border blue, and show picture 5 when collapsed and 4 when expanded.
     */
    public void paintGroupRow(int x, int y, boolean focused, String groupName, boolean collapsed, Graphics gfx)
    {
        gfx.setFont(Font.getFont(64, focused ? 1 : 0, 8));
        labelText = MainCanvas.truncateText(groupName, viewWidth - 2 * indent - iconSize - (groupName != null ? 10 : 4), gfx);
        if(focused)
        {
            gfx.setColor(242, 245, 251);
            gfx.fillRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            gfx.setColor(51, 85, 153);
            gfx.drawRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }
        gfx.setColor(51, 85, 153);
        gfx.drawString(labelText, x + 2 * indent + iconSize + 2, y + itemHeight / 2 - MainCanvas.getFontHeight(gfx) / 2, 20);
        gfx.drawRGB(collapsed ? MainCanvas.getEmoticonPixels(5) : MainCanvas.getEmoticonPixels(4), 0, 12, x + indent, y + itemHeight / 2 - 6, 12, 12, true);
    }

    /**
     * The label is cut to fit beside the icon, and the focused row gets a framed box behind its
     * text.
     */
    public void paintContactRow(int x, int y, boolean focused, String label, int presence, Graphics gfx, String protocolName)
    {
        gfx.setFont(Font.getFont(64, focused ? 1 : 0, 8));
        labelText = MainCanvas.truncateText(label, viewWidth - iconSize - 3 * gap - 10, gfx);
        if(focused)
        {
            gfx.setColor(242, 245, 251);
            gfx.fillRect(x + 3 * gap + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            gfx.setColor(51, 85, 153);
            gfx.drawRect(x + 3 * gap + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }
        if(protocolName.equals("mig33"))
            iconIndex = 8;
        else
        if(protocolName.equals("MSN"))
            iconIndex = 12;
        else
        if(protocolName.equals("Yahoo!"))
            iconIndex = 20;
        else
        if(protocolName.equals("AIM"))
            iconIndex = 24;
        else
        if(protocolName.equals("Google Talk"))
            iconIndex = 16;
        // The icon is a base per network label (8, 12, 20, 24, 16 in the order tested) plus 1 for
        // presence 4, 2 for presence 3, 3 for presence 99 and 0 otherwise; the second label tested
        // with presence 3 gives 12+2 = 14.
        if(presence == 4)
            iconIndex++;
        else
        if(presence == 3)
            iconIndex += 2;
        else
        if(presence == 99)
            iconIndex += 3;
        gfx.drawRGB(MainCanvas.getEmoticonPixels(iconIndex), 0, 12, x + 2 * gap, y + itemHeight / 2 - 6, 12, 12, true);
        gfx.setColor(0, 0, 0);
        gfx.drawString(labelText, x + 3 * gap + iconSize + 2, y + itemHeight / 2 - MainCanvas.getFontHeight(gfx) / 2, 20);
    }

    /**
     * Linear scan for the first contact row with this contactId; -1 when there is none.
     */
    public int indexOfAccount(int contactId)
    {
        synchronized(items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 1 && itemAt(i).contactId == contactId)
                    return i;

            return -1;
        }
    }

    /**
     * Linear scan for the first group row with this groupId; -1 when there is none.
     */
    public int indexOfGroup(int groupId)
    {
        synchronized(items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 0 && itemAt(i).groupId == groupId)
                    return i;

            return -1;
        }
    }

    /**
     * A contact is found only among the contact rows directly after a group row with the same
     * groupId, a group by its groupId; rows of other kinds always give -1.
     */
    public int indexOfItem(ContactItem item)
    {
        synchronized(items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 0)
                    if(item.kind == 1)
                    {
                        if(itemAt(i).groupId == item.groupId)
                        {
                            for(i++; i < items.size() && itemAt(i).kind == 1; i++)
                                if(itemAt(i).contactId == item.contactId)
                                    return i;

                        }
                    } else
                    if(item.kind == 0 && itemAt(i).groupId == item.groupId)
                        return i;

            return -1;
        }
    }

    /**
     * Renames canvas.selectedGroup through field key 55 and moves it, with its contacts, to the
     * place its new name sorts to: the contacts are collected and removed, the group is removed
     * and reinserted, each contact is reinserted under it, and the view scrolls to the group.
     */
    public void renameSelected(String name)
    {
        synchronized(items)
        {
            canvas.selectedGroup.setField(55, name);
            int index = indexOfItem(canvas.selectedGroup);
            Vector groupContacts = new Vector();
            if(canvas.selectedGroup.contactCount > 0)
            {
                int index2 = index + 1;
                for(; index2 <= index + canvas.selectedGroup.contactCount; index2++)
                    groupContacts.addElement(itemAt(index2));

                index2 = index + canvas.selectedGroup.contactCount;
                // Contacts are removed from the last one back so the earlier indexes stay valid.
                for(; index2 > index; index2--)
                    removeItem(itemAt(index2));

            }
            removeItem(canvas.selectedGroup);
            insertItem(canvas.selectedGroup, true, canvas.selectedGroup.collapsed);
            int i = 0;
            do
            {
                if(i >= groupContacts.size())
                    break;
                insertItem((ContactItem)groupContacts.elementAt(i), true, canvas.selectedGroup.collapsed);
                i++;
            } while(true);
            groupContacts = null;
            scrollTo(indexOfItem(canvas.selectedGroup));
        }
    }

    /**
     * Puts index at the top of the view and selects it; the redraw flag makes the next paint draw
     * downward.
     */
    public void scrollTo(int index)
    {
        synchronized(items)
        {
            topIndex = index;
            selectedIndex = index;
            layoutFrom(topIndex);
            redrawNeeded = true;
        }
    }

    /**
     * Sets bottomIndex to the last row that starts within viewHeight when the view begins at
     * index, one itemHeight per row. Returns true, and sets redrawNeeded, when the list ends
     * before the view is full: with viewHeight 100, itemHeight 20 and three rows left, height ends
     * at 40 and bottomIndex is index+2.
     */
    public boolean layoutFrom(int index)
    {
        synchronized(items)
        {
            int height = viewHeight;
            int i = index;
            do
            {
                if(height <= 0 || i > items.size() - 1)
                    break;
                // A collapsed group that ends the list counts as one row and stops the scan with
                // bottomIndex on the group; elsewhere its contacts are skipped only if another row
                // still fits after it.
                if(itemAt(i).kind == 0 && itemAt(i).contactCount > 0 && itemAt(i).collapsed)
                    if(i + itemAt(i).contactCount == items.size() - 1)
                    {
                        i++;
                        height -= itemHeight;
                        break;
                    }
                    else
                    if(height - itemHeight > 0)
                        i += itemAt(i).contactCount;
                i++;
                height -= itemHeight;
            } while(true);
            bottomIndex = i - 1;
            if(height > 0)
            {
                redrawNeeded = true;
                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * Restores the layout statics as the static initializer sets them; itemHeight, items and
     * selectedIndex are left to the constructor.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("n");
        padding = 2;
        indent = 3;
        headerHeight = 10;
        viewHeight = MainCanvas.contentHeight - 2 * padding;
        viewWidth = MainCanvas.screenWidth - 2 * padding;
        gap = 4;
        topIndex = 0;
        lastPaintMode = 0;
        iconSize = 12;
        redrawNeeded = false;
        updatedContact = null;
        groups = null;
        labelText = null;
        iconIndex = 0;
    }

    /**
     * Zeros or nulls every static, including the shared items Vector, so a ContactList has to be
     * constructed again before its methods are used.
     */
    public static void staticSuperCleaningRoutine()
    {
        itemHeight = 0;
        padding = 0;
        indent = 0;
        headerHeight = 0;
        viewHeight = 0;
        viewWidth = 0;
        gap = 0;
        topIndex = 0;
        lastPaintMode = 0;
        iconSize = 0;
        redrawNeeded = false;
        items = null;
        selectedIndex = 0;
        updatedContact = null;
        groups = null;
        labelText = null;
        iconIndex = 0;
    }

    private MainCanvas canvas;
    /**
     * Last row inside the view, recomputed by layoutFrom after topIndex changes.
     */
    public int bottomIndex;
    public static int itemHeight;
    public static int padding;
    public static int indent;
    public static int headerHeight;
    /**
     * View size is the content height and screen width less padding on both sides.
     */
    public static int viewHeight;
    public static int viewWidth;
    public static int gap;
    /**
     * First row of the view; shared by all instances because it is static.
     */
    public static int topIndex;
    /**
     * Paint mode of the previous frame, kept while the cursor moves strictly inside the window.
     */
    private static int lastPaintMode;
    private static int iconSize;
    private int originX;
    private int originY;
    private String protocolName;
    /**
     * When set, the next paint draws downward from topIndex and clears the flag.
     */
    private static boolean redrawNeeded;
    /**
     * The rows in display order; assigned by the constructor and nulled by
     * staticSuperCleaningRoutine.
     */
    private static Vector items;
    private static int selectedIndex;
    private static ContactItem updatedContact;
    private static Vector groups;
    private static String labelText;
    private static int iconIndex;

    /**
     * Runs at class initialization and needs MainCanvas.contentHeight and screenWidth set already.
     */
    static 
    {
        MultiME.classLoaded("n");
        padding = 2;
        indent = 3;
        headerHeight = 10;
        viewHeight = MainCanvas.contentHeight - 2 * padding;
        viewWidth = MainCanvas.screenWidth - 2 * padding;
        gap = 4;
        topIndex = 0;
        lastPaintMode = 0;
        iconSize = 12;
        redrawNeeded = false;
        updatedContact = null;
        groups = null;
        labelText = null;
        iconIndex = 0;
    }
}
