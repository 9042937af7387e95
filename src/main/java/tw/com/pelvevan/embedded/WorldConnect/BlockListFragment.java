/*
 * Lists the contacts that ContactData.db marks as blocked, with their count. onCreateView builds a
 * SimpleCursorAdapter for the row layout and fills it through UpdateBlacklist, which can be called
 * again later to refresh both the rows and the count. The home button and a row tap become
 * messages to the handler from setHandler, which must be set before the user can tap; a row sends
 * its id as ContactID.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the blocked contacts of ContactData.db. Tapping one asks the handler for its unblock
 * screen, which answers with BlockList_Update (MainFragment then calls UpdateBlacklist).
 */
public class BlockListFragment extends Fragment {

    private Handler mUIHandler;
    private TextView mBlocklistNumber;
    private ListView mBlocklist;
    private SimpleCursorAdapter mAdapter;

    public void setHandler(Handler handler) {
        mUIHandler = handler;
    }

    /**
     * Reads the blocked contacts again; the old cursor is closed by the adapter.
     */
    public void UpdateBlacklist() {
        // Needs a created view, because mAdapter and mBlocklistNumber are made in onCreateView.
        // Each call opens a new cursor, so the list and the count match the database at this
        // moment.
        Cursor cursor = XmlHelper.contactDataDBHelper.getContactDataCursorByBlocked();
        mAdapter.changeCursor(cursor);
        // The label shows the row count of this cursor: three blocked contacts give "3", and none
        // gives "0".
        mBlocklistNumber.setText(Integer.toString(cursor.getCount()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blocklist_fragment, container, false);

        ImageButton homeButton = (ImageButton) view.findViewById(R.id.homeButton_blocklist);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });

        mBlocklistNumber = (TextView) view.findViewById(R.id.blocklist_number);
        mBlocklist = (ListView) view.findViewById(R.id.blocklist_listview);
        // A view created again builds a new adapter; handing the old one a null cursor first
        // releases the cursor it still holds.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        // The from and to arrays pair by position: name to contactname_blocklist, address to
        // address_blocklist, house number to unitid_blocklist, floor to floorinfo_blocklist. The
        // adapter starts with no cursor, and UpdateBlacklist below supplies one.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.listview_blocklist, null,
                new String[]{ContactData.COLUMN_CONTACT_NAME, ContactData.COLUMN_ADDRESS,
                        ContactData.COLUMN_HOUSE_NUMBER, ContactData.COLUMN_FLOOR},
                new int[]{R.id.contactname_blocklist, R.id.address_blocklist,
                        R.id.unitid_blocklist, R.id.floorinfo_blocklist}, 0);
        mBlocklist.setAdapter(mAdapter);
        mBlocklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the ContactID the unblock screen reads, as in Phonebook_fragment.
                Bundle bData = new Bundle();
                // The long row id is narrowed to int because the handler's Phonebook_unblock case
                // reads ContactID with getInt.
                bData.putInt("ContactID", (int) id);
                Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Phonebook_unblock.ordinal());
                msg.setData(bData);
                msg.sendToTarget();
            }
        });
        // Loads the rows and the count once the list and the label exist.
        UpdateBlacklist();
        return view;
    }
}
