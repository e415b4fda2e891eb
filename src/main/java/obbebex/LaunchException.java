/*
 * Checked exception for a messenger that failed to start. It keeps the launch configuration
 * involved so callers can tell which one failed.
 */
package obbebex;

/** メッセンジャーの起動の失敗。 */
public class LaunchException extends Exception {

    private final LaunchConfiguration launchConfiguration;

    public LaunchException(String message, LaunchConfiguration conf, Throwable cause) {
        super(message, cause);
        this.launchConfiguration = conf;
    }

    public LaunchConfiguration getLaunchConfiguration() { return this.launchConfiguration; }
}
