/*
 * Shows a photo received as a byte array in the "img" extra, after first stopping the MMSMonitor
 * service.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

public class ShowPhotoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // не давать экрану телефона гаснуть
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // остановить сервис MMSMonitor
        stopService(new Intent(this, MMSMonitor.class));

        // принять массив байтов
        byte[] b = getIntent().getByteArrayExtra("img");

        // сформировать bitmap
        Bitmap bmp=BitmapFactory.decodeByteArray(b,0,b.length);
        // вывести фото
        setContentView(R.layout.show_photo_activity);
        // The layout is set only after decoding, so views can be looked up from here on.
        ImageView imgPhoto = (ImageView)findViewById(R.id.show_photo_activity_img);
        // decodeByteArray returns null when the bytes are not a decodable image; the view then
        // keeps whatever the layout gives it.
        if (bmp != null)  imgPhoto.setImageBitmap(bmp);

    }

}
