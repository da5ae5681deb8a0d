package com.sonyericsson.advancedwidget.music.serviceconnection;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.sonyericsson.advancedwidget.music.Worker;
import com.sonyericsson.music.IPlayback;

/**
 * A class that handles connection to the media player logic and facilitates sending of actions
 * and receiving of events with listener settings. Actions and updates are handled in an async way
 * through use of internal worker (separate thread). The listener provided in bindToService will be
 * informed about changes. Note, this class can be closed through close(), but that will affect all
 * subscribers.
 */
public class MediaPlayerServiceConnection implements ServiceConnection {

    /**
     * The log tag for this package. Useful when debugging.
     */
    public static final String LOG_TAG = "SemcMusicWidget";

    /** Minimum delay in milliseconds between two repeat protected actions. */
    private static final int REPEAT_DELAY = 250;

    /**
     * Sentinel meaning "nothing to report". onFinish compares by identity, so a real null result,
     * such as a missing track name, is still delivered to the listener.
     */
    private static final Object NO_RESULT = new Object();

    private MediaPlayerServiceConnectionListener mListener;
    private IPlayback mSemcService;
    private Worker mWorker;
    private boolean mServiceBindSuccess = false;
    private long mLastTaskTimestamp;
    /**
     * Volatile because it is read without the lock, both by callers and by tasks on the worker
     * thread.
     */
    private volatile boolean mConnected;
    private Object mConnectionLock = new Object();

    /**
     * Constructor.
     */
    public MediaPlayerServiceConnection() {
        mWorker = new Worker(10);
    }

    /**
     * Get the start intent for media player.
     * @param context The context.
     * @return The music service intent.
     */
    private Intent getStartIntent(Context context) {
        Intent i = new Intent();
        // The bind intent names the service whether or not the start below goes through.
        i.setAction("com.sonyericsson.music.SERVICE").setPackage("com.sonyericsson.music");
        try {
            // Starting the service before binding keeps it alive after this connection unbinds.
            context.startService(i);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Problem starting the Music Service. " + e.getMessage());
        }
        return i;
    }

    /**
     * Bind with service.
     * @param context The context.
     * @param listener The listener. Use null to unset and disable updates.
     */
    public void bindToService(final Context context, MediaPlayerServiceConnectionListener listener) {
        synchronized (mConnectionLock) {
            mListener = listener;
            // Binds only once. Later calls just replace the listener, so there is at most one
            // binding per instance.
            if (!mServiceBindSuccess) {
                mServiceBindSuccess = context.bindService(getStartIntent(context), this,
                        Context.BIND_AUTO_CREATE);
            }
            // A zero timestamp lets the first repeat-protected action after binding go through at
            // once.
            mLastTaskTimestamp = 0;
        }
    }

    /**
     * Called when the application is closing to make sure resources are cleaned out.
     */
    public void close() {
        // The worker is shared by every action of this instance, so closing it stops updates for
        // all users.
        mWorker.close();
    }

