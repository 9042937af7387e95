package stubs.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tw.com.pelvevan.embedded.WorldConnect.SocketCommand;
import tw.com.pelvevan.embedded.WorldConnect.SocketCommand.AckCode;

/**
 * Stand-in for the community server (CPMS), which cannot be had: a small working replacement with only what the
 * app uses. HTTP on 127.0.0.1:90 (IndoorSet/WConnectLogin, GetSummery, GetMessage, NoticeIndex, HomeIndex and
 * the Contact/Config downloads it hands out as ContactURL/ConfigURL) and its XMPP bridge account "superclient"
 * (CPMS_ASK_CONTACT, CPMS_ASK_DOWNLOAD_INFO, CPMS_GetMonitorList, REGISTER_XMPP, UNREGISTER_XMPP, NEW_PASSWD_CPMS,
 * ASK_QRCODE_FROM_CPMS, CPMS_ALERT, CPMS_NEWMESSAGE). It answers from the accounts, contacts, notices and offline
 * messages of stubs/hosts/hosts.json: a wrong password is refused, a new password is kept while it runs, and an
 * XMPP request is answered for the account whose XMPP ID sent it.
 */
final class Cpms {

    private final JSONObject data;
    /** Notices each LoginID has opened on its notice page. */
    private final Map<String, Set<String>> readNotices = new HashMap<>();
    /** Push tokens each LoginID registered with REGISTER_XMPP. */
    private final Map<String, Set<String>> tokens = new HashMap<>();
    /** Visitor QR codes, keyed by LoginID and device XMPP ID. */
    private final Map<String, String> qrCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Cpms(JSONObject data) throws Exception {
        this.data = data;
        HttpServer http = HttpServer.create(new InetSocketAddress(Hosts.SERVER, 90), 0);
        http.createContext("/IndoorSet/", this::handle);
        http.start();
        new Peer("superclient", "CPMS", this::answer);
    }

    private synchronized JSONObject account(String key, String value) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString(key).equals(value)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject login(String id, String password) throws JSONException {
        JSONObject account = account("LoginID", id);
        return account != null && account.getString("Password").equals(password) ? account : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/IndoorSet/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String reply;
        try {
            switch (path) {
                case "WConnectLogin": {
                    JSONObject request = new JSONObject(body);
                    JSONObject account = login(request.getString("LoginID"), request.getString("Password"));
                    reply = account == null ? new JSONObject().put("result", "Fail").toString()
                            : new JSONObject().put("result", "OK")
                            .put("xmppid", account.getString("xmpp") + "@" + Hosts.SERVER)
                            .put("needresetpwd", account.getInt("needresetpwd")).toString();
                    break;
                }
                case "GetSummery":
                    reply = summary(new JSONObject(body));
                    break;
                case "GetMessage": {
                    JSONObject request = new JSONObject(body);
                    JSONArray messages = new JSONArray();
                    for (JSONObject message : offline(request.getString("AccountId"))) {
                        if (message.getInt("Command") == request.getInt("Command")) {
                            messages.put(message);
                        }
                    }
                    reply = messages.toString();
                    break;
                }
                case "NoticeIndex":
                    reply = notices(form(body));
                    break;
                case "HomeIndex":
                    reply = home(query);
                    break;
                case "Contact":
                    reply = account("LoginID", query.getOrDefault("ID", "")) == null ? null : contacts();
                    break;
                case "Config":
                    reply = config(account("LoginID", query.getOrDefault("ID", "")));
                    break;
                default:
                    reply = null;
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("<html") ? "text/html; charset=UTF-8"
                : reply.startsWith("<") ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private JSONObject[] offline(String loginId) throws JSONException {
        JSONArray messages = data.getJSONObject("offline").optJSONArray(loginId);
        JSONObject[] list = new JSONObject[messages == null ? 0 : messages.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = messages.getJSONObject(i);
        }
        return list;
    }

    /** Offline messages of an account counted by command; TotalCounts -1 for an unknown account. */
    private String summary(JSONObject request) throws JSONException {
        if (account("LoginID", request.getString("AccountId")) == null) {
            return new JSONObject().put("TotalCounts", -1).toString();
        }
        Map<Integer, Integer> counts = new HashMap<>();
        JSONObject[] messages = offline(request.getString("AccountId"));
        for (JSONObject message : messages) {
            counts.merge(message.getInt("Command"), 1, Integer::sum);
        }
        JSONArray datas = new JSONArray();
        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            datas.put(new JSONObject().put("Command", count.getKey()).put("Counts", count.getValue()));
        }
        return new JSONObject().put("TotalCounts", messages.length).put("Datas", datas).toString();
    }

    private synchronized int unread(String loginId) throws JSONException {
        JSONArray notices = data.getJSONArray("notices");
        int count = 0;
        for (int i = 0; i < notices.length(); i++) {
            if (!readNotices.getOrDefault(loginId, Set.of()).contains(notices.getJSONObject(i).getString("id"))) {
                count++;
            }
        }
        return count;
    }

    /** The notice page of an account; showing it marks every notice read. */
    private synchronized String notices(Map<String, String> form) throws JSONException {
        JSONObject account = login(form.getOrDefault("ID", ""), form.getOrDefault("PASSWORD", ""));
        if (account == null) {
            return "<html><body><p>Login failed</p></body></html>";
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Notices</h1>");
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            page.append("<h2>").append(notice.getString("date")).append(' ').append(notice.getString("title"))
                    .append("</h2><p>").append(notice.getString("text")).append("</p>");
            readNotices.computeIfAbsent(account.getString("LoginID"), id -> new HashSet<>()).add(notice.getString("id"));
        }
        return page.append("</body></html>").toString();
    }

    private String home(Map<String, String> query) throws JSONException {
        JSONObject account = login(query.getOrDefault("ID", ""), query.getOrDefault("PASSWORD", ""));
        if (account == null) {
            return "<html><body><p>Login failed</p></body></html>";
        }
        return "<html><body><h1>" + account.getString("name") + "</h1><p>Home gateway: "
                + account.optString("sbox", "none") + "</p><p>Door station: " + account.optString("door", "none")
                + "</p></body></html>";
    }

    /** The community's contact list, one element per contact with the app's ContactData column names. */
    private String contacts() throws JSONException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Contacts>\n");
        JSONArray contacts = data.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            xml.append("  <Contact");
            JSONObject contact = contacts.getJSONObject(i);
            for (String column : new String[] {"CONTACT_TYPE", "CONTACT_NAME", "BUILDING_NUMBER", "ADDRESS",
                    "DOOR_NUMBER", "FLOOR", "HOUSE_NUMBER", "SIP_NUMBER", "XMPP_ID", "IP_ADDRESS"}) {
                xml.append(' ').append(column).append("=\"").append(contact.optString(column)).append('"');
            }
            xml.append("/>\n");
        }
        return xml.append("</Contacts>\n").toString();
    }

