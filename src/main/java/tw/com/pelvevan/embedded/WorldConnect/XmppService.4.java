package tw.com.pelvevan.embedded.WorldConnect;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.Date;
import java.util.Timer;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class XmppService extends Service  {

//-------------------- Debug -----------------------
private boolean Debug;
private boolean DEMO;

//----------------------------------
//------------- 變數定義開始 -----
//----------------------------------
//---------------- Handler -----------

private Handler xmppConnectHandler = null;
private Handler sboxRegisterHandler = null;
private Handler sboxStatusHandler = null;

private Timer timerCPMSNewMessage;
private Timer timerCPMSCheck;
private Timer timerXmppConnect;
private Timer timerSBOXRegister;
private Timer timerSBOXStatus;

public Runnable xmppReconnect;
public Runnable sboxRegister;
public Runnable sboxStatus;

Intent intent;
Bundle reason;

// ----------------------- SBOX --------------------
private Handler securityHandler = null;
private Date previousTime, currentTime;
// ----------------------- System Status --------------------

public static SystemStatus systemStatus = new SystemStatus();

//------------------------------------------------
//----------- XMPP 變數區 --------------
//------------------------------------------------
public static AbstractXMPPConnection mConnection = null;
public static Context mXmppService;
public static boolean mXMPPConnectStatus = false;
private boolean mNetworkState;
private boolean mCPMSCheckFail = false;
private String USER_ACCOUNT;
private String USER_PASSWORD;
private String XMPP_SERVER_IP;
private String SUPER_XMPP_ADDRESS;
public static String mLastCommandReceiver;

public static long xmppConnectPrevious = 0;
public static long xmppConnectCurrent  = 0;
public static long sBoxRegisterPrevious = 0;
public static long sBoxRegisterCurrent  = 0;
public static long sBoxStatusPrevious = 0;
public static long sBoxStatusCurrent  = 0;

private MyChatMessageListener mChatMessageListener;

/* 監聽器*/
private final BroadcastReceiver mIntentReceiver;

//----------------------------------
//------------- 變數定義完成 -----
//----------------------------------

private void loadFriendlist(){

	Roster roster = Roster.getInstanceFor(mConnection);
	// The roster is reloaded only when it is not yet loaded. On any failure XMPP_OFFLINE is
	// broadcast with a reason, and whatever entries the roster holds are still logged. The reason
	// Bundle must already exist.
	if (!roster.isLoaded())
		try {
			roster.reloadAndWait();
		} catch (SmackException.NotLoggedInException e) {
			intent = new Intent("XMPP_OFFLINE");
			reason.putString("reason","Friendlist Not Login");
			intent.putExtras(reason);
			sendBroadcast(intent);		
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			intent = new Intent("XMPP_OFFLINE");
			reason.putString("reason","Friendlist Not Connect");
			intent.putExtras(reason);
			sendBroadcast(intent);		
			e.printStackTrace();
		} catch (InterruptedException e) {
			intent = new Intent("XMPP_OFFLINE");
			reason.putString("reason","Friendlist Interrupt Exception");
			intent.putExtras(reason);
			sendBroadcast(intent);		
			e.printStackTrace();
		}
        
	for(RosterGroup group : roster.getGroups()){
		if(Debug)Log.d("[XmppService]","group--"+group.getName());
	}
	for(RosterEntry entry : roster.getEntries()){
		if(Debug)Log.d("[XmppService]", "Roster--"+entry);
	}
      
}


/**
* 發出單一 Chat
* @param xmppAddr XMPP address
* @param xmppChat 聊天內容
* */
private void sendXmppMessage(String xmppAddr, String xmppChat) {

	// 將 xmppAddr 轉換為 JID
	String jid = "";	
	
	if(mConnection==null){
		if(Debug)Log.e("[XmppService]", "mXmppService.mConnection = null ");
		return;
	}

	if(xmppAddr.contains("@")){
		jid = xmppAddr;
	}
	else{
		jid = xmppAddr + "@" + XMPP_SERVER_IP;
	}

	// 發出 Chat 到 jid

	if(Debug)Log.e("[XmppService]", "!!! "+jid);
	if(Debug)Log.e("[XmppService]", "!!! "+xmppChat);

	ChatManager chatManager = ChatManager.getInstanceFor(mConnection);
	if (mChatMessageListener == null) {
		mChatMessageListener = new MyChatMessageListener();
	}
	final Chat newChat = chatManager.createChat(jid,mChatMessageListener);	
	final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
	message.setBody(xmppChat);
	// 結果未使用；訊息少於 13 字元時會拋出例外
	xmppChat.substring(11,13);

	mLastCommandReceiver = jid;

	// 發送中
	new AsyncTask<Void, Void, Long>(){
		@Override
		protected Long doInBackground(Void... params) {
			try {
				newChat.sendMessage(message);
				return (long) 1;
			} catch (SmackException.NotConnectedException e) {
				if(Debug)Log.e("[XmppService]", "Unable to send chat: " + e.getMessage());
				// Clearing the flag on a failed send lets the reconnect loop try to log in again.
				mXMPPConnectStatus = false;
				return (long) 0;

			}
		}

		@Override
		protected void onPostExecute(Long result) {
			if(result == 1) {
				if(Debug)Log.e("[XmppService]", "sent!");
			}
			else {
				if(Debug)Log.e("[XmppService]", "Unable to send");
			}
		}
	}.execute();

}


private void createChatListener(){
	if(mConnection!=null){
		ChatManager chatManager = ChatManager.getInstanceFor(mConnection);
		// Messages of type normal do not create chats, so only chat-type messages reach
		// chatCreated.
		chatManager.setNormalIncluded(false);
		chatManager.addChatListener( new ChatManagerListener(){
			@Override
			public void chatCreated(Chat aChat, boolean local)
			{
				// Only chats opened by the remote side get a listener here. Chats created locally
				// get theirs in createChat.
				if(local == false)
				{
					mChatMessageListener = new MyChatMessageListener();
					aChat.addMessageListener(mChatMessageListener);
					if(Debug)Log.e("[XmppService]", "ChatListener created");
				}

			}
		});
	}
}


/**
* 發送訊息給所有人
* @param chat_message 要發的訊息
* */
private void sendGroupMessage(String chat_message){
	if(Debug)Log.e("[XmppService]", "chat_message = "+chat_message);
	// While disconnected, nothing is sent and XMPP_OFFLINE is broadcast with an empty reason.
	if(!mXMPPConnectStatus) {
		if(Debug)Log.e("[XmppService]", "************ XMPP Disconnect !");
		intent = new Intent("XMPP_OFFLINE");
		reason.putString("reason","");
		intent.putExtras(reason);
		sendBroadcast(intent);	

		
		return;
	}

	// This overload sends to the service's own account JID.
	String xmppAddr = USER_ACCOUNT + "@" + XMPP_SERVER_IP;

	sendXmppMessage(xmppAddr, chat_message);
}

/**
* 發送訊息給特定 xmpp user 
* @param xmppAddr 特定 user
* @param pushMessage 要發的訊息
* */
private void sendGroupMessage(String xmppAddr, String pushMessage){  

	// A null address sends nothing, including the copy to the super client.
	if(xmppAddr == null) {
		if(Debug)Log.e("[XmppService]", "[sendGroupMessage] xmppAddr = null");
		return;
	}

	if (!xmppAddr.contains("@")) xmppAddr = xmppAddr + "@" + XMPP_SERVER_IP;

	// The server domain is appended before the resource is cut, so "alice/phone" becomes "alice@"
	// + XMPP_SERVER_IP. Cutting at the first "/" leaves the bare JID, which is the form the
	// PoliceAddress comparison below relies on.
	if (xmppAddr.contains("/")) xmppAddr = xmppAddr.substring(0, xmppAddr.indexOf("/"));

	sendXmppMessage(xmppAddr, pushMessage);

	// Every push not addressed to the PoliceAddress setting is sent a second time to
	// SUPER_XMPP_ADDRESS.
	if (!MySettings.sharedInstance().getString("PoliceAddress").equals(xmppAddr)) {
		if(Debug)Log.e("[XmppService]", "[sendGroupMessage] send to super client");
		sendXmppMessage(SUPER_XMPP_ADDRESS, pushMessage);
	}
}

private boolean isMessageOutdated(String from, org.jivesoftware.smack.packet.Message message) {
	// Outdated message (like from history) must be ignored
	// Instant message must be processed

	DelayInformation delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
	if (delay == null) return false;

	Date currentTime = new Date(System.currentTimeMillis());
	Date messageTime = delay.getStamp();

	Long nowMS = currentTime.getTime();
	Long msgMS = messageTime.getTime();
	// A delay stamp under 10 seconds old still counts as instant. A stamp 12 000 ms old makes
	// nowMS - msgMS = 12000, so the message is reported stale and true is returned. A message with
	// no urn:xmpp:delay extension is never outdated.
	if (nowMS - msgMS < 10 * 1000) {
		if(Debug)Log.d("[XmppService]", "[" + from + "] Received instant message : " + message.getBody());
		if(Debug)Log.d("[XmppService]", "[" + from + "] Mssage time : " + msgMS);
		return false;
	}

	if(Debug)Log.d("[XmppService]", "[" + from + "] Received stale message : " + message.getBody());
	if(Debug)Log.d("[XmppService]", "[" + from + "] Message time : " + msgMS);

	return true;
}

@Override
public void onTaskRemoved(Intent rootIntent) {
	if(Debug)Log.e("[XmppService]", "onTaskRemoved");
	super.onTaskRemoved(rootIntent);
	mXmppService=null;
	Intent restartServiceIntent = new Intent(this,BootReceiver.class);        
	AlarmManager alarmService =(AlarmManager) getSystemService(ALARM_SERVICE);

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		// From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
		// there. Request code 1 with FLAG_UPDATE_CURRENT makes repeated removals reuse one alarm,
		// which fires BootReceiver 3 seconds later.
		alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, PendingIntent.getBroadcast(this, 1, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}
	else
		alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, PendingIntent.getBroadcast(this, 1, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT));
}

