/*
 * Callbacks for received messages and open notices; they run on the receiving thread.
 */
package obbebex;

/** メッセンジャーからの受信通知。受信スレッドから呼ばれる。 */
public interface ServerListener {

    void onMessage(Message m);

    /** m.id は開封されたメッセージのID。 */
    void onOpenNotice(Message m);
}
