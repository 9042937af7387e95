package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.function.MyTimeDate;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The door-camera monitor. It asks XmppService for the monitor list (CPMS_GetMonitorList, answered
 * by the MONITOR_LIST broadcast, "Device List" = {xmpp id: name}); a picked device is monitored
 * through XMPP_TALK_START_MONITOR (START_MONITOR to the device, the preview client draws into this
 * page's surface) and stopped through XMPP_STOP_MONITOR. takePhoto saves the picture where
 * PhotoAlbum_fragment reads the photos.
 */
public class Monitor_fragment extends Fragment implements TextureView.SurfaceTextureListener {

    private Context activityContext;
    private Handler mMainUIHandler;
    private SystemStatus systemStatus;
    private String monitorLocation;
    private String currentMonitorXmpp;
    private String stopMonitorXmpp;

    private ZoomableTextureView mScreen;
    private Surface mSurface;
    private TextView mLocation;
    private TextView mStatus;
    private TextView mTime;
    private final Handler mTimeHandler = new Handler();
    /** A start asked for before the surface existed; its URL is mPendingUrl. */
    private boolean mStartPending;
    private String mPendingUrl;

    private final ArrayList<String> mDeviceXmpp = new ArrayList<>();
    private final ArrayList<String> mDeviceName = new ArrayList<>();
    private ArrayAdapter<String> mDeviceAdapter;

    public void setHandler(Handler handler) {
        mMainUIHandler = handler;
    }

    public void setSystemStatus(SystemStatus status) {
        systemStatus = status;
    }

    /**
     * Registers the MONITOR_LIST receiver, so it must be set before the view is created.
     */
    public void setActivityContext(Context context) {
        activityContext = context;
    }

    public void setMonitorLocation(String location) {
        monitorLocation = location;
    }

    public void setCurrentMonitorXmpp(String xmpp) {
        currentMonitorXmpp = xmpp;
    }

    public void setStopMonitorXmpp(String xmpp) {
        stopMonitorXmpp = xmpp;
    }

    /**
     * With a URL the picture is pulled over RTSP from it; without one, START_MONITOR goes to
     * currentMonitorXmpp (XmppService falls back to the door account when that is empty).
     */
    public void startMonitor(String url) {
        if (mSurface == null) {
            mStartPending = true;
            mPendingUrl = url;
            return;
        }
        mStartPending = false;
        Bundle b = new Bundle();
        Message msg;
        if (url != null && !url.isEmpty()) {
            b.putString("RTSPAddress", url);
            msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_MONITOR_BEGIN.ordinal(), mSurface);
        } else {
            // XmppService drops the door's START_MONITOR ack unless a start is in progress.
            systemStatus.setStatus(StatusTag.MONITOR_START_PROCESS, 1);
            b.putString("xmpp", currentMonitorXmpp);
            msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_TALK_START_MONITOR.ordinal());
        }
        msg.setData(b);
        msg.sendToTarget();
        mStatus.setText(R.string.monitor_init);
    }

    /**
     * STOP_MONITOR goes to stopMonitorXmpp, or to the door account when that is null.
     */
    public void stopMonitor() {
        mStartPending = false;
        Bundle b = new Bundle();
        b.putString("stopTarget", stopMonitorXmpp);
        Message msg = Message.obtain(XmppService.mCommandHandler, Command.XMPP_STOP_MONITOR.ordinal());
        msg.setData(b);
        msg.sendToTarget();
        if (mStatus != null) {
            mStatus.setText("");
        }
    }

    /**
     * Saves the picture shown now as filesDir/MonitorScreenShot/<date time>.jpg, keeping at most
     * 200 photos, and has the album reloaded.
     */
    public void takePhoto() {
        Bitmap bitmap = mScreen.getBitmap();
        if (bitmap == null) {
            return;
        }
        File myDir = new File(getActivity().getFilesDir(), "MonitorScreenShot");
        myDir.mkdirs();
        File[] files = myDir.listFiles();
        Arrays.sort(files);
        // The names are dates, so the first one is the oldest photo.
        if (files.length > 199) {
            files[0].delete();
        }
        try (FileOutputStream out = new FileOutputStream(new File(myDir, MyTimeDate.genDateTimeSecond() + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Message.obtain(mMainUIHandler, UIComm.FragmentID.PhotoAlbum_Reload.ordinal()).sendToTarget();
    }

    private BroadcastReceiver mMonitorListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDeviceXmpp.clear();
            mDeviceName.clear();
            try {
                SocketCommand recv = new SocketCommand(new JSONObject(intent.getExtras().getString("monitorList")));
                if (recv.deviceList != null) {
                    Iterator<String> keys = recv.deviceList.keys();
                    while (keys.hasNext()) {
                        String xmpp = keys.next();
                        mDeviceXmpp.add(xmpp);
                        mDeviceName.add(recv.deviceList.getString(xmpp));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDeviceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monitor_fragmernt, container, false);

        ImageButton homeButton = (ImageButton) view.findViewById(R.id.homeButton_monitor);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message.obtain(mMainUIHandler, UIComm.FragmentID.Home_Button.ordinal()).sendToTarget();
            }
        });

        mTime = (TextView) view.findViewById(R.id.timetext_monitor);
        mTimeHandler.post(new Runnable() {
            @Override
            public void run() {
                mTime.setText(MyTimeDate.genDateTime());
                mTimeHandler.postDelayed(this, 1000);
            }
        });
        mLocation = (TextView) view.findViewById(R.id.locationtext_monitor);
        mLocation.setText(monitorLocation);
        mStatus = (TextView) view.findViewById(R.id.status_monitor);

        mScreen = (ZoomableTextureView) view.findViewById(R.id.monitor_screen);
        mScreen.setSurfaceTextureListener(this);

        ListView deviceList = (ListView) view.findViewById(R.id.locationselect_monitor);
        mDeviceAdapter = new ArrayAdapter<>(getActivity(), R.layout.listview_monitorlocation, R.id.location_monitor, mDeviceName);
        deviceList.setAdapter(mDeviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The device shown so far is stopped before the picked one starts.
                if (systemStatus.getStatus(StatusTag.MONITORING) == 1
                        || systemStatus.getStatus(StatusTag.MONITOR_START_PROCESS) == 1) {
                    setStopMonitorXmpp(currentMonitorXmpp);
                    stopMonitor();
                }
                currentMonitorXmpp = mDeviceXmpp.get(position);
                // the home screen stops the picked device when this page is left
                ((MainFragment) getParentFragment()).setCurrentMonitorXmpp(currentMonitorXmpp);
                // Kept for the open-door button and the next visit of this page.
                MySettings.sharedInstance().putString("currentMonitorXMPP", currentMonitorXmpp);
                monitorLocation = mDeviceName.get(position);
                mLocation.setText(monitorLocation);
                startMonitor(null);
            }
        });

        activityContext.registerReceiver(mMonitorListReceiver, new IntentFilter("MONITOR_LIST"), Context.RECEIVER_NOT_EXPORTED);
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_GET_MONITORLIST.ordinal()).sendToTarget();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTimeHandler.removeCallbacksAndMessages(null);
        activityContext.unregisterReceiver(mMonitorListReceiver);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        mScreen.setDeviceData(currentMonitorXmpp, width, height);
        // TalkService draws the preview client's picture into the surface it was given last.
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_SET_MONITOR_SURFACE.ordinal(), mSurface).sendToTarget();
        if (mStartPending) {
            startMonitor(mPendingUrl);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // A picture has come: the connecting note goes.
        mStatus.setText("");
    }
}
