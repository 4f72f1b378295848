package com.ss.union.gamecommon.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
