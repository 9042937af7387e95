/*
 * Holds one schedule entry: its timestamp, its time and repeat-day strings, and the devices with
 * target statuses parsed from a JSON array.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ScheduleData {

    public long timeStamp;
    public String time;
    public String repeatDay;
    public List<ScheduleDeviceData> scheduleDeviceDataList;

    public ScheduleData (long timeStamp, String time, String repeatDay, JSONArray jsonArray){
        this.timeStamp = timeStamp;
        this.time = time;
        this.repeatDay = repeatDay;
        List<ScheduleDeviceData> dataList = new ArrayList<ScheduleDeviceData>();
        // Each element must carry "ID" and an integer "Status"; an element that fails, including
        // one whose status is outside STATUS's range, is printed and skipped.
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                dataList.add(new ScheduleDeviceData(jsonArray.getJSONObject(index).getString("ID"),
                        jsonArray.getJSONObject(index).getInt("Status")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        scheduleDeviceDataList = dataList;
    }

    public class ScheduleDeviceData {
        public String id;
        public SocketCommand.STATUS status;

        public ScheduleDeviceData(String id, int status) {
            this.id = id;
            // Status arrives as a STATUS ordinal.
            this.status = SocketCommand.STATUS.values()[status];
        }
    }

}
