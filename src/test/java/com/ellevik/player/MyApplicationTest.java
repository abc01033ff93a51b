package com.ellevik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void applicationStartsWithCrashReportsInNotificationMode() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertNotNull(ACRA.getErrorReporter());
        assertEquals(ReportingInteractionMode.NOTIFICATION, ACRA.getConfig().mode());
        assertEquals(app.getString(R.string.crash_notif_title), app.getString(ACRA.getConfig().resNotifTitle()));
    }
}
