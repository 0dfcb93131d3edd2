/*
 * Drives the real screens under Robolectric against the two boards AdcManager provides, which
 * answer through the main looper. Helpers follow the app's own path. select taps a launcher row
 * and recovers the two intents it started, and connect runs the connecting screen until it
 * finishes, then builds the device screen. Board answers are posted, and a connect takes 500 ms to
 * come up. So each action is followed by idle before anything is asserted. The controller, logger
 * and manager outlive a test, so each test disconnects afterwards, and log checks look only at the
 * newest lines.
 */
package com.garmelix.adcutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garmelix.adcio.AdcManager;
import com.garmelix.adcio.AdcPeripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * One test for each thing the app does, started as the app starts it, against the stand-in board;
 * then the rules those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdcUtilityTest {
    /**
     * Positions in AdcManager's list: the first board has the SCIS command interface, the second
     * does not.
     */
    private static final int SCIS_BOARD = 0;
    private static final int PLAIN_BOARD = 1;

    private final AdcController mController = AdcController.getInstance();
    private ActivityController<DeviceActivity> mDevice;

    @After
    public void disconnect() {
        // The singletons outlive a test: the next one starts disconnected.
        mController.disconnect();
        // Without idling, the link-down callback would stay posted but unrun, leaving isConnected
        // true and a reply waiting for the next test.
        idle();
    }

    /** Runs what the board has posted, a connect taking its time among it. */
    private static void idle() {
        // One second covers the 500 ms connect delay, and idleFor also runs tasks posted while it
        // runs, such as the replies to the reads issued on link-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AdcPeripheral board(int index) {
        return AdcManager.getInstance().getPeripherals().get(index);
    }

    /** Taps the board in the launcher; returns the device and the connecting screen's intents. */
    private static Intent[] select(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.mList);
        shadowOf(list).performItemClick(index);
        Intent connecting = shadowOf(main).getNextStartedActivity();   // the last started comes first
        // Reordered to match the array MainActivity passed to startActivities: device screen
        // first, connecting screen second.
        return new Intent[] {shadowOf(main).getNextStartedActivity(), connecting};
    }

    /** Connects through the launcher and the connecting screen, then shows the device screen. */
    private DeviceActivity connect(int index) {
        Intent[] intents = select(index);
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, intents[1]).setup().get();
        idle();
        assertTrue(connecting.isFinishing());
        // Kept in mDevice so a test can pause and resume the device screen around another screen.
        mDevice = Robolectric.buildActivity(DeviceActivity.class, intents[0]).setup();
        return mDevice.get();
    }

    private static View row(DeviceActivity device, int pin) {
        ListView list = device.findViewById(R.id.mListView);
        // Asks the adapter for a fresh row view, so it shows the current data even though the
        // ListView has not been laid out again.
        return list.getAdapter().getView(pin, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherListsBoardsByName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.mList);
        List<AdcPeripheral> boards = AdcManager.getInstance().getPeripherals();
        assertEquals(boards.size(), list.getCount());
        for (int i = 0; i < boards.size(); i++) {
            assertEquals(boards.get(i).getName(), list.getItemAtPosition(i));
        }
    }

    @Test
    public void connectShowsNameThenDeviceValues() {
        // Set before connecting, so the analog read issued on link-up carries 321, and the device
        // screen must show it without a read of its own.
        board(SCIS_BOARD).setAnalogInput(321);
        Intent[] intents = select(SCIS_BOARD);
        assertEquals(DeviceActivity.class.getName(), intents[0].getComponent().getClassName());
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, intents[1]).setup().get();
        // Checked before idling, while the link is still pending.
        assertEquals(board(SCIS_BOARD).getName(), text(connecting.getWindow().getDecorView(), R.id.mAddress));
        idle();
        assertTrue(connecting.isFinishing());
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, intents[0]).setup().get();
        assertFalse(device.isFinishing());
        assertEquals("321", text(device.getWindow().getDecorView(), R.id.mValueAnalog));
    }

    @Test
    public void unknownIdStaysOpenAndConnectsNothing() {
        // An id no board has; the screen must neither finish nor leave the controller connected.
        Intent intent = new Intent().putExtra("com.garmelix.adcutility.peripheralId", "no such board");
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, intent).setup().get();
        idle();
        assertFalse(connecting.isFinishing());
        assertFalse(mController.isConnected());
    }

    @Test
    public void cancelPendingConnectionShowsFailure() {
        // Disconnect is clicked before any idle, so the 500 ms connect is still pending. The board
        // therefore reports "connection cancelled" rather than "disconnected", and its pending
        // connect task is removed.
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, select(PLAIN_BOARD)[1]).setup().get();
        click(connecting, R.id.mButtonDisconnect);
        assertFalse(mController.isConnected());
        assertTrue(AdcLogger.getInstance().getLines().contains("Cancel pending connection"));
        assertEquals("Connect to ADC device failed, connection cancelled", alertMessage());
        // OK runs the dialog's listener from showErrorAlert, which finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(connecting.isFinishing());
    }

    @Test
    public void deviceRowsShowPinTypesAndValues() {
        // Pin 4 is an input on this board; setting its level before connecting puts it in the
        // first GPIO answer.
        board(PLAIN_BOARD).setInput(4, 1);
        DeviceActivity device = connect(PLAIN_BOARD);
        // One row per GPIO pin. On this board pins 0 to 3 are outputs, 4 to 6 inputs and 7
        // neither, which shows as "---" with value "-".
        assertEquals(8, ((ListView) device.findViewById(R.id.mListView)).getAdapter().getCount());
        View output = row(device, 0);
        assertEquals("Digital IO 0:", text(output, R.id.mLabel));
        assertEquals("OUT", text(output, R.id.mType));
        assertEquals("IN ", text(row(device, 4), R.id.mType));
        assertEquals("1", text(row(device, 4), R.id.mValue));
        assertEquals("---", text(row(device, 7), R.id.mType));
        assertEquals("-", text(row(device, 7), R.id.mValue));
    }

    @Test
    public void analogReadShowsNewValue() {
        DeviceActivity device = connect(PLAIN_BOARD);
        board(PLAIN_BOARD).setAnalogInput(777);
        idle();
        // With notifications off, a changed input posts nothing, so the screen keeps the old value
        // until an explicit read.
        assertFalse("777".equals(text(device.getWindow().getDecorView(), R.id.mValueAnalog)));
        click(device, R.id.mAnalogRead);
        assertEquals("777", text(device.getWindow().getDecorView(), R.id.mValueAnalog));
    }

    @Test
    public void gpioReadShowsChangedInput() {
        board(PLAIN_BOARD).setInput(5, 0);
        DeviceActivity device = connect(PLAIN_BOARD);
        board(PLAIN_BOARD).setInput(5, 1);
        idle();
        // Same as the analog case: the changed level shows only after the GPIO read.
        assertEquals("0", text(row(device, 5), R.id.mValue));
        click(device, R.id.mGpioRead);
        assertEquals("1", text(row(device, 5), R.id.mValue));
    }

    @Test
    public void analogNotificationFollowsUntilOff() {
        DeviceActivity device = connect(PLAIN_BOARD);
        Switch analog = device.findViewById(R.id.switchEnableAnalog);
        // Checking the switch must be enough for 100 to arrive without any read, as the board
        // posts a changed analog value only while notifications are on.
        analog.setChecked(true);
        board(PLAIN_BOARD).setAnalogInput(100);
        idle();
        assertEquals("100", text(device.getWindow().getDecorView(), R.id.mValueAnalog));
        analog.setChecked(false);
        board(PLAIN_BOARD).setAnalogInput(200);
        idle();
        // 200 must not arrive once the switch is off, so the value shown stays 100.
        assertEquals("100", text(device.getWindow().getDecorView(), R.id.mValueAnalog));
    }

    @Test
    public void digitalNotificationFollowsUntilOff() {
        // Starting at 0 makes the later setInput(6, 1) a real change; the board posts only when an
        // input pin's level actually changes.
        board(PLAIN_BOARD).setInput(6, 0);
        DeviceActivity device = connect(PLAIN_BOARD);
        Switch digital = device.findViewById(R.id.switchEnableDigital);
        digital.setChecked(true);
        board(PLAIN_BOARD).setInput(6, 1);
        idle();
        assertEquals("1", text(row(device, 6), R.id.mValue));
        digital.setChecked(false);
        board(PLAIN_BOARD).setInput(6, 0);
        idle();
        assertEquals("1", text(row(device, 6), R.id.mValue));
    }

    @Test
    public void toggleInvertsOnlyThatOutput() {
        DeviceActivity device = connect(PLAIN_BOARD);
        // Taken after connecting, so it is the output mask from the last GPIO answer.
        int before = mController.getGpioOutMask();
        String value = text(row(device, 2), R.id.mValue);
        row(device, 2).findViewById(R.id.mToggle).performClick();
        idle();
        String toggled = value.equals("1") ? "0" : "1";
        assertEquals(toggled, text(row(device, 2), R.id.mValue));
        // Pin 2 occupies bits 4 and 5, at two bits per pin. The expected mask clears that field
        // and writes the new level into it, leaving other pins' fields alone. For example, with
        // before 0xFF00 (pins 0 to 3 low, pins 4 to 7 not outputs), toggling pin 2 to 1 gives
        // (0xFF00 & ~0x30) | 0x10 = 0xFF10.
        assertEquals((before & ~(3 << 4)) | (Integer.parseInt(toggled) << 4), mController.getGpioOutMask());
        // Pin 4 is an input, so its toggle is disabled.
        assertFalse(row(device, 4).findViewById(R.id.mToggle).isEnabled());
    }

    @Test
    public void disconnectAskedClosesQuietlyDropAlerts() {
        DeviceActivity device = connect(PLAIN_BOARD);
        click(device, R.id.mButtonDisconnect);
        assertTrue(device.isFinishing());
        // A disconnect the user asked for closes the screen without showing any alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        List<String> lines = AdcLogger.getInstance().getLines();
        assertEquals("Disconnect completed", lines.get(lines.size() - 1));
        assertFalse(mController.isConnected());

        // Second case: the board drops the link unasked, which must raise the disconnected alert
        // instead.
        connect(PLAIN_BOARD);
        board(PLAIN_BOARD).drop();
        idle();
        assertEquals("ADC device is disconnected", alertMessage());
        assertFalse(mController.isConnected());
    }

    @Test
    public void logListsLinesOldestFirst() {
        DeviceActivity device = connect(PLAIN_BOARD);
        // The read and the opening of the log screen are the two most recent log lines; lines from
        // earlier tests come before them in the shared logger.
        click(device, R.id.mAnalogRead);
        click(device, R.id.mButtonLog);
        Intent intent = shadowOf(device).getNextStartedActivity();
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        ListView list = log.findViewById(R.id.mLogList);
        int count = list.getCount();
        assertEquals(AdcLogger.getInstance().getLines().size(), count);
        assertEquals("Read analog", list.getItemAtPosition(count - 2));
        assertEquals("Action, select log activity", list.getItemAtPosition(count - 1));
    }

    @Test
    public void configureConsoleSendsCommandsAndListsReplies() {
        DeviceActivity device = connect(SCIS_BOARD);
        click(device, R.id.mButtonConfigure);
        // Paused as it would be while covered by the console; resuming it at the end must log a
        // full GPIO update.
        mDevice.pause();
        ActivityController<ConfigureActivity> controller =
                Robolectric.buildActivity(ConfigureActivity.class, shadowOf(device).getNextStartedActivity()).setup();
        ConfigureActivity configure = controller.get();
        // Delivers the replies posted while the console was starting.
        idle();
        ListView list = configure.findViewById(R.id.mList);
        EditText input = configure.findViewById(R.id.mInputCommand);
        assertEquals(0, list.getCount());   // the claiming ATI's reply is not listed

        input.setText("hello");
        click(configure, R.id.mButtonSend);
        assertEquals(0, list.getCount());
        // "hello" adds no row and leaves Send enabled.
        assertTrue(configure.findViewById(R.id.mButtonSend).isEnabled());

        input.setText("ati");
        click(configure, R.id.mButtonSend);
        input.setText("at+nothing");
        click(configure, R.id.mButtonSend);
        // The board answers OK only to AT and ATI, ignoring case. So "ati" gets OK with the board
        // name as its answer, and "at+nothing" gets ERROR.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(">> ati", text(row, R.id.mMainLine));
        // The sub line carries the answer text, here the board name sent back for ATI.
        assertTrue(text(row, R.id.mSubLine).contains(board(SCIS_BOARD).getName()));
        assertEquals("OK", text(row, R.id.mResult));
        assertEquals("ERROR", text(list.getAdapter().getView(1, null, list), R.id.mResult));

        click(configure, R.id.mButtonLog);
        assertEquals(LogActivity.class.getName(), shadowOf(configure).getNextStartedActivity().getComponent().getClassName());
        click(configure, R.id.mButtonBack);
        assertTrue(configure.isFinishing());
        mDevice.resume();
        List<String> lines = AdcLogger.getInstance().getLines();
        assertEquals("Update all GPIO's", lines.get(lines.size() - 1));

        Robolectric.buildActivity(ConfigureActivity.class).setup();   // a console open again, now the listener
        // With the new console as listener, a drop must still raise the disconnected alert.
        board(SCIS_BOARD).drop();
        idle();
        assertEquals("ADC device is disconnected", alertMessage());
    }

    @Test
    public void configureDisabledWithoutCommandInterface() {
        DeviceActivity device = connect(PLAIN_BOARD);
        assertFalse(device.findViewById(R.id.mButtonConfigure).isEnabled());
        click(device, R.id.mButtonConfigure);
        assertNull(shadowOf(device).getNextStartedActivity());
    }

    @Test
    public void hayesParseSplitsAnswerAndStatus() {
        ConfigureActivity activity = Robolectric.buildActivity(ConfigureActivity.class).get();
        // Worked example: the echo line "ATI" is removed, CRLF becomes LF, and the final OK line
        // becomes the result. That leaves "\nBoard\n\n" as the answer.
        ConfigureActivity.HayesCommand ok = activity.new HayesCommand("ATI", "ATI\r\nBoard\r\n\r\nOK\r\n");
        assertEquals("\nBoard\n\n", ok.getResponse());
        assertEquals("OK", ok.getResult());
        // With ERROR the answer is empty, even though "some text" came back before it.
        ConfigureActivity.HayesCommand error = activity.new HayesCommand("AT+X", "AT+X\r\nsome text\r\nERROR\r\n");
        assertEquals("", error.getResponse());
        assertEquals("ERROR", error.getResult());
        ConfigureActivity.HayesCommand noCarrier = activity.new HayesCommand("ATD", "ATD\r\nNO CARRIER\r\n");
        assertEquals("", noCarrier.getResponse());
        assertEquals("NO CARRIER", noCarrier.getResult());
        // A reply that does not start with the echo is not split: it all stays in the answer,
        // turned to LF, and the result is empty.
        ConfigureActivity.HayesCommand atStart = activity.new HayesCommand("AT", "OK\r\n");
        assertEquals("OK\n", atStart.getResponse());
        assertEquals("", atStart.getResult());
    }

    @Test
    public void digitalCellDecodesMasks() {
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).get();
        // Pin 1 uses bits 2 and 3 of each mask. With both masks 0xFFFF that field is 3 in each, so
        // the pin is neither input nor output.
        DeviceActivity.DigitalCell cell = activity.new DigitalCell(1, 0xFFFF, 0xFFFF);
        assertEquals("---", cell.getType());
        assertEquals("-", cell.getValue());
        // 0xF7 is 11110111, so bits 3 and 2 are 0 and 1. In the input mask pin 1 therefore reads
        // level 1, while the output mask still has 3 there.
        cell.update(0xFFF7, 0xFFFF);
        assertEquals("IN ", cell.getType());
        assertEquals("1", cell.getValue());
        assertFalse(cell.isToggleEnabled());
        // 0xF3 is 11110011, so bits 3 and 2 are 0 and 0. Pin 1 is now an output at level 0, and
        // the input mask has 3 there.
        cell.update(0xFFFF, 0xFFF3);
        assertEquals("OUT", cell.getType());
        assertEquals("0", cell.getValue());
        assertTrue(cell.isToggleEnabled());
        // Both masks now give pin 1 level 1, so neither mask alone claims it.
        cell.update(0xFFF7, 0xFFF7);   // mixed: keeps the previous state
        assertEquals("OUT", cell.getType());
        assertEquals("0", cell.getValue());
    }
}
