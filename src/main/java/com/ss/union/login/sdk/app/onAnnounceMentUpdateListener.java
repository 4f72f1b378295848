/*
 * Callback reporting whether an announcement update succeeded, with a message.
 */
package com.ss.union.login.sdk.app;

public interface onAnnounceMentUpdateListener {
  void updateAnnounce(boolean success, String msg);
}
