/*
 * Robolectric tests of the outputs screen ExitListActivity and the Timer screen. A reply such as
 * "Выход 1: вкл Выход 2: выкл" becomes one row per output with its state. A row's switch sends a
 * command and shows dialog 1 until the next reply. The output's timer mode, stored in the "exit"
 * preferences, changes that command, and Timer writes the chosen mode and minutes under keys for
 * each output.
 */
package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    /**
     * Prefix of the minutes key: the full key is this string plus the pref key, for example
     * MINUTES + "pref3".
     */
    private static final String MINUTES = "ru.belvero.android.navigard.app.STATUS_EXIT_NUMBER_NUMBER";

    @Before
    public void setUp() throws Exception {
        Panel.reset();
    }

    /**
     * Builds a new view on each call, so it reflects the adapter's data after the latest reply.
     */
    private static View row(ExitListActivity activity, int position) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static SharedPreferences exitPreferences() {
        return Panel.app().getSharedPreferences("exit", 0);
    }

    @Test
    public void outputsAreListedAndSwitched() {
        ObjectListFunctionActivity functions = Panel.enter(Panel.saveObj("Дача", "1", 0));
        // Grid item 1 asks the panel for its outputs, and the reply then opens ExitListActivity.
        Panel.grid(functions, 1);
        assertEquals("12", Panel.sent());
        Panel.reply("Выход 1: вкл Выход 2: выкл");
        ExitListActivity outputs = Panel.open(ExitListActivity.class);
        assertEquals(2, outputs.getListView().getAdapter().getCount());
        assertEquals("Выход 1", text(row(outputs, 0), R.id.exit_list_activity_nameExit));
        assertEquals("Вкл", text(row(outputs, 0), R.id.exit_list_activity_currentState));
        assertEquals("Выкл", text(row(outputs, 1), R.id.exit_list_activity_currentState));

        row(outputs, 1).findViewById(R.id.exit_list_activity_changeState).performClick();
        // Switching output 2 on sends 21 and switching output 1 off sends 10: the output number
        // followed by 1 or 0 for the new state.
        assertEquals("21", Panel.sent());
        assertTrue(shadowOf(outputs).getDialogById(1).isShowing());
        Panel.reply("Выход 1: вкл Выход 2: вкл");
        assertEquals("Вкл", text(row(outputs, 1), R.id.exit_list_activity_currentState));
        // The waiting dialog is removed once the reply updates the row.
        assertNull(shadowOf(outputs).getDialogById(1));

        row(outputs, 0).findViewById(R.id.exit_list_activity_changeState).performClick();
        assertEquals("10", Panel.sent());
        Panel.reply("Выход 1: выкл Выход 2: вкл");
        assertEquals("Выкл", text(row(outputs, 0), R.id.exit_list_activity_currentState));
    }

    @Test
    public void timerModesGiveTheirCommands() {
        // Panel.screen opens the screen with the reply already in its intent, without going
        // through the Sms service.
        ExitListActivity outputs = Panel.screen(ExitListActivity.class, "Выход 3: выкл");
        exitPreferences().edit().putInt("pref3", Sms.STATUS_EXIT_INFINITY).commit();
        row(outputs, 0).findViewById(R.id.exit_list_activity_changeState).performClick();
        // Infinity mode sends 31 99, while number mode puts the stored minutes, 15 here, in place
        // of 99.
        assertEquals("31 99", Panel.sent());

        outputs = Panel.screen(ExitListActivity.class, "Выход 3: выкл");
        exitPreferences().edit().putInt("pref3", Sms.STATUS_EXIT_NUMBER).putString(MINUTES + "pref3", "15").commit();
        row(outputs, 0).findViewById(R.id.exit_list_activity_changeState).performClick();
        assertEquals("31 15", Panel.sent());
    }

    @Test
    public void outputNumberIsNotMatchedInsideAnother() {
        ExitListActivity outputs = Panel.screen(ExitListActivity.class, "Выход 11: вкл");
        // Output 11 gives one row, not an extra row for output 1.
        assertEquals(1, outputs.getListView().getAdapter().getCount());
        assertEquals("Выход 11", text(row(outputs, 0), R.id.exit_list_activity_nameExit));
    }

    @Test
    public void timerSavesModeAndMinutes() {
        ExitListActivity outputs = Panel.screen(ExitListActivity.class, "Выход 2: выкл");
        row(outputs, 0).findViewById(R.id.exit_list_activity_timer).performClick();
        Intent open = shadowOf(outputs).getNextStartedActivity();
        Timer timer = Robolectric.buildActivity(Timer.class, open).setup().get();
        // With nothing saved for the output, the two-second option is checked.
        assertTrue(((RadioButton) timer.findViewById(R.id.timer_dialog_twosecond)).isChecked());

        timer.findViewById(R.id.timer_dialog_infinity).performClick();
        // Each option click saves at once: infinity stores 1, and manysecond stores 3 together
        // with the typed minutes.
        assertEquals(1, exitPreferences().getInt("pref2", -1));
        ((EditText) timer.findViewById(R.id.timer_dialog_minutes)).setText("30");
        timer.findViewById(R.id.timer_dialog_manysecond).performClick();
        assertEquals(3, exitPreferences().getInt("pref2", -1));
        assertEquals("30", exitPreferences().getString(MINUTES + "pref2", null));

        Timer again = Robolectric.buildActivity(Timer.class, open).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.timer_dialog_manysecond)).isChecked());
        assertEquals("30", ((EditText) again.findViewById(R.id.timer_dialog_minutes)).getText().toString());

        exitPreferences().edit().putInt("pref5", Sms.STATUS_EXIT_NUMBER).commit();
        Timer other = Robolectric.buildActivity(Timer.class, new Intent(open).putExtra(Sms.EXTRA_EXIT_NUMBER, 5)).setup().get();
        // Output 5 has a mode but no minutes of its own, so the field stays empty; minutes are not
        // shared between outputs.
        assertEquals("", ((EditText) other.findViewById(R.id.timer_dialog_minutes)).getText().toString());
    }
}
