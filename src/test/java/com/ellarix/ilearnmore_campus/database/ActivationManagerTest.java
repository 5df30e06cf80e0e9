/*
 * Checks licence rules without the network. A stored response the server did not sign must keep
 * demo limits. scaleIndex must give the expected values, and isValidSerial must accept only
 * sixteen letters or digits, with or without dashes.
 */
package com.ellarix.ilearnmore_campus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellarix.ilearnmore_campus.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {

    @Test
    public void aResponseTheServerDidNotSignLeavesDemoMode() {
        // Drops any earlier singleton so this test builds a fresh ActivationManager on its own
        // application.
        AppTestSupport.reset();
        ActivationManager activation = ActivationManager.getInstance(RuntimeEnvironment.getApplication());
        // Right shape of three parts, but the third is not a signature that SERVER_KEY verifies,
        // so the full-licence prefix alone must not leave demo mode.
        activation.controller.putString("Activation", "FULL|learner@example.com|AAAAAAAA");
        assertFalse(activation.verifyResponse());
        assertTrue(activation.isFlagged());
        assertEquals(5, activation.getMaxAttempts());
        assertEquals(3, activation.getRetryCount());
    }

    @Test
    public void scaleIndexGivesEveryCallSiteItsValue() {
        // No reset is needed, because scaleIndex uses no stored state.
        ActivationManager activation = ActivationManager.getInstance(RuntimeEnvironment.getApplication());
        // Integer division truncates: 36 gives 16 / 8 = 2, and 268 gives 248 / 8 = 31.
        int[][] cases = {{20, 0}, {28, 1}, {60, 5}, {820, 100}, {36, 2}, {52, 4}, {84, 8}, {148, 16}, {268, 31}};
        for (int[] c : cases)
            assertEquals(c[1], activation.scaleIndex(c[0]));
    }

    @Test
    public void serialShapes() {
        assertTrue(ActivationManager.isValidSerial("ABCD1234EFGH5678"));
        assertTrue(ActivationManager.isValidSerial("abcd-1234-efgh-5678"));
        assertFalse(ActivationManager.isValidSerial("learner@example.com"));
        // Only three groups of four, while the pattern needs four.
        assertFalse(ActivationManager.isValidSerial("ABCD-1234-EFGH"));
    }
}
