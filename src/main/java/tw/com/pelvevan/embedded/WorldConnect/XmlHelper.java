package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contact list: the ContactData.db helper shared by the app, and the import of the contact
 * XML that the app downloads into filesDir/Contact. The file holds one Contact element per
 * contact, its attributes named as ContactData's columns (a missing one is stored as ""):
 * <pre>
 * &lt;Contacts&gt;
 *   &lt;Contact CONTACT_TYPE="ContactPerson" CONTACT_NAME="Flat 3-1" BUILDING_NUMBER="A" ADDRESS="No. 1"
 *       DOOR_NUMBER="1" FLOOR="3" HOUSE_NUMBER="0301" SIP_NUMBER="" XMPP_ID="1001" IP_ADDRESS=""/&gt;
 * &lt;/Contacts&gt;
 * </pre>
 */
public class XmlHelper {

    public static ContactDBHelper contactDataDBHelper;

    public static void init(Context context) {
        contactDataDBHelper = new ContactDBHelper(context);
    }

    /**
     * Adds the contacts of every file in filesDir/Contact to the database. A file that cannot be
     * read or parsed adds the contacts before the fault only.
     */
    public static void readContactData(Context context) {
        File[] files = new File(context.getFilesDir(), "Contact").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG || !"Contact".equals(parser.getName())) {
                        continue;
                    }
                    ContactData cd = new ContactData();
                    cd.setContactType(attribute(parser, ContactData.COLUMN_CONTACT_TYPE));
                    cd.setContactName(attribute(parser, ContactData.COLUMN_CONTACT_NAME));
                    cd.setBuildingNumber(attribute(parser, ContactData.COLUMN_BUILDING_NUMBER));
                    cd.setAddress(attribute(parser, ContactData.COLUMN_ADDRESS));
                    cd.setDoorNumber(attribute(parser, ContactData.COLUMN_DOOR_NUMBER));
                    cd.setFloor(attribute(parser, ContactData.COLUMN_FLOOR));
                    cd.setHouseNumber(attribute(parser, ContactData.COLUMN_HOUSE_NUMBER));
                    cd.setSIPNumber(attribute(parser, ContactData.COLUMN_SIP_NUMBER));
                    cd.setXMPPID(attribute(parser, ContactData.COLUMN_XMPP_ID));
                    cd.setIPAddress(attribute(parser, ContactData.COLUMN_IP_ADDRESS));
                    contactDataDBHelper.addContactData(cd);
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
        }
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }
}
