/*
 * Runs the player identity check and play-time limit at startup, then hands off to either the
 * binding config fetch or the game update check. One shared instance holds the dialog shown last,
 * the latest limit message and the allowed play time. The HTTP callbacks and the WebSocket
 * listener all read and write these fields. init reads a stored birthday. If one is stored, it
 * asks the server for the limit config directly. If not, it tries a quick server-side check and
 * falls back to a manual name and ID dialog. Branches that allow play end in authFlowEnd, and a
 * can_play other than 1 shows a blocking dialog whose confirmation closes the activity or exits
 * the process.
 */
package com.example.swbindingsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import binding.DeviceInfo;
import binding.DialogUtil;
import binding.MainThreadUtil;
import binding.PackageUtil;
import binding.ResponseCallback;
import binding.ServerUrl;
import binding.SharedPreferencesUtil;
import binding.WebSocketClient;

import com.example.swbindingsdk.bean.ResultCallback;
import com.example.swbindingsdk.bean.ServiceInterface;
import com.example.swbindingsdk.bean.UserAuthBean;
import com.example.swbindingsdk.bean.UserConfigBean;
import com.example.swbindingsdk.http.OkhttpRequestUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

public class SwAuthManager {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * instance.
     */
    private static volatile SwAuthManager sSwAuthManager;
    private Dialog mDialog;
    /**
     * Set once the over-time dialog is shown from a WebSocket message, so later online-time
     * messages do not open more dialogs; nothing in this class clears it.
     */
    public boolean isShowAddictionDialog;
    /**
     * Filled from the server's message after a successful check or limit lookup, and read back
     * through getAddictionMessage.
     */
    private String addictionMessage;
    /**
     * Play allowance taken from game_time and compared with the online_time values pushed over the
     * WebSocket; it stays 0 until a non-zero game_time is received.
     */
    private int limitTime;

