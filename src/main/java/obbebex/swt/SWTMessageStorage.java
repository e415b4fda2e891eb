/*
 * Keeps received messages in a list window and tracks which are unread. It persists both these and
 * the messages left open on the desktop to storage.properties in the preference location. read
 * runs in the constructor: list messages return to the table, while desktop messages are reopened
 * as background sticky windows. write serializes list messages first and desktop ones after, using
 * reflection over the public Message fields named in FIELDS. Closing the window only hides it.
 * Activating a row opens that message and, if it was unread, sends an open notice.
 */
package obbebex.swt;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessageStorageIOException;
import obbebex.MessengerFacade;

/** 保存メッセージ。終了時にデスクトップにあったものは起動時に付箋で開き直します。 */
public class SWTMessageStorage
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private static final Logger logger = Logger.getLogger(SWTMessageStorage.class);
	/**
	 * Names of public Message fields copied to and from properties. Each must exist on Message, or
	 * the reflective lookup fails and is rethrown as IllegalStateException.
	 */
	private static final String[] FIELDS = {"userName", "groupName", "computerName", "ipAddress", "port",
			"osUserName", "launchId", "message", "id", "time", "foreground", "opened", "desktop"};
	private static final String[] COLUMNS = {"time", "sender", "text", "pending"};

	private SWTMainWindow main;
	private AppPreferences pref;
	private MessengerFacade facade;
	private MessageLogger messageLogger;
	private File file;
	/**
	 * Messages shown in the table, in row order.
	 */
	private List<Message> messages = new ArrayList<>();
	/** 未読（古い順） */
	private List<Message> pending = new ArrayList<>();
	/**
	 * Messages registered through addDesktop. They are only written to the file and are never
	 * shown in the table.
	 */
	private List<Message> desktops = new ArrayList<>();
	private Shell shell;
	private Table table;

	public SWTMessageStorage(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger,
			EventBroker broker) {
		this.main = main;
		this.pref = pref;
		this.facade = facade;
		this.messageLogger = logger;
		this.file = new File(pref.getPolicy().getPreferenceLocation(), "storage.properties");

		this.shell = new Shell(main.getShell(), SWT.SHELL_TRIM);
		this.shell.setText(mm.get("SWTMessageStorage.title"));
		this.shell.setLayout(new FillLayout());
		this.table = new Table(this.shell, SWT.SINGLE | SWT.FULL_SELECTION);
		this.table.setHeaderVisible(true);
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn column = new TableColumn(this.table, SWT.LEFT);
			column.setText(mm.get("SWTMessageStorage.column." + COLUMNS[i]));
			// Column 2, the text, is wider than the others.
			column.setWidth(i == 2 ? 240 : 110);
		}
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// Close is vetoed and the shell hidden, so the window and its table survive. Any
				// other event reaching this listener is a row's default selection, that is, a
				// double-click or Enter.
				if (event.type == SWT.Close) {
					event.doit = false;
					shell.setVisible(false);
				} else {
					openSelected();
				}
			}
		};
		this.table.addListener(SWT.DefaultSelection, listener);
		this.shell.addListener(SWT.Close, listener);
		this.shell.setSize(600, 300);
		int[] b = pref.getWindowBounds("storage");
		// Saved bounds, when present, override the default size.
		if (b != null) this.shell.setBounds(b[0], b[1], b[2], b[3]);

		read();
		refresh();
	}

	private void read() {
		// A missing file means empty storage; a read error is logged and the storage also starts
		// empty.
		if (!this.file.isFile()) return;
		Properties p = new Properties();
		try (FileReader r = new FileReader(this.file, StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			logger.error("Failed to read the message storage.", e);
			return;
		}
		// Entries are numbered msg.0 through msg.(count-1), and a missing count reads as zero.
		int count = Integer.parseInt(p.getProperty("msg.count", "0"));
		for (int i = 0; i < count; i++) {
			String prefix = "msg." + i + '.';
			Message m = new Message();
			try {
				for (int j = 0; j < FIELDS.length; j++) {
					String value = p.getProperty(prefix + FIELDS[j]);
					// An absent key leaves the field at its Message default.
					if (value == null) continue;
					Field f = Message.class.getField(FIELDS[j]);
					Class<?> t = f.getType();
					// The string is converted to the field's type when that type is int, long or
					// boolean; any other field is assigned the string as is.
					f.set(m, t == int.class ? Integer.valueOf(value) : t == long.class ? Long.valueOf(value)
							: t == boolean.class ? Boolean.valueOf(value) : value);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Desktop entries are reopened as background windows and are not added to messages,
			// pending or desktops here.
			if (m.desktop) {
				SWTMessageWindow.openNewMessageWindow(this.main, this.pref, this.facade, this.messageLogger, m,
						false, true);
				continue;
			}
			this.messages.add(m);
			// pending is a separate key, not a Message field.
			if (Boolean.parseBoolean(p.getProperty(prefix + "pending"))) this.pending.add(m);
		}
	}

	public void write() throws MessageStorageIOException {
		// Example: 3 list messages and 2 desktop messages give msg.count=5, with msg.3 and msg.4
		// marked desktop=true.
		List<Message> all = new ArrayList<>(this.messages);
		all.addAll(this.desktops);
		Properties p = new Properties();
		p.setProperty("msg.count", Integer.toString(all.size()));
		try {
			for (int i = 0; i < all.size(); i++) {
				String prefix = "msg." + i + '.';
				Message m = all.get(i);
				for (int j = 0; j < FIELDS.length; j++) {
					Object value = Message.class.getField(FIELDS[j]).get(m);
					if (value != null) p.setProperty(prefix + FIELDS[j], String.valueOf(value));
				}
				// 一覧のものは付箋で開いていてもデスクトップでない
				p.setProperty(prefix + "desktop", String.valueOf(i >= this.messages.size()));
				p.setProperty(prefix + "pending", String.valueOf(this.pending.contains(m)));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The whole file is rewritten on each call, and an I/O failure is rethrown as
		// MessageStorageIOException carrying the file path.
		try (FileWriter w = new FileWriter(this.file, StandardCharsets.UTF_8)) {
			p.store(w, null);
		} catch (IOException e) {
			throw new MessageStorageIOException(this.file.getPath(), e);
		}
	}

	public int getPendingCount() {
		return this.pending.size();
	}

	/** 未読として追加します。 */
	public void add(Message m) {
		// New messages join both lists, so they appear in the table with the pending mark until
		// they are opened.
		this.messages.add(m);
		this.pending.add(m);
		refresh();
	}

	/** 最も古い未読を既読にして返します。なければ null。 */
	public Message nextPending() {
		if (this.pending.isEmpty()) return null;
		// Index 0 is the oldest because add appends. The message stays in the table and only loses
		// its pending mark.
		Message m = this.pending.remove(0);
		refresh();
		return m;
	}

	public void addDesktop(Message m) {
		this.desktops.add(m);
	}

	public void show(boolean activate) {
		this.shell.setMinimized(false);
		this.shell.setVisible(true);
		if (activate) this.shell.forceActive();
	}

	public void setVisible(boolean visible) {
		this.shell.setVisible(visible);
	}

	public void saveWindowStatus() {
		Rectangle r = this.shell.getBounds();
		this.pref.setWindowBounds("storage", new int[] {r.x, r.y, r.width, r.height});
	}

	private void refresh() {
		this.table.removeAll();
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		for (Message m : this.messages) {
			TableItem item = new TableItem(this.table, SWT.NONE);
			// Shows the date, the sender, only the first line of the body, and the pending mark.
			item.setText(new String[] {format.format(new Date(m.time)), m.userName, m.message.split("\n", 2)[0],
					this.pending.contains(m) ? mm.get("SWTMessageStorage.pendingMark") : ""});
		}
	}

	private void openSelected() {
		Message m = this.messages.get(this.table.getSelectionIndex());
		// Only an unread message triggers an open notice; reopening a read one just opens another
		// window.
		if (this.pending.remove(m)) {
			this.facade.sendOpenNotice(m);
			refresh();
		}
		SWTMessageWindow.openNewMessageWindow(this.main, this.pref, this.facade, this.messageLogger, m, false, false);
	}
}
