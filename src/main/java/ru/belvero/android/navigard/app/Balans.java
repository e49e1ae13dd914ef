/*
 * Shows the text from the launching intent's message extra as a plain full-screen text view,
 * titled as a report when the event flag extra is true and as a balance otherwise.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Balans extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isEvent =  getIntent().getBooleanExtra(Sms.EXTRA_SHOW_EVENT, false);
		if(isEvent) setTitle("Отчет");
		else setTitle("Баланс");
		TextView textView =new TextView(this);
		textView.setText(getIntent().getStringExtra(Sms.EXTRA_SMS_MESS));
		setContentView(textView);
	}
}