private boolean executeCommand(){
	if(Debug)System.out.println("executeCommand");
	Runtime.getRuntime();

	if(DEMO) {
	}
	return true;
}

private void registerReceiver() {
	IntentFilter netSysCmdFilter = new IntentFilter();
	netSysCmdFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	netSysCmdFilter.addAction("XMPP_ALIVE");
	netSysCmdFilter.addAction("XMPP_DISCONNECT");
	// The receiver is registered on the application context, so it is bound to the application
	// rather than to this service instance.
	getApplicationContext().registerReceiver(mIntentReceiver, netSysCmdFilter, null, null);
}

public void executeTask(TaskTag tag, int delay) {
	switch(tag){
		case CPMS_REGISTER:

			break;
		case CPMS_ALIVE:

			break;
		case CPMS_NEWMESSAGE:

			break;
		case OUTDOOR_ALIVE:    	    

			break;
		case OUTDOOR_CONNECT:   

			break;
		case SIP_CONNECT:

			break;
		case SIPSERVER_ALIVE:

			break;
	}
}
/**
 * Every timer must be non-null here, or cancel throws.
 */
public void close(){
	timerXmppConnect.cancel();
	timerSBOXRegister.cancel();
	timerSBOXStatus.cancel();
	timerCPMSNewMessage.cancel();
	timerCPMSCheck.cancel();
}

