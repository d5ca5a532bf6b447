/*
 * Shows a native Android alert dialog when the proxy layer asks for one, and reports which button
 * closed it. invokeMethod unpacks a colon-separated string into a title, a message and three
 * button labels, then hands an AlertDialogRunner to the UI thread, which builds and shows the
 * dialog. Each button's listener sends the "dismissed:" selector back through the proxy, with -1
 * for negative, 0 for neutral and 1 for positive.
 */
package com.drarovex.ui;

import android.content.DialogInterface;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.objcproxy.AbstractObjCProxy;
import com.drarovex.objcproxy.CallbackPayload;

public class AlertDialog extends AbstractObjCProxy {
    private static String TAG = "AlertDialog";

    public AlertDialog(long delegate) {
        super(delegate);
    }

    /**
     * methodName is only logged, so every call shows a dialog. The method returns null at once,
     * before the dialog appears, because the dialog is built later on the UI thread.
     */
    public String invokeMethod(String methodName, String param) {
        Log.v(TAG, " called from JavaProxy with methodName " + methodName);
        Log.v(TAG, " called from JavaProxy with methodName " + methodName + " param " + param);

        // param must split into at least five parts, in the order
        // title:message:negative:neutral:positive. A colon inside any field shifts the fields
        // after it, and fewer than five parts throws ArrayIndexOutOfBoundsException.
        String[] params = param.split(":");
        AlertDialogRunner dialogRunner = new AlertDialogRunner(params[0], params[1], params[2], params[3], params[4]);
        VerdeActivity.getActivity().runOnUiThread(dialogRunner);

        return null;
    }

    /**
     * Holds the five strings until the activity's UI thread runs it, so the dialog is built on
     * that thread.
     */
    private class AlertDialogRunner implements Runnable {

        String title;
        String message;
        String negativeButtonLabel;
        String neutralButtonLabel;
        String positiveButtonLabel;

        public AlertDialogRunner(String title, String message, String negativeButtonLabel, String neutralButtonLabel, String positiveButtonLabel) {
            this.title = title;
            this.message = message;
            this.negativeButtonLabel = negativeButtonLabel;
            this.neutralButtonLabel = neutralButtonLabel;
            this.positiveButtonLabel = positiveButtonLabel;
        }

        public void run() {
            showAlertDialog(title, message, negativeButtonLabel, neutralButtonLabel, positiveButtonLabel);
        }

        void showAlertDialog(String title, String message, String negativeButtonLabel, String neutralButtonLabel, String positiveButtonLabel) {
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(VerdeActivity.getActivity());

            alert.setTitle(title);
            alert.setMessage(message);

            // A label equal to the literal "(null)" leaves that button out; if all three are left
            // out, the dialog has no buttons.
            if (!negativeButtonLabel.equals("(null)")) {
                alert.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog.this.performSelector("dismissed:", new CallbackPayload(-1));
                    }
                    });
            }

            if (!neutralButtonLabel.equals("(null)")) {
                alert.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog.this.performSelector("dismissed:", new CallbackPayload(0));
                    }
                    });
            }

            if (!positiveButtonLabel.equals("(null)")) {
                alert.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog.this.performSelector("dismissed:", new CallbackPayload(1));
                    }
                });
            }

            alert.show();
        }

    }

    @Override public native String performSelector(long objcObject, String selector, String argument, boolean flag);
}
