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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;

/**
 * 付箋（メッセージウィンドウ）。開いている間はマネージャに登録されます。
 */
public class SWTMessageWindow
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	/** 付箋セットのずらし幅 */
	private static final int CASCADE = 24;

	private Message message;
	private Shell shell;
	private Text text;

	private SWTMessageWindow(final SWTMainWindow main, AppPreferences pref, Message msg, boolean independent) {
		this.message = msg;
		Display display = main.getShell().getDisplay();
		if (independent || pref.getUseIndependentMessageWindow()) {
			this.shell = new Shell(display, SWT.SHELL_TRIM);
		} else {
			this.shell = new Shell(main.getShell(), SWT.SHELL_TRIM);
		}
		if (msg.userName != null) {
			this.shell.setText(mm.get("SWTMessageWindow.title.received",
					new Object[] {msg.userName, new Date(msg.time)}));
		} else {
			this.shell.setText(mm.get("SWTMessageWindow.title.new"));
		}
		this.shell.setLayout(new GridLayout(1, false));

		Menu bar = SWTMenuUtils.addMenuBar(this.shell);
		main.createMenuFileMessage(bar, true, false, true);
		main.createMenuWindow(bar, true, false, false);

		this.text = new Text(this.shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		this.text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.text.setText(msg.message == null ? "" : msg.message);
		int rgb = msg.foreground;
		this.text.setForeground(new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));

		Button send = new Button(this.shell, SWT.PUSH);
		send.setText(mm.get("SWTMessageWindow.send"));
		send.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		send.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				synchMessage();
				main.sendDialog.open(message);
			}
		});

		this.shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				main.getSWTMessageWindowManager().remove(SWTMessageWindow.this);
			}
		});
		this.shell.setAlpha(pref.getMessageWindowAlpha());
		this.shell.setSize(280, 240);
	}

	/**
	 * メッセージウィンドウを開きます。
	 * 
	 * @param msg 表示するメッセージ。null なら空の付箋
	 * @param independent true ならメインウィンドウを親にしない
	 * @param activate true ならフォーカスを与える
	 */
	public static SWTMessageWindow openNewMessageWindow(SWTMainWindow main, AppPreferences pref,
			MessengerFacade facade, MessageLogger logger, Message msg, boolean independent, boolean activate) {
		SWTMessageWindow window = new SWTMessageWindow(main, pref, msg == null ? new Message() : msg, independent);
		main.getSWTMessageWindowManager().add(window);
		if (activate) {
			window.shell.open();
		} else {
			window.shell.setVisible(true);
		}
		return window;
	}

	/**
	 * 空の付箋を3枚、ずらして開きます。
	 */
	public static void openNewStickiesSet(SWTMainWindow main, AppPreferences pref, MessengerFacade facade,
			MessageLogger logger) {
		Point p = null;
		for (int i = 0; i < 3; i++) {
			SWTMessageWindow window = openNewMessageWindow(main, pref, facade, logger, null, false, i == 2);
			if (p == null) p = window.shell.getLocation();
			window.shell.setLocation(p.x + i * CASCADE, p.y + i * CASCADE);
		}
	}

	/**
	 * 入力中の本文をメッセージへ反映します。
	 */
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
