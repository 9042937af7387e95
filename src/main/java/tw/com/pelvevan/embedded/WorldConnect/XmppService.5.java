package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

public class XmppService extends Service {
    private boolean Debug = false;
    private boolean needResetPwd = false;
    private boolean preNeedResetPwdStatus = false;
    private boolean needRefreshSettingButtonMenu = false;
    private boolean mCPMSCheckFail = false;
    boolean networkIssue = false;
    boolean selfNetworkAlive = false;
    String networkIssueReason;
    public static int activityStatus = 0;
    public static boolean mXMPPConnectStatus = false;

    Intent intent;
    Message cpmsMsg;
    String userAccount, userPasswd, cpmsDomain;
    private String cpmsAck;
    private Resources resources;

    Bundle reason;
    public static CommandHandler mCommandHandler;
    public static SystemStatus systemStatus = new SystemStatus();

    private Handler cpmsNewMessageHandler;
    private Handler cpmsLoginHandler;

    public static long CPMSNewMessageCurrent, CPMSNewMessagePrevious, CPMSLoginCheckCurrent, CPMSLoginCheckPrevious;

    public Runnable cpmsNewMessage, cpmsLoginCheck;

    public void CPMSNewMessage() {
        if (Debug)  Log.e("[XmppService]", "CPMS new message");
        cpmsNewMessage = new Runnable() {
            @Override
            public void run() {
                // activity status 3: activity is in the foreground
                if (activityStatus == 3) {
                    if (mCPMSCheckFail) {
                        if (Debug) Log.e("[XmppService]", "CPMS new message, CPMS check fail");
                        cpmsNewMessageHandler.removeCallbacks(cpmsNewMessage);
                        cpmsNewMessageHandler.postDelayed(cpmsNewMessage, 30000L);
                    }
                    else {
                        if (mXMPPConnectStatus) {
                            CPMSNewMessageCurrent = System.currentTimeMillis();
                            if (CPMSNewMessageCurrent - CPMSNewMessagePrevious > 9000L) {
                                if (Debug)
                                    Log.e("[XmppService]", "CPMS new message, send xmpp ask command");
                                Message.obtain(mCommandHandler, Command.CPMS_ASK_NEWMESSAGE.ordinal())
                                        .sendToTarget();
                                CPMSNewMessagePrevious = CPMSNewMessageCurrent;
                            }
                        }
                        cpmsNewMessageHandler.removeCallbacks(cpmsNewMessage);
                        cpmsNewMessageHandler.postDelayed(cpmsNewMessage, 10000L);
                    }
                }
                else {
                    if (Debug) Log.e("[XmppService]", "CPMS new message, activity not in foreground");
                    cpmsNewMessageHandler.removeCallbacks(cpmsNewMessage);
                    cpmsNewMessageHandler.postDelayed(cpmsNewMessage, 10000L);
                }
            }
        };
        cpmsNewMessageHandler.post(cpmsNewMessage);
    }

    public void CPMSLoginCheck(){
        if (Debug)  Log.e("[XmppService]", "CPMS login check");
        cpmsLoginCheck = new Runnable() {
                @Override
                public void run() {
                    if (systemStatus != null) {
                        if (systemStatus.getStatus(StatusTag.MONITORING) == 1 || systemStatus.getStatus(StatusTag.TALK_RINGING) == 1 || systemStatus.getStatus(StatusTag.TALK_TALKING) == 1) {
                            // keep current cpms status, check again later
                            if (Debug) Log.e("[XmppService]", "CPMS check after 10 secs when talking... etc.");
                            cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                            cpmsLoginHandler.postDelayed(cpmsLoginCheck, 10000L);
                        }
                        else{
                            CPMSLoginCheckCurrent = System.currentTimeMillis();
                            if (CPMSLoginCheckCurrent - CPMSLoginCheckPrevious > 9000L) {
                                new checkCPMS().execute(
                                        new String[]{
                                                MySettings.sharedInstance().getString("CPMSDomain"),
                                                MySettings.sharedInstance().getString("CPMSAccount"),
                                                MySettings.sharedInstance().getString("CPMSPassword")
                                        });
                                if (Debug) Log.e("[XmppService]", "mCPMSCheckFail = " + mCPMSCheckFail);
                                CPMSLoginCheckPrevious = CPMSLoginCheckCurrent;
                            }

                            if (mCPMSCheckFail) {
                                if (Debug) Log.e("[XmppService]", "CPMS check not success for net workissue");
                                cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                                cpmsLoginHandler.postDelayed(cpmsLoginCheck, 10000L);
                            } else {
                                if (systemStatus.getStatus(StatusTag.CPMS_ALIVE) == 0) {
                                    if (Debug) Log.e("[XmppService]", "CPMS check not success for net workissue");
                                    cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                                    cpmsLoginHandler.postDelayed(cpmsLoginCheck, 10000L);
                                } else {
                                    if (Debug) Log.e("[XmppService]", "CPMS check success");
                                    cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
                                    cpmsLoginHandler.postDelayed(cpmsLoginCheck, 60000L);
                                }
                            }
                        }
                    }
                }
            };
        cpmsLoginHandler.removeCallbacks(cpmsLoginCheck);
        cpmsLoginHandler.post(cpmsLoginCheck);
    }


