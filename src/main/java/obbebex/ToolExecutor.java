/*
 * Opens a file or folder with a command taken from a preference, falling back to the platform's
 * default opener.
 */
package obbebex;

import java.io.File;
import java.io.IOException;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Os;

/** ファイルやフォルダを外部コマンドで開く。 */
public class ToolExecutor {

    private static final Logger logger = Logger.getLogger(ToolExecutor.class);

    private final AppPreferences pref;

    public ToolExecutor(AppPreferences pref) {
        this.pref = pref;
    }

    /** 設定 key のコマンド(空ならOS標準)で f を開く。 */
    public void openFile(String key, File f) {
        String cmd = this.pref.get(key);
        // An empty setting picks explorer on Windows, open on macOS and xdg-open elsewhere.
        if (cmd.length() == 0) {
            cmd = Os.isWindows() ? "explorer" : Os.isMacOSX() ? "open" : "xdg-open";
        }
        try {
            // The command and path are separate array elements, so spaces in the path are not
            // split. The process is not waited on.
            Runtime.getRuntime().exec(new String[] { cmd, f.getAbsolutePath() });
        } catch (IOException e) {
            // Start failures are only logged.
            logger.error(new StringBuffer("Failed to execute ").append(cmd).toString(), e);
        }
    }
}
