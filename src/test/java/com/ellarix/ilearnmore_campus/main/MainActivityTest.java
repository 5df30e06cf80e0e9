package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.behindLicence();
    }

    @Test
    public void firstDayContinuesToPreTest() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AppTestSupport.idle();
        TextView button = main.findViewById(R.id.txtButtonTitle);
        assertEquals(main.getString(R.string.TEXT_CONTINUE), button.getText().toString());
        button.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PreTestActivity.class.getName(), next.getComponent().getClassName());
    }
}
