/*
 * Starts the macOS update-and-restart step. It copies the current process environment and adds
 * entries for the log path, lock file, new file, install directory, base directory, restart
 * command (_RESTART0…) and elevation command (_PRIVILEGE0…). It then writes the restart class and
 * passes that map, with the command from getUpdateCommand, to the inherited execute.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalnetor.Restart;
import obbebex.AppPreferences;

/**
 * Mac OS XでReStartするためのクラス。
 */
public class MacOSXRestartHelper extends AbstractRestartHelper {

    /**
     * コンストラクタ。
     */
    public MacOSXRestartHelper(AppPreferences pref) {
        super(pref);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(File updateFile) throws IOException {
        checkDevelopmentEnvironment();

        PathResolver pathResolver = pref.getPolicy().getPathResolver();
        // The restart log is deleted before _LOG is set, so the spawned process starts with an
        // empty log at logFile's path.
        deleteRestartLog();
        // System.getenv returns an unmodifiable map, so it is copied before the extra entries are
        // added; the child still inherits the whole parent environment.
        Map<String, String> envp = new HashMap<String, String>(System
                .getenv());
        envp.put("_LOG", logFile.getAbsolutePath());

        String lockFile = createLockFile();
        envp.put("_WATCH_FILE", lockFile);

        // 新バージョンファイルの位置
        envp.put("_NEW_FILE", updateFile.getAbsolutePath());

        File installDir = pathResolver.getProgramDirectory();
        // If no program directory can be resolved, the method returns without starting any
        // process, even though the log has been deleted and the lock file created.
        if (installDir == null) {
            return;
        }
        envp.put("_APP_FOLDER_NAME", "obbebex");
        envp.put("_INSTALL_DIR", installDir.getAbsolutePath());

        envp.put("_BASE_DIR", Tool.getCurrentDirectory());

        // プロセス(アプリケーション)再実行のコマンドをシステム変数に格納する。
        String[] cmdSet = pathResolver.getExecutable();
        if (cmdSet == null) {
            return;
        }
        // Each element of the restart command gets an indexed key; for example
        // {"java","-jar","a.jar"} becomes _RESTART0, _RESTART1 and _RESTART2.
        for (int i = 0; i < cmdSet.length; i++) {
            envp.put(new StringBuffer("_RESTART").append(i).toString(),
                    cmdSet[i]);
        }

        List<String> args = new ArrayList<String>();
        args.add("osascript");
        args.add("-e");
        // The Java escapes put a literal backslash-quote pair around the shell command in this
        // text, and "-cp ." makes that command look up Restart in its own working directory.
        StringBuffer buffer = new StringBuffer()
                .append("do shell script \\\"java -cp . ")
                .append(Restart.class.getName()).append(" ")
                .append("privilege_update")
                .append("\\\" with administrator privileges");
        args.add(buffer.toString());
        // The three elements become _PRIVILEGE0="osascript", _PRIVILEGE1="-e" and _PRIVILEGE2=the
        // script text.
        for (int i = 0; i < args.size(); i++) {
            envp.put(new StringBuffer("_PRIVILEGE").append(i).toString(), args
                    .get(i));
        }

        List<String> args2 = getUpdateCommand(pathResolver);
        // The restart class is written before execute, so it exists when the launched command
        // runs.
        writeRestartClass();
        execute(args2, envp);
    }

}
