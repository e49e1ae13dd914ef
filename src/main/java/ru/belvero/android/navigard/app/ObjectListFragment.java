/*
 * Lists the stored objects and puts every action on an object behind a password dialog. Tapping a
 * row, or choosing delete or edit from its long-press menu, shows PassDialogFragment aimed at this
 * fragment with REQUEST_PASS and records the chosen action in mAction. When the user confirms, the
 * dialog calls onActivityResult, which passes the object id and access flag to actionObj to carry
 * out the recorded action. The list comes from LabObject and is saved back to it on every pause.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import ru.belvero.android.navigard.app.util.LabObject;
import ru.belvero.android.navigard.app.util.Obj;

public class ObjectListFragment extends ListFragment {
	private static final String DIALOG_PASS = "password";
	public static final String DIALOG_WAIT = "wait";

	public static final int ACTION_DEL = 1;
	public static final int ACTION_EDIT = 2;
	public static final int ACTION_ENTER = 3;
	public static final int REQUEST_PASS = 0;

	/**
	 * Pending action, applied when the password result arrives: one of the ACTION_ constants, or 0
	 * before any choice, which actionObj's default branch ignores.
	 */
	private int mAction;
	private ObjAdapter mAdapter;
	private ArrayList<Obj> mObjs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Don't let device go to sleep
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setHasOptionsMenu(true);
		// Restoring the action lets a password dialog that is still open across recreation act on
		// the right choice.
		if (savedInstanceState != null) {
			mAction = savedInstanceState.getInt("action");
		}
		// The adapter is built on this list, so changes made through LabObject show up once
		// notifyDataSetChanged is called.
		mObjs = LabObject.get(getActivity()).getObjs();
		mAdapter = new ObjAdapter(mObjs);
		setListAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The inflated layout must hold a ListView with android.R.id.list, which ListFragment uses
		// as its list; both add buttons below open the same add screen.
		View v = inflater.inflate(R.layout.empty_list_item, container, false);
		ImageButton addObjImgBut = (ImageButton) v.findViewById(R.id.list_item_addObject);
		addObjImgBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchAddObj();
			}
		});
		ListView listView = (ListView) v.findViewById(android.R.id.list);
		// Long-pressing a row now opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		Button addObj = (Button) v.findViewById(R.id.obj_addfromList);
		addObj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchAddObj();
			}
		});
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Get the Obj from the adapter
		Obj o = ((ObjAdapter) getListAdapter()).getItem(position);
		// Setting mAction after showing the dialog still works, because the result only comes back
		// after the user presses OK.
		createDialogPass(o);
		mAction = ACTION_ENTER;
	}

	@Override
	public void onResume(){
		super.onResume();
		((ObjAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		LabObject.get(getActivity()).saveObjs();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the password dialog's answer acts on the chosen action after a rotation too
		outState.putInt("action", mAction);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// menu_dialog supplies the menu_del_obj and menu_edit_obj items handled in
		// onContextItemSelected.
		getActivity().getMenuInflater().inflate(R.menu.menu_dialog, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position indexes the adapter, which is the list shown on screen.
		int position = info.position;
		Obj obj = mAdapter.getItem(position);
		// The dialog is shown before the item id is examined.
		createDialogPass(obj);
		switch (item.getItemId()) {
			case R.id.menu_del_obj:
				mAction = ACTION_DEL;
				return true;
			case R.id.menu_edit_obj:
				mAction = ACTION_EDIT;
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A wrong password comes back as RESULT_CANCELED and stops here, and the dialog's Cancel
		// button sends no result, so actionObj only runs after a matching password.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == REQUEST_PASS) {
			boolean access = data.getBooleanExtra(PassDialogFragment.EXTRA_ACCESS, false);
			// The id returns as the same string given to PassDialogFragment.newInstance.
			UUID objId = UUID.fromString(data.getStringExtra(PassDialogFragment.EXTRA_ID));
			actionObj(objId, access);
		}
	}

	/**
	 * Looks the object up again by id and runs the action stored in mAction, only when access is
	 * true.
	 */
	private void actionObj(UUID id, boolean access) {
		Obj obj = LabObject.get(getActivity()).getObj(id);
		switch (mAction) {
			case ACTION_DEL:
				if (access) {
					LabObject.get(getActivity()).deleteObj(obj);
					((ObjAdapter) getListAdapter()).notifyDataSetChanged();
					Toast.makeText(getActivity(), "Удалено", Toast.LENGTH_LONG).show();
				}
				break;
			case ACTION_EDIT:
				if (access) {
					Intent intent = new Intent(getActivity(), ObjectAddActivity.class);
					// add information to intent
					intent.putExtra(PassDialogFragment.EXTRA_ID, obj.getId());
					startActivity(intent);
				}
				break;
			case ACTION_ENTER:
				if (access) {
					Intent intent = new Intent(getActivity(), ObjectListFunctionActivity.class);
					intent.putExtra(PassDialogFragment.EXTRA_ID, obj.getId());
					startActivity(intent);
				}
				break;
			default:break;
		}
	}

	private void createDialogPass(Obj o) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// The object's UUID is passed as a string and parsed back by the dialog.
		PassDialogFragment dialog = PassDialogFragment.newInstance(o.getId().toString());
		// Makes the dialog deliver its answer to this fragment's onActivityResult with
		// REQUEST_PASS as the request code.
		dialog.setTargetFragment(this, REQUEST_PASS);
		dialog.show(fm, DIALOG_PASS);
	}

	private void launchAddObj() {
		Intent i = new Intent(getActivity(), ObjectAddActivity.class);
		startActivity(i);
	}

	/**
	 * Shows each Obj as one row displaying its name.
	 */
	private class ObjAdapter extends ArrayAdapter<Obj> {

		public ObjAdapter(ArrayList<Obj> objs) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(getActivity(), 0, objs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				// A recycled convertView is reused as it is, and only its text is reset.
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.list_item_obj, null);
			}
			// Configure the view for this Obj
			Obj o = getItem(position);

			TextView nameTextView = (TextView) convertView.findViewById(R.id.obj_list_item_dataTextView);
			nameTextView.setText(o.getName());

			return convertView;
		}
	}

}