    private void startMyOwnForeground(){
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification_white)
                .setColor(resources.getColor(R.color.notification_icon_color))
                .setContentTitle(resources.getString(R.string.background_notify_message))
                .setContentText(resources.getString(R.string.background_notify_message));

        String NOTIFICATION_CHANNEL_ID = "WORLDCONNECT";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SERVICE RUNNING", NotificationManager.IMPORTANCE_HIGH);
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = builder.build();

        startForeground(2, notification);
    }

    private class MyChatMessageListener implements ChatMessageListener {
        public boolean isSystemNotificationEnabled() {
            NotificationManager notificationManager = (NotificationManager) XmppService.this.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(XmppService.this.getApplicationContext());
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }

    class checkCPMS extends AsyncTask <String[], Void, Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String[]... params) {

            int cpmsCpmsAlive = 0;

            cpmsDomain = params[0][0].toString();
            userAccount = params[0][1].toString();
            userPasswd = params[0][2].toString();

            String urlConnect = "http://" + cpmsDomain + "/IndoorSet/WConnectLogin";
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("LoginID", userAccount);
                jsonObject.put("Password", userPasswd);

                URL url = new URL(urlConnect);
                HttpURLConnection client = (HttpURLConnection)url.openConnection();
                client.setConnectTimeout(5000);
                client.setDoOutput(true);
                client.setDoInput(true);
                client.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestMethod("POST");

                if (Debug) Log.e("[XmppService]", "Register to CPMS server.");

                OutputStreamWriter outStream = new OutputStreamWriter(client.getOutputStream());
                outStream.write(jsonObject.toString());
                outStream.flush();
                outStream.close();

                InputStream inStream = client.getInputStream();
                client.setReadTimeout(5000);

                BufferedReader reader = new BufferedReader (new InputStreamReader(inStream));
                StringBuilder builder = new StringBuilder();

                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                if (Debug) Log.e("[XmppService]", "Received response = " + builder);

                JSONObject json = new JSONObject (builder.toString());
                cpmsAck = json.getString("result");

                if(json.has("needresetpwd")){
                    needResetPwd = (json.getInt("needresetpwd") == 1);
                }else{
                    needResetPwd = false;
                }

                if(preNeedResetPwdStatus && !needResetPwd)
                    needRefreshSettingButtonMenu = true;
                else
                    needRefreshSettingButtonMenu = false;

                preNeedResetPwdStatus = needResetPwd;

                MySettings.sharedInstance().putBoolean("CPMSNeedResetPWD", needResetPwd);

                if (Debug)  Log.e("[XmppService]", "cpmsACK = " + cpmsAck);
                if (cpmsAck.equals("OK")) cpmsCpmsAlive = 1;

                //send broadcast
                if(needRefreshSettingButtonMenu){
                    Intent loginBroadcast = new Intent("REFRESH_SETTING_BUTTON_MENU");
                    sendBroadcast(loginBroadcast);
                    needRefreshSettingButtonMenu = false;
                }
            }
            catch (JSONException e) {
                networkIssue = true;
                if (Debug)   Log.e("[XmppService]", "register CPMS json error");
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
                networkIssue = true;
                if (Debug)   Log.e("[XmppService]", "register CPMS json encoding error");
                e.printStackTrace();
            }
            catch (IOException e) {
                networkIssue = true;
                if (Debug)   Log.e("[XmppService]", "register CPMS IO error");
                Runtime runtime = Runtime.getRuntime();
                Process process;
                try {
                    process = runtime.exec("/system/bin/ping -c 1 203.0.113.1");
                    int mExitValue = process.waitFor();
                    System.out.println(" mExitValue " + mExitValue);
                    if (mExitValue == 0) {
                        process.destroy();
                        selfNetworkAlive = true;
                    } else if (Debug) Log.e("[XmppService]", "PING ERROR");
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    if (Debug) Log.e("[XmppService]", "PING ERROR interrupt");
                } catch (IOException e1) {
                    e1.printStackTrace();
                    if (Debug) Log.e("[XmppService]", "PING ERROR cpms network issue");
                }
                if(e.getMessage().toString().contains("ETIMEDOUT")) {
                    networkIssueReason = "連線逾時";
                }
                else if(e.getMessage().toString().contains("Timeout")){
                    networkIssueReason = "連線逾時";
                }else if(e.getMessage().toString().contains("hostname")){
                    if (selfNetworkAlive) {
                        networkIssueReason = "要求逾時";
                    }
                    else networkIssueReason = "目前不允許數據連線";
                }else{
                    networkIssueReason = "連線失敗";
                }
                e.printStackTrace();
            }

            return cpmsCpmsAlive;
        }

        @Override
        protected void onPostExecute(Integer cpmsCpmsAlive) {
            if (cpmsCpmsAlive == 0) {
                if (networkIssue) {
                    networkIssue = false;
                    selfNetworkAlive = false;
                    mCPMSCheckFail = false;
                    systemStatus.setStatus(StatusTag.CPMS_ALIVE, 0);
                    Intent cpmsNetworkFail = new Intent("CPMS_NETWORK_FAIL");
                    sendBroadcast(cpmsNetworkFail);
                }
                else {
                    systemStatus.setStatus(StatusTag.CPMS_ALIVE, 0);
                    if (Debug) Log.e("[XmppService]", "CPMSCheckFail = " + mCPMSCheckFail);
                    MySettings.sharedInstance().putBoolean("CPMSFail", true);
                    Intent intent = new Intent("CPMS_NETWORK_FAIL");
                    sendBroadcast(intent);
                    if (!mCPMSCheckFail) {
                        Intent CPMSCheckFail = new Intent("CPMS_CHECK_FAIL");
                        sendBroadcast(CPMSCheckFail);
                    }
                    if (!needResetPwd) {
                        cpmsMsg = Message.obtain(mCommandHandler, Command.XMPP_LOGOUT.ordinal());
                        cpmsMsg.sendToTarget();
                    }
                    mCPMSCheckFail = true;
                }
            }
            else {
                systemStatus.setStatus(StatusTag.CPMS_ALIVE, 1);
                mCPMSCheckFail = false;
                MySettings.sharedInstance().putBoolean("CPMSFail", false);
            }
            super.onPostExecute(cpmsCpmsAlive);
        }
    }

    private class XmppConnectionListener implements ConnectionListener {

        @Override
        public void connected(final XMPPConnection connection) {
            Log.d("[XmppService]", "[Xmppservice] Connected.");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] login.");
        }

        @Override
        public void connectionClosed() {
            if (Debug)  Log.e("[XmppService]", "connectionClosed");
            mXMPPConnectStatus = false;
            intent = new Intent("XMPP_OFFLINE");
            reason.putString("reason", "");
            intent.putExtras(reason);
            sendBroadcast(intent);
            disconnect();
        }
        @Override
        public void connectionClosedOnError(Exception e) {
            if (Debug)  Log.e("[XmppService]", "connectionClosedOnError");
            if (Debug)  Log.e("[XmppService]", e.toString());
            mXMPPConnectStatus = false;
            intent = new Intent("XMPP_OFFLINE");
            reason.putString("reason", "");
            intent.putExtras(reason);
            sendBroadcast(intent);
            disconnect();
        }
        @Override
        public void reconnectionSuccessful() {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] Successfully reconnected to the XMPP server.");
        }
        @Override
        public void reconnectingIn(int seconds) {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] Reconnecting in " + seconds + " seconds.");
        }
        @Override
        public void reconnectionFailed(Exception e) {
            if (Debug)  Log.d("[XmppService]", "[Xmppservice] Failed to reconnect to the XMPP server.");
        }
    }
}
