package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.music.serviceconnection.MediaPlayerServiceConnection;
import com.sonyericsson.advancedwidget.music.uicomponent.Button;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.NinePatchImage;
import com.sonyericsson.advancedwidget.music.uicomponent.RotatingImage;
import com.sonyericsson.music.PlaybackService;
import com.sonyericsson.music.PlaybackService.Track;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The widget's jobs, through MusicWidgetActivity as the phone runs it. */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetTest {
    /**
     * Track arguments, as the tests use them: title, artist, the album id also sent as ALBUM_ID in
     * broadcasts, and a duration in milliseconds last. 187000 ms becomes the "03:07" checked
     * below.
     */
    private static final Track HARBOUR =
            new Track("Harbour Lights", "The Tidewater Band", 1, 101, 215000);
    /**
     * The empty artist is displayed as "Unknown artist".
     */
    private static final Track NORTHBOUND = new Track("Northbound", "", 2, 102, 187000);
    private static final Track SLOW_RIVER = new Track("Slow River", "Ana Lund", 3, 103, 242000);
    /**
     * The fill colours given to album art, looked up again in the drawn window.
     */
    private static final int RED = 0xFFC0392B;
    private static final int GREEN = 0xFF27AE60;
    private static final int THEME = 0xFF39B4E6;

    private PhoneHost phone;

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Does not open the widget, so a test can add art or start playback first.
     */
    private void openWith(Track... tracks) {
        phone = new PhoneHost(tracks);
    }

    /** Opens the widget over the player's tracks and waits until it shows the given title. */
    private void openShowing(String title, Track... tracks) {
        openWith(tracks);
        phone.open();
        phone.waitFor("the track", () -> title.equals(title()));
    }

    private String title() {
        return phone.label("mTrackLabelTitle");
    }

    /**
     * Both times are 0 and no meta state is set; the coordinates are given in the widget view's
     * space.
     */
    private void touch(int action, float x, float y) {
        phone.view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Taps the component's centre with a down event and an up event at the same point.
     */
    private void tap(Component c) {
        float x = c.getScreenX() + c.getWidth() / 2;
        float y = c.getScreenY() + c.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Returns whether the view consumed the key; it is false once the highlight can't move any
     * further.
     */
    private boolean key(int code) {
        return phone.view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private Button button(String name) {
        return phone.field(name);
    }

    /**
     * Compares by identity: the button's current image must be the very bitmap held in the named
     * field.
     */
    private boolean shows(Button button, String bitmap) {
        return button.getBitmap() == phone.field(bitmap);
    }

    /** Waits for the album art to settle after a load or a turn. */
    private RotatingImage settledArt() {
        // The art has settled once no turn is animating and no art load task is pending.
        phone.waitFor("the art to settle", () -> !phone.view().mIsAnimatingAlbum
                && phone.<Object>field("mAlbumArtTask") == null);
        return phone.field("mAlbumArt");
    }

    private void broadcast(Intent intent) {
        phone.app.sendBroadcast(intent);
    }

    @Test
    public void opensAsFourByOneWithDefaultArtAndControls() {
        openWith();
        phone.open();
        phone.run(100);

        MusicWidgetView view = phone.view();
        // 480x160 is four cells of 120 across and one of 160 down.
        assertEquals(480, view.getWidth());
        assertEquals(160, view.getHeight());
        RotatingImage art = phone.field("mAlbumArt");
        assertSame(phone.field("mDefaultAlbumArt"), art.getImage());
        assertTrue(shows(button("mPlayPauseButton"), "mPlayBitmap"));
        Bitmap window = phone.draw();
        // In a left-to-right locale the art sits in the left half; the right-to-left test below
        // expects the right half.
        assertTrue(art.getScreenX() < 240);
        // This pixel is 50 px inside the default art, and (240, 20) is a point of the background.
        assertEquals(0xFF5C6B7A, window.getPixel(art.getScreenX() + 50, art.getScreenY() + 50));
        Component logo = phone.field("mWalkmanLogo");
        assertEquals(0xFFFF6600, window.getPixel(logo.getScreenX() + 30, logo.getScreenY() + 8));
        assertEquals(0xFF1E2329, window.getPixel(240, 20));
    }

    @Test
    @Config(qualifiers = "+ar")
    public void mirrorsUnderRightToLeftLocale() {
        openWith();
        phone.open();
        phone.run(100);

        RotatingImage art = phone.field("mAlbumArt");
        assertTrue(art.getScreenX() > 240);
    }

    @Test
    public void showsTrackWithUnknownArtist() {
        openWith(NORTHBOUND, HARBOUR);
        phone.open();
        phone.waitFor("the track", () -> "00:00".equals(phone.label("mElapsedLabel")));

        assertEquals("Northbound", title());
        assertEquals("Unknown artist", phone.label("mTrackLabelArtist"));
        assertEquals("03:07", phone.label("mDurationLabel"));

        // A refused start of the player still binds to it.
        MediaPlayerServiceConnection refused = new MediaPlayerServiceConnection();
        refused.bindToService(new ContextWrapper(phone.app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        }, null);
        phone.run(100);
        assertTrue(refused.isConnected());
        refused.close();
    }

    @Test
    public void artistAndTitleShareTheRow() {
        String longTitle = "A Song Whose Title Goes On Well Past The End Of The Row";
        openShowing(longTitle,
                new Track(longTitle, "The Tidewater Band And The Harbour Orchestra", 1, 1, 1000));
        Component row = phone.field("mTrackContainer");
        Component spacer = phone.field("mTrackArtistSpacer");
        Component artist = phone.field("mTrackLabelArtist");
        Component titleLabel = phone.field("mTrackLabelTitle");
        // The room that the artist and title share is the row less the spacer.
        float room = row.getWidth() - spacer.getWidth();

        // Neither fits in half: each gets half, less what the text does not fill of it.
        assertEquals(room / 2, artist.getWidth(), 5);
        assertEquals(room / 2, titleLabel.getWidth(), 5);

        // The artist fits in half: the title gets the rest.
        broadcast(new Intent(PlaybackService.ACTION_TRACK_STARTED).putExtra("ALBUM_ID", 1)
                .putExtra("TRACK_NAME", longTitle).putExtra("ARTIST_NAME", "Ana"));
        phone.waitFor("the short artist", () -> "Ana".equals(phone.label("mTrackLabelArtist")));
        // A three-letter artist takes under a quarter of the room, and the title gets everything
        // that is left.
        assertTrue(artist.getWidth() < room / 4);
        assertEquals(room - artist.getWidth(), titleLabel.getWidth(), 5);
    }

    @Test
    public void playPauseTapReachesPlayerAndButtonFollows() throws Exception {
        openShowing("Harbour Lights", HARBOUR, NORTHBOUND);
        Button play = button("mPlayPauseButton");

        tap(play);
        // The button's image follows the player's state after each tap.
        phone.waitFor("the pause image", () -> shows(play, "mPausedBitmap"));
        assertTrue(phone.playback.isPlaying());

        phone.run(300);
        tap(play);
        phone.waitFor("the play image", () -> shows(play, "mPlayBitmap"));
        assertFalse(phone.playback.isPlaying());
    }

    @Test
    public void nextAndPreviousSkipAndTurnTheArt() throws Exception {
        openWith(HARBOUR, NORTHBOUND, SLOW_RIVER);
        // Playback is started before opening, so the widget opens on a playing track.
        phone.playback.play();
        phone.open();
        phone.waitFor("the track", () -> "Harbour Lights".equals(title()));
        RotatingImage art = settledArt();

        tap(button("mNextButton"));
        // Next turns the art about the Y axis in the positive direction, and previous in the
        // negative.
        phone.waitFor("a turn forwards", () -> art.getYAxisRotation() > 0);
        phone.waitFor("the next track", () -> "Northbound".equals(title()));
        assertEquals("Northbound", phone.playback.getTrackName());
        // Waiting for the forward turn to end means the negative rotation seen next comes from the
        // new turn.
        settledArt();

        tap(button("mPreviousButton"));
        phone.waitFor("a turn backwards", () -> art.getYAxisRotation() < 0);
        phone.waitFor("the previous track", () -> "Harbour Lights".equals(title()));
    }

    @Test
    public void albumArtIsStretchedOrFittedAndDefaultWithoutArt() throws Exception {
        openWith(HARBOUR, NORTHBOUND, SLOW_RIVER);
        // 290/300 is about 0.97, within the 5% the later comment allows, so this art is stretched.
        // 250/400 is 0.625, so the third track's art is fitted instead.
        phone.addAlbumArt(1, 300, 290, RED);
        phone.addAlbumArt(3, 400, 250, GREEN);
        phone.playback.play();
        phone.open();
        phone.waitFor("the art", () -> phone.<RotatingImage>field("mAlbumArt").getImage()
                != phone.field("mDefaultAlbumArt"));
        RotatingImage art = settledArt();
        Bitmap window = phone.draw();
        int x = art.getScreenX();
        int y = art.getScreenY();
        // Within 5% of square: stretched over the whole frame.
        assertEquals(RED, window.getPixel(x + 50, y + 1));

        tap(button("mNextButton"));
        phone.waitFor("the next track", () -> "Northbound".equals(title()));
        // The second track has no art, so the default art comes back.
        assertSame(phone.field("mDefaultAlbumArt"), settledArt().getImage());

        phone.run(300);
        tap(button("mNextButton"));
        phone.waitFor("the third track", () -> "Slow River".equals(title()));
        assertNotSame(phone.field("mDefaultAlbumArt"), settledArt().getImage());
        window = phone.draw();
        // Wider than square: fitted, with black above and below.
        assertEquals(0xFF000000, window.getPixel(x + 50, y + 5));
        assertEquals(GREEN, window.getPixel(x + 50, y + 53));
    }

    @Test
    public void tappingTheArtOpensThePlayer() {
        openWith(HARBOUR);
        phone.open();
        phone.run(100);
        RotatingImage art = phone.field("mAlbumArt");

        tap(art);
        Intent started = shadowOf(phone.controller.get()).getNextStartedActivity();
        assertEquals("com.sonyericsson.music.MusicActivity", started.getComponent().getClassName());

        // Once Robolectric checks that started activities resolve, the tap neither throws nor
        // records a started activity.
        shadowOf(phone.app).checkActivities(true);
        tap(art);
        assertNull(shadowOf(phone.controller.get()).getNextStartedActivity());

        ComponentName player =
                new ComponentName("com.sonyericsson.music", "com.sonyericsson.music.PlayerActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher entry for PlayerActivity makes the tap open that activity instead.
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        tap(art);
        started = shadowOf(phone.controller.get()).getNextStartedActivity();
        assertEquals("com.sonyericsson.music.PlayerActivity", started.getComponent().getClassName());
    }

    @Test
    public void playerBroadcastsUpdateTheWidget() throws Exception {
        openShowing("Harbour Lights", HARBOUR, NORTHBOUND, SLOW_RIVER);
        Button play = button("mPlayPauseButton");

        // A started track carries its album id, name and artist as extras.
        broadcast(new Intent(PlaybackService.ACTION_TRACK_STARTED).putExtra("ALBUM_ID", 3)
                .putExtra("TRACK_NAME", "Slow River").putExtra("ARTIST_NAME", "Ana Lund"));
        phone.waitFor("the started track", () -> "Slow River".equals(title()));
        assertEquals("Ana Lund", phone.label("mTrackLabelArtist"));

        broadcast(new Intent(PlaybackService.ACTION_PAUSED));
        phone.waitFor("the play image", () -> shows(play, "mPlayBitmap"));

        // A track about to be prepared updates the title from just the album id and name.
        broadcast(new Intent("com.sonyericsson.music.TRACK_TO_BE_PREPARED")
                .putExtra("ALBUM_ID", 2).putExtra("TRACK_NAME", "Northbound"));
        phone.waitFor("the track to be prepared", () -> "Northbound".equals(title()));

        broadcast(new Intent("com.sonyericsson.music.TRACK_PREPARED").putExtra("ALBUM_ID", 1)
                .putExtra("TRACK_NAME", "Harbour Lights").putExtra("ARTIST_NAME", "Tidewater"));
        phone.waitFor("the prepared track", () -> "Harbour Lights".equals(title()));

        // The player stops without a broadcast; an error makes the widget ask it.
        phone.playback.play();
        phone.waitFor("the pause image", () -> shows(play, "mPausedBitmap"));
        phone.player.setTracks(HARBOUR);
        phone.run(100);
        // With no broadcast, the button still shows pause 100 ms after the player stopped.
        assertTrue(shows(play, "mPausedBitmap"));
        broadcast(new Intent("com.sonyericsson.music.PLAYBACK_ERROR"));
        phone.waitFor("the play image", () -> shows(play, "mPlayBitmap"));
    }

    @Test
    public void storageEventsReloadTheArt() throws Exception {
        openShowing("Northbound", NORTHBOUND);
        settledArt();
        Bitmap defaultArt = phone.field("mDefaultAlbumArt");
        phone.addAlbumArt(2, 300, 300, RED);

        // A scan of a volume that is not the device's is ignored.
        broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/usb")));
        phone.run(300);
        assertSame(defaultArt, settledArt().getImage());

        StorageManager storage = (StorageManager)phone.app.getSystemService(Context.STORAGE_SERVICE);
        // Registers a mounted volume at /storage/sd, so that a scan of that path counts and the
        // red art added for album 2 gets loaded.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sd"),
                "SD card", Process.myUserHandle(), "mounted").build());
        broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///storage/sd")));
        phone.waitFor("the new art", () -> phone.<RotatingImage>field("mAlbumArt").getImage()
                != defaultArt);
    }

    @Test
    public void dpadMovesTheHighlightAndEnterClicks() throws Exception {
        openShowing("Harbour Lights", HARBOUR, NORTHBOUND);
        Button play = button("mPlayPauseButton");
        Button previous = button("mPreviousButton");
        Button next = button("mNextButton");
        RotatingImage highlight = phone.field("mAlbumArtHighlight");

        // Calls the focus listener directly; the highlight starts on play.
        phone.view().getOnFocusChangeListener().onFocusChange(phone.view(), true);
        assertTrue(shows(play, "mPlayHighlightBitmap"));

        // From left to right the highlight order is art, previous, play, next. One left moves it
        // to previous, and a second moves it onto the art.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(shows(previous, "mPreviousHighlightBitmap"));
        assertTrue(shows(play, "mPlayBitmap"));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(highlight.isVisible());
        assertTrue(shows(previous, "mPreviousBitmap"));
        // The art is the left end, so the key is not consumed.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT));

        // Moving right from the art hides the art highlight, and two more presses pass play and
        // reach next.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(highlight.isVisible());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(shows(next, "mNextHighlightBitmap"));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));

        // Enter clicks the highlighted next button.
        assertTrue(key(KeyEvent.KEYCODE_ENTER));
        phone.waitFor("the next track", () -> "Northbound".equals(title()));
    }

    @Test
    public void pressShowsPressedImageAndSlidingOffDoesNotClick() throws Exception {
        openShowing("Harbour Lights", HARBOUR, NORTHBOUND);
        Button next = button("mNextButton");
        float x = next.getScreenX() + next.getWidth() / 2;
        float y = next.getScreenY() + next.getHeight() / 2;

        touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue(shows(next, "mNextPressedBitmap"));
        // Sliding 300 px below the button restores its normal image, and lifting there doesn't
        // skip the track.
        touch(MotionEvent.ACTION_MOVE, x, y + 300);
        assertTrue(shows(next, "mNextBitmap"));
        touch(MotionEvent.ACTION_UP, x, y + 300);
        phone.run(300);
        assertEquals("Harbour Lights", phone.playback.getTrackName());

        touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue(shows(next, "mNextPressedBitmap"));
        // Losing window focus also clears the pressed image.
        phone.controller.windowFocusChanged(false);
        assertTrue(shows(next, "mNextBitmap"));
    }

    @Test
    public void progressTicksWhilePlayingAndAsksAgainPastTheEnd() throws Exception {
        // A track of 3000 ms ends within a few ticks, which lets the test reach the point past its
        // end.
        openWith(new Track("Short", "Ana Lund", 4, 104, 3000));
        phone.playback.play();
        phone.open();
        phone.waitFor("the track", () -> "00:00".equals(phone.label("mElapsedLabel")));
        NinePatchImage fill = phone.field("mProgressFill");

        phone.waitFor("a tick", () -> !"00:00".equals(phone.label("mElapsedLabel")));
        String elapsed = phone.label("mElapsedLabel");
        float width = fill.getWidth();
        phone.waitFor("the next tick", () -> !elapsed.equals(phone.label("mElapsedLabel")));
        assertTrue(fill.getWidth() > width);
        Bitmap window = phone.draw();
        // A point a third of the way across the fill is drawn in the theme colour.
        assertEquals(THEME, window.getPixel(fill.getScreenX() + (int)fill.getWidth() / 3,
                fill.getScreenY() + (int)fill.getHeight() / 2));

        // The player moves on without a broadcast; past the end the widget asks it again.
        phone.player.setTracks(new Track("Other", "Ana Lund", 5, 105, 200000));
        phone.waitFor("the player's track", () -> "Other".equals(title()));
    }

    @Test
    public void resumeRegistersPauseUnregistersDefocusUnbindsDestroyCloses() throws Exception {
        openWith(HARBOUR);
        phone.open();
        phone.run(100);
        Intent started = new Intent(PlaybackService.ACTION_TRACK_STARTED);
        // After opening, a receiver for ACTION_TRACK_STARTED is registered.
        assertTrue(shadowOf(phone.app).hasReceiverForIntent(started));
        MediaPlayerServiceConnection connection = phone.field("mService");
        Worker worker = ReflectionHelpers.getField(connection, "mWorker");

        // Losing window focus unbinds the service connection.
        phone.controller.windowFocusChanged(false);
        assertTrue(shadowOf(phone.app).getUnboundServiceConnections().contains(connection));
        assertFalse(connection.isConnected());

        // Pausing unregisters the receivers.
        phone.controller.pause();
        assertFalse(shadowOf(phone.app).hasReceiverForIntent(started));

        phone.controller.stop().destroy();
        // After destroy, the connection's worker thread ends within 2 seconds.
        worker.mBackgroundThread.join(2000);
        assertFalse(worker.mBackgroundThread.isAlive());
    }
}
