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
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Screen that sends a "set tel" command with a user number and a phone. It closes itself once the
 * sms_adapted broadcast confirms the SMS.
 */
public class SettingsAddPhoneReportActivity extends Activity {
    private boolean mWaiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // загрузка окна
        setContentView(R.layout.settings_addphone);

        // получить постоянную информацию из интента
        Intent intent = getIntent();
        // This is the recipient of the command, not the phone being added, which comes from
        // etPhoneNumber.
        final String phoneNumber = intent.getStringExtra(Sms.EXTRA_PHONE);

        // поля ввода
        final EditText numberUser = (EditText)findViewById(R.id.settings_addphone_numberUser);
        final EditText etPhoneNumber = (EditText)findViewById(R.id.settings_addphone_phonenumber);
        Button save = (Button)findViewById(R.id.settings_addphone_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("111","отправить смс с добавление номера для отчетов");
                // Only empty fields are rejected. Text is not trimmed, so a field holding only
                // spaces passes and the spaces are sent.
                if (!numberUser.getText().toString().equals("") && !etPhoneNumber.getText().toString().equals("")) {
                    // сформировать интент
                    Intent intent = new Intent(SettingsAddPhoneReportActivity.this, Sms.class);
                    // Fields "2" and "5551234" give the message "set tel 2 5551234", sent to
                    // phoneNumber with ACTION_ADD_PHONE_TO_REPORT.
                    intent.putExtra(Sms.EXTRA_PHONE, phoneNumber);
                    // действие
                    intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_ADD_PHONE_TO_REPORT);
                    // параметры
                    intent.putExtra(Sms.EXTRA_SMS_MESS, "set tel " + numberUser.getText().toString() + " " + etPhoneNumber.getText().toString());

                    startService(intent);
                    // вызов диалога ожидания получения ответа
                    startWaitDialog();
                }
                else {
                    Toast.makeText(SettingsAddPhoneReportActivity.this.getApplication(),"Заполните все поля",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // запуск диалога ожидания ответа
    private void startWaitDialog(){
        // Id 1 is the only dialog id. Android rebuilds the dialog only after removeDialog.
        showDialog(1);
    }

    // фильтры и диалоги

    @Override
    protected Dialog onCreateDialog(int id) {
        // регистрация фильтра на получение широковещательного сообщения о подтверждении смс
        IntentFilter intFilt = new IntentFilter(Sms.SMS_ADAPTED);
        // The receiver is registered each time the dialog is built.
        registerReceiver(sms_adapted, intFilt);
        mWaiting = true;
        // вывод диалога с анимацией
        View dialoglayout = getLayoutInflater().inflate(R.layout.wait_dialog_fragment, null);
        Animation rotateLogo = AnimationUtils.loadAnimation(this, R.anim.rotate_logo);
        ImageView dbLogo = (ImageView) dialoglayout.findViewById(R.id.wait_dialog_fragment_logo_img);
        dbLogo.startAnimation(rotateLogo);
        // Cancel stops the Sms service. It does not close this screen, so the fields can be edited
        // and sent again.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialoglayout).setTitle("Сохранение настроек").setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // останавливаем сервис
                stopService(new Intent(SettingsAddPhoneReportActivity.this.getApplication(), Sms.class));
            }
        }).create();

        return dialog;
    }

    // широковещательный приемник
    BroadcastReceiver sms_adapted = new BroadcastReceiver() {
        // On confirmation, the dialog is dropped and the screen closes, returning to
        // SettingsActivity.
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
