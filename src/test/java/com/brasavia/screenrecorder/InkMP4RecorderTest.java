/*
 * Starts InkMP4Recorder "w1" under Robolectric and grants screen capture by answering the dialog
 * that ScreenShotActivity opens. It then checks RecorderInterface's state and the system's display
 * list, first while recording and again after stopping.
 */
package com.brasavia.screenrecorder;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;

import com.brasavia.host.ProjectionHost;
import com.brasavia.lib_common.utils.RxMediaProjection;
import com.brasavia.screenrecorder.recorder.RecorderInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording the screen to MP4 (InkMP4Recorder, as the host's `ink` command drives it): the capture
 * dialog, then the recorder for this Android version records the screen's virtual display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkMP4RecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs even when an assertion fails midway, so the "w1" recorder is closed after every
        // test.
        InkMP4Recorder.close("w1");
    }

    /** Answers yes to the capture dialog that the app's ScreenShotActivity opened. */
    private void allowCapture() {
        // Runs the main-thread work posted by startRecording, so the start of ScreenShotActivity
        // has been recorded before the list is drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = null;
        Intent next;
        // Drains every started activity and keeps the last ScreenShotActivity among them.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(RxMediaProjection.ScreenShotActivity.class.getName())) {
                asked = next;
            }
        }
        assertNotNull(asked);
        RxMediaProjection.ScreenShotActivity asker = Robolectric.buildActivity(RxMediaProjection.ScreenShotActivity.class, asked).setup().get();
        ProjectionHost.answer(asker, shadowOf(asker).getNextStartedActivityForResult().intent, true);
        // Lets the recorder handle the granted capture on the main thread before the test asserts
        // its state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Names of all displays the DisplayManager currently lists, including virtual ones, so a
     * recorder's display can be seen to appear and disappear.
     */
    private List<String> displays() {
        List<String> names = new ArrayList<>();
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            names.add(display.getName());
        }
        return names;
    }

    @Test
    public void recordsThroughTheRecorderForThisAndroidVersion() {
        IMP4Record recorder = InkMP4Recorder.getInstance("w1");
        recorder.startRecording();
        allowCapture();
        assertEquals(RecorderInterface.STATE_RECORDING, RecorderInterface.getInstance().getState());
        // ImageRecorderImlN, the recorder from Android 7 on, records into its "MainScreen" display
        assertTrue(displays().contains("MainScreen"));
        recorder.stopRecording();
        assertEquals(RecorderInterface.STATE_IDLE, RecorderInterface.getInstance().getState());
        // Stopping must also release the virtual display, not only reset the state.
        assertFalse(displays().contains("MainScreen"));
    }
}
