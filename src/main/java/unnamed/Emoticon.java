/*
 * Holds one emoticon's name, alias text, description and pixel array; the static initializer and
 * staticClinitSuperClone both pass the same argument to MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public class Emoticon {
	public String name;
	public String aliases;
	public String description;
	
	public int[] pixels;

	static {
		MultiME.classLoaded("k");
	}

	public Emoticon() {
	}
	
	public Emoticon(String name, String aliases, String description, int[] pixels) {
		this.name = name;
		this.aliases = aliases;
		this.description = description;
		this.pixels = pixels;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("k");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
