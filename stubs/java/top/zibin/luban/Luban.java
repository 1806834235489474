/* Stand-in for Luban (top.zibin.luban), which no registry serves: compresses images into a target dir as JPEG, scaled down by powers of two to at most 1280 px on the long side. */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;
    /** Numbers every result, so calls within one millisecond still name their files apart. */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private String targetDir;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(String path) {
        paths.add(path);
        return this;
    }

    /**
     * Without a target dir the results go to the app's cache dir.
     */
    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    /**
     * Compresses every loaded image synchronously, in order; a missing or undecodable source
     * fails the whole call.
     */
    public List<File> get() throws IOException {
        File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        List<File> results = new ArrayList<>();
        // Every image is compressed here; Luban returns files under its ignoreBy size, 100 KB by
        // default, unchanged.
        for (int i = 0; i < paths.size(); i++) {
            results.add(compress(paths.get(i), new File(dir, "luban_" + System.currentTimeMillis() + "_" + COUNT.getAndIncrement() + ".jpg")));
        }
        return results;
    }

    private static File compress(String path, File target) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("no image at " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longSide / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The EXIF orientation is not applied, unlike Luban, which turns JPEGs upright.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            bitmap.recycle();
        }
        return target;
    }
}
