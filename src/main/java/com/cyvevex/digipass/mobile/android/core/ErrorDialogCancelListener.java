/*
 * Cancel listener for the dialog built by ErrorDialogTask; cancelling the dialog rethrows the
 * shown error wrapped in an Error from the UI callback.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.content.DialogInterface;

final class ErrorDialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    private ErrorDialogTask owner;

    ErrorDialogCancelListener(final ErrorDialogTask errorDialogTask) {
        super();
        this.owner = errorDialogTask;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        throw new Error(this.owner.error);
    }
}
