/*
 * Lists stored call records, newest-first by list order, and opens a redial panel for a tapped
 * row. Each onResume or updateCallHistory call starts a GetCallRecordTask. That task hides the
 * list behind a spinner and trims the database to CALL_RECORD_LIMIT rows. In the background it
 * turns each record into a key/value map, then on the UI thread binds the maps to a fresh
 * CallRecordAdapter and shows the record count. A tapped row becomes the highlighted selection,
 * and its map is passed to MainActivity.showCallHistoryDial. The home button posts a Home_Button
 * message to the handler given through setHandler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallHistory_fragment extends Fragment {

    private static final String TAG = "[CallHistoryFrag]";
    private CallRecordAdapter callRecordAdapter;
    private Resources resources;
    private Context context;
    private long callRecordNum;
    private Activity activity;
    /**
     * Upper bound on rows kept in the database; GetCallRecordTask deletes entries until the count
     * is at most this value.
     */
    private static int CALL_RECORD_LIMIT = 200; // callhistory可show的最大值
    public Boolean Debug = false;
    private Handler mUIHandler;
    public ImageButton mNextPage,mHomeButton;					//ImageButton在右下角那個
    public ProgressBar mCallHistoryLoading;
    private Map<String, ?> select_data;
    /**
     * -1 means no row is highlighted, because adapter positions start at 0. The value is kept
     * across reloads, so each new adapter gets the last chosen position.
     */
    private int select_item = -1;
    public TextView mCallHistoryTitle,mCallHistory_num;
    public ListView mCallHistory_list;

    public CallHistory_fragment() {
    }

    public void setHandler(Handler handler){
        mUIHandler = handler;

    }

    public void updateCallHistory() {
        new GetCallRecordTask().execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or the cast throws ClassCastException; the stored
        // activity is later used to open the dial panel.
        activity = (MainActivity) getActivity();
        context = activity.getApplicationContext();
        resources = context.getResources();
    }

    public void onResume(){
        super.onResume();
        // Reloads the list every time the fragment returns to the foreground, so calls made
        // meanwhile appear.
        new GetCallRecordTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.callhistory_fragment, container, false);
        mCallHistory_list = (ListView) view.findViewById(R.id.callhistory_listview);
        mCallHistoryLoading = (ProgressBar) view.findViewById(R.id.callhistoryLoading);
        mCallHistory_num = (TextView) view.findViewById(R.id.callhistory_number);
        mCallHistoryTitle = (TextView) view.findViewById(R.id.callhistorytitle);
        mCallHistoryTitle.setText(R.string.callhistory_title);
        mNextPage = (ImageButton) view.findViewById(R.id.botton_arrowicon_callhhistory);

        // add hometButton
        mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_callhistory);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal());
                msg.sendToTarget();
            }
        });

        return view;
    }

    /* 非同步讀取CallRecord資料*/
    class GetCallRecordTask extends AsyncTask<Void, Void, Void> {
        /**
         * The helper is created when the task object is built, on the calling thread, using the
         * context set in onCreate; a task made before onCreate would get a null context.
         */
        CallRecordDBHelper dbHelper = new CallRecordDBHelper(context);
        List<Map<String, Object>> mDataList = new ArrayList<Map<String, Object>>();
        Map<String, Object> mData;
        CallRecordData tempcallrecord;
        ArrayList<CallRecordData> mCallRecordList;
        String houseNumber, contactName;
        boolean isBlock;
        /**
         * Caps how many maps are built; it is lowered to the list size when fewer records exist.
         */
        int maxRecordToShow = 200;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCallHistory_list.setVisibility(View.INVISIBLE);
            mCallHistoryLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // drop the oldest records until the limit is reached
            while(dbHelper.getCallRecordCount() > CALL_RECORD_LIMIT){
                // Each pass removes the first entry of the full list by passing only its date and
                // time, then recounts. For example, 203 stored records take three passes to reach
                // 200.
                CallRecordData oldest = dbHelper.getAllCallRecordList().get(0);
                dbHelper.delete(new CallRecordData(oldest.getCallDate(), oldest.getCallTime(), null,
                        null, null,null));
            }
            mCallRecordList  = dbHelper.getAllCallRecordList();
            if(maxRecordToShow > mCallRecordList.size()) maxRecordToShow = mCallRecordList.size();
            // Walks from the last index downward, so the adapter sees records in reverse storage
            // order. With 5 records and a cap of 5, i runs from 4 to 0; with 250 records and a cap
            // of 200, i runs from 249 to 50.
            for (int i = mCallRecordList.size()-1; i >= mCallRecordList.size()-maxRecordToShow; i--) {
                tempcallrecord = mCallRecordList.get(i);
                houseNumber = tempcallrecord.getCallHouseNumber();
                contactName = tempcallrecord.getCallName();
                if (Debug)
                    Log.d(TAG, "houseNumber = " + houseNumber + " contactName = " + contactName);
                // A new map per record; CallRecordAdapter reads the date, time, contactName,
                // houseNumber, type and callTime keys from it.
                mData = new HashMap<String, Object>();
                mData.put("date", tempcallrecord.getCallDate());
                mData.put("time", tempcallrecord.getCallTime());
                mData.put("contactName", contactName);
                mData.put("houseNumber", houseNumber);
                mData.put("type",tempcallrecord.getCallType());
                mData.put("callTime",tempcallrecord.getCallTotalTime());
                mData.put("xmppID",tempcallrecord.getCallXmppID());

                mDataList.add(mData);
            }
            try {Thread.sleep(100);} catch (InterruptedException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void draw) {
            super.onPostExecute(draw);
            // A new adapter replaces the old one on every reload; the earlier selection is
            // reapplied before the list becomes visible again.
            callRecordAdapter = new CallRecordAdapter(context, mDataList);
            mCallHistory_list.setAdapter(callRecordAdapter);
            callRecordAdapter.setSelectItem(select_item);
            mCallHistory_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemId returns the position itself, so the selection index is the tapped
                    // row's position in the current list.
                    select_item = (int) callRecordAdapter.getItemId(position);
                    callRecordAdapter.setSelectItem(select_item);
                    callRecordAdapter.notifyDataSetChanged();
                    // the record's page, with its redial button
                    select_data = callRecordAdapter.getItem(position);
                    ((MainActivity) activity).showCallHistoryDial(select_data);
                }
            });

            if (Debug)
                Log.e(TAG, "closeDB");
            dbHelper.closeDB();
            // The number shown comes from the helper's getQueryCount, read after the database is
            // closed.
            callRecordNum = dbHelper.getQueryCount();
            mCallHistory_num.setText(String.valueOf(callRecordNum));
            mCallHistoryLoading.setVisibility(View.INVISIBLE);
            mCallHistory_list.setVisibility(View.VISIBLE);
        }
    }
}
