/*
 * Activity that only forwards onCreate to its superclass, with no layout or behaviour of its own.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.os.Bundle;

public class BugReporter extends Activity {
    public static final String TAG = "BugReporter";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }
}
