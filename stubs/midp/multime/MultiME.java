/*
 * Stand-in for multime.MultiME, the runtime of the MultiME bundling tool that once packed
 * Talkspot and Roshan into one suite. Only the members the apps call: record stores and
 * images go to the real MIDP classes, keys are handed back to the canvas, and there is no
 * launcher to take commands.
 */
package multime;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public class MultiME {

	public static PrintStream out = System.out;

	// MultiME kept each bundled app's record stores apart. Here Roshan's (owner
	// "com.quavovia.Roshan.d") carry a prefix, and a listing shows each app only its own:
	// Talkspot's Clear Cache deletes every store it lists that is not on its list.
	private static final String ROSHAN = "com.quavovia.Roshan.d";
	private static final String ROSHAN_PREFIX = "roshan.";

	private static String storeName(String name, String owner) {
		return ROSHAN.equals(owner) ? ROSHAN_PREFIX + name : name;
	}

	public static void classLoaded(String name) {
	}

	public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException {
		return RecordStore.openRecordStore(storeName(name, owner), create);
	}

	public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
		RecordStore.deleteRecordStore(storeName(name, owner));
	}

	public static String[] listRecordStores(String owner) {
		String[] all = RecordStore.listRecordStores();
		Vector own = new Vector();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].startsWith(ROSHAN_PREFIX) == ROSHAN.equals(owner)) {
				own.addElement(all[i].substring(storeName("", owner).length()));
			}
		}
		if (own.isEmpty()) {
			return null;
		}
		String[] names = new String[own.size()];
		own.copyInto(names);
		return names;
	}

	public static Image createImage(String path, String owner) throws IOException {
		return Image.createImage(path);
	}

	public static void globalKeyPressed(PublicKeys target, int keyCode) {
		target.__keyPressed(keyCode);
	}

	public static void globalKeyRepeated(PublicKeys target, int keyCode) {
		target.__keyRepeated(keyCode);
	}

	public static void globalKeyReleased(PublicKeys target, int keyCode) {
		target.__keyReleased(keyCode);
	}

	public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable) {
		return false;
	}
}
