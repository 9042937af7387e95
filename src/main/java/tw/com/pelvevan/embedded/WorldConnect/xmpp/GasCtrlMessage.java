package tw.com.pelvevan.embedded.WorldConnect.xmpp;

import tw.com.pelvevan.embedded.WorldConnect.R;
import tw.com.pelvevan.embedded.WorldConnect.XmppService;

/**
 * The text shown and notified for each event id of the gas control (stove fire detector) that
 * the SBox sends in a GAS_CTRL_MSG command.
 */
public class GasCtrlMessage {

    private static GasCtrlMessage _sharedInstance;

    public static GasCtrlMessage sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new GasCtrlMessage();
        }
        return _sharedInstance;
    }

    /**
     * Returns the text of the event id ("1", "1-1", "2" … "5"), or "" for an unknown id. The texts
     * are read through the running XmppService.
     */
    public String gasCtrlMsgSelector(String id) {
        int resId;
        switch (id) {
            case "1":   resId = R.string.gas_ctrl_msg_id1;   break;
            case "1-1": resId = R.string.gas_ctrl_msg_id1_1; break;
            case "2":   resId = R.string.gas_ctrl_msg_id2;   break;
            case "3":   resId = R.string.gas_ctrl_msg_id3;   break;
            case "4":   resId = R.string.gas_ctrl_msg_id4;   break;
            case "5":   resId = R.string.gas_ctrl_msg_id5;   break;
            default:    return "";
        }
        return XmppService.mXmppService.getString(resId);
    }
}
