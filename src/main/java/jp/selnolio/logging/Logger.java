/*
 * Wraps java.util.logging behind debug, info, warn, error and fatal methods, each mapping to a JUL
 * level and passing through one private log method; debug maps to FINE, and error and fatal both
 * map to SEVERE.
 */
package jp.selnolio.logging;

import java.util.logging.Level;

/**
 * java.util.logging のラッパ。ロガー名はクラス名。
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class c) {
        return new Logger(java.util.logging.Logger.getLogger(c.getName()));
    }

    public void debug(Object msg) {
        log(Level.FINE, msg, null);
    }

    public void info(Object msg) {
        log(Level.INFO, msg, null);
    }

    public void warn(Object msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(Object msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void error(Object msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(Object msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void fatal(Object msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    private void log(Level level, Object msg, Throwable t) {
        // logp is given the logger's own name as source class and a null method, so JUL records
        // that instead of inferring a caller frame; String.valueOf turns a null message into
        // "null".
        this.logger.logp(level, this.logger.getName(), null, String.valueOf(msg), t);
    }
}
