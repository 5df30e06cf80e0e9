package com.ellarix.ilearnmore_campus.dialog;

import android.content.Context;

/**
 * Reminds a demo user of the full version with the offer of the day; confirming (cancel) starts
 * the upgrade.
 */
public final class ReminderDialog extends ExitDialog {

    public ReminderDialog(Context context, int offset, int suffixLength) {
        // offset is shown as today's discount, so 15 appears as 15%.
        super(context, "برای استفاده از همه امکانات، برنامه را به نسخه کامل ارتقا دهید."
                + "<br>تخفیف امروز: <b>" + offset + "%</b>");
        title = "نسخه کامل";
        firstButtonText = "ارتقا";
        secondButtonText = "بعدا";
    }
}
