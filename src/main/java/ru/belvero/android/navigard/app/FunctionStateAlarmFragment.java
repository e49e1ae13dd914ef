/*
 * Shows the armed state of up to 16 sections of an alarm panel as a list and lets the user change
 * a section's state by SMS. Section states come from an SMS text passed in the launching intent,
 * or, when there is none, from the cache file RegionList.dat. That file is rewritten after every
 * parse, so a later launch without an SMS shows the last known states. While the fragment is
 * resumed, a broadcast receiver re-parses each SMS that arrives and refreshes the adapter. Each
 * row's button sends an SMS command through the Sms service and opens a wait dialog until a reply
 * arrives.
 */
package ru.belvero.android.navigard.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.belvero.android.navigard.app.util.Razdel;
import ru.belvero.android.navigard.app.util.RazdelList;

public class FunctionStateAlarmFragment extends ListFragment {
	/**
	 * Backing list of the adapter: it is cleared and refilled in place, never replaced, so calling
	 * notifyDataSetChanged is enough to show new contents.
	 */
	private ArrayList<Razdel> mArrayRazdel;
	private TextView mTextView;
	/**
	 * Status circle and state text of the row being built; getView sets both right before
	 * getStateIcon colours them.
	 */
	private int isVisibleAlarmText;
	private ImageView imageStatus;
	private TextView mTextViewItemState;
	private String mSmsMessage;
	private String mSub;
	private StateAdapter mStateAdapter;
	/**
	 * Holds what readClass last loaded; readRazdelFromFile copies it into mArrayRazdel.
	 */
	private RazdelList mRazdelList=new RazdelList();
	private String mPhone;

	/**
	 * Section states as stored in Razdel; RAZDEL_ALARM is never parsed from an SMS and is only set
	 * by getView.
	 */
	public static final int RAZDEL_YES=1;
	public static final int RAZDEL_NO=2;
	public static final int RAZDEL_CANCEL=3;
	public static final int RAZDEL_ALARM=4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Keep the screen on
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setHasOptionsMenu(true);
		mArrayRazdel=new ArrayList<Razdel>();
		isVisibleAlarmText=View.GONE;
		// The phone comes from the intent if given, otherwise from preferences, where a missing
		// key gives "".
		mSmsMessage=getActivity().getIntent().getStringExtra(Sms.EXTRA_SMS_MESS);
		String phoneIntent=getActivity().getIntent().getStringExtra(Sms.EXTRA_PHONE);
		if(phoneIntent!=null){
			mPhone=phoneIntent;
		}
		else{
			mPhone=readFromSharedPreferense(getActivity().getString(R.string.key_phone));
		}
		
