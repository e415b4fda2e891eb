/*
 * Scans the display's system menu and attaches delegate listeners to the About, Preferences and
 * Quit items, matching each item's ID against IDS and calling the method named at the same index
 * in METHODS.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Mac OS X のアプリケーションメニュー (About、環境設定、終了) を delegate に結び付ける。
 */
public class SWTMacOSXMenu {

    private static final int[] IDS = { SWT.ID_ABOUT, SWT.ID_PREFERENCES, SWT.ID_QUIT };

    private static final String[] METHODS = { "doMenuHelpAbout", "doMenuFileConfig", "doMenuFileQuit" };

    /** aboutText が null でなければ About 項目の表記にする。 */
    public void hookApplicationMenu(Display display, String aboutText, ListenerDelegate delegate) {
        Menu menu = display.getSystemMenu();
        // Without a system menu nothing is hooked.
        if (menu == null) return;
        MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < IDS.length; j++) {
                if (items[i].getID() != IDS[j]) continue;
                items[i].addSelectionListener(delegate.createListener(METHODS[j]));
                // Index 0 is SWT.ID_ABOUT, so only the About item takes the custom text.
                if (j == 0 && aboutText != null) items[i].setText(aboutText);
            }
        }
    }
}
