package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Settings screen for the device at the number in extra_phone. It only forwards that number to the
 * service and the next screen.
 */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // не давать экрану телефона гаснуть
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.settings);

        // получить постоянную информацию из интента
        Intent intent = getIntent();
        // Declared final so the anonymous click listeners below can capture it.
        final String phoneNumber = intent.getStringExtra(Sms.EXTRA_PHONE);

        final Button update = (Button)findViewById(R.id.settings_update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("111", "обновить прошивку!!!");
                // Sends "Boot" with ACTION_BOOT. Unlike the other requests, no wait dialog is
                // shown and no sms_adapted broadcast is awaited.
                Intent intent = new Intent(SettingsActivity.this,Sms.class);
                intent.putExtra(Sms.EXTRA_PHONE, phoneNumber);
                intent.putExtra(Sms.EXTRA_SMS_MESS, "Boot");
                // действие
                intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_BOOT);

                // отправить интент в сервис
                startService(intent);
            }
        });

        Button addPhoneReport = (Button)findViewById(R.id.settings_add_phone);
        addPhoneReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-phone screen gets the same target number and handles its own
                // confirmation.
                Intent newIntent=new Intent(SettingsActivity.this.getApplication(),SettingsAddPhoneReportActivity.class);
                newIntent.putExtra(Sms.EXTRA_PHONE,phoneNumber);
                startActivity(newIntent);
            }
        });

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
