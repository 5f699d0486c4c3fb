/*
 * Lazily creates one process-wide PrefsManager backed by a private SharedPreferences file named
 * "prefs", using double-checked locking on the Companion object. The preferences sit in a static
 * field that is set just before the instance is published. While that field is null, putString
 * does nothing and getString returns its default, so obtain has to run before any stored value is
 * written or read.
 */
package com.vellevio.android.afwprovisioning;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("MethodNamesDifferingOnlyByCase")
public final class PrefsManager {

    /**
     * Shared by every instance; null until the first obtain or an external setPreferences call.
     */
    private static SharedPreferences preferences;

    public static final Companion Companion = new Companion();
    /**
     * Volatile, so the unlocked read in obtain sees either null or an instance whose preferences
     * are already set.
     */
    private static volatile PrefsManager instance;
    private static String prefsName = "prefs";

    public final static class Companion {
        private Companion() {
        }

        @SuppressWarnings("GlobalVariableInitialization")
        public final PrefsManager obtain(Context context) {
            // A null context is rejected before any state changes.
            Intrinsics.checkParameterIsNotNull(context, "context");
            PrefsManager currentInstance = PrefsManager.getInstance();

            // Once the instance exists it is returned without locking. The second check inside the
            // lock stops two racing threads from each building one.
            if (currentInstance == null) {
                synchronized (this) {
                    currentInstance = PrefsManager.getInstance();
                    if (currentInstance == null) {
                        PrefsManager newInstance = new PrefsManager();
                        // Uses the application context so no Activity is retained, and later calls
                        // ignore their context.
                        PrefsManager.setPreferences(context.getApplicationContext().getSharedPreferences(PrefsManager.getPrefsName(), Context.MODE_PRIVATE));
                        // Published after the preferences, so a thread that sees the instance sees them too.
                        PrefsManager.setInstance(newInstance);
                        currentInstance = newInstance;
                    }
                }
            }

            return currentInstance;
        }

    }

    public static PrefsManager getInstance() {
        return instance;
    }

    public static PrefsManager obtain(Context context) {
        return Companion.obtain(context);
    }

    public static void setPreferences(SharedPreferences newPreferences) {
        preferences = newPreferences;
    }

    public static void setInstance(PrefsManager newInstance) {
        instance = newInstance;
    }

    public static String getPrefsName() {
        return prefsName;
    }

    @SuppressWarnings("MethodNamesDifferingOnlyByCase")
    public final void putString(String key, String stringValue) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(stringValue, "stringValue");
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, stringValue);
            // commit writes synchronously, so the value is on disk by the time putString returns.
            editor.commit();
        }
    }


    public final String getString(String key, String defaultValue) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        if (preferences != null) {
            String result = preferences.getString(key, defaultValue);
            // A null from the store falls through to defaultValue, which may itself be null.
            if (result != null) {
                return result;
            }
        }

        return defaultValue;
    }
}
