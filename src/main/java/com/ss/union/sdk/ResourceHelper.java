package com.ss.union.sdk;

import com.ss.union.gamecommon.util.ResourcesId;

/**
 * Resource ids by name for SDK code; see {@link ResourcesId}.
 */
public class ResourceHelper {

    /** The id of string resource {@code name}, 0 if there is none. */
    public static int getStringId(String name) {
        return ResourcesId.inst().getId("string", name);
    }
}
