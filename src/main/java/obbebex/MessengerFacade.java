/*
 * Runs one UDP messenger per started configuration, each with its own socket and daemon receiving
 * thread, and keeps a table of peers keyed by address and port. Outgoing packets join the command,
 * an id, the user name, group, host name, login name and body with NUL characters, encoded as
 * UTF-8. Broadcasts go out from every messenger to every configured target, while sendTo uses only
 * the first started messenger. Incoming ENTRY, ANSENTRY, ABSENCE and EXIT packets update the peer
 * table; SEND and OPEN go to the ServerListener on the receiving thread.
 */
package obbebex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MessageMap;

/**
 * UDPメッセンジャー。パケットはUTF-8で、コマンド・ID・ユーザ名・グループ・コンピュータ名・ログイン名・本文を '\0' で区切る。
 * SEND のIDが空なら開封通知不要。
 */
public class MessengerFacade {

    private static final Logger logger = Logger.getLogger(MessengerFacade.class);

    private static final char SEPARATOR = '\0';

    private final AppPreferences pref;
    private final EventBroker broker;
    /**
     * Copy-on-write lets the receiving threads iterate in isOwn while start or quit changes the
     * list.
     */
    private final List<Messenger> messengers = new CopyOnWriteArrayList<Messenger>();
    /** "アドレス:ポート" ごとの相手ユーザ。 */
    private final Map<String, Message> users = Collections.synchronizedMap(new LinkedHashMap<String, Message>());
    /**
     * The absence flag and text are read by the receiving threads when they answer ENTRY, hence
     * volatile.
     */
    private volatile boolean absent;
    private volatile String absenceMessage = "";

    public MessengerFacade(AppPreferences pref, EventBroker broker) {
        this.pref = pref;
        this.broker = broker;
    }

    public void start(LaunchConfiguration conf, ServerListener l) throws LaunchException {
        DatagramSocket socket;
        try {
            // Binds to the configured port on all addresses. Broadcast is enabled so targets can
            // be broadcast addresses.
            socket = new DatagramSocket(conf.getPort());
            socket.setBroadcast(true);
        } catch (SocketException e) {
            // A bind failure becomes a LaunchException naming the port and carrying the
            // configuration; nothing is added to the list.
            throw new LaunchException(MessageMap.getMessageMap().get("MessengerFacade.bindFailed",
                    new Object[] { Integer.toString(conf.getPort()), e.getMessage() }), conf, e);
        }
        Messenger m = new Messenger(socket, conf, l);
        this.messengers.add(m);
        // The thread group reports uncaught exceptions from the receiver as
        // UnexpectedMessengerError. As a daemon, the thread does not keep the JVM alive.
        Thread th = new Thread(new MessengerThreadGroup(conf.getName(), this.broker), m,
                new StringBuffer("Messenger-").append(conf.getName()).toString());
        th.setDaemon(true);
        // The thread is stored before it starts so quit can join it.
        m.thread = th;
        th.start();
    }

    /** EXIT を送り、ソケットを閉じて受信スレッドの終了を待つ。 */
    public void quit() {
        // EXIT is broadcast before the sockets close, because sending needs an open socket.
        broadcast("EXIT", "");
        for (Messenger m : this.messengers) {
            // Closing the socket makes the blocked receive throw, and the closed check in run then
            // ends the loop.
            m.socket.close();
            try {
                // Waits at most two seconds for each thread.
                m.thread.join(2000);
            } catch (InterruptedException e) {
                logger.warn("Interrupted.", e);
            }
        }
        this.messengers.clear();
        this.users.clear();
    }

    public void sendRegister() {
        // ENTRY carries the absence text while absent and an empty body while present, which is
        // how peers store the state in Message.message.
        broadcast("ENTRY", this.absent ? this.absenceMessage : "");
    }

