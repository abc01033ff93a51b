/*
 * Robolectric test of the crash path. It checks that a crash handed to ACRA posts exactly one
 * notification, and that its ticker, title and text match the app's strings. It then checks that
 * tapping the notification targets CrashReportDialog and resolves to an activity. Last, it builds
 * that activity and checks that the dialog it shows has the app's title string.
 */
package com.ellevik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /** A crash handed to ACRA as its handler hands an uncaught one (which would end the test's JVM). */
    @Test
    public void crashIsReportedByANotificationInTheAppsWordsThatOpensTheReportDialog() {
        Application app = RuntimeEnvironment.getApplication();
        ACRA.getErrorReporter().handleException(new RuntimeException("crash"));
        // Runs the tasks queued on the main looper, so work posted there is done before the
        // notification is checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification must have been posted.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(app.getString(R.string.crash_notif_ticker_text), n.tickerText.toString());
        // The title and text are read from the notification's extras, where Notification stores
        // them.
        assertEquals(app.getString(R.string.crash_notif_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.crash_notif_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping it opens ACRA's dialog, which the manifest declares.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap must target the dialog activity itself, checked by class name.
        assertEquals(CrashReportDialog.class.getName(), tap.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(tap, 0));
        // setup takes the activity through its start-up calls so that it shows its dialog, which
        // getLatestDialog then returns.
        Robolectric.buildActivity(CrashReportDialog.class, tap).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle().toString());
    }
}
