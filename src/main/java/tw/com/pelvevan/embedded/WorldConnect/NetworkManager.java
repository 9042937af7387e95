/*
 * Static network helpers: one returns a local non-loopback address as text, the other tests
 * whether a TCP connection to a host and port can be opened.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;

public class NetworkManager {

	// Get IP address from first non-localhost interface
	// useIPv4: true=IPv4, false=IPv6
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					// The first non-loopback address of the requested family wins, in interface
					// enumeration order.
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// A colon marks an IPv6 literal.
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// e.g. "fe80::1%wlan0" becomes "FE80::1".
								int delim = sAddr.indexOf('%'); // drop ip6
																// zone suffix
								return delim < 0 ? sAddr.toUpperCase()
										: sAddr.substring(0, delim)
												.toUpperCase();
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} // exceptions are ignored
		// The empty string covers both no match and any exception during the scan.
		return "";
	}
	
	 public static boolean isReachable(String ip, int port) {
	    Socket sock = null;
	    try {
	        SocketAddress sockaddr = new InetSocketAddress(ip, port);

	        sock = new Socket();
	        int timeoutMs = 10000;   // 10 seconds
	        // Any failure, including an unresolved host, a refusal or the 10 second timeout,
	        // yields false; on success the socket is closed in finally.
	        sock.connect(sockaddr, timeoutMs);
	    } catch(Exception e) {
	        return false;
	    } finally {
	        if (sock != null) {
	            try {
	                sock.close();
	            } catch (Exception e) {
	            }
	        }
	    }
	    return true;
	 }	
	
}
