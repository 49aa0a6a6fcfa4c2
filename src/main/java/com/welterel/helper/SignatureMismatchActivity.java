/*
 * Shows a non-cancelable security alert as soon as the activity is created, with a single exit
 * button; the exit and dismiss handlers each receive this activity.
 */
package com.welterel.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import listeners.DismissListener;
import listeners.ExitListener;

public final class SignatureMismatchActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because back and outside taps cannot cancel the dialog, its exit button is the only
        // action the user is offered.
        new AlertDialog.Builder(this)
            .setTitle("安全提示")
            .setMessage("应用可能损坏")
            .setCancelable(false)
            .setPositiveButton("退出", new ExitListener(this))
            .setOnDismissListener(new DismissListener(this))
            .show();
    }

    public static final int defaultCode = 0;
}
