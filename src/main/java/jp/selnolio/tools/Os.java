/*
 * Answers OS questions from os.name, read once and lowercased at class load, and holds a platform
 * string that callers set and read.
 */
package jp.selnolio.tools;

/**
 * OS の判定。
 */
public class Os {

    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    private static String platform;

    public static String getPlatform() {
        return platform;
    }

    public static void setPlatform(String p) {
        platform = p;
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOSX() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isOther() {
        // True for anything neither Windows nor Mac, such as Linux.
        return !isWindows() && !isMacOSX();
    }
}
