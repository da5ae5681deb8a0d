/*
 * Renders the widget rather than checking it, since it makes no assertions. It builds a PhoneHost
 * over three tracks, with album art for the first and third, starts playback, and advances the
 * main looper before opening the widget. After the track's duration appears, it draws the window
 * into a PNG and prints the artist, title, time and file path.
 */
package com.sonyericsson.advancedwidget.music;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sonyericsson.music.PlaybackService.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the widget in MusicWidgetActivity as a phone shows it, with the stand-in player a
 * minute into its first track. Writes the window to target/music-widget.png and prints what the
 * widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetStart {

    @Test
    public void start() throws Exception {
        PhoneHost phone = new PhoneHost(
                new Track("Harbour Lights", "The Tidewater Band", 1, 101, 215000),
                new Track("Northbound", "", 2, 102, 187000),
                new Track("Slow River", "Ana Lund", 3, 103, 242000));
        // The first argument matches a Track's third argument, the album id. The second track has
        // no art, so it shows the default art.
        phone.addAlbumArt(1, 300, 300, 0xFFC0392B);
        phone.addAlbumArt(3, 400, 250, 0xFF27AE60);
        phone.playback.play();
        // Advances the main looper by 72 seconds, into a first track that is 215000 ms, or 03:35,
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(72));

        phone.open();
        // The widget fills in the track asynchronously, so the code waits for the duration label
        // instead of reading it right away.
        phone.waitFor("the track", () -> !phone.label("mDurationLabel").isEmpty());
        phone.run(1000);

        Bitmap window = phone.draw();
        // The path is relative to the working directory.
        File png = new File("target/music-widget.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            window.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Artist:  " + phone.label("mTrackLabelArtist"));
        System.out.println("Title:   " + phone.label("mTrackLabelTitle"));
        System.out.println("Time:    " + phone.label("mElapsedLabel") + " of "
                + phone.label("mDurationLabel"));
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
