/*
 * Registers a receiver for the "finishActivity" action in onCreate and unregisters it in
 * onDestroy, tying its life to the activity's. Each received intent goes to performBroadcast,
 * which finishes the activity on that action and which subclasses may override.
 */
package com.ralnevio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

/**
 * Base activity of the library's hosts: broadcasts sent to the app reach performBroadcast while the
 * activity exists.
 */
public abstract class CommonBaseActivity extends FragmentActivity {
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("finishActivity");
        // From API 33 a runtime receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out. Older releases have only the overload without
        // flags.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the receiver from firing on a destroyed
        // activity.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * A subclass that overrides this should call super to keep the finish-on-"finishActivity"
     * behaviour.
     */
    public void performBroadcast(Intent intent) {
        if ("finishActivity".equals(intent.getAction())) {
            finish();
        }
    }
}
