/*
 * The device's screen capture (MediaProjection), which Robolectric lacks, done by the host as the
 * system does it: the answer of the system's capture dialog (MediaProjectionManager
 * .createScreenCaptureIntent(); yes gives the projection token the app's getMediaProjection reads)
 * and the display server's part: while a virtual display made on that projection lives, the
 * screen's windows are drawn into its surface, ten frames a second, through a HardwareRenderer:
 * Robolectric's ImageReader takes no software canvas's frames (and always has an image to give,
 * blank until one is drawn); the surface of its android.media.MediaRecorder takes none at all.
 */
package com.brasavia.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.HardwareRenderer;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class ProjectionHost {
    private static final long FRAME_MS = 100;

    private ProjectionHost() {
    }

    /** Whether intent is the system's capture dialog. */
    public static boolean isCaptureDialog(Intent intent) {
        MediaProjectionManager manager = RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager.class);
        return intent != null && intent.getComponent() != null
                && intent.getComponent().equals(manager.createScreenCaptureIntent().getComponent());
    }

    /** The dialog's answer to the activity that started it for a result. */
    public static void answer(Activity asker, Intent dialog, boolean allow) {
        Intent data = null;
        if (allow) {
            mirrorDisplays();
            data = new Intent();
            data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection().asBinder());
        }
        shadowOf(asker).receiveResult(dialog, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The display service sees the virtual displays made on a projection and mirrors the screen into them. */
    private static void mirrorDisplays() {
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        IDisplayManager service = ReflectionHelpers.getField(global, "mDm");
        if (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof Mirrors) {
            return;
        }
        ReflectionHelpers.setField(global, "mDm", Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                new Class<?>[]{IDisplayManager.class}, new Mirrors(service)));
    }

    private static final class Mirrors implements InvocationHandler {
        private final IDisplayManager service;
        /** the mirrored displays' renderers (their surface as output) by the display's callback */
        private final Map<Object, HardwareRenderer> displays = new HashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        Mirrors(IDisplayManager service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String name = method.getName();
            VirtualDisplayConfig config = name.equals("createVirtualDisplay") ? (VirtualDisplayConfig) args[0] : null;
            // Only createVirtualDisplay is watched, using the size and surface it was given. A
            // display made without a surface and given one later through setVirtualDisplaySurface
            // stays blank here, and one changed through resizeVirtualDisplay keeps its first size;
            // the system's display server follows both changes.
            if (config != null && args[2] instanceof Projection && config.getSurface() != null && config.getSurface().isValid()) {
                HardwareRenderer renderer = new HardwareRenderer();
                renderer.setSurface(config.getSurface());
                displays.put(args[1], renderer);
                main.post(() -> frame(args[1], renderer, config.getWidth(), config.getHeight()));
            } else if (name.equals("releaseVirtualDisplay") && displays.containsKey(args[0])) {
                displays.remove(args[0]).destroy();
            }
            return result;
        }

        /** Draws the screen's windows, each at its place, into the display's surface, then the next frame. */
        private void frame(Object display, HardwareRenderer renderer, int width, int height) {
            if (displays.get(display) != renderer) {
                return;
            }
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(Color.BLACK);
            View screen = null;
            // The windows are drawn through a software Canvas, so anything a view shows only
            // through the GPU, such as a TextureView's frames, is missing from the mirror, though
            // the system's composition would include it.
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) {
                    continue;
                }
                if (screen == null) {
                    screen = window;
                    canvas.scale(width / (float) screen.getWidth(), height / (float) screen.getHeight());
                }
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                int save = canvas.save();
                if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                    canvas.translate(params.x, params.y);
                } else {
                    canvas.translate(at[0], at[1]);
                }
                window.draw(canvas);
                canvas.restoreToCount(save);
            }
            RenderNode node = new RenderNode("mirror");
            node.setPosition(0, 0, width, height);
            RecordingCanvas frame = node.beginRecording();
            frame.drawBitmap(picture, 0, 0, null);
            node.endRecording();
            renderer.setContentRoot(node);
            renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
            main.postDelayed(() -> frame(display, renderer, width, height), FRAME_MS);
        }
    }

    /** The system's projection token; stop ends its callbacks' projection. */
    private static final class Projection implements IMediaProjection {
        private final Binder binder = new Binder();
        private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        private boolean valid = true;

        Projection() {
            binder.attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void start(IMediaProjectionCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void stop() throws RemoteException {
            valid = false;
            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
                callback.onStop();
            }
            callbacks.clear();
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
