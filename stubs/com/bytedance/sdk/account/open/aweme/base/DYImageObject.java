// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): images to share.
package com.bytedance.sdk.account.open.aweme.base;

import java.util.ArrayList;

public class DYImageObject implements IMediaObject {
    /** Local file paths of the images. */
    public ArrayList<String> mImagePaths;
}
