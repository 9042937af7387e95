package tw.com.pelvevan.embedded.WorldConnect;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.LinkedHashMap;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

import valdanix.com.jefferyye.via.VIAEngine;

/**
 * This Android Service maps Command messages to XMPP JSON commands and to talk or monitor
 * forwards. Its static fields are shared by everything in the process.
 */
public class XmppService extends Service
{
  public static CommandHandler mCommandHandler;
  public static boolean mXMPPConnectStatus;
  // Create a new global object to manage the status of the system
  public static SystemStatus systemStatus = new SystemStatus();
  public static int activityStatus = 0;
  private static int missedCalls = 0;
  private static int gasMsgNotifyCount = 0;
  private static boolean isReceiveCall = false;
  /**
   * Both maps are cleared together when a security notify is handled in case 66.
   */
  public static LinkedHashMap<String, Boolean> triggeredDevices = new LinkedHashMap<>() ;
  public static LinkedHashMap<String, Boolean> yaleTriggerDevices = new LinkedHashMap<>() ;
  private String ANYONE_XMPP_ADDRESS;
  private String DEVICE_NICKNAME;
  private String DOOR_ADDRESS;
  private String POLICE_NAME;
  private String SBOX_ADDRESS;
  private String SUPER_XMPP_ADDRESS;
  private String USER_ACCOUNT;
  private String USER_ADDRESS;
  private String USER_PASSWORD;
  private String XMPP_SERVER_IP;
  private String XmppResource;
  private String audioIP;
  private int audioPort;
  String audioStunIP;
  int audioStunPort;
  private String callerFullAddress;
  private String callerXmppFix;
  private String callerXmppId;
  private String callout_callee;
  String currentMonitorXmpp;
  String currentQRCodeXmpp;
  // Broadcast
  Intent intent;
  String localIP;
  private String myIP;
  private int notificationType;
  private Resources resources;                                                        // for resource searching
  Bundle setAM;
  private Handler sysHandler;
  private Handler talkHandler;
  private String videoIP;
  private int videoPort;
  String videoStunIP;
  int videoStunPort;
  Bundle reason;
  private boolean Debug;
  private boolean DEMO;
  private boolean mCPMSCheckFail;
  private boolean TALKING_NOTIFY_FLAG;
  private boolean SECURITY_NOTIFY_FLAG;
  private boolean CALLHISTORY_NOTIFY_FLAG;
  private boolean SECURITYRECORD_NOTIFY_FLAG;
  private Boolean notifySent;
  public SocketCommand.MachineTypeCode DDLSBOXUnlock;
  public SocketCommand.MachineTypeCode DDLOutdoorUnlock;
  private String changedPassword;
  CountDownTimer yaleSboxWaitAck;
  CountDownTimer yaleOutdoorWaitAck;
  CountDownTimer responseCountDown;
  CountDownTimer DIDODetectCountDown;
  CountDownTimer monitorDeviceCountDown;
  CountDownTimer monitorAckCountDown;
  CountDownTimer eHomeAckCountDown;
  CountDownTimer answerCallCountDown;
  CountDownTimer monitorTimeoutCountDown;
  CountDownTimer yaleSBOXUnlockBlock;
  CountDownTimer yaleOUTDOORUnlockBlock;
  CountDownTimer yaleSBOXUnlockAckCountDown;
  CountDownTimer yaleOutdoorUnlockAckCountDown;
  CountDownTimer GetQRCodeDeviceTimeoutCountDown;
  CountDownTimer askQRCodeTimeoutCountDown;

  /**
   * Every case either forwards to talkHandler or sysHandler, or builds one JSON SocketCommand and
   * sends it over XMPP. JSON failures are logged or ignored and never rethrown.
   */
  final class CommandHandler extends Handler {

