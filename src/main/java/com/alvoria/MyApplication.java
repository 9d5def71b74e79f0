/*
 * Runs once when the process starts, before any screen: stores in a static flag whether the system
 * language is Chinese, then gives the AppData singleton its Context.
 */
package com.alvoria;

import android.app.Application;

import com.alvoria.electricscooter.AppData;

import java.util.Locale;

/**
 * The app's Application. Picks the language of every screen and hands AppData its Context.
 */
public class MyApplication extends Application {

    /**
     * True when the system language is Chinese; each screen then reads its Chinese strings and the
     * Chinese settings plist, otherwise the _english ones.
     */
    public static boolean languageIsCN;

    @Override
    public void onCreate() {
        super.onCreate();
        Locale locale = getResources().getConfiguration().locale;
        // Only the language part of the locale is compared, so every zh region counts as Chinese.
        languageIsCN = "zh".equals(locale.getLanguage());
        AppData.getSharedInstance().init(this);
    }
}
