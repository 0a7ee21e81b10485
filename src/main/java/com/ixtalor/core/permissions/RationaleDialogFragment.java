/*
 * Shows a non-cancelable message dialog whose text and button labels come from the fragment
 * arguments built by toBundle. A positive click runs the listener set through
 * setOnConfirmClickListener, or opens the app's settings when no listener is present; a negative
 * click only closes the dialog. SupperPermissions creates it with the tips text and a single
 * positive label.
 */
package com.ixtalor.core.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixtalor.core.util.DeviceHelper;

public class RationaleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String KEY_RATIONALE_MESSAGE = "rationaleMessage";
    public static final String KEY_BUTTON_POSITIVE = "button_positive";
    public static final String KEY_BUTTON_NEGATIVE = "button_negative";


    public static Bundle toBundle(String tips, String positive) {
        return toBundle(tips, positive, null);
    }

    /**
     * The negative label may be null, as the two-argument form passes; onCreateDialog then turns
     * it into an empty string.
     */
    public static Bundle toBundle(String tips, String positive, String negative) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_RATIONALE_MESSAGE, tips);
        bundle.putString(KEY_BUTTON_POSITIVE, positive);
        bundle.putString(KEY_BUTTON_NEGATIVE, negative);
        return bundle;
    }

    private View.OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Missing arguments fall back to an empty bundle, so the message becomes null and both
        // labels become empty strings rather than failing.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;

        String message = bundle.getString(KEY_RATIONALE_MESSAGE);
        String positive = bundle.getString(KEY_BUTTON_POSITIVE) != null ? bundle.getString(KEY_BUTTON_POSITIVE) : "";
        String negative = bundle.getString(KEY_BUTTON_NEGATIVE) != null ? bundle.getString(KEY_BUTTON_NEGATIVE) : "";

        return createFrameworkDialog(message, positive, negative, this);
    }

    private AlertDialog createFrameworkDialog(String message, String positive, String negative, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // The fragment applies its own flag to the dialog when attached, so it is cleared as well.
        setCancelable(false);
        builder.setMessage(message);

        // Both buttons report to the same listener, which tells them apart by the which code.
        builder.setNegativeButton(negative, listener);
        builder.setPositiveButton(positive, listener);

        AlertDialog dialog = builder.show();

        // The buttons are read back only after show because AlertDialog creates them when it is
        // shown; both then get black text.
        Button button_positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button button_negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        button_positive.setTextColor(Color.BLACK);
        button_negative.setTextColor(Color.BLACK);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other code, including the negative button, does nothing here beyond the dialog
        // closing itself.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    listener.onClick(null);
                } else {
                    // Recreated without its listener: opens the app's settings, as every caller's does.
                    DeviceHelper.startCurrentApplicationSettingActivity(getActivity());
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
        }
    }

    /**
     * The listener is kept only in this instance and is lost if the fragment is recreated; the
     * positive button then opens the app's settings itself.
     */
    public void setOnConfirmClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

}
