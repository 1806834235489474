/*
 * Runs a TakePhoto session that either picks images from the album or captures one photo with the
 * camera, as set by a Builder passed in the launching Intent, and reports the resulting file
 * paths. getTakePhoto lazily creates the TakePhoto proxy and loads mBuilder, so it must run before
 * anything reads mBuilder; onCreate calls it first and then starts the pick. Results go out two
 * ways: to the static ImageObserver set by Builder.start(Context, ImageObserver), and as
 * IMAGE_LIST in the activity result for startActivityForResult callers. Permission checks pass
 * through invoke and resume in onRequestPermissionsResult.
 */
package com.brasavia.lib_common.takephoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brasavia.lib_common.utils.BitmapUtils;
import com.brasavia.lib_common.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;

/**
 * 第三方图片
 */
public class ThirdImageActivity extends Activity implements TakePhoto.TakeResultListener, InvokeListener {

    private static final String TAG = "ThirdImageActivity";
    /**
     * Intent extra key for the parceled Builder. IMAGE_LIST carries the ArrayList<String> of
     * original paths in the result Intent.
     */
    public static final String BUILDER = "BUILDER";
    public static final String IMAGE_LIST = "IMAGE_LIST";

    private TakePhoto takePhoto;
    /**
     * Kept only when a permission check returned WAIT, so the pending TakePhoto call can be
     * resumed after the user answers.
     */
    private InvokeParam invokeParam;
    private Builder mBuilder;

