package com.sonyericsson.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the music player app, which is not available here: a player over the tracks its
 * caller gives it. Nothing is decoded or heard; the position runs with the clock while playing.
 * next and prev wrap around the list (next on the last track goes to the first, prev on the first
 * to the last) and start the new track playing. A track that starts playing is announced with
 * ACTION_TRACK_STARTED, a pause with ACTION_PAUSED.
 */
public class PlaybackService extends Service {
    public static final String ACTION_TRACK_STARTED =
            "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";
    public static final String ACTION_PAUSED = "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED";

    /** One track of the list. */
    public static class Track {
        final String mTitle;
        final String mArtist;
        final int mAlbumId;
        final int mTrackId;
        final long mDuration;

        public Track(String title, String artist, int albumId, int trackId, long duration) {
            mTitle = title;
            mArtist = artist;
            mAlbumId = albumId;
            mTrackId = trackId;
            mDuration = duration;
        }
    }

    private final List<Track> mTracks = new ArrayList<Track>();
    private int mCurrent;
    private boolean mPlaying;
    /** Position when playback last started or paused. */
    private long mPosition;
    /** Clock time when playback last started. */
    private long mStartedAt;

    private final IPlayback.Stub mBinder = new IPlayback.Stub() {
        @Override
        public void play() {
            start();
        }

        @Override
        public void pause() {
            synchronized (mTracks) {
                if (mPlaying) {
                    mPosition = position();
                    mPlaying = false;
                    sendBroadcast(new Intent(ACTION_PAUSED));
                }
            }
        }

        @Override
        public void next() {
            skip(1);
        }

        @Override
        public void prev() {
            skip(-1);
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public long getDuration() {
            Track track = current();
            return track == null ? 0 : track.mDuration;
        }

        @Override
        public long getPosition() {
            return position();
        }

        @Override
        public String getTrackName() {
            Track track = current();
            return track == null ? null : track.mTitle;
        }

        @Override
        public String getArtistName() {
            Track track = current();
            return track == null ? null : track.mArtist;
        }

        @Override
        public int getAlbumId() {
            Track track = current();
            return track == null ? -1 : track.mAlbumId;
        }

        @Override
        public int getTrackId() {
            Track track = current();
            return track == null ? -1 : track.mTrackId;
        }
    };

    /** Replaces the list; the first track becomes current, paused at its start. */
    public void setTracks(Track... tracks) {
        synchronized (mTracks) {
            mTracks.clear();
            mTracks.addAll(Arrays.asList(tracks));
            mCurrent = 0;
            mPosition = 0;
            mPlaying = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Track current() {
        synchronized (mTracks) {
            return mTracks.isEmpty() ? null : mTracks.get(mCurrent);
        }
    }

    private long position() {
        synchronized (mTracks) {
            return mPlaying ? mPosition + SystemClock.elapsedRealtime() - mStartedAt : mPosition;
        }
    }

    private void start() {
        synchronized (mTracks) {
            Track track = current();
            if (track == null || mPlaying) {
                return;
            }
            mPlaying = true;
            mStartedAt = SystemClock.elapsedRealtime();
            sendBroadcast(new Intent(ACTION_TRACK_STARTED).putExtra("ALBUM_ID", track.mAlbumId)
                    .putExtra("TRACK_NAME", track.mTitle).putExtra("ARTIST_NAME", track.mArtist));
        }
    }

    private void skip(int step) {
        synchronized (mTracks) {
            if (mTracks.isEmpty()) {
                return;
            }
            mCurrent = (mCurrent + step + mTracks.size()) % mTracks.size();
            mPosition = 0;
            mPlaying = false;
            start();
        }
    }
}
