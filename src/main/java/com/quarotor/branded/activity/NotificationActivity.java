package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a push notification: hands the push extras to MainActivity and closes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity reads the push from these extras, under "com.parse.Data".
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Closes any screens above an existing MainActivity, so the push opens on the home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
