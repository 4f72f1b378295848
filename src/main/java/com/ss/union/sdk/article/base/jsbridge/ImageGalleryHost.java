package com.ss.union.sdk.article.base.jsbridge;

import com.ss.union.sdk.article.base.data.ImageItem;

import java.util.List;

/**
 * Something that can show a list of images full screen, starting at index.
 */
public interface ImageGalleryHost {
    void showImageGallery(List<ImageItem> images, int index);
}
