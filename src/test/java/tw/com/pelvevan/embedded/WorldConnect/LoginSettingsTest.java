/*
 * Robolectric tests that drive MainActivity, at a fixed landscape screen size, through the
 * first-run address screen, the CPMS login, the status line and the setting pages. Each test first
 * calls host.launch(). It then signs in, either through the screens, through host.signIn, or by
 * posting the CPMS reply messages itself. Only after that does it move through the button-bar
 * menus. The type, click, press and pickSetting helpers advance the main looper and call host.idle
 * before each assertion. Results are read back from MySettings, from the fragment in
 * fragmentframe2, and from Robolectric's dialog and toast shadows. setUp zeroes the static
 * XmppService state, because that state would otherwise carry over between tests in the same JVM.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.text.Editable;
import android.text.TextWatcher;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * First run, login and the setting menu, through MainActivity against the hosts of stubs/hosts (prosody and the
 * CPMS replacement): the typed or scanned server address, the CPMS login, the CPMS login check, push-token
 * registration, change password, relogin, restore, and the setting pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginSettingsTest {

    /**
     * A new AppHost for each test instance; it launches the activity, signs in, idles and polls
     * the waitFor conditions used below.
     */
    private final AppHost host = new AppHost();
    /**
     * The settings store that tests seed before launch and read back afterwards to see what the
     * app saved.
     */
    private final MySettings settings = MySettings.sharedInstance();

    @Before
    public void setUp() {
        // a new process: the CPMS login check is not held back by what earlier tests in this JVM left
        // (a check just run, a monitor or call going on)
        XmppService.CPMSLoginCheckPrevious = 0;
        for (StatusTag tag : new StatusTag[] {StatusTag.CPMS_ALIVE, StatusTag.MONITORING, StatusTag.TALK_RINGING, StatusTag.TALK_TALKING}) {
            XmppService.systemStatus.setStatus(tag, 0);
        }
    }

    /**
     * Returns null while fragmentframe2 holds no fragment; the instanceof checks on that result
     * are then simply false.
     */
    private static Fragment screen(MainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragmentframe2);
    }

    /**
     * Works for EditText ids too, since EditText is a TextView; any other view type throws
     * ClassCastException.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void click(View view) {
        view.performClick();
        // the button bar fades out before it shows the next menu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Runs after the looper advance, so work started by the click can settle before the caller
        // asserts.
        host.idle();
    }

    /** Presses the button of the button bar that carries the label. */
    private void press(MainActivity a, int label) {
        // The lookup matches the label text in the current locale; null means the bar does not
        // show that label right now, and the test fails at once naming it.
        CustomButton button = AppHost.barButton(a, a.getString(label));
        if (button == null) {
            throw new AssertionError("no button " + a.getString(label));
        }
        // The click goes to the image button inside the CustomButton, not to the CustomButton view
        // itself.
        click(button.findViewById(R.id.custombtn_imageButton));
    }

    private void pickSetting(MainActivity a, int position) {
        ListView list = a.findViewById(R.id.setting_listview);
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the row id. The tests use position 1 for the account page, 2 for environmental
        // protection and 3 for the door bell.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A shorter advance than click uses, since no button-bar fade is involved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.idle();
    }

    private void confirmDialog() {
        // Takes the most recently shown dialog, which must be an AlertDialog, and goes through
        // click so the same looper advance applies.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private void waitOnline(MainActivity a) throws InterruptedException {
        // Both conditions must hold together: the home fragment is in place and the status line
        // reads exactly "XMPP: Online".
        host.waitFor(() -> screen(a) instanceof MainFragment && "XMPP: Online".equals(text(a, R.id.networkstate)), 30);
    }

    /**
     * Signs in as 1001 on a device that holds the configuration of stubs/hosts/hosts.json already, so that no new
     * configuration rebuilds the button bar while the test goes through the menus.
     */
    private void signInConfigured(MainActivity a) {
        settings.putString("ConfigModifyDate", "2026-12-01 08:00:00", true);
        host.signIn(a);
    }

    /** Remembers each text the status line shows, however briefly. */
    private List<String> statusLine(MainActivity a) {
        // A CopyOnWriteArrayList, so the waitFor conditions can read it while the watcher appends.
        // Texts set before this call are not recorded, which is why tests register it right after
        // signing in.
        List<String> shown = new CopyOnWriteArrayList<>();
        ((TextView) a.findViewById(R.id.networkstate)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Every change is kept, including ones replaced at once; callers therefore test
                // with contains or the last entry.
                shown.add(text.toString());
            }
        });
        return shown;
    }

    /** The CPMS reply IDInputFragment hands on after a login with these values. */
    private void signIn(MainActivity a, String account, String password, String cpmsDomain, boolean needResetPwd) {
        Bundle reply = new Bundle();
        reply.putString("account", account);
        reply.putString("password", password);
        reply.putString("nickname", account);
        reply.putString("xmppID", account + "@127.0.0.1");
        reply.putString("cpmsDomain", cpmsDomain);
        reply.putString("domain", "127");
        reply.putString("buildingName", "A");
        reply.putBoolean("needResetPwd", needResetPwd);
        // CreateXmppInfo carries the data and is queued before CPMS_Login_Success on the same
        // handler, so the account info is handled first.
        Message msg = Message.obtain(a.getMainUIHandler(), UIComm.FragmentID.CreateXmppInfo.ordinal());
        msg.setData(reply);
        msg.sendToTarget();
        Message.obtain(a.getMainUIHandler(), UIComm.FragmentID.CPMS_Login_Success.ordinal()).sendToTarget();
        // Lets the two posted messages run before the caller registers a status watcher or waits.
        host.idle();
    }

    @Test
    public void typedServerAddressAndLoginBringTheHomeScreenOnline() throws Exception {
        MainActivity a = host.launch();
        type(a, R.id.serveraddress_domainselect, "127.0.0.1");
        click(a.findViewById(R.id.confirmbtn_domainselect));
        host.waitFor(() -> screen(a) instanceof IDInputFragment, 10);
        assertEquals("127.0.0.1:90", settings.getString("CPMSServer"));

        type(a, R.id.setuserid, "1001");
        type(a, R.id.setuserpasswd, "pw1001");
        click(a.findViewById(R.id.confirmbtn_idinput));
        waitOnline(a);

        assertTrue(settings.getBoolean("Login"));
        assertEquals("127.0.0.1", settings.getString("XMPPServer"));
        assertEquals("1001", settings.getString("XMPPAccount"));
        // The resource value is not pinned, only its length of 10 characters.
        assertEquals(10, settings.getString("XMPPResource").length());
        assertEquals("127.0.0.1:90", settings.getString("CPMSDomain"));
        assertEquals("1001", settings.getString("CPMSAccount"));
        assertEquals("pw1001", settings.getString("CPMSPassword"));
        assertEquals("127", settings.getString("domain"));
        assertEquals("1271191@127.0.0.1", settings.getString("PoliceAddress"));
        // the gateway and door accounts come with the configuration the CPMS hands out after the login
        host.waitFor(() -> "sbox1001".equals(settings.getString("SBOXAccount"))
                && "door1001".equals(settings.getString("DoorAccount")), 20);
    }

    @Test
    public void scannedQrCodeOpensTheLoginScreenOfItsServerAndBuilding() throws Exception {
        // the device has a back camera for the reader
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A default Camera.CameraInfo has facing 0, CAMERA_FACING_BACK, at camera index 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity a = host.launch();
        click(a.findViewById(R.id.scanqrcode_domainselect));
        // the camera's reader hands on the text it read
        ((QRCode_scan_fragment) screen(a)).onQRCodeRead("domainname=127.0.0.1:90,buildingname=B2", new PointF[0]);
        host.idle();

        assertTrue(screen(a) instanceof IDInputFragment);
        assertEquals("B2", text(a, R.id.building_name_idinput));
        assertEquals("127.0.0.1:90", settings.getString("CPMSServer"));
    }

    @Test
    public void emptyOrWrongInputIsRefused() throws Exception {
        MainActivity a = host.launch();
        type(a, R.id.serveraddress_domainselect, "127.0.0.9");
        click(a.findViewById(R.id.confirmbtn_domainselect));
        host.waitFor(() -> a.findViewById(R.id.infotext_domainselect).getVisibility() == View.VISIBLE, 10);
        assertEquals(a.getString(R.string.wrong_address), text(a, R.id.infotext_domainselect));

        type(a, R.id.serveraddress_domainselect, "127.0.0.1");
        click(a.findViewById(R.id.confirmbtn_domainselect));
        host.waitFor(() -> screen(a) instanceof IDInputFragment, 10);
        // Confirming with empty id and password gives the same login_cpms_fail text as a wrong
        // password below.
        click(a.findViewById(R.id.confirmbtn_idinput));
        host.waitFor(() -> !text(a, R.id.information_idinput).isEmpty(), 10);
        assertEquals(a.getString(R.string.login_cpms_fail), text(a, R.id.information_idinput));

        type(a, R.id.setuserid, "1001");
        type(a, R.id.setuserpasswd, "wrong");
        click(a.findViewById(R.id.confirmbtn_idinput));
        host.waitFor(() -> !text(a, R.id.information_idinput).isEmpty(), 10);
        assertEquals(a.getString(R.string.login_cpms_fail), text(a, R.id.information_idinput));
        assertTrue(screen(a) instanceof IDInputFragment);
        // A refused login leaves Login false and the screen on IDInputFragment.
        assertFalse(settings.getBoolean("Login"));
    }

    @Test
    public void cpmsLoginCheckRefusingThePasswordTakesTheCpmsOffline() throws Exception {
        MainActivity a = host.launch();
        // the password was changed elsewhere: the CPMS no longer takes the one kept here
        signIn(a, "1001", "stale", "127.0.0.1:90", false);
        List<String> shown = statusLine(a);
        // contains is used because the offline text may be replaced again before the wait checks.
        host.waitFor(() -> shown.contains("CPMS: Offline"), 30);
        assertTrue(settings.getBoolean("CPMSFail"));
        // and XmppService logs out of the account the CPMS refused
        host.waitFor(() -> "XMPP: Offline".equals(shown.get(shown.size() - 1)), 20);
    }

    @Test
    public void cpmsOutOfReachTakesTheCpmsOfflineButKeepsTheLogin() throws Exception {
        MainActivity a = host.launch();
        signIn(a, "1001", "pw1001", "127.0.0.9:90", false);
        List<String> shown = statusLine(a);
        host.waitFor(() -> shown.contains("CPMS: Offline"), 30);
        // the account stands: no CPMS failure is kept, the login stays
        assertFalse(settings.getBoolean("CPMSFail"));
        assertTrue(settings.getBoolean("Login"));
    }

    @Test
    public void pushTokenIsRegisteredWithTheCpmsAfterTheXmppLogin() throws Exception {
        MainActivity a = host.launch();
        // as the push service hands the app its token
        org.robolectric.Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1001");
        host.signIn(a);
        // Because the default is true, a missing key counts as still needing an update; the wait
        // ends only once the flag is saved as false.
        host.waitFor(() -> !settings.getBoolean("NeedUpdateToken", true), 30);
    }

    @Test
    public void passwordTheCpmsAsksToResetIsChangedThroughTheDialog() throws Exception {
        MainActivity a = host.launch();
        // needResetPwd true marks the account as one whose password the CPMS asks to reset.
        signIn(a, "1002", "pw1002", "127.0.0.1:90", true);
        waitOnline(a);
        press(a, R.string.setting_name);
        press(a, R.string.change_password);

        // The confirm field differs from the new password, so the change is rejected with a toast,
        // and the dialog is opened again for the second try.
        changePassword(a, "pw1002", "pw1002-new", "pw1002-other");
        assertEquals(a.getString(R.string.dialog_edit_passwd_is_different), ShadowToast.getTextOfLatestToast());
        press(a, R.string.change_password);
        changePassword(a, "pw1002", "pw1002-new", "pw1002-new");
        host.waitFor(() -> "pw1002-new".equals(settings.getString("CPMSPassword")), 20);
        assertFalse(settings.getBoolean("CPMSNeedResetPWD"));
        assertEquals(a.getString(R.string.passwd_changed_alert), ShadowToast.getTextOfLatestToast());

        // the CPMS keeps its accounts while it runs: the password goes back as it was
        Message.obtain(a.getMainUIHandler(), UIComm.FragmentID.CPMS_ChangePassword.ordinal()).sendToTarget();
        host.idle();
        changePassword(a, "pw1002-new", "pw1002", "pw1002");
        host.waitFor(() -> "pw1002".equals(settings.getString("CPMSPassword")), 20);
    }

    private void changePassword(MainActivity a, String old, String password, String again) {
        // Assumes the latest dialog is the change-password one, with old, new and confirm fields.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_passwd_edit)).setText(old);
        ((EditText) dialog.findViewById(R.id.new_passwd_edit)).setText(password);
        ((EditText) dialog.findViewById(R.id.new_passwd_confirm_edit)).setText(again);
        confirmDialog();
    }

    @Test
    public void reloginFromTheSettingMenuAsksOnlyForThePassword() throws Exception {
        MainActivity a = host.launch();
        signInConfigured(a);
        press(a, R.string.setting_name);
        press(a, R.string.relogin);

        assertTrue(screen(a) instanceof IDInputFragment);
        // Relogin keeps the account id filled in; only the password is typed.
        assertEquals("1001", text(a, R.id.setuserid));
        type(a, R.id.setuserpasswd, "pw1001");
        click(a.findViewById(R.id.confirmbtn_idinput));
        waitOnline(a);
    }

    @Test
    public void restoreFromTheSettingMenuReturnsToTheFirstRunScreen() throws Exception {
        MainActivity a = host.launch();
        signInConfigured(a);
        press(a, R.string.setting_name);
        press(a, R.string.restore);

        assertTrue(screen(a) instanceof DomainInputSelectFragment);
        assertFalse(settings.getBoolean("Login"));
        // Restore leaves the accounts as empty strings, and Login reads false.
        assertEquals("", settings.getString("CPMSAccount"));
        assertEquals("", settings.getString("XMPPAccount"));
    }

    @Test
    public void chosenLanguageIsTheOneTheAppStartsIn() {
        // what the language page's choice saves before the app restarts
        settings.initUserSetting();
        // Set before launch, after initUserSetting, so the activity starts in that language; the
        // check is the Traditional Chinese title of the address screen.
        settings.putString("Language", "Traditional_Chinese", true);
        MainActivity a = host.launch();
        assertEquals("請輸入伺服器位址", text(a, R.id.title_domainselect));
    }

    @Test
    public void environmentalProtectionAndDoorBellPagesSwitchTheirSetting() throws Exception {
        MainActivity a = host.launch();
        signInConfigured(a);
        press(a, R.string.setting_name);
        pickSetting(a, 2);
        click(a.findViewById(R.id.empbtn_empsetting));
        confirmDialog();
        // The saved flag and the status text are both checked after the confirm dialog.
        assertTrue(settings.getBoolean("Environmental Protection"));
        assertEquals(a.getString(R.string.status_on), text(a, R.id.empstatus_empsetting));

        // previous_page and then setting_name return to the setting list before the next page is
        // picked.
        press(a, R.string.previous_page);
        press(a, R.string.setting_name);
        pickSetting(a, 3);
        click(a.findViewById(R.id.doorbellbtn_doorbell));
        confirmDialog();
        // The default of true means a missing key would fail this check, so only a saved false
        // passes.
        assertFalse(settings.getBoolean("Door Bell", true));
        assertEquals(a.getString(R.string.status_off), text(a, R.id.doorbellstatus_doorbell));
    }

    @Test
    public void accountPageSavesTheAccounts() throws Exception {
        MainActivity a = host.launch();
        signInConfigured(a);
        press(a, R.string.setting_name);
        // The account page shows the signed-in XMPP id, 1001.
        pickSetting(a, 1);
        assertEquals("1001", text(a, R.id.xmppID));

        type(a, R.id.doorid, "door1002");
        // Saving writes the typed door account straight into the settings.
        press(a, R.string.save);
        assertEquals("door1002", settings.getString("DoorAccount"));
        // back on the setting menu
        press(a, R.string.restore);
        assertTrue(screen(a) instanceof DomainInputSelectFragment);
    }
}
