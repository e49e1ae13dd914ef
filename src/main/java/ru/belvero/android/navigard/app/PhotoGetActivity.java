package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Screen for requesting a photo from the number in the extra_phone extra. It sends the request by
 * SMS, starts waiting for the MMS reply and shows a wait dialog.
 */
public class PhotoGetActivity extends Activity {
    private String mPhoneNumber;
    private String smsMess;
    private int mRazheshenie = 1;
    private int mSposob = 1;
    private int mNumber = 1;
    private boolean mWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // не давать экрану телефона гаснуть
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.photo_get);

        // получить постоянную информацию из интента
        Intent intent = getIntent();
        // This value is forwarded unchanged to every service and activity started from here. If
        // the extra is absent, it is null.
        mPhoneNumber = intent.getStringExtra(Sms.EXTRA_PHONE);

        // открыть окно настройки
        Button openSettings = (Button)findViewById(R.id.photo_get_opensettings);
        openSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings screen gets the same phone number, so its request goes to the same
                // recipient.
                Intent startSettingsIntent = new Intent(PhotoGetActivity.this.getApplication(), PhotoOpenSettingsActivity.class);
                startSettingsIntent.putExtra(Sms.EXTRA_PHONE, mPhoneNumber);
                startActivity(startSettingsIntent);
            }
        });

        // отправить запрос на фото
        Button photoSend = (Button)findViewById(R.id.photo_get);
        photoSend.setOnClickListener(new View.OnClickListener() {
            // формирование смс-сообщения
            // отправка соответствующего интента в сервис отправки смс
            // вызов диалога до принятия фото
            @Override
            public void onClick(View v) {
                // This is fixed request text. The photo settings are not part of it; they are sent
                // from the settings screen.
                smsMess = "Zapros1";
                // сформировать интент
                Intent intent = new Intent(getApplication(),Sms.class );
                intent.putExtra(Sms.EXTRA_PHONE, mPhoneNumber);
                intent.putExtra(Sms.EXTRA_SMS_MESS,smsMess);
                // ACTION_GET_PHOTO goes to Sms with the text. Each screen passes its own code.
                // MMSMonitor is started right after, so it is already waiting when the reply
                // arrives.
                intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_GET_PHOTO);

                // отправить интент в сервис
                startService(intent);
                // запустить сервис ожидания MMS
                startService(new Intent(PhotoGetActivity.this,MMSMonitor.class));
                // вызов диалога ожидания получения ответа
                startWaitDialog();
            }
        });


    }

    // вызов диалога ожидания ответа
    private void startWaitDialog(){
        // Id 1 is the only dialog id, and onCreateDialog ignores it. Android calls onCreateDialog
        // only when no dialog with this id is cached. So a new dialog, and a new receiver
        // registration, is built after each removeDialog.
        showDialog(1);
    }

    // фильтры и диалоги
    @Override
    protected Dialog onCreateDialog(int id) {
        // регистрация фильтра на получение широковещательного сообщения о принятии фото
        IntentFilter intFilt = new IntentFilter(Sms.SMS_ADAPTED);
        // The receiver is registered each time the dialog is built. Here the broadcast only closes
        // the dialog. MMSMonitor keeps running until Cancel or ShowPhotoActivity stops it.
        registerReceiver(sms_adapted, intFilt);
        mWaiting = true;
        // вывод диалога с анимацией
        View dialoglayout = getLayoutInflater().inflate(R.layout.wait_dialog_fragment, null);
        Animation rotateLogo = AnimationUtils.loadAnimation(this, R.anim.rotate_logo);
        ImageView dbLogo = (ImageView) dialoglayout.findViewById(R.id.wait_dialog_fragment_logo_img);
        dbLogo.startAnimation(rotateLogo);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialoglayout).setTitle("Ожидание фото").setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            // Cancel stops only the MMS waiting service. The SMS request already sent is not
            // withdrawn.
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // останавливаем сервис
                stopService(new Intent(PhotoGetActivity.this.getApplication(),MMSMonitor.class));
            }
        }).create();

        return dialog;
    }

    // широковещательный приемник
    BroadcastReceiver sms_adapted = new BroadcastReceiver() {
        // removeDialog drops the cached dialog rather than hiding it, so the next request builds a
        // fresh one with its animation restarted.
        @Override
        public void onReceive(Context context, Intent intent) {
            // отменяем диалоговое окно
            removeDialog(1);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sms_adapted stays registered from the wait dialog's first build until the screen goes
        if (mWaiting) {
            unregisterReceiver(sms_adapted);
        }
    }


    // соответствующие элементы меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_exit,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returns true when the exit item is handled here; otherwise it defers to the default
        // handling.
        boolean retVal = true;

        switch (item.getItemId()){
            case R.id.menu_exit:
                // нажата кнопка "завершить работу"
                // сформируем интент возврата к главному экрану и передадим
                // ему запрос на выход
                Intent intentFinally = new Intent(this, ObjectListActivity.class);
                intentFinally.putExtra("exit", true);
                // устанавливаем признак того, что надо очистить текущий стек задач
                intentFinally.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP finishes every activity above ObjectListActivity in the task, this one
                // included.
                startActivity(intentFinally);

                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

}
