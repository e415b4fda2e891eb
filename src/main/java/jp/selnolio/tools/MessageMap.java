/*
 * Lazily loads one shared Properties from the classpath resource, read as UTF-8, and returns the
 * key itself for missing entries so a missing message shows its key.
 */
package jp.selnolio.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * messages.properties (UTF-8) のメッセージを引く。キーが無ければキーそのものを返す。
 */
public class MessageMap {

    private static MessageMap instance;

    private final Properties messages = new Properties();

    private MessageMap() {
        InputStream in = MessageMap.class.getResourceAsStream("/messages.properties");
        // A missing resource or a read error leaves the map empty, so every get returns its key.
        if (in == null) return;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            this.messages.load(r);
        } catch (IOException e) {
        }
    }

    public static synchronized MessageMap getMessageMap() {
        if (instance == null) instance = new MessageMap();
        return instance;
    }

    /** MessageFormat を通さない。 */
    public String get(String key) {
        return this.messages.getProperty(key, key);
    }

    public String get(String key, Object[] args) {
        // The key fallback also goes through MessageFormat, so a missing key containing braces or
        // quotes is formatted too.
        return MessageFormat.format(get(key), args);
    }
}
