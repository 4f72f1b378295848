package com.ss.union.image.request;

/**
 * How {@link com.ss.union.image.ImageLoader} shows a loaded image.
 */
public class ImageOptions {

    private boolean circleCrop;

    /** Crop the image to the largest centred circle. */
    public ImageOptions circleCrop() {
        circleCrop = true;
        return this;
    }

    public boolean isCircleCrop() {
        return circleCrop;
    }
}
