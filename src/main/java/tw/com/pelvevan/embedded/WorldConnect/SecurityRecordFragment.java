/*
 * Shows a list of security records taken from a JSON object that the host hands in before the view
 * is built. The host calls setHandler and setRecordJson, and onCreateView then runs ParseJson.
 * ParseJson splits the "SecurityRecord" array into parallel date, time, source and event arrays,
 * where index i of each array belongs to the i-th record. The inner adapter draws one row per
 * record from the date, time and source arrays. The home button posts a Home_Button message to the
 * host's handler, so setHandler must be called before the button can be tapped.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityRecordFragment extends Fragment
{
	private ImageButton mHomeButton;
    private Handler mUIHandler;
    private Resources resources;
    /**
     * Stays null unless setRecordJson is called, and in that case onCreateView does no parsing and
     * sets no adapter.
     */
    private JSONObject recordJson = null;
    TextView mTitle;
    ListView mRecordList;
    SecurityRecordAdapter mAdapter;
    /**
     * These four arrays are parallel and always have the same length, which is the length of the
     * SecurityRecord array.
     */
    String[] mRecordDate;
    String[] mRecordTime;
    String[] mRecordSource;
    String[] mRecordEvent;
    private JSONArray recordArray;
    
    public void setHandler(Handler handler)
    {
        this.mUIHandler = handler;
    } 
    
    public void setRecordJson(JSONObject request)
    {
    	this.recordJson = request;
    }
    /**
     * If the key is missing, getJSONArray throws and the exception is ignored. recordArray then
     * keeps its earlier value, which is null on the first call, and no arrays are built.
     */
    public void ParseJson(JSONObject requestObj)
    {
    	try {
			recordArray = requestObj.getJSONArray("SecurityRecord");
			
		} catch (JSONException e) {
		}
    	if (recordArray != null)
    	{
    		mRecordDate = new String[recordArray.length()];
    		mRecordTime = new String[recordArray.length()];
    		mRecordSource = new String[recordArray.length()];
    		mRecordEvent = new String[recordArray.length()];
    		// optString returns an empty string for a missing field, so a record without a Time
    		// still gets a non-null entry. Only an element that is not an object throws, and that
    		// index then stays null in all four arrays.
    		for (int i = 0; i < recordArray.length(); i++)
    		{
    			try {
    				mRecordDate[i] = recordArray.getJSONObject(i).optString("Date");
    				mRecordTime[i] = recordArray.getJSONObject(i).optString("Time");
    				mRecordSource[i] = recordArray.getJSONObject(i).optString("Source");
    				mRecordEvent[i] = recordArray.getJSONObject(i).optString("Event");
    				
    			}
    			catch (JSONException e) {
    				
    			} 
    			
    		}
    		
    		
    	}
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resources are read here because onCreateView needs them for the title, and reading them
        // requires an attached activity.
        resources= getActivity().getResources();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
    	View view;
        view = inflater.inflate(R.layout.security_record_fragment, container, false);
       
        mTitle = (TextView) view.findViewById(R.id.securityrecord_title);
        mTitle.setText(resources.getString(R.string.security_record_title));
        mRecordList = (ListView) view.findViewById(R.id.securityrecord_listview);
       
        mHomeButton = (ImageButton) view.findViewById(R.id.homeButton_securityrecord);
		mHomeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The message's what field is the ordinal of Home_Button, and the host handler
				// decides what to show next.
				Message.obtain(mUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
			}
		});
		// Parsing runs each time the view is created, so a recreated view reads recordJson again.
		if (recordJson != null)
		{
			ParseJson(recordJson);
		}
		// With no records, no adapter is set and the list stays empty.
		if (mRecordDate != null && mRecordDate.length > 0)
		{
			mAdapter = new SecurityRecordAdapter(getActivity(), mRecordDate, mRecordTime, mRecordSource);
			mRecordList.setAdapter(mAdapter);
		}
        return view;
    }
	/**
	 * Holds references to the fragment's arrays rather than copies, and the row count follows the
	 * date array.
	 */
	public class SecurityRecordAdapter extends BaseAdapter
    {
    	private final String TAG = "SecurityRecordAdapter";
    	private final boolean Debug = false;
    	private Context context;
    	private Resources resources;
    	LayoutInflater inflater;
        String mDate[] = null;
        String mTime[] = null;
        String mSource[] = null;
        public SecurityRecordAdapter()
    	{
    		
    	}
    	public SecurityRecordAdapter(Context context, String[] date, String[] time, String[] source)
    	{
    		this.context = context;
    		this.mDate = date;
    		this.mTime = time;
    		this.mSource = source;
    		resources = context.getResources();
    		inflater = LayoutInflater.from(this.context);
    	}
    	@Override
        public int getCount() {
            // A null date array, as left by the no-argument constructor, gives zero rows.
            if (mDate != null)
            	return mDate.length;
            else
            	return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // getItem returns null, so the position is the only handle on a row; callers index the
            // arrays with it.
            return position;
        }
        class ViewHolder {
        	TextView timeText;
        	TextView sourceText;
        }
        
        
		
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
			// A newly inflated row looks up its text views once and keeps them in its tag, so a
			// recycled row skips the lookups.
			if (convertView == null)
			{
				/* Inflate the layout */
				convertView = inflater.inflate(R.layout.listview_securityrecord, parent, false);
				holder = new ViewHolder();
				holder.timeText = (TextView) convertView.findViewById(R.id.timetext_securityrecord);
				holder.sourceText = (TextView) convertView.findViewById(R.id.record_securityrecord);
				convertView.setTag(holder);
			}
			/* Reuse the holder of a recycled view */
			else 
			{
				
				holder = (ViewHolder) convertView.getTag();
				
			}
			
			// A null date marks an element that failed to parse, and such a row is not filled.
			if (mDate[position] != null)
			{
				// The date and time are joined with a leading space, so a date D and a time T show
				// as " D T".
				holder.timeText.setText(" " + mDate[position] + " " + mTime[position]);
				holder.sourceText.setText(mSource[position]);
			}
			
			return convertView;
		}
    }
}