    // 获取防沉迷提示语句
    public String getAddictionMessage() {
        return addictionMessage;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each creating one.
     */
    public static SwAuthManager getInstance() {
        if (sSwAuthManager == null) {
            synchronized (SwAuthManager.class) {
                if (sSwAuthManager == null) {
                    sSwAuthManager = new SwAuthManager();
                }
            }
        }
        return sSwAuthManager;
    }

    public void init() {
        // The host context is used for requests, dialogs and toasts, and it is the object finished
        // when play is refused.
        Context context = SwAuthBindingManager.getInstance().getResHostContext();
        // 先判断本地是否之前实名过
        String auth_info = SharedPreferencesUtil.getInstance().getString("auth_info");
        // 如果auth_info为空说明用户还没实名过，判断是否安装盒子，如果有盒子则调用盒子进行实名否则弹出实名对话框进行用户输入实名
        if (TextUtils.isEmpty(auth_info)) {
            // 没有本地认证信息，优先尝试盒子代实名
            if (PackageUtil.isInstalled("com.shanwan.virtual") && PackageUtil.isInstalled("com.shanwan.gamespace")) {
                // With isCheck true, code 180 means the request failed and 181 means a domestic
                // user. For overseas users quickAuthRequest calls authFlowEnd itself and never
                // invokes this callback. In the 181 branch, the welcome dialog's button code 199
                // opens manual entry; any other code runs quick verification without is_check,
                // which handles its own result, so its callback does nothing.
                quickAuthRequest(context, true, (o, backCode) -> {
                    // 接口失败则弹框手动实名
                    if (backCode == 180) {
                        // Only code 200 carries a UserConfigBean; the 199 that showAuthEditDialog
                        // sends after a failed request gets no action here.
                        showAuthEditDialog(context, (o1, backCode1) -> {

                            if (backCode1 == 200) {
                                UserConfigBean bean = (UserConfigBean) o1;
                                if (bean.getCan_play() == 1) {
                                    if (bean.getIs_adult() != 1) {
                                        // A game_time of 0 starts no WebSocket, so no time limit
                                        // is watched. Example: is_adult 0 and game_time 60 set
                                        // limitTime to 60 and open the socket.
                                        if (bean.getGame_time() != 0) {
                                            limitTime = bean.getGame_time();
                                            startWebSocket();
                                        }
                                    }
                                    authFlowEnd();
                                } else {
                                    // Play is refused here; confirming the dialog (code 200)
                                    // finishes the Activity, or ends the whole process when the
                                    // context is not an Activity.
                                    mDialog = DialogUtil.showAddictionDialog(context, (o2, backCode2) -> {
                                        if (backCode2 == 200) {
                                            if (context instanceof Activity) {
                                                ((Activity) context).finish();
                                            } else {
                                                System.exit(0);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (backCode == 181) {
                        // 不是海外用户且没有实名信息，弹窗欢迎页再实名
                        mDialog = DialogUtil.showWelcomeDialog(context, (o2, backCode2) -> {
                            // 点击按钮回调
                            if (backCode2 == 199) {
                                // 进入实名
                                showAuthEditDialog(context, (o3, backCode3) -> {
                                    if (backCode3 == 200) {
                                        UserConfigBean bean = (UserConfigBean) o3;
                                        if (bean.getCan_play() == 1) {
                                            if (bean.getIs_adult() != 1) {
                                                if (bean.getGame_time() != 0) {
                                                    limitTime = bean.getGame_time();
                                                    startWebSocket();
                                                } else {
                                                    // The isShowing guard skips a dialog that
                                                    // showAuthEditDialog already dismissed on success.
                                                    if (mDialog != null && mDialog.isShowing()) {
                                                        mDialog.dismiss();
                                                    }
                                                }
                                            } else {
                                                if (mDialog != null && mDialog.isShowing()) {
                                                    mDialog.dismiss();
                                                }
                                            }
                                            authFlowEnd();
                                        } else {
                                            mDialog = DialogUtil.showAddictionDialog(context, (o4, backCode4) -> {
                                                if (backCode4 == 200) {
                                                    if (context instanceof Activity) {
                                                        ((Activity) context).finish();
                                                    } else {
                                                        System.exit(0);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // 快速实名
                                quickAuthRequest(context, false, SwAuthManager::onIgnoredResult);
                            }
                        });
                    }
                });
            } else {
                // 没有盒子宿主环境就弹框实名
                quickAuthRequest(context, true, (o1, backCode1) -> {
                    // Every callback code, 180 on failure or 181 for a domestic user, opens manual
                    // entry. Overseas users never reach this callback because quickAuthRequest
                    // ends the flow for them.
                    showAuthEditDialog(context, (o, backCode) -> handleUserConfigResult(context, o, backCode));
                });
            }
        } else {
            // 直接调用防沉迷接口
            requestAddiction(context, auth_info);
        }
    }

    /**
     * 实名流程完毕，继续执行我们的更新和联运SDK获取跳转等流程
     */
    private void authFlowEnd() {
        // A static switch on SwAuthBindingManager chooses the next stage. The update check's
        // result goes to a no-op, so the update code alone decides what the user sees next.
        if (SwAuthBindingManager.IS_AUTH_AND_BINDING) {
            SwBindingManager.getInstance().getBindingConfig();
        } else {
            SwGameUpdateManager.getInstance().update(SwAuthBindingManager.getInstance().getResHostContext(), SwAuthManager::onAuthFlowEndResult);
        }
    }

    /**
     * Empty on purpose so authFlowEnd can pass a method reference in place of a null callback.
     */
    private static void onAuthFlowEndResult(Object o, int backCode) {
    }

    private static void onIgnoredResult(Object o, int backCode) {
    }

    /**
     * Only the dialog stored last is dismissed; an earlier dialog whose reference was replaced in
     * mDialog cannot be reached from here.
     */
    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Applies the same can_play, is_adult and game_time rules as the inline lambdas in init; any
     * code other than 200 is ignored.
     */
    private void handleUserConfigResult(Context context, Object o2, int backCode2) {
        // 判断用户实名接口返回
        if (backCode2 == 200) {
            UserConfigBean userConfigBean = (UserConfigBean) o2;
            if (userConfigBean.getCan_play() == 1) {
                if (userConfigBean.getIs_adult() != 1) {
                    if (userConfigBean.getGame_time() != 0) {
                        limitTime = userConfigBean.getGame_time();
                        startWebSocket();
                    }
                }
                authFlowEnd();

            } else {
                mDialog = DialogUtil.showAddictionDialog(context, (o3, backCode3) -> {
                    if (backCode3 == 200) {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        } else {
                            System.exit(0);
                        }
                    }
                });
            }
        }
    }

    /**
     * The entry dialog returns a UserAuthBean with code 200. Its name and ID number are posted
     * with the device id, without is_check. On success the dialog closes, the birthday is stored,
     * and the caller receives the bean with code 200. Failures show a toast and report 199.
     * Because the birthday is stored, the next init takes the requestAddiction path.
     */
    private void showAuthEditDialog(Context context, ResultCallback callback) {
        mDialog = DialogUtil.showAuthDialog(context, (o2, backCode2) -> {

            if (backCode2 == 200) {
                UserAuthBean bean = (UserAuthBean) o2;
                HashMap<String, Object> params = new HashMap<>();
                params.put("name", bean.getName());
                params.put("idcard", bean.getNum());
                params.put("oaid", DeviceInfo.deviceId);
                // The anonymous TypeToken subclass keeps the generic type at run time so the
                // response can be parsed into UserConfigBean.
                Type type = new TypeToken<UserConfigBean>() {
                }.getType();
                OkhttpRequestUtil.post(context, ServiceInterface.getUserConfig, params, new ResponseCallback<UserConfigBean>(context, type) {
                    @Override
                    public void onRequestError(int code, String result) {
                        Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                        callback.onResult("", 199);
                    }

                    @Override
                    public void onCodeError(int code, String msg) {
                        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        callback.onResult("", 199);
                    }

                    @Override
                    public void onSuccess(UserConfigBean userConfigBean, int code) {

                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        Toast.makeText(context.getApplicationContext(), "实名认证成功", Toast.LENGTH_SHORT).show();
                        // The stored birthday is the value init checks for emptiness and later
                        // sends to requestAddiction and the WebSocket.
                        SharedPreferencesUtil.getInstance().putString("auth_info", userConfigBean.getBirthday());
                        addictionMessage = userConfigBean.getMessage();
                        callback.onResult(userConfigBean, 200);
                    }
                });
            }
        });
    }

    /**
     * isCheck adds is_check=1 to the request and changes how every outcome is reported. With it,
     * results go back to the caller as codes. Without it, this method stores the result and
     * applies the play rules itself, and the callback is never invoked.
     */
    private void quickAuthRequest(Context context, boolean isCheck, ResultCallback callback) {
        Type type = new TypeToken<UserConfigBean>() {
        }.getType();
        HashMap<String, Object> params = new HashMap<>();
        if (isCheck) {
            params.put("is_check", 1);
        }
        params.put("oaid", DeviceInfo.deviceId);
        OkhttpRequestUtil.post(context, ServiceInterface.getUserConfig, params, new ResponseCallback<UserConfigBean>(context, type) {
            @Override
            public void onRequestError(int code, String msg) {
                // Without isCheck a failure only shows a toast and the flow stops here with no
                // callback.
                if (isCheck) {
                    // 快速登录初始化请求失败，执行下一步操作，弹框实名
                    callback.onResult("", 180);
                } else {
                    Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCodeError(int code, String msg) {
                if (!isCheck) {
                    Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    // 快速登录初始化请求失败，执行下一步操作，弹框实名
                    callback.onResult("", 180);
                }
            }

            @Override
            public void onSuccess(UserConfigBean bean, int code) {
                // Any is_overseas other than 1 is treated as domestic and reported as 181;
                // overseas users move straight on to authFlowEnd.
                if (isCheck) {
                    if (bean.getIs_overseas() != 1) {
                        // 国内用户，执行盒子实名和普通实名执行不同的流程
                        callback.onResult("", 181);
                    } else {
                        // 海外用户盒子实名，不用走普通实名
                        authFlowEnd();
                    }
                } else {
                    // Storing the birthday means later launches skip verification and query the
                    // limit config directly.
                    SharedPreferencesUtil.getInstance().putString("auth_info", bean.getBirthday());
                    addictionMessage = bean.getMessage();
                    Toast.makeText(context.getApplicationContext(), "快速实名成功", Toast.LENGTH_SHORT).show();
                    if (bean.getCan_play() == 1) {
                        if (bean.getIs_adult() != 1) {
                            if (bean.getGame_time() != 0) {
                                // The welcome dialog closes here too, or it stays over the game.
                                dismissDialog();
                                limitTime = bean.getGame_time();
                                startWebSocket();
                            } else {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            }
                        } else {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                        authFlowEnd();

                    } else {
                        // Play is refused; code 200 from the dialog finishes the Activity or exits
                        // the process.
                        mDialog = DialogUtil.showAddictionDialog(context, (o, backCode) -> {
                            if (backCode == 200) {
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                } else {
                                    System.exit(0);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // 防沉迷接口调用
    private void requestAddiction(Context context, String birthday) {
        // The stored birthday and device id are sent as GET parameters to fetch the current limit
        // config.
        HashMap<String, Object> params = new HashMap<>();
        params.put("birthday", birthday);
        Type type = new TypeToken<UserConfigBean>() {
        }.getType();
        params.put("oaid", DeviceInfo.deviceId);

        OkhttpRequestUtil.get(context, ServiceInterface.getAddictionConfig, params, new ResponseCallback<UserConfigBean>(context, type) {
            @Override
            public void onRequestError(int code, String result) {
                // Without the config the flow still goes on to the next step.
                authFlowEnd();
            }

            @Override
            public void onCodeError(int code, String msg) {
                authFlowEnd();
            }

            @Override
            public void onSuccess(UserConfigBean userConfigBean, int code) {

                // Only is_adult 0 stores the message and may start the socket. Other values on the
                // allowed path go straight to authFlowEnd without updating addictionMessage.
                if (userConfigBean.getCan_play() == 1) {
                    if (userConfigBean.getIs_adult() == 0) {
                        addictionMessage = userConfigBean.getMessage();
                        if (userConfigBean.getGame_time() != 0) {
                            limitTime = userConfigBean.getGame_time();
                            startWebSocket();
                        }
                    }
                    authFlowEnd();
                } else {
                    // The message is stored before the blocking dialog opens, so
                    // getAddictionMessage returns it while the dialog is showing.
                    addictionMessage = userConfigBean.getMessage();
                    mDialog = DialogUtil.showAddictionDialog(context, (o2, backCode2) -> {
                        if (backCode2 == 200) {
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            } else {
                                System.exit(0);
                            }
                        }
                    });
                }
            }
        });
    }

    public boolean isDialogShowing() {
        if (mDialog != null) {
            return mDialog.isShowing();
        }
        return false;
    }

    /**
     * Opens a new client each call without keeping it in a field; the device id is always sent and
     * the birthday only when one is stored. Each message is handled on the main thread, since
     * dialogs must be shown from the UI thread.
     */
    public void startWebSocket() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("did", DeviceInfo.deviceId);
        String auth_info = SharedPreferencesUtil.getInstance().getString("auth_info");
        if (!TextUtils.isEmpty(auth_info))
            params.put("birthday", auth_info);
        new WebSocketClient(ServerUrl.get(true), params, (result, callbackCode, backCode) -> {
            MainThreadUtil.post(() -> {
                try {
                    if (backCode == 202) {
                        //在线时长消息
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt returns 0 when the key is missing, so such a message triggers the
                        // dialog only if limitTime is 0 or less.
                        int onlineTime = jsonObject.optInt("online_time");
                        // Example: with limitTime 60, online_time 59 does nothing, 60 shows the
                        // dialog, and 61 is skipped because the flag is already set.
                        if (onlineTime >= limitTime) {
                            if (!isShowAddictionDialog) {
                                // The context is read again at message time rather than captured
                                // when the socket was opened.
                                Context context = SwAuthBindingManager.getInstance().getResHostContext();
                                mDialog = DialogUtil.showAddictionDialog(context, (o, backCode1) -> {
                                    if (backCode1 == 200) {
                                        if (context instanceof Activity) {
                                            ((Activity) context).finish();
                                        } else {
                                            System.exit(0);
                                        }
                                    }
                                });
                                isShowAddictionDialog = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A message that cannot be parsed is printed and dropped; the socket keeps
                    // delivering later messages.
                    e.printStackTrace();
                }
            });
        });
    }

}
