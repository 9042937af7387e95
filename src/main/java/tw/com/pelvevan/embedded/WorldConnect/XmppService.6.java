package tw.com.pelvevan.embedded.WorldConnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;
import tw.com.pelvevan.embedded.WorldConnect.xmpp.GasCtrlMessage;

public class XmppService extends Service {

    private String USER_ADDRESS;
    public static CommandHandler mCommandHandler;
    public static SystemStatus systemStatus = new SystemStatus();

    private static int gasMsgNotifyCount = 0;
    private static boolean isReceiveCall = false;
    public static LinkedHashMap<String, Boolean> triggeredDevices = new LinkedHashMap<>();
    public static LinkedHashMap<String, Boolean> yaleTriggerDevices = new LinkedHashMap<>();
    public static LinkedList<String> receivedTalkCallout = new LinkedList<>();
    public static CallRecordData mCurrentCallRecord = new CallRecordData(null, null, null, null, null, null, null, null);

    private String senderXmppResource;
    private String NEW_BUILDING_DOOR_NAME;
    private Handler talkHandler;
    private boolean DEMO;
    private Resources resources;
    public static int activityStatus = 0;
    public static boolean needTriggerSound = false;
    private boolean TALKING_NOTIFY_FLAG;
    private boolean CALLHISTORY_NOTIFY_FLAG;
    private boolean SECURITYRECORD_NOTIFY_FLAG;
    String audioStunIP;
    String videoStunIP;
    int audioStunPort;
    int videoStunPort;
    String localIP;
    int localAudioPort;
    int localVideoPort;
    private String currentTimeInMilli;
    CallRecordDBHelper callRecordDBHelper;
    private String callerFullAddress;
    private String callerXmppFix;
    private String callerXmppId;
    private String IncomingContactName;
    String currentMonitorXmpp;
    String currentQRCodeXmpp;
    private int notificationType;
    private Date previousTime;
    private String BUILDING_INTERCOM_NAME;
    private String BUILDING_DOOR_NAME;
    private String EMERGENCY_INTERCOM_NAME;
    private String POLICE_NAME;
    private String ANYONE_XMPP_ADDRESS;
    private boolean Debug;
    private String changedPassword;
    private ArrayList<CallRecordData> mCallRecordList;
    private MyFirebaseMessagingService myFirebase;
    Intent intent;

    CountDownTimer yaleSboxWaitAck;
    CountDownTimer yaleOutdoorWaitAck;
    CountDownTimer responseCountDown;
    CountDownTimer DIDODetectCountDown;
    CountDownTimer monitorDeviceCountDown;
    CountDownTimer monitorAckCountDown;
    CountDownTimer eHomeAckCountDown;
    CountDownTimer monitorTimeoutCountDown;
    CountDownTimer GetQRCodeDeviceTimeoutCountDown;
    CountDownTimer askQRCodeTimeoutCountDown;
    CountDownTimer gasCtrlMsgRingCountDown;

    private class MyChatMessageListener implements ChatMessageListener {

