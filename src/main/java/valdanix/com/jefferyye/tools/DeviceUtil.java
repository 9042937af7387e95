package valdanix.com.jefferyye.tools;

import java.net.NetworkInterface;

public class DeviceUtil {

    /**
     * MAC address of the named interface as "aa:bb:cc:dd:ee:ff", or null when the interface or
     * its hardware address is not there.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface intf = NetworkInterface.getByName(interfaceName);
            byte[] mac = intf == null ? null : intf.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
