/*
 * Lists the stored contacts and routes a tapped entry to the dial or unblock screen by sending a
 * Message with its ContactID to the handler from setHandler. On each resume,
 * GetContactDataFromDBTask makes sure the contact database exists, importing it through XmlHelper
 * if needed, and loads all contacts off the UI thread. The resulting cursor is shown through
 * ContactListCursorAdapter. The three Update methods swap in a new cursor for the full list or for
 * a search and refresh the count label and the next-page arrow. mPhonebookCursor is the shared
 * cursor each update replaces.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Phonebook_fragment extends Fragment {
    private final String TAG = "Phonebook fragment";
    private Resources resources;
    private Context context;
    private Activity activity;
    private Handler mUIHandler;
    public TextView mPhonebookTitle;
    public ImageButton mNextPage;
    private ImageButton mHomeButton;
    public TextView mPhonebook_num;
    private boolean Debug = false;
    public ProgressBar mContactLoading;


    /* To save contact data to database and access contact data */
    public Cursor mPhonebookCursor;
    /**
     * Set to 6 when a load returns more than six contacts.
     */
    public int mPhonebookDisplayPosition;
    public ListView mPhoneBook_list;
    /**
     * Rebuilt by setContactDataAdapter on every reload or search; the item click listener reads
     * rows through it.
     */
    private ContactListCursorAdapter contactListCursorAdapter;
    

    public void setHandler(Handler handler) {
        mUIHandler = handler;
    }
    /**
     * Closes only a cursor that exists and is still open, so repeated calls do nothing.
     */
    public void closeCursor() {
        if(mPhonebookCursor != null && !(mPhonebookCursor.isClosed())) {
            if (Debug) {
                Log.e(TAG,"closecursor close cursor");
            }
            mPhonebookCursor.close();
        }
    }

    /* dynamic update phonebook list */
    public void UpdatePhoneBook() {
        // The old cursor is closed before the new query so only one result set is held.
        closeCursor();
        mPhonebookCursor = XmlHelper.contactDataDBHelper.getAllContactDataCursor();

        setContactDataAdapter(mPhonebookCursor);
        mPhonebook_num.setText(Integer.toString(mPhonebookCursor.getCount()));
        // The next-page arrow is shown only when there are more than six contacts; the same rule
        // is repeated in each update path.
        if(mPhonebookCursor.getCount() > 6) {
            mNextPage.setVisibility(View.VISIBLE);
        } else {
            mNextPage.setVisibility(View.INVISIBLE);
        }
    }
    
    /* dynamic update phonebook list from ID search */
    public void UpdatePhoneBookByIDSearch(String id) {
        // Reads and displays contacts whose ID matches the given string.
        if(mPhonebookCursor != null) {
            if (Debug) {
                Log.e(TAG,"updatephonebookbyidsearch close cursor");
            }
            mPhonebookCursor.close();
        }
        
        mPhonebookCursor = XmlHelper.contactDataDBHelper.getContactDataCursorByIDSearch(id);
        setContactDataAdapter(mPhonebookCursor);
        mPhonebook_num.setText(Integer.toString(mPhonebookCursor.getCount()));
        if(mPhonebookCursor.getCount() > 6) {
            mNextPage.setVisibility(View.VISIBLE);
        } else {
            mNextPage.setVisibility(View.INVISIBLE);
        }
    }

    /* dynamic update phonebook list from search */
    public void UpdatePhoneBookBySearch(String id, String name, String floor) {
        // Null search fields become empty strings before being passed to the query helper.
        if (id == null) id = "";
        if (name == null) name = "";
        if (floor == null) floor = "";
        
        closeCursor();
        mPhonebookCursor = XmlHelper.contactDataDBHelper.getContactDataCursorBysearch(id, name, floor);
        // An empty result installs an adapter with a null cursor; the count label still reads the
        // real cursor and shows 0.
        if (mPhonebookCursor.getCount() != 0) {
            setContactDataAdapter(mPhonebookCursor);
        } else {
            setContactDataAdapter(null);
        }
        
        mPhonebook_num.setText(Integer.toString(mPhonebookCursor.getCount()));
        if(mPhonebookCursor.getCount() > 6) {
            mNextPage.setVisibility(View.VISIBLE);
        } else {
            mNextPage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the application context; the list adapter is built from it.
        activity = getActivity();
        
        context = activity.getApplicationContext();
        resources = context.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View phonebook_fragment = inflater.inflate(R.layout.phonebook_fragment, container, false);
        mPhoneBook_list = (ListView)phonebook_fragment.findViewById(R.id.phonebook_listview);
        

        mContactLoading = (ProgressBar)phonebook_fragment.findViewById(R.id.contactLoading);
       
        mPhonebook_num = (TextView)phonebook_fragment.findViewById(R.id.phonebook_number);
        mPhonebookTitle = (TextView)phonebook_fragment.findViewById(R.id.phonebooktitle);
        mPhonebookTitle.setText(R.string.phonebook_title);
        
        mHomeButton = (ImageButton)phonebook_fragment.findViewById(R.id.homeButton_phonebook);
        
        
        // The home button only notifies the handler with Home_Button; navigation happens wherever
        // that message is handled.
        mHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            	
            }
        });
      
        /* Page switching feature is not completed yet, this is for next page */
        mNextPage = (ImageButton)phonebook_fragment.findViewById(R.id.botton_arrowicon);
        mNextPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int displayPosition = mPhonebookDisplayPosition;
                mPhonebookCursor.getCount();
            }
        });
        
        return phonebook_fragment;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (Debug) {
            Log.e("Phonebook","onResume");
        }
            
        // The list is reloaded each time the fragment resumes, matching onPause, which closes the
        // helper's resources.
        new GetContactDataFromDBTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Debug) {
            Log.e("Phonebook","onPause");
        }
        // Closes the shared helper's resources whenever the screen is paused; onResume reloads
        // through a new task.
        XmlHelper.contactDataDBHelper.closeAll();
    }
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Debug) {
            Log.e("Phonebook","onDestroy");
        }
        XmlHelper.contactDataDBHelper.closeAll();
    }
    
    /* set adapter for phonebook list */
    private void setContactDataAdapter(Cursor cursor) {

        // A new adapter and a new item click listener are installed for each cursor; the trailing
        // 1 is the flags argument passed to the adapter's constructor.
        contactListCursorAdapter = new ContactListCursorAdapter(context, cursor, 1);
        mPhoneBook_list.setAdapter(contactListCursorAdapter);
        mPhoneBook_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            int select_item = -1;
            Cursor personalCursor;

            ImageView contactIcon_mr;
            LinearLayout phonebookBackground_mr;
            TextView contactName_mr;

            TextView address_mr;
            ImageView addressIcon_mr;

            TextView unitID_mr;
            ImageView unitIDIcon_mr;

            TextView floorInfo_mr;
            ImageView floorIcon_mr;

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

            	// The adapter's view type for the tapped row is passed to setSelectItem, and
            	// notifyDataSetChanged redraws the list.
            	select_item = contactListCursorAdapter.getItemViewType(position);
                contactListCursorAdapter.setSelectItem(select_item);
                contactListCursorAdapter.notifyDataSetChanged();

                // getItem returns the adapter's cursor; it is moved explicitly to the tapped row
                // before columns are read.
                personalCursor = (Cursor)contactListCursorAdapter.getItem(position); 
                
                personalCursor.moveToPosition(position);
                // Column 8 holds the block flag
                String blockText = personalCursor.getString(8);
                boolean isBlock = Boolean.parseBoolean(blockText);
                
                
                // Column 0 holds the contact ID that the dial or unblock screen uses to load the
                // row.
                int dataID = personalCursor.getInt(0);
                
		        	// Blocked contacts go to Phonebook_unblock and others to Phonebook_dial; both
		        	// carry the ID under "ContactID".
		        	if(isBlock){
		        		Bundle bData = new Bundle();
		        		bData.putInt("ContactID", dataID);
		        		Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Phonebook_unblock.ordinal());
		    			msg.setData(bData);
		    			msg.sendToTarget();
		        	}else{
		        		
		        		Bundle bData = new Bundle();
			        	bData.putInt("ContactID", dataID);
				       
			        	Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Phonebook_dial.ordinal());
			        	msg.setData(bData);
			        	msg.sendToTarget(); 
		        	}
               
            }
        });
        
    }

    /**
     * Loads all contacts on a background thread, hiding the list and showing the progress bar
     * until onPostExecute runs on the UI thread.
     */
    class GetContactDataFromDBTask extends AsyncTask<Void, Integer, Cursor>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            mPhoneBook_list.setVisibility(View.INVISIBLE);
            mContactLoading.setVisibility(View.VISIBLE);
        }
            

        @Override
        protected Cursor doInBackground(Void... params){

            // On first use the database is filled by reading contact data through XmlHelper before
            // the query.
            if (!XmlHelper.contactDataDBHelper.checkDatabaseExist()) {
                XmlHelper.readContactData(getContext());
            }

            
            try {
                // Pauses 100 ms before querying; an interrupt is ignored and the query still runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            // The cursor is handed to onPostExecute, which stores it in mPhonebookCursor.
            return XmlHelper.contactDataDBHelper.getAllContactDataCursor();
        }
            
            
        @Override
        protected void onPostExecute(Cursor phonebookCursor) {
            super.onPostExecute(phonebookCursor);

            // Runs on the UI thread, so the adapter and views can be touched here.
            setContactDataAdapter(phonebookCursor);
            mPhonebookCursor = phonebookCursor;
            mPhoneBook_list.setVisibility(View.VISIBLE);
            mContactLoading.setVisibility(View.INVISIBLE);
            mPhonebook_num.setText(Integer.toString(phonebookCursor.getCount()));
            // With more than six contacts the arrow is shown and the display position is set to 6.
            if(phonebookCursor.getCount() > 6) {
                mNextPage.setVisibility(View.VISIBLE);
                mPhonebookDisplayPosition = 6;
            } else {
                mNextPage.setVisibility(View.INVISIBLE);
            }

        }
    }
}
