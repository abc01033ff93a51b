/*
 * Sets up ACRA crash reporting for the whole process when the application starts. The annotation
 * picks notification mode, so a crash is announced by a notification and followed by a dialog with
 * a comment prompt and a confirmation toast, all worded from string resources.
 */
package com.ellevik.player;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
                buildConfigClass = Object.class,
                mailTo = "crashreports@app.example",
                resNotifTickerText = R.string.crash_notif_ticker_text,
                resNotifTitle = R.string.crash_notif_title,
                resNotifText = R.string.crash_notif_text,
                mode = ReportingInteractionMode.NOTIFICATION,
                resDialogText = R.string.crash_dialog_text,
                resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
                resDialogTitle = R.string.crash_dialog_title,
                resDialogOkToast = R.string.crash_dialog_ok_toast
               )
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        ACRA.init(this);
        super.onCreate();
    }
}
