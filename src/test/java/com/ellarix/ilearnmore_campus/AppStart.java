/*
 * A launch run without assertions. It routes traffic through ServiceStub, creates SplashActivity,
 * runs main-thread work posted over about two seconds, and prints every visible text in layout
 * order.
 */
package com.ellarix.ilearnmore_campus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servicestub.ServiceStub;

/**
 * Starts the app as its launcher does: SplashActivity in Robolectric, with the stand-in server
 * running and the phone-state permission granted, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        ServiceStub server = ServiceStub.start();
        server.useAsProxy();
        // Granted before setupActivity, so the permission is already in place while the activity
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Forty rounds of a 50 ms sleep followed by idling give background work about two seconds
        // to post results, and each round runs what was posted.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(splash.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Depth-first walk over the view tree, in child order.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so the output still shows which field it
            // is.
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
