/*
 * Unchecked startup failure carrying a loggingEnabled flag alongside its message and optional
 * cause; the two-argument form leaves the cause null.
 */
package obbebex;

/** 起動処理の失敗。 */
public class StartupException extends RuntimeException {

    private final boolean loggingEnabled;

    public StartupException(boolean loggingEnabled, String message) {
        this(loggingEnabled, message, null);
    }

    public StartupException(boolean loggingEnabled, String message, Throwable cause) {
        super(message, cause);
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isLoggingEnabled() { return this.loggingEnabled; }
}
