/*
 * Turns method names into SWT selection listeners that reflectively call a public one-argument
 * SelectionEvent method on the concrete subclass, sending failures to the subclass's
 * handleException.
 */
package jp.selnolio.swt.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * ウィジェットの選択を、このクラスの同名の public メソッド (引数 SelectionEvent) へ委譲する。
 */
public abstract class ListenerDelegate {

    protected abstract void handleException(Exception e);

    public SelectionListener createListener(String methodName) {
        final Method method;
        try {
            // getMethod finds only public methods, inherited ones included, so a misspelled or
            // non-public name fails here when the listener is built rather than on click.
            method = getClass().getMethod(methodName, SelectionEvent.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(methodName, e);
        }
        // Needed when the subclass itself is not public, such as an anonymous class, since a
        // reflective call would otherwise be refused.
        method.setAccessible(true);
        return SelectionListener.widgetSelectedAdapter(event -> invoke(method, event));
    }

    private void invoke(Method method, SelectionEvent event) {
        try {
            method.invoke(this, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Errors thrown by the handler are rethrown unchanged; other causes go to the hook.
            if (cause instanceof Error) throw (Error) cause;
            handleException((Exception) cause);
        } catch (IllegalAccessException e) {
            handleException(e);
        }
    }
}
