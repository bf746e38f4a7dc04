package unnamed;

import multime.MultiME;

public class ListEntry {
    public int id;

    static {
        MultiME.classLoaded("b");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("b");
    }

    public static void staticSuperCleaningRoutine() {}

    public String label;

    public String description;

    public int position;

    public ListEntry(int id, int position, String label, String description) {
        this.id = id;
        this.position = position;
        this.label = label;
        this.description = description;
    }
}