    /** 先の有効な構成とプロトコル・ポートが重なる最初の有効な構成の添字、無ければ-1(無効な構成は起動されない)。 */
    public int getConflictConfiguration(List<LaunchConfiguration> confs) {
        // Compares each configuration with every earlier one. For example, with udp 2425, UDP 2425
        // and udp 2426 all valid, index 1 is returned, because protocols match ignoring case.
        for (int i = 0; i < confs.size(); i++) {
            LaunchConfiguration c = confs.get(i);
            for (int j = 0; j < i; j++) {
                LaunchConfiguration d = confs.get(j);
                // An invalid configuration on either side never counts as a conflict.
                if (c.isValid() && d.isValid() && c.getPort() == d.getPort() && c.getProtocol().equalsIgnoreCase(d.getProtocol())) return i;
            }
        }
        return -1;
    }

    public List<Message> getUsers() {
        synchronized (this.users) {
            // The copy is made under the map's lock, which iterating a synchronized map requires.
            // Peers keep the position of their first entry.
            return new ArrayList<Message>(this.users.values());
        }
    }

    /** m.opened なら開封通知を求めない。 */
    public void send(Message m, List<Message> users) throws IOException {
        for (Message u : users) {
            // Each recipient gets a fresh id. An opened message gets an empty id, which the
            // receiver reads as needing no open notice. An IOException stops the loop, so later
            // recipients are skipped.
            sendTo("SEND", m.opened ? "" : UUID.randomUUID().toString(), m.message, u);
        }
    }

    public void sendOpenNotice(Message received) {
        // Only the first call sends: opened is set before sending, so a failed send is not
        // retried.
        if (received.opened) return;
        received.opened = true;
        try {
            // The OPEN body is the id of the message being acknowledged; the receiver moves it
            // back into id.
            sendTo("OPEN", UUID.randomUUID().toString(), received.id, received);
        } catch (IOException e) {
            logger.warn("Failed to send open notice.", e);
        }
    }

    public void setAbsence(boolean absent, String message) {
        this.absent = absent;
        // A null message is stored as empty text.
        this.absenceMessage = message == null ? "" : message;
        // The text goes out only when absent; becoming present sends ABSENCE with an empty body.
        broadcast("ABSENCE", absent ? this.absenceMessage : "");
    }

    public boolean isAbsent() { return this.absent; }

    private void sendTo(String command, String id, String body, Message to) throws IOException {
        // Direct sends need at least one started messenger and always go out from the first one's
        // socket.
        if (this.messengers.isEmpty()) throw new IOException("No messenger is started.");
        // For received messages and peers, ipAddress and port are the source address and port of
        // their packet.
        this.messengers.get(0).send(command, id, body, InetAddress.getByName(to.ipAddress), to.port);
    }

    /** 宛先のポート省略時は構成のポート。 */
    private void broadcast(String command, String body) {
        // Targets are split on commas and whitespace. Trimming first avoids an empty leading
        // element, and an empty string still yields one empty piece, which is skipped below.
        String[] targets = this.pref.getBroadcastTargets().trim().split("[,\\s]+");
        for (Messenger m : this.messengers) {
            for (String t : targets) {
                if (t.length() == 0) continue;
                // The port is taken after the last colon, so host:2425 sends to port 2425, while a
                // bare host uses this messenger's own port.
                int colon = t.lastIndexOf(':');
                try {
                    InetAddress addr = InetAddress.getByName(colon < 0 ? t : t.substring(0, colon));
                    int port = colon < 0 ? m.conf.getPort() : Integer.parseInt(t.substring(colon + 1));
                    m.send(command, UUID.randomUUID().toString(), body, addr, port);
                } catch (IOException | RuntimeException e) {
                    logger.warn(new StringBuffer("Failed to send ").append(command).append(" to ").append(t).toString(), e);
                }
            }
        }
    }

    /**
     * A packet counts as own when its source port matches one of the sockets and its source
     * address is loopback or belongs to a local interface. The first socket with a matching port
     * decides.
     */
    private boolean isOwn(DatagramPacket p) throws SocketException {
        for (Messenger m : this.messengers) {
            if (m.socket.getLocalPort() == p.getPort()) {
                return p.getAddress().isLoopbackAddress() || NetworkInterface.getByInetAddress(p.getAddress()) != null;
            }
        }
        return false;
    }

