/*
 * Finishes itself at once in onCreate, so launching it displays nothing and returns.
 */
package com.unity3d.mycity.activities;

import android.app.Activity;
import android.os.Bundle;

public class JustReturnInvisibleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
