/*
 * Shows the next pending message from storage in a message window, which is independent for the
 * "ShowInIndependentWindow" event, and sends an open notice for it. When nothing remains pending
 * the tray returns to the normal image, which also makes later tray clicks raise focus requests.
 * The base listener runs this on the UI thread.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageStorage;
import obbebex.swt.SWTMessageWindow;
import obbebex.swt.SWTTaskTray;

/** 最も古い未読を開き、開封通知を送ります。 */
public class SWTDisplayWindow
extends SWTUIListener
{
	private SWTMainWindow main;
	private AppPreferences pref;
	private MessengerFacade facade;
	private SWTMessageStorage storage;
	private SWTTaskTray tray;
	private MessageLogger logger;

	public SWTDisplayWindow(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
			SWTMessageStorage storage, SWTTaskTray tray, MessageLogger logger) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.storage = storage;
		this.tray = tray;
		this.logger = logger;
	}

	protected void handle(String eventName, Object arg) {
		Message m = this.storage.nextPending();
		if (m != null) {
			SWTMessageWindow.openNewMessageWindow(this.main, this.pref, this.facade, this.logger, m,
					eventName.equals("ShowInIndependentWindow"), false);
			this.facade.sendOpenNotice(m);
		}
		// Checked even when no message was pending, so a notify icon with an empty queue is reset
		// too.
		if (this.storage.getPendingCount() == 0) this.tray.setNormalImage();
	}
}
