/*
 * Callback that receives an event's name and its untyped argument.
 */
package obbebex;

/** イベントの受け手。 */
public interface EventListener {

    void listen(String eventName, Object arg);
}
