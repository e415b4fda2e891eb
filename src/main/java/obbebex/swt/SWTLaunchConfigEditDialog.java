/*
 * Dialog for creating or editing one launch configuration made of a name, a protocol and a port.
 * The constructor builds and opens it, either as a top-level wizard window or as a modal child.
 * doOk validates the input and hands a freshly built LaunchConfiguration to the callback. It calls
 * add or update depending on whether an existing configuration was passed in, then disposes the
 * shell. Callers can watch getShell for disposal to learn when the dialog has finished.
 */
package obbebex.swt;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.LaunchConfiguration;
import obbebex.MessengerFacade;

/**
 * 起動設定の編集ダイアログ。コンストラクタで開きます。
 */
public class SWTLaunchConfigEditDialog
{
	private static final MessageMap mm = MessageMap.getMessageMap();

	/** 編集結果の受け取り手 */
	public interface LaunchConfigCallback
	{
		void addLaunchConfiguration(LaunchConfiguration conf);
		void updateLaunchConfiguration(LaunchConfiguration conf);
	}

	private LaunchConfigCallback callback;
	private LaunchConfiguration conf;
	private Shell shell;
	private Text name;
	private Combo protocol;
	private Text port;

	/**
	 * @param parent null なら初回起動（トップレベル）
	 * @param conf null なら新規
	 */
	public SWTLaunchConfigEditDialog(AppPreferences pref, MessengerFacade facade, LaunchConfigCallback callback,
			Shell parent, LaunchConfiguration conf) {
		this.callback = callback;
		this.conf = conf;
		// With no parent the shell belongs directly to the default display and uses the wizard
		// title. Otherwise it is application-modal over the parent.
		if (parent == null) {
			this.shell = new Shell(Display.getDefault(), SWT.DIALOG_TRIM);
			this.shell.setText(mm.get("SWTLaunchConfigEditDialog.wizard"));
		} else {
			this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			this.shell.setText(mm.get("SWTLaunchConfigEditDialog.title"));
		}
		this.shell.setLayout(new GridLayout(2, false));

		this.name = addText("SWTLaunchConfigEditDialog.name");
		new Label(this.shell, SWT.NONE).setText(mm.get("SWTLaunchConfigEditDialog.protocol"));
		this.protocol = new Combo(this.shell, SWT.READ_ONLY);
		// "udp" is the only entry and is preselected in a read-only combo, so protocol.getText()
		// always returns it.
		this.protocol.add("udp");
		this.protocol.select(0);
		this.port = addText("SWTLaunchConfigEditDialog.port");
		// Editing pre-fills the name and port, and the protocol stays at its sole choice.
		if (conf != null) {
			this.name.setText(conf.getName());
			this.port.setText(Integer.toString(conf.getPort()));
		}

		Button ok = new Button(this.shell, SWT.PUSH);
		ok.setText(mm.get("SWTConfigurationDialog.ok"));
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		// anonymous: DialogsTest reads callback through this$0
		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				doOk();
			}
		});
		Button cancel = new Button(this.shell, SWT.PUSH);
		cancel.setText(mm.get("SWTConfigurationDialog.cancel"));
		cancel.addListener(SWT.Selection, e -> this.shell.dispose());
		this.shell.setDefaultButton(ok);

		this.shell.pack();
		this.shell.open();
	}

	private Text addText(String key) {
		new Label(this.shell, SWT.NONE).setText(mm.get(key));
		Text text = new Text(this.shell, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 150;
		text.setLayoutData(gd);
		return text;
	}

	private void doOk() {
		String n = this.name.getText().trim();
		// p stays 0 when parsing fails, and the range check below rejects 0, so a non-numeric port
		// takes the same invalid-input path.
		int p = 0;
		try {
			p = Integer.parseInt(this.port.getText().trim());
		} catch (NumberFormatException e) {
		}
		// Example: an empty name, or a port of "70000" or "abc", shows the error and keeps the
		// dialog open, while "2425" with a name is accepted.
		if (n.length() == 0 || p < 1 || p > 65535) {
			SWTUtils.showError(this.shell, mm.get("SWTLaunchConfigEditDialog.invalid"));
			return;
		}
		// The passed-in configuration is not modified; the callback receives a new instance for
		// both add and update.
		LaunchConfiguration newConf = new LaunchConfiguration(n, this.protocol.getText(), p);
		if (this.conf == null) this.callback.addLaunchConfiguration(newConf);
		else this.callback.updateLaunchConfiguration(newConf);
		this.shell.dispose();
	}

	/**
	 * Lets callers attach listeners, for example on disposal, to react once the dialog closes.
	 */
	public Shell getShell() {
		return this.shell;
	}
}
