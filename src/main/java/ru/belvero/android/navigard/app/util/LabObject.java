/*
 * Process-wide store of Obj records, held in memory and persisted as JSON in "obj.json" through
 * JSONSerializer. get creates the single instance on first use, and the constructor loads the
 * saved list. addObj and deleteObj change only the in-memory list until saveObjs writes it out.
 */
package ru.belvero.android.navigard.app.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public class LabObject {
    private static final String FILENAME = "obj.json";
    private ArrayList<Obj> mObjs;
    private static LabObject sLabObject;
    private Context mAppContext;
    private JSONSerializer mSerializer;

    private LabObject (Context appContext) {
        mAppContext = appContext;
        mSerializer = new JSONSerializer(mAppContext, FILENAME);

        try {
            mObjs = mSerializer.loadObjs();
        } catch (Exception e) {
            mObjs = new ArrayList<Obj>();
            Log.d("111", "Error loading objects: ", e);
        }
    }

    public static LabObject get(Context c) {
        if (sLabObject == null) {
            // The application context is stored instead of the caller's context, so the singleton
            // does not hold on to an activity.
            sLabObject = new LabObject(c.getApplicationContext());
        }
        return sLabObject;
    }

    public ArrayList<Obj> getObjs() {
        return mObjs;
    }

    /**
     * Linear search by id that returns null when no record matches.
     */
    public Obj getObj(UUID id) {
        for (Obj m : mObjs) {
            if (m.getId().equals(id)) {
                return m;
            }
        }
        return null;
    }

    public void addObj(Obj obj) {
        mObjs.add(obj);
    }

    public void deleteObj(Obj m) {
        mObjs.remove(m);
        Log.d("111", "obj delete");
    }

    /**
     * Failures are logged and reported as false instead of thrown.
     */
    public boolean saveObjs() {
        try {
            mSerializer.saveObjs(mObjs);
            return true;
        } catch (Exception e) {
            Log.e("111", "Error saving objects: ", e);
            return false;
        }
    }
}
