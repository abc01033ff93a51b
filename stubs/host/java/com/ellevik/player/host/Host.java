// Stand-in for the device's part under Robolectric, for tests and the start command; never shipped:
// the media provider and its scanner, MediaPlayer's knowledge of the files, and binding to the app's
// own service and handing it the app's start commands.
package com.ellevik.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public final class Host {

    private static int sStartId;

    private Host() {
    }

    /**
     * Registers the media provider for the authority "media" over musicFolder, lets MediaPlayer
     * open any MP3 (its length read from the file) and rescans a file on ACTION_MEDIA_SCANNER_SCAN_FILE.
     */
    public static void install(File musicFolder) {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        final MediaProviderStandIn provider = Robolectric.buildContentProvider(MediaProviderStandIn.class).create(info).get();
        provider.scan(musicFolder);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                provider.scanFile(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    /** Creates the app's service and hands its binder to the app's bindService(new Intent(ctx, cls)). */
    public static <T extends Service> ServiceController<T> bindService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        return controller;
    }

    /**
     * Hands the app's startService intents for service's class to it, as the system does, and runs
     * what they post; intents for other services are dropped.
     */
    public static void deliverStartCommands(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
            if (service.getClass().getName().equals(i.getComponent().getClassName()))
                service.onStartCommand(i, 0, ++sStartId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The saved state as the system hands it back after killing the app: written to bytes and read
     * again, so its strings come back as new objects.
     */
    public static Bundle restoredAfterKill(Bundle state) {
        Parcel p = Parcel.obtain();
        state.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        p.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(p);
        p.recycle();
        return restored;
    }

    // A path, file:// URI or content://media URI of an MP3 plays for the length mp3agic reads.
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
            Uri uri = Uri.parse(path);
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            } else if ("content".equals(uri.getScheme())) {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
                path = c.moveToFirst() ? c.getString(0) : null;
                c.close();
            }
            return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(path).getLengthInMilliseconds(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
