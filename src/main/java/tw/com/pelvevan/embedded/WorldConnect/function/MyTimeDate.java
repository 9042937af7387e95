/*
 * Builds display strings from the device's current clock. Each method reads a fresh
 * Calendar.getInstance() in the default time zone. Single-digit fields get a leading zero. Weekday
 * names come from the app's string resources, keyed by Calendar.DAY_OF_WEEK: 1 is Sunday and 7 is
 * Saturday. genTimeWeekdayDate returns the time and the date together from one Calendar read, and
 * TimeDateHandler polls it on every tick. All methods are static and keep no state.
 */
package tw.com.pelvevan.embedded.WorldConnect.function;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;

import tw.com.pelvevan.embedded.WorldConnect.R;

public class MyTimeDate {

    /**
     * Returns the 24-hour clock as "HH:mm" from HOUR_OF_DAY, so 9:05 in the morning gives "09:05"
     * and 21:05 gives "21:05".
     */
    public static String genTime() {
        String time = "";
        Calendar calendar = Calendar.getInstance();

        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        // HOUR_OF_DAY is 0..23, so only a one-character value needs the pad, and "7" becomes "07".
        if (hour.length() == 1) hour = "0" + hour;

        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0" + minute;

        time = hour + ":" + minute;

        return time;
    }

    /**
     * @param
     * 		  index = {1, 2, 3, 4, 5, 6, 7}
     * */
    public static String genWeekday(Context context, int index) {
        // index uses Calendar.DAY_OF_WEEK numbering, where 1 is Sunday and 7 is Saturday. Any
        // other value, including 0, matches no branch and returns the empty string. The Context is
        // used only to reach Resources, so the names follow the app's localized strings.
        String weekday = "";

        Resources resources  = context.getResources();

        if (index == 1) {
            weekday = resources.getString(R.string.sunday);
        } else if (index == 2) {
            weekday = resources.getString(R.string.monday);
        } else if (index == 3) {
            weekday = resources.getString(R.string.tuesday);
        } else if (index == 4) {
            weekday = resources.getString(R.string.wednesday);
        } else if (index == 5) {
            weekday = resources.getString(R.string.thursday);
        } else if (index == 6) {
            weekday = resources.getString(R.string.friday);
        } else if (index == 7) {
            weekday = resources.getString(R.string.saturday);
        }

        return weekday;
    }

    /**
     * Returns "<weekday>, yyyy/MM/dd" for today. For example, MONTH 2 and DATE 7 on a Friday give
     * "<friday>, yyyy/03/07".
     */
    public static String genDate(Context context) {
        String day = "";

        int weekday;

        String year;
        String month;
        String date;

        Calendar calendar = Calendar.getInstance();

        year = String.valueOf(calendar.get(Calendar.YEAR));

        // Calendar.MONTH is zero-based (0 is January), so one is added before padding, and MONTH 2
        // becomes "03".
        month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) month = "0" + month;

        date = String.valueOf(calendar.get(Calendar.DATE));
        if (date.length() == 1) date = "0" + date;

        int am_pm = calendar.get(Calendar.AM_PM);
        // DAY_OF_WEEK uses the same 1 (Sunday) to 7 (Saturday) numbering as the branches below, so
        // each value selects one weekday name.
        weekday = calendar.get(Calendar.DAY_OF_WEEK);

        Resources resources = context.getResources();

        if (weekday == 1) {
            day = resources.getString(R.string.sunday) + ", " + year + "/" + month + "/" + date;
        } else if (weekday == 2) {
            day = resources.getString(R.string.monday) + ", " + year + "/" + month + "/" + date;
        } else if (weekday == 3) {
            day = resources.getString(R.string.tuesday) + ", " + year + "/" + month + "/" + date;
        } else if (weekday == 4) {
            day = resources.getString(R.string.wednesday) + ", " + year + "/" + month + "/" + date;
        } else if (weekday == 5) {
            day = resources.getString(R.string.thursday) + ", " + year + "/" + month + "/" + date;
        } else if (weekday == 6) {
            day = resources.getString(R.string.friday) + ", " + year + "/" + month + "/" + date;
        } else if (weekday == 7) {
            day = resources.getString(R.string.saturday) + ", " + year + "/" + month + "/" + date;
        }

