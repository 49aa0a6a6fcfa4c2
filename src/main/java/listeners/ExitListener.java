/*
 * Exit button handler that finishes this activity and those below it sharing its task affinity,
 * then kills the app's own process.
 */
package listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Process;

/** The dialog's exit button: ends the app. */
public final class ExitListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public ExitListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }
}
