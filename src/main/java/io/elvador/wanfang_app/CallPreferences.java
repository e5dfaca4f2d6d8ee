/*
 * Keeps call state in the private "NewCall" SharedPreferences file: a foreground flag, a new-call
 * flag and a timeout in seconds. Callers use the static instance and must call init first, because
 * the file handle sits in static fields shared by the whole process. Before init, the flag
 * accessors throw, while the timeout accessors and the consuming read do nothing or return null.
 */
package io.elvador.wanfang_app;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class CallPreferences {
    public static final CallPreferences instance = new CallPreferences();
    private static Context appContext;
    private static SharedPreferences sharedPreferences;

    private CallPreferences() {}

    /**
     * Each call replaces the stored context and reopens the same file; the receiver calls it on
     * every broadcast.
     */
    public final void init(Context context) {
        appContext = context;
        sharedPreferences = appContext.getSharedPreferences("NewCall", Context.MODE_PRIVATE);
    }

    public final void setForeground(boolean isForeground) {
        SharedPreferences prefs = sharedPreferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }
        // apply changes the in-memory values at once and writes to disk later, so reads in this
        // process see the new value immediately.
        prefs.edit().putBoolean("isForeground", isForeground).apply();
    }

    public final boolean isForeground() {
        SharedPreferences prefs = sharedPreferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }
        return prefs.getBoolean("isForeground", false);
    }

    public final void setTimeoutSeconds(float timeoutSeconds) {
        SharedPreferences prefs = sharedPreferences;
        if (prefs != null) {
            prefs.edit().putFloat("timeOutKey", timeoutSeconds).apply();
        }
    }

    public final Float getTimeoutSeconds() {
        SharedPreferences prefs = sharedPreferences;
        if (prefs != null) {
            // A stored 0 and an absent key both read as 0, which the service treats as unset and
            // replaces with 30 seconds.
            return prefs.getFloat("timeOutKey", 0);
        }
        return null;
    }

    public final void setNewCall(boolean isNewCall) {
        SharedPreferences prefs = sharedPreferences;
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }
        prefs.edit().putBoolean("isNewCall", isNewCall).apply();
    }

    // Returns the stored new-call flag and removes it; null when none is stored.
    public final Boolean consumeNewCallFlag() {
        SharedPreferences prefs = sharedPreferences;
        if (prefs == null) return null;
        // Checking contains first lets a stored false come back as false rather than null, and
        // removing the key makes a second call return null.
        if (prefs.contains("isNewCall")) {
            SharedPreferences readPrefs = sharedPreferences;
            if (readPrefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
                throw null;
            }
            boolean result = readPrefs.getBoolean("isNewCall", false);
            SharedPreferences writePrefs = sharedPreferences;
            if (writePrefs == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
                throw null;
            }
            writePrefs.edit().remove("isNewCall").apply();
            return result;
        }
        return null;
    }
}
