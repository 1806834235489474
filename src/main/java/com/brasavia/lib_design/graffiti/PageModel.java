/*
 * Holds one page's state: a picture path, a note, pen settings and a list of strokes. The mode
 * checks compare penMode with the PEN, ERASER and NONE strings from PenConstant. A null or unknown
 * mode makes all three checks false.
 */
package com.brasavia.lib_design.graffiti;

import java.util.ArrayList;
import java.util.List;

public class PageModel {
    private String mPagePicPath;
    private String mPageNote;
    private String penColor;
    private String penMode;
    /**
     * Stays 0 until setPenWidth is called.
     */
    private int penWidth;
    /**
     * Created with the model and never replaced; getWBPath returns this same list, so callers add
     * strokes to it in place.
     */
    private List<WBPath> mStrokes = new ArrayList<>();

    public String getPagePicPath() {
        return mPagePicPath;
    }

    public void setPagePicPath(String mPagePicPath) {
        this.mPagePicPath = mPagePicPath;
    }

    public String getPageNote() {
        return mPageNote;
    }

    public void setPageNote(String mPageNote) {
        this.mPageNote = mPageNote;
    }

    public List<WBPath> getWBPath() {
        return mStrokes;
    }

    public String getPenColor() {
        return penColor;
    }

    public void setPenColor(String penColor) {
        this.penColor = penColor;
    }

    public String getPenMode() {
        return penMode;
    }

    public void setPenMode(String penMode) {
        this.penMode = penMode;
    }

    public int getPenWidth() {
        return penWidth;
    }

    public void setPenWidth(int penWidth) {
        this.penWidth = penWidth;
    }

    public boolean isNone() {
        return penMode != null && PenConstant.NONE.equals(penMode);
    }

    public boolean isPen() {
        return penMode != null && PenConstant.PEN.equals(penMode);
    }

    public boolean isEraser() {
        return penMode != null && PenConstant.ERASER.equals(penMode);
    }
}
