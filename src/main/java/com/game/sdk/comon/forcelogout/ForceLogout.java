/*
 * Watches a Firebase Realtime Database node for this app's key and, when the stored value asks for
 * it, opens ForceLogoutActivity over the stored activity; otherwise it clears the logout flag and
 * broadcasts a cancel. init must run before initFRB, because initFRB reads the database handle
 * that init stores. Each data change caches the parsed GameObj and runs forceOut, and onResume
 * replays that cached decision while the saved "key_force_logout" flag is false. exitGame clears
 * the flag, takes the database offline and ends the process.
 */
package com.game.sdk.comon.forcelogout;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.game.sdk.comon.config.GameConfigs;
import com.game.sdk.comon.sharePref.PrefManager;
import com.game.sdk.ui.other.ForceLogoutActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.safedk.android.utils.Logger;

public class ForceLogout {
    private static ForceLogout instance;
    private static String TAG = "ForceLogout";
    private DatabaseReference mDatabaseReference;
    private FirebaseDatabase mFirebaseDatabase;
    private ForceLogoutActivity mForceLogoutActivity;
    private Activity mActivity;
    private GameObj mGameObj;

    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static ForceLogout getInstance() {
        if (instance == null) {
            instance = new ForceLogout();
        }
        return instance;
    }

    public void init(Activity act) {
        if (act != null) {
            mActivity = act;
        }
        mFirebaseDatabase = FirebaseDatabase.getInstance();
    }

    /**
     * Does nothing unless the user is logged in and init has supplied an activity. The listener
     * stays attached, so every later change under ForceLogout/<app key> triggers another forceOut.
     */
    public void initFRB() {
        if (!GameConfigs.getInstance().isLogin()){
            return;
        }
        if (mActivity == null) {
            return;
        }
        mDatabaseReference = mFirebaseDatabase.getReference("ForceLogout");
        mDatabaseReference.child(GameConfigs.getInstance().getAppKey()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node or null value yields null, which leaves the cached object and the
                // screen unchanged.
                GameObj value = snapshot.getValue(GameObj.class);
                if (value != null) {
                    mGameObj = value;
                    Log.d(TAG, "isForce: " + value.getIsForce());
                    forceOut();

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                try {
                    Log.d(TAG, "error code" + error.getCode());
                    Log.d(TAG, "error message" + error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void disconnectFRB() {
        if (mDatabaseReference != null && mFirebaseDatabase != null) {
            mDatabaseReference.onDisconnect();
            mFirebaseDatabase.goOffline();
        }
    }

    /**
     * With isForce true, an explicit Intent opens ForceLogoutActivity, and the created instance
     * only supplies its class. Otherwise the flag is reset to false and other components are told
     * through the "cancel_force_logout" broadcast.
     */
    void forceOut() {
        if (mGameObj != null) {
            if (mGameObj.getIsForce()) {
                if (mForceLogoutActivity == null) {
                    mForceLogoutActivity = new ForceLogoutActivity();
                }
                ForceLogout.safedk_Activity_startActivity(mActivity, new Intent(mActivity, mForceLogoutActivity.getClass()));
            } else {
                PrefManager.saveBoolean(mActivity.getApplicationContext(), "key_force_logout", false);
                mActivity.sendBroadcast(new Intent("cancel_force_logout"));
            }
        }
    }

    public void exitGame() {
        try {
            PrefManager.saveBoolean(mActivity.getApplicationContext(), "key_force_logout", false);
            disconnectFRB();
            mActivity.finish();
            System.gc();
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A false flag, which is also the default when none was saved, lets the last received decision
     * run again; a true flag skips it.
     */
    public void onResume() {
        if (mActivity != null) {
            boolean isForce = PrefManager.getBoolean(mActivity.getApplicationContext(), "key_force_logout", false);
            if (!isForce) {
                forceOut();
            }
        }
    }

    /**
     * Logs a fixed trace line, then starts the activity unless the intent is null.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }


}
