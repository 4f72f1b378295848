// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): videos to share.
package com.bytedance.sdk.account.open.aweme.base;

import java.util.ArrayList;

public class DYVideoObject implements IMediaObject {
    /** Local file paths of the videos. */
    public ArrayList<String> mVideoPaths;
}
