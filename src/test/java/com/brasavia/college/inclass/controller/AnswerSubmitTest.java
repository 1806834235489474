/*
 * Submits two files of random bytes with an answer JSON through AnswerSubmit to a ClassroomDevice,
 * after connecting as user 1. It checks that the device holds byte-identical copies in submit
 * order, logs MD5 matches, and then receives the answer. The device is started inside the test and
 * stopped in tearDown together with the connection. The completion callback sets a flag that
 * waitFor polls while advancing the main looper.
 */
package com.brasavia.college.inclass.controller;

import android.app.Activity;
import android.os.Looper;

import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.college.inclass.upload.BatchUpload;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.lib_common.multicast.DeviceFindWithIpListModel;
import com.brasavia.lib_common.multicast.MultiCastHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.GsonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A subject answer's pictures go over the classroom socket before the answer itself. */
@RunWith(RobolectricTestRunner.class)
public class AnswerSubmitTest {
    /**
     * Captures the device log so the test can wait for subscribed and check the upload lines.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ClassroomDevice device;

    @After
    public void tearDown() {
        NsConnectHelper.getInstance().destroyConnect();
        device.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms, advancing the looper clock each round so tasks posted to
        // the main thread run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static File picture(File dir, String name, int size, long seed) throws Exception {
        byte[] bytes = new byte[size];
        // A fixed seed makes each file's content repeatable, and the different seeds make the two
        // files differ.
        new Random(seed).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void twoPicturesAreUploadedInChunksThenTheAnswerIsSent() throws Exception {
        device = new ClassroomDevice(0, 0, new PrintStream(console, true, "UTF-8"));
        device.start();
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        UserHelper.setUserBean(user);
        NsConnectHelper.getInstance().connectLightClass(MultiCastHelper.convert(
                GsonUtil.json2Bean(device.announcement(), DeviceFindWithIpListModel.class)));
        waitFor(() -> console.toString().contains("subscribed"));

        File dir = Files.createTempDirectory("answer").toFile();
        File first = picture(dir, "a.jpg", 70000, 1); // three 32 KB chunks
        File second = picture(dir, "b.png", 1000, 2);
        NsUploadFile up1 = new NsUploadFile(first.getPath());
        NsUploadFile up2 = new NsUploadFile(second.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] done = {false};
        AnswerSubmit submit = new AnswerSubmit(activity, BatchUpload.instance());
        submit.execute(new JSONObject("{\"type\":\"cls\",\"sortid\":\"ra.saveworkanswer\",\"workid\":\"w2\"}"),
                Arrays.asList(up1, up2), () -> done[0] = true);
        waitFor(() -> done[0]);

        assertTrue(submit.isSubmitComplete());
        assertEquals(2, device.uploads().size());
        // Uploads are compared in submit order: index 0 is the copy of a.jpg and index 1 the copy
        // of b.png.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(device.uploads().get(0).toPath()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(device.uploads().get(1).toPath()));
        // The device stores the copy under the name that NsUploadFile assigned.
        assertEquals(up1.name, device.uploads().get(0).getName());
        String out = console.toString();
        assertTrue(out, out.contains("finished uploading " + up1.name + ": held, md5 matches"));
        assertTrue(out, out.contains("finished uploading " + up2.name + ": held, md5 matches"));
        // Waits separately for the answer message itself, matched by its workid.
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("\"workid\":\"w2\"")));
    }
}
