/*
 * Exercises the messenger core over loopback UDP, plus preferences and the address watcher. Each
 * facade gets fresh preferences from a temporary user.home and broadcasts only to its peer's port,
 * so facades on 41001 and 41002 find each other. Listener L queues received messages and open
 * notices for polling with a timeout. await retries a condition before asserting it.
 */
package obbebex;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import jp.selnolio.tools.Version;
import org.junit.Test;

public class CoreTest {

    /**
     * Collects callbacks in blocking queues so the test thread can poll them with a timeout.
     */
    static class L implements ServerListener {
        BlockingQueue<Message> msg = new LinkedBlockingQueue<Message>(), open = new LinkedBlockingQueue<Message>();
        public void onMessage(Message m) { msg.add(m); }
        public void onOpenNotice(Message m) { open.add(m); }
    }

    /** 新しい user.home で設定を読む。 */
    static AppPreferences pref() throws Exception {
        String old = System.getProperty("user.home");
        try {
            System.setProperty("user.home", Files.createTempDirectory("core").toString());
            return new AppPreferences(new Policy());
        } finally {
            // Restored in finally, so only the constructor sees the temporary home.
            System.setProperty("user.home", old);
        }
    }

    static MessengerFacade facade(String name, int port, int peer, L l) throws Exception {
        AppPreferences p = pref();
        p.set(AppPreferences.USER_NAME, name);
        p.set(AppPreferences.GROUP_NAME, "g");
        // Targets only the peer's loopback port, so register, absence and quit reach just the
        // other facade.
        p.set(AppPreferences.BROADCAST_TARGETS, "127.0.0.1:" + peer);
        MessengerFacade f = new MessengerFacade(p, new EventBroker());
        f.start(new LaunchConfiguration(name, "udp", port), l);
        return f;
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Up to 50 tries 100 ms apart, about 5 seconds. The final assert rechecks, so success on
        // the last try still passes.
        for (int i = 0; i < 50 && !c.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void twoMessengers() throws Exception {
        L la = new L(), lb = new L();
        MessengerFacade a = facade("alice", 41001, 41002, la), b = facade("bob", 41002, 41001, lb);
        try {
            // 使用中のポート
            LaunchConfiguration c = new LaunchConfiguration("x", "udp", 41001);
            try {
                // Port 41001 is already bound by a, so start must throw a LaunchException carrying
                // this same configuration.
                new MessengerFacade(pref(), new EventBroker()).start(c, la);
                fail();
            } catch (LaunchException e) {
                assertSame(c, e.getLaunchConfiguration());
            }
            a.sendRegister();
            await(() -> a.getUsers().size() == 1 && b.getUsers().size() == 1);
            assertEquals("bob", a.getUsers().get(0).userName);
            // 壊れたパケットは無視され、次は届く
            try (DatagramSocket s = new DatagramSocket()) {
                byte[] g = "SEND\0x".getBytes();
                s.send(new DatagramPacket(g, g.length, InetAddress.getByName("127.0.0.1"), 41002));
            }
            Message m = new Message();
            m.message = "hi";
            a.send(m, a.getUsers());
            // poll gives null after 5 seconds without a message, and the next line then fails on
            // r.
            Message r = lb.msg.poll(5, TimeUnit.SECONDS);
            assertEquals("hi", r.message);
            assertEquals("alice", r.userName);
            assertEquals("g", r.groupName);
            // The received message carries the sender's port 41001 and "bob", the receiver's
            // launch name, as its launch id.
            assertEquals(41001, r.port);
            assertEquals("bob", r.launchId);
            b.sendOpenNotice(r);
            Message o = la.open.poll(5, TimeUnit.SECONDS);
            // The open notice refers to the same message id and names the opener.
            assertEquals(r.id, o.id);
            assertEquals("bob", o.userName);
            b.setAbsence(true, "away");
            await(() -> "away".equals(a.getUsers().get(0).message));
            // Quitting bob must empty a's user list. The finally block quits both again, so quit
            // is called twice here.
            b.quit();
            await(() -> a.getUsers().isEmpty());
        } finally {
            a.quit();
            b.quit();
        }
    }

    @Test
    public void conflict() throws Exception {
        LaunchConfiguration c1 = new LaunchConfiguration("a", "udp", 1), c2 = new LaunchConfiguration("b", "udp", 2);
        MessengerFacade f = new MessengerFacade(pref(), new EventBroker());
        // Returns -1 when no ports clash, otherwise an index. Here c3 at index 2 shares port 1
        // with c1.
        assertEquals(-1, f.getConflictConfiguration(Arrays.asList(c1, c2)));
        LaunchConfiguration c3 = new LaunchConfiguration("c", "udp", 1);
        assertEquals(2, f.getConflictConfiguration(Arrays.asList(c1, c2, c3)));
        c3.setIsValid(false); // 無効にされた重複はもう競合しない
        assertEquals(-1, f.getConflictConfiguration(Arrays.asList(c1, c2, c3)));
    }

    @Test
    public void preferences() throws Exception {
        String old = System.getProperty("user.home");
        try {
            System.setProperty("user.home", Files.createTempDirectory("core").toString());
            AppPreferences p = new AppPreferences(new Policy());
            assertTrue(p.isFirsttime());
            Properties v = new Properties();
            v.setProperty("a", "1");
            v.setProperty("b", "2");
            p.setVersionProperties(v);
            v.remove("b");
            // The second set replaces rather than merges, so "b" is gone after reloading.
            p.setVersionProperties(v); // 置き換え
            p.setLastBuildNumber("123");
            p.save();
            p = new AppPreferences(new Policy());
            assertFalse(p.isFirsttime());
            assertEquals(v, p.getVersionProperties());
            // Version properties are also readable through the plain getter with Version.PREFIX
            // before the key.
            assertEquals("1", p.get(Version.PREFIX + "a"));
            assertEquals(123, p.getLastBuildNumberAsInt());
        } finally {
            System.setProperty("user.home", old);
        }
    }

    @Test
    public void watcher() throws Exception {
        ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1);
        List<String> ev = new ArrayList<String>();
        EventBroker br = new EventBroker();
        br.addListener("Resumed", (n, a) -> ev.add(n));
        br.addListener("NetworkChanged", (n, a) -> ev.add(n));
        IPAddressWatcher w = new IPAddressWatcher(ex, br);
        try {
            w.run();
            w.run();
            assertEquals(Collections.emptyList(), ev);
            // Two runs with no change raise no event, but each schedules another run, leaving two
            // queued tasks. The head task's delay lies in (4000, 5000] ms.
            assertEquals(2, ex.getQueue().size());
            long d = ((Delayed) ex.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
            assertTrue(d > 4000 && d <= 5000);
            // 長い空白とアドレスの変化は待たずに作れないので内部状態を書き換える
            Field f = IPAddressWatcher.class.getDeclaredField("lastRun");
            f.setAccessible(true);
            // lastRun 0 makes the gap since the last run look long, which yields Resumed.
            // lastAddresses "x" differs from the real addresses, which yields NetworkChanged. Both
            // events come in that order.
            f.set(w, 0L);
            f = IPAddressWatcher.class.getDeclaredField("lastAddresses");
            f.setAccessible(true);
            f.set(w, "x");
            w.run();
            assertEquals(Arrays.asList("Resumed", "NetworkChanged"), ev);
        } finally {
            // shutdownNow drops the tasks that the runs scheduled.
            ex.shutdownNow();
        }
    }
}
