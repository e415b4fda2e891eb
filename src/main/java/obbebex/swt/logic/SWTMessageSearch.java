/*
 * Search window over the text of all managed message windows. The event opens it on the UI thread,
 * or brings an open one to the front. Opening attaches the main window's search dictionaries, and
 * disposing saves the bounds and detaches them, so attach and detach stay paired. A search tests
 * each window's text with the matcher the main window compiles from the word and lists the first
 * line of each hit; selecting a hit activates that window.
 */
package obbebex.swt.logic;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.EventBroker;
import obbebex.EventListener;
import obbebex.swt.SWTMainWindow;
import obbebex.swt.SWTMessageWindow;
import obbebex.swt.SWTMessageWindowManager;

/**
 * メッセージウィンドウの Migemo 検索（ShowDesktopSearch）。
 */
public class SWTMessageSearch
implements EventListener
{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private SWTMainWindow main;
	private Shell parent;
	private AppPreferences pref;
	private SWTMessageWindowManager manager;
	private Shell shell;
	private Text word;
	private List list;
	/**
	 * Kept parallel to the list widget: entry i is the window shown as list item i, and search
	 * clears both together.
	 */
	private ArrayList<SWTMessageWindow> found = new ArrayList<>();

	public SWTMessageSearch(SWTMainWindow main, Shell parent, AppPreferences pref,
			SWTMessageWindowManager manager, EventBroker broker) {
		this.main = main;
		this.parent = parent;
		this.pref = pref;
		this.manager = manager;
	}

	public void listen(String eventName, Object arg) {
		Display display = this.parent.getDisplay();
		// Runs directly when already on the UI thread; otherwise it is queued so that widgets are
		// created only on that thread.
		if (display.getThread() == Thread.currentThread()) show();
		else display.asyncExec(this::show);
	}

	// 開いていれば前面に出す
	private void show() {
		if (this.shell != null && !this.shell.isDisposed()) {
			this.shell.setMinimized(false);
			this.shell.setActive();
			return;
		}
		// Reached only when a new shell is built, and the Dispose listener below detaches, so the
		// early return above must stay before this call.
		this.main.attachMigemoDictionaries(false);

		this.shell = new Shell(this.parent, SWT.SHELL_TRIM);
		this.shell.setText(mm.get("SWTMessageSearch.title"));
		this.shell.setLayout(new GridLayout(2, false));
		this.word = new Text(this.shell, SWT.BORDER | SWT.SINGLE);
		this.word.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button search = new Button(this.shell, SWT.PUSH);
		search.setText(mm.get("SWTMessageSearch.search"));
		this.list = new List(this.shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.widthHint = 300;
		gd.heightHint = 150;
		this.list.setLayoutData(gd);

		search.addListener(SWT.Selection, e -> search());
		this.word.addListener(SWT.DefaultSelection, e -> search());
		this.list.addListener(SWT.Selection, e -> activate());
		// Saving here stores the bounds whenever the window is closed, not only through an
		// explicit save.
		this.shell.addListener(SWT.Dispose, e -> {
			saveWindowStatus();
			this.main.detachMigemoDictionaries();
		});

		// Saved bounds are x, y, width, height under "search". Without them the shell is packed
		// around the 300x150 list hint.
		int[] bounds = this.pref.getWindowBounds("search");
		if (bounds != null) this.shell.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		else this.shell.pack();
		this.shell.open();
	}

	private void search() {
		String w = this.word.getText();
		// An empty word returns before clearing, so the previous results stay shown.
		if (w.length() == 0) return;
		this.list.removeAll();
		this.found.clear();
		Matcher m = this.main.compileMigemo(w);
		for (int i = 0; i < this.manager.size(); i++) {
			SWTMessageWindow window = this.manager.get(i);
			// synchMessage runs before getMessage, so the text searched is what it leaves in the
			// message.
			window.synchMessage();
			String text = window.getMessage().message;
			// One Matcher is reset for each window, and find matches anywhere in the text. For
			// example, "a\nb" searched for "b" is listed as "a".
			if (m.reset(text).find()) {
				// Splits once at the first CRLF or LF, so "Hi\r\nthere" is listed as "Hi".
				this.list.add(text.split("\r?\n", 2)[0]);
				this.found.add(window);
			}
		}
	}

	private void activate() {
		int index = this.list.getSelectionIndex();
		if (index < 0) return;
		// The window may have closed since the search; its disposed shell is then left alone.
		Shell target = this.found.get(index).getShell();
		if (target.isDisposed()) return;
		target.setMinimized(false);
		target.setActive();
	}

	/** 開いていれば位置と大きさを保存 */
	public void saveWindowStatus() {
		if (this.shell == null || this.shell.isDisposed()) return;
		Rectangle r = this.shell.getBounds();
		this.pref.setWindowBounds("search", new int[] {r.x, r.y, r.width, r.height});
	}
}
