/*
 * WorkManager job that blocks its worker thread on a latch while all WebView work is posted to the
 * main thread. doWork posts the setup, waits for the latch, posts the teardown, and then turns
 * delivered into the result.
 */
package com.rensania.app.conversation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.channel.BackgroundTask;
import app.channel.WebViewTask;

import java.util.concurrent.CountDownLatch;

/**
 * Sends the page's outbox in the background: a headless WebView on the page's origin
 * (BackgroundTask kind 10) runs the page until it reports its outbox state (OutboxWebViewClient
 * kind 1), then WebViewTask kind 6 tears the view down. Delivered ends in success, anything else
 * in a retry.
 */
public final class ConversationOutboxWorker extends Worker {
    public static final String ORIGIN = "origin";

    /** Released by the outbox state callback, a main-frame error, a gone renderer or a stop. */
    public final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Volatile because main-thread callbacks set it and doWork reads it on the worker thread after
     * the latch opens.
     */
    public volatile boolean delivered;
    /** Touched on the main thread only. */
    public WebView webView;

    public ConversationOutboxWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Handler main = new Handler(Looper.getMainLooper());
        // The WebView must be built on the main thread, hence the post; the origin comes from the
        // work input data.
        main.post(new BackgroundTask(this, 10, getInputData().getString(ORIGIN)));
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to the teardown, so the view is still
            // destroyed.
            Thread.currentThread().interrupt();
        }
        main.post(new WebViewTask(6, this));
        // A stop or a main-frame error releases the latch with delivered still false, which ends
        // in a retry.
        return delivered ? Result.success() : Result.retry();
    }

    @Override
    public void onStopped() {
        // Releasing the latch lets a cancelled doWork return and post the teardown instead of
        // waiting.
        latch.countDown();
    }
}
