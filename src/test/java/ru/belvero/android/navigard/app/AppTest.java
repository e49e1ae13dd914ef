/*
 * Robolectric checks of the list screen and the quit menu. The first test writes two objects
 * straight into obj.json and expects the list to show them in file order, with both add buttons
 * opening ObjectAddActivity. The second test selects the quit item on two screens and checks that
 * each intent targets ObjectListActivity with the exit extra and CLEAR_TOP. It then launches the
 * list with that intent and expects it to finish.
 */
package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() throws Exception {
        // Clears the LabObject singleton so objects loaded by an earlier test do not carry over.
        Panel.reset();
    }

    @Test
    public void launcherListsSavedObjectsAndOpensAddScreen() throws Exception {
        // Mode 0 is MODE_PRIVATE. The second entry has no password key.
        FileOutputStream out = Panel.app().openFileOutput("obj.json", 0);
        out.write(("[{\"id\":\"0b6f1c1e-5b9e-4a43-9a35-2f7c1f0e7a11\",\"name\":\"Дача\",\"phonenumber\":\"+79161234567\","
                + "\"password\":\"1\",\"save\":false,\"operator\":0},{\"id\":\"5e0c2a7d-1f3b-4c8e-b6a2-9d4e7f1c3b22\","
                + "\"name\":\"Гараж\",\"phonenumber\":\"+79161234568\",\"save\":false,\"operator\":0}]").getBytes("UTF-8"));
        out.close();

        ObjectListActivity activity = Robolectric.setupActivity(ObjectListActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // Row 0 shows the name of the first array entry.
        assertEquals("Дача", row.getText().toString());

        activity.findViewById(R.id.obj_addfromList).performClick();
        assertEquals(ObjectAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.list_item_addObject).performClick();
        assertEquals(ObjectAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quitMenuClosesTheApp() {
        Intent quit = null;
        for (Activity screen : new Activity[]{Robolectric.setupActivity(SettingsActivity.class),
                Robolectric.setupActivity(ObjectAddActivity.class)}) {
            // Feature id 0 is the options panel, so this reaches onOptionsItemSelected.
            screen.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_exit));
            quit = shadowOf(screen).getNextStartedActivity();
            assertEquals(ObjectListActivity.class.getName(), quit.getComponent().getClassName());
            assertTrue(quit.getBooleanExtra("exit", false));
            assertTrue((quit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }

        // The last captured quit intent becomes the launch intent of the list screen.
        ActivityController<ObjectListActivity> list = Robolectric.buildActivity(ObjectListActivity.class, quit).setup();
        assertTrue(list.get().isFinishing());
    }
}
