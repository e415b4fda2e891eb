/*
 * Base for listeners that touch widgets. listen calls handle directly when the calling thread has
 * a display, otherwise it queues the call on the default display. Subclasses only implement
 * handle.
 */
package obbebex.swt.logic;

import org.eclipse.swt.widgets.Display;

import obbebex.EventListener;

/** イベントを UI スレッドで処理するリスナ。 */
abstract class SWTUIListener
implements EventListener
{
	public void listen(final String eventName, final Object arg) {
		if (Display.getCurrent() != null) {
			handle(eventName, arg);
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				handle(eventName, arg);
			}
		});
	}

	protected abstract void handle(String eventName, Object arg);
}
