/*
 * Polls an address once a second until it accepts a TCP connection, then notifies the listener
 * once. A Timer fires each tick, timerTick moves the work onto the UI thread and starts a
 * PingTask. The first successful ping sets ended and cancels the timer, and cancel does the same
 * without notifying.
 */
package com.belsaria.smartplugs.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class WaitTask {
    private final Activity activity;
    private final Timer timer;
    private InetSocketAddress address;
    private OnWaitListener listener;
    private boolean ended;

    public WaitTask(Activity activity) {
        this.activity = activity;
        this.timer = new Timer();
    }

    public void run(InetSocketAddress address, OnWaitListener listener) {
        this.address = address;
        this.listener = listener;

        // Ticks start immediately and repeat every 1000 ms. A cancelled Timer rejects new
        // schedules, so run works only until the first cancel.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(timerTick);
            }
        }, 0, 1000);
    }

    private Runnable timerTick = new Runnable() {
        public void run() {
            PingTask pingTask = new PingTask(address, new PingTask.OnPingListener() {
                @Override
                public void onPingEnded(boolean status) {
                    // Only the first answer ends the wait; pings still in flight, or after
                    // cancel, are ignored.
                    if (status && !ended) {
                        ended = true;
                        timer.cancel();
                        listener.onWaitEnded();
                    }
                }
            });

            // The thread pool executor lets a new ping start while earlier ones, which can take up
            // to 500 ms each, are still pending.
            pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    public void cancel() {
        ended = true;
        timer.cancel();
    }

    private Activity getActivity() {
        return this.activity;
    }

    public interface OnWaitListener {
        void onWaitEnded();
    }
}
