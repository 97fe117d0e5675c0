/*
 * Reads and writes the saved login account, password and account type in the private "gump_sdk"
 * shared preferences. Each getInstance call wraps the same preferences file, so separate instances
 * see the same values. Writes use apply, so a read made right after a write already returns the
 * new value.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的登录信息
 */
public class GumpPreference {

    private SharedPreferences preferences;

    private GumpPreference(Context context) {
        preferences = context.getSharedPreferences("gump_sdk", Context.MODE_PRIVATE);
    }

    public static GumpPreference getInstance(Context context) {
        return new GumpPreference(context);
    }

    public String getAccount() {
        // Returns null until an account has been stored.
        return preferences.getString("account", null);
    }

    public void setAccount(String account) {
        preferences.edit().putString("account", account).apply();
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }

    public void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public void setAccountType(int accountType) {
        preferences.edit().putInt("accountType", accountType).apply();
    }
}
