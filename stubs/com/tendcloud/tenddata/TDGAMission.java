/*
 * Stand-in for TalkingData's mission tracking (com.tendcloud.tenddata.TDGAMission): each mission
 * begin, completion and failure is written to the log.
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAMission {

    /** 回合开始. */
    public static void onBegin(String missionId) {
        Log.i(TalkingDataGA.TAG, "mission begin " + missionId + " " + TalkingDataGA.context());
    }

    /** 回合成功. */
    public static void onCompleted(String missionId) {
        Log.i(TalkingDataGA.TAG, "mission completed " + missionId + " " + TalkingDataGA.context());
    }

    /** 回合失败. */
    public static void onFailed(String missionId, String cause) {
        Log.i(TalkingDataGA.TAG, "mission failed " + missionId + " cause=" + cause + " " + TalkingDataGA.context());
    }
}
