/*
 * Opens a new stickies set on the UI thread, passing the main window, preferences, facade and
 * logger kept since construction; the event name and argument are ignored.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;

/** 空の付箋セットを開きます。 */
public class SWTOpenNewStickiesSet
extends SWTUIListener
{
	private SWTMainWindow main;
	private AppPreferences pref;
	private MessengerFacade facade;
	private MessageLogger logger;

	public SWTOpenNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
			MessageLogger logger) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.logger = logger;
	}

	protected void handle(String eventName, Object arg) {
		SWTMessageWindow.openNewStickiesSet(this.main, this.pref, this.facade, this.logger);
	}
}
