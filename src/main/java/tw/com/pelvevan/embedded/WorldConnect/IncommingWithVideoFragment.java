/*
 * Shows an incoming call screen that plays the caller's video before the call is answered. The
 * host sets the handler, caller ID and stream address first. Answer posts TurnToTalking with
 * HaveVideo set to true, and hang up posts HangUpCall. The SurfaceView callback starts an RTSP
 * preview into the surface when it is created and stops it when it is destroyed, so the preview
 * lives exactly as long as the surface.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import valdanix.com.jefferyye.via.VIAEngine;

public class IncommingWithVideoFragment extends Fragment
{
    final String TAG = "IncommingVideoFragment";

    private ImageButton mAnswerBtn, mHanupBtn, mOpen;
    private SurfaceView mSurfaceView;
    private DrawBlack mBlack;
    public String mCallerID;
    /**
     * mMainUIHandler is the host's handler and receives both button messages; mUIHandler is
     * created locally in onCreateView.
     */
    private Handler mMainUIHandler, mUIHandler;
    private boolean Debug = false;
    private FrameLayout mFrameLayout;
    private RelativeLayout mRelativeLayout;
    private TextView mCallerText;
    private String mCallerLocalIP, mVideoIP;
    private int mVideoPort;

    public void setHandler(Handler mPassedHandler)
    {
        mMainUIHandler = mPassedHandler;
    }

    /**
     * Keeps the text before the first '@'; an input without '@' makes substring(0, -1) throw.
     */
    public void setCallerID(String NeedParse)
    {
        mCallerID = NeedParse.substring(0, NeedParse.indexOf("@"));
    }

    /**
     * The video address and port are used only when CallerLocalIP is null; a non-null local IP
     * takes precedence in surfaceCreated.
     */
    public void setIP(String IP, int port, String CallerLocalIP)
    {
        mVideoIP = IP;
        mVideoPort = port;
        mCallerLocalIP = CallerLocalIP;
    }

    private class UIHander extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            int MessageType = msg.what;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View instance = inflater.inflate(R.layout.call_incoming_fragment, container, false);
        mCallerText = (TextView) instance.findViewById(R.id.incoming_txt);
        mCallerText.setText(mCallerID);
        mUIHandler = new UIHander();
        mAnswerBtn = (ImageButton) instance.findViewById(R.id.answer_btn);
        mAnswerBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Message mMessage = Message.obtain(mMainUIHandler,
                        UIComm.FragmentID.TurnToTalking.ordinal());
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("HaveVideo", true);
                mMessage.setData(mBundle);

                mMessage.sendToTarget();
            }
        });
        mHanupBtn = (ImageButton) instance.findViewById(R.id.hangup_btn);
        mHanupBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Message hangup = Message.obtain(mMainUIHandler,
                        UIComm.FragmentID.HangUpCall.ordinal());
                hangup.sendToTarget();

            }
        });

        mSurfaceView = (SurfaceView) instance.findViewById(R.id.surfaceview_incoming);
        mSurfaceView.getHolder().addCallback(new Callback()
        {

            @Override
            public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height)
            {

            }

            @Override
            public void surfaceCreated(final SurfaceHolder holder)
            {
                if (Debug)
                    Log.e(TAG, "SurfaceView surfaceCreated");
                if (Debug)
                    Log.e(TAG, "mCallerLocalIP = " + mCallerLocalIP);
                if (mCallerLocalIP == null)
                {
                    VIAEngine.initPhoneRtspPreview(holder.getSurface(),
                            "rtsp://" + mVideoIP + ":"
                                    + Integer.toString(mVideoPort)
                                    + "/", "OUTDOOR" , "G711");
                }
                else
                {
                    VIAControl.mVIAEngine.setRemoteView(holder.getSurface());
                    VIAControl.mVIAEngine.initPhoneRtspPreview(holder.getSurface(),"rtsp://"+mCallerLocalIP+":21002/", "OUTDOOR" , "G711");
                }
                // If starting fails, the error is logged and swallowed, so the screen stays up
                // with the answer and hang-up buttons still working.
                try
                {
                    VIAControl.mVIAEngine.startPhoneRtspPreview();
                } catch (Exception ex)
                {
                    Log.e(TAG, "startPhoneRtspPreview failed", ex);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder arg0)
            {
                if (Debug)
                    Log.e(TAG, "to stopPhoneRtspPreview");
                // Stopping here pairs with the start in surfaceCreated whenever the surface goes
                // away, including when the fragment's view is torn down.
                VIAControl.mVIAEngine.stopPhoneRtspPreview();
            }

        });
        return instance;
    }
}
