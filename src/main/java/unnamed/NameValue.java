/*
 * Pairs a name string with a value string, passing one argument to MultiME.classLoaded when
 * loaded.
 */
package unnamed;

import multime.MultiME;

public class NameValue {
	public String name;
	public String value;

	static {
		MultiME.classLoaded("l");
	}
	
	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("l");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