    private class Messenger implements Runnable {

        private final DatagramSocket socket;
        private final LaunchConfiguration conf;
        private final ServerListener listener;
        private Thread thread;

        Messenger(DatagramSocket socket, LaunchConfiguration conf, ServerListener listener) {
            this.socket = socket;
            this.conf = conf;
            this.listener = listener;
        }

        /**
         * The identity fields are read from preferences on every send, so changes apply at once. A
         * null body is sent as empty text.
         */
        void send(String command, String id, String body, InetAddress addr, int port) throws IOException {
            StringBuffer sb = new StringBuffer(command).append(SEPARATOR).append(id).append(SEPARATOR)
                .append(pref.getUserName()).append(SEPARATOR).append(pref.getGroupName()).append(SEPARATOR)
                .append(InetAddressUtils.getHostName()).append(SEPARATOR)
                .append(pref.getRuntime().getLoginName()).append(SEPARATOR).append(body == null ? "" : body);
            byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
            this.socket.send(new DatagramPacket(b, b.length, addr, port));
        }

        public void run() {
            // One 64 KiB buffer is reused for every packet; each packet is decoded in receive
            // before the next receive call overwrites it.
            byte[] buf = new byte[65536];
            while (!this.socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    this.socket.receive(p);
                } catch (IOException e) {
                    // After close, the exception is expected and not logged; the loop condition
                    // then ends the thread.
                    if (!this.socket.isClosed()) logger.warn("Failed to receive.", e);
                    continue;
                }
                receive(p);
            }
        }

        private void receive(DatagramPacket p) {
            String[] f = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8)
                .split(String.valueOf(SEPARATOR), 7);
            String from = new StringBuffer(p.getAddress().getHostAddress()).append(':').append(p.getPort()).toString();
            try {
                // Own packets, such as broadcasts looping back, are dropped. If the check itself
                // fails, the packet is processed anyway.
                if (isOwn(p)) return;
            } catch (SocketException e) {
                logger.warn("Failed to check the source address.", e);
            }
            Message m = new Message();
            // A malformed packet leaves these fields null; only the address, port and time are
            // filled in.
            if (f.length == 7) {
                m.id = f[1];
                m.userName = f[2];
                m.groupName = f[3];
                m.computerName = f[4];
                m.osUserName = f[5];
                m.message = f[6];
            }
            m.ipAddress = p.getAddress().getHostAddress();
            m.port = p.getPort();
            m.setCurrentTime();
            // Packets without exactly seven fields switch on the empty string and reach the
            // default case.
            switch (f.length == 7 ? f[0] : "") {
            case "ENTRY":
                users.put(from, m);
                try {
                    // ENTRY is answered directly to the sender's address and port, from this
                    // messenger, with the current absence text.
                    send("ANSENTRY", UUID.randomUUID().toString(), absent ? absenceMessage : "", p.getAddress(), p.getPort());
                } catch (IOException e) {
                    logger.warn("Failed to answer ENTRY.", e);
                }
                break;
            case "ANSENTRY":
            case "ABSENCE":
                // Putting an existing key replaces the entry but keeps its position in the table.
                users.put(from, m);
                break;
            case "EXIT":
                users.remove(from);
                break;
            case "SEND":
                m.launchId = this.conf.getName();
                // An empty id means the sender wants no open notice, so the message starts opened
                // and sendOpenNotice skips it.
                m.opened = m.id.length() == 0;
                // The listener runs on this receiving thread, so further packets wait until it
                // returns.
                this.listener.onMessage(m);
                break;
            case "OPEN":
                // The OPEN body holds the acknowledged message's id and is moved into id, as
                // ServerListener expects.
                m.id = m.message;
                this.listener.onOpenNotice(m);
                break;
            default:
                logger.warn(new StringBuffer("Malformed packet from ").append(from).toString());
            }
        }
    }
}