        return day;
    }

    /**
     * Holds the "HH:mm" time string and the "<weekday>, yyyy/MM/dd" date string built from the
     * same Calendar read. Both fields are public and can be changed.
     */
    public static class MyTimeDateData {
        public String date;
        public String time;
        public MyTimeDateData(String time, String date) {
            this.time = time;
            this.date = date;
        }
    }

    /**
     * Repeats the genTime and genDate logic over a single Calendar. Because of this, the time and
     * the date cannot fall on opposite sides of a minute or midnight boundary, as two separate
     * calls could.
     */
    public static MyTimeDateData genTimeWeekdayDate(Context context) {
        String time = "";
        String date = "";

        int weekday;

        String year;
        String month;
        String day;

        Calendar calendar = Calendar.getInstance();

        year = String.valueOf(calendar.get(Calendar.YEAR));

        month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) month = "0" + month;

        day = String.valueOf(calendar.get(Calendar.DATE));
        if (day.length() == 1) day = "0" + day;

        int am_pm = calendar.get(Calendar.AM_PM);


        // HOUR_OF_DAY gives the 24-hour value, padded to two digits as in genTime.
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) hour = "0" + hour;

        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0" + minute;

        weekday = calendar.get(Calendar.DAY_OF_WEEK);
        time = hour + ":" + minute;


        Resources resources = context.getResources();

        if (weekday == 1) {
            date = resources.getString(R.string.sunday) + ", " + year + "/" + month + "/" + day;
        } else if (weekday == 2) {
            date = resources.getString(R.string.monday) + ", " + year + "/" + month + "/" + day;
        } else if (weekday == 3) {
            date = resources.getString(R.string.tuesday) + ", " + year + "/" + month + "/" + day;
        } else if (weekday == 4) {
            date = resources.getString(R.string.wednesday) + ", " + year + "/" + month + "/" + day;
        } else if (weekday == 5) {
            date = resources.getString(R.string.thursday) + ", " + year + "/" + month + "/" + day;
        } else if (weekday == 6) {
            date = resources.getString(R.string.friday) + ", " + year + "/" + month + "/" + day;
        } else if (weekday == 7) {
            date = resources.getString(R.string.saturday) + ", " + year + "/" + month + "/" + day;
        }

        return new MyTimeDateData(time, date);
    }

    /**
     * Uses "/" as the date separator, giving "yyyy/MM/dd HH:mm".
     */
    public static String genDateTime() {
        return genDateTime("/");
    }

    /**
     * lineTag goes only between year, month and day. The time part always uses ":", and a single
     * space separates date from time, so lineTag "-" gives yyyy-MM-dd HH:mm.
     */
    public static String genDateTime(String lineTag) {
        String year;
        String month;
        String date;

        Calendar calendar = Calendar.getInstance();

        year = String.valueOf(calendar.get(Calendar.YEAR));

        month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if (month.length() == 1) month = "0" + month;

        date = String.valueOf(calendar.get(Calendar.DATE));
        if (date.length() == 1) date = "0" + date;

        int am_pm = calendar.get(Calendar.AM_PM);

        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour.length() == 1) hour = "0" + hour;

        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if (minute.length() == 1) minute = "0" + minute;

        String dateTime;
        dateTime = year + lineTag + month + lineTag + date + " " + hour + ":" + minute;
        return dateTime;
    }

    /**
     * Returns "yyyy-MM-dd_AM_hh:mm:ss" on a 12-hour clock with seconds. Padding here tests the
     * number against 10 instead of the string length.
     */
    public static String genDateTimeSecond() {
        String dateTime;

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int tempMonth = calendar.get(Calendar.MONTH);
        tempMonth += 1;
        String month = (tempMonth < 10) ? "0" + Integer.toString(tempMonth) : Integer.toString(tempMonth);
        int tempDate = calendar.get(Calendar.DATE);
        String date = (tempDate < 10) ? "0" + Integer.toString(tempDate) : Integer.toString(tempDate);

        // Compares AM_PM with Calendar.AM to pick the fixed text "AM" or "PM". This text is not
        // taken from resources.
        String am_pm = (calendar.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";

        // Calendar.HOUR runs 0..11. So 12:30 midday gives hour 0 and "PM_00:30:ss", and 00:30
        // after midnight gives "AM_00:30:ss".
        int tempHour = calendar.get(Calendar.HOUR);
        String hour = (tempHour < 10) ? "0" + Integer.toString(tempHour) : Integer.toString(tempHour);
        int tempMin = calendar.get(Calendar.MINUTE);
        String minute = (tempMin < 10) ? "0" + Integer.toString(tempMin) : Integer.toString(tempMin);
        int tempSec = calendar.get(Calendar.SECOND);
        String second = (tempSec < 10) ? "0" + Integer.toString(tempSec) : Integer.toString(tempSec);
        dateTime = Integer.toString(year) + "-" + month + "-" + date + "_" + am_pm + "_"
                + hour + ":" + minute + ":" + second;
        return dateTime;
    }
}
