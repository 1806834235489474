package com.brasavia.lib_common.takephoto;

import java.util.ArrayList;

/**
 * 选择照片
 */
public interface ImageObserver {
    /**
     * 选择图片
     *
     * @param isAlbum     是否是相册
     * @param resultCode  返回结果码
     * @param imagePaths: 返回图片path集合
     */
    void ImageResult(boolean isAlbum, int resultCode, ArrayList<String> imagePaths);
}
