/*
 * Updates the installed application on GTK systems. Builds the same environment as restart plus
 * the new file, the install folder and its name, and a pkexec command split into _PRIVILEGE
 * variables, then starts the copied helper class in update mode.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jalnetor.Restart;
import obbebex.AppPreferences;

/**
 * Linux(GTK)でアプリを再起動するためのクラス。
 */
public class GtkRestartHelper extends AbstractRestartHelper {

    public GtkRestartHelper(AppPreferences pref) {
        super(pref);
    }

    @Override
    public void update(File updateFile) throws IOException {
        checkDevelopmentEnvironment();
        PathResolver pathResolver = pref.getPolicy().getPathResolver();
        deleteRestartLog();
        String lockFile = createLockFile();
        Map<String, String> envp = new HashMap<String, String>(System.getenv());
        envp.put("_LOG", logFile.getAbsolutePath());
        envp.put("_WATCH_FILE", lockFile);
        envp.put("_BASE_DIR", Tool.getCurrentDirectory());
        envp.put("_NEW_FILE", updateFile.getAbsolutePath());
        File installDir = pathResolver.getProgramDirectory();
        // With no program directory or no launch command the method returns without starting
        // anything, after the log was deleted and the lock created.
        if (installDir == null) return;
        envp.put("_APP_FOLDER_NAME", "obbebex");
        envp.put("_INSTALL_DIR", installDir.getAbsolutePath());
        String[] restartArgs = pathResolver.getExecutable();
        if (restartArgs == null) return;
        for (int i = 0; i < restartArgs.length; i++) {
            envp.put(new StringBuffer("_RESTART").append(i).toString(), restartArgs[i]);
        }
        // pkexec runs a shell that changes to the update directory and starts the helper class
        // with classpath "." in privileged update mode.
        String[] privilege = { "pkexec", "sh", "-c", "cd " + updateDir.getAbsolutePath() + " && "
                + pathResolver.getJavaPath() + " -cp . " + Restart.class.getName() + ' ' + Restart.CMD_PRIVILEGE_UPDATE };
        for (int i = 0; i < privilege.length; i++) {
            envp.put(new StringBuffer("_PRIVILEGE").append(i).toString(), privilege[i]);
        }
        writeRestartClass();
        execute(getUpdateCommand(pathResolver), envp);
    }
}