public boolean isPermissionGet(){
    if (Build.VERSION.SDK_INT >= 21) {
        AppOpsManager aom = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = aom.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),getPackageName());
        // Only MODE_ALLOWED counts as granted, and MODE_DEFAULT returns false. Below API 21 the
        // result is always false.
        boolean granted = (mode == AppOpsManager.MODE_ALLOWED);
        return granted;
    } else {
        return false;
    }
}
/**
* XMPP 連線
* */  
public void XmppReconnect() {
if(Debug)Log.e("[XmppService]","XmppReconnect");

xmppReconnect = new Runnable() {
	@Override
	public void run() {

		// The runnable reschedules itself only while the network is up, the connection is down and
		// the account is not empty. In every other case the loop stops until XmppReconnect is
		// called again.
		if(mNetworkState) {
			if(!mXMPPConnectStatus) {

				if(mCPMSCheckFail) {
					if(Debug)Log.e("[XmppService]", "XmppReconnect cpmsfail retry 10 secs");
					xmppConnectHandler.removeCallbacks(xmppReconnect);
					xmppConnectHandler.postDelayed(xmppReconnect, 10000);

				}else{
					if(!"".equals(USER_ACCOUNT)){
						xmppConnectCurrent = System.currentTimeMillis();
						// Login is attempted at most once per 4 seconds, while the check repeats
						// every 5 seconds. Calling removeCallbacks first keeps a single pending
						// copy on the handler.
						if(xmppConnectCurrent - xmppConnectPrevious > 4000) {
							if(Debug)Log.e("[XmppService]", "XmppReconnect cpms ok, try to login, account = "+USER_ACCOUNT);

							startLogin(USER_ACCOUNT,USER_PASSWORD);							


							xmppConnectPrevious = xmppConnectCurrent;
						}

						xmppConnectHandler.removeCallbacks(xmppReconnect);
						xmppConnectHandler.postDelayed(xmppReconnect,5000);
					}
				}
			}
		}
	}
};
xmppConnectHandler.post(xmppReconnect);  

}

/**
 * SBOX REGISTER
 * */
