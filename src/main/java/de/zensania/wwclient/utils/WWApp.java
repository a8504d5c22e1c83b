/*
 * Stores the running Application in a static field during onCreate, so code without a Context,
 * such as PassKeyStore, can reach the application context. Before onCreate, getInstance returns
 * null and getAppContext throws a NullPointerException.
 */
package de.zensania.wwclient.utils;

import android.app.Application;
import android.content.Context;

public class WWApp extends Application {
    private static Application instance = null;

    public static Application getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return WWApp.getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
