/*
 * Builds a Dorrevik client from each start's appId and appKey extras and calls its refreshToken on
 * one timer thread, once at once and then every ten minutes, until onDestroy cancels the timer.
 */
package com.dorrevik.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the saved member fresh while the player is signed in: refreshes its token at once, then on a timer.
 */
public class DjService extends Service {

    private static final long PERIOD = 10 * 60 * 1000;

    private Timer timer;
    /**
     * volatile because each start writes it on the main thread while the timer thread reads it, so
     * a later start takes effect at the next tick.
     */
    private volatile Dorrevik dorrevik;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dorrevik = new Dorrevik(intent.getStringExtra("appId"), intent.getStringExtra("appKey"));
        if (timer == null) {
            timer = new Timer("DjTimerTask");
            timer.scheduleAtFixedRate(new DjTimerTask(), 0, PERIOD);
        }
        // A restarted service gets its last intent again, so the extras are still there.
        return START_REDELIVER_INTENT;
    }

    private class DjTimerTask extends TimerTask {
        @Override
        public void run() {
            dorrevik.refreshToken(DjService.this, null);
        }
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
