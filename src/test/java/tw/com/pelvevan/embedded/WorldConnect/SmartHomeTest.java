/*
 * Tests the smart-home, lock, gas and elevator pages from the bar's buttons, through XmppService,
 * to the gateway sbox1001 and the door station, and back to what the page shows. signIn() resets
 * the static SystemStatus, launches, signs in, and waits until the configuration and the gateway
 * registration have arrived. Most tests then open the smart-home menu. Pages are found by their
 * index in UIComm.FragmentTAG and count only while visible. Lists and grids are measured on a tall
 * screen so that every row exists as a child view. Because answers arrive asynchronously, each
 * check polls with host.waitFor. Tests that change the gateway change it back, for example the
 * water heater on then off, and DO2 restored in a finally block.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.hosts.Hosts;
import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * The smart-home, lock, gas and elevator jobs, from MainActivity's button bar to the home gateway
 * and door station stand-ins of stubs/hosts (started before the tests) and back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SmartHomeTest {

    /**
     * Each test method gets a fresh instance, and so a fresh AppHost.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;

    /** Signed in as 1001 with its configuration (gateway sbox1001) loaded and the gateway registered. */
    private void signIn() throws InterruptedException {
        // the service's status is static: a gateway registered or a call left ringing in an earlier test does not count
        XmppService.systemStatus = new SystemStatus();
        activity = host.launch();
        host.signIn(activity);
        // Both conditions are checked in one wait, so it passes only once the configuration and
        // the registration have both arrived.
        host.waitFor(() -> "sbox1001".equals(MySettings.sharedInstance().getString(MySettings.SBOXAccount))
                && XmppService.systemStatus.getStatus(StatusTag.SBOX_REGISTERED) == 1, 40);
    }

    /** Signed in and the smart-home menu open, as the index menu's smart-home button opens it. */
    private void openSmartHomeMenu() throws InterruptedException {
        signIn();
        press(R.string.smarthome_name);
        // The elevator button appearing shows that the smart-home bar has been built.
        host.waitFor(() -> button(activity.getString(R.string.elevator)) != null, 10);
    }

    /**
     * Signed in as a flat whose configuration has the setting on and no eHomeBox (SmartTalk
     * devices, the water heater as a light), and the page of the smart-home button so labelled open.
     */
    private void openWithoutEhomeBox(String setting, String label) throws InterruptedException {
        signIn();
        // The flags are written after signIn's wait, once the configuration has been read in, and
        // before the menu is built, so that the menu sees them.
        MySettings.sharedInstance().putBoolean(setting, true);
        MySettings.sharedInstance().putBoolean(MySettings.eHomeBox, false);
        press(R.string.smarthome_name);
        host.waitFor(() -> button(label) != null, 10);
        press(label);
    }

    private View button(String label) {
        CustomButton button = AppHost.barButton(activity, label);
        // The click listener sits on the image button inside the CustomButton. The result is null
        // when the bar has no button with that label.
        return button == null ? null : button.findViewById(R.id.custombtn_imageButton);
    }

    /** Presses the button bar's button of that label; its action runs 120 ms later. */
    private void press(int label) {
        press(activity.getString(label));
    }

    private void press(String label) {
        View button = button(label);
        if (button == null) {
            // fail throws, so performClick is never reached with null.
            fail("no button " + label);
        }
        button.performClick();
        // The 200 ms covers the 120 ms delay before the button's action runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.idle();
    }

    /** The smart-home page shown in MainFragment's frame, by its tag. */
    private Fragment page(int tag) {
        Fragment main = activity.getFragmentManager().findFragmentByTag(UIComm.FragmentTAG[0]);
        // The page is looked up by its tag in MainFragment's child manager, for example index 63
        // for ElevatorFragment.
        Fragment page = ((MainFragment) main).getChildFragManager().findFragmentByTag(UIComm.FragmentTAG[tag]);
        // A page that has been added but is hidden counts as absent, so the waits pass only on the
        // page on screen.
        return page != null && page.isVisible() ? page : null;
    }

    private boolean toastIs(int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The resource a view's background (or, for an ImageView with one, its image) was drawn from. */
    private static int drawable(View view) {
        // An ImageView with an image is judged by that image, and anything else by its background,
        // for example a switch drawn as a background.
        android.graphics.drawable.Drawable d = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground();
        // 0 matches no resource id, so a wait for an icon keeps polling while nothing is drawn.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private View view(int tag, int id) {
        return page(tag) == null ? null : page(tag).getView().findViewById(id);
    }

    /** Row i of a page's list, laid out as the screen shows it; null while the list is shorter. */
    private View row(int tag, int listId, int i) {
        if (page(tag) == null) {
            return null;
        }
        ListView list = (ListView) page(tag).getView().findViewById(listId);
        // A ListView has child views only for rows it has laid out, so the layout comes before
        // getChildAt.
        layOut(list);
        return list.getChildAt(i);
    }

    /** Lays a list out on a tall screen, so that all its rows exist as views. */
    private static void layOut(View list) {
        // Both specs are EXACTLY, so the list takes 1280 by 4000 px whatever its parent is, which
        // is tall enough for every row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 4000);
    }

    /** The cell of a page's grid whose text view shows that text, laid out as the screen shows it. */
    private View cell(int tag, int gridId, int textId, String text) {
        GridView grid = page(tag) == null ? null : (GridView) page(tag).getView().findViewById(gridId);
        if (grid == null) {
            return null;
        }
        layOut(grid);
        // The children are searched after layOut, so cells beyond the visible height are included.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text.equals(text(grid.getChildAt(i), textId))) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Sets the gateway's outputs as the app's own DI/DO command does (to restore what a test changed). */
    private void setGatewayOutput(String output, int value) throws Exception {
        // The message's what is the command's ordinal, and its obj is, for example, {"DO2":1}.
        // XmppService's handler sends this to the gateway.
        Message.obtain(XmppService.mCommandHandler, Command.XMPP_UPDATE_DIDO_STATUS.ordinal(),
                new JSONObject().put(output, value)).sendToTarget();
        host.idle();
    }

    @Test
    public void elevatorCallIsAnsweredByTheGateway() throws Exception {
        openSmartHomeMenu();
        press(R.string.elevator);
        // Index 63 of FragmentTAG is the elevator page, as this assertion checks.
        assertTrue(page(63) instanceof ElevatorFragment);

        page(63).getView().findViewById(R.id.switch_elevator).performClick();
        host.waitFor(() -> toastIs(R.string.result_success), 10);
    }

    @Test
    public void smartHomeMenuWaitsForTheConfiguration() {
        // The user is marked as logged in without host.signIn, so the app starts without the
        // configuration, and the menu refuses with wait_config.
        MySettings.sharedInstance().setContext(RuntimeEnvironment.getApplication());
        MySettings.sharedInstance().initUserSetting();
        MySettings.sharedInstance().putBoolean(MySettings.Login, true);
        activity = host.launch();
        // Three seconds let the launch finish before the button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(R.string.smarthome_name);
        assertTrue(toastIs(R.string.wait_config));
    }

    @Test
    public void oneShotIsAnsweredByTheGateway() throws Exception {
        openSmartHomeMenu();
        press(R.string.oneshot);
        // Index 84 is the one-shot page that smart-home's oneshot button opens.
        view(84, R.id.ehome_switch).performClick();
        host.waitFor(() -> toastIs(R.string.result_success), 10);
    }

    @Test
    public void waterHeaterSwitchTurnsTheGatewayOutputOnAndOff() throws Exception {
        openSmartHomeMenu();
        press(R.string.water_heater);
        // The heater starts off, so the first click turns it on.
        assertEquals(R.drawable.waterheater_status_off, drawable(view(55, R.id.waterheatericon_waterheater)));

        switchOnAndOff(55, R.id.switch_waterheater, R.id.waterheatericon_waterheater, R.drawable.waterheater_status_on, R.drawable.waterheater_status_off);
    }

    @Test
    public void waterHeaterAsALightSwitchesTheSameOutput() throws Exception {
        openWithoutEhomeBox(MySettings.WHeaterAsLight, RuntimeEnvironment.getApplication().getString(R.string.light_control));

        switchOnAndOff(76, R.id.ehome_switch, R.id.waterheater_as_light_icon, R.drawable.light_on, R.drawable.light_off);
    }

    /** Switches the water heater (DO4) on and off again from a page, its icon following the gateway's answers. */
    private void switchOnAndOff(int tag, int switchId, int iconId, int onIcon, int offIcon) throws InterruptedException {
        view(tag, switchId).performClick();
        // Each click waits for the gateway's answer to change the icon, so the second click starts
        // from on.
        host.waitFor(() -> drawable(view(tag, iconId)) == onIcon, 10);
        view(tag, switchId).performClick();
        host.waitFor(() -> drawable(view(tag, iconId)) == offIcon, 10);
    }

    @Test
    public void gasValveShowsItsStatusAndTurnsOff() throws Exception {
        openSmartHomeMenu();
        try {
            press(R.string.gas_valve_control_short);
            // The valve is shown on at first, which the finally block restores.
            host.waitFor(() -> drawable(view(81, R.id.gasvalvectricon_gasvalvectr)) == R.drawable.gasstatus_m_on, 10);
            view(81, R.id.switch_gasvalvectr).performClick();
            host.idle();
            host.waitFor(() -> drawable(view(81, R.id.gasvalvectricon_gasvalvectr)) == R.drawable.gasstatus_m_off, 10);
        } finally {
            // This runs even when a wait fails and puts DO2 back to 1, the value that showed the
            // valve on.
            setGatewayOutput("DO2", 1);
        }
    }

    @Test
    public void gasControlMessageRingsUntilConfirmed() throws Exception {
        signIn();
        // The gateway's gas event with 2 is expected to show the gas_ctrl_msg_id2 text.
        Hosts.event("sbox1001 gas 2");
        host.waitFor(() -> activity.findViewById(R.id.gas_ctrl_msg) != null, 10);
        assertEquals(activity.getString(R.string.gas_ctrl_msg_id2), ((TextView) activity.findViewById(R.id.gas_ctrl_msg)).getText().toString());

        activity.findViewById(R.id.gas_ctrl_msg_confirm).performClick();
        host.idle();
        // Confirming removes the message view from the activity.
        assertTrue(activity.findViewById(R.id.gas_ctrl_msg) == null);
    }

    @Test
    public void doorLocksShowTheirStatusAndUnlock() throws Exception {
        openSmartHomeMenu();
        press(R.string.yale_lock);
        // Row 1 existing means both locks have been listed.
        host.waitFor(() -> row(66, R.id.yalelock_listview, 1) != null, 15);
        // The two rows may come in either order, so the side door is picked by name. For example,
        // row 0 reads "Side door" and gateway = 0.
        int gateway = "Side door".equals(text(row(66, R.id.yalelock_listview, 0), R.id.doorname_yalelist)) ? 0 : 1;
        assertEquals("Side door", text(row(66, R.id.yalelock_listview, gateway), R.id.doorname_yalelist));
        // The switch becomes clickable only after the lock's status has been read, so clicking
        // earlier would be ignored.
        host.waitFor(() -> row(66, R.id.yalelock_listview, gateway).findViewById(R.id.lockswitch_yalelist).isClickable(), 10);

        row(66, R.id.yalelock_listview, gateway).findViewById(R.id.lockswitch_yalelist).performClick();
        host.idle();
        // The status text changes only when the door answers the unlock.
        host.waitFor(() -> activity.getString(R.string.unlocked).equals(text(row(66, R.id.yalelock_listview, gateway), R.id.switchstatus_yalelist)), 10);
    }

    @Test
    public void smartTalkDevicesSwitchAndKeepTheirTimers() throws Exception {
        // The eHome button's label is a literal string.
        openWithoutEhomeBox(MySettings.SmartTalk, "eHome");
        host.waitFor(() -> "Living room light".equals(text(row(67, R.id.smarthome_listview, 0), R.id.devicename_smarthomelist)), 10);

        row(67, R.id.smarthome_listview, 0).findViewById(R.id.switch_smarthomelist).performClick();
        host.waitFor(() -> drawable(row(67, R.id.smarthome_listview, 0).findViewById(R.id.switch_smarthomelist)) == R.drawable.light_control_on, 10);
        row(67, R.id.smarthome_listview, 0).findViewById(R.id.switch_smarthomelist).performClick();
        host.waitFor(() -> drawable(row(67, R.id.smarthome_listview, 0).findViewById(R.id.switch_smarthomelist)) == R.drawable.light_control_off, 10);

        // the second open timer, set on the gateway, is read back when the page opens again
        row(67, R.id.smarthome_listview, 0).findViewById(R.id.starttimeswitchtwo_smartlist).performClick();
        host.idle();
        // Pressing eHome again reopens the page, which reads its timers from the gateway.
        press("eHome");
        host.waitFor(() -> row(67, R.id.smarthome_listview, 0) != null
                && ((CheckBox) row(67, R.id.smarthome_listview, 0).findViewById(R.id.starttimeswitchtwo_smartlist)).isChecked(), 10);
        // Unchecking the timer leaves the gateway as it was found.
        row(67, R.id.smarthome_listview, 0).findViewById(R.id.starttimeswitchtwo_smartlist).performClick();
        host.idle();
    }

    @Test
    public void eHomeBoxDeviceSwitchesOnAndOff() throws Exception {
        openSmartHomeMenu();
        press(R.string.auto_control);
        // The first device starts Off, so the switch turns it on and then off again.
        host.waitFor(() -> "Off".equals(text(row(75, R.id.ehomebox_listview, 0), R.id.deviceStatusText_ehomebox_device_list)), 10);

        row(75, R.id.ehomebox_listview, 0).findViewById(R.id.switch_ehomebox_device_list).performClick();
        host.waitFor(() -> "On".equals(text(row(75, R.id.ehomebox_listview, 0), R.id.deviceStatusText_ehomebox_device_list)), 10);
        row(75, R.id.ehomebox_listview, 0).findViewById(R.id.switch_ehomebox_device_list).performClick();
        host.waitFor(() -> "Off".equals(text(row(75, R.id.ehomebox_listview, 0), R.id.deviceStatusText_ehomebox_device_list)), 10);

        // the curtain's Stop and Close buttons
        row(75, R.id.ehomebox_listview, 1).findViewById(R.id.option2_ehomebox_device_list).performClick();
        host.waitFor(() -> activity.getString(R.string.stop).equals(text(row(75, R.id.ehomebox_listview, 1), R.id.deviceStatusText_ehomebox_device_list_bottom)), 10);
        row(75, R.id.ehomebox_listview, 1).findViewById(R.id.option3_ehomebox_device_list).performClick();
        host.waitFor(() -> activity.getString(R.string.close).equals(text(row(75, R.id.ehomebox_listview, 1), R.id.deviceStatusText_ehomebox_device_list_bottom)), 10);
    }

    @Test
    public void smartMeterIsReadAndSwitched() throws Exception {
        openSmartHomeMenu();
        press(R.string.smart_meter);
        host.waitFor(() -> "ON".equals(((TextView) view(83, R.id.smartMeterCurrentStatus)).getText().toString()), 10);

        view(83, R.id.smartMeterSwitchBtn).performClick();
        host.waitFor(() -> "OFF".equals(((TextView) view(83, R.id.smartMeterCurrentStatus)).getText().toString()), 10);
        view(83, R.id.smartMeterSwitchBtn).performClick();
        host.waitFor(() -> "ON".equals(((TextView) view(83, R.id.smartMeterCurrentStatus)).getText().toString()), 10);
    }

    @Test
    public void sceneIsAddedRunEditedAndDeleted() throws Exception {
        openSmartHomeMenu();
        press(R.string.scenario_manage);
        press(R.string.scenario_add);
        // The new scene's list is filled from the box, with Hall light first.
        host.waitFor(() -> "Hall light".equals(text(row(78, R.id.scenesetting_listview, 0), R.id.devicename_scene_setting_device_list)), 10);
        ((EditText) view(78, R.id.sceneName_scenesetting)).setText("Evening");
        row(78, R.id.scenesetting_listview, 0).findViewById(R.id.switch_scene_setting_device_list).performClick();
        press(R.string.save);
        // Saving returns to the scene grid, index 77, where the new scene's cell must appear.
        host.waitFor(() -> cell(77, R.id.senario_view, R.id.sceneName, "Evening") != null, 10);

        // run: the hall light goes on at the box, and the box's list shows it
        cell(77, R.id.senario_view, R.id.sceneName, "Evening").findViewById(R.id.sceneName).performClick();
        host.idle();
        host.waitFor(() -> "On".equals(text(row(75, R.id.ehomebox_listview, 0), R.id.deviceStatusText_ehomebox_device_list)), 10);
        // The hall light is switched off again, so other tests find it Off.
        row(75, R.id.ehomebox_listview, 0).findViewById(R.id.switch_ehomebox_device_list).performClick();
        host.waitFor(() -> "Off".equals(text(row(75, R.id.ehomebox_listview, 0), R.id.deviceStatusText_ehomebox_device_list)), 10);

        // edit, cancel, edit again, delete
        press(R.string.scenario_manage);
        cell(77, R.id.senario_view, R.id.sceneName, "Evening").findViewById(R.id.sceneEditButton).performClick();
        host.waitFor(() -> page(78) != null && "Evening".equals(((EditText) view(78, R.id.sceneName_scenesetting)).getText().toString()), 10);
        press(R.string.cancel);
        host.waitFor(() -> cell(77, R.id.senario_view, R.id.sceneName, "Evening") != null, 10);
        cell(77, R.id.senario_view, R.id.sceneName, "Evening").findViewById(R.id.sceneEditButton).performClick();
        host.waitFor(() -> page(78) != null, 10);
        press(R.string.scenario_delete);
        host.waitFor(() -> page(77) != null && cell(77, R.id.senario_view, R.id.sceneName, "Evening") == null, 10);
    }

    @Test
    public void scheduleIsKeptOnTheBoxAndDeleted() throws Exception {
        openSmartHomeMenu();
        press(R.string.schedule_manage);
        press(R.string.scenario_add);
        host.waitFor(() -> "Hall light".equals(text(row(80, R.id.schedulesetting_listview, 0), R.id.devicename_scene_setting_device_list)), 10);
        view(80, R.id.schedule_edit_time).performClick();
        // The time field opens a TimePickerDialog as the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 appears as "07:30" in the schedule grid.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(80, R.id.schedulesetting_listview, 0).findViewById(R.id.switch_scene_setting_device_list).performClick();
        press(R.string.save);
        // The save stays on the result dialog until it is confirmed.
        confirmResult();
        host.waitFor(() -> cell(79, R.id.schedule_view, R.id.scheduleTime, "07:30") != null, 10);

        cell(79, R.id.schedule_view, R.id.scheduleTime, "07:30").findViewById(R.id.scheduleSettingButton).performClick();
        host.waitFor(() -> page(80) != null && "07:30".equals(((TextView) view(80, R.id.schedule_edit_time)).getText().toString()), 10);
        press(R.string.scenario_delete);
        confirmResult();
        host.waitFor(() -> page(79) != null && cell(79, R.id.schedule_view, R.id.scheduleTime, "07:30") == null, 10);
    }

    /** Confirms the box's result dialog of a schedule save or delete, which returns to the schedule list. */
    private void confirmResult() throws InterruptedException {
        // The dialog counts only while it is showing and has the confirm button. An older dialog
        // that is still the latest one fails this check.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.low_battery_notification_confirm) != null, 15);
        ShadowDialog.getLatestDialog().findViewById(R.id.low_battery_notification_confirm).performClick();
        host.idle();
    }
}
