package obbebex;

/** 数秒後に JVM を終了させるデーモンスレッド(Java Web Start で JVM が残る対策)。 */
public class DeathGazer extends Thread {

    public DeathGazer() {
        super("DeathGazer");
        setDaemon(true);
    }

    public void run() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        System.exit(0);
    }
}
