package com.brasavia.lib_common.oss;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.brasavia.backend.BackendServer;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.SPUtils;
import com.brasavia.lib_design.widget.CommonProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OSS downloads from the backend stand-in's object store, at the saved OSS address, and the
 * addresses of stored files.
 */
@RunWith(RobolectricTestRunner.class)
public class OssHelperTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private BackendServer backend;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0, "stubs/backend/seed.json", new PrintStream(console, true, "UTF-8"));
        backend.start();
        // A plain Activity, enough to host the CommonProgressView the download adds to its content
        // view.
        controller = Robolectric.buildActivity(Activity.class).setup().visible();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Clears the shared store so a saved OSS address does not carry into later tests.
        SPUtils.getInstance("COLLEGE").clear(true);
        backend.stop();
    }

    /**
     * Up to 250 rounds of 20 ms real sleep, each followed by running the main looper's pending
     * tasks, about 5 s before the final assert.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What the download shows and reports: "progress", "success" or the failure message. */
    private List<String> download(String key, String path) throws InterruptedException {
        List<String> events = new ArrayList<>();
        OssHelper.download(controller.get(), key, path, true, new OssDownloadListener() {
            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFailure(String msg) {
                events.add(msg);
            }
        });
        // Checked right after the call returns: the progress view must appear at once, not after
        // the download.
        assertTrue(progressShown());
        waitFor(() -> !events.isEmpty());
        return events;
    }

    private boolean progressShown() {
        // Only direct children of android.R.id.content are checked, which is where the progress
        // view is expected.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CommonProgressView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadReportsAFileThatCannotBeWrittenAndClosesItsProgress() throws Exception {
        HttpPath.setOssEndpoint(backend.url());
        HttpURLConnection put = (HttpURLConnection) new URL(backend.url() + "/" + HttpPath.OSS_BUCKET + "/notes/n.txt").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write("note".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
        // A fresh temporary directory, so the first download writes to a path that does not exist
        // yet.
        File dir = Files.createTempDirectory("oss").toFile();

        File saved = new File(dir, "n.txt");
        assertEquals("[success]", download("notes/n.txt", saved.getPath()).toString());
        assertEquals("note", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The progress view is removed once the success has been reported.
        assertFalse(progressShown());

        // The object is there, but its file would go under a file, not a folder.
        List<String> events = download("notes/n.txt", new File(saved, "n.txt").getPath());
        // A failed write reports exactly one failure, with no success alongside it.
        assertEquals(1, events.size());
        // The failure text is passed as the assertion message, so a wrong prefix shows the whole
        // message.
        assertTrue(events.get(0), events.get(0).startsWith("下载失败"));
        assertFalse(progressShown());
    }

    @Test
    public void storedFilesAreAddressedOverHttps() {
        // With no OSS address saved, a key is completed to the bucket's own OSS address.
        HttpPath.setOssEndpoint("");
        assertEquals("https://datedu.oss-cn-hangzhou.aliyuncs.com/avatar/1.jpg", HttpPath.addAliYunUrlIfNeed("avatar/1.jpg"));
    }
}
