package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ContactList
{

    public ContactList(MainCanvas mc)
    {
        protocolName = "mig33";
        bottomIndex = 0;
        originX = 0;
        originY = 0;
        canvas = mc;
        items = new Vector();
        selectedIndex = 0;
        itemHeight = canvas.fontHeight + 6;
        if(itemHeight < iconSize + 1)
            itemHeight = iconSize + 1;
        items.addElement(new ContactItem());
        if(MainCanvas.mailUrl != null)
            items.addElement(new ContactItem("Mail"));
    }

    public void setRedrawNeeded(boolean redrawNeeded1)
    {
        redrawNeeded = redrawNeeded1;
    }

    public int size()
    {
        return items.size();
    }

    public void scrollToBottom()
    {
        synchronized(items)
        {
            int index = 0;
            int y = 0;
            index = items.size() - 1;
            if(itemAt(index).kind == 1 && itemAt(index).hidden == 1)
                do
                    index--;
                while(itemAt(index).kind == 1);
            bottomIndex = selectedIndex = index;
            y = viewHeight;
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
        ((Canvas) (canvas)).repaint();
    }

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
                    if(itemAt(index).kind == 0 && itemAt(index).collapsed)
                        index += itemAt(index).contactCount;
                    y += itemHeight;
                    index++;
                }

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
        ((Canvas) (canvas)).repaint();
    }

    public void scrollToTop()
    {
        synchronized(items)
        {
            topIndex = 0;
            selectedIndex = 0;
            layoutFrom(0);
        }
        ((Canvas) (canvas)).repaint();
    }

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
        ((Canvas) (canvas)).repaint();
    }

    public void moveDown()
    {
        synchronized(items)
        {
            if(getSelectedIndex() >= bottomIndex)
            {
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
        ((Canvas) (canvas)).repaint();
    }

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

    public boolean removeItem(ContactItem item)
    {
        synchronized(items)
        {
            int index = indexOfItem(item);
            if(index != -1)
            {
                if(item.kind == 1)
                    itemAt(indexOfItem(new ContactItem("", item.groupId, false, 0))).adjustContactCount(1, 1);
                items.removeElementAt(index);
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

    public void insertItem(ContactItem item, boolean focus, boolean forceInsert)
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
                    itemAt(i).adjustContactCount(0, 1);
                    if(!forceInsert)
                        itemAt(i).setCollapsed(false);
                    if(itemAt(i).contactCount == 1)
                    {
                        i++;
                        break;
                    }
                    i++;
                    if(!forceInsert)
                        setContactsHidden(0, i);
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

    public void updateStatus(int itemId, int mood, int activity, int xStatus, int avatar, int email)
    {
        synchronized(items)
        {
            selectedItem = null;
            boolean isPending = false;
            for(int i = 0; i < items.size(); i++)
            {
                if(itemAt(i).kind != 1 || itemAt(i).contactId != itemId)
                    continue;
                selectedItem = itemAt(i);
                isPending = false;
                if(mood != -1)
                    selectedItem.setField(58, "" + mood);
                if(activity != -1)
                    selectedItem.setField(60, "" + activity);
                if(xStatus != -1)
                    selectedItem.setField(76, "" + xStatus);
                if(avatar != -1)
                    selectedItem.setField(78, "" + avatar);
                if(email != -1)
                    selectedItem.setField(80, "" + email);
                byte state = 99;
                if(selectedItem.username != null && selectedItem.mig33Presence != 99)
                    state = selectedItem.mig33Presence;
                else
                if(selectedItem.msnId != null && selectedItem.msnPresence != 99)
                    state = selectedItem.msnPresence;
                else
                if(selectedItem.yahooId != null && selectedItem.yahooPresence != 99)
                    state = selectedItem.yahooPresence;
                else
                if(selectedItem.gtalkId != null && selectedItem.gtalkPresence != 99)
                    state = selectedItem.gtalkPresence;
                else
                if(selectedItem.aimId != null && selectedItem.aimPresence != 99)
                    state = selectedItem.aimPresence;
                else
                if(selectedItem.username != null)
                    state = selectedItem.mig33Presence;
                else
                if(selectedItem.msnId != null)
                    state = selectedItem.msnPresence;
                else
                if(selectedItem.yahooId != null)
                    state = selectedItem.yahooPresence;
                else
                if(selectedItem.gtalkId != null)
                    state = selectedItem.gtalkPresence;
                else
                if(selectedItem.aimId != null)
                    state = selectedItem.aimPresence;
                canvas.setContactState(itemId, state);
                selectedItem.setField(69, "" + state);
                if(i == getSelectedIndex())
                    isPending = true;
                if(selectedItem.mobileNumber == null && selectedItem.username == null && state == 99 && (selectedItem.msnId != null || selectedItem.yahooId != null || selectedItem.aimId != null || selectedItem.gtalkId != null) && !MainCanvas.showOfflineContacts)
                {
                    removeItem(itemAt(i));
                    break;
                }
                removeItem(itemAt(i));
                insertItem(selectedItem, isPending, selectedItem.hidden == 1);
                break;
            }

        }
    }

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

    public void setContactsHidden(int state, int i)
    {
        synchronized(items)
        {
            do
            {
                itemAt(i).setField(70, "" + state);
                i++;
            } while(i <= items.size() - 1 && itemAt(i).kind == 1);
        }
    }

    public void setImOffline(int groupType, boolean refreshAll)
    {
        synchronized(items)
        {
            Vector groupItems = new Vector();
            int count = 0;
            int i;
            for(i = 0; i < items.size(); i++)
            {
                if(itemAt(i).kind != 1)
                    continue;
                if(groupType == 1 && itemAt(i).msnId != null)
                    groupItems.addElement(itemAt(i));
                else
                if(groupType == 2 && itemAt(i).yahooId != null)
                    groupItems.addElement(itemAt(i));
                else
                if(groupType == 3 && itemAt(i).aimId != null)
                    groupItems.addElement(itemAt(i));
                else
                if(groupType == 4 && itemAt(i).gtalkId != null)
                    groupItems.addElement(itemAt(i));
            }

            boolean remove = false;
            int fieldIndex = 0;
            for(i = 0; i < groupItems.size(); i++)
            {
                ContactItem listItem = (ContactItem)groupItems.elementAt(i);
                remove = false;
                if(groupType == 1)
                {
                    fieldIndex = 60;
                    if(listItem.aimId == null && listItem.yahooId == null && listItem.gtalkId == null)
                        remove = true;
                } else
                if(groupType == 2)
                {
                    fieldIndex = 76;
                    if(listItem.aimId == null && listItem.msnId == null && listItem.gtalkId == null)
                        remove = true;
                } else
                if(groupType == 3)
                {
                    fieldIndex = 78;
                    if(listItem.yahooId == null && listItem.msnId == null && listItem.gtalkId == null)
                        remove = true;
                } else
                if(groupType == 4)
                {
                    fieldIndex = 80;
                    if(listItem.yahooId == null && listItem.msnId == null && listItem.aimId == null)
                        remove = true;
                }
                listItem.setField(fieldIndex, "99");
                if(listItem.username == null && listItem.mobileNumber == null && remove)
                {
                    removeItem(listItem);
                } else
                {
                    removeItem(listItem);
                    listItem.setField(69, "99");
                    if(listItem.username != null)
                        listItem.setField(69, "" + listItem.mig33Presence);
                    if(listItem.msnId != null && listItem.presence == 99)
                        listItem.setField(69, "" + listItem.msnPresence);
                    if(listItem.yahooId != null && listItem.presence == 99)
                        listItem.setField(69, "" + listItem.yahooPresence);
                    if(listItem.gtalkId != null && listItem.presence == 99)
                        listItem.setField(69, "" + listItem.gtalkPresence);
                    if(listItem.aimId != null && listItem.presence == 99)
                        listItem.setField(69, "" + listItem.aimPresence);
                    insertItem(listItem, false, listItem.hidden == 1);
                }
            }

            groupItems = null;
            selectedIndex = 0;
            topIndex = 0;
            layoutFrom(0);
        }
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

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

    public void setGroupCollapsed(boolean state, int indent)
    {
        synchronized(items)
        {
            itemAt(selectedIndex).setCollapsed(state);
            setContactsHidden(state ? 1 : 0, indent + 1);
            layoutFrom(topIndex);
        }
    }

    public void paint(Graphics g)
    {
        synchronized(items)
        {
            originX = padding;
            originY = MainCanvas.headerHeight + padding + 2;
            int yOffset = 0;
            int index = 0;
            int i = 0;
            g.drawRGB(MainCanvas.getEmoticonPixels(42), 0, MainCanvas.backgroundWidth, padding + (viewWidth - 6) / 2 - MainCanvas.backgroundWidth / 2, MainCanvas.headerHeight + padding + viewHeight / 2 - MainCanvas.backgroundHeight / 2, MainCanvas.backgroundWidth, MainCanvas.backgroundHeight, true);
            // mode 0 paints downwards from topIndex, mode 1 upwards from bottomIndex
            if(redrawNeeded)
            {
                setRedrawNeeded(false);
            } else
            if(topIndex != bottomIndex)
            {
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

                    i = height <= 0 ? 1 : 0;
                } else
                if(getSelectedIndex() != topIndex)
                    i = lastPaintMode == 0 ? 0 : 1;
            }
            lastPaintMode = i;
            yOffset = i == 0 ? 0 : viewHeight - padding - 2;
            index = i == 0 ? topIndex : bottomIndex;
            if(i == 0)
            {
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

                if(yOffset > viewHeight)
                    MainCanvas.drawArrowDown(g, originX + viewWidth - 6, originY + viewHeight - 6);
                if(topIndex != 0)
                {
                    MainCanvas.drawArrowUp(g, originX + viewWidth - 6, originY + 2);
                    return;
                }
            } else
            {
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

    public void paintChatRoomsOrMailRow(int x, int y, boolean focused, int fieldVal, Graphics gfx)
    {
        gfx.setFont(Font.getFont(64, focused ? 1 : 0, 8));
        labelText = MainCanvas.truncateText(fieldVal == 3 ? "Chat Rooms" : "Mail (" + MainCanvas.unreadCount + ")", viewWidth - 2 * indent - iconSize - 4, gfx);
        if(focused)
        {
            gfx.setColor(242, 245, 251);
            gfx.fillRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            gfx.setColor(51, 85, 153);
            gfx.drawRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }
        gfx.setColor(0, 0, 0);
        gfx.drawString(labelText, x + 2 * indent + iconSize + 2, y + itemHeight / 2 - MainCanvas.getFontHeight(gfx) / 2, 20);
        gfx.drawRGB(MainCanvas.getEmoticonPixels(fieldVal == 3 ? 40 : MainCanvas.unreadCount <= 0 ? 39 : 38), 0, 12, x + indent, y + itemHeight / 2 - 6, 12, 12, true);
    }

    public void paintGroupRow(int x, int y, boolean focused, String label, boolean status, Graphics gfx)
    {
        gfx.setFont(Font.getFont(64, focused ? 1 : 0, 8));
        labelText = MainCanvas.truncateText(label, viewWidth - 2 * indent - iconSize - (label != null ? 10 : 4), gfx);
        if(focused)
        {
            gfx.setColor(242, 245, 251);
            gfx.fillRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            gfx.setColor(51, 85, 153);
            gfx.drawRect(x + 2 * indent + iconSize, y + 1, gfx.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }
        gfx.setColor(51, 85, 153);
        gfx.drawString(labelText, x + 2 * indent + iconSize + 2, y + itemHeight / 2 - MainCanvas.getFontHeight(gfx) / 2, 20);
        gfx.drawRGB(status ? MainCanvas.getEmoticonPixels(5) : MainCanvas.getEmoticonPixels(4), 0, 12, x + indent, y + itemHeight / 2 - 6, 12, 12, true);
    }

    public void paintContactRow(int x, int y, boolean focused, String label, int fieldV, Graphics gfx, String protocolName)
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
        if(fieldV == 4)
            iconIndex++;
        else
        if(fieldV == 3)
            iconIndex += 2;
        else
        if(fieldV == 99)
            iconIndex += 3;
        gfx.drawRGB(MainCanvas.getEmoticonPixels(iconIndex), 0, 12, x + 2 * gap, y + itemHeight / 2 - 6, 12, 12, true);
        gfx.setColor(0, 0, 0);
        gfx.drawString(labelText, x + 3 * gap + iconSize + 2, y + itemHeight / 2 - MainCanvas.getFontHeight(gfx) / 2, 20);
    }

    public int indexOfAccount(int itemId)
    {
        synchronized(items)
        {
            int index = -1;
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 1 && itemAt(i).contactId == itemId)
                    return i;

            return -1;
        }
    }

    public int indexOfGroup(int index)
    {
        synchronized(items)
        {
            int found = -1;
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 0 && itemAt(i).groupId == index)
                    return i;

            return -1;
        }
    }

    public int indexOfItem(ContactItem item)
    {
        synchronized(items)
        {
            int index = -1;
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

    public void renameSelected(String name)
    {
        synchronized(items)
        {
            canvas.selectedGroup.setField(55, name);
            int index = indexOfItem(canvas.selectedGroup);
            Vector items = new Vector();
            if(canvas.selectedGroup.contactCount > 0)
            {
                int index2 = index + 1;
                for(; index2 <= index + canvas.selectedGroup.contactCount; index2++)
                    items.addElement(itemAt(index2));

                index2 = index + canvas.selectedGroup.contactCount;
                for(; index2 > index; index2--)
                    removeItem(itemAt(index2));

            }
            removeItem(canvas.selectedGroup);
            insertItem(canvas.selectedGroup, true, canvas.selectedGroup.collapsed);
            int i = 0;
            do
            {
                if(i >= items.size())
                    break;
                insertItem((ContactItem)items.elementAt(i), true, canvas.selectedGroup.collapsed);
                i++;
            } while(true);
            items = null;
            scrollTo(indexOfItem(canvas.selectedGroup));
        }
    }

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
        selectedItem = null;
        groups = null;
        labelText = null;
        iconIndex = 0;
    }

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
        selectedItem = null;
        groups = null;
        labelText = null;
        iconIndex = 0;
    }

    private MainCanvas canvas;
    public int bottomIndex;
    public static int itemHeight;
    public static int padding;
    public static int indent;
    public static int headerHeight;
    public static int viewHeight;
    public static int viewWidth;
    public static int gap;
    public static int topIndex;
    private static int lastPaintMode;
    private static int iconSize;
    private int originX;
    private int originY;
    private String protocolName;
    private static boolean redrawNeeded;
    private static Vector items;
    private static int selectedIndex;
    private static ContactItem selectedItem;
    private static Vector groups;
    private static String labelText;
    private static int iconIndex;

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
        selectedItem = null;
        groups = null;
        labelText = null;
        iconIndex = 0;
    }
}
