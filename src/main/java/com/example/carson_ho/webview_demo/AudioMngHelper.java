package com.example.carson_ho.webview_demo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * 媒体音量（STREAM_MUSIC）的百分比调节：addVoice100/subVoice100 算出调大/调小一格后的百分比，
 * setVoice100 把百分比设置到系统音量.
 */
public class AudioMngHelper {

    private final AudioManager audioManager;

    public AudioMngHelper(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** 当前音量加一格后的百分比（最大 100）. */
    public int addVoice100() {
        int max = getMaxVolume();
        return Math.min(getVolume() + 1, max) * 100 / max;
    }

    /** 当前音量减一格后的百分比（最小 0）. */
    public int subVoice100() {
        int max = getMaxVolume();
        return Math.max(getVolume() - 1, 0) * 100 / max;
    }

    /** 按百分比设置媒体音量. */
    public void setVoice100(int percent) {
        int max = getMaxVolume();
        int volume = (int) Math.ceil(percent * max / 100.0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }
}
