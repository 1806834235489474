/* Stand-in for TakePhoto (org.devio.takephoto), which no registry serves: how images are
 * compressed: longest side at most maxPixel, JPEG at most maxSize bytes where quality allows. */
package org.devio.takephoto.compress;

import java.io.Serializable;

public class CompressConfig implements Serializable {
    private int maxPixel = 1200;
    private int maxSize = 100 * 1024;

    private CompressConfig() {
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public CompressConfig setMaxPixel(int maxPixel) {
        this.maxPixel = maxPixel;
        return this;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public static class Builder {
        public CompressConfig create() {
            return new CompressConfig();
        }
    }
}