    /**
     * Static, so it outlives this activity and is shared by every instance. Only start(Context,
     * ImageObserver) assigns it; the other start overloads leave the previous value in place.
     */
    private static ImageObserver imageObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so TakePhoto can restore its state, and so mBuilder is read
        // from the Intent before isAlbum() is checked below.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        if (mBuilder.isAlbum()) {
            openAlbum();
        } else {
            takePhoto();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto must see the result first, because it turns camera, gallery and crop results
        // into takeSuccess, takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the grant result into a permission type. With the invokeParam stored by invoke,
        // the library can then continue or report the stalled call.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @NonNull
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // Binding through TakePhotoInvocationHandler makes TakePhoto calls pass through
            // invoke() for a permission check before they run.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        if (mBuilder == null) {
            // The BUILDER extra is required; without it mBuilder stays null and the isCompress()
            // call below throws.
            mBuilder = getIntent().getParcelableExtra(BUILDER);
        }
        // This block and the options below run on every getTakePhoto call, so compression and the
        // own-gallery option are reapplied each time. A zero maxSize or maxPixel keeps the
        // CompressConfig default, e.g. maxSize 0 with maxPixel 800 overrides only the pixel limit.
        if (mBuilder.isCompress()) {
            CompressConfig compressConfig = new CompressConfig.Builder().create();
            if (mBuilder.getMaxSize() != 0) {
                compressConfig.setMaxSize(mBuilder.getMaxSize());
            }
            if (mBuilder.getMaxPixel() != 0) {
                compressConfig.setMaxPixel(mBuilder.getMaxPixel());
            }
            takePhoto.onEnableCompress(compressConfig, mBuilder.isShowDialog());
        }
        TakePhotoOptions takePhotoOptions = new TakePhotoOptions
                .Builder()
                .setWithOwnGallery(true)
                .create();
        takePhoto.setTakePhotoOptions(takePhotoOptions);
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult res) {
        if (null != res && null != res.getImage()) {
            // Handled only when the result and its first image are present; otherwise nothing is
            // reported and the activity stays open.
            LogUtils.iTag(TAG, "takeSuccess：" + res.getImage().getOriginalPath() + " ,size=" + res.getImages().size());
            ArrayList<String> list = new ArrayList<>();
            // Empty original paths are dropped, so the list can be shorter than res.getImages().
            for (TImage image : res.getImages()) {
                if (!TextUtils.isEmpty(image.getOriginalPath())) {
                    list.add(image.getOriginalPath());
                }
            }
            if (imageObserver != null) {
                // The observer receives the paths after BitmapUtils.compressPaths, while the
                // result Intent below carries the original paths.
                imageObserver.ImageResult(mBuilder.isAlbum(), Activity.RESULT_OK, BitmapUtils.compressPaths(list, 200));
            }
            Intent intent = new Intent();
            intent.putExtra(IMAGE_LIST, list);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void takeFail(TResult result, String msg) {
        LogUtils.iTag(TAG, "takeFail:" + msg);
        // Failure and cancel report the same way: RESULT_CANCELED with null paths to the observer,
        // and a RESULT_CANCELED result with no data.
        if (imageObserver != null) {
            imageObserver.ImageResult(mBuilder.isAlbum(), Activity.RESULT_CANCELED, null);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void takeCancel() {
        LogUtils.iTag(TAG, "takeCancel");
        if (imageObserver != null) {
            imageObserver.ImageResult(mBuilder.isAlbum(), Activity.RESULT_CANCELED, null);
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // WAIT means a runtime permission request was just launched. Any other type is returned
        // for TakePhoto to act on at once.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * 打开相册
     */
    private void openAlbum() {
        // maxSelectCount defaults to 1, so selection is single unless the builder raises it.
        if (mBuilder.isCrop()) {
            getTakePhoto().onPickMultipleWithCrop(mBuilder.getMaxSelectCount(), getCropOptions());
        } else {
            getTakePhoto().onPickMultiple(mBuilder.getMaxSelectCount());
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        if (mBuilder.isCrop()) {
            // Each capture call gets a new file Uri from getImageUri for the camera to write into.
            getTakePhoto().onPickFromCaptureWithCrop(getImageUri(), getCropOptions());
        } else {
            getTakePhoto().onPickFromCapture(getImageUri());
        }
    }

    /**
     * 获取文件保存 路径
     */
    private Uri getImageUri() {
        File file;
        if (!TextUtils.isEmpty(mBuilder.getDir())) {
            // The file name is the current time in milliseconds, e.g. 123456 gives
            // <dir>/123456.jpg, or <external cache>/Pictures/123456.jpg when dir is null or empty.
            // Two calls in the same millisecond produce the same name.
            file = new File(mBuilder.getDir(), "/" + System.currentTimeMillis() + ".jpg");
        } else {
            file = new File(getExternalCacheDir(), "/Pictures/" + System.currentTimeMillis() + ".jpg");
        }
        // Missing parent folders are created so the camera can write the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return Uri.fromFile(file);
    }

    /**
     * 剪切配置
     */
    private CropOptions getCropOptions() {
        // Square 1:1 crop using TakePhoto's own crop screen.
        return new CropOptions.Builder().setAspectX(1).setAspectY(1).setWithOwnCrop(true).create();
    }

    /**
     * Parcelable launch settings, passed in the Intent under BUILDER and read back in
     * getTakePhoto; the setters return this for chaining. showDialog defaults to true and
     * maxSelectCount to 1; the other fields start at zero, false or null.
     */
    public static class Builder implements Parcelable {

        private int requestCode;
        private boolean compress;
        private boolean showDialog = true;//是否显示等待加载框
        private int maxSelectCount = 1;//多图选择
        private boolean album;
        private String dir; //设置文件保存 路径
        private boolean crop;    //是否需要裁剪
        private int maxSize;
        private int maxPixel;

        public Builder() {
        }

        /**
         * Stores the observer statically, then launches with startActivity, so this caller gets
         * results only through the observer callback, not an activity result.
         */
        public void start(Context context, ImageObserver iObserver) {
            imageObserver = iObserver;
            Intent intent = new Intent(context, ThirdImageActivity.class);
            intent.putExtra(BUILDER, this);
            context.startActivity(intent);
        }

        public int getRequestCode() {
            return requestCode;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public boolean isCompress() {
            return compress;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public int getMaxSelectCount() {
            return maxSelectCount;
        }

        public Builder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public boolean isAlbum() {
            return album;
        }

        public Builder setAlbum(boolean album) {
            this.album = album;
            return this;
        }

        public String getDir() {
            return dir;
        }

        public Builder setDir(String dir) {
            this.dir = dir;
            return this;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public int getMaxPixel() {
            return maxPixel;
        }

        public Builder setMaxPixel(int maxPixel) {
            this.maxPixel = maxPixel;
            return this;
        }

        public boolean isShowDialog() {
            return showDialog;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public boolean isCrop() {
            return crop;
        }

        public Builder setCrop(boolean crop) {
            this.crop = crop;
            return this;
        }

        /**
         * Launches for a result with requestCode, so the caller reads IMAGE_LIST in
         * onActivityResult. imageObserver is not changed here.
         */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, ThirdImageActivity.class);
            intent.putExtra(BUILDER, this);
            activity.startActivityForResult(intent, getRequestCode());
        }

        public void start(final Fragment fragment) {
            Intent intent = new Intent(fragment.getContext(), ThirdImageActivity.class);
            intent.putExtra(BUILDER, this);
            fragment.startActivityForResult(intent, getRequestCode());
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, with booleans stored as
         * bytes where non-zero means true. Changing the order in one method but not the other
         * shifts every later field.
         */
        protected Builder(final Parcel in) {
            requestCode = in.readInt();
            compress = in.readByte() != 0;
            showDialog = in.readByte() != 0;
            maxSelectCount = in.readInt();
            album = in.readByte() != 0;
            dir = in.readString();
            maxSize = in.readInt();
            maxPixel = in.readInt();
            crop = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(requestCode);
            dest.writeByte(this.compress ? (byte) 1 : 0);
            dest.writeByte(this.showDialog ? (byte) 1 : 0);
            dest.writeInt(this.maxSelectCount);
            dest.writeByte(this.album ? (byte) 1 : 0);
            dest.writeString(dir);
            dest.writeInt(maxSize);
            dest.writeInt(maxPixel);
            dest.writeByte(crop ? (byte) 1 : 0);
        }

        /**
         * Lets getParcelableExtra rebuild a Builder from the Intent.
         */
        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            @Override
            public Builder createFromParcel(final Parcel source) {
                return new Builder(source);
            }

            @Override
            public Builder[] newArray(final int size) {
                return new Builder[size];
            }
        };
    }

}