    // called when a Handler received a message
    @Override
    public void handleMessage(Message msg) {
      // A fresh SocketCommand per message keeps fields set by one case out of the next.
      SocketCommand cmd = new SocketCommand();
      Bundle bundle = msg.getData();

      // The case labels are positions in the Command enum, so they stay correct only while Command
      // keeps its current order. Adding or moving a constant there shifts every label. A msg.what
      // outside the enum throws ArrayIndexOutOfBoundsException before any case runs.
      switch (Command.values()[msg.what].ordinal()) {
        case 69:
          Message.obtain(talkHandler, Command.TALK_ENABLE_DTD.ordinal()).sendToTarget();
          break;
        case 70:
          Message.obtain(talkHandler, Command.TALK_DISABLE_DTD.ordinal()).sendToTarget();
          break;
        case 71: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_SPEAKER_ON.ordinal());
          forwardMsg.setData(msg.getData());
          forwardMsg.sendToTarget();
          break;
        }
        case 72:
          Message.obtain(talkHandler, Command.TALK_SPEAKER_OFF.ordinal()).sendToTarget();
          break;
        case 35:
          cmd.optional = true;
          break;
        case 34:
          cmd.command = SocketCommand.CommandCode.TALK_CALLOUT;
          cmd.localIP = bundle.getString("localIP");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.xmppType = SocketCommand.XmppTypeCode.GROUP;
          cmd.machineType = SocketCommand.MachineTypeCode.INDOOR;
          if (VIAEngine.getMachineType() == 2) {
            cmd.videoLocalPort = bundle.getInt("videoLocalPort");
            cmd.videoStunIP = bundle.getString("videoStunIP");
            cmd.videoStunPort = bundle.getInt("videoStunPort");
          }
          // For this ContactID the video endpoint is always included, whatever the machine type.
          if (bundle.getInt("ContactID") == 110110) {
            cmd.videoLocalPort = bundle.getInt("videoLocalPort");
            cmd.videoStunIP = bundle.getString("videoStunIP");
            cmd.videoStunPort = bundle.getInt("videoStunPort");
          }
          // Calls with this ContactID address the callee through the XMPPServer setting instead of
          // XMPP_SERVER_IP. They leave cmd.target unset, and the break skips the generic path
          // below.
          if (bundle.getInt("ContactID") == 110110) {
            // Call to the guard
            try {
              String calleeName = bundle.getString("calleeName");
              // callout_callee is what hang-up (cases 41 and 75) addresses when this device is the
              // caller.
              callout_callee = calleeName + "@" + MySettings.sharedInstance().getString("XMPPServer");
              if (Debug) {
                Log.e("[XmppService]", "bundle : " + bundle);
                Log.e("[XmppService]", "Call to Guard = " + calleeName);
              }
              sendGroupMessage(callout_callee, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            break;
          }
          try {
            callout_callee = bundle.getString("calleeName");
            cmd.target = callout_callee + "@" + XMPP_SERVER_IP;
            if (Debug) Log.e("[XmppService]", "Call to " + callout_callee);
            sendGroupMessage(callout_callee + "@" + XMPP_SERVER_IP, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 36:
          cmd.command = SocketCommand.CommandCode.TALK_CALLOUT_ACK;
          cmd.url = bundle.getString("previewURL");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          // Here NATType comes from settings, while cases 61 and 78 take it from the bundle.
          cmd.NATType = MySettings.sharedInstance().getInt("NatType");
          if (Debug) {
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] sender: " + bundle.getString("callerID"));
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] previewURL: " + bundle.getString("previewURL"));
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] audioStunPort: " + bundle.getInt("audioStunPort"));
            Log.e("[XmppService]", "[TALK_CALLOUT_ACK] videoStunPort: " + bundle.getInt("videoStunPort"));
          }
          try {
            if (Debug) Log.e("[XmppService]", "######## " + cmd.genJson().toString());
            sendXmppMessage(bundle.getString("callerID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 140:
          cmd.command = SocketCommand.CommandCode.TRANSMIT_STUN_DATA;
          break;
        case 45:
          if (Debug) Log.e("[XmppService]", "TALK_CALL_ANSWERED");
          cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
          // The chained assignments keep the answered endpoint in service fields as well as in
          // cmd.
          cmd.localIP = myIP = bundle.getString("localIP");
          cmd.audioStunIP = audioIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = audioPort = bundle.getInt("audioStunPort");
          cmd.videoStunIP = videoIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = videoPort = bundle.getInt("videoStunPort");
          cmd.xmppType = SocketCommand.XmppTypeCode.SINGLE;
          try {
            if (Debug) Log.e("[XmppService]", "++++++++++ callerName = " + bundle.getString("callerID"));
            sendXmppMessage(bundle.getString("callerID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 77:
          cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
          // The ack is OK only when isFirstAnswer is true. A missing key reads false and gives
          // FAIL.
          cmd.ack = bundle.getBoolean("isFirstAnswer") ? SocketCommand.AckCode.OK : SocketCommand.AckCode.FAIL;
          cmd.xmppType = SocketCommand.XmppTypeCode.SINGLE;
          try {
            sendXmppMessage(bundle.getString("xmpp_callID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 41: {
          if (Debug) Log.e("[XmppService]", "TALK_HANGUP");
          cmd.command = SocketCommand.CommandCode.TALK_HANG_UP;
          try {
            // TALK_CALLER equal to 1 means this device placed the call, so the callee is told.
            // Otherwise the caller's callerXmppFix is told. The local hang-up is forwarded even
            // when genJson fails.
            if (systemStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
              sendGroupMessage(callout_callee, cmd.genJson().toString());
            } else {
              sendGroupMessage(callerXmppFix, cmd.genJson().toString());
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          MyFirebaseMessagingService.setCallIncomingFalse();
          break;
        }
        case 37:
          cmd.command = SocketCommand.CommandCode.TALK_ENABLE_MONITOR_ACK;
          cmd.localIP = bundle.getString("localIP");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.videoLocalPort = bundle.getInt("videoLocalPort");
          cmd.videoStunIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          cmd.xmppType = SocketCommand.XmppTypeCode.GROUP;
          try {
            String calleeName = bundle.getString("calleeName");
            callout_callee = calleeName + "@" + MySettings.sharedInstance().getString("XMPPServer");
            if (Debug) {
              Log.e("[XmppService]", "bundle : " + bundle);
              Log.e("[XmppService]", "Call to Guard = " + calleeName);
            }
            sendGroupMessage(callout_callee, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 43: {
          if (Debug) Log.e("[XmppService]", "TALK_HANGUP_IGNORE");
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          MyFirebaseMessagingService.setCallIncomingFalse();
          break;
        }
        case 46: {
          cmd.command = SocketCommand.CommandCode.TALK_END_TALKING;
          if (Debug) Log.e("[XmppService]", "normal end talking");
          String callID = bundle.getString("callID");
          if (Debug) Log.e("[XmppService]", "callID = " + callID);
          // Without a callID nothing is sent and the incoming-call flag is left as it was.
          if (callID == null) {
            return;
          }
          try {
            sendXmppMessage(callID, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          MyFirebaseMessagingService.setCallIncomingFalse();
          break;
        }
        case 61: {
          if (Debug) Log.e("[XmppService]", "TALK_START_MONITOR, xmpp = " + bundle.getString("xmpp"));
          String xmpp = msg.getData().getString("xmpp", "");
          // While a stop is in progress a start only stops the phone preview. No flags are set and
          // no timers are started.
          if (systemStatus.getStatus(StatusTag.MONITOR_STOP_PROCESS) == 1) {
            Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal()).sendToTarget();
            break;
          }
          // Flags and both timers are set before the command is built. If genJson fails they stay
          // set with nothing sent.
          systemStatus.setStatus(StatusTag.MONITOR_WAIT_ACK, 1);
          systemStatus.setStatus(StatusTag.MONITOR_COMMAND_SENT, 1);
          monitorAckCountDown.start();
          monitorTimeoutCountDown.start();
          cmd.command = SocketCommand.CommandCode.START_MONITOR;
          // The resource is the text after the first "/". "a@b/res" gives "res". With no "/",
          // indexOf is -1 and the whole string is kept; an empty xmpp gives an empty resource.
          cmd.XmppResource = xmpp.substring(xmpp.indexOf("/") + 1, xmpp.length());
          cmd.localIP = bundle.getString("localIP");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.videoLocalPort = bundle.getInt("videoLocalPort");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.videoStunIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          cmd.NATType = bundle.getInt("NatType");
          // In DEMO mode the local ports are replaced by the STUN ports. The logs above therefore
          // show the final values.
          if (DEMO) {
            cmd.audioLocalPort = bundle.getInt("audioStunPort");
            cmd.videoLocalPort = bundle.getInt("videoStunPort");
          }
          if (Debug) {
            Log.e("[XmppService]", "[START_MONITOR] send xmpp msg");
            Log.e("[XmppService]", "[START_MONITOR] localIP: " + cmd.localIP);
            Log.e("[XmppService]", "[START_MONITOR] audioLocalPort: " + cmd.audioLocalPort);
            Log.e("[XmppService]", "[START_MONITOR] videoLocalPort: " + cmd.videoLocalPort);
            Log.e("[XmppService]", "[START_MONITOR] audioStunIP: " + cmd.audioStunIP);
            Log.e("[XmppService]", "[START_MONITOR] audioStunPort: " + cmd.audioStunPort);
            Log.e("[XmppService]", "[START_MONITOR] videoStunIP: " + cmd.videoStunIP);
            Log.e("[XmppService]", "[START_MONITOR] videoStunPort: " + cmd.videoStunPort);
          }
          if (DEMO && Debug) {
            Log.e("[XmppService]", "[START_MONITOR] audioLocalPort: " + cmd.audioLocalPort);
            Log.e("[XmppService]", "[START_MONITOR] videoLocalPort: " + cmd.videoLocalPort);
          }
          try {
            String sendAddress = DOOR_ADDRESS;
            // An empty or missing xmpp falls back to DOOR_ADDRESS. The resource above was still
            // taken from the empty string.
            if (!"".equals(msg.getData().getString("xmpp", ""))) {
              sendAddress = msg.getData().getString("xmpp", "");
            }
            currentMonitorXmpp = sendAddress;
            if (Debug) Log.e("[XmppService]", "sendaddress = " + sendAddress);
            sendXmppMessage(sendAddress, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case 66: {
          // && binds tighter than ||, so this breaks when no notify flag is set, or when status is
          // anything but 3. The clearing below runs only when both hold: at least one flag is set
          // and status equals 3.
          if (!TALKING_NOTIFY_FLAG && !SECURITY_NOTIFY_FLAG && !CALLHISTORY_NOTIFY_FLAG
              && !SECURITYRECORD_NOTIFY_FLAG || bundle.getInt("status") != 3) {
            break;
          }
          if (SECURITY_NOTIFY_FLAG) {
            if (Debug) Log.e("[XmppService]", "Security notify");
            Bundle notifyBundle = new Bundle();
            notifyBundle.putInt("notifyType", 3);
            if (!triggeredDevices.isEmpty() || !yaleTriggerDevices.isEmpty()) {
              triggeredDevices.clear();
              yaleTriggerDevices.clear();
            }
            Message forwardMsg = Message.obtain(talkHandler, Command.TALK_NOTIFY_ACTION.ordinal());
            forwardMsg.setData(notifyBundle);
            forwardMsg.sendToTarget();
          }
          if (TALKING_NOTIFY_FLAG) {
            // The talking notify is posted 500 ms later on a Handler bound to the current thread's
            // Looper. It reads no flags, so the reset below does not affect it.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                if (Debug) Log.e("[XmppService]", "Talking notify");
                Bundle notifyBundle = new Bundle();
                notifyBundle.putInt("notifyType", 1);
                Message forwardMsg = Message.obtain(talkHandler, Command.TALK_NOTIFY_ACTION.ordinal());
                forwardMsg.setData(notifyBundle);
                forwardMsg.sendToTarget();
              }
            }, 500L);
          }
          // The call-history notify is skipped when a security notify was already sent.
          if (!SECURITY_NOTIFY_FLAG && CALLHISTORY_NOTIFY_FLAG) {
            if (Debug) Log.e("[XmppService]", "Talking notify");
            Bundle notifyBundle = new Bundle();
            notifyBundle.putInt("notifyType", 2);
            Message forwardMsg = Message.obtain(talkHandler, Command.TALK_NOTIFY_ACTION.ordinal());
            forwardMsg.setData(notifyBundle);
            forwardMsg.sendToTarget();
          }
          if (SECURITYRECORD_NOTIFY_FLAG) {
            Intent recordIntent = new Intent("SECURITY_RECORD_NOTIFY");
            sendBroadcast(recordIntent);
          }
          // All notify flags and counters are reset and the notification IDs cancelled. Case 158
          // cancels only the first three IDs.
          SECURITY_NOTIFY_FLAG = false;
          TALKING_NOTIFY_FLAG = false;
          CALLHISTORY_NOTIFY_FLAG = false;
          SECURITYRECORD_NOTIFY_FLAG = false;
          notificationType = 0;
          missedCalls = 0;
          gasMsgNotifyCount = 0;
          notifySent = false;
          // "notification" is the value of Context.NOTIFICATION_SERVICE.
          NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
          notificationManager.cancel(123);
          notificationManager.cancel(1234);
          notificationManager.cancel(12345);
          notificationManager.cancel(123456);
          notificationManager.cancel(12346);
          break;
        }
        case 215:
          notificationType = 1;
          TALKING_NOTIFY_FLAG = true;
          isReceiveCall = true;
          break;
        // Switching to call history clears the talking flag, so a later case 66 sends type 2
        // instead of type 1.
        case 216:
          notificationType = 2;
          TALKING_NOTIFY_FLAG = false;
          CALLHISTORY_NOTIFY_FLAG = true;
          isReceiveCall = false;
          break;
        case 142: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_CALLOUT.ordinal());
          Bundle calloutBundle = new Bundle();
          // Without contactName the call goes to USER_ACCOUNT and no ContactID is put, so a later
          // getInt reads 0.
          if (bundle.getString("contactName", null) != null) {
            calloutBundle.putString("calleeName", bundle.getString("contactName"));
            calloutBundle.putInt("ContactID", bundle.getInt("ContactID"));
          } else {
            calloutBundle.putString("calleeName", USER_ACCOUNT);
          }
          forwardMsg.setData(calloutBundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 170: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_CALLOUT.ordinal());
          if (Debug) {
            Log.e("[XmppService]", "XMPP_CALL_TO_POLICE" + bundle);
            Log.e("[XmppService]", "is Forwarding : " + bundle.getBoolean("isForwarding", false));
          }
          // The incoming bundle itself is changed and forwarded, so the sender's bundle gains
          // calleeName.
          if (bundle.getBoolean("isForwarding", false)) {
            bundle.putString("calleeName", bundle.getString("XmppID"));
          } else {
            bundle.putString("calleeName", POLICE_NAME);
          }
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 164: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_CALL_ANSWERED.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 143: {
          // The hang-up is re-posted to mCommandHandler as TALK_HANGUP and handled on a later
          // turn, after the audio-off broadcast below.
          Message forwardMsg = Message.obtain(mCommandHandler, Command.TALK_HANGUP.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          intent = new Intent("SET_AUDIO_MANAGER");
          setAM = new Bundle();
          setAM.putBoolean("ON", false);
          intent.putExtras(setAM);
          sendBroadcast(intent);
          break;
        }
        case 144: {
          Message forwardMsg = Message.obtain(mCommandHandler, Command.TALK_HANGUP_IGNORE.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          intent = new Intent("SET_AUDIO_MANAGER");
          setAM = new Bundle();
          setAM.putBoolean("ON", false);
          intent.putExtras(setAM);
          sendBroadcast(intent);
          break;
        }
        case 145: {
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_ANSWER_CALL.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 78:
          if (Debug) {
            Log.e("[XmppService]", "TALK_XMPP_ANSWER_CALL, answered status = "
                + systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED));
          }
          // Answering runs in two phases keyed on TALK_CALL_ANSWERED. On 0 a bare SINGLE answered
          // message is sent and answerCallCountDown starts. On 1 the media endpoints go out as
          // GROUP, the timer is cancelled and TALK_FLOW_ONGOING is cleared. Any other value sends
          // nothing.
          if (systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 0) {
            cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
            cmd.xmppType = SocketCommand.XmppTypeCode.SINGLE;
            try {
              sendXmppMessage(bundle.getString("xmpp_callID"), cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            answerCallCountDown.start();
            break;
          }
          if (systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 1) {
            cmd.command = SocketCommand.CommandCode.TALK_CALL_ANSWERED;
            cmd.localIP = bundle.getString("localIP");
            // This phase reads the keys localVideoPort and localAudioPort. Other cases use
            // videoLocalPort and audioLocalPort, so senders must use these names here.
            cmd.videoLocalPort = bundle.getInt("localVideoPort");
            cmd.audioLocalPort = bundle.getInt("localAudioPort");
            cmd.audioStunIP = bundle.getString("audioStunIP");
            cmd.audioStunPort = bundle.getInt("audioStunPort");
            cmd.videoStunIP = bundle.getString("videoStunIP");
            cmd.videoStunPort = bundle.getInt("videoStunPort");
            cmd.xmppType = SocketCommand.XmppTypeCode.GROUP;
            cmd.NATType = bundle.getInt("NatType");
            if (Debug) {
              Log.e("[XmppService]", "Send group TALK_CALL_ANSWERED to " + bundle.getString("xmpp_callID"));
              Log.e("[XmppService]", "Nattype" + String.valueOf(bundle.getInt("NatType", 0)));
            }
            try {
              sendGroupMessage(bundle.getString("xmpp_callID"), cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            answerCallCountDown.cancel();
            systemStatus.setStatus(StatusTag.TALK_FLOW_ONGOING, 0);
          }
          break;
        case 146: {
          Bundle endBundle = msg.getData();
          // This overwrites xmpp_callID in the message's own bundle with USER_ADDRESS before
          // forwarding.
          endBundle.putString("xmpp_callID", USER_ADDRESS);
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_END_TALKING.ordinal());
          forwardMsg.setData(endBundle);
          forwardMsg.sendToTarget();
          intent = new Intent("SET_AUDIO_MANAGER");
          setAM = new Bundle();
          setAM.putBoolean("ON", false);
          intent.putExtras(setAM);
          sendBroadcast(intent);
          break;
        }
        case 159:
          // An empty account skips login. Login runs on a new thread, not on this handler's
          // thread.
          if (!"".equals(USER_ACCOUNT)) {
            new Thread(new Runnable() {
              @Override
              public void run() {
                startLogin(USER_ACCOUNT, USER_PASSWORD);
              }
            }).start();
          }
          break;
        case 160:
          disconnect();
          break;
        case 161: {
          if (Debug) {
            Log.e("[XmppService]", "CHANGE_PASSWD_OLD_PASSWD received");
            Log.e("[XmppService]", "CHANGE_PASSWD_NEW_PASSWD received");
          }
          String oldPasswd = bundle.getString("oldPasswd");
          String newPasswd = bundle.getString("newPasswd");
          cmd.command = SocketCommand.CommandCode.NEW_PASSWD_CPMS;
          cmd.oldPassword = oldPasswd;
          cmd.newPassword = newPasswd;
          // The new password is stored before the request is sent, whether or not the send
          // succeeds.
          changedPassword = newPasswd;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case 117: {
          if (Debug) Log.d("[XmppService]", "[Xmppservice] \u6536\u5230XMPP alive");
          // Ack.values()[msg.arg1].ordinal() equals arg1 but throws when arg1 is out of range. The
          // message is built even when sysHandler is null, but it is only sent if sysHandler is
          // not null.
          Message forwardMsg = Message.obtain(sysHandler, Command.XMPPSERVER_ALIVE.ordinal(),
              Ack.values()[msg.arg1].ordinal(), 0);
          if (sysHandler != null) {
            forwardMsg.sendToTarget();
          }
          break;
        }
        case 147: {
          if (systemStatus.getStatus(StatusTag.MONITOR_STOP_PROCESS) == 1) {
            break;
          }
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_START_MONITOR.ordinal());
          if (Debug) Log.e("[XmppService]", "XMPP_TALK_START_MONITOR, xmpp = " + msg.getData().getString("xmpp"));
          forwardMsg.setData(msg.getData());
          forwardMsg.sendToTarget();
          break;
        }
        case 148: {
          if (Debug) Log.e("[XmppService]", "XMPP_MONITOR_BEGIN");
          systemStatus.setStatus(StatusTag.MONITORING, 1);
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_MONITOR_BEGIN.ordinal(), msg.obj);
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 149:
          Message.obtain(talkHandler, Command.TALK_SET_MONITOR_SURFACE.ordinal(), msg.obj).sendToTarget();
          break;
        case 150:
          Message.obtain(talkHandler, Command.TALK_SET_REMOTE_VIEW.ordinal(), msg.obj).sendToTarget();
          break;
        case 151:
          Message.obtain(talkHandler, Command.TALK_TALKVIEWSTART.ordinal()).sendToTarget();
          break;
        case 217:
          Message.obtain(talkHandler, Command.XMPP_START_TALK_TO_GUARD_WITH_VIDEO.ordinal()).sendToTarget();
          break;
        case 152:
          if (Debug) Log.e("[XmppService]", "Stop monitor, monitoring = " + systemStatus.getStatus(StatusTag.MONITORING));
          // MONITOR_STOP_PROCESS stays 1 only while this case runs. Cases 61 and 147 turn away a
          // start while it is set. Both it and MONITOR_START_PROCESS are cleared at the end,
          // whichever branch ran.
          systemStatus.setStatus(StatusTag.MONITOR_STOP_PROCESS, 1);
          // During a start, what is undone depends on how far the start got. If the ack is awaited
          // or the command was sent, the preview is stopped and STOP_MONITOR is sent. If only the
          // preview was initialised, the preview is stopped and nothing is sent. Otherwise nothing
          // happens. Outside a start, the preview is always stopped and STOP_MONITOR sent.
          if (systemStatus.getStatus(StatusTag.MONITOR_START_PROCESS) == 1) {
            if (systemStatus.getStatus(StatusTag.MONITOR_WAIT_ACK) == 1) {
              Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
              cmd.command = SocketCommand.CommandCode.STOP_MONITOR;
              try {
                // stopTarget defaults to DOOR_ADDRESS when the bundle lacks it.
                String stopTarget = msg.getData().getString("stopTarget", DOOR_ADDRESS);
                if (Debug) Log.e("[XmppService]", "Stop monitor,  sender address = " + stopTarget);
                sendXmppMessage(stopTarget, cmd.genJson().toString());
              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else if (systemStatus.getStatus(StatusTag.MONITOR_COMMAND_SENT) == 1) {
              systemStatus.setStatus(StatusTag.MONITOR_COMMAND_SENT, 0);
              Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
              cmd.command = SocketCommand.CommandCode.STOP_MONITOR;
              try {
                String stopTarget = msg.getData().getString("stopTarget", DOOR_ADDRESS);
                if (Debug) Log.e("[XmppService]", "Stop monitor,  sender address = " + stopTarget);
                sendXmppMessage(stopTarget, cmd.genJson().toString());
              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else if (systemStatus.getStatus(StatusTag.MONITOR_PREVIEW_INIT) == 1) {
              Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
            }
          } else {
            Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal(), msg.obj).sendToTarget();
            cmd.command = SocketCommand.CommandCode.STOP_MONITOR;
            try {
              String stopTarget = msg.getData().getString("stopTarget", DOOR_ADDRESS);
              if (Debug) Log.e("[XmppService]", "Stop monitor,  sender address = " + stopTarget);
              sendXmppMessage(stopTarget, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          systemStatus.setStatus(StatusTag.MONITOR_STOP_PROCESS, 0);
          systemStatus.setStatus(StatusTag.MONITOR_START_PROCESS, 0);
          break;
        case 153:
          cmd.command = SocketCommand.CommandCode.SBOX_REGISTER;
          cmd.id = DEVICE_NICKNAME;
          cmd.machineType = SocketCommand.MachineTypeCode.INDOOR;
          if (Debug) Log.e("[XmppService]", "send SBOX register");
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case 154:
          cmd.command = SocketCommand.CommandCode.SBOX_STATUS;
          if (Debug) Log.e("[XmppService]", "send SBOX status");
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case 166:
          cmd.command = SocketCommand.CommandCode.UPDATE_DIDO_STATUS;
          if (msg.obj != null) {
            cmd.didoStatus = (JSONObject) msg.obj;
          }
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 155:
          cmd.command = SocketCommand.CommandCode.SECURITY_MODE;
          cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
          // msg.obj must be a SecurityModeCode, or the cast throws ClassCastException.
          cmd.securityMode = (SocketCommand.SecurityModeCode) msg.obj;
          if (Debug) Log.e("[XmppService]", " send SBOX security mode");
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case 156:
          if (Debug) Log.e("[XmppService]", "XMPP_RELOAD_SETTINGS ");
          readConfig();
          disconnect();
          mXMPPConnectStatus = false;
          intent = new Intent("XMPP_OFFLINE");
          // reason is a shared Bundle, and putString overwrites the reason left by an earlier
          // broadcast.
          reason.putString("reason", "Account Change");
          intent.putExtras(reason);
          sendBroadcast(intent);
          break;
        case 157:
          if (Debug) Log.e("[XmppService]", "^^^^^ activityStatus = " + activityStatus);
          // A login or offline broadcast goes out only when the activity status changes, chosen by
          // the current connection flag.
          if (activityStatus != bundle.getInt("status")) {
            if (mXMPPConnectStatus) {
              intent = new Intent("XMPP_LOGIN");
              reason.putString("reason", "");
              intent.putExtras(reason);
              sendBroadcast(intent);
            } else {
              intent = new Intent("XMPP_OFFLINE");
              reason.putString("reason", "");
              intent.putExtras(reason);
              sendBroadcast(intent);
            }
          }
          if (bundle.getInt("status") != activityStatus) {
            activityStatus = bundle.getInt("status");
          }
          if (talkHandler != null) {
            Message forwardMsg = Message.obtain(talkHandler, Command.TALK_UPDATE_ACTIVITY_STATUS.ordinal());
            forwardMsg.setData(bundle);
            forwardMsg.sendToTarget();
            if (Debug) Log.e("[XmppService]", "^^^^^^^^ notifyType = " + notificationType);
          }
          break;
        case 158: {
          notificationType = 0;
          missedCalls = 0;
          notifySent = false;
          NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
          notificationManager.cancel(123);
          notificationManager.cancel(1234);
          notificationManager.cancel(12345);
          break;
        }
        case 165:
          if (Debug) Log.e("[XmppService]", "XMPP_CREATE_LOGIN_INFO ");
          readConfig();
          // A 10-character random resource is generated only when none is set, then saved under
          // XMPPResource.
          if ("".equals(XmppResource)) {
            XmppResource = StringUtils.randomString(10);
            if (Debug) Log.e("[XmppService]", "resource = " + XmppResource);
            MySettings.sharedInstance().putString("XMPPResource", XmppResource);
          }
          disconnect();
          break;
        case 167:
          cmd.command = SocketCommand.CommandCode.SBOX_XMPP_CALLOUT;
          if (Debug) Log.e("[XmppService]", " let outdoor call for debug");
          try {
            // The fixed resource suffix is appended to the account's bare address. Case 206 uses
            // the same address.
            String doorAddress = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/qD3JcGF38q";
            sendXmppMessage(doorAddress, cmd.genJson().toString());
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
            Log.e("[XmppService]", "door");
          } catch (JSONException e) {
          }
          break;
        case 168: {
          Bundle lostFocusBundle = msg.getData();
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP_LOST_FOCUS.ordinal());
          forwardMsg.setData(lostFocusBundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 75:
          if (Debug) Log.e("[XmppService]", "TALK_HANGUP_LOST_FOCUS, COMMAND ONLY");
          cmd.command = SocketCommand.CommandCode.TALK_HANG_UP;
          try {
            // The break inside try leaves the switch. The non-caller path here uses callerXmppId,
            // not callerXmppFix as case 41 does, and a JSON failure is silently dropped.
            if (systemStatus.getStatus(StatusTag.TALK_CALLER) == 1) {
              sendGroupMessage(callout_callee, cmd.genJson().toString());
              break;
            }
            sendGroupMessage(callerXmppId, cmd.genJson().toString());
          } catch (JSONException e) {
          }
          break;
        case 169:
          cmd.command = SocketCommand.CommandCode.CPMS_ALERT;
          cmd.alertID = "Indoor";
          // alertType indexes AlertTypeCode.values(). A missing key gives 0, the first constant.
          // An out-of-range value throws.
          cmd.alertType = SocketCommand.AlertTypeCode.values()[bundle.getInt("alertType")];
          cmd.alertName = resources.getString(R.string.kidnap_alarm_name);
          cmd.xmppID = USER_ACCOUNT + "@" + XMPP_SERVER_IP;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The same cmd is resent with only the command changed, so the SBOX receives all the
          // alert fields set above.
          cmd.command = SocketCommand.CommandCode.SBOX_SOS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 171:
          if (Debug) Log.e("[XmppService]", "XMPP ask download contact");
          if (Debug) {
            Log.e("[XmppService]", "ask contact download address");
            Log.e("[XmppService]", "super_xmpp_address = " + SUPER_XMPP_ADDRESS);
          }
          cmd.command = SocketCommand.CommandCode.CPMS_ASK_CONTACT;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 172:
          if (Debug) Log.e("[XmppService]", "XMPP ask download info");
          if (Debug) {
            Log.e("[XmppService]", "ask download info address");
            Log.e("[XmppService]", "super_xmpp_address = " + SUPER_XMPP_ADDRESS);
          }
          cmd.command = SocketCommand.CommandCode.CPMS_ASK_DOWNLOAD_INFO;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 173: {
          cmd.command = SocketCommand.CommandCode.OPEN_DOOR;
          String targetDevice = bundle.getString("targetDevice", "");
          // The target must contain "/"; otherwise no OPEN_DOOR is sent, though the Yale step
          // below still runs.
          if (!targetDevice.equals("") && targetDevice.contains("/")) {
            cmd.XmppResource = targetDevice.substring(targetDevice.indexOf("/") + 1, targetDevice.length());
            if (Debug) Log.e("[XmppService]", "open Device = " + targetDevice);
            try {
              sendXmppMessage(targetDevice, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          // A Yale unlock is sent only while DDLOutdoorUnlock is NONE. Setting it to DOOR and
          // starting the block timer makes repeat requests send nothing. cmd is reused, so the
          // XmppResource set above also goes out with DDL_UNLOCK_DOOR.
          if (MySettings.sharedInstance().getBoolean("Yale")
              && DDLOutdoorUnlock == SocketCommand.MachineTypeCode.NONE) {
            cmd.command = SocketCommand.CommandCode.DDL_UNLOCK_DOOR;
            cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.DOOR;
            yaleOUTDOORUnlockBlock.start();
            if (Debug) Log.e("[XmppService]", "open yale lock");
            try {
              sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          break;
        }
        case 174:
          cmd.command = SocketCommand.CommandCode.OPEN_DOOR;
          // The resource is filled only when the address has a "/". The OPEN_DOOR send happens
          // either way.
          if (callerFullAddress != null && !callerFullAddress.equals("") && callerFullAddress.contains("/")) {
            cmd.XmppResource = callerFullAddress.substring(callerFullAddress.indexOf("/") + 1, callerFullAddress.length());
          }
          if (Debug) Log.e("[XmppService]", "open device when talking = " + callerFullAddress);
          try {
            sendXmppMessage(callerFullAddress, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          if (MySettings.sharedInstance().getBoolean("Yale")
              && DDLOutdoorUnlock == SocketCommand.MachineTypeCode.NONE) {
            cmd.command = SocketCommand.CommandCode.DDL_UNLOCK_DOOR;
            cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.DOOR;
            yaleOUTDOORUnlockBlock.start();
            if (Debug) Log.e("[XmppService]", "open yale lock");
            try {
              sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          break;
        case 123:
          cmd.command = SocketCommand.CommandCode.CPMS_NEWMESSAGE;
          if (Debug) Log.e("[XmppService]", "Ask CPMS new message");
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 175:
          // The flag is set before the send and the timer is started after it, so the timer runs
          // even if genJson fails.
          systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 1);
          cmd.command = SocketCommand.CommandCode.DIDO_DETECTION;
          if (msg.getData().getString("settingMode", "").equals("Home")) {
            cmd.securityMode = SocketCommand.SecurityModeCode.HOME;
          } else {
            cmd.securityMode = SocketCommand.SecurityModeCode.LEAVE;
          }
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          DIDODetectCountDown.start();
          if (Debug) Log.e("[XmppService]", "Ask CPMS new message");
          break;
        case 176:
          cmd.command = SocketCommand.CommandCode.DIDO_DETECTION;
          if (msg.getData().getString("securityMode", "").equals("Home")) {
            cmd.securityMode = SocketCommand.SecurityModeCode.HOME;
          } else {
            cmd.securityMode = SocketCommand.SecurityModeCode.LEAVE;
          }
          try {
            // Invalid settingData leaves DIDODetection unset, but the request is still sent and
            // the timer started.
            cmd.DIDODetection = new JSONObject(msg.getData().getString("settingData"));
          } catch (JSONException e) {
          }
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          responseCountDown.start();
          if (Debug) Log.e("[XmppService]", "Ask CPMS new message");
          break;
        case 177:
          cmd.command = SocketCommand.CommandCode.SECURITY_RECORD;
          responseCountDown.start();
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 178:
          cmd.command = SocketCommand.CommandCode.CPMS_GetMonitorList;
          monitorDeviceCountDown.start();
          systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 1);
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 162:
          mCPMSCheckFail = false;
          CPMSLoginCheck();
          break;
        case 179:
          cmd.command = SocketCommand.CommandCode.CALL_ELEVATOR;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 218:
          cmd.command = SocketCommand.CommandCode.ONE_SHOT;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 180:
          cmd.command = SocketCommand.CommandCode.UPDATE_DIDO_STATUS;
          systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK, 1);
          eHomeAckCountDown.start();
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 183:
          Message.obtain(talkHandler, Command.TALK_REFRESH_CALL.ordinal()).sendToTarget();
          break;
        case 86:
          cmd.command = SocketCommand.CommandCode.TALK_XMPP_REFRESH_CALL;
          cmd.localIP = bundle.getString("localIP");
          cmd.audioLocalPort = bundle.getInt("audioLocalPort");
          cmd.videoLocalPort = bundle.getInt("videoLocalPort");
          cmd.audioStunIP = bundle.getString("audioStunIP");
          cmd.audioStunPort = bundle.getInt("audioStunPort");
          cmd.videoStunIP = bundle.getString("videoStunIP");
          cmd.videoStunPort = bundle.getInt("videoStunPort");
          if (Debug) {
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] send xmpp msg");
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] localIP: " + bundle.getString("localIP"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioLocalPort: " + bundle.getInt("audioLocalPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoLocalPort: " + bundle.getInt("videoLocalPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioStunIP: " + bundle.getString("audioStunIP"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioStunPort: " + bundle.getInt("audioStunPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoStunIP: " + bundle.getString("videoStunIP"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoStunPort: " + bundle.getInt("videoStunPort"));
            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] CallerID: " + bundle.getString("callerID"));
          }
          try {
            sendXmppMessage(bundle.getString("callerID"), cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 181:
          cmd.command = SocketCommand.CommandCode.SECURITY_MODE;
          cmd.securityRemoveFail = Boolean.TRUE;
          cmd.deviceName = Build.MODEL;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 182:
          cmd.command = SocketCommand.CommandCode.SECURITY_MODE;
          cmd.securityDeactivateFail = Boolean.TRUE;
          cmd.deviceName = Build.MODEL;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 185:
          if (Debug) Log.e("[XmppService]", "Ask Yale lock status");
          cmd.command = SocketCommand.CommandCode.DDL_ASK_DOOR_STATUS;
          cmd.machineType = SocketCommand.MachineTypeCode.SBOX;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          yaleSboxWaitAck.start();
          // The same cmd is reused, so the door request differs from the SBOX one only in
          // machineType. Each gets its own wait timer.
          cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
          try {
            sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          yaleOutdoorWaitAck.start();
          break;
        case 186:
          cmd.command = SocketCommand.CommandCode.DDL_UNLOCK_DOOR;
          // Only a doorType equal to the enum name "SBOX" takes this path. A missing or other
          // value unlocks the outdoor lock.
          if (SocketCommand.MachineTypeCode.SBOX.name().equals(bundle.getString("doorType"))) {
            if (Debug) Log.e("[XmppService]", "Yale unlock SBOX");
            // While DDLSBOXUnlock is not NONE, repeat SBOX unlocks send nothing and start no
            // timers.
            if (DDLSBOXUnlock == SocketCommand.MachineTypeCode.NONE) {
              if (Debug) Log.e("[XmppService]", "Yale unlock SBOX not BLOCK");
              DDLSBOXUnlock = SocketCommand.MachineTypeCode.SBOX;
              yaleSBOXUnlockBlock.start();
              cmd.machineType = SocketCommand.MachineTypeCode.SBOX;
              try {
                sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
              } catch (JSONException e) {
                e.printStackTrace();
              }
              // The SBOX and outdoor paths share the YALE_WAIT_UNLOCK_ACK flag.
              systemStatus.setStatus(StatusTag.YALE_WAIT_UNLOCK_ACK, 1);
              yaleSBOXUnlockAckCountDown.start();
            }
            break;
          }
          if (Debug) Log.e("[XmppService]", "Yale unlock OUTDOOR");
          if (DDLOutdoorUnlock == SocketCommand.MachineTypeCode.NONE) {
            if (Debug) Log.e("[XmppService]", "Yale unlock OUTDOOR not BLOCK");
            DDLOutdoorUnlock = SocketCommand.MachineTypeCode.DOOR;
            yaleOUTDOORUnlockBlock.start();
            cmd.machineType = SocketCommand.MachineTypeCode.DOOR;
            try {
              sendXmppMessage(DOOR_ADDRESS, cmd.genJson().toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            systemStatus.setStatus(StatusTag.YALE_WAIT_UNLOCK_ACK, 1);
            yaleOutdoorUnlockAckCountDown.start();
          }
          break;
        case 189:
          if (Debug) Log.e("[XmppService]", "Ask smart home status");
          cmd.command = SocketCommand.CommandCode.GET_SMART_TALK_STATUS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 190: {
          if (Debug) Log.e("[XmppService]", "Set smart home status");
          cmd.command = SocketCommand.CommandCode.SET_SMART_TALK_STATUS;
          JSONObject statusObject = new JSONObject();
          try {
            // bundle.get returns Object. org.json's put with a null value removes the key, so
            // missing bundle entries are left out. A put failure is swallowed, and the partial
            // object is still sent.
            statusObject.put("ID", bundle.get("deviceID"));
            statusObject.put("Status", bundle.get("deviceStatus"));
          } catch (JSONException e) {
          }
          JSONArray statusArray = new JSONArray();
          statusArray.put(statusObject);
          cmd.smartTalkStatus = statusArray;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case 191:
          startSmartHomePolling(true);
          break;
        case 192:
          startSmartHomePolling(false);
          break;
        case 193: {
          if (Debug) Log.e("[XmppService]", "Set smart home schedule");
          cmd.command = SocketCommand.CommandCode.SET_SMART_TALK_SCHEDULE;
          cmd.id = bundle.getString("deviceID");
          JSONObject scheduleObject = new JSONObject();
          try {
            // Missing schedule keys are omitted the same way, since put with null removes the key.
            scheduleObject.put("ID", bundle.get("deviceID"));
            scheduleObject.put("OpenTime1", bundle.get("openTime1"));
            scheduleObject.put("OpenEnable1", bundle.get("openEnable1"));
            scheduleObject.put("CloseTime1", bundle.get("closeTime1"));
            scheduleObject.put("CloseEnable1", bundle.get("closeEnable1"));
            scheduleObject.put("OpenTime2", bundle.get("openTime2"));
            scheduleObject.put("OpenEnable2", bundle.get("openEnable2"));
            scheduleObject.put("CloseTime2", bundle.get("closeTime2"));
            scheduleObject.put("CloseEnable2", bundle.get("closeEnable2"));
            scheduleObject.put("OpenTime3", bundle.get("openTime3"));
            scheduleObject.put("OpenEnable3", bundle.get("openEnable3"));
            scheduleObject.put("CloseTime3", bundle.get("closeTime3"));
            scheduleObject.put("CloseEnable3", bundle.get("closeEnable3"));
          } catch (JSONException e) {
          }
          JSONArray scheduleArray = new JSONArray();
          scheduleArray.put(scheduleObject);
          cmd.smartTalkStatus = scheduleArray;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case 17:
          // Unlike case 178, the list-request flags are set only after a successful send, and a
          // separate QR code timeout is used.
          cmd.command = SocketCommand.CommandCode.CPMS_GetMonitorList;
          GetQRCodeDeviceTimeoutCountDown.start();
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
            systemStatus.setStatus(StatusTag.ASK_DEVICE_LIST, 1);
            systemStatus.setStatus(StatusTag.SECURITY_QRCDOE_GETDEVICE_PROCESS, 1);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 19:
          askQRCodeTimeoutCountDown.start();
          systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING, 1);
          if (Debug) {
            Log.e("[XmppService]", "Command = SEND_QRCODE_TO_DOOR");
            Log.e("[XmppService]", "sendAddressResouce: " + bundle.getString("sendAddress", ""));
            Log.e("[XmppService]", "QRCode String = " + msg.getData().getString("QRCode", ""));
          }
          cmd.command = SocketCommand.CommandCode.SEND_QRCODE_TO_DOOR;
          cmd.DeviceXMPPId = bundle.getString("sendAddress", "");
          cmd.QRCode = msg.getData().getString("QRCode", "");
          try {
            // sendAddress is read without a default and may be null, while DeviceXMPPId above
            // falls back to "".
            String sendAddress = msg.getData().getString("sendAddress");
            currentQRCodeXmpp = sendAddress;
            sendXmppMessage(sendAddress, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 18:
          askQRCodeTimeoutCountDown.start();
          systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING, 1);
          if (Debug) {
            Log.e("[XmppService]", "Command = ASK_QRCODE_FROM_CPMS");
            Log.e("[XmppService]", "ask device XMPPID = " + bundle.getString("DeviceXMPPId", ""));
          }
          cmd.command = SocketCommand.CommandCode.ASK_QRCODE_FROM_CPMS;
          cmd.DeviceXMPPId = bundle.getString("DeviceXMPPId", "");
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 194:
          cmd.command = SocketCommand.CommandCode.REGISTER_XMPP;
          cmd.account = MySettings.sharedInstance().getString("CPMSAccount");
          cmd.alias = Build.MODEL;
          cmd.xmppRes = XmppResource;
          cmd.token = bundle.getString("token");
          // USER_ADDRESS must contain "/". Otherwise indexOf returns -1 and substring(0, -1)
          // throws StringIndexOutOfBoundsException. For example, "user@host/res" gives the bare ID
          // "user@host".
          cmd.xmppID = USER_ADDRESS.substring(0, USER_ADDRESS.indexOf("/"));
          cmd.deviceType = SocketCommand.DeviceTypeCode.android;
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 195:
          cmd.command = SocketCommand.CommandCode.UNREGISTER_XMPP;
          cmd.xmppRes = XmppResource;
          cmd.token = bundle.getString("token");
          // Same bare-ID rule as registration: USER_ADDRESS must hold a "/", or substring throws.
          cmd.xmppID = USER_ADDRESS.substring(0, USER_ADDRESS.indexOf("/"));
          try {
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 196: {
          if (Debug) Log.e("[XmppService]", "XMPP_BACKGROUND_TALK");
          // NatType and the own address are added to the push bundle before it is forwarded as an
          // incoming call.
          bundle.putInt("NatType", MySettings.sharedInstance().getInt("NatType"));
          bundle.putString("xmpp_ownID", USER_ADDRESS);
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_INCOMING_CALL.ordinal());
          forwardMsg.setData(bundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 197: {
          Bundle hangupBundle = new Bundle();
          if (Debug) Log.e("[XmppService]", "XMPP_BACKGROUND_HANGUP");
          // A background hang-up acts only while ringing and not yet talking. In every other state
          // the message is dropped.
          if (systemStatus.getStatus(StatusTag.TALK_TALKING) == 1
              || systemStatus.getStatus(StatusTag.TALK_RINGING) == 0) {
            break;
          }
          if (systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1) {
            hangupBundle.putBoolean("HasVideo", true);
          }
          Message forwardMsg = Message.obtain(talkHandler, Command.TALK_HANGUP_IN_BACKGROUND.ordinal());
          forwardMsg.setData(hangupBundle);
          forwardMsg.sendToTarget();
          break;
        }
        case 206: {
          cmd.command = SocketCommand.CommandCode.SBOX_XMPP_CALLOUT_HANGUP;
          String doorAddress = USER_ACCOUNT + "@" + XMPP_SERVER_IP + "/qD3JcGF38q";
          // xmppType and deviceType are set to null explicitly before genJson.
          cmd.xmppType = null;
          cmd.deviceType = null;
          try {
            sendXmppMessage(doorAddress, cmd.genJson().toString());
            sendXmppMessage(SUPER_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case 209:
          Log.d("[XmppService]", "send SET_EHOMEBOX_STATUS command(93)");
          cmd.command = SocketCommand.CommandCode.SET_EHOMEBOX_STATUS;
          // msg.obj must be a JSONArray.
          cmd.EHomeBoxStatus = (JSONArray) msg.obj;
          try {
            sendXmppMessage(ANYONE_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 210:
          if (Debug) Log.e("[XmppService]", "send get ehomebox device status");
          cmd.command = SocketCommand.CommandCode.GET_EHOMEBOX_STATUS;
          systemStatus.setStatus(StatusTag.EHOMEBOX_WAIT_ACK, 1);
          try {
            sendXmppMessage(ANYONE_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 214:
          if (Debug) Log.e("[XmppService]", "send get smart meter device status");
          cmd.command = SocketCommand.CommandCode.SMART_METER_REQUEST;
          systemStatus.setStatus(StatusTag.SMART_METER_WAIT_ACK, 1);
          // The smart meter action is passed in arg1, not in the bundle.
          cmd.SmartMeterAction = msg.arg1;
          try {
            sendXmppMessage(ANYONE_XMPP_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 211:
          try {
            // msg.obj must be a ready-built SocketCommand. It is sent to USER_ACCOUNT as given,
            // with no server part appended.
            sendXmppMessage(USER_ACCOUNT, ((SocketCommand) msg.obj).genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 212:
          if (Debug) Log.e("[XmppService]", "send get ehomebox schedule");
          cmd.command = SocketCommand.CommandCode.GET_EHOME_SCHEDULE;
          try {
            sendXmppMessage(USER_ACCOUNT, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 213:
          Log.d("[XmppService]", "send DELETE_EHOME_SCHEDULE command(117)");
          cmd.command = SocketCommand.CommandCode.DELETE_EHOME_SCHEDULE;
          // msg.obj must be a Long.
          cmd.timeStamp = (Long) msg.obj;
          try {
            sendXmppMessage(USER_ACCOUNT, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 207:
          if (Debug) Log.d("[XmppService]", "Send command 138 to get gas valve status");
          cmd.command = SocketCommand.CommandCode.ASK_GASCONTROL_STATUS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case 208:
          if (Debug) Log.d("[XmppService]", "Send command 139 to get gas valve status");
          cmd.command = SocketCommand.CommandCode.TURN_OFF_GAS;
          try {
            sendXmppMessage(SBOX_ADDRESS, cmd.genJson().toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        default:
          break;
      }
    }
  }

  public enum TaskTag {
    CPMS_REGISTER, CPMS_ALIVE, CPMS_NEWMESSAGE, OUTDOOR_CONNECT, OUTDOOR_ALIVE,
    SIP_CONNECT, SIPSERVER_ALIVE, XMPP_CONNECT, XMPPSERVER_ALIVE, SBOX_REGISTER, SBOX_STATUS
  }
}
