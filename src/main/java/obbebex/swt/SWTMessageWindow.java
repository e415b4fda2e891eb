/*
 * A sticky-note window that shows one Message as editable text, with a send button and the main
 * window's file and window menus. Instances are created only through openNewMessageWindow, which
 * registers each one in the main window's SWTMessageWindowManager. The Dispose listener
 * unregisters it, so registration lasts exactly as long as the window exists. Pressing send copies
 * the edited text into the Message and passes it to the main window's send dialog.
 */
package obbebex.swt;

import java.util.Date;

import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;

/** 付箋（メッセージウィンドウ）。開いている間はマネージャに登録されます。 */
public class SWTMessageWindow
{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private Message message;
	private Shell shell;
	private Text text;

	private SWTMessageWindow(final SWTMainWindow main, AppPreferences pref, Message msg, boolean independent) {
		this.message = msg;
		// A null parent makes a top-level window not owned by the main window, chosen either per
		// call or by preference.
		this.shell = new Shell(independent || pref.getUseIndependentMessageWindow() ? null : main.getShell(),
				SWT.SHELL_TRIM);
		// A message without a sender is a new draft; a received one shows its sender and time.
		this.shell.setText(msg.userName == null ? mm.get("SWTMessageWindow.title.new")
				: mm.get("SWTMessageWindow.title.received", new Object[] {msg.userName, new Date(msg.time)}));
		this.shell.setLayout(new GridLayout(1, false));

		Menu bar = SWTMenuUtils.addMenuBar(this.shell);
		main.createMenuFileMessage(bar, true, false, true);
		main.createMenuWindow(bar, true, false, false);

		this.text = new Text(this.shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		this.text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.text.setText(msg.message == null ? "" : msg.message);
		int rgb = msg.foreground;
		// foreground is packed as 0xRRGGBB, so 0x336699 yields red 0x33, green 0x66 and blue 0x99.
		this.text.setForeground(new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// One listener serves both the shell's Dispose event and the send button's
				// Selection event.
				if (event.type == SWT.Dispose) {
					main.getSWTMessageWindowManager().remove(SWTMessageWindow.this);
				} else {
					// The text is synced first so the send dialog sees the current edits.
					synchMessage();
					main.sendDialog.open(message);
				}
			}
		};
		Button send = new Button(this.shell, SWT.PUSH);
		send.setText(mm.get("SWTMessageWindow.send"));
		send.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		send.addListener(SWT.Selection, listener);
		this.shell.addListener(SWT.Dispose, listener);
		this.shell.setAlpha(pref.getMessageWindowAlpha());
		this.shell.setSize(280, 240);
	}

	/** msg が null なら空の付箋。background ならフォーカスを与えずに開きます。 */
	public static SWTMessageWindow openNewMessageWindow(SWTMainWindow main, AppPreferences pref,
			MessengerFacade facade, MessageLogger logger, Message msg, boolean independent, boolean background) {
		// A null msg becomes a fresh empty Message.
		SWTMessageWindow window = new SWTMessageWindow(main, pref, msg == null ? new Message() : msg, independent);
		main.getSWTMessageWindowManager().add(window);
		// setVisible shows the window without activating it, while open also gives it focus.
		if (background) {
			window.shell.setVisible(true);
		} else {
			window.shell.open();
		}
		return window;
	}

	public static void openNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
			MessageLogger logger) {
		Point p = null;
		// Opens three empty notes, the first two in the background and the last with focus. Each
		// is offset 24 pixels from the first, so a first window at (100,100) gives (100,100),
		// (124,124) and (148,148).
		for (int i = 0; i < 3; i++) {
			SWTMessageWindow window = openNewMessageWindow(main, pref, facade, logger, null, false, i != 2);
			if (p == null) p = window.shell.getLocation();
			window.shell.setLocation(p.x + i * 24, p.y + i * 24);
		}
	}

	/** 本文をメッセージへ反映します。 */
	public void synchMessage() {
		this.message.message = this.text.getText();
	}

	public Message getMessage() {
		return this.message;
	}

	public Shell getShell() {
		return this.shell;
	}
}
