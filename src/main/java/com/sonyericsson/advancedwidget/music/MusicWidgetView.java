package com.sonyericsson.advancedwidget.music;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnection;
import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnectionListener;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Container;
import com.sonyericsson.advancedwidget.music.uicomponent.Image;
import com.sonyericsson.advancedwidget.music.uicomponent.NinePatchImage;
import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;
import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.bidi.BidiUtils;

/**
 * The UI, responsible for drawing and layouting the Music Widget.
 */
public class MusicWidgetView extends View implements MediaPlayerServiceConnectionListener {
    /**
     * Index for the button zero, AlbumArt
     */
    public static final int ALBUMART_BUTTON = 0;
    /**
     * Index for the button one, previous.
     */
    public static final int PREVIOUS_BUTTON = 1;
    /**
     * Index for the button two, play.
     */
    public static final int PLAY_BUTTON = 2;
    /**
     * Index for the button three, next.
     */
    public static final int NEXT_BUTTON = 3;
    /**
     * Constant to indicate which direction an animation will be.
     */
    protected static final int NEXT = 0;
    /**
     * Constant to indicate which direction an animation will be.
     */
    protected static final int PREVIOUS = 1;
    /**
     * The maximum size the albumart image is allowed to scale to, as a factor
     * (0.05f is 5% larger).
     */
    protected static final float MAX_SCALING = 0.15f;
    private static final String EXTRA_ALBUM_ID = "ALBUM_ID";
    private static final String EXTRA_TRACK_NAME = "TRACK_NAME";
    private static final String EXTRA_ARTIST_NAME = "ARTIST_NAME";
    private static final float MARGIN_FACTOR = 0.09f;
    private static final float PADDING_MUSIC_LABELS = 0.28f;
    private static final String TRACK_STARTED_INTENT = "com.sonyericsson.music"
        + ".playbackcontrol.ACTION_TRACK_STARTED";
    private static final float PROGRESS_TO_FULL_ALPHA = 0.04f;
    private static final String TRACK_PAUSED_INTENT = "com.sonyericsson.music.playbackcontrol"
        + ".ACTION_PAUSED";
    private static final String TRACK_TO_BE_PREPARED_INTENT = "com.sonyericsson.music"
        + ".TRACK_TO_BE_PREPARED";
    private static final String TRACK_PREPARED_INTENT = "com.sonyericsson.music.TRACK_PREPARED";
    private static final String TRACK_PLAYERROR_INTENT = "com.sonyericsson.music.PLAYBACK_ERROR";
    /**
     * The position of the next and previous buttons from the center of the
     * screen, as a factor
     */
    private static final float POSITION_NEXT_PREV_FROM_PLAY = 0.3f;
    /**
     * The name of this class, for logging
     */
    private static final String TAG = MusicWidgetView.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;
    private static String sTrackArtist;
    private static String sTrackTitle;
    /**
     * The container of the entire widget, the parent of all layers.
     */
    private Container mWidgetContainer;
    /**
     * RotatingImage icon for the button, which shows the album art of the
     * current playing music.
     */
    protected AlbumArtButton mAlbumArt;
    /**
     * Focus highlight drawn over the album art button.
     */
    protected RotatingImage mAlbumArtHighlight;
    /**
     * Used as the lock for any modifications in play state, as well as between
     * the loading of album art in the AlbumArtTasks and the redraw of the art
     * in animateAlbumArt.
     */
    private final Object mAlbumArtLock = new Object();
    /**
     * Rotation of the album art armed to indicate that the album art has
     * changed.
     */
    protected float mRotation = 0.0f;
    /**
     * Image to put in the album art button.
     */
    protected Bitmap mNewAlbumArt;
    /**
     * Scaling of the album art armed to indicate that the album art has changed.
     */
    protected float mScaling = 1.0f;
    /**
     * Default image to put in the album art button.
     */
    protected Bitmap mDefaultAlbumArt;
    /**
     * The direction we're turning to
     */
    protected int mLatestSkip = 0;
    /**
     * True if we have a current track, and hence need to animate the album art.
     */
    protected boolean mAnimateAlbum = false;
    /**
     * True if we're currently animating the albumart.
     */
    protected boolean mIsAnimatingAlbum = false;
    /**
     * Indicates whether we're currently animating a turn that has not yet begun
     */
    protected boolean mPendingAlbumAnimation = false;
    /**
     * Whether the update of the album art image has been indicated by the
     * animation, to prevent further updating while spinning.
     */
    protected boolean mAlbumArtUpdated = false;
    /**
     * The millisecond time of the start of the animation loop.
     */
    private long mAnimationStart = 0;
    /**
     * Whether the widget is currently shown.
     */
    private boolean mVisible;
    /**
     * The previously used album ID.
     */
    private int mLastAlbumId = -1;
    /**
     * The artist name of the next song, update track info
     */
    private String mNewArtistName;
    /**
     * The track name of the next song, update track info
     */
    private String mNewTrackName;
    /**
     * Duration of the song
     */
    private long mDuration;
    /**
     * The new position of the track.
     */
    private long mNewPosition;
    /**
     * The background for the entire widget
     */
    private NinePatchImage mBackground;
    /**
     * Whether the alphabet is a right-to-left
     */
    private boolean mIsRtlAlphabet;
    /**
     * Container of the artist and track name.
     */
    private Container mTrackContainer;
    /**
     * Button for the next action.
     */
    private MusicWidgetButton mNextButton;
    /**
     * Image for the previous button when it is pressed
     */
    private Bitmap mPreviousPressedBitmap;
    /**
     * The play/pause button container.
     */
    private Container mPlayControlContainer;
    /**
     * Text showing the currently playing artist.
     */
    private TextWidgetLabel mTrackLabelArtist;
    /**
     * Image for the next button, unpressed.
     */
    private Bitmap mNextBitmap;
    /**
     * Image to show above the Play/pause button when it is pressed
     */
    private Bitmap mPlayPressedBitmap;
    /**
     * Image to show above the Play/pause button when it is focused
     */
    private Bitmap mPlayHighlightBitmap;
    /** Next time to update the progress. */
    private long mNextTime = 0;
    /**
     * Image to show above the Play/pause button when it is focused
     */
    private Bitmap mPauseHighlightBitmap;
    /**
     * The logo label for Walkman
     */
    private Image mWalkmanLogo;
    /**
     * The progress bar background
     */
    private NinePatchImage mProgressBg;
    /**
     * Image for the previous button, unpressed.
     */
    private Bitmap mPreviousBitmap;
    /**
     * The object to control the playing music
     */
    private MediaPlayerServiceConnection mService;
    /**
     * Image for the previous button when it is focused
     */
    private Bitmap mPreviousHighlightBitmap;
    /**
     * Image to show above the Play/pause button when its paused and pressed
     */
    private Bitmap mPausedPressedBitmap;
    /**
     * The progress bar filler
     */
    private NinePatchImage mProgressFill;
    /**
     * The label showing elapsed time, in seconds
     */
    private TextWidgetLabel mElapsedLabel;
    /**
     * The label showing duration, in seconds
     */
    private TextWidgetLabel mDurationLabel;
    /**
     * Image for the pause button, unpressed.
     */
    private Bitmap mPausedBitmap;
    /**
     * Image for the play button, unpressed.
     */
    private Bitmap mPlayBitmap;
    /**
     * Image for the next button when it is pressed
     */
    private Bitmap mNextPressedBitmap;
    /**
     * Image for the next button when it is focused
     */
    private Bitmap mNextHighlightBitmap;
    /**
     * Whether percentage has been calculated and drawn, following starting of
     * music
     */
    boolean mStartedProgress;
    /**
     * The time when the progress bar was started
     */
    private long mStartPlayTime;
    /**
     * Whether we are playing music
     */
    private boolean mIsPlaying;
    /**
     * Keep track of whether this music widget has registered broadcast
     * receivers.
     */
    private boolean mIsRegistered;
    /**
     * Component for adjusting the position between artist and title
     */
    private Component mTrackArtistSpacer;
    /**
     * Button for the previous action.
     */
    private MusicWidgetButton mPreviousButton;
    /**
     * Button for play/pause action.
     */
    private MusicWidgetPlayButton mPlayPauseButton;
    /**
     * The URI of the current playing music.
     */
    Uri mCurrentTrackUri;
    /**
     * Track label showing the currently playing title.
     */
    private TextWidgetLabel mTrackLabelTitle;
    /**
     * Keeps track of the currently selected button.
     */
    private int mCurrentHighlight;
    /**
     * The last progress shown in the progress bar.
     */
    private float mLastProgress;
    /**
     * The Y-factor from the bottom of the progress bar, for the end-glow to
     * align with the progress bar
     */
    private float mGlowYadjust;
    /**
     * The X-factor from the end of the progress bar, for the end-glow to align
     * with the progress bar
     */
    private float mGlowXadjust;
    /**
     * Image showing end of progressbar, when playing.
     */
    private Image mEndGlow;
    /**
     * Whether we are currently waiting for the invalidation
     */
    boolean mWaitingInvalidate = false;
    /**
     * If true, then the display has been prepared for the next track, which is
     * now being skipped to
     */
    private boolean mFirstToBePrepared;
    /**
     * If true then the track information has been updated
     */
    protected boolean mTrackInfoUpdated = false;

