/*
 * Pushes the current time and date to a listener at a fixed interval. It re-posts one Runnable on
 * an Android Handler. start posts the first tick at once, and each tick then calls
 * MyTimeDate.genTimeWeekdayDate, notifies the listener and schedules itself again.
 */
package tw.com.pelvevan.embedded.WorldConnect.handler;

import android.content.Context;
import android.os.Handler;

import tw.com.pelvevan.embedded.WorldConnect.function.MyTimeDate;

public class TimeDateHandler {

    private TimeDateHandler.TimeDateTickListener mListener;
    private Context context;
    private int perTickTime = 1000; // 1 sec

    public TimeDateHandler(Context c, TimeDateHandler.TimeDateTickListener l) {
        context = c;
        mListener = l;
    }

    public TimeDateHandler(Context c, TimeDateHandler.TimeDateTickListener l, int perTickTimeInMilliSecond) {
        context = c;
        mListener = l;
        perTickTime = perTickTimeInMilliSecond;
    }

    /**
     * Each call starts another self-repeating chain. All chains share updateTime, so one stop()
     * call removes them all.
     */
    public TimeDateHandler start() {
        timeHandler.post(updateTime);
        return this;
    }

    /**
     * Removes every pending tick. Calling start() afterwards begins ticking again.
     */
    public void stop() {
        timeHandler.removeCallbacks(updateTime);
    }

    /**
     * The Handler is created without a Looper argument, so ticks and listener calls run on the
     * Looper of the thread that constructed this object.
     */
    final Handler timeHandler = new Handler();
    Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            MyTimeDate.MyTimeDateData obj = MyTimeDate.genTimeWeekdayDate(context);

            if (mListener != null) {
                mListener.OnTick(obj.time, obj.date);
            }

            // The tick reschedules itself after the listener call, so each delay is counted from
            // the end of the current tick.
            timeHandler.postDelayed(this, perTickTime);
        }
    };

    public interface TimeDateTickListener {
        void OnTick(String time, String date);
    }
}
