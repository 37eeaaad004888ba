/*
 * Returns the display metrics of the App instance's resources, so it only works after App.onCreate
 * has run.
 */
package com.valraria.android.tv.utils;

import android.util.DisplayMetrics;

import com.valraria.android.tv.App;

public class Screen {

    public static DisplayMetrics getDisplayMetrics() {
        return App.get().getResources().getDisplayMetrics();
    }
}
