/*
 * Runs under Robolectric so CallRecordDBHelper gets a real application Context and database. Two
 * records are stored, then read back to check count, order and stored type. One is then deleted by
 * criteria that name only some fields.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallRecordDBHelperTest {

    private static CallRecordData record(String time, String name, int type, String millis) {
        return new CallRecordData("2026/12/17", time, name, "1-2F", String.valueOf(type), "00:10",
                name + "@127.0.0.1", millis);
    }

    @Test
    public void storesCallRecordsAndDeletesOnlyTheMatchingOne() {
        CallRecordDBHelper db = new CallRecordDBHelper(RuntimeEnvironment.getApplication());
        db.insertCallRecordList(new ArrayList<>(Arrays.asList(
                record("10:00", "1001", CallRecordDBHelper.CALL_IN, "1"),
                record("10:05", "1002", CallRecordDBHelper.CALL_MISSED, "2"))));

        assertEquals(2, db.getCallRecordCount());
        ArrayList<CallRecordData> all = db.getAllCallRecordList();
        // Index 1 holds the second record inserted, so the list comes back in insertion order.
        assertEquals("1002", all.get(1).getCallName());
        assertEquals(String.valueOf(CallRecordDBHelper.CALL_MISSED), all.get(1).getCallType());

        // criteria with null fields match on the others only
        assertTrue(db.delete(new CallRecordData(null, "10:00", "1001", null, null, null)));
        // The same delete again returns false, because no row matches any more.
        assertFalse(db.delete(new CallRecordData(null, "10:00", "1001", null, null, null)));
        assertEquals(1, db.getCallRecordCount());
        assertEquals("1002", db.getAllCallRecordList().get(0).getCallName());
    }
}
