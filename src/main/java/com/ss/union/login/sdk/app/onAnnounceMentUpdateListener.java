package com.ss.union.login.sdk.app;

/**
 * Reports whether an announcement update succeeded, with an accompanying message.
 */
public abstract interface onAnnounceMentUpdateListener {
  public abstract void updateAnnounce(boolean success, String msg);
}
