package com.ss.union.gamecommon.util;

import android.annotation.SuppressLint;
import android.telephony.TelephonyManager;

/**
 * The phone's own number.
 */
public class ContactsUtil {

    /** The SIM's line-1 number ("" when unknown); throws SecurityException without phone-state permission. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getLocalMobile(TelephonyManager telephonyManager) {
        String number = telephonyManager.getLine1Number();
        return number == null ? "" : number;
    }
}
