/*
 * Shows a message in a custom, non-cancelable AlertDialog built from the message_dialog layout and
 * closes it after a fixed delay. The constructor stores the message resource, callback and timeout
 * and creates a Handler on the calling thread. showMessageDialog inflates the layout, shows the
 * dialog and posts a timeout task. A dismiss listener removes that task, so the callback runs only
 * when the delay expires while the dialog is still the pending target.
 */
package com.solririo.browningtrailcam.defenderapp.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solririo.browningtrailcam.defenderapp.R;

/**
 * MessageDialog will show a non-cancelable Dialog with a message string. It is dismissed when
 * the timeout expires, and the callback is notified then.
 */
public class MessageDialog {
    private static final String TAG = "DialogPrompt";
    private Activity mActivity;
    private AlertDialog mMessageDialog;
    private MessageDialogCallback mCallback;
    private Handler mMessageDialogHandler;
    private long mTimeout;
    private int mMessage;

    /**
     * The message is a string resource ID, not text, and the timeout is in milliseconds.
     */
    public MessageDialog(Activity act, int message, MessageDialogCallback callback, long timeout) {
        mActivity = act;
        mMessage = message;
        mCallback = callback;
        mTimeout = timeout;
        mMessageDialogHandler = new Handler();
    }

    public void showMessageDialog() {

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflating with a null parent means the root layout parameters in message_dialog are not
        // applied; the window size is set below instead.
        final View dialoglayout = inflater.inflate(R.layout.message_dialog, null);
        TextView tv = (TextView) dialoglayout.findViewById(R.id.message_dialog_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MessageDialog);
        // setText with an int looks up the string resource, so mMessage must be a valid resource
        // ID.
        tv.setText(mMessage);
        builder.setView(dialoglayout);
        builder.setCancelable(false);
        mMessageDialog = builder.show();
        // Sizing the window to wrap its content and clearing its background leaves only the
        // inflated layout visible inside the MessageDialog style.
        mMessageDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mMessageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mMessageDialog.show();

        // Declared final so both the dismiss listener and the posted delay can refer to the same
        // task object, which removeCallbacks needs.
        final Runnable MessageTimeout = new Runnable() {

            public void run() {
                if (mMessageDialog.isShowing()) {
                    mMessageDialog.dismiss();
                }
                if (mCallback != null) {
                    mCallback.MessageDialogTimeout();
                }
            }
        };

        // Any dismissal, including the timeout task's own, cancels the pending task, so it cannot
        // fire a second time.
        mMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMessageDialogHandler.removeCallbacks(MessageTimeout);
            }
        });
        // For example, a timeout of 5000 dismisses the dialog and calls MessageDialogTimeout after
        // 5 seconds.
        mMessageDialogHandler.postDelayed(MessageTimeout, mTimeout);
    }


}
