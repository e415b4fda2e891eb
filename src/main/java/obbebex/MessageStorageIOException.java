/*
 * Checked exception with message and cause for storage input/output failures.
 */
package obbebex;

/** メッセージ保管箱の入出力の失敗。 */
public class MessageStorageIOException extends Exception {

    public MessageStorageIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
