package binding;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public class y1 {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void a(Runnable runnable) {
        handler.post(runnable);
    }
}
