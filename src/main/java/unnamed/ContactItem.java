package unnamed;

import multime.MultiME;

/**
 * kind records which constructor made the row: 0 group, 1 contact, 3 Chat Rooms, 4 Mail. Fields a
 * kind does not set keep their defaults, and contactId starts at -1.
 */
public class ContactItem
{
    public int contactId = -1;
    public int groupId;
    public int contactCount;

    public String displayName;

    /**
     * MSN id of the contact.
     */
    public String msnId;
    public String gtalkId;

    /**
     * mig33 username of the contact.
     */
    public String username;

    /**
     * AIM id of the contact.
     */
    public String aimId;

    /**
     * Yahoo! id of the contact.
     */
    public String yahooId;

    public String mobileNumber;
    public String groupName;
    public boolean collapsed;

    public int kind;

    public byte mig33Presence;

    public byte msnPresence;
    public byte yahooPresence;
    public byte aimPresence;

    public byte gtalkPresence;

    public byte presence;
    public byte hidden;

    static
    {
        MultiME.classLoaded("z");
    }

    /**
     * Creates the "Chat Rooms" row (kind 3).
     */
    public ContactItem()
    {
        kind = 3;
    }

    /**
     * Creates the "Mail" row (kind 4). The argument is not used.
     *
     * @param spacer
     */
    public ContactItem(String spacer)
    {
        kind = 4;
    }

    /**
     * Creates a contact row (kind 1).
     *
     * @param displayName
     * @param presence
     * @param groupId
     * @param hidden
     */
    public ContactItem(String displayName, int presence, int groupId, int hidden)
    {
        kind = 1;
        this.displayName = displayName;
        this.groupId = groupId;
        // The casts truncate the same way, so values outside -128..127 wrap.
        this.presence = (byte) presence;
        this.hidden = (byte) hidden;
    }

    /**
     * Creates a group row (kind 0).
     *
     * @param groupName
     * @param groupId
     * @param collapsed
     * @param contactCount
     */
    public ContactItem(String groupName, int groupId, boolean collapsed, int contactCount)
    {
        kind = 0;

        this.groupName = groupName;
        this.collapsed = collapsed;
        this.groupId = groupId;
        this.contactCount = contactCount;
    }

    /**
     * Set a field of the list item. This function will decode the value
     * passed to it and set the field specified by the fieldId to the
     * decoded value specified.
     *
     * @param fieldId
     *            id of the field to set
     * @param value
     *            new value of the field
     */
    public void setField(int fieldId, String value)
    {
        // Numeric ids go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException. Presence values keep only the low 8 bits, so 300 becomes 44.
        // Unknown ids are ignored.
        switch (fieldId)
        {
        case 1:
        {
            mobileNumber = value;
            break;
        }

        case 4:
        {
            displayName = value;
            break;
        }

        case 53:
        {
            contactId = Integer.parseInt(value);
            break;
        }

        case 54:
        {
            groupId = Integer.parseInt(value);
            break;
        }

        case 55:
        {
            groupName = value;
            break;
        }

        case 57:
        {
            username = value;
            break;
        }

        case 58:
        {
            mig33Presence = (byte) Integer.parseInt(value);
            break;
        }

        case 59:
        {
            msnId = value;
            break;
        }

        case 60:
        {
            msnPresence = (byte) Integer.parseInt(value);
            break;
        }

        case 69:
        {
            presence = (byte) Integer.parseInt(value);
            break;
        }

        case 70:
        {
            hidden = (byte) Integer.parseInt(value);
            break;
        }

        case 75:
        {
            yahooId = value;
            break;
        }

        case 76:
        {
            yahooPresence = (byte) Integer.parseInt(value);
            break;
        }

        case 77:
        {
            aimId = value;
            break;
        }

        case 78:
        {
            aimPresence = (byte) Integer.parseInt(value);
            break;
        }

        case 79:
        {
            gtalkId = value;
            break;
        }

        case 80:
        {
            gtalkPresence = (byte) Integer.parseInt(value);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Sets if the group row is collapsed or not
     *
     * @param collapsed
     */
    public void setCollapsed(boolean collapsed)
    {
        this.collapsed = collapsed;
    }

    /**
    * Adjust the number of contacts in the group.
    *
    * @param direction
    *            adds the size if zero, subtracts it otherwise.
    * @param size
    *            size of the adjustment.
    */
    public void adjustContactCount(int direction, int size)
    {
        // Any nonzero direction subtracts. There is no lower bound, so the count can go negative.
        if (direction == 0)
        {
            contactCount += size;
        }
        else
        {
            contactCount -= size;
        }
    }

    /**
     * Check if the contact has a mig33 username or an IM id.
     *
     * @return true if any is set, false otherwise.
     */
    public boolean hasChatAddress()
    {
        // An empty string still counts as an address; only null means absent.
        if (username != null || msnId != null || yahooId != null || aimId != null
            || gtalkId != null)

        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
    * Initialize all statics to it's default values
    */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("z");

    }

    /**
     * Clear all statics
     */
    public static void staticSuperCleaningRoutine()
    {

    }
}
