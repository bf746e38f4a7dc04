/*
 * Keeps an ordered list of images and an index that selects the current one, and returns that
 * image, or null when the list is empty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public  class ImageSequence extends Object {
	static {
		MultiME.classLoaded("ab");
	}

	public Vector images;
	public int index;

	public ImageSequence() {
		images = new Vector(1);
		index = 0;
	}

	public void addImage(Image img) {
		images.addElement(img);
	}

	public int getImageCount() {
		return images.size();
	}

	public Image getCurrentImage() {
		if (getImageCount() == 0) {
			return null;
		}
		return (Image)images.elementAt(index);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ab");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