        @Override
        public void processMessage(Chat chat, final org.jivesoftware.smack.packet.Message message) {
            if(message!=null){
                // 系統通知關閉 + APP 不在前景時，不處理 XMPP 訊息，return
                if(isSystemNotificationEnabled() == false &&
                   XmppService.activityStatus == 3 &&
                   MyFirebaseMessagingService.isAppAtForeground() == false){
                    return;
                }
            } else {
                return;
            }

            Bundle b;
            Bundle b2;
            String contactName = message.getFrom();
            String messageBody = message.getBody();
            callerXmppId = contactName.substring(0, contactName.indexOf("/"));
            String callerName = callerXmppId.substring(0, callerXmppId.indexOf("@"));
            senderXmppResource = contactName.substring(contactName.indexOf("/") + 1, contactName.length());

            if (contactName.equals(USER_ADDRESS)) {
                if (Debug) {
                    Log.e("[XmppService]", "received self message");
                }
                return;
            }
            if (Debug) {
                Log.e("[XmppService]", "senderResource = " + senderXmppResource);
            }
            b = new Bundle();
            String strDate = "";
            Date currentTime = new Date(System.currentTimeMillis());
            DelayInformation inf = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
            try {
                Date stamp = inf.getStamp();
                Date sTime = new Date(stamp.getTime());
                strDate = "" + sTime;
                Long sTimeInMilli = sTime.getTime() ;
                Long cTimeInMilli = currentTime.getTime();
                if (Debug) {
                    Log.d("[XmppService]", "[GroupChatMsgListener] Sender:" + contactName);
                }
                if (((cTimeInMilli - sTimeInMilli) < 10000) && Debug) {
                    Log.d("[XmppService]", "[GroupChatMsgListener] " + strDate + " received message : " + messageBody);
                }
            } catch (NullPointerException e) {
                // no delay information: the message is an instant one
                if (Debug) {
                    Log.d("[XmppService]", "[GroupChatMsgListener] " + currentTime + " received instant message : " + messageBody);
                }
            }
            SocketCommand sc = new SocketCommand();
            SocketCommand sc_ack = new SocketCommand();
            try {
                sc.parseJson(new JSONObject(messageBody));

                if (contactName == null) {
                    if (Debug) {
                        Log.e("[XmppService]", "mChatSender == null");
                    }
                }
                if (contactName != null) {
                    if (contactName.equals(USER_ADDRESS)) {
                        if (Debug) {
                            Log.e("[XmppService]", "self message");
                        }
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Debug) {
                Log.e("[XmppService]", "$$$ command = " + sc.command);
            }

            // XMPP_COMMAND 只有 Debug 模式才會送
            if (Debug == true) {
                Bundle b_xmpp_command = new Bundle();
                b_xmpp_command.putString("command", SocketCommand.CommandCode.getById(sc.command.ordinal()));
                b_xmpp_command.putString("sender", contactName);
                Intent send_xmpp_command_Intent = new Intent("XMPP_COMMAND");
                send_xmpp_command_Intent.putExtras(b_xmpp_command);
                sendBroadcast(send_xmpp_command_Intent);
            }

            if(MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD")) {
                if(sc.command.ordinal() != SocketCommand.CommandCode.NEW_PASSWD_CPMS.ordinal()) {

                    if(Debug) {
                        Log.e("[XmppService]", "NeedChangePWD "+MySettings.sharedInstance().getBoolean("CPMSNeedResetPWD"));
                        Log.e("[XmppService]", "XMPP Command "+sc.command.name());
                    }

                    return;
                }
            }

            DiDo dido = DiDo.getInstance();
            switch (sc.command) {
                case DIDO_TRIGGER:
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(sc.didoName, sc.didoStatus, null);
                        if (activityStatus == 3) {
                            if (Debug) {
                                Log.e("[XmppService]", "**** get Security trigger");
                            }
                            b.putString("DeviceStatus", messageBody);
                            intent = new Intent("SECURITY_TRIGGER");
                            intent.putExtras(b);
                            XmppService.this.sendBroadcast(intent);
                            needTriggerSound = true;
                        }
                    }
                    break;
                case DIDO_DETECTION:
                    if (Debug) {
                        Log.e("[XmppService]", "get Dido response = " + sc.DIDODetection);
                    }
                    if (senderXmppResource.contains("SBox") && systemStatus.getStatus(StatusTag.SBOX_ASK_DIDO_DETECTION) == 1) {
                        systemStatus.setStatus(StatusTag.SBOX_ASK_DIDO_DETECTION, 0);
                        DIDODetectCountDown.cancel();
                        if(MySettings.sharedInstance().getBoolean("modified")) break;
                        if (sc.DIDODetection != null) {
                            Intent didoResponseIntent = new Intent("DIDO_RESPONSE");
                            b2 = new Bundle();
                            b2.putString("data", messageBody);
                            b2.putString("getResponseOK", "OK");
                            didoResponseIntent.putExtras(b2);
                            sendBroadcast(didoResponseIntent);
                        }
                    }
                    break;
                case SECURITY_RECORD:
                    if (senderXmppResource.contains("SBox")) {
                        responseCountDown.cancel();
                        if (Debug) {
                            Log.e("[XmppService]", "get security record " + messageBody);
                        }
                        Intent securityRecordIntent = new Intent("SECURITY_RECORD");
                        Bundle securityRecordBundle = new Bundle();
                        securityRecordBundle.putString("securityRecord", messageBody);
                        securityRecordIntent.putExtras(securityRecordBundle);
                        sendBroadcast(securityRecordIntent);
                    }
                    break;
                case SECURITY_MODE:
                    if (senderXmppResource.contains("SBox")) {
                        if (Debug) {
                            Log.e("[XmppService]", "**** get Security mode");
                        }
                        dido.loadDevices(null, null, sc.monitoringDIDO);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("UPDATE_SECURITY_MODE");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);
                    }
                    break;

                case SBOX_REGISTER:
                    if (Debug) {
                        Log.e("[XmppService]", "*************** get response");
                    }
                    if (senderXmppResource.contains("SBox")) {
                        if (Debug) {
                            Log.e("[XmppService]", "*************** Real SBOX response");
                        }
                        dido.loadDevices(sc.didoName, sc.didoStatus, sc.monitoringDIDO);

                        systemStatus.setStatus(StatusTag.SBOX_REGISTERED, 1);
                        systemStatus.setStatus(StatusTag.SBOX_ALIVE, 1);
                        previousTime = new Date(System.currentTimeMillis());

                        MySettings.sharedInstance().putString("SBOXWeb",sc.webAddress);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("UPDATE_SECURITY");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);

                        SBoxStatus();
                    }
                    break;
                case SBOX_STATUS:
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(sc.didoName, sc.didoStatus, sc.monitoringDIDO);

                        previousTime = new Date(System.currentTimeMillis());
                        if (Debug) {
                            Log.e("[XmppService]", "**** get SBOX status = " + messageBody);
                        }
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("UPDATE_SECURITY");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);
                    }
                    break;
                case UPDATE_DIDO_NAME:
                    if (Debug) {
                        Log.e("[XmppService]", "**** update DIDO name");
                    }
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(sc.didoName, null, null);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("SECURITY_UPDATE_NAME");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);
                    }
                    break;
                case UPDATE_DIDO_STATUS:
                    if (Debug) {
                        Log.e("[XmppService]", "**** update DIDO status");
                    }
                    if (senderXmppResource.contains("SBox")) {
                        dido.loadDevices(null, sc.didoStatus, null);
                        b.putString("DeviceStatus", messageBody);
                        intent = new Intent("SECURITY_UPDATE_STATUS");
                        intent.putExtras(b);
                        XmppService.this.sendBroadcast(intent);

                        if(systemStatus.getStatus(StatusTag.EHOME_WAIT_ACK)== 1){
                            eHomeAckCountDown.cancel();

                            intent = new Intent("EHOME_GET_ACK");
                            sendBroadcast(intent);
                            systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK,0);
                        } else {
                            if (systemStatus.getStatus(StatusTag.EHOME_WAIT_ACK) == 0) {
                                // ask for the latest eHome box status
                                systemStatus.setStatus(StatusTag.EHOME_WAIT_ACK, 0);
                                sc_ack.command = SocketCommand.CommandCode.GET_EHOMEBOX_STATUS;
                                systemStatus.setStatus(StatusTag.EHOMEBOX_WAIT_ACK, 1);
                                try {
                                    sendXmppMessage(ANYONE_XMPP_ADDRESS, sc_ack.genJson().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    break;

                case TALK_XMPP_BUSY:
                    String busyContact = contactName;
                    if (Debug) {
                        Log.e("[XmppService]", "TALK BUSY command from " + busyContact);
                    }
                    Bundle busyBundle = new Bundle();
                    busyBundle.putString("busyDevice", sc.deviceName);
                    Intent busyIntent = new Intent("TALK_BUSY");
                    busyIntent.putExtras(busyBundle);
                    sendBroadcast(busyIntent);
                    break;

                case TALK_XMPP_REFRESH_CALL:
                    if (Debug) {
                        Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] receive response " + sc.toString());
                        Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] receive ack response " + sc.ack.toString());
                        Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] receive url: " + sc.url);
                    }

                    if (sc.ack == SocketCommand.AckCode.OK) {
                        if (Debug) {
                            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] previewURL: " + sc.url);
                            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] audioStunPort: " + sc.audioStunPort);
                            Log.e("[XmppService]", "[TALK_XMPP_REFRESH_CALL] videoStunPort: " + sc.videoStunPort);

                        }
                        b.putString("previewURL", sc.url);
                        b.putInt("audioStunPort", sc.audioStunPort);
                        b.putInt("videoStunPort", sc.videoStunPort);
                        Message refreshMessage = Message.obtain(talkHandler, Command.TALK_REFRESH_CALL_ACK.ordinal());
                        refreshMessage.setData(b);
                        refreshMessage.sendToTarget();
                    }
                    break;

                case TALK_CALLOUT_DELAY_CALL:
                    contactName = sc.sender;
                    callerXmppId = contactName.substring(0, contactName.indexOf("/"));
                    callerName = callerXmppId.substring(0,callerXmppId.indexOf("@"));
                    senderXmppResource = contactName.substring(contactName.indexOf("/") + 1, contactName.length());

                    if (Debug) {
                        Log.e("[XmppService]", "activityStatus = " + Integer.toString(activityStatus));
                        Log.e("[XmppService]", "TALK_CALLOUT_DELAY_CALL, sender = " + contactName);
                    }
                    try {
                        if (sc.genJson().has("optional")) {
                            if (sc.optional) {
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callerXmppFix = contactName.substring(0, contactName.indexOf("/"));

                    // caching received callout
                    if (receivedTalkCallout.size() < 10)
                        receivedTalkCallout.add(messageBody);
                    else {
                        receivedTalkCallout.remove(0);
                        receivedTalkCallout.add(messageBody);
                    }

                    // query contact db
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(getApplicationContext());
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }

                    if (callerName.equals(POLICE_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is Guard");
                    } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is BuildingDoor");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is NewBuildingDoor");
                    } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                        Log.e("[XmppService]", "caller " + callerName + " is Emergency intercom");
                    } else {
                        // only let non-blocked user call
                        if (XmlHelper.contactDataDBHelper != null) {
                            if (XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerName)) {
                                if (Debug) {
                                    Log.e("[XmppService]", "caller " + callerName + " is blocked");
                                }
                                return;
                            }
                        }
                    }

                    IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerName);

                    if (systemStatus.getStatus(StatusTag.TALK_RINGING) != 1
                            && systemStatus.getStatus(StatusTag.TALK_TALKING) != 1
                            && systemStatus.getStatus(StatusTag.TALK_ENDING) != 1) {
                        callerFullAddress = contactName;
                        localIP = sc.localIP;
                        localAudioPort = sc.audioLocalPort;
                        localVideoPort = sc.videoLocalPort;
                        audioStunIP = sc.audioStunIP;
                        videoStunIP = sc.videoStunIP;
                        audioStunPort = sc.audioStunPort;
                        videoStunPort = sc.videoStunPort;

                        if (activityStatus == 3) {
                            if (Debug) {
                                Log.e("[XmppService]", "Receive callout");
                                Log.e("[XmppService]", "Ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                                Log.e("[XmppService]", "Talking = " + systemStatus.getStatus(StatusTag.TALK_TALKING));
                                Log.e("[XmppService]", "ending = " + systemStatus.getStatus(StatusTag.TALK_ENDING));
                            }

                            if (systemStatus.getStatus(StatusTag.MONITORING) == 1) {
                                Message stopMonitoringMessage = Message.obtain(mCommandHandler, Command.XMPP_STOP_MONITOR.ordinal());

                                b = new Bundle();
                                b.putString("stopTarget", currentMonitorXmpp);
                                stopMonitoringMessage.setData(b);
                                stopMonitoringMessage.sendToTarget();
                            }

                            if (systemStatus.getStatus(StatusTag.GAS_CTRL_MSG_INCOMING) == 1) {
                                Intent gasCtrlRingingIntent = new Intent("GAS_CTRL_MSG_RINGING");
                                Bundle b4 = new Bundle();

                                b4.putBoolean("stopRing", true);
                                b4.putBoolean("remove", true);

                                gasCtrlRingingIntent.putExtras(b4);
                                XmppService.this.sendBroadcast(gasCtrlRingingIntent);
                            }

                            if (Debug) {
                                Log.e("[XmppService]", "audioStun = " + audioStunIP + ":" + audioStunPort);
                                Log.e("[XmppService]", "videoStun = " + videoStunIP + ":" + videoStunPort);
                                Log.e("[XmppService]", "local IP:Video:Audio = " + localIP + ":" + localVideoPort + ":" + localAudioPort);
                            }

                            b2 = new Bundle();
                            if (callerName.equals(POLICE_NAME)) {
                                b2.putString("callerName", POLICE_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.guard_station));
                            } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                                b2.putString("callerName", BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                                b2.putString("callerName", NEW_BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                                b2.putString("callerName", EMERGENCY_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.emergency_intercom));
                            } else if (callerName.equals(BUILDING_INTERCOM_NAME)) {
                                b2.putString("callerName", BUILDING_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else {
                                b2.putString("callerName", callerName);
                                b2.putString("incomingContactName", IncomingContactName);
                            }
                            b2.putString("machineType", sc.machineType.name());
                            b2.putString("localIP", localIP);
                            b2.putInt("localAudioPort", localAudioPort);
                            b2.putInt("localVideoPort", localVideoPort);
                            b2.putString("callerID", contactName);
                            b2.putString("audioStunIP", audioStunIP);
                            b2.putInt("audioStunPort", audioStunPort);
                            b2.putString("videoStunIP", videoStunIP);
                            b2.putInt("videoStunPort", videoStunPort);
                            b2.putBoolean("hasPreview", sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.BUILDING.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02B.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02A.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR05.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR11C.ordinal());

                            if (Debug) {
                                Log.e("[XmppService]", "TALK_CALLOUT recv.localIP = " + sc.localIP + "audioStunPort = " + Integer.toString(sc.audioStunPort));
                            }
                            b2.putInt("NatType", MySettings.sharedInstance().getInt("NatType"));
                            b2.putString("xmpp_ownID", USER_ADDRESS);
                            if (sc.streamPPS != null) {
                                b2.putBoolean("useSpecifyParam", true);
                                b2.putString("videoPPS", sc.streamPPS);
                                b2.putString("videoSPS", sc.streamSPS);
                            }

                            Message incomingCallMessage = Message.obtain(talkHandler, Command.TALK_INCOMING_CALL.ordinal());
                            incomingCallMessage.setData(b2);
                            incomingCallMessage.sendToTarget();
                        }
                        break;
                    }

                    // already ringing or talking: DB 存入這次通話記錄
                    mCallRecordList.clear(); // clear the list

                    callRecordDBHelper = new CallRecordDBHelper(getApplicationContext());

                    mCurrentCallRecord.setCallDate(callRecordDBHelper.getNowDate()); // insert date..
                    mCurrentCallRecord.setCallTime(callRecordDBHelper.getNowTime()); // insert time..
                    currentTimeInMilli=Long.toString(System.currentTimeMillis());
                    mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                    if (callerName.equals(POLICE_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                        mCurrentCallRecord.setHouseNumber("1191");
                    } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("110");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("1101");
                    } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.emergency_intercom));
                        mCurrentCallRecord.setHouseNumber("1102");
                    } else if (callerName.equals(BUILDING_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("111");
                    } else if (callerName.equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                        // from main door
                        if (sc.machineType == SocketCommand.MachineTypeCode.DOOR
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02B
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02C
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02A
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR05
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR11C) {
                            mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                            if (Debug) {
                                Log.e("[XmppService]", "+++++ callerName = " + callerName);
                                Log.e("[XmppService]", "contactDataDBHelper = " + XmlHelper.contactDataDBHelper);

                            }
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        } else if (sc.machineType == SocketCommand.MachineTypeCode.INDOOR) {
                            mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        }
                    } else {
                        if (XmlHelper.contactDataDBHelper != null) {
                            mCurrentCallRecord.setName(IncomingContactName);
                            mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                        }
                    }
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin)); // insert type..
                    mCurrentCallRecord.setCallXmppID(callerXmppId); // insert callerXmppID
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList); // insert the list to DB
                    if (Debug) {
                        Log.e("[XmppService]", "TALK_CALLOUT, ringing or talking save call record close db");
                    }
                    callRecordDBHelper.closeDB();
                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo",true);
                    break;

                case TALK_CALL_ANSWERED:
                    if (sc.xmppType == SocketCommand.XmppTypeCode.SINGLE) {
                        if (Debug) {
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  single");
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  sender = " + contactName);
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  ack = " + sc.ack);
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  Ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                        }

                        if (systemStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                            Message answeredACKMessage = Message.obtain(talkHandler, Command.TALK_XMPP_CALL_ANSWERED_ACK.ordinal());
                            b.putString("xmpp_callID", contactName);
                            if (sc.ack != SocketCommand.AckCode.NONE) {
                                b.putBoolean("canAnswer", sc.ack == SocketCommand.AckCode.OK);
                            }
                            answeredACKMessage.setData(b);
                            answeredACKMessage.sendToTarget();
                        }
                    } else if (sc.xmppType == SocketCommand.XmppTypeCode.GROUP) {
                        if (Debug) {
                            Log.e("[XmppService]", "TALK_CALL_ANSWERED  group");
                        }

                        if (systemStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                            if (systemStatus.getStatus(StatusTag.TALK_CALL_ANSWERED) == 1) {
                                Message answeredMessage = Message.obtain(talkHandler, Command.TALK_XMPP_CALL_ANSWERED.ordinal());
                                b = new Bundle();
                                b.putString("xmpp_callID", contactName);
                                b.putString("localIP", sc.localIP);
                                b.putInt("audioLocalPort", sc.audioLocalPort);
                                b.putInt("videoLocalPort", sc.videoLocalPort);
                                b.putString("audioStunIP", sc.audioStunIP);
                                b.putInt("audioStunPort", sc.audioStunPort);
                                b.putString("videoStunIP", sc.videoStunIP);
                                b.putInt("videoStunPort", sc.videoStunPort);
                                answeredMessage.setData(b);
                                answeredMessage.sendToTarget();
                            } else {
                                if (activityStatus == 3) {
                                    isReceiveCall = false;
                                }
                            }
                        }
                    }
                    break;

                case TALK_CALL_FORWARDING:
                    if (Debug) {
                        Log.e("[XmppService]", "Command = " + sc.command);
                        Log.e("[XmppService]", "XmppID = " + sc.xmppID);
                    }
                    b = new Bundle();
                    b.putInt("ContactID", 110110);
                    b.putString("XmppID", sc.xmppID);
                    Intent forwardingIntent = new Intent("TALK_FORWARDING");
                    forwardingIntent.putExtras(b);

                    sendBroadcast(forwardingIntent);
                    break;

                case TALK_CALLOUT:
                    if (Debug) {
                        Log.e("[XmppService]", "activityStatus = " + Integer.toString(activityStatus));
                        Log.e("[XmppService]", "TALK_CALLOUT, sender = " + contactName);
                        try {
                            Log.e("[XmppService]", "TALK_CALLOUT, xmpp command = " + sc.genJson().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(MySettings.sharedInstance().getBoolean("DelayCall")){
                        return;
                    }

                    try {
                        if (sc.genJson().has("optional")) {
                            if (sc.optional) {
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callerXmppFix = contactName.substring(0, contactName.indexOf("/"));
                    // caching received callout
                    if(receivedTalkCallout.size() < 10)
                        receivedTalkCallout.add(messageBody);
                    else {
                        receivedTalkCallout.remove(0);
                        receivedTalkCallout.add(messageBody);
                    }

                    // query contact db
                    if (XmlHelper.contactDataDBHelper == null) {
                        XmlHelper.init(getApplicationContext());
                        XmlHelper.contactDataDBHelper.getDatabase();
                    }

                    if(callerName.equals(POLICE_NAME)){
                        Log.e("[XmppService]","caller "+callerName+" is Guard");
                    } else if(callerName.equals(BUILDING_DOOR_NAME)){
                        Log.e("[XmppService]","caller "+callerName+" is BuildingDoor");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        Log.e("[XmppService]","caller "+callerName+" is NewBuildingDoor");
                    } else if(callerName.equals(EMERGENCY_INTERCOM_NAME)){
                        Log.e("[XmppService]","caller "+callerName+" is Emergency intercom");
                    } else {
                        // only let non-blocked user call
                        if(XmlHelper.contactDataDBHelper != null){
                            if(XmlHelper.contactDataDBHelper.getBlockedByXmpp(callerName)){
                                if(Debug) {
                                    Log.e("[XmppService]", "caller " + callerName + " is blocked");
                                }
                                return;
                            }
                        }
                    }

                    IncomingContactName = XmlHelper.contactDataDBHelper.getContactNameByXMPPID(callerName);

                    if(systemStatus.getStatus(StatusTag.TALK_RINGING)!= 1
                            && systemStatus.getStatus(StatusTag.TALK_TALKING)!=1
                            && systemStatus.getStatus(StatusTag.TALK_ENDING)!=1) {
                        callerFullAddress = contactName;
                        localIP = sc.localIP;
                        localAudioPort = sc.audioLocalPort;
                        localVideoPort = sc.videoLocalPort;
                        audioStunIP = sc.audioStunIP;
                        videoStunIP = sc.videoStunIP;
                        audioStunPort = sc.audioStunPort;
                        videoStunPort = sc.videoStunPort;

                        if (activityStatus == 3) {
                            if (Debug) {
                                Log.e("[XmppService]", "Receive callout");
                                Log.e("[XmppService]", "Ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                                Log.e("[XmppService]", "Talking = " + systemStatus.getStatus(StatusTag.TALK_TALKING));
                                Log.e("[XmppService]", "ending = " + systemStatus.getStatus(StatusTag.TALK_ENDING));
                            }

                            if (systemStatus.getStatus(StatusTag.MONITORING) == 1) {
                                Message stopMonitoringMessage = Message.obtain(mCommandHandler, Command.XMPP_STOP_MONITOR.ordinal());

                                b = new Bundle();
                                b.putString("stopTarget", currentMonitorXmpp);
                                stopMonitoringMessage.setData(b);
                                stopMonitoringMessage.sendToTarget();
                            }

                            if (systemStatus.getStatus(StatusTag.GAS_CTRL_MSG_INCOMING) == 1) {
                                Intent gasCtrlRingingIntent = new Intent("GAS_CTRL_MSG_RINGING");
                                Bundle b4 = new Bundle();

                                b4.putBoolean("stopRing", true);
                                b4.putBoolean("remove", true);

                                gasCtrlRingingIntent.putExtras(b4);
                                XmppService.this.sendBroadcast(gasCtrlRingingIntent);
                            }

                            if(Debug) {
                                Log.e("[XmppService]", "audioStun = " + audioStunIP + ":" + audioStunPort);
                                Log.e("[XmppService]", "videoStun = " + videoStunIP + ":" + videoStunPort);
                                Log.e("[XmppService]", "local IP:Video:Audio = " + localIP + ":" + localVideoPort + ":" + localAudioPort);
                            }

                            b2 = new Bundle();
                            if(callerName.equals(POLICE_NAME)){
                                b2.putString("callerName",POLICE_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.guard_station));
                            } else if(callerName.equals(BUILDING_DOOR_NAME)){
                                b2.putString("callerName", BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                                b2.putString("callerName", NEW_BUILDING_DOOR_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else if(callerName.equals(EMERGENCY_INTERCOM_NAME)){
                                b2.putString("callerName",EMERGENCY_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.emergency_intercom));
                            } else if(callerName.equals(BUILDING_INTERCOM_NAME)){
                                b2.putString("callerName",BUILDING_INTERCOM_NAME);
                                b2.putString("incomingContactName", resources.getString(R.string.building_door));
                            } else {
                                b2.putString("callerName", callerName);
                                b2.putString("incomingContactName", IncomingContactName);
                            }
                            b2.putString("machineType", sc.machineType.name());
                            b2.putString("localIP", localIP);
                            b2.putInt("localAudioPort", localAudioPort);
                            b2.putInt("localVideoPort", localVideoPort);
                            b2.putString("callerID", contactName);
                            b2.putString("audioStunIP", audioStunIP);
                            b2.putInt("audioStunPort", audioStunPort);
                            b2.putString("videoStunIP", videoStunIP);
                            b2.putInt("videoStunPort", videoStunPort);
                            b2.putBoolean("hasPreview", sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.BUILDING.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02B.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR02A.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR05.ordinal() ||
                                    sc.machineType.ordinal() == SocketCommand.MachineTypeCode.DOOR11C.ordinal() ||
                                    (sc.machineType.ordinal() == SocketCommand.MachineTypeCode.GUARD.ordinal()
                                            && callerName.equals(POLICE_NAME)
                                            && MySettings.sharedInstance().getBoolean("G01VideoGuard", false)==true)
                            );

                            if(Debug) {
                                Log.e("[XmppService]", "TALK_CALLOUT recv.localIP = " + sc.localIP + "audioStunPort = " + Integer.toString(sc.audioStunPort));
                            }
                            b2.putInt("NatType", MySettings.sharedInstance().getInt("NatType"));
                            b2.putString("xmpp_ownID", USER_ADDRESS);
                            if(sc.streamPPS != null){
                                b2.putBoolean("useSpecifyParam",true);
                                b2.putString("videoPPS",sc.streamPPS);
                                b2.putString("videoSPS",sc.streamSPS);
                            }

                            Message incomingCallMessage = Message.obtain(talkHandler, Command.TALK_INCOMING_CALL.ordinal());
                            incomingCallMessage.setData(b2);
                            incomingCallMessage.sendToTarget();
                        }
                        break;
                    }

                    // already ringing or talking: DB 存入這次通話記錄
                    mCallRecordList.clear(); // clear the list

                    callRecordDBHelper = new CallRecordDBHelper(getApplicationContext());

                    mCurrentCallRecord.setCallDate(callRecordDBHelper.getNowDate()); // insert date..
                    mCurrentCallRecord.setCallTime(callRecordDBHelper.getNowTime()); // insert time..
                    currentTimeInMilli=Long.toString(System.currentTimeMillis());
                    mCurrentCallRecord.setCallTimeInMillis(currentTimeInMilli);

                    if (callerName.equals(POLICE_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.guard_station));
                        mCurrentCallRecord.setHouseNumber("1191");
                    } else if (callerName.equals(BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("110");
                    } else if (callerName.equals(NEW_BUILDING_DOOR_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("1101");
                    } else if (callerName.equals(EMERGENCY_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.emergency_intercom));
                        mCurrentCallRecord.setHouseNumber("1102");
                    } else if (callerName.equals(BUILDING_INTERCOM_NAME)) {
                        mCurrentCallRecord.setName(resources.getString(R.string.building_door));
                        mCurrentCallRecord.setHouseNumber("111");
                    } else if (callerName.equals(MySettings.sharedInstance().getString("XMPPAccount"))) {
                        // from main door
                        if (sc.machineType == SocketCommand.MachineTypeCode.DOOR
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02B
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02C
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR02A
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR05
                                || sc.machineType == SocketCommand.MachineTypeCode.DOOR11C) {
                            mCurrentCallRecord.setName(resources.getString(R.string.door_intercom));
                            if (Debug) {
                                Log.e("[XmppService]", "+++++ callerName = " + callerName);
                                Log.e("[XmppService]", "contactDataDBHelper = " + XmlHelper.contactDataDBHelper);

                            }
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        } else if (sc.machineType == SocketCommand.MachineTypeCode.INDOOR) {
                            mCurrentCallRecord.setName(resources.getString(R.string.indoor_intercom));
                            if (XmlHelper.contactDataDBHelper != null) {
                                mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                            }
                        }
                    } else {
                        if(XmlHelper.contactDataDBHelper != null){
                            mCurrentCallRecord.setName(IncomingContactName);
                            mCurrentCallRecord.setHouseNumber(XmlHelper.contactDataDBHelper.getHouseNumberByXMPPID(callerName));
                        }
                    }
                    mCurrentCallRecord.setCallType(getApplicationContext().getResources().getString(R.string.callin)); // insert type..
                    mCurrentCallRecord.setCallXmppID(callerXmppId); // insert callerXmppID
                    mCallRecordList.add(mCurrentCallRecord);
                    callRecordDBHelper.insertCallRecordList(mCallRecordList); // insert the list to DB
                    if(Debug) {
                        Log.e("[XmppService]", "TALK_CALLOUT, ringing or talking save call record close db");
                    }
                    callRecordDBHelper.closeDB();

                    MySettings.sharedInstance().putBoolean("offlineNewCallInfo",true);
                    break;

                case TALK_END_TALKING:
                    if (Debug) {
                        Log.e("[XmppService]", "TALK_END_TALKING");
                    }
                    Message endTalkingMessage = Message.obtain(talkHandler, Command.TALK_END_TALKING.ordinal());
                    endTalkingMessage.sendToTarget();

                    break;

                case TALK_HANG_UP:
                    if (Debug) {
                        Log.e("[XmppService]", "TALK_HANG_UP, sender = " + contactName);
                        Log.e("[XmppService]", "talking = " + systemStatus.getStatus(StatusTag.TALK_TALKING));
                        Log.e("[XmppService]", "ringing = " + systemStatus.getStatus(StatusTag.TALK_RINGING));
                    }

                    b = new Bundle();
                    if (activityStatus == 5 ||
                            activityStatus == 6 ||
                            activityStatus == 0)
                    {
                        myFirebase.xmppHangup(contactName);
                        break;
                    }

                    // handle only while ringing and not yet talking
                    if (activityStatus == 3
                            && systemStatus.getStatus(StatusTag.TALK_TALKING) != 1
                            && systemStatus.getStatus(StatusTag.TALK_RINGING) != 0) {
                        if(systemStatus.getStatus(StatusTag.TALK_INCOMING_VIDEO) == 1){
                            b.putBoolean("HasVideo",true);
                        }

                        if (systemStatus.getStatus(StatusTag.DOORBELL_RINGING) == 1) {
                            if (Debug) {
                                Log.e("[XmppService]", "Doorbell_ringing!!!");
                            }
                        } else {
                            Message hangupMessage = Message.obtain(talkHandler, Command.TALK_HANGUP.ordinal());
                            hangupMessage.setData(b);
                            hangupMessage.sendToTarget();
                            isReceiveCall  = false;
                            intent = new Intent("ANSWERED_TALK_HANGUP");
                            sendBroadcast(intent);
                        }
                    }
                    break;

                case CPMS_ASK_CONTACT:
                    b = new Bundle();
                    b.putString("ContactURL", sc.url);
                    b.putString("ContactModifyDate", sc.modifyDate);
                    if(Debug) {
                        Log.e("[XmppService]", "Get contact download ack modifyDate = " + sc.modifyDate);
                    }
                    if(Debug) {
                        Log.e("[XmppService]", "receive download contact ack, url = " + sc.url);
                    }
                    Intent contactIntent = new Intent("DOWNLOAD_CONTACT_OLD");
                    contactIntent.putExtras(b);
                    sendBroadcast(contactIntent);
                    break;

                case CPMS_ASK_DOWNLOAD_INFO:
                    if (sc.ack != SocketCommand.AckCode.IP_ID_NOT_EXIST && sc.appConfigUrl != null) {
                        b = new Bundle();
                        b.putString("ContactURL", sc.contactDataUrl);
                        b.putString("ContactModifyDate", sc.contactDataModifyDate);
                        b.putString("AppConfigURL", sc.appConfigUrl);
                        b.putString("AppConfigModifyDate", sc.appConfigModifyDate);
                        if(Debug) {
                            Log.e("[XmppService]", "Get contact download ack modifyDate = " + sc.modifyDate);
                        }
                        if(Debug) {
                            Log.e("[XmppService]", "receive download contact ack, url = " + sc.url);
                        }
                        Intent downloadIntent = new Intent("DOWNLOAD_CONTACT");
                        downloadIntent.putExtras(b);
                        sendBroadcast(downloadIntent);
                    } else {
                        Message.obtain(mCommandHandler, Command.XMPP_ASK_DOWNLOAD_CONTACT.ordinal()).sendToTarget();
                    }
                    break;

                case CPMS_NEWMESSAGE:
                    if (sc.newMessage.equals("Yes")) {
                        if (Debug) {
                            Log.e("[XmppService]", "CPMS new Message = YES");
                        }
                        MySettings.sharedInstance().putBoolean("CPMSNewMessage", true);
                        systemStatus.setStatus(StatusTag.CPMS_NEW_MESSAGE, 1);
                    } else {
                        if (Debug) {
                            Log.e("[XmppService]", "CPMS new Message = NO");
                        }
                        MySettings.sharedInstance().putBoolean("CPMSNewMessage", false);
                        systemStatus.setStatus(StatusTag.CPMS_NEW_MESSAGE, 0);
                    }
                    if (sc.unReadCount != -1) {
                        MySettings.sharedInstance().putInt("unReadMessage", sc.unReadCount);
                        if (sc.unReadCount > 0) {
                            ShortcutBadger.applyCount(getApplicationContext(), sc.unReadCount);
                        } else {
                            ShortcutBadger.removeCount(getApplicationContext());
                        }
                    }
                    Intent cpmsIntent = new Intent("CPMS_NEW_MESSAGE");
                    sendBroadcast(cpmsIntent);
                    break;

                case DDL_ASK_DOOR_STATUS:
                    if(Debug) {
                        Log.e("[XmppService]", "Receive Yale door status = " + messageBody);
                    }
                    if(sc.machineType == SocketCommand.MachineTypeCode.DOOR || sc.machineType == SocketCommand.MachineTypeCode.SBOX){
                        if(sc.machineType == SocketCommand.MachineTypeCode.SBOX) {
                            yaleSboxWaitAck.cancel();
                        }

                        if(sc.machineType == SocketCommand.MachineTypeCode.DOOR){
                            yaleOutdoorWaitAck.cancel();
                        }
                        if(Debug) {
                            Log.e("[XmppService]", "Receive DDL_DOOR_STATUS from door type "+sc.machineType.ordinal());
                        }
                        if(sc.doorname != null){
                            Intent ddlIntent = new Intent("YALE_STATUS_UPDATE");
                            Bundle b5 = new Bundle();
                            b5.putString("doorType",sc.machineType.name());
                            b5.putString("doorName",sc.doorname);
                            if(sc.doorStatus==SocketCommand.DoorStatusCode.NONE)
                                b5.putString("doorStatus", SocketCommand.DoorStatusCode.LOCK.name());
                            else
                                b5.putString("doorStatus", sc.doorStatus.name());
                            ddlIntent.putExtras(b5);
                            sendBroadcast(ddlIntent);
                        }
                    }

                    break;

                case GET_SMART_TALK_STATUS:
                    if(Debug) {
                        Log.e("[XmppService]", "Receive smart talk status = " + messageBody);
                    }
                    Intent smartTalkIntent = new Intent("SMART_TALK_UPDATE");
                    Bundle b6 = new Bundle();
                    b6.putString("deviceStatus", sc.smartTalkStatus.toString());
                    smartTalkIntent.putExtras(b6);
                    sendBroadcast(smartTalkIntent);

                    break;

                case CPMS_ALERT:

                    if(Debug) {
                        Log.e("[XmppService]", "Sos responsed");
                    }
                    if(sc.alertACK == SocketCommand.AlertAckCode.NONE &&
                        sc.alertType == SocketCommand.AlertTypeCode.EMERGENCY_BUTTON_TRIGGER &&
                        sc.alertID.equals("Indoor")){

                        if (activityStatus == 3) {
                            needTriggerSound = true;
                        }else{
                            break;
                        }

                        if(MainActivity.triggeredDevices.size() > 1 ||
                                MainActivity.yaleTriggerDevices.size() > 0 ||
                                (MainActivity.triggeredDevices.size() == 1 && MainActivity.triggeredDevices.get("Indoor") == null)){
                            if(Debug) {
                                Log.e("[XmppService]", "there are other triggers");
                            }

                            b.putString("DeviceStatus", messageBody);
                            intent = new Intent("SOS_COMBINE");
                            intent.putExtras(b);
                            XmppService.this.sendBroadcast(intent);

                        } else {
                            b.putString("DeviceStatus", messageBody);
                            Intent sosIntent = new Intent("SOS_RESPONSED");
                            sosIntent.putExtras(b);
                            XmppService.this.sendBroadcast(sosIntent);
                        }
                    }
                    break;
                case SMART_METER_RESPONSE:
                    if(sc.SmartMeterStatus != null){
                        systemStatus.setStatus(StatusTag.SMART_METER_WAIT_ACK,0);
                        Log.e("[XmppService]", "SmartMeterStaus"+sc.SmartMeterStatus.toString());
                        try {
                            sc.SmartMeterStatus.getInt("Action");
                            String result = sc.SmartMeterStatus.getString("Result");
                            String resultMessage = sc.SmartMeterStatus.getString("Message");
                            Intent smartMeterIntent = new Intent("GET_SMART_METER_RESPONSE");
                            b = new Bundle();
                            if(result.equals(SocketCommand.AckCode.OK.name())){
                                String info = sc.SmartMeterStatus.getJSONObject("Info").toString();
                                b.putString("Message", resultMessage);
                                b.putString("info", info);
                                b.putString("Result", result);
                            }else{
                                b.putString("Message", resultMessage);
                                b.putString("Result",result);
                            }
                            smartMeterIntent.putExtras(b);
                            sendBroadcast(smartMeterIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case CPMS_GetMonitorList:
                    monitorDeviceCountDown.cancel();
                    GetQRCodeDeviceTimeoutCountDown.cancel();

                    if(Debug) {
                        Log.e("[XmppService]", "get monitor device list "+messageBody);
                    }

                    if(systemStatus.getStatus(StatusTag.ASK_DEVICE_LIST) == 1){

                        if (systemStatus.getStatus(StatusTag.SECURITY_QRCDOE_GETDEVICE_PROCESS) == 1) {
                            Intent QRCodeIntent = new Intent("SECURITY_QRCODE_DEVICE_LIST");
                            b = new Bundle();
                            b.putString("QRCDeviceList", messageBody);
                            QRCodeIntent.putExtras(b);
                            sendBroadcast(QRCodeIntent);
                        } else {
                            Intent monitorListIntent = new Intent("MONITOR_LIST");
                            b = new Bundle();
                            b.putString("monitorList", messageBody);
                            monitorListIntent.putExtras(b);
                            sendBroadcast(monitorListIntent);
                        }
                    }
                    break;
                case ONE_SHOT:
                    if(Debug) {
                        Log.e("[XmppService]", "one shot ack = "+sc.ack);
                    }

                    Intent oneShotIntent = new Intent("ONE_SHOT_PRESSED");
                    b = new Bundle();
                    if(sc.ack==SocketCommand.AckCode.OK)
                        b.putBoolean("ack",true);
                    else
                        b.putBoolean("ack",false);
                    oneShotIntent.putExtras(b);
                    sendBroadcast(oneShotIntent);

                    break;
                case CALL_ELEVATOR:
                    if(Debug) {
                        Log.e("[XmppService]", "call elevator ack = "+sc.ack);
                    }

                    Intent elevatorIntent = new Intent("ELEVATOR_CALL");
                    b = new Bundle();
                    if(sc.ack==SocketCommand.AckCode.OK)
                        b.putBoolean("ack",true);
                    else
                        b.putBoolean("ack",false);
                    elevatorIntent.putExtras(b);
                    sendBroadcast(elevatorIntent);

                    break;
                case SBOX_XMPP_CALLOUT:
                    if(systemStatus.getStatus(StatusTag.TALK_RINGING)!= 1
                            && systemStatus.getStatus(StatusTag.TALK_TALKING)!=1
                            &&systemStatus.getStatus(StatusTag.TALK_ENDING)!=1) {
                        // query contact db
                        if (XmlHelper.contactDataDBHelper == null) {
                            XmlHelper.init(getApplicationContext());
                            XmlHelper.contactDataDBHelper.getDatabase();
                        }

                        if (activityStatus == 3) {
                            b2 = new Bundle();
                            b2.putString("callerName", callerName);
                            b2.putString("callerID", contactName);
                            b2.putBoolean("notify", false);

                            Message sboxCallMessage = Message.obtain(talkHandler, Command.SBOX_XMPP_CALL_INCOMING.ordinal());
                            sboxCallMessage.setData(b2);
                            sboxCallMessage.sendToTarget();
                        } else if (systemStatus.getStatus(StatusTag.TALK_RINGING) == 1) {
                            systemStatus.setStatus(StatusTag.TALK_RINGING, 0);
                            systemStatus.setStatus(StatusTag.TALK_CALLER, 0);
                        } else {
                            b2 = new Bundle();
                            b2.putString("callerName", callerName);
                            b2.putString("callerID", contactName);
                            NotificationManager mNotifyMgr = (NotificationManager)
                                    getSystemService(NOTIFICATION_SERVICE);

                            boolean canNotify = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

                            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                            notificationIntent.putExtra("notifyType", "doorbellNotify");
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            PendingIntent launchIntent;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            } else {
                                launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492870");

                            if (Debug) {
                                Log.e("[XmppService]", "Doorbell notify");
                            }

                            Notification.Builder mBuilder =
                                    new Notification.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_notification_white)
                                            .setContentTitle(resources.getString(R.string.app_name))
                                            .setContentText(resources.getString(R.string.doorbell_rings_msg))
                                            .setSound(soundUri)
                                            .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                            .setContentIntent(launchIntent);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                String CHANNEL_ID = "DOORBELL_MESSAGE";
                                String CHANNEL_NAME = "DOORBELL_MESSAGE_NAME";
                                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                                mBuilder.setChannelId(CHANNEL_ID);
                                mNotifyMgr.createNotificationChannel(notificationChannel);
                            }

                            systemStatus.setStatus(StatusTag.DOORBELL_RINGING, 0);

                            if (canNotify) {
                                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                                boolean screenOn;
                                if (android.os.Build.VERSION.SDK_INT >= 20){
                                    screenOn = powerManager.isInteractive();
                                } else {
                                    screenOn = powerManager.isScreenOn();
                                }

                                if(screenOn == false) {
                                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                            "MyLock");
                                    wl.acquire(10000);
                                    PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                                    wl_cpu.acquire(10000);
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (activityStatus == 3) {
                                        notificationType = 0;
                                        CALLHISTORY_NOTIFY_FLAG = false;
                                        TALKING_NOTIFY_FLAG = false;

                                        b2.putBoolean("notify", false);
                                    } else {
                                        notificationType = 2;
                                        CALLHISTORY_NOTIFY_FLAG = true;
                                        TALKING_NOTIFY_FLAG = false;

                                        b2.putBoolean("notify", true);

                                        mNotifyMgr.notify(123456, mBuilder.build());
                                    }
                                } else {
                                    notificationType = 2;
                                    CALLHISTORY_NOTIFY_FLAG = true;
                                    TALKING_NOTIFY_FLAG = false;

                                    b2.putBoolean("notify", true);

                                    mNotifyMgr.notify(123456, mBuilder.build());
                                }

                                Message sboxCallMessage = Message.obtain(talkHandler, Command.SBOX_XMPP_CALL_INCOMING.ordinal());
                                sboxCallMessage.setData(b2);
                                sboxCallMessage.sendToTarget();
                            }
                        }
                    }
                    break;

                case SBOX_XMPP_CALLOUT_HANGUP:
                    if (activityStatus == 3) {
                        Intent sboxHangupIntent = new Intent("SBOX_XMPP_CALLOUT_HANGUP");
                        sendBroadcast(sboxHangupIntent);
                    } else {
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(123456);
                    }
                    break;

                case ASK_GASCONTROL_STATUS:
                    if (senderXmppResource.contains("SBox") && sc.result != null) {
                        String gasValveStatus = sc.result;
                        Log.e("[XmppService]", "gas valve status : " + gasValveStatus);
                        Intent askGasIntent = new Intent("GAS_VALVE_STATUS");
                        Bundle askGasBundle = new Bundle();
                        if (gasValveStatus.equals("ON")) {
                            askGasBundle.putInt("status", 1);
                        } else {
                            askGasBundle.putInt("status", 0);
                        }
                        askGasIntent.putExtras(askGasBundle);
                        sendBroadcast(askGasIntent);
                    }
                    break;

                case TURN_OFF_GAS:
                    if (senderXmppResource.contains("SBox") && sc.ack != null) {
                        int turnOffGasStatus = sc.ack.ordinal();
                        Log.e("[XmppService]", "gas valve status : " + turnOffGasStatus);
                        if (turnOffGasStatus == SocketCommand.AckCode.OK.ordinal()) {
                            Intent turnOffGasIntent = new Intent("GAS_VALVE_STATUS");
                            Bundle turnOffGasBundle = new Bundle();
                            turnOffGasBundle.putInt("status", 0);
                            turnOffGasIntent.putExtras(turnOffGasBundle);
                            sendBroadcast(turnOffGasIntent);
                        }
                    }
                    break;

                case GAS_CTRL_MSG:
                    Intent gasCtrlMsgAckIntent = new Intent("GAS_CTRL_MSG_ACK");
                    Bundle b3 = new Bundle();
                    String idResponse = sc.id;

                    String gasCtrlMsgResponse = GasCtrlMessage.sharedInstance().gasCtrlMsgSelector(idResponse);
                    b3.putString("id", idResponse);
                    b3.putString("msg", gasCtrlMsgResponse);

                    if (activityStatus == 3) {
                        if(systemStatus.getStatus(StatusTag.TRIGGERED) == 1
                            || systemStatus.getStatus(StatusTag.TALK_RINGING) == 1
                            || systemStatus.getStatus(StatusTag.TALK_TALKING) == 1
                            || systemStatus.getStatus(StatusTag.TALK_ENDING) == 1
                            || systemStatus.getStatus(StatusTag.SOS_LOST_FOCUS) == 1) {

                            b3.putBoolean("toast", true);
                        } else {
                            Intent gascontrolIntent = new Intent("GAS_CTRL_MSG_RINGING");
                            Bundle b34 = new Bundle();
                            b34.putBoolean("stopRing", false);
                            b34.putString("id", sc.id);
                            gascontrolIntent.putExtras(b34);
                            XmppService.this.sendBroadcast(gascontrolIntent);
                        }
                        gasCtrlMsgRingCountDown.start();
                        gasCtrlMsgAckIntent.putExtras(b3);
                        sendBroadcast(gasCtrlMsgAckIntent);
                    } else {
                        gasMsgNotifyCount++;

                        NotificationManager mNotifyMgr = (NotificationManager)
                                getSystemService(NOTIFICATION_SERVICE);

                        boolean canNotify = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

                        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent launchIntent;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            launchIntent = PendingIntent.getActivity(getApplicationContext(), 0 , notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        Uri soundUri = null;
                        if (sc.id.equals("1-1") || sc.id.equals("2")) {
                            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492866");
                        } else {
                            soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131492867");
                        }
                        if (canNotify) {
                            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                            boolean screenOn;
                            if (android.os.Build.VERSION.SDK_INT >= 20) {
                                screenOn = powerManager.isInteractive();
                            } else {
                                screenOn = powerManager.isScreenOn();
                            }
                            if (screenOn == false) {
                                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                        "MyLock");
                                wl.acquire(10000);
                                PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                                wl_cpu.acquire(10000);
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (activityStatus == 3) {
                                    gasCtrlMsgRingCountDown.start();
                                    gasCtrlMsgAckIntent.putExtras(b3);
                                    sendBroadcast(gasCtrlMsgAckIntent);

                                    Intent gasCtrlRingingIntent = new Intent("GAS_CTRL_MSG_RINGING");
                                    Bundle b4 = new Bundle();

                                    b4.putBoolean("stopRing", false);
                                    b4.putString("id", sc.id);

                                    gasCtrlRingingIntent.putExtras(b4);
                                    XmppService.this.sendBroadcast(gasCtrlRingingIntent);
                                }
                                else {
                                    notificationType = 3;
                                    SECURITYRECORD_NOTIFY_FLAG = true;
                                    Notification gasNotification;
                                    if (gasMsgNotifyCount == 1) {
                                        gasNotification = new Notification.Builder(getApplicationContext())
                                                .setSmallIcon(R.drawable.ic_notification_white)
                                                .setContentTitle(resources.getString(R.string.app_name))
                                                .setContentText(gasCtrlMsgResponse)
                                                .setSound(soundUri)
                                                .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                                .setContentIntent(launchIntent)
                                                .build();
                                        gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                        mNotifyMgr.notify(12346, gasNotification);
                                    } else {
                                        gasNotification = new Notification.Builder(getApplicationContext())
                                                .setSmallIcon(R.drawable.ic_notification_white)
                                                .setContentTitle(resources.getString(R.string.app_name))
                                                .setContentText("有" + String.valueOf(gasMsgNotifyCount) + "個爐火偵測訊息!")
                                                .setSound(soundUri)
                                                .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                                .setContentIntent(launchIntent)
                                                .build();
                                        gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                        mNotifyMgr.notify(12346, gasNotification);
                                    }
                                }
                            } else { // if the screen is already on
                                notificationType = 3;
                                SECURITYRECORD_NOTIFY_FLAG = true;
                                Notification gasNotification;
                                if (gasMsgNotifyCount == 1) {
                                    gasNotification = new Notification.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_notification_white)
                                            .setContentTitle(resources.getString(R.string.app_name))
                                            .setContentText(gasCtrlMsgResponse)
                                            .setSound(soundUri)
                                            .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                            .setContentIntent(launchIntent)
                                            .build();
                                    gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                    mNotifyMgr.notify(12346, gasNotification);
                                } else {
                                    gasNotification = new Notification.Builder(getApplicationContext())
                                            .setSmallIcon(R.drawable.ic_notification_white)
                                            .setContentTitle(resources.getString(R.string.app_name))
                                            .setContentText("有" + String.valueOf(gasMsgNotifyCount) + "個爐火偵測訊息!")
                                            .setSound(soundUri)
                                            .setVibrate(new long[]{0, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000, 2000,1000})
                                            .setContentIntent(launchIntent)
                                            .build();
                                    gasNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                    mNotifyMgr.notify(12346, gasNotification);
                                }
                            }
                        }
                    }
                    break;

                case OPEN_DOOR:
                    if (Debug) {
                        Log.e("[XmppService]", "Open door response = " + sc.ack);
                    }
                    Intent openDoorIntent = new Intent("OPEN_DOOR");
                    Bundle intent_b = new Bundle();
                    if(sc.ack == SocketCommand.AckCode.OK)
                        intent_b.putBoolean("doorOpen", true);
                    else
                        intent_b.putBoolean("doorOpen", false);
                    openDoorIntent.putExtras(intent_b);
                    sendBroadcast(openDoorIntent);
                    break;

                case START_MONITOR:
                    if(Debug) {
                        Log.e("#####", "currentMonitorXMPP =  " + currentMonitorXmpp + " ack sender = " + contactName);
                    }

                    if (contactName.equals(currentMonitorXmpp)) {
                        systemStatus.setStatus(StatusTag.MONITOR_WAIT_ACK, 0);
                        if (systemStatus.getStatus(StatusTag.MONITOR_STOP_PROCESS) == 1
                                || (systemStatus.getStatus(StatusTag.MONITOR_START_PROCESS) == 0
                                && systemStatus.getStatus(StatusTag.MONITORING) == 0)) {

                            Message stopPhoneRTSPMessage = Message.obtain(talkHandler, Command.STOP_PHONE_RTSP_PREVIEW.ordinal());
                            stopPhoneRTSPMessage.sendToTarget();
                            break;
                        }


                        monitorAckCountDown.cancel();
                        monitorTimeoutCountDown.cancel();
                        if (Debug) {
                            Log.e("[XmppService]", "Start monitor receive ACK = " + sc.ack);
                        }

                        if (sc.ack.equals(SocketCommand.AckCode.OK)) {
                            if (Debug) {
                                Log.e("[XmppService]", "[START_MONITOR_ACK] previewURL: " + sc.url);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] audioStunPort: " + sc.audioStunPort);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] videoStunPort: " + sc.videoStunPort);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] audioLocalPort: " + sc.audioLocalPort);
                                Log.e("[XmppService]", "[START_MONITOR_ACK] videoLocalPort: " + sc.videoLocalPort);
                            }

                            if (DEMO) {
                                b.putString("previewURL", sc.url);
                                b.putInt("audioStunPort", sc.audioLocalPort);
                                b.putInt("videoStunPort", sc.videoLocalPort);
                            }else {
                                b.putString("previewURL", sc.url);
                                b.putInt("audioStunPort", sc.audioStunPort);
                                b.putInt("videoStunPort", sc.videoStunPort);
                                b.putString("machineType",
                                        (sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02A)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02B)||
                                                sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR02C))?"D02":"");
                                if(sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR05))
                                    b.putString("machineType","DOOR05");
                                else if(sc.machineType.equals(SocketCommand.MachineTypeCode.DOOR11C))
                                    b.putString("machineType","DOOR11C");
                                b.putString("xmpp_ownID", USER_ADDRESS);
                                if(sc.streamPPS != null){
                                    b.putBoolean("useSpecifyParam",true);
                                    b.putString("videoPPS",sc.streamPPS);
                                    b.putString("videoSPS",sc.streamSPS);
                                }
                            }

                            systemStatus.setStatus(StatusTag.MONITORING, 1);
                            if (Debug) {
                                Log.e("[XmppService]", "Monitoring = " + systemStatus.getStatus(StatusTag.MONITORING));
                            }

                            Message rtspPreviewMessage = Message.obtain(talkHandler, Command.START_PHONE_RTSP_PREVIEW.ordinal());
                            rtspPreviewMessage.setData(b);
                            rtspPreviewMessage.sendToTarget();
                            systemStatus.setStatus(StatusTag.MONITOR_START_PROCESS, 0);
                        }
                    }
                    break;

                case ASK_QRCODE_FROM_CPMS:
                    askQRCodeTimeoutCountDown.cancel();
                    systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING,0);

                    if (Debug) {
                        Log.e("[XmppService]", "Receive Command = " + sc.command.name());
                        Log.e("[XmppService]", "Device xmpp id = " + sc.DeviceXMPPId);
                        Log.e("[XmppService]", "QRCode String = " + sc.QRCode);
                        Log.e("[XmppService]", "ACK Number = " + String.valueOf(sc.ack.ordinal()));
                    }

                    Intent askQRCodeIntent = new Intent("SECURITY_ASK_CPMS_QRCODE_ACK");
                    Bundle askQRCodeBundle = new Bundle();
                    askQRCodeBundle.putString("Command", sc.command.name());
                    askQRCodeBundle.putString("DeviceXMPPId", sc.DeviceXMPPId);
                    askQRCodeBundle.putString("QRCode", sc.QRCode);
                    askQRCodeBundle.putString("ACK", String.valueOf(sc.ack.ordinal()));
                    askQRCodeIntent.putExtras(askQRCodeBundle);
                    sendBroadcast(askQRCodeIntent);
                    break;

                case SEND_QRCODE_TO_DOOR:
                    if(contactName.equals(currentQRCodeXmpp)) {
                        askQRCodeTimeoutCountDown.cancel();
                        systemStatus.setStatus(StatusTag.SECURITY_QRCODE_PROCESSING,0);

                        Intent qrCodeAckIntent = new Intent("SECURITY_GENERATE_QRCODE_ACK");
                        b = new Bundle();
                        if (Debug) {
                            Log.e("[XmppService]", "Receive Command = " + sc.command.name());
                            Log.e("[XmppService]", "Device xmpp id = " + sc.DeviceXMPPId);
                            Log.e("[XmppService]", "ACK Number = " + String.valueOf(sc.ack.ordinal()));
                        }
                        b.putString("Command", sc.command.name());
                        b.putString("DeviceXMPPId", sc.DeviceXMPPId);
                        b.putString("ACK", String.valueOf(sc.ack.ordinal()));
                        qrCodeAckIntent.putExtras(b);
                        sendBroadcast(qrCodeAckIntent);
                    }
                    break;

                case REGISTER_XMPP:
                    if (Debug) {
                        Log.e("[XmppService]", "Register XMPP response = " + messageBody);
                    }
                    if(sc.ack == SocketCommand.AckCode.OK) {
                        Intent registerOkIntent = new Intent("XMPP_REGISTER_OK");
                        sendBroadcast(registerOkIntent);
                    }else if(sc.ack == SocketCommand.AckCode.IP_ID_INCONSISTENT){
                        if(sc.comment != null){
                            Intent registerFailIntent = new Intent("XMPP_REGISTER_FAIL");
                            Bundle registerFailBUndle = new Bundle();
                            registerFailBUndle.putString("xmppRegisterFailComment", sc.comment);
                            registerFailIntent.putExtras(registerFailBUndle);
                            sendBroadcast(registerFailIntent);
                        }
                    }
                    break;

                case GET_EHOMEBOX_STATUS:
                    if (Debug) {
                        Log.e("[XmppService]", "recv command = " + sc.command.name());
                        Log.e("[XmppService]", "recv EHomeBoxStatus = " + sc.EHomeBoxStatus);
                    }
                    if (sc.EHomeBoxStatus != null) {
                        Intent eHomeBoxIntent = new Intent("GET_EHOMEBOX_DEVICE_ACK");
                        Bundle eHomeBoxBundle = new Bundle();
                        eHomeBoxBundle.putString("EhomeBoxDeviceStatus", sc.EHomeBoxStatus.toString());
                        eHomeBoxIntent.putExtras(eHomeBoxBundle);
                        sendBroadcast(eHomeBoxIntent);
                    }
                    systemStatus.setStatus(StatusTag.EHOMEBOX_WAIT_ACK, 0);
                    break;

                case SET_EHOME_SCHEDULE:
                    if (sc.ack == SocketCommand.AckCode.OK && sc.scheduleID != null && sc.timeStamp != -1L) {
                        Log.d("[XmppService]", "收到SocketCommand: (SET_EHOME_SCHEDULE) Ack");
                        Bundle setScheduleBundle = new Bundle();
                        setScheduleBundle.putLong("scheduleTimeStamp", sc.timeStamp);
                        setScheduleBundle.putString("scheduleIDList", sc.scheduleID.toString());
                        Intent setScheduleIntent = new Intent("SET_EHOME_SCHEDULE");
                        setScheduleIntent.putExtras(setScheduleBundle);
                        sendBroadcast(setScheduleIntent);
                    }
                    break;

                case GET_EHOME_SCHEDULE:
                    Log.e("[XmppService]", "recv command = " + sc.command.name());
                    Log.e("[XmppService]", "recv scheduleList = " + sc.scheduleList);
                    if (sc.scheduleList != null) {
                        Bundle getScheduleBundle = new Bundle();
                        getScheduleBundle.putString("scheduleList", sc.scheduleList.toString());
                        Intent getScheduleIntent = new Intent("GET_EHOMEBOX_SCHEDULE");
                        getScheduleIntent.putExtras(getScheduleBundle);
                        sendBroadcast(getScheduleIntent);
                    }
                    break;

                case DELETE_EHOME_SCHEDULE:
                    if (sc.ack == SocketCommand.AckCode.OK && sc.scheduleID != null && sc.timeStamp != -1L) {
                        Log.d("[XmppService]", "收到SocketCommand: (DELETE_EHOME_SCHEDULE) Ack");
                        Bundle deleteScheduleBundle = new Bundle();
                        deleteScheduleBundle.putLong("scheduleTimeStamp", sc.timeStamp);
                        deleteScheduleBundle.putString("deleteScheduleIDList", sc.scheduleID.toString());
                        Intent deleteScheduleIntent = new Intent("DELETE_EHOME_SCHEDULE");
                        deleteScheduleIntent.putExtras(deleteScheduleBundle);
                        sendBroadcast(deleteScheduleIntent);
                    }
                    break;

                case ALIVE:

                    if (Debug) {
                        Log.e("[XmppService]", "ALIVE");
                    }
                    break;

                case NEW_PASSWD_CPMS:
                    if (Debug) {
                        Log.e("[XmppService]", "NEW_PASSWD_CPMS_ACK " + sc.ack);
                    }

                    if(sc.ack != null) {
                        Intent changePasswdIntent = new Intent("CHANGE_PASSWD_RESPONSE");
                        changePasswdIntent.setPackage(getPackageName());
                        b = new Bundle();
                        b.putString("ack", sc.ack.name());
                        b.putString("newPassword", changedPassword);
                        changePasswdIntent.putExtras(b);
                        sendBroadcast(changePasswdIntent);
                    }
                    break;

                case NONE:
                    if(Debug) {
                        Log.e("[XmppService]", "NONE command = " + messageBody);
                    }
                    break;

                default:
                    break;
            }
        }
    }
    public class XmppBinder extends Binder {
        public Handler getHandler() {
            return mCommandHandler;
        }
        public SystemStatus getSystemStatus() {
            return systemStatus;
        }
    }

    final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }
    }
}
