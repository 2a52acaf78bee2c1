/*
 * Stores the SDK's strings in the private SharedPreferences file sw_sdk of the host context that
 * SwAuthBindingManager.init sets. That context is looked up on every call, so init must come
 * first. Missing keys read as "". Writes use apply, so they reach disk asynchronously.
 */
package binding;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.swbindingsdk.SwAuthBindingManager;

/**
 * The SDK's stored strings, in the res host context's SharedPreferences.
 */
public class SharedPreferencesUtil {
    private static final SharedPreferencesUtil sInstance = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return SwAuthBindingManager.getInstance().getResHostContext().getSharedPreferences("sw_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
