/*
 * Detects idleness by filtering key and mouse input on the display and polling on a repeating UI
 * timer. Input refreshes the last-activity time and ends an automatic absence. The timer starts
 * one once idle time reaches the limit. Nothing happens until startWatching is called.
 */
package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import obbebex.EventBroker;

/**
 * 無操作が limit 続けば StartAutoAbsence、次の入力で EndAutoAbsence。
 */
public class SWTPresenceWatcher
implements Listener, Runnable
{
	private Display display;
	private EventBroker broker;
	private int limit;
	private int interval;
	private long lastActivity = System.currentTimeMillis();
	private boolean absent;

	public SWTPresenceWatcher(Display display, EventBroker broker, int limitMillis) {
		this.display = display;
		this.broker = broker;
		this.limit = limitMillis;
		// The poll interval is the limit clamped to 100–1000 ms: a limit of 50 gives 100, 500
		// gives 500, and 300000 gives 1000.
		this.interval = Math.max(100, Math.min(limitMillis, 1000));
	}

	public void startWatching() {
		for (int type : new int[] {SWT.KeyDown, SWT.MouseDown, SWT.MouseMove}) this.display.addFilter(type, this);
		this.display.timerExec(this.interval, this);
	}

	public void handleEvent(Event event) {
		this.lastActivity = System.currentTimeMillis();
		// The absent flag makes each transition fire only once, however many input events arrive.
		if (this.absent) {
			this.absent = false;
			this.broker.notifyEvent("EndAutoAbsence", null);
		}
	}

	public void run() {
		// Absence can start up to one interval after the limit is reached.
		if (!this.absent && System.currentTimeMillis() - this.lastActivity >= this.limit) {
			this.absent = true;
			this.broker.notifyEvent("StartAutoAbsence", null);
		}
		// timerExec runs only once, so the task re-arms itself on every run.
		this.display.timerExec(this.interval, this);
	}
}
