/*
 * Registers global hotkeys through JIntellitype and turns each press into an event on the broker.
 * addHotkey appends the event name to a list and registers the key under the list's new size, so
 * hotkey id N maps to element N-1; onHotKey reverses that mapping. The JIntellitype instance is
 * fetched lazily on the first hotkey. dispose unregisters every id and releases the instance.
 */
package obbebex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

/** JIntellitype のホットキーをイベントに変換する(Windowsのみ)。通知はUIスレッドで行う。 */
public class HotkeyEventBridge implements HotkeyListener {

    private final EventBroker broker;
    /**
     * Captures the display of the constructing thread. It is null when the constructor runs off a
     * UI thread, and onHotKey then notifies directly.
     */
    private final Display display = Display.getCurrent();
    /** ホットキーID-1 を添字とするイベント名。 */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private JIntellitype intellitype;

    public HotkeyEventBridge(EventBroker broker) {
        this.broker = broker;
    }

    /** hotkey は例えば CTRL+SHIFT+M、空なら何もしない。 */
    public void addHotkey(String eventName, String hotkey) throws ApplicationException {
        if (hotkey == null || hotkey.length() == 0) return;
        try {
            if (this.intellitype == null) {
                JIntellitype j = JIntellitype.getInstance();
                j.addHotKeyListener(this);
                this.intellitype = j;
            }
            this.events.add(eventName);
            // Ids start at 1: after the first name is added the size is 1, and a second hotkey
            // gets id 2.
            this.intellitype.registerHotKey(this.events.size(), hotkey);
        } catch (Throwable e) {
            throw new ApplicationException(new StringBuffer("Failed to register hotkey: ").append(hotkey).toString(), e);
        }
    }

    public void removeAllHotkeys() {
        if (this.intellitype != null) {
            // Ids run from 1 to the list size, matching how addHotkey assigned them.
            for (int i = 1; i <= this.events.size(); i++) {
                this.intellitype.unregisterHotKey(i);
            }
        }
        this.events.clear();
    }

    public void dispose() {
        removeAllHotkeys();
        if (this.intellitype != null) {
            this.intellitype.removeHotKeyListener(this);
            this.intellitype.cleanUp();
            this.intellitype = null;
        }
    }

    public void onHotKey(int id) {
        // Ids outside the registered range are ignored.
        if (id < 1 || id > this.events.size()) return;
        final String name = this.events.get(id - 1);
        Runnable r = () -> this.broker.notifyEvent(name, null);
        // While the display is alive, listeners run on the UI thread through asyncExec. Otherwise
        // they run on the JIntellitype callback thread.
        if (this.display != null && !this.display.isDisposed()) {
            this.display.asyncExec(r);
        } else {
            r.run();
        }
    }
}