    /** The app settings of an account: its home gateway and door station accounts, and the menus it has ("config"). */
    private String config(JSONObject account) throws JSONException {
        return account == null ? null : new JSONObject(account.optString("config", "{}")).put("SBOXAccount", account.optString("sbox"))
                .put("DoorAccount", account.optString("door")).toString();
    }

    private String url(String what, JSONObject account) throws JSONException {
        return "http://" + Hosts.SERVER + ":90/IndoorSet/" + what + "?ID=" + account.getString("LoginID");
    }

    /** The devices an account may watch and send visitor codes to: its door station, XMPP ID to name. */
    private JSONObject monitors(JSONObject account) throws JSONException {
        JSONObject list = new JSONObject();
        if (account.has("door")) {
            list.put(account.getString("door") + "@" + Hosts.SERVER + "/" + Door.RESOURCE, account.getString("doorName"));
        }
        return list;
    }

    private synchronized JSONObject answer(String from, SocketCommand command) throws JSONException {
        String xmppId = from.substring(0, from.indexOf('/'));
        JSONObject account = account("xmpp", xmppId.substring(0, xmppId.indexOf('@')));
        SocketCommand reply = new SocketCommand();
        reply.command = command.command;
        if (account == null) {
            if (command.command != SocketCommand.CommandCode.CPMS_ASK_DOWNLOAD_INFO) {
                return null;
            }
            reply.ack = AckCode.IP_ID_NOT_EXIST;
            return reply.genJson();
        }
        String loginId = account.getString("LoginID");
        switch (command.command) {
            case CPMS_ASK_CONTACT:
                reply.url = url("Contact", account);
                reply.modifyDate = data.getString("contactsModified");
                break;
            case CPMS_ASK_DOWNLOAD_INFO:
                reply.ack = AckCode.OK;
                reply.contactDataUrl = url("Contact", account);
                reply.contactDataModifyDate = data.getString("contactsModified");
                reply.appConfigUrl = url("Config", account);
                reply.appConfigModifyDate = data.getString("contactsModified");
                break;
            case CPMS_GetMonitorList:
                reply.deviceList = monitors(account);
                break;
            case REGISTER_XMPP:
                if (!loginId.equals(command.account) || !xmppId.equals(command.xmppID) || command.token == null) {
                    reply.ack = AckCode.IP_ID_INCONSISTENT;
                    reply.comment = "Account " + command.account + " does not belong to " + xmppId;
                    break;
                }
                tokens.computeIfAbsent(loginId, id -> new HashSet<>()).add(command.token);
                reply.ack = AckCode.OK;
                break;
            case UNREGISTER_XMPP:
                reply.ack = tokens.getOrDefault(loginId, new HashSet<>()).remove(command.token) ? AckCode.OK : AckCode.FAIL;
                break;
            case NEW_PASSWD_CPMS:
                if (account.getString("Password").equals(command.oldPassword)
                        && command.newPassword != null && !command.newPassword.isEmpty()) {
                    account.put("Password", command.newPassword).put("needresetpwd", 0);
                    reply.ack = AckCode.OK;
                } else {
                    reply.ack = AckCode.FAIL;
                }
                break;
            case ASK_QRCODE_FROM_CPMS:
                reply.DeviceXMPPId = command.DeviceXMPPId;
                if (command.DeviceXMPPId == null || !monitors(account).has(command.DeviceXMPPId)) {
                    reply.ack = AckCode.values()[SocketCommand.DoorQRCodeAck.FAIL.ordinal()];
                    break;
                }
                reply.QRCode = qrCodes.computeIfAbsent(loginId + " " + command.DeviceXMPPId,
                        key -> String.format("%08d", random.nextInt(100000000)));
                reply.ack = AckCode.OK;
                break;
            case CPMS_ALERT:
                // The alert is taken: its fields come back with the ack, as the app's SOS screen expects.
                reply.alertType = command.alertType;
                reply.alertID = command.alertID;
                reply.alertName = command.alertName;
                reply.xmppID = command.xmppID;
                reply.ack = AckCode.OK;
                break;
            case CPMS_NEWMESSAGE:
                reply.unReadCount = unread(loginId);
                reply.newMessage = reply.unReadCount > 0 ? "Yes" : "No";
                break;
            default:
                return null;
        }
        return reply.genJson();
    }
}
