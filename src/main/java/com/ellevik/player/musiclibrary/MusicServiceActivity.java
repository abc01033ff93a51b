/*
 * Binds to the music service through MusicUtils and receives player and download broadcasts from
 * onStart to onStop. It passes those events to registered MusicEventListener objects. Listeners
 * are held by weak reference and keyed by class simple name, so a new listener of the same class
 * replaces the old one. Updates are passed on only while the service is bound. Each listener is
 * told about binding once: at registration if already bound, otherwise in onServiceConnected.
 */
package com.ellevik.player.musiclibrary;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import com.ellevik.player.classes.MusicUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class MusicServiceActivity extends ActionBarActivity implements ServiceConnection {
    /**
     * Token from bindToService. It is null from onStop until the activity rebinds.
     */
    private MusicUtils.ServiceToken mToken = null;
    private boolean ServiceBound = false;
    /**
     * Weak references do not keep listeners alive. Entries whose listener was collected stay in
     * the map and are skipped when events are passed on.
     */
    private HashMap<String, WeakReference<MusicEventListener>> mMusicListeners = new HashMap<String, WeakReference<MusicEventListener>>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The service is bound before super.onCreate, so the first onStart sees a token and does
        // not bind again.
        mToken = MusicUtils.bindToService(this, this);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStop() {
        super.onStop();

        // Undoes the registration made in onStart.
        unregisterReceiver(mTrackListListener);
        MusicUtils.unbindFromService(mToken);
        mToken = null;
        ServiceBound = false;
        // On a configuration change, MusicUtils.setNavigatingInside is called on both sides of the
        // background notification.
        if (isChangingConfigurations()) {
            MusicUtils.setNavigatingInside();
            MusicUtils.notifyForegroundStateChanged(this, false);
            MusicUtils.setNavigatingInside();
        } else
            MusicUtils.notifyForegroundStateChanged(this, false);
    }


    @Override
    public void onStart() {
        super.onStart();

        MusicUtils.notifyForegroundStateChanged(this, true);

        IntentFilter f = new IntentFilter();
        f.addAction("com.ellevik.player.ncs.metachanged");
        f.addAction("com.ellevik.player.ncs.queuechanged");
        f.addAction("com.ellevik.player.ncs.QWTO");
        f.addAction("com.ellevik.player.ncs.playstatechanged");
        f.addAction("com.ellevik.player.ncs.repeatmodechanged");
        f.addAction("com.ellevik.player.ncs.shufflemodechanged");
        f.addAction("com.ellevik.player.download.imagedownloaded");
        f.addAction("com.ellevik.player.download.artistimagedownloaded");
        f.addAction("com.ellevik.player.download.requested_imagedownloaded");
        registerReceiver(mTrackListListener, f);

        // Rebind if the connection was released in onStop
        if (mToken == null && !ServiceBound) {
            mToken = MusicUtils.bindToService(this, this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBound = true;
        // Listeners that registered before the connection existed are notified here.
        Iterator<WeakReference<MusicEventListener>> reflisteners = mMusicListeners.values().iterator();
        while (reflisteners.hasNext()) {
            WeakReference<MusicEventListener> reflistener = reflisteners.next();
            MusicEventListener listener = reflistener.get();
            if (listener != null)
                listener.dispatchServiceBound();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public boolean isServiceBound() {
        return ServiceBound;
    }


    private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                onDataUpdate(intent);
            }
        }
    };


    public void registerMusicListener(final MusicEventListener listener) {
        // A listener registering after the connection is notified at once, because
        // onServiceConnected will not run again for it.
        if (ServiceBound)
            listener.dispatchServiceBound();


        String key = listener.getClass().getSimpleName();
        mMusicListeners.remove(key);
        mMusicListeners.put(key, new WeakReference<MusicEventListener>(listener));
    }

    public void unregisterMusicListener(final MusicEventListener listener) {
        mMusicListeners.remove(listener.getClass().getSimpleName());
    }


    public void onDataUpdate(Intent intent) {
        // Broadcasts that arrive before the connection are dropped.
        if (ServiceBound) {
            String action = intent.getAction();
            Iterator<WeakReference<MusicEventListener>> reflisteners = mMusicListeners.values().iterator();
            while (reflisteners.hasNext()) {
                WeakReference<MusicEventListener> reflistener = reflisteners.next();
                MusicEventListener listener = reflistener.get();
                if (listener != null)
                    listener.dispatchDataUpdate(intent, action);
            }
        }


    }

    public interface MusicEventListener {
        void dispatchDataUpdate(Intent intent, String action);

        void dispatchServiceBound();
    }


}
