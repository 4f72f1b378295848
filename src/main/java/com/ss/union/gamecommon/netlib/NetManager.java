package com.ss.union.gamecommon.netlib;

import com.ss.union.gamecommon.util.NetworkUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs HTTP requests on background threads. Each request calls exactly one of
 * {@link RequestCallback#onSuccess(String)} / {@link RequestCallback#onError(HttpException)}
 * on that background thread; callers post to their own handlers.
 */
public class NetManager {

    private static final NetManager INSTANCE = new NetManager();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "NetManager-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    public static NetManager getInstance() {
        return INSTANCE;
    }

    /** GETs {@code url}. */
    public void get(final String url, final RequestCallback callback) {
        execute(url, null, callback);
    }

    /** POSTs {@code params} as an x-www-form-urlencoded form to {@code url}. */
    public void postWithParams(final String url, final List<NetParam> params, final RequestCallback callback) {
        execute(url, params, callback);
    }

    /** Runs one request on the pool: a GET when {@code params} is null, else a form POST. */
    private void execute(final String url, final List<NetParam> params, final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = params == null ? NetworkUtils.executeGet(Integer.MAX_VALUE, url)
                            : NetworkUtils.executePost(url, params);
                } catch (HttpException e) {
                    callback.onError(e);
                    return;
                } catch (RuntimeException e) {
                    callback.onError(new HttpException(String.valueOf(e)));
                    return;
                }
                callback.onSuccess(body);
            }
        });
    }
}
