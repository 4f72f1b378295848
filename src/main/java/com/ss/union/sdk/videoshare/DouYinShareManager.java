/*
 * Keeps at most one share session for the whole process and passes calls through to it. startShare
 * creates the session lazily from the DTO's activity and reuses it on later calls. The getters
 * return null while no session exists. release tears the session down and clears the field, so the
 * next startShare builds a fresh one. The session and BdEntryActivity both call release when a
 * share ends.
 */
package com.ss.union.sdk.videoshare;

import android.os.Looper;
import android.os.Message;

import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.videoshare.callback.DouYinShareCallback;
import com.ss.union.sdk.videoshare.dto.DouYinShareDTO;

/**
 *
 * 一个项目只有唯一一个
 */

public class DouYinShareManager implements WeakHandler.IHandler {
    private static DouYinShareManager instance;
    private DouYinShareSession session;
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);

    public static DouYinShareManager getInstance() {
        if (instance == null) {
            synchronized (DouYinShareManager.class) {
                if (instance == null) {
                    instance = new DouYinShareManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void handleMsg(Message msg) {

    }

    /**
     * shareDto must be non-null. The session keeps the context it was first built with, so a later
     * share from another activity still uses the first activity's context for its receiver.
     */
    public synchronized void startShare(DouYinShareCallback callback, DouYinShareDTO shareDto) {
        if (session == null) {
            session = new DouYinShareSession(shareDto.activity);
        }
        session.share(callback, shareDto);
    }

    public DouYinShareCallback getCallback() {
        if (session == null) {
            return null;
        }
        return session.getCallback();
    }

    public DouYinShareDTO getShareDto() {
        if (session == null) {
            return null;
        }
        return session.getShareDto();
    }

    public void release() {
        if (session == null) { // 已经释放过（比如留在抖音的广播之后又收到分享结果）
            return;
        }
        session.release();
        // Clearing the field turns later release calls into no-ops. It also lets the next
        // startShare register a new receiver on a new session.
        session = null;
    }
}
