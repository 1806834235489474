/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: picking images from the
 * system gallery and taking one with the system camera, as ThirdImageActivity calls it. */
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

public interface TakePhoto {

    /**
     * Picks up to limit images from the gallery.
     */
    void onPickMultiple(int limit);

    void onPickMultipleWithCrop(int limit, CropOptions options);

    /**
     * Takes a photo with the camera into the file of outPutUri (a file:// Uri).
     */
    void onPickFromCapture(Uri outPutUri);

    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    void setTakePhotoOptions(TakePhotoOptions options);

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    /**
     * To be called from the activity's onActivityResult.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
