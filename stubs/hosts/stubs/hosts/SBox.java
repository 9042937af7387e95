/*
 * Both peers pass every incoming command to answer, which, like event, is synchronized on the
 * SBox, so app commands and control-line events never interleave over the shared JSON state,
 * record, schedules and mode. answer copies the command code into a reply, updates the state for
 * that command and returns the reply's JSON, or returns null for commands it does not answer. A
 * set command can fall through to its matching get, so the reply carries the whole updated list.
 * event turns a control-line word list into a pushed command. Sensor, gas and name events go out
 * from the sbox peer to each registered login, or to the owner account when none has registered,
 * while the doorbell goes from the eHomeBox peer to the owner.
 */
package stubs.hosts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import tw.com.pelvevan.embedded.WorldConnect.SocketCommand;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.AckCode;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.CommandCode;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.SecurityModeCode;

/**
 * Stand-in for the home gateway (SBox), a device: a plain stand-in that lets the app's jobs run. It logs in as
 * the flat's SBox account (resource "SBox", the only sender the app takes security replies from) and as the
 * flat's own account with the eHomeBox resource the app addresses, answers the JSON commands the app sends and
 * keeps the state they set (security mode and per-mode sensor selection, sensor states and names, event record,
 * outputs, SmartTalk and eHomeBox devices with their schedules, gas valve, lock, elevator calls). Events through
 * Hosts' control line: "trigger DIn" (a sensor fires), "clear DIn" (it is quiet again), "rename DIn NAME",
 * "gas ID" (a gas-control message, ID 1, 1-1, 2 … 5) and "doorbell". The lock locks itself again 5 s after an
 * unlock.
 */
final class SBox implements Hosts.Device {

    static final String RESOURCE = "SBox";
    /** The resource the app sends eHomeBox commands to on its own account. */
    static final String EHOMEBOX_RESOURCE = "qD3JcGF38q";

    private final String owner;
    private final JSONObject state;
    private final JSONArray record = new JSONArray();
    private final JSONArray schedules = new JSONArray();
    /** The app logins that registered with SBOX_REGISTER: they get the events. */
    private final Set<String> clients = new LinkedHashSet<>();
    private final Peer sbox;
    private final Peer eHomeBox;
    private SecurityModeCode mode = SecurityModeCode.NONE;
    /** When the lock was last opened: it locks itself again after RELOCK_MS. */
    private long doorUnlockedAt;
    private static final long RELOCK_MS = 5000;
    private boolean meterOn = true;
    private int elevatorCalls;

    SBox(JSONObject account, JSONObject initial) throws Exception {
        owner = account.getString("xmpp") + "@" + Hosts.SERVER;
        state = new JSONObject(initial.toString());
        sbox = new Peer(account.getString("sbox"), RESOURCE, this::answer);
        eHomeBox = new Peer(account.getString("xmpp"), EHOMEBOX_RESOURCE, this::answer);
    }

    private JSONObject monitoring() throws JSONException {
        JSONObject selected = state.getJSONObject("Detection").optJSONObject(String.valueOf(mode.ordinal()));
        JSONObject monitoring = new JSONObject();
        for (Iterator<String> ids = state.getJSONObject("DiDoName").keys(); ids.hasNext(); ) {
            String id = ids.next();
            monitoring.put(id, selected == null ? 0 : selected.optInt(id, 0));
        }
        return monitoring;
    }

    private void record(String source, String event) throws JSONException {
        Date now = new Date();
        record.put(new JSONObject().put("Date", new SimpleDateFormat("yyyy-MM-dd").format(now))
                .put("Time", new SimpleDateFormat("HH:mm:ss").format(now)).put("Source", source).put("Event", event));
    }

