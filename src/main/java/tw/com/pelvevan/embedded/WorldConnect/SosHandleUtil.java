/*
 * Shows a five-second SOS confirmation dialog with a looping beep, and sends an SOS message to the
 * UI handler if nobody cancels it. Callers must call setActivity, setContext and setUIHandler
 * before createDialog, because the dialog, the sound and the final message all use those fields.
 * The latest dialog, timer and instance are kept in static fields, so the static closeDialog can
 * reach them without a reference. When the countdown ends, or sendSosImmediately runs, the beep is
 * stopped and released and a message is posted to mUIHandler. A cancel stops the timer and the
 * beep without posting anything.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class SosHandleUtil {
	
    public String TAG = "SosUtil";
    
    Activity activity;
    Context mActivityContext;
    Handler mUIHandler;
    
    /**
     * Static so closeDialog can dismiss it without an instance; each createDialog call overwrites
     * it with the newest dialog.
     */
    static AlertDialog sosDialog;
    /**
     * Set by createDialog so the static closeDialog can stop and release that instance's beep
     * player.
     */
    static SosHandleUtil sosInstance;
    
    private Resources resources;
    private Message msg;
	
    AlertDialog.Builder sosConfirm;
	/**
	 * Static and assigned only in createDialog, so closeDialog and sendSosImmediately must run
	 * only after createDialog has started a countdown.
	 */
	static CountDownTimer sosCountDown;
	MediaPlayer mSoSPlayRing = null;
	
	/**
	 * True from createDialog until the countdown finishes, is cancelled, or the SOS is sent at
	 * once.
	 */
	public static boolean isCountDown = false;
	
	public boolean Debug = false;
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	public void setContext(Context context){
		this.mActivityContext = context;
	}
	
	public void setUIHandler(Handler handler){
		this.mUIHandler = handler;
	}

    /**
     * Needs setContext, setActivity and setUIHandler first. It marks the countdown active, builds
     * and shows the dialog, starts the beep, and then starts the five-second timer.
     */
    public void createDialog() {

        isCountDown = true;
        sosInstance = this;
    	resources = mActivityContext.getResources();
        
        sosConfirm = new AlertDialog.Builder(mActivityContext)
        	.setTitle(resources.getString(R.string.alert))
        	.setMessage(resources.getString(R.string.send_sos) + " 5")
        	.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isCountDown = false;
					sosCountDown.cancel();
					if (mSoSPlayRing != null) {
						mSoSPlayRing.stop();
						mSoSPlayRing.release();
						mSoSPlayRing = null;
					}
					
					// Restores immersive full-screen after the dialog closes. These flags exist
					// only from API 19.
					if (Build.VERSION.SDK_INT >= 19) {
		    	        View decorView = activity.getWindow().getDecorView();
		    	        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		    	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		    	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		    	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		    	                | View.SYSTEM_UI_FLAG_FULLSCREEN
		    	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		    	        decorView.setSystemUiVisibility(uiOptions);
		    	    }
				}
        	});
        
        sosDialog = sosConfirm.create();
        // Back key or a tap outside cancels like the Cancel button: no SOS, beep stopped.
        sosDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { closeDialog(); }
        });
        sosDialog.show();
        
        // Reuses a player left from an earlier call; otherwise it creates one from the beep
        // resource.
        if (mSoSPlayRing == null) {
        	if (Debug) Log.e(TAG, "mPlaySoSSound create, trigger");
			mSoSPlayRing = MediaPlayer.create(mActivityContext, R.raw.beep);
        }
        
        // Rewinds a player that is already playing, so the beep restarts from the beginning.
        if (mSoSPlayRing.isPlaying()) {
        	if (Debug) Log.e(TAG, "mPlaySoSSound is playing, stop it, trigger");
        	mSoSPlayRing.pause();
        	mSoSPlayRing.seekTo(0);
        }
        
        if (Debug) Log.e(TAG, "mPlaySoSSound start, trigger");
        mSoSPlayRing.setLooping(true);
        mSoSPlayRing.start();
        
        // Runs for 5000 ms with 1000 ms ticks. Integer division truncates the remaining time, so
        // 3999 ms shows as "3".
        sosCountDown = new CountDownTimer(5000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {
				sosDialog.setMessage(resources.getString(R.string.send_sos) + " " + millisUntilFinished / 1000);
			}    
			
			@Override
			public void onFinish() {
				// Time ran out: the dialog is closed, the beep is released, and the SOS message
				// goes out.
				sosDialog.dismiss();
				isCountDown = false;
				if (mSoSPlayRing != null) {
					mSoSPlayRing.stop();
					mSoSPlayRing.release();
					mSoSPlayRing = null;
				}
				
				Bundle bData = new Bundle();
	    		bData.putInt("alertType", 4);
	    		// The message has the CPMS_sos ordinal as its what and targets mUIHandler. Its
	    		// bundle carries alertType 4, the same value sendSosImmediately sends.
	    		msg = Message.obtain(mUIHandler, UIComm.FragmentID.CPMS_sos.ordinal());
	    		msg.setData(bData);
	    		msg.sendToTarget();
	    		
	    		if (Build.VERSION.SDK_INT >= 19) {
	    	        View decorView = activity.getWindow().getDecorView();
	    	        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	    	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	    	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	    	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    	        decorView.setSystemUiVisibility(uiOptions);
	    	    }
			}
		}.start();
        
    }
    
    /**
     * Static so the cancel listener and other callers can close the dialog without a reference. It
     * stops the timer and the beep through sosInstance and sends nothing.
     */
    public static void closeDialog () {
    	sosDialog.dismiss();
		sosCountDown.cancel();
		isCountDown = false;
		if (sosInstance != null && sosInstance.mSoSPlayRing != null) {
			sosInstance.mSoSPlayRing.stop();
			sosInstance.mSoSPlayRing.release();
			sosInstance.mSoSPlayRing = null;
		}
    }
    
    /**
     * Skips the rest of the countdown and sends the SOS message at once. Unlike onFinish, it does
     * not reapply the immersive UI flags.
     */
    public void sendSosImmediately () {
    	sosDialog.dismiss();
		sosCountDown.cancel();
		isCountDown = false;
		if (mSoSPlayRing != null) {
			mSoSPlayRing.stop();
			mSoSPlayRing.release();
			mSoSPlayRing = null;
		}
		
		Bundle bData = new Bundle();
		bData.putInt("alertType", 4);
		msg = Message.obtain(mUIHandler, UIComm.FragmentID.CPMS_sos.ordinal());
		msg.setData(bData);
		msg.sendToTarget();
    }
}
