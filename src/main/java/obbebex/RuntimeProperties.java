/*
 * Holds a quit flag shared across threads through volatile, and reads the sandbox state and login
 * name from system properties on each call.
 */
package obbebex;

/** 実行時の状態。 */
public class RuntimeProperties {

    private volatile boolean quit;

    public boolean isQuit() { return this.quit; }

    public void setQuit(boolean quit) { this.quit = quit; }

    public boolean isSandBox() { return System.getProperty("javawebstart.version") != null; }

    public String getLoginName() { return System.getProperty("user.name"); }
}
