/*
 * Maps event names to lists of listeners and calls each listener in order on the notifying thread.
 * The concurrent map and copy-on-write lists let listeners be added while a notification is
 * running.
 */
package obbebex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** イベント名ごとのリスナへ通知を配る。通知は呼び出し元のスレッドで行う。 */
public class EventBroker {

    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<String, List<EventListener>>();

    public void addListener(String name, EventListener l) {
        this.listeners.computeIfAbsent(name, k -> new CopyOnWriteArrayList<EventListener>()).add(l);
    }

    public void notifyEvent(String name, Object arg) {
        List<EventListener> list = this.listeners.get(name);
        // Names with no listener are ignored.
        if (list == null) return;
        for (EventListener l : list) {
            // An exception from a listener stops the loop, so later listeners miss that event.
            l.listen(name, arg);
        }
    }
}
