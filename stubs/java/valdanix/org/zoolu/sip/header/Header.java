/*
 * Stand-in for the header of the SIP stack the app's maker repackaged under valdanix.org.zoolu
 * (served by no registry): one "Name: value" line of a SIP message, read and written as text.
 * The classes beside it are its typed views, each written from RegisterAgent's calls.
 */
package valdanix.org.zoolu.sip.header;

public class Header {
    protected final String name;
    protected String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Header(Header header) {
        this(header.name, header.value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** A ";name=value" parameter after the address part of the value, or null. */
    protected String getParameter(String param) {
        String[] parts = value.substring(value.lastIndexOf('>') + 1).split(";");
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].trim().split("=", 2);
            if (kv[0].equalsIgnoreCase(param)) return kv.length > 1 ? kv[1].trim() : "";
        }
        return null;
    }

    @Override
    public String toString() {
        return name + ": " + value + "\r\n";
    }
}
