/*
 * Runs as a shutdown hook. If the application has not quit and the main shell still exists, it
 * calls the main window's quit on the UI thread and waits for it through syncExec. The quit flag
 * is checked again inside the UI task because quitting may finish between the two checks.
 */
package obbebex.swt;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;

import obbebex.RuntimeProperties;

/** シャットダウンフック。未終了なら UI スレッドで終了させて保存します。 */
public class SWTShutdown
implements Runnable
{
	private static final Logger logger = Logger.getLogger(SWTShutdown.class);

	private SWTMainWindow main;
	private RuntimeProperties rp;

	public SWTShutdown(SWTMainWindow main, RuntimeProperties rp) {
		this.main = main;
		this.rp = rp;
	}

	public void run() {
		if (this.rp.isQuit()) return;
		Shell shell = this.main.getShell();
		if (shell == null || shell.isDisposed()) return;
		logger.info("Shutdown hook: quitting.");
		try {
			shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (!rp.isQuit()) main.quit();
				}
			});
		} catch (SWTException e) {
			logger.info("Display is already disposed.");
		}
	}
}
