package unnamed;

import multime.MultiME;

/** Hands the Messages of UiUtil's worker thread on. (Minimal form: the page browser fills it in.) */
public final class MessageDispatcher {
    static {
        MultiME.classLoaded("MessageDispatcher");
    }

    public static void dispatch(Message message) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("MessageDispatcher");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
