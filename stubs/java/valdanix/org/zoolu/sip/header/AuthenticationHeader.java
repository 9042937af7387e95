/*
 * Part of the SIP stack stand-in (valdanix.org.zoolu): the common form of the digest headers,
 * '[scheme] name="value", name=value, ...' (RFC 2617), read and written as text.
 */
package valdanix.org.zoolu.sip.header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthenticationHeader extends Header {
    private static final Pattern PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(\"[^\"]*\"|[^\\s,]*)");

    AuthenticationHeader(String name, String value) {
        super(name, value);
    }

    /** The value of a parameter, without its quotes, or null. */
    public String getParam(String param) {
        Matcher m = PARAM.matcher(value);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(param)) return m.group(2).replace("\"", "");
        }
        return null;
    }

    /** Appends a parameter, quoted or as a token; a null value adds nothing. */
    public void addParam(String param, String paramValue, boolean quoted) {
        if (paramValue == null) return;
        String item = param + "=" + (quoted ? "\"" + paramValue + "\"" : paramValue);
        value = value.indexOf('=') < 0 ? value + " " + item : value + ", " + item;
    }
}
