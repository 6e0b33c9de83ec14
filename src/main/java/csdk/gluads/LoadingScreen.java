package csdk.gluads;

import android.app.Activity;
import android.app.ProgressDialog;

import csdk.gluads.util.Common;

/**
 * A plain progress dialog over the game while an offer wall is on its way.
 */
public class LoadingScreen {
    private volatile ProgressDialog mDialog;

    /** On the UI thread. */
    public void initialize(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        mDialog = dialog;
    }

    /** On the UI thread. */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    /** From any thread. */
    public void dismiss() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    public boolean isInitialized() {
        return mDialog != null;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
