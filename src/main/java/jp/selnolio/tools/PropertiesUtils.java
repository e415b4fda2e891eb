/*
 * Static helpers that read typed values from Properties with fallbacks instead of exceptions, and
 * load Properties from a classpath resource or stream with optional defaults.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Properties の値の変換と読み込み。
 */
public class PropertiesUtils {

    public static int getInt(Properties p, String key, int defaultValue) {
        try {
            // A missing key passes null, which parseInt rejects with NumberFormatException, so
            // absent and malformed values both give defaultValue.
            return Integer.parseInt(p.getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** mustExist なら、isDirectory に応じフォルダ/ファイルとして存在しないとき null。 */
    public static File getFile(Properties p, String key, boolean mustExist, boolean isDirectory) {
        String value = p.getProperty(key);
        if (value == null) return null;
        File f = new File(value);
        // Without mustExist the File is returned whether or not it exists.
        if (mustExist && !(isDirectory ? f.isDirectory() : f.isFile())) return null;
        return f;
    }

    public static URL getURL(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null) return null;
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static Properties getPropertiesFromResource(String name, Properties defaults) throws IOException {
        // The name is resolved relative to this class's package unless it starts with "/".
        InputStream in = PropertiesUtils.class.getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return loadProperties(in, defaults);
    }

    /** ストリームから読み込んで閉じる。 */
    public static Properties loadProperties(InputStream in, Properties defaults) throws IOException {
        Properties p = new Properties(defaults);
        // try (in) closes the caller's stream even when load fails.
        try (in) {
            p.load(in);
        }
        return p;
    }
}
