/*
 * Lets the user pick recipients from the facade's user list and send a sticky note's text as a new
 * message from themselves. open stores the source message, reloads the user table and shows the
 * shell. The table rows and the users list are filled in the same order, so selection indices map
 * straight to users. As an EventListener, each event it receives triggers a fresh registration
 * broadcast through the facade. Closing only hides the shell, so it can be reopened.
 */
package obbebex.swt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.EventListener;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;

/** 送信ダイアログ。復帰・ネットワーク変更では参加登録をやり直します。 */
public class SWTSendDialog
implements EventListener
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private static final Logger logger = Logger.getLogger(SWTSendDialog.class);
	private static final String[] COLUMNS = {"name", "group", "computer", "absence"};

	private AppPreferences pref;
	private MessengerFacade facade;
	private MessageLogger messageLogger;
	private Shell shell;
	private Table table;
	/**
	 * The note's message that opened the dialog; its text and colour are copied into each outgoing
	 * message.
	 */
	private Message message;
	private List<Message> users = new ArrayList<>();

	public SWTSendDialog(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger,
			EventBroker broker) {
		this.pref = pref;
		this.facade = facade;
		this.messageLogger = logger;
		this.shell = new Shell(main.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		this.shell.setText(mm.get("SWTSendDialog.title"));
		this.shell.setLayout(new GridLayout(3, false));

		this.table = new Table(this.shell, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		this.table.setHeaderVisible(true);
		this.table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		for (String c : COLUMNS) {
			TableColumn column = new TableColumn(this.table, SWT.LEFT);
			column.setText(mm.get("SWTSendDialog.column." + c));
			column.setWidth(100);
		}

		// One listener dispatches on the id stored in each button's data. Anything else, including
		// the close button and the shell's Close event, hides the dialog.
		Listener buttons = new Listener() {
			public void handleEvent(Event event) {
				Object id = event.widget.getData();
				if ("refresh".equals(id)) {
					facade.sendRegister();
					// Registration replies take time to arrive, so the table is reread 500 ms
					// later, if the dialog still exists.
					shell.getDisplay().timerExec(500, new Runnable() {
						public void run() {
							if (!shell.isDisposed()) reread();
						}
					});
				} else if ("send".equals(id)) {
					send();
				} else {
					// Vetoing the close keeps the shell alive for reuse.
					event.doit = false;
					shell.setVisible(false);
				}
			}
		};
		addButton("refresh", buttons);
		this.shell.setDefaultButton(addButton("send", buttons));
		addButton("close", buttons);
		this.shell.addListener(SWT.Close, buttons);

		this.shell.setSize(440, 300);
		int[] b = pref.getWindowBounds("send");
		if (b != null) this.shell.setBounds(b[0], b[1], b[2], b[3]);
	}

	private Button addButton(String id, Listener listener) {
		Button button = new Button(this.shell, SWT.PUSH);
		button.setText(mm.get("SWTSendDialog." + id));
		button.setData(id);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, listener);
		return button;
	}

	public void open(Message message) {
		this.message = message;
		reread();
		this.shell.open();
	}

	public void reset() {
		this.users.clear();
		this.table.removeAll();
	}

	public void saveWindowStatus() {
		Rectangle r = this.shell.getBounds();
		this.pref.setWindowBounds("send", new int[] {r.x, r.y, r.width, r.height});
	}

	public void listen(String eventName, Object arg) {
		// The event name and argument are ignored.
		this.facade.sendRegister();
	}

	private void reread() {
		reset();
		// users is replaced by the facade's list, so table row i corresponds to users[i].
		this.users = this.facade.getUsers();
		for (Message user : this.users) {
			new TableItem(this.table, SWT.NONE).setText(
					new String[] {user.userName, user.groupName, user.computerName, user.message});
		}
	}

	private void send() {
		int[] indices = this.table.getSelectionIndices();
		// With nothing selected, a warning is shown and nothing is sent.
		if (indices.length == 0) {
			SWTUtils.showWarning(this.shell, mm.get("SWTSendDialog.noSelection"));
			return;
		}
		List<Message> targets = new ArrayList<>();
		for (int i : indices) {
			targets.add(this.users.get(i));
		}
		// 付箋のメッセージ(受信したものもある)ではなく、自分を送信者とする新しいメッセージを送る。
		Message m = new Message();
		m.message = this.message.message;
		m.foreground = this.message.foreground;
		// The sender identity comes from preferences and the local host name.
		m.userName = this.pref.getUserName();
		m.groupName = this.pref.getGroupName();
		m.computerName = InetAddressUtils.getHostName();
		m.ipAddress = "127.0.0.1";
		m.osUserName = this.pref.getRuntime().getLoginName();
		m.setCurrentTime();
		try {
			this.facade.send(m, targets);
		} catch (IOException e) {
			logger.error("Failed to send a message.", e);
			SWTUtils.showError(this.shell, mm.get("SWTSendDialog.sendError", new Object[] {e.getMessage()}));
			return;
		}
		// Only successful sends are logged, after which the dialog hides.
		this.messageLogger.log(m);
		this.shell.setVisible(false);
	}
}
