/*
 * Robolectric test of the topic detail screen against a MockWebServer. setUp writes a JSON data
 * file, serves it through StubServer, points HttpClient at the server and signs a user in. Each
 * test then opens the screen from its forward() Intent and waits for the topic's title. The tests
 * check the shown fields, which buttons each task status offers, where each button and goods row
 * leads, the permission request, the sign-in dialog and reloading on a SubjectEvent. Rewriting the
 * data file changes what the next reply contains.
 */
package com.rallabex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rallabex.common.activity.AbsActivity;
import com.rallabex.common.activity.LoginActivity;
import com.rallabex.common.event.SubjectEvent;
import com.rallabex.common.http.HttpClient;
import com.rallabex.live.activity.LiveAnchorActivity;
import com.rallabex.live.bean.LiveConfigBean;
import com.rallabex.main.R;
import com.rallabex.mall.activity.GoodsDetailActivity;
import com.rallabex.stubs.StubServer;
import com.rallabex.testing.Await;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubjectDetailActivityTest {

    /**
     * The exact permissions, in order, that the start button must request. answerPermissions
     * compares against them joined, and index 2 is the camera.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO", "android.permission.FOREGROUND_SERVICE"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private File dataFile;
    private ActivityController<SubjectDetailActivity> controller;
    private SubjectDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fixed UTC zone makes the formatted topic times, and so the expected text, the same on
        // every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        dataFile = File.createTempFile("app-server", ".json");
        writeData("L3", "录音直播实训");
        server.setDispatcher(new StubServer(dataFile));
        server.start();
        // The trailing slash from url("/") lets relative paths such as subject/getSubjectInfo
        // resolve under the server root.
        HttpClient.setUrl(server.url("/").toString());
        // A non-empty uid lets checkLogin() pass in every test until one signs out.
        signIn("42");
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before open() builds the screen.
        if (controller != null) {
            controller.destroy();
        }
        server.shutdown();
        dataFile.delete();
    }

    private void writeData(String learnId, String title) throws Exception {
        // Two goods. The grid test reads back the name, price and sale count of the second one,
        // g2.
        String goods = "[{\"id\":\"g1\",\"name\":\"面霜\",\"image\":\"\",\"price\":\"89.00\",\"sale_nums\":\"1200\"},"
                + "{\"id\":\"g2\",\"name\":\"口红\",\"image\":\"\",\"price\":\"159.00\",\"sale_nums\":\"860\"}]";
        // The given learnId gets a full topic with status 3, class 7 and two goods, while L0 is a
        // bare topic with status 0 and no goods. live_sdk holds two config blocks, and the start
        // test expects the android_tx bitrate of 1800, not the android block's 1200.
        String json = "{\"subjects\":{"
                + "\"" + learnId + "\":{\"title\":\"" + title + "\",\"desc\":\"说明\",\"time\":\"1767225600\",\"end_time\":\"1767834000\","
                + "\"target\":\"目标\",\"content\":\"大纲\",\"language\":\"zh\",\"class_id\":7,\"class_name\":\"美妆\","
                + "\"task_status\":3,\"type\":1,\"live_script\":\"脚本\",\"goods\":" + goods + "},"
                + "\"L0\":{\"title\":\"新课题\",\"time\":\"0\",\"end_time\":\"0\",\"task_status\":0,\"type\":1,\"goods\":[]}},"
                + "\"live_sdk\":{\"isshop\":1,\"liveban_title\":\"禁播\",\"live_sdk\":1,"
                + "\"android\":{\"bitrate\":1200,\"fps\":20},\"android_tx\":{\"bitrate\":1800,\"fps\":25}}}";
        Files.write(dataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void signIn(String uid) {
        // commit() writes synchronously, so the next checkLogin() already sees the change.
        // signIn(null) leaves no uid, which counts as signed out.
        app.getSharedPreferences(AbsActivity.SP_USER, 0).edit().putString(AbsActivity.KEY_UID, uid).commit();
    }

    /** Opens the screen from the Intent that forward() starts, and waits for the topic's title. */
    private void open(String learnId, String expectedTitle) throws Exception {
        // A plain activity is the caller. The Intent that forward() starts is then taken from the
        // application's started activities and used to build the real screen, so the screen gets
        // exactly the extras forward() sets, including taskId T1.
        SubjectDetailActivity.forward(Robolectric.setupActivity(Activity.class), learnId, "T1");
        controller = Robolectric.buildActivity(SubjectDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        // The reply is handled off the test thread, so the test polls until the title shows the
        // expected text.
        Await.until("the topic", () -> expectedTitle.equals(text(R.id.title)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Lays the goods grid out and returns the item at that position. */
    private View goodsItem(int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out at 1000 by 1000 makes the RecyclerView create its view holders,
        // which it does not do before a layout pass.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 1000);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Gives a reply that should change nothing the time to arrive and be handled. */
    private static void settle() throws InterruptedException {
        // A fixed wait lets the background reply arrive, then idling the main looper runs whatever
        // it posted. It is used where no visible change can be awaited.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Returns null when the click starts no activity, as in the signed-out test.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensTopicWithEveryFieldButtonsAndGoods() throws Exception {
        open("L3", "录音直播实训");

        assertEquals("说明", text(R.id.tv_desc));
        // The end is 1767834000 − 1767225600 = 608400 seconds, seven days and one hour, after the
        // start, which the two formatted times show.
        assertEquals("2026-01-01 00:00 至 2026-01-08 01:00", text(R.id.tv_time));
        assertEquals("目标", text(R.id.tv_target));
        assertEquals("大纲", text(R.id.tv_content));
        assertEquals("中文", text(R.id.tv_language));
        assertEquals("美妆", text(R.id.tv_class));
        assertEquals("已培训", text(R.id.tv_status));
        assertEquals("脚本", text(R.id.tv_live_script));
        // Status 3 hides the script button and shows both the relabelled start button and the
        // results button.
        assertEquals(View.GONE, visibility(R.id.tv_write_script));
        assertEquals(View.VISIBLE, visibility(R.id.tv_start));
        assertEquals("重新培训", text(R.id.tv_start));
        assertEquals(View.VISIBLE, visibility(R.id.tv_result));

        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View second = goodsItem(1);
        assertEquals("口红", ((TextView) second.findViewById(R.id.name)).getText().toString());
        // The second row shows the stub's price and sale_nums through the adapter's format
        // strings.
        assertEquals("¥159.00", ((TextView) second.findViewById(R.id.price)).getText().toString());
        assertEquals("已售860", ((TextView) second.findViewById(R.id.sale_num)).getText().toString());
    }

    @Test
    public void statusZeroOffersOnlyTheScriptWhichOpensTheEditor() throws Exception {
        open("L0", "新课题");
        // Status 0 offers only the script button.
        assertEquals(View.GONE, visibility(R.id.tv_start));
        assertEquals(View.GONE, visibility(R.id.tv_result));
        assertEquals(View.VISIBLE, visibility(R.id.tv_write_script));

        Intent intent = click(R.id.tv_write_script);
        assertEquals(ScriptEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("L0", intent.getStringExtra("learnId"));
        assertEquals("新课题", intent.getStringExtra("title"));
        // T1 is the taskId that open() passes to forward(), handed on unchanged to the editor.
        assertEquals("T1", intent.getStringExtra("taskId"));
    }

    @Test
    public void aNonZeroCodeLeavesTheScreenAsItWas() throws Exception {
        open("L3", "录音直播实训");
        // After this rewrite the data holds no L3 topic, and the screen must keep the title,
        // button label and goods it already shows.
        writeData("L9", "改过的标题");
        EventBus.getDefault().post(new SubjectEvent());
        // Two requests: the first load and the one the event triggers.
        Await.until("the second reply", () -> server.getRequestCount() == 2);
        settle();

        assertEquals("录音直播实训", text(R.id.title));
        assertEquals("重新培训", text(R.id.tv_start));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    private void answerPermissions(Intent request, int[] results) {
        // Checks that the screen asked for all five permissions in PERMISSIONS order, then returns
        // the answer as a result Intent carrying the permission names and results extras.
        assertEquals(String.join(",", PERMISSIONS), String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void startTrainingAsksForPermissionsThenOpensTheAnchorWithTheSelectedSettings() throws Exception {
        open("L3", "录音直播实训");

        // The system's answer, first with the camera denied, then with all granted.
        int[] answer = new int[PERMISSIONS.length];
        // PERMISSION_GRANTED is 0, so the zero-filled array grants everything except index 2, the
        // camera, which is set to denied.
        answer[2] = PackageManager.PERMISSION_DENIED;
        // The first click is answered with a denial, so nothing may open. The second click's
        // request is taken before any grant, so it still asks.
        answerPermissions(click(R.id.tv_start), answer);
        Intent request = click(R.id.tv_start);
        // The application gets the permissions before the second answer, which grants all of them.
        shadowOf(app).grantPermissions(PERMISSIONS);
        answerPermissions(request, new int[PERMISSIONS.length]);
        Intent[] started = new Intent[1];
        Await.until("the anchor screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        settle();
        // After the wait, another started activity would mean the denied answer also opened the
        // anchor screen.
        assertNull("opened after the denial too", shadowOf(app).getNextStartedActivity());

        Intent intent = started[0];
        assertEquals(LiveAnchorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("liveSdk", -1));
        // 1800 is the android_tx bitrate, so the screen used that block and not the android
        // block's 1200.
        assertEquals(1800, ((LiveConfigBean) intent.getSerializableExtra("liveConfig")).getBitrate());
        assertEquals(1, intent.getIntExtra("isShop", -1));
        assertEquals("禁播", intent.getStringExtra("banTitle"));
        assertEquals("L3", intent.getStringExtra("learnId"));
        // classId comes back as a Serializable Integer and is compared with 7.
        assertEquals(7, intent.getSerializableExtra("classId"));
        assertEquals("美妆", intent.getStringExtra("className"));
        assertEquals("录音直播实训", intent.getStringExtra("subjectTitle"));
    }

    @Test
    public void resultsOpenTheRecordList() throws Exception {
        open("L3", "录音直播实训");
        Intent intent = click(R.id.tv_result);
        assertEquals(LiveRecordListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("L3", intent.getStringExtra("learnId"));
    }

    @Test
    public void tappingAGoodsOpensItsDetail() throws Exception {
        open("L3", "录音直播实训");
        goodsItem(0).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("g1", intent.getStringExtra("goodsId"));
        // A tapped goods row passes type 0 to the detail screen.
        assertEquals(0, intent.getIntExtra("type", -1));
    }

    @Test
    public void signedOutTheDialogShowsAndItsConfirmClosesTheScreenForSignIn() throws Exception {
        open("L3", "录音直播实训");
        // Signs out after the screen is open, so the next tap meets the login check.
        signIn(null);

        // While signed out the tap starts no activity. It only adds the dialog, which appears once
        // the main looper is idled.
        assertNull(click(R.id.tv_result));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotLoginDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming the dialog finishes this screen as well as starting LoginActivity.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPostedSubjectEventReloadsTheTopic() throws Exception {
        open("L3", "录音直播实训");
        writeData("L3", "改过的标题");
        EventBus.getDefault().post(new SubjectEvent());
        // The same learnId now has a new title, so the reload the event triggers must show it.
        Await.until("the changed title", () -> "改过的标题".equals(text(R.id.title)));
    }
}
