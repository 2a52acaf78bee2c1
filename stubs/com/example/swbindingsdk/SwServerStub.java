// Stands in for the SDK's server, which can't be had here: a MockWebServer whose dispatcher computes
// every answer from the request and what it keeps. Tests and the example start it in-process; it
// points the sw.server setting at itself.
package com.example.swbindingsdk;

import com.google.gson.Gson;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SwServerStub extends Dispatcher {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    final MockWebServer server = new MockWebServer();
    /** Devices verified: did to birthday. */
    final Map<String, String> verified = new ConcurrentHashMap<>();
    final Set<String> overseas = ConcurrentHashMap.newKeySet();
    /** Seconds played today: did to seconds. */
    final Map<String, Integer> played = new ConcurrentHashMap<>();
    final int dailyLimit;
    final int latestVersion;

    public SwServerStub(int dailyLimit, int latestVersion) throws IOException {
        this.dailyLimit = dailyLimit;
        this.latestVersion = latestVersion;
        server.setDispatcher(this);
        server.start();
        System.setProperty("sw.server", server.url("").toString().replaceFirst("/$", ""));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        // Form bodies are decoded like a query.
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().clone().readUtf8());
        Map<String, String> params = new HashMap<>();
        for (HttpUrl source : new HttpUrl[]{url, form}) {
            for (String name : source.queryParameterNames()) {
                params.put(name, source.queryParameter(name));
            }
        }
        String did = params.getOrDefault("oaid", params.get("did"));
        switch (url.encodedPath()) {
            case "/getUserConfig":
                if (params.containsKey("idcard")) {
                    String birthday = birthday(params.get("name"), params.get("idcard"));
                    if (birthday == null) {
                        return answer(400, "身份证号码不正确", null);
                    }
                    verified.put(did, birthday);
                    return answer(200, "ok", config(did, birthday));
                }
                if (!verified.containsKey(did)) {
                    return answer(401, "设备未实名", null);
                }
                return answer(200, "ok", config(did, verified.get(did)));
            case "/getAddictionConfig":
                return answer(200, "ok", config(did, params.get("birthday")));
            case "/gameUpdate":
                Map<String, Object> plugin = new HashMap<>();
                boolean need = Integer.parseInt(params.get("version_code")) < latestVersion;
                plugin.put("need_update", need ? 1 : 0);
                if (need) {
                    plugin.put("download_url", server.url("/download/" + params.get("game_id") + ".apk").toString());
                    plugin.put("update_content", "发现新版本" + latestVersion + "，请更新后继续游戏");
                }
                return answer(200, "ok", Map.of("update_game_plugin", plugin));
            case "/getBindingConfig":
                return answer(200, "ok", Map.of("game_id", params.get("game_id")));
            case "/socket":
                return new MockResponse().withWebSocketUpgrade(new OnlineTime(did));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /** The birthday in a well-formed ID number, else null. */
    private static String birthday(String name, String idcard) {
        if (name == null || name.isEmpty() || !idcard.matches("\\d{17}[\\dX]")) {
            return null;
        }
        try {
            LocalDate.parse(idcard.substring(6, 14), DAY);
            return idcard.substring(6, 14);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<String, Object> config(String did, String birthday) {
        boolean adult = Period.between(LocalDate.parse(birthday, DAY), LocalDate.now()).getYears() >= 18;
        boolean timeLeft = played.getOrDefault(did, 0) < dailyLimit;
        Map<String, Object> config = new HashMap<>();
        config.put("birthday", birthday);
        config.put("is_adult", adult ? 1 : 0);
        config.put("can_play", adult || timeLeft ? 1 : 0);
        config.put("game_time", adult ? 0 : dailyLimit);
        config.put("is_overseas", overseas.contains(did) ? 1 : 0);
        config.put("message", adult ? "" : timeLeft ? "未成年人每日游戏时长限" + dailyLimit + "秒" : "今日游戏时长已用完");
        return config;
    }

    private static MockResponse answer(int code, String msg, Object data) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        return new MockResponse().setBody(new Gson().toJson(body));
    }

    /** Adds a second played each second while the socket is open and sends the total. */
    private class OnlineTime extends WebSocketListener {
        private final String did;
        private volatile boolean open;

        OnlineTime(String did) {
            this.did = did;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            open = true;
            Thread counter = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(1000);
                        if (!open) {
                            return;
                        }
                        int seconds = played.merge(did, 1, Integer::sum);
                        webSocket.send("{\"code\":202,\"data\":{\"online_time\":" + seconds + "}}");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            counter.setDaemon(true);
            counter.start();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            open = false;
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            open = false;
        }
    }
}
