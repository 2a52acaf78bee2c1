/*
 * Asks the server's getBindingConfig path for the current game id. Whatever answer arrives, it
 * then runs SwGameUpdateManager's update check with the same context and no callback. The answer's
 * content is never read: success, a non-200 code and a failed request all end in the same update
 * call on the main thread. The context and game id come from SwAuthBindingManager, so its init
 * must have run first.
 */
package com.example.swbindingsdk;

import android.content.Context;

import binding.ResponseCallback;

import com.example.swbindingsdk.bean.ServiceInterface;
import com.example.swbindingsdk.http.OkhttpRequestUtil;

import java.util.HashMap;

/**
 * Fetches the binding config in binding mode; the update check follows whatever it answers.
 */
public class SwBindingManager {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile SwBindingManager sSwBindingManager;

    public static SwBindingManager getInstance() {
        if (sSwBindingManager == null) {
            synchronized (SwBindingManager.class) {
                if (sSwBindingManager == null) {
                    sSwBindingManager = new SwBindingManager();
                }
            }
        }
        return sSwBindingManager;
    }

    public void getBindingConfig() {
        Context context = SwAuthBindingManager.getInstance().getResHostContext();
        HashMap<String, Object> params = new HashMap<>();
        params.put("game_id", SwAuthBindingManager.getInstance().getGameId());
        // Object.class is enough because the parsed data is thrown away.
        OkhttpRequestUtil.get(context, ServiceInterface.getBindingConfig, params, new ResponseCallback<Object>(context, Object.class) {
            @Override
            public void onRequestError(int code, String result) {
                update();
            }

            @Override
            public void onCodeError(int code, String msg) {
                update();
            }

            @Override
            public void onSuccess(Object o, int code) {
                update();
            }

            private void update() {
                // A null callback means nothing here learns the result of the update check.
                SwGameUpdateManager.getInstance().update(context, null);
            }
        });
    }
}
