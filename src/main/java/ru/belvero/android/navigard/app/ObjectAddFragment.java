/*
 * Form for adding or editing a monitored object: name, phone, password and an operator chosen from
 * a spinner. Saving checks the fields, sends a configuration request by SMS through the Sms
 * service, and shows a wait dialog. The reply arrives as an Sms.SMS_INSTALL broadcast and is
 * parsed into section states, which are written to RegionList.dat in the format
 * FunctionStateAlarmFragment reads. The object is then saved through LabObject, and the service
 * and activity are stopped. The receiver is registered in onCreate and unregistered in onDestroy,
 * so replies are handled as long as the fragment exists.
 */
package ru.belvero.android.navigard.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import ru.belvero.android.navigard.app.util.LabObject;
import ru.belvero.android.navigard.app.util.Obj;
import ru.belvero.android.navigard.app.util.Razdel;

public class ObjectAddFragment extends Fragment {
	private UUID mId;
	private Obj mObj;
	private EditText mName;
	private EditText mPhone;
	private EditText mPassword;
	/**
	 * Sections parsed from the configuration reply; they are kept only for writing the cache file.
	 */
	private ArrayList<Razdel> mArrayRazdel=new ArrayList<Razdel>();
	private Button mButton;
	/**
	 * Operator index stored into the object on save; it follows the spinner's latest selection.
	 */
	private int spinerPosition=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		//Get intent a service sms
		IntentFilter filter=new IntentFilter(Sms.SMS_INSTALL);
		getActivity().registerReceiver(receiver_status, filter, Sms.PERMISSION_SMS, null);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.add_obj_fragment,container,false);
		mName=(EditText)v.findViewById(R.id.obj_addName_editText);
		
		mPhone=(EditText)v.findViewById(R.id.obj_addPhone_EditText);

		mPassword=(EditText)v.findViewById(R.id.obj_addPassword_EditText);

		final Spinner spinner=(Spinner)v.findViewById(R.id.settings_operator);
		ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(getActivity(), R.array.operator_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		//Get id of objects 
		UUID id=(UUID)getActivity().getIntent().getSerializableExtra(PassDialogFragment.EXTRA_ID);
		// A null id means a new object; saveObj uses the same field to decide whether to create
		// one.
		mId=id;
		Log.d("111", id+"");
		//Get an object with id from UUID
		if(id!=null){
		mObj=LabObject.get(getActivity()).getObj(id);
			mName.setText(mObj.getName());
			mPhone.setText(mObj.getNumber()+"");
			mPassword.setText(mObj.getPassword());
			// Prefills the form from the stored object, including the saved operator index, when
			// editing.
			spinner.setSelection(mObj.getOperator());
		}
		
		//Listener of spinner
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				spinerPosition=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
		});
		mButton=(Button)v.findViewById(R.id.obj_save);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name=mName.getText().toString();
				String phone=mPhone.getText().toString();
				String password=mPassword.getText().toString();
					// All three fields must be non-empty before any SMS is sent.
					if(name.equals("")||phone.equals("")||password.equals("")){
						Toast.makeText(getActivity(), "Есть пустые поля", Toast.LENGTH_LONG).show();
					}
					else{
						// Phone length must be 5 to 12 characters inclusive: "+79001234567" (12)
						// passes, "1234" (4) does not.
						if(phone.length()<=12&& phone.length()>=5){
							Intent intent=new Intent(getActivity(),Sms.class);
							
							intent.putExtra(Sms.EXTRA_PHONE, mPhone.getText().toString());
							intent.putExtra(Sms.EXTRA_SMS_MESS, "1234");
							intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_INSTALL_OBJECT);
							getActivity().startService(intent);

							startWaitDialog();
						}
						else{
							Toast.makeText(getActivity(), "Неверный формат ввода номера", Toast.LENGTH_LONG).show();
						}
					}

			}
		});
		return v;
	}

	@Override
	public void onDestroy() {

	super.onDestroy();
		getActivity().unregisterReceiver(receiver_status);

	}
	
	BroadcastReceiver receiver_status=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null SMS extra shows an error and saves nothing, but the service is still stopped
			// and the screen still closes.
			String sms=intent.getStringExtra(Sms.EXTRA_SMS_MESS);
			if(sms!=null){
			 parsSms(sms);
			 // Sections are parsed and cached before the object is saved, so the state file is
			 // written even if saving the object fails later.
			 saveObj(mId);
			}
			else{
				Toast.makeText(getActivity(), "Ошибка записи объекта", Toast.LENGTH_LONG).show();
			}
			getActivity().stopService(new Intent(getActivity(),Sms.class));

			getActivity().finish();
		}
	};
	
	private void startWaitDialog(){
		FragmentManager fm=getActivity().getSupportFragmentManager();
		WaitDialogFragment dialog=WaitDialogFragment.newInstance("Запрос конфигурации объекта");
		 dialog.show(fm, "123");
	}

	/**
	 * For a new object, the Obj is added to LabObject before its fields are filled. For an edit,
	 * the one loaded in onCreateView is updated. In both cases the current form values are written
	 * and saveObjs persists the whole set.
	 */
	private void saveObj(UUID id){

		if(id==null){
			mObj=new Obj();
			LabObject.get(getActivity()).addObj(mObj);
		}
		
		mObj.setName(mName.getText().toString());
		mObj.setNumber(mPhone.getText().toString());
		mObj.setPassword(mPassword.getText().toString());
		mObj.setOperator(spinerPosition);
	
		LabObject.get(getActivity()).saveObjs();

	}
	
	/**
	 * Writes the count followed by each Razdel, overwriting any RegionList.dat left by
	 * FunctionStateAlarmFragment.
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

	//razbivat sms-soobsheniie na sostoyani 16-i ranzdelov raboti
    private void parsSms(String sms){
		Log.d("111", "parsSms:"+sms);
		
		mArrayRazdel.clear();

		for(int i=1;i<17;i++){
			String yes="Раздел "+i+" на охране";
			String no="Раздел "+i+" готов";
			String cancel="Раздел "+i+" не готов";
			Razdel razdel=new Razdel(i);

			if(sms.contains(yes)){
				razdel.setState(FunctionStateAlarmFragment.RAZDEL_YES);
				mArrayRazdel.add(razdel);
			}
			else if(sms.contains(no)){
				razdel.setState(FunctionStateAlarmFragment.RAZDEL_NO);
				mArrayRazdel.add(razdel);
			}
			else if(sms.contains(cancel)){
				razdel.setState(FunctionStateAlarmFragment.RAZDEL_CANCEL);
				mArrayRazdel.add(razdel);
			}
		}
		
		saveClass();
	}

}
