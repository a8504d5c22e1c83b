/*
 * Supplies CryptoHelper's persistent pass key from the private preferences file
 * "WWCLIENT_PREFS_FILE", creating and storing a random one on the first request. Its context comes
 * from WWApp, so it can be built only after the application's onCreate has run.
 */
package de.zensania.wwclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

public class PassKeyStore {
    private Context context = null;

    public PassKeyStore() {
        this.context = WWApp.getAppContext();
    }

    public String getPassKey() {
        String result = null;
        SharedPreferences mySharedPreferences = this.context.getSharedPreferences("WWCLIENT_PREFS_FILE",
                Context.MODE_PRIVATE);
        result = mySharedPreferences.getString("crypt_passkey", null);
        // A missing key is generated and committed, so every later call returns the same value.
        if(result == null)
            result = createPassKey();
        // Runs on every request and records the current time in seconds under "noch_eins".
        saveTimestamp();
        return result;
    }

    private void saveTimestamp() {
        SharedPreferences mySharedPreferences = this.context.getSharedPreferences("WWCLIENT_PREFS_FILE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString("noch_eins", String.valueOf(System.currentTimeMillis()/1000L));
        editor.commit();
    }

    private String createPassKey() {
        SharedPreferences mySharedPreferences = this.context.getSharedPreferences("WWCLIENT_PREFS_FILE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // random pass key, generated once and kept in the preferences
        String passKey = new BigInteger(130, new SecureRandom()).toString(32);
        editor.putString("crypt_passkey", passKey);
        editor.commit();
        return passKey;
    }

}
