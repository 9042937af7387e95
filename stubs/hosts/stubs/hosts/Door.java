package stubs.hosts;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.rtsp.RtspServer;

import tw.com.pelvevan.embedded.WorldConnect.SocketCommand;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.AckCode;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.CommandCode;

/**
 * Stand-in for the door station, a device: a plain stand-in that lets the app's jobs run. It logs in as the
 * flat's door account (resource "Door", the address the CPMS lists for monitoring), answers the commands the app
 * sends it (START_MONITOR and STOP_MONITOR with a picture over RTP, OPEN_DOOR, the lock's DDL_ASK_DOOR_STATUS and
 * DDL_UNLOCK_DOOR, SEND_QRCODE_TO_DOOR: a visitor code, or "" to take them back) and keeps the state they set. The event "call" through Hosts' control
 * line rings the flat (TALK_CALLOUT); once the app answers (TALK_CALL_ANSWERED) it sends sound and picture over
 * RTP on loopback until TALK_HANG_UP or TALK_END_TALKING. While it rings, its picture and sound are pulled
 * over RTSP as IncommingWithVideoFragment pulls them: rtsp://127.0.0.1:21002/ (its caller local IP), whose PLAY
 * sends them over RTP to the client ports of SETUP until TEARDOWN.
 */
final class Door implements Hosts.Device {

    static final String RESOURCE = "Door";
    private static final int RTSP_PORT = 21002;
    private static final String VIDEO_TRACK = "trackID=1";

    private final String owner;
    private final String name;
    private final DatagramSocket audio;
    private final DatagramSocket video;
    private final Peer peer;
    private final List<Rtp> streams = new ArrayList<>();
    private final List<Rtp> pulled = new ArrayList<>();
    private final Set<String> visitorCodes = new HashSet<>();
    private boolean unlocked;
    private int openings;
    private boolean calling;
    private boolean answered;

    Door(JSONObject account) throws Exception {
        owner = account.getString("xmpp") + "@" + Hosts.SERVER;
        name = account.getString("doorName");
        audio = new DatagramSocket(0, InetAddress.getByName(Hosts.SERVER));
        video = new DatagramSocket(0, InetAddress.getByName(Hosts.SERVER));
        peer = new Peer(account.getString("door"), RESOURCE, this::answer);
        String sdp = "v=0\r\no=- 1 1 IN IP4 " + Hosts.SERVER + "\r\ns=" + name + "\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                + Base64.getEncoder().encodeToString(Rtp.SPS) + "," + Base64.getEncoder().encodeToString(Rtp.PPS)
                + "\r\na=control:" + VIDEO_TRACK + "\r\nm=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=control:trackID=0\r\n";
        new RtspServer(RTSP_PORT, "/", sdp) {
            @Override
            protected void play(String host, Map<String, Integer> ports) {
                pull(host, ports);
            }

            @Override
            protected void teardown() {
                pull(null, Map.of());
            }
        };
    }

    /** Streams the picture and sound to the client ports of an RTSP session; none ends the pull. */
    private synchronized void pull(String host, Map<String, Integer> ports) {
        for (Rtp rtp : pulled) {
            rtp.halt();
        }
        pulled.clear();
        ports.forEach((control, port) -> {
            Rtp rtp = new Rtp(control.equals(VIDEO_TRACK) ? video : audio, host, port, control.equals(VIDEO_TRACK));
            pulled.add(rtp);
            rtp.start();
        });
        System.out.println(name + (host == null ? ": RTSP session ended" : ": RTSP play to " + host + " " + ports));
    }

    /** Where this door's media comes from, and the parameter sets of its picture. */
    private void endpoints(SocketCommand command) {
        command.machineType = SocketCommand.MachineTypeCode.DOOR;
        command.localIP = Hosts.SERVER;
        command.audioStunIP = Hosts.SERVER;
        command.videoStunIP = Hosts.SERVER;
        command.audioLocalPort = command.audioStunPort = audio.getLocalPort();
        command.videoLocalPort = command.videoStunPort = video.getLocalPort();
        command.streamSPS = Base64.getEncoder().encodeToString(Rtp.SPS);
        command.streamPPS = Base64.getEncoder().encodeToString(Rtp.PPS);
    }

