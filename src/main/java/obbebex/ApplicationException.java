/*
 * Checked exception carrying a message and cause for failed application operations.
 */
package obbebex;

/** アプリケーションの処理の失敗。 */
public class ApplicationException extends Exception {

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
