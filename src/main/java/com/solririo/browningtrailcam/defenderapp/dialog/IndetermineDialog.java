/*
 * Shows a spinning progress dialog that the user cannot cancel and arms a delayed task on a
 * Handler to guard it. If the dialog is still open when the delay ends, the task closes it and
 * reports the timeout to the callback. Closing the dialog earlier, through removeIndetermineDialog
 * or otherwise, removes the pending task in the dismiss listener, so the callback is reached only
 * from the timeout path.
 */
package com.solririo.browningtrailcam.defenderapp.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * IndetermineDialog will show ProgressDialog which can not cancel by user and it will call timeout
 * listener if no one can dismiss it
 */
public class IndetermineDialog {
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private long mTimeout;
    private Handler mProgressDialogHandler;
    private IndetermineDialogCallback mCallback;
    private int mMessage;

    public IndetermineDialog(Activity act, int message, IndetermineDialogCallback callback,
                             long timeout){
        mActivity = act;
        mMessage = message;
        mCallback = callback;
        mTimeout = timeout;
        // The Handler binds to the Looper of the constructing thread, so construct this on a
        // thread that has one, normally the UI thread where the dialog also runs.
        mProgressDialogHandler = new Handler();
    }

    /**
     * Builds a new ProgressDialog on each call, replacing the previous reference, and must run
     * before removeIndetermineDialog, which reads that reference.
     */
    public void showIndetermineDialog(){
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getResources().getString(mMessage));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The isShowing check keeps the timeout from dismissing a dialog that has already been
        // closed.
        Runnable progressTimeout = new Runnable(){
            public void run(){
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                if(mCallback != null){
                    mCallback.IndetermineDialogTimeout();
                }
            }
        };

        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mProgressDialogHandler.removeCallbacks(progressTimeout);
            }
        });
        // The delay is in milliseconds, so a timeout of 10000 closes the dialog after 10 seconds
        // unless it is dismissed first.
        mProgressDialogHandler.postDelayed(progressTimeout, mTimeout);
    }

    /**
     * Closes the dialog without calling the callback, because the dismiss listener removes the
     * pending timeout task.
     */
    public void removeIndetermineDialog(){
        if(mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }
}
