/*
 * Stand-in for multime.MultiME, the runtime of the MultiME bundling tool that once packed
 * Talkspot and Roshan into one suite. Only the members the apps call: record stores and
 * images go to the real MIDP classes, keys are handed back to the canvas, and there is no
 * launcher to take commands.
 */
package multime;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public class MultiME {

	public static PrintStream out = System.out;

	public static void classLoaded(String name) {
	}

	public static RecordStore openRecordStore(String name, boolean create, String owner) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	public static String[] listRecordStores(String owner) {
		return RecordStore.listRecordStores();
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
