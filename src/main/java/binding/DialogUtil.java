/*
 * Builds every SDK dialog in code, with no layout files. Each public method makes its views and
 * passes them to show, which stacks them in a vertical layout, makes the dialog non-cancelable,
 * shows it and returns it. Buttons report through ResultCallback. The exit and manual-verify
 * buttons dismiss their dialog before calling back. The submit and quick-verify buttons leave it
 * open, so whoever handles their callback must close it. The order of children is fixed: text
 * first, then fields and buttons. The tests find views by this index.
 */
package binding;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.swbindingsdk.SwAuthManager;
import com.example.swbindingsdk.bean.ResultCallback;
import com.example.swbindingsdk.bean.SwIntroductionBean.UpdateGamePlugin;
import com.example.swbindingsdk.bean.UserAuthBean;

/**
 * The SDK's dialogs, built in code; each is shown, not cancelable, and returned.
 */
public class DialogUtil {

    // 防沉迷弹窗，按钮退出游戏回调200
    public static Dialog showAddictionDialog(Context context, ResultCallback callback) {
        Dialog dialog = new Dialog(context);
        // The message comes from SwAuthManager at the moment the dialog is built, so it shows
        // whatever limit text that manager holds then.
        return show(dialog, text(context, SwAuthManager.getInstance().getAddictionMessage()),
                button(context, "退出游戏", v -> {
                    // Dismissing before the callback means the dialog is already gone if the
                    // callback finishes the activity, as the exit button's test expects.
                    dialog.dismiss();
                    callback.onResult("", 200);
                }));
    }

    // 实名认证弹窗，提交回调200和UserAuthBean，成功后由SwAuthManager关闭
    public static Dialog showAuthDialog(Context context, ResultCallback callback) {
        EditText name = field(context, "请输入真实姓名");
        EditText num = field(context, "请输入身份证号码");
        // Children are title, name field, number field and button, at indexes 0 to 3. The fields
        // are read and trimmed only on click, so " 张三 " is sent as "张三". A bad number leaves the
        // form open for another try.
        return show(new Dialog(context), text(context, "实名认证"), name, num,
                button(context, "提交", v -> callback.onResult(
                        new UserAuthBean(name.getText().toString().trim(), num.getText().toString().trim()), 200)));
    }

    // 盒子欢迎弹窗，手动实名回调199并关闭，快速实名回调200
    public static Dialog showWelcomeDialog(Context context, ResultCallback callback) {
        Dialog dialog = new Dialog(context);
        // Only the manual button dismisses here. The quick button relies on its callback's handler
        // to close the welcome dialog.
        return show(dialog, text(context, "欢迎来到游戏，请先完成实名认证"),
                button(context, "手动实名", v -> {
                    dialog.dismiss();
                    callback.onResult("", 199);
                }),
                button(context, "快速实名", v -> callback.onResult("", 200)));
    }

    // 更新弹窗，按钮打开下载地址
    public static Dialog showUpdateDialog(Context context, UpdateGamePlugin plugin) {
        // The button opens the download URL in whatever app handles ACTION_VIEW and does not
        // dismiss, so the dialog stays up until closed elsewhere.
        return show(new Dialog(context), text(context, plugin.getUpdate_content()),
                button(context, "立即更新", v -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(plugin.getDownload_url())))));
    }

    private static Dialog show(Dialog dialog, View... views) {
        LinearLayout layout = new LinearLayout(dialog.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, not dp, so the margin looks smaller on denser screens.
        layout.setPadding(48, 48, 48, 48);
        for (View view : views) {
            layout.addView(view);
        }
        dialog.setContentView(layout);
        // Non-cancelable means the back key and outside taps do nothing, so the buttons are the
        // only way out.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    private static EditText field(Context context, String hint) {
        EditText view = new EditText(context);
        view.setHint(hint);
        return view;
    }

    private static Button button(Context context, String text, View.OnClickListener listener) {
        Button view = new Button(context);
        view.setText(text);
        view.setOnClickListener(listener);
        return view;
    }
}
