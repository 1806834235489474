/*
 * Shrinks image files, draws a View into a Bitmap, and writes a Bitmap to a file. compress runs
 * compressPaths on the io scheduler. compressPaths passes each path to compressOne: it samples
 * down on decode, scales and rotates with scaleAndRotate using the EXIF angle from readDegree,
 * then lowers JPEG quality until the size fits. compressOne returns null for every case where the
 * original path should be kept.
 */
package com.brasavia.lib_common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片工具：压缩、截取 View、保存
 */
public final class BitmapUtils {

    private static final String TAG = "BitmapUtils";
    /** 压缩后长边的上限 */
    private static final int MAX_SIDE = 1920;
    private static final int MIN_QUALITY = 30;

    private BitmapUtils() {
    }

    /**
     * 在 io 线程压缩图片，见 {@link #compressPaths(List, int)}
     */
    public static Observable<List<String>> compress(List<String> paths, int ignoreKb) {
        // The cast widens the ArrayList result so fromCallable yields Observable<List<String>>.
        return Observable.fromCallable(() -> (List<String>) compressPaths(paths, ignoreKb))
                .subscribeOn(Schedulers.io());
    }

    /**
     * 逐张压缩（在调用线程执行）：不超过 ignoreKb 的图片原样返回路径；更大的缩到长边不超过 1920、
     * 按 EXIF 摆正，以递减的 JPEG 质量写到缓存目录 compress/ 下，尽量不超过 ignoreKb。
     * 无法解码的图片保留原路径。返回的列表与输入一一对应。
     */
    public static ArrayList<String> compressPaths(List<String> paths, int ignoreKb) {
        ArrayList<String> result = new ArrayList<>();
        if (paths == null) {
            return result;
        }
        File dir = new File(Utils.getApp().getCacheDir(), "compress");
        for (String path : paths) {
            // ignoreKb * 1024L is computed as a long to avoid int overflow; for example, 200
            // becomes 204800 bytes.
            String out = compressOne(path, ignoreKb * 1024L, dir);
            result.add(out == null ? path : out);
        }
        return result;
    }

    private static String compressOne(String path, long maxBytes, File dir) {
        File src = new File(path);
        // A missing file, or one already within the size limit, returns null so the caller keeps
        // the original path.
        if (!src.isFile() || src.length() <= maxBytes) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // inSampleSize doubles while the halved long side is still at least 1920. Example:
        // 4000x3000 gives sample 2 (4000/2 = 2000 >= 1920), then stops because 4000/4 = 1000; the
        // decoded 2000x1500 is then scaled to 1920 in scaleAndRotate.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        bitmap = scaleAndRotate(bitmap, readDegree(path));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        // Quality steps 90, 80 down to 30 and stops there even if the bytes still exceed maxBytes,
        // so a file can end up larger than ignoreKb.
        while (bos.size() > maxBytes && quality > MIN_QUALITY) {
            quality -= 10;
            bos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        // The encoded bytes are already in bos, so the bitmap can be freed before the file is
        // written.
        bitmap.recycle();

        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The current time plus the path's hash keeps repeated compressions of one path from
        // overwriting each other.
        File out = new File(dir, System.currentTimeMillis() + "_" + Math.abs(path.hashCode()) + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bos.writeTo(os);
            return out.getAbsolutePath();
        } catch (IOException e) {
            LogUtils.eTag(TAG, "compress " + path + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Only the three plain rotations map to an angle; mirrored orientations, a missing tag, or an
     * EXIF read error all give 0.
     */
    private static int readDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static Bitmap scaleAndRotate(Bitmap bitmap, int degree) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A scale below 1 is applied only when the long side is still over 1920.
        float scale = longSide > MAX_SIDE ? (float) MAX_SIDE / longSide : 1f;
        if (degree == 0 && scale == 1f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // postScale then postRotate: the scale is applied first and the rotation after it.
        matrix.postScale(scale, scale);
        matrix.postRotate(degree);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same instance when nothing changes, and that one must not
        // be recycled.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * 把 View 当前的内容画到一张新的可修改 Bitmap 上（须在主线程调用）。
     */
    public static Bitmap getCacheBitmapFromView(View view) {
        // createBitmap throws for a zero width or height, so an unmeasured view gets a 1x1 bitmap.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the scroll offset puts the visible part of a scrolled view at the bitmap's
        // origin.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 保存 Bitmap 到文件：扩展名为 png 时存 PNG，否则存 JPEG（质量 100）。会创建父目录。
     */
    public static boolean saveFile(Bitmap bitmap, String filePath) {
        if (bitmap == null || bitmap.isRecycled() || !FileUtils.createOrExistsFile(filePath)) {
            return false;
        }
        // The extension check ignores case, and any extension other than png, including none,
        // gives JPEG.
        Bitmap.CompressFormat format = "png".equalsIgnoreCase(FileUtils.getExtFromFileName(filePath))
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream os = new FileOutputStream(filePath)) {
            return bitmap.compress(format, 100, os);
        } catch (IOException e) {
            LogUtils.eTag(TAG, "saveFile " + filePath + " " + e.getMessage());
            return false;
        }
    }
}
