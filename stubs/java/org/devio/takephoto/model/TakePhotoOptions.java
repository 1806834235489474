/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: picking options. */
package org.devio.takephoto.model;

import java.io.Serializable;

public class TakePhotoOptions implements Serializable {
    private boolean withOwnGallery;

    private TakePhotoOptions() {
    }

    /**
     * Asked for a built-in multi-picker; this stand-in has none, so the system picker is used
     * either way (with multiple selection allowed when more than one image may be picked).
     */
    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        public Builder setWithOwnGallery(boolean withOwnGallery) {
            options.withOwnGallery = withOwnGallery;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
