/*
 * Shared steps for relaunching the application through a helper class copied into the update
 * directory. restart clears the previous log, builds an environment holding the log path, a lock
 * file, the working directory and the launch command split into numbered variables, writes the
 * helper class, then starts a separate Java process running it. Subclasses supply update from the
 * same protected steps.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalnetor.Restart;
import obbebex.AppPreferences;

/**
 * 再起動ヘルパーの共通処理。
 */
public abstract class AbstractRestartHelper implements RestartHelper {

    protected AppPreferences pref;

    /** Restartのログファイル */
    protected File logFile;

    protected File updateDir;

    public AbstractRestartHelper(AppPreferences pref) {
        this.pref = pref;
        this.updateDir = pref.getPolicy().getUpdateDirectoryPath();
        // The log and lock files both sit in the update directory taken from the policy at
        // construction.
        this.logFile = new File(this.updateDir, "restart.log");
    }

    /** クラスフォルダ(開発環境)から実行中なら例外とする。 */
    protected void checkDevelopmentEnvironment() throws IOException {
        File location = Tool.getClassLocation(getClass());
        // A class folder is a directory, so only a packaged jar passes.
        if (!location.isFile()) throw new IOException(new StringBuffer("Not an installed jar:").append(location).toString());
    }

    protected void deleteRestartLog() {
        this.logFile.delete();
    }

    /** このJVMの終了時に消えるロックファイルを作り、そのパスを返す。 */
    protected String createLockFile() throws IOException {
        File lock = new File(this.updateDir, "restart.lock");
        lock.createNewFile();
        // createNewFile returns false without error if the lock already exists; deleteOnExit
        // removes it when this JVM ends.
        lock.deleteOnExit();
        return lock.getAbsolutePath();
    }

    protected List<String> getUpdateCommand(PathResolver pathResolver) {
        return getRestartCommand(pathResolver, Restart.CMD_UPDATE);
    }

    private List<String> getRestartCommand(PathResolver pathResolver, String mode) {
        // The update directory is the whole classpath, so the helper class is loaded from the copy
        // writeRestartClass writes, not from the application jar.
        return new ArrayList<String>(Arrays.asList(pathResolver.getJavaPath(), "-cp",
                this.updateDir.getAbsolutePath(), Restart.class.getName(), mode));
    }

    /** Restartクラスを更新用ディレクトリへ書き出す。 */
    protected void writeRestartClass() throws IOException {
        File file = new File(this.updateDir, "jalnetor/Restart.class");
        // mkdirs creates the package folder that the classpath layout needs.
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/jalnetor/Restart.class")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** 指定の環境変数だけでコマンドを起動する(終了は待たない)。 */
    protected void execute(List<String> command, Map<String, String> envp) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // The child gets exactly envp; callers seed it from System.getenv so inherited variables
        // are kept.
        pb.environment().clear();
        pb.environment().putAll(envp);
        pb.directory(this.updateDir);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        // Nothing waits for the process and its output is discarded, so the caller learns nothing
        // of its outcome after start.
        pb.start();
    }

    @Override
    public void restart() throws IOException {
        PathResolver pathResolver = this.pref.getPolicy().getPathResolver();
        deleteRestartLog();
        Map<String, String> envp = new HashMap<String, String>(System.getenv());
        envp.put("_LOG", this.logFile.getAbsolutePath());
        envp.put("_WATCH_FILE", createLockFile());
        envp.put("_BASE_DIR", Tool.getCurrentDirectory());
        String[] cmdSet = pathResolver.getExecutable();
        if (cmdSet == null) throw new IOException("No executable to restart.");
        for (int i = 0; i < cmdSet.length; i++) {
            // Each argument becomes _RESTART0, _RESTART1 and so on; a jar launch gives three: java
            // path, -jar, jar path.
            envp.put(new StringBuffer("_RESTART").append(i).toString(), cmdSet[i]);
        }
        writeRestartClass();
        execute(getRestartCommand(pathResolver, Restart.CMD_RESTART), envp);
    }
}
