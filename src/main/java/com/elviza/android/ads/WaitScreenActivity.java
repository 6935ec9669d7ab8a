/*
 * Shows a full-screen wait layout that the back button cannot dismiss. It closes when the
 * CLOSE_WAIT_SCREEN broadcast arrives or after 10 seconds, whichever comes first. The receiver is
 * registered in onCreate and unregistered in onDestroy. The delayed close checks isActive first,
 * so it does nothing once the screen is already finishing or destroyed.
 */
package com.elviza.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;

public class WaitScreenActivity extends Activity {

    private static final String TAG = "WaitScreenActivity";
    public static final String ACTION_CLOSE_WAIT_SCREEN = "com.elviza.android.ads.CLOSE_WAIT_SCREEN";

    private void hideSystemUi() {
        // These flags are cleared by the system on the user's first touch, so the bars can
        // reappear while the screen is shown.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    @Override
    public void onBackPressed() {
        // Back press is disabled.
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE_WAIT_SCREEN));
        setContentView(R.layout.elviza_app_open_wait_screen);
        // Passing FLAG_FULLSCREEN as both value and mask turns on only that flag and leaves the
        // other window flags unchanged.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        hideSystemUi();

        // If the close event never arrives, force a close after 10 seconds.
        LVDOAdUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActive(WaitScreenActivity.this)) {
                    ChocolateLogger.w(TAG, "Wait screen time limit reached. Closing now.");
                    finish();
                }
            }
        }, 10_000L);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    private boolean isAlive() {
        try {
            // Any exception from these state checks is treated as not alive, so the timed close
            // then skips finish.
            return !this.isFinishing() && !this.isDestroyed();
        } catch (Exception e) {
            return false;
        }
    }

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static boolean isActive(WaitScreenActivity activity) {
        return activity.isAlive();
    }


}
