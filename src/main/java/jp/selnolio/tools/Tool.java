/*
 * Static helpers: a Java version flag and working directory snapshot, stack trace text, locating
 * the jar or class folder a class came from, the exewrap launcher path, HTTP download, file
 * digests, hex text and writing a resource with ${key} placeholders filled in to a temporary file.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

/**
 * 雑多なユーティリティ。
 */
public class Tool {

    public static final boolean javaVersion1_5_orHigher;

    static {
        String v = System.getProperty("java.specification.version");
        // Versions from 9 on lack the "1." prefix and pass; older ones compare as text, e.g. "1.4"
        // is below "1.5" and "1.8" above.
        javaVersion1_5_orHigher = !v.startsWith("1.") || v.compareTo("1.5") >= 0;
    }

    /**
     * Captured at class load; saveCurrentDir refreshes it, and the restart helpers pass it as
     * _BASE_DIR.
     */
    private static String currentDirectory = System.getProperty("user.dir");

    public static void saveCurrentDir() {
        currentDirectory = System.getProperty("user.dir");
    }

    public static String getCurrentDirectory() {
        return currentDirectory;
    }

    public static String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** クラスを読み込んだ jar ファイルまたはクラスフォルダ。 */
    public static File getClassLocation(Class c) {
        URL url = c.getProtectionDomain().getCodeSource().getLocation();
        try {
            // toURI decodes escapes such as %20; if the URL is not a valid URI the raw path is
            // used.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return new File(url.getPath());
        }
    }

    public static File getProgramDirectory(Class c) {
        File f = getClassLocation(c);
        // For a jar this is its folder, for a class folder the folder itself.
        return f.isFile() ? f.getParentFile() : f;
    }

    /** exewrap で起動されたときの exe のパス、それ以外は null。 */
    public static String getExewrapExecutable() {
        String dir = System.getProperty("java.application.path");
        String name = System.getProperty("java.application.name");
        if (dir == null || name == null) return null;
        return new File(dir, name).getAbsolutePath();
    }

    /** 応答が 200 のときだけ本文を out へ書き、応答コードを返す。 */
    public static int download(URL url, OutputStream out) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            int code = con.getResponseCode();
            // Any other code returns without writing to out, so callers must check it.
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = con.getInputStream()) {
                    in.transferTo(out);
                }
            }
            return code;
        } finally {
            con.disconnect();
        }
    }

    public static Charset defaultCharset() {
        return Charset.defaultCharset();
    }

    public static void getDigest(File file, MessageDigest[] mds) throws IOException {
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            // One pass feeds every digest the same chunk, e.g. MD5 and SHA-256 together.
            while ((n = in.read(buf)) > 0) {
                for (MessageDigest md : mds) md.update(buf, 0, n);
            }
        }
    }

    public static String bytesToHexString(byte[] b) {
        // Lowercase hex, two characters per byte.
        return HexFormat.of().formatHex(b);
    }

    /** リソース (UTF-8) の ${key} を置換した一時ファイルを dir (null なら既定) に作る。 */
    public static File copyWithReplace(String resource, String prefix, String suffix,
            Map<String, String> context, File dir) throws IOException {
        String text;
        try (InputStream in = Tool.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("No resource found:" + resource);
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> e : context.entrySet()) {
            // Every occurrence of each placeholder is replaced; placeholders with no context entry
            // stay as written.
            text = text.replace("${" + e.getKey() + "}", e.getValue());
        }
        File f = File.createTempFile(prefix, suffix, dir);
        // Written in the platform default charset, not UTF-8 like the input.
        Files.write(f.toPath(), text.getBytes(defaultCharset()));
        return f;
    }
}
