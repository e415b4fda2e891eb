/*
 * Moves focus to the main window on the UI thread when its event arrives; the name and argument
 * are ignored.
 */
package obbebex.swt.logic;

import obbebex.swt.SWTMainWindow;

/** メインウィンドウにフォーカスを移します。 */
public class SWTFocusMainWindow
extends SWTUIListener
{
	private SWTMainWindow main;

	public SWTFocusMainWindow(SWTMainWindow main) {
		this.main = main;
	}

	protected void handle(String eventName, Object arg) {
		this.main.setFocus();
	}
}
