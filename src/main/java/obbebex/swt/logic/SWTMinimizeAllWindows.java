/*
 * Minimizes the main window, then every message window its manager holds at that moment, on the UI
 * thread; the event name and argument are ignored.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindowManager;

/** メインウィンドウと付箋をすべて最小化します。 */
public class SWTMinimizeAllWindows
extends SWTUIListener
{
	private SWTMainWindow main;

	public SWTMinimizeAllWindows(SWTMainWindow main) {
		this.main = main;
	}

	protected void handle(String eventName, Object arg) {
		this.main.minimize();
		SWTMessageWindowManager manager = this.main.getSWTMessageWindowManager();
		for (int i = 0; i < manager.size(); i++) {
			manager.get(i).getShell().setMinimized(true);
		}
	}
}
