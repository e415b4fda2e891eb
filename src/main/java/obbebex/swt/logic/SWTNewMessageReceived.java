/*
 * On a received message, switches the tray to the notify image and shows an information balloon
 * titled with the sender's user name. The balloon text is the part of the message before its first
 * "\n". The storage argument is not kept.
 */
package obbebex.swt.logic;

import obbebex.Message;
import obbebex.swt.SWTMessageStorage;
import obbebex.swt.SWTTaskTray;

/** 受信をトレイで知らせます。 */
public class SWTNewMessageReceived
extends SWTUIListener
{
	private SWTTaskTray tray;

	public SWTNewMessageReceived(SWTTaskTray tray, SWTMessageStorage storage) {
		this.tray = tray;
	}

	protected void handle(String eventName, Object arg) {
		Message m = (Message) arg;
		this.tray.setNotifyImage();
		this.tray.showBalloon(m.userName, m.message.split("\n", 2)[0], false);
	}
}
