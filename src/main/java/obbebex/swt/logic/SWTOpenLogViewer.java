/*
 * Opens the message log viewer through the main window, on the UI thread, when its event arrives.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;

/** ログビューアでメッセージログを開きます。 */
public class SWTOpenLogViewer
extends SWTUIListener
{
	private SWTMainWindow main;

	public SWTOpenLogViewer(SWTMainWindow main) {
		this.main = main;
	}

	protected void handle(String eventName, Object arg) {
		this.main.openLogViewer();
	}
}
