/*
 * Shows a small non-modal dialog where the user can edit the absence message and switch between
 * absent and present. The constructor builds and opens the shell itself, and at startup marks the
 * user absent first. Each of the three buttons runs its action and then disposes the shell through
 * the shared helper.
 */
package obbebex.swt;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import obbebex.AppPreferences;
import obbebex.MessengerFacade;

/**
 * 退席ダイアログ。コンストラクタで開きます。
 */
public class SWTAbsenceDialog
{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private Shell shell;

	/** @param atStartup true: 起動時、すぐ退席 */
	public SWTAbsenceDialog(Shell parent, MessengerFacade facade, AppPreferences pref, boolean atStartup) {
		// At startup the absence is applied with the stored message before the dialog appears, so
		// the user is already absent even if they cancel.
		if (atStartup) facade.setAbsence(true, pref.getAbsenceMessage());

		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		this.shell.setText(mm.get("SWTAbsenceDialog.title"));
		// Three equal columns let the three buttons sit side by side, while the label and the text
		// each span all three.
		this.shell.setLayout(new GridLayout(3, true));
		Label label = new Label(this.shell, SWT.NONE);
		label.setText(mm.get("SWTAbsenceDialog.message"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		Text text = new Text(this.shell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text.setText(pref.getAbsenceMessage());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.widthHint = 260;
		gd.heightHint = 80;
		text.setLayoutData(gd);

		// Both real actions first store the edited text as the new default absence message, then
		// apply it.
		addButton("SWTAbsenceDialog.absent", () -> {
			pref.setAbsenceMessage(text.getText());
			facade.setAbsence(true, text.getText());
		});
		addButton("SWTAbsenceDialog.present", () -> {
			pref.setAbsenceMessage(text.getText());
			facade.setAbsence(false, text.getText());
		});
		// Cancel only closes the dialog, so neither the stored message nor the absence state
		// changes.
		addButton("SWTConfigurationDialog.cancel", () -> {});

		this.shell.pack();
		this.shell.open();
	}

	/**
	 * Every button disposes the dialog right after its action, so an action must finish its work
	 * before it returns.
	 */
	private void addButton(String key, Runnable action) {
		Button button = new Button(this.shell, SWT.PUSH);
		button.setText(mm.get(key));
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, e -> {
			action.run();
			this.shell.dispose();
		});
	}
}
