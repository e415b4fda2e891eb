/*
 * Static helpers that build a shell's menu bar, cascades, separators and push items, wiring each
 * push item to a ListenerDelegate method by name.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * メニュー作成の補助。
 */
public class SWTMenuUtils {

    public static Menu addMenuBar(Shell shell) {
        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        return bar;
    }

    public static Menu addCascade(Menu parent, String text) {
        MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText(text);
        // new Menu(parent) makes a drop-down menu on the parent's shell; setMenu attaches it to
        // the cascade item.
        Menu menu = new Menu(parent);
        item.setMenu(menu);
        return menu;
    }

    public static void addSeparator(Menu menu) {
        new MenuItem(menu, SWT.SEPARATOR);
    }

    /** showKey のときキー表記をタブの後に付け、アクセラレータを設定する。 */
    public static MenuItem addMenuItem(Menu menu, String text, String keyText, int accelerator,
            Image image, ListenerDelegate delegate, String methodName, boolean showKey) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        // SWT shows text after a tab as the item's key label; for example "Quit" with "Ctrl+Q"
        // becomes "Quit\tCtrl+Q".
        if (showKey && keyText != null && keyText.length() > 0) text += '\t' + keyText;
        item.setText(text);
        if (showKey && accelerator != 0) item.setAccelerator(accelerator);
        if (image != null) item.setImage(image);
        // createListener throws IllegalArgumentException when the delegate lacks a matching public
        // method, so a bad name fails while the menu is built.
        item.addSelectionListener(delegate.createListener(methodName));
        return item;
    }
}
