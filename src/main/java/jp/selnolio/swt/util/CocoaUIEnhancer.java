/*
 * Hooks the default display's application menu to the given delegate through SWTMacOSXMenu,
 * passing null text so the About label stays as the system set it.
 */
package jp.selnolio.swt.util;

import org.eclipse.swt.widgets.Display;

/**
 * Cocoa のアプリケーションメニューを delegate に結び付ける。
 */
public class CocoaUIEnhancer {

    private final ListenerDelegate delegate;

    public CocoaUIEnhancer(ListenerDelegate delegate) {
        this.delegate = delegate;
    }

    public void earlyStartup() {
        new SWTMacOSXMenu().hookApplicationMenu(Display.getDefault(), null, this.delegate);
    }
}
