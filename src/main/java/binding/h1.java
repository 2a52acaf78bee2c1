package binding;

import android.content.SharedPreferences;

import com.example.swbindingsdk.SwAuthBindingManager;

/**
 * The SDK's stored strings, in the res host context's SharedPreferences.
 */
public class h1 {
    private static final h1 sH1 = new h1();

    public static h1 b() {
        return sH1;
    }

    private SharedPreferences a() {
        return SwAuthBindingManager.getInstance().getResHostContext().getSharedPreferences("sw_sdk", 0);
    }

    public String h(String key) {
        return a().getString(key, "");
    }

    public void p(String key, String value) {
        a().edit().putString(key, value).apply();
    }
}
