/*
 * Runs a bound background service that forwards security commands to the XMPP service. On creation
 * it binds to XmppService and keeps that service's Handler once the connection is made. It also
 * starts a background HandlerThread whose looper drives CommandHandler. Clients bind to get a
 * SecurityBinder, take the command handler from it and post Command ordinals to it. CommandHandler
 * maps SBOX_REGISTER and SBOX_STATUS to their XMPP_ counterparts and sends them to the XMPP
 * handler.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

public class SecurityService extends Service 
{
	private final String TAG = "[SecurityService]";
	private SecurityBinder securityBinder = new SecurityBinder();
	private boolean Debug = false;
	private SystemStatus sysStatus;
	private CommandHandler securityHandler;
	private Context mContext;
	private ServiceConnection mXmppConnection;
	/**
	 * Set only in onServiceConnected, so it stays null until the binding to XmppService completes.
	 */
	private Handler xmppHandler;
	private Handler mainHandler;
	

	@Override
	public void onCreate()
	{
		if (Debug) Log.e(TAG, "SecurityService onCreate() executed");
		super.onCreate();
		HandlerThread handlerthread;
        mContext = this;
        mXmppConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				XmppService.XmppBinder binder = (XmppService.XmppBinder)service;
				xmppHandler = binder.getHandler();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{

			}
		};
        // BIND_AUTO_CREATE starts XmppService if it is not already running.
        bindService(new Intent(this, XmppService.class), mXmppConnection, Context.BIND_AUTO_CREATE);
		// Commands are handled on this background-priority thread, not on the main thread.
		handlerthread = new HandlerThread("SecurityService", Process.THREAD_PRIORITY_BACKGROUND);
	    handlerthread.start();
        securityHandler = new CommandHandler(handlerthread.getLooper());
	}

	@Override
	public void onDestroy()
	{
		if (Debug) Log.d(TAG, "SecurityService onDestroy() executed");
		// Quitting the looper ends the HandlerThread, and any messages still queued are discarded.
		securityHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId )
	{
		if (Debug) Log.d(TAG, "SecurityService onStartCommand() executed");
		return super.onStartCommand( intent, flags, startId );
	}
	
    @Override
    public IBinder onBind(Intent intent)
    {
    	if (Debug) Log.e(TAG, "SecurityService onBind() executed");
        return securityBinder;
    }

    private void sendToXmpp(Command message)
    {
		Message.obtain(xmppHandler, message.ordinal()).sendToTarget();
	}
    private void sendToXmpp(Command cmd, Bundle data)
    {
    	Message msg = Message.obtain(xmppHandler, cmd.ordinal());
    	msg.setData(data);
		msg.sendToTarget();
    }
    /**
     * Every binding client gets this object. It gives the client the service and its command
     * handler, and lets the client set the main handler and the status object.
     */
    public class SecurityBinder extends Binder
    {
    	public SecurityService getService()
        {
            return SecurityService.this;
        }
        public Handler getHandler()
        {
            return securityHandler;
        }
        public void setMainHandler(Handler handler)
        {
    		mainHandler = handler;
    	}
        public void setSystemStatus(SystemStatus status)
        {
        	sysStatus = status;
        }
    }
    private final class CommandHandler extends Handler
    {
        public CommandHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message)
        {
        	if (Debug) Log.e(TAG, "[SecurityService] "+ Command.values()[message.what].name());
            
        	// message.what must be a valid Command ordinal; a value outside the range throws
        	// ArrayIndexOutOfBoundsException.
        	switch(Command.values()[message.what])
            {
            	case SBOX_REGISTER:
            		// The message is sent only when the XMPP handler is already known; otherwise
            		// it is dropped.
            		Message msg = Message.obtain(xmppHandler, Command.XMPP_SBOX_REGISTER.ordinal());
            		if (xmppHandler != null)
						msg.sendToTarget();
            		break;
            	case SBOX_STATUS:
            		Message.obtain(xmppHandler, Command.XMPP_SBOX_STATUS.ordinal()).sendToTarget();
            		break;
            }
        }
    }
}
