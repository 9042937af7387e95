package tw.com.pelvevan.embedded.WorldConnect;

/**
 * The community portal (MainFragment case CPMS_Web): the account's CPMS home page, the page that
 * SecuritySettingWebFragment opens with the CPMS login.
 */
public class CPMSWeb_fragment extends SecuritySettingWebFragment {
}
