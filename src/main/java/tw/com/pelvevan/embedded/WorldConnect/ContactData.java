/*
 * Plain holder for one contact row, passed between the table that ContactDBHelper manages and the
 * list adapter. The COLUMN constants name the table columns used in SQL, in ContentValues and in
 * Cursor lookups. The text fields start as empty strings and the block flag as false, so a getter
 * returns null only after a setter stored null.
 */
package tw.com.pelvevan.embedded.WorldConnect;

public class ContactData {
	//******************************Column****************************************************
	public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTACT_TYPE = "CONTACT_TYPE";
    public static final String COLUMN_CONTACT_NAME = "CONTACT_NAME";
    public static final String COLUMN_BUILDING_NUMBER = "BUILDING_NUMBER";
    public static final String COLUMN_ADDRESS= "ADDRESS";
    public static final String COLUMN_DOOR_NUMBER = "DOOR_NUMBER";
    public static final String COLUMN_FLOOR = "FLOOR";
    public static final String COLUMN_HOUSE_NUMBER = "HOUSE_NUMBER";
    /**
     * Kept in the table as the text "true" or "false" rather than as a number.
     */
    public static final String COLUMN_IS_BLOCK = "IS_BLOCK";
    public static final String COLUMN_SIP_NUMBER = "SIP_NUMBER";
    public static final String COLUMN_XMPP_ID = "XMPP_ID";
    public static final String COLUMN_IP_ADDRESS = "IP_ADDRESS";
    //************************************************************************************
    
    private int _id;
    private String contactType = "";
	private String contactName = "";
	private String buildingNumber = "";
	private String doorNumber = "";
	private String floor = "";
	private String houseNumber = "";
	private String SIPNumber = "";
	private String XmppId = "";
	private String IPAddress = "";
	private String address = "";
	/**
	 * currentSelect has no matching column and addContactData never writes it to the table.
	 */
	private String currentSelect = "";
	/**
	 * Written to the table as text by addContactData.
	 */
	private boolean isBlock = false;
	
	//***********************Set Method**********************************************************
	
	public void setId(int id){
		// addContactData does not store this id; SQLite assigns the row's own id.
		this._id = id;
	}
	
	public void setContactType(String type){
		this.contactType = type;
	}
	
	public void setContactName(String name){
		this.contactName = name;
	}
	
	public void setBuildingNumber(String bNumber){
		this.buildingNumber = bNumber;
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public void setDoorNumber(String doorNumber){
		this.doorNumber = doorNumber;
	}
	
	public void setFloor(String floor){
		this.floor = floor;
	}
	
	public void setHouseNumber(String houseNumber){
		this.houseNumber = houseNumber;
	}
	
	public void setBlock(boolean isBlock){
		this.isBlock = isBlock;
	}
	
	public void setSIPNumber(String sipNumber){
		this.SIPNumber = sipNumber;
	}
	
	public void setXMPPID(String XmppId){
		this.XmppId = XmppId;
	}
	
	public void setIPAddress(String ipAddress){
		this.IPAddress = ipAddress;
	}
	
	public void setCurrentSelect(String currentSelect){
		this.currentSelect = currentSelect;
	}
	
	//*******************************Get Method**************************************************
	
	public int getId(){
		return this._id;
	}
	
	public String getContactType(){
		return this.contactType;
	}
	public String getContactName(){
		return this.contactName;
	}

	public String getBuildingNumber(){
		return this.buildingNumber;
	}

	public String getAddress(){
		return this.address;
	}
	
	public String getDoorNumber(){
		return this.doorNumber;
	}
	
	public String getFloor(){
		return this.floor;
	}
	
	public String getHouseNumber(){
		return this.houseNumber;
	}
	
	public boolean isBlock(){
		return this.isBlock;
	}
	
	public String getSIPNumber(){
		return this.SIPNumber;
	}
	
	public String getXMPPID(){
		return this.XmppId;
	}
	
	public String getIPAddress(){
		return this.IPAddress;
	}
	
	public String getCurrentSelect(){
		return this.currentSelect;
	}
}
