/*
 * Android service that binds to XmppService when created and runs its own command handler on a
 * foreground-priority HandlerThread. Once the XMPP binding connects, it takes the XMPP handler and
 * the shared SystemStatus from that binder and posts SERVICE_READY to its command handler. Bound
 * clients use SystemBinder to register UI and main handlers, read the status, and look up handlers
 * by component class. On destroy it unbinds from XMPP and stops the command thread. It also has
 * helpers that play or stop a short sound resource as a ringtone.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

public class SystemService extends Service {

	public static final String TAG = "[SystemService]";
	/**
	 * Returned by onBind to every client that binds.
	 */
	public SystemBinder mBinder = new SystemBinder();
	
	//service
	private XmppService.XmppBinder xmppBinder;
	
	//handler
	private Handler xmppHandler;
	private Handler mainHandler;
	private Handler otaHandler;
	private Handler uiHandler;
	private Handler secHandler;
	/**
	 * Set only when mComConnection connects; sendToComponent requires it to be non-null.
	 */
	private Messenger cMessenger;
	private CommandHandler mCommandHandler;
	
	/**
	 * Taken from the XMPP binder, so it stays null until mXmppConnection connects.
	 */
	public SystemStatus systemStatus;
	
	private boolean Debug = false;
	
	private static Ringtone mRingtone;
	private static Uri mRingtoneUri;
	
	MediaPlayer mWelcomePlayer;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		Intent bindXmppIntent = new Intent(SystemService.this, XmppService.class);
		// BIND_AUTO_CREATE starts XmppService if needed; the binder arrives later in
		// mXmppConnection.onServiceConnected.
		bindService(bindXmppIntent, mXmppConnection, BIND_AUTO_CREATE);
		
		// Runs at foreground priority so command handling stays off the main thread and is scheduled
		// ahead of other work.
		HandlerThread cHandlerThread = new HandlerThread(
                "SystemService",
                Process.THREAD_PRIORITY_FOREGROUND);
		cHandlerThread.start();
		// The handler uses the new thread's looper, so handleMessage runs off the main thread.
		mCommandHandler = new CommandHandler(cHandlerThread.getLooper());
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (Debug) Log.d(TAG, "SystemService onStartCommand() executed");
		
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		if (Debug) Log.d(TAG, "SystemService onDestroy() executed");
		unbindService(mXmppConnection);
		// Quitting the looper ends the command thread and drops any messages still queued.
		mCommandHandler.getLooper().quit();
		super.onDestroy();
		
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		
        return mBinder;
    }

	public class SystemBinder extends Binder {
		
		public SystemService getService(){
			return SystemService.this;
		}
		public void setUiHandler(Handler handler){
			uiHandler = handler;
		}
		public void setMainHandler(Handler handler){
			mainHandler = handler;
		}

		public SystemStatus getSystemStatus() {
			return systemStatus;
		}
		
		/**
		 * Matches exact classes only and returns null for any other class. The XmppService handler
		 * is null until the binding connects.
		 */
		public Handler getHandler(Class<?> clazz) {
			
			if (clazz.equals(XmppService.class))
				return xmppHandler;
			else if (clazz.equals(SystemService.class))
				return mCommandHandler;
			else if (clazz.equals(MainActivity.class))
				return mainHandler;
			
			return null;
		}
	}

    private ServiceConnection mComConnection = new ServiceConnection() {
        
    	/** Called when the connection is made. */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
        	
            cMessenger = new Messenger(service);

        }

        /** Called when the connection is lost. */
        @Override
        public void onServiceDisconnected(final ComponentName className) {

        }

    };

	private ServiceConnection mXmppConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The cast works because XmppService hands back its XmppBinder to this in-process
			// binding.
			xmppBinder = (XmppService.XmppBinder) service;
			xmppHandler = xmppBinder.getHandler();
			systemStatus = xmppBinder.getSystemStatus();
				
			if (Debug) Log.d(TAG, "[System] Services皆已bind好，開始System Alive燈號");
			
			// Sends the Command ordinal as what; CommandHandler maps it back with
			// Command.values().
			Message msg = Message.obtain(mCommandHandler, Command.SERVICE_READY
				.ordinal());
			msg.sendToTarget();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {}
		
	};
	
	/**
	 * Created during field setup on the thread that builds the service; playSoundEffect only
	 * clears its queue.
	 */
	final Handler handler = new Handler(); 
	
    private void playSoundEffect(int resid){
		// Builds an android.resource URI from the resource id. The static fields mean the most
		// recent sound replaces any earlier one.
		mRingtoneUri = Uri.parse("android.resource://com.pelvevan.indoorintercom/"+ resid);
		mRingtone = RingtoneManager.getRingtone(SystemService.this, mRingtoneUri);
		
		if(mRingtone != null) {
			mRingtone.setStreamType(AudioManager.STREAM_MUSIC);
			
			handler.removeCallbacksAndMessages(null);
			
			// Stops a ringtone that is already playing so play starts it again from the beginning.
			if(mRingtone.isPlaying()){
				
				mRingtone.stop();
				
			}
			mRingtone.play();
		}
	    
	}
	
    private void stopSoundEffect(){
	      if(mRingtone != null && mRingtone.isPlaying()){
	       mRingtone.stop();
	      }
	 }
	
	private final class CommandHandler extends Handler {
		
		public CommandHandler(final Looper looper) {
		    
			super(looper);
		}
		
		@Override
		public void handleMessage(final Message msg) {
			
			int commandOrdinal = msg.what;
			// Every message must use a valid Command ordinal as what; any other value goes out of
			// the array's bounds.
			Command command = Command.values()[commandOrdinal];
			
			switch (command) {
			
				// SERVICE_READY takes no action beyond being received.
				case SERVICE_READY:
					
					break;

				default:
					
					break;
			}
			
			super.handleMessage(msg);
		}
		
		/**
		 * Sends through the messenger from mComConnection. A RemoteException is only printed, and
		 * the message is lost.
		 */
		public void sendToComponent (Message msg) {
			
			if (Debug) Log.d(TAG, "sendToComponent");
			
			try {
				cMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
