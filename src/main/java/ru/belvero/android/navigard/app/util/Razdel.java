/*
 * Section with an id, a numeric state, a display text for that state and a text of entries taken
 * from an SMS. setState maps states 1 to 4 to a Russian status text that toString returns.
 * setmExit appends entries parsed from a message, and addTomExit replaces the whole text.
 */
package ru.belvero.android.navigard.app.util;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so changing its fields or method signatures changes the
 * serialized form, and RegionList.dat files already saved stop loading.
 */
public class Razdel implements Serializable {
    private String mExit = "";
    private int mId;

    private int mState;
    private String mStateName;

    public Razdel(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
        // Any other state keeps the previous name. Before state 1 to 4 has ever been set, toString
        // returns null.
        switch (mState) {
            case 1:
                mStateName = " на охране";
                break;
            case 2:
                mStateName = " готов";
                break;
            case 3:
                mStateName = "не готов";
                break;
            case 4:
                mStateName = "тревога";
                break;
            default:
                break;
        }
    }

    public String getmExit() {
        return mExit;
    }

    public void setmExit(String smss) {
        // Text before the first "вход " is dropped, and each later part is appended with the
        // marker restored and a newline. For example, "x вход 1 вход 2" splits into "x ", "1 " and
        // "2", which adds "вход 1 \nвход 2\n". Repeated calls keep adding to the existing text.
        String[] arrSms = smss.split("вход ");
        for (int i = 0; i < arrSms.length; i++) {
            if (i != 0) {
                mExit += "вход "+arrSms[i] + "\n";
            }
        }
    }

    @Override
    public String toString() {
        return mStateName;
    }

    public void addTomExit(String s){
        // Overwrites the stored text, unlike setmExit, which appends.
        mExit = s;
    }
}
