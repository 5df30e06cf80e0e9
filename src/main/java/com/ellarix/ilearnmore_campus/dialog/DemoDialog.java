package com.ellarix.ilearnmore_campus.dialog;

import android.content.Context;

/**
 * Usage help of the item guide; confirming (cancel) marks it as shown.
 */
public final class DemoDialog extends ExitDialog {

    public DemoDialog(Context context) {
        // Title and button texts are set after super and before showing, because ExitDialog
        // applies them in onCreate.
        super(context, "هر صفحه یک نکته تازه است. آن را بخوانید و با دکمه بالا به نکته بعدی بروید؛"
                + " پس از آخرین نکته، آزمون آغاز می‌شود. با لمس کلمه تلفظ آن پخش می‌شود.");
        title = "راهنما";
        firstButtonText = "متوجه شدم";
        secondButtonText = "بعدا";
    }
}
