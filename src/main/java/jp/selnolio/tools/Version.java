/*
 * Holds version data as a Properties: build number, version text, release stage, per-platform
 * download URL, type and hashes, and the path of a downloaded file. Instances are loaded either
 * from the bundled /version.properties or from the update server, and the local stage chooses
 * which server file is fetched. validateFile checks a file's MD5 and SHA1 against the platform's
 * expected values. Separately, static getters lazily read the same resource into static fields,
 * with "Unknown" as the fallback.
 */
package jp.selnolio.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;

import jp.selnolio.logging.Logger;

/**
 * バージョン情報。
 */
public class Version {

    private static final Logger log = Logger.getLogger(Version.class);

    public static final String FILE = "file";

    /**
     * This is the stage assumed when version.stage is missing, and any other stage counts as
     * development.
     */
    private static final String GA = "GA";

    public static final String VERSION_STAGE = "version.stage";

    public static final String VERSION_TEXT = "version.text";

    public static final String BUILD_NUMBER = "build.number";

    /**
     * 更新キャッシュ用プロパティキーの接頭辞。
     */
    public static final String PREFIX = "app.updateCache.";

    public static final String RELEASE_NOTE = "releaseNote.url";

    private Properties prop;

    public Version(Properties prop) {
        this.prop = prop;
    }

    public Properties getProperties() {
        return prop;
    }

    public String getBuildNumberStr() {
        return prop.getProperty(BUILD_NUMBER);
    }

    /**
     * -1 is the fallback given to PropertiesUtils.getInt, and CheckForUpdates treats -1 as an
     * invalid build number.
     */
    public int getBuildNumberAsInt_() {
        return PropertiesUtils.getInt(prop, BUILD_NUMBER, -1);
    }

    public String getVersionText_() {
        return prop.getProperty(VERSION_TEXT);
    }

    public String getStage_() {
        return prop.getProperty(VERSION_STAGE, GA);
    }

    /**
     * The comparison ignores case, so "ga" counts as GA, and a missing stage defaults to GA and is
     * not development.
     */
    public boolean isDevelopmentStage() {
        return !getStage_().equalsIgnoreCase(GA);
    }

    /**
     * Stores the absolute path under the "file" key, which getFile reads back.
     */
    public void setFile(File file) {
        prop.setProperty(FILE, file.getAbsolutePath());
    }

    /**
     * キャッシュファイルの位置を取得する。
     * 
     * @return キャッシュファイルの位置
     */
    public File getFile() {
        return PropertiesUtils.getFile(prop, FILE, true, false);
    }

    public URL getReleaseNoteURL() {
        return PropertiesUtils.getURL(prop, RELEASE_NOTE);
    }

