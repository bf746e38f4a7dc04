package unnamed;

import multime.MultiME;

public class TextSpan {
	public String name;
	public String type;
	public String value;
	
	public int[] offsets;

	static {
		MultiME.classLoaded("k");
	}

	public TextSpan() {
	}
	
	public TextSpan(String name, String type, String value, int[] offsets) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.offsets = offsets;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("k");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
