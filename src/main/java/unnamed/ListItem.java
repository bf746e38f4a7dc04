package unnamed;

import multime.MultiME;

/**
 * One row of a ListPanel menu
 */
public class ListItem {

    // icon index, -1 for none
    public int image;
    // null for a separator
    public String label;
    // 1 normal, 2 greyed
    public byte state;
    // right-aligned text
    public String hint;
    // item tag or value; for server items the insert position
    public int kind;
    // server item URL
    public String url;

    static {
        MultiME.classLoaded("ListItem");
    }

    /**
     * Each argument sets the field of the same name; a null label makes the row a separator.
     */
    public ListItem(int image, String label, byte state, String hint, int kind, String url) {
        this.image = image;
        this.label = label;
        this.state = state;
        this.hint = hint;
        this.kind = kind;
        this.url = url;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ListItem");
    }

    public static void staticSuperCleaningRoutine() {}

}
