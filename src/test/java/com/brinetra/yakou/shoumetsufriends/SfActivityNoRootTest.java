/*
 * Checks that launching the activity when root cannot be obtained ends in an alert dialog whose
 * message reports the root failure.
 */
package com.brinetra.yakou.shoumetsufriends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A phone without root: surefire runs this class alone, with no su on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class SfActivityNoRootTest {

    @Test
    public void noRootFails() {
        // setup() takes the activity through create, start and resume, so the dialog shown during
        // launch is already the latest one.
        Robolectric.buildActivity(SfActivity.class).setup();
        assertEquals("root権限の取得に失敗しました",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
