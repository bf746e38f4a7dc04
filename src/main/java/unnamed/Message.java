package unnamed;

import multime.MultiME;

/** A piece of work for UiUtil's worker thread. (Minimal form: the page browser fills it in.) */
public class Message {
    static {
        MultiME.classLoaded("Message");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Message");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
