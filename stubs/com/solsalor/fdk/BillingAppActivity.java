// Stand-in for the billing app's screen. It takes no payment: it answers the startup flow
// RESULT_OK and every purchase (an intent with an "itemId") RESULT_CANCELED, unpaid.
package com.solsalor.fdk;

import android.app.Activity;
import android.os.Bundle;

public class BillingAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(getIntent().hasExtra("itemId") ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