public void SBoxRegister() {
	if(Debug)Log.e("[XmppService]", "SBOX register");
	sboxRegister = new Runnable() {
		@Override
		public void run() {

			if(securityHandler == null){

				if(Debug)Log.e("[XmppService]", "SBOX register security service not ready");
				sboxRegisterHandler.removeCallbacks(sboxRegister);
				sboxRegisterHandler.postDelayed(sboxRegister,5000);

			}else{
				if(mXMPPConnectStatus){
					if(systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 0){
						sBoxRegisterCurrent = System.currentTimeMillis();
						// A register command is sent at most once per 5 seconds, and only while
						// SBOX_REGISTERED is 0. The runnable polls every 5 seconds until
						// securityHandler exists, then every 10 seconds.
						if(sBoxRegisterCurrent - sBoxRegisterPrevious > 5000) {
							if(Debug)Log.e("[XmppService]", "SBOX register runnable send register");

							// The message code is the enum ordinal, so reordering Command
							// constants changes the codes securityHandler receives.
							Message.obtain(securityHandler,Command.SBOX_REGISTER.ordinal()).sendToTarget();

							sBoxRegisterPrevious = sBoxRegisterCurrent;
						}

						sboxRegisterHandler.removeCallbacks(sboxRegister);
						sboxRegisterHandler.postDelayed(sboxRegister,10000);

					}else{
						sboxRegisterHandler.removeCallbacks(sboxRegister);
						sboxRegisterHandler.postDelayed(sboxRegister,10000);
					}

				}else{
					if(Debug)Log.e("[XmppService]", "SBOX register runnable xmpp not login");
					sboxRegisterHandler.removeCallbacks(sboxRegister);
					sboxRegisterHandler.postDelayed(sboxRegister,10000);

				}
			}
		}
	};

	sboxRegisterHandler.post(sboxRegister);
}

public void SBoxStatus() {
	if(Debug)Log.e("[XmppService]", "SBOX status");

	if(Debug){
		Log.e("sbox registered",Integer.toString(systemStatus.getStatus(StatusTag.SBOX_REGISTERED)));
		Log.e("sbox alive",Integer.toString(systemStatus.getStatus(StatusTag.SBOX_ALIVE)));
	}
	sboxStatus = new Runnable() {
		@Override
		public void run() {
			currentTime = new Date(System.currentTimeMillis());

			// previousTime must be set before this runnable first runs, or this line throws.
			Long diff = currentTime.getTime() - previousTime.getTime();

			double minute=Math.floor((double)diff/60000);
			// Whole seconds are rounded down, so diff = 61500 ms gives second = 61.
			int second = (int) Math.floor((double)diff/1000);

			if(Debug)Log.e("[XmppService]","second = "+Integer.toString(second));

			// More than 60 seconds since previousTime marks the SBOX as neither registered nor
			// alive and broadcasts SECURITY_OFFLINE. The check then repeats every 15 seconds
			// instead of 30.
			if(second > 60){

				if(Debug)Log.e("[XmppService]","sbox status exceed 20 secs");

				systemStatus.setStatus(StatusTag.SBOX_REGISTERED,0);
				systemStatus.setStatus(StatusTag.SBOX_ALIVE,0);

				intent = new Intent("SECURITY_OFFLINE");
				XmppService.this.sendBroadcast(intent);	

				sboxStatusHandler.removeCallbacks(sboxStatus);
				sboxStatusHandler.postDelayed(sboxStatus,15000);

			}
			else{
				if(securityHandler == null){

					if(Debug)Log.e("[XmppService]", "sbox status security handler not ready");
					sboxStatusHandler.removeCallbacks(sboxStatus);
					sboxStatusHandler.postDelayed(sboxStatus,10000);

				}else {
					if (systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 1){            
						if(mXMPPConnectStatus) {
							sBoxStatusCurrent = System.currentTimeMillis();
							// The status request goes out at most once per 9 seconds, although the
							// check repeats every 30 seconds.
							if(sBoxStatusCurrent - sBoxStatusPrevious > 9000) {
								if(Debug)Log.e("[XmppService]", "sbox status, sbox registered, xmppconnect = true");

								Message.obtain(securityHandler, Command.SBOX_STATUS.ordinal()).sendToTarget();

								sBoxStatusPrevious = sBoxStatusCurrent;
							}
						}
						sboxStatusHandler.removeCallbacks(sboxStatus);
						sboxStatusHandler.postDelayed(sboxStatus,30000);

					}else{
						sboxStatusHandler.removeCallbacks(sboxStatus);
						sboxStatusHandler.postDelayed(sboxStatus,30000);
					}
				}
			}
		}
	};

	sboxStatusHandler.post(sboxStatus);
}


public static enum TaskTag {
	CPMS_REGISTER,
	CPMS_ALIVE,
	CPMS_NEWMESSAGE,
	OUTDOOR_CONNECT,
	OUTDOOR_ALIVE,
	SIP_CONNECT,
	SIPSERVER_ALIVE,
	XMPP_CONNECT,
	XMPPSERVER_ALIVE,
	SBOX_REGISTER,
	SBOX_STATUS;
}



}
