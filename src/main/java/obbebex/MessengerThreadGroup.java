/*
 * Thread group that logs any uncaught exception of its threads and then publishes it as
 * UnexpectedMessengerError. Listeners run on the dying thread.
 */
package obbebex;

import jp.selnolio.logging.Logger;

/** 捕捉されない例外を UnexpectedMessengerError として通知するスレッドグループ。 */
public class MessengerThreadGroup extends ThreadGroup {

    private static final Logger logger = Logger.getLogger(MessengerThreadGroup.class);

    private final EventBroker broker;

    public MessengerThreadGroup(String name, EventBroker broker) {
        super(name);
        this.broker = broker;
    }

    public void uncaughtException(Thread t, Throwable e) {
        logger.error(new StringBuffer("Uncaught exception in ").append(t.getName()).toString(), e);
        this.broker.notifyEvent("UnexpectedMessengerError", e);
    }
}
