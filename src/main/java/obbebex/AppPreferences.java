/*
 * Holds user settings in a Properties backed by a defaults table. The constructor fills defaults,
 * including the login name and main window bounds, then loads obbebex.properties from the policy's
 * preference folder if it exists. Getters read through prop, so unset keys fall back to defaults
 * and then to an empty string; setters change only memory until save writes the table back.
 * Version entries are kept under a prefix, and window bounds as four keys per window name.
 */
package obbebex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Version;

/** ユーザ設定(設定フォルダの obbebex.properties)。真偽値は "true"/"false"。 */
public class AppPreferences {

    public static final String USER_NAME = "app.userName";
    public static final String GROUP_NAME = "app.groupName";
    public static final String MINIMIZED_AT_STARTUP = "app.minimizedAtStartup";
    public static final String ABSENCE_AT_STARTUP = "app.absenceAtStartup";
    public static final String ICONIFY_INSTEAD_OF_QUITTING = "app.iconifyInsteadOfQuitting";
    public static final String HIDE_ON_ICONIFIED = "app.hideOnIconified";
    public static final String INDEPENDENT_MESSAGE_WINDOW = "app.independentMessageWindow";
    public static final String AUTO_ABSENCE = "app.autoAbsence";
    public static final String AUTO_ABSENCE_LIMIT = "app.autoAbsenceLimit";
    public static final String MESSAGE_LOG_PATH = "app.messageLogPath";
    public static final String LOG_VIEWER_PATH = "app.logViewerPath";
    public static final String HOTKEY_DISPLAY_WINDOW = "app.hotkey.displayWindow";
    public static final String HOTKEY_SHOW_IN_INDEPENDENT_WINDOW = "app.hotkey.showInIndependentWindow";
    public static final String HOTKEY_OPEN_BLANK_MESSAGE_WINDOW = "app.hotkey.openBlankMessageWindow";
    public static final String HOTKEY_OPEN_BLANK_INDEPENDENT_MESSAGE_WINDOW = "app.hotkey.openBlankIndependentMessageWindow";
    public static final String HOTKEY_OPEN_LOG_VIEWER = "app.hotkey.openLogViewer";
    public static final String BROADCAST_TARGETS = "app.broadcastTargets";
    public static final String ABSENCE_MESSAGE = "app.absenceMessage";
    public static final String MESSAGE_WINDOW_ALPHA = "app.messageWindowAlpha";
    public static final String SOUND_FILE = "app.soundFile";

    /**
     * Holds the build number recorded by setLastBuildNumber.
     */
    private static final String LAST_BUILD_NUMBER = "app.lastBuildNumber";
    private static final String WINDOW = "app.window.";
    /**
     * Suffixes after "app.window." and a window name; main gives app.window.main.x through
     * app.window.main.height.
     */
    private static final String[] BOUNDS = { ".x", ".y", ".width", ".height" };
    private static final String MAIN = "main";

    private final Policy policy;
    private final RuntimeProperties runtime = new RuntimeProperties();
    private final File file;
    /**
     * True when the settings file was absent at construction; save does not change it.
     */
    private final boolean firsttime;
    private final Properties defaults = new Properties();
    /**
     * Lookups in prop fall through to defaults, but store writes only prop's own entries, so
     * defaults are never saved.
     */
    private final Properties prop = new Properties(this.defaults);

    public AppPreferences(Policy policy) throws IOException {
        this.policy = policy;
        File dir = policy.getPreferenceLocation();
        this.defaults.setProperty(USER_NAME, this.runtime.getLoginName());
        this.defaults.setProperty(AUTO_ABSENCE_LIMIT, "300");
        // The default message log sits beside the settings file in the preference folder.
        this.defaults.setProperty(MESSAGE_LOG_PATH, new File(dir, "message.log").getPath());
        this.defaults.setProperty(BROADCAST_TARGETS, "255.255.255.255");
        this.defaults.setProperty(ABSENCE_MESSAGE, MessageMap.getMessageMap().get("AppPreferences.absenceMessage"));
        this.defaults.setProperty(MESSAGE_WINDOW_ALPHA, "255");
        // Main window defaults: x 100, y 100, width 200, height 120.
        setWindowBounds(this.defaults, MAIN, new int[] { 100, 100, 200, 120 });
        this.file = new File(dir, "obbebex.properties");
        this.firsttime = !this.file.exists();
        // On first run nothing is read and only defaults apply.
        if (this.firsttime) return;
        try (InputStream in = new FileInputStream(this.file)) {
            this.prop.load(in);
        }
    }

    public Policy getPolicy() { return this.policy; }

