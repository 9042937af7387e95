/*
 * Binds smart meter readings to list rows by pairing each name with the value at the same index,
 * and shows the value as a progress bar position. The row count comes from the name list, so the
 * value list must be at least as long. The lists are held by reference: changes the caller makes
 * to them appear after notifyDataSetChanged, and updateData can swap in new lists.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SmartMeterAdapter extends BaseAdapter {
    LayoutInflater inflater;
    private ViewHolder viewHolder  = null;
    private ArrayList<String> smartMeterDeviceName;
    private ArrayList<String> smartMeterDeviceValue;
    private Context mContext;

    public SmartMeterAdapter(Context c, ArrayList _DeviceName, ArrayList _DeviceValue){
        mContext = c;
        smartMeterDeviceName = _DeviceName;
        smartMeterDeviceValue = _DeviceValue;
        inflater = LayoutInflater.from(mContext);
    }

    public void updateData(ArrayList _DeviceName, ArrayList _DeviceValue){
        smartMeterDeviceName = _DeviceName;
        smartMeterDeviceValue = _DeviceValue;
    }

    @Override
    public int getCount() {
        return smartMeterDeviceName.size();
    }

    @Override
    public Object getItem(int i) {
        return smartMeterDeviceName.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Reset on each call so the holder always belongs to this row, whether it is new or taken
        // from the recycled view's tag.
        viewHolder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.listview_smart_meter_item,viewGroup,false);
            viewHolder = new ViewHolder();

            // name
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.smartMeterName);
            // bar
            viewHolder.deviceValue = (ProgressBar) convertView.findViewById(R.id.smartMeterValueBar);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //set the position as tag
        viewHolder.deviceName.setTag(i);
        viewHolder.deviceValue.setTag(i);

        //Show the data
        viewHolder.deviceName.setText(convertNameToChinese(smartMeterDeviceName.get(i)));
        // The value string is parsed as an int, so "42" sets the bar to 42; text that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        viewHolder.deviceValue.setProgress(Integer.valueOf(smartMeterDeviceValue.get(i)));
        return convertView;
    }

    static class ViewHolder{
        TextView deviceName;
        ProgressBar deviceValue;
    }

    /**
     * Maps the two known keys, IrmsA and IrmsB, to their fixed display labels; any other key
     * yields an empty label, and a null name would make the string switch throw.
     */
    String convertNameToChinese(String name){
        String result = "";
        switch(name){
            case "IrmsA":
                result = "迴路1";
                break;
            case "IrmsB":
                result = "迴路2";
                break;
        }
        return result;
    }


}
