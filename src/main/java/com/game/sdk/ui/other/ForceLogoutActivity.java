package com.game.sdk.ui.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.game.sdk.comon.forcelogout.ForceLogout;
import com.game.sdk.comon.sharePref.PrefManager;
import com.t4f.android.R;

/**
 * Tells the player that the account was logged out; its one button exits the game. While it is up
 * the key_force_logout flag is true, and the cancel_force_logout broadcast closes it.
 */
public class ForceLogoutActivity extends Activity {
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_logout);
        PrefManager.saveBoolean(getApplicationContext(), "key_force_logout", true);
        ContextCompat.registerReceiver(this, cancelReceiver, new IntentFilter("cancel_force_logout"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        findViewById(R.id.btn_exit_game).setOnClickListener(v -> ForceLogout.getInstance().exitGame());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }
}
