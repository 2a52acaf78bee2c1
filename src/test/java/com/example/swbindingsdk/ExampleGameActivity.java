/*
 * Shows the whole integration: onCreate calls init after super.onCreate, passing the activity
 * itself and game id 1001.
 */
package com.example.swbindingsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example: a game's first screen starts the SDK.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwAuthBindingManager.getInstance().init(this, "1001");
    }
}
