/*
 * Runs as a foreground service that sends SMS commands to one device phone number and interprets
 * the SMS replies from that number. onStartCommand stores the phone number and the expected action
 * from the starting intent, then calls send. The SMS_RECEIVED receiver gathers replies from that
 * number into mSms and hands them to Action. Action routes each reply by mAction to an activity or
 * a broadcast, and resets mAction to -1 once a reply matches. mAction survives service restarts
 * through shared preferences, written in onDestroy and read in onCreate. Alarm replies update the
 * section list kept in RegionList.dat in the external cache directory.
 */
package ru.belvero.android.navigard.app;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.belvero.android.navigard.app.util.Razdel;
import ru.belvero.android.navigard.app.util.RazdelList;

public class Sms extends Service {
    public static final String SENT_SMS_ACTION = "ru.belvero.android.navigard.app.sent_sms_action1";

    public static final String FROM_SMS = "ru.belvero.android.navigard.app.ACTION_ENABLE_RAZDEL1";
    /**
     * Alias of SENT_SMS_ACTION, so sender and sentReceiver are both registered for the same
     * broadcast, and each send result reaches both of them.
     */
    public static final String SENT_SMS = SENT_SMS_ACTION;
    public static final String DELIVERED_SMS_ACTION = "ru.belvero.android.navigard.app.delivered_sms1";
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    public static final String BROADCAST_EXIT = "ru.belvero.android.navigard.app.BROADCAST_EXIT";
    public static final String BROADCAST_BALANS = "ru.belvero.android.navigard.app.BROADCAST_BALANS";

    public static final String EXTRA_PHONE = "ru.belvero.android.navigard.app.extra_phone";
    public static final String EXTRA_SMS_MESS = "ru.belvero.android.navigard.app.extra_sms_mess1";
    public static final String EXTRA_SHOW_EVENT = "ru.belvero.android.navigard.app.EXTRA_SHOW_EVENT";
    public static final String EXTRA_EXIT_NUMBER = "ru.belvero.android.navigard.app.EXTRA_EXIT_NUMBER";

    public static final String EXTRA_ACTION = "ru.belvero.android.navigard.app.EXTRA_ACTION";

    /**
     * Values held in mAction; each one selects which reply prefix Action accepts and where the
     * reply goes, while -1 means no request is waiting for a reply.
     */
    public static final int ACTION_STATUS_RAZDEL = 0;
    public static final int ACTION_ENABLE_RAZDEL = 1;
    public static final int ACTION_DISABLE_RAZDEL = 2;
    public static final int ACTION_BALANS = 3;
    public static final int ACTION_STATUS_EXIT = 4;
    public static final int ACTION_EVENTS = 5;
    public static final int ACTION_EXIT_DISABLE = 6;
    public static final int ACTION_EXIT_ENABLE = 7;
    public static final int ACTION_GET_PHOTO = 8;
    public static final int ACTION_ADD_PHONE_TO_REPORT = 9;
    public static final int ACTION_BOOT = 10;
    public static final int ACTION_INSTALL_OBJECT = 11;

    public static final int STATUS_EXIT_SECOND = 0;
    public static final int STATUS_EXIT_INFINITY = 1;
    public static final int STATUS_EXIT_NUMBER = 3;

    public static final String STATUS_EXIT_NUMBER_NUMBER = "ru.belvero.android.navigard.app.STATUS_EXIT_NUMBER_NUMBER";

    public static final String SMS_INSTALL = "ru.belvero.android.navigard.app.SMS_INSTALL";

    public static final String SMS_ADAPTED = "ru.belvero.android.navigard.app.sms_adapted";

    public static final String PERMISSION_SMS = "ru.belvero.android.navigard.app.permission.SMS";

    /**
     * Set by onStartCommand and send, cleared to -1 by Action after a matching reply, and kept
     * across restarts under the preference key "action".
     */
    private int mAction = -1;
    /**
     * Incoming SMS count as device replies only when the originating address equals this string
     * exactly; while it is null, String.equals returns false and no SMS is accepted.
     */
    private String mPhoneNumber;
    private String mRequester;
    /**
     * Holds the concatenated body of the most recently accepted reply.
     */
    private String mSms;

