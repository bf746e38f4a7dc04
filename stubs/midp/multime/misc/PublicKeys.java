/*
 * Stand-in for multime.misc.PublicKeys of the MultiME runtime: the interface through which
 * MultiME hands a key event back to the canvas that received it.
 */
package multime.misc;

public interface PublicKeys {

	void __keyPressed(int keyCode);

	void __keyRepeated(int keyCode);

	void __keyReleased(int keyCode);
}
