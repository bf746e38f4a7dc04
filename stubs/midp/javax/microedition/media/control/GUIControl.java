/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.GUIControl,
 * which no served MIDP jar holds. Only the members the apps call.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
