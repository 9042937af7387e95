/*
 * Fixed identifier strings. MySettings.initDevices appends the house-number values to the stored
 * domain to build device names and addresses.
 */
package tw.com.pelvevan.embedded.WorldConnect.settings;

public class MyStrings {

	public static final String Alert_Id = "Indoor";
	public static final String Building_HouseNumber = "110";
	public static final String Police_HouseNumber = "1191";
	public static final String Police_backup_HouseNumber = "119";
	public static final String NewBuilding_HouseNumber = "1101";
    public static final String EmergencyIntercom_HouseNumber = "1102";
	public static final String BuildingIntercom_HouseNumber = "111";
	public static final String Sbox_Resource = "SBox";
}