    /**
     * Get at the track duration.
     */
    public void duration() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.DURATION));
        }
    }

    /**
     * Get album identifier.
     */
    public void getAlbumId() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_ALBUM_ID));
        }
    }

    /**
     * Get artist name.
     */
    public void getArtistName() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_ARTIST_NAME));
        }
    }

    /**
     * Get at the track identifier.
     * <p>
     * This is a blocking operation.
     * @return The track identifier, or -1 if not available.
     */
    public int getTrackId() {
        // Runs the remote call on the caller's thread. It returns -1 both when not connected and
        // when the call fails.
        int res = -1;
        try {
            if (mConnected) {
                res = mSemcService.getTrackId();
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "getTrackId caught RemoteException.");
        }
        return res;
    }

    /**
     * Get artist name and track name.
     */
    public void getTrackInfo() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_INFO));
        }
    }

    /**
     * Get track name.
     */
    public void getTrackName() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_NAME));
        }
    }

    /**
     * Get at the track URI.
     */
    public void getTrackUri() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.GET_TRACK_URI));
        }
    }

    /**
     * Check if mediaplayer bound with media service and able to take media commands.
     * @return Whether connected to play media service.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Get playback status.
     */
    public void isPlaying() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.IS_PLAYING));
        }
    }

    /**
     * Skip to next track.
     */
    public void next() {
        if (mConnected) {
            postRepeatProtected(ActionTask.NEXT);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (mConnectionLock) {
            mSemcService = IPlayback.Stub.asInterface(binder);
            // mConnected becomes true only when a playback interface was obtained. The action
            // methods and tasks rely on this before touching mSemcService.
            if (mSemcService != null) {
                mConnected = true;
            }
            // The listener runs while mConnectionLock is held. A listener that blocks here also
            // delays bind, unbind and delivery of task results.
            if (mListener != null) {
                mListener.onNotifyConnected(true);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (mConnectionLock) {
            // mSemcService is left as is. Clearing mConnected is what stops new and queued tasks
            // from calling it until Android reconnects the binding.
            mConnected = false;
            if (mListener != null) {
                mListener.onNotifyConnected(false);
            }
        }
    }

    /**
     * Pause playback.
     */
    public void pause() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PAUSE);
        }
    }

    /**
     * Start playback.
     */
    public void play() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PLAY);
        }
    }

    /**
     * Get at the playback position.
     */
    public void position() {
        if (mConnected) {
            mWorker.post(new ActionTask(ActionTask.POSITION));
        }
    }

    /**
     * Skip to previous track.
     */
    public void prev() {
        if (mConnected) {
            postRepeatProtected(ActionTask.PREV);
        }
    }

    /**
     * Disconnect from media player service.
     * @param context The context.
     */
    public void unbindFromService(Context context) {
        synchronized (mConnectionLock) {
            // Unbinding a connection that was never bound makes unbindService throw, hence the
            // flag check.
            if (mServiceBindSuccess) {
                context.unbindService(this);
                mServiceBindSuccess = false;
                mConnected = false;
            }
            // With the listener cleared under the lock, tasks still in flight finish silently
            // instead of calling back.
            mListener = null;
        }
        mWorker.cancelAll();
    }

    /**
     * Post the task to worker only if current time is after the timestamp of
     * last action plus a request gap.
     * @param whatAction Action to perform. See {@link ActionTask}.
     */
    private void postRepeatProtected(int whatAction) {
        // Strictly greater than. For example, with a last action at 1000 ms the next one is
        // accepted from 1001 ms + 250, so a call at exactly 1250 ms is dropped. Dropped calls are
        // discarded, not deferred.
        if(System.currentTimeMillis() > mLastTaskTimestamp + REPEAT_DELAY) {
            mLastTaskTimestamp = System.currentTimeMillis();
            mWorker.post(new ActionTask(whatAction));
        }
    }

    /**
     * Play media service task.
     */
    protected class ActionTask extends Worker.Task {

        /** Get playback status. */
        public static final int IS_PLAYING = 0;

        /** Start playback. */
        public static final int PLAY = 1;

        /** Pause playback. */
        public static final int PAUSE = 2;

        /** Skip to previous. */
        public static final int PREV = 3;

        /** Skip to next. */
        public static final int NEXT = 4;

        /** Get track duration. */
        public static final int DURATION = 5;

        /** Get current track position. */
        public static final int POSITION = 6;

        /** Get track name. */
        public static final int GET_TRACK_NAME = 7;

        /** Get artist name. */
        public static final int GET_ARTIST_NAME = 8;

        /** Get album identifier. */
        public static final int GET_ALBUM_ID = 9;

        /** Get track URI. */
        public static final int GET_TRACK_URI = 10;

        /** Get track info. */
        public static final int GET_TRACK_INFO = 11;

        /** Action to perform. */
        private final int mAction;

        /** Action result meant to return to the listener. */
        private Object mResult;

        /**
         * Constructor.
         * @param whatAction Action to perform. See static members of {@link ActionTask}.
         */
        public ActionTask(int whatAction) {
            mAction = whatAction;
        }

        /** {@inheritDoc} */
        @Override
        public void onExecute() {
            // Actions without a return value, as well as disconnected or failed calls, leave
            // NO_RESULT, so onFinish reports nothing for them.
            mResult = NO_RESULT;
            // Checked again here because the connection may drop between posting and execution.
            if (mConnected){
                try {
                    switch (mAction) {
                        /*
                         * Play music service actions.
                         */
                        case ActionTask.PAUSE:
                            mSemcService.pause();
                            break;
                        case ActionTask.NEXT:
                            mSemcService.next();
                            break;
                        case ActionTask.PREV:
                            mSemcService.prev();
                            break;
                        case ActionTask.PLAY:
                            mSemcService.play();
                            break;
                        case ActionTask.IS_PLAYING:
                            mResult = mSemcService.isPlaying();
                            break;
                        /*
                         * Play music track actions.
                         */
                        case ActionTask.DURATION:
                            mResult = mSemcService.getDuration();
                            break;
                        case ActionTask.POSITION:
                            mResult = mSemcService.getPosition();
                            break;
                        case ActionTask.GET_TRACK_NAME:
                            mResult = mSemcService.getTrackName();
                            break;
                        case ActionTask.GET_ARTIST_NAME:
                            mResult = mSemcService.getArtistName();
                            break;
                        case ActionTask.GET_ALBUM_ID:
                            mResult = mSemcService.getAlbumId();
                            break;
                        case ActionTask.GET_TRACK_URI:
                            int id = mSemcService.getTrackId();
                            if (id != -1) {
                                mResult = ContentUris.withAppendedId(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        id);
                            }
                            break;
                        case ActionTask.GET_TRACK_INFO:
                            // Two separate remote calls. If the first throws, mResult stays
                            // NO_RESULT.
                            mResult = new TrackInfo(mSemcService.getArtistName(),
                                    mSemcService.getTrackName());
                            break;
                        default:
                            break;
                    }
                } catch (RemoteException e) {
                    // Assignments happen only after a call returns, so an exception leaves mResult
                    // as NO_RESULT.
                    Log.w(LOG_TAG, "RemoteException on action: " + mAction, e);
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onFinish() {
            // The lock keeps mListener from being swapped or cleared by bind or unbind while a
            // result is delivered.
            synchronized (mConnectionLock) {
                if (mListener != null) {
                    if (mResult != NO_RESULT) {
                        switch (mAction) {
                            case IS_PLAYING:
                                // These casts depend on the boxed return types of IPlayback:
                                // boolean, long and int. Changing those types makes the casts
                                // throw here.
                                mListener.onPlayingStateUpdated(((Boolean)mResult).booleanValue());
                                break;
                            case DURATION:
                                mListener.onDurationUpdated(((Long)mResult).longValue());
                                break;
                            case POSITION:
                                mListener.onPositionUpdated(((Long)mResult).longValue());
                                break;
                            case GET_TRACK_NAME:
                                mListener.onTrackNameUpdated((String) mResult);
                                break;
                            case GET_ARTIST_NAME:
                                mListener.onArtistNameUpdated((String)mResult);
                                break;
                            case GET_ALBUM_ID:
                                mListener.onAlbumIdUpdated(((Integer)mResult).intValue());
                                break;
                            case GET_TRACK_URI:
                                mListener.onTrackUriUpdated((Uri) mResult);
                                break;
                            case GET_TRACK_INFO:
                                TrackInfo ti = (TrackInfo) mResult;
                                mListener.onTrackInfoUpdated(ti.mArtistName, ti.mTrackName);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Help method to store artist and track name.
         */
        class TrackInfo {
            /**
             * Carries both names so they reach the listener in a single callback.
             */
            String mArtistName;
            String mTrackName;

            public TrackInfo(String artistName, String trackName) {
                mArtistName = artistName;
                mTrackName = trackName;
            }
        }
    }
}
