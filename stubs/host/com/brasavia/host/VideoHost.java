/*
 * The device's video parts that Robolectric lacks, done by the host. TextureView is not rendered
 * ("TextureView is not supported"): on a device the GPU renderer gives a laid-out TextureView its
 * SurfaceTexture and calls onSurfaceTextureAvailable; attachSurfaces() does that for the shown
 * TextureViews still without one (detaching the view later releases it as on a device). And the
 * device's H.264 decoder: ShadowMediaCodec's default codec has 512-byte buffers, too small for a
 * picture; installAvcDecoder() lists a pass-through "video/avc" decoder with room for one.
 */
package com.brasavia.host;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaCodec;

public final class VideoHost {
    private static final int AVC_BUFFER_SIZE = 1 << 20;

    private VideoHost() {
    }

    /** Gives the shown, laid-out TextureViews under view their surface; returns how many got one. */
    public static int attachSurfaces(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int count = 0;
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.isAttachedToWindow() && texture.getWidth() > 0 && texture.getSurfaceTexture() == null) {
                SurfaceTexture surface = new SurfaceTexture(false);
                texture.setSurfaceTexture(surface);
                if (texture.getSurfaceTextureListener() != null) {
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
                }
                count++;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += attachSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    /** Lists the H.264 decoder (Robolectric clears the list between tests). */
    public static void installAvcDecoder() {
        // Each output buffer holds its input's bytes unchanged, where a device's H.264 decoder
        // gives decoded pictures.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(AVC_BUFFER_SIZE,
                AVC_BUFFER_SIZE, (in, out) -> out.put(in)));
    }
}
