/*
 * Control screen for a single object. It works out which object to show, starts the Sms service
 * with that object's phone number, and shows a six-cell grid. Each cell either sends a fixed SMS
 * command through Sms and opens a wait dialog, or opens the camera or settings screen. The object
 * id comes from the launching intent, or failing that from the id last written to shared
 * preferences, so the screen can be recreated without the extra. Balance broadcasts from Sms are
 * received between onStart and onStop and forwarded to the Balans activity, and the service is
 * stopped in onDestroy.
 */
package ru.belvero.android.navigard.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import ru.belvero.android.navigard.app.util.LabObject;
import ru.belvero.android.navigard.app.util.Obj;

public class ObjectListFunctionFragment extends Fragment{

    public static final String DIALOG_WAIT = "wait";
    Obj mObj;
    UUID mObjId;
    Sms mSms;

    /**
     * Copies the message text and event flag from the Sms broadcast into an intent that starts
     * Balans. It is registered in onStart and unregistered in onStop, so those two calls must stay
     * paired.
     */
    BroadcastReceiver receiverActionBalans = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String smsMess = intent.getStringExtra(Sms.EXTRA_SMS_MESS);
            boolean isEvent = intent.getBooleanExtra(Sms.EXTRA_SHOW_EVENT, false);
            Intent sendIntent = new Intent(getActivity(), Balans.class);
            sendIntent.putExtra(Sms.EXTRA_SHOW_EVENT, isEvent);
            sendIntent.putExtra(Sms.EXTRA_SMS_MESS, smsMess);
            startActivity(sendIntent);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setHasOptionsMenu(true);

        // Reads the UUID that ObjectListFragment puts under EXTRA_ID from obj.getId().
        mObjId = (UUID) getActivity().getIntent().getSerializableExtra(PassDialogFragment.EXTRA_ID);
        if (mObjId == null){
            // With no extra, falls back to the id stored under key_temp_id in this fragment's
            // shared preferences.
            mObjId = UUID.fromString(readFromSharedPreferense(getResources().getString(R.string.key_temp_id)));
            if (mObjId.equals("")){
                Toast.makeText(getActivity(), "Произошла ошибка. Перезапустите приложение", Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
        // Writes the resolved id back every time, so a later recreation without the extra finds
        // the same object.
        writeToSharedPreferense(getResources().getString(R.string.key_temp_id), mObjId.toString());

        // mObj is loaded once here, and every grid action reads its phone number from it.
        mObj = LabObject.get(getActivity()).getObj(mObjId);
        Log.d("111", "ObjectListFunctionFragment, onCreate(): mObjId="+mObjId+",mObj="+mObj);
        Log.d("111", "ObjectListFunctionFragment, onCreate(): mphone="+mObj.getNumber());
        // This first start passes only the phone number, with no message or action.
        Intent intent = new Intent(getActivity(), Sms.class);
        intent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
        getActivity().startService(intent);
        // The number is also kept in the same preferences under key_phone.
        writeToSharedPreferense(getActivity().getString(R.string.key_phone), mObj.getNumber());
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Sms.BROADCAST_BALANS);
        // Only broadcasts from senders holding Sms.PERMISSION_SMS are delivered to the receiver.
        getActivity().registerReceiver(receiverActionBalans, filter, Sms.PERMISSION_SMS, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSms = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.list_function_fragment, container, false);

        TextView nameObject = (TextView) v.findViewById(R.id.list_function_label);
        // The name is read through LabObject with the same id that produced mObj.
        String nameObj = LabObject.get(getActivity()).getObj(mObjId).getName();
        nameObject.setText(nameObj);
        getActivity().setTitle(nameObj);

        GridView gridView = (GridView) v.findViewById(R.id.listFunction_gridview);
        // The adapter makes one cell per icon, and a cell's position picks the case in the click
        // listener below.
        gridView.setAdapter(new ImageAdapter(getActivity()));


        //по нажатию кнопки выполняет смс, показывает ДИАЛОГ ожидания, показывает данные
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //Интент в СМС
                Intent intent = new Intent(getActivity(), Sms.class);

                // Positions follow mThumbIds: 0 and 1 are status requests, 2 is the camera, 3 is
                // the balance, 4 is the event log and 5 is settings.
                switch (position) {
                    case 0:
                        //Снять/Охрана
                        intent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
                        // Each SMS case gives Sms the phone number, a fixed message text and an
                        // action constant, then shows a wait dialog tagged DIALOG_WAIT.
                        intent.putExtra(Sms.EXTRA_SMS_MESS, "1234");
                        intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_STATUS_RAZDEL);
                        getActivity().startService(intent);
                        //Запускаем ДИАЛОГ ожидания ответного СМС
                        startWaitDialog("Ожидание отчета о состоянии разделов");
                        break;
                    case 1:
                        intent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
                        intent.putExtra(Sms.EXTRA_SMS_MESS, "12");
                        intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_STATUS_EXIT);
                        getActivity().startService(intent);
                        //Запускаем ДИАЛОГ ожидания ответного СМС
                        startWaitDialog("Ожидание отчета о состоянии выходов");
                        break;
                    case 2:
                        //Камера
                        //Запуск другого  Активити
                        Intent startPhotoGetIntent = new Intent(getActivity(), PhotoGetActivity.class);
                        startPhotoGetIntent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
                        startActivity(startPhotoGetIntent);
                        break;
                    case 3:
                        //Баланс
                        //Выбираем какой баланс запрашивать в зависимости от оператора
                        intent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
                        // The operator index, read fresh from LabObject, chooses the balance
                        // command text. For example, operator 2 sends "Balans 105". A value
                        // outside 0–3 adds no message extra, so only the phone number and
                        // ACTION_BALANS are sent.
                        int posOperator =LabObject.get(getActivity()).getObj(mObjId).getOperator();
                        switch (posOperator){
                            case 0:
                                intent.putExtra(Sms.EXTRA_SMS_MESS, "Balans 102");
                                break;
                            case 1:
                                intent.putExtra(Sms.EXTRA_SMS_MESS, "Balans 100");
                                break;
                            case 2:
                                intent.putExtra(Sms.EXTRA_SMS_MESS, "Balans 105");
                                break;
                            case 3:
                                intent.putExtra(Sms.EXTRA_SMS_MESS, "Balans 100");
                                break;
                            default:break;
                        }
                        intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_BALANS);
                        getActivity().startService(intent);

