package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.belvero.android.navigard.app.util.LabObject;
import ru.belvero.android.navigard.app.util.Obj;

/**
 * Plays the alarm panel (its reply SMS) and the phone (it runs the services that the app starts).
 */
final class Panel {
    static final String PHONE = "+79161234567";
    private static Sms sSms;

    /** A fresh phone for each test: LabObject is a process-wide singleton. */
    static void reset() throws Exception {
        Field f = LabObject.class.getDeclaredField("sLabObject");
        f.setAccessible(true);
        f.set(null, null);
        sSms = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Obj saveObj(String name, String password, int operator) {
        Obj o = new Obj();
        o.setName(name);
        o.setNumber(PHONE);
        o.setPassword(password);
        o.setOperator(operator);
        LabObject.get(app()).addObj(o);
        LabObject.get(app()).saveObjs();
        return o;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service started since the last call, one Sms instance as on a phone. */
    static Sms runServices() {
        idle();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(Sms.class.getName())) {
                if (sSms == null) {
                    sSms = Robolectric.buildService(Sms.class, i).create().get();
                }
                sSms.onStartCommand(i, 0, 1);
            } else {
                Robolectric.buildService(MMSMonitor.class, i).create().startCommand(0, 1);
            }
        }
        idle();
        return sSms;
    }

    /** Runs the started services and returns the text of the SMS sent to the panel. */
    static String sent() {
        runServices();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    static void reply(String body) {
        sms(PHONE, body);
    }

    static void sms(String from, String body) {
        ArrayList<byte[]> pdus = new ArrayList<byte[]>();
        for (int i = 0; i < body.length(); i += 70) {
            pdus.add(pdu(from, body.substring(i, Math.min(body.length(), i + 70))));
        }
        Intent intent = new Intent(Sms.SMS_RECEIVED);
        intent.putExtra("pdus", pdus.toArray(new Object[0]));
        app().sendOrderedBroadcast(intent, null);
        idle();
    }

    /** A GSM SMS-DELIVER PDU in UCS2 from an international number. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        String digits = from.substring(1);
        out.write(digits.length());
        out.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        out.write(new byte[]{0x62, 0x21, 0x61, 0x71, 0x44, 0x00, 0x21}, 0, 7);
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** Enters the object's function screen, as after the right password. */
    static ObjectListFunctionActivity enter(Obj obj) {
        Intent intent = new Intent(app(), ObjectListFunctionActivity.class);
        intent.putExtra("ru.belvero.android.navigard.app.obj_id", obj.getId());
        ObjectListFunctionActivity activity = Robolectric.buildActivity(ObjectListFunctionActivity.class, intent).setup().get();
        runServices();
        return activity;
    }

    static void grid(ObjectListFunctionActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.listFunction_gridview);
        grid.performItemClick(null, position, 0);
    }

    /** Opens the screen that the app started last, which must be of this type. */
    static <T extends Activity> T open(Class<T> type) {
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Opens a screen as Sms does with the panel's reply. */
    static <T extends Activity> T screen(Class<T> type, String sms) {
        Intent intent = new Intent(app(), type);
        intent.putExtra(Sms.EXTRA_PHONE, PHONE);
        intent.putExtra(Sms.EXTRA_SMS_MESS, sms);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether a screen's receiver of the Sms service's replies is still registered. */
    static boolean listening(BroadcastReceiver receiver) {
        return shadowOf(app()).getReceiversForIntent(new Intent(Sms.SMS_ADAPTED)).contains(receiver);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
