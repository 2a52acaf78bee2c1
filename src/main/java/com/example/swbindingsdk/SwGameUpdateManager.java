/*
 * Asks the server whether the host game needs a plugin update and shows an update dialog when it
 * does. One shared instance keeps the last update dialog so other code can close it or check
 * whether it is visible. update sends the game id and the installed version code. The callback
 * receives 199 on request failure, on a server error code, or when no update is needed, and it is
 * not called when the dialog is shown.
 */
package com.example.swbindingsdk;

import android.app.Dialog;
import android.content.Context;

import binding.DialogUtil;
import binding.PackageUtil;
import binding.ResponseCallback;

import com.example.swbindingsdk.bean.ResultCallback;
import com.example.swbindingsdk.bean.ServiceInterface;
import com.example.swbindingsdk.bean.SwIntroductionBean;
import com.example.swbindingsdk.http.OkhttpRequestUtil;

import java.util.HashMap;

public class SwGameUpdateManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SwGameUpdateManager sSwGameUpdateManager;
    private Dialog mUpdateDialog;

    public static SwGameUpdateManager getInstance() {
        if (sSwGameUpdateManager == null) {
            synchronized (SwGameUpdateManager.class) {
                if (sSwGameUpdateManager == null) {
                    sSwGameUpdateManager = new SwGameUpdateManager();
                }
            }
        }
        return sSwGameUpdateManager;
    }

    /**
     * Only the dialog stored by the last update that needed one is dismissed.
     */
    public void dismissDialog() {
        if (mUpdateDialog != null) {
            mUpdateDialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        if (mUpdateDialog != null) {
            return mUpdateDialog.isShowing();
        }
        return false;
    }

    /**
     * @param resultCallback backCode199更新接口错误或者无需更新
     */
    public void update(Context context, ResultCallback resultCallback) {
        HashMap<String, Object> params = new HashMap<>();
        // The server compares the game id and version code below to decide whether need_update is
        // 1.
        params.put("game_id", SwAuthBindingManager.getInstance().getGameId());
        // 宿主真实的version Code
        params.put("version_code", PackageUtil.getVersionCode(context, context.getPackageName()));
        // A plain class is enough for parsing here because SwIntroductionBean has no generic type.
        OkhttpRequestUtil.get(context, ServiceInterface.gameUpdate, params, new ResponseCallback<SwIntroductionBean>(context, SwIntroductionBean.class) {
            @Override
            public void onRequestError(int code, String result) {
                // A null callback is allowed; each branch that reports 199 checks for it first.
                if (resultCallback != null) {
                    resultCallback.onResult("", 199);
                }
            }

            @Override
            public void onCodeError(int msgCode, String msg) {
                // code error, cancel update hint
                if (resultCallback != null) {
                    resultCallback.onResult("", 199);
                }
            }

            @Override
            public void onSuccess(SwIntroductionBean swIntroductionBean, int code) {
                // A missing body or a missing update_game_plugin counts as no update, and
                // need_update must be exactly 1 to show the dialog.
                if (swIntroductionBean != null
                        && swIntroductionBean.getUpdate_game_plugin() != null
                        && swIntroductionBean.getUpdate_game_plugin().getNeed_update() == 1) {
                    // Kept in mUpdateDialog so dismissDialog and isDialogShowing can reach it.
                    mUpdateDialog = DialogUtil.showUpdateDialog(context, swIntroductionBean.getUpdate_game_plugin());
                } else {
                    if (resultCallback != null) {
                        resultCallback.onResult("", 199);
                    }
                }
            }
        });
    }

}
