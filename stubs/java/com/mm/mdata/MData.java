/*
 * Stand-in for the maker's device-id library (com.mm.mdata), which no registry serves. It makes one
 * id per install, keeps it in the app's preferences and gives the same id on every later call and
 * start.
 */
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {

    public static synchronized String getMmuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mdata", Context.MODE_PRIVATE);
        String mmuid = preferences.getString("mmuid", null);
        if (mmuid == null) {
            mmuid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("mmuid", mmuid).commit();
        }
        return mmuid;
    }
}
