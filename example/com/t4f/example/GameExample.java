/*
 * Drives billing through FlexionSDK, voice recording and playback through AudioRecordManager, and
 * the forced-logout check through ForceLogout, all on one game activity. Whenever the SDK starts
 * an activity, the run takes the started intent from the game's shadow, builds that activity and
 * feeds its result back before the next call. The billing startup is answered before initialize,
 * and the purchase is answered before consumePurchase. The main looper is idled wherever the SDK
 * posts work or timed playback.
 */
package com.t4f.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.game.sdk.comon.config.GameConfigs;
import com.game.sdk.comon.forcelogout.ForceLogout;
import com.game.sdk.ui.other.ForceLogoutActivity;
import com.solsalor.fdk.BillingAppActivity;
import com.solsalor.fdk.Item;
import com.solsalor.fdk.Purchase;
import com.solsalor.fdk.activity.FlexionProxyActivity;
import com.t4f.sdkpay.flexion.FlexionListener;
import com.t4f.sdkpay.flexion.FlexionSDK;
import com.t4f.utils.AudioRecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: one game activity calls every job of the SDK while this class plays the system's part
 * under Robolectric, answering each activity that the SDK starts. Every callback is printed on a line
 * of its own. Input, as system properties: example.items, example.item, example.payload, example.audio,
 * example.appKey; the stand-ins read billing.catalog and firebase.database.file.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** The proxy that the game started runs, and the stand-in billing app answers it. */
    private static void answerBilling(Activity game) {
        FlexionProxyActivity proxy = Robolectric.buildActivity(FlexionProxyActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The proxy hands its work on with startActivityForResult. That intent is what the billing
        // app is built from, and passing the same intent to receiveResult matches the answer to
        // the request.
        Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
        ShadowActivity app = shadowOf(Robolectric.buildActivity(BillingAppActivity.class, request).setup().get());
        // The billing app has set its result code and data by the end of setup. Delivering them
        // through the proxy completes the SDK flow and fires the listener.
        shadowOf(proxy).receiveResult(request, app.getResultCode(), app.getResultIntent());
    }

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String item = System.getProperty("example.item");
        // Starts the startup proxy, which answerBilling completes. Called before that answer,
        // initialize reports -1 instead of success.
        FlexionSDK.initAndSetUp(game);
        answerBilling(game);
        FlexionSDK.initialize(game, new FlexionListener() {
            @Override
            public void onInitCallBack(int code, String message, String callback) {
                print("onInitCallBack " + code + " " + message);
            }

            @Override
            public void onGetProductListCallBack(int code, String message, List<Item> items) {
                List<String> details = new ArrayList<>();
                // A null list is treated as empty, so a failed request prints [].
                for (Item each : items == null ? new ArrayList<Item>() : items) {
                    details.add(each.getId() + " " + each.getTitle() + " " + each.getPrice());
                }
                print("onGetProductListCallBack " + code + " " + message + " " + details);
            }

            @Override
            public void onBuyItemCallBack(int code, String message, Purchase purchase) {
                // purchase is null on a failed buy, which then prints only the code and message.
                print("onBuyItemCallBack " + code + " " + message
                        + (purchase == null ? "" : " " + purchase.getOrderId() + " " + purchase.getDeveloperPayload()));
            }
        });
        // example.items holds comma-separated item ids. Ids that the catalog lacks are left out of
        // the answer.
        FlexionSDK.getProductList(new ArrayList<>(Arrays.asList(System.getProperty("example.items").split(","))));
        FlexionSDK.buyItem(item, System.getProperty("example.payload"));
        // A buy of an item in the catalog reports its result only when this answer is delivered.
        answerBilling(game);
        FlexionSDK.consumePurchase(item);
        print("consumePurchase " + item + " done (it has no callback)");
        print("getPaymentChannel " + FlexionSDK.getPaymentChannel(game));

        // the microphone's recording lasts one second: the system knows the file as one second long
        String audio = System.getProperty("example.audio");
        // Keyed by the path that the recorder writes and the player reads, so both stop and
        // playback see 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioRecordManager.startRecording(game, audio, new AudioRecordManager.AudioRecordInterface() {
            @Override
            public void onRecordingFinished(boolean success, int code, String msg, float duration) {
                print("onRecordingFinished " + success + " " + code + " " + msg + " " + duration);
            }

            @Override
            public void onVolumeChanged(String volume) {
                print("onVolumeChanged " + volume);
            }
        });
        // No RECORD_AUDIO grant exists yet, so startRecording shows this explanation dialog
        // instead of recording.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("permission dialog: " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The OK click's work is posted to the main looper. Idling runs it, which starts the
        // permission activity taken below.
        shadowOf(Looper.getMainLooper()).idle();
        Activity request = Robolectric.buildActivity(AudioRecordManager.AudioRecordRequestPermissionActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(game).clearNextStartedActivities(); // the system's permission screen was shown
        // 2346 is the request code the permission activity asks with. A granted result here starts
        // the recording.
        request.onRequestPermissionsResult(2346, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // One second of main-looper time lets the recording's periodic volume reports run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AudioRecordManager.stopRecording();
        AudioRecordManager.playRecording(audio, () -> print("onPlayFinish"));
        // Playback of the 1000 ms file ends within this second, so onPlayFinish prints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AudioRecordManager.stopPlaying();

        // ForceLogout opens nothing while the game is logged out, and it looks up the database
        // entry under this app key.
        GameConfigs.getInstance().setLogin(true);
        GameConfigs.getInstance().setAppKey(System.getProperty("example.appKey"));
        ForceLogout.getInstance().init(game);
        ForceLogout.getInstance().initFRB();
        // The screen is started only when that entry's isForce is true; otherwise this is null.
        Intent screen = shadowOf(game).getNextStartedActivity();
        print("initFRB started " + screen);
        if (screen != null) {
            // Building the screen runs its onCreate, which sets key_force_logout to true.
            Robolectric.buildActivity(ForceLogoutActivity.class, screen).setup();
        }
        ForceLogout.getInstance().onResume();
        print("onResume started " + shadowOf(game).getNextStartedActivity());
    }
}
