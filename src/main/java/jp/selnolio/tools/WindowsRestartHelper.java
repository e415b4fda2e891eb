/*
 * Starts the Windows update-and-restart step. It fills a copy of the environment with log, lock,
 * base-directory, new-file, install-directory and restart-command entries. It then generates a
 * temporary script from the /sudo.vbs template that runs Restart with "privilege_update", and
 * stores the wscript.exe command for it as _PRIVILEGE0…. Finally it writes the restart class and
 * runs the inherited update command with that environment.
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
 * Windowsでアプリを再起動するためのクラス。
 */
public class WindowsRestartHelper extends AbstractRestartHelper {

    /**
     * コンストラクタ。
     * @param pref ユーザ設定データ
     */
    public WindowsRestartHelper(AppPreferences pref) {
        super(pref);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(File updateFile) throws IOException {
        checkDevelopmentEnvironment();
        PathResolver pathResolver = pref.getPolicy().getPathResolver();
        deleteRestartLog();
        String lockFile = createLockFile();
        // The environment is copied because System.getenv is unmodifiable; the launched process
        // gets the parent environment plus these keys.
        Map<String, String> envp = new HashMap<String, String>(System
                .getenv());
        envp.put("_LOG", logFile.getAbsolutePath());
        envp.put("_WATCH_FILE", lockFile);
        String curDir = Tool.getCurrentDirectory();
        envp.put("_BASE_DIR", curDir);
        // 新実行ファイルの位置
        envp.put("_NEW_FILE", updateFile.getAbsolutePath());
        File installDir = pathResolver.getProgramDirectory();
        // Without a program directory, nothing is launched, though the log is already deleted and
        // the lock file created.
        if (installDir == null) {
            return;
        }
        envp.put("_APP_FOLDER_NAME", "obbebex");
        envp.put("_INSTALL_DIR", installDir.getAbsolutePath());

        // プロセス(アプリケーション)再実行のコマンドをシステム変数に格納する。
        String[] restartArgs = pathResolver.getExecutable();
        if (restartArgs == null) {
            return;
        }
        // For example {"javaw","-jar","a.jar"} becomes _RESTART0 to _RESTART2.
        for (int i = 0; i < restartArgs.length; i++) {
            envp.put(new StringBuffer("_RESTART").append(i).toString(),
                    restartArgs[i]);
        }
        // テンプレートの置換変数設定。
        Map<String, String> context = new HashMap<String, String>();
        // These three keys (executable, args, workdir) are the replacement names given to the
        // template copy.
        context.put("executable", pathResolver.getJavaPath());
        StringBuffer subArgs = new StringBuffer();
        subArgs.append("-cp ");
        // updateDir serves as both the class path and the script's workdir, so Restart is looked
        // up in the directory the script starts in.
        subArgs.append("\"\"").append(updateDir.getAbsolutePath()).append("\"\"");
        subArgs.append(' ');
        subArgs.append(Restart.class.getName());
        subArgs.append(' ');
        subArgs.append("privilege_update");
        context.put("args", subArgs.toString());
        context.put("workdir", updateDir.getAbsolutePath());

        // テンプレートから一時スクリプトを生成する。
        File tmpFile = Tool.copyWithReplace("/sudo.vbs", "sudo",
                ".vbs", context, null);

        List<String> args = new ArrayList<String>();
        args.add("wscript.exe");
        args.add(tmpFile.getAbsolutePath());

        // This yields _PRIVILEGE0="wscript.exe" and _PRIVILEGE1=the generated script path.
        for (int i = 0; i < args.size(); i++) {
            envp.put(new StringBuffer("_PRIVILEGE").append(i).toString(), args
                    .get(i));
        }

        List<String> args2 = getUpdateCommand(pathResolver);

        // The restart class is written before execute so the elevated command can load it.
        writeRestartClass();
        execute(args2, envp);
    }

}
