/*
 * Restores three integer photo options from private SharedPreferences into mRazheshenie, mSposob
 * and mNumber and shows them in three spinners. The spinner listeners keep those fields in step
 * and are their only writers after onCreate. The send button saves the current values, starts the
 * Sms service with a "Rez" text built from them for the phone number from the launching intent,
 * and shows wait dialog 1. Building that dialog registers sms_adapted for Sms.SMS_ADAPTED; the
 * broadcast removes the dialog and finishes the screen, and onDestroy unregisters the receiver
 * only when mWaiting shows it was registered.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

public class PhotoOpenSettingsActivity extends Activity {
    private String mPhoneNumber;
    private String smsMess;
    /**
     * Held 1-based: it is the value stored and sent, not the spinner index, which is one less.
     */
    private int mRazheshenie=0;
    /**
     * Held 0-based, unlike the other two options: it equals the spinner position directly.
     */
    private int mSposob=0;
    private int mNumber=0;
    /**
     * Becomes true when onCreateDialog registers sms_adapted; onDestroy reads it to decide whether
     * there is a receiver to unregister.
     */
    private boolean mWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // не давать экрану телефона гаснуть
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // прочитать текущие установки
        mRazheshenie = readFromSharedPreferense(getResources().getString(R.string.key_photo_razreshenie));
        // Any option whose key was never written reads as 0, the default passed in
        // readFromSharedPreferense.
        mSposob = readFromSharedPreferense(getResources().getString(R.string.key_photo_sposob));
        mNumber = readFromSharedPreferense(getResources().getString(R.string.key_photo_number));
        // Debug trace under tag "111"; values 2, 1 and 3 log as razresh=2Sposob=1number=3 with no
        // separators.
        Log.d("111", "razresh=" + mRazheshenie + "Sposob=" + mSposob + "number=" + mNumber);

        // загрузка окна
        setContentView(R.layout.photo_send_activity);

        // получить постоянную информацию из интента
        Intent intent = getIntent();
        // Kept in a field so the later click handler can address the SMS; it is null if the extra
        // is absent.
        mPhoneNumber = intent.getStringExtra(Sms.EXTRA_PHONE);

        // установить данные из настроек
        // установка разрешения фото
        Spinner spinnerRazreshenie = (Spinner)findViewById(R.id.photo_razreshenie_spiner);
        // Spinner position i shows the i-th element of the string array resource, so positions
        // follow the array order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.photo_razreshenie_array, android.R.layout.simple_spinner_item);
        // настраиваем адаптер
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // вызываем адаптер
        spinnerRazreshenie.setAdapter(adapter);
        // установить по умолчанию
        spinnerRazreshenie.setSelection(mRazheshenie-1);
        // обработчик нажатий
        spinnerRazreshenie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the 0-based position back into the stored 1-based value: the first item
                // gives 1.
                mRazheshenie =position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // установка способа получения фото
        Spinner spinnerSposob = (Spinner)findViewById(R.id.photo_sposob_spiner);
        adapter = ArrayAdapter.createFromResource(this, R.array.photo_sposob_array, android.R.layout.simple_spinner_item);
        // настраиваем адаптер
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSposob.setAdapter(adapter);
        // No offset here, because mSposob is already a spinner position.
        spinnerSposob.setSelection(mSposob);
        // обработчик нажатий
        spinnerSposob.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored as-is: the second item gives 1.
                mSposob=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // установка количества фото
        Spinner spinnerNumber = (Spinner)findViewById(R.id.photo_number);
        adapter = ArrayAdapter.createFromResource(this,R.array.photo_number_array,android.R.layout.simple_spinner_item);
        // настраиваем адаптер
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNumber.setAdapter(adapter);
        // A stored count of 3 selects position 2.
        spinnerNumber.setSelection(mNumber-1);
        // обработчик нажатий
        spinnerNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the third item (position 2) sets mNumber to 3.
                mNumber=position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // отправить запрос на настройку
        Button photoSend = (Button)findViewById(R.id.photo_sendsettings);
        // The choices are saved first, so a reopened screen shows what was sent; only then does
        // the request go out and the wait dialog appear.
        photoSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // сохранить данные
                writeToSharedPreferense(getResources().getString(R.string.key_photo_sposob),mSposob);
                // Each write calls commit, which writes synchronously before the next line runs.
                writeToSharedPreferense(getResources().getString(R.string.key_photo_number),mNumber);
                writeToSharedPreferense(getResources().getString(R.string.key_photo_razreshenie),mRazheshenie);
                // This is string concatenation, not addition, since the left operand is already a
                // String. With mRazheshenie 2, mSposob 1 and mNumber 3, the parts are "Rez ", then
                // 2, 1, a literal 0 and 3, giving "Rez 2103". A two-digit value would lengthen the
                // text with no separator.
                smsMess = "Rez "+mRazheshenie+mSposob+"0"+mNumber;
                // сформировать интент
                Intent intent = new Intent(getApplication(),Sms.class );
                intent.putExtra(Sms.EXTRA_PHONE, mPhoneNumber);
                intent.putExtra(Sms.EXTRA_SMS_MESS,smsMess);

                // отправить интент в сервис
                startService(intent);

                // вызов диалога ожидания получения ответа
                startWaitDialog();
            }
        });
    }

    // запуск диалога ожидания ответа
    private void startWaitDialog(){
        // Id 1 is the only dialog id used; showDialog builds it through onCreateDialog the first
        // time and reuses the cached dialog until removeDialog(1) drops it.
        showDialog(1);
    }

    // фильтры и диалоги

    @Override
    protected Dialog onCreateDialog(int id) {
        // регистрация фильтра на получение широковещательного сообщения о подтверждении смс
        IntentFilter intFilt = new IntentFilter(Sms.SMS_ADAPTED);
        // Registering here rather than in onCreate means the screen listens for SMS_ADAPTED only
        // after a request was sent.
        registerReceiver(sms_adapted, intFilt);
        mWaiting = true;
        // вывод диалога с анимацией
        View dialoglayout = getLayoutInflater().inflate(R.layout.wait_dialog_fragment, null);
        Animation rotateLogo = AnimationUtils.loadAnimation(this, R.anim.rotate_logo);
        ImageView dbLogo = (ImageView) dialoglayout.findViewById(R.id.wait_dialog_fragment_logo_img);
        dbLogo.startAnimation(rotateLogo);
        // Cancel stops the Sms service and the button press closes the dialog. sms_adapted stays
        // registered until onDestroy, so a later SMS_ADAPTED still closes the screen.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialoglayout).setTitle("Сохранение настроек").setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // останавливаем сервис
                stopService(new Intent(PhotoOpenSettingsActivity.this.getApplication(),Sms.class));
            }
        }).create();

        return dialog;
    }

    // широковещательный приемник
    BroadcastReceiver sms_adapted = new BroadcastReceiver() {
        // removeDialog dismisses the dialog and discards the cached instance; finish then ends the
        // screen, whose onDestroy unregisters this receiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            // отменяем диалоговое окно
            removeDialog(1);
            // закрываем активити
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sms_adapted stays registered from the wait dialog's first build until the screen goes
        if (mWaiting) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // hence the mWaiting guard.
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
                startActivity(intentFinally);

                break;
            default:
                // Any other item goes to the Activity default handling.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    // запись данных в SharedPreferense
    private void writeToSharedPreferense(String key,int res){
        // Both helpers open the same private file named by R.string.name_sharedpreferense, so
        // values written here are read back by the next onCreate.
        SharedPreferences spf = getSharedPreferences(getString(R.string.name_sharedpreferense), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt(key,res);
        editor.commit();
    }

    // чтение данных из SharedPreferense, по умолчанию 0
    private int readFromSharedPreferense(String key){
        SharedPreferences spf = getSharedPreferences(getString(R.string.name_sharedpreferense), Context.MODE_PRIVATE);
        // A missing key yields 0, so on a first run every option starts at 0.
        return spf.getInt(key,0);
    }

}
