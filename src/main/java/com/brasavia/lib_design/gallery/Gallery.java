/*
 * Builder that opens ImageBrowseActivity. with() makes an instance, setImages and setPosition fill
 * in the values, and start() puts them in an Intent under KEY_IMAGES and KEY_POSITION.
 */
package com.brasavia.lib_design.gallery;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class Gallery {
    public static final String KEY_IMAGES = "KEY_IMAGES";
    public static final String KEY_POSITION = "KEY_POSITION";
    private Context context;
    private ArrayList<MultiImage> images;
    /**
     * Stays 0 when setPosition is never called.
     */
    private int position;

    private Gallery(Context context) {
        this.context = context;
    }

    public static Gallery with(final Context context) {
        return new Gallery(context);
    }

    public Gallery setImages(ArrayList<MultiImage> images) {
        this.images = images;
        return this;
    }

    public Gallery setPosition(int position) {
        this.position = position;
        return this;
    }

    public void start() {
        Intent starter = new Intent(context, ImageBrowseActivity.class);
        // A null list is passed through as is; the activity treats a missing or empty list as
        // nothing to show.
        starter.putParcelableArrayListExtra(KEY_IMAGES, images);
        starter.putExtra(KEY_POSITION, position);
        context.startActivity(starter);
    }

}
