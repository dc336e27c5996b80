/*
 * Wires the real activity and services together under Robolectric and drives one tap through to
 * playback, printing what a user would see instead of asserting anything.
 */
package com.cytenex.bestlagu.offline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, its host here. It does the host's part only: builds
 * AudioplayerActivity, runs the services that the app starts, connects its binding and registers
 * the served media with Robolectric's MediaPlayer. Then it prints the status line and the listed
 * titles, taps the first track and prints the outcome. The songs come from stubs/, served on
 * localhost:8000 (see the README). Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Host host = new Host();
        host.bind(AudioCacheService.class);
        // Every data source reports a 300 ms duration with no preparation delay, so MediaPlayer
        // can prepare the served songs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        TextView status = (TextView) activity.findViewById(R.id.status);

        // Waits until the list shows at least one title before printing.
        host.await(() -> !Host.titles(tracks).isEmpty());
        System.out.println("Status: " + status.getText());
        System.out.println("Tracks: " + Host.titles(tracks));

        System.out.println("Tap: " + Host.titles(tracks).get(0));
        tracks.getChildAt(0).performClick();
        // The status right after the tap is kept, so the next wait ends as soon as it changes,
        // whatever the new text is.
        String downloading = status.getText().toString();
        host.await(() -> !downloading.equals(status.getText().toString()));
        host.await(() -> true);
        System.out.println("Status: " + status.getText());
        // Asks the AudioService that Host runs whether it is playing after the tap.
        System.out.println("Playing: " + host.service(AudioService.class).isPlaying());
        host.stop();
    }
}
