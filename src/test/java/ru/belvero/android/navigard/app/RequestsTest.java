/*
 * Checks the requests sent from an object's function grid and how their SMS replies are shown.
 * setUp saves an object and enters its function screen. Each test presses a grid cell and checks
 * the command text. It then answers as the panel with Panel.reply and inspects the activity that
 * opens or the toast. The last test drives the Sms service's sent and delivery reports by firing
 * the PendingIntents of the last sent message with chosen result codes.
 */
package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private ObjectListFunctionActivity mFunctions;

    @Before
    public void setUp() throws Exception {
        Panel.reset();
        mFunctions = Panel.enter(Panel.saveObj("Дача", "1", 2));
    }

    /**
     * Reads the text of the first child of the Balans content view, which the cast requires to be
     * a TextView; the balance and the event report are both read this way.
     */
    private static String shown(Balans balans) {
        return ((TextView) ((ViewGroup) balans.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void balanceReplyIsShown() {
        Panel.grid(mFunctions, 3);
        assertEquals("Balans 105", Panel.sent());
        Panel.reply("Баланс: 120.50 р.");
        Balans balans = Panel.open(Balans.class);
        assertEquals("Баланс", balans.getTitle().toString());
        assertEquals("Баланс: 120.50 р.", shown(balans));
    }

    @Test
    public void eventLogIsShownAsReport() {
        Panel.grid(mFunctions, 4);
        assertEquals("Event", Panel.sent());
        Panel.reply("Восстановление  зона 2 12:00");
        Balans report = Panel.open(Balans.class);
        // The same Balans activity shows the event log, and only the title tells it apart from a
        // balance.
        assertEquals("Отчет", report.getTitle().toString());
        assertEquals("Восстановление  зона 2 12:00", shown(report));
    }

    @Test
    public void repliesOfAnotherKindOrNumberAreNotTheAnswer() throws Exception {
        Panel.grid(mFunctions, 3);
        // The outgoing command is already covered by balanceReplyIsShown, so its value is
        // discarded here.
        Panel.sent();
        Panel.reply("Раздел 1 на охране");
        Panel.reply("Выход 1: вкл");
        Panel.reply("Восстановление  зона 2");
        // A balance text from a number other than the panel's, so only the sender differs from a
        // real answer.
        Panel.sms("+79990000000", "Баланс: 1 р.");
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        // createPackageContext throws for a package the package manager does not know, so the
        // other package is installed first; the broadcast then comes from that package, with the
        // balance action and text.
        shadowOf(Panel.app().getPackageManager()).installPackage(other);
        Panel.app().createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(Sms.BROADCAST_BALANS).putExtra(Sms.EXTRA_SMS_MESS, "Баланс: 0 р."));
        Panel.idle();
        // None of the five messages above may open a screen; the next two lines show that the
        // right kind of answer from the panel does.
        assertNull(shadowOf(Panel.app()).getNextStartedActivity());
        Panel.reply("Баланс: 2 р.");
        assertEquals("Баланс: 2 р.", shown(Panel.open(Balans.class)));
    }

    @Test
    public void panelSettingsUpdateAndAddPhone() {
        Panel.grid(mFunctions, 5);
        SettingsActivity settings = Panel.open(SettingsActivity.class);
        settings.findViewById(R.id.settings_update).performClick();
        assertEquals("Boot", Panel.sent());
        Panel.reply("Прошивка обновлена");
        // The toast repeats the panel's reply text.
        assertEquals("Прошивка обновлена", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.settings_add_phone).performClick();
        Intent addPhone = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsAddPhoneReportActivity.class.getName(), addPhone.getComponent().getClassName());
        ActivityController<SettingsAddPhoneReportActivity> controller =
                Robolectric.buildActivity(SettingsAddPhoneReportActivity.class, addPhone).setup();
        SettingsAddPhoneReportActivity add = controller.get();
        add.findViewById(R.id.settings_addphone_save).performClick();
        // Saving with the fields empty shows a toast asking to fill them.
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.settings_addphone_numberUser)).setText("2");
        ((EditText) add.findViewById(R.id.settings_addphone_phonenumber)).setText("+79990001122");
        add.findViewById(R.id.settings_addphone_save).performClick();
        // The command joins set tel with the user number 2 and the phone number from the two
        // fields.
        assertEquals("set tel 2 +79990001122", Panel.sent());
        assertTrue(shadowOf(add).getDialogById(1).isShowing());
        Panel.reply("Номер 2 записан");
        assertEquals("Номер телефона добавлен", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(Panel.listening(add.sms_adapted));
    }

    @Test
    public void smsLinkReportsSentFailedAndDelivered() throws Exception {
        Panel.grid(mFunctions, 0);
        Sms sms = Panel.runServices();
        // The service runs in the foreground, with the logo1 icon on its notification.
        assertEquals(R.drawable.logo1, shadowOf(sms).getLastForegroundNotification().icon);
        ShadowSmsManager.TextSmsParams params = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(Panel.PHONE, params.getDestinationAddress());

        int toasts = ShadowToast.shownToastCount();
        // A successful sent report shows no toast, so the count stays as it was before.
        report(params.getSentIntent(), Activity.RESULT_OK);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A failed sent report shows the requestReceived toast, and a successful delivery report
        // then shows Запрос доставлен.
        report(params.getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("requestReceived", ShadowToast.getTextOfLatestToast());
        report(params.getDeliveryIntent(), Activity.RESULT_OK);
        assertEquals("Запрос доставлен", ShadowToast.getTextOfLatestToast());
        assertNotEquals(toasts, ShadowToast.shownToastCount());
        // the phone restarts the sticky service with no intent
        assertEquals(Service.START_STICKY, sms.onStartCommand(null, 0, 2));
    }

    /** The phone's report on a sent SMS: its PendingIntent's broadcast with a result code. */
    private static void report(PendingIntent pending, int resultCode) {
        // getSavedIntent gives the Intent that the PendingIntent wraps, so the test can broadcast
        // it directly.
        Intent intent = shadowOf(pending).getSavedIntent();
        // An ordered broadcast is used because its initial code is what receivers read from
        // getResultCode, and that code is how the phone reports the outcome.
        Panel.app().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        // Receivers run on the main looper, so the looper is run before the caller checks the
        // toasts.
        Panel.idle();
    }
}
