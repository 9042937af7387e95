/*
 * Holds one call-log entry as eight nullable strings and carries it to and from
 * CallRecordDBHelper. The helper builds it with the eight-argument constructor when reading rows
 * and turns it back into a String array through getDataArray when inserting, updating or deleting.
 * In that array a null field means the column is left out of matching, or left unchanged on
 * update. getAllDataLog and getCallTypeName render the entry as a readable line.
 */
package tw.com.pelvevan.embedded.WorldConnect;

public class CallRecordData {


    // 資料更動時須記得同步更動以下物件
    //**********************************************

    private String callDate = null;
    private String callTime = null;
    private String callName = null;
    private String callHouseNumber = null;
    private String callType = null;
    private String callTotalTime = null;
    private String callXmppID = null;
    private String callTimeInMillis = null;

    /**
     * Leaves callTotalTime and callTimeInMillis null, so a record built this way matches rows on
     * at most the six fields passed here.
     */
    public CallRecordData(String _callDate,
                          String _callTime,
                          String _callName,
                          String _callHouseNumber,
                          String _callType,
                          String _callXmppID) {
        // A skipped null argument leaves the field at its null default, the same outcome as
        // calling the setter with null.
        if (_callDate != null)
            setCallDate(_callDate);

        if (_callTime != null)
            setCallTime(_callTime);

        if (_callName != null)
            setName(_callName);

        if (_callHouseNumber != null)
            setHouseNumber(_callHouseNumber);

        if (_callType != null) {
            setCallType(_callType);
        }

        if(_callXmppID != null)
            setCallXmppID(_callXmppID);

    }


    public CallRecordData(String _callDate,
                          String _callTime,
                          String _callName,
                          String _callHouseNumber,
                          String _callType,
                          String _callTotalTime,
                          String _callXmppID,
                          String _callTimeInMillis) {
        if (_callDate != null)
            setCallDate(_callDate);

        if (_callTime != null)
            setCallTime(_callTime);

        if (_callName != null)
            setName(_callName);

        if (_callHouseNumber != null)
            setHouseNumber(_callHouseNumber);

        if (_callType != null) {
            setCallType(_callType);
        }

        if(_callTotalTime != null) {
            setCallTotalTime(_callTotalTime);
        }

        if (_callXmppID != null)
            setCallXmppID(_callXmppID);

        if(_callTimeInMillis != null)
            setCallTimeInMillis(_callTimeInMillis);

    }



    public void setCallDate(String callDate) {
        this.callDate = callDate;

    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public void setName(String callName) {
        this.callName = callName;
    }

    public void setHouseNumber(String callHouseNumber) {
        this.callHouseNumber = callHouseNumber;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setCallTotalTime(String callTotalTime) {
        this.callTotalTime = callTotalTime;
    }

    public void setCallXmppID(String callXmppID) {
        this.callXmppID = callXmppID;
    }

    public void setCallTimeInMillis(String callTimeInMillis) {
        this.callTimeInMillis = callTimeInMillis;
    }

    public String getCallDate() {
        return callDate;
    }

    public String getCallTotalTime() {
        return callTotalTime;
    }

    public String getCallTime() {
        return callTime;
    }

    public String getCallName() {
        return callName;
    }

    public String getCallHouseNumber() {
        return callHouseNumber;
    }

    public String getCallType() {
        return callType;
    }

    public String getCallXmppID() {
        return callXmppID;
    }

    public String getCallTimeInMillis() {
        return callTimeInMillis;
    }

    /**
     * Element order must stay equal to CallRecordDBHelper.COLUMNS_CALL_RECORD_LIST, because the
     * helper pairs the two by index; adding a field means changing both.
     */
    public String[] getDataArray() {

        return new String[] { callDate, callTime, callName, callHouseNumber, callType, callTotalTime, callXmppID, callTimeInMillis };
    }

    /**
     * Covers six of the eight fields, leaving out total time and millisecond time; null fields
     * print as the text null.
     */
    public String getAllDataLog() {
        String str = "";

        if (callDate != null) {
            str += "日期" + ":" + callDate;
        } else {
            str += "日期" + ":" + "null";
        }

        if (callTime != null) {
            str += " 時間" + ":" + callTime;
        } else {
            str += " 時間" + ":" + "null";
        }

        if (callName != null) {
            str += " 姓名" + ":" + callName;
        } else {
            str += " 姓名" + ":" + "null";
        }

        if (callHouseNumber != null) {
            str +=  "戶號" + ":" + callHouseNumber;
        } else {
            str +=  "戶號" + ":" + "null";
        }

        if (callType != null) {
            // callType must hold an integer string; an empty or non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            str += " 通話類型" + ":" + getCallTypeName(Integer.parseInt(callType));
        } else {
            str += " 通話類型" + ":" + "null";
        }

        if (callXmppID != null) {
            str += " " + "xmppID" + ":" + callXmppID;
        } else {
            str += " " + "xmppID" + ":" + "null";
        }

        return str;

    }

    /**
     * Compares by unboxing the Integer, so a null argument throws NullPointerException; any code
     * other than 1, 2 or 3, such as 4, returns the text null.
     */
    public static String getCallTypeName(Integer _callType) {
        if(_callType == CallRecordDBHelper.CALL_IN) {
            return "Incoming";
        } else if (_callType == CallRecordDBHelper.CALL_MISSED) {
            return "Missed";
        } else if (_callType == CallRecordDBHelper.CALL_OUT){
            return "Dial";
        } else {
            return "null";
        }
    }

}
