/*
 * Holds an enabled flag and an index, with no behaviour.
 */
package unnamed;

public final class Slot implements KeyHandler {
	boolean enabled;
	int index;

	Slot() {
	}
}
