/*
 * Reports the local host name and the addresses of network interfaces that are up and not
 * loopback, falling back quietly when lookups fail.
 */
package jp.selnolio.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ローカルホストのアドレス情報。
 */
public class InetAddressUtils {

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** 稼働中でループバックでないインタフェースのアドレス。 */
    public static String[] getLocalAddressesString() {
        List<String> list = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // IPv4 and IPv6 addresses are both added; IPv6 link-local ones may carry a
                    // scope suffix such as %eth0.
                    list.add(a.getHostAddress());
                }
            }
        } catch (SocketException e) {
        }
        return list.toArray(new String[list.size()]);
    }
}
