/*
 * Builds the preferences dialog from the ROWS table with one control per row, plus an editor for
 * launch configurations when the policy allows it. The controls array is index-aligned with ROWS.
 * This lets doOk validate the integer rows and write every row back to AppPreferences as a string.
 * It then saves and calls the main window's setWindowTitle, setupHotkeys and restartMessengers.
 * Call open after construction to show the shell.
 */
package obbebex.swt;

import java.io.IOException;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.MessengerFacade;

/**
 * 設定ダイアログ。項目は ROWS の表で決まります。
 */
public class SWTConfigurationDialog
{
	private static final MessageMap mm = MessageMap.getMessageMap();
	private static final String P = "SWTConfigurationDialog.";

	// {キー, t:文字列 b:真偽 i:整数}。ラベルは P + キー
	private static final String[][] ROWS = {
		{AppPreferences.USER_NAME, "t"},
		{AppPreferences.GROUP_NAME, "t"},
		{AppPreferences.MINIMIZED_AT_STARTUP, "b"},
		{AppPreferences.ABSENCE_AT_STARTUP, "b"},
		{AppPreferences.ICONIFY_INSTEAD_OF_QUITTING, "b"},
		{AppPreferences.HIDE_ON_ICONIFIED, "b"},
		{AppPreferences.INDEPENDENT_MESSAGE_WINDOW, "b"},
		{AppPreferences.AUTO_ABSENCE, "b"},
		{AppPreferences.AUTO_ABSENCE_LIMIT, "i"},
		{AppPreferences.ABSENCE_MESSAGE, "t"},
		{AppPreferences.MESSAGE_LOG_PATH, "t"},
		{AppPreferences.LOG_VIEWER_PATH, "t"},
		{AppPreferences.HOTKEY_DISPLAY_WINDOW, "t"},
		{AppPreferences.HOTKEY_SHOW_IN_INDEPENDENT_WINDOW, "t"},
		{AppPreferences.HOTKEY_OPEN_BLANK_MESSAGE_WINDOW, "t"},
		{AppPreferences.HOTKEY_OPEN_BLANK_INDEPENDENT_MESSAGE_WINDOW, "t"},
		{AppPreferences.HOTKEY_OPEN_LOG_VIEWER, "t"},
		{AppPreferences.BROADCAST_TARGETS, "t"},
		{AppPreferences.MESSAGE_WINDOW_ALPHA, "i"},
		{AppPreferences.SOUND_FILE, "t"},
	};

	private SWTMainWindow main;
	private AppPreferences pref;
	private LaunchConfigurations confs;
	private Shell shell;
	/**
	 * Same index as ROWS: a Button for 'b' rows, a Text for 't' and 'i' rows.
	 */
	private Control[] controls = new Control[ROWS.length];
	/**
	 * When the policy forbids editing, this stays null and doOk skips saving launch
	 * configurations.
	 */
	private List list; // null: not editable

