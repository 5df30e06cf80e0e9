package com.ellarix.ilearnmore_campus.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

/**
 * A question with two buttons. The first, confirming button cancels the dialog, which every
 * caller's cancel listener treats as yes; the second only dismisses it.
 */
public class ExitDialog extends AlertDialog {
    /**
     * These are read in onCreate, so changes made after the dialog first shows do not appear.
     */
    public String title = "";
    public String firstButtonText = "بله";
    public String secondButtonText = "خیر";

    public ExitDialog(Context context, String message) {
        super(context);
        setMessage(Html.fromHtml(message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(title);
        setButton(BUTTON_POSITIVE, firstButtonText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel fires the caller's cancel listener. The back key also cancels, so it
                // counts as yes too.
                cancel();
            }
        });
        setButton(BUTTON_NEGATIVE, secondButtonText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // The buttons must be set before super.onCreate builds the dialog's views.
        super.onCreate(savedInstanceState);
    }
}
