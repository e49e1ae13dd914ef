/*
 * Screen that sets how one exit behaves. The exit comes from the number in the starting intent,
 * and the choice is one of three Sms modes: STATUS_EXIT_SECOND, STATUS_EXIT_INFINITY, or
 * STATUS_EXIT_NUMBER with a typed value. onCreate builds the preference key for the exit and
 * checks the radio button that matches the stored mode. The radio-button and editor-action
 * handlers write changes back into the "exit" preferences through one shared editor. onButtonClick
 * only closes the screen.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class Timer extends Activity {

    /**
     * One editor is shared by every handler, and each write is followed by commit, so the value is
     * stored before the handler returns.
     */
    private SharedPreferences.Editor mEditor;
    private String id;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_dialog);

        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("exit", MODE_PRIVATE);
        mEditor = sharedPreferences.edit();
        int exit_number = getIntent().getIntExtra(Sms.EXTRA_EXIT_NUMBER, 0);
        // Key for this exit's mode: exit number 3 gives "pref3", and an intent without the extra
        // falls back to 0, giving "pref0".
        id = "pref" + exit_number;

        mEditText = (EditText) findViewById(R.id.timer_dialog_minutes);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The minutes text is kept per exit, under this key plus the exit's "pref" key.
                mEditor.putString(Sms.STATUS_EXIT_NUMBER_NUMBER + id, mEditText.getText().toString());
                mEditor.commit();
                // Returning true reports the action as handled for every action id, after the text
                // has been saved.
                return true;
            }
        });

        RadioButton radioButton;
        // With no stored mode, the STATUS_EXIT_SECOND button is checked. An unknown stored value
        // falls to default and leaves every button unchecked.
        int s = sharedPreferences.getInt(id,Sms.STATUS_EXIT_SECOND);
        switch (s) {
            case Sms.STATUS_EXIT_SECOND:
                radioButton = (RadioButton)findViewById(R.id.timer_dialog_twosecond);
                radioButton.setChecked(true);
                break;
            case Sms.STATUS_EXIT_INFINITY:
                radioButton = (RadioButton)findViewById(R.id.timer_dialog_infinity);
                radioButton.setChecked(true);
                break;
            case Sms.STATUS_EXIT_NUMBER:
                radioButton = (RadioButton)findViewById(R.id.timer_dialog_manysecond);
                radioButton.setChecked(true);
                // The saved text is put back into the field only when the numbered mode is the
                // stored one.
                mEditText.setText(sharedPreferences.getString(Sms.STATUS_EXIT_NUMBER_NUMBER + id,""));
                break;
            default:
                break;
        }
    }

    /**
     * A write happens only when the clicked button ends up checked, and it replaces any earlier
     * mode under the same key.
     */
    public void onRadioButtonClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.timer_dialog_infinity:
                if (checked) {
                    mEditor.putInt(id, Sms.STATUS_EXIT_INFINITY);
                    mEditor.commit();
                }
                break;
            case R.id.timer_dialog_twosecond:
                if (checked) {
                    mEditor.putInt(id, Sms.STATUS_EXIT_SECOND);
                    mEditor.commit();
                }
                break;
            case R.id.timer_dialog_manysecond:
                if (checked) {
                    mEditor.putInt(id, Sms.STATUS_EXIT_NUMBER);
                    // Choosing the numbered mode also saves whatever the field holds at that
                    // moment, so an empty string can be stored as the value.
                    mEditor.putString(Sms.STATUS_EXIT_NUMBER_NUMBER + id, mEditText.getText().toString());
                    mEditor.commit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closing needs no save step, because every choice was already committed when it was made.
     */
    public void onButtonClick(View view) {
        finish();
    }
}
