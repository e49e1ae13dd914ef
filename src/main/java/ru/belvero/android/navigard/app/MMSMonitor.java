/*
 * Started service that shows photos sent by MMS. On creation it records the newest inbox message
 * id, then registers a content observer on the MMS store. On each change the observer looks for a
 * newer inbox message that has an image part. The image bytes are read from that part and passed
 * to ShowPhotoActivity in an extra, after a broadcast of Sms.SMS_ADAPTED. mLastId is the state
 * shared by onCreate and the observer. It moves forward only once an image was found, so a message
 * whose parts are still being written is checked again on the next change.
 */
package ru.belvero.android.navigard.app;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Waits for the photo that the object sends by MMS: watches the phone's MMS store and shows the
 * image of the first message received after the start in ShowPhotoActivity.
 */
public class MMSMonitor extends Service {
    private static final Uri MMS = Uri.parse("content://mms");
    private static final Uri MMS_PART = Uri.parse("content://mms/part");
    private static final String MSG_BOX_INBOX = "1";

    /**
     * Highest inbox id already handled, and 0 when the inbox was empty or unreadable at start.
     * Example: the newest id is 41 at start, and a new MMS 42 whose image part is not written yet
     * leaves this at 41, so the next change tries 42 again.
     */
    private long mLastId;

    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            long id = lastReceivedId();
            // a message counts once its image part is there
            if (id > mLastId && showPhoto(id)) {
                mLastId = id;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("111", "onCreate-MMSMonitor");
        mLastId = lastReceivedId();
        getContentResolver().registerContentObserver(MMS, true, mObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Rows are sorted by _id descending, so the first row is the newest inbox message; a null
     * cursor or an empty inbox gives 0.
     */
    private long lastReceivedId() {
        Cursor c = getContentResolver().query(MMS, new String[]{"_id"}, "msg_box=?",
                new String[]{MSG_BOX_INBOX}, "_id DESC");
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private boolean showPhoto(long mmsId) {
        byte[] img = readImage(mmsId);
        if (img == null) {
            return false;
        }
        sendBroadcast(new Intent(Sms.SMS_ADAPTED));
        Intent intent = new Intent(this, ShowPhotoActivity.class);
        intent.putExtra("img", img);
        // A service has no task of its own to start an activity in, so this flag is needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    private byte[] readImage(long mmsId) {
        Cursor c = getContentResolver().query(MMS_PART, new String[]{"_id", "ct"}, "mid=?",
                new String[]{String.valueOf(mmsId)}, null);
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                String type = c.getString(1);
                if (type != null && type.startsWith("image/")) {
                    return readPart(Uri.withAppendedPath(MMS_PART, c.getString(0)));
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    private byte[] readPart(Uri part) {
        try {
            InputStream in = getContentResolver().openInputStream(part);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure here, including a null stream, gives null, so showPhoto returns false
            // and the message stays unhandled for the next change.
            Log.d("111", "MMSMonitor: part not read", e);
            return null;
        }
    }
}
