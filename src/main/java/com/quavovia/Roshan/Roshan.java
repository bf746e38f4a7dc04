/*
 * Starts the app on a Renderer, made on the first startApp and set as the current display, and
 * saves UiUtil's map when the app is destroyed.
 */
package com.quavovia.Roshan;

import javax.microedition.midlet.MIDlet;

import multime.MultiME;

/** Roshan's MIDlet: starts on its Renderer. */
public class Roshan extends MIDlet {
    private Renderer renderer;

    static {
        MultiME.classLoaded("Roshan");
    }

    protected void startApp() {
        // startApp runs again on each resume after a pause, so the Renderer is made once and then
        // kept with its state.
        if (renderer == null) {
            renderer = new Renderer(this);
            renderer.display.setCurrent(renderer);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        UiUtil.saveMap();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Roshan");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