    public RuntimeProperties getRuntime() { return this.runtime; }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(this.file)) {
            // Rewrites the whole file from prop, with BaseMain.APP_NAME as its header comment.
            this.prop.store(out, BaseMain.APP_NAME);
        }
    }

    public boolean isFirsttime() { return this.firsttime; }

    /**
     * Unset keys with no default give "", so boolean getters read false.
     */
    public String get(String key) { return this.prop.getProperty(key, ""); }

    public void set(String key, String value) { this.prop.setProperty(key, value); }

    /**
     * Only "true", ignoring case and surrounding spaces, gives true.
     */
    private boolean getBoolean(String key) { return Boolean.valueOf(get(key).trim()).booleanValue(); }

    private int getInt(String key) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            // Every key read this way has a default set in the constructor; e.g. "abc" stored for
            // the alpha key gives 255.
            return Integer.parseInt(this.defaults.getProperty(key));
        }
    }

    /** 更新キャッシュのバージョン情報(接頭辞 Version.PREFIX を外したもの)。 */
    public Properties getVersionProperties() {
        Properties p = new Properties();
        for (String key : this.prop.stringPropertyNames()) {
            // A key made of the prefix and a name is copied as the name alone; other keys are
            // skipped.
            if (key.startsWith(Version.PREFIX)) p.setProperty(key.substring(Version.PREFIX.length()), this.prop.getProperty(key));
        }
        return p;
    }

    public void setVersionProperties(Properties p) {
        // Every prefixed entry is removed first, so versions absent from p do not survive.
        this.prop.keySet().removeIf(k -> ((String) k).startsWith(Version.PREFIX));
        for (String key : p.stringPropertyNames()) {
            this.prop.setProperty(Version.PREFIX + key, p.getProperty(key));
        }
    }

    /**
     * -1 when no build number was recorded or it is not a number.
     */
    public int getLastBuildNumberAsInt() { return PropertiesUtils.getInt(this.prop, LAST_BUILD_NUMBER, -1); }

    public void setLastBuildNumber(String buildNumber) { set(LAST_BUILD_NUMBER, buildNumber); }

    /** {x, y, width, height}、保存されていなければnull。 */
    public int[] getWindowBounds(String windowName) {
        int[] b = new int[BOUNDS.length];
        for (int i = 0; i < BOUNDS.length; i++) {
            // MIN_VALUE marks a missing or malformed part and any such part gives null, so partial
            // bounds never come back; for main, defaults fill unsaved parts.
            b[i] = PropertiesUtils.getInt(this.prop, WINDOW + windowName + BOUNDS[i], Integer.MIN_VALUE);
            if (b[i] == Integer.MIN_VALUE) return null;
        }
        return b;
    }

    public void setWindowBounds(String windowName, int[] bounds) { setWindowBounds(this.prop, windowName, bounds); }

    /**
     * Static so the constructor can write main bounds into defaults; bounds needs at least four
     * elements.
     */
    private static void setWindowBounds(Properties p, String windowName, int[] bounds) {
        for (int i = 0; i < BOUNDS.length; i++) {
            p.setProperty(WINDOW + windowName + BOUNDS[i], Integer.toString(bounds[i]));
        }
    }

    /**
     * Index follows BOUNDS: 0 x, 1 y, 2 width, 3 height.
     */
    private int getMain(int i) { return getInt(WINDOW + MAIN + BOUNDS[i]); }

    private void setMain(int i, int value) { set(WINDOW + MAIN + BOUNDS[i], Integer.toString(value)); }

    public int getMainWindowLeft() { return getMain(0); }
    public int getMainWindowTop() { return getMain(1); }
    public int getMainWindowWidth() { return getMain(2); }
    public int getMainWindowHeight() { return getMain(3); }
    public void setMainWindowLeft(int x) { setMain(0, x); }
    public void setMainWindowTop(int y) { setMain(1, y); }
    public void setMainWindowWidth(int width) { setMain(2, width); }
    public void setMainWindowHeight(int height) { setMain(3, height); }

    /**
     * Defaults to runtime.getLoginName().
     */
    public String getUserName() { return get(USER_NAME); }
    public String getGroupName() { return get(GROUP_NAME); }
    public boolean isMinimizedAtStartup() { return getBoolean(MINIMIZED_AT_STARTUP); }
    public boolean iconifyInsteadOfQuitting() { return getBoolean(ICONIFY_INSTEAD_OF_QUITTING); }
    public boolean hideOnIconified() { return getBoolean(HIDE_ON_ICONIFIED); }
    public boolean isAbsenceAtStartup() { return getBoolean(ABSENCE_AT_STARTUP); }
    public boolean useAutoAbsence() { return getBoolean(AUTO_ABSENCE); }
    /**
     * Defaults to 300.
     */
    public int getAutoAbsenceLimit() { return getInt(AUTO_ABSENCE_LIMIT); }
    public boolean getUseIndependentMessageWindow() { return getBoolean(INDEPENDENT_MESSAGE_WINDOW); }
    public String getMessageLogPath() { return get(MESSAGE_LOG_PATH); }
    public String getLogViewerPath() { return get(LOG_VIEWER_PATH); }
    public String getHotkeyDisplayWindow() { return get(HOTKEY_DISPLAY_WINDOW); }
    public String getHotkeyShowInIndependentWindow() { return get(HOTKEY_SHOW_IN_INDEPENDENT_WINDOW); }
    public String getHotkeyOpenBlankMessageWindow() { return get(HOTKEY_OPEN_BLANK_MESSAGE_WINDOW); }
    public String getHotkeyOpenBlankIndependentMessageWindow() { return get(HOTKEY_OPEN_BLANK_INDEPENDENT_MESSAGE_WINDOW); }
    public String getHotkeyOpenLogViewer() { return get(HOTKEY_OPEN_LOG_VIEWER); }
    public String getAbsenceMessage() { return get(ABSENCE_MESSAGE); }
    public void setAbsenceMessage(String message) { set(ABSENCE_MESSAGE, message); }
    /** 「host[:port]」をカンマか空白で区切った一覧。 */
    public String getBroadcastTargets() { return get(BROADCAST_TARGETS); }
    /**
     * Defaults to 255 unless a valid integer is stored.
     */
    public int getMessageWindowAlpha() { return getInt(MESSAGE_WINDOW_ALPHA); }
    public String getSoundFile() { return get(SOUND_FILE); }
}
