/*
 * Binds a list of call-record maps to rows of the listview_call_history layout, one row per map,
 * in list order. Rows are recycled: each holds a ViewHolder in its tag, so the child views are
 * looked up only when a row is first inflated. getView fills the texts from each map's keys. It
 * then styles the row one of two ways: the row whose position equals select_item gets the hover
 * drawables and active colour, and every other row gets the selector drawables. The call icon
 * depends on whether the type equals the R.string.callout text.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CallRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
    private Resources resource;
    /**
     * Defaults to 0 until setSelectItem is called, so without that call the first row is drawn
     * highlighted.
     */
    private int select_item;
    private String mTimeText;
    /**
     * The list is held by reference, not copied. getCount returns 0 for a null list, so getView is
     * not asked for rows in that case.
     */
    private List<? extends Map<String, ?>> callRecordData; //存放整個資料的容器
    
    public CallRecordAdapter(Context context, List<? extends Map<String, ?>> userData){
    	this.inflater = LayoutInflater.from(context);
    	this.resource = context.getResources();
    	this.callRecordData = userData;
        this.context = context;
    }

    public void setSelectItem(int index) {
        this.select_item = index;
    }

    public int getCount() {
    	if(callRecordData != null) return callRecordData.size();
    	return 0;
    }
    
    public Map<String, ?> getItem(int position) {
        return callRecordData.get(position);
    }

    /**
     * The id is the position itself; CallHistory_fragment relies on this when it uses the id as
     * the selection index.
     */
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
		LinearLayout background;
		ImageView timeIcon,contactIcon;
		TextView timeText,contactName,callText,callTime;
        ImageView unitIDIcon,callIcon;
        TextView unitIDText;
	}

    /* bind data into listview */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A recycled row already carries its ViewHolder in its tag; a row is inflated and its
		// child views looked up only when no view is offered for reuse.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_call_history, parent, false);
			holder = new ViewHolder();

			holder.background = (LinearLayout) convertView.findViewById(R.id.background_callhistory);
			
			holder.timeIcon = (ImageView) convertView.findViewById(R.id.timeicon_callhistory);
			holder.timeText = (TextView) convertView.findViewById(R.id.timetext_callhistory);
			
			holder.contactIcon = (ImageView) convertView.findViewById(R.id.contacticon_callhistory);
            holder.contactName = (TextView) convertView.findViewById(R.id.contactname_callhistory);
				
            holder.unitIDIcon = (ImageView) convertView.findViewById(R.id.contactunitidicon_callhistory);
            holder.unitIDText = (TextView) convertView.findViewById(R.id.contactunitid_callhistory);
            
            holder.callIcon = (ImageView) convertView.findViewById(R.id.callicon_callhistory);
            holder.callText = (TextView) convertView.findViewById(R.id.callinfo_callhistory);

            holder.callTime = (TextView) convertView.findViewById(R.id.calltime_callhistory);
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Date and time are joined with one space between them. A missing key concatenates as the
        // text "null".
        mTimeText = (String)callRecordData.get(position).get("date")
                    + " "
                    + (String)callRecordData.get(position).get("time");
        holder.timeText.setText(mTimeText);

        holder.contactName.setText((String)callRecordData.get(position).get("contactName"));

        holder.callText.setText((String)callRecordData.get(position).get("type"));

        // A record with no stored duration shows "00:00" instead of an empty field.
        if (callRecordData.get(position).get("callTime") == null) {
            holder.callTime.setText("00:00");
        }
        else {
            holder.callTime.setText((String) callRecordData.get(position).get("callTime"));
        }

        holder.unitIDText.setText((String)callRecordData.get(position).get("houseNumber"));

        // Only the row at position select_item takes the active style; a value of -1 matches no
        // row.
        if ((int) getItemId(position) == select_item) {
            holder.background.setBackgroundResource(R.drawable.rowactive_mask);
            holder.timeIcon.setImageResource(R.drawable.timeicon_hover_callhistory);
            holder.contactIcon.setImageResource(R.drawable.contacticon_hover_callhistory);
            holder.unitIDIcon.setImageResource(R.drawable.unitidicon_hover_callhistory);

            // Any type text other than the callout string, including incoming calls, gets the
            // incoming icon.
            if(callRecordData.get(position).get("type").equals(resource.getString(R.string.callout))){
                holder.callIcon.setImageResource(R.drawable.dialicon_hover_callhistory);
            }else{
                holder.callIcon.setImageResource(R.drawable.incomingicon_hover_callhistory);
            }

            holder.timeText.setTextColor(resource.getColorStateList(R.color.callhistoryactive));
            holder.contactName.setTextColor(resource.getColorStateList(R.color.callhistoryactive));
            holder.callText.setTextColor(resource.getColorStateList(R.color.callhistoryactive));
            holder.callTime.setTextColor(resource.getColorStateList(R.color.callhistoryactive));
            holder.unitIDText.setTextColor(resource.getColorStateList(R.color.callhistoryactive));
        } else {
            // Every property set in the highlighted branch is reset here, because a recycled view
            // may still carry the highlight from the row it showed before.
            holder.background.setBackgroundResource(R.drawable.row_mask);
            holder.timeIcon.setImageResource(R.drawable.timeicon_selector);
            holder.contactIcon.setImageResource(R.drawable.contacticon_selector_callhistory);
            holder.unitIDIcon.setImageResource(R.drawable.unitidicon_selector_callhistory);

            if(callRecordData.get(position).get("type").equals(resource.getString(R.string.callout))){
                holder.callIcon.setImageResource(R.drawable.dialicon_selector_callhistory);
            }else{
                holder.callIcon.setImageResource(R.drawable.incomingicon_selector_callhistory);
            }

            holder.timeText.setTextColor(resource.getColorStateList(R.color.font_selector_callhistory));
            holder.contactName.setTextColor(resource.getColorStateList(R.color.font_selector_callhistory));
            holder.callText.setTextColor(resource.getColorStateList(R.color.font_selector_callhistory));
            holder.callTime.setTextColor(resource.getColorStateList(R.color.font_selector_callhistory));
            holder.unitIDText.setTextColor(resource.getColorStateList(R.color.font_selector_callhistory));
        }

		return convertView;
	}
}
