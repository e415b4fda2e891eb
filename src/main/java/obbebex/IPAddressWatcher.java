/*
 * Polls the local address list and emits Resumed when the gap since the previous poll exceeds 30
 * seconds, and NetworkChanged when the list differs. run reschedules itself five seconds ahead in
 * a finally block, so a single initial scheduling starts a chain. The chain continues until the
 * scheduler rejects the next run.
 */
package obbebex;

import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.selnolio.tools.InetAddressUtils;

/** 5秒ごとにローカルアドレスの変化(NetworkChanged)とスリープからの復帰(Resumed)を調べる。 */
public class IPAddressWatcher implements Runnable {

    /** これ(ミリ秒)を超えて空いたら復帰。 */
    private static final long RESUME_GAP = 30000;

    private final ScheduledExecutorService scheduler;
    private final EventBroker broker;
    private String lastAddresses;
    private long lastRun;

    public IPAddressWatcher(ScheduledExecutorService scheduler, EventBroker broker) {
        this.scheduler = scheduler;
        this.broker = broker;
    }

    public void run() {
        try {
            long now = System.currentTimeMillis();
            String addresses = Arrays.toString(InetAddressUtils.getLocalAddressesString());
            // The first run only records a baseline, so neither event fires on it.
            if (this.lastAddresses != null) {
                // Polls are five seconds apart, so a larger gap means the process was suspended.
                // For example, a 40-second gap exceeds 30000 ms and fires Resumed.
                if (now - this.lastRun > RESUME_GAP) this.broker.notifyEvent("Resumed", null);
                if (!addresses.equals(this.lastAddresses)) this.broker.notifyEvent("NetworkChanged", null);
            }
            this.lastAddresses = addresses;
            this.lastRun = now;
        } finally {
            try {
                // A rejected schedule, as after the scheduler shuts down, ends the chain quietly.
                this.scheduler.schedule(this, 5, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
            }
        }
    }
}
