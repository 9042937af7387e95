/*
 * Writes a two-entry contact XML into the app's files/Contact folder and checks that XmlHelper
 * loads it into the contact database, where entries are looked up by their XMPP id.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlHelperTest {

    @Test
    public void readsTheDownloadedContactXmlIntoTheDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "Contact");
        dir.mkdirs();
        // One contact has a floor and a house number and the other has neither, so the test covers
        // both.
        Files.write(new File(dir, "contact.xml").toPath(), ("<Contacts>"
                + "<Contact CONTACT_TYPE=\"ContactPerson\" CONTACT_NAME=\"Flat 3-1\" FLOOR=\"3\""
                + " HOUSE_NUMBER=\"0301\" XMPP_ID=\"1001\"/>"
                + "<Contact CONTACT_TYPE=\"Guard\" CONTACT_NAME=\"Guard station\" XMPP_ID=\"guard\"/>"
                + "</Contacts>").getBytes(StandardCharsets.UTF_8));

        XmlHelper.init(app);
        XmlHelper.readContactData(app);

        // Two rows for two Contact elements: each element becomes one row.
        assertEquals(2, XmlHelper.contactDataDBHelper.getAllContactDataCursor().getCount());
        assertEquals("Flat 3-1", XmlHelper.contactDataDBHelper.getContactNameByXMPPID("1001"));
        assertEquals("0301", XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID("1001"));
        // The Guard element has no HOUSE_NUMBER attribute, and the lookup gives an empty string
        // for it rather than null.
        assertEquals("", XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID("guard"));
    }
}
