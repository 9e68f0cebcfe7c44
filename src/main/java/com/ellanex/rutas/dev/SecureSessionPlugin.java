package com.ellanex.rutas.dev;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Holds the signed-in session JSON that the web layer stores, in the app's private storage, for
 * GpsSession to read; its rules stay in GpsSession.
 */
@CapacitorPlugin(name = "SecureSession")
public final class SecureSessionPlugin extends Plugin {
    private static final String PREFS = "secure-session", KEY = "session";

    static String readValue(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }

    @PluginMethod public void set(PluginCall c) {
        if (getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, c.getString("value")).commit()) c.resolve();
        else c.reject("No se pudo guardar la sesión.");
    }
}
