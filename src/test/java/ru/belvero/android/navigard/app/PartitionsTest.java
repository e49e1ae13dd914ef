/*
 * Robolectric tests of the partition screen FunctionStateAlarmActivity. Panel replies listing
 * partitions become rows whose state text, colour and icons depend on the state, and the zone
 * lines that follow a partition are attached to it. The row button arms, disarms or shows zone
 * text. An alarm SMS raises a foreground notification and marks the matching partition. The last
 * reply is kept, so a screen opened without extras shows the same rows.
 */
package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PartitionsTest {

    @Before
    public void setUp() throws Exception {
        Panel.reset();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares icons by the drawable resource they were loaded from.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusRequestListsPartitionsAndSavesThem() {
        ObjectListFunctionActivity functions = Panel.enter(Panel.saveObj("Дача", "1", 0));
        // Grid item 0 is the status request, which sends 1234.
        Panel.grid(functions, 0);
        assertEquals("1234", Panel.sent());
        // The wait fragment is present until the reply arrives and is gone after it.
        assertNotNull(functions.getSupportFragmentManager().findFragmentByTag("wait"));

        Panel.reply("Раздел 1 на охране Раздел 2 готов Раздел 3 не готов вход 5 открыт");
        Panel.idle();
        assertNull(functions.getSupportFragmentManager().findFragmentByTag("wait"));
        FunctionStateAlarmActivity state = Panel.open(FunctionStateAlarmActivity.class);
        View armed = row(state, 0);
        assertEquals("Раздел 1", text(armed, R.id.function_state_alarm_item_nameRazdel));
        // The armed state keeps its leading space, is drawn red, and pairs circle_red with the
        // unlock1 button.
        assertEquals(" на охране", text(armed, R.id.function_state_alarm_item_state_Text));
        assertEquals(state.getResources().getColor(R.color.red),
                ((TextView) armed.findViewById(R.id.function_state_alarm_item_state_Text)).getCurrentTextColor());
        assertEquals(R.drawable.circle_red, icon(armed, R.id.function_state_alarm_item_status));
        assertEquals(R.drawable.unlock1, icon(armed, R.id.function_state_alarm_item_exchangeState));
        View ready = row(state, 1);
        assertEquals(R.drawable.circle_green, icon(ready, R.id.function_state_alarm_item_status));
        assertEquals(R.drawable.lock12, icon(ready, R.id.function_state_alarm_item_exchangeState));
        View notReady = row(state, 2);
        assertEquals(R.drawable.warning, icon(notReady, R.id.function_state_alarm_item_exchangeState));
        // Zone lines after a partition go into that partition's zone text, each ending in a
        // newline.
        assertEquals("вход 5 открыт\n", text(notReady, R.id.function_state_alarm_item_alarmTextView));

        // Opened without a reply in its intent, the screen shows the three rows saved from the
        // last reply.
        FunctionStateAlarmActivity saved = Robolectric.setupActivity(FunctionStateAlarmActivity.class);
        assertEquals(3, list(saved).getAdapter().getCount());
        assertEquals("не готов", text(row(saved, 2), R.id.function_state_alarm_item_state_Text));
    }

    @Test
    public void partitionIconsArmDisarmAndShowZones() {
        FunctionStateAlarmActivity state = Panel.screen(FunctionStateAlarmActivity.class, "Раздел 1 на охране Раздел 2 готов Раздел 3 не готов вход 5 открыт");
        row(state, 1).findViewById(R.id.function_state_alarm_item_exchangeState).performClick();
        // Arming partition 2 sends 1112, disarming partition 1 sends 0001, and later disarming
        // partition 2 sends 0002; the partition number ends the text.
        assertEquals("1112", Panel.sent());
        Panel.reply("Раздел 1 на охране Раздел 2 на охране Раздел 3 не готов");
        assertEquals(" на охране", text(row(state, 1), R.id.function_state_alarm_item_state_Text));

        row(state, 0).findViewById(R.id.function_state_alarm_item_exchangeState).performClick();
        assertEquals("0001", Panel.sent());
        Panel.reply("Раздел 1 готов Раздел 2 на охране Раздел 3 не готов");
        assertEquals(" готов", text(row(state, 0), R.id.function_state_alarm_item_state_Text));

        View notReady = row(state, 2);
        TextView zones = (TextView) notReady.findViewById(R.id.function_state_alarm_item_alarmTextView);
        // On a not-ready row the button toggles the zone text between visible and gone.
        notReady.findViewById(R.id.function_state_alarm_item_exchangeState).performClick();
        assertEquals(View.VISIBLE, zones.getVisibility());
        notReady.findViewById(R.id.function_state_alarm_item_exchangeState).performClick();
        assertEquals(View.GONE, zones.getVisibility());

        Menu menu = new RoboMenu(state);
        state.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_exit));
        // The update item from FunctionStateAlarmActivity repeats the status request.
        state.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_update));
        assertEquals("1234", Panel.sent());
    }

    @Test
    public void alarmRowShowsItsTextThenDisarms() {
        FunctionStateAlarmActivity state = Panel.screen(FunctionStateAlarmActivity.class, "Раздел 2 на охране вход 4 была тревога");
        View alarm = row(state, 0);
        ImageButton button = (ImageButton) alarm.findViewById(R.id.function_state_alarm_item_exchangeState);
        // A partition with a past alarm shows the m1 button. The first click reveals its text and
        // starts no service, and the second click disarms.
        assertEquals(R.drawable.m1, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.function_state_alarm_item_alarmTextView).getVisibility());
        assertNull(shadowOf(Panel.app()).getNextStartedService());
        button.performClick();
        assertEquals("0002", Panel.sent());
    }

    @Test
    public void zoneLinesOfTwoDigitPartitionsStayWithThem() {
        FunctionStateAlarmActivity state = Panel.screen(FunctionStateAlarmActivity.class, "Раздел 1 на охране вход 1 норма Раздел 12 не готов вход 7 открыт");
        // Partition 12's zone line is not attached to partition 1, and the trailing space of a
        // zone line is kept.
        assertEquals("Раздел 1", text(row(state, 0), R.id.function_state_alarm_item_nameRazdel));
        assertEquals("вход 1 норма \n", text(row(state, 0), R.id.function_state_alarm_item_alarmTextView));
        assertEquals("Раздел 12", text(row(state, 1), R.id.function_state_alarm_item_nameRazdel));
        assertEquals("вход 7 открыт\n", text(row(state, 1), R.id.function_state_alarm_item_alarmTextView));
        // A leading "Разделы:" label yields no row of its own.
        assertEquals(1, list(Panel.screen(FunctionStateAlarmActivity.class, "Разделы: Раздел 1 на охране")).getAdapter().getCount());
    }

    @Test
    public void alarmFromThePanelOpensPartitionScreen() {
        ObjectListFunctionActivity functions = Panel.enter(Panel.saveObj("Дача", "1", 0));
        Panel.grid(functions, 0);
        Panel.sent();
        Panel.reply("Раздел 1 на охране Раздел 12 готов");
        Panel.open(FunctionStateAlarmActivity.class);

        // On an alarm SMS the Sms service shows a foreground notification with m1 and reopens the
        // screen with partition 12 in alarm.
        Panel.reply("Тревога! P 12 зона 3, вход 3");
        Sms sms = Panel.runServices();
        assertEquals(R.drawable.m1, shadowOf(sms).getLastForegroundNotification().icon);
        FunctionStateAlarmActivity state = Panel.open(FunctionStateAlarmActivity.class);
        View alarm = row(state, 1);
        assertEquals("тревога", text(alarm, R.id.function_state_alarm_item_state_Text));
        assertEquals(R.drawable.m1, icon(alarm, R.id.function_state_alarm_item_exchangeState));
        // "P 12" does not match partition 1, whose row keeps its armed state.
        assertEquals(" на охране", text(row(state, 0), R.id.function_state_alarm_item_state_Text));

        // An alarm line without an exclamation mark and with a one-digit partition is recognised
        // too.
        Panel.reply("Тревога P 1");
        Panel.runServices();
        assertEquals("тревога", text(row(Panel.open(FunctionStateAlarmActivity.class), 0), R.id.function_state_alarm_item_state_Text));
    }
}
