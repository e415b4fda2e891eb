/*
 * Installs a display-wide key filter that turns fixed modifier+letter combinations into broker
 * events, but only for windows without a menu bar of their own. KEYS and EVENTS are parallel
 * arrays: the shortcut at index i fires the event name at index i, so both must keep the same
 * length and order.
 */
package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import obbebex.EventBroker;

/** メニューバーのないウィンドウでもメニューのショートカットを効かせます。 */
public class SWTAppGlobalShortcut
implements Listener
{
	private static final int[] KEYS = {
		SWT.MOD1 | 'n',
		SWT.MOD1 | SWT.MOD2 | 'n',
		SWT.MOD1 | 'm',
		SWT.MOD1 | SWT.MOD2 | 'd',
		SWT.MOD1 | 'b',
		SWT.MOD1 | 'j',
		SWT.MOD1 | SWT.MOD2 | 'o',
	};
	private static final String[] EVENTS = {
		"OpenBlankMessageWindow",
		"OpenNewStickiesSet",
		"DisplayWindow",
		"ShowDesktopSearch",
		"MinimizeAllWindows",
		"FocusMainWindow",
		"OpenLogViewer",
	};

	private EventBroker broker;

	public SWTAppGlobalShortcut(EventBroker broker) {
		this.broker = broker;
		// Display.getCurrent() is non-null only on the UI thread, so this object must be created
		// there.
		Display.getCurrent().addFilter(SWT.KeyDown, this);
	}

	public void handleEvent(Event event) {
		// Shells with a menu bar are skipped and left to their own menu accelerators.
		if (!(event.widget instanceof Control) || ((Control) event.widget).getShell().getMenuBar() != null) return;
		// Example: Ctrl+Shift+N, where MOD1 is the platform's primary modifier, gives
		// MOD1|MOD2|'n'. That matches index 1 and fires OpenNewStickiesSet.
		int key = (event.stateMask & SWT.MODIFIER_MASK) | Character.toLowerCase(event.keyCode);
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == key) {
				// Clearing doit swallows the keystroke so the focused widget does not also receive
				// it.
				event.doit = false;
				this.broker.notifyEvent(EVENTS[i], null);
				return;
			}
		}
	}
}
