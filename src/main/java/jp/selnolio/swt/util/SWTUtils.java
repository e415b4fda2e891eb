/*
 * Shows modal message dialogs built from a plain Shell instead of MessageBox, with button captions
 * and standard titles looked up in MessageMap. The convenience methods choose icon and button bits
 * and call open, which runs its own event loop until the shell is disposed. Also finds the monitor
 * containing a point and checks for the Carbon platform.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import jp.selnolio.tools.MessageMap;

/**
 * SWT のダイアログ表示などの補助。
 */
public class SWTUtils {

    private static final MessageMap mm = MessageMap.getMessageMap();

    private static final int[] BUTTONS = { SWT.YES, SWT.NO, SWT.RETRY, SWT.OK, SWT.CANCEL };

    private static final String[] BUTTON_KEYS = { "yes", "no", "retry", "ok", "cancel" };

    /**
     * All icon style bits, used to pick the icon part out of a style word.
     */
    private static final int ICONS = SWT.ICON_ERROR | SWT.ICON_INFORMATION | SWT.ICON_QUESTION
            | SWT.ICON_WARNING | SWT.ICON_WORKING;

    public static void showError(Shell shell, String msg) {
        open(shell, SWT.ICON_ERROR | SWT.OK, mm.get("SWTUtils.error"), msg);
    }

    public static void showWarning(Shell shell, String msg) {
        open(shell, SWT.ICON_WARNING | SWT.OK, mm.get("SWTUtils.warning"), msg);
    }

    public static void showInformation(Shell shell, String title, String msg) {
        open(shell, SWT.ICON_INFORMATION | SWT.OK, title, msg);
    }

    public static boolean showErrorAndConfirm(Shell shell, String title, String msg) {
        // True only if Retry was pressed; Cancel or closing the window gives false.
        return open(shell, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL, title, msg) == SWT.RETRY;
    }

    /** モーダルな MessageBox 代わり。押されたボタン、閉じたら NO か CANCEL を返す。 */
    public static int open(Shell parent, int style, String title, String message) {
        final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        Display display = shell.getDisplay();
        shell.setText(title == null ? "" : title);
        shell.setLayout(new GridLayout(2, false));
        Label icon = new Label(shell, SWT.NONE);
        if ((style & ICONS) != 0) icon.setImage(display.getSystemImage(style & ICONS));
        new Label(shell, SWT.NONE).setText(message == null ? "" : message);
        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
        buttons.setLayout(new RowLayout());
        // Starts as the value reported when the window is closed without a button: NO if the style
        // has a No button, otherwise CANCEL.
        final int[] result = { (style & SWT.NO) != 0 ? SWT.NO : SWT.CANCEL };
        // With no button bits at all an OK button is added so the dialog can be dismissed.
        if ((style & (SWT.YES | SWT.NO | SWT.RETRY | SWT.OK | SWT.CANCEL)) == 0) style |= SWT.OK;
        for (int i = 0; i < BUTTONS.length; i++) {
            if ((style & BUTTONS[i]) == 0) continue;
            final int id = BUTTONS[i];
            Button b = new Button(buttons, SWT.PUSH);
            b.setText(mm.get("SWTUtils." + BUTTON_KEYS[i]));
            b.addListener(SWT.Selection, e -> {
                result[0] = id;
                shell.dispose();
            });
            // The first button created in BUTTONS order is the default, e.g. YES for YES|NO and
            // RETRY for RETRY|CANCEL.
            if (shell.getDefaultButton() == null) shell.setDefaultButton(b);
        }
        shell.pack();
        Rectangle m = display.getPrimaryMonitor().getBounds();
        Point size = shell.getSize();
        // Centered on the primary monitor, not the parent; a 1920x1080 monitor at 0,0 and a
        // 300x120 dialog give 810,480.
        shell.setLocation(m.x + (m.width - size.x) / 2, m.y + (m.height - size.y) / 2);
        shell.open();
        // Blocks the caller while still dispatching events, so it must run on the UI thread; the
        // loop ends once a button or the close box disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return result[0];
    }

    /** 座標を含むモニタの番号、無ければ -1。 */
    public static int getMonitorIndexByCoordinate(Monitor[] monitors, int x, int y) {
        for (int i = 0; i < monitors.length; i++) {
            // The first monitor whose bounds contain the point wins.
            if (monitors[i].getBounds().contains(x, y)) return i;
        }
        return -1;
    }

    public static boolean isCarbon() {
        return "carbon".equals(SWT.getPlatform());
    }
}
