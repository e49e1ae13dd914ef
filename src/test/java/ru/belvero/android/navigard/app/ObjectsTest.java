/*
 * Robolectric tests of adding, validating, editing, deleting and entering an object, each driven
 * through the real screens. Panel plays the panel's SMS replies and runs the services the app
 * starts. Saved state is read back from obj.json through a fresh JSONSerializer, so assertions see
 * what reached the file, not the list held in memory.
 */
package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import ru.belvero.android.navigard.app.util.JSONSerializer;
import ru.belvero.android.navigard.app.util.Obj;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    @Before
    public void setUp() throws Exception {
        Panel.reset();
    }

    /**
     * A new serializer on each call, so later calls see later writes.
     */
    private static ArrayList<Obj> saved() throws Exception {
        return new JSONSerializer(Panel.app(), "obj.json").loadObjs();
    }

    /**
     * Clicking save runs the screen's checks. Nothing is sent until Panel runs the started
     * services.
     */
    private static void fill(ObjectAddActivity add, String name, String phone, String password) {
        ((EditText) add.findViewById(R.id.obj_addName_editText)).setText(name);
        ((EditText) add.findViewById(R.id.obj_addPhone_EditText)).setText(phone);
        ((EditText) add.findViewById(R.id.obj_addPassword_EditText)).setText(password);
        add.findViewById(R.id.obj_save).performClick();
    }

    /**
     * Idling before lets the posted dialog appear, and idling after lets the button's work, such
     * as starting a screen, complete.
     */
    private static void password(String password, boolean save) {
        Panel.idle();
        AlertDialog dialog = Panel.dialog();
        ((EditText) dialog.findViewById(R.id.dialog_pass_edittext)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.dialog_pass_save)).setChecked(save);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Panel.idle();
    }

    /**
     * The fake item carries AdapterContextMenuInfo for position 0, so the list acts on its first
     * object. FEATURE_CONTEXT_MENU routes it as a context item.
     */
    private static void contextMenu(ObjectListActivity list, int item) {
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
    }

    @Test
    public void addObjectSavesItOnThePanelsReply() throws Exception {
        ActivityController<ObjectAddActivity> controller = Robolectric.buildActivity(ObjectAddActivity.class).setup();
        ObjectAddActivity add = controller.get();
        fill(add, "Дача", Panel.PHONE, "4321");
        // The add screen sends the same text as the status request, and the fragment tagged 123 is
        // present before any reply.
        assertEquals("1234", Panel.sent());
        assertNotNull(add.getSupportFragmentManager().findFragmentByTag("123"));
        // the user leaves, comes back and leaves again before the reply
        controller.pause().stop().restart().resume().pause().stop();

        // The reply reaches the add screen although it is stopped. The screen then finishes,
        // stores the object and writes a non-empty RegionList.dat to the external cache.
        Panel.reply("Раздел 1 на охране Раздел 2 готов");
        assertTrue(add.isFinishing());
        assertEquals("Дача", saved().get(0).getName());
        assertEquals(Panel.PHONE, saved().get(0).getNumber());
        assertTrue(new File(Panel.app().getExternalCacheDir(), "RegionList.dat").length() > 0);

        ObjectListActivity list = Robolectric.setupActivity(ObjectListActivity.class);
        assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void addScreenRejectsEmptyFieldsAndBadPhoneLength() {
        ObjectAddActivity add = Robolectric.setupActivity(ObjectAddActivity.class);
        // An empty password is reported before the phone length is checked.
        fill(add, "Дача", Panel.PHONE, "");
        assertEquals("Есть пустые поля", ShadowToast.getTextOfLatestToast());
        // Traced boundaries: 4 and 13 characters are rejected and start no service, while 5 and 12
        // are accepted and start Sms with the number.
        fill(add, "Дача", "1234", "1");
        assertEquals("Неверный формат ввода номера", ShadowToast.getTextOfLatestToast());
        fill(add, "Дача", "1234567890123", "1");
        assertEquals("Неверный формат ввода номера", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedService());

        fill(add, "Дача", "12345", "1");
        assertEquals("12345", shadowOf(add).getNextStartedService().getStringExtra(Sms.EXTRA_PHONE));
        fill(add, "Дача", "123456789012", "1");
        assertEquals("123456789012", shadowOf(add).getNextStartedService().getStringExtra(Sms.EXTRA_PHONE));
    }

    @Test
    public void editUpdatesTheSameObject() throws Exception {
        Obj obj = Panel.saveObj("Дача", "4321", 0);
        ObjectListActivity list = Robolectric.setupActivity(ObjectListActivity.class);
        // Editing asks for the object's password first, then opens ObjectAddActivity with the
        // object's fields filled in.
        contextMenu(list, R.id.menu_edit_obj);
        password("4321", false);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ObjectAddActivity.class.getName(), edit.getComponent().getClassName());

        ObjectAddActivity add = Robolectric.buildActivity(ObjectAddActivity.class, edit).setup().get();
        assertEquals("Дача", ((EditText) add.findViewById(R.id.obj_addName_editText)).getText().toString());
        fill(add, "Гараж", Panel.PHONE, "4321");
        // Runs the started Sms service so the reply has a handler.
        Panel.sent();
        Panel.reply("Раздел 1 готов");

        // One object that keeps the old id shows the edit replaced the entry instead of adding a
        // second one.
        assertEquals(1, saved().size());
        assertEquals(obj.getId(), saved().get(0).getId());
        assertEquals("Гараж", saved().get(0).getName());
    }

    @Test
    public void deleteNeedsTheRightPassword() throws Exception {
        Panel.saveObj("Дача", "4321", 0);
        ActivityController<ObjectListActivity> controller = Robolectric.buildActivity(ObjectListActivity.class).setup();
        ObjectListActivity list = controller.get();
        ListView view = (ListView) list.findViewById(android.R.id.list);

        contextMenu(list, R.id.menu_del_obj);
        // A wrong password leaves the row in place.
        password("0000", false);
        assertEquals(1, view.getAdapter().getCount());

        contextMenu(list, R.id.menu_del_obj);
        password("4321", false);
        assertEquals(0, view.getAdapter().getCount());
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        // The file is read only after the screen pauses, the point at which the test expects the
        // deletion to be stored.
        controller.pause();
        assertEquals(0, saved().size());
    }

    @Test
    public void enterOpensFunctionScreenAndKeepsSavedPassword() throws Exception {
        Panel.saveObj("Дача", "4321", 0);
        ActivityController<ObjectListActivity> controller = Robolectric.buildActivity(ObjectListActivity.class).setup();
        ListView view = (ListView) controller.get().findViewById(android.R.id.list);

        view.performItemClick(null, 0, 0);
        // With a wrong password no screen is started.
        password("1111", false);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        view.performItemClick(null, 0, 0);
        // The right password with save ticked opens the function screen and marks the object to
        // keep its password.
        password("4321", true);
        Intent enter = shadowOf(controller.get()).getNextStartedActivity();
        ObjectListFunctionActivity functions = Robolectric.buildActivity(ObjectListFunctionActivity.class, enter).setup().get();
        assertEquals("Дача", functions.getTitle().toString());
        // The function screen takes the object's name as its title, shows six grid items and
        // starts Sms for the object's number on creation.
        assertEquals(6, ((GridView) functions.findViewById(R.id.listFunction_gridview)).getAdapter().getCount());
        assertEquals(Panel.PHONE, shadowOf(functions).getNextStartedService().getStringExtra(Sms.EXTRA_PHONE));

        // After the pause the saved flag is in the file. Clicking again fills the dialog with the
        // stored password and a ticked box.
        controller.pause();
        assertTrue(saved().get(0).isSave());
        controller.resume();
        view.performItemClick(null, 0, 0);
        Panel.idle();
        AlertDialog dialog = Panel.dialog();
        assertEquals("4321", ((EditText) dialog.findViewById(R.id.dialog_pass_edittext)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_pass_save)).isChecked());
    }
}
