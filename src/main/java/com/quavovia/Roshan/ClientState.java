package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import multime.MultiME;

import unnamed.MainCanvas;

/**
 * Talkspot's MIDlet: shows the one MainCanvas and holds the transport in use
 */
public class ClientState extends MIDlet {

    // "major.minor"
    public static String version;

    // the transport in use (setting 10): TCP socket or HTTP
    public static int connectionType;

    public static final int TCP = 1;

    public static final int HTTP = 2;

    private MainCanvas canvas;

    static {
        MultiME.classLoaded("ClientState");
        version = "1.0";
    }

    protected void startApp() {
        // startApp runs again after every resume, so the canvas and the transport setting are set
        // up on the first call only.
        if (canvas == null) {
            connectionType = MainCanvas.loadSetting(10);
            // A stored -1 falls back to TCP.
            if (connectionType == -1) {
                connectionType = TCP;
            }
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // the reply to logout: the session is over, so is the app
    public void disconnect() {
        quit();
    }

    /**
     * Repeats the static initializer; keep the two in step.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ClientState");
        version = "1.0";
    }

    /**
     * version stays null until staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine() {
        version = null;
        connectionType = 0;
    }
}
