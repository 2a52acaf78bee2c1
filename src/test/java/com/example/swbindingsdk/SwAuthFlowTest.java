/*
 * Runs the SDK end to end under Robolectric. Each test builds a SwServerStub, which points
 * sw.server at a local MockWebServer, then starts ExampleGameActivity so init runs as it would in
 * a game. Tests check recorded requests, shown dialogs, toasts and the sw_sdk preferences. Answers
 * arrive on OkHttp threads and are posted to the main looper, so the helpers poll by sleeping and
 * idling that looper until a condition holds or ten seconds pass. ANDROID_ID is fixed so the
 * server's per-device maps are keyed by DEVICE.
 */
package com.example.swbindingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job started as a game starts it: ExampleGameActivity against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SwAuthFlowTest {
    private static final String DEVICE = "device-1";
    /**
     * Characters 7 to 14 are the birthday the server reads: 19900101 here, an adult.
     */
    private static final String ADULT = "110101199001011234";
    /**
     * The birthday here is 20150101, a minor.
     */
    private static final String MINOR = "110101201501011234";
    /**
     * Every test must assign this, because tearDown shuts it down.
     */
    private SwServerStub stub;

    @Before
    public void setUp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void tearDown() throws Exception {
        // The flag is static and would otherwise leak into the next test.
        SwAuthBindingManager.IS_AUTH_AND_BINDING = false;
        stub.server.shutdown();
    }

    @Test
    public void newUserFormRejectsBadNumberThenVerifies() throws Exception {
        // A daily limit of 3 seconds and latest version 0 mean no update dialog appears.
        stub = new SwServerStub(3, 0);
        start();
        // The first request is the form POST to getUserConfig, with is_check=1 in its body.
        assertTrue(request("/getUserConfig").getBody().readUtf8().contains("is_check=1"));
        Dialog form = awaitDialog();
        // "12345" fails the 18-character check. The server answers 400, which shows as a toast
        // while the form stays open.
        submit(form, "张三", "12345");
        awaitToast("身份证号码不正确");
        assertTrue(form.isShowing());
        submit(form, "张三", ADULT);
        awaitToast("实名认证成功");
        // The birthday taken from ADULT is saved under auth_info.
        assertEquals("19900101", prefs().getString("auth_info", ""));
        assertFalse(form.isShowing());
        assertNotNull(request("/gameUpdate"));
    }

    @Test
    public void formStaysOpenWhenServerFails() throws Exception {
        stub = new SwServerStub(3, 0);
        start();
        Dialog form = awaitDialog();
        // Closing the server makes the submit fail, which takes the request-error path.
        stub.server.shutdown();
        submit(form, "张三", ADULT);
        await(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(form.isShowing());
        assertEquals("", prefs().getString("auth_info", ""));
    }

    @Test
    public void returningAdultGoesStraightToUpdateCheck() throws Exception {
        stub = new SwServerStub(3, 0);
        // commit writes synchronously, so the value is stored before init reads it.
        prefs().edit().putString("auth_info", "19900101").commit();
        start();
        // The stored birthday is sent as a query parameter, and no dialog is shown.
        assertEquals("19900101", request("/getAddictionConfig").getRequestUrl().queryParameter("birthday"));
        assertNotNull(request("/gameUpdate"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A server error on getAddictionConfig still leads to the update check.
        stub.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A 500 makes isSuccessful false, so onRequestError runs. Every other path is
                // still answered by the stub.
                return request.getPath().startsWith("/getAddictionConfig") ? new MockResponse().setResponseCode(500) : stub.dispatch(request);
            }
        });
        start();
        assertNotNull(request("/getAddictionConfig"));
        assertNotNull(request("/gameUpdate"));
    }

    @Test
    public void refusedMinorGetsAddictionDialogFromEitherRequest() throws Exception {
        stub = new SwServerStub(3, 0);
        // 3 seconds played against a limit of 3 leaves no time, so can_play is 0 with the used-up
        // message.
        stub.played.put(DEVICE, 3);
        ExampleGameActivity activity = start();
        submit(awaitDialog(), "李四", MINOR);
        // The form's answer refuses play; the next start asks getAddictionConfig, which refuses too.
        for (int shown = 1; shown <= 2; shown++) {
            // The form is dialog 0, so the refusals are dialogs 1 and 2.
            Dialog refusal = awaitDialog(shown);
            assertEquals("今日游戏时长已用完", text(refusal, 0));
            assertEquals("今日游戏时长已用完", SwAuthManager.getInstance().getAddictionMessage());
            // Index 1 is the exit button, which should finish the activity.
            view(refusal, 1).performClick();
            assertTrue(activity.isFinishing());
            if (shown == 1) {
                activity = start();
            }
        }
        // This proves the second refusal came through getAddictionConfig.
        assertNotNull(request("/getAddictionConfig"));
    }

    @Test
    public void boxPath() throws Exception {
        // A limit of 60 seconds leaves the minor time to play.
        stub = new SwServerStub(60, 0);
        for (String box : new String[]{"com.shanwan.virtual", "com.shanwan.gamespace"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = box;
            // Registering both packages with the shadow PackageManager makes
            // PackageUtil.isInstalled find them.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // A device the server does not know gets the form.
        start();
        // An unknown device gets 401 from getUserConfig, and the form's child 1 is the name field.
        assertTrue(view(awaitDialog(), 1) instanceof EditText);
        // An overseas device skips verification.
        stub.verified.put(DEVICE, "19900101");
        stub.overseas.add(DEVICE);
        // This counts dialogs so far, so later indexes point past them.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertNotNull(request("/gameUpdate"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A known device gets the welcome dialog; its manual button opens the form.
        stub.overseas.clear();
        start();
        Dialog welcome = awaitDialog(shown);
        // Manual is child 1. It dismisses the welcome dialog and the form follows.
        view(welcome, 1).performClick();
        assertFalse(welcome.isShowing());
        assertTrue(view(awaitDialog(shown + 1), 1) instanceof EditText);
        // Its quick button verifies a minor with time left without the form.
        stub.verified.put(DEVICE, "20150101");
        start();
        welcome = awaitDialog(shown + 2);
        // Quick is child 2. The saved birthday and dismissed dialog come from the server's
        // verified map, without the form.
        view(welcome, 2).performClick();
        awaitToast("快速实名成功");
        assertEquals("20150101", prefs().getString("auth_info", ""));
        assertFalse(welcome.isShowing());
    }

    @Test
    public void minorSocketShowsLimitDialogOnce() throws Exception {
        stub = new SwServerStub(2, 0);
        ExampleGameActivity activity = start();
        submit(awaitDialog(), "李四", MINOR);
        awaitToast("实名认证成功");
        // After verification the socket opens, carrying the device id and birthday in its query.
        RecordedRequest socket = request("/socket");
        assertEquals(DEVICE, socket.getRequestUrl().queryParameter("did"));
        assertEquals("20150101", socket.getRequestUrl().queryParameter("birthday"));
        Dialog limit = awaitDialog(1);
        // The message is built from the limit of 2 while time remains.
        assertEquals("未成年人每日游戏时长限2秒", text(limit, 0));
        // Waiting until 4 seconds are counted means several frames pass the limit. The following
        // check proves no second limit dialog was shown.
        await(() -> stub.played.get(DEVICE) >= 4);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        view(limit, 1).performClick();
        assertTrue(activity.isFinishing());
        start();
        // The latest dialog can be null, which text turns into "".
        await(() -> text(ShadowDialog.getLatestDialog(), 0).equals("今日游戏时长已用完"));
    }

    @Test
    public void updateDialogOpensDownload() throws Exception {
        stub = new SwServerStub(3, 5);
        String host = RuntimeEnvironment.getApplication().getPackageName();
        // Version 3 below latest 5 makes the server set need_update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(host).setLongVersionCode(3);
        prefs().edit().putString("auth_info", "19900101").commit();
        ExampleGameActivity activity = start();
        RecordedRequest update = request("/gameUpdate");
        assertEquals("1001", update.getRequestUrl().queryParameter("game_id"));
        // The value comes from PackageUtil.getVersionCode on the host package.
        assertEquals("3", update.getRequestUrl().queryParameter("version_code"));
        Dialog dialog = awaitDialog();
        assertEquals("发现新版本5，请更新后继续游戏", text(dialog, 0));
        view(dialog, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(stub.server.url("/download/1001.apk").toString(), intent.getDataString());
        // The update button leaves the dialog open, so the manager still reports it showing.
        assertTrue(SwGameUpdateManager.getInstance().isDialogShowing());
        SwGameUpdateManager.getInstance().dismissDialog();
        assertFalse(dialog.isShowing());
        // Not newer than the host: no dialog, and the callback gets 199.
        stub.server.shutdown();
        // A new server moves sw.server to its own port. Latest 3 is not above host 3, so no update
        // is offered.
        stub = new SwServerStub(3, 3);
        int[] backCode = {0};
        SwGameUpdateManager.getInstance().update(activity, (o, code) -> backCode[0] = code);
        await(() -> backCode[0] == 199);
        // Only the earlier update dialog has been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bindingModeFetchesBindingConfigThenUpdates() throws Exception {
        stub = new SwServerStub(3, 0);
        // Set before start so init takes the binding path.
        SwAuthBindingManager.IS_AUTH_AND_BINDING = true;
        prefs().edit().putString("auth_info", "19900101").commit();
        start();
        assertEquals("1001", request("/getBindingConfig").getRequestUrl().queryParameter("game_id"));
        assertNotNull(request("/gameUpdate"));
    }

    private static ExampleGameActivity start() {
        // setup runs onCreate through onResume, so init runs here.
        return Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        // This is the same file SharedPreferencesUtil uses, because the host context is this
        // application.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sw_sdk", Context.MODE_PRIVATE);
    }

    /** The next request to the path, skipping others. */
    private RecordedRequest request(String path) throws InterruptedException {
        RecordedRequest request;
        do {
            // Each wait lasts up to 10 s. Requests to other paths are consumed and dropped, so an
            // earlier path cannot be asked for after a later one.
            request = stub.server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("no request to " + path, request);
        } while (!request.getRequestUrl().encodedPath().equals(path));
        return request;
    }

    private static void submit(Dialog form, String name, String number) {
        ((EditText) view(form, 1)).setText(name);
        ((EditText) view(form, 2)).setText(number);
        // Indexes 1, 2 and 3 are the name field, number field and submit button, in
        // showAuthDialog's order.
        view(form, 3).performClick();
    }

    private static Dialog awaitDialog() throws InterruptedException {
        return awaitDialog(0);
    }

    /** Waits for a dialog beyond the first {@code before} shown ones. */
    private static Dialog awaitDialog(int before) throws InterruptedException {
        await(() -> ShadowDialog.getShownDialogs().size() > before);
        // The list holds every dialog shown in this test, in order and including dismissed ones,
        // so the index counts them all.
        return ShadowDialog.getShownDialogs().get(before);
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static View view(Dialog dialog, int index) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // Child 0 of the content view is the LinearLayout built by DialogUtil.show.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String text(Dialog dialog, int index) {
        return dialog == null ? "" : String.valueOf(((TextView) view(dialog, index)).getText());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling runs the work ResponseCallback and other code posted to the main looper,
            // which would otherwise never execute in the test.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