    private boolean mLayoutCreated;
    // Task async runner. Updating album art as requested.
    private AlbumArtTask mAlbumArtTask;
    /** Album art task queued to run after the current one. */
    private AlbumArtTask mNextAlbumArtTask;
    /**
     * Context that this view is working on.
     */
    private final Context mContext;

    /**
     * Invalidates the view on the next progress tick.
     */
    private final Runnable mInvalidateRunnable = new Runnable() {

        @Override
        public void run() {
            // Cleared first so the redraw it triggers schedules the next tick.
            mWaitingInvalidate = false;
            postInvalidate();

        }
    };

    /**
     * Task that is posted when no track is detected, to update the album and
     * track info. Must be posted on the main queue, hence using this rather
     * than a thread, and must be dismissed when the track ready broadcast is
     * received.
     */
    private final Runnable noTrackAvailable = new Runnable() {

        @Override
        public void run() {
            refreshTrackInfo();
            updateAlbumArt(mContext, -1);
            refresh();
            mFirstToBePrepared = false;
        }

    };

    /**
     * The BroadcastReceiver of events of music tracks
     */
    private final BroadcastReceiver mMediaPlaybackListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(TRACK_STARTED_INTENT)) {
                fetchTrackData(intent);

                mPlayPauseButton.refresh(true);
                refresh();
            } else if (action.equals(TRACK_PAUSED_INTENT)) {
                mPlayPauseButton.refresh(false);
                refresh();
                // The position is requested so the elapsed label and bar settle at the paused
                // point.
                mService.position();
                mPlayPauseButton.refresh(false);
                refresh();
            } else if (action.equals(TRACK_TO_BE_PREPARED_INTENT)) {
                // After onFocus the first TO_BE_PREPARED broadcast is skipped once; the track data
                // is fetched when the service connects.
                if (!mFirstToBePrepared) {
                    fetchTrackData(intent);
                    refresh();
                } else {
                    mFirstToBePrepared = false;
                }
            } else if (action.equals(TRACK_PREPARED_INTENT)) {
                // A prepared track cancels the pending no-track fallback posted by
                // onAlbumIdUpdated.
                removeCallbacks(noTrackAvailable);
                fetchTrackData(intent);
                refresh();
            } else if (action.equals(TRACK_PLAYERROR_INTENT)) {
                refresh();
            }
        }
    };
    private final BroadcastReceiver mSDCardEventsListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            StorageManager sm = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume[] volumes = sm.getVolumeList();

            boolean isPrimaryVolume = false;
            // A scan counts only for one of the device's storage volumes; removal, eject and
            // unmount count for any file path. Each asks the service for the album id again, which
            // reloads art through onAlbumIdUpdated.
            for (StorageVolume volume : volumes) {
                if (intent.getData().toString().equals("file://" + volume.getPath())) {
                    isPrimaryVolume = true;
                    break;
                }
            }

            if ((action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) && isPrimaryVolume)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                mService.getAlbumId();
            }
        }
    };

    /**
     * Potentially lengthy task run in the background, for looking up album art.
     */
    private class AlbumArtTask extends AsyncTask<Void, Void, Bitmap> {

        private final int mAlbumId;

        public AlbumArtTask(int albumId) {
            mAlbumId = albumId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // The default art is square and sized to the background's inner height, so it sets the
            // target size for every loaded image.
            int hs = mDefaultAlbumArt.getWidth();
            int vs = mDefaultAlbumArt.getHeight();
            Bitmap albumArt = getMediaStoreCachedAlbumArt(mContext, mAlbumId,
                    hs, vs);

            if (albumArt != null) {
                // Make sure we scale it to the proper dimensions

                Bitmap b = Bitmap.createBitmap(hs, vs, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                Rect dst = new Rect(0, 0, hs, vs);

                float widthFactor = (float)albumArt.getWidth() / albumArt.getHeight();
                float heightFactor = (float)hs / vs;
                // Art within 5% of the frame's aspect ratio is stretched to fill it; anything else
                // is fitted on black. For example, 300x200 art in a square frame has a ratio of
                // 1.5 and is fitted.
                if (widthFactor / heightFactor > 1.05f || widthFactor / heightFactor < .95f) {
                    dst = calculateFitRect(albumArt.getWidth(), albumArt.getHeight(), hs, vs);

                    // Draw a black background
                    c.drawARGB(255, 0, 0, 0);
                }

                c.drawBitmap(albumArt, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));

                // The decoded source is freed once drawn; only the scaled copy is kept.
                albumArt.recycle();

                albumArt = b;
            }

            return albumArt;
        }

        @Override
        protected void onPostExecute(Bitmap newAlbumArt) {

            // A cancelled task drops its bitmap and leaves the task fields alone; updateAlbumArt
            // has already replaced them.
            if (isCancelled() && newAlbumArt != null) {
                newAlbumArt.recycle();
                return;
            }

            // These are read by updateAlbumArtBitmap on the drawing pass that postInvalidate below
            // triggers.
            mLastAlbumId = mAlbumId;
            mNewAlbumArt = newAlbumArt;

            synchronized (mAlbumArtLock) {
                mAnimateAlbum = true;

                // Pick another if we have something pending, otherwise
                // mark that no process is running.
                if (mNextAlbumArtTask != null) {
                    // The queued task is started under the lock, so updateAlbumArt never sees a
                    // finished task as the running one.
                    mAlbumArtTask = mNextAlbumArtTask;
                    mNextAlbumArtTask = null;
                    mAlbumArtTask.execute();
                } else {
                    mAlbumArtTask = null;
                }
            }
            mAnimateAlbum = true;

            postInvalidate();
        }

    }

    /**
     * Constructor for the music widget
     *
     * @param context Context
     */
    public MusicWidgetView(Context context) {
        super(context);
        mContext = context;
        mService = new MediaPlayerServiceConnection();
        mIsRtlAlphabet = BidiUtils.isRtlAlphabet(mContext);

        /**
         * Enable the widget to receive user input.
         */
        setFocusable(true);
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus always enters on the play button.
                    mCurrentHighlight = PLAY_BUTTON;
                    mPlayPauseButton.setStateImages(mPlayHighlightBitmap,
                            mPlayHighlightBitmap, mPauseHighlightBitmap,
                            mPauseHighlightBitmap);
                    postInvalidate();
                } else {
                    switch (mCurrentHighlight) {
                        case ALBUMART_BUTTON:
                            mAlbumArtHighlight.setVisible(false);
                            postInvalidate();
                            break;
                        case PREVIOUS_BUTTON:
                            mPreviousButton.setStateImages(mPreviousBitmap,
                                    mPreviousPressedBitmap);
                            postInvalidate();
                            break;
                        case PLAY_BUTTON:
                            mPlayPauseButton.setStateImages(mPlayBitmap,
                                    mPlayPressedBitmap, mPausedBitmap,
                                    mPausedPressedBitmap);
                            postInvalidate();
                            break;
                        case NEXT_BUTTON:
                            mNextButton.setStateImages(mNextBitmap,
                                    mNextPressedBitmap);
                            postInvalidate();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (mCurrentHighlight) {
                                // Returning false at either end lets focus leave the widget.
                                case ALBUMART_BUTTON:
                                    // Already at the leftmost button.
                                    return false;
                                case PREVIOUS_BUTTON:
                                    mCurrentHighlight = ALBUMART_BUTTON;
                                    mPreviousButton.setStateImages(
                                            mPreviousBitmap,
                                            mPreviousPressedBitmap);
                                    mAlbumArtHighlight.setVisible(true);
                                    postInvalidate();
                                    break;
                                case PLAY_BUTTON:
                                    mCurrentHighlight = PREVIOUS_BUTTON;
                                    mPlayPauseButton.setStateImages(mPlayBitmap,
                                            mPlayPressedBitmap, mPausedBitmap,
                                            mPausedPressedBitmap);
                                    mPreviousButton.setStateImages(
                                            mPreviousHighlightBitmap,
                                            mPreviousHighlightBitmap);
                                    postInvalidate();
                                    break;
                                case NEXT_BUTTON:
                                    mCurrentHighlight = PLAY_BUTTON;
                                    mNextButton
                                            .setStateImages(mNextBitmap,
                                                    mNextPressedBitmap);
                                    mPlayPauseButton
                                            .setStateImages(
                                                    mPlayHighlightBitmap,
                                                    mPlayHighlightBitmap,
                                                    mPauseHighlightBitmap,
                                                    mPauseHighlightBitmap);
                                    postInvalidate();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Both key down and key up are consumed, but only key down moves the
                        // highlight.
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (mCurrentHighlight) {
                                case ALBUMART_BUTTON:
                                    mCurrentHighlight = PREVIOUS_BUTTON;
                                    mAlbumArtHighlight.setVisible(false);
                                    mPreviousButton
                                            .setStateImages(
                                                    mPreviousHighlightBitmap,
                                                    mPreviousHighlightBitmap);
                                    postInvalidate();
                                    break;
                                case PREVIOUS_BUTTON:
                                    mCurrentHighlight = PLAY_BUTTON;
                                    mPreviousButton.setStateImages(
                                            mPreviousBitmap,
                                            mPreviousPressedBitmap);
                                    mPlayPauseButton
                                            .setStateImages(
                                                    mPlayHighlightBitmap,
                                                    mPlayHighlightBitmap,
                                                    mPauseHighlightBitmap,
                                                    mPauseHighlightBitmap);
                                    postInvalidate();
                                    break;
                                case PLAY_BUTTON:
                                    mCurrentHighlight = NEXT_BUTTON;
                                    mPlayPauseButton.setStateImages(mPlayBitmap,
                                            mPlayPressedBitmap, mPausedBitmap,
                                            mPausedPressedBitmap);
                                    mNextButton.setStateImages(
                                            mNextHighlightBitmap,
                                            mNextHighlightBitmap);
                                    postInvalidate();
                                    break;
                                case NEXT_BUTTON:
                                    // Already at the rightmost button.
                                    return false;
                                default:
                                    break;
                            }
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (mCurrentHighlight) {
                                case ALBUMART_BUTTON:
                                    // Enter or centre clicks the highlighted button; none of these
                                    // onClick handlers uses the coordinates.
                                    mAlbumArt.onClick(0, 0);
                                    break;
                                case PREVIOUS_BUTTON:
                                    mPreviousButton.onClick(0, 0);
                                    break;
                                case PLAY_BUTTON:
                                    mPlayPauseButton.onClick(0, 0);
                                    break;
                                case NEXT_BUTTON:
                                    mNextButton.onClick(0, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return true;
                    default:
                        return false;

                }
            }
        });
    }

    /*
     * See interface.
     */
    @Override
    public void onArtistNameUpdated(String newArtistName) {
        if (newArtistName != null) {
            mNewArtistName = newArtistName;
            updateTrackInfoIfNeeded();
        }
    }

    /*
     * See interface.
     */
    @Override
    public void onAlbumIdUpdated(int newAlbumId) {
        // -1 may only be a gap between tracks. The no-track state is applied after 700 ms unless a
        // TRACK_PREPARED broadcast removes the callback first.
        if (newAlbumId != -1) {

            // We might be waiting for this intent so we know our previous
            // broadcast was successful.
            refresh();
            refreshTrackInfo();

            updateAlbumArt(mContext, newAlbumId);
            // A real album id also ends the skip of the first TO_BE_PREPARED broadcast.
            mFirstToBePrepared = false;
        } else {
            // No current album found, wait for 700 ms to confirm.
            postDelayed(noTrackAvailable, 700);
        }
    }

    /*
     * See interface.
     */
    @Override
    public void onPlayingStateUpdated(boolean playing) {
        mPlayPauseButton.refresh(playing);
    }

    /*
     * See interface.
     */
    @Override
    public void onTrackNameUpdated(String newTrackName) {

        if (newTrackName != null) {
            mNewTrackName = newTrackName;
            updateTrackInfoIfNeeded();
        }
    }

    /*
     * See interface.
     */
    @Override
    public void onTrackInfoUpdated(String artistName, String trackName) {
        mNewArtistName = artistName;
        mNewTrackName = trackName;
        updateTrackInfoIfNeeded();
    }

    /*
     * See interface.
     */
    @Override
    public void onDurationUpdated(long newDuration) {
        mDuration = newDuration;

        mStartPlayTime = 0;

        // A zero or negative duration clears both time labels and empties the bar. The reset
        // mStartPlayTime makes the bar wait for a new position.
        if (mDuration <= 0) {
            mDuration = 0;
            mDurationLabel.setText("");
            mElapsedLabel.setText("");
            setProgress(0);
        } else {
            // Update the label of the total music time
            mDurationLabel.setText(TimeFormat.getFormattedTime(
                    mDuration, false));
        }
    }

    /*
     * See interface.
     */
    @Override
    public void onTrackUriUpdated(Uri newTrackUri) {
        mCurrentTrackUri = newTrackUri;
    }

    /*
     * See interface.
     */
    @Override
    public void onPositionUpdated(long newPosition) {

        // Negative positions are ignored.
        if (newPosition >= 0) {
            mNewPosition = newPosition;

            updatePosition(mNewPosition);
            postInvalidate();
        }
    }

    /*
     * See interface.
     */
    @Override
    public void onNotifyConnected(boolean connected) {
        // When view is working properly, this will trigger album art update.
        mService.getAlbumId();
    }

    /*
     * See interface.
     */
    public void onFocus() {
        mService.bindToService(mContext, this);
        mFirstToBePrepared = true;
    }

    /*
     * See interface.
     */
    public void onDefocus() {
        if (mService != null) {
            mService.unbindFromService(mContext);
        }

        if (mLayoutCreated) {
            // A cancel event releases any button left pressed when the widget loses focus.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }
    }

    /*
     * See interface.
     */
    public void onDestroy() {
        mService.close();

        // Tasks are cancelled without interrupting their thread.
        synchronized (mAlbumArtLock) {
            if (mAlbumArtTask != null) {
                mAlbumArtTask.cancel(false);
                mAlbumArtTask = null;
            }
            if (mNextAlbumArtTask != null) {
                mNextAlbumArtTask.cancel(false);
                mNextAlbumArtTask = null;
            }
        }
    }

    /*
     * See interface.
     */
    public void onPause() {
        // Stops the progress tick; the next onDraw while playing posts a new one.
        removeCallbacks(mInvalidateRunnable);
        mWaitingInvalidate = false;

        mStartedProgress = false;
        if (mLayoutCreated) {
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }

        if (mIsRegistered) {
            mContext.unregisterReceiver(mMediaPlaybackListener);
            mContext.unregisterReceiver(mSDCardEventsListener);
            mIsRegistered = false;
        }
    }

    /*
     * See interface.
     */
    public void onResume() {
        registerBroadcastReceivers();
        mVisible = true;
    }

    public void onStart() {
        mVisible = true;
    }

    public void onStop() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The layout is built once, from the size of the first layout pass; later size changes do
        // not rebuild it.
        if (!mLayoutCreated) {
            createLayout();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The play controls get the event first; the album art gets it only if none of them takes
        // it.
        if (mPlayControlContainer.dispatchTouchEvent(event)
                || mAlbumArt.dispatchTouchEvent(event)) {
            return true;
        }

        return false;
    }

    /**
     * Reads the album, artist and track from a track intent and requests the
     * rest of the track data from the service.
     *
     * @param intent The received track intent
     */
    private void fetchTrackData(Intent intent) {
        int albumId = intent.getIntExtra(EXTRA_ALBUM_ID, -1);
        mService.getTrackUri();
        mNewArtistName = intent.getStringExtra(EXTRA_ARTIST_NAME);
        mNewTrackName = intent.getStringExtra(EXTRA_TRACK_NAME);
        updateTrackInfoIfNeeded();
        updateAlbumArt(mContext, albumId);
        mService.duration();
        mService.position();
    }

    /**
     * Update the position of the music track, and its progress bar
     *
     * @param position Current position
     */
    private void updatePosition(long position) {
        // Without a known duration nothing is shown; the caller has already stored the position.
        if (mDuration > 0) {
            long time = System.currentTimeMillis();
            // Elapsed time comes from the wall clock. With position 30000 ms at time T,
            // mStartPlayTime is T - 30000, and onDraw shows now - mStartPlayTime.
            mStartPlayTime = time - position;
            mNextTime = time + 1000;
            removeCallbacks(mInvalidateRunnable);
            mWaitingInvalidate = false;
            mStartedProgress = false;
            // Update the generated duration labels
            mElapsedLabel.setText(TimeFormat.getFormattedTime(
                    time - mStartPlayTime, false));

            // Update the progress bar
            if (position <= 500) {
                // Positions up to half a second show an empty bar.
                setProgress(0);
            } else {
            	setProgress((float)position / mDuration);
            }
        }
    }

    /**
     * Updates track info if the track (either title or artist) has changed
     * since last time.
     */
    private void updateTrackInfoIfNeeded() {


        // A missing title blanks both strings, so no unknown artist appears without a track. If
        // there is a title, an empty, missing or "<unknown>" artist is replaced by the localized
        // unknown artist text.
        if (mNewTrackName == null) {
            mNewTrackName = "";
            mNewArtistName = "";
        } else if (mNewArtistName == null || mNewArtistName.equals("")
                || mNewArtistName.equals("<unknown>")) {
            mNewArtistName = mContext.getResources().getString(R.string.unknown_artist);
        } else {
            // A changed artist or title arms one album turn. updateAlbumArtAnimationStates clears
            // the flag when the turn starts.
            if (!mNewArtistName.equals(sTrackArtist)) {
                mTrackInfoUpdated = true;
            }
        }

        if (!mNewTrackName.equals(sTrackTitle)) {
            mTrackInfoUpdated = true;
        }
        // The last shown strings are static, so every instance of the widget shares them and they
        // outlive it.
        sTrackArtist = mNewArtistName;
        sTrackTitle = mNewTrackName;


        updateTrackLabel();
    }

    /**
     * Updates the track label according to the artist and title in the stored
     * strings, and then repositions the labels. All changes are posted.
     */
    private void updateTrackLabel() {

        if (sTrackArtist == null) {
            sTrackArtist = "";
        }
        if (sTrackTitle == null) {
            sTrackTitle = "";
        }

        mTrackLabelArtist.setText(sTrackArtist);
        mTrackLabelTitle.setText(sTrackTitle);

        float[] widths = calculateArtistTitleWidths(mTrackContainer.getWidth()
                - mTrackArtistSpacer.getWidth());
        float artistWidth = widths[0];
        float titleWidth = widths[1];
        mTrackLabelArtist.setSize(artistWidth, mTrackLabelArtist.getHeight());
        mTrackLabelTitle.setSize(titleWidth, mTrackLabelTitle.getHeight());

        float totalWidth = mTrackLabelArtist.getWidth() + mTrackLabelTitle.getWidth()
                + mTrackArtistSpacer.getWidth();
        float positionX;
        float positionY = 0.5f;
        float labelPivotX;
        float spacerPivotX;
        // The labels are chained from artist through spacer to title, each anchored on the
        // previous one's far edge. positionX centres the whole run: 100 pixels of text in a 200
        // pixel container gives 0.25 left to right and 0.75 right to left.
        if (mIsRtlAlphabet) {
            labelPivotX = 1.0f;
            spacerPivotX = 0;
            positionX = 0.5f + 0.5f * (totalWidth / mTrackContainer.getWidth());
        } else {
            labelPivotX = 0;
            spacerPivotX = 1.0f;
            positionX = 0.5f - 0.5f * (totalWidth / mTrackContainer.getInnerWidth());
        }

        mTrackLabelArtist.layoutInside(mTrackContainer, positionX, positionY,
                labelPivotX, 0.5f);
        mTrackArtistSpacer.layout(mTrackLabelArtist, spacerPivotX, positionY, labelPivotX, 0.5f);
        mTrackLabelTitle.layout(mTrackArtistSpacer, spacerPivotX, positionY, labelPivotX, 0.5f);

        // The track row stays hidden until the widget has been shown.
        if (mVisible) {
            mTrackContainer.setVisible(true);
        }
        postInvalidate();
    }

    /**
     * Ellipsizes the text at its end so that it fits the given length.
     *
     * @param text Text to ellipsize
     * @param length Length for fitting the ellipsized text
     * @param metrics Paint used to measure the text
     * @return The ellipsized text
     */
    private String createTrackLabel(String text, float length,
            TextPaint metrics) {
        return (String) TextUtils.ellipsize(text, metrics,
                length, TextUtils.TruncateAt.END);
    }

    /**
     * Get the album art image of the track, given the album ID.
     *
     * @param context Context
     * @param albumId The album ID
     */
    private void updateAlbumArt(Context context, int albumId) {

        if (albumId != -1) {
            // Update the artwork, by spawning a background task.
            synchronized (mAlbumArtLock) {
                // At most two album art tasks exist: the running one and one queued. A third
                // request cancels the running task, starts the queued one and queues the newest.
                // An AsyncTask can run only once, so each request creates a new task.
                if (mAlbumArtTask == null) {
                    mAlbumArtTask = new AlbumArtTask(albumId);
                    mAlbumArtTask.execute();
                } else if (mNextAlbumArtTask == null) {
                    // A new track was requested, but we have a pending one.
                    // When we finish return to this.
                    mNextAlbumArtTask = new AlbumArtTask(albumId);
                } else {
                    // A new track was requested even though we had one pending.
                    // Cancel the running task and start the pending one.
                    mAlbumArtTask.cancel(true);
                    mAlbumArtTask = mNextAlbumArtTask;
                    mNextAlbumArtTask = new AlbumArtTask(albumId);
                    mAlbumArtTask.execute();
                }
            }
        } else {
            // There is nothing. Set album art to not exist.
            mAnimateAlbum = true;
            mAlbumArt.setImage(mDefaultAlbumArt);
            mLastAlbumId = albumId;
        }
    }

    /**
     * Sets the length, alpha and bitmap of the progress bar given a progress.
     *
     * @param progress Percentage progress
     */
    private void setProgress(float progress) {
        // Only values above 1 are clamped. The bar width is that fraction of the background's
        // inner width, rounded to whole pixels.
        if (progress > 1) {
            progress = 1;
        }
        mLastProgress = progress;
        // Don't fall outside of the progress-bar box
        float width = Math.round(progress * (mProgressBg.getInnerX(1.0f) - mProgressBg
                .getInnerX(0.0f)));

        if (mIsPlaying) {
            mEndGlow.setVisible(true);
            // During the first 4% of the track the glow fades and grows in. At progress 0.02 the
            // factor is 0.5, giving alpha 127 and half scale. The width, already computed from the
            // real progress, is shortened by the same share of mGlowXadjust so the glow covers the
            // bar's end.
            if (progress < PROGRESS_TO_FULL_ALPHA) {
                progress = progress / PROGRESS_TO_FULL_ALPHA;
                mEndGlow.setScaling(progress);
                mEndGlow.setAlpha((int)(255 * progress));
                width -= progress * mGlowXadjust;
                // Early in a track the shortened width can drop below zero.
                if (width < 0) {
                    width = 0;
                }
            } else {
                mEndGlow.setAlpha(255);
                mEndGlow.setScaling(1);
                width -= mGlowXadjust;
                if (width < 0) {
                    width = 0;
                }
            }
        } else {
            mEndGlow.setVisible(false);
        }

        mProgressFill.setSize(width, mProgressFill.getHeight());
        // In a right-to-left layout the bar grows from the other side, so the glow sits at its
        // left edge.
        if (mIsRtlAlphabet) {
            mEndGlow.setPosition(mProgressFill.getX(0.0f), mProgressFill.getY(0.0f)
                    + mGlowYadjust);
        } else {
            mEndGlow.setPosition(mProgressFill.getX(1.0f), mProgressFill.getY(0.0f)
                    + mGlowYadjust);
        }
    }

    /**
     * Create the layout of the MusicWidget - setting up which and how bitmaps
     * should be drawn. Called by onLayout.
     */
    private void createLayout() {
        Resources resources = mContext.getResources();
        mWidgetContainer = new Container(getWidth(), getHeight());
        mWidgetContainer.setPosition(0.5f * getWidth(), 0.5f * getHeight());

        Point screenSize = new Point();
        ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getSize(screenSize);
        // Sized from the shorter screen side so the plate fits in either orientation: a 480x854
        // screen gives 480 and a gap of 12 pixels.
        int screenSqueeze = Math.min(screenSize.x, screenSize.y);

        float gap = 0.025f * screenSqueeze;

        // Background bar that covers the whole app - the plate bitmap is
        // nine-patched
        mBackground = new NinePatchImage(resources, R.drawable.plate3);
        mWidgetContainer.addChild(mBackground);
        mBackground.setContentSize(screenSqueeze - 2 * gap, getHeight() - 2 * gap);
        mBackground.setMargin(MARGIN_FACTOR * getHeight());

        // Track artwork album art button
        mDefaultAlbumArt = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.artwork_generic2),
                (int)mBackground.getInnerHeight(),
                (int)mBackground.getInnerHeight(), true);
        mAlbumArt = new AlbumArtButton(this, mDefaultAlbumArt) {

            @Override
            public void onClick(float positionX, float positionY) {
                // The music activity is tried first, then the player activity; if neither exists
                // the click only logs.
                Intent musicIntent = new Intent(Intent.ACTION_MAIN);
                musicIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                musicIntent.setComponent(new ComponentName("com.sonyericsson.music",
                        "com.sonyericsson.music.MusicActivity"));
                musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                try {
                    mContext.startActivity(musicIntent);
                } catch (ActivityNotFoundException ex) {
                    // Fall back to the player activity
                    musicIntent.setComponent(new ComponentName("com.sonyericsson.music",
                            "com.sonyericsson.music.PlayerActivity"));
                    try {
                        mContext.startActivity(musicIntent);
                    } catch (ActivityNotFoundException ex2) {
                        Log.d(TAG, "Unable to start MusicPlayer Activity");
                        return;
                    }
                }
            }
        };

        NinePatchImage albumArtFocusNinepatchImage = new NinePatchImage(resources,
                R.drawable.focus_highlight);
        albumArtFocusNinepatchImage.setContentSize(mAlbumArt.getWidth(), mAlbumArt.getHeight());
        mAlbumArtHighlight = new RotatingImage(albumArtFocusNinepatchImage.createBitmap());
        mAlbumArt.addChild(mAlbumArtHighlight);
        mWidgetContainer.addChild(mAlbumArt);
        mAlbumArt.setPosition(mBackground.getInnerX(0.0f),
                mBackground.getInnerY(0.0f), 0.0f, 0.0f);

        // Walkman logo label
        mWalkmanLogo = new Image(resources, R.drawable.walkman_logo);
        mWidgetContainer.addChild(mWalkmanLogo);
        mWalkmanLogo.setPosition(mBackground.getInnerX(1.0f),
                mAlbumArt.getInnerY(0.0f), 1.0f, 0.0f);

        float progressBgWidth = mBackground.getInnerX(1.0f)
                - mAlbumArt.getX(1.0f) - MARGIN_FACTOR * getHeight();
        mProgressBg = new NinePatchImage(resources, R.drawable.progressbar_bg);
        mWidgetContainer.addChild(mProgressBg);
        mProgressBg.setSize(progressBgWidth, mProgressBg.getHeight());
        mProgressBg.setPosition(mBackground.getInnerX(1.0f),
                mAlbumArt.getInnerY(1.0f), 1.0f, 1.0f);

        // The progress bar fill, colorized with the theme color and placed
        // inside the progress bar background. It starts with zero width.
        mProgressFill = new NinePatchImage(resources, R.drawable.progressbar_fill);
        int themeColor = ColorizeUtils.getThemeColor(resources);

        mProgressFill.getPaint().setColorFilter(new LightingColorFilter(themeColor, 0));
        mProgressFill.setSize(0, mProgressFill.getHeight());
        mProgressBg.addChild(mProgressFill);
        mProgressFill.setPivotPoint(0.0f, 1.0f);
        mProgressFill.layout(mProgressBg, 0.0f, 1.0f);

        // A glow placed inside the progress bar background, at the end of the
        // filled area, to give it a soft end.
        mEndGlow = new Image(ColorizeUtils.createColorizedBitmap(resources,
                R.drawable.progressbar_glow, themeColor));
        mProgressBg.addChild(mEndGlow);
        TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.glowXfactor, typedValue, false);
        // The glow offsets scale with the fill height; one extra pixel is added horizontally.
        mGlowXadjust = mProgressFill.getHeight() * typedValue.getFloat() + 1;
        resources.getValue(R.dimen.glowYfactor, typedValue, false);
        mGlowYadjust = mProgressFill.getHeight() * typedValue.getFloat();


        float textSize = resources.getDimensionPixelSize(R.dimen.tracklabel_textSize);

        // Text showing the artist, without restriction on size
        mTrackLabelArtist = new TextWidgetLabel(mContext);

        mTrackLabelArtist.setTextSize(textSize);
        mTrackLabelArtist.setTextShadow(2, 1, 1, Color.BLACK);
        mTrackLabelArtist.setTextColor(themeColor);
        mTrackLabelArtist.mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTrackLabelArtist.mTextView.setHorizontalFadingEdgeEnabled(true);
        mTrackLabelArtist.setText(resources, R.string.unknown_artist);

        // Text showing the title, without restriction on size
        mTrackLabelTitle = new TextWidgetLabel(mContext);

        mTrackLabelTitle.setTextSize(textSize);
        mTrackLabelTitle.setTextShadow(2, 1, 1, Color.BLACK);
        mTrackLabelTitle.mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mTrackLabelTitle.mTextView.setHorizontalFadingEdgeEnabled(true);

        // Spacer between artist and title
        mTrackArtistSpacer = new Component();
        // The spacer is 0.28 of twice the text size: a 20 pixel text gives 11.2 pixels.
        mTrackArtistSpacer.setSize(PADDING_MUSIC_LABELS
                * (2 * mTrackLabelArtist.getTextSize()), mTrackLabelArtist
                .getHeight());

        mTrackContainer = new Container();
        mWidgetContainer.addChild(mTrackContainer);
        mTrackContainer.setSize(mWalkmanLogo.getX(0.0f)
                - mAlbumArt.getX(1.0f) - 2 * MARGIN_FACTOR * getHeight() + 4,
                mTrackLabelArtist.getHeight());
        mTrackContainer.setPosition(
                mAlbumArt.getX(1.0f) + MARGIN_FACTOR * getHeight() - 2,
                mBackground.getInnerY(0.0f)
                        - resources.getInteger(R.integer.trackName_Y_adjstment),
                0.0f, 0.0f);

        mTrackLabelArtist.setText("");
        mTrackContainer.addChild(mTrackLabelArtist);
        mTrackContainer.addChild(mTrackLabelTitle);
        mTrackContainer.addChild(mTrackArtistSpacer);

        mPlayControlContainer = new Container(progressBgWidth, mProgressBg.getY(0.0f)
                - mTrackContainer.getY(1.0f));
        mWidgetContainer.addChild(mPlayControlContainer);
        mPlayControlContainer
                .setPosition(mBackground.getInnerX(1.0f), 0.021f * mBackground.getHeight(),
                        1.0f, 0.5f);

        // Create the music control buttons
        mPlayBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_normal);
        mPlayPressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_pressed);
        mPausedBitmap = BitmapFactory.decodeResource(resources, R.drawable.pause_normal);
        mPausedPressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.pause_pressed);
        mPlayPauseButton = new MusicWidgetPlayButton(this, mPlayBitmap, mPlayPressedBitmap,
                mPausedBitmap, mPausedPressedBitmap);
        // The touch area of each control is padded by 7.7% of the progress bar width.
        mPlayPauseButton.setTouchPadding(0.077f * progressBgWidth);
        mPlayHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.play_focused);
        mPauseHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.pause_focused);

        mPreviousBitmap = BitmapFactory.decodeResource(resources, R.drawable.previous_normal);
        mPreviousPressedBitmap = BitmapFactory.decodeResource(resources,
                R.drawable.previous_pressed);

        mPreviousButton = new MusicWidgetButton(this,
                mPreviousBitmap, mPreviousPressedBitmap) {
            @Override
            public void onClick(float x, float y) {

                mService.prev();
                // mIsPlaying stays false until a broadcast reports the new state, which stops the
                // tick. mNextTime is pushed a second ahead.
                mLatestSkip = PREVIOUS;
                // Make it possible to skip one second
                mNextTime = 1000 + System.currentTimeMillis();
                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;
                mIsPlaying = false;
            }
        };

        // Previous and next sit 30% of the progress bar width to either side of play.
        mPreviousButton.setPosition(-POSITION_NEXT_PREV_FROM_PLAY * progressBgWidth, 0);
        mPreviousButton.setTouchPadding(0.077f * progressBgWidth);
        mPreviousHighlightBitmap = BitmapFactory.decodeResource(resources,
                R.drawable.previous_focused);
        mNextBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_normal);
        mNextPressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_pressed);
        mNextButton = new MusicWidgetButton(this,
                mNextBitmap, mNextPressedBitmap) {
            @Override
            public void onClick(float x, float y) {
                mService.next();
                mLatestSkip = NEXT;
                // Make it possible to skip one second
                mNextTime = 1000 + System.currentTimeMillis();
                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;
                mIsPlaying = false;
            }
        };

        mNextButton.setPosition(POSITION_NEXT_PREV_FROM_PLAY * progressBgWidth, 0);
        mNextButton.setTouchPadding(0.077f * progressBgWidth);
        mNextHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_focused);
        mPlayControlContainer.addChild(mPreviousButton);
        mPlayControlContainer.addChild(mNextButton);
        mPlayControlContainer.addChild(mPlayPauseButton);

        // These are set before mirrorLayout runs at the end of this method.
        mPlayPauseButton.setPreventLayoutMirroring(true);
        mPreviousButton.setPreventLayoutMirroring(true);
        mNextButton.setPreventLayoutMirroring(true);

        // Text showing elapsed time, initially no text
        mElapsedLabel = new TextWidgetLabel(mContext);
        mWidgetContainer.addChild(mElapsedLabel);
        textSize = resources.getDimensionPixelSize(R.dimen.timeLabel_textSize);

        mElapsedLabel.setTextSize(textSize);
        mElapsedLabel.setPivotPoint(0.0f, 1.0f);
        mElapsedLabel.setPosition(mProgressBg.getX(0.0f) - 1, mBackground.getY(1.0f)
                - 0.17f * mBackground.getHeight());
        mElapsedLabel.setTextShadow(2, 1, 1, Color.BLACK);

        // Text showing the duration
        mDurationLabel = new TextWidgetLabel(mContext);
        mWidgetContainer.addChild(mDurationLabel);

        mDurationLabel.setTextSize(textSize);

        // Top right corner of the progress bar.
        mDurationLabel.setPivotPoint(1.0f, 1.0f);
        mDurationLabel.setPosition(mProgressBg.getX(1.0f) + 1, mBackground.getY(1.0f)
                - 0.17f * mBackground.getHeight());
        mDurationLabel.setTextShadow(2, 1, 1, Color.BLACK);


        // Starting out a clean slate - not showing anything yet. These will be
        // toggled during normal playback.
        mTrackContainer.setVisible(false);
        mDurationLabel.setVisible(false);
        mElapsedLabel.setVisible(false);
        mProgressFill.setVisible(false);
        mEndGlow.setVisible(false);
        mAlbumArtHighlight.setVisible(false);

        if (mIsRtlAlphabet) {
            mWidgetContainer.mirrorLayout();
            // The end glow is flipped by drawing it turned 180 degrees about the vertical axis
            // into a new bitmap.
            RotatingImage temp = new RotatingImage(mEndGlow.getBitmap());
            temp.setRotation(0.0f, 180.0f, 0.0f);
            Bitmap endGlowImage = Bitmap.createBitmap((int)mEndGlow.getWidth(),
                    (int)mEndGlow.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(endGlowImage);
            temp.onDraw(canvas, 0, 0);
            mEndGlow.setBitmap(endGlowImage);
        }

        mLayoutCreated = true;
    }

    /**
     * Calculates data for animateAlbumArt.
     *
     * @param fromStart The time in milliseconds from the start of the animation
     */
    private void calculateRotation(long fromStart) {
        // Three linear pieces that meet at their ends. At 250 ms the rotation is 120 degrees and
        // the scaling 1.15, the MAX_SCALING peak. At 375 ms it is 160 degrees and 1.0875. At 550
        // ms, where animateAlbumArt stops, it is 180 degrees and 1.0. Both later pieces measure
        // scaling from 250 ms, so the shrink is one straight line from 1.15 down to 1.0.
        if (fromStart < 250) {
            mRotation = 0.48f * fromStart;
            mScaling = 1 + 0.0006f * fromStart;
        } else if (fromStart < 375) {
            mRotation = 120 + 0.32f * (fromStart - 250);
            mScaling = 1.15f - 0.0005f * (fromStart - 250);
        } else {
            mRotation = 160 + (40f / 350) * (fromStart - 375);
            mScaling = 1.15f - 0.0005f * (fromStart - 250);
        }
    }

    /**
     * Computes sample size for source images to decode bitmap whose maximum area
     * will be less than target areas.
     *
     * @param imageWidth The width of the source image.
     * @param imageHeight The height of the source image.
     * @param targetWidth The maximum requested width of the decoding bitmap.
     * @param targetHeight The maximum requested height of the decoding bitmap.
     * @return sampleSize to be used in {@link BitmapFactory.Options}.
     */
    private static int computeSampleSize(int imageWidth, int imageHeight, int targetWidth,
            int targetHeight) {
        float fullRatio = (float)imageWidth / imageHeight;
        float targetRatio = (float)targetWidth / targetHeight;
        // Divides along the dimension that limits the fit, so the decoded image still covers the
        // target in the other dimension. Integer division: a 1000x500 image for 250x250 gives 500
        // / 250 = 2, decoding to 500x250. An image smaller than the target gives 0, which
        // BitmapFactory treats as 1.
        if (fullRatio > targetRatio) { // Height critical
            return imageHeight / targetHeight;
        } else {
            return imageWidth / targetWidth;
        }
    }

    /**
     * Requests the playing state and track URI from the service and redraws
     * the widget.
     */
    public void refresh() {
        // Service callbacks write into layout components, so nothing is requested before
        // createLayout has run.
        if (mLayoutCreated) {
            mService.isPlaying();
            mService.getTrackUri();
        }
        postInvalidate();
    }

    /**
     * Gets the information about the track artist, title, duration and
     * position.
     */
    private void refreshTrackInfo() {
        if (mLayoutCreated) {
            mService.getTrackInfo();
            mService.duration();
            mService.position();
        }
    }

    /**
     * Registers media playback and sdcard event receivers, so widget get
     * updated when something interesting happens on the device.
     */
    private void registerBroadcastReceivers() {
        // The flag keeps each receiver registered only once; onPause unregisters both and clears
        // it.
        if (!mIsRegistered) {
            mIsRegistered = true;
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(TRACK_STARTED_INTENT);
            iFilter.addAction(TRACK_PAUSED_INTENT);
            iFilter.addAction(TRACK_TO_BE_PREPARED_INTENT);
            iFilter.addAction(TRACK_PREPARED_INTENT);
            iFilter.addAction(TRACK_PLAYERROR_INTENT);

            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // The storage broadcasts carry a file URI, and a filter without a matching data scheme
            // would receive none of them.
            mediaFilter.addDataScheme("file");

            mContext.registerReceiver(mMediaPlaybackListener, iFilter);
            mContext.registerReceiver(mSDCardEventsListener, mediaFilter);
        }
    }

    /**
     * Sets up the correct album art animation states, depending on the current
     * state and the current received new album art. Can start a new animation
     * loop, or queue one up for the next time the current one finishes.
     */
    protected void updateAlbumArtAnimationStates() {
        synchronized (mAlbumArtLock) {
            // This runs on every draw. mAnimateAlbum means new art or a reset arrived, and it is
            // consumed at the end. During a turn, new track info queues one more turn. A queued
            // turn starts once the current one ends. Otherwise, new art with changed track info
            // starts a turn, and new art alone is swapped in without spinning.
            if (mIsAnimatingAlbum) {
                if (mAnimateAlbum) {
                    // Prevent a turn if we've just started one or if we have no
                    // new track info to show.
                    if (mTrackInfoUpdated) {
                        mPendingAlbumAnimation = true;
                    }
                }
            } else if (mPendingAlbumAnimation) {
                // Start it if we have a current new album art or
                // if we didnt have one before, and no default
                // album art is showing.
                // Basically, dont start the animation if we dont want
                // to turn to anything.
                if ((mNewAlbumArt != null || mAlbumArt.getImage() != mDefaultAlbumArt)
                        && (mAlbumArt.getImage() != mNewAlbumArt || mTrackInfoUpdated)) {
                    // This turn starts only if some art other than the default is involved and
                    // either the image or the track text will change.
                    mIsAnimatingAlbum = true;
                    // Reset track info updated so we dont pick that up
                    // on the next animation.
                    mTrackInfoUpdated = false;
                }
                mPendingAlbumAnimation = false;
            } else if (mAnimateAlbum) {
                if (mTrackInfoUpdated) {
                    mIsAnimatingAlbum = true;
                    // Reset track info updated so we dont pick that up
                    // on the next animation.
                    mTrackInfoUpdated = false;
                } else {
                    updateAlbumArtBitmap();
                }
            }
            mAnimateAlbum = false;
        }
    }

    protected void animateAlbumArt() {
        long currentAnimationTime = System.currentTimeMillis();
        // Zero marks that no loop is running. The first frame stamps the start time and rearms the
        // one-time bitmap swap.
        if (mAnimationStart == 0) {
            mAnimationStart = currentAnimationTime;
            mAlbumArtUpdated = false;
        }
        // The loop ends after 550 ms, the end of the last piece in calculateRotation. Rotation and
        // scaling go back to rest, and the new art is shown even if no frame passed 90 degrees.
        if (currentAnimationTime - mAnimationStart > 550) {
            // End animation
            mAnimationStart = 0;
            mRotation = 0.0f;
            mScaling = 1.0f;
            if (!mAlbumArtUpdated) {
                updateAlbumArtBitmap();
            }

            synchronized (mAlbumArtLock) {
                // The spin direction is kept only while another turn is pending or album art is
                // still loading; otherwise it returns to NEXT.
                if (mPendingAlbumAnimation || mAlbumArtTask != null) {
                    // Another turn is still coming, keep the current direction.
                } else {
                    mLatestSkip = NEXT;
                }
                mIsAnimatingAlbum = false;
            }
        } else {
            calculateRotation(currentAnimationTime - mAnimationStart);
            // Past 90 degrees the back of the button faces the viewer. The new bitmap is swapped
            // in once here, and 180 is added so it is not drawn mirrored; for example 120 degrees
            // is drawn as 300.
            if (mRotation > 90) {
                if (!mAlbumArtUpdated) {
                    updateAlbumArtBitmap();
                    mAlbumArtUpdated = true;
                }
                mRotation += 180;
            }
            // A skip to the previous track spins the other way. The sign is applied after the 180
            // offset, so 300 becomes -300.
            if (mLatestSkip == PREVIOUS) {
                mRotation = -mRotation;
            }
        }

        mAlbumArt.setRotation(0.0f, mRotation, 0.0f);

        mAlbumArt.setScaling(mScaling);

        if (mAlbumArtHighlight.isVisible()) {
            mAlbumArtHighlight.setRotation(0.0f, mRotation, 0.0f);
            mAlbumArtHighlight.setScaling(mScaling);
        }

        // This runs from onDraw, so each frame asks for the next one until mIsAnimatingAlbum is
        // cleared.
        invalidate();
    }

    /**
     * Shows the new album art in the album art button, or the default one if
     * there is no album art.
     */
    private void updateAlbumArtBitmap() {

        if (mAlbumArt == null) {
            return;
        }

        // The identity checks avoid setting the same bitmap every frame.
        if (mNewAlbumArt == null || mLastAlbumId == -1) {
            if (mAlbumArt.getImage() != mDefaultAlbumArt) {
                mAlbumArt.setImage(mDefaultAlbumArt);
            }
        } else if (mAlbumArt.getImage() != mNewAlbumArt) {
            // Otherwise we always reset the bitmap in the animation loop,
            // and that makes the glowing effect of the highlight flicker.
            mAlbumArt.setImage(mNewAlbumArt);
        }
    }

    /**
     * Tries to get the albumart for a given album id from mediastore.
     *
     * @param context Context used for retrieving content resolver.
     * @param albumId Id to fetch.
     * @param hs Requested width of the output.
     * @param vs Requested height of the output.
     * @return Bitmap, or null if no art was found.
     */
    private static Bitmap getMediaStoreCachedAlbumArt(Context context, int albumId, int hs, int vs) {
        Bitmap bitmap = null;
        ContentResolver cr = context.getContentResolver();

        Uri cached = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
            MediaStore.Audio.Albums.ALBUM_ART,
        };
        // Match only on the single album id.
        String selection = MediaStore.Audio.Albums._ID + " = ?";
        String[] selectionArgs = {
            String.valueOf(albumId),
        };

        Cursor cursor = cr.query(cached, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // With no row for the album id the result stays null, and the caller keeps the
                // default art.
                if (cursor.moveToFirst()) {
                    int artColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                    // First get the bitmap size.
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    String albumPath = cursor.getString(artColumn);

                    // Two passes: the first reads only the size, the second decodes with a sample
                    // size so large art is not decoded at full resolution.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(albumPath, opt);
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = computeSampleSize(
                            opt.outWidth, opt.outHeight, hs, vs);
                    bitmap = BitmapFactory.decodeFile(albumPath, opt);
                }
            } finally {
                cursor.close();
            }
        }
        return bitmap;
    }

    /**
     * Calculates the width preference to divide the width between artist and
     * title. This method uses current length of each track fragment to determine
     * what split is optimal.
     *
     * @param maxWidth The width (in pixels) that the text should fit into.
     * @return Array of floats of length 2. First is preferred width for artist
     *         in pixels. Second is preferred width for title, also in pixels.
     */
    private float[] calculateArtistTitleWidths(float maxWidth) {
        float[] widths = {
                0, 0
        };
        widths[0] = mTrackLabelArtist.getWidth();
        widths[1] = mTrackLabelTitle.getWidth();
        // Example with maxWidth 200. Artist 150 and title 40 give artist 160 and title 40. Artist
        // 150 and title 150 give 100 each. Artist 60 and title 180 give 60 and 140. Widths that
        // already fit are left as they are.
        if (widths[0] + widths[1] > maxWidth) {
            // Does artist fit properly?
            if (widths[0] > maxWidth * 0.5f) {
                // Artist doesn't fit, but does title?
                if (widths[1] > maxWidth * 0.5f) {
                    // Nope - need to split between.
                    widths[0] = maxWidth * 0.5f;
                    widths[1] = maxWidth * 0.5f;
                } else {
                    // Title fits, give artist the remaining space.
                    widths[0] = maxWidth - widths[1];
                }
            } else {
                // Artist fits, give title the remaining space.
                widths[1] = maxWidth - widths[0];
            }
        }
        return widths;
    }

    /**
     * Helper method for finding the rectangle that fits an image of a certain
     * aspect wholly inside a frame, centered. Either the left and right or the
     * top and bottom edges meet the frame.
     *
     * @param inWidth The pixel width of the image to fit.
     * @param inHeight The pixel height of the image to fit.
     * @param frameWidth The pixel width of the box to fit it into.
     * @param frameHeight The pixel height of the box to fit it into.
     * @return The Rect defining where the image should be drawn so it keeps
     *         its aspect ratio.
     */
    private static Rect calculateFitRect(int inWidth, int inHeight, int frameWidth, int frameHeight) {

        Rect dst = null;
        // Compare the aspect ratio of the image with the frame's to decide
        // whether to add margins on the top and bottom or on the sides.
        float aspect = inWidth / (float)inHeight;
        float frameAspect = (float)frameWidth / frameHeight;
        // Example: 400x200 into 100x100 gives aspect 2, height 50, top 25 and bottom 75. 200x400
        // gives width 50, left 25 and right 75.
        if (aspect > frameAspect) {

            // Use the full width, add top and bottom margins
            int oheight = (int)(frameWidth / aspect);

            dst = new Rect();
            dst.left = 0;
            dst.right = frameWidth;
            dst.top = (frameHeight - oheight) / 2;
            dst.bottom = dst.top + oheight;

            // Lets avoid zero-sized bitmaps
            if (dst.bottom == 0) {
                dst.bottom = 1;
            }
        } else {
            // Fill up with left and right margins.
            int owidth = (int)(aspect * frameHeight);

            dst = new Rect();
            dst.left = (frameWidth - owidth) / 2;
            dst.right = dst.left + owidth;
            dst.top = 0;
            dst.bottom = frameHeight;

            // Lets avoid zero-sized bitmaps.
            if (dst.right == 0) {
                dst.right = 1;
            }
        }
        return dst;
    }

    protected void onDraw(Canvas canvas) {
        if (mVisible) {
            mElapsedLabel.setVisible(true);
            mDurationLabel.setVisible(true);
            mProgressFill.setVisible(true);

            updateAlbumArtAnimationStates();

            synchronized (mAlbumArtLock) {
                if (mIsAnimatingAlbum) {
                    animateAlbumArt();
                }
            }

            if (mIsPlaying) {
                // mWaitingInvalidate keeps one tick posted at a time, so redraws from other
                // sources add no ticks.
                if (!mWaitingInvalidate) {
                    // Updating the progress bar
                    removeCallbacks(mInvalidateRunnable);
                    // Until the first tick after a start, seek or skip, only mStartedProgress is
                    // set; the bar follows mStartPlayTime from the second tick on. A zero
                    // mStartPlayTime, set when a duration arrives, keeps the bar still until a
                    // position is reported.
                    if (mStartedProgress && mStartPlayTime > 0 && mDuration > 0) {
                        long time = System.currentTimeMillis();
                        time = time - mStartPlayTime;
                        // If playback runs 1200 ms past the reported duration, the track info and
                        // play state are requested again.
                        if (time > mDuration + 1200) {
                            refreshTrackInfo();
                            refresh();
                        }
                        float percent = (float) time / mDuration;
                        mElapsedLabel.setText(TimeFormat.getFormattedTime(
                                time, false));
                        setProgress(percent);
                    } else {
                        mStartedProgress = true;
                    }
                    // Calculating next tick...
                    long nextTick = mNextTime - System.currentTimeMillis();
                    if (nextTick < 0) {
                        nextTick = 100;
                        mNextTime = nextTick + System.currentTimeMillis() - 1000;
                    }

                    // Rescheduling tick
                    postDelayed(mInvalidateRunnable, nextTick);
                    mNextTime += 1000;
                    mWaitingInvalidate = true;
                }
            } else {
                // While paused the bar is redrawn at its last value, and setProgress hides the end
                // glow.
                setProgress(mLastProgress);
                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;

                mStartedProgress = false;
            }
        }

        mWidgetContainer.draw(canvas);
    }

    private class MusicWidgetPlayButton extends MusicWidgetButton {
        private Bitmap pausePressed;

        private Bitmap pauseReleased;

        private Bitmap playPressed;

        private Bitmap playReleased;

        public MusicWidgetPlayButton(MusicWidgetView musicWidgetView, Bitmap playReleased,
                Bitmap playPressed, Bitmap pauseReleased, Bitmap pausePressed) {
            super(musicWidgetView, playReleased, playPressed);
            this.playReleased = playReleased;
            this.playPressed = playPressed;
            this.pauseReleased = pauseReleased;
            this.pausePressed = pausePressed;
            setFiltering(true);
        }

        @Override
        public void onClick(float x, float y) {
            if (mIsPlaying) {
                mService.pause();
            } else {
                mService.play();
                // Starting playback anchors the clock at the last reported position, so the bar
                // resumes where it stopped.
                long time = System.currentTimeMillis();
                mStartPlayTime = time - mNewPosition;
                mNextTime = time + 1000;
                removeCallbacks(mInvalidateRunnable);
                mWaitingInvalidate = false;
                mStartedProgress = false;
            }
            updateImage();
        }

        @Override
        public void onPress(float x, float y) {
            super.onPress(x, y);
        }

        @Override
        public void onRelease(float x, float y) {
            super.onRelease(x, y);
        }

        public void refresh(boolean isPlaying) {
            if (isPlaying) {
                setStateImages(pauseReleased, pausePressed);
                // This is the only place mIsPlaying becomes true.
                mIsPlaying = true;
            } else {
                setStateImages(playReleased, playPressed);
                mIsPlaying = false;
                setScaling(1f);
            }
        }

        public void setStateImages(Bitmap playReleased, Bitmap playPressed, Bitmap pauseReleased,
                Bitmap pausePressed) {
            this.playReleased = playReleased;
            this.playPressed = playPressed;
            this.pauseReleased = pauseReleased;
            this.pausePressed = pausePressed;
            // Re-applies the pair for the current play state, so highlight images show at once.
            refresh(mIsPlaying);
        }

    }

}
