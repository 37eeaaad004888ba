/*
 * Stand-in for Prefers of the catvod library, which no registry serves: the called members only,
 * over the app's default SharedPreferences.
 */
package com.github.catvod.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valraria.android.tv.App;

public class Prefers {

    private static SharedPreferences getPrefers() {
        return App.get().getSharedPreferences(App.get().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefers().getInt(key, defaultValue);
    }

    public static void put(String key, int value) {
        getPrefers().edit().putInt(key, value).apply();
    }
}