    /** Streams to the app's STUN endpoint when it found one, else to its local one. */
    private void stream(boolean isVideo, String stunIp, int stunPort, String localIp, int localPort) {
        boolean stun = stunIp != null && stunPort > 0;
        if ((stun ? stunIp : localIp) != null && (stun ? stunPort : localPort) > 0) {
            Rtp rtp = new Rtp(isVideo ? video : audio, stun ? stunIp : localIp, stun ? stunPort : localPort, isVideo);
            streams.add(rtp);
            rtp.start();
        }
    }

    private void stop() {
        for (Rtp rtp : streams) {
            rtp.halt();
        }
        streams.clear();
    }

    private synchronized JSONObject answer(String from, SocketCommand command) throws JSONException {
        SocketCommand reply = new SocketCommand();
        reply.command = command.command;
        switch (command.command) {
            case START_MONITOR:
                stop();
                stream(true, command.videoStunIP, command.videoStunPort, command.localIP, command.videoLocalPort);
                endpoints(reply);
                reply.url = Hosts.SERVER;
                reply.ack = AckCode.OK;
                break;
            case STOP_MONITOR:
                stop();
                return null;
            case TALK_CALLOUT_ACK:
                // The app's preview endpoint while it rings.
                if (calling) {
                    stream(true, command.url, command.videoStunPort, null, 0);
                }
                return null;
            case TALK_CALL_ANSWERED:
                if (!calling) {
                    return null;
                }
                if (command.xmppType == SocketCommand.XmppTypeCode.GROUP) {
                    stop();
                    stream(false, command.audioStunIP, command.audioStunPort, command.localIP, command.audioLocalPort);
                    stream(true, command.videoStunIP, command.videoStunPort, command.localIP, command.videoLocalPort);
                    return null;
                }
                // A request to answer: the first one may.
                reply.xmppType = SocketCommand.XmppTypeCode.SINGLE;
                reply.ack = answered ? AckCode.FAIL : AckCode.OK;
                answered = true;
                break;
            case TALK_HANG_UP:
            case TALK_END_TALKING:
                stop();
                calling = answered = false;
                return null;
            case OPEN_DOOR:
                openings++;
                System.out.println(name + " opened (" + openings + ") by " + from);
                reply.ack = AckCode.OK;
                break;
            case DDL_UNLOCK_DOOR:
                unlocked = true;
                reply.command = CommandCode.DDL_ASK_DOOR_STATUS;
                // fall through
            case DDL_ASK_DOOR_STATUS:
                reply.machineType = SocketCommand.MachineTypeCode.DOOR;
                reply.doorname = name;
                reply.doorStatus = unlocked ? SocketCommand.DoorStatusCode.UNLOCK : SocketCommand.DoorStatusCode.LOCK;
                break;
            case SEND_QRCODE_TO_DOOR:
                reply.DeviceXMPPId = command.DeviceXMPPId;
                reply.ack = command.QRCode == null ? AckCode.values()[SocketCommand.DoorQRCodeAck.FAIL.ordinal()] : AckCode.OK;
                if (command.QRCode != null && command.QRCode.isEmpty()) {
                    visitorCodes.clear(); // an empty code takes the flat's visitor codes back
                } else if (command.QRCode != null) {
                    visitorCodes.add(command.QRCode);
                }
                break;
            default:
                return null;
        }
        return reply.genJson();
    }

    @Override
    public synchronized String event(String[] words) throws Exception {
        if (!words[0].equals("call")) {
            return "usage: call";
        }
        stop();
        calling = true;
        answered = false;
        SocketCommand call = new SocketCommand();
        call.command = CommandCode.TALK_CALLOUT;
        call.xmppType = SocketCommand.XmppTypeCode.GROUP;
        endpoints(call);
        peer.send(owner, call.genJson());
        return "sent " + call.command;
    }
}
