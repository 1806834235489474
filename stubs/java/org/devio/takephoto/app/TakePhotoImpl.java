/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: starts the system
 * picker (ACTION_GET_CONTENT, several images when the limit allows) or the system camera
 * (ACTION_IMAGE_CAPTURE into the given file, handed over through a FileProvider), then on the
 * result copies picked content into files in the cache dir, crops to the asked aspect about the
 * centre, compresses when enabled, and reports a TResult of file paths. */
package org.devio.takephoto.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_PICK = 1001;
    private static final int REQUEST_CAPTURE = 1002;
    private static final String KEY_OUTPUT = "takephoto_output_uri";
    private static final String KEY_CROP = "takephoto_crop_options";
    private static final String KEY_LIMIT = "takephoto_limit";
    /** the app's FileProvider (manifest: <package>.fileprovider) shares the camera's output file */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private final TContextWrap contextWrap;
    private final TakeResultListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Uri outPutUri;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;
    private boolean showCompressDialog;
    private TakePhotoOptions takePhotoOptions;
    private int limit = 1;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.contextWrap = TContextWrap.of(activity);
        this.listener = listener;
    }

    @Override
    public void onPickMultiple(int limit) {
        this.cropOptions = null;
        pick(limit);
    }

    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        this.cropOptions = options;
        pick(limit);
    }

    /**
     * TakePhoto's own class opens its built-in album screen for multiple picks. This stub always
     * opens the system ACTION_GET_CONTENT picker and never reads takePhotoOptions. Here the limit
     * only switches EXTRA_ALLOW_MULTIPLE on, and any items beyond the limit are dropped when the
     * result comes back.
     */
    private void pick(int limit) {
        this.limit = Math.max(1, limit);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, this.limit > 1);
        start(intent, REQUEST_PICK, "没有可用的相册");
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        this.cropOptions = null;
        capture(outPutUri);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.cropOptions = options;
        capture(outPutUri);
    }

    private void capture(Uri outPutUri) {
        this.outPutUri = outPutUri;
        this.limit = 1;
        Activity activity = contextWrap.getActivity();
        Uri target = outPutUri;
        if ("file".equals(outPutUri.getScheme())) {
            try {
                target = FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_SUFFIX,
                        new File(outPutUri.getPath()));
            } catch (IllegalArgumentException e) {
                // not under a path the provider shares: hand the file Uri over as it is
                target = outPutUri;
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
        intent.setClipData(ClipData.newRawUri("output", target));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQUEST_CAPTURE, "没有可用的相机");
    }

    private void start(Intent intent, int requestCode, String failMsg) {
        try {
            contextWrap.getActivity().startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(null, failMsg);
        }
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
        this.showCompressDialog = showCompressDialog;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUTPUT);
            cropOptions = (CropOptions) savedInstanceState.getSerializable(KEY_CROP);
            limit = savedInstanceState.getInt(KEY_LIMIT, 1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUTPUT, outPutUri);
        outState.putSerializable(KEY_CROP, cropOptions);
        outState.putInt(KEY_LIMIT, limit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        final TImage.FromType fromType;
        if (requestCode == REQUEST_CAPTURE) {
            fromType = TImage.FromType.CAMERA;
            if (outPutUri != null) {
                uris.add(outPutUri);
            }
        } else {
            fromType = TImage.FromType.OTHER;
            if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount() && uris.size() < limit; i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            listener.takeFail(null, "没有获取到图片");
            return;
        }
        final ProgressDialog dialog = compressConfig != null && showCompressDialog
                ? ProgressDialog.show(contextWrap.getActivity(), null, "正在压缩照片...") : null;
        // files are copied, cropped and compressed off the main thread
        new Thread(() -> {
            ArrayList<TImage> images = new ArrayList<>();
            String error = null;
            try {
                for (Uri uri : uris) {
                    images.add(process(uri, fromType));
                }
            } catch (Exception e) {
                error = "图片处理失败: " + e;
            }
            final String msg = error;
            mainHandler.post(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (msg != null) {
                    listener.takeFail(TResult.of(images), msg);
                } else {
                    listener.takeSuccess(TResult.of(images));
                }
            });
        }, "takephoto").start();
    }

    private TImage process(Uri uri, TImage.FromType fromType) throws IOException {
        File file = toFile(uri);
        if (!file.isFile() || file.length() == 0) {
            throw new IOException("no image at " + uri);
        }
        TImage image = TImage.of(file.getAbsolutePath(), fromType);
        if (cropOptions != null && cropOptions.getAspectX() > 0 && cropOptions.getAspectY() > 0) {
            image.setOriginalPath(crop(file, cropOptions).getAbsolutePath());
        }
        if (compressConfig != null) {
            image.setCompressPath(compress(new File(image.getOriginalPath()), compressConfig).getAbsolutePath());
        }
        return image;
    }

    /**
     * A file:// Uri is used where it is; content is copied into the cache dir.
     */
    private File toFile(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Activity activity = contextWrap.getActivity();
        String ext = null;
        try {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
        } catch (RuntimeException ignored) {
            // a provider that cannot tell the type: the picture is taken as a jpg
        }
        File file = newCacheFile("pick", ext == null ? "jpg" : ext);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private File newCacheFile(String prefix, String ext) {
        File dir = new File(contextWrap.getActivity().getCacheDir(), "takephoto");
        dir.mkdirs();
        return new File(dir, prefix + "_" + System.nanoTime() + "." + ext);
    }

    /**
     * TakePhoto's own class crops on a crop screen, its own or another app's, where the user picks
     * the area. This stub shows nothing: it cuts the largest centred rectangle of the asked aspect
     * out of a copy decoded at about 2048 pixels on its longest side, and saves it as a JPEG at
     * quality 90.
     */
    private File crop(File source, CropOptions options) throws IOException {
        Bitmap bitmap = decode(source, 2048);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cropW = w;
        int cropH = w * options.getAspectY() / options.getAspectX();
        if (cropH > h) {
            cropH = h;
            cropW = h * options.getAspectX() / options.getAspectY();
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        File out = newCacheFile("crop", "jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return out;
    }

    private File compress(File source, CompressConfig config) throws IOException {
        Bitmap bitmap = decode(source, config.getMaxPixel() * 2);
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (config.getMaxPixel() > 0 && longest > config.getMaxPixel()) {
            float scale = (float) config.getMaxPixel() / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > config.getMaxSize() && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        File out = newCacheFile("compress", "jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bytes.writeTo(os);
        }
        return out;
    }

    /**
     * Decodes with a power-of-two sample size so the longest side stays near maxSide.
     */
    private Bitmap decode(File file, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sample = 1;
        while (maxSide > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("not an image: " + file);
        }
        return bitmap;
    }
}
