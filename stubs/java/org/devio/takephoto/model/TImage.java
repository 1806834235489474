/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: one picked or
 * captured image as a file path (cropped in place of the original when a crop was asked), and
 * its compressed copy when compression is on. */
package org.devio.takephoto.model;

import java.io.Serializable;

public class TImage implements Serializable {
    public enum FromType {
        CAMERA, OTHER
    }

    private String originalPath;
    private String compressPath;
    private FromType fromType;

    public static TImage of(String path, FromType fromType) {
        TImage image = new TImage();
        image.originalPath = path;
        image.fromType = fromType;
        return image;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    /**
     * null unless compression was on.
     */
    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public FromType getFromType() {
        return fromType;
    }
}