    /**
     * An IOException while reading the resource yields null instead of propagating.
     */
    public static Version loadFromResource() {
        try {
            Properties p = PropertiesUtils.getPropertiesFromResource(
                    "/version.properties", null);
            return new Version(p);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * localVersion is dereferenced, so it must not be null. For a non-GA stage such as "Beta", the
     * file name becomes "beta.version.properties"; for GA it is just "version.properties".
     */
    public static Version loadFromInternet(Version localVersion)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        StringBuffer urlStr = new StringBuffer(96);
        urlStr.append("https://updates.example/obbebex/");
        if (localVersion.isDevelopmentStage()) {
            urlStr.append(localVersion.getStage_().toLowerCase()).append('.');
        }
        urlStr.append("version.properties");
        URL url = new URL(urlStr.toString());
        // Any status other than 200 gives null, while IOExceptions from the download propagate to
        // the caller.
        if (Tool.download(url, out) == HttpURLConnection.HTTP_OK) {
            ByteArrayInputStream in = new ByteArrayInputStream(out
                    .toByteArray());
            Properties prop = PropertiesUtils.loadProperties(in, null);
            return new Version(prop);
        } else {
            return null;
        }
    }

    /**
     * Builds "download." + platform + postfix; for example ".url" gives download.<platform>.url,
     * so each platform reads its own entries from the same properties.
     */
    private String createKey(String postfix) {
        return new StringBuffer("download.").append(Os.getPlatform()).append(postfix).toString();
    }

    public URL getDownloadUrl() {
        return PropertiesUtils.getURL(prop, createKey(".url"));
    }

    public int getDownloadType() {
        return PropertiesUtils.getInt(prop, createKey(".type"), -1);
    }

    /**
     * A null path, a missing file or a directory returns false before any hashing.
     */
    public boolean validateFile(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            MessageDigest[] mds = { md5, sha1 };
            // Both digests go to Tool.getDigest, and digest() is read from each afterwards.
            Tool.getDigest(file, mds);
            for (int j = 0; j < mds.length; j++) {
                StringBuffer sb = new StringBuffer(48);
                // The expected value has the form "{MD5}hex" or "{SHA1}hex". The key suffix is
                // lowercased (".SHA1" → ".sha1"), and the comparison ignores case.
                sb.append('{').append(mds[j].getAlgorithm()).append('}');
                byte[] b = mds[j].digest();
                sb.append(Tool.bytesToHexString(b));
                String key = createKey(new StringBuffer().append('.').append(mds[j].getAlgorithm()).toString().toLowerCase());
                String hash = prop.getProperty(key);
                // A missing entry counts as a mismatch. The first failing algorithm logs every
                // property and returns false, so a file passes only if both hashes match.
                if (hash == null || !hash.equalsIgnoreCase(sb.toString())) {
                    log
                            .info("Invalid hash: key=" + key + ", expect=" + hash + ", actual=" + sb.toString());
                    for (Enumeration en = prop.propertyNames(); en
                            .hasMoreElements();) {
                        String name = (String) en.nextElement();
                        log.info(new StringBuffer().append(name).append("=").append(prop.getProperty(name))
                                .toString());
                    }
                    return false;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown as IOException, so callers handle only one exception
            // type.
            throw new IOException("Failed to check hash code.", e);
        }
        return true;
    }

    /** ビルド番号 */
    private static String _buildNumber = null;

    /** バージョン表記 */
    private static String _versionText = null;

    /** リリースの種類 */
    private static String _stage = null;

    /**
     * ビルド番号を返す。
     * 
     * @return ビルド番号
     */
    public static String getBuildNumber() {
        // _buildNumber stands for "initialized". If init hit an IOException it stays null, and the
        // next call tries init again.
        if (_buildNumber == null) {
            init();
        }
        return _buildNumber;
    }

    /**
     * バージョン表記を返す。
     * 
     * @return バージョン表記
     */
    public static String getVersionText() {
        // This checks _buildNumber rather than _versionText because init sets all three fields
        // together.
        if (_buildNumber == null) {
            init();
        }
        return _versionText;
    }

    /**
     * リリースの種類を返す。
     * 
     * @return リリースの種類
     */
    public static String getStage() {
        if (_buildNumber == null) {
            init();
        }
        return _stage;
    }

    /**
     * 初期化。
     */
    private static void init() {
        final String UNKNOWN = "Unknown"; //$NON-NLS-1$

        InputStream is = Version.class
                .getResourceAsStream("/version.properties"); //$NON-NLS-1$
        // With no resource on the class path, all three values become "Unknown" and later calls
        // skip init.
        if (is == null) {
            _buildNumber = UNKNOWN;
            _versionText = UNKNOWN;
            _stage = UNKNOWN;
            return;
        }

        try {
            Properties prop = new Properties();
            prop.load(is);
            // Missing keys default to "Unknown" here, unlike getStage_, which falls back to GA.
            _buildNumber = prop.getProperty(BUILD_NUMBER, UNKNOWN);
            _versionText = prop.getProperty(VERSION_TEXT, UNKNOWN);
            _stage = prop.getProperty(VERSION_STAGE, UNKNOWN);
        } catch (IOException e) {
        } finally {
            // The stream is closed whether or not loading succeeded, and a failure to close is
            // ignored.
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

}
