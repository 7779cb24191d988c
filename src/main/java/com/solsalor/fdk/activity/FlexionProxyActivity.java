package com.solsalor.fdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsalor.fdk.activity.event.InitFinishedEvent;
import com.solsalor.fdk.activity.event.PurchaseFinishedEvent;
import com.solsalor.fdk.eventbus.EventBus;
import com.safedk.android.utils.Logger;

/**
 * Acts as a trampoline: it starts the Intent passed in the "TARGET_INTENT" extra for a result,
 * then turns that result into an event on the shared EventBus and closes itself. The request code
 * selects which event is posted, and both events carry the start time read from the launching
 * extras.
 */
public class FlexionProxyActivity extends Activity {

    private long start;
    private String mode;

    /**
     * Only the result's extras Bundle travels with the purchase event, or null when no data came
     * back.
     */
    private void sendPurchaseFlowResultEvent(int resultCode, Intent data) {
        EventBus.getInstance().post(
                new PurchaseFinishedEvent(
                        start, resultCode, data != null ? data.getExtras() : null));
        finish();
    }

    private void sendStartupFlowResultEvent(int resultCode, Intent data) {
        EventBus.getInstance().post(
                new InitFinishedEvent(
                        start, mode, resultCode, data));
        finish();
    }

    /**
     * Any other request code posts nothing and leaves this activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7531: startup flow, 7331: purchase flow
        if (requestCode == 7531) {
            sendStartupFlowResultEvent(resultCode, data);
        } else if (requestCode == 7331) {
            sendPurchaseFlowResultEvent(resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching Intent must carry extras, because getExtras() is dereferenced without a
        // check. Without "FDK_REQUEST_CODE" the request code defaults to 7531, the startup flow.
        this.start = getIntent().getExtras().getLong("startupFlowStarted");
        this.mode = getIntent().getExtras().getString("startupFlowMode");
        Intent target = (Intent) getIntent().getExtras().get("TARGET_INTENT");
        int requestCode = getIntent().getIntExtra("FDK_REQUEST_CODE", 7531);

        if (target != null) {
            safedk_FlexionProxyActivity_startActivityForResult(this, target, requestCode);
        }
    }

    public static void safedk_FlexionProxyActivity_startActivityForResult(FlexionProxyActivity flexionProxyActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/solsalor/fdk/activity/FlexionProxyActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        flexionProxyActivity.startActivityForResult(intent, requestCode);
    }
}