    /** Puts each {"ID", ...} entry's other fields into the device of that ID in the list. */
    private static void merge(JSONArray devices, JSONArray changes) throws JSONException {
        for (int i = 0; changes != null && i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            for (int j = 0; j < devices.length(); j++) {
                JSONObject device = devices.getJSONObject(j);
                if (device.getString("ID").equals(change.optString("ID"))) {
                    for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        device.put(key, change.get(key));
                    }
                }
            }
        }
    }

    private JSONArray ids(JSONArray devices) throws JSONException {
        JSONArray ids = new JSONArray();
        for (int i = 0; devices != null && i < devices.length(); i++) {
            ids.put(new JSONObject().put("ID", devices.getJSONObject(i).getString("ID")));
        }
        return ids;
    }

    private void status(SocketCommand reply) throws JSONException {
        reply.didoName = state.getJSONObject("DiDoName");
        reply.didoStatus = state.getJSONObject("DiDoStatus");
        reply.monitoringDIDO = monitoring();
        reply.securityMode = mode;
    }

    private synchronized JSONObject answer(String from, SocketCommand command) throws JSONException {
        SocketCommand reply = new SocketCommand();
        reply.command = command.command;
        JSONObject outputs = state.getJSONObject("DiDoStatus");
        switch (command.command) {
            case SBOX_REGISTER:
                clients.add(from);
                status(reply);
                reply.webAddress = "";
                break;
            case SBOX_STATUS:
                status(reply);
                break;
            case SECURITY_MODE:
                if (Boolean.TRUE.equals(command.securityDeactivateFail) || Boolean.TRUE.equals(command.securityRemoveFail)) {
                    record(command.deviceName == null ? from : command.deviceName,
                            command.securityRemoveFail != null ? "Wrong password, not disarmed" : "Wrong password, alarm not stopped");
                    return null;
                }
                if (command.securityMode != null) {
                    mode = command.securityMode;
                    record(command.id == null ? from : command.id, "Security mode " + mode.name());
                }
                reply.securityMode = mode;
                reply.monitoringDIDO = monitoring();
                break;
            case DIDO_DETECTION: {
                if (command.securityMode == null) {
                    return null;
                }
                String key = String.valueOf(command.securityMode.ordinal());
                if (command.DIDODetection != null) {
                    state.getJSONObject("Detection").put(key, command.DIDODetection);
                }
                reply.securityMode = command.securityMode;
                reply.DIDODetection = state.getJSONObject("Detection").optJSONObject(key);
                break;
            }
            case SECURITY_RECORD:
                return reply.genJson().put("SecurityRecord", record);
            case UPDATE_DIDO_STATUS:
                for (Iterator<String> ids = command.didoStatus == null ? null : command.didoStatus.keys();
                     ids != null && ids.hasNext(); ) {
                    String id = ids.next();
                    if (id.startsWith("DO") && outputs.has(id)) {
                        outputs.put(id, command.didoStatus.getInt(id));
                    }
                }
                reply.didoStatus = outputs;
                break;
            case SBOX_SOS:
                record(command.xmppID == null ? from : command.xmppID, "SOS");
                return null;
            case CALL_ELEVATOR:
                elevatorCalls++;
                record(from, "Elevator call " + elevatorCalls);
                reply.ack = AckCode.OK;
                break;
            case ONE_SHOT:
                record(from, "One shot");
                reply.ack = AckCode.OK;
                break;
            case SET_SMART_TALK_STATUS:
            case SET_SMART_TALK_SCHEDULE:
                merge(state.getJSONArray("SmartTalkStatus"), command.smartTalkStatus);
                reply.command = CommandCode.GET_SMART_TALK_STATUS;
                // fall through
            case GET_SMART_TALK_STATUS:
                reply.smartTalkStatus = state.getJSONArray("SmartTalkStatus");
                break;
            case DDL_UNLOCK_DOOR:
                doorUnlockedAt = System.currentTimeMillis();
                record(from, "Unlock " + state.getString("LockName"));
                reply.command = CommandCode.DDL_ASK_DOOR_STATUS;
                // fall through
            case DDL_ASK_DOOR_STATUS:
                reply.machineType = SocketCommand.MachineTypeCode.SBOX;
                reply.doorname = state.getString("LockName");
                reply.doorStatus = System.currentTimeMillis() - doorUnlockedAt < RELOCK_MS ? SocketCommand.DoorStatusCode.UNLOCK : SocketCommand.DoorStatusCode.LOCK;
                break;
            case ASK_GASCONTROL_STATUS:
                reply.result = outputs.getInt("DO2") == 1 ? "ON" : "OFF";
                break;
            case TURN_OFF_GAS:
                outputs.put("DO2", 0);
                record(from, "Gas valve closed");
                reply.ack = AckCode.OK;
                break;
            case SBOX_XMPP_CALLOUT_HANGUP:
                record(from, "Doorbell answered");
                return null;
            case SET_EHOMEBOX_STATUS:
                merge(state.getJSONArray("EHomeBoxStatus"), command.EHomeBoxStatus);
                reply.command = CommandCode.GET_EHOMEBOX_STATUS;
                // fall through
            case GET_EHOMEBOX_STATUS:
                reply.EHomeBoxStatus = state.getJSONArray("EHomeBoxStatus");
                break;
            case SMART_METER_REQUEST:
                if (command.SmartMeterAction == 2 || command.SmartMeterAction == 3) {
                    meterOn = command.SmartMeterAction == 2;
                }
                reply.command = CommandCode.SMART_METER_RESPONSE;
                reply.SmartMeterStatus = new JSONObject().put("Action", command.SmartMeterAction).put("Result", "OK")
                        .put("Message", "").put("Info", new JSONObject().put("Switch", meterOn ? "ON" : "OFF"));
                break;
            case SET_EHOME_SCHEDULE:
                delete(command.timeStamp);
                schedules.put(new JSONObject().put("TimeStamp", command.timeStamp).put("Time", command.time)
                        .put("RepeatDay", command.repeatDay).put("EHomeBoxStatus", command.EHomeBoxStatus));
                reply.ack = AckCode.OK;
                reply.scheduleID = ids(command.EHomeBoxStatus);
                reply.timeStamp = command.timeStamp;
                break;
            case GET_EHOME_SCHEDULE:
                reply.scheduleList = schedules;
                break;
            case DELETE_EHOME_SCHEDULE: {
                JSONObject deleted = delete(command.timeStamp);
                if (deleted == null) {
                    return null;
                }
                reply.ack = AckCode.OK;
                reply.scheduleID = ids(deleted.getJSONArray("EHomeBoxStatus"));
                reply.timeStamp = command.timeStamp;
                break;
            }
            default:
                return null;
        }
        return reply.genJson();
    }

    private JSONObject delete(long timeStamp) throws JSONException {
        for (int i = 0; i < schedules.length(); i++) {
            if (schedules.getJSONObject(i).getLong("TimeStamp") == timeStamp) {
                return (JSONObject) schedules.remove(i);
            }
        }
        return null;
    }

    /** An event goes to the app logins that registered, else to the flat's account. */
    private void toClients(SocketCommand event) throws Exception {
        for (String client : clients.isEmpty() ? Set.of(owner) : clients) {
            sbox.send(client, event.genJson());
        }
    }

    @Override
    public synchronized String event(String[] words) throws Exception {
        SocketCommand event = new SocketCommand();
        if (words[0].equals("trigger") && words.length > 1 && state.getJSONObject("DiDoStatus").has(words[1])) {
            state.getJSONObject("DiDoStatus").put(words[1], 1);
            record(state.getJSONObject("DiDoName").getString(words[1]), "Triggered");
            event.command = CommandCode.DIDO_TRIGGER;
            event.triggerDiDoID = words[1];
            status(event);
            toClients(event);
        } else if (words[0].equals("gas") && words.length > 1) {
            record("Gas control", "Message " + words[1]);
            event.command = CommandCode.GAS_CTRL_MSG;
            event.id = words[1];
            toClients(event);
        } else if (words[0].equals("clear") && words.length > 1 && state.getJSONObject("DiDoStatus").has(words[1])) {
            state.getJSONObject("DiDoStatus").put(words[1], 0);
            event.command = CommandCode.UPDATE_DIDO_STATUS;
            event.didoStatus = new JSONObject().put(words[1], 0);
            toClients(event);
        } else if (words[0].equals("rename") && words.length > 2 && state.getJSONObject("DiDoName").has(words[1])) {
            String name = String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length));
            state.getJSONObject("DiDoName").put(words[1], name);
            event.command = CommandCode.UPDATE_DIDO_NAME;
            event.didoName = new JSONObject().put(words[1], name);
            toClients(event);
        } else if (words[0].equals("doorbell")) {
            record("Doorbell", "Ring");
            event.command = CommandCode.SBOX_XMPP_CALLOUT;
            eHomeBox.send(owner, event.genJson());
        } else {
            return "usage: trigger DIn | clear DIn | rename DIn NAME | gas ID | doorbell";
        }
        return "sent " + event.command;
    }
}
