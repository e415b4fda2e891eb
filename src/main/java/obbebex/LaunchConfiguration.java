/*
 * Holds the fixed name, protocol and port of one launch configuration, plus a valid flag that
 * defaults to true and decides whether reloadStartups includes it.
 */
package obbebex;

/** 起動構成(名前・プロトコル・ポート)。 */
public class LaunchConfiguration {

    private final String name;
    private final String protocol;
    private final int port;
    private boolean valid = true;

    public LaunchConfiguration(String name, String protocol, int port) {
        this.name = name;
        this.protocol = protocol;
        this.port = port;
    }

    public String getName() { return this.name; }

    public String getProtocol() { return this.protocol; }

    public int getPort() { return this.port; }

    public void setIsValid(boolean valid) { this.valid = valid; }

    public boolean isValid() { return this.valid; }
}
