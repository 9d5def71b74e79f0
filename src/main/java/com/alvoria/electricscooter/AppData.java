/*
 * Keeps the bound scooter's address, its password and the use-password flag in public fields, and
 * mirrors them in a private preferences file. init must run before load, save or clear, because
 * preferences() needs the Context. load overwrites the fields from disk, save writes all three
 * back, and clear empties them and saves. The fields can change in memory without being saved.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bound scooter and its password, kept in the app's SharedPreferences so that a binding
 * outlives a restart. One instance, handed its Context by MyApplication.
 */
public class AppData {

    private static final AppData sharedInstance = new AppData();

    public String bindDeviceAddress = ""; // 绑定设备的MAC, 未绑定时为空
    public String password = "";
    public boolean isUsePassword = false;

    private Context context;

    public static AppData getSharedInstance() {
        return sharedInstance;
    }

    public void init(Context context) {
        // The application Context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
    }

    public void load() {
        SharedPreferences sp = preferences();
        bindDeviceAddress = sp.getString("bindDeviceAddress", "");
        password = sp.getString("password", "");
        isUsePassword = sp.getBoolean("isUsePassword", false);
    }

    public void save() {
        preferences().edit()
                .putString("bindDeviceAddress", bindDeviceAddress)
                .putString("password", password)
                .putBoolean("isUsePassword", isUsePassword)
                .apply();
    }

    public void clear() {
        bindDeviceAddress = "";
        password = "";
        isUsePassword = false;
        save();
    }
}
