/*
 * Drives the photo screens through Robolectric against a panel played by the Panel helper. Each
 * test starts from a fresh PhotoGetActivity built with the panel's phone number. request presses
 * the get button and checks the outgoing text and the waiting dialog. A test then answers with a
 * text link or with an MMS inserted into the registered MmsProvider, or it goes from spinner
 * choices to the outgoing command and back.
 */
package ru.belvero.android.navigard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private ActivityController<PhotoGetActivity> mController;
    private PhotoGetActivity mPhoto;

    @Before
    public void setUp() throws Exception {
        Panel.reset();
        // Registers the in-memory MMS provider under authority mms so that the inserts in
        // photoByMmsIsShown reach it through the content resolver.
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Intent intent = new Intent(Panel.app(), PhotoGetActivity.class).putExtra(Sms.EXTRA_PHONE, Panel.PHONE);
        mController = Robolectric.buildActivity(PhotoGetActivity.class, intent).setup();
        mPhoto = mController.get();
    }

    private void request() {
        mPhoto.findViewById(R.id.photo_get).performClick();
        assertEquals("Zapros1", Panel.sent());
        // Dialog id 1 is the waiting dialog that each reply is expected to remove, which the tests
        // check with assertNull.
        assertTrue(shadowOf(mPhoto).getDialogById(1).isShowing());
    }

    @Test
    public void linkReplyOpensTheLink() {
        request();
        Panel.reply("Фото: http://photo.example/1.jpg");
        assertNull(shadowOf(mPhoto).getDialogById(1));
        Intent view = shadowOf(Panel.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://photo.example/1.jpg", view.getDataString());
        mController.pause().stop().destroy();
        // Checks that destroying the activity stops its SMS listener.
        assertFalse(Panel.listening(mPhoto.sms_adapted));
    }

    @Test
    public void photoByMmsIsShown() {
        request();
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues message = new ContentValues();
        message.put("msg_box", 1);
        Uri mms = Panel.app().getContentResolver().insert(Uri.parse("content://mms"), message);
        ContentValues part = new ContentValues();
        // Links the part to the message: the provider returns the message URI with the new row id
        // appended, so its last segment is that id.
        part.put("mid", mms.getLastPathSegment());
        part.put("ct", "image/png");
        part.put("data", png.toByteArray());
        Panel.app().getContentResolver().insert(Uri.parse("content://mms/part"), part);
        Panel.idle();

        assertNull(shadowOf(mPhoto).getDialogById(1));
        ShowPhotoActivity show = Panel.open(ShowPhotoActivity.class);
        ImageView img = (ImageView) show.findViewById(R.id.show_photo_activity_img);
        // The bitmap built above is 8 by 6, so a width of 8 shows that the sent PNG itself was
        // decoded and displayed.
        assertEquals(8, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void photoSettingsAreSavedAndSent() {
        mPhoto.findViewById(R.id.photo_get_opensettings).performClick();
        Intent open = shadowOf(mPhoto).getNextStartedActivity();
        ActivityController<PhotoOpenSettingsActivity> controller = Robolectric.buildActivity(PhotoOpenSettingsActivity.class, open).setup();
        PhotoOpenSettingsActivity settings = controller.get();
        int[] spinners = {R.id.photo_razreshenie_spiner, R.id.photo_sposob_spiner, R.id.photo_number};
        int[] positions = {2, 1, 3};
        for (int i = 0; i < 3; i++) {
            ((Spinner) settings.findViewById(spinners[i])).setSelection(positions[i]);
        }
        // Spinners report a changed selection through posted callbacks, so the looper is run
        // before the send button reads the choices.
        Panel.idle();
        settings.findViewById(R.id.photo_sendsettings).performClick();
        assertEquals("Rez 3104", Panel.sent());
        Panel.reply("Разрешение: 640x480");
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(Panel.listening(settings.sms_adapted));

        // A new activity built from the same intent must come up with positions 2, 1 and 3 again,
        // which shows that the choices were stored outside the first activity.
        PhotoOpenSettingsActivity again = Robolectric.buildActivity(PhotoOpenSettingsActivity.class, open).setup().get();
        for (int i = 0; i < 3; i++) {
            assertEquals(positions[i], ((Spinner) again.findViewById(spinners[i])).getSelectedItemPosition());
        }
    }
}
