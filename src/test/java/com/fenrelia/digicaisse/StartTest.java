/*
 * Checks without a back-office server that a new user reaches the login screen. The intent the
 * splash screen started must name ActivityLogin_, and building ActivityLogin_ from that intent
 * must give a screen with login and password fields.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newUserReachesTheLoginScreen() {
        SplashScreen_ splash = Robolectric.buildActivity(SplashScreen_.class).setup().get();
        // This is null if the splash screen started nothing, and the next line then fails.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityLogin_.class.getName(), next.getComponent().getClassName());

        ActivityLogin_ login = Robolectric.buildActivity(ActivityLogin_.class, next).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.editLogin));
        assertNotNull((EditText) login.findViewById(R.id.editPassword));
    }
}
