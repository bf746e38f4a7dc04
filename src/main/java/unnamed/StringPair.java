/*
 * Holds a key string and a value string set by the constructor. Both fields stay public and can be
 * changed later.
 */
package unnamed;

import multime.MultiME;

/**
 * Simple key-value pair
 */
public class StringPair {

    public String key;
    public String value;

    static {
        MultiME.classLoaded("g");
    }

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {}

}
