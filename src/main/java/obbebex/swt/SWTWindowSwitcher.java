/*
 * Key listener that cycles focus while the primary modifier is held. F6 cycles the managed message
 * windows, with Shift reversing. PageDown and PageUp cycle all visible shells of the display. The
 * chosen shell is un-minimized and forced active.
 */
package obbebex.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/** Ctrl+F6 (Shift で逆順) でメッセージウィンドウを、Ctrl+PageDown/Up で全ウィンドウを切り替えます。 */
public class SWTWindowSwitcher
implements Listener
{
	private SWTMessageWindowManager manager;

	public SWTWindowSwitcher(SWTMessageWindowManager manager) {
		this.manager = manager;
	}

	public void handleEvent(Event event) {
		if ((event.stateMask & SWT.MOD1) == 0) return;
		Display display = Display.getCurrent();
		List<Shell> shells = new ArrayList<>();
		boolean back;
		if (event.keyCode == SWT.F6) {
			for (int i = 0; i < this.manager.size(); i++) {
				shells.add(this.manager.get(i).getShell());
			}
			back = (event.stateMask & SWT.MOD2) != 0;
		} else if (event.keyCode == SWT.PAGE_DOWN || event.keyCode == SWT.PAGE_UP) {
			for (Shell s : display.getShells()) {
				if (s.getVisible()) shells.add(s);
			}
			back = event.keyCode == SWT.PAGE_UP;
		} else {
			return;
		}
		if (shells.isEmpty()) return;
		int n = shells.size();
		int index = shells.indexOf(display.getActiveShell());
		// Wraps around. For n=3 and active index 2, forward gives (2+1)%3=0 and back gives
		// (2+2)%3=1. Adding n-1 instead of subtracting 1 keeps the index non-negative. If the
		// active shell is not in the list (index -1), the first shell is chosen.
		Shell next = shells.get(index < 0 ? 0 : (index + (back ? n - 1 : 1)) % n);
		next.setMinimized(false);
		next.forceActive();
	}
}
