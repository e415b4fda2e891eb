/*
 * Resolves the program folder, the running JVM's java executable and the command line that
 * relaunches the application for a given main class.
 */
package jp.selnolio.tools;

import java.io.File;

/**
 * インストール先や起動コマンドを解決する。
 */
public class PathResolver {

    private Class<?> mainClass;

    public PathResolver(Class<?> mainClass) {
        this.mainClass = mainClass;
    }

    public File getProgramDirectory() {
        return Tool.getProgramDirectory(this.mainClass);
    }

    /** アプリを起動するコマンド、クラスフォルダから実行中ならnull。 */
    public String[] getExecutable() {
        String exe = Tool.getExewrapExecutable();
        if (exe != null) return new String[] { exe };
        File jar = Tool.getClassLocation(this.mainClass);
        // An exewrap launcher takes precedence; otherwise a jar gives three elements, java path,
        // -jar and the jar path.
        return jar.isFile() ? new String[] { getJavaPath(), "-jar", jar.getAbsolutePath() } : null;
    }

    public String getJavaPath() {
        File bin = new File(System.getProperty("java.home"), "bin");
        return new File(bin, Os.isWindows() ? "java.exe" : "java").getAbsolutePath();
    }
}
