/*
 * Each test starts from reset user settings, launches and signs in, then waits for
 * ConfigModifyDate to be filled as the sign that contacts and configuration have arrived. Screens
 * are reached the way the app reaches them: bar buttons by label through press, and screen
 * messages sent straight to MainActivity's handler through post, whose message code is the
 * FragmentID ordinal. A page is found by its index in FragmentTAG and counts as shown only while
 * visible. Results are read from XmlHelper's contact database, the call-record database and the
 * count labels on screen.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The phonebook, the block list and the call history, from MainActivity's button bar, with the
 * contacts and configuration the CPMS replacement of stubs/hosts hands to flat 1001.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PhonebookTest {

    private final AppHost host = new AppHost();
    private MainActivity activity;

    private static MySettings settings() {
        // The context is set on each call, so the settings can be used before any activity has
        // been launched.
        MySettings.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        return MySettings.sharedInstance();
    }

    /** Signed in as 1001 until the contacts and the configuration have arrived. */
    private void start() throws Exception {
        // Settings are reset before launch, so the activity starts from them.
        settings().initUserSetting();
        activity = host.launch();
        host.signIn(activity);
        host.waitFor(() -> !settings().getString(MySettings.ConfigModifyDate).isEmpty(), 20);
    }

    /** Presses the button-bar button of that name, as the user does. */
    private void press(String name) {
        CustomButton button = AppHost.barButton(activity, name);
        if (button == null) {
            throw new AssertionError("no button " + name);
        }
        button.getButton().performClick();
        // Runs main-looper tasks due in the next 200 ms, then lets AppHost finish the rest, so the
        // screen the click starts is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.idle();
    }

    /** A message a screen or button posts to MainActivity. */
    private void post(UIComm.FragmentID id) {
        // The FragmentID's ordinal is the message code, as a screen's own button would send it;
        // the message is queued on the main handler and run by the idle.
        Message.obtain(activity.getMainUIHandler(), id.ordinal()).sendToTarget();
        host.idle();
    }

    private Fragment shown(int tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
        // A page still held by the manager but hidden counts as not shown.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    private void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until a list screen has read its rows. */
    private ListView waitForList(int id) throws InterruptedException {
        // The list view must exist, be visible and have an adapter, since a screen can appear
        // before its rows are read.
        host.waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE
                && ((ListView) activity.findViewById(id)).getAdapter() != null, 5);
        return activity.findViewById(id);
    }

    private ListView openCallHistory() throws InterruptedException {
        press("Call");
        return waitForList(R.id.callhistory_listview);
    }

    private ListView openPhonebook() throws InterruptedException {
        // The phonebook button appears on the call-history screen's bar, so the phonebook is
        // reached through it.
        openCallHistory();
        press("Phonebook");
        return waitForList(R.id.phonebook_listview);
    }

    /** Taps the phonebook row of a contact, as the user does. */
    private void tapContact(ListView list, String xmppId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            // Rows are cursors, and the match is on the XMPP id column.
            if (xmppId.equals(row.getString(row.getColumnIndexOrThrow(ContactData.COLUMN_XMPP_ID)))) {
                // The click carries no view, only position and item id, as the list's listener
                // reads them; a missing contact fails after the loop.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.idle();
                return;
            }
        }
        throw new AssertionError("no contact " + xmppId);
    }

    private static int contactId(String xmppId) {
        try (Cursor row = XmlHelper.contactDataDBHelper.getDatabase().rawQuery(
                "SELECT _id FROM ContactData WHERE XMPP_ID = ?", new String[] {xmppId})) {
            // The result of moveToFirst is not checked, so an unknown id makes getInt throw.
            row.moveToFirst();
            return row.getInt(0);
        }
    }

    /** Waits for the call under way, then hangs up until the end screen has gone. */
    private void hangUp() throws InterruptedException {
        // A call must be under way first, so the hang-up has a call to end.
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.TALK_FLOW_ONGOING) == 1, 5);
        post(UIComm.FragmentID.HangUpCall);
        // Returns only when the call flow has ended and the page under index 26 is gone.
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.TALK_FLOW_ONGOING) == 0 && shown(26) == null, 10);
    }

    private static Intent downloadInfo(String contactDate, String configDate) {
        // The same URLs as stored are sent, so whether the contacts and the configuration are
        // fetched again depends only on the two dates.
        return new Intent("DOWNLOAD_CONTACT")
                .putExtra("ContactURL", settings().getString(MySettings.ContactURL))
                .putExtra("ContactModifyDate", contactDate)
                .putExtra("AppConfigURL", settings().getString(MySettings.ConfigURL))
                .putExtra("AppConfigModifyDate", configDate);
    }

    @Test
    public void contactsAndConfigurationArriveAfterLoginAndOnlyANewDateFetchesThemAgain() throws Exception {
        settings().initUserSetting();
        // the phonebook hidden by an earlier configuration
        settings().putBoolean(MySettings.Contact, false);
        start();

        // Four contacts arrive in the database.
        assertEquals(4, XmlHelper.contactDataDBHelper.getAllContactDataCursor().getCount());
        assertEquals("A-3F-2", XmlHelper.contactDataDBHelper.getContactNameByXMPPID("1002"));
        // The SBOX and door accounts come from the configuration.
        assertEquals("sbox1001", settings().getString(MySettings.SBOXAccount));
        assertEquals("door1001", settings().getString(MySettings.DoorAccount));
        assertFalse(settings().getString(MySettings.ParseConfig).isEmpty());
        // the home pages stay on screen, and the configuration's Contact flag shows the phonebook
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        press("Call");
        assertNotNull(AppHost.barButton(activity, "Phonebook"));

        // a name the user gave stays while the contacts' date is the same ...
        String contactDate = settings().getString(MySettings.ContactModifyDate);
        XmlHelper.contactDataDBHelper.updateContactData(contactId("1002"), ContactData.COLUMN_CONTACT_NAME, "Neighbour");
        // The contact date stays the same and only the configuration date is new.
        activity.sendBroadcast(downloadInfo(contactDate, "2026-12-20 08:00:00"));
        // The configuration is fetched again, so its stored date becomes the new one.
        host.waitFor(() -> settings().getString(MySettings.ConfigModifyDate).equals("2026-12-20 08:00:00"), 10);
        // The contacts were not fetched again, so the rename survives.
        assertEquals("Neighbour", XmlHelper.contactDataDBHelper.getContactNameByXMPPID("1002"));
        // ... and a newer list is fetched again
        activity.sendBroadcast(downloadInfo("2026-12-20 08:00:00", "2026-12-20 08:00:00"));
        host.waitFor(() -> settings().getString(MySettings.ContactModifyDate).equals("2026-12-20 08:00:00"), 10);
        // The fetched list replaces the contacts, so the name returns to the one in the list.
        assertEquals("A-3F-2", XmlHelper.contactDataDBHelper.getContactNameByXMPPID("1002"));
    }

    @Test
    public void phonebookListsTheContactsAndSearchesByBuildingFloorAndID() throws Exception {
        start();
        ListView list = openPhonebook();
        // All four contacts are listed before any search.
        assertEquals("4", text(R.id.phonebook_number));

        // the search button's message: building A, floor 3
        post(UIComm.FragmentID.Search);
        // Index 59 is the search page.
        Fragment search = shown(59);
        click(search, R.id.txt_building_address_search);
        // shift shows the lower-case keys, and shift there the upper-case ones again
        click(search, R.id.upper_switch_btn);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.lower_case_keyboard_address_search).getVisibility());
        click(search, R.id.lower_switch_btn);
        // The upper-case A, for building A.
        click(search, R.id.btn_a_big_address_search);
        click(search, R.id.txt_floor_address_search);
        click(search, R.id.btn_num3_address_search);
        click(search, R.id.btn_search_address_search);
        // Searching closes the page and leaves three matching contacts.
        assertNull(shown(59));
        assertEquals("3", text(R.id.phonebook_number));

        post(UIComm.FragmentID.Search);
        search = shown(59);
        click(search, R.id.txt_id_address_search);
        // Types 2001 into the ID field, one key at a time.
        for (int id : new int[] {R.id.btn_num2_address_search, R.id.btn_num0_address_search, R.id.btn_num0_address_search,
                R.id.btn_num1_address_search}) {
            click(search, id);
        }
        click(search, R.id.btn_search_address_search);
        // A single contact matches ID 2001.
        assertEquals("1", text(R.id.phonebook_number));
        Cursor found = (Cursor) list.getAdapter().getItem(0);
        assertEquals("B-5F-1", found.getString(found.getColumnIndexOrThrow(ContactData.COLUMN_CONTACT_NAME)));
    }

    @Test
    public void contactPageRenamesAndBlocksButNeverOneself() throws Exception {
        start();
        ListView list = openPhonebook();

        // 1001 is the signed-in account itself.
        tapContact(list, "1001");
        Fragment page = shown(36);
        click(page, R.id.blockbtn_book_dial);
        assertEquals(activity.getString(R.string.cant_block_self), ShadowToast.getTextOfLatestToast());
        // The block was refused: the toast says so and the database still shows 1001 unblocked.
        assertFalse(XmlHelper.contactDataDBHelper.getBlockedByXmpp("1001"));
        // the page's call: the guard, from its emergency panel
        click(page, R.id.emergencybtn_book_dial);
        click(page, R.id.leftPolice_book_dial);
        // Index 25 is the call screen, up once the guard is called.
        assertNotNull(shown(25));
        hangUp();
        // Once the call has ended, the contact page is no longer shown.
        assertNull(shown(36));

        tapContact(list, "1002");
        page = shown(36);
        ((EditText) page.getView().findViewById(R.id.contactname_book_dial)).setText("Neighbour");
        click(page, R.id.blockbtn_book_dial);
        assertNull(shown(36));
        assertTrue(XmlHelper.contactDataDBHelper.getBlockedByXmpp("1002"));
        assertEquals("Neighbour", XmlHelper.contactDataDBHelper.getContactNameByXMPPID("1002"));
        // the list is read again: a blocked contact opens its unblock page
        tapContact(list, "1002");
        // Index 37 is the unblock page, which a blocked contact opens instead of the contact page.
        assertNotNull(shown(37));
    }

    @Test
    public void blockListShowsTheBlockedContactsAndUnblocks() throws Exception {
        start();
        // blocked on its contact page before
        XmlHelper.contactDataDBHelper.updateContactData(contactId("1002"), ContactData.COLUMN_IS_BLOCK, "true");
        openCallHistory();

        // the block-list button's message
        post(UIComm.FragmentID.BlockList);
        // Only 1002 is blocked.
        assertEquals("1", text(R.id.blocklist_number));
        ListView blocked = activity.findViewById(R.id.blocklist_listview);
        blocked.performItemClick(null, 0, blocked.getAdapter().getItemId(0));
        host.idle();
        Fragment page = shown(37);
        // The name shows with two leading spaces.
        assertEquals("  A-3F-2", ((TextView) page.getView().findViewById(R.id.contactname_unblock)).getText().toString());
        click(page, R.id.unblockicon_book_unblock);

        assertNull(shown(37));
        // Once unblocked, the list is read again and is empty.
        assertEquals("0", text(R.id.blocklist_number));
        assertFalse(XmlHelper.contactDataDBHelper.getBlockedByXmpp("1002"));
    }

    @Test
    public void callHistoryListsNewestFirstAndRedialsFromTheRecordPage() throws Exception {
        start();
        // two calls, recorded as TalkService records them
        String callIn = activity.getString(R.string.callin);
        // Two records, with 1002's call the later of the two.
        new CallRecordDBHelper(activity).insertCallRecordList(new ArrayList<>(Arrays.asList(
                new CallRecordData("2026-12-16", "09:00", "B-5F-1", "2001", callIn, "00:20", "2001@127.0.0.1", "1"),
                new CallRecordData("2026-12-17", "10:00", "A-3F-2", "1002", callIn, "00:10", "1002@127.0.0.1", "2"))));
        ListView list = openCallHistory();
        assertEquals("2", text(R.id.callhistory_number));
        // The later call comes first.
        assertEquals("A-3F-2", ((Map<?, ?>) list.getAdapter().getItem(0)).get("contactName"));

        list.performItemClick(null, 0, 0);
        host.idle();
        // Index 33 is the call-record page.
        Fragment page = shown(33);
        assertEquals("  A-3F-2", ((TextView) page.getView().findViewById(R.id.contactname_history_dial)).getText().toString());
        assertEquals("1002", ((TextView) page.getView().findViewById(R.id.contactunitid_history_dial)).getText().toString());
        // Dialling from the record page starts a call, which hangUp waits for and then ends.
        click(page, R.id.dialbtn_history_dial);
        hangUp();
    }

    @Test
    public void missedCallNotificationOpensTheCallHistoryAndClearsTheMarks() throws Exception {
        // a call missed while away: the call button's notice and the notification's count
        settings().initUserSetting();
        // Both marks are set before start, as a call missed while away leaves them.
        settings().putBoolean(MySettings.offlineNewCallInfo, true);
        MyFirebaseMessagingService.missedCalls = 2;
        start();
        // The call button has a badge background while the missed-call mark is set.
        assertNotNull(AppHost.barButton(activity, "Call").getButtonBadge().getBackground());

        // TalkService's answer when the user comes back through the notification
        activity.sendBroadcast(new Intent("NOTIFY_CALLHISTORY"));
        waitForList(R.id.callhistory_listview);
        // Opening the call history this way zeroes the missed-call count.
        assertEquals(0, MyFirebaseMessagingService.missedCalls);

        // The previous-page button is found by its localized label.
        press(activity.getString(R.string.previous_page));
        // Back on the home screen, the call button's badge has no background.
        assertNull(AppHost.barButton(activity, "Call").getButtonBadge().getBackground());
    }
}
