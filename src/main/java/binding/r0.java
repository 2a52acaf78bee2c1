package binding;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Handles an answer {"code":200,"msg":…,"data":{…}}: j gets the data, i another code, h a failed
 * call, a non-2xx status or an unreadable body. Each runs on the main thread.
 */
public abstract class r0<T> implements Callback {
    private final Type type;

    public r0(Context context, Type type) {
        this.type = type;
    }

    public abstract void h(int code, String result);

    public abstract void i(int code, String msg);

    public abstract void j(T t, int code);

    @Override
    public void onFailure(Call call, IOException e) {
        y1.a(() -> h(-1, String.valueOf(e.getMessage())));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (response) {
            if (!response.isSuccessful()) {
                y1.a(() -> h(response.code(), response.message()));
                return;
            }
            JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
            int code = body.get("code").getAsInt();
            if (code == 200) {
                T data = new Gson().fromJson(body.get("data"), type);
                y1.a(() -> j(data, code));
            } else {
                String msg = body.has("msg") ? body.get("msg").getAsString() : "";
                y1.a(() -> i(code, msg));
            }
        } catch (Exception e) {
            y1.a(() -> h(response.code(), String.valueOf(e.getMessage())));
        }
    }
}
