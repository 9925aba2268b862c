/*
 * Runnable that UiUtils.showError posts to the UI thread; it shows the described error in an alert
 * dialog on the current activity and attaches the cancel listener.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.AlertDialog;

final class ErrorDialogTask implements Runnable {
    final Throwable error;

    ErrorDialogTask(Throwable error) {
        super();
        this.error = error;
    }

    @Override
    public final void run() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    DPMobileApplication.getActivity());
            alertDialogBuilder.setMessage(UiUtils.describeError(this.error));
            alertDialogBuilder.setOnCancelListener(new ErrorDialogCancelListener(this));
            alertDialogBuilder.show();
        } catch (Throwable t) {
            // If building the dialog fails, the failure is only described, which prints its stack
            // traces; the text is discarded.
            UiUtils.describeError(t);
        }
    }
}