	public SWTConfigurationDialog(SWTMainWindow main, ImageProvider images, MessengerFacade facade,
			AppPreferences pref, LaunchConfigurations confs) {
		this.main = main;
		this.pref = pref;
		this.confs = confs;

		this.shell = new Shell(main.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		this.shell.setImage(images.getImage("preference.gif"));
		this.shell.setText(mm.get(P + "title"));
		this.shell.setLayout(new GridLayout(4, false));

		// 1行に2項目
		for (int i = 0; i < ROWS.length; i++) {
			String label = mm.get(P + ROWS[i][0]);
			String value = pref.get(ROWS[i][0]);
			// In the four-column grid a check box spans two cells, and a label plus a text also
			// take two cells, so every row type fills half a grid line.
			if (ROWS[i][1].equals("b")) {
				Button check = new Button(this.shell, SWT.CHECK);
				check.setText(label);
				// Any value other than "true" (ignoring case), including null, leaves the box
				// unchecked.
				check.setSelection(Boolean.parseBoolean(value));
				check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				this.controls[i] = check;
			} else {
				new Label(this.shell, SWT.NONE).setText(label);
				Text text = new Text(this.shell, SWT.BORDER);
				text.setText(value);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.widthHint = 160;
				text.setLayoutData(gd);
				this.controls[i] = text;
			}
		}

		if (pref.getPolicy().canEditLaunchConfiguration()) {
			Label label = new Label(this.shell, SWT.NONE);
			label.setText(mm.get(P + "launchConfigurations"));
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
			this.list = new List(this.shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
			gd.heightHint = 60;
			this.list.setLayoutData(gd);
			refresh();
			Composite bar = addBar(SWT.BEGINNING);
			// The edit dialog is modal to this shell and gets null as its configuration, so it
			// adds a new one through main as callback. The list is refreshed when that dialog is
			// disposed, unless this dialog was closed first.
			addButton(bar, "add", e -> new SWTLaunchConfigEditDialog(pref, facade, main, this.shell, null)
					.getShell().addListener(SWT.Dispose, d -> {
						if (!this.list.isDisposed()) refresh();
					}));
			addButton(bar, "remove", e -> {
				int index = this.list.getSelectionIndex();
				if (index < 0) return;
				// Removing by list index works because refresh adds entries in the order of
				// getConfigurations, so row n is configuration n. The change is written out only
				// by doOk's saveLaunchConfigurations.
				confs.getConfigurations().remove(index);
				refresh();
			});
		}
		Composite bar = addBar(SWT.END);
		// OK is the default button, so Enter in a text field triggers validation and saving.
		this.shell.setDefaultButton(addButton(bar, "ok", e -> doOk()));
		addButton(bar, "cancel", e -> this.shell.dispose());
	}

	public void open() {
		this.shell.pack();
		this.shell.open();
	}

	private Composite addBar(int align) {
		Composite bar = new Composite(this.shell, SWT.NONE);
		bar.setLayout(new RowLayout());
		bar.setLayoutData(new GridData(align, SWT.CENTER, true, false, 4, 1));
		return bar;
	}

	private Button addButton(Composite bar, String key, Listener listener) {
		Button button = new Button(bar, SWT.PUSH);
		button.setText(mm.get(P + key));
		button.addListener(SWT.Selection, listener);
		return button;
	}

	private void refresh() {
		this.list.removeAll();
		for (LaunchConfiguration conf : this.confs.getConfigurations()) {
			// Each entry reads as name, protocol and port separated by spaces, with the invalid
			// marker appended when isValid is false.
			String s = conf.getName() + ' ' + conf.getProtocol() + ' ' + conf.getPort();
			this.list.add(conf.isValid() ? s : s + ' ' + mm.get(P + "invalid"));
		}
	}

	private void doOk() {
		// 数値項目が不正なら閉じない
		for (int i = 0; i < ROWS.length; i++) {
			// Only 'i' rows are checked, and they are trimmed the same way as when they are
			// stored.
			if (!ROWS[i][1].equals("i")) continue;
			try {
				// Example: "12a" fails to parse, so an error naming that field's label is shown
				// and the field gets focus. The dialog stays open with nothing saved.
				Integer.parseInt(((Text) this.controls[i]).getText().trim());
			} catch (NumberFormatException e) {
				SWTUtils.showError(this.shell, mm.get(P + "notNumber", new Object[] {mm.get(P + ROWS[i][0])}));
				this.controls[i].setFocus();
				return;
			}
		}
		for (int i = 0; i < ROWS.length; i++) {
			Control c = this.controls[i];
			// Booleans are stored as "true" or "false", and text is stored trimmed.
			this.pref.set(ROWS[i][0], c instanceof Button ? String.valueOf(((Button) c).getSelection())
					: ((Text) c).getText().trim());
		}
		// A save failure is reported, but the main window calls below still run and the dialog
		// still closes with the new values held in memory.
		try {
			this.pref.save();
			if (this.list != null) this.confs.saveLaunchConfigurations();
		} catch (IOException e) {
			SWTUtils.showError(this.shell, mm.get(P + "failedToSave", new Object[] {e.getMessage()}));
		}
		this.main.setWindowTitle();
		this.main.setupHotkeys();
		this.main.restartMessengers();
		this.shell.dispose();
	}
}