                        //Запускаем ДИАЛОГ ожидания ответного СМС
                        startWaitDialog("Запрос баланса");
                        break;
                    case 4:
                        //Журнал событий
                        intent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
                        intent.putExtra(Sms.EXTRA_SMS_MESS, "Event");
                        intent.putExtra(Sms.EXTRA_ACTION, Sms.ACTION_EVENTS);
                        getActivity().startService(intent);
                        //Запускаем ДИАЛОГ ожидания ответного СМС
                        startWaitDialog("Ожидание журнала событий");
                        break;
                    case 5:
                        //Настройки
                        Intent startSettingsIntent = new Intent(getActivity(), SettingsActivity.class);
                        startSettingsIntent.putExtra(Sms.EXTRA_PHONE, mObj.getNumber());
                        startActivity(startSettingsIntent);
                        break;
                    default:break;
                }
            }
        });

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        getActivity().unregisterReceiver(receiverActionBalans);
    }

    /**
     * Shows a WaitDialogFragment with the given title under the DIALOG_WAIT tag.
     */
    private void startWaitDialog(String title){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        WaitDialogFragment.newInstance(title).show(fm, DIALOG_WAIT);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stopping by class stops the one Sms service, whether onCreate or a grid click started
        // it.
        Intent intent = new Intent(getActivity(), Sms.class);
        getActivity().stopService(intent);
    }

    /**
     * Supplies the grid's icon cells. The click handler uses only the position, which is why
     * getItem and getItemId return fixed placeholder values.
     */
    public class ImageAdapter extends BaseAdapter{

        private Context mContext;
        /**
         * The order of these icons must match the case numbers in the grid click listener.
         */
        private int[] mThumbIds = {
                R.drawable.lock1, R.drawable.lock, R.drawable.camera,
                R.drawable.balanse, R.drawable.report, R.drawable.settings
        };
        private ImageAdapter(Context context){
            mContext = context;
        }
        @Override
        public int getCount() {
            return mThumbIds.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ImageView imageView;
            if (view == null){
                imageView = new ImageView(mContext);
                // Each new cell is fixed at 150 by 150 pixels and cropped to fill that area.
                imageView.setLayoutParams(new AbsListView.LayoutParams(150,150));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8,8,8,8);
            }else {
                // A recycled cell keeps its size and padding, and only its image is replaced.
                imageView = (ImageView)view;
            }
            imageView.setImageResource(mThumbIds[position]);
            return imageView;
        }
    }


    /**
     * Saves one string in the private preferences file named by name_sharedpreferense; commit
     * writes it before returning.
     */
    private void writeToSharedPreferense(String key, String res) {
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(getString(R.string.name_sharedpreferense), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, res);
        editor.commit();
    }

    private String readFromSharedPreferense(String key) {
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(getString(R.string.name_sharedpreferense), Context.MODE_PRIVATE);
        // Returns an empty string when the key has never been written.
        return sharedPreferences.getString(key, "");
    }
}
