package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to the audio service.
 */
final class PodcastAudioServiceConnection implements ServiceConnection {
    final Podcast5295 podcast;

    PodcastAudioServiceConnection(Podcast5295 podcast) {
        this.podcast = podcast;
    }

    /**
     * The menu is rebuilt, so "go to current track" follows the service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
        podcast.serviceBound = true;
        podcast.serviceBinding = false;
        podcast.invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        podcast.serviceBound = false;
        podcast.audioService = null;
    }
}
