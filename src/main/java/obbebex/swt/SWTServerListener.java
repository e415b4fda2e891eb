/*
 * Forwards messenger callbacks for new messages and open notices to the event broker as named
 * events carrying the message, running them on the UI thread of the main window's display. A
 * volatile flag can switch forwarding off. It is read before queuing and again inside the queued
 * task, so a task queued just before switching off is dropped.
 */
package obbebex.swt;

import org.eclipse.swt.widgets.Display;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Message;
import obbebex.MessengerFacade;
import obbebex.ServerListener;

/** メッセンジャーからの通知を UI スレッドでイベントとして転送します。 */
public class SWTServerListener
implements ServerListener
{
	private Display display;
	private EventBroker broker;
	private volatile boolean eventTransmission = true;

	/**
	 * The preferences and facade arguments are not kept. The display comes from the main window's
	 * shell, so that shell must exist when this is built.
	 */
	public SWTServerListener(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, EventBroker broker) {
		this.display = main.getShell().getDisplay();
		this.broker = broker;
	}

	public void setEventTransmission(boolean eventTransmission) {
		this.eventTransmission = eventTransmission;
	}

	public void onMessage(Message m) {
		transmit("NewMessageReceived", m);
	}

	public void onOpenNotice(Message m) {
		transmit("OpenNoticeReceived", m);
	}

	private void transmit(final String eventName, final Message m) {
		if (!this.eventTransmission) return;
		this.display.asyncExec(new Runnable() {
			public void run() {
				if (eventTransmission) broker.notifyEvent(eventName, m);
			}
		});
	}
}
