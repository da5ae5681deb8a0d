package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.net.Uri;

/**
 * The listener interface for receiving serviceConnection events. on MediaPlayerServiceConnection.
 */
public interface MediaPlayerServiceConnectionListener {

    /**
     * Notifies when connection between ServiceConnection and
     * service is established or disconnected.
     * @param connected Indicates whether connection is established.
     */
    void onNotifyConnected(boolean connected);

    /**
     * Fired when album identifier is updated.
     * @param albumId New album identifier.
     */
    void onAlbumIdUpdated(int albumId);

    /**
     * Fired when artist name is updated.
     * @param artistName New artist name.
     */
    void onArtistNameUpdated(String artistName);

    /**
     * Fired when track duration is updated.
     * @param duration New track duration.
     */
    void onDurationUpdated(long duration);

    /**
     * Fired when playing state is updated.
     * @param playing Playing state.
     */
    void onPlayingStateUpdated(boolean playing);

    /**
     * Fired when playback position is updated.
     * @param trackPos New playback position.
     */
    void onPositionUpdated(long trackPos);

    /**
     * Fired when track name is updated.
     * @param trackName New track name.
     */
    void onTrackNameUpdated(String trackName);

    /**
     * Fired when track information is updated.
     * @param artistName Updated artist name.
     * @param trackName Updated track name.
     */
    void onTrackInfoUpdated(String artistName, String trackName);

    /**
     * Fired when track URI is updated.
     * @param trackUri Updated track URI.
     */
    void onTrackUriUpdated(Uri trackUri);

}
