package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel;
import com.sonyericsson.music.IPlayback;
import com.sonyericsson.music.PlaybackService;

import mediastore.AlbumsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the phone's part around the widget under Robolectric: the platform's resource package, the
 * music player app and the media store (the stand-ins in stubs/), and a window manager's focus
 * and redraws.
 */
class PhoneHost {
    static final Intent PLAYER_INTENT =
            new Intent("com.sonyericsson.music.SERVICE").setPackage("com.sonyericsson.music");

    final Application app = RuntimeEnvironment.getApplication();
    final PlaybackService player;
    final IPlayback playback;
    final AlbumsProvider albums;
    ActivityController<MusicWidgetActivity> controller;
    private long mLastFrame;

    PhoneHost(PlaybackService.Track... tracks) {
        app.getAssets().addAssetPath(new File("target/apk/platform.apk").getAbsolutePath());
        player = Robolectric.setupService(PlaybackService.class);
        player.setTracks(tracks);
        playback = IPlayback.Stub.asInterface(player.onBind(PLAYER_INTENT));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PLAYER_INTENT,
                new ComponentName(player, PlaybackService.class), playback.asBinder());
        albums = Robolectric.setupContentProvider(AlbumsProvider.class, "media");
    }

    /** Writes a plain art file of the given size and colour and registers it for the album. */
    void addAlbumArt(int albumId, int width, int height, int color) throws IOException {
        Bitmap art = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        art.eraseColor(color);
        File file = new File(app.getCacheDir(), "album" + albumId + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        albums.addAlbum(albumId, file.getPath());
    }

    /** Starts the activity as the launcher would and gives its window focus. */
    MusicWidgetActivity open() {
        controller = Robolectric.buildActivity(MusicWidgetActivity.class).setup();
        controller.windowFocusChanged(true);
        mLastFrame = System.currentTimeMillis();
        return controller.get();
    }

    /** Ends the activity, as leaving it would, so that the next widget may be created. */
    void close() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    MusicWidgetView view() {
        View content = controller.get().findViewById(android.R.id.content);
        return (MusicWidgetView)((ViewGroup)((ViewGroup)content).getChildAt(0)).getChildAt(0);
    }

    /** One of the view's private fields, by name. */
    <T> T field(String name) {
        return ReflectionHelpers.getField(view(), name);
    }

    /** The text of one of the view's labels, by field name. */
    String label(String name) {
        return this.<TextWidgetLabel>field(name).getText();
    }

    /**
     * Runs the main looper and redraws the window, as the phone does, while the widget's worker
     * and art loading run on their own threads, until the condition holds and the worker has
     * delivered all it was asked.
     */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        do {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            frame();
        } while (!condition.getAsBoolean() || !workerIdle());
    }

    private boolean workerIdle() {
        Worker worker = ReflectionHelpers.getField(field("mService"), "mWorker");
        return worker.isQueueEmpty() && worker.mExecutingTask == null;
    }

    /** Runs the main looper and redraws the window for the given real time. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
        }
    }

    /** Runs what is due on the main looper, its clock kept with the real one, and redraws. */
    private void frame() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - mLastFrame));
        mLastFrame = now;
        draw();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the window into a new bitmap. */
    Bitmap draw() {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
