/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl
 * (a camera's viewfinder and snapshot), which no served MIDP jar holds. Only the members
 * the apps call.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	int USE_DIRECT_VIDEO = 1;

	void setDisplaySize(int width, int height) throws MediaException;

	byte[] getSnapshot(String imageType) throws MediaException;
}
