/*
 * Tests the alarm screens from MainActivity's bar to the gateway sbox1001 and back. Each test
 * signs in, waits until the configuration has named sbox1001 and XmppService reports it
 * registered, then opens the security menu, so every test starts on that menu's bar. Buttons are
 * pressed by label, and the main looper is advanced after each press so delayed actions and
 * replies are handled. page() reads the fragment in the home fragment's frame, and mode() reads
 * the mode the gateway last reported. Tests that arm, rename, trigger or toggle something undo it
 * at the gateway before they end.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.hosts.Hosts;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/** The alarm system through the home screen's security menu, against the SBox stand-in and the CPMS replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SecurityTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own AppHost
     * and launches its own activity.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void signInWithGateway() throws Exception {
        MyFirebaseMessagingService.resetTrigger();
        activity = host.launch();
        host.signIn(activity);
        // the gateway account comes with the configuration, then XMPP logs in again and registers
        host.waitFor(() -> "sbox1001".equals(MySettings.sharedInstance().getString(MySettings.SBOXAccount)), 20);
        // This wait starts only after the account has arrived, because XMPP registers the gateway
        // only after logging in again with that account.
        host.waitFor(() -> XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 1, 60);
        press(R.string.security_name);
    }

    /**
     * Moves the main looper's clock forward by millis, which runs every post that falls due in
     * that time, and then lets the host idle.
     */
    private void run(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private void press(int label) {
        press(activity.getString(label));
    }

    /** Presses the button of the bar that carries this label. */
    private void press(String text) {
        CustomButton button = AppHost.barButton(activity, text);
        if (button == null) {
            // Fails with the label at once, instead of a NullPointerException on the click.
            throw new AssertionError("no button " + text);
        }
        button.getButton().performClick();
        // The 300 ms covers the delay that the bar's buttons wait before their action runs.
        run(300);
    }

    private MainFragment home() {
        // Index 0 of FragmentTAG is the home fragment, which holds securityInfo and the content
        // frame.
        return (MainFragment) activity.getFragmentManager().findFragmentByTag(UIComm.FragmentTAG[0]);
    }

    /** The page shown in the home screen's content area. */
    private Fragment page() {
        // This is null while nothing has been added to the frame.
        return home().getChildFragmentManager().findFragmentById(R.id.fragmentframe);
    }

    private int mode() {
        // The default is -1 while securityInfo has no SecurityMode, and no mode ordinal is
        // negative, so the waits in arm() cannot pass before the gateway answers.
        return home().securityInfo.optInt(SocketCommand.Tag.SecurityMode.name(), -1);
    }

    private void disarm(String password) {
        press(R.string.safemodestop);
        // The disarm button opens a password prompt whose custom view is the EditText. The prompt
        // is taken as the latest dialog, so it must be the last dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 100 ms only lets the reply be handled. The callers wait for the resulting mode
        // themselves.
        run(100);
    }

    private void arm(int label, SocketCommand.SecurityModeCode mode) throws InterruptedException {
        press(label);
        // The test passes only once the gateway's reported mode equals the mode's ordinal, for
        // example HOME after homemodestart.
        host.waitFor(() -> mode() == mode.ordinal(), 10);
    }

    @Test
    public void gatewayRegistersThenAnswersTheStatusRequestAndTheOverviewShowsItsSensors() throws Exception {
        // This holds every broadcast sent in this test's application, including those sent during
        // sign-in.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The trailing comma makes the match exact, so a Command of 1 would not also match 12 or
        // 13.
        long statusReplies = sent.stream().filter(i -> "UPDATE_SECURITY".equals(i.getAction())).map(i -> i.getStringExtra("DeviceStatus"))
                .filter(body -> body.contains("\"Command\":" + SocketCommand.CommandCode.SBOX_STATUS.ordinal() + ",")).count();
        assertTrue(statusReplies >= 1);
        assertTrue(page() instanceof Security_fragment);
        // Seven sensors is the same count that the status page lists in
        // theStatusPageListsEachSensor.
        assertEquals("7", ((TextView) page().getView().findViewById(R.id.devicenumber_security)).getText().toString());
    }

    @Test
    public void homeModeIsArmedAtTheGateway() throws Exception {
        arm(R.string.homemodestart, SocketCommand.SecurityModeCode.HOME);
        assertTrue(page() instanceof SecurityHomeModeFragment);
        disarm("pw1001");
    }

    @Test
    public void awayModeIsArmedAtTheGateway() throws Exception {
        arm(R.string.awaymodestart, SocketCommand.SecurityModeCode.LEAVE);
        assertTrue(page() instanceof SecurityAwayModeFragment);
        disarm("pw1001");
    }

    @Test
    public void theAccountPasswordDisarms() throws Exception {
        arm(R.string.awaymodestart, SocketCommand.SecurityModeCode.LEAVE);
        disarm("pw1001");
        // disarm() only submits the password, so the mode is waited for until it reads NONE.
        host.waitFor(() -> mode() == SocketCommand.SecurityModeCode.NONE.ordinal(), 10);
        assertTrue(page() instanceof SecurityStopSafeModeFragment);
    }

    @Test
    public void aWrongDisarmPasswordIsRefusedAndItsFailureRecorded() throws Exception {
        arm(R.string.homemodestart, SocketCommand.SecurityModeCode.HOME);
        disarm("wrong");
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        press(R.string.security_record);
        // mRecordEvent stays null until the record reply has filled it, so the page alone is not
        // enough to wait for.
        host.waitFor(() -> page() instanceof SecurityRecordFragment && ((SecurityRecordFragment) page()).mRecordEvent != null, 10);
        String[] events = ((SecurityRecordFragment) page()).mRecordEvent;
        // no alarm on: the disarm failure (SecurityRemoveFail)
        assertTrue(events[events.length - 1].startsWith("Wrong password, not disarmed"));
        // After the refused password the gateway still reports HOME, and the last disarm restores
        // NONE.
        assertEquals(SocketCommand.SecurityModeCode.HOME.ordinal(), mode());
        disarm("pw1001");
    }

    private int sensorState(String id) {
        // DiDoStatus maps sensor ids such as "DI1" to their states. The result is -1 when the id
        // is missing.
        return home().securityInfo.optJSONObject(SocketCommand.Tag.DiDoStatus.name()).optInt(id, -1);
    }

    private boolean overviewShows(String name) {
        GridView grid = (GridView) page().getView().findViewById(R.id.devicestatus_security);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each cell anew, so this check does not depend
            // on which cells are laid out.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) cell.findViewById(R.id.devicename_security)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSensorRenamedAtTheGatewayShowsOnTheOverview() throws Exception {
        assertTrue(overviewShows("Window"));
        Hosts.event("sbox1001 rename DI3 Skylight");
        host.waitFor(() -> overviewShows("Skylight"), 10);
        Hosts.event("sbox1001 rename DI3 Window");
    }

    @Test
    public void theOverviewShowsTheGatewayOfflineWhenTheServiceSaysSo() throws Exception {
        // XmppService sends this after 60 s without a status reply (measured in real time: not waited for here)
        activity.sendBroadcast(new Intent("SECURITY_OFFLINE"));
        // The broadcast reaches the page's receiver only once the looper runs.
        run(100);
        assertEquals("0", ((TextView) page().getView().findViewById(R.id.devicenumber_security)).getText().toString());
        ImageView mode = (ImageView) page().getView().findViewById(R.id.securitymode_security);
        // getCreatedFromResId tells which resource the shown drawable was loaded from.
        assertEquals(R.drawable.igateway_offline_phone, shadowOf(mode.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theStatusPageListsEachSensor() throws Exception {
        press(R.string.security_status);
        assertTrue(page() instanceof SecurityStatusFragment);
        // There is one row per sensor, the same seven that the overview counts.
        assertEquals(7, ((ListView) page().getView().findViewById(R.id.securitystatus_listview)).getAdapter().getCount());
    }

    @Test
    public void theEventRecordShowsTheGatewaysEvents() throws Exception {
        Hosts.event("sbox1001 trigger DI3");
        host.waitFor(() -> MainActivity.triggeredDevices.containsKey("DI3"), 10);
        press(R.string.security_record);
        host.waitFor(() -> page() instanceof SecurityRecordFragment && ((SecurityRecordFragment) page()).mRecordEvent != null, 10);
        SecurityRecordFragment record = (SecurityRecordFragment) page();
        // The newest entry is last. Its source is the name of DI3, the sensor just triggered.
        assertEquals("Window", record.mRecordSource[record.mRecordSource.length - 1]);
        Hosts.event("sbox1001 clear DI3");
    }

    @Test
    public void anAlarmReachesTheOverviewAndTheTriggeredList() throws Exception {
        Hosts.event("sbox1001 trigger DI1");
        host.waitFor(() -> MainActivity.triggeredDevices.containsKey("DI1"), 10);
        // The alarm reaches both triggered maps, and the name comes from the gateway's sensor
        // list.
        assertTrue(MyFirebaseMessagingService.getTriggeredDevices().containsKey("DI1"));
        assertEquals("Front door", MyFirebaseMessagingService.triggeredDevicesName.get("DI1"));
        assertEquals(1, sensorState("DI1"));
        Hosts.event("sbox1001 clear DI1");
        host.waitFor(() -> sensorState("DI1") == 0, 10);
        disarm("pw1001");
        assertTrue(MainActivity.triggeredDevices.isEmpty());
    }

    /** Opens the home mode's input selection as the gateway holds it. */
    private SecurityHomeModeSettingFragment homeModeInputs() throws InterruptedException {
        press(R.string.securitysetting);
        // The home mode page is opened from the settings bar, which securitysetting shows.
        press(R.string.home_mode_setting);
        host.waitFor(() -> page() instanceof SecurityHomeModeSettingFragment, 10);
        return (SecurityHomeModeSettingFragment) page();
    }

    private void toggleFirstInput(SecurityHomeModeSettingFragment inputs) {
        ListView list = (ListView) inputs.getView().findViewById(R.id.homemodesetting_listview);
        // The item click toggles row 0 between 0 and 1.
        shadowOf(list).performItemClick(0);
        run(100);
    }

    @Test
    public void savedHomeModeInputsAreKeptByTheGateway() throws Exception {
        SecurityHomeModeSettingFragment inputs = homeModeInputs();
        // The value is 0 or 1, and a toggle gives 1 - first. For example, first = 1 is expected to
        // read 0 when the page opens again.
        int first = inputs.mDeviceStatus[0];
        toggleFirstInput(inputs);
        press(R.string.save);
        assertTrue(page() instanceof Security_fragment);
        // When the page opens again, it reads the gateway's stored inputs, not the old fragment's
        // array.
        inputs = homeModeInputs();
        assertEquals(1 - first, inputs.mDeviceStatus[0]);
        // Toggling back and saving again leaves the gateway as it was.
        toggleFirstInput(inputs);
        press(R.string.save);
    }

    @Test
    public void leavingChangedInputsUnsavedWarns() throws Exception {
        toggleFirstInput(homeModeInputs());
        press(R.string.previous_page);
        assertEquals(activity.getString(R.string.security_no_save_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDelayPagesOpenFromTheSettings() throws Exception {
        press(R.string.securitysetting);
        press(R.string.delay_time_setting);
        assertTrue(page() instanceof SecurityAlarmSettingFragment);
        // The start-time row opens a page of its own in the same frame.
        page().getView().findViewById(R.id.systemstarttime_securityalarm).performClick();
        run(100);
        assertTrue(page() instanceof SecuritySystemStartSettingFragment);
    }

    @Test
    public void aVisitorCodeIsDrawnSentToTheDoorAndTakenBack() throws Exception {
        // The QR code button's label is a literal string, not a resource.
        press("QR Code");
        // genera_time takes the acquired-time prefix only once a code has been received, and 15
        // allows for the reply.
        host.waitFor(() -> page() instanceof SecurityQRcodeFragment && ((TextView) page().getView().findViewById(R.id.genera_time))
                .getText().toString().startsWith(activity.getString(R.string.qrcode_acquired_time)), 15);
        assertTrue(SecurityQRcodeFragment.QRCodeContent.matches("[0-9]{8}"));
        ImageView code = (ImageView) page().getView().findViewById(R.id.securityqrcode_qrcode);
        assertTrue(code.getDrawable() instanceof BitmapDrawable);

        press(R.string.qrcode_generate);
        // An ACK of "1" means the door accepted the new code.
        host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "SECURITY_GENERATE_QRCODE_ACK".equals(i.getAction()) && "1".equals(i.getStringExtra("ACK"))), 10);
        press(R.string.qrcode_delete);
        // After the delete, the page shows the no-code text in place of the time.
        host.waitFor(() -> activity.getString(R.string.qrcode_no_qrcode).equals(
                ((TextView) page().getView().findViewById(R.id.genera_time)).getText().toString()), 10);
    }
}
