/*
 * Exercises the discussion page and its live link. Setup starts a BackendServer from the seed and
 * points both the API and OSS endpoints at it. It then signs user 1 in over plain HTTP and sets
 * interaction 501 in ClassRoomGlobal, so the page opens already checked in. The picker flow is
 * driven by hand: the page's request is captured, ThirdImageActivity is built from it, and its
 * gallery result is faked with content URIs backed by in-memory bytes. That result is then fed
 * back to MainActivity. The last test counts how often DiscussLink opens against a bare socket
 * server that drops every connection.
 */
package com.brasavia.college.main.classroom.discuss;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.R;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.ClassRoomFragment;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.discuss.adapter.DiscussAdapter;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.takephoto.ThirdImageActivity;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discussion page against the backend stand-in, its OSS store at the saved OSS address; user 1
 * (张三) checked in with the seeded code ABC123 (interaction 501).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussFragmentTest {
    /**
     * Backend log output, checked to see that nothing was logged as stored when no post was sent.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0, "stubs/backend/seed.json", new PrintStream(console, true, "UTF-8"));
        backend.start();
        HttpPath.setUrl(backend.url());
        // Uploads go to the same server, so the image URLs in posts point back at it and read()
        // can fetch them.
        HttpPath.setOssEndpoint(backend.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        user.setSchoolid("1");
        UserHelper.setUserBean(user);
        // what a check-in does: the server's signIn, and the interaction id it answers
        read(backend.url() + "/api/signIn?code=ABC123&userId=1");
        ClassRoomGlobal.getInstance().setInteractiveId("501");
    }

    @After
    public void tearDown() {
        // The singleton outlives the test, so the id is cleared to keep later tests from starting
        // checked in.
        ClassRoomGlobal.getInstance().setInteractiveId(null);
        backend.stop();
    }

    private static byte[] read(String url) throws Exception {
        // Reads the whole body in 8 KB chunks until read returns -1. Try-with-resources closes the
        // stream even when reading throws.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * Same polling as the classroom tests: at most 250 rounds of 20 ms, about five seconds, each
     * draining the main looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** the main screen on its 讨论 tab; the page's root view */
    private static View openDiscuss(MainActivity activity) {
        View tab = byText(activity.findViewById(R.id.tab_indicator), "讨论");
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The discussion page is a child fragment of the classroom fragment, so it is reached
        // through both.
        return activity.findFragment(ClassRoomFragment.class).findChildFragment(DiscussFragment.class).getView();
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<DiscussModel> rows(View page) {
        // The adapter's data is the whole post list, whichever rows are laid out.
        return ((DiscussAdapter) ((RecyclerView) page.findViewById(R.id.mRecyclerView)).getAdapter()).getData();
    }

    private static int count(View page, int listId) {
        // Counts adapter items for any list by id; here it is used for the list of images picked
        // for sending.
        return ((RecyclerView) page.findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void postWithTwoImagesUploadsThenLists() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openDiscuss(activity);

        // ＋图片 opens the picker, which asks the system gallery; the gallery hands back two images
        page.findViewById(R.id.img_details_add).performClick();
        // Robolectric records the started intent instead of launching it, so ThirdImageActivity is
        // built here from that same intent.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ThirdImageActivity third = Robolectric.buildActivity(ThirdImageActivity.class, picker.intent).setup().get();
        // The picker in turn asks the system for ACTION_GET_CONTENT; that answer is faked below.
        Intent gallery = shadowOf(third).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Two byte arrays of different lengths, 5 and 6, so each uploaded file can be matched to
        // its source.
        byte[][] images = {{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, {(byte) 0xFF, (byte) 0xD8, 4, 5, 6, 7}};
        ClipData clip = null;
        for (int i = 0; i < images.length; i++) {
            Uri uri = Uri.parse("content://media/external/images/media/" + i);
            byte[] bytes = images[i];
            // The shadow content resolver serves each URI from its array, which is where the
            // picker reads the image bytes.
            shadowOf(third.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            // Several picked items arrive as ClipData: the first URI creates it and the rest are
            // added, giving two items.
            if (clip == null) {
                clip = new ClipData(null, new String[]{"image/*"}, new ClipData.Item(uri));
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(third).receiveResult(gallery, Activity.RESULT_OK, picked);
        // ThirdImageActivity finishes itself after handling the gallery result; the wait gives it
        // up to five seconds.
        waitFor(third::isFinishing);
        // Its result code and intent are passed back to MainActivity by hand, since the two built
        // activities are not linked.
        shadowOf(activity).receiveResult(picker.intent, shadowOf(third).getResultCode(), shadowOf(third).getResultIntent());
        assertEquals(2, count(page, R.id.rv_send_img));

        ((TextView) page.findViewById(R.id.edt_details_input)).setText("看看这两张图");
        page.findViewById(R.id.imv_message_send).performClick();
        waitFor(() -> rows(page).size() == 1);
        // After the post goes through, the image area is hidden and the text is cleared.
        assertEquals(View.GONE, page.findViewById(R.id.ll_send_img).getVisibility());
        assertEquals("", ((TextView) page.findViewById(R.id.edt_details_input)).getText().toString());

        // opened again, the page lists the post from the server, its images from the OSS store
        View again = openDiscuss(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = again.findViewById(R.id.mRecyclerView);
        waitFor(() -> rows(again).size() == 1);
        View row = list.getLayoutManager().findViewByPosition(0);
        // The user's own post shows 我 as its author.
        assertEquals("我", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("看看这两张图", ((TextView) row.findViewById(R.id.tv_discuss_content)).getText().toString());
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.mNineGridView)).getChildCount());
        List<String> urls = rows(again).get(0).getImgList();
        assertEquals(2, urls.size());
        for (int i = 0; i < 2; i++) {
            // Each URL starts with the server address and the OSS path, and its bytes equal the
            // source array at the same index, so the order is kept: first picked, first listed.
            assertTrue(urls.get(i), urls.get(i).startsWith(backend.url() + "/datedu/aliba/university/"));
            assertArrayEquals(images[i], read(urls.get(i)));
        }
    }

    @Test
    public void emptyPostIsNotSentAndImagesStopAtThree() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openDiscuss(activity);
        ((TextView) page.findViewById(R.id.edt_details_input)).setText("   ");
        page.findViewById(R.id.imv_message_send).performClick();
        assertEquals("请输入讨论内容", ShadowToast.getTextOfLatestToast());

        // one image picked, the picker then offers two more; with three, ＋图片 opens nothing
        for (int picked : new int[]{1, 2}) {
            page.findViewById(R.id.img_details_add).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            ThirdImageActivity.Builder builder = picker.intent.getParcelableExtra(ThirdImageActivity.BUILDER);
            // The picker's limit is three minus the images already held: 3 on the first round, 2
            // on the second.
            assertEquals(3 - count(page, R.id.rv_send_img), builder.getMaxSelectCount());
            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < picked; i++) {
                // Paths under the cache dir are named round_index, for example 2_1.jpg; the files
                // are never written.
                paths.add(new File(activity.getCacheDir(), picked + "_" + i + ".jpg").getPath());
            }
            // Answers the request directly with IMAGE_LIST, skipping the gallery step used in the
            // first test.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(ThirdImageActivity.IMAGE_LIST, paths));
        }
        assertEquals(3, count(page, R.id.rv_send_img));
        page.findViewById(R.id.img_details_add).performClick();
        // At three images, ＋图片 only shows a toast and starts no activity.
        assertEquals("最多只能选择3张图片！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Nothing was posted: no store line appears in the log, and the server lists no posts for
        // user 1.
        assertFalse(console.toString("UTF-8").contains("stored"));
        assertTrue(new String(read(backend.url() + "/api/getDiscussList?userId=1"), "UTF-8").contains("\"total\":0"));
    }

    @Test
    public void discussLinkStopsAndItsHeartbeatReopensAFailedOpen() throws Exception {
        // a server that takes each connection and drops it at once: every open of the link fails
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 takes any free port; the socket has a backlog of 50 and is bound to loopback
        // only.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Try-with-resources closes each accepted socket straight away, so each
                        // open of the link connects and then fails; the counter records the opens.
                        try (Socket socket = server.accept()) {
                            attempts.incrementAndGet();
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            acceptor.start();
            // DiscussLink is a singleton, so stopping it before the try ends matters for anything
            // that runs later.
            DiscussLink link = DiscussLink.getInstance();
            String url = "ws://127.0.0.1:" + server.getLocalPort() + "/discuss";

            // stopped, the link stays closed: no heartbeat opens it again
            link.startLink(url);
            waitFor(() -> attempts.get() == 1);
            // Gives the failed open time to be handled before the link is stopped.
            Thread.sleep(300);
            link.stopLink();
            // Thirty seconds of main-looper time cover any heartbeat scheduled there; the real
            // sleep lets a stray connect reach the server before the count is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Thread.sleep(500);
            // Still one attempt: once stopped, the link did not reopen.
            assertEquals(1, attempts.get());

            // started again, its first heartbeat finds the failed socket and opens the link again
            link.startLink(url);
            waitFor(() -> attempts.get() == 2);
            Thread.sleep(300);
            // Fifteen seconds of looper time let the first heartbeat fire, find the dropped socket
            // and reconnect, which is attempt 3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> attempts.get() == 3);
            // Stopped inside the try, so the link stops before the server socket closes.
            link.stopLink();
        }
    }
}
