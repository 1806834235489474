/*
 * Loads a URL into an ImageView with Glide, using shared options that show a loading image while
 * waiting and a failure image on error; circleLoad adds a circular crop.
 */
package com.brasavia.lib_common.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brasavia.lib_common.R;

public class ImageLoader {
    /**
     * Shared by every load; changing this object alters all later loads.
     */
    public static RequestOptions sBaseOptions = new RequestOptions()
            .placeholder(R.mipmap.img_loading)
            .error(R.mipmap.img_failed);

    public static void load(ImageView imageView, String url) {
        Glide.with(imageView).load(url)
                .apply(sBaseOptions)
                .into(imageView);
    }

    /**
     * Clones the shared options first so that circleCrop does not become part of the options plain
     * load uses.
     */
    public static void circleLoad(ImageView imageView, String url) {
        Glide.with(imageView).load(url)
                .apply(sBaseOptions.clone().circleCrop())
                .into(imageView);
    }
}
