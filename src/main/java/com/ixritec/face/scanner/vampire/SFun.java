package com.ixritec.face.scanner.vampire;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named text values kept in the app's SharedPreferences, so that a later start can read them.
 */
public class SFun {

    private SharedPreferences prefs;

    public SFun(StartActivity activity) {
        prefs = activity.getSharedPreferences("SFun", Context.MODE_PRIVATE);
    }

    public void setVar(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }
}
