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
        return controller.get();
    }

    MusicWidgetView view() {
        View content = controller.get().findViewById(android.R.id.content);
        return (MusicWidgetView)((ViewGroup)((ViewGroup)content).getChildAt(0)).getChildAt(0);
    }

    /** The text of one of the view's labels, by field name. */
    String label(String field) {
        return ((com.sonyericsson.advancedwidget.music.uicomponent.TextWidgetLabel)
                ReflectionHelpers.getField(view(), field)).getText();
    }

    /**
     * Runs the main looper and redraws the window, as the phone does, while the widget's worker
     * and art loading run on their own threads, until the condition holds.
     */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            frame();
        }
    }

    /** Runs the main looper and redraws the window for the given real time. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
        }
    }

    private void frame() {
        shadowOf(Looper.getMainLooper()).idle();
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
