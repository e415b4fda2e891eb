/*
 * Keeps the registered message windows in insertion order in an ArrayList.
 */
package obbebex.swt;

import java.util.ArrayList;
import java.util.List;

/** リストによる SWTMessageWindowManager の実装。 */
public class SWTMessageWindowManagerImpl
implements SWTMessageWindowManager
{
	private List<SWTMessageWindow> windows = new ArrayList<>();

	public int size() {
		return this.windows.size();
	}

	/**
	 * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
	 */
	public SWTMessageWindow get(int index) {
		return this.windows.get(index);
	}

	public void add(SWTMessageWindow window) {
		this.windows.add(window);
	}

	public void remove(SWTMessageWindow window) {
		// Removes the first matching entry, and matching is by identity because SWTMessageWindow
		// does not override equals. An unregistered window is ignored.
		this.windows.remove(window);
	}
}
