package com.ss.union.sdk.article.base.util;

import android.content.Context;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToolUtils;

/**
 * App level helpers: the message for a server error code and the installed-app check.
 */
public class AppUtils {

    /**
     * The string resource describing an error code of the SDK's requests: -1 is a transport
     * failure, 1 an expired login, 3 a wrong SMS code, 5 an invalid login, 7 a number that is
     * already registered; any other code gets the general message. The one code-to-message table
     * of the SDK.
     */
    public static int getErrorMessageRes(int code) {
        String name;
        switch (code) {
            case -1:
                name = "ss_error_network";
                break;
            case 1:
                name = "ss_error_session_expired";
                break;
            case 3:
                name = "ss_error_sms_code";
                break;
            case 5:
                name = "ss_error_login_invalid";
                break;
            case 7:
                name = "ss_error_mobile_registered";
                break;
            default:
                name = "ss_error_unknown";
                break;
        }
        return ResourcesId.inst().getId("string", name);
    }

    /**
     * True when pkg is installed; see ToolUtils.isInstalledApp. The callers pass no class name
     * (null).
     */
    public static boolean isAppInstalled(Context context, String pkg, String className) {
        return ToolUtils.isInstalledApp(context, pkg);
    }
}
