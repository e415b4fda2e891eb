/*
 * Makes a message window fully opaque while it is active and restores its earlier alpha when it is
 * deactivated. The constructor installs display-wide Activate and Deactivate filters through
 * Display.getCurrent(), so it must be built on the UI thread. Each event is matched against the
 * manager's window shells; events for other shells are ignored.
 */
package obbebex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/** アクティブなメッセージウィンドウを不透明にします。 */
public class SWTTransparencyCanceller
implements Listener
{
	private SWTMessageWindowManager manager;

	public SWTTransparencyCanceller(SWTMessageWindowManager manager) {
		this.manager = manager;
		Display display = Display.getCurrent();
		display.addFilter(SWT.Activate, this);
		display.addFilter(SWT.Deactivate, this);
	}

	public void handleEvent(Event event) {
		for (int i = 0; i < this.manager.size(); i++) {
			Shell shell = this.manager.get(i).getShell();
			if (shell != event.widget) continue;
			if (event.type == SWT.Activate) {
				if (shell.getAlpha() != 255) {
					// Stores the old alpha in the shell data under "alpha" before forcing 255. For
					// example, 200 becomes 255 and is restored to 200 on deactivate. A shell
					// already at 255 stores nothing here.
					shell.setData("alpha", shell.getAlpha());
					shell.setAlpha(255);
				}
			} else if (shell.getData("alpha") != null) {
				shell.setAlpha((Integer) shell.getData("alpha"));
			}
			return;
		}
	}
}
