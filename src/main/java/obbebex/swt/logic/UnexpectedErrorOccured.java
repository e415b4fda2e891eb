/*
 * Logs an unexpected error with the event name, then shows its stack trace in an error dialog on
 * the UI thread, using a temporary shell that is disposed afterwards. If no display can be
 * obtained, or it is disposed, only the log entry is made. The argument must be a Throwable.
 */
package obbebex.swt.logic;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.Tool;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import obbebex.EventListener;

/** 予期しないエラーを記録し、ダイアログで表示します。 */
public class UnexpectedErrorOccured
implements EventListener
{
	private static final Logger logger = Logger.getLogger(UnexpectedErrorOccured.class);

	public void listen(String eventName, Object arg) {
		final Throwable t = (Throwable) arg;
		logger.error(new StringBuffer("Unexpected error: ").append(eventName).toString(), t);
		final Display display;
		try {
			display = Display.getDefault();
		} catch (SWTError e) {
			return;
		}
		if (display.isDisposed()) return;
		Runnable show = new Runnable() {
			public void run() {
				Shell shell = new Shell(display);
				SWTUtils.showError(shell, Tool.getStackTraceString(t));
				shell.dispose();
			}
		};
		// Runs directly on the UI thread, otherwise queues the dialog there.
		if (display.getThread() == Thread.currentThread()) {
			show.run();
		} else {
			display.asyncExec(show);
		}
	}
}