    private SmsManager mSmsManager = SmsManager.getDefault();

    /**
     * mRazdelList is replaced by readClass on each load, while mArrayRazdel is the working list
     * that Action marks and saveClass writes back.
     */
    private RazdelList mRazdelList = new RazdelList();
    private ArrayList<Razdel> mArrayRazdel = new ArrayList<Razdel>();


    /**
     * Reacts only to a non-OK send result and passes the "recipient" extra on. The sent intent
     * built in send carries no such extra, so for messages sent here the value is null.
     */
    private BroadcastReceiver sender = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getAction().equals(SENT_SMS)) {
                if (getResultCode() != Activity.RESULT_OK) {
                    String recipient = intent.getStringExtra("recipient");
                    requestReceived(recipient);
                }
            }
        }
    };

    /**
     * Result codes for the sent PendingIntent: RESULT_OK means the radio accepted the message, and
     * any other code is a send error; both branches only log.
     */
    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    smsSent();
                    break;

                default:
                    smsFailed();
                    break;
            }
        }
    };

    /**
     * Shows the delivery toast for every delivery report, without reading the report's status.
     */
    private BroadcastReceiver deliverReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            smsDelivered();
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("111", "onReceive");
            boolean fromDevice = false;
            // SMS_RECEIVED is an ordered broadcast, so abortBroadcast stops receivers of lower
            // priority from getting a reply that came from the device.
            if (intent.getAction().equals(SMS_RECEIVED)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // "pdus" holds one raw PDU for each part of a multipart message.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        // On pass i, only parts 0..i have been parsed yet, so getMessageBody on a
                        // later null part throws and the catch skips it. For a two-part reply,
                        // pass 0 stores part 0 alone and pass 1 stores both parts, so mSms ends
                        // with the full body.
                        String phone = messages[0].getOriginatingAddress();
                        if (phone.equals(mPhoneNumber)) {
                            StringBuilder bodyText = new StringBuilder();
                            for (int j = 0; j < messages.length; j++) {
                                try {
                                    bodyText.append(messages[j].getMessageBody());
                                } catch (Exception e) {
                                    Log.d("111", "exception:" + e.getStackTrace().toString());
                                }
                            }
                            mSms = bodyText.toString();
                            fromDevice = true;
                            abortBroadcast();
                        }
                    }
                }
            }
            // Action runs once per broadcast, after every part has been read.
            if (fromDevice) {
                Action(context, mSms);
            }
        }
    };

    static final int myID = 1234;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start puts the service in the foreground with the logo1 icon, including a restart
        // with no intent.
        setNotification(R.drawable.logo1);
        Log.d("111", "onStartCommand-Sms");
        // a sticky service restarted by the system gets no intent
        if (intent == null) {
            return START_STICKY;
        }
        mPhoneNumber = intent.getStringExtra(EXTRA_PHONE);
        mAction = intent.getIntExtra(EXTRA_ACTION, -1);
        String smsMess = intent.getStringExtra(EXTRA_SMS_MESS);
        Log.d("111", "Sms: mPhone=" + mPhoneNumber);
        // The SMS goes out only when both the number and a non-empty text are present. Without
        // them, the number and action are still stored, so the service can wait for a reply
        // without sending.
        if (mPhoneNumber != null && (smsMess != null && !smsMess.equals(""))) {
            send(mPhoneNumber, smsMess, mAction);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void smsSent() {
        Log.d("111", "sms sent");

    }

    private void smsFailed() {
        Log.d("111", "sms sent failed");

    }

    private void smsDelivered() {
        Toast.makeText(this, "Запрос доставлен", Toast.LENGTH_LONG).show();
        Log.d("111", "sms delivered");

    }

    private void requestReceived(String requester) {
        Toast.makeText(this, "requestReceived", Toast.LENGTH_LONG).show();
        Log.v("111", "In requestReceived");
        mRequester = requester;



    }

    /**
     * Both PendingIntents use request code 0, flags 0 and intents without extras, so repeated
     * sends reuse the same PendingIntent for each action. Results reach the receivers registered
     * in onCreate.
     */
    public void send(String sendTo, String messageText, int action) {
        // State is set before sending, so an early reply is already checked against this number
        // and action.
        mPhoneNumber = sendTo;
        mAction = action;
        Intent sentIn = new Intent(SENT_SMS);

        PendingIntent sentPIn = PendingIntent.getBroadcast(this, 0, sentIn, 0);

        Intent deliverIn = new Intent(DELIVERED_SMS_ACTION);

        PendingIntent deliverPIn = PendingIntent.getBroadcast(this, 0, deliverIn, 0);

        mSmsManager.sendTextMessage(sendTo, null, messageText, sentPIn, deliverPIn);

        Toast.makeText(this, "Запрос отправлен", Toast.LENGTH_LONG).show();
        Log.d("111", "Cообщение: " + messageText + " Номер телефона: " + sendTo);
    }

    private void Action(Context context, String smsText) {
        Log.d("111", "Action: " + mAction);
        Log.d("111", "sms: " + smsText);
        // A null text is dropped. A text containing the "Восстановление  зона" phrase (with two
        // spaces) is dropped unless an events request is pending. Every other reply first
        // broadcasts SMS_ADAPTED.
        if (smsText != null && (!smsText.contains("Восстановление  зона") || mAction == ACTION_EVENTS)) {
            context.sendBroadcast(new Intent(SMS_ADAPTED));
            // Each case checks a prefix. On a match it opens an activity or broadcasts, resets
            // mAction and returns. On a mismatch it breaks to the generic handling below and keeps
            // mAction, so a later reply can still match.
            switch (mAction) {
                case ACTION_STATUS_RAZDEL:
                    // regionMatches with length 5 compares only the first five characters, and
                    // with length 4 the "Выход" checks compare four. A text shorter than the
                    // region gives false, so it falls to the generic handling.
                    if (smsText.regionMatches(0, "Раздел", 0, 5)) {
                        Intent intent = new Intent(context, FunctionStateAlarmActivity.class);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        intent.putExtra(EXTRA_PHONE, mPhoneNumber);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                case ACTION_ENABLE_RAZDEL:
                    if (smsText.regionMatches(0, "Раздел", 0, 5)) {
                        Intent intent = new Intent(FROM_SMS);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        sendBroadcast(intent);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                case ACTION_DISABLE_RAZDEL:
                    if (smsText.regionMatches(0, "Раздел", 0, 5)) {
                        Intent intent = new Intent(FROM_SMS);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        sendBroadcast(intent);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                case ACTION_BALANS:
                    // For a balance request, any reply not starting with the section or exit
                    // prefix counts as the balance; EXTRA_SHOW_EVENT false tells the receiver it
                    // is not an event list.
                    if (smsText.regionMatches(0, "Раздел", 0, 5) || smsText.regionMatches(0, "Выход", 0, 4)) {
                        Log.d("111", "не совпадает");
                    } else {
                        Intent intent = new Intent(BROADCAST_BALANS);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        intent.putExtra(EXTRA_SHOW_EVENT, false);
                        sendBroadcast(intent);
                        mAction = -1;
                        return;
                    }
                    break;
                case ACTION_STATUS_EXIT:
                    if (smsText.regionMatches(0, "Выход", 0, 4)) {
                        Intent intent = new Intent(context, ExitListActivity.class);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        intent.putExtra(EXTRA_PHONE, mPhoneNumber);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                case ACTION_EVENTS:
                    // Uses the same filter and broadcast as the balance case, but sets
                    // EXTRA_SHOW_EVENT true.
                    if (smsText.regionMatches(0, "Раздел", 0, 5) || smsText.regionMatches(0, "Выход", 0, 4)) {
                        Log.d("111", "не совпадает");
                    } else {
                        Intent intent = new Intent(BROADCAST_BALANS);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        intent.putExtra(EXTRA_SHOW_EVENT, true);
                        sendBroadcast(intent);
                        mAction = -1;
                        return;
                    }
                    break;
                case ACTION_EXIT_DISABLE:
                    if (smsText.regionMatches(0, "Выход", 0, 4)) {
                        Intent intent = new Intent(BROADCAST_EXIT);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        sendBroadcast(intent);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                case ACTION_EXIT_ENABLE:
                    if (smsText.regionMatches(0, "Выход", 0, 4)) {
                        Intent intent = new Intent(BROADCAST_EXIT);
                        intent.putExtra(EXTRA_SMS_MESS, smsText);
                        sendBroadcast(intent);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                case ACTION_GET_PHOTO:
                    if (smsText.contains("http://")) {
                        getPhoto(smsText);
                        mAction = -1;
                        return;
                    } else {
                        Log.d("111", "не совпадает");
                    }
                    break;
                // Accepts any reply text without checking its content.
                case ACTION_ADD_PHONE_TO_REPORT:
                    Intent intent = new Intent(SMS_ADAPTED);
                    intent.putExtra(EXTRA_SMS_MESS, smsText);
                    sendBroadcast(intent);
                    Toast.makeText(this, "Номер телефона добавлен", Toast.LENGTH_LONG).show();
                    mAction = -1;
                    return;

                case ACTION_BOOT:
                    Toast.makeText(this, smsText, Toast.LENGTH_LONG).show();
                    mAction = -1;
                    return;
                case ACTION_INSTALL_OBJECT:
                    // Reuses the intent variable declared in the ADD_PHONE_TO_REPORT case, since
                    // switch cases share one scope. Sends SMS_ADAPTED without extras first, then
                    // SMS_INSTALL carrying the text.
                    intent = new Intent(SMS_ADAPTED);
                    sendBroadcast(intent);
                    intent = new Intent(SMS_INSTALL);
                    intent.putExtra(EXTRA_SMS_MESS, smsText);
                    sendBroadcast(intent);
                    mAction = -1;
                    return;
            }
            // Reached by unsolicited replies and by replies that matched no pending action;
            // mAction is left unchanged here.
            if (smsText.contains("http://")) {
                getPhoto(smsText);
            } else if (smsText.contains("Тревога")) {
                // Reloads the sections from file into mArrayRazdel before marking them, so the
                // marks land on the stored state.
                readRazdelFromFile();
                Log.d("111", "тревожные сообщения в разделе ");
                // Checks section numbers 0 to 16. (?s) lets the dots cross newlines, and (?!\d)
                // stops a shorter number from matching inside a longer one. For a text with "P
                // 12", i=1 fails because "2" follows, and only section 12 is marked.
                for (int i = 0; i < 17; i++) {
                    if (smsText.matches("(?s).*P " + i + "(?!\\d).*")) {
                        for (Razdel r : mArrayRazdel) {
                            if (r.getId() == i) {
                                r.setState(FunctionStateAlarmFragment.RAZDEL_ALARM);
                                // Text containing "Тревога" has at least seven characters, so
                                // substring(5, ...) is in range. It appends characters 5 to 19 (at
                                // most 15) plus a newline; Math.min shortens this for short texts.
                                r.addTomExit(smsText.substring(5, Math.min(20, smsText.length())) + "\n");
                            }
                        }
                    }
                }
                // Writes the marked sections back, switches the notification icon to m1 and opens
                // the alarm activity.
                saveClass();
                setNotification(R.drawable.m1);
                Intent intent = new Intent(context, FunctionStateAlarmActivity.class);
                intent.putExtra(EXTRA_PHONE, mPhoneNumber);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (smsText.contains("Разрешение:")) {
                context.sendBroadcast(new Intent(SMS_ADAPTED));
                Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("111", "onCreate-Sms");
        // Restores the action pending before the last destroy; -1 when none was stored.
        mAction = readFromSharedPreferense("action");
        // The four receivers live as long as the service; sends and replies that arrive while it
        // is not created are not seen.
        registerReceiver(sentReceiver, new IntentFilter(SENT_SMS_ACTION));

        registerReceiver(deliverReceiver, new IntentFilter(DELIVERED_SMS_ACTION));

        IntentFilter filter = new IntentFilter(SMS_RECEIVED);
        registerReceiver(receiver, filter);

        IntentFilter attemptedfilter = new IntentFilter(SENT_SMS_ACTION);
        registerReceiver(sender, attemptedfilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("111", "onDestroy-Sms");
        // Saved before the receivers are removed, so onCreate can resume waiting for the same
        // reply.
        writeToSharedPreferense("action", mAction);

        // Each receiver registered in onCreate is removed here; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        unregisterReceiver(sender);
        unregisterReceiver(deliverReceiver);
        unregisterReceiver(sentReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    /**
     * File format: an int count followed by that many Razdel objects, in the order readClass reads
     * them back. Errors are only logged.
     */
    private void saveClass() {
        Log.d("111", "Sms: saveClass");
        File myFile = new File(getExternalCacheDir(), "RegionList.dat");
        Log.d("111", myFile.toString());
        try {
            if (myFile.exists()) {
                myFile.delete();
                myFile.createNewFile();
            } else {
                myFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(myFile);
            ObjectOutputStream objectOutStream = new ObjectOutputStream(outStream);
            objectOutStream.writeInt(mArrayRazdel.size());
            for (Razdel r : mArrayRazdel) {
                objectOutStream.writeObject(r);
            }
            objectOutStream.close();
        } catch (Exception e) {
            Log.d("111", "Exception: saveClass Serializable");
            e.printStackTrace();
        }
    }

    /**
     * If the file does not exist, mRazdelList keeps its earlier contents. If reading fails part
     * way, it holds the sections read so far.
     */
    private void readClass() {
        Log.d("111", "Sms: readClass");
        FileInputStream inStream;
        try {
            File myFile = new File(getExternalCacheDir(), "RegionList.dat");
            if (myFile.exists()) {
                inStream = new FileInputStream(myFile);
                ObjectInputStream objectInStream = new ObjectInputStream(inStream);
                int count = objectInStream.readInt();
                mRazdelList = new RazdelList();
                for (int c = 0; c < count; c++) {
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
     * Copies references, so state changes made on mArrayRazdel also show in the mRazdelList
     * entries.
     */
    private void readRazdelFromFile() {
        mArrayRazdel.clear();
        readClass();
        for (Razdel r : mRazdelList) {
            mArrayRazdel.add(r);
        }
    }

    /**
     * Always uses notification id 1234, so each call replaces the current notification and icon.
     * FLAG_NO_CLEAR keeps it from being swiped away, and tapping it opens
     * FunctionStateAlarmActivity.
     */
    private void setNotification(int img) {
        Intent startIntent = new Intent(this, FunctionStateAlarmActivity.class);

        PendingIntent pendIntent = PendingIntent.getActivity(this, 1,
                startIntent, 0);

        Notification notice = new Notification(img, getResources().getString(R.string.app_name),
                System.currentTimeMillis());
        notice.setLatestEventInfo(this, getResources().getString(R.string.app_name), "Нажмите, чтобы открыть приложение",
                pendIntent);
        notice.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(myID, notice);
    }

    /**
     * The URL is everything from the first "http" to the end of the text, so any text after the
     * link becomes part of the URL. Opens it in a viewer, then stops MMSMonitor.
     */
    private void getPhoto(String smsText) {
        int indexStart = smsText.indexOf("http");
        String url = smsText.substring(indexStart);
        Log.d("111", url);
        sendBroadcast(new Intent(SMS_ADAPTED));
        Uri uriParse = Uri.parse(url);
        Intent openLink = new Intent(Intent.ACTION_VIEW, uriParse);
        openLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(openLink);
        stopService(new Intent(getApplication(), MMSMonitor.class));
    }

    /**
     * Writes to the preferences file named by a string resource; commit writes synchronously
     * before onDestroy goes on.
     */
    private void writeToSharedPreferense(String key, int res) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.name_sharedpreferense), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, res);
        editor.commit();
    }

    private int readFromSharedPreferense(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.name_sharedpreferense), Activity.MODE_PRIVATE);
        // The default -1 matches the "no pending action" value of mAction.
        return sharedPreferences.getInt(key, -1);
    }
}
