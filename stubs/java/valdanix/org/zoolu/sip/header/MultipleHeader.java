/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): every value of a header that may repeat
 * or list several values with commas (Contact), one Header each.
 */
package valdanix.org.zoolu.sip.header;

import java.util.Vector;

public class MultipleHeader {
    private final Vector<Header> headers = new Vector<Header>();

    /** Splits each header's value at the commas outside quotes and angle brackets. */
    public MultipleHeader(Vector<Header> lines) {
        for (Header line : lines) {
            int start = 0;
            boolean quoted = false;
            boolean bracketed = false;
            String v = line.value;
            for (int i = 0; i <= v.length(); i++) {
                char c = i < v.length() ? v.charAt(i) : ',';
                if (c == '"') quoted = !quoted;
                else if (c == '<' || c == '>') bracketed = c == '<';
                else if (c == ',' && !quoted && !bracketed) {
                    headers.add(new Header(line.name, v.substring(start, i).trim()));
                    start = i + 1;
                }
            }
        }
    }

    public Vector<Header> getHeaders() {
        return headers;
    }
}
