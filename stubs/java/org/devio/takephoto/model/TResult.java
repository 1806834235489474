/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: the images one pick or
 * capture produced; getImage is the first of them. */
package org.devio.takephoto.model;

import java.util.ArrayList;

public class TResult {
    private ArrayList<TImage> images;
    private TImage image;

    public static TResult of(ArrayList<TImage> images) {
        TResult result = new TResult();
        result.images = images;
        result.image = images.isEmpty() ? null : images.get(0);
        return result;
    }

    public ArrayList<TImage> getImages() {
        return images;
    }

    public TImage getImage() {
        return image;
    }
}
