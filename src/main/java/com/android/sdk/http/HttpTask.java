/*
 * AsyncTask that sends one HttpRequest through HttpExecutor, as a GET or POST, on a shared fixed
 * thread pool. The HttpResponse goes to the callback on the main thread. Optional listeners are
 * notified before execution, at the start of the background work and on cancellation.
 */
package com.android.sdk.http;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 发起网络请求的异步任务
 */
public final class HttpTask extends AsyncTask<HttpRequest, Integer, HttpResponse> {

    // 根据提供的核数创建不同的线程池
    private static final ExecutorService executor;
    /**
     * The pool size is the core count capped at 20: 8 cores give 8 threads, and 32 cores give 20.
     */
    private static int poolSize = Runtime.getRuntime().availableProcessors();
    private final ResponseCallback responseCallback;
    private final boolean byPost;
    private PreExecuteListener preExecuteListener;
    private StartListener startListener;
    private CancelListener cancelListener;

    // 线程池数量不要超过20个
    static {
        if (poolSize >= 20) {
            poolSize = 20;
        }
        executor = Executors.newFixedThreadPool(poolSize);
    }

    /**
     * Field initializers run before the constructor body, so the constructor argument always
     * replaces this default.
     */
    private boolean waitForResult = true;

    public HttpTask(boolean byPost, ResponseCallback responseCallback, boolean waitForResult) {
        this.byPost = byPost;
        this.responseCallback = responseCallback;
        this.waitForResult = waitForResult;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (preExecuteListener != null) {
            preExecuteListener.onPreExecute();
        }
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        return executeRequest(params);
    }

    /**
     * Only params[0] is used; if none is given, null is passed to HttpExecutor.
     */
    protected HttpResponse executeRequest(HttpRequest... params) {
        if (startListener != null) {
            // Runs on the background thread, unlike the pre-execute and cancel listeners.
            startListener.onStart();
        }
        HttpRequest requestContent = null;
        if (params != null && params.length > 0) {
            requestContent = params[0];
        }
        if (byPost) {
            return HttpExecutor.post(requestContent, waitForResult);
        } else {
            return HttpExecutor.get(requestContent, waitForResult);
        }
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        handleResult(result);
    }

    /**
     * Runs on the main thread; AsyncTask calls it only when the task was not cancelled.
     */
    protected void handleResult(HttpResponse result) {
        super.onPostExecute(result);
        if (responseCallback != null) {
            responseCallback.onResponse(result);
        }
    }

    @Override
    protected void onCancelled() {
        // After cancellation AsyncTask calls this instead of onPostExecute, so the response
        // callback is not invoked.
        super.onCancelled();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * 启动异步任务执行网络请求
     */
    public AsyncTask<HttpRequest, Integer, HttpResponse> executeAsync(HttpRequest request) {
        // From Honeycomb on, tasks run in parallel on the shared pool; older versions use the
        // default AsyncTask execute. AsyncTask allows each instance to run only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return this.executeOnExecutor(executor, request);
        } else {
            return this.execute(request);
        }
    }

    public interface ResponseCallback {
        public void onResponse(HttpResponse response);
    }

    public interface PreExecuteListener {
        public void onPreExecute();
    }

    public interface StartListener {
        public void onStart();
    }

    public interface CancelListener {
        public void onCancel();
    }

}
