/*
 * Asks for an object's password, filling it in beforehand when the object's save flag is set, and
 * reports the outcome by calling the target fragment's onActivityResult directly. The object id
 * travels as a string in the arguments and comes back unchanged under EXTRA_ID, while EXTRA_ACCESS
 * tells whether the password matched.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.UUID;

import ru.belvero.android.navigard.app.util.LabObject;
import ru.belvero.android.navigard.app.util.Obj;

public class PassDialogFragment extends DialogFragment{

	public static final String EXTRA_ACCESS = "ru.belvero.android.navigard.app.access";
	public static final String EXTRA_ID = "ru.belvero.android.navigard.app.obj_id";

	public static PassDialogFragment newInstance(String id){
		Bundle args = new Bundle();
		// The id is stored as a Serializable String and read back with the same cast in
		// onCreateDialog.
		args.putSerializable(EXTRA_ID, id);
		PassDialogFragment fragment = new PassDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		final String id = (String)getArguments().getSerializable(EXTRA_ID);
		View v = getActivity().getLayoutInflater().inflate(R.layout.pass_dialog_fragment, null);
		final EditText editText = (EditText)v.findViewById(R.id.dialog_pass_edittext);
		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.dialog_pass_save);
		final Obj o = LabObject.get(getActivity()).getObj(UUID.fromString(id));
		// When the save flag is set, the stored password is filled in and the checkbox is ticked.
		if (o.isSave()){
			editText.setText(o.getPassword());
			checkBox.setChecked(true);
		}

		return new AlertDialog.Builder(getActivity())
				.setView(v)
				.setTitle(R.string.dialog_title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String pass = editText.getText().toString();
						// On a match, the checkbox decides the object's save flag and the result
						// is RESULT_OK. On a mismatch, the result is RESULT_CANCELED with access
						// false. The Cancel button has no listener, so it only closes the dialog.
						if (CheckPass(pass, o.getPassword())){
							if (checkBox.isChecked()){
								o.setSave(true);
							}else {
								o.setSave(false);
							}
							sendResult(Activity.RESULT_OK, true, id);
						} else {
							sendResult(Activity.RESULT_CANCELED, false, id);
						}
					}
				})
				.setNeutralButton(android.R.string.cancel, null)
				.create();
	}

	private boolean CheckPass(String pass, String objPass){
		// An exact, case-sensitive comparison; objPass must not be null.
		return objPass.equals(pass);
	}

	private void sendResult(int resultCode, boolean access, String id){
		Log.d("111", "pass="+access);
		// With no target fragment, the outcome is only logged.
		if (getTargetFragment() == null){
			return;
		}else{
			Intent i  = new Intent();
			i.putExtra(EXTRA_ACCESS, access);
			i.putExtra(EXTRA_ID, id);
			// Delivers the result synchronously, using the request code given to
			// setTargetFragment.
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
		}
	}
}
