/*
 * Single record holding a UUID, a name, a phone number, a password, a save flag and an operator
 * number, which converts to and from a JSONObject under the JSON_ keys. toJSON writes every field,
 * and the JSONObject constructor reads them back. A saved and reloaded record therefore keeps its
 * id, which LabObject.getObj searches by.
 */
package ru.belvero.android.navigard.app.util;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Obj {
    private UUID mId;
    private String mName;
    private String mPhoneNumber;
    private String mPassword;

    /**
     * Starts as false for a new record and is stored under the "save" key.
     */
    private boolean mSave = false;
    /**
     * Is 0 until setOperator is called, and is stored as given with no range check.
     */
    private int mOperator;

    public static final String JSON_ID = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_PHONENUMBER = "phonenumber";
    public static final String JSON_PASSWORD = "password";
    public static final String JSON_SAVE = "save";
    public static final String JSON_OPERATOR = "operator";

    /**
     * Each new record gets a fresh random id. Only the JSON constructor restores an existing one.
     */
    public Obj() {
        mId = UUID.randomUUID();
    }

    /**
     * A name, number or password that was unset when saved has no key and reads as "". Any other
     * missing key throws JSONException, and a malformed id makes UUID.fromString throw
     * IllegalArgumentException.
     */
    public Obj(JSONObject json) throws JSONException {
        // A malformed or missing id stops the whole record from loading.
        mId = UUID.fromString(json.getString(JSON_ID));
        mName = json.optString(JSON_NAME);
        mPhoneNumber = json.optString(JSON_PHONENUMBER);
        mPassword = json.optString(JSON_PASSWORD);
        // Unlike the string fields, "save" and "operator" must be present, because getBoolean and
        // getInt throw when a key is missing.
        mSave = json.getBoolean(JSON_SAVE);
        mOperator = json.getInt(JSON_OPERATOR);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ID, mId.toString());
        // A null value removes the key instead of storing null; the JSON constructor reads it as "".
        json.put(JSON_NAME, mName);
        json.put(JSON_PHONENUMBER, mPhoneNumber);
        json.put(JSON_PASSWORD, mPassword);
        json.put(JSON_SAVE, mSave);
        json.put(JSON_OPERATOR, mOperator);
        return json;
    }

    public boolean isSave() {
        return mSave;
    }

    public void setSave(boolean mSave) {
        this.mSave = mSave;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNumber() {
        return mPhoneNumber;
    }

    public void setNumber(String number) {
        this.mPhoneNumber = number;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public UUID getId() {
        return mId;
    }

    /**
     * Returns the name, so this is null for a new record until setName is called.
     */
    @Override
    public String toString() {
        return mName;
    }

    public void setOperator(int operator) {
        mOperator = operator;
    }

    public int getOperator() {
        return mOperator;
    }
}
