package com.ss.union.gamecommon.netlib;

/**
 * Answer of a {@link NetManager} request: exactly one of the two methods is called, on the request's thread.
 */
public interface RequestCallback {

    void onError(HttpException e);

    void onSuccess(String result);
}
