/*
 * Shows the on/off state of numbered outputs parsed from an SMS text passed in the intent, and
 * lets the user switch each output or open a timer screen for it. parsSms refills the shared list
 * mArrayExit, which StateAdapter renders; while the screen is resumed, receiverAction re-parses
 * each new state message and refreshes the list. Switching an output builds a command from the
 * output number, the wanted state and a timer mode kept in preferences, then hands it with the
 * phone number to the Sms service and opens a wait dialog. The dialog registers sms_adapted, which
 * closes the dialog when the reply broadcast arrives; mWaiting records whether that receiver is
 * still registered.
 */
package ru.belvero.android.navigard.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ExitListActivity extends ListActivity {
	/**
	 * The adapter wraps this same list, so refilling it in place and calling notifyDataSetChanged
	 * is enough to redraw the rows.
	 */
	private ArrayList<Exit> mArrayExit;
	private StateAdapter mStateAdapter;
	private String mPhone, mSmsMessage;
	/**
	 * True from wait-dialog creation until sms_adapted unregisters itself; onDestroy reads it
	 * because unregistering a receiver that is not registered throws.
	 */
	private boolean mWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // экран
		// не гаснет
		mArrayExit = new ArrayList<Exit>();
		mSmsMessage = getIntent().getStringExtra(Sms.EXTRA_SMS_MESS);
		mPhone = getIntent().getStringExtra(Sms.EXTRA_PHONE);
		// The message extra must be present here, since parsSms calls contains on it.
		parsSms(mSmsMessage);
		mStateAdapter = new StateAdapter(mArrayExit);
		setListAdapter(mStateAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getListView().setCacheColorHint(Color.TRANSPARENT);
		IntentFilter i = new IntentFilter(Sms.BROADCAST_EXIT);
		// Registered only while resumed, and only senders holding Sms.PERMISSION_SMS can deliver
		// to it; state broadcasts sent while paused are not seen.
		registerReceiver(receiverAction, i, Sms.PERMISSION_SMS, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiverAction);
	}

	/**
	 * Checks outputs 1 to 16 in order, adding one only if its "on" or "off" phrase appears; for
	 * example, "Выход 3: вкл" adds output 3 as on. Outputs the text does not mention are left out,
	 * and the list is cleared first so a new message replaces the old state.
	 */
	private void parsSms(String sms) { // парсим сообщение о текущем состоянии выходов
		Log.d("111", "parsSms:" + sms);
		mArrayExit.clear();
		for (int i = 1; i < 17; i++) {
			String yes = "Выход " + i + ": вкл";
			String no = "Выход " + i + ": выкл";
			Exit exit = new Exit(i);
			if (sms.contains(yes)) {
				exit.setState(true);
				mArrayExit.add(exit);
				Log.d("111", i + ": " + yes);
			} else if (sms.contains(no)) {
				exit.setState(false);
				mArrayExit.add(exit);
				Log.d("111", i + ": " + no);
			}
		}
		Log.d("111", mArrayExit.toString());
	}

	private void startWaitDialog() {
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only when no dialog is cached for the id, and removeDialog drops
		// that cache, so each later wait registers the receiver again.
		IntentFilter i = new IntentFilter(Sms.SMS_ADAPTED);
		registerReceiver(sms_adapted, i);
		mWaiting = true;
		View v = getLayoutInflater().inflate(R.layout.wait_dialog_fragment, null);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_logo);
		ImageView imageView = (ImageView) v.findViewById(R.id.wait_dialog_fragment_logo_img);
		imageView.startAnimation(animation);
		return new AlertDialog.Builder(this).setView(v).setTitle("Ожидание отчета о состоянии выходов")
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The dialog closes, but sms_adapted stays registered and mWaiting stays
						// true until a reply arrives or onDestroy runs.
						stopService(new Intent(getApplication(), Sms.class));
					}
				}).create();
	}

	BroadcastReceiver receiverAction = new BroadcastReceiver() { // ПРИЕМНИК - получатель сообщений о состоянии выходов
		@Override
		public void onReceive(Context context, Intent intent) {
			String smsMess = intent.getStringExtra(Sms.EXTRA_SMS_MESS); // получаем сообщение

			Log.d("111", "onReceive - ExitState" + smsMess);
			parsSms(smsMess); // разбираем сообщение о состоянии выходов
			mStateAdapter.notifyDataSetChanged();
		}
	};

	BroadcastReceiver sms_adapted = new BroadcastReceiver() { // ПРИЕМНИК - ответ получен, закрываем диалог ожидания
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters before clearing the flag, so onDestroy does not unregister it a second
			// time.
			unregisterReceiver(sms_adapted);
			mWaiting = false;
			removeDialog(1);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sms_adapted is still registered when the screen goes before the reply
		if (mWaiting) {
			unregisterReceiver(sms_adapted);
		}
	}

	private class StateAdapter extends ArrayAdapter<Exit> {
		public StateAdapter(ArrayList<Exit> exit) {
			// The resource id is 0 because getView inflates its own row layout.
			super(getApplication(), 0, exit);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.exit_list_activity, null);

			final Exit exit = getItem(position);

			final TextView title = (TextView) convertView.findViewById(R.id.exit_list_activity_nameExit);
			title.setText(exit.toString());

			final TextView state = (TextView) convertView.findViewById(R.id.exit_list_activity_currentState); // текущее
																												// состояние
			if (exit.getState()) {
				state.setText("Вкл");
				state.setTextColor(Color.GREEN);
			} else {
				state.setText("Выкл");
				state.setTextColor(Color.RED);
			}

			final ImageButton imageButtonTimer = (ImageButton) convertView.findViewById(R.id.exit_list_activity_timer); // таймер выходов
			imageButtonTimer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("111", "открываем окно для выбора таймера");
					Intent intent = new Intent(getApplication(), Timer.class);
					intent.putExtra(Sms.EXTRA_EXIT_NUMBER, exit.getId());
					Log.d("111", "exit.getId = "+exit.getId());
					startActivity(intent);
				}
			});

			final ToggleButton imageButtonChangeState = (ToggleButton) convertView.findViewById(R.id.exit_list_activity_changeState); // включение/выключение выходов

			// Sets the toggle from the model before the listener is attached; setChecked does not
			// trigger OnClickListener.
			imageButtonChangeState.setChecked(exit.getState());
			imageButtonChangeState.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = mArrayExit.get(position).getId();
					SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("exit", MODE_PRIVATE);
					int stateTimer;
					String stateExit = "pref" + id;
					// The key is "pref" plus the output number, for example "pref3"; with nothing
					// saved, the output is simply switched on.
					stateTimer = sharedPreferences.getInt(stateExit, Sms.STATUS_EXIT_SECOND); // включать выход с таймером или просто включить

					Intent intent = new Intent(ExitListActivity.this, Sms.class);
					intent.putExtra(Sms.EXTRA_PHONE, mPhone);
					// The toggle has already flipped when onClick runs, so the model takes the new
					// wanted state; the state text and colour change only when a later state
					// broadcast redraws the rows.
					exit.setState(imageButtonChangeState.isChecked());
					if (exit.getState()) { // включаем выход или таймер включаем
						// For output 3: plain mode sends "31", infinite mode sends "31 99", and
						// numbered mode with a saved "15" sends "31 15"; switching off sends "30".
						switch (stateTimer) {
							case Sms.STATUS_EXIT_SECOND: // включить выход
								intent.putExtra(Sms.EXTRA_SMS_MESS, id + "1");
								break;
							case Sms.STATUS_EXIT_INFINITY: // включить выход с параметром 99
								intent.putExtra(Sms.EXTRA_SMS_MESS, id + "1" + " 99");
								break;
							case Sms.STATUS_EXIT_NUMBER: // включить выход на сохраненный период, по умолчанию 1
								String timer = sharedPreferences.getString(Sms.STATUS_EXIT_NUMBER_NUMBER + stateExit, "1");
								intent.putExtra(Sms.EXTRA_SMS_MESS, id + "1" + " " + timer);
								break;
						}
						intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_EXIT_ENABLE); // включить выход
					} else { // выключаем выход
						intent.putExtra(Sms.EXTRA_SMS_MESS, id + "0");
						intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_EXIT_DISABLE); // выключить выход
					}
					startService(intent); // запустить для отправки SMS
					// The dialog stays open until sms_adapted receives the reply broadcast.
					startWaitDialog();
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one output's number and state; toString gives the row title, for example "Выход 5".
	 */
	public class Exit { // класс Выхода
		private int mId;
		private boolean mState;

		Exit(int id) {
			setId(id);
		}

		public int getId() {
			return mId;
		}

		public void setId(int mId) {
			this.mId = mId;
		}

		public boolean getState() {
			return mState;
		}

		public void setState(boolean mState) {
			this.mState = mState;
		}

		@Override
		public String toString() {
			return "Выход " + mId;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_exit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
			case R.id.menu_exit:
				Intent intent = new Intent(this, ObjectListActivity.class);
				intent.putExtra("exit", true);
				// Clears the activities above ObjectListActivity in the task and passes it the
				// "exit" flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			default:
				flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}
}