		Log.d("111", "mPhone="+mPhone);
		//Get state of razdels from the sms or from the saved file
		if(mSmsMessage==null){
			readRazdelFromFile();
		}
		else{
			parsSms(mSmsMessage);
		}
		// The adapter is created after the list is filled, so the first draw already shows the
		// parsed or loaded states.
		mStateAdapter=new StateAdapter(mArrayRazdel);
		setListAdapter(mStateAdapter);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getListView().setCacheColorHint(Color.TRANSPARENT);

		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * An empty SMS extra means "reload from the cache file" rather than "parse"; either way the
	 * shared list is refreshed and the adapter notified.
	 */
	BroadcastReceiver receiverAction=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("111", "Razdel: receiverAction, notification");
			String smsMess=intent.getStringExtra(Sms.EXTRA_SMS_MESS);
			if(!smsMess.equals("")){
				Log.d("111", "onReceive - FunctionState"+smsMess);
				parsSms(smsMess);
			}
			else{
				readRazdelFromFile();
			}
			mStateAdapter.notifyDataSetChanged();
		}
	};
	

	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("111", "Razdel: onResume") ;
		IntentFilter filter=new IntentFilter(Sms.FROM_SMS);
		// Only broadcasts sent with Sms.PERMISSION_SMS reach the receiver; it is registered here
		// and unregistered in onPause, so updates arrive only while the screen is in front.
		getActivity().registerReceiver(receiverAction, filter, Sms.PERMISSION_SMS, null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
       getActivity().unregisterReceiver(receiverAction); 
		// Leaving the screen also closes its activity, so a return always goes through onCreate
		// and reloads the states.
		getActivity().finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuperOnOptionsItemSelected=false;

		
		switch (item.getItemId()){
			// Exit falls through with false and does nothing here.
			case R.id.menu_exit:
				
				break;
			case R.id.menu_update:	
				//zapros o sostoyaniy vseh razdelov
				Intent intentUpdate=new Intent(getActivity(), Sms.class);
				intentUpdate.putExtra(Sms.EXTRA_PHONE, mPhone);
				// Asks the panel at mPhone for the state of every section; the reply comes back
				// through receiverAction.
				intentUpdate.putExtra(Sms.EXTRA_SMS_MESS, "1234");
				intentUpdate.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_STATUS_RAZDEL);
				getActivity().startService(intentUpdate);
				createWaitDialog();
				isSuperOnOptionsItemSelected=true;
				break;
			default:
				isSuperOnOptionsItemSelected=super.onOptionsItemSelected(item);
				break;
		}

		return isSuperOnOptionsItemSelected;
}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	private void createWaitDialog(){
		FragmentManager fm=getActivity().getSupportFragmentManager();
		WaitDialogFragment dialog=WaitDialogFragment.newInstance("Ожидание отчета о состоянии разделов");
		 dialog.show(fm, "wait");
	}

	/**
	 * Returns the button drawable for the section's state and, as a side effect, colours the row's
	 * current status circle and state text. It returns 0 for a state not listed. Alarm and armed
	 * both use the red circle; they differ only in the button icon.
	 */
	private int getStateIcon(Razdel razdel){
		int result=0;
		int currentState=razdel.getState();
		switch (currentState){
			case RAZDEL_ALARM:
				imageStatus.setImageDrawable(getResources().getDrawable(R.drawable.circle_red));
				mTextViewItemState.setTextColor(getResources().getColor(R.color.red));
				result=R.drawable.m1;
				break;
			case RAZDEL_NO:
				imageStatus.setImageDrawable(getResources().getDrawable(R.drawable.circle_green));
				mTextViewItemState.setTextColor(getResources().getColor(R.color.green));
				result=R.drawable.lock12;
				break;
			case RAZDEL_CANCEL:
				imageStatus.setImageDrawable(getResources().getDrawable(R.drawable.circle_yellow));
				mTextViewItemState.setTextColor(getResources().getColor(R.color.yellow));
				result=R.drawable.warning;
				break;
			case RAZDEL_YES:
				imageStatus.setImageDrawable(getResources().getDrawable(R.drawable.circle_red));
				mTextViewItemState.setTextColor(getResources().getColor(R.color.red));
				result=R.drawable.unlock1;
				break;	
		}
		return result;
	}
	
	private void parsSms(String sms){
		Log.d("111", "FunctionStateAlarmFragment, parsSms:");
		// Splits the text into one piece per section for parsExit; for "Раздел 3 на охране" the
		// piece is "3 на охране".
		String[] arrSms=sms.split("Раздел ");
		mArrayRazdel.clear();

		// Checks sections 1 to 16 and adds only those whose phrase appears in the SMS. Sections
		// not mentioned are left out of the list. The space after the number keeps "Раздел 1 ..."
		// from matching "Раздел 10 ...". The "готов" check is made before "не готов", but the two
		// phrases never overlap, because "не " comes between the number and "готов".
		for(int i=1;i<17;i++){
			String yes="Раздел "+i+" на охране";
			String no="Раздел "+i+" готов";
			String cancel="Раздел "+i+" не готов";
			Razdel razdel=new Razdel(i);

			if(sms.contains(yes)){
				razdel.setState(RAZDEL_YES);
				mArrayRazdel.add(razdel);
			}
			else if(sms.contains(no)){
				razdel.setState(RAZDEL_NO);
				mArrayRazdel.add(razdel);
			}
			else if(sms.contains(cancel)){
				razdel.setState(RAZDEL_CANCEL);
				mArrayRazdel.add(razdel);
			}
			
		// Called for every section, even ones not added to the list.
		parsExit(arrSms, razdel, i);
		}
		saveClass(); 
	}

	/**
	 * Finds the piece whose leading digits equal the section number i and stores that piece, minus
	 * its first two characters, as the section's extra text. With "3 на охране" and i=3 the stored
	 * text is "на охране". Pieces that are empty or do not start with a digit, such as the text
	 * before the first "Раздел ", are skipped.
	 */
	private void parsExit(String[] arrSms,Razdel razdel,int i){
		for(int j=0;j<arrSms.length;j++){
			if(arrSms[j].length()==0||!Character.isDigit(arrSms[j].charAt(0)))continue;	
			int numberRazdels=Integer.parseInt(arrSms[j].split("\\D", 2)[0]);
			if(numberRazdels==i){
				if(arrSms[j].length()>=2){
					razdel.setmExit(arrSms[j].substring(2));
				}
			}
		}
	}
	
	/**
	 * File format: an int count, then that many serialized Razdel objects. readClass reads this
	 * format, and ObjectAddFragment writes the same file in it. Errors are only logged, so a
	 * failed write can leave a partial or empty file.
	 */
	private void saveClass(){
		File file=new File(getActivity().getExternalCacheDir(),"RegionList.dat");
		 Log.d("111", file.toString());
		try {
			if(file.exists()){
				 file.delete();
				   file.createNewFile();

			}
			else{
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
 			FileOutputStream outStream;
			
				outStream = new FileOutputStream(file);
		
			ObjectOutputStream objectOutStream=new ObjectOutputStream(outStream);
			objectOutStream.writeInt(mArrayRazdel.size());
			
			for(Razdel r:mArrayRazdel){
				objectOutStream.writeObject(r);
			}
			objectOutStream.close();
		} catch (Exception e) {
			Log.d("111", "Exception: saveClass Serializable");

			e.printStackTrace();
		} 
	} 

	/**
	 * If the file is missing, mRazdelList keeps its previous contents. If reading fails midway,
	 * the sections read before the failure stay in the new list.
	 */
	private void readClass(){
		try{
			File file=new File(getActivity().getExternalCacheDir(),"RegionList.dat");
			if(file.exists()){
				FileInputStream inStream=new FileInputStream(file); 
				// Object resolution is limited by isExpectedClass; an unmatched class or any proxy
				// class ends the read with InvalidClassException.
				ObjectInputStream objectInStream=new ObjectInputStream(inStream){
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if(!isExpectedClass(desc.getName())){
							throw new InvalidClassException(desc.getName(), "Unexpected class in RegionList.dat");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in RegionList.dat");
					}
				};
				int count=objectInStream.readInt();
				mRazdelList=new RazdelList();
				for(int c=0;c<count;c++){
					mRazdelList.add((Razdel) objectInStream.readObject());
				}	
				objectInStream.close();
			}
		} catch (Exception e) {
			Log.d("111", "Exception: saveClass Serializable");

			e.printStackTrace();
		} 
	} 
	
	/**
	 * Accepts classes in Razdel's package and its subpackages, classes directly in java.lang but
	 * not in its subpackages, and two-character names starting with '[', which are primitive array
	 * types such as "[I".
	 */
	private static boolean isExpectedClass(String name){
		String appPackage=Razdel.class.getName().substring(0, Razdel.class.getName().lastIndexOf('.')+1);
		if(name.startsWith(appPackage)){
			return true;
		}
		if(name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length())<0){
			return true;
		}
		return name.length()==2 && name.charAt(0)=='[';
	}

	private void readRazdelFromFile(){
		mArrayRazdel.clear();
		readClass();

			for(Razdel r:mRazdelList){
				mArrayRazdel.add(r);
			}
	}
	
	/**
	 * Sends "000" plus the section id with the disable action to mPhone, then waits for the
	 * report.
	 */
	private void unlockRazdel(Razdel razdel){
		Log.d("111", "unlockRazdel: mPhone="+mPhone+"mess=000"+razdel.getId());

		Intent intent=new Intent(getActivity(), Sms.class);
		intent.putExtra(Sms.EXTRA_PHONE, mPhone);
		intent.putExtra(Sms.EXTRA_SMS_MESS, "000"+razdel.getId());
		intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_DISABLE_RAZDEL);
		getActivity().startService(intent); 

		createWaitDialog();
	} 

	private class StateAdapter extends ArrayAdapter<Razdel>{
		
		public StateAdapter(ArrayList<Razdel> razdels) {
			super(getActivity(), 0,razdels);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=getActivity().getLayoutInflater().inflate(R.layout.function_state_alarm_item, null);
			}
			final View innerView=convertView;
			final Razdel razdel=getItem(position);
			
			TextView textView=(TextView)convertView.findViewById(R.id.function_state_alarm_item_nameRazdel);
			textView.setText("Раздел "+razdel.getId());
	
			mTextViewItemState=(TextView)convertView.findViewById(R.id.function_state_alarm_item_state_Text);
			mTextViewItemState.setText(razdel.toString());
			
			mTextView=(TextView)convertView.findViewById(R.id.function_state_alarm_item_alarmTextView);
			mTextView.setText(razdel.getmExit());
			
			//red, green or yellow image 
			imageStatus=(ImageView)convertView.findViewById(R.id.function_state_alarm_item_status);
			

			final ImageButton imageButton=(ImageButton)convertView.findViewById(R.id.function_state_alarm_item_exchangeState);
			// Must run after imageStatus and mTextViewItemState are set for this row, because
			// getStateIcon colours those fields.
			int icon=getStateIcon(razdel);
			imageButton.setImageResource(icon);
			imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					TextView textView=(TextView)innerView.findViewById(R.id.function_state_alarm_item_alarmTextView);
					Log.d("111", "click change status "+razdel.getId());
					// Button behaviour depends on the state at click time. Armed sends a disable
					// command, and ready sends "111" plus the id with the enable action. Not ready
					// only toggles the extra text. Alarm first shows the text and changes the
					// icon; a second click sends the disable command and hides the text again.
					if(razdel.getState()==RAZDEL_YES){
						unlockRazdel(razdel);
					}
					else if(razdel.getState()==RAZDEL_NO){
						Intent intent=new Intent(getActivity(), Sms.class);
						intent.putExtra(Sms.EXTRA_PHONE, mPhone);
						intent.putExtra(Sms.EXTRA_SMS_MESS, "111"+razdel.getId());
						intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_ENABLE_RAZDEL);
						getActivity().startService(intent); 

						createWaitDialog();
					}
					else if(razdel.getState()==RAZDEL_CANCEL){
						if(textView.getVisibility()==View.GONE){
							textView.setVisibility(View.VISIBLE);
						}
						else{
							textView.setVisibility(View.GONE);
						}
					}
					else if(razdel.getState()==RAZDEL_ALARM){
						if(textView.getVisibility()==View.GONE){
							textView.setVisibility(View.VISIBLE);
							imageButton.setImageResource(R.drawable.unlock1);
						}
						else{
							unlockRazdel(razdel);
							textView.setVisibility(View.GONE);
						}
					}

					
				}
				
			});
		
			String exit=razdel.getmExit();
			
			// An armed section whose extra text reports an alarm gets the alarm icon and is
			// switched to RAZDEL_ALARM. The switch happens after getStateIcon has already run, so
			// the red circle stays. Later redraws and clicks use the alarm branch.
			if(razdel.getState()==RAZDEL_YES && exit.contains("была тревога")){
				Log.d("111", "change icon"); 
				imageButton.setImageResource(R.drawable.m1);
				razdel.setState(RAZDEL_ALARM);
			}
			
			return convertView;
		}
	}
	
	private void writeToSharedPreferense(String key,String res){
		SharedPreferences sharedPreferences=getActivity().getSharedPreferences(getString(R.string.name_sharedpreferense),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putString(key, res);
		editor.commit();
	}
	
	private String readFromSharedPreferense(String key){
		SharedPreferences sharedPreferences=getActivity().getSharedPreferences(getString(R.string.name_sharedpreferense), Context.MODE_PRIVATE);
		// Returns "" when the key has never been written.
		return sharedPreferences.getString(key, "");
	}
}
