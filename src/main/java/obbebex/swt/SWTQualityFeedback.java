/*
 * Builds a scrollable form window of label/value fields, whose contents getFeedbackText joins into
 * label=value lines. initialize must run first, because every other method uses the widgets it
 * creates. Callers then add elements, set texts, attach a send listener and call open. Cancel
 * disposes the shell, while the send button does nothing until a listener is added.
 */
package obbebex.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 品質フィードバックの入力ウィンドウ（ラベル=値の並び）。
 */
public class SWTQualityFeedback
{
	private Shell shell;
	private Label explanation;
	private ScrolledComposite scroll;
	private Composite form;
	private Button send;
	private Button cancel;
	private List<Text> values = new ArrayList<>();

	/**
	 * With modal set, APPLICATION_MODAL blocks input to the application's other windows while this
	 * one is open.
	 */
	public void initialize(boolean modal) {
		this.shell = new Shell(Display.getDefault(),
				SWT.DIALOG_TRIM | SWT.RESIZE | (modal ? SWT.APPLICATION_MODAL : SWT.NONE));
		this.shell.setLayout(new GridLayout(1, false));
		this.explanation = new Label(this.shell, SWT.WRAP);
		this.explanation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		this.scroll = new ScrolledComposite(this.shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 480;
		gd.heightHint = 320;
		this.scroll.setLayoutData(gd);
		this.form = new Composite(this.scroll, SWT.NONE);
		this.form.setLayout(new GridLayout(2, false));
		this.scroll.setContent(this.form);
		// Expanding in both directions, together with the minimum size set in open, lets the form
		// grow with the window and scroll once the window is smaller.
		this.scroll.setExpandHorizontal(true);
		this.scroll.setExpandVertical(true);

		Composite bar = new Composite(this.shell, SWT.NONE);
		bar.setLayout(new RowLayout());
		bar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		this.send = new Button(bar, SWT.PUSH);
		this.cancel = new Button(bar, SWT.PUSH);
		this.cancel.addListener(SWT.Selection, e -> this.shell.dispose());
	}

	public Shell getShell() {
		return this.shell;
	}

	public void setButtonText(String sendText, String cancelText) {
		this.send.setText(sendText);
		this.cancel.setText(cancelText);
	}

	public void setExplanation(String text) {
		this.explanation.setText(text);
	}

	public void addElement(String label, String value, boolean readOnly) {
		new Label(this.form, SWT.NONE).setText(label);
		// Read-only values are single-line; editable ones are multi-line and given 60 pixels of
		// height.
		Text text = new Text(this.form, readOnly ? SWT.BORDER | SWT.READ_ONLY
				: SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// A null value shows as empty, so a missing system property becomes an empty field.
		text.setText(value == null ? "" : value);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 300;
		if (!readOnly) gd.heightHint = 60;
		text.setLayoutData(gd);
		// The label is stored on the Text for getFeedbackText to read back.
		text.setData(label);
		this.values.add(text);
	}

	public void addElement(String label, String value) {
		addElement(label, value, true);
	}

	public void addSystemPropertyElement(String name) {
		addElement(name, System.getProperty(name));
	}

	public void addSendButtonListener(SelectionListener listener) {
		this.send.addSelectionListener(listener);
	}

	public void open() {
		// The minimum size is computed here, so elements added after open do not enlarge the
		// scroll area.
		this.scroll.setMinSize(this.form.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		this.shell.pack();
		this.shell.open();
	}

	public String getFeedbackText() {
		StringBuilder sb = new StringBuilder();
		for (Text t : this.values) {
			// Example: os.name with value Linux adds "os.name=Linux\n". Values are not escaped, so
			// an editable multi-line entry spans several lines.
			sb.append(t.getData()).append('=').append(t.getText()).append('\n');
		}
		return sb.toString();
	}
}
