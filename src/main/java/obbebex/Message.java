/*
 * Mutable record for a sent or received message, also used as a peer entry; its fields are public
 * and unsynchronized. The helpers mark it opened, set the colour to blue, or stamp the current
 * time.
 */
package obbebex;

/**
 * メッセージ。相手ユーザの情報にも使う(message は不在メッセージ、空なら在席)。
 * launchId は受信した起動構成の名前、id は送信元が振ったID、desktop は終了時に開いていたか、
 * opened は開封済み(開封通知を送らない)か、foreground は文字色 0xRRGGBB。
 */
public class Message {

    public String userName, groupName, computerName, ipAddress, osUserName, launchId, message, id;
    public boolean desktop, opened;
    public long time;
    public int foreground, port;

    public void initialOpened() { this.opened = true; }

    public void setForegroundBlue() { this.foreground = 0x0000FF; }

    public void setCurrentTime() { this.time = System.currentTimeMillis(); }
}
