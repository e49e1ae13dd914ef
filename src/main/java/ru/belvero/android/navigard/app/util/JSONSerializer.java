/*
 * Reads and writes the object list as one JSON array in a private app file. loadObjs parses every
 * entry into an Obj, and saveObjs replaces the file with the given list.
 */
package ru.belvero.android.navigard.app.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Keeps the objects as a JSON array of Obj.toJSON() in the app's private file.
 */
public class JSONSerializer {
    private Context mContext;
    private String mFilename;

    public JSONSerializer(Context c, String f) {
        mContext = c;
        mFilename = f;
    }

    /**
     * Returns an empty list when the file does not exist yet. Other read or parse errors
     * propagate, and the reader is closed either way.
     */
    public ArrayList<Obj> loadObjs() throws IOException, JSONException {
        ArrayList<Obj> objs = new ArrayList<Obj>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(mContext.openFileInput(mFilename), "UTF-8"));
            StringBuilder jsonString = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
            // Lines are joined without separators, which JSON whitespace allows. A file whose top
            // value is not an array fails this cast.
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
            for (int i = 0; i < array.length(); i++) {
                objs.add(new Obj(array.getJSONObject(i)));
            }
        } catch (FileNotFoundException e) {
            // no file yet: no objects
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return objs;
    }

    public void saveObjs(ArrayList<Obj> objs) throws JSONException, IOException {
        // The array is built before the file is opened, so a failing toJSON leaves the old file
        // untouched. Opening in MODE_PRIVATE then truncates the file and writes the whole list.
        JSONArray array = new JSONArray();
        for (Obj o : objs) {
            array.put(o.toJSON());
        }
        Writer writer = new OutputStreamWriter(mContext.openFileOutput(mFilename, Context.MODE_PRIVATE), "UTF-8");
        try {
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }
}
