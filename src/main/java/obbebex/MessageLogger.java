/*
 * Appends each message as a timestamped entry to the message log file in UTF-8. log formats the
 * date, the sender and the address, then the body and a blank line. It opens the file in append
 * mode on each call.
 */
package obbebex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.selnolio.logging.Logger;

/** 送受信したメッセージをログファイル(UTF-8)に追記する。 */
public class MessageLogger {

    private static final Logger logger = Logger.getLogger(MessageLogger.class);

    private final AppPreferences pref;

    public MessageLogger(AppPreferences pref) {
        this.pref = pref;
    }

    /**
     * synchronized keeps entries from interleaving when several threads log at once.
     */
    public synchronized void log(Message m) {
        // A zero time falls back to the current time.
        long time = m.time != 0 ? m.time : System.currentTimeMillis();
        StringBuffer sb = new StringBuffer(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)));
        sb.append(' ').append(m.userName).append('@').append(m.computerName)
            .append(" (").append(m.ipAddress).append(")\n").append(m.message).append("\n\n");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(this.pref.getMessageLogPath(), true),
                StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        } catch (IOException e) {
            // Write failures are logged and swallowed, so message handling continues.
            logger.error("Failed to write message log.", e);
        }
    }
}
