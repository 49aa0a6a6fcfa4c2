/*
 * Dismiss listener that finishes the activity it holds whenever the dialog it is attached to is
 * dismissed, whatever closed it.
 */
package listeners;

import android.app.Activity;
import android.content.DialogInterface;

/** Finishes the activity when its dialog goes away. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    private final Activity activity;

    public DismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
