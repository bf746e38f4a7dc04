/*
 * Plain record of a type code, position, path and name, all public and filled by the constructor.
 */
package unnamed;

import multime.MultiME;

public class ListEntry {
    public int type;

    static {
        MultiME.classLoaded("b");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("b");
    }

    public static void staticSuperCleaningRoutine() {}

    public String path;

    public String name;

    public int position;

    public ListEntry(int type, int position, String path, String name) {
        this.type = type;
        this.position = position;
        this.path = path;
        this.name = name;
    }
}
